/*
 * Checks the two command guards: a confirmation must be asked for twice inside its window, and a
 * cooldown holds only while strictly inside its length.
 */
package de.garberel.clearlaggg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandGuardsTest {

    @Test
    void confirmationNeedsASecondRequestInsideTheWindowAndThenStartsOver() {
        ConfirmationManager confirmations = new ConfirmationManager();
        assertFalse(confirmations.confirm("clear", 60_000));
        // The second request inside 60 seconds confirms.
        assertTrue(confirmations.confirm("clear", 60_000));
        assertFalse(confirmations.confirm("clear", 60_000), "a confirmed request is used up");
        // A request outside its window is replaced by a new one.
        assertFalse(confirmations.confirm("other", 60_000));
        // A window of -1 has already run out, so the pending request is replaced and false comes
        // back again.
        assertFalse(confirmations.confirm("other", -1));
        assertTrue(confirmations.confirm("other", 60_000));
    }

    @Test
    void cooldownHoldsOnlyStrictlyInsideItsLength() {
        CooldownTracker cooldowns = new CooldownTracker();
        assertFalse(cooldowns.isOnCooldown("clear", 60_000), "unknown keys are free");
        cooldowns.markUsed("clear");
        assertTrue(cooldowns.isOnCooldown("clear", 60_000));
        // No time has passed strictly inside a cooldown of length 0, so the key is free.
        assertFalse(cooldowns.isOnCooldown("clear", 0), "free again once the cooldown has passed");
    }
}
