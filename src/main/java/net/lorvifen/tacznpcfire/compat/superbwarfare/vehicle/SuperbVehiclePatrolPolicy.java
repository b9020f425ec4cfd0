/*
 * Pure rules deciding a vehicle's patrol mode from saved settings and route length. configuredMode
 * normalises a saved mode on load, and modeAfterPatrolPointAdded picks the mode after an edit.
 * routeReady and awaitingRoute treat a single point as an incomplete route while zero points
 * counts as ready.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

/** Save migration and patrol-mode transitions that must not need a live Superb vehicle. */
public final class SuperbVehiclePatrolPolicy {
    public static final String ROUTE_INCOMPLETE_REASON = "PATROL_REQUIRES_TWO_POINTS";
    static final int MIN_ROUTE_POINTS = 2;

    private SuperbVehiclePatrolPolicy() {
    }

    public static SuperbVehicleAiMode configuredMode(boolean aiEnabled, SuperbVehicleAiMode savedMode) {
        if (!aiEnabled) {
            return SuperbVehicleAiMode.OFF;
        }
        // An enabled AI never loads as OFF: a missing or OFF saved mode becomes AREA_PATROL.
        if (savedMode == null || savedMode == SuperbVehicleAiMode.OFF) {
            return SuperbVehicleAiMode.AREA_PATROL;
        }
        // The saved name goes through migrateLegacy, and any result that is not persistent is
        // replaced by AREA_PATROL.
        SuperbVehicleAiMode canonical = SuperbVehicleAiMode.migrateLegacy(savedMode.name());
        return canonical.persistent() ? canonical : SuperbVehicleAiMode.AREA_PATROL;
    }

    public static SuperbVehicleAiMode modeAfterPatrolPointAdded(boolean routeComplete) {
        return routeComplete ? SuperbVehicleAiMode.ROUTE_PATROL : SuperbVehicleAiMode.OFF;
    }

    public static boolean routeReady(int pointCount) {
        // Zero points counts as ready and so does two or more; only a single point is rejected.
        return pointCount == 0 || pointCount >= MIN_ROUTE_POINTS;
    }

    /** A one-point route is suspended until a second point is added. */
    public static boolean awaitingRoute(SuperbVehicleAiMode mode, int pointCount) {
        return mode == SuperbVehicleAiMode.ROUTE_PATROL && !routeReady(pointCount);
    }
}
