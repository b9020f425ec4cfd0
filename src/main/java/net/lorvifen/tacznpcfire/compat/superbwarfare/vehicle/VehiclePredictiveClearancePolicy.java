/*
 * Pure checks used when testing clearance ahead: one asks whether a grid step repeats the path's
 * heading, the other whether a candidate index lies in the forward arc.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

final class VehiclePredictiveClearancePolicy {
    private VehiclePredictiveClearancePolicy() {
    }

    static boolean keepsPathHeading(int stepDx, int stepDz, int pathHeadX, int pathHeadZ) {
        return (stepDx != 0 || stepDz != 0) && stepDx == pathHeadX && stepDz == pathHeadZ;
    }

    static boolean acceptsForwardArc(int candidateIndex, int minForwardSteps, int interval) {
        int minimum = Math.max(1, minForwardSteps);
        int seamInterval = Math.max(minimum + 1, interval);
        // With minForwardSteps 2 and interval 5, indices 2 to 4 pass, 5 and 10 fail as seams, and
        // 6 to 9 pass.
        return candidateIndex >= seamInterval ? candidateIndex % seamInterval > 0 : candidateIndex >= minimum;
    }
}
