package de.garberel.clearlaggg.libs.worldmspttracker.folia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.clearlaggg.TestServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInWorld;

@Tag("folia")
class FoliaRegionCostSourceTest {

    @Test
    void probesSpawnAndPlayersAndReportsEachWorldsSlowestProbeOnceItHasAnInterval(@TempDir Path dir) throws Exception {
        StandInWorld world = new StandInWorld("world", 0, 0, 1);
        world.addPlayer(5000, 5000);
        world.addPlayer(5010, 5010);
        TestServer test = new TestServer(dir, world);
        Plugin plugin = test.other("Owner");
        // The players' region is slow: 30 ms of work every tick.
        Bukkit.getRegionScheduler().runAtFixedRate(plugin, world, 5000 >> 4, 5000 >> 4, task -> TestServer.sleep(30), 1, 1);
        FoliaRegionCostSource source = new FoliaRegionCostSource();
        source.start(plugin);
        Map<String, Double> costs = new HashMap<>();

        source.collect((w, cost) -> costs.put(w.getName(), cost));
        assertEquals("folia-region-timing(probes=2)", source.describe(), "one probe at spawn, one for both players");
        test.tickUntil(() -> false, 1, 5);
        source.collect((w, cost) -> costs.put(w.getName(), cost));
        assertEquals(Map.of(), costs, "nothing before a probe has a whole interval");

        test.tickUntil(() -> false, 20, 5);
        source.collect((w, cost) -> costs.put(w.getName(), cost));
        assertTrue(costs.get("world") >= 30.0, "the slow region, not the 5 ms spawn region: " + costs);
        source.stop();
    }
}
