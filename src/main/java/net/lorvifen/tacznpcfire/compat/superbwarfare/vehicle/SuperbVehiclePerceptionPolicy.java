/*
 * Stateless visibility, confirmation and hearing checks, each computed only from its arguments.
 * The caller supplies yaw, offsets, times and configured ranges, and gets back a boolean or a
 * range.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

/** Pure perception rules shared by the sensor infrastructure. */
public final class SuperbVehiclePerceptionPolicy {
    private SuperbVehiclePerceptionPolicy() {
    }

    public static boolean visibleByAngle(float bodyYaw, double dx, double dz, double distanceSq,
                                         double angleDegrees, boolean closeOverride, double closeRadius) {
        // The close override compares the separately passed distanceSq, not dx/dz, so vertical
        // distance can count when the caller includes it.
        if (closeOverride && distanceSq <= closeRadius * closeRadius) return true;
        if (angleDegrees >= 359.999D) return true;
        double lenSq = dx * dx + dz * dz;
        // A target straight above or below has no horizontal direction and is treated as visible.
        if (lenSq <= 1.0E-9D) return true;
        double yaw = Math.toRadians(bodyYaw);
        // Yaw 0 faces +Z; the offset is normalised so the dot product is the cosine of the angle
        // to the target.
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double inv = 1.0D / Math.sqrt(lenSq);
        double dot = forwardX * dx * inv + forwardZ * dz * inv;
        // The field of view is clamped to 10..360 and halved: with 90 degrees the limit is cos 45
        // ≈ 0.707, so yaw 0 and offset (1, 1) sits exactly on the edge.
        double cosine = Math.cos(Math.toRadians(Math.max(10.0D, Math.min(360.0D, angleDegrees)) * 0.5D));
        return dot >= cosine;
    }

    public static boolean confirmed(long firstGameTime, long gameTime, int requiredTicks, boolean allowImmediateFallback) {
        // A clock running backwards counts as zero elapsed, and negative required ticks act as
        // zero: first 100, now 105, required 5 is confirmed.
        return allowImmediateFallback || Math.max(0L, gameTime - firstGameTime) >= Math.max(0, requiredTicks);
    }

    public static double hearingRange(int noise, int shortNoise, int normalNoise, int longNoise,
                                      double shortRange, double normalRange, double longRange, double staticRange) {
        // Noise levels are matched in short, normal, long order, so if two level codes are equal
        // the earlier range wins; unmatched levels use staticRange, and every range is floored at
        // zero.
        if (noise == shortNoise) return Math.max(0.0D, shortRange);
        if (noise == normalNoise) return Math.max(0.0D, normalRange);
        if (noise == longNoise) return Math.max(0.0D, longRange);
        return Math.max(0.0D, staticRange);
    }
}
