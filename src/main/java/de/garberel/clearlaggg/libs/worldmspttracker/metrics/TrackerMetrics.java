package de.garberel.clearlaggg.libs.worldmspttracker.metrics;

import de.garberel.clearlaggg.libs.bstats.bukkit.Metrics;
import de.garberel.clearlaggg.libs.worldmspttracker.Platform;
import de.garberel.clearlaggg.libs.worldmspttracker.TrackerCore;

import org.bukkit.plugin.Plugin;

/** Optional bStats hook for the world tracker. */
public final class TrackerMetrics {

    private static final int PLUGIN_ID = 0;

    private final Plugin owner;
    private final TrackerCore core;
    private final boolean enabled;
    private Metrics metrics;

    public TrackerMetrics(Plugin owner, TrackerCore core, boolean enabled) {
        this.owner = owner;
        this.core = core;
        this.enabled = enabled;
    }

    public void start() {
        if (!enabled) {
            return;
        }
    }

    /**
     * Idempotent: the reference is cleared even if the bStats shutdown throws, so a second call
     * does nothing and linkage errors from a missing library never escape.
     */
    public void shutdown() {
        if (metrics != null) {
            try {
                metrics.shutdown();
            } catch (RuntimeException | LinkageError ignored) {
            }
            metrics = null;
        }
    }

    /**
     * Reports whether the tracker's cost source measures tick time or only estimates it.
     */
    private String measurementLabel() throws Exception {
        return core.exact() ? "measured" : "estimated";
    }

    /**
     * Lowercased name of the current platform enum constant.
     */
    private static String platformLabel() throws Exception {
        return Platform.current().name().toLowerCase();
    }
}
