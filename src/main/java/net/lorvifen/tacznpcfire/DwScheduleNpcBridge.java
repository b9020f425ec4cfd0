/*
 * Connects entity code to a schedule registry that is found only at runtime, with no compile-time
 * dependency on it. initialize resolves the registry's static methods as method handles and
 * registers a provider whose callbacks go to DwDayCycleRuntime, plus preset storage backed by
 * DwDayCycleProfiles where the registry supports it. The query methods forward through those
 * handles but return fixed fallbacks while ready is false, so initialize must run before they can
 * give registry answers.
 */
package net.lorvifen.tacznpcfire;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1309;

final class DwScheduleNpcBridge {
    /**
     * nativeDayEntry stays null when its entity or entry class cannot be loaded, which makes
     * hasNativeLoadout and allowsIdleGun return false.
     */
    private static MethodHandle selected, blocked, sleep, nativeDayEntry;
    /**
     * Set only after the register call returns, so a failed registration keeps the fallbacks in
     * force even if some handles were already assigned.
     */
    private static boolean ready;

    private DwScheduleNpcBridge() {
    }

    static void initialize() {
        try {
            // If this class is missing, initialization ends silently and ready stays false.
            Class<?> registry = Class.forName("net.lorvifen.npc.api.schedule.NpcScheduleProviderRegistry");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            selected = lookup.findStatic(registry, "selected", MethodType.methodType(String.class, class_1309.class));
            blocked = lookup.findStatic(registry, "blocked", MethodType.methodType(boolean.class, class_1309.class));
            sleep = lookup.findStatic(registry, "sleep", MethodType.methodType(boolean.class, class_1309.class, boolean.class));
            try {
                ClassLoader loader = registry.getClassLoader();
                Class<?> npc = Class.forName("net.lorvifen.npc.LorvifenNpcEntity", false, loader);
                Class<?> entry = Class.forName("net.lorvifen.npc.NpcDayCycle$Entry", false, loader);
                // asType widens the return to Object so allowsIdleGun can call invokeExact without
                // naming the entry class at compile time.
                nativeDayEntry = lookup.findVirtual(npc, "dayEntry", MethodType.methodType(entry))
                        .asType(MethodType.methodType(Object.class, class_1309.class));
            } catch (ReflectiveOperationException ignored) {
            }
            // The predicate accepts every entity; the other callbacks bind to DwDayCycleRuntime.
            registry.getMethod("register", String.class, String.class, Function.class, BiFunction.class, Function.class,
                    Predicate.class, Consumer.class, Consumer.class).invoke(null, "lorvifen_warfare:military", "lorvifen_warfare.schedule.title",
                    (Function<class_1309, String>) DwDayCycleRuntime::document,
                    (BiFunction<class_1309, String, Runnable>) DwDayCycleRuntime::prepareSave,
                    (Function<class_1309, String>) DwDayCycleRuntime::catalog,
                    (Predicate<class_1309>) npc -> true,
                    (Consumer<class_1309>) DwDayCycleRuntime::beginTick,
                    (Consumer<class_1309>) DwDayCycleRuntime::suspend);
            ready = true;
            // A registry without registerPresets still counts as ready, but an exception thrown
            // inside registerPresets reaches the outer catch and is only logged, with ready
            // already true.
            try {
                registry.getMethod("registerPresets", String.class, Supplier.class, Function.class, BiConsumer.class)
                        .invoke(null, "lorvifen_warfare:military", (Supplier<String>) DwDayCycleProfiles::list,
                                (Function<String, String>) DwDayCycleProfiles::load,
                                (BiConsumer<String, String>) DwDayCycleProfiles::save);
            } catch (NoSuchMethodException ignored) {
            }
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException | LinkageError failure) {
            // Other reflective or linkage failures are logged rather than rethrown.
            TaczNpcFireMod.warn("DNPC schedule API unavailable: " + failure);
        }
    }

    static String selected(class_1309 npc) {
        // Both non-Lorvifen entities and an unregistered API report "legacy".
        if (!ready || !DwNpcActorApi.isLorvifenNpc(npc)) return "legacy";
        try {
            // invokeExact needs the exact call-site type, hence the String cast and the single
            // class_1309 argument.
            return (String) selected.invokeExact(npc);
        } catch (Throwable error) {
            throw failure(error);
        }
    }

    static boolean blocked(class_1309 npc) {
        if (!ready) return false;
        try {
            return (boolean) blocked.invokeExact(npc);
        } catch (Throwable error) {
            throw failure(error);
        }
    }

    static boolean sleep(class_1309 npc, boolean value) {
        if (!ready) return false;
        try {
            return (boolean) sleep.invokeExact(npc, value);
        } catch (Throwable error) {
            throw failure(error);
        }
    }

    static boolean hasNativeLoadout(class_1309 npc) {
        return nativeDayEntry != null && DwDayCycleRuntime.nativeSchedule(npc);
    }

    /**
     * Returns false when there is no native loadout, when npc.method_6113() is true, or when the
     * registry blocks the entity; otherwise it is true only while the entity's dayEntry is null.
     */
    static boolean allowsIdleGun(class_1309 npc) {
        if (!hasNativeLoadout(npc) || npc.method_6113() || blocked(npc)) return false;
        try {
            Object entry = (Object) nativeDayEntry.invokeExact(npc);
            return entry == null;
        } catch (Throwable error) {
            throw failure(error);
        }
    }

    /**
     * Errors are rethrown unchanged, and any other throwable comes back wrapped in an
     * IllegalStateException, so callers can write throw failure(error) and the compiler sees every
     * path end.
     */
    private static RuntimeException failure(Throwable error) {
        if (error instanceof Error fatal) throw fatal;
        return new IllegalStateException("DNPC schedule API failed", error);
    }
}
