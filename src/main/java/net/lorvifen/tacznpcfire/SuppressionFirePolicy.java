package net.lorvifen.tacznpcfire;

/**
 * Pure limits for suppression fire and the watch that follows it.
 */
final class SuppressionFirePolicy {
    static final long MIN_DURATION_MS = 250L;
    static final long MAX_DURATION_MS = 10_000L;
    static final long MAX_POST_WATCH_MS = 10_000L;

    private SuppressionFirePolicy() {
    }

    static long clampDurationMs(long value) {
        return Math.max(MIN_DURATION_MS, Math.min(MAX_DURATION_MS, value));
    }

    /**
     * 0 ends the watch as soon as suppression stops.
     */
    static long clampPostWatchMs(long value) {
        return Math.max(0L, Math.min(MAX_POST_WATCH_MS, value));
    }
}
