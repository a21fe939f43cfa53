package de.garberel.clearlaggg;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduler abstraction for Paper/Bukkit and Folia.
 * <p>
 * On Folia, whole-server work goes to the
 * {@link io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler}, and
 * per-chunk work runs on the owning region's thread. Elsewhere the regular
 * main-thread scheduler is used. Detection is by class lookup so the class
 * still loads on plain Bukkit.
 */
public final class Sched {

    /** Handle to cancel a recurring or one-shot task on either platform. */
    public interface Handle {
        void cancel();
    }

    /**
     * Resolved once at class load; every method branches on this cached flag instead of probing
     * again.
     */
    private static final boolean FOLIA = detectFolia();

    private Sched() {
    }

    private static boolean detectFolia() {
        try {
            // Loaded by name only, so no Folia type is linked at this point and plain Bukkit
            // throws ClassNotFoundException instead of failing to load Sched.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /** True when running on a Folia (regionized multithreading) server. */
    public static boolean isFolia() {
        return FOLIA;
    }

    private static Handle wrap(BukkitTask task) {
        return task::cancel;
    }

    /** Synchronous repeating task. On Folia runs on the global region thread. */
    public static Handle timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // Folia's global scheduler rejects a delay or period below one tick, so both are
            // clamped to at least 1; Bukkit gets the raw values.
            ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                    plugin, st -> task.run(), Math.max(1L, delay), Math.max(1L, period));
            return scheduled::cancel;
        }
        return wrap(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
    }

    /** Synchronous one-shot task after {@code delay} ticks. */
    public static Handle later(Plugin plugin, Runnable task, long delay) {
        if (FOLIA) {
            // Same clamp as timer: a delay of 0 becomes 1 tick on Folia only.
            ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runDelayed(
                    plugin, st -> task.run(), Math.max(1L, delay));
            return scheduled::cancel;
        }
        return wrap(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
    }

    /** Run a task once, synchronously, soon. */
    public static void run(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().run(plugin, st -> task.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Asynchronous repeating task; period/delay are in ticks. */
    public static Handle asyncTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // The async scheduler works in wall-clock time, so ticks are converted at 50 ms each;
            // delay 20, period 40 become 1000 ms and 2000 ms.
            ScheduledTask scheduled = Bukkit.getAsyncScheduler().runAtFixedRate(
                    plugin, st -> task.run(),
                    Math.max(1L, delay) * 50L, Math.max(1L, period) * 50L, TimeUnit.MILLISECONDS);
            return scheduled::cancel;
        }
        return wrap(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period));
    }

    /**
     * Run {@code action} once per loaded chunk of {@code world}.
     * <p>
     * Outside Folia that is one pass on the calling thread. On Folia every chunk
     * is handed to its own region's thread, so chunks may be processed in
     * parallel.
     *
     * @param done optional hook, run once every chunk has been visited; on Folia
     *             it runs on the thread that finished the last chunk
     */
    public static void forEachChunk(Plugin plugin, World world, Consumer<Chunk> action, Runnable done) {
        // The chunk array is taken once, so chunks loaded after this call are not visited.
        Chunk[] chunks = world.getLoadedChunks();
        if (!FOLIA) {
            for (Chunk chunk : chunks) {
                action.accept(chunk);
            }
            if (done != null) {
                done.run();
            }
            return;
        }
        // With no chunks no region task would ever count down, so done has to run here or it would
        // never run.
        if (chunks.length == 0) {
            if (done != null) {
                done.run();
            }
            return;
        }
        // Counts outstanding region tasks; the task that brings it to zero runs done, whichever
        // thread that is.
        AtomicInteger left = new AtomicInteger(chunks.length);
        for (Chunk chunk : chunks) {
            Bukkit.getRegionScheduler().execute(plugin, world, chunk.getX(), chunk.getZ(), () -> {
                try {
                    action.accept(chunk);
                } finally {
                    if (left.decrementAndGet() == 0 && done != null) {
                        done.run();
                    }
                }
            });
        }
    }
}
