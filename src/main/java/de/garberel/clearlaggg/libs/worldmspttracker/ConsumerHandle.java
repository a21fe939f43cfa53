/*
 * Every data query goes through delegate(), which reattaches through acquire() when the current
 * tracker is missing or stopped. acquire() and the body of shutdown() both lock on this handle, so
 * once shutdown has cleared the delegate no new one can be installed and any later query throws
 * IllegalStateException. Listeners stay in the handle's own list, and only the single bridge is
 * attached to each delegate, so registrations survive a swap of delegate.
 */
package de.garberel.clearlaggg.libs.worldmspttracker;

import de.garberel.clearlaggg.libs.worldmspttracker.coordination.TrackerCoordinator;
import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptListener;
import de.garberel.worldmspttracker.api.WorldMsptSample;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Each consumer's private {@link WorldMsptTracker}.
 * <p>
 * Owns its listeners and its lifecycle and forwards everything else to a
 * delegate tracker. When sharing is enabled, {@link #acquire()} first looks for
 * a running tracker published via {@code TrackerCoordinator} and attaches to
 * it; otherwise it starts its own {@link TrackerCore}. If the delegate stops,
 * the next call for data acquires a fresh one.
 */
final class ConsumerHandle implements WorldMsptTracker {

    private final Plugin owner;
    private final TrackerOptions options;
    /**
     * Sharing needs both the caller's request and options.coordinate(). It decides whether
     * acquire() looks up and publishes through TrackerCoordinator.
     */
    private final boolean shared;

    /**
     * Copy-on-write, so the bridge can iterate while other threads add or remove listeners.
     */
    private final List<WorldMsptListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single instance, so detachQuietly() can remove it from an old delegate by identity.
     */
    private final WorldMsptListener bridge = new Bridge();
    private volatile WorldMsptTracker delegate;
    /**
     * True when the delegate is a core this handle started, false when it was found through the
     * coordinator. It decides between shutting the delegate down and only detaching from it.
     */
    private volatile boolean ownsDelegate;
    private volatile boolean active = true;

    ConsumerHandle(Plugin owner, TrackerOptions options, boolean shared) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.options = Objects.requireNonNull(options, "options");
        this.shared = shared && options.coordinate();
        // Acquires eagerly, so a tracker is started or attached as soon as the handle exists.
        acquire();
    }

    @Override
    public void shutdown() {
        // Lock-free fast path; the recheck under the lock lets only one of two concurrent calls do
        // the teardown.
        if (!active) {
            return;
        }
        synchronized (this) {
            if (!active) {
                return;
            }
            active = false;
            WorldMsptTracker current = delegate;
            delegate = null;
            listeners.clear();
            if (current == null) {
                return;
            }
            // An owned core is shut down fully. A borrowed tracker only loses this handle's
            // bridge, so the plugin hosting it keeps running.
            if (ownsDelegate) {
                current.shutdown();
            } else {
                detachQuietly(current);
            }
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isHost() {
        // Only true while this handle owns its tracker.
        return active && ownsDelegate;
    }

    @Override
    public double getWorldMspt(World world) {
        // Every query may start or attach a fresh tracker, and throws once this handle has been
        // shut down.
        return delegate().getWorldMspt(world);
    }

    @Override
    public boolean isExactMeasurement(World world) {
        return delegate().isExactMeasurement(world);
    }

    @Override
    public WorldMsptSample sample(World world) {
        return delegate().sample(world);
    }

    @Override
    public List<WorldMsptSample> sampleAll() {
        return delegate().sampleAll();
    }

    @Override
    public double getGlobalMspt() {
        return delegate().getGlobalMspt();
    }

    @Override
    public boolean hasData() {
        return delegate().hasData();
    }

    @Override
    public String describeSource() {
        String source = delegate().describeSource();
        // ownsDelegate is read after delegate(), so it matches the tracker that was just acquired.
        return ownsDelegate ? source : source + " (hosted by another plugin)";
    }

    @Override
    public void addListener(WorldMsptListener listener) {
        Objects.requireNonNull(listener, "listener");
        // A listener added twice is stored once and gets one call per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(WorldMsptListener listener) {
        listeners.remove(listener);
    }

    private WorldMsptTracker delegate() {
        WorldMsptTracker current = delegate;
        // The unlocked read covers the common case; acquire() rechecks under the lock.
        if (current == null || !current.isActive()) {
            current = acquire();
        }
        return current;
    }

    private synchronized WorldMsptTracker acquire() {
        if (!active) {
            throw new IllegalStateException("WorldMSPT tracker for " + owner.getName() + " has been shut down");
        }
        WorldMsptTracker current = delegate;
        // Another thread may have installed a live delegate while this one waited for the lock.
        if (current != null && current.isActive()) {
            return current;
        }
        if (current != null) {
            // The stopped tracker may already have dropped its listeners, so removal is attempted
            // quietly.
            detachQuietly(current);
        }

        WorldMsptTracker next = null;
        boolean owns = false;
        if (shared) {
            next = TrackerCoordinator.findRunning();
        }
        if (next == null) {
            TrackerCore core = new TrackerCore(owner, options);
            core.start();
            if (shared) {
                // Publishing lets later shared handles in other plugins attach to this core
                // instead of starting their own.
                TrackerCoordinator.publish(core, owner);
            }
            next = core;
            owns = true;
        }
        // Written before the volatile delegate, so a thread that reads the new delegate also sees
        // the matching ownership flag.
        ownsDelegate = owns;
        delegate = next;
        next.addListener(bridge);
        return next;
    }

    private void detachQuietly(WorldMsptTracker tracker) {
        try {
            tracker.removeListener(bridge);
        } catch (RuntimeException ignored) {
            // the tracker may already be gone; nothing to detach from.
        }
    }

    /**
     * Fans each tracker event out to this handle's listeners. One that throws is logged, and the
     * rest are still called.
     */
    private final class Bridge implements WorldMsptListener {
        @Override
        public void onWorldOverBudget(WorldMsptSample sample) {
            for (WorldMsptListener listener : listeners) {
                try {
                    listener.onWorldOverBudget(sample);
                } catch (RuntimeException e) {
                    report(listener, e);
                }
            }
        }

        @Override
        public void onWorldRecovered(WorldMsptSample sample) {
            for (WorldMsptListener listener : listeners) {
                try {
                    listener.onWorldRecovered(sample);
                } catch (RuntimeException e) {
                    report(listener, e);
                }
            }
        }

        private void report(WorldMsptListener listener, RuntimeException e) {
            owner.getLogger().log(Level.WARNING,
                    "WorldMSPT listener " + listener.getClass().getName() + " threw", e);
        }
    }
}
