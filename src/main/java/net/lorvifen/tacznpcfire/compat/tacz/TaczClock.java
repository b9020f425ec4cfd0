/*
 * Produces shot timestamps on TaCZ's GunTime clock when that class exposes a public nowMillis
 * returning long, and on System.currentTimeMillis otherwise. The method handle is resolved once
 * when the class is initialized. Timestamps are then expressed relative to a shooter's base
 * timestamp.
 */
package net.lorvifen.tacznpcfire.compat.tacz;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

/** Shot timestamps on TaCZ's GunTime clock when present, otherwise on the wall clock. */
public final class TaczClock {
    private static final MethodHandle NATIVE = nativeClock();

    private TaczClock() {}

    private static MethodHandle nativeClock() {
        try {
            Class<?> clock = Class.forName("com.tacz.guns.util.time.GunTime", false,
                    TaczClock.class.getClassLoader());
            Method method = clock.getMethod("nowMillis");
            // A nowMillis with the wrong return type fails class initialization instead of quietly
            // falling back.
            if (method.getReturnType() != long.class) {
                throw new IllegalStateException("TaCZ GunTime.nowMillis must return long");
            }
            return MethodHandles.publicLookup().unreflect(method);
        } catch (ClassNotFoundException | NoSuchMethodException absent) {
            return null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access TaCZ native clock", e);
        }
    }

    public static long nowMillis() {
        if (NATIVE == null) return System.currentTimeMillis();
        try {
            return (long) NATIVE.invokeExact();
        } catch (Throwable e) {
            throw new IllegalStateException("TaCZ native clock failed", e);
        }
    }

    public static long shotTimestamp(long wallNow, long scheduledWall, long baseTimestamp) {
        // A non-positive scheduledWall means "now".
        long scheduled = scheduledWall > 0L ? scheduledWall : wallNow;
        return NATIVE == null
                ? Math.max(0L, scheduled - baseTimestamp)
                : translate(wallNow, scheduled, nowMillis(), baseTimestamp);
    }

    /**
     * Shifts the scheduled time into the native clock by the same lag it has on the wall clock.
     * For example, wall 1000, scheduled 950, native 5000 and base 4000 give 5000 − 50 − 4000 =
     * 950. Results below zero clamp to 0.
     */
    static long translate(long wallNow, long scheduledWall, long nativeNow, long baseTimestamp) {
        return Math.max(0L, nativeNow - (wallNow - scheduledWall) - baseTimestamp);
    }
}
