/*
 * Rules for getting a vehicle out of water. Any water tile blocks a ground route for every kind
 * except ships, the escape probe is bounded by depth and step count, and escapeScore ranks each
 * candidate by how much it reduces water tiles and water depth.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

final class VehicleWaterAvoidancePolicy {
    /**
     * Negative infinity ranks below every finite score, so a rejected candidate never beats an
     * improving one.
     */
    static final double NO_ESCAPE_SCORE = Double.NEGATIVE_INFINITY;
    static final int ESCAPE_RESCAN_TICKS = 6;

    private VehicleWaterAvoidancePolicy() {
    }

    static boolean blocksGroundRoute(VehicleTraversalProfile.Kind kind, int waterTiles) {
        return kind != VehicleTraversalProfile.Kind.SHIP && Math.max(0, waterTiles) > 0;
    }

    static boolean canContinueEscapeProbe(int maxDepth, int depth, int maxSteps, int stepIndex, boolean active) {
        return active && maxDepth > 0 && depth >= 0 && depth <= maxDepth
                && stepIndex >= 0 && stepIndex <= Math.max(0, maxSteps);
    }

    static double escapeScore(int originWaterTiles, int candidateWaterTiles,
                              int originMaxWaterDepth, int candidateMaxWaterDepth,
                              int contiguousSteps, boolean matchesCurrentHeading,
                              boolean underSteerableCap, boolean deterministicCandidate) {
        int originWater = Math.max(0, originWaterTiles);
        int candidateWater = Math.max(0, candidateWaterTiles);
        int originDepth = Math.max(0, originMaxWaterDepth);
        int candidateDepth = Math.max(0, candidateMaxWaterDepth);
        // A candidate is rejected when the origin has no water, when there are no contiguous
        // steps, or when it improves neither the tile count nor the depth; improving either one
        // alone is enough to pass.
        if (originWater <= 0 || contiguousSteps <= 0 || candidateWater >= originWater && candidateDepth >= originDepth) {
            return NO_ESCAPE_SCORE;
        }
        // An origin with 4 tiles at depth 2 and a candidate with 0 tiles at depth 0 over 3 steps
        // scores 400 + 120 + 6 + 1000 + 200 = 1726, before up to 3.25 of tie-breakers.
        double score = (originWater - candidateWater) * 100.0D
                + (originDepth - candidateDepth) * 60.0D
                + contiguousSteps * 2.0D;
        if (candidateWater == 0) {
            score += 1_000.0D;
        }
        if (originDepth > 0 && candidateDepth == 0) {
            score += 200.0D;
        }
        // Small tie-breakers only.
        if (deterministicCandidate) {
            score += 2.0D;
        }
        if (matchesCurrentHeading) {
            score += 1.0D;
        }
        if (underSteerableCap) {
            score += 0.25D;
        }
        return score;
    }
}
