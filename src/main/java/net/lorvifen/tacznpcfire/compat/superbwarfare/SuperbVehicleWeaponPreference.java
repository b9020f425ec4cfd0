/*
 * Maps five named preference levels to weights 0, 25, 50, 75 and 100, and DISABLED is the only
 * level that is not enabled. parse turns text into a level, and fromLegacy turns an on/off flag
 * plus a numeric bias into one.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.Locale;

/** User-facing weighted preference for one individually configured SBW vehicle weapon. */
public enum SuperbVehicleWeaponPreference {
    DISABLED(0),
    LOW(25),
    NORMAL(50),
    HIGH(75),
    HIGHEST(100);

    private final int weight;

    SuperbVehicleWeaponPreference(int weight) {
        this.weight = weight;
    }

    public int weight() {
        return weight;
    }

    public boolean enabled() {
        return this != DISABLED;
    }

    public static SuperbVehicleWeaponPreference parse(String value) {
        // Blank or unknown text falls back to NORMAL, not DISABLED.
        if (value == null || value.isBlank()) {
            return NORMAL;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NORMAL;
        }
    }

    /** Maps a boolean/bias pair to five discrete user-facing states. */
    public static SuperbVehicleWeaponPreference fromLegacy(boolean enabled, int bias) {
        if (!enabled) {
            return DISABLED;
        }
        int value = Math.max(0, Math.min(100, bias));
        // The bands split midway between level weights: bias 37 maps to LOW, 38 to NORMAL and 88
        // to HIGHEST. A negative bias is clamped to 0 and so maps to LOW.
        if (value <= 37) {
            return LOW;
        }
        if (value <= 62) {
            return NORMAL;
        }
        if (value <= 87) {
            return HIGH;
        }
        return HIGHEST;
    }
}
