/*
 * Checks the plugin and the provider that ServiceLoader finds, on a test server built afresh in a
 * temp folder for each test. Enabling ClearLaggg publishes a shared tracker that
 * TrackerCoordinator finds; other plugins attach to it through obtain or get a private one through
 * create; disabling withdraws it. TestServer steps the ticks, and a global task that sleeps each
 * tick supplies load that shows up in the tick time. All tests share the static PROVIDER.
 */
package de.garberel.clearlaggg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.clearlaggg.libs.worldmspttracker.coordination.TrackerCoordinator;
import de.garberel.worldmspttracker.api.CostSink;
import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldCostSource;
import de.garberel.worldmspttracker.api.WorldMsptListener;
import de.garberel.worldmspttracker.api.WorldMsptSample;
import de.garberel.worldmspttracker.api.WorldMsptTracker;
import de.garberel.worldmspttracker.api.spi.WorldMsptTrackerProvider;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInWorld;

/** The plugin as the stand-in Paper server enables it, and the tracker it shares. */
class ClearLagggTest {

    /**
     * Loaded through the default ServiceLoader lookup rather than the plugin's own class loader;
     * if no provider is found, orElseThrow makes class setup fail before any test runs.
     */
    private static final WorldMsptTrackerProvider PROVIDER =
            ServiceLoader.load(WorldMsptTrackerProvider.class).findFirst().orElseThrow();

    @TempDir
    Path dir;

    /** The server's load: a task that sleeps this long every tick. */
    private static ScheduledTask load(JavaPlugin owner, long millis) {
        // Delay 1 and period 1: the sleep runs on every tick from the next one on, so each tick
        // takes at least millis.
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(owner, task -> TestServer.sleep(millis), 1, 1);
    }

    @Test
    void enablingPublishesATrackerThatSplitsTheTickByLoadAndDisablingWithdrawsIt() throws Exception {
        TestServer test = new TestServer(dir, new StandInWorld("light", 40, 4, 20), new StandInWorld("heavy", 400, 20, 100));
        JavaPlugin plugin = test.clearLaggg();
        WorldMsptTracker tracker = TrackerCoordinator.findRunning();
        assertTrue(tracker.isActive());
        // The default options have a null costSource, so the tracker picks its own; on this Paper
        // server the description must start with paper/load-proxy.
        assertTrue(tracker.describeSource().startsWith("paper/load-proxy"), tracker.describeSource());

        load(plugin, 2);
        // 120 ticks is more than the default tick window of 100, so hasData must hold after this.
        test.ticks(120);
        assertTrue(tracker.hasData());
        List<WorldMsptSample> samples = tracker.sampleAll();
        // sampleAll orders heaviest first, so heavy must lead.
        assertEquals(List.of("heavy", "light"), samples.stream().map(sample -> sample.world().getName()).toList());
        // Load units: 400 + 2 * 20 + 0.5 * 100 against 40 + 2 * 4 + 0.5 * 20.
        assertEquals(490.0 / 548.0, samples.get(0).shareOfTotal(), 1e-9);
        // An estimated source splits the server's tick between worlds, so the shares add up to
        // exactly 1.
        assertEquals(1.0, samples.get(0).shareOfTotal() + samples.get(1).shareOfTotal(), 1e-9);
        // Each world's mspt is its share of the global MSPT, so together they sum back to the
        // global figure.
        assertEquals(tracker.getGlobalMspt(), samples.get(0).mspt() + samples.get(1).mspt(), 1e-9);
        assertTrue(tracker.getGlobalMspt() >= 2.0, "the sleeping task is in the tick time");

        // Disabling calls onDisable, which shuts the tracker down; the tracker then goes inactive
        // and its services registration is gone.
        test.server.disable(plugin);
        assertFalse(tracker.isActive());
        assertNull(Bukkit.getServicesManager().getRegistration(WorldMsptTracker.class));
    }

