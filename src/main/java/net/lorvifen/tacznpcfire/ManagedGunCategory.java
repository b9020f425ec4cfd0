/*
 * Maps gun type names and gun ids onto a fixed set of categories that decide which animation an
 * NPC uses. The TaCZ type-name lookup falls back to matching substrings in the gun id when it does
 * not recognise the type. The Superb lookup has no such fallback and returns UNKNOWN instead. Only
 * PISTOL selects the pistol animation.
 */
package net.lorvifen.tacznpcfire;

import java.util.Locale;

/**
 * Gun category buckets used to choose NPC animations.
 */
public enum ManagedGunCategory {
    RIFLE,
    SHOTGUN,
    SNIPER,
    MACHINE_GUN,
    PISTOL,
    SMG,
    LAUNCHER_DIRECT,
    LAUNCHER_CURVED,
    SPECIAL,
    UNKNOWN;

    public boolean usesPistolAnimation() {
        return this == PISTOL;
    }

    /**
     * A null or whitespace-only type falls through to gun-id matching. For example, a type of "
     * MG " is trimmed and lowercased to "mg", which gives MACHINE_GUN.
     */
    public static ManagedGunCategory fromTaczTypeName(String value, String gunId) {
        String type = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "rifle" -> RIFLE;
            case "shotgun" -> SHOTGUN;
            case "sniper" -> SNIPER;
            case "mg", "machine_gun", "machinegun" -> MACHINE_GUN;
            case "pistol", "handgun" -> PISTOL;
            case "smg" -> SMG;
            case "rpg", "launcher", "direct_launcher" -> LAUNCHER_DIRECT;
            case "curved_launcher" -> LAUNCHER_CURVED;
            case "special" -> SPECIAL;
            default -> fromTaczGunId(gunId);
        };
    }

    public static ManagedGunCategory fromSuperbTypeName(String value) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return switch (clean) {
            case "RIFLE" -> RIFLE;
            case "SHOTGUN" -> SHOTGUN;
            case "SNIPER" -> SNIPER;
            case "MACHINE_GUN" -> MACHINE_GUN;
            case "HANDGUN" -> PISTOL;
            case "SMG" -> SMG;
            case "DIRECT_LAUNCHER" -> LAUNCHER_DIRECT;
            case "CURVED_LAUNCHER" -> LAUNCHER_CURVED;
            case "SPECIAL" -> SPECIAL;
            default -> UNKNOWN;
        };
    }

    /**
     * The checks run in order and the first matching group wins, so an id containing both "smg"
     * and "launcher" becomes SMG.
     */
    public static ManagedGunCategory fromTaczGunId(String value) {
        String id = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (containsAny(id, "pistol", "handgun", "glock", "deagle", "p320", "m9a4", "timeless50",
            "lonetrail", "m1911", "mk23", "b93r", "cz75", "rhino", "taurus")) {
            return PISTOL;
        }
        if (containsAny(id, "shotgun", "aa12", "m1014", "m870", "spas", "db_short", "db_long")) {
            return SHOTGUN;
        }
        if (containsAny(id, "sniper", "kar98", "spr15", "springfield")) {
            return SNIPER;
        }
        if (containsAny(id, "smg", "mp5", "ump", "uzi", "vector", "p90")) {
            return SMG;
        }
        if (containsAny(id, "machine_gun", "machinegun", "minigun", "m249", "rpk", "evolys")) {
            return MACHINE_GUN;
        }
        if (containsAny(id, "launcher", "rpg", "bazooka", "grenade_launcher")) {
            return LAUNCHER_DIRECT;
        }
        // The id is not trimmed, but isBlank still treats a whitespace-only id as UNKNOWN. Any
        // other id that matches no group counts as RIFLE.
        return id.isBlank() ? UNKNOWN : RIFLE;
    }

    /**
     * This is a plain substring test, so a short needle such as "ump" matches anywhere inside a
     * longer id.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
