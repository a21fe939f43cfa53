package de.garberel.worldmspttracker.api;

import org.bukkit.plugin.Plugin;

/**
 * Reports a cost per world: measured milliseconds when {@link #exact()} is true, otherwise relative
 * load units by which the server's tick time is split.
 */
public interface WorldCostSource {

    /**
     * Decides whether costs are taken as MSPT directly or as weights for splitting the server's
     * tick time.
     */
    boolean exact();

    /** Hands each world's current cost to {@code sink}; called on the tick. */
    void collect(CostSink sink);

    /**
     * Appears in describeSource, as in "paper/given [measured]".
     */
    String describe();

    /** Called once before the first collect; sources that need no setup keep this no-op. */
    default void start(Plugin owner) {
    }

    /** Called once when the tracker stops. */
    default void stop() {
    }
}
