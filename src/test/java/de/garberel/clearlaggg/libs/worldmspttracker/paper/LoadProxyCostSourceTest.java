package de.garberel.clearlaggg.libs.worldmspttracker.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.garberel.clearlaggg.TestServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInWorld;

class LoadProxyCostSourceTest {

    @Test
    void weighsEntitiesTileEntitiesAndChunksOfEveryWorld(@TempDir Path dir) {
        new TestServer(dir, new StandInWorld("world", 10, 4, 20), new StandInWorld("empty", 0, 0, 0));
        assertEquals(Map.of("world", 28.0, "empty", 0.0), costs(new LoadProxyCostSource()));
        assertEquals(Map.of("world", 20.0, "empty", 0.0), costs(new LoadProxyCostSource(0, 0, 1)));
    }

    @Test
    void rejectsNegativeNanAndAllZeroWeights() {
        assertThrows(IllegalArgumentException.class, () -> new LoadProxyCostSource(-1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new LoadProxyCostSource(1, Double.NaN, 1));
        assertThrows(IllegalArgumentException.class, () -> new LoadProxyCostSource(0, 0, 0));
    }

    private static Map<String, Double> costs(LoadProxyCostSource source) {
        Map<String, Double> costs = new HashMap<>();
        source.collect((world, cost) -> costs.put(world.getName(), cost));
        return costs;
    }
}
