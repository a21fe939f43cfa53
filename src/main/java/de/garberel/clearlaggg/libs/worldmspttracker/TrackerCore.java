/*
 * Each tick, runTick() feeds the server tick time from ServerTickTime into the estimator. Every
 * costSampleInterval ticks it first gathers per-world costs into costBuffer and hands them over.
 * Queries read estimator.snapshot(), and threshold crossings travel from the estimator through
 * BudgetBridge to the listeners as WorldMsptSample values. Thresholds come from settingsFor(),
 * which depends on whether the chosen source is exact.
 */
package de.garberel.clearlaggg.libs.worldmspttracker;

import de.garberel.clearlaggg.libs.worldmspttracker.coordination.TrackerCoordinator;
import de.garberel.clearlaggg.libs.worldmspttracker.core.BudgetTransitionListener;
import de.garberel.clearlaggg.libs.worldmspttracker.core.EstimatorSettings;
import de.garberel.clearlaggg.libs.worldmspttracker.core.PerWorldMsptEstimator;
import de.garberel.clearlaggg.libs.worldmspttracker.core.WorldStats;
import de.garberel.clearlaggg.libs.worldmspttracker.folia.FoliaRegionCostSource;
import de.garberel.clearlaggg.libs.worldmspttracker.metrics.TrackerMetrics;
import de.garberel.clearlaggg.libs.worldmspttracker.paper.LoadProxyCostSource;
import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldCostSource;
import de.garberel.worldmspttracker.api.WorldMsptListener;
import de.garberel.worldmspttracker.api.WorldMsptSample;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * One tracker instance: picks a cost source, samples on the repeating tick on
 * the correct scheduler, owns one estimator, and manages its own listeners and
 * metrics.
 * <p>
 * Lifecycle: {@link #start()} starts the listener bridge, the source, the tick
 * and the metrics; {@link #shutdown()} stops those, clears the listeners and
 * withdraws from the coordinator.
 */
public final class TrackerCore implements WorldMsptTracker {

    // Default thresholds for estimated numbers.
    private static final double ESTIMATED_BUDGET_MS = 25.0;
    /**
     * Recovery sits 5 ms under the 25 ms estimated budget.
     */
    private static final double ESTIMATED_RECOVER_MS = 20.0;
    // Default thresholds for measured numbers; recover sits below budget so a
    // world doesn't flap.
    private static final double EXACT_BUDGET_MS = 60.0;
    /**
     * With these defaults, a measured world sits in a 7 ms band (53 to 60 ms).
     */
    private static final double EXACT_RECOVER_MS = 53.0;
    private static final int STALE_UPDATES = 3;

    private final Plugin owner;
    private final TrackerOptions options;
    private final PerWorldMsptEstimator estimator;
    private final WorldCostSource costSource;
    private final TickScheduler scheduler;
    private final ServerTickTime tickTime = new ServerTickTime();
    private final List<WorldMsptListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Reused at each collection and keyed by world UID.
     */
    private final Map<UUID, Double> costBuffer = new HashMap<>();
    private final TrackerMetrics metrics;

    /**
     * Counts the ticks since the last cost collection; runTick() compares it with
     * costSampleInterval.
     */
    private int ticksSinceCostSample;
    /**
     * Set by the first failure, so only that one is logged.
     */
    private boolean loggedTickFailure;
    /**
     * Volatile, because other threads poll isActive(), for example ConsumerHandle.delegate().
     */
    private volatile boolean running;

    TrackerCore(Plugin owner, TrackerOptions options) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.options = Objects.requireNonNull(options, "options");

        // A source passed in the options takes precedence over the platform default.
        this.costSource = options.costSource() != null
                ? options.costSource()
                : defaultCostSource(options);
        // The source is chosen before the settings because the default thresholds depend on its
        // exact() flag.
        this.estimator = new PerWorldMsptEstimator(settingsFor(options, costSource));
        this.scheduler = new TickScheduler(owner);
        this.metrics = new TrackerMetrics(owner, this, options.metrics());

        // Collect costs on the very first tick so data is available right after start.
        this.ticksSinceCostSample = options.costSampleInterval();
    }

    /** Start sampling; called right after construction. */
    void start() {
        // The budget listener is attached before the tick starts, so crossings found on the first
        // tick already reach the listeners.
        estimator.setBudgetListener(new BudgetBridge());
        costSource.start(owner);
        running = true;
        scheduler.start(this::runTick);
        metrics.start();
    }

    @Override
    public void shutdown() {
        // Only the first call does the teardown; later calls return at once.
        if (!running) {
            return;
        }
        running = false;
        // The tick is cancelled before the source is stopped, so the loop stops scheduling new
        // samples.
        scheduler.stop();
        // Detaching the bridge stops estimator transitions from reaching listeners after this
        // point.
        estimator.setBudgetListener(null);
        listeners.clear();
        metrics.shutdown();
        // A failing source is logged rather than rethrown, so the withdrawal below still runs.
        try {
            costSource.stop();
        } catch (RuntimeException e) {
            owner.getLogger().log(Level.WARNING, "WorldMSPT cost source failed to stop cleanly", e);
        }
        // Withdrawn, so TrackerCoordinator stops offering this core to shared handles.
        TrackerCoordinator.withdraw(this);
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public boolean isHost() {
        // A core always hosts its own sampling.
        return true;
    }

    @Override
    public double getWorldMspt(World world) {
        WorldStats stats = statsFor(world);
        // A null world or one without stats yields 0.0 rather than null.
        return stats == null ? 0.0 : stats.mspt();
    }

    @Override
    public boolean isExactMeasurement(World world) {
        WorldStats stats = statsFor(world);
        return stats != null && stats.exact();
    }

    @Override
    public WorldMsptSample sample(World world) {
        WorldStats stats = statsFor(world);
        return stats == null ? null : toSample(world, stats);
    }

    @Override
    public List<WorldMsptSample> sampleAll() {
        // A single snapshot read, so every entry comes from the same moment.
        List<WorldStats> stats = estimator.snapshot().worlds();
        List<WorldMsptSample> samples = new ArrayList<>(stats.size());
        for (WorldStats entry : stats) {
            // Worlds unloaded since the snapshot are dropped from the result.
            World world = Bukkit.getWorld(entry.worldId());
            if (world != null) {
                samples.add(toSample(world, entry));
            }
        }
        return List.copyOf(samples);
    }

    @Override
    public double getGlobalMspt() {
        return estimator.snapshot().globalMspt();
    }

    @Override
    public boolean hasData() {
        return estimator.hasData();
    }

    @Override
    public String describeSource() {
        // Yields the platform name in lowercase, a slash and the source's description, followed by
        // [measured] or [estimated].
        return Platform.current().name().toLowerCase(Locale.ROOT) + "/" + costSource.describe()
                + (costSource.exact() ? " [measured]" : " [estimated]");
    }

    @Override
    public void addListener(WorldMsptListener listener) {
        Objects.requireNonNull(listener, "listener");
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(WorldMsptListener listener) {
        listeners.remove(listener);
    }

    public Plugin owner() {
        return owner;
    }

    public boolean exact() {
        return costSource.exact();
    }

    public int trackedWorldCount() {
        return estimator.snapshot().worlds().size();
    }

    private void runTick() {
        try {
            // Example: with an interval of 20, the constructor sets the counter to 20. The first
            // tick raises it to 21, which collects and resets it to 0, and the next collection
            // follows 20 ticks later.
            if (++ticksSinceCostSample >= options.costSampleInterval()) {
                ticksSinceCostSample = 0;
                collectCosts();
            }
            // The tick time is submitted on every tick, whether or not costs were collected.
            estimator.submitTick(tickTime.currentMs());
        } catch (RuntimeException e) {
            // Sampling must never crash the server's tick scheduler. Log once and
            // stay quiet afterwards so a stuck condition cannot spam the console.
            if (!loggedTickFailure) {
                loggedTickFailure = true;
                // Further failures are caught and dropped silently.
                owner.getLogger().log(Level.WARNING, "WorldMSPT sampling failed; further failures will be silent", e);
            }
        }
    }

    private void collectCosts() {
        // Cleared, so a world the source didn't report this round carries no stale cost.
        costBuffer.clear();
        costSource.collect((world, cost) -> {
            // Null worlds and NaN, infinite or negative costs are skipped, so only finite values
            // of zero or more reach the estimator.
            if (world == null || Double.isNaN(cost) || Double.isInfinite(cost) || cost < 0) {
                return;
            }
            // If a world is reported twice, the last cost wins.
            costBuffer.put(world.getUID(), cost);
        });
        // The batch is tagged with the source's exactness.
        estimator.updateCosts(costBuffer, costSource.exact());
    }

    private WorldStats statsFor(World world) {
        // byWorld is keyed by world UID.
        return world == null ? null : estimator.snapshot().byWorld().get(world.getUID());
    }

    private static WorldMsptSample toSample(World world, WorldStats stats) {
        return new WorldMsptSample(
                world,
                stats.mspt(),
                stats.avg1m(),
                stats.avg5m(),
                stats.peak1m(),
                stats.shareOfTotal(),
                stats.overBudget(),
                stats.exact());
    }

    /** Folia gets the exact region source when preferred; everything else gets the load proxy. */
    private static WorldCostSource defaultCostSource(TrackerOptions options) {
        // Folia alone isn't enough; the options must also prefer the exact source.
        if (Platform.isFolia() && options.preferExactSource()) {
            return new FoliaRegionCostSource();
        }
        return new LoadProxyCostSource();
    }

    /**
     * Pick the alert thresholds: measured and estimated cost get different
     * defaults. An explicitly configured budget always wins.
     */
    private static EstimatorSettings settingsFor(TrackerOptions options, WorldCostSource costSource) {
        // Configured values are kept only when the budget was set explicitly.
        double budget = options.budgetMs();
        double recover = options.recoverMs();
        if (!options.budgetExplicit()) {
            // Without an explicit budget, both values are replaced, including a configured
            // recoverMs. An exact source then gets 60 and 53 ms.
            budget = costSource.exact() ? EXACT_BUDGET_MS : ESTIMATED_BUDGET_MS;
            recover = costSource.exact() ? EXACT_RECOVER_MS : ESTIMATED_RECOVER_MS;
        }
        return new EstimatorSettings(
                options.tickWindow(),
                options.ticksPerBucket(),
                options.buckets1m(),
                options.buckets5m(),
                budget,
                recover,
                STALE_UPDATES);
    }

    /** Bridges the estimator's threshold crossings to the registered listeners. */
    private final class BudgetBridge implements BudgetTransitionListener {

        @Override
        public void onOverBudget(WorldStats stats) {
            dispatch(stats, true);
        }

        @Override
        public void onRecovered(WorldStats stats) {
            dispatch(stats, false);
        }

        private void dispatch(WorldStats stats, boolean overBudget) {
            // Returns early when nothing listens, which skips the world lookup.
            if (listeners.isEmpty()) {
                return;
            }
            World world = Bukkit.getWorld(stats.worldId());
            // A world unloaded before the transition is delivered gets no event.
            if (world == null) {
                return;
            }
            WorldMsptSample sample = toSample(world, stats);
            // A listener that throws is logged, and the rest still get the event.
            for (WorldMsptListener listener : listeners) {
                try {
                    if (overBudget) {
                        listener.onWorldOverBudget(sample);
                    } else {
                        listener.onWorldRecovered(sample);
                    }
                } catch (RuntimeException e) {
                    owner.getLogger().log(Level.WARNING,
                            "WorldMSPT listener " + listener.getClass().getName() + " threw", e);
                }
            }
        }
    }
}
