/*
 * Parses the weapon crew requirement from text, ignoring case and surrounding spaces. Null, blank
 * or unrecognized input falls back to ALWAYS, the same value the profile codec fills into rules
 * that lack it.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.Locale;

public enum SuperbVehicleWeaponCrewRequirement {
    ALWAYS,
    REQUIRE_NPC;

    public static SuperbVehicleWeaponCrewRequirement parse(String value) {
        if (value == null || value.isBlank()) return ALWAYS;
        try {
            return SuperbVehicleWeaponCrewRequirement.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ALWAYS;
        }
    }
}
