package net.lorvifen.tacznpcfire;

/**
 * Set when a managed NPC runs out of ammo and falls back to melee or unarmed, and kept until the
 * recovery or a reset clears it. Plain mutable state, like NpcFireState that owns it.
 */
final class AmmoExhaustionFallbackLatch {
    boolean active;

    void clear() {
        active = false;
    }
}
