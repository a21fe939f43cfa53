/*
 * Sets up bStats reporting for the tracker, but only when it is enabled and the owner is a
 * JavaPlugin. It adds two pie charts: whether the core's figures are measured or estimated, and
 * the current platform name in lower case. start creates the Metrics instance and shutdown
 * releases it, and bStats errors in either method are swallowed so the tracker keeps running.
 */
package de.garberel.clearlaggg.libs.worldmspttracker.metrics;

import de.garberel.clearlaggg.libs.worldmspttracker.Platform;
import de.garberel.clearlaggg.libs.worldmspttracker.TrackerCore;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Optional bStats hook for the world tracker. */
public final class TrackerMetrics {

    private static final int PLUGIN_ID = 0;

    private final Plugin owner;
    private final TrackerCore core;
    private final boolean enabled;
    /**
     * Stays null if start returns early or the Metrics constructor throws. shutdown resets it to
     * null, so repeated shutdown calls do nothing.
     */
    private Metrics metrics;

    public TrackerMetrics(Plugin owner, TrackerCore core, boolean enabled) {
        this.owner = owner;
        this.core = core;
        this.enabled = enabled;
    }

    public void start() {
        // bStats takes only a JavaPlugin.
        if (!enabled || !(owner instanceof JavaPlugin plugin)) {
            return;
        }
        // As in shutdown, a failing or missing bStats must not stop the tracker.
        try {
            metrics = new Metrics(plugin, PLUGIN_ID);
            // The label methods are passed as callbacks, so their values are read whenever bStats
            // asks for them, not once here.
            metrics.addCustomChart(new SimplePie("measurement", this::measurementLabel));
            metrics.addCustomChart(new SimplePie("platform", TrackerMetrics::platformLabel));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public void shutdown() {
        if (metrics != null) {
            try {
                metrics.shutdown();
            } catch (RuntimeException | LinkageError ignored) {
            }
            metrics = null;
        }
    }

    private String measurementLabel() throws Exception {
        return core.exact() ? "measured" : "estimated";
    }

    private static String platformLabel() throws Exception {
        return Platform.current().name().toLowerCase();
    }
}
