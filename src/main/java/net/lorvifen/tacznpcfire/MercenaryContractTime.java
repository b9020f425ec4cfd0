/*
 * Converts contract durations between seconds and ticks at 20 ticks per second, where 0 seconds
 * and Long.MAX_VALUE ticks both mean permanent. secondsRemaining rounds partial seconds up, so 21
 * ticks gives 2 s. deadline saturates at the permanent value instead of overflowing.
 */
package net.lorvifen.tacznpcfire;

public final class MercenaryContractTime {
    public static final int PERMANENT_SECONDS = 0;
    public static final long PERMANENT_TICKS = Long.MAX_VALUE;

    private MercenaryContractTime() {
    }

    public static long ticksForDuration(int seconds) {
        // Negative seconds become 1, giving 20 ticks.
        return seconds == PERMANENT_SECONDS ? PERMANENT_TICKS : Math.max(1L, seconds) * 20L;
    }

    public static boolean permanent(long ticks) {
        return ticks == PERMANENT_TICKS;
    }

    public static long secondsRemaining(long ticks) {
        return permanent(ticks) ? PERMANENT_TICKS
                : (Math.max(0L, ticks) / 20L) + (Math.max(0L, ticks) % 20L == 0 ? 0L : 1L);
    }

    public static long deadline(long now, long remaining) {
        long time = Math.max(0L, now);
        long ticks = Math.max(0L, remaining);
        return permanent(remaining) || ticks > PERMANENT_TICKS - time ? PERMANENT_TICKS : time + ticks;
    }
}
