package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

/**
 * Shared terrain-support math.
 * Primary wheels must support most of the vehicle; tracked vehicles or assemblies with
 * attached companions only need half of their contacts supported.
 */
final class VehicleTerrainSupportPolicy {
    private static final double MAX_TERRAIN_BODY_CLEARANCE = 1.5D;

    private VehicleTerrainSupportPolicy() {
    }

    static int requiredContacts(VehicleTraversalProfile.Kind kind, int contactCount, boolean hasCompanion) {
        double ratio = kind == VehicleTraversalProfile.Kind.TRACKED || hasCompanion ? 0.5D : 0.75D;
        // A non-positive count is treated as 1. Example: 4 contacts needs 3 on wheels, or 2 for
        // tracked or with a companion.
        return Math.max(1, (int) Math.ceil(Math.max(1, contactCount) * ratio));
    }

    /**
     * Rotates a local contact offset by yaw in the horizontal plane. Yaw 0 returns it unchanged.
     */
    static Contact rotateContact(double localX, double localZ, float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        return new Contact(
                localX * cos - localZ * sin,
                localX * sin + localZ * cos
        );
    }

    /**
     * Probe floor offset: the larger of ground clearance and the step-up height (capped at
     * the maximum terrain body clearance), plus a small margin. Ships use only the margin.
     */
    static double bodyProbeFloorOffset(VehicleTraversalProfile profile) {
        if (profile == null || profile.kind() == VehicleTraversalProfile.Kind.SHIP) return 0.05D;
        // A negative step-up counts as 0, and anything above 1.5 is capped.
        double allowedRise = Math.min(MAX_TERRAIN_BODY_CLEARANCE, Math.max(0D, profile.maxStepUp()));
        return Math.max(profile.groundClearance(), allowedRise) + 0.05D;
    }

    record Contact(double x, double z) {
    }
}
