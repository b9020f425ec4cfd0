/*
 * Decides how far a PointBlank hitscan trace reaches. The weapon's own range is clamped to 1..256,
 * and a non-finite range becomes 256. For a shot at a known target, the range shrinks to the
 * target distance plus a margin: the larger of 4 or the target extent plus 1, never below 1.
 * Example: a native range of 300 and a target 20 away with extent 1.8 give min(256, 20 + 4) = 24.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.minecraft.class_1297;
import net.minecraft.class_243;

final class PointBlankHitscanRangePolicy {
    /**
     * Operational ceiling for PointBlank's physical hitscan.
     */
    static final double MAX_OPERATIONAL_DISTANCE = 256.0D;

    private static final double DIRECT_TARGET_MARGIN = 4.0D;

    private PointBlankHitscanRangePolicy() {
    }

    static double effectiveDistance(double nativeMaxDistance,
                                    boolean directTarget,
                                    double targetDistance,
                                    double targetExtent) {
        double nativeDistance = Double.isFinite(nativeMaxDistance)
                ? Math.max(1.0D, nativeMaxDistance)
                : MAX_OPERATIONAL_DISTANCE;
        double operationalDistance = Math.min(nativeDistance, MAX_OPERATIONAL_DISTANCE);

        if (!directTarget || !Double.isFinite(targetDistance) || targetDistance < 0.0D) {
            return operationalDistance;
        }

        double extent = Double.isFinite(targetExtent) ? Math.max(0.0D, targetExtent) : 0.0D;
        double margin = Math.max(DIRECT_TARGET_MARGIN, extent + 1.0D);
        return Math.max(1.0D, Math.min(operationalDistance, targetDistance + margin));
    }

    /**
     * Straight-line distance from origin to the point read from the target; it is NaN when either
     * argument is null, and effectiveDistance treats NaN as having no direct target.
     */
    static double distanceToTarget(class_243 origin, class_1297 target) {
        if (origin == null || target == null) {
            return Double.NaN;
        }
        double dx = target.method_23317() - VanillaRuntimeAccess.x(origin);
        double dy = target.method_23320() - VanillaRuntimeAccess.y(origin);
        double dz = target.method_23321() - VanillaRuntimeAccess.z(origin);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The larger of the two dimensions read from the target, or 0 for null.
     */
    static double targetExtent(class_1297 target) {
        if (target == null) {
            return 0.0D;
        }
        return Math.max(target.method_17681(), target.method_17682());
    }
}
