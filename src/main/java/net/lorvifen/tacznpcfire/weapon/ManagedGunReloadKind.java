/*
 * Classifies a reload as empty, tactical or of unknown kind.
 */
package net.lorvifen.tacznpcfire.weapon;

public enum ManagedGunReloadKind {
    EMPTY,
    TACTICAL,
    UNKNOWN
}
