/*
 * Holds one halted flag, false at start, in an AtomicBoolean so threads calling isHalted see
 * values set by setHalted.
 */
package de.garberel.clearlaggg;

import java.util.concurrent.atomic.AtomicBoolean;

public class HaltManager {
    private final AtomicBoolean halted = new AtomicBoolean(false);

    public boolean isHalted() {
        return halted.get();
    }

    public void setHalted(boolean value) {
        halted.set(value);
    }
}
