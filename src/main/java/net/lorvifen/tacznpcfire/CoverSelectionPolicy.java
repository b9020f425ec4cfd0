/*
 * Derives how cover is searched for and judged from a trigger decision. modeFor picks hide-only or
 * peek-capable, searchLimits sizes the search, and classifyGeometry with acceptsGeometry filters
 * spots by blocked rays. A null decision gives hide-only mode and normal limits.
 */
package net.lorvifen.tacznpcfire;

/**
 * Search limits, cover mode and geometry classification for cover selection.
 */
final class CoverSelectionPolicy {

    enum Mode {
        HIDE_ONLY,
        PEEK_CAPABLE
    }

    /**
     * Three counts that bound one cover search; callers get either the normal or the emergency
     * set.
     */
    record SearchLimits(int geometryCandidates, int qualifiedCandidates, int pathProbes) {
    }

    private static final int NORMAL_GEOMETRY_CANDIDATES = 24;
    private static final int NORMAL_QUALIFIED_CANDIDATES = 8;
    private static final int NORMAL_PATH_PROBES = 3;
    private static final int EMERGENCY_GEOMETRY_CANDIDATES = 40;
    private static final int EMERGENCY_QUALIFIED_CANDIDATES = 16;
    private static final int EMERGENCY_PATH_PROBES = 5;

    private CoverSelectionPolicy() {
    }

    static Mode modeFor(CoverTriggerPolicy.Decision decision,
                        boolean weaponSupportsPeek,
                        int configuredMaxPeekCycles) {
        // Any one of these conditions forces hiding, so peeking needs a non-null, non-hide-only
        // decision, a peek-capable weapon and at least one configured peek cycle.
        if (decision == null
                || decision.hideOnly()
                || !weaponSupportsPeek
                || configuredMaxPeekCycles <= 0) {
            return Mode.HIDE_ONLY;
        }
        return Mode.PEEK_CAPABLE;
    }

    static SearchLimits searchLimits(CoverTriggerPolicy.Decision decision) {
        // Emergency decisions (damage, low health, repeated damage, grenade or suppression bits)
        // widen every limit to 40/16/5 instead of 24/8/3.
        if (decision != null && decision.emergency()) {
            return new SearchLimits(
                    EMERGENCY_GEOMETRY_CANDIDATES,
                    EMERGENCY_QUALIFIED_CANDIDATES,
                    EMERGENCY_PATH_PROBES
            );
        }
        return new SearchLimits(
                NORMAL_GEOMETRY_CANDIDATES,
                NORMAL_QUALIFIED_CANDIDATES,
                NORMAL_PATH_PROBES
        );
    }

    /**
     * Returns geometry only when both chest and head are blocked and at
     * least the required number of rays (never fewer than two) are covered.
     */
    static Geometry classifyGeometry(boolean chestBlocked,
                                     boolean headBlocked,
                                     int coveredRays,
                                     int requiredCoverRays) {
        final int required = Math.max(2, requiredCoverRays);
        if (!chestBlocked || !headBlocked || coveredRays < required) {
            return null;
        }
        // Example: 3 covered rays give a ratio of 0.5, and 6 or more cap at 1.0.
        return new Geometry(Math.min(1.0D, coveredRays / 6.0D));
    }

    static boolean acceptsGeometry(Mode mode, Geometry geometry) {
        // Any classified geometry is accepted, whatever the mode.
        return geometry != null;
    }

    record Geometry(double coverRatio) {
    }
}
