package net.lorvifen.tacznpcfire;

/**
 * Decides which runtime state survives an editor save.
 */
public final class ConfigSaveRuntimePolicy {
    private ConfigSaveRuntimePolicy() {
    }

    /**
     * Returns whether runtime state derived from the held firearm must survive an editor save:
     * only when the selection was not explicitly changed and the same configured gun remains.
     */
    public static boolean preserveRangedRuntime(boolean explicitSelectionChanged,
                                                boolean currentHasConfiguredGun) {
        // An explicit selection change always discards the held-gun runtime, even when a
        // configured gun remains.
        return !explicitSelectionChanged && currentHasConfiguredGun;
    }

    /** Observable selection or stance changes invalidate stale visual state. */
    public static boolean visualStateChanged(boolean combatModeChanged,
                                             boolean combatStanceChanged,
                                             boolean configuredRangedChanged,
                                             boolean configuredMeleeChanged) {
        return combatModeChanged || combatStanceChanged
                || configuredRangedChanged || configuredMeleeChanged;
    }

    /**
     * Combat mode, stance or configured ranged weapon changes discard ranged runtime state.
     */
    public static boolean resetRangedRuntime(boolean combatModeChanged,
                                             boolean combatStanceChanged,
                                             boolean configuredRangedChanged) {
        // Melee changes only affect visuals, so they are left out here, unlike in
        // visualStateChanged.
        return combatModeChanged || combatStanceChanged || configuredRangedChanged;
    }
}
