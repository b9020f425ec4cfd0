/*
 * Holds the test-mode hiring settings and normalizes each field on construction, so later code can
 * use them directly. The constants are the defaults and upper bounds that this record, the HUD
 * entry and contract loading rely on. defaults() gives the baseline with hiring switched off.
 */
package net.lorvifen.tacznpcfire;

import java.util.Locale;

/**
 * Immutable test-mode mercenary hire configuration.
 */
@SuppressWarnings("RecordWithTooManyComponents")
public record MercenaryTestConfigSnapshot(boolean hireable, String costItemId, int costCount,
                                          int durationSeconds, int recallWindupSeconds,
                                          int summonWindupSeconds,
                                          boolean betrayalEnabled, int betrayalHitThreshold,
                                          int ownerHitResetWindowSeconds,
                                          boolean contractBreakEnabled, int contractBreakHitThreshold) {

    public static final String DEFAULT_COST_ITEM_ID = "minecraft:emerald";
    public static final int DEFAULT_COST_COUNT = 1;
    /**
     * A duration of 0 seconds is reserved as the permanent marker (PERMANENT_SECONDS).
     */
    public static final int DEFAULT_DURATION_SECONDS = 600;
    public static final int MAX_COST_COUNT = 64;
    public static final int MAX_DURATION_SECONDS = 86_400;
    public static final int DEFAULT_RECALL_WINDUP_SECONDS = 1;
    public static final int MAX_RECALL_WINDUP_SECONDS = 60;
    public static final int DEFAULT_SUMMON_WINDUP_SECONDS = 1;
    public static final int MAX_SUMMON_WINDUP_SECONDS = 60;
    public static final boolean DEFAULT_BETRAYAL_ENABLED = true;
    public static final int DEFAULT_BETRAYAL_HIT_THRESHOLD = 3;
    public static final int MAX_BETRAYAL_HIT_THRESHOLD = 100;
    public static final int DEFAULT_OWNER_HIT_RESET_WINDOW_SECONDS = 5;
    public static final int MAX_OWNER_HIT_RESET_WINDOW_SECONDS = 10;
    public static final boolean DEFAULT_CONTRACT_BREAK_ENABLED = false;
    public static final int DEFAULT_CONTRACT_BREAK_HIT_THRESHOLD = 6;
    public static final int MAX_CONTRACT_BREAK_HIT_THRESHOLD = 100;

    /**
     * hireable is false here, so the defaults do not allow hiring by themselves.
     */
    public static MercenaryTestConfigSnapshot defaults() {
        return new MercenaryTestConfigSnapshot(false, DEFAULT_COST_ITEM_ID, DEFAULT_COST_COUNT,
                DEFAULT_DURATION_SECONDS, DEFAULT_RECALL_WINDUP_SECONDS,
                DEFAULT_SUMMON_WINDUP_SECONDS, DEFAULT_BETRAYAL_ENABLED,
                DEFAULT_BETRAYAL_HIT_THRESHOLD, DEFAULT_OWNER_HIT_RESET_WINDOW_SECONDS,
                DEFAULT_CONTRACT_BREAK_ENABLED, DEFAULT_CONTRACT_BREAK_HIT_THRESHOLD);
    }

    private static String normalizeItemId(String value) {
        // Trims and lowercases with the root locale, so the result does not depend on the default
        // locale. For example, "  Minecraft:Diamond " becomes "minecraft:diamond".
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // A null or blank id falls back to the emerald default, and anything longer than 128
        // characters is cut to 128.
        if (clean.isEmpty()) {
            return DEFAULT_COST_ITEM_ID;
        }
        return clean.length() <= 128 ? clean : clean.substring(0, 128);
    }

    public MercenaryTestConfigSnapshot {
        costItemId = normalizeItemId(costItemId);
        // The count is clamped between 1 and 64. For example, 0 becomes 1 and 100 becomes 64.
        costCount = Math.max(1, Math.min(MAX_COST_COUNT, costCount));
        // 0 is checked before clamping, so the permanent marker is not raised to 1. Other values
        // clamp between 1 and 86,400; for example, -5 becomes 1.
        durationSeconds = durationSeconds == MercenaryContractTime.PERMANENT_SECONDS
                ? MercenaryContractTime.PERMANENT_SECONDS
                : Math.max(1, Math.min(MAX_DURATION_SECONDS, durationSeconds));
        recallWindupSeconds = MercenaryRecallWindupPolicy.normalizeSeconds(recallWindupSeconds);
        summonWindupSeconds = MercenarySummonWindupPolicy.normalizeSeconds(summonWindupSeconds);
        betrayalHitThreshold = MercenaryBetrayalPolicy.normalizeHitThreshold(betrayalHitThreshold);
        ownerHitResetWindowSeconds = MercenaryBetrayalPolicy
                .normalizeResetWindowSeconds(ownerHitResetWindowSeconds);
        contractBreakHitThreshold = MercenaryBetrayalPolicy
                .normalizeHitThreshold(contractBreakHitThreshold);
    }

    /**
     * Shorter constructor that fills the reset window and contract-break fields with their
     * defaults; all values pass the same normalization as the full constructor.
     */
    public MercenaryTestConfigSnapshot(boolean hireable, String costItemId, int costCount,
                                       int durationSeconds, int recallWindupSeconds,
                                       int summonWindupSeconds,
                                       boolean betrayalEnabled, int betrayalHitThreshold) {
        this(hireable, costItemId, costCount, durationSeconds, recallWindupSeconds,
                summonWindupSeconds, betrayalEnabled, betrayalHitThreshold,
                DEFAULT_OWNER_HIT_RESET_WINDOW_SECONDS, DEFAULT_CONTRACT_BREAK_ENABLED,
                DEFAULT_CONTRACT_BREAK_HIT_THRESHOLD);
    }
}
