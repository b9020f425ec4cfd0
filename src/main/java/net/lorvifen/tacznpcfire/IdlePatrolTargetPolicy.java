/*
 * Decides whether a patrol position has reached its target, using a horizontal circle on X/Z plus
 * a separate Y tolerance.
 */
package net.lorvifen.tacznpcfire;

final class IdlePatrolTargetPolicy {
    private IdlePatrolTargetPolicy() {
    }

    static boolean isReached(
            double currentX,
            double currentY,
            double currentZ,
            double targetX,
            double targetY,
            double targetZ,
            double horizontalDistance,
            double verticalDistance
    ) {
        double dx = targetX - currentX;
        double dz = targetZ - currentZ;
        // Negative tolerances clamp to zero, requiring an exact match on that axis.
        double horizontal = Math.max(0.0D, horizontalDistance);
        double vertical = Math.max(0.0D, verticalDistance);
        // Squared distances skip a square root; dx 3, dz 4 gives 25, reached when horizontal is at
        // least 5.
        return dx * dx + dz * dz <= horizontal * horizontal
                && Math.abs(targetY - currentY) <= vertical;
    }
}
