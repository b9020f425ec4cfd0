/*
 * Forwards client muzzle-flash and shot calls to TaczClientMuzzleFlashBridge through method
 * handles, so callers can use it whether or not the tacz mod is present. The first call to any
 * public method runs a one-time setup. That setup checks for tacz, loads the bridge by name, runs
 * its initialize and binds its methods, and later calls just invoke the bound handles. When tacz
 * is absent or setup fails, the handles stay null and each method does nothing or returns null or
 * false. Failures are logged only once, through report.
 */
package net.lorvifen.tacznpcfire.compat.tacz.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class TaczClientCompatBootstrap {
    /**
     * Volatile so the unlocked check in initializeIfLoaded also sees the handles and flag that
     * initializeOnce wrote before setting this to true.
     */
    private static volatile boolean initialized;
    private static boolean entityEffects;
    private static boolean failureLogged;
    private static MethodHandle beginLegacy;
    private static MethodHandle beginEntity;
    private static MethodHandle end;
    private static MethodHandle shot;
    private static MethodHandle current;

    private TaczClientCompatBootstrap() {
    }

    /**
     * Double-checked locking: the fast path skips the lock once setup has run, and initializeOnce
     * re-checks inside the lock so racing threads set up only once.
     */
    public static void initializeIfLoaded() {
        if (initialized) {
            return;
        }
        synchronized (TaczClientCompatBootstrap.class) {
            initializeOnce();
        }
    }

    private static void initializeOnce() {
        if (initialized) {
            return;
        }
        // Without tacz the bridge is never loaded, and marking initialized leaves every handle
        // null, which turns each forwarding method into a no-op.
        if (!ModList.get().isLoaded("tacz")) {
            initialized = true;
            return;
        }

        try {
            // Loading the bridge by name only after the mod check keeps its TaCZ types from being
            // resolved when tacz is missing. Its initialize runs before any binding, so a bridge
            // that rejects the TaCZ version fails before a handle is set.
            Class<?> bridge = Class.forName("net.lorvifen.tacznpcfire.compat.tacz.client.TaczClientMuzzleFlashBridge");
            bridge.getMethod("initialize").invoke(null);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            beginLegacy = lookup.unreflect(bridge.getMethod("beginNativeFlash"));
            beginEntity = lookup.unreflect(bridge.getMethod("beginNativeFlash", class_1309.class));
            end = lookup.unreflect(bridge.getMethod("endNativeFlash"));
            shot = lookup.unreflect(bridge.getMethod("signalShot", class_1309.class, class_1799.class));
            current = lookup.unreflect(bridge.getMethod("currentEntity"));
            entityEffects = (boolean) bridge.getMethod("usesEntityEffects").invoke(null);
        } catch (Throwable e) {
            report(e);
        } finally {
            // Set even on failure so setup is not retried on each call; a failure after some
            // handles were bound leaves those handles in place.
            initialized = true;
        }
    }

    public static void signalShot(class_1309 entity, class_1799 stack) {
        initializeIfLoaded();
        if (shot != null) {
            try {
                shot.invokeExact(entity, stack);
            } catch (Throwable e) {
                report(e);
            }
        }
    }

    public static boolean usesEntityEffects() {
        initializeIfLoaded();
        return entityEffects;
    }

    public static class_1309 currentEntity() {
        initializeIfLoaded();
        if (current != null) {
            try {
                // invokeExact needs the call-site type to match the handle exactly, so the cast is
                // required; a failure is logged and treated as no current entity.
                return (class_1309) current.invokeExact();
            } catch (Throwable e) {
                report(e);
                return null;
            }
        }
        return null;
    }

    public static void beginNativeFlash() {
        initializeIfLoaded();
        if (beginLegacy != null) {
            try {
                beginLegacy.invokeExact();
            } catch (Throwable e) {
                report(e);
            }
        }
    }

    public static void beginNativeFlash(class_1309 entity) {
        initializeIfLoaded();
        if (beginEntity != null) {
            try {
                beginEntity.invokeExact(entity);
            } catch (Throwable e) {
                report(e);
            }
        }
    }

    public static void endNativeFlash() {
        initializeIfLoaded();
        if (end != null) {
            try {
                end.invokeExact();
            } catch (Throwable e) {
                report(e);
            }
        }
    }

    /**
     * Only the first failure is logged, so a broken bridge does not repeat the warning on every
     * later call; subsequent failures are dropped silently.
     */
    private static void report(Throwable e) {
        if (!failureLogged) {
            failureLogged = true;
            TaczNpcFireMod.warn("TaCZ client compatibility failed: " + e);
        }
    }
}
