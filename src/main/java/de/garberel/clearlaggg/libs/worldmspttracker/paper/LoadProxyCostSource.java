/*
 * Estimates a cost for each world as a weighted sum of entity, ticking tile entity and loaded
 * chunk counts, and collect passes each world's value to the sink. The constructor rejects NaN or
 * negative weights and a set where all weights are zero. When a server API method is missing
 * (LinkageError), the count helpers set a flag so later calls skip that method. Other runtime
 * failures count as zero for that call only. exact() returns false so consumers treat the figures
 * as estimates.
 */
package de.garberel.clearlaggg.libs.worldmspttracker.paper;

import de.garberel.worldmspttracker.api.CostSink;
import de.garberel.worldmspttracker.api.WorldCostSource;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Coarse cost estimate from weighted entity, tile entity and loaded chunk counts.
 * Values are not measured tick time.
 */
public final class LoadProxyCostSource implements WorldCostSource {

    public static final double DEFAULT_ENTITY_WEIGHT = 1.0;
    public static final double DEFAULT_TILE_ENTITY_WEIGHT = 2.0;
    public static final double DEFAULT_CHUNK_WEIGHT = 0.5;

    private final double entityWeight;
    private final double tileEntityWeight;
    private final double chunkWeight;
    /**
     * Set once a LinkageError shows the direct count method is absent. It is never cleared, so the
     * fallback lasts for the lifetime of this object.
     */
    private boolean entityCountUnsupported;
    private boolean tileEntityCountUnsupported;
    private boolean chunkCountUnsupported;

    public LoadProxyCostSource() {
        this(DEFAULT_ENTITY_WEIGHT, DEFAULT_TILE_ENTITY_WEIGHT, DEFAULT_CHUNK_WEIGHT);
    }

    public LoadProxyCostSource(double entityWeight, double tileEntityWeight, double chunkWeight) {
        this.entityWeight = requireNonNegative(entityWeight, "entityWeight");
        this.tileEntityWeight = requireNonNegative(tileEntityWeight, "tileEntityWeight");
        this.chunkWeight = requireNonNegative(chunkWeight, "chunkWeight");
        // Each weight is already known to be non-negative here, so a sum of zero means all three
        // are zero and every cost would be 0.
        if (entityWeight + tileEntityWeight + chunkWeight <= 0.0) {
            throw new IllegalArgumentException("at least one weight must be positive");
        }
    }

    @Override
    public boolean exact() {
        return false;
    }

    @Override
    public void collect(CostSink sink) {
        for (World world : Bukkit.getWorlds()) {
            // With the default weights, a world with 100 entities, 10 tile entities and 40 chunks
            // costs 100*1.0 + 10*2.0 + 40*0.5 = 140.
            double cost = entityWeight * entityCount(world)
                    + tileEntityWeight * tileEntityCount(world)
                    + chunkWeight * chunkCount(world);
            sink.accept(world, cost);
        }
    }

    @Override
    public String describe() {
        // With the defaults this yields "load-proxy(entity=1.0, tile=2.0, chunk=0.5)".
        return "load-proxy(entity=" + entityWeight
                + ", tile=" + tileEntityWeight
                + ", chunk=" + chunkWeight + ")";
    }

    private int entityCount(World world) {
        if (!entityCountUnsupported) {
            try {
                // A LinkageError sets the flag and falls through to the entity-list fallback in
                // the same call. A RuntimeException returns 0 without trying the fallback.
                return world.getEntityCount();
            } catch (LinkageError ignored) {
                entityCountUnsupported = true;
            } catch (RuntimeException ignored) {
                return 0;
            }
        }
        try {
            return world.getEntities().size();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private int tileEntityCount(World world) {
        // Unlike the other two counts there is no fallback, so once the method is missing, tile
        // entities add 0 to every later cost.
        if (tileEntityCountUnsupported) {
            return 0;
        }
        try {
            return world.getTickableTileEntityCount();
        } catch (LinkageError ignored) {
            tileEntityCountUnsupported = true;
            return 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private int chunkCount(World world) {
        if (!chunkCountUnsupported) {
            try {
                // Uses the same scheme as entityCount, with the loaded-chunk array length as the
                // fallback.
                return world.getChunkCount();
            } catch (LinkageError ignored) {
                chunkCountUnsupported = true;
            } catch (RuntimeException ignored) {
                return 0;
            }
        }
        try {
            return world.getLoadedChunks().length;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static double requireNonNegative(double value, String name) {
        // NaN needs its own check because NaN < 0 is false, so NaN would otherwise pass.
        if (Double.isNaN(value) || value < 0) {
            throw new IllegalArgumentException(name + " must be zero or positive, got " + value);
        }
        return value;
    }
}
