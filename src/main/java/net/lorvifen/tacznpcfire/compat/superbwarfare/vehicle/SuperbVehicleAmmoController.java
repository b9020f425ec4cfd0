/*
 * Manages ammunition for vehicle weapons while the AI drives them. Each call to maintain walks the
 * vehicle's gun data map and does one of four things for each weapon: cancels a pending reload,
 * finishes a timed reload, readies the bolt, or starts a reload paid from the per-weapon reserve
 * in the AI state. Rounds for a pending reload are taken from the reserve when the reload starts.
 * They are held in the weapon's ammo state and go back to the reserve if the reload is cancelled.
 * The query methods read the same state so the AI can decide whether a weapon may fire. State is
 * saved only when something changed.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Map;

import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;

public final class SuperbVehicleAmmoController {
    private SuperbVehicleAmmoController() {}

    /**
     * Steps run in this order for each weapon: skip unusable entries, sync the virtual backup
     * count, check the allow rules, handle a running reload, then start a new reload only if the
     * weapon is empty.
     */
    public static void maintain(VehicleEntity vehicle, SuperbVehicleAiState state, long gameTime) {
        if (vehicle == null || state == null || !state.enabled || state.mode == SuperbVehicleAiMode.OFF
                || state.suspendedForPassenger || vehicle.isWreck()) {
            return;
        }
        Map<String, GunData> weapons = vehicle.getGunDataMap();
        if (weapons == null || weapons.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (Map.Entry<String, GunData> entry : weapons.entrySet()) {
            String key = entry.getKey();
            GunData data = entry.getValue();
            if (key == null || key.isBlank() || data == null || data.meleeOnly()) {
                continue;
            }
            SuperbVehicleAmmoPolicy policy = state.ammoPolicy(key);
            SuperbVehicleWeaponAmmoState ammo = state.weaponAmmoState(key);
            // This runs before the loaded count is read, so the count that follows sees an
            // up-to-date backup value.
            synchronizeNativeAvailableRounds(data);
            if (!allowed(state, key)) {
                changed |= cancelReload(state, key, policy, ammo);
                continue;
            }
            int loaded = loadedRounds(data);
            if (ammo.reloading()) {
                // If rounds appeared while the timed reload was running, the reload is cancelled
                // and its reserved rounds are refunded rather than loaded on top.
                if (loaded > 0) {
                    changed |= cancelReload(state, key, policy, ammo);
                    continue;
                }
                if (gameTime >= ammo.reloadEndTick) {
                    // This is copied into a local because the lambda needs an effectively final
                    // value and ammo.clear() runs right after it.
                    int loadedAfterReload = Math.max(0, ammo.reservedRounds);
                    vehicle.modifyGunData(key, target -> {
                        // The target passed in is checked again, because the map entry read
                        // earlier may not be the same object the vehicle hands back.
                        if (target != null && !target.meleeOnly()) {
                            completeReload(target, loadedAfterReload);
                        }
                    });
                    ammo.clear();
                    changed = true;
                }
                continue;
            }
            if (loaded > 0) {
                startBoltIfRequired(data);
                continue;
            }
            int maximum = magazineCapacity(data, policy);
            int transfer;
            // Example: capacity 30 and reserve 12 give a transfer of 12 and leave a reserve of 0.
            // An infinite policy transfers 30 and takes nothing from the reserve.
            if (policy.infinite()) {
                transfer = maximum;
            } else {
                int reserve = state.ammoReserve(key, policy);
                transfer = Math.min(maximum, reserve);
                if (transfer > 0) {
                    state.setAmmoReserve(key, reserve - transfer);
                }
            }
            // A transfer of zero means the reserve is empty, so the weapon stays unloaded and no
            // reload starts.
            if (transfer <= 0) {
                continue;
            }
            ammo.begin(gameTime + policy.reloadTicks(), transfer);
            changed = true;
        }
        if (changed) {
            SuperbVehicleAiStorage.save(vehicle, state);
        }
    }

    /**
     * Cancels every pending reload and refunds its reserved rounds to the reserve, then saves once
     * if any were cancelled.
     */
    static void suspend(VehicleEntity vehicle, SuperbVehicleAiState state) {
        if (vehicle == null || state == null || state.weaponAmmoStates.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (Map.Entry<String, SuperbVehicleWeaponAmmoState> entry : state.weaponAmmoStates.entrySet()) {
            changed |= cancelReload(state, entry.getKey(), state.ammoPolicy(entry.getKey()), entry.getValue());
        }
        if (changed) {
            SuperbVehicleAiStorage.save(vehicle, state);
        }
    }

    /**
     * Returns false when the server settings disallow vehicle AI or when the vehicle is null or
     * vehicle.m_9236_().f_46443_ is set. Otherwise it requires enabled stored state that is not
     * OFF and not suspended, and vehicle.m_146895_() must return null.
     */
    public static boolean manages(VehicleEntity vehicle) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.VEHICLE_AI)) return false;
        if (vehicle == null || vehicle.m_9236_().f_46443_) return false;
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        return state.enabled && state.mode != SuperbVehicleAiMode.OFF
                && !state.suspendedForPassenger && vehicle.m_146895_() == null;
    }

    /**
     * Returns null when nothing blocks firing. A running reload reports its remaining ticks: with
     * reloadEndTick 120 at gameTime 100 it reports 20, and past the end tick the value is clamped
     * to 0.
     */
    static String gateStatus(SuperbVehicleAiState state, String key, GunData data, long gameTime) {
        if (state == null || key == null || data == null) return null;
        SuperbVehicleWeaponAmmoState ammo = state.weaponAmmoStates.get(key);
        if (ammo != null && ammo.reloading()) {
            return "DW_RELOADING remainingTicks=" + Math.max(0L, ammo.reloadEndTick - gameTime);
        }
        if (loadedRounds(data) > 0) return null;
        SuperbVehicleAmmoPolicy policy = state.ammoPolicy(key);
        // An empty magazine is reported as DW_NO_AMMO only for a finite policy with no reserve;
        // otherwise a reload is still possible.
        return !policy.infinite() && state.ammoReserve(key, policy) <= 0
                ? "DW_NO_AMMO" : "DW_RELOAD_PENDING";
    }

    /**
     * A weapon is ready only if it is not reloading, has loaded rounds, and passes the gun's own
     * canShoot check against the vehicle's ammo supplier.
     */
    static boolean canEngageNow(VehicleEntity vehicle, SuperbVehicleAiState state, String key, GunData data) {
        if (vehicle == null || state == null || data == null) return false;
        SuperbVehicleWeaponAmmoState ammo = state.weaponAmmoStates.get(key);
        if (ammo != null && ammo.reloading()) return false;
        if (loadedRounds(data) <= 0) return false;
        try {
            synchronizeNativeAvailableRounds(data);
            return data.canShoot(vehicle.getAmmoSupplier());
        } catch (Throwable ignored) {
            // A failing native check counts as not ready to fire.
            return false;
        }
    }

    /**
     * Returns true if the weapon has loaded rounds, a reload in progress, an infinite policy, or a
     * positive reserve.
     */
    static boolean hasAmmunitionPotential(SuperbVehicleAiState state, String key, GunData data) {
        if (state == null || data == null) return false;
        if (loadedRounds(data) > 0) return true;
        SuperbVehicleWeaponAmmoState ammo = state.weaponAmmoStates.get(key);
        if (ammo != null && ammo.reloading()) return true;
        SuperbVehicleAmmoPolicy policy = state.ammoPolicy(key);
        return policy.infinite() || state.ammoReserve(key, policy) > 0;
    }

    /**
     * Each value read here falls back to 0 if the read throws, and the consumer load amount is
     * consulted only for virtual ammo. Example: with no explicit or native size, RPM 600, a cost
     * of 1 and no explosion, the buffer gives ceil(600*40/1200) = 20 rounds.
     */
    static int magazineCapacity(GunData data, SuperbVehicleAmmoPolicy policy) {
        int explicit = policy == null ? 0 : policy.magazineCapacity();
        int policyMagazine = 0;
        try {
            Object value = data.get(GunProp.MAGAZINE);
            if (value instanceof Number number) policyMagazine = number.intValue();
        } catch (Throwable ignored) {}

        int consumerCapacity = 0;
        if (usesVirtualAmmo(data)) {
            try {
                consumerCapacity = data.selectedAmmoConsumer().getLoadAmount();
            } catch (Throwable ignored) {}
        }
        return SuperbVehicleAmmoStoragePolicy.capacity(explicit, policyMagazine, consumerCapacity,
                number(data, GunProp.AMMO_COST_PER_SHOOT, 1), number(data, GunProp.RPM, 0),
                decimal(data, GunProp.EXPLOSION_RADIUS, 0.0) > 0.0);
    }

    static int loadedRounds(GunData data) {
        if (data == null) return 0;
        return SuperbVehicleAmmoStoragePolicy.loadedRounds(
                usesVirtualAmmo(data), data.ammo.get(), data.virtualAmmo.get());
    }

    /**
     * Negative counts are clamped to 0. Virtual weapons zero the native count and mirror the
     * amount into the backup count; native weapons zero the virtual count.
     */
    private static void setLoadedRounds(GunData data, int rounds) {
        int amount = Math.max(0, rounds);
        if (usesVirtualAmmo(data)) {
            data.ammo.set(0);
            data.virtualAmmo.set(amount);
            data.backupAmmoCount.set(amount);
            return;
        }
        data.ammo.set(amount);
        data.virtualAmmo.set(0);
    }

    static void synchronizeNativeAvailableRounds(GunData data) {
        if (data == null || !usesVirtualAmmo(data)) return;
        int available = Math.max(0, data.virtualAmmo.get());
        // Keep the backup ammo count aligned with the rounds in the virtual magazine.
        if (data.backupAmmoCount.get() != available) {
            data.backupAmmoCount.set(available);
        }
    }

    /**
     * Rounds are written first, so if a later reset throws, the magazine is still filled.
     */
    private static void completeReload(GunData data, int rounds) {
        setLoadedRounds(data, rounds);
        try {
            data.isEmpty.set(false);
            data.hideBulletChain.set(false);
            data.fireIndex.reset();
            data.bolt.needed.set(false);
            data.bolt.actionTimer.reset();
        } catch (Throwable ignored) {}
    }

    private static void startBoltIfRequired(GunData data) {
        try { if (data.shouldStartBolt()) data.startBolt(); } catch (Throwable ignored) {}
    }

    private static int number(GunData data, GunProp<?, ?> prop, int defaultValue) {
        try { return data.get(prop) instanceof Number number ? number.intValue() : defaultValue; }
        catch (Throwable ignored) { return defaultValue; }
    }

    private static double decimal(GunData data, GunProp<?, ?> prop, double defaultValue) {
        try { return data.get(prop) instanceof Number number ? number.doubleValue() : defaultValue; }
        catch (Throwable ignored) { return defaultValue; }
    }

    private static boolean usesVirtualAmmo(GunData data) {
        if (data == null) return false;
        try { return data.useBackpackAmmo(); } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns whether a reload was cancelled, so callers know to save. For a finite policy, a
     * reserve of 5 with 12 reserved rounds becomes 17.
     */
    private static boolean cancelReload(SuperbVehicleAiState state, String key,
                                        SuperbVehicleAmmoPolicy policy,
                                        SuperbVehicleWeaponAmmoState ammo) {
        if (ammo == null || !ammo.reloading()) return false;
        if (policy != null && !policy.infinite()) {
            state.setAmmoReserve(key, state.ammoReserve(key, policy) + ammo.reservedRounds);
        }
        ammo.clear();
        return true;
    }

    private static boolean allowed(SuperbVehicleAiState state, String key) {
        // When weapon rules exist, the first rule with a matching key decides, and a weapon with
        // no rule is disallowed. Without rules, an empty allowedWeapons set allows every weapon.
        if (!state.weaponRules.isEmpty()) {
            for (SuperbVehicleWeaponRule rule : state.weaponRules) {
                if (rule.weaponKey().equals(key)) return rule.enabled();
            }
            return false;
        }
        return state.allowedWeapons.isEmpty() || state.allowedWeapons.contains(key);
    }
}
