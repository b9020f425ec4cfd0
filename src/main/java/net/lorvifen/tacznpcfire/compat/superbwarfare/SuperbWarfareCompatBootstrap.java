/*
 * Turns on an optional compatibility layer at most once and sends every later gun or vehicle query
 * either to an adapter loaded by reflection or to a fallback that does nothing. initializeIfLoaded
 * checks a JVM property, whether the mod is loaded and an ABI check before it touches the adapter
 * class. Any failure leaves api on UNAVAILABLE. The static facade methods read the volatile api
 * field, so calls made before or without a successful initialization get the fallback answers. The
 * five vehicle queries first use a shared DwVehicleProvider when one is registered and available,
 * and use the adapter otherwise.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.lang.reflect.Constructor;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotRequest;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.lorvifen.warfare.api.vehicle.DwVehicleProvider;
import net.lorvifen.warfare.api.vehicle.DwVehicleServices;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;

public final class SuperbWarfareCompatBootstrap {

    /**
     * Sentinel for the disabled state; available() compares by identity, so this instance is what
     * every failure path must store.
     */
    private static final SuperbWarfareApi UNAVAILABLE = new UnavailableApi();

    /**
     * Volatile so other threads see the adapter once it is published; it is assigned only after
     * initialize() has returned normally.
     */
    private static volatile SuperbWarfareApi api = UNAVAILABLE;
    /**
     * Set at the very start of the first call, so any later call returns at once even when that
     * first call disabled compatibility; nothing retries.
     */
    private static volatile boolean initialized;

    private SuperbWarfareCompatBootstrap() {
    }

    public static synchronized void initializeIfLoaded() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // for example, -Dlorvifen_warfare.disableSuperbWarfareCompat=true skips everything below.
        if (Boolean.getBoolean("lorvifen_warfare.disableSuperbWarfareCompat")) {
            TaczNpcFireMod.log("SuperbWarfare compatibility disabled by JVM property.");
            return;
        }
        if (!ModList.get().isLoaded("superbwarfare")) {
            TaczNpcFireMod.log("SuperbWarfare compatibility inactive: optional mod is not loaded.");
            return;
        }
        // The version is used only in the success log; an absent container gives "unknown".
        String version = ModList.get().getModContainerById("superbwarfare")
                .map(container -> container.getModInfo().getVersion())
                .orElse("unknown");
        // This check runs before the adapter class is named, so a failed check never loads the
        // adapter class or anything it references.
        if (!SuperbWarfareMixinStatus.latestAbiVerified()) {
            TaczNpcFireMod.warn("SuperbWarfare compatibility disabled before adapter load: "
                    + SuperbWarfareMixinStatus.compatibilityState() + ": "
                    + SuperbWarfareMixinStatus.compatibilityDetail());
            return;
        }

        try {
            // The version-specific adapter is loaded reflectively, only after the ABI check has passed.
            Class<?> implementation = WarfareReflection.forName(
                    "net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareApi_0_8_9",
                    true,
                    SuperbWarfareCompatBootstrap.class.getClassLoader()
            );
            // A missing or inaccessible no-argument constructor throws here, and the catch below
            // turns that into the disabled state.
            Constructor<?> constructor = implementation.getDeclaredConstructor();
            Object instance = constructor.newInstance();
            if (!(instance instanceof SuperbWarfareApi loadedApi)) {
                throw new IllegalStateException("compatibility implementation does not implement SuperbWarfareApi");
            }
            // initialize() runs before the assignment, so if it throws, callers never see a
            // half-set-up adapter.
            loadedApi.initialize();
            api = loadedApi;
            TaczNpcFireMod.log("SuperbWarfare compatibility active; version=" + version
                    + ", verified adapter=" + loadedApi.abiVersion());
        } catch (Throwable throwable) {
            // Catching Throwable also covers linkage errors raised while loading the adapter
            // class; the field is reset to the sentinel in case anything was assigned.
            api = UNAVAILABLE;
            TaczNpcFireMod.warn("SuperbWarfare compatibility disabled: " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }
    }

    public static boolean available() {
        return api != UNAVAILABLE;
    }

    public static String abiVersion() {
        return api.abiVersion();
    }

    /**
     * Exposes the current adapter under the shared gun-adapter type; when disabled, its inspect
     * and fireOneShot report unavailable results instead of throwing.
     */
    public static ManagedGunAdapter weaponAdapter() {
        return api;
    }

    public static boolean isGun(class_1799 stack) {
        return api.isGun(stack);
    }

    public static boolean isSupportedGun(class_1799 stack) {
        return api.isSupportedGun(stack);
    }

    public static SuperbGunInfo inspectGun(class_1799 stack) {
        return api.inspectGun(stack);
    }

    public static boolean isRenderableGun(class_1799 stack) {
        return api.isRenderableGun(stack);
    }

    public static boolean sameGun(class_1799 left, class_1799 right) {
        return api.sameGun(left, right);
    }

    public static class_1799 createValidatedGunStack(class_2960 itemId) {
        return api.createValidatedGunStack(itemId);
    }

    public static void suppressCompetingGunGoal(class_1308 mob) {
        api.suppressCompetingGunGoal(mob);
    }

    public static boolean isVehicle(class_1297 entity) {
        return api.isVehicle(entity);
    }

    /**
     * Prefers the shared vehicle provider when one is available; otherwise falls back to the local adapter.
     */
    public static class_1297 findHostileVehicle(class_1309 npc, double range) {
        // The provider is looked up on every call. It is used only when it is non-null and reports
        // available(); otherwise the answer comes from api, which, when disabled, gives null here.
        DwVehicleProvider provider = DwVehicleServices.provider();
        return provider != null && provider.available()
                ? provider.findHostileVehicle(npc, range)
                : api.findHostileVehicle(npc, range);
    }

    public static boolean isHostileVehicleForNpc(class_1309 npc, class_1297 vehicle) {
        DwVehicleProvider provider = DwVehicleServices.provider();
        return provider != null && provider.available()
                ? provider.isHostileVehicleForNpc(npc, vehicle)
                : api.isHostileVehicleForNpc(npc, vehicle);
    }

    /**
     * Either branch may return null (the fallback adapter always does), so callers must handle a
     * missing aim point.
     */
    public static class_243 vehicleAimPoint(class_1297 vehicle) {
        DwVehicleProvider provider = DwVehicleServices.provider();
        return provider != null && provider.available()
                ? provider.aimPoint(vehicle)
                : api.vehicleAimPoint(vehicle);
    }

    public static boolean isVehicleAiEnabled(class_1297 entity) {
        DwVehicleProvider provider = DwVehicleServices.provider();
        return provider != null && provider.available()
                ? provider.isAiEnabled(entity)
                : api.isVehicleAiEnabled(entity);
    }

    public static SuperbVehicleCrewAction vehicleCrewAction(class_1309 npc) {
        DwVehicleProvider provider = DwVehicleServices.provider();
        return provider != null && provider.available()
                ? provider.crewAction(npc)
                : api.vehicleCrewAction(npc);
    }

    private static String readVersion(Object modInfo) {
        if (modInfo == null) {
            return "unknown";
        }
        try {
            Class<?> modInfoType = WarfareReflection.forName(
                    "net.neoforged.neoforgespi.language.IModInfo",
                    false,
                    SuperbWarfareCompatBootstrap.class.getClassLoader()
            );
            Object version = modInfoType.getMethod("getVersion").invoke(modInfo);
            return version == null ? "unknown" : version.toString();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return "unknown";
        }
    }

    /**
     * Null-object adapter: each query answers false, null, an unavailable info/result object, or
     * does nothing, so callers need no separate availability check.
     */
    private static final class UnavailableApi implements SuperbWarfareApi {

        @Override
        public String abiVersion() {
            return "unavailable";
        }

        @Override
        public void initialize() {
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
        public boolean isSupportedGun(class_1799 stack) {
            return false;
        }

        @Override
        public SuperbGunInfo inspectGun(class_1799 stack) {
            return SuperbGunInfo.unavailable();
        }

        @Override
        public ManagedGunInfo inspect(class_1799 stack) {
            // Reports unavailable but keeps this adapter's id, so the result still says which
            // adapter answered.
            return ManagedGunInfo.unavailable(adapterId());
        }

        @Override
        public boolean isRenderableGun(class_1799 stack) {
            return false;
        }

        @Override
        public boolean sameGun(class_1799 left, class_1799 right) {
            return false;
        }

        @Override
        public class_1799 createValidatedGunStack(class_2960 itemId) {
            // Returns the shared empty stack constant rather than null, so callers can test
            // emptiness.
            return class_1799.field_8037;
        }

        @Override
        public void suppressCompetingGunGoal(class_1308 mob) {
        }

        @Override
        public boolean setLoadedRounds(class_1799 stack, int loadedRounds) {
            return false;
        }

        @Override
        public ManagedGunShotResult fireOneShot(ManagedGunShotRequest request) {
            return ManagedGunShotResult.unavailable();
        }

        @Override
        public boolean isVehicle(class_1297 entity) {
            return false;
        }

        @Override
        public class_1297 findHostileVehicle(class_1309 npc, double range) {
            // Null means no hostile vehicle was found.
            return null;
        }

        @Override
        public boolean isHostileVehicleForNpc(class_1309 npc, class_1297 vehicle) {
            return false;
        }

        @Override
        public class_243 vehicleAimPoint(class_1297 vehicle) {
            return null;
        }

        @Override
        public boolean isVehicleAiEnabled(class_1297 entity) {
            return false;
        }
    }
}
