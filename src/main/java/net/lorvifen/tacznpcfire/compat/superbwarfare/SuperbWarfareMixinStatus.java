package net.lorvifen.tacznpcfire.compat.superbwarfare;

/**
 * Holds the latest SuperbWarfare ABI probe result so the bootstrap can decide whether the
 * verified adapter may be loaded.
 */
public final class SuperbWarfareMixinStatus {
    /**
     * Starts as NOT_INSTALLED so latestAbiVerified() is false until a probe result is recorded.
     */
    private static volatile SuperbWarfareAbiProbe.Status compatibilityState = SuperbWarfareAbiProbe.Status.NOT_INSTALLED;
    private static volatile String compatibilityDetail = "compatibility probe has not run";

    private SuperbWarfareMixinStatus() {
    }

    /** Publishes the ABI probe result. */
    public static void recordProbe(final SuperbWarfareAbiProbe.Result result) {
        // The two fields are written separately, so a concurrent reader may briefly pair a new
        // state with the old detail.
        compatibilityState = result.status();
        compatibilityDetail = result.detail();
    }

    public static SuperbWarfareAbiProbe.Status compatibilityState() {
        return compatibilityState;
    }

    public static String compatibilityDetail() {
        return compatibilityDetail;
    }

    /** True only when the probe matched the supported 0.8.9 layout. */
    public static boolean latestAbiVerified() {
        return compatibilityState == SuperbWarfareAbiProbe.Status.SUPPORTED_0_8_9;
    }
}
