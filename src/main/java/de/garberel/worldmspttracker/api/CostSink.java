package de.garberel.worldmspttracker.api;

import org.bukkit.World;

/** Receives one world's cost from a {@link WorldCostSource}. */
@FunctionalInterface
public interface CostSink {

    /**
     * The cost is milliseconds when the source is exact, otherwise load units.
     */
    void accept(World world, double cost);
}
