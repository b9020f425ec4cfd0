package net.lorvifen.tacznpcfire;

import java.util.function.IntPredicate;

/** Pure floor-selection rules used by idle patrol points. */
final class IdlePatrolGroundPolicy {
    private IdlePatrolGroundPolicy() {
    }

    /**
     * Returns the nearest valid feet-y in bounded vertical search order:
     * preferred, down, up, down + 1, up + 1, ...
     */
    static Integer findFeetY(int preferredFeetY, int maxDownBlocks, int maxUpBlocks,
        IntPredicate canStandAt) {
        if (canStandAt == null) {
            return null;
        }
        if (canStandAt.test(preferredFeetY)) {
            return preferredFeetY;
        }
        // Negative limits are treated as 0 and search only the preferred height. Down is tried
        // before up at each distance, so ties go to the lower floor.
        int maxDistance = Math.max(Math.max(0, maxDownBlocks), Math.max(0, maxUpBlocks));
        for (int distance = 1; distance <= maxDistance; distance++) {
            if (distance <= maxDownBlocks && canStandAt.test(preferredFeetY - distance)) {
                return preferredFeetY - distance;
            }
            if (distance <= maxUpBlocks && canStandAt.test(preferredFeetY + distance)) {
                return preferredFeetY + distance;
            }
        }
        return null;
    }
}
