/*
 * Gives the next retry tick: 10 ticks after the first failure, doubling per failure up to 200, and
 * never earlier than retryAfter.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

final class VehicleRecoveryRetryPolicy {
    private VehicleRecoveryRetryPolicy() {
    }

    static long retryAt(long retryAfter, long gameTime, int consecutiveFailures) {
        int exponent = Math.min(5, Math.max(1, consecutiveFailures) - 1);
        long delay = Math.min(200L, 10L << exponent);
        return Math.max(retryAfter, gameTime + delay);
    }
}
