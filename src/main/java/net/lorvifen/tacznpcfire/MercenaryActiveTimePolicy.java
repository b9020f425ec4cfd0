/*
 * Computes the remaining ticks on a mercenary contract, charging elapsed game time only while
 * deployed. Permanent contracts report Long.MAX_VALUE.
 */
package net.lorvifen.tacznpcfire;

final class MercenaryActiveTimePolicy {
    private MercenaryActiveTimePolicy() {
    }

    static long remainingAfter(long remainingTicks, long lastAccountedGameTime, long currentGameTime,
            boolean deployed) {
        if (MercenaryContractTime.permanent(remainingTicks)) {
            return Long.MAX_VALUE;
        }
        long remaining = Math.max(0L, remainingTicks);
        if (!deployed) {
            return remaining;
        }
        // Negative times clamp to zero, and a clock that runs backwards charges nothing. For
        // example, remaining 100, last accounted 40 and now 70 leave 70.
        long elapsed = Math.max(0L, Math.max(0L, currentGameTime)
                - Math.max(0L, lastAccountedGameTime));
        return Math.max(0L, remaining - elapsed);
    }
}
