package de.garberel.clearlaggg;

import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptTracker;
import de.garberel.worldmspttracker.api.spi.WorldMsptTrackerProvider;

import java.util.ServiceLoader;

import org.bukkit.plugin.java.JavaPlugin;

/** Starts the shared per-world MSPT tracker, which other plugins find in the services manager. */
public final class ClearLaggg extends JavaPlugin {

    private WorldMsptTracker tracker;

    @Override
    public void onEnable() {
        // The plugin's own class loader holds the provider and its services file; the server's
        // context loader may not.
        WorldMsptTrackerProvider provider = ServiceLoader
                .load(WorldMsptTrackerProvider.class, getClass().getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("no WorldMsptTrackerProvider on the class path"));
        // obtain attaches to a tracker another plugin already publishes, or starts and publishes
        // this plugin's own, since the defaults set coordinate to true.
        tracker = provider.obtain(this, TrackerOptions.defaults());
        getLogger().info("World MSPT source: " + tracker.describeSource());
    }

    @Override
    public void onDisable() {
        // Null when onEnable threw before a tracker was obtained, or after an earlier disable.
        if (tracker != null) {
            tracker.shutdown();
            // Cleared so a second disable never shuts the tracker down twice.
            tracker = null;
        }
    }
}
