package de.garberel.clearlaggg.libs.worldmspttracker.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Provider-independent per-world MSPT estimator. Estimated providers split each server-tick sample
 * by fresh activity shares; exact providers submit per-world values directly. Immutable snapshots
 * are published for lock-free readers when a bucket closes, a world is dropped, or none exists yet.
 */
public final class PerWorldMsptEstimator {

    /** Immutable view of all world statistics and the raw global tick average at one update. */
    public record Snapshot(List<WorldStats> worlds, Map<UUID, WorldStats> byWorld, double globalMspt,
                           long ticks) {
        static final Snapshot EMPTY = new Snapshot(List.of(), Map.of(), 0.0, 0);
    }

    private final EstimatorSettings settings;
    private final Map<UUID, WorldTrack> tracks = new LinkedHashMap<>();
    private final RollingWindow globalTicks;
    private BudgetTransitionListener budgetListener;
    private boolean exact;
    private long tickCounter;
    private int ticksIntoBucket;
    private volatile Snapshot snapshot = Snapshot.EMPTY;

    /** Creates an estimator from immutable window dimensions and threshold settings. */
    public PerWorldMsptEstimator(EstimatorSettings settings) {
        this.settings = settings;
        this.globalTicks = new RollingWindow(settings.tickWindow());
    }

    /** Registers or replaces the budget transition listener. */
    public void setBudgetListener(BudgetTransitionListener listener) {
        this.budgetListener = listener;
    }

    /**
     * Replaces the world cost set. Values are relative activity units for estimated providers and
     * absolute MSPT contributions for exact providers. Missing entries are discarded after the
     * configured number of full source updates.
     */
    public void updateCosts(Map<UUID, Double> costs, boolean exact) {
        this.exact = exact;

        // Only positive sanitized costs count towards the total, so shares sum to one across the
        // given worlds.
        double total = 0.0;
        for (Map.Entry<UUID, Double> e : costs.entrySet()) {
            double cost = sanitize(e.getValue());
            if (cost > 0.0) total += cost;
        }

        for (Map.Entry<UUID, Double> e : costs.entrySet()) {
            UUID id = e.getKey();
            if (id == null) continue;
            double cost = sanitize(e.getValue());
            WorldTrack track = tracks.computeIfAbsent(id, ignored -> new WorldTrack(settings));
            track.missedUpdates = 0;
            // With no positive cost at all, every given world gets share zero rather than dividing
            // by zero.
            track.share = total > 0.0 ? cost / total : 0.0;
            track.exactMs = cost;
        }

        boolean removed = false;
        Iterator<Map.Entry<UUID, WorldTrack>> iterator = tracks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, WorldTrack> e = iterator.next();
            // Worlds absent from this update keep their old share and are only dropped after
            // staleUpdates consecutive misses.
            if (costs.containsKey(e.getKey())) continue;
            WorldTrack track = e.getValue();
            if (++track.missedUpdates >= settings.staleUpdates()) {
                iterator.remove();
                removed = true;
            }
        }

        // Shares are renormalised because stale worlds still hold old shares; e.g. fresh 0.6 and
        // 0.4 plus a stale 0.5 become 0.4, 0.267 and 0.333.
        double shareTotal = 0.0;
        for (WorldTrack track : tracks.values()) shareTotal += track.share;
        if (shareTotal > 0.0) {
            for (WorldTrack track : tracks.values()) track.share /= shareTotal;
        }

