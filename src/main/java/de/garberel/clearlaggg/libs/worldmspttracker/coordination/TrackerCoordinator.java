package de.garberel.clearlaggg.libs.worldmspttracker.coordination;

import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;

/**
 * Cross-plugin tracker handshake through Bukkit's services manager.
 *
 * <p>A tracker can publish itself as the {@link WorldMsptTracker} service, and others can look up
 * the currently active one.
 */
public final class TrackerCoordinator {

    /** Serialises lookups and registrations made through this class. */
    private static final Object LOCK = new Object();

    /**
     * Static helpers only; never instantiated.
     */
    private TrackerCoordinator() {}

    /** The registered tracker if it is active, otherwise null. */
    public static WorldMsptTracker findRunning() {
        synchronized (LOCK) {
            // Any failure of the services manager counts as "no tracker running".
            try {
                RegisteredServiceProvider<WorldMsptTracker> registration = Bukkit.getServicesManager()
                        .getRegistration(WorldMsptTracker.class);
                if (registration == null) return null;
                WorldMsptTracker leader = registration.getProvider();
                // A registered provider that reports itself inactive is treated the same as no
                // registration, so callers never get back a stopped tracker.
                return leader != null && leader.isActive() ? leader : null;
            } catch (RuntimeException | LinkageError ignored) {
                return null;
            }
        }
    }

    /** Registers {@code self} as the {@link WorldMsptTracker} service owned by {@code plugin}. */
    public static void publish(WorldMsptTracker self, Plugin plugin) {
        synchronized (LOCK) {
            try {
                // Normal priority means a provider registered at a higher priority wins the lookup
                // in findRunning.
                Bukkit.getServicesManager().register(WorldMsptTracker.class, self, plugin, ServicePriority.Normal);
            } catch (RuntimeException | LinkageError ignored) {
                // Registration is best effort.
            }
        }
    }

    /** Unregisters {@code self} from the {@link WorldMsptTracker} service. */
    public static void withdraw(WorldMsptTracker self) {
        synchronized (LOCK) {
            try {
                // Removes only this instance's registration; a tracker published by another plugin
                // stays in place.
                Bukkit.getServicesManager().unregister(WorldMsptTracker.class, self);
            } catch (RuntimeException | LinkageError ignored) {
                // Unregistration is best effort.
            }
        }
    }

    /** Whether the options allow this instance to take part in coordination. */
    public static boolean coordinationEnabled(TrackerOptions options) {
        // Only reads the option; registration state is not consulted.
        return options.coordinate();
    }
}
