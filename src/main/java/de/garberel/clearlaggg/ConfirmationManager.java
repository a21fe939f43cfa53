package de.garberel.clearlaggg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfirmationManager {
    private final Map<String, Long> pending = new ConcurrentHashMap<>();

    // Returns true when a prior request for the key lies within the window; otherwise records a new request.
    public boolean confirm(String key, long windowMillis) {
        long now = System.currentTimeMillis();
        Long requestedAt = pending.get(key);
        // Inclusive bound: a second call exactly windowMillis later still confirms; the entry is
        // then removed, so a third call starts over.
        if (requestedAt != null && now - requestedAt <= windowMillis) {
            pending.remove(key);
            return true;
        } else {
            // An expired or absent request is overwritten, restarting the window from now.
            pending.put(key, now);
            return false;
        }
    }
}
