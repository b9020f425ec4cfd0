/*
 * Keeps wheeled vehicles in area patrol or wander mode from climbing more than two blocks above
 * their home height. shouldReturnHome reports when they are already above that limit, and
 * elevationCeiling gives the highest whole Y that a path may reach. Other kinds and modes get no
 * limit, and a non-finite home height means no limit as well.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

final class VehicleRoamElevationPolicy {
    private static final double MAX_HOME_RISE = 2.0D;

    private VehicleRoamElevationPolicy() {
    }

    static boolean shouldReturnHome(VehicleTraversalProfile.Kind kind, SuperbVehicleAiMode mode,
                                    double currentY, double homeY) {
        return constrainedRoam(kind, mode)
                && Double.isFinite(currentY) && Double.isFinite(homeY)
                && currentY > homeY + MAX_HOME_RISE + 1.0E-6D;
    }

    static int elevationCeiling(VehicleTraversalProfile.Kind kind, SuperbVehicleAiMode mode,
                                int startY, double homeY) {
        if (!constrainedRoam(kind, mode) || !Double.isFinite(homeY)) {
            return Integer.MAX_VALUE;
        }
        // With homeY 64.0 the ceiling is floor(66.000001) = 66; the epsilon absorbs rounding just
        // below a whole number, and a startY already above the limit becomes the ceiling itself.
        return Math.max(startY, (int) Math.floor(homeY + MAX_HOME_RISE + 1.0E-6D));
    }

    private static boolean constrainedRoam(VehicleTraversalProfile.Kind kind, SuperbVehicleAiMode mode) {
        return kind == VehicleTraversalProfile.Kind.WHEELED
                && (mode == SuperbVehicleAiMode.AREA_PATROL || mode == SuperbVehicleAiMode.WANDER);
    }
}
