/*
 * Keeps a weapon's range as a clamped pair, with the minimum in 0–8192 and the maximum between the
 * minimum and 8192. contains tests a distance against both ends inclusively.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

/** Finite, ordered minimum/maximum range of one weapon. */
public record SuperbVehicleWeaponRangeProfile(double minimumRange, double maximumRange) {
    /** Upper bound for both range ends. */
    public static final double MAX_SUPPORTED_RANGE = 8192.0;

    public SuperbVehicleWeaponRangeProfile {
        minimumRange = finite(minimumRange, 0.0, MAX_SUPPORTED_RANGE, 0.0);
        // A non-finite maximum falls back to 256, or to the minimum if that is larger. A maximum
        // below the minimum is raised to it.
        maximumRange = finite(maximumRange, minimumRange, MAX_SUPPORTED_RANGE, Math.max(256.0, minimumRange));
    }

    public boolean contains(double distance) {
        // A NaN or infinite distance becomes positive infinity, so it is never in range.
        double safeDistance = Double.isFinite(distance) ? Math.max(0.0, distance) : Double.POSITIVE_INFINITY;
        return safeDistance >= minimumRange && safeDistance <= maximumRange;
    }

    private static double finite(double value, double minimum, double maximum, double fallback) {
        double source = Double.isFinite(value) ? value : fallback;
        return Math.max(minimum, Math.min(maximum, source));
    }
}