        // Snapshots are republished here only on removal; share changes appear at the next bucket
        // close.
        if (removed) publish();
    }

    /** Adds one measured server-tick sample and updates all current world windows. */
    public void submitTick(double totalTickMs) {
        double total = sanitize(totalTickMs);
        globalTicks.add(total);
        tickCounter++;

        for (WorldTrack track : tracks.values()) {
            // Exact providers repeat the last reported value every tick until a new update
            // replaces it.
            double worldMspt = exact ? track.exactMs : total * track.share;
            track.ticks.add(worldMspt);
            track.bucketSum += worldMspt;
            track.bucketTicks++;
        }

        boolean bucketClosed = false;
        ticksIntoBucket++;
        if (ticksIntoBucket >= settings.ticksPerBucket()) {
            ticksIntoBucket = 0;
            bucketClosed = true;
            for (WorldTrack track : tracks.values()) track.flushBucket();
        }

        checkBudgets();
        // Also publishes on the first tick after creation or reset so readers see data before a
        // full bucket.
        if (bucketClosed || snapshot == Snapshot.EMPTY) publish();
    }

    /** Removes one world's history and publishes the smaller snapshot. */
    public void forget(UUID worldId) {
        if (tracks.remove(worldId) != null) publish();
    }

    /** Clears all world and global histories and returns to the warm-up state. */
    public void reset() {
        tracks.clear();
        globalTicks.clear();
        tickCounter = 0;
        ticksIntoBucket = 0;
        snapshot = Snapshot.EMPTY;
    }

    /** Latest immutable snapshot for allocation-free lock-free reads. */
    public Snapshot snapshot() { return snapshot; }

    /** True only after the raw global window has seen as many samples as its capacity. */
    public boolean hasData() { return tickCounter >= settings.tickWindow(); }

    /** Number of tick samples submitted since creation or the last reset. */
    public long observedTicks() { return tickCounter; }

    private void checkBudgets() {
        BudgetTransitionListener listener = budgetListener;
        for (Map.Entry<UUID, WorldTrack> e : tracks.entrySet()) {
            WorldTrack track = e.getValue();
            // No transition is reported until a world's tick window is full, so freshly added
            // worlds cannot fire on partial averages.
            if (!track.ticks.isFull()) continue;
            double value = track.ticks.average();
            boolean wasOver = track.overBudget;
            // Only crossings fire; staying over or under budget raises no further calls.
            if (!wasOver && value > settings.budgetMs()) {
                track.overBudget = true;
                if (listener != null) listener.onOverBudget(track.toStats(e.getKey(), exact));
            } else if (wasOver && value < settings.recoverMs()) {
                track.overBudget = false;
                if (listener != null) listener.onRecovered(track.toStats(e.getKey(), exact));
            }
        }
    }

    private void publish() {
        List<WorldStats> worlds = new ArrayList<>(tracks.size());
        Map<UUID, WorldStats> byWorld = new HashMap<>(Math.max(4, tracks.size() * 2));
        for (Map.Entry<UUID, WorldTrack> e : tracks.entrySet()) {
            WorldStats stats = e.getValue().toStats(e.getKey(), exact);
            worlds.add(stats);
            byWorld.put(e.getKey(), stats);
        }
        // Sorted heaviest world first.
        worlds.sort(Comparator.comparingDouble(WorldStats::mspt).reversed());
        // Copied into immutable collections before the volatile write so readers never see a
        // partly built snapshot.
        snapshot = new Snapshot(List.copyOf(worlds), Map.copyOf(byWorld), globalTicks.average(), tickCounter);
    }

    private static double sanitize(Double value) {
        return value == null ? 0.0 : sanitize(value.doubleValue());
    }

    private static double sanitize(double value) {
        // NaN, infinite and negative inputs all count as zero cost or time.
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0) return 0.0;
        return value;
    }

    private static final class WorldTrack {
        private final EstimatorSettings settings;
        private final RollingWindow ticks;
        private final RollingWindow buckets;
        private double share;
        private double exactMs;
        private double bucketSum;
        private int bucketTicks;
        private int missedUpdates;
        private boolean overBudget;

        WorldTrack(EstimatorSettings settings) {
            this.settings = settings;
            this.ticks = new RollingWindow(settings.tickWindow());
            this.buckets = new RollingWindow(settings.buckets5m());
        }

        void flushBucket() {
            // An empty bucket adds nothing, so a world added mid-bucket does not record a zero.
            if (bucketTicks > 0) buckets.add(bucketSum / bucketTicks);
            bucketSum = 0.0;
            bucketTicks = 0;
        }

        WorldStats toStats(UUID worldId, boolean exact) {
            return new WorldStats(worldId, ticks.average(), buckets.averageOfLast(settings.buckets1m()),
                    buckets.average(), buckets.peakOfLast(settings.buckets1m()), share, overBudget, exact);
        }
    }
}
