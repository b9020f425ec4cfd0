/*
 * Builds and caches a vehicle's body bounds in the vehicle's own local frame. forVehicle reads the
 * vehicle's fixed oriented boxes, merges them into one axis-aligned envelope widened to a minimum
 * footprint, and stores the result per vehicle in a weak, synchronized cache. Without a vehicle or
 * usable boxes, it falls back to a box centred on the origin. Every bound and extent must stay
 * within magnitude 32, because the finite check also enforces that limit.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Finite AABB in vehicle-local coordinates, padded to at least the fallback
 * footprint.
 */
public record VehicleBodyEnvelope(
        double minX, double maxX,
        double minY, double maxY,
        double minZ, double maxZ,
        boolean nativeObb
) {
    /**
     * Values beyond this magnitude count as not finite, so the constructor rejects them and boxes
     * using them are skipped.
     */
    private static final double MAX_ABSOLUTE_EXTENT = 32.0D;
    /**
     * Weak keys let an entry go once its vehicle is no longer referenced; the first envelope
     * computed for a vehicle is reused on later calls.
     */
    private static final Map<VehicleEntity, VehicleBodyEnvelope> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    public record LocalBox(double centerX, double centerY, double centerZ,
                           double halfX, double halfY, double halfZ) {
        /**
         * Centres must lie within ±32, and each half-extent must be above 0.0001 and at most 32.
         */
        boolean valid() {
            return finite(centerX) && finite(centerY) && finite(centerZ)
                    && positiveExtent(halfX) && positiveExtent(halfY) && positiveExtent(halfZ);
        }
    }

    public VehicleBodyEnvelope {
        // Each axis needs finite bounds with min strictly below max, so a zero-thickness or
        // inverted envelope throws.
        if (!finite(minX) || !finite(maxX) || minX >= maxX
                || !finite(minY) || !finite(maxY) || minY >= maxY
                || !finite(minZ) || !finite(maxZ) || minZ >= maxZ) {
            throw new IllegalArgumentException("invalid vehicle body envelope");
        }
    }

    public double width() { return maxX - minX; }
    public double length() { return maxZ - minZ; }
    public double centerX() { return (minX + maxX) * 0.5D; }
    public double centerZ() { return (minZ + maxZ) * 0.5D; }

    static VehicleBodyEnvelope forVehicle(VehicleEntity vehicle, VehicleTraversalProfile traversal) {
        // Width defaults to 1.8, and length to the width, when no traversal profile is given;
        // height is read from vehicle.m_20206_(), or is 1.8 without a vehicle.
        double width = traversal == null ? 1.8D : traversal.width();
        double length = traversal == null ? width : traversal.length();
        double height = vehicle == null ? 1.8D : vehicle.m_20206_();
        if (vehicle == null) return fallback(width, length, height);
        VehicleBodyEnvelope cached = CACHE.get(vehicle);
        if (cached != null) return cached;
        VehicleBodyEnvelope computed = fromVehicleObb(vehicle, width, length, height);
        CACHE.put(vehicle, computed);
        return computed;
    }

    /**
     * Centred on the origin in X and Z with the floor at 0: width 3, length 5 and height 2 give X
     * ±1.5, Z ±2.5 and Y 0..2. Sizes that are non-positive or over 32 fall back to 1.8, and length
     * falls back to the width.
     */
    public static VehicleBodyEnvelope fallback(double width, double length, double height) {
        double halfWidth = positive(width, 1.8D) * 0.5D;
        double halfLength = positive(length, positive(width, 1.8D)) * 0.5D;
        double top = positive(height, 1.8D);
        return new VehicleBodyEnvelope(-halfWidth, halfWidth, 0.0D, top, -halfLength, halfLength, false);
    }

    public static VehicleBodyEnvelope fromLocalBoxes(
            List<LocalBox> boxes,
            double fallbackWidth,
            double fallbackLength,
            double fallbackHeight
    ) {
        if (boxes == null || boxes.isEmpty()) return fallback(fallbackWidth, fallbackLength, fallbackHeight);

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        boolean found = false;
        // Takes the union of all valid boxes; null or invalid boxes are ignored, and if none
        // remain the fallback box is used with nativeObb false.
        for (LocalBox box : boxes) {
            if (box == null || !box.valid()) continue;
            minX = Math.min(minX, box.centerX() - box.halfX());
            maxX = Math.max(maxX, box.centerX() + box.halfX());
            minY = Math.min(minY, box.centerY() - box.halfY());
            maxY = Math.max(maxY, box.centerY() + box.halfY());
            minZ = Math.min(minZ, box.centerZ() - box.halfZ());
            maxZ = Math.max(maxZ, box.centerZ() + box.halfZ());
            found = true;
        }
        if (!found) return fallback(fallbackWidth, fallbackLength, fallbackHeight);

        // Pads the union so the fallback half-width is always covered on both sides in X and Z.
        // Example: one box centred at (0, 1, 2) with halves (1, 0.5, 3), fallback width 2.4 and
        // height 1.5 gives X -1.2..1.2, Y 0..1.5 and Z -1.2..5.
        double fallbackHalfWidth = positive(fallbackWidth, 1.8D) * 0.5D;
        minX = Math.min(minX, -fallbackHalfWidth);
        maxX = Math.max(maxX, fallbackHalfWidth);
        minZ = Math.min(minZ, -fallbackHalfWidth);
        maxZ = Math.max(maxZ, fallbackHalfWidth);

        // Keep the floor at or below the vehicle origin and the top at least at the fallback height.
        minY = Math.min(minY, 0.0D);
        maxY = Math.max(maxY, positive(fallbackHeight, 1.8D));
        return new VehicleBodyEnvelope(minX, maxX, minY, maxY, minZ, maxZ, true);
    }

    private static VehicleBodyEnvelope fromVehicleObb(
            VehicleEntity vehicle,
            double fallbackWidth,
            double fallbackLength,
            double fallbackHeight
    ) {
        List<LocalBox> boxes = new ArrayList<>();
        // A failure while reading boxes stops collection but keeps the boxes already gathered.
        try {
            List<OBBInfo> infos = vehicle.getObb();
            if (infos != null) {
                for (OBBInfo info : infos) {
                    if (!isVehicleFixed(info)) continue;
                    Vec3 size = info.getSize();
                    Vec3 position = info.getPosition();
                    if (size == null || position == null) continue;
                    boxes.add(new LocalBox(
                            position.x,
                            position.y,
                            position.z,
                            size.x,
                            size.y,
                            size.z
                    ));
                }
            }
        } catch (Throwable ignored) {
        }
        return fromLocalBoxes(boxes, fallbackWidth, fallbackLength, fallbackHeight);
    }

    private static boolean isVehicleFixed(OBBInfo info) {
        // Turret boxes, and boxes whose transform or rotation names anything but the vehicle, are
        // left out, so only boxes fixed to the vehicle frame shape the envelope.
        if (info == null || info.getPart() == OBB.Part.TURRET) return false;
        return fixedTransform(info.getTransform()) && fixedTransform(info.getRotation());
    }

    private static boolean fixedTransform(String transform) {
        // Null, blank, or "Vehicle" in any letter case counts as fixed.
        return transform == null || transform.isBlank() || "Vehicle".equalsIgnoreCase(transform);
    }

    private static double positive(double value, double fallback) {
        return positiveExtent(value) ? value : fallback;
    }

    private static boolean positiveExtent(double value) {
        return finite(value) && value > 1.0E-4D;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value) && Math.abs(value) <= MAX_ABSOLUTE_EXTENT;
    }
}
