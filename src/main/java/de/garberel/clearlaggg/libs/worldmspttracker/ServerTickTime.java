package de.garberel.clearlaggg.libs.worldmspttracker;

import org.bukkit.Bukkit;

/**
 * Average server tick time in milliseconds, read through whichever API this
 * server provides, best source first. APIs that fail once are not tried again.
 */
public final class ServerTickTime {

    /**
     * Sticky flags: once an API has thrown, later calls skip it for the lifetime of this instance.
     */
    private boolean tickTimesUnsupported;
    private boolean averageTickTimeUnsupported;

    public double currentMs() {
        // Best: raw tick times. Average of the recorded ticks, ms.
        if (!tickTimesUnsupported) {
            try {
                long[] times = Bukkit.getServer().getTickTimes();
                if (times != null && times.length > 0) {
                    double sum = 0;
                    for (long nanos : times) {
                        // Tick times are in nanoseconds; 50,000,000 ns becomes 50.0 ms.
                        sum += nanos / 1_000_000.0;
                    }
                    return sum / times.length;
                }
            } catch (LinkageError | RuntimeException ignored) {
                tickTimesUnsupported = true;
            }
        }
        // Next: the server's average tick time; last resort: derive it from TPS.
        if (!averageTickTimeUnsupported) {
            try {
                return Bukkit.getServer().getAverageTickTime();
            } catch (LinkageError | RuntimeException ignored) {
                averageTickTimeUnsupported = true;
            }
        }
        double tps = currentTps();
        // Inverts TPS, capped at 1000 ms; 16 TPS gives 62.5 ms, and TPS of 0 or less falls back to
        // 50 ms.
        return tps > 0 ? Math.min(1000.0 / tps, 1000.0) : 50.0;
    }

    public double currentTps() {
        try {
            double[] tps = Bukkit.getServer().getTPS();
            // TPS is capped at 20, and 20 is assumed when no value is available.
            return tps != null && tps.length > 0 ? Math.min(tps[0], 20.0) : 20.0;
        } catch (LinkageError | RuntimeException ignored) {
            return 20.0;
        }
    }
}
