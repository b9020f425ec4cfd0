package net.lorvifen.tacznpcfire;

/**
 * Pure limits for the interval between tactical repositioning steps.
 */
final class TacticalRepositionPolicy {
    static final long MIN_INTERVAL_MS = 250L;
    static final long MAX_INTERVAL_MS = 30_000L;

    private TacticalRepositionPolicy() {
    }

    static long clampIntervalMs(long value) {
        return Math.max(MIN_INTERVAL_MS, Math.min(MAX_INTERVAL_MS, value));
    }

    /**
     * Clamps both bounds, then orders them, so 5000 and 1000 give 1000 to 5000.
     */
    static IntervalRange normalize(long minMs, long maxMs) {
        long first = clampIntervalMs(minMs);
        long second = clampIntervalMs(maxMs);
        return first <= second ? new IntervalRange(first, second) : new IntervalRange(second, first);
    }

    /**
     * minMs <= maxMs, and both lie within 250 to 30000 when built by normalize.
     */
    record IntervalRange(long minMs, long maxMs) {
    }
}
