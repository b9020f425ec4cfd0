package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

final class SuperbVehicleAmmoStoragePolicy {
    private static final int RAPID_FIRE_THRESHOLD_RPM = 300;
    private static final int VIRTUAL_FEED_BUFFER_TICKS = 40;

    private SuperbVehicleAmmoStoragePolicy() {}

    /**
     * Negative counters read as zero loaded rounds.
     */
    static int loadedRounds(boolean useVirtualAmmo, int nativeAmmo, int virtualAmmo) {
        return Math.max(0, useVirtualAmmo ? virtualAmmo : nativeAmmo);
    }

    static int capacity(int policyCapacity, int nativeMagazine, int feedLoadAmount) {
        return capacity(policyCapacity, nativeMagazine, feedLoadAmount, 1, 0, false);
    }

    /**
     * An explicit policy capacity wins, then the native magazine. Otherwise the larger of the feed
     * load amount and the per-shot cost is used, and rapid non-explosive weapons get enough rounds
     * for a short buffer of sustained fire.
     */
    static int capacity(int policyCapacity, int nativeMagazine, int feedLoadAmount, int shootCost,
                        int rpm, boolean explosive) {
        if (policyCapacity > 0) return clamp(policyCapacity);
        if (nativeMagazine > 0) return clamp(nativeMagazine);
        int recommended = Math.max(Math.max(1, feedLoadAmount), Math.max(1, shootCost));
        if (!explosive && rpm >= RAPID_FIRE_THRESHOLD_RPM) {
            // The RPM is converted to rounds per tick by dividing by 1200 (60 seconds at 20
            // ticks). For example, 600 rpm over 40 ticks gives ceil(20.0) = 20 projectiles,
            // multiplied by the per-shot cost.
            int bufferedProjectiles = (int) Math.ceil(rpm * VIRTUAL_FEED_BUFFER_TICKS / 1_200.0);
            recommended = Math.max(recommended, Math.max(1, bufferedProjectiles) * Math.max(1, shootCost));
        }
        return clamp(recommended);
    }

    private static int clamp(int capacity) {
        // Every result lies in 1 to 4096, so a magazine is never zero or unbounded.
        return Math.max(1, Math.min(4096, capacity));
    }
}
