/*
 * Checks PerWorldMsptEstimator on its own: how world costs become shares of the tick time, budget
 * transitions with hysteresis, bucket averages and peaks, the checks in EstimatorSettings, and
 * RollingWindow's wraparound. Worlds are plain random UUIDs, and ticks are fed by hand through
 * submitTick.
 */
package de.garberel.clearlaggg.libs.worldmspttracker.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PerWorldMsptEstimatorTest {

    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();

    @Test
    void sharesFollowCostAndAreRenormalisedWithAStaleWorldUntilItIsDropped() {
        PerWorldMsptEstimator estimator = new PerWorldMsptEstimator(new EstimatorSettings(1, 1, 1, 1, 10, 5, 2));
        // c gets a cost here and then misses the next update, so it is stale but still counted.
        estimator.updateCosts(Map.of(a, 5.0, c, 5.0), false);
        estimator.updateCosts(Map.of(a, 6.0, b, 4.0), false);
        // Costs a 6, b 4 and stale c 5 total 15, so the shares are 0.4, 4/15 and 1/3, and a gets
        // 0.4 × 30 = 12 ms.
        estimator.submitTick(30.0);

        Map<UUID, WorldStats> stats = estimator.snapshot().byWorld();
        assertEquals(0.4, stats.get(a).shareOfTotal(), 1e-9);
        assertEquals(0.4 / 1.5, stats.get(b).shareOfTotal(), 1e-9);
        assertEquals(0.5 / 1.5, stats.get(c).shareOfTotal(), 1e-9);
        assertEquals(12.0, stats.get(a).mspt(), 1e-9);
        assertEquals(a, estimator.snapshot().worlds().get(0).worldId(), "heaviest first");

        // The last setting is 2, and this is c's second update in a row without it, so c is
        // dropped.
        estimator.updateCosts(Map.of(a, 6.0, b, 4.0), false);
        assertEquals(2, estimator.snapshot().byWorld().size(), "dropped after its second missed update");
        assertFalse(estimator.snapshot().byWorld().containsKey(c));
    }

    @Test
    void budgetTransitionsFireOnlyOnCrossingsOfAFullWindowWithHysteresis() {
        // Tick window 4, budget 10 ms and recover threshold 5 ms; a is the only world, so it
        // carries the whole tick.
        PerWorldMsptEstimator estimator = new PerWorldMsptEstimator(new EstimatorSettings(4, 100, 1, 1, 10, 5, 3));
        List<String> events = new ArrayList<>();
        estimator.setBudgetListener(new BudgetTransitionListener() {
            @Override
            public void onOverBudget(WorldStats stats) {
                events.add("over");
            }

            @Override
            public void onRecovered(WorldStats stats) {
                events.add("recovered");
            }
        });
        estimator.updateCosts(Map.of(a, 1.0), false);
        submit(estimator, 20.0, 3);
        assertEquals(List.of(), events, "no transition before the window is full");
        // The window is full at six ticks of 20 ms, and its average of 20 is over 10.
        submit(estimator, 20.0, 3);
        assertEquals(List.of("over"), events);
        // Four ticks of 8 ms average 8, between 5 and 10, so nothing fires.
        submit(estimator, 8.0, 4);
        assertEquals(List.of("over"), events, "between recover and budget the state holds");
        // The window 8, 8, 8, 0 averages 6, still above 5.
        submit(estimator, 0.0, 1);
        assertEquals(List.of("over"), events);
        // At 8, 8, 0, 0 the average is 4, under 5, so recovered fires; the later zeros fire
        // nothing more.
        submit(estimator, 0.0, 5);
        assertEquals(List.of("over", "recovered"), events);
    }

    @Test
    void bucketsGiveMinuteAveragesAndPeakAndDataNeedsAFullWindow() {
        // Tick window 2, two ticks per bucket, 2 buckets for one minute and 3 for five.
        PerWorldMsptEstimator estimator = new PerWorldMsptEstimator(new EstimatorSettings(2, 2, 2, 3, 100, 50, 3));
        estimator.updateCosts(Map.of(a, 1.0), false);
        estimator.submitTick(1.0);
        assertFalse(estimator.hasData());
        estimator.submitTick(3.0);
        // The second tick fills the 2-tick window.
        assertTrue(estimator.hasData());
        for (double ms = 5.0; ms <= 15.0; ms += 2.0) {
            estimator.submitTick(ms);
        }
        // Buckets 2, 6, 10 and 14; the five-minute window keeps the newest three.
        WorldStats stats = estimator.snapshot().byWorld().get(a);
        // The tick window holds 13 and 15, averaging 14.
        assertEquals(14.0, stats.mspt(), 1e-9);
        // The newest two buckets: (10 + 14) / 2 = 12.
        assertEquals(12.0, stats.avg1m(), 1e-9);
        // The newest three buckets: (6 + 10 + 14) / 3 = 10.
        assertEquals(10.0, stats.avg5m(), 1e-9);
        assertEquals(14.0, stats.peak1m(), 1e-9);
    }

    @Test
    void settingsRejectWindowsAndThresholdsThatCannotWork() {
        // In order: a zero tick window, a one-minute window longer than the five-minute one, a NaN
        // budget, a recover threshold above the budget, and a zero last setting.
        assertThrows(IllegalArgumentException.class, () -> new EstimatorSettings(0, 1, 1, 1, 10, 5, 1));
        assertThrows(IllegalArgumentException.class, () -> new EstimatorSettings(1, 1, 2, 1, 10, 5, 1));
        assertThrows(IllegalArgumentException.class, () -> new EstimatorSettings(1, 1, 1, 1, Double.NaN, 5, 1));
        assertThrows(IllegalArgumentException.class, () -> new EstimatorSettings(1, 1, 1, 1, 10, 11, 1));
        assertThrows(IllegalArgumentException.class, () -> new EstimatorSettings(1, 1, 1, 1, 10, 5, 0));
    }

    @Test
    void rollingWindowKeepsTheNewestValuesOnceItWraps() {
        RollingWindow window = new RollingWindow(3);
        assertEquals(0.0, window.average());
        for (double value : new double[] {9, 1, 2, 3}) {
            window.add(value);
        }
        assertTrue(window.isFull());
        // 9 was overwritten, leaving 1, 2 and 3 with an average of 2.
        assertEquals(2.0, window.average(), 1e-9);
        assertEquals(2.5, window.averageOfLast(2), 1e-9);
        // A count of 10 is clamped to the 3 values held.
        assertEquals(3.0, window.peakOfLast(10), 1e-9, "the overwritten 9 is gone");
        window.clear();
        assertFalse(window.isFull());
        // After clear nothing is held, so the peak is 0 rather than negative infinity.
        assertEquals(0.0, window.peakOfLast(3));
    }

    private static void submit(PerWorldMsptEstimator estimator, double ms, int times) {
        for (int i = 0; i < times; i++) {
            estimator.submitTick(ms);
        }
    }
}
