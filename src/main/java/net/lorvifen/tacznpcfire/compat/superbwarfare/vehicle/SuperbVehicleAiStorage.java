/*
 * Keeps one AI state per vehicle in a shared, synchronized, weak-keyed cache. Each state is loaded
 * lazily from the vehicle's persistent NBT under NBT_KEY and is written back only when save is
 * called. Callers get a state, change it, then save it; unsaved changes live only in memory.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.minecraft.nbt.CompoundTag;

public final class SuperbVehicleAiStorage {
    public static final String NBT_KEY = "lorvifen_warfare:superb_vehicle_ai";
    private static final int COMPOUND_TAG = 10;

    /**
     * Weak keys let an entry go once nothing else holds the vehicle; the synchronized wrapper
     * locks each map call.
     */
    private static final Map<VehicleEntity, SuperbVehicleAiState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SuperbVehicleAiStorage() {}

    public static SuperbVehicleAiState get(VehicleEntity vehicle) {
        // The first call loads from NBT and caches the result; later calls return that same
        // object.
        return STATES.computeIfAbsent(vehicle, SuperbVehicleAiStorage::load);
    }

    public static void save(VehicleEntity vehicle, SuperbVehicleAiState state) {
        if (vehicle == null || state == null) return;
        vehicle.getPersistentData().m_128365_(NBT_KEY, state.save());
    }

    public static boolean isEnabled(VehicleEntity vehicle) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.VEHICLE_AI)) return false;
        if (vehicle == null) return false;
        SuperbVehicleAiState cached = STATES.get(vehicle);
        // Prefers the cached flag, which may hold unsaved changes; otherwise it reads the NBT
        // directly and does not fill the cache.
        if (cached != null) return cached.enabled;
        CompoundTag tag = vehicle.getPersistentData();
        return tag.m_128425_(NBT_KEY, COMPOUND_TAG)
                && tag.m_128469_(NBT_KEY).m_128471_("Enabled");
    }

    private static SuperbVehicleAiState load(VehicleEntity vehicle) {
        CompoundTag tag = vehicle.getPersistentData();
        // A missing entry, or one of a type other than compound, gives a fresh default state.
        if (!tag.m_128425_(NBT_KEY, COMPOUND_TAG)) {
            return new SuperbVehicleAiState();
        }
        return SuperbVehicleAiState.load(tag.m_128469_(NBT_KEY));
    }
}
