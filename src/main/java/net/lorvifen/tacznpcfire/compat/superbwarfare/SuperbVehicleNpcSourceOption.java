/*
 * Describes one selectable crew source, either a JSON clone or a soulstone, with trimmed,
 * length-capped text. The inventory slot only carries a value for soulstones, and stableKey builds
 * the identity from the slot for soulstones and from the reference otherwise.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

/** Bounded dialog option for a crew source. */
public record SuperbVehicleNpcSourceOption(
        Kind kind,
        String reference,
        int inventorySlot,
        String displayName,
        String entityType) {
    public enum Kind { JSON_CLONE, SOULSTONE }

    public SuperbVehicleNpcSourceOption {
        kind = kind == null ? Kind.JSON_CLONE : kind;
        reference = bounded(reference, 140);
        // Soulstone slots are clamped to 0–255, e.g. 300 becomes 255. Every other kind gets -1.
        inventorySlot = kind == Kind.SOULSTONE ? Math.max(0, Math.min(255, inventorySlot)) : -1;
        displayName = bounded(displayName, 128);
        entityType = bounded(entityType, 160);
    }

    /** Stable identity of this source. */
    public String stableKey() {
        return kind == Kind.SOULSTONE ? "soulstone/" + inventorySlot : "clone/" + reference;
    }

    private static String bounded(String value, int limit) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() <= limit ? trimmed : trimmed.substring(0, limit);
    }
}
