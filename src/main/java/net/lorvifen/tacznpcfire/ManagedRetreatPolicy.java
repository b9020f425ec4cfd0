/*
 * Pure boolean rules that decide whether a custom NPC is in retreat engagement, and if so whether
 * it keeps firing or only moves; both later checks build on isRetreatMode.
 */
package net.lorvifen.tacznpcfire;

final class ManagedRetreatPolicy {
    private ManagedRetreatPolicy() {
    }

    static boolean isRetreatMode(boolean customNpc, boolean enabled, boolean retreatEngagement) {
        return customNpc && enabled && retreatEngagement;
    }

    static boolean shootsWhileRetreating(boolean customNpc, boolean enabled, boolean retreatEngagement,
            boolean retreatFire) {
        return isRetreatMode(customNpc, enabled, retreatEngagement) && retreatFire;
    }

    /**
     * Movement-only retreat is ruled out while holding a melee weapon or during a reload, even
     * when retreat fire is off.
     */
    static boolean movementOnly(boolean customNpc, boolean enabled, boolean retreatEngagement, boolean retreatFire,
            boolean meleeWeapon, boolean reloadInProgress) {
        return isRetreatMode(customNpc, enabled, retreatEngagement)
                && !retreatFire && !meleeWeapon && !reloadInProgress;
    }
}
