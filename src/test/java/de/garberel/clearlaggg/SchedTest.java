/*
 * Checks Sched on Paper, where tasks go through the Bukkit scheduler and delays count server
 * ticks, and where forEachChunk works on the calling thread.
 */
package de.garberel.clearlaggg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInWorld;

/** Sched on Paper: the Bukkit scheduler, counted in server ticks. */
class SchedTest {

    @TempDir
    Path dir;

    @Test
    void timerLaterAndRunCountTicksAndCancelStopsTheTimer() throws Exception {
        TestServer test = new TestServer(dir);
        Plugin plugin = test.other("Owner");
        AtomicInteger timer = new AtomicInteger();
        AtomicInteger later = new AtomicInteger();
        AtomicInteger once = new AtomicInteger();
        // Delay 2 and period 3: fires on ticks 2 and 5, then every 3 ticks until cancelled.
        Sched.Handle handle = Sched.timer(plugin, timer::incrementAndGet, 2, 3);
        Sched.later(plugin, later::incrementAndGet, 3);
        // run fires on the next tick, so after tick 1 only once is 1.
        Sched.run(plugin, once::incrementAndGet);

        test.ticks(1);
        assertEquals(List.of(0, 0, 1), List.of(timer.get(), later.get(), once.get()));
        test.ticks(1);
        assertEquals(1, timer.get());
        test.ticks(1);
        assertEquals(1, later.get());
        test.ticks(2);
        // Tick 5 is the timer's second run.
        assertEquals(2, timer.get());
        handle.cancel();
        // Six ticks after cancel, the timer would have fired twice more had it still been running;
        // none of the counts move.
        test.ticks(6);
        assertEquals(List.of(2, 1, 1), List.of(timer.get(), later.get(), once.get()));
    }

    @Test
    void asyncTimerRunsOffTheTickThread() throws Exception {
        TestServer test = new TestServer(dir);
        CountDownLatch ran = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        // The list is written on another thread; waiting on the latch before reading it makes the
        // write visible to the test thread.
        Sched.asyncTimer(test.other("Owner"), () -> {
            threads.add(Thread.currentThread());
            ran.countDown();
        }, 1, 1);
        // One tick lets the Bukkit scheduler start the async task.
        test.ticks(1);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertNotEquals(Thread.currentThread(), threads.get(0));
    }

    @Test
    void forEachChunkVisitsEveryLoadedChunkOnTheCallingThreadThenRunsDone() throws Exception {
        TestServer test = new TestServer(dir);
        List<Chunk> visited = new ArrayList<>();
        List<Integer> visitedWhenDone = new ArrayList<>();
        // On Paper the visit and done both happen inside the call, so the counts can be checked
        // right after it without ticking.
        Sched.forEachChunk(test.other("Owner"), new StandInWorld("world", 0, 0, 9), visited::add,
                () -> visitedWhenDone.add(visited.size()));
        assertEquals(9, visited.size());
        assertEquals(List.of(9), visitedWhenDone);
        assertFalse(Sched.isFolia());
    }
}
