package de.garberel.clearlaggg.libs.worldmspttracker.core;

/** Fixed-capacity ring of doubles; once full, each add overwrites the oldest value. */
public final class RollingWindow {

    private final double[] values;
    /** Slot the next add writes to. */
    private int next;
    /**
     * Number of values held, at most the capacity; next keeps wrapping after size stops growing.
     */
    private int size;

    /** {@code capacity} is at least 1: EstimatorSettings checks every window it is built from. */
    public RollingWindow(int capacity) {
        this.values = new double[capacity];
    }

    public void add(double value) {
        values[next] = value;
        // With capacity 3, after four adds next is 1 and slot 0 holds the fourth value.
        next = (next + 1) % values.length;
        if (size < values.length) size++;
    }

    /** Mean of the values held, 0 when empty. */
    public double average() {
        return averageOfLast(size);
    }

    public boolean isFull() {
        return size == values.length;
    }

    public void clear() {
        // The old values stay in the array, but size 0 hides them, and the next add writes slot 0
        // again.
        next = 0;
        size = 0;
    }

    /** Mean of the newest {@code n} values held, 0 when none. */
    public double averageOfLast(int n) {
        int count = Math.min(n, size);
        if (count <= 0) return 0.0;
        double sum = 0.0;
        for (int back = 1; back <= count; back++) sum += newest(back);
        return sum / count;
    }

    /** Largest of the newest {@code n} values held, 0 when none. */
    public double peakOfLast(int n) {
        int count = Math.min(n, size);
        if (count <= 0) return 0.0;
        // Starts at negative infinity so that all-negative values still give their own maximum.
        double peak = Double.NEGATIVE_INFINITY;
        for (int back = 1; back <= count; back++) peak = Math.max(peak, newest(back));
        return peak;
    }

    /** The value added {@code back} adds ago; 1 is the newest. */
    private double newest(int back) {
        // floorMod keeps the index non-negative when next - back is below 0: next 0, back 1 and
        // capacity 3 give slot 2.
        return values[Math.floorMod(next - back, values.length)];
    }
}
