package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

/** Counts consecutive aligned ticks before a 载具 主炮 is considered settled. */
public final class SuperbVehicleAimPolicy {
    public static final int REQUIRED_STABLE_TICKS = 3;

    private SuperbVehicleAimPolicy() {}

    public static int nextStableTicks(int currentStableTicks, boolean aligned) {
        if (!aligned) return 0;
        // Aligned ticks saturate at 3 and a negative count restarts from 0; any misalignment
        // resets.
        return Math.min(REQUIRED_STABLE_TICKS, Math.max(0, currentStableTicks) + 1);
    }

    public static boolean settled(int stableTicks) {
        return stableTicks >= REQUIRED_STABLE_TICKS;
    }
}
