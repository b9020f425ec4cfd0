/*
 * Decides when an NPC that picked melee should step horizontally away from a target at a large
 * height difference so it can shoot instead, and where to step. isCandidate gates the situation,
 * confirmationElapsed requires it to persist for a delay, safeHorizontalDistance and
 * needsSeparation decide whether more distance is needed, and planEscape returns the destination.
 * All methods are stateless; timing state is passed in by callers.
 */
package net.lorvifen.tacznpcfire;

final class VerticalMeleeRangedEscapePolicy {
    private VerticalMeleeRangedEscapePolicy() {
    }

    static boolean isCandidate(
            boolean automaticMode,
            boolean rangedShootingEnabled,
            boolean rangedAmmoFallbackActive,
            boolean rangedWeaponPresent,
            boolean targetLineOfSight,
            boolean autoMeleeSelected,
            boolean withinMeleeAttackRange,
            double verticalFeetDelta,
            double requiredVerticalDelta) {
        return automaticMode
                && rangedShootingEnabled
                && !rangedAmmoFallbackActive
                && rangedWeaponPresent
                && targetLineOfSight
                && autoMeleeSelected
                && !withinMeleeAttackRange
                && Math.abs(verticalFeetDelta) >= Math.max(0.0D, requiredVerticalDelta);
    }

    static boolean confirmationElapsed(long candidateSinceMs, long nowMs, long confirmDelayMs) {
        // A start time of 0 means no candidate period has started, and a clock earlier than the
        // start returns false; negative delays count as zero.
        return candidateSinceMs > 0L
                && nowMs >= candidateSinceMs
                && nowMs - candidateSinceMs >= Math.max(0L, confirmDelayMs);
    }

    static double safeHorizontalDistance(
            double rangedThreshold,
            double rangedExitBuffer,
            double meleeAttackRange,
            double sideMargin,
            double automaticFireRange) {
        // Example: threshold 3, buffer 1, melee range 2, margin 0.5, fire range 20 gives ranged
        // exit 4, melee floor 3, desired 4.5, fire edge 19.5, result 4.5. The result is never
        // below 1 and stays half a block inside the fire range when that range is larger.
        double rangedExit = Math.max(0.5D, rangedThreshold)
                + Math.max(0.0D, rangedExitBuffer);
        double meleeAttackFloor = Math.max(0.0D, meleeAttackRange) + 1.0D;
        double desired = Math.max(rangedExit, meleeAttackFloor) + Math.max(0.0D, sideMargin);
        double fireRangeEdge = Math.max(1.0D, automaticFireRange - 0.5D);
        return Math.max(1.0D, Math.min(desired, fireRangeEdge));
    }

    static boolean needsSeparation(double horizontalDistance, double safeHorizontalDistance) {
        // A 0.05 tolerance keeps tiny shortfalls from triggering a move.
        return horizontalDistance + 0.05D < safeHorizontalDistance;
    }

    static EscapePlan planEscape(
            double npcX,
            double npcZ,
            double targetX,
            double targetZ,
            double horizontalDistance,
            double safeHorizontalDistance,
            double maxStep,
            int deterministicSeed) {
        double awayX = npcX - targetX;
        double awayZ = npcZ - targetZ;
        double currentDistance = Math.max(0.0D, horizontalDistance);
        if (currentDistance <= 0.001D) {
            // No horizontal offset to move away from: derive a stable direction from the seed.
            double angle = Math.floorMod(deterministicSeed * 31, 360)
                    * Math.PI
                    / 180.0D;
            awayX = Math.cos(angle);
            awayZ = Math.sin(angle);
            currentDistance = 0.0D;
        } else {
            awayX /= currentDistance;
            awayZ /= currentDistance;
        }

        double requiredStep = Math.max(0.0D, safeHorizontalDistance - currentDistance);
        // The step is at least 0.5 and at most max(0.5, maxStep). Example: safe 4.5, current 2,
        // maxStep 1.5 gives required 2.5, padded to 2.75, capped to 1.5.
        double step = Math.min(Math.max(0.5D, maxStep), Math.max(0.5D, requiredStep + 0.25D));
        return new EscapePlan(npcX + awayX * step, npcZ + awayZ * step, step);
    }

    record EscapePlan(double x, double z, double step) {
    }
}
