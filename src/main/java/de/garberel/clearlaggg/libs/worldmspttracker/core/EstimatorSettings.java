/*
 * Validates, on construction, the window sizes, bucket counts, budget thresholds and stale-update
 * limit from which the per-world estimator sizes its rolling windows and runs its over-budget and
 * recovery checks.
 */
package de.garberel.clearlaggg.libs.worldmspttracker.core;

/** Immutable estimator settings shared by tracking providers. */
public record EstimatorSettings(int tickWindow, int ticksPerBucket, int buckets1m, int buckets5m,
                                double budgetMs, double recoverMs, int staleUpdates) {

    /** Validates dimensions and hysteresis values. */
    public EstimatorSettings {
        if (tickWindow < 1) throw new IllegalArgumentException("tickWindow must be at least 1");
        if (ticksPerBucket < 1) throw new IllegalArgumentException("ticksPerBucket must be at least 1");
        if (buckets1m < 1) throw new IllegalArgumentException("buckets1m must be at least 1");
        // The one-minute average and peak read the last buckets1m entries of a window that holds
        // buckets5m.
        if (buckets5m < buckets1m) throw new IllegalArgumentException("buckets5m must be at least buckets1m");
        // The check is negated so that NaN also fails.
        if (!(budgetMs > 0.0)) throw new IllegalArgumentException("budgetMs must be positive");
        if (!(recoverMs > 0.0)) throw new IllegalArgumentException("recoverMs must be positive");
        // Equal values are allowed; with a budget of 50 and a recover of 40, a world turns over
        // budget above 50 and recovers only below 40.
        if (recoverMs > budgetMs) throw new IllegalArgumentException("recoverMs must not exceed budgetMs");
        if (staleUpdates < 1) throw new IllegalArgumentException("staleUpdates must be at least 1");
    }
}
