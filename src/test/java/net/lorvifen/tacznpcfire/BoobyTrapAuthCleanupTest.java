/*
 * Checks the expiry rules for failure counts and challenges in BoobyTrapAuthCleanup, and that its
 * budgeted sweep eventually removes every expired entry.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BoobyTrapAuthCleanupTest {
    @Test
    void failureStateOutlivesBothLockoutAndAttemptWindow() {
        // Locked from tick 100 to 300, window of 600 ticks started at tick 100.
        assertFalse(BoobyTrapAuthCleanup.failureExpired(299L, 100L, 600L, 300L));
        // Tick 700 is exactly the window's end (100 + 600) and still keeps the count; one tick
        // later the failure expires, so the end is inclusive.
        assertFalse(BoobyTrapAuthCleanup.failureExpired(700L, 100L, 600L, 300L));
        assertTrue(BoobyTrapAuthCleanup.failureExpired(701L, 100L, 600L, 300L));
        // A long lockout keeps the count even after the window has passed.
        assertFalse(BoobyTrapAuthCleanup.failureExpired(800L, 100L, 600L, 900L));

        // A challenge expiring at 600 still holds at tick 600 and expires only after it.
        assertFalse(BoobyTrapAuthCleanup.challengeExpired(600L, 600L));
        assertTrue(BoobyTrapAuthCleanup.challengeExpired(601L, 600L));
    }

    @Test
    void budgetedSweepReachesEntriesBeyondTheBudgetOnLaterSweeps() {
        Map<Integer, Boolean> expired = new LinkedHashMap<>();
        for (int key = 0; key < 5; key++) {
            expired.put(key, key >= 3);
        }

        // Keys 3 and 4 are expired; with a budget of 2 the first sweep leaves all five in place,
        // and the next two sweeps must reach the rest.
        BoobyTrapAuthCleanup.sweep(expired, 2, (key, gone) -> gone);
        assertEquals(5, expired.size());
        BoobyTrapAuthCleanup.sweep(expired, 2, (key, gone) -> gone);
        BoobyTrapAuthCleanup.sweep(expired, 2, (key, gone) -> gone);

        assertEquals(List.of(0, 1, 2), expired.keySet().stream().sorted().toList());
    }
}
