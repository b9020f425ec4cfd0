package net.lorvifen.tacznpcfire;

/**
 * Separates the bounded post-loss alert display from the deliberate rejection of new targets while a
 * tactical-cover retreat or hold is in progress.
 */
final class CoverCombatStatePolicy {
    enum AlertIcon {
        NONE,
        ALERTED,
        ENGAGED,
        /** The target is out of sight, but still remembered. */
        LAST_SEEN
    }

    private CoverCombatStatePolicy() {
    }

    static AlertIcon alertIcon(boolean active, boolean combat, boolean locate,
            boolean coverLocked, boolean directSight, boolean lastKnownMemory) {
        if (!active) return AlertIcon.NONE;
        if (combat) {
            // Inside combat, a cover lock counts as engagement even without direct sight.
            if (coverLocked || directSight) return AlertIcon.ENGAGED;
            // Without a cover lock or direct sight, only remembered targets keep an icon.
            return lastKnownMemory ? AlertIcon.LAST_SEEN : AlertIcon.NONE;
        }
        // Outside combat, the icon shows only while locating.
        return locate ? AlertIcon.ALERTED : AlertIcon.NONE;
    }

    /**
     * Phase changes are blocked only while cover is both locked and active outside combat, which
     * rejects new targets during a retreat or hold.
     */
    static boolean allowsPhaseTransition(boolean coverLocked, boolean coverActive, boolean combat) {
        return !coverLocked || !coverActive || combat;
    }
}
