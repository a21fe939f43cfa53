package de.garberel.worldmspttracker.api.spi;

import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import org.bukkit.plugin.Plugin;

/** Found through {@link java.util.ServiceLoader}; hands out trackers to plugins. */
public interface WorldMsptTrackerProvider {

    /** A private tracker that no other plugin can find. */
    WorldMsptTracker create(Plugin owner, TrackerOptions options);

    /** A tracker that attaches to one another plugin already runs, or runs and publishes its own. */
    WorldMsptTracker obtain(Plugin owner, TrackerOptions options);
}
