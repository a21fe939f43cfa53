/*
 * Runs one task every tick, on the global region scheduler on Folia and on the main-thread timer
 * elsewhere. Only the field for the platform in use is ever set, and isRunning() reports whether
 * either one is set.
 */
package de.garberel.clearlaggg.libs.worldmspttracker;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Drives the sampling loop once per tick, on the right scheduler for the platform. */
public final class TickScheduler {

    private final Plugin plugin;
    private BukkitTask bukkitTask;
    private ScheduledTask foliaTask;

    public TickScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    public void start(Runnable task) {
        // Stopping first means a second start replaces the loop instead of running two loops side
        // by side.
        stop();
        if (Platform.isFolia()) {
            foliaTask = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, st -> task.run(), 1L, 1L);
        } else {
            bukkitTask = Bukkit.getScheduler().runTaskTimer(plugin, task, 1L, 1L);
        }
    }

    public void stop() {
        if (bukkitTask != null) {
            bukkitTask.cancel();
            bukkitTask = null;
        }
        if (foliaTask != null) {
            foliaTask.cancel();
            foliaTask = null;
        }
    }

    public boolean isRunning() {
        return bukkitTask != null || foliaTask != null;
    }
}
