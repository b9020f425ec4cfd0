/*
 * Parses the ammo policy scope from text, ignoring case and surrounding spaces, so "per_weapon"
 * gives PER_WEAPON. Null, blank or unknown values fall back to GLOBAL.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.Locale;

public enum SuperbVehicleAmmoPolicyScope {
    GLOBAL,
    PER_WEAPON;

    public static SuperbVehicleAmmoPolicyScope parse(String value) {
        if (value == null || value.isBlank()) return GLOBAL;
        try {
            return SuperbVehicleAmmoPolicyScope.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return GLOBAL;
        }
    }
}
