/*
 * Records how long a reload takes, split into preparing, reloading and completing phases with an
 * iteration count. Whether the timing can be relied on is stored with it. The compact constructor
 * normalises every factory's input, so negative phases, iterations or totals never survive.
 */
package net.lorvifen.tacznpcfire.weapon;

/**
 * Adapter-provided reload timing. Native iteration boundaries are used when an addon exposes them;
 * otherwise {@link #total(long)} records one scalar duration.
 */
public record ManagedGunReloadTiming(long preparingMs,
                                     long reloadingMs,
                                     long completingMs,
                                     long totalMs,
                                     int iterations,
                                     boolean reliable,
                                     String unavailableReason) {
    /**
     * A phase below zero becomes 0, a null reason becomes "", and an addition that would overflow
     * saturates at Long.MAX_VALUE.
     */
    public ManagedGunReloadTiming {
        preparingMs = nonNegative(preparingMs);
        reloadingMs = nonNegative(reloadingMs);
        completingMs = nonNegative(completingMs);
        iterations = Math.max(0, iterations);
        unavailableReason = unavailableReason == null ? "" : unavailableReason;
        long summed = saturatingAdd(saturatingAdd(preparingMs, reloadingMs), completingMs);
        // A total of zero or less is replaced by the phase sum. For example, phased(200, 1000,
        // 300, 4) ends with totalMs 1500.
        totalMs = totalMs > 0L ? totalMs : summed;
        // A timing whose total is still zero is never marked reliable, even if the caller asked
        // for it.
        reliable = reliable && totalMs > 0L;
    }

    public static ManagedGunReloadTiming total(long totalMs) {
        // Zero or a negative duration yields an unavailable timing rather than a zero-length
        // reload.
        return totalMs > 0L
                ? new ManagedGunReloadTiming(0L, totalMs, 0L, totalMs, 1, true, "")
                : unavailable("native_duration_unavailable");
    }

    public static ManagedGunReloadTiming phased(long preparingMs,
                                                long reloadingMs,
                                                long completingMs,
                                                int iterations) {
        return new ManagedGunReloadTiming(preparingMs, reloadingMs, completingMs, 0L, iterations, true, "");
    }

    public static ManagedGunReloadTiming unavailable(String reason) {
        // The -1 total is swapped for the phase sum of 0 by the constructor, so an unavailable
        // timing reports totalMs 0 and is unreliable.
        return new ManagedGunReloadTiming(0L, 0L, 0L, -1L, 0, false, reason);
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    private static long saturatingAdd(long left, long right) {
        // Checks the headroom before adding. For example, Long.MAX_VALUE - 5 plus 10 returns
        // Long.MAX_VALUE instead of wrapping negative.
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }
}
