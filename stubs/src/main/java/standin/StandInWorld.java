/*
 * Stand-in for a server world (Minecraft's server is a host program and isn't rebuilt here): counts
 * of entities, tickable tile entities and loaded chunks, a spawn, and players that stand still.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class StandInWorld implements World {
    private final UUID uid = UUID.randomUUID();
    private final String name;
    private final Location spawn = new Location(this, 0, 64, 0);
    private final List<Entity> entities = new ArrayList<>();
    private final int tileEntities;
    private final Chunk[] chunks;
    private final List<Player> players = new CopyOnWriteArrayList<>();

    /** Entities stand at the spawn, block 0, 0; the chunks are loaded in a square around it. */
    public StandInWorld(String name, int entities, int tileEntities, int chunks) {
        this.name = name;
        this.tileEntities = tileEntities;
        for (int i = 0; i < entities; i++) {
            // Entities here never move or despawn.
            this.entities.add(() -> spawn);
        }
        int side = (int) Math.ceil(Math.sqrt(chunks));
        // The loaded chunks are fixed at construction, unlike a running server, which loads and
        // unloads them as players move.
        this.chunks = new Chunk[chunks];
        for (int i = 0; i < chunks; i++) {
            this.chunks[i] = new LoadedChunk(i % side - side / 2, i / side - side / 2);
        }
    }

    /** A player standing at block {@code x}, {@code z} of this world. */
    public Player addPlayer(double x, double z) {
        Location at = new Location(this, x, 64, z);
        Player player = () -> at;
        players.add(player);
        return player;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.clone();
    }

    @Override
    public int getChunkCount() {
        return chunks.length;
    }

    @Override
    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    @Override
    public int getEntityCount() {
        return entities.size();
    }

    @Override
    public int getTickableTileEntityCount() {
        return tileEntities;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn;
    }

    @Override
    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    private record LoadedChunk(int x, int z) implements Chunk {
        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }
    }
}
