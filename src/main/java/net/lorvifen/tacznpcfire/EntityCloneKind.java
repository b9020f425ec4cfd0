/*
 * Defines two clone kinds, each keyed by a lowercase id, and parse maps free text back to a kind.
 */
package net.lorvifen.tacznpcfire;

import java.util.Locale;

public enum EntityCloneKind {
    NPC("npc"),
    VEHICLE("vehicle");

    private final String id;

    EntityCloneKind(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static EntityCloneKind parse(String value) {
        // Null becomes empty, which matches no id; trimming and ROOT lowercasing let " NPC " match
        // "npc" under any default locale.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (EntityCloneKind kind : values()) {
            if (kind.id.equals(normalized)) {
                return kind;
            }
        }
        // Unmatched input, including null or blank, throws rather than returning null.
        throw new IllegalArgumentException("Unsupported entity clone kind: " + value);
    }
}
