/*
 * Checks ServerTickTime's chain of sources for the current tick time: the recent tick times first,
 * then the average tick time, then TPS. A Proxy stands in for the Bukkit server, answers each
 * method from a map and counts every call, so a test can make any step fail and see which one
 * answers.
 */
package de.garberel.clearlaggg.libs.worldmspttracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;

class ServerTickTimeTest {

    /** Calls to the server, by method name. */
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

    /** A server that answers only what {@code answers} holds; a Throwable there is thrown. */
    private void server(Map<String, Object> answers) {
        calls.clear();
        // Each call swaps in a fresh server and clears the counts, so every block sees only its
        // own calls.
        Bukkit.setServer((Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> {
                    calls.computeIfAbsent(method.getName(), ignored -> new AtomicInteger()).incrementAndGet();
                    Object answer = answers.get(method.getName());
                    // A Throwable in the map is thrown from the call, as a server lacking or
                    // refusing that method would.
                    if (answer instanceof Throwable thrown) {
                        throw thrown;
                    }
                    return answer;
                }));
    }

    @Test
    void readsTickTimesThenAverageTickTimeThenTps() {
        server(Map.of("getTickTimes", new long[] {50_000_000L, 30_000_000L}));
        // The average of 50,000,000 ns and 30,000,000 ns is 40 ms.
        assertEquals(40.0, new ServerTickTime().currentMs(), 1e-9);

        // Built before the server is swapped, so the same instance is asked twice below.
        ServerTickTime tickTime = new ServerTickTime();
        server(Map.of("getTickTimes", new NoSuchMethodError(), "getAverageTickTime", 42.0));
        assertEquals(42.0, tickTime.currentMs(), 1e-9);
        assertEquals(42.0, tickTime.currentMs(), 1e-9);
        // After getTickTimes fails once, the instance goes straight to getAverageTickTime on later
        // calls.
        assertEquals(1, calls.get("getTickTimes").get(), "an API that failed once is not asked again");

        server(Map.of("getTickTimes", new UnsupportedOperationException(),
                "getAverageTickTime", new UnsupportedOperationException(), "getTPS", new double[] {16.0}));
        // With both tick-time methods failing, TPS gives 1000 / 16 = 62.5 ms.
        assertEquals(62.5, new ServerTickTime().currentMs(), 1e-9);
        server(Map.of("getTickTimes", new long[0], "getAverageTickTime", new NoSuchMethodError(),
                "getTPS", new double[] {0.0}));
        // Empty tick times and a TPS of 0 give no usable number, and 50 ms is returned.
        assertEquals(50.0, new ServerTickTime().currentMs(), 1e-9);
        server(Map.of("getTPS", new double[] {25.0}));
        // A TPS of 25 is capped at 20.
        assertEquals(20.0, new ServerTickTime().currentTps(), 1e-9);
    }
}
