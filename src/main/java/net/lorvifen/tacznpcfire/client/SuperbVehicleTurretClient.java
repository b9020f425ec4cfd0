/*
 * Keeps the latest turret and gun angles received for each occupant entity and writes them into
 * the live client entity by reflection on later ticks. accept validates a sample and stores it in
 * SNAPSHOTS under the occupant id, keeping the higher server tick. tick looks up each occupant and
 * applies any unapplied snapshot through a TurretAccess cached per class. It drops snapshots that
 * were inactive once applied, whose occupant stayed unloaded past the timeout, or whose class has
 * no usable accessor. Both the unloading and the replacing of the level clear SNAPSHOTS.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

final class SuperbVehicleTurretClient {
    /**
     * This is two seconds: how long a snapshot may wait for its occupant entity to load before
     * tick discards it.
     */
    private static final long PENDING_TIMEOUT_NANOS = 2_000_000_000L;
    private static final Map<Integer, TurretSnapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, TurretAccess> ACCESSORS = new ConcurrentHashMap<>();
    /**
     * accessFor returns null for these classes without retrying, and each class is warned about
     * only when first added.
     */
    private static final Set<Class<?>> FAILED_ACCESSORS = ConcurrentHashMap.newKeySet();
    /**
     * This is compared by identity in tick to detect a level change.
     */
    private static Object currentLevel;

    private SuperbVehicleTurretClient() {
    }

    /**
     * A sample with a negative occupant id or a NaN or infinite angle is dropped. The firing flag
     * becomes the snapshot's active flag, and serverTime becomes its tick.
     */
    static void accept(int occupantEntityId, int vehicleEntityId,
                       float turretYaw, float turretPitch,
                       float weaponYaw, float weaponPitch,
                       boolean firing, long serverTime) {
        if (occupantEntityId < 0 || !Float.isFinite(turretYaw) || !Float.isFinite(turretPitch)
                || !Float.isFinite(weaponYaw) || !Float.isFinite(weaponPitch)) {
            return;
        }
        TurretSnapshot snapshot = new TurretSnapshot(vehicleEntityId, turretYaw, turretPitch,
                weaponYaw, weaponPitch, firing, serverTime, System.nanoTime());
        // Keep the newest snapshot; out-of-order packets with an older tick are dropped
        SNAPSHOTS.compute(occupantEntityId, (ignored, previous) ->
                previous == null || snapshot.serverTick >= previous.serverTick
                        ? snapshot : previous);
    }

    static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91073_ == null) {
            currentLevel = null;
            SNAPSHOTS.clear();
            return;
        }
        // A changed level clears snapshots kept from the previous one and skips processing for
        // this tick.
        if (currentLevel != minecraft.f_91073_) {
            currentLevel = minecraft.f_91073_;
            SNAPSHOTS.clear();
            return;
        }
        long now = System.nanoTime();
        for (Map.Entry<Integer, TurretSnapshot> entry : SNAPSHOTS.entrySet()) {
            TurretSnapshot snapshot = entry.getValue();
            Entity occupant = minecraft.f_91073_.m_6815_(entry.getKey());
            if (occupant == null) {
                // Entity not loaded yet; give up on the snapshot after the timeout
                if (now - snapshot.receivedNanos > PENDING_TIMEOUT_NANOS) {
                    // The two-argument remove deletes the entry only if it still holds this
                    // snapshot, so a newer one stored by accept meanwhile survives.
                    SNAPSHOTS.remove(entry.getKey(), snapshot);
                }
                continue;
            }
            // An active snapshot stays in the map and is skipped here until a newer tick replaces
            // it.
            if (snapshot.appliedServerTick == snapshot.serverTick) {
                continue;
            }
            TurretAccess access = accessFor(occupant.getClass());
            if (access == null) {
                SNAPSHOTS.remove(entry.getKey(), snapshot);
                continue;
            }
            // A failed apply has already marked the class failed and dropped its accessor, so on
            // the next tick accessFor returns null and the snapshot is removed.
            if (access.apply(occupant, snapshot.turretYaw, snapshot.turretPitch,
                    snapshot.gunYaw, snapshot.gunPitch)) {
                snapshot.appliedServerTick = snapshot.serverTick;
                if (!snapshot.active) {
                    SNAPSHOTS.remove(entry.getKey(), snapshot);
                }
            }
        }
    }

    /**
     * All fifteen public methods must exist; if any is missing, the class is recorded as failed
     * and null is returned.
     */
    private static TurretAccess accessFor(Class<?> occupantType) {
        TurretAccess cached = ACCESSORS.get(occupantType);
        if (cached != null) {
            return cached;
        }
        if (FAILED_ACCESSORS.contains(occupantType)) {
            return null;
        }
        try {
            TurretAccess access = new TurretAccess(
                    occupantType.getMethod("getTurretYRot"),
                    occupantType.getMethod("getTurretXRot"),
                    occupantType.getMethod("setTurretYRotO", float.class),
                    occupantType.getMethod("setTurretXRotO", float.class),
                    occupantType.getMethod("setTurretYRot", float.class),
                    occupantType.getMethod("setTurretXRot", float.class),
                    occupantType.getMethod("getGunYRot"),
                    occupantType.getMethod("getGunXRot"),
                    occupantType.getMethod("setGunYRotO", float.class),
                    occupantType.getMethod("setGunXRotO", float.class),
                    occupantType.getMethod("setGunYRot", float.class),
                    occupantType.getMethod("setGunXRot", float.class),
                    occupantType.getMethod("getNthEntity", int.class),
                    occupantType.getMethod("getTurretControllerIndex"),
                    occupantType.getMethod("getPassengerWeaponStationControllerIndex"));
            ACCESSORS.put(occupantType, access);
            return access;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            if (FAILED_ACCESSORS.add(occupantType)) {
                TaczNpcFireMod.warn("SuperbWarfare client turret sync unavailable for "
                        + occupantType.getName() + ": " + ex.getClass().getSimpleName());
            }
            return null;
        }
    }

    private static final class TurretSnapshot {
        private final int targetEntityId;
        private final float turretYaw;
        private final float turretPitch;
        private final float gunYaw;
        private final float gunPitch;
        private final boolean active;
        private final long serverTick;
        private final long receivedNanos;
        /**
         * Starting at Long.MIN_VALUE makes a new snapshot count as unapplied unless its own tick
         * is Long.MIN_VALUE.
         */
        private long appliedServerTick = Long.MIN_VALUE;

        private TurretSnapshot(int targetEntityId, float turretYaw, float turretPitch,
                               float gunYaw, float gunPitch, boolean active,
                               long serverTick, long receivedNanos) {
            this.targetEntityId = targetEntityId;
            this.turretYaw = turretYaw;
            this.turretPitch = turretPitch;
            this.gunYaw = gunYaw;
            this.gunPitch = gunPitch;
            this.active = active;
            this.serverTick = serverTick;
            this.receivedNanos = receivedNanos;
        }
    }

    private static final class TurretAccess {
        private final Method getYaw;
        private final Method getPitch;
        private final Method setOldYaw;
        private final Method setOldPitch;
        private final Method setYaw;
        private final Method setPitch;
        private final Method getGunYaw;
        private final Method getGunPitch;
        private final Method setOldGunYaw;
        private final Method setOldGunPitch;
        private final Method setGunYaw;
        private final Method setGunPitch;
        private final Method getNthEntity;
        private final Method getTurretControllerIndex;
        private final Method getPassengerWeaponControllerIndex;

        private TurretAccess(Method getYaw, Method getPitch,
                             Method setOldYaw, Method setOldPitch,
                             Method setYaw, Method setPitch,
                             Method getGunYaw, Method getGunPitch,
                             Method setOldGunYaw, Method setOldGunPitch,
                             Method setGunYaw, Method setGunPitch,
                             Method getNthEntity, Method getTurretControllerIndex,
                             Method getPassengerWeaponControllerIndex) {
            this.getYaw = getYaw;
            this.getPitch = getPitch;
            this.setOldYaw = setOldYaw;
            this.setOldPitch = setOldPitch;
            this.setYaw = setYaw;
            this.setPitch = setPitch;
            this.getGunYaw = getGunYaw;
            this.getGunPitch = getGunPitch;
            this.setOldGunYaw = setOldGunYaw;
            this.setOldGunPitch = setOldGunPitch;
            this.setGunYaw = setGunYaw;
            this.setGunPitch = setGunPitch;
            this.getNthEntity = getNthEntity;
            this.getTurretControllerIndex = getTurretControllerIndex;
            this.getPassengerWeaponControllerIndex = getPassengerWeaponControllerIndex;
        }

        /**
         * The turret pair and the gun pair are handled independently, each only when
         * applyServerSnapshot agrees, given whether that part's controller exists. For each pair
         * applied, the current yaw and pitch are first copied into the O setters. Yaw then goes
         * through nearestYaw with the current yaw as reference, and pitch is set as received. This
         * returns true even when both pairs were skipped.
         */
        private boolean apply(Entity entity, float turretYaw, float turretPitch,
                              float gunYaw, float gunPitch) {
            try {
                if (SuperbVehicleTurretSyncPolicy.applyServerSnapshot(
                        !controllerMissing(entity, getTurretControllerIndex))) {
                    float oldYaw = ((Number) getYaw.invoke(entity)).floatValue();
                    float oldPitch = ((Number) getPitch.invoke(entity)).floatValue();
                    setOldYaw.invoke(entity, oldYaw);
                    setOldPitch.invoke(entity, oldPitch);
                    setYaw.invoke(entity,
                            SuperbVehicleTurretSyncPolicy.nearestYaw(oldYaw, turretYaw));
                    setPitch.invoke(entity, turretPitch);
                }
                if (SuperbVehicleTurretSyncPolicy.applyServerSnapshot(
                        !controllerMissing(entity, getPassengerWeaponControllerIndex))) {
                    float oldGunYaw = ((Number) getGunYaw.invoke(entity)).floatValue();
                    float oldGunPitch = ((Number) getGunPitch.invoke(entity)).floatValue();
                    setOldGunYaw.invoke(entity, oldGunYaw);
                    setOldGunPitch.invoke(entity, oldGunPitch);
                    setGunYaw.invoke(entity,
                            SuperbVehicleTurretSyncPolicy.nearestYaw(oldGunYaw, gunYaw));
                    setGunPitch.invoke(entity, gunPitch);
                }
                return true;
            } catch (ReflectiveOperationException | RuntimeException ex) {
                if (FAILED_ACCESSORS.add(entity.getClass())) {
                    TaczNpcFireMod.warn("SuperbWarfare client turret state apply failed for "
                            + entity.getClass().getName() + ": " + ex.getClass().getSimpleName());
                }
                ACCESSORS.remove(entity.getClass(), this);
                return false;
            }
        }

        /**
         * A negative index such as -1 counts as missing before getNthEntity is called.
         */
        private boolean controllerMissing(Entity entity, Method controllerIndex)
                throws ReflectiveOperationException {
            int index = ((Number) controllerIndex.invoke(entity)).intValue();
            return index < 0 || getNthEntity.invoke(entity, index) == null;
        }
    }

}
