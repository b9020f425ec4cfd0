/*
 * Carries one hire offer for display: either a fresh offer or the status of an existing contract.
 * The compact constructor normalizes the name, counts, thresholds, reset window and mode, so
 * consumers need not check nulls or ranges on those.
 */
package net.lorvifen.tacznpcfire;

import java.util.UUID;

import net.minecraft.class_1799;

/**
 * Immutable data-only payload for one mercenary hire offer.
 *
 * @param mode {@link #MODE_HIRE} or {@link #MODE_ACTIVE_CONTRACT}
 * @param remainingSeconds active contract time left
 */
@SuppressWarnings("RecordWithTooManyComponents")
public record MercenaryHireOfferSnapshot(UUID offerId, String npcName, int npcEntityId, class_1799 costStack,
                                         int durationSeconds, int hiredCount, int maxMercenaries,
                                         boolean costWaived,
                                         boolean factionRetaliationEnabled,
                                         int factionRetaliationHitThreshold,
                                         int ownerHitResetWindowSeconds,
                                         boolean contractBreakEnabled,
                                         int contractBreakHitThreshold,
                                         int mode, long remainingSeconds) {

    public static final int MODE_HIRE = 0;
    public static final int MODE_ACTIVE_CONTRACT = 1;

    public boolean activeContract() {
        return mode == MODE_ACTIVE_CONTRACT;
    }

    /**
     * costStack is copied, or replaced by the empty stack when null, so the record does not share
     * the caller's stack.
     */
    public MercenaryHireOfferSnapshot {
        npcName = npcName == null ? "" : npcName;
        // Any id below -1 becomes -1.
        npcEntityId = Math.max(-1, npcEntityId);
        costStack = costStack == null ? class_1799.field_8037 : costStack.method_7972();
        durationSeconds = Math.max(0, durationSeconds);
        hiredCount = Math.max(0, hiredCount);
        // maxMercenaries is floored at 1.
        maxMercenaries = Math.max(1, maxMercenaries);
        factionRetaliationHitThreshold = MercenaryBetrayalPolicy.normalizeHitThreshold(factionRetaliationHitThreshold);
        ownerHitResetWindowSeconds = MercenaryBetrayalPolicy.normalizeResetWindowSeconds(ownerHitResetWindowSeconds);
        contractBreakHitThreshold = MercenaryBetrayalPolicy.normalizeHitThreshold(contractBreakHitThreshold);
        // Any mode other than exactly MODE_ACTIVE_CONTRACT, for example 5, becomes MODE_HIRE, so
        // activeContract is true only for 1.
        mode = mode == MODE_ACTIVE_CONTRACT ? MODE_ACTIVE_CONTRACT : MODE_HIRE;
        remainingSeconds = Math.max(0L, remainingSeconds);
    }
}
