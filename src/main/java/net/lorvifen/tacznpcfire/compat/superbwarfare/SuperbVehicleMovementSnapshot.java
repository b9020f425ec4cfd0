/*
 * Holds one vehicle's movement settings in a record whose canonical constructor cleans its inputs
 * before storing them. The combat mode is re-parsed into an enum constant name, the home dimension
 * is trimmed and cut to 128 characters, and NaN or infinite coordinates become 0. The yaw is
 * wrapped, and the route drops null waypoints, keeps at most 64 and is stored as an unmodifiable
 * copy. The shorter constructor and empty() both delegate to that constructor, so every instance
 * keeps the same limits.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleCombatMovementMode;

/**
 * Immutable movement settings for one vehicle: combat mode, home position, vehicle pose and route.
 */
public record SuperbVehicleMovementSnapshot(
        String combatMode, String homeDimension, boolean homeDefined, double homeX,
        double homeY, double homeZ, double vehicleX, double vehicleY, double vehicleZ,
        double vehicleYaw, boolean applyVehicleYaw, boolean useCurrentVehicleAsHome, List<SuperbVehicleWaypoint> routePoints) {
    /**
     * Cap on stored waypoints. cleanPoints stops copying once this many non-null points are
     * collected, so the later points of a longer route are dropped.
     */
    private static final int MAX_ROUTE_POINTS = 64;

    /**
     * Reassigns each parameter to its cleaned value before any field is set, so no field holds a
     * raw value. homeDefined, applyVehicleYaw and useCurrentVehicleAsHome are stored as given.
     */
    public SuperbVehicleMovementSnapshot(
            String combatMode,
            String homeDimension,
            boolean homeDefined,
            double homeX,
            double homeY,
            double homeZ,
            double vehicleX,
            double vehicleY,
            double vehicleZ,
            double vehicleYaw,
            boolean applyVehicleYaw,
            boolean useCurrentVehicleAsHome,
            List<SuperbVehicleWaypoint> routePoints) {
        // Re-parses the text and stores the constant's name(), so the field holds the exact
        // spelling of an enum constant whatever case or spacing came in.
        combatMode = SuperbVehicleCombatMovementMode.parse(combatMode).name();
        homeDimension = clean(homeDimension, 128);
        // Home coordinates are only made finite, not range-limited; NaN or infinity becomes 0.
        homeX = finite(homeX);
        homeY = finite(homeY);
        homeZ = finite(homeZ);
        vehicleX = finite(vehicleX);
        vehicleY = finite(vehicleY);
        vehicleZ = finite(vehicleZ);
        // The yaw is wrapped even when applyVehicleYaw is false, e.g. 540 is stored as 180.
        vehicleYaw = normalizeYaw(vehicleYaw);
        routePoints = cleanPoints(routePoints);
        this.combatMode = combatMode;
        this.homeDimension = homeDimension;
        this.homeDefined = homeDefined;
        this.homeX = homeX;
        this.homeY = homeY;
        this.homeZ = homeZ;
        this.vehicleX = vehicleX;
        this.vehicleY = vehicleY;
        this.vehicleZ = vehicleZ;
        this.vehicleYaw = vehicleYaw;
        this.applyVehicleYaw = applyVehicleYaw;
        this.useCurrentVehicleAsHome = useCurrentVehicleAsHome;
        this.routePoints = routePoints;
    }

    /**
     * Constructor without a vehicle yaw; the yaw is left at 0 and not applied.
     */
    public SuperbVehicleMovementSnapshot(
            String combatMode,
            String homeDimension,
            boolean homeDefined,
            double homeX,
            double homeY,
            double homeZ,
            double vehicleX,
            double vehicleY,
            double vehicleZ,
            boolean useCurrentVehicleAsHome,
            List<SuperbVehicleWaypoint> routePoints) {
        this(combatMode, homeDimension, homeDefined, homeX, homeY, homeZ,
                vehicleX, vehicleY, vehicleZ, 0.0, false, useCurrentVehicleAsHome, routePoints);
    }

    public static SuperbVehicleMovementSnapshot empty() {
        // Goes through the full constructor with mode ADVANCE, a blank dimension, homeDefined
        // false and no route, so it is cleaned like any other snapshot.
        return new SuperbVehicleMovementSnapshot("ADVANCE",
                "", false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, false, false, List.of());
    }

    private static List<SuperbVehicleWaypoint> cleanPoints(List<SuperbVehicleWaypoint> points) {
        // Null or empty input yields an immutable empty list without building a copy.
        if (points == null || points.isEmpty()) {
            return List.of();
        }
        List<SuperbVehicleWaypoint> cleaned = new ArrayList<>();
        for (SuperbVehicleWaypoint point : points) {
            // Null entries are skipped and do not count toward the cap.
            if (point == null) {
                continue;
            }
            cleaned.add(point);
            // Checked after each add, so the result holds exactly MAX_ROUTE_POINTS entries when
            // enough non-null points exist.
            if (cleaned.size() >= MAX_ROUTE_POINTS) {
                break;
            }
        }
        // List.copyOf returns an unmodifiable list, so later changes to the caller's list do not
        // reach the stored route.
        return List.copyOf(cleaned);
    }

    /**
     * Null becomes empty, and trimming happens before the length check, so the limit applies to
     * the trimmed text.
     */
    private static String clean(String value, int limit) {
        String cleaned = value == null ? "" : value.trim();
        return cleaned.length() <= limit ? cleaned : cleaned.substring(0, limit);
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /** Wraps a yaw into the (-180, 180] range. */
    public static double normalizeYaw(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        // Java's % keeps the sign of the dividend. For example, 370 gives 10 unchanged, while -190
        // stays -190 here and the branch below lifts it to 170.
        double normalized = value % 360.0;
        if (normalized > 180.0) {
            normalized -= 360.0;
        } else if (normalized <= -180.0) {
            // -180 becomes 180, which keeps the result inside (-180, 180].
            normalized += 360.0;
        }
        // -0.0 == 0.0 holds in Java, so any zero, including the negative zero from -360 % 360, is
        // returned as positive 0.0.
        return normalized == -0.0 ? 0.0 : normalized;
    }
}
