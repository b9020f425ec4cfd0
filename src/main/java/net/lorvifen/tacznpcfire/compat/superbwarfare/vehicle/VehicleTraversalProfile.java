/*
 * Holds the movement limits that a vehicle pathfinder checks against, and answers whether a height
 * change can be driven. from reads a vehicle entity's engine type, width, terrain contact points
 * and step height, and then hands the measured spans to fromMeasurements. That method starts from
 * forKind's per-kind defaults and widens the wheelbase, turn radius and step heights. Every route
 * ends in the canonical constructor, which clamps each value into a fixed range, and
 * acceptsHeightChange combines the step limits with a slope limit.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Capability envelope for vehicle pathing. All values are world-unit limits.
 */
public record VehicleTraversalProfile(
        Kind kind,
        double width,
        double length,
        double wheelbase,
        double groundClearance,
        double maxStepUp,
        double maxStepDown,
        double maxSlopeDegrees,
        double turnRadius
) {
    public enum Kind { WHEELED, TRACKED, SHIP }

    /**
     * Non-finite inputs first fall back to a default and are then clamped, and a null kind becomes
     * WHEELED, so every instance holds finite, in-range values.
     */
    public VehicleTraversalProfile(Kind kind, double width, double length, double wheelbase,
                                   double groundClearance, double maxStepUp, double maxStepDown,
                                   double maxSlopeDegrees, double turnRadius) {
        Kind resolvedKind = kind == null ? Kind.WHEELED : kind;
        double resolvedWidth = finite(width, 0.6D, 12.0D, 1.8D);
        // The length default is the resolved width, and the wheelbase is capped at the resolved
        // length, so these lines must run in this order; with width, length and wheelbase all NaN
        // this gives 1.8, 1.8 and 1.296.
        double resolvedLength = finite(length, 0.6D, 16.0D, resolvedWidth);
        double resolvedWheelbase = finite(wheelbase, 0.4D, resolvedLength, resolvedLength * 0.72D);
        double resolvedClearance = finite(groundClearance, 0.1D, 2.0D, 0.45D);
        double resolvedStepUp = finite(maxStepUp, 0D, 3.0D, 1.0D);
        double resolvedStepDown = finite(maxStepDown, 0D, 4.0D, 1.0D);
        double resolvedSlope = finite(maxSlopeDegrees, 1.0D, 80.0D, 32.0D);
        double resolvedTurnRadius = finite(turnRadius, 0D, 16.0D, 2.0D);
        this.kind = resolvedKind;
        this.width = resolvedWidth;
        this.length = resolvedLength;
        this.wheelbase = resolvedWheelbase;
        this.groundClearance = resolvedClearance;
        this.maxStepUp = resolvedStepUp;
        this.maxStepDown = resolvedStepDown;
        this.maxSlopeDegrees = resolvedSlope;
        this.turnRadius = resolvedTurnRadius;
    }

    public static VehicleTraversalProfile from(VehicleEntity vehicle) {
        // The engine info type decides the kind; a null vehicle or any other engine type gives
        // WHEELED.
        Kind kind = vehicle != null && vehicle.getEngineInfo() instanceof EngineInfo.Track
                ? Kind.TRACKED
                : vehicle != null && vehicle.getEngineInfo() instanceof EngineInfo.Ship
                ? Kind.SHIP
                : Kind.WHEELED;
        // The native width is floored at 0.6, or is 1.8 when there is no vehicle; the bounding
        // width adds 45% for tracked vehicles and 25% otherwise, so a native width of 2.0 becomes
        // 2.9 for a tracked vehicle.
        double nativeWidth = vehicle == null ? 1.8D : Math.max(0.6D, vehicle.m_20205_());
        double width = Math.max(nativeWidth,
                nativeWidth * (kind == Kind.TRACKED ? 1.45D : 1.25D));
        double spanWidth = 0D;
        double spanLength = 0D;
        // Ships skip terrain sampling and keep zero spans; for the other kinds, the X and Z
        // extents of the contact points become the width and length spans.
        if (vehicle != null && kind != Kind.SHIP) {
            try {
                List<Vec3> terrain = vehicle.computed().getTerrainCompat();
                if (terrain != null && terrain.size() >= 2) {
                    double minX = Double.POSITIVE_INFINITY;
                    double maxX = Double.NEGATIVE_INFINITY;
                    double minZ = Double.POSITIVE_INFINITY;
                    double maxZ = Double.NEGATIVE_INFINITY;
                    for (Vec3 point : terrain) {
                        if (point == null) {
                            continue;
                        }
                        minX = Math.min(minX, SuperbVehicleRuntimeAccess.x(point));
                        maxX = Math.max(maxX, SuperbVehicleRuntimeAccess.x(point));
                        minZ = Math.min(minZ, SuperbVehicleRuntimeAccess.z(point));
                        maxZ = Math.max(maxZ, SuperbVehicleRuntimeAccess.z(point));
                    }
                    // If every point was null, the bounds stay infinite and the span stays 0.
                    if (Double.isFinite(minX) && Double.isFinite(maxX)) {
                        spanWidth = Math.max(0D, maxX - minX);
                    }
                    if (Double.isFinite(minZ) && Double.isFinite(maxZ)) {
                        spanLength = Math.max(0D, maxZ - minZ);
                    }
                }
            } catch (Throwable ignored) {
                // Best-effort: keep the defaults if terrain data is unavailable.
            }
        }
        // With no vehicle the step height is 0, so fromMeasurements falls back to the kind
        // default.
        return fromMeasurements(kind, nativeWidth, width, spanWidth, spanLength,
                vehicle == null ? 0D : vehicle.getStepHeight());
    }

    static VehicleTraversalProfile fromMeasurements(Kind kind, double nativeWidth, double boundingWidth,
                                                    double terrainWidth, double terrainLength, double layerStepUp) {
        // The width is the terrain span plus 0.25, never below the native width; the length adds
        // half the width (at least 0.5) at each end. For native 2.0, bounding 2.5 and terrain 1.6
        // by 3.0, this gives width 2.0 and length max(2.5, 3.0 + 2.0) = 5.0.
        double measuredWidth = Math.max(nativeWidth, terrainWidth + 0.25D);
        double measuredLength = Math.max(boundingWidth, terrainLength + Math.max(0.5D, measuredWidth * 0.5D) * 2.0D);
        VehicleTraversalProfile base = forKind(kind, measuredWidth, measuredLength);
        // Continuing the example for a wheeled vehicle, the base wheelbase is 5.0 * 0.68 = 3.4,
        // which beats the 3.0 span, and the turn radius becomes max(2.75, 3.4 * 0.85) = 2.89.
        double wheelbase = kind == Kind.WHEELED && terrainLength > 0D
                ? Math.max(base.wheelbase(), terrainLength)
                : base.wheelbase();
        double turnRadius = kind == Kind.WHEELED
                ? Math.max(base.turnRadius(), wheelbase * 0.85D)
                : base.turnRadius();
        // Ships, and step heights that are not positive or not finite, keep the kind default; any
        // other value is used as given, and the constructor then caps it at 3.0.
        double stepUp = kind == Kind.SHIP || !Double.isFinite(layerStepUp) || layerStepUp <= 0D
                ? base.maxStepUp()
                : layerStepUp;
        // The step down is raised to at least the step up, so a vehicle can always descend any
        // height it can climb.
        return new VehicleTraversalProfile(base.kind(), base.width(), base.length(), wheelbase,
                base.groundClearance(), stepUp, Math.max(base.maxStepDown(), stepUp),
                base.maxSlopeDegrees(), turnRadius);
    }

    /**
     * These are per-kind defaults that still pass through the constructor clamps, so for example a
     * wheeled turn radius of length * 0.55 never exceeds 16.
     */
    public static VehicleTraversalProfile forKind(Kind kind, double width, double length) {
        Kind resolvedKind = kind == null ? Kind.WHEELED : kind;
        return switch (resolvedKind) {
            case TRACKED -> new VehicleTraversalProfile(resolvedKind, width, length,
                    length * 0.72D, 0.55D, 1.5D, 1.75D, 42.0D, 0.8D);
            case SHIP -> new VehicleTraversalProfile(resolvedKind, width, length,
                    length * 0.75D, 0.2D, 0.5D, 0.75D, 18.0D, length * 0.75D);
            case WHEELED -> new VehicleTraversalProfile(resolvedKind, width, length,
                    length * 0.68D, 0.45D, 1.1D, 1.25D, 34.0D, length * 0.55D);
        };
    }

    public boolean acceptsHeightChange(double heightChange, double horizontalDistance) {
        if (!acceptsStepHeight(heightChange)) {
            return false;
        }
        // The run is floored at 0.1, so a 0.05 rise with no horizontal distance measures about
        // 26.6 degrees instead of 90.
        double run = Math.max(0.1D, horizontalDistance);
        return Math.toDegrees(Math.atan2(Math.abs(heightChange), run)) <= maxSlopeDegrees + 1.0E-6D;
    }

    /**
     * A positive change is a climb and a negative one is a drop, and each is checked against its
     * own limit; with maxStepDown 1.25, -1.2 passes and -1.3 fails.
     */
    public boolean acceptsStepHeight(double heightChange) {
        return heightChange <= maxStepUp + 1.0E-6D
                && -heightChange <= maxStepDown + 1.0E-6D;
    }

    /**
     * For example, finite(NaN, 0, 3, 1) gives 1 and finite(5, 0, 3, 1) gives 3.
     */
    private static double finite(double value, double min, double max, double fallback) {
        double safe = Double.isFinite(value) ? value : fallback;
        return Math.max(min, Math.min(max, safe));
    }
}
