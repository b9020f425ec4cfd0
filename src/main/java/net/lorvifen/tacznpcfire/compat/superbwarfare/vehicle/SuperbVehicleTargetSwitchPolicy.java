/*
 * Gates target switching with a tick-based lock and computes when that lock expires.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

final class SuperbVehicleTargetSwitchPolicy {

    private SuperbVehicleTargetSwitchPolicy() {
    }

    static boolean maySwitch(
            boolean hasLockedShard,
            boolean forcedRetarget,
            long tick,
            long switchLockUntilTick) {
        // Switching is allowed with no locked shard, when forced, or once the tick reaches the
        // lock end; a negative lock end counts as 0.
        return !hasLockedShard
                || forcedRetarget
                || tick >= Math.max(0L, switchLockUntilTick);
    }

    static long nextSwitchTick(long tick, int intervalTicks) {
        // The interval is clamped to 0..600: 900 gives 600 and −5 gives 0, so tick 100 with an
        // interval of 40 gives 140.
        long delay = Math.max(0, Math.min(600, intervalTicks));
        return Math.max(0L, tick) + delay;
    }
}
