package net.lorvifen.tacznpcfire;

import java.util.Locale;

/**
 * The server's allowed AI features as an immutable bit mask, one bit per Feature (bit = 1 <<
 * ordinal). The mask is saved by ServerAiSettings and sent on the wire, so Feature's order must
 * stay stable.
 */
public record ServerAiPolicy(int allowedMask) {
    /**
     * Every Feature bit. Bits above it carry no feature and are dropped by the constructor.
     */
    public static final int ALL_MASK = (1 << Feature.values().length) - 1;
    /**
     * The basic preset: only the gun combat that no feature gates. Clients show it until the
     * server's policy arrives.
     */
    public static final ServerAiPolicy BASIC = new ServerAiPolicy(0);
    public static final ServerAiPolicy FULL = new ServerAiPolicy(ALL_MASK);

    public ServerAiPolicy {
        allowedMask &= ALL_MASK;
    }

    /**
     * Reads the feature's own bit only. The combat-memory dependency of SUPPRESSION_FIRE is shown
     * by the editor and is not folded in here.
     */
    public boolean allows(Feature feature) {
        return feature != null && (allowedMask & feature.bit()) != 0;
    }

    public ServerAiPolicy with(Feature feature, boolean allowed) {
        if (feature == null) {
            return this;
        }
        return new ServerAiPolicy(allowed ? allowedMask | feature.bit() : allowedMask & ~feature.bit());
    }

    /**
     * With DW idle off, CustomNPCs keep their native idle and target goals.
     */
    public boolean nativeIdle() {
        return !allows(Feature.DW_IDLE);
    }

    public enum Feature {
        ADVANCED_RULES,
        COVER,
        GRENADES,
        HEARING,
        SUPPRESSION_FIRE,
        AWARENESS,
        TACTICAL_MOVEMENT,
        DW_IDLE,
        CUSTOM_TARGETING,
        FACTION_ASSIST,
        COMBAT_MEMORY,
        BOOBY_TRAPS,
        MERCENARY_AI,
        VEHICLE_AI;

        int bit() {
            return 1 << ordinal();
        }

        /**
         * For example, COMBAT_MEMORY gives "screen.tacznpcfire.server_ai.feature.combat_memory".
         */
        public String labelKey() {
            return "screen.tacznpcfire.server_ai.feature." + name().toLowerCase(Locale.ROOT);
        }
    }
}