    @Test
    void anotherPluginAttachesGetsBudgetTransitionsAndRunsItsOwnTrackerOnceTheHostStops() throws Exception {
        TestServer test = new TestServer(dir, new StandInWorld("world", 10, 0, 4));
        JavaPlugin host = test.clearLaggg();
        JavaPlugin consumer = test.other("Consumer");
        // ClearLaggg already published a tracker, so obtain attaches to it and the consumer is not
        // the host.
        WorldMsptTracker tracker = PROVIDER.obtain(consumer, TrackerOptions.defaults());
        assertFalse(tracker.isHost());
        assertTrue(tracker.describeSource().endsWith("(hosted by another plugin)"));

        List<String> events = new CopyOnWriteArrayList<>();
        // Registered ahead of the recording listener; the assertions below pass only if its
        // exception stops neither the tracker nor the second listener from getting the event.
        tracker.addListener(new Recorder(null));
        tracker.addListener(new Recorder(events));
        // The default options leave budgetExplicit false, so an estimated source is judged against
        // 25 ms; sleeping 30 ms every tick crosses that.
        ScheduledTask load = load(consumer, 30);
        // Pace 0 ticks as fast as the loop runs, giving up after 400 ticks.
        assertTrue(test.tickUntil(() -> events.contains("over world"), 400, 0), "over the estimated 25 ms budget");
        load.cancel();
        assertTrue(test.tickUntil(() -> events.contains("recovered world"), 400, 0), "below the 20 ms recover threshold");
        // Exactly one event of each kind, in order: crossing the budget fires once, and only
        // dropping under the recover threshold fires again.
        assertEquals(List.of("over world", "recovered world"), events);

        // With the host gone, the consumer's tracker runs and publishes its own loop, so it
        // becomes the host.
        test.server.disable(host);
        assertFalse(tracker.describeSource().endsWith("(hosted by another plugin)"));
        assertTrue(tracker.isHost());
        assertNotNull(TrackerCoordinator.findRunning(), "its own tracker is published and running");
        // This tracker now hosts, so it is shut down here to stop its loop.
        tracker.shutdown();
    }

    @Test
    void createGivesAPrivateTrackerWhoseGettersThrowOnceShutDown() throws Exception {
        TestServer test = new TestServer(dir, new StandInWorld("world", 1, 0, 1));
        // create returns a tracker that runs its own loop but is never registered with the
        // services manager.
        WorldMsptTracker tracker = PROVIDER.create(test.other("Consumer"), TrackerOptions.defaults());
        assertTrue(tracker.isHost());
        assertNull(Bukkit.getServicesManager().getRegistration(WorldMsptTracker.class));
        tracker.shutdown();
        assertThrows(IllegalStateException.class, tracker::getGlobalMspt);
    }

    @Test
    void aCostSourceAndAnExplicitBudgetFromTheOptionsAreUsedAsGiven() throws Exception {
        // Both worlds get zeros because their costs come only from the given source below.
        World busy = new StandInWorld("busy", 0, 0, 0);
        World idle = new StandInWorld("idle", 0, 0, 0);
        TestServer test = new TestServer(dir, busy, idle);
        // An exact source, so the costs it reports are used as milliseconds rather than as load
        // units.
        WorldCostSource measured = new WorldCostSource() {
            @Override
            public boolean exact() {
                return true;
            }

            @Override
            public void collect(CostSink sink) {
                sink.accept(busy, 5.0);
                sink.accept(idle, 0.5);
            }

            @Override
            public String describe() {
                return "given";
            }
        };
        // Tick window 10, buckets of 5 ticks, 2 and 4 buckets for the minute windows, a cost
        // sample every tick, and an explicit 2 ms budget with a 1 ms recover threshold;
        // coordination and metrics are off.
        WorldMsptTracker tracker = PROVIDER.create(test.other("Consumer"),
                new TrackerOptions(10, 5, 2, 4, 1, 2.0, 1.0, true, true, false, false, measured));
        // 10 ticks fill the 10-tick window.
        test.ticks(10);
        assertEquals("paper/given [measured]", tracker.describeSource());
        // A measured cost is passed through unchanged: 5.0 every tick averages to 5.0.
        assertEquals(5.0, tracker.getWorldMspt(busy), 1e-9);
        assertTrue(tracker.sample(busy).overBudget(), "5 ms is over the given 2 ms, under the measured default of 60");
        assertFalse(tracker.sample(idle).overBudget());
        tracker.shutdown();
    }

    @Test
    void bStatsWritesItsConfigBesideThePluginsDataFolder() throws Exception {
        TestServer test = new TestServer(dir, new StandInWorld("world", 1, 0, 1));
        JavaPlugin plugin = test.clearLaggg();
        // The data folder sits in the plugins folder that TestServer was given, named after the
        // plugin.
        assertEquals(dir.resolve("ClearLaggg").toFile(), plugin.getDataFolder());
        // Metrics are on in the default options, and bStats keeps its config in a bStats folder
        // next to the plugin's folder.
        assertTrue(Files.readString(dir.resolve("bStats/config.yml")).contains("serverUuid"));
        test.server.disable(plugin);
    }

    /** Records transitions; with no list, it throws instead. */
    private record Recorder(List<String> events) implements WorldMsptListener {
        @Override
        public void onWorldOverBudget(WorldMsptSample sample) {
            record("over " + sample.world().getName());
        }

        @Override
        public void onWorldRecovered(WorldMsptSample sample) {
            record("recovered " + sample.world().getName());
        }

        /**
         * A Recorder built with a null list throws from both callbacks.
         */
        private void record(String event) {
            if (events == null) {
                throw new IllegalStateException("a listener that throws");
            }
            events.add(event);
        }
    }
}
