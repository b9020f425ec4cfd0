package net.lorvifen.tacznpcfire;

/**
 * Decides when an already locked combat target stays in place instead of being replaced.
 */
final class CombatTargetRetentionPolicy {
    private CombatTargetRetentionPolicy() {
    }

    static boolean preservesExistingLock(boolean combatState, boolean currentValid,
                                         boolean requestedValid, boolean bestValid) {
        // Unlike keepsCurrentTarget, this needs no same-target check; any valid source keeps the
        // lock during combat.
        return combatState && (currentValid || requestedValid || bestValid);
    }

    /**
     * Keeps the current target only while it is the same target and at least one of the locked,
     * visible or remembered sources still validates it.
     */
    static boolean keepsCurrentTarget(boolean combatActive, boolean sameTarget, boolean currentValid,
                                      boolean requestedValid, boolean bestValid) {
        return combatActive && sameTarget
                && (currentValid || requestedValid || bestValid);
    }
}
