/*
 * Turns an NPC's seat in a VehicleEntity into a SuperbVehicleCrewAction, and finds vehicles it
 * should treat as hostile. actionFor reads the seat index, the seat info and two controller
 * indexes through wrappers that turn any Throwable into -1 or null. A failing seat lookup
 * therefore gives none, and failing controller lookups leave those roles unmatched. A vehicle is
 * hostile only if its persistent data holds an enabled AI compound whose Mode is not "OFF" and
 * whose faction DwFactionApi reports hostile. findHostileVehicle searches a bounded box around the
 * NPC and returns the nearest such vehicle.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Comparator;

import net.lorvifen.warfare.api.combat.DwFactionApi;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

public final class SuperbVehicleRecognition {
    private SuperbVehicleRecognition() {}

    public static SuperbVehicleCrewAction actionFor(class_1309 entity) {
        // Non-NPCs and entities not riding a VehicleEntity get none.
        if (!DwNpcActorApi.isNpc(entity) || !(entity.method_5854() instanceof VehicleEntity vehicle)) {
            return SuperbVehicleCrewAction.none();
        }
        int seatIndex = safeSeatIndex(vehicle, entity);
        // Covers both a seat index below zero from the vehicle and a failed lookup.
        if (seatIndex < 0) {
            return SuperbVehicleCrewAction.none();
        }
        SeatInfo seat = safeSeat(vehicle, seatIndex);
        // A failed lookup gives -1, which never equals the non-negative seatIndex, so that role
        // cannot match.
        int turretController = safeTurretController(vehicle);
        int passengerController = safePassengerWeaponController(vehicle);
        boolean directWeapon = seat != null && seat.weapons() != null && !seat.weapons().isEmpty();
        boolean driver = seatIndex == 0;
        boolean turretGunner = seatIndex == turretController;
        boolean passengerGunner = seatIndex == passengerController;
        boolean armedRole = directWeapon || turretGunner || passengerGunner;
        boolean nativeHandBan = seat != null && seat.getBanHand();
        // A null isEnclosed counts as not enclosed.
        boolean hidden = seat != null && (seat.getHidePassenger() || enabledNullableFlag(seat.isEnclosed()));
        // Order sets precedence: seat 0 is DRIVER even if it is also a controller index. A seat
        // equal to both controller indexes becomes TURRET_GUNNER.
        SuperbVehicleCrewAction.Role role = driver
                ? SuperbVehicleCrewAction.Role.DRIVER
                : turretGunner
                        ? SuperbVehicleCrewAction.Role.TURRET_GUNNER
                        : passengerGunner
                                ? SuperbVehicleCrewAction.Role.PASSENGER_GUNNER
                                : directWeapon
                                        ? SuperbVehicleCrewAction.Role.SEAT_GUNNER
                                        : SuperbVehicleCrewAction.Role.PASSENGER;
        // The same value sets hideMainHand. Only an unarmed non-driver seat that is not
        // hand-banned or hidden keeps personal combat; mounted, navigation suppression and the
        // native seat pose are always on.
        boolean suppressPersonalCombat = driver || armedRole || nativeHandBan || hidden;
        return new SuperbVehicleCrewAction(
                true,
                true,
                suppressPersonalCombat,
                suppressPersonalCombat,
                true,
                seatIndex,
                role);
    }

    public static boolean enabledNullableFlag(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    private static int safeSeatIndex(VehicleEntity vehicle, class_1297 occupant) {
        try {
            return vehicle.getSeatIndex(occupant);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static SeatInfo safeSeat(VehicleEntity vehicle, int seatIndex) {
        try {
            return vehicle.getSeat(seatIndex);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int safeTurretController(VehicleEntity vehicle) {
        try {
            return vehicle.getTurretControllerIndex();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static int safePassengerWeaponController(VehicleEntity vehicle) {
        try {
            return vehicle.getPassengerWeaponStationControllerIndex();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public static boolean isHostileVehicleForNpc(class_1309 npc, class_1297 entity) {
        // Rejects a null NPC, a non-vehicle, a wreck, or a vehicle in another world.
        if (npc == null || !(entity instanceof VehicleEntity vehicle)
                || vehicle.isWreck() || vehicle.method_37908() != npc.method_37908()) {
            return false;
        }
        class_2487 persistent = WarfareEntityData.get(vehicle);
        // 10 is the NBT compound tag type
        if (!persistent.method_10573("lorvifen_warfare:superb_vehicle_ai", 10)) {
            return false;
        }
        class_2487 ai = persistent.method_10562("lorvifen_warfare:superb_vehicle_ai");
        // All three must hold; Mode is compared case-sensitively with "OFF".
        return ai.method_10577("Enabled")
                && !"OFF".equals(ai.method_10558("Mode"))
                && DwFactionApi.isNpcHostileToVehicle(npc, ai.method_10558("Faction"));
    }

    public static class_1297 findHostileVehicle(class_1309 npc, double range) {
        if (npc == null || !(npc.method_37908() instanceof class_3218 level)) {
            return null;
        }
        // Clamps the range to 4..256, so 1000 searches 256 and 1 searches 4.
        double bounded = Math.max(4.0, Math.min(256.0, range));
        // The box is only a coarse filter. The predicate also requires squared distance within
        // bounded squared (256 for a range of 16), which drops box corners beyond the radius.
        return (class_1297) DwEntityRuntimeAccess.entitiesOfClass(
                        level,
                        VehicleEntity.class,
                        DwEntityRuntimeAccess.inflate(npc.method_5829(), bounded),
                        vehicle -> isHostileVehicleForNpc(npc, vehicle) && npc.method_5858(vehicle) <= bounded * bounded)
                .stream()
                .min(Comparator.comparingDouble(npc::method_5858))
                .orElse(null);
    }

    /**
     * Aims at the center of the bounding box; a null entity gives null.
     */
    public static class_243 aimPoint(class_1297 entity) {
        return entity == null ? null : DwEntityRuntimeAccess.center(entity.method_5829());
    }

    public static class_243 aimPoint(class_1309 entity) {
        return aimPoint((class_1297) entity);
    }
}
