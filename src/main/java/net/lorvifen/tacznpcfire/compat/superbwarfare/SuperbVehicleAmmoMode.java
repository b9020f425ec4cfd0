/*
 * Parses ammo mode names case-insensitively after trimming, so " limited " gives LIMITED. Null,
 * blank or unknown text gives INFINITE.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.Locale;

public enum SuperbVehicleAmmoMode {
    INFINITE,
    LIMITED;

    public static SuperbVehicleAmmoMode parse(String value) {
        if (value == null || value.isBlank()) return INFINITE;
        try {
            return SuperbVehicleAmmoMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return INFINITE;
        }
    }
}
