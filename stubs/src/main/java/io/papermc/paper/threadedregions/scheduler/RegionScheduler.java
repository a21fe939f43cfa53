/* Stand-in for Paper's API (no registry here serves it): only the members ClearLaggg and bStats call. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the tick of the region that owns a chunk. */
public interface RegionScheduler {
    void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run);

    ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ,
                                 Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
