package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;

/** Extra spread for 载具 NPC 射击 derived from an accuracy value. */
public final class SuperbVehicleAccuracyPolicy {
    public static final double DEFAULT_ACCURACY = 100.0;
    public static final double MAX_EXTRA_SPREAD_DEGREES = 12.0;

    private SuperbVehicleAccuracyPolicy() {}

    public static double clampAccuracy(double accuracy) {
        // The range comes from SuperbVehicleWeaponRule so both classes share one bound.
        return SuperbVehicleWeaponRule.clampAccuracy(accuracy);
    }

    /**
     * Accuracy 100 adds no spread to the 武器; lower values add spread linearly, up to 12 degrees
     * at zero accuracy.
     */
    public static double additionalSpreadDegrees(double accuracy) {
        // Accuracy 75 gives 25 / 100 × 12 = 3 degrees.
        double missing = DEFAULT_ACCURACY - clampAccuracy(accuracy);
        return missing / DEFAULT_ACCURACY * MAX_EXTRA_SPREAD_DEGREES;
    }
}
