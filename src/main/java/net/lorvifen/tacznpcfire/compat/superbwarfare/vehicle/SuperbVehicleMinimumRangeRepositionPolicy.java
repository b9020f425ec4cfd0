/*
 * Turns a weapon-engagement assessment into a minimum-range reposition decision, and supplies the
 * retreat geometry. decide picks the mode. retreatCandidateAngleRadians and nextRetreatCandidate
 * step an attempt counter through a fixed fan of headings. emergencyHomeLeashRadius widens the
 * home radius during an emergency, and shouldRestoreHomeLeash uses the Decision that decide
 * returns. All members are static and keep no state; only the constant angle table is shared.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

/**
 * Decides how a vehicle repositions when every usable weapon is inside its
 * minimum range, and provides the retreat candidate angles and home leash
 * radius used while doing so.
 */
final class SuperbVehicleMinimumRangeRepositionPolicy {
    /**
     * Seven headings tried in order: straight away first, then alternating sides at growing
     * offsets, indexed by the attempt counter modulo the table length.
     */
    private static final double[] RETREAT_CANDIDATE_ANGLES_DEGREES = {
            0.0,
            35.0,
            -35.0,
            70.0,
            -70.0,
            100.0,
            -100.0
    };

    private SuperbVehicleMinimumRangeRepositionPolicy() {
    }

    enum Decision {
        NORMAL,
        FORCE_MINIMUM_RANGE_RETREAT,
        SUPPRESS_MINIMUM_RANGE_RETREAT
    }

    /**
     * A null assessment counts as NORMAL; only when every usable weapon is too close does the
     * emergency flag choose between forcing and suppressing the retreat.
     */
    static Decision decide(boolean emergencyReposition,
                           SuperbVehicleWeaponEngagementPolicy.Assessment engagement) {
        if (engagement == null || !engagement.allUsableWeaponsTooClose()) {
            return Decision.NORMAL;
        }
        if (emergencyReposition) {
            return Decision.FORCE_MINIMUM_RANGE_RETREAT;
        }
        return Decision.SUPPRESS_MINIMUM_RANGE_RETREAT;
    }

    static double retreatCandidateAngleRadians(int attempt) {
        // floorMod keeps negative or large attempts in range, so attempt 7 maps to index 0 (0
        // degrees) and attempt -1 maps to index 6 (-100 degrees).
        int index = Math.floorMod(attempt, RETREAT_CANDIDATE_ANGLES_DEGREES.length);
        return Math.toRadians(RETREAT_CANDIDATE_ANGLES_DEGREES[index]);
    }

    static int nextRetreatCandidate(int attempt) {
        // Returns an already wrapped index, so 6 gives 0 and the fan restarts from straight away.
        return Math.floorMod(attempt + 1, RETREAT_CANDIDATE_ANGLES_DEGREES.length);
    }

    static double emergencyHomeLeashRadius(double configuredRadius,
                                           double engagementRangeBuffer) {
        // A non-finite configured radius falls back to 32, and finite values are clamped to
        // 8..256; a negative or non-finite buffer adds nothing.
        double radius = Double.isFinite(configuredRadius)
                ? Math.max(8.0D, Math.min(256.0D, configuredRadius))
                : 32.0D;
        double extra = Double.isFinite(engagementRangeBuffer)
                ? Math.max(0.0D, engagementRangeBuffer)
                : 0.0D;
        // The margin is buffer plus 4, held to 8..24: configured 40 with buffer 10 gives 40 + 14 =
        // 54, buffer 0 gives 48, and buffer 100 gives 64.
        return radius + Math.max(8.0D, Math.min(24.0D, extra + 4.0D));
    }

    static boolean shouldRestoreHomeLeash(boolean homePresent,
                                          boolean constructorLeashAvailable,
                                          boolean suspensionActive,
                                          Decision decision) {
        // A forced retreat keeps the leash off even while suspension is active; otherwise it is
        // restored only when a home exists, a leash is available and suspension is active.
        return homePresent
                && constructorLeashAvailable
                && suspensionActive
                && decision != Decision.FORCE_MINIMUM_RANGE_RETREAT;
    }
}
