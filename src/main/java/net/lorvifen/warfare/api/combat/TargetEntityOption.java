/*
 * Normalizes a target option so its id is never null, is lowercase and trimmed, is at most 128
 * characters, and its type is never null.
 */
package net.lorvifen.warfare.api.combat;

import java.util.Locale;

/** Entity type id with its target category. */
public record TargetEntityOption(String id, Type type) {
    public enum Type {
        PLAYER,
        HOSTILE,
        CREATURE,
        WATER,
        AMBIENT,
        VEHICLE,
        MISC;

        /**
         * Null or unknown text falls back to MISC, so " hostile " gives HOSTILE but "boat" gives
         * MISC.
         */
        public static Type parse(String value) {
            try {
                return Type.valueOf(value == null ? "MISC" : value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return Type.MISC;
            }
        }
    }
    public TargetEntityOption {
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // Longer ids are cut to their first 128 characters rather than rejected.
        if (id.length() > 128) {
            id = id.substring(0, 128);
        }
        type = type == null ? Type.MISC : type;
    }
}
