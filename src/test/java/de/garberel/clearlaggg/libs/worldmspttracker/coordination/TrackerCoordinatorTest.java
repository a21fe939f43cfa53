/*
 * Checks that TrackerCoordinator finds a published tracker only while it is active, and that
 * withdrawing it removes its services registration.
 */
package de.garberel.clearlaggg.libs.worldmspttracker.coordination;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.garberel.clearlaggg.TestServer;
import de.garberel.clearlaggg.libs.worldmspttracker.WorldMsptTrackerProviderImpl;
import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackerCoordinatorTest {

    @Test
    void publishedTrackerIsFoundWhileActiveAndGoneOnceWithdrawn(@TempDir Path dir) throws Exception {
        Plugin plugin = new TestServer(dir).other("Owner");
        // A private tracker from create, published by hand below; coordination is on and metrics
        // are off.
        WorldMsptTracker tracker = new WorldMsptTrackerProviderImpl().create(plugin,
                new TrackerOptions(10, 1, 1, 1, 1, 25, 20, false, false, true, false, null));

        TrackerCoordinator.publish(tracker, plugin);
        assertSame(tracker, TrackerCoordinator.findRunning());
        tracker.shutdown();
        // The registration stays after shutdown, but findRunning passes over a tracker that is no
        // longer active.
        assertNull(TrackerCoordinator.findRunning(), "an inactive provider is not found");
        assertNotNull(Bukkit.getServicesManager().getRegistration(WorldMsptTracker.class));
        TrackerCoordinator.withdraw(tracker);
        assertNull(Bukkit.getServicesManager().getRegistration(WorldMsptTracker.class));
    }
}
