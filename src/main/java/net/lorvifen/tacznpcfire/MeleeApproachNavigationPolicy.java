/*
 * Pure geometry helpers for a melee approach: they judge progress, detect stalls, decide when the
 * target has moved enough to replan, and place the next waypoint. planWaypoint heads straight at
 * the target until failures build up. After that it fans out alternately left and right. Callers
 * pass it the count kept with incrementFailures.
 */
package net.lorvifen.tacznpcfire;

final class MeleeApproachNavigationPolicy {
    /**
     * Indexed by failure count modulo seven. Zero failures aims straight, later failures alternate
     * sides at growing angles, and the eighth wraps back to straight.
     */
    private static final double[] FAILURE_ANGLE_OFFSETS_DEGREES = {0.0D, 30.0D, -30.0D, 55.0D, -55.0D, 80.0D, -80.0D};

    private MeleeApproachNavigationPolicy() {
    }

    static boolean hasMeaningfulProgress(double previousX, double previousZ, double previousDistanceSqr,
            double currentX, double currentZ, double currentDistanceSqr, double minimumProgressSqr) {
        double movedX = currentX - previousX;
        double movedZ = currentZ - previousZ;
        // Progress counts if the NPC moved far enough horizontally or its distance to the target
        // shrank by at least the threshold. For example, previous distance 5, current 3.9 and
        // minimum 1 gives 3.9 + 1 <= 5, which counts.
        boolean moved = movedX * movedX + movedZ * movedZ >= minimumProgressSqr;
        double minimumProgress = Math.sqrt(Math.max(0.0D, minimumProgressSqr));
        boolean approached = Math.sqrt(Math.max(0.0D, currentDistanceSqr)) + minimumProgress
                <= Math.sqrt(Math.max(0.0D, previousDistanceSqr));
        return moved || approached;
    }

    static boolean isStalled(boolean initialized, long lastProgressMs, long now, long timeoutMs) {
        // A zero lastProgressMs means no progress was ever recorded, so the NPC is not yet treated
        // as stalled.
        return initialized && lastProgressMs > 0L && now - lastProgressMs >= timeoutMs;
    }

    static boolean targetMoved(double plannedTargetX, double plannedTargetY, double plannedTargetZ,
            double currentTargetX, double currentTargetY, double currentTargetZ, double refreshDistanceSqr) {
        double dx = currentTargetX - plannedTargetX;
        double dy = currentTargetY - plannedTargetY;
        double dz = currentTargetZ - plannedTargetZ;
        return dx * dx + dy * dy + dz * dz >= Math.max(0.0D, refreshDistanceSqr);
    }

    static WaypointPlan planWaypoint(double npcX, double npcZ, double targetX, double targetZ,
            int consecutiveFailures, double maximumStageDistance) {
        double dx = targetX - npcX;
        double dz = targetZ - npcZ;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        double cleanStageDistance = Math.max(1.0D, maximumStageDistance);
        int failureCount = Math.max(0, consecutiveFailures);
        // A target within one stage and with no failures gets a direct, unstaged waypoint.
        // Near-zero distance always goes direct, which avoids an undefined heading.
        if (horizontalDistance <= 0.0001D || horizontalDistance <= cleanStageDistance && failureCount == 0) {
            return new WaypointPlan(targetX, targetZ, false, 0.0D);
        }

        int index = Math.floorMod(failureCount, FAILURE_ANGLE_OFFSETS_DEGREES.length);
        double angleOffsetDegrees = FAILURE_ANGLE_OFFSETS_DEGREES[index];
        double angle = Math.atan2(dz, dx) + Math.toRadians(angleOffsetDegrees);
        // Far targets move one full stage. Nearer ones move 65% of the distance, at least 1.5 and
        // at most a stage. For example, distance 4, stage 6 and one failure give travel 2.6 at a
        // 30 degree offset.
        double travelDistance = horizontalDistance > cleanStageDistance
                ? cleanStageDistance
                : Math.min(cleanStageDistance, Math.max(1.5D, horizontalDistance * 0.65D));
        return new WaypointPlan(npcX + Math.cos(angle) * travelDistance,
                npcZ + Math.sin(angle) * travelDistance, true, angleOffsetDegrees);
    }

    static int incrementFailures(int failures) {
        // Saturates at Integer.MAX_VALUE instead of wrapping to a negative count.
        return failures == Integer.MAX_VALUE ? failures : failures + 1;
    }

    /**
     * staged is false only for the direct path straight to the target.
     */
    record WaypointPlan(double x, double z, boolean staged, double angleOffsetDegrees) {
    }
}
