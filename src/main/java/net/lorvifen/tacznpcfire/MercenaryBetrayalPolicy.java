/*
 * Counts hits on a mercenary within a reset window and decides when faction retaliation starts and
 * when the contract breaks. Callers keep the returned HitState and pass it back with the next hit.
 * inspect reads the same state without changing it. Thresholds and windows are clamped to fixed
 * ranges before use.
 */
package net.lorvifen.tacznpcfire;

public final class MercenaryBetrayalPolicy {
    public static final boolean DEFAULT_ENABLED = true;
    public static final int DEFAULT_HIT_THRESHOLD = 3;
    public static final boolean DEFAULT_CONTRACT_BREAK_ENABLED = false;
    public static final int DEFAULT_CONTRACT_BREAK_HIT_THRESHOLD = 6;
    public static final int DEFAULT_RESET_WINDOW_SECONDS = 5;
    public static final int MIN_RESET_WINDOW_SECONDS = 1;
    public static final int MAX_RESET_WINDOW_SECONDS = 10;
    public static final int MIN_HIT_THRESHOLD = 1;
    public static final int MAX_HIT_THRESHOLD = 100;
    /**
     * The default window of 5 seconds gives 100 ticks at 20 ticks per second.
     */
    public static final long RESET_WINDOW_TICKS = ticksForResetWindowSeconds(
            DEFAULT_RESET_WINDOW_SECONDS);

    private MercenaryBetrayalPolicy() {
    }

    public static int normalizeHitThreshold(int hits) {
        return Math.max(MIN_HIT_THRESHOLD, Math.min(MAX_HIT_THRESHOLD, hits));
    }

    public static int normalizeResetWindowSeconds(int seconds) {
        return Math.max(MIN_RESET_WINDOW_SECONDS, Math.min(MAX_RESET_WINDOW_SECONDS, seconds));
    }

    public static int ticksForResetWindowSeconds(int seconds) {
        // Clamps before converting, so 0 seconds gives 20 ticks and 30 seconds gives 200.
        return normalizeResetWindowSeconds(seconds) * 20;
    }

    static HitResult recordHit(HitState previous, long gameTime, int hitThreshold) {
        // Shorthand with faction retaliation on, contract breaking off, and the default window and
        // break threshold.
        return recordHit(previous, gameTime, true, hitThreshold, DEFAULT_CONTRACT_BREAK_ENABLED,
                DEFAULT_CONTRACT_BREAK_HIT_THRESHOLD, RESET_WINDOW_TICKS);
    }

    static HitResult recordHit(HitState previous, long gameTime,
            boolean factionRetaliationEnabled, int factionRetaliationHitThreshold,
            boolean contractBreakEnabled, int contractBreakHitThreshold,
            long resetWindowTicks) {
        long now = Math.max(0L, gameTime);
        int factionThreshold = normalizeHitThreshold(factionRetaliationHitThreshold);
        int breakThreshold = normalizeHitThreshold(contractBreakHitThreshold);
        long windowTicks = normalizeResetWindowTicks(resetWindowTicks);
        // A second hit in the same game tick is not counted. It returns the prior state unchanged,
        // with every flag false.
        if (previous != null && previous.lastHitGameTime == now) {
            return new HitResult(previous, false, false, false, false);
        }

        // A hit continues the streak only if it lands strictly after the last hit and less than
        // one window later; otherwise the count restarts at 1. For example, with window 100 and
        // last hit 1000, a hit at 1099 continues and one at 1100 restarts.
        boolean continuesWindow = previous != null && now > previous.lastHitGameTime
                && now - previous.lastHitGameTime < windowTicks;
        // The count caps at MAX_HIT_THRESHOLD, so it never exceeds any normalized threshold.
        int hitCount = continuesWindow ? Math.min(MAX_HIT_THRESHOLD, previous.hitCount + 1) : 1;
        // Once retaliation is active it stays active while hits keep arriving within the window.
        // startedNow is true only on the hit that makes the transition.
        boolean wasFactionRetaliationActive = factionRetaliationEnabled && continuesWindow
                && previous.factionRetaliationActive;
        boolean factionRetaliationActive = factionRetaliationEnabled
                && (wasFactionRetaliationActive || hitCount >= factionThreshold);
        boolean factionRetaliationStartedNow = factionRetaliationActive && !wasFactionRetaliationActive;
        // Contract break is recomputed on each hit, so it reports true again for every later hit
        // at or above the threshold.
        boolean contractBreakNow = contractBreakEnabled && hitCount >= breakThreshold;
        HitState state = new HitState(hitCount, now, factionRetaliationActive);
        return new HitResult(state, true, factionRetaliationActive,
                factionRetaliationStartedNow, contractBreakNow);
    }

    static HitWindowSnapshot inspect(HitState state, long gameTime, long resetWindowTicks) {
        if (state == null) {
            return HitWindowSnapshot.EMPTY;
        }
        long now = Math.max(0L, gameTime);
        long windowTicks = normalizeResetWindowTicks(resetWindowTicks);
        long elapsed = Math.max(0L, now - state.lastHitGameTime);
        // An expired window, or a clock earlier than the last hit, yields the empty snapshot.
        // Otherwise remainingTicks counts down to expiry.
        if (now < state.lastHitGameTime || elapsed >= windowTicks) {
            return HitWindowSnapshot.EMPTY;
        }
        return new HitWindowSnapshot(state.hitCount, windowTicks - elapsed,
                state.factionRetaliationActive);
    }

    private static long normalizeResetWindowTicks(long ticks) {
        // Bounds work out to 20 and 200 ticks.
        long minimum = ticksForResetWindowSeconds(MIN_RESET_WINDOW_SECONDS);
        long maximum = ticksForResetWindowSeconds(MAX_RESET_WINDOW_SECONDS);
        return Math.max(minimum, Math.min(maximum, ticks));
    }

    record HitState(int hitCount, long lastHitGameTime, boolean factionRetaliationActive) {
        boolean betrayalActive() {
            // Returns the same flag as factionRetaliationActive.
            return factionRetaliationActive;
        }
    }

    /**
     * broadcastNow equals whether retaliation is active after this hit, not only on the hit where
     * it starts.
     */
    record HitResult(HitState state, boolean countedNow, boolean broadcastNow,
            boolean factionRetaliationStartedNow, boolean contractBreakNow) {
    }

    record HitWindowSnapshot(int hitCount, long remainingTicks, boolean factionRetaliationActive) {
        private static final HitWindowSnapshot EMPTY = new HitWindowSnapshot(0, 0L, false);
    }
}
