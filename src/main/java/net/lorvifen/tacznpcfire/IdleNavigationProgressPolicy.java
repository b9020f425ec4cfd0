/*
 * Judges whether idle navigation is still advancing, and counts failed attempts until a limit is
 * reached. Progress means one of two things: the horizontal position moved by at least the
 * minimum, or the distance to the goal shrank by at least the square root of that minimum. A stall
 * needs a recorded progress time and elapsed time reaching the timeout.
 */
package net.lorvifen.tacznpcfire;

/** Pure progress rules for idle navigation. */
final class IdleNavigationProgressPolicy {
    private IdleNavigationProgressPolicy() {
    }

    static boolean hasMeaningfulProgress(
        double previousX,
        double previousZ,
        double previousDistanceSqr,
        double currentX,
        double currentZ,
        double currentDistanceSqr,
        double minimumMovementSqr) {
        double dx = currentX - previousX;
        double dz = currentZ - previousZ;
        boolean moved = (dx * dx + dz * dz) >= minimumMovementSqr;
        // Squared inputs are floored at zero before taking roots so they cannot produce NaN. For
        // example, a minimum of 0.25, a previous 9 and a current 4 give 2 + 0.5 <= 3, which counts
        // as progress.
        double minimumCloserDistance = Math.sqrt(Math.max(0D, minimumMovementSqr));
        boolean foundCloserHorizontalPath =
            Math.sqrt(Math.max(0D, currentDistanceSqr)) + minimumCloserDistance
                <= Math.sqrt(Math.max(0D, previousDistanceSqr));
        return moved || foundCloserHorizontalPath;
    }

    static boolean isStalled(boolean initialized, long lastProgressMs, long now, long timeoutMs) {
        // A progress time of 0 means none has been recorded, so it never counts as stalled.
        return initialized && lastProgressMs > 0L && now - lastProgressMs >= timeoutMs;
    }

    /** A completed path counts as arrived only when it reported it can reach; null counts as not. */
    static boolean completedPathArrived(Boolean directMovementResult) {
        return Boolean.TRUE.equals(directMovementResult);
    }

    static int incrementFailures(int failures) {
        // The count saturates instead of wrapping negative, which would stop shouldAbandon from
        // ever triggering.
        return failures == Integer.MAX_VALUE ? failures : failures + 1;
    }

    static boolean shouldAbandon(int failures, int maximumFailures) {
        return failures >= maximumFailures;
    }
}
