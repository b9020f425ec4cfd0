/*
 * Scores candidate targets for a vehicle and decides when to change target. In NEAREST mode the
 * score is the negated distance. In CUSTOM mode it is a per-kind priority plus retaliation and
 * current-target bonuses, minus a distance penalty of at most 25. shouldSwitch then compares two
 * scores against switchThreshold.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

/** Threat-priority tuning. The default mode scores targets nearest-first. */
public record SuperbVehicleTargetPriorityPolicy(
        String mode,
        int personnelPriority,
        int groundVehiclePriority,
        int airVehiclePriority,
        int retaliationBonus,
        int currentTargetBonus,
        int switchThreshold) {
    public static final String NEAREST = "NEAREST";
    public static final String CUSTOM = "CUSTOM";

    public SuperbVehicleTargetPriorityPolicy {
        // Any text other than CUSTOM, ignoring case and surrounding spaces, falls back to NEAREST;
        // this includes null.
        mode = CUSTOM.equalsIgnoreCase(mode == null ? "" : mode.trim()) ? CUSTOM : NEAREST;
        // All priorities, bonuses and the threshold are clamped to 0–100.
        personnelPriority = clamp(personnelPriority);
        groundVehiclePriority = clamp(groundVehiclePriority);
        airVehiclePriority = clamp(airVehiclePriority);
        retaliationBonus = clamp(retaliationBonus);
        currentTargetBonus = clamp(currentTargetBonus);
        switchThreshold = clamp(switchThreshold);
    }

    public static SuperbVehicleTargetPriorityPolicy defaults() {
        // Uses the same weights as antiVehiclePreset and differs only in mode, so these weights
        // have no effect on score() until the mode is CUSTOM.
        return new SuperbVehicleTargetPriorityPolicy(NEAREST, 30, 100, 70, 20, 15, 10);
    }

    public static SuperbVehicleTargetPriorityPolicy antiVehiclePreset() {
        return new SuperbVehicleTargetPriorityPolicy(CUSTOM, 30, 100, 70, 20, 15, 10);
    }

    public boolean custom() {
        return CUSTOM.equals(mode);
    }

    /**
     * Larger is better. Custom policies subtract a capped distance penalty so a preferred kind must
     * still plausibly be nearby to beat a much closer threat of another kind.
     */
    public double score(
            SuperbVehicleWeaponRule.TargetKind targetKind,
            double distance,
            double combatRange,
            boolean retaliation,
            boolean currentTarget
    ) {
        // A NaN or infinite distance counts as the farthest possible, and a negative distance
        // counts as 0.
        double safeDistance = Double.isFinite(distance) ? Math.max(0.0, distance) : Double.MAX_VALUE;
        if (!custom()) {
            // Negating makes the nearest target score highest, e.g. 10 blocks scores -10 and beats
            // 30 blocks at -30.
            return -safeDistance;
        }
        int kindPriority = switch (targetKind == null ? SuperbVehicleWeaponRule.TargetKind.PERSONNEL : targetKind) {
            case PERSONNEL -> personnelPriority;
            case GROUND_VEHICLE -> groundVehiclePriority;
            case AIR_VEHICLE -> airVehiclePriority;
        };
        // A non-finite range or one below 1 is treated as 1, which keeps the division below from
        // dividing by zero.
        double safeRange = Double.isFinite(combatRange) ? Math.max(1.0, combatRange) : 1.0;
        // With the preset weights and range 80, a ground vehicle at 40 scores 100 - 12.5 = 87.5,
        // while personnel at 5 scores about 28.4. Beyond the combat range the penalty stays at 25.
        double distancePenalty = Math.min(25.0, safeDistance / safeRange * 25.0);
        return kindPriority
                + (retaliation ? retaliationBonus : 0)
                + (currentTarget ? currentTargetBonus : 0)
                - distancePenalty;
    }

    /** A challenger must clear this margin, otherwise the existing target is retained. */
    public boolean shouldSwitch(double currentScore, double candidateScore) {
        // Strictly greater. With threshold 10, a challenger at 97.5 against 87.5 does not switch,
        // but one at 97.6 does.
        return candidateScore - currentScore > switchThreshold;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
