package de.garberel.clearlaggg.libs.worldmspttracker;

import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptTracker;
import de.garberel.worldmspttracker.api.spi.WorldMsptTrackerProvider;

import org.bukkit.plugin.Plugin;

/**
 * Service entry point for the WorldMSPT tracker: {@code create} gives a private
 * tracker, {@code obtain} one that may be shared with other plugins.
 */
public final class WorldMsptTrackerProviderImpl implements WorldMsptTrackerProvider {

    @Override
    public WorldMsptTracker create(Plugin owner, TrackerOptions options) {
        // Never shared: this handle always starts and owns its own TrackerCore.
        return new ConsumerHandle(owner, options, false);
    }

    @Override
    public WorldMsptTracker obtain(Plugin owner, TrackerOptions options) {
        // May attach to a running tracker, but only when the options also enable coordination.
        return new ConsumerHandle(owner, options, true);
    }
}
