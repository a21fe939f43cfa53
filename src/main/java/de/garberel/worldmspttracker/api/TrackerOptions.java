package de.garberel.worldmspttracker.api;

/**
 * How a tracker samples and alerts. Windows are in ticks and buckets; {@code budgetMs} and
 * {@code recoverMs} apply only when {@code budgetExplicit}, else the tracker picks thresholds for
 * measured or estimated numbers. A null {@code costSource} lets the tracker pick one for the platform.
 */
public record TrackerOptions(int tickWindow, int ticksPerBucket, int buckets1m, int buckets5m,
                             int costSampleInterval, double budgetMs, double recoverMs,
                             boolean budgetExplicit, boolean preferExactSource, boolean coordinate,
                             boolean metrics, WorldCostSource costSource) {

    /** Five-second window, one bucket a second, shared and with metrics. */
    public static TrackerOptions defaults() {
        // Sixty and three hundred one-second buckets give the one- and five-minute numbers; 25 and
        // 20 ms are ignored because budgetExplicit is false.
        return new TrackerOptions(100, 20, 60, 300, 20, 25.0, 20.0, false, true, true, true, null);
    }
}
