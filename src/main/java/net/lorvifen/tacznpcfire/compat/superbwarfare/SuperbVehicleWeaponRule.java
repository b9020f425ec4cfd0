/*
 * Describes how one weapon key is used: preference weight, accuracy, crew requirement, whether
 * movement pauses before firing, and a fire wait in ticks. The canonical constructor clamps every
 * numeric field and turns a null crew requirement into ALWAYS. The shorter constructors and the
 * unconditional and fromLegacy factories all pass through it. The clamp helpers are public, and
 * SuperbVehicleWeaponOption reuses clampFireWaitTicks.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.Locale;

/**
 * Policy for one vehicle weapon key. A preference weight of 0 disables the weapon.
 */
public record SuperbVehicleWeaponRule(
        String weaponKey,
        int preferenceWeight,
        double accuracy,
        SuperbVehicleWeaponCrewRequirement crewRequirement,
        boolean pauseMovementBeforeFire,
        int fireWaitTicks
) {
    public static final double DEFAULT_ACCURACY = 100.0D;
    /** Upper bound for the fire wait in ticks. */
    public static final int MAX_FIRE_WAIT_TICKS = 1200;

    public SuperbVehicleWeaponRule {
        weaponKey = cleanKey(weaponKey);
        preferenceWeight = clampPreferenceWeight(preferenceWeight);
        accuracy = clampAccuracy(accuracy);
        crewRequirement = crewRequirement == null
                ? SuperbVehicleWeaponCrewRequirement.ALWAYS : crewRequirement;
        fireWaitTicks = clampFireWaitTicks(fireWaitTicks);
    }

    public SuperbVehicleWeaponRule(
            String weaponKey, int preferenceWeight, double accuracy,
            SuperbVehicleWeaponCrewRequirement crewRequirement) {
        // Defaults pauseMovementBeforeFire to false and fireWaitTicks to 0.
        this(weaponKey, preferenceWeight, accuracy, crewRequirement, false, 0);
    }

    public SuperbVehicleWeaponRule(String weaponKey, int preferenceWeight, double accuracy) {
        this(weaponKey, preferenceWeight, accuracy,
                SuperbVehicleWeaponCrewRequirement.ALWAYS);
    }

    public SuperbVehicleWeaponRule(String weaponKey, int preferenceWeight) {
        this(weaponKey, preferenceWeight, DEFAULT_ACCURACY);
    }

    public static SuperbVehicleWeaponRule unconditional(String weaponKey, boolean enabled) {
        // An enabled rule gets the NORMAL weight of 50, and a disabled one gets 0.
        return new SuperbVehicleWeaponRule(weaponKey,
                enabled ? SuperbVehicleWeaponPreference.NORMAL.weight() : 0);
    }

    public static SuperbVehicleWeaponRule fromLegacy(String weaponKey, boolean enabled, int weight) {
        // The given weight is clamped by the constructor, so enabled with weight 0 still yields a
        // rule whose enabled() is false.
        return new SuperbVehicleWeaponRule(weaponKey, enabled ? weight : 0);
    }

    public boolean enabled() {
        // The weight alone decides enabling; the record has no separate flag.
        return preferenceWeight > 0;
    }

    public int priority() {
        // Priority and weight are the same stored value.
        return preferenceWeight;
    }

    public static int clampPreferenceWeight(int value) {
        return Math.max(0, Math.min(100, value));
    }

    public static double clampAccuracy(double value) {
        // Non-finite accuracy becomes 100 rather than 0, so NaN reads as full accuracy. Finite
        // values are clamped to 0–100.
        return !Double.isFinite(value)
                ? DEFAULT_ACCURACY
                : Math.max(0.0D, Math.min(100.0D, value));
    }

    public static int clampFireWaitTicks(int value) {
        // Negative waits become 0, and anything above 1200 becomes 1200.
        return Math.max(0, Math.min(MAX_FIRE_WAIT_TICKS, value));
    }

    /** Target categories. */
    public enum TargetKind {
        PERSONNEL,
        GROUND_VEHICLE,
        AIR_VEHICLE;

        public static TargetKind parse(String value) {
            // Blank or unknown names fall back to PERSONNEL, the same kind that
            // SuperbVehicleTargetPriorityPolicy.score uses for a null kind.
            if (value == null || value.isBlank()) {
                return PERSONNEL;
            }
            try {
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return PERSONNEL;
            }
        }
    }

    private static String cleanKey(String value) {
        // The key is trimmed before the 128-character cut.
        String cleaned = value == null ? "" : value.trim();
        return cleaned.length() <= 128 ? cleaned : cleaned.substring(0, 128);
    }

}
