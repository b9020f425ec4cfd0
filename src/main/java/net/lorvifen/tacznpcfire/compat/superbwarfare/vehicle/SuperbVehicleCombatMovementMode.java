/*
 * Three combat movement modes, parsed leniently from text; only HOLD counts as not moving.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.Locale;

public enum SuperbVehicleCombatMovementMode {
    HOLD,
    ADVANCE,
    RETREAT;

    public static SuperbVehicleCombatMovementMode parse(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return ADVANCE;
        }
        try {
            // Trims and uppercases with Locale.ROOT, so " retreat " gives RETREAT; null, blank or
            // unknown text falls back to ADVANCE.
            return SuperbVehicleCombatMovementMode.valueOf(rawValue.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return ADVANCE;
        }
    }

    public boolean moves() {
        return this != HOLD;
    }
}
