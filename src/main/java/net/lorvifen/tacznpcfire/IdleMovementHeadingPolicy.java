package net.lorvifen.tacznpcfire;

/** Converts a movement vector into Minecraft's left-handed entity yaw. */
final class IdleMovementHeadingPolicy {
    /**
     * This is 0.005 blocks squared; smaller steps give no stable heading.
     */
    private static final double MIN_DIRECTION_DISTANCE_SQR = 2.5E-5D;

    private IdleMovementHeadingPolicy() {
    }

    /** Returns the yaw for a meaningful horizontal step, otherwise null. */
    static Float yawTo(double fromX, double fromZ, double toX, double toZ) {
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        if (!Double.isFinite(dx) || !Double.isFinite(dz)
                || (dx * dx + dz * dz) <= MIN_DIRECTION_DISTANCE_SQR) {
            return null;
        }
        // atan2(-dx, dz) makes +Z yaw 0 and +X yaw -90.
        return (float) (Math.atan2(-dx, dz) * 180.0D / Math.PI);
    }
}
