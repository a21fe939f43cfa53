package de.garberel.worldmspttracker.api;

import java.util.List;

import org.bukkit.World;

/**
 * Per-world tick time (MSPT) for one consumer plugin. Obtained from a
 * {@link de.garberel.worldmspttracker.api.spi.WorldMsptTrackerProvider}; the data getters throw
 * {@link IllegalStateException} once the tracker has been shut down.
 */
public interface WorldMsptTracker {

    /** Stops this tracker; a tracker shared with other plugins keeps running for its host. */
    void shutdown();

    /**
     * False once shut down; TrackerCoordinator never returns an inactive tracker.
     */
    boolean isActive();

    /** True while this tracker runs its own sampling loop rather than one hosted by another plugin. */
    boolean isHost();

    /** The world's average MSPT over the tick window, 0 when the world is not tracked. */
    double getWorldMspt(World world);

    /**
     * True when the world's numbers are measured rather than split from the server's tick time by
     * load.
     */
    boolean isExactMeasurement(World world);

    /** The world's latest sample, or null when the world is not tracked. */
    WorldMsptSample sample(World world);

    /** Samples of every tracked, loaded world, heaviest first. */
    List<WorldMsptSample> sampleAll();

    /** The whole server's average MSPT over the tick window. */
    double getGlobalMspt();

    /** True once a full tick window has been observed. */
    boolean hasData();

    /** Platform, cost source, and whether the numbers are measured or estimated. */
    String describeSource();

    /**
     * A listener that throws does not keep later listeners from being told.
     */
    void addListener(WorldMsptListener listener);

    void removeListener(WorldMsptListener listener);
}
