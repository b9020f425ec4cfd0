// Stand-in for TaCZ (com.tacz.guns): GunTime, the monotonic millisecond clock gun timestamps use.
package com.tacz.guns.util.time;

public final class GunTime {
    private GunTime() {
    }

    public static long nowMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
