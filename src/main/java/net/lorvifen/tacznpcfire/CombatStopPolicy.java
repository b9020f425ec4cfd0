package net.lorvifen.tacznpcfire;

/** Keeps a fight-ending cleanup scheduled even when removal starts from a death/dying event, while ignoring reentry. */
final class CombatStopPolicy {
    enum Decision { PROCESS, IGNORE_DUPLICATE_TARGET_LOSS, IGNORE_REENTRANT_STOP }

    private CombatStopPolicy() {}

    static Decision decide(boolean combatActive, boolean stopInProgress,
            boolean clearTargetOnStop, boolean releaseFirearmOnStop, boolean removeMarker) {
        // A stop already in progress wins over everything else, so cleanup never recurses.
        if (stopInProgress) return Decision.IGNORE_REENTRANT_STOP;
        if (removeMarker || releaseFirearmOnStop) return Decision.PROCESS; // death/dying cleanup must interrupt
        // When combat is already over, a second target-loss stop has nothing left to undo.
        if (!combatActive && clearTargetOnStop) return Decision.IGNORE_DUPLICATE_TARGET_LOSS;
        return Decision.PROCESS;
    }
}
