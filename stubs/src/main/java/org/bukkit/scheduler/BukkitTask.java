/* Stand-in for Paper's API (no registry here serves it): only the members ClearLaggg and bStats call. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
