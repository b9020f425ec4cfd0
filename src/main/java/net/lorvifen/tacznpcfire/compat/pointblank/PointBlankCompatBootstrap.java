/*
 * Picks, once per JVM, the PointBlank gun adapter that the rest of the mod reaches through
 * adapter(). initializeIfLoaded runs its checks in order: a JVM property opt-out, whether the
 * pointblank mod is loaded, and then which of two known GunItem class names resolves. Exactly one
 * of those names must resolve; the matching adapter class is then loaded by reflection and must
 * implement ManagedGunAdapter. Any failure leaves the shared volatile field on a stub whose
 * operations all report unavailable, so adapter() never returns null, even before or without
 * initialization.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotRequest;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

public final class PointBlankCompatBootstrap {
    /**
     * One shared stub instance, which is also the fallback restored when initialization fails.
     */
    private static final ManagedGunAdapter UNAVAILABLE = new UnavailableAdapter();

    /**
     * volatile so that callers of adapter(), which takes no lock, see the adapter published at the
     * end of initializeIfLoaded.
     */
    private static volatile ManagedGunAdapter adapter = UNAVAILABLE;
    private static volatile boolean initialized;

    private PointBlankCompatBootstrap() {
    }

    public static synchronized void initializeIfLoaded() {
        if (initialized) {
            return;
        }
        // Set before any check, so a disabled or failed setup is never retried on later calls.
        // Because the method is synchronized, a concurrent caller waits for the lock and then
        // returns here.
        initialized = true;

        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case; an absent property or any other value leaves compatibility enabled.
        if (Boolean.getBoolean("lorvifen_warfare.disablePointBlankCompat")) {
            TaczNpcFireMod.log("PointBlank compatibility disabled by JVM property.");
            return;
        }

        if (!ModList.get().isLoaded("pointblank")) {
            TaczNpcFireMod.log("PointBlank compatibility inactive: optional mod is not loaded.");
            return;
        }

        try {
            ClassLoader loader = PointBlankCompatBootstrap.class.getClassLoader();
            // Probing with initialize=false finds the class without running its static
            // initializers.
            boolean legacyApi = classAvailable("com.vicmatskiv.pointblank.item.GunItem", loader);
            boolean modernApi = classAvailable("mod.pbj.item.GunItem", loader);
            // Finding both APIs is an error rather than a choice; the catch below logs the error
            // and keeps the stub.
            if (legacyApi && modernApi) {
                throw new IllegalStateException("PointBlank 1.11 and 2.1 are both installed; keep exactly one version");
            }

            String implementationClass;
            if (modernApi) {
                implementationClass = "net.lorvifen.tacznpcfire.compat.pointblank.PointBlankManagedGunAdapter_2_1_0";
            } else if (legacyApi) {
                implementationClass = "net.lorvifen.tacznpcfire.compat.pointblank.PointBlankManagedGunAdapter_1_11_1";
            } else {
                throw new IllegalStateException("PointBlank mod is loaded but no supported 1.11/2.1 API was found");
            }

            // This load uses initialize=true, so the adapter's static initializers run now;
            // failures there surface as ExceptionInInitializerError, which rootCause unwraps.
            Class<?> loadedClass = WarfareReflection.forName(implementationClass, true, loader);
            Constructor<?> constructor = loadedClass.getDeclaredConstructor();
            Object loadedAdapter = constructor.newInstance();
            // A class that loads but does not implement this ManagedGunAdapter type is rejected
            // through the same fallback path.
            if (!(loadedAdapter instanceof ManagedGunAdapter managedGunAdapter)) {
                throw new IllegalStateException("PointBlank adapter has an invalid core ABI");
            }
            adapter = managedGunAdapter;
            TaczNpcFireMod.log("PointBlank compatibility active; verified adapter="
                    + adapter.abiVersion());
        } catch (Throwable throwable) {
            // Because Throwable is caught, LinkageError and reflection failures also end here, and
            // the mod keeps running on the stub.
            adapter = UNAVAILABLE;
            Throwable root = rootCause(throwable);
            TaczNpcFireMod.warn("PointBlank compatibility disabled: "
                    + root.getClass().getName() + ": " + root.getMessage());
        }
    }

    public static ManagedGunAdapter adapter() {
        return adapter;
    }

    /**
     * A ClassNotFoundException or any LinkageError counts as absent, so a class that exists but
     * cannot be linked reports false.
     */
    private static boolean classAvailable(String name, ClassLoader loader) {
        try {
            WarfareReflection.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Unwraps only reflection and static-initializer wrappers so the warning names the real
     * exception; any other type, a null cause or a self-referencing cause stops the walk. Example:
     * InvocationTargetException wrapping ExceptionInInitializerError wrapping
     * IllegalArgumentException yields the IllegalArgumentException.
     */
    private static Throwable rootCause(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof InvocationTargetException
                || current instanceof ExceptionInInitializerError) && current.getCause() != null
                && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Each method answers false or unavailable; createValidatedGunStack returns the shared
     * constant class_1799.field_8037 instead of null.
     */
    private static final class UnavailableAdapter implements ManagedGunAdapter {
        @Override
        public String adapterId() {
            return "pointblank";
        }

        @Override
        public String abiVersion() {
            return "unavailable";
        }

        @Override
        public boolean available() {
            return false;
        }

        @Override
        public boolean isGun(class_1799 stack) {
            return false;
        }

        @Override
        public ManagedGunInfo inspect(class_1799 stack) {
            return ManagedGunInfo.unavailable(adapterId());
        }

        @Override
        public boolean sameGun(class_1799 left, class_1799 right) {
            return false;
        }

        @Override
        public class_1799 createValidatedGunStack(class_2960 itemId) {
            return class_1799.field_8037;
        }

        @Override
        public boolean setLoadedRounds(class_1799 stack, int loadedRounds) {
            return false;
        }

        @Override
        public ManagedGunShotResult fireOneShot(ManagedGunShotRequest request) {
            return ManagedGunShotResult.unavailable();
        }
    }
}
