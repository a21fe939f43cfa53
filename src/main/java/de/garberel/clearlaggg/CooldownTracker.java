/*
 * Records each key's last use time so callers can test a per-key cooldown before acting.
 */
package de.garberel.clearlaggg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CooldownTracker {
    private final Map<String, Long> lastUse = new ConcurrentHashMap<>();

    public boolean isOnCooldown(String key, long cooldownMillis) {
        Long last = lastUse.get(key);
        // Unused keys are never on cooldown; exactly cooldownMillis elapsed counts as expired.
        return last != null && System.currentTimeMillis() - last < cooldownMillis;
    }

    public void markUsed(String key) {
        lastUse.put(key, System.currentTimeMillis());
    }
}
