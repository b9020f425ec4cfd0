/*
 * Builds one row of the client mercenary HUD. The compact constructor clamps the numeric fields to
 * their ranges, replaces null strings and UUIDs, and copies the five gear stacks. The static
 * movement and posture normalizers are also used by MercenaryContractSavedData when loading
 * contracts. The DEPLOYMENT_ values use the same numbers 0 to 3 as the contract STATE_ constants,
 * while the STATUS_ values describe what the row shows.
 */
package net.lorvifen.tacznpcfire;

import java.util.UUID;

import net.minecraft.class_1799;

/**
 * Immutable data-only payload sent to the client for the mercenary HUD.
 *
 * @param npcUuid current NPC UUID/contract key
 * @param entityId loaded source entity id
 * @param remainingTicks active contract time left; {@link Long#MAX_VALUE} is permanent
 * @param movementCommand one of the {@code MOVE_} constants
 * @param combatPosture {@link #POSTURE_DEFENSIVE} or {@link #POSTURE_AGGRESSIVE}
 * @param formationSlot non-negative slot for formation commands, otherwise {@code -1}
 */
@SuppressWarnings("RecordWithTooManyComponents")
public record MercenaryHudEntry(UUID npcUuid, int entityId, String displayName, long remainingTicks,
                                float health, float maxHealth, double distance, int status, int deploymentState,
                                int movementCommand, boolean holdFire, int combatPosture, int formationSlot,
                                int ownerHitCount, long ownerHitWindowRemainingTicks,
                                int ownerHitResetWindowSeconds, boolean factionRetaliationEnabled,
                                int factionRetaliationHitThreshold, boolean contractBreakEnabled,
                                int contractBreakHitThreshold, class_1799 mainHand,
                                class_1799 head, class_1799 chest, class_1799 legs,
                                class_1799 feet) {

    public static final int STATUS_FOLLOWING = 0;
    public static final int STATUS_COMBAT = 1;
    public static final int STATUS_OTHER_DIMENSION = 2;
    public static final int STATUS_FORMATION = 3;
    public static final int STATUS_HOLDING = 4;
    public static final int STATUS_STORED = 5;
    public static final int STATUS_SUMMONING = 6;
    public static final int STATUS_DEPLOYED_UNLOADED = 7;
    public static final int STATUS_RECALLING = 8;
    public static final int DEPLOYMENT_STORED = 0;
    public static final int DEPLOYMENT_SUMMONING = 1;
    public static final int DEPLOYMENT_DEPLOYED = 2;
    public static final int DEPLOYMENT_RECALLING = 3;
    public static final int MOVE_FOLLOW = 0;
    public static final int MOVE_FORMATION = 1;
    public static final int MOVE_HOLD = 2;
    public static final int MOVE_FORMATION_FRONT = 3;
    public static final int POSTURE_DEFENSIVE = 0;
    public static final int POSTURE_AGGRESSIVE = 1;

    public MercenaryHudEntry {
        // A null npcUuid is replaced, so the record never holds null there.
        npcUuid = npcUuid == null ? new UUID(0L, 0L) : npcUuid;
        displayName = displayName == null ? "" : displayName;
        remainingTicks = Math.max(0L, remainingTicks);
        health = Math.max(0F, health);
        maxHealth = Math.max(1F, maxHealth);
        // Infinite or NaN distances become -1.
        distance = Double.isFinite(distance) ? distance : -1D;
        // Out-of-range status and deployment values clamp to the nearest end instead of resetting.
        // For example, status 12 shows as STATUS_RECALLING.
        status = Math.max(STATUS_FOLLOWING, Math.min(STATUS_RECALLING, status));
        deploymentState = Math.max(DEPLOYMENT_STORED, Math.min(DEPLOYMENT_RECALLING, deploymentState));
        movementCommand = normalizeMovementCommand(movementCommand);
        combatPosture = normalizeCombatPosture(combatPosture);
        // Uses the already normalized movementCommand. The slot is kept, floored at 0, only for
        // the two formation commands; every other command gets -1. For example, MOVE_HOLD with
        // slot 4 becomes -1.
        formationSlot = isFormationMovement(movementCommand) ? Math.max(0, formationSlot) : -1;
        // The hit count is clamped between 0 and MAX_BETRAYAL_HIT_THRESHOLD, which is 100.
        ownerHitCount = Math.max(0, Math.min(
                MercenaryTestConfigSnapshot.MAX_BETRAYAL_HIT_THRESHOLD, ownerHitCount));
        ownerHitWindowRemainingTicks = Math.max(0L, ownerHitWindowRemainingTicks);
        ownerHitResetWindowSeconds = MercenaryBetrayalPolicy
                .normalizeResetWindowSeconds(ownerHitResetWindowSeconds);
        factionRetaliationHitThreshold = MercenaryBetrayalPolicy
                .normalizeHitThreshold(factionRetaliationHitThreshold);
        contractBreakHitThreshold = MercenaryBetrayalPolicy.normalizeHitThreshold(contractBreakHitThreshold);
        // Defensive copies protect the immutable HUD payload from callers that return a live stack
        // object. Empty stacks map to the shared empty stack.
        mainHand = copy(mainHand);
        head = copy(head);
        chest = copy(chest);
        legs = copy(legs);
        feet = copy(feet);
    }

    private static class_1799 copy(class_1799 stack) {
        return stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_7972();
    }

    /**
     * MOVE_FORMATION_FRONT counts as formation movement too, so both formation commands keep a
     * slot.
     */
    public static boolean isFormationMovement(int movementCommand) {
        return movementCommand == MOVE_FORMATION || movementCommand == MOVE_FORMATION_FRONT;
    }

    public static int normalizeMovementCommand(int movementCommand) {
        // Anything outside 0 to 3, such as 7 or -1, falls back to MOVE_FOLLOW.
        if (movementCommand < MOVE_FOLLOW || movementCommand > MOVE_FORMATION_FRONT) {
            return MOVE_FOLLOW;
        }
        return movementCommand;
    }

    public static int normalizeCombatPosture(int combatPosture) {
        // Only exactly POSTURE_AGGRESSIVE survives; every other value becomes defensive.
        return combatPosture == POSTURE_AGGRESSIVE ? POSTURE_AGGRESSIVE : POSTURE_DEFENSIVE;
    }
}
