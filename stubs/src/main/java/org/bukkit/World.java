/* Stand-in for Paper's API (no registry here serves it): only the members ClearLaggg and bStats call. */
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    UUID getUID();

    String getName();

    Chunk[] getLoadedChunks();

    int getChunkCount();

    List<Entity> getEntities();

    int getEntityCount();

    int getTickableTileEntityCount();

    Location getSpawnLocation();

    List<Player> getPlayers();
}
