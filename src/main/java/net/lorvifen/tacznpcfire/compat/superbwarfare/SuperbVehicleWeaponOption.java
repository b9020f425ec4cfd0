/*
 * Carries the display and validation data for one vehicle weapon: label text, mount role and
 * mount, seat index, allowed range and native fire wait. The canonical constructor bounds each
 * value. The two shorter constructors fill the remaining fields with defaults through it, so every
 * instance is clamped the same way.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.Locale;

/**
 * Display and validation data for one vehicle weapon.
 */
public record SuperbVehicleWeaponOption(
        String key,
        String label,
        String translationKey,
        MountRole role,
        SuperbVehicleWeaponMount mount,
        int seatIndex,
        double minimumRange,
        double maximumRange,
        int nativeFireWaitTicks,
        boolean entityProjectile
) {
    public enum MountRole {
        PRIMARY,
        SECONDARY,
        PASSENGER;

        /**
         * Blank or unknown text yields PRIMARY. Matching ignores case and surrounding spaces.
         */
        public static MountRole parse(String value) {
            if (value == null || value.isBlank()) {
                return PRIMARY;
            }
            try {
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return PRIMARY;
            }
        }
    }

    public SuperbVehicleWeaponOption {
        key = clean(key, 128);
        label = clean(label, 256);
        translationKey = clean(translationKey, 256);
        role = role == null ? MountRole.PRIMARY : role;
        mount = mount == null ? SuperbVehicleWeaponMount.PRIMARY_TURRET : mount;
        // Clamped to -1–63; -1 is the value the two-argument constructor passes.
        seatIndex = Math.max(-1, Math.min(63, seatIndex));
        minimumRange = Double.isFinite(minimumRange)
                ? Math.max(0.0, Math.min(8192.0, minimumRange))
                : 0.0;
        maximumRange = Double.isFinite(maximumRange)
                ? Math.max(0.0, Math.min(8192.0, maximumRange))
                : 0.0;
        // A maximum of 0 resets the minimum to 0, and a minimum above the maximum is pulled down
        // to it, e.g. min 300 with max 200 becomes 200.
        minimumRange = maximumRange <= 0.0 ? 0.0 : Math.min(minimumRange, maximumRange);
        // Shares the 0–1200 tick clamp used by SuperbVehicleWeaponRule.
        nativeFireWaitTicks = SuperbVehicleWeaponRule.clampFireWaitTicks(nativeFireWaitTicks);
    }

    public SuperbVehicleWeaponOption(
            String key,
            String label,
            String translationKey,
            MountRole role,
            SuperbVehicleWeaponMount mount,
            int seatIndex,
            double minimumRange,
            double maximumRange) {
        // Fills native fire wait with 0 and entityProjectile with false.
        this(key, label, translationKey, role, mount, seatIndex, minimumRange, maximumRange, 0, false);
    }

    public SuperbVehicleWeaponOption(String key, String label) {
        // Uses no translation key, the primary role and turret, seat -1 and zero ranges.
        this(key, label, "", MountRole.PRIMARY, SuperbVehicleWeaponMount.PRIMARY_TURRET, -1, 0.0, 0.0, 0, false);
    }

    private static String clean(String value, int limit) {
        String cleaned = value == null ? "" : value.trim();
        return cleaned.length() <= limit ? cleaned : cleaned.substring(0, limit);
    }
}
