/*
 * Wires the TACZ event bridge into the mod only when ModList reports tacz as loaded. The
 * implementation class is loaded by name and its static register method is called reflectively, so
 * this class names no TACZ types. Any failure is logged as a warning and the mod continues without
 * the bridge.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Method;
import java.util.function.Function;

import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;

final class TaczEventCompatBootstrap {
    private TaczEventCompatBootstrap() {
    }

    static void registerIfLoaded(TaczNpcFireMod mod,
                                 ManagedNpcStateRegistry stateRegistry,
                                 Function<NpcFireState, TaczNpcFireMod.Policy> policyResolver) {
        if (!ModList.get().isLoaded("tacz")) {
            return;
        }
        // Catching Throwable also covers linkage errors such as NoClassDefFoundError, raised when
        // the implementation's TACZ references cannot be resolved.
        try {
            Class<?> implementation = WarfareReflection.forName("net.lorvifen.tacznpcfire.TaczEventCompat_1_1_8", true, TaczEventCompatBootstrap.class.getClassLoader());
            Method register = WarfareReflection.getDeclaredMethod(implementation, "register", TaczNpcFireMod.class, ManagedNpcStateRegistry.class, Function.class);
            register.setAccessible(true);
            // A null receiver works because register is static; the three arguments are passed
            // through unchanged.
            register.invoke(null, mod, stateRegistry, policyResolver);
        } catch (Throwable throwable) {
            TaczNpcFireMod.warn("TACZ event compatibility disabled: " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }
    }
}
