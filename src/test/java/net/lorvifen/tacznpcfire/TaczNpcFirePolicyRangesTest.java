/*
 * Checks how a policy snapshot's clamp repairs out-of-range and reversed tuning values, and that
 * the accuracy range is left as given when the ramp is off. ModStart.mod() runs once before both
 * tests.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaczNpcFirePolicyRangesTest {
    @BeforeAll
    static void loadConfig() {
        ModStart.mod();
    }

    @Test
    void clampOrdersAndBoundsTheRampRepositionAndSuppressionValues() {
        TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicySnapshot.defaults();
        snapshot.accuracyRampEnabled = true;
        snapshot.accuracy = 90.0;
        snapshot.accuracyRampMaxAccuracy = 60.0;
        snapshot.accuracyRampTimeMs = -5L;
        snapshot.accuracyRampMaxRange = Double.NaN;
        snapshot.accuracyRampMinTargetSpeed = 50.0;
        snapshot.tacticalRepositionMinMs = 90_000L;
        snapshot.tacticalRepositionMaxMs = 10L;
        snapshot.suppressionFireDurationMs = 0L;
        snapshot.postSuppressionWatchMs = -1L;

        // With the ramp on, a start above the maximum is swapped, so 90 and 60 become 60 and 90, a
        // NaN range falls back to 32, and the reversed reposition pair ends at the policy's
        // minimum and maximum limits.
        snapshot.clamp();

        assertEquals(60.0, snapshot.accuracy);
        assertEquals(90.0, snapshot.accuracyRampMaxAccuracy);
        assertEquals(AccuracyRampPolicy.MIN_RAMP_TIME_MS, snapshot.accuracyRampTimeMs);
        assertEquals(32.0, snapshot.accuracyRampMaxRange);
        assertEquals(AccuracyRampPolicy.MAX_MIN_TARGET_SPEED, snapshot.accuracyRampMinTargetSpeed);
        assertEquals(TacticalRepositionPolicy.MIN_INTERVAL_MS, snapshot.tacticalRepositionMinMs);
        assertEquals(TacticalRepositionPolicy.MAX_INTERVAL_MS, snapshot.tacticalRepositionMaxMs);
        assertEquals(SuppressionFirePolicy.MIN_DURATION_MS, snapshot.suppressionFireDurationMs);
        // A negative watch time is raised to 0, while a zero suppression duration goes up to the
        // policy minimum instead.
        assertEquals(0L, snapshot.postSuppressionWatchMs);
    }

    @Test
    void rampOffKeepsAStartAboveTheMaximum() {
        // Ramp off: a start of 90 over a maximum of 60 stays as given.
        AccuracyRampPolicy.Range range = AccuracyRampPolicy.normalizeRange(90.0, 60.0, false);
        assertEquals(90.0, range.startAccuracy());
        assertEquals(60.0, range.maxAccuracy());
    }
}
