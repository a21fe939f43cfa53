package de.garberel.clearlaggg.libs.worldmspttracker.folia;

import de.garberel.worldmspttracker.api.CostSink;
import de.garberel.worldmspttracker.api.WorldCostSource;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Measures Folia per-world tick timing instead of guessing from entity counts. One fixed-rate
 * task per probed grid cell records the smoothed period between its ticks; each world reports
 * the slowest of its probes.
 */
public final class FoliaRegionCostSource implements WorldCostSource {

    /** Probe grid cell side = 2^4 chunks = 256 blocks. */
    private static final int PROBE_GRID_SHIFT = 4;
    /** Upper bound on probes per world. */
    private static final int MAX_PROBES_PER_WORLD = 6;
    /** Probes are re-anchored every N collects. */
    private static final int REBUILD_EVERY_COLLECTS = 10;
    /** EMA weight of the newest tick interval. */
    private static final double SMOOTHING = 0.10;
    /**
     * Longer pauses are migrations, restarts or stalls. They must not be treated as one slow
     * task tick or seed a new exponential average.
     */
    private static final long MAX_PLAUSIBLE_INTERVAL_NANOS = 5_000_000_000L;

    private final Map<ProbeKey, Probe> probes = new HashMap<>();
    private Plugin plugin;
    /**
     * Starting at the threshold makes the first collect rebuild at once.
     */
    private int collectsSinceRebuild = REBUILD_EVERY_COLLECTS;
    private volatile int probeCount;

    @Override
    public boolean exact() { return true; }

    @Override
    public void start(Plugin owner) {
        this.plugin = owner;
    }

    @Override
    public void collect(CostSink sink) {
        if (plugin == null) return;
        // Rebuilds on the first collect and then every REBUILD_EVERY_COLLECTS collects.
        if (++collectsSinceRebuild >= REBUILD_EVERY_COLLECTS) {
            collectsSinceRebuild = 0;
            rebuildProbes();
        }

        Map<UUID, Double> slowest = new HashMap<>();
        for (Map.Entry<ProbeKey, Probe> e : probes.entrySet()) {
            double intervalMs = e.getValue().intervalMs;
            // A probe with no complete interval yet is skipped, so it cannot report zero as a
            // world's cost.
            if (intervalMs <= 0.0) continue;
            // A world reports its slowest probe, so one lagging region determines the world's
            // value.
            slowest.merge(e.getKey().worldId(), intervalMs, Math::max);
        }
        for (Map.Entry<UUID, Double> e : slowest.entrySet()) {
            World world = Bukkit.getWorld(e.getKey());
            // Worlds unloaded since the probe was keyed are skipped.
            if (world != null) sink.accept(world, e.getValue());
        }
    }

    @Override
    public void stop() {
        for (Probe probe : probes.values()) probe.cancel();
        probes.clear();
        probeCount = 0;
        collectsSinceRebuild = REBUILD_EVERY_COLLECTS;
        plugin = null;
    }

    @Override
    public String describe() {
        return "folia-region-timing(probes=" + probeCount + ")";
    }

    /** Re-anchors probes on each world's spawn and the players actually standing in it. */
    private void rebuildProbes() {
        Set<ProbeKey> wanted = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            UUID worldId = world.getUID();
            List<ProbeKey> keys = new ArrayList<>(MAX_PROBES_PER_WORLD);
            Location spawn = spawnLocation(world);
            if (spawn != null) keys.add(gridKey(worldId, spawn));
            for (Player player : world.getPlayers()) {
                // The spawn key is added first and keeps its place; players fill up the remaining
                // slots.
                if (keys.size() >= MAX_PROBES_PER_WORLD) break;
                Location loc = playerLocation(player);
                if (loc == null) continue;
                ProbeKey key = gridKey(worldId, loc);
                if (!keys.contains(key)) keys.add(key);
            }
            wanted.addAll(keys);
        }

        Iterator<Map.Entry<ProbeKey, Probe>> it = probes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ProbeKey, Probe> e = it.next();
            // Probes whose scheduling failed are also dropped so the loop below can try again.
            if (!wanted.contains(e.getKey()) || !e.getValue().isScheduled()) {
                e.getValue().cancel();
                it.remove();
            }
        }
        for (ProbeKey key : wanted) {
            probes.computeIfAbsent(key, this::startProbe);
        }
        probeCount = probes.size();
    }

    private static ProbeKey gridKey(UUID worldId, Location location) {
        // Block coordinate to chunk, then rounded down to a multiple of 16 chunks; e.g. block x
        // 5000 is chunk 312, giving cell chunk 304. Arithmetic shifts round negatives down too.
        return new ProbeKey(worldId,
                location.getBlockX() >> 4 >> PROBE_GRID_SHIFT << PROBE_GRID_SHIFT,
                location.getBlockZ() >> 4 >> PROBE_GRID_SHIFT << PROBE_GRID_SHIFT);
    }

    /**
     * Schedules a fixed-rate probe in the region owning the key's chunk. Returns an unscheduled
     * probe if the world is gone or scheduling fails.
     */
    private Probe startProbe(ProbeKey key) {
        Probe probe = new Probe();
        World world = Bukkit.getWorld(key.worldId());
        if (world == null) return probe;
        try {
            // Runs every tick starting one tick from now, on whichever region thread owns that
            // chunk.
            probe.task = Bukkit.getRegionScheduler().runAtFixedRate(plugin, world,
                    key.chunkX(), key.chunkZ(), handle -> probe.tick(), 1L, 1L);
        } catch (RuntimeException ignored) {
            // The probe stays unscheduled and is replaced on the next rebuild.
        }
        return probe;
    }

    /** The world's spawn location, or null if it cannot be read. */
    private static Location spawnLocation(World world) {
        try {
            return world.getSpawnLocation();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Location playerLocation(Player player) {
        try {
            return player.getLocation();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private record ProbeKey(UUID worldId, int chunkX, int chunkZ) {}

    /** One fixed-rate region task measuring the interval between its ticks. */
    private static final class Probe {
        /** Read by the collecting thread, written by the probed region's tick thread. */
        private volatile double intervalMs;
        /**
         * Only touched on the probe's region thread, so it needs no volatile.
         */
        private long lastNanos;
        private ScheduledTask task;

        void tick() {
            long now = System.nanoTime();
            long last = lastNanos;
            lastNanos = now;
            // The first tick after start or after a discarded gap only sets the baseline.
            if (last == 0L) return;
            long delta = now - last;
            // A non-positive or implausibly long gap restarts the baseline, so the average keeps
            // its old value rather than absorbing the pause.
            if (delta <= 0L || delta > MAX_PLAUSIBLE_INTERVAL_NANOS) {
                lastNanos = 0L;
                return;
            }

            double ms = delta / 1_000_000.0;
            double current = intervalMs;
            // With SMOOTHING 0.10, a 50 ms average and a 100 ms tick give 55 ms; the first
            // interval seeds the average directly.
            intervalMs = current <= 0.0 ? ms : current + SMOOTHING * (ms - current);
        }

        boolean isScheduled() {
            return task != null;
        }

        void cancel() {
            if (task != null) {
                // Cleared afterwards so a repeated cancel is a no-op and isScheduled turns false.
                task.cancel();
                task = null;
            }
        }
    }
}
