package net.lorvifen.tacznpcfire;

/**
 * Converts a host-provided pose signal into an expiry time.
 *
 * A positive hold duration is bounded to [250ms, 5s]; a non-positive one never expires.
 */
public final class PersistentPoseSignalPolicy {
    private static final long MIN_TRANSIENT_HOLD_MS = 250L;
    private static final long MAX_TRANSIENT_HOLD_MS = 5000L;

    private PersistentPoseSignalPolicy() {
    }

    public static long expiresAt(long nowMs, long holdMs) {
        if (holdMs <= 0L) return Long.MAX_VALUE;
        long boundedHoldMs = Math.max(MIN_TRANSIENT_HOLD_MS, Math.min(MAX_TRANSIENT_HOLD_MS, holdMs));
        // Saturates instead of overflowing: a time within the hold of Long.MAX_VALUE never
        // expires.
        if (nowMs >= Long.MAX_VALUE - boundedHoldMs) return Long.MAX_VALUE;
        return nowMs + boundedHoldMs;
    }
}
