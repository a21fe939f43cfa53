/*
 * Runs on a server where Sched.isFolia holds and checks Sched's global, async and per-region
 * scheduling, then the plugin's tracker measuring regions. Tagged folia so it can be run apart
 * from the Paper tests.
 */
package de.garberel.clearlaggg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.clearlaggg.libs.worldmspttracker.coordination.TrackerCoordinator;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInWorld;

/** Sched and the plugin on the stand-in Folia server: global, region and async schedulers. */
@Tag("folia")
class FoliaTest {

    @TempDir
    Path dir;

    @Test
    void timerAndLaterTakeADelayOfZeroAsOneTickOnTheGlobalRegion() throws Exception {
        TestServer test = new TestServer(dir);
        Plugin plugin = test.other("Owner");
        assertTrue(Sched.isFolia());
        AtomicInteger timer = new AtomicInteger();
        AtomicInteger later = new AtomicInteger();
        AtomicInteger once = new AtomicInteger();
        // Delay 0 and period 0 are taken as one tick each, so the timer fires on every one of the
        // three ticks.
        Sched.Handle handle = Sched.timer(plugin, timer::incrementAndGet, 0, 0);
        Sched.later(plugin, later::incrementAndGet, 0);
        Sched.run(plugin, once::incrementAndGet);
        test.ticks(3);
        // Timer 3, later 1, run 1: each once-only task fires a single time within the three ticks.
        assertEquals(List.of(3, 1, 1), List.of(timer.get(), later.get(), once.get()));
        handle.cancel();
        // After cancel the count stays at 3.
        test.ticks(2);
        assertEquals(3, timer.get());
    }

    @Test
    void asyncTimerRunsInMillisecondsWithoutTicks() throws Exception {
        TestServer test = new TestServer(dir);
        CountDownLatch runs = new CountDownLatch(3);
        long start = System.nanoTime();
        // The async timer counts in 50 ms steps instead of server ticks; with delay 1 and period
        // 1, runs come near 50, 100 and 150 ms, so three of them take at least 150 ms.
        Sched.Handle handle = Sched.asyncTimer(test.other("Owner"), runs::countDown, 1, 1);
        assertTrue(runs.await(5, TimeUnit.SECONDS));
        handle.cancel();
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(150), "a tick is 50 ms");
    }

    @Test
    void forEachChunkRunsEachChunkInItsRegionThenDoneAfterTheLast() throws Exception {
        TestServer test = new TestServer(dir);
        Plugin plugin = test.other("Owner");
        Set<Chunk> visited = ConcurrentHashMap.newKeySet();
        List<Integer> visitedWhenDone = new CopyOnWriteArrayList<>();
        // 1,600 chunks in a square from -20 to 19 span sixteen regions of 16 by 16 chunks.
        Sched.forEachChunk(plugin, new StandInWorld("world", 0, 0, 1600), visited::add,
                () -> visitedWhenDone.add(visited.size()));
        // 10 ms between ticks gives the per-region work time to finish; done adds to the list only
        // once.
        assertTrue(test.tickUntil(() -> !visitedWhenDone.isEmpty(), 100, 10));
        // done ran once, after all 1600 chunks had been visited.
        assertEquals(List.of(1600), visitedWhenDone);

        // With no chunks there is nothing to wait for, so done runs inside the call and needs no
        // tick.
        Sched.forEachChunk(plugin, new StandInWorld("empty", 0, 0, 0), chunk -> { }, () -> visitedWhenDone.add(0));
        assertEquals(List.of(1600, 0), visitedWhenDone, "with no chunks, done runs at once");
    }

    @Test
    void thePluginMeasuresRegionsAgainstTheMeasuredBudget() throws Exception {
        StandInWorld calm = new StandInWorld("calm", 0, 0, 1);
        StandInWorld busy = new StandInWorld("busy", 0, 0, 1);
        TestServer test = new TestServer(dir, calm, busy);
        JavaPlugin plugin = test.clearLaggg();
        WorldMsptTracker tracker = TrackerCoordinator.findRunning();
        // A region task in busy's chunk 0,0 that sleeps 100 ms every tick, making that region's
        // ticks slow.
        Bukkit.getRegionScheduler().runAtFixedRate(plugin, busy, 0, 0, task -> TestServer.sleep(100), 1, 1);

        // Ticks 30 ms apart until busy has a sample over budget, up to 400 ticks.
        assertTrue(test.tickUntil(() -> tracker.sample(busy) != null && tracker.sample(busy).overBudget(), 400, 30));
        // The description must name the Folia region timing source with probes=2 and mark the
        // numbers as measured.
        assertTrue(tracker.describeSource().matches("folia/folia-region-timing\\(probes=2\\) \\[measured]"),
                tracker.describeSource());
        // The calm region ticks every 30 ms or so: over the estimated 25 ms budget, under the measured 60.
        assertTrue(tracker.getWorldMspt(calm) > 25.0, "calm " + tracker.getWorldMspt(calm));
        // Measured numbers are judged against 60 ms, so about 30 ms is not over budget.
        assertFalse(tracker.sample(calm).overBudget());
        assertTrue(tracker.isExactMeasurement(busy));
        test.server.disable(plugin);
    }
}
