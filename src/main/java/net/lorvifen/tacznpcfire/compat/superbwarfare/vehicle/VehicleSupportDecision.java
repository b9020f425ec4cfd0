/*
 * Returns 1 when enough contacts are supported, -1 when the requirement can't be met even if every
 * unloaded contact turns out to be supported, and 0 when the outcome depends on the unloaded ones.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

final class VehicleSupportDecision {
    private VehicleSupportDecision() {
    }

    static int decide(int supportedContacts, int unloadedContacts, int requiredContacts) {
        if (supportedContacts >= requiredContacts) {
            return 1;
        }
        if (supportedContacts + unloadedContacts < requiredContacts) {
            return -1;
        }
        return 0;
    }
}
