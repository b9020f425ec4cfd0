/*
 * Turns stored AI mode text into one of five current modes or six legacy names, then maps the
 * legacy names onto current modes. Unrecognised text falls back to OFF instead of failing, so
 * migrateLegacy accepts any raw value.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.Locale;

public enum SuperbVehicleAiMode {
    OFF,
    STATIONARY,
    AREA_PATROL,
    RETURN_ONLY,
    ROUTE_PATROL,
    /** Legacy mode; migrated to AREA_PATROL. */
    WANDER,
    /** Legacy mode; migrated to STATIONARY. */
    GUARD,
    /** Legacy mode; migrated to RETURN_ONLY. */
    MOVE_TO,
    /** Legacy mode; migrated to ROUTE_PATROL. */
    PATROL,
    /** Legacy mode; migrated to RETURN_ONLY. */
    ENGAGE,
    /** Legacy mode; migrated to RETURN_ONLY. */
    RETURN_HOME;

    /**
     * Null, blank or unknown text gives OFF; the text is trimmed and upper-cased with Locale.ROOT,
     * so case and the default locale do not affect the match.
     */
    public static SuperbVehicleAiMode parse(String raw) {
        if (raw == null || raw.isBlank()) return OFF;
        try {
            return SuperbVehicleAiMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return OFF;
        }
    }

    public boolean moves() {
        return this == AREA_PATROL || this == RETURN_ONLY || this == ROUTE_PATROL
                || this == WANDER || this == MOVE_TO || this == PATROL
                || this == ENGAGE || this == RETURN_HOME;
    }

    /**
     * Only the five current modes are persistent; every legacy name returns false here.
     */
    public boolean persistent() {
        return this == OFF || this == STATIONARY || this == AREA_PATROL
                || this == RETURN_ONLY || this == ROUTE_PATROL;
    }

    public static SuperbVehicleAiMode migrateLegacy(String raw) {
        return switch (parse(raw)) {
            case WANDER -> AREA_PATROL;
            case GUARD -> STATIONARY;
            case ENGAGE -> RETURN_ONLY;
            case PATROL -> ROUTE_PATROL;
            case MOVE_TO, RETURN_HOME -> RETURN_ONLY;
            // Current modes, and OFF for unknown text, pass through unchanged by parsing again.
            default -> parse(raw);
        };
    }
}
