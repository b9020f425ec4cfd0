/*
 * Decides whether an NPC should start taking cover and why. evaluate gates on an Input snapshot,
 * sets one bit per firing trigger, then picks the top-priority bit as primary along with a hold
 * time. grenadeThreat builds a decision straight from a fuse time. Decision groups the mask into
 * hide-only and emergency sets that CoverSelectionPolicy reads.
 */
package net.lorvifen.tacznpcfire;

final class CoverTriggerPolicy {
    /**
     * Each trigger is a distinct bit, so several can be combined in one mask; NONE means no
     * trigger.
     */
    static final int NONE = 0;
    static final int RELOAD = 1;
    static final int DAMAGE = 1 << 1;
    static final int LOW_HEALTH = 1 << 2;
    static final int REPEATED_DAMAGE = 1 << 3;
    static final int GRENADE_THREAT = 1 << 4;
    static final int AMMO_EMPTY = 1 << 5;
    static final int SUPPRESSION = 1 << 6;

    private CoverTriggerPolicy() {
    }

    static Decision grenadeThreat(long remainingFuseMs) {
        // Example: a 1200 ms fuse holds for 1700 ms, and a negative fuse counts as zero, giving
        // 500 ms.
        final long hold = Math.max(0L, remainingFuseMs) + 500L;
        return new Decision(GRENADE_THREAT, GRENADE_THREAT, hold);
    }

    static Decision evaluate(Input input) {
        // Guarded by its own null check; it lets damage-type triggers fire while detecting a known
        // threat outside combat.
        final boolean reactiveDamagePhase = input != null && input.detecting() && input.threatKnown();
        // A missing target is tolerated when a threat is known; every gate must pass or no cover
        // starts.
        if (input == null || !tacticalPhaseEligible(
                input.inCombat(), input.detecting(), input.threatKnown(), input.coverActive())
                || !input.enabled()
                || !input.rangedEligible()
                || (!input.targetValid() && !input.threatKnown())
                || !input.cooldownReady()) {
            return Decision.none();
        }

        int mask = NONE;
        // Reload fires once per reload sequence: the sequence ID must differ from the last
        // attempted one, and enough reload time must remain.
        if (input.inCombat() && input.onReload() && input.reloading()
                && input.reloadRemainingMs() >= input.minReloadRemainingMs()
                && input.reloadSequenceId() != input.lastAttemptedReloadSequenceId()) {
            mask |= RELOAD;
        }
        // Damage is fresh only if newer than the last consumed damage and inside the window, e.g.
        // damage at 1000, now 1400 and window 500 is fresh.
        final boolean freshDamage = input.lastDamageMs() > input.lastConsumedDamageMs()
                && input.now() - input.lastDamageMs() <= input.damageWindowMs();
        final boolean damageTriggerAllowed = input.inCombat() || reactiveDamagePhase;
        if (damageTriggerAllowed && input.onDamage() && freshDamage
                && input.lastDamageRatio() >= input.damageThresholdRatio()) {
            mask |= DAMAGE;
        }
        if (damageTriggerAllowed && input.onRepeatedDamage() && freshDamage
                && input.recentHitCount() >= input.repeatedHitCount()) {
            mask |= REPEATED_DAMAGE;
        }
        if (damageTriggerAllowed && input.suppressed() && freshDamage) {
            mask |= SUPPRESSION;
        }
        if (input.inCombat() && input.ammoDepleted()) {
            mask |= AMMO_EMPTY;
        }
        // The latch stops low health from triggering again while it stays set.
        if (input.inCombat() && input.onLowHealth() && !input.lowHealthLatched()
                && input.healthRatio() <= input.lowHealthRatio()) {
            mask |= LOW_HEALTH;
        }

        if (mask == NONE) {
            return Decision.none();
        }
        final int primary;
        final long hold;
        // Priority runs low health, ammo empty, suppression, repeated damage, damage, then reload;
        // only low health uses its own hold time.
        if ((mask & LOW_HEALTH) != 0) {
            primary = LOW_HEALTH;
            hold = input.lowHealthHoldMs();
        } else if ((mask & AMMO_EMPTY) != 0) {
            primary = AMMO_EMPTY;
            hold = input.holdMs();
        } else if ((mask & SUPPRESSION) != 0) {
            primary = SUPPRESSION;
            hold = input.holdMs();
        } else if ((mask & REPEATED_DAMAGE) != 0) {
            primary = REPEATED_DAMAGE;
            hold = input.holdMs();
        } else if ((mask & DAMAGE) != 0) {
            primary = DAMAGE;
            hold = input.holdMs();
        } else {
            primary = RELOAD;
            hold = input.holdMs();
        }
        return new Decision(mask, primary, Math.max(0L, hold));
    }

    /**
     * True while in combat, or while detecting with a known threat or active
     * cover.
     */
    static boolean tacticalPhaseEligible(
            boolean inCombat, boolean detecting, boolean threatKnown, boolean coverActive
    ) {
        return inCombat || (detecting && (threatKnown || coverActive));
    }

    record Input(
            boolean inCombat,
            boolean detecting,
            boolean coverActive,
            boolean enabled,
            boolean rangedEligible,
            boolean targetValid,
            boolean targetVisible,
            boolean threatKnown,
            boolean cooldownReady,
            boolean onReload,
            boolean onDamage,
            boolean onLowHealth,
            boolean onRepeatedDamage,
            boolean reloading,
            boolean ammoDepleted,
            boolean suppressed,
            long reloadRemainingMs,
            long reloadSequenceId,
            long lastAttemptedReloadSequenceId,
            double healthRatio,
            boolean lowHealthLatched,
            long lastDamageMs,
            long lastConsumedDamageMs,
            double lastDamageRatio,
            int recentHitCount,
            long now,
            long damageWindowMs,
            long minReloadRemainingMs,
            double damageThresholdRatio,
            double lowHealthRatio,
            int repeatedHitCount,
            long holdMs,
            long lowHealthHoldMs
    ) {
    }

    record Decision(int mask, int primary, long holdMs) {
        static Decision none() {
            return new Decision(NONE, NONE, 0L);
        }

        boolean shouldStart() {
            return mask != NONE;
        }

        /**
         * A reload, grenade or empty-ammo bit makes CoverSelectionPolicy choose hide-only mode.
         */
        boolean hideOnly() {
            return (mask & (RELOAD | GRENADE_THREAT | AMMO_EMPTY)) != 0;
        }

        /**
         * These bits select the larger emergency search limits; a grenade threat is both emergency
         * and hide-only.
         */
        boolean emergency() {
            return (mask & (DAMAGE | LOW_HEALTH | REPEATED_DAMAGE
                    | GRENADE_THREAT | SUPPRESSION)) != 0;
        }
    }
}
