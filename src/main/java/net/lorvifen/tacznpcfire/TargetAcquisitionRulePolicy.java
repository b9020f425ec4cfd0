/*
 * Pure boolean rules for target acquisition: whether to scan at all, whether a candidate counts as
 * a target, and whether an unseen candidate may become a new target.
 */
package net.lorvifen.tacznpcfire;

final class TargetAcquisitionRulePolicy {
    private TargetAcquisitionRulePolicy() {
    }

    static boolean shouldScan(boolean customNpcShooter, boolean selectorConfigured) {
        return customNpcShooter || selectorConfigured;
    }

    static boolean matches(
            boolean configuredTargetMatch,
            boolean customNpcSameFactionTagTarget,
            boolean customNpcHostileToShooterFaction,
            boolean playerHostileToShooterFaction) {
        return configuredTargetMatch
                || customNpcSameFactionTagTarget
                || customNpcHostileToShooterFaction
                || playerHostileToShooterFaction;
    }

    static boolean admitsNewTarget(
            boolean activeThreat,
            boolean directLineOfSight,
            boolean withinAwarenessAngle) {
        // The && binds tighter than ||, so an active threat is always admitted; otherwise both
        // line of sight and the awareness angle are required.
        return activeThreat || directLineOfSight && withinAwarenessAngle;
    }
}
