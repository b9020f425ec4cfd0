package net.lorvifen.tacznpcfire;

final class IdleNavigationRetryPolicy {
    private IdleNavigationRetryPolicy() {
    }

    /** A completed path allows an immediate next attempt. */
    static long afterCompletedPath(long now) {
        return now;
    }

    /** A failed path creation waits for the retry interval before another attempt. */
    static long afterPathCreationFailure(long now, long retryDelayMs) {
        // A negative delay is treated as 0.
        return now + Math.max(0L, retryDelayMs);
    }
}
