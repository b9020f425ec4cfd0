/*
 * Sorts a seated NPC into a crew role by its seat, and uses that role to decide movement locking,
 * which seat crews a weapon and whether a weapon's crew rule is met. actionFor is the core: it
 * looks up the seat index, the seat's data and the vehicle's turret and passenger-weapon
 * controller indices, and both maintain and isAutonomousCrewController call it.
 * weaponCrewSatisfied relies on linkedWeaponSeatIndex to find the seat it checks. Every vehicle
 * query goes through a safe* wrapper that turns any Throwable into -1 or null, so a failing lookup
 * reads as no seat.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewAction;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponMount;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import noppes.npcs.entity.EntityNPCInterface;

/** Derives crew roles for NPCs seated in Superb Warfare vehicles. */
public final class SuperbVehicleCrewPolicy {
    /**
     * Upper bound on seats scanned, so a vehicle reporting a huge getMaxPassengers cannot make the
     * loops run that long; a negative count clamps to zero.
     */
    private static final int MAX_SEATS = 64;

    private SuperbVehicleCrewPolicy() {}

    /** Reads the seat role of a mounted NPC and whether its personal combat is suppressed. */
    public static SuperbVehicleCrewAction actionFor(LivingEntity living) {
        // Only EntityNPCInterface instances whose m_20202_ is a VehicleEntity get a role; anything
        // else returns none().
        if (!(living instanceof EntityNPCInterface) || !(living.m_20202_() instanceof VehicleEntity vehicle)) {
            return SuperbVehicleCrewAction.none();
        }
        int seatIndex = safeSeatIndex(vehicle, living);
        // A -1 from safeSeatIndex, whether the entity is unseated or the lookup threw, also yields
        // none().
        if (seatIndex < 0) {
            return SuperbVehicleCrewAction.none();
        }
        SeatInfo seat = safeSeat(vehicle, seatIndex);
        // Seat 0 is always treated as the driver seat, whatever the seat data says.
        int driverSeat = 0;
        // A controller index of -1 from a failed lookup can never equal the non-negative
        // seatIndex, so that role is simply never chosen.
        int turretSeat = safeTurretController(vehicle);
        int passengerWeaponSeat = safePassengerWeaponController(vehicle);
        boolean seatWeapon = seat != null && seat.weapons() != null && !seat.weapons().isEmpty();
        boolean driver = seatIndex == driverSeat;
        boolean turret = seatIndex == turretSeat;
        boolean passengerWeapon = seatIndex == passengerWeaponSeat;
        boolean gunner = seatWeapon || turret || passengerWeapon;
        boolean banHand = seat != null && seat.getBanHand();
        boolean enclosed = seat != null && (seat.getHidePassenger() || enabledNullableFlag(seat.isEnclosed()));
        // Precedence is driver, turret, passenger station, seat weapon, then passenger; e.g. seat
        // 0 that is also the turret controller is DRIVER, and seat 2 that lists weapons and is the
        // passenger-station controller is PASSENGER_GUNNER.
        SuperbVehicleCrewAction.Role role = driver ? SuperbVehicleCrewAction.Role.DRIVER
            : turret ? SuperbVehicleCrewAction.Role.TURRET_GUNNER
            : passengerWeapon ? SuperbVehicleCrewAction.Role.PASSENGER_GUNNER
            : seatWeapon ? SuperbVehicleCrewAction.Role.SEAT_GUNNER
            : SuperbVehicleCrewAction.Role.PASSENGER;
        // Plain passengers stay free unless the seat bans hand use, hides the passenger or is
        // enclosed; the same flag fills two of the constructor's arguments.
        boolean lockMovement = driver || gunner || banHand || enclosed;
        return new SuperbVehicleCrewAction(true, true, lockMovement, lockMovement, true, seatIndex, role);
    }

    /** Halts seated NPCs' navigation, ejects crew hostile to the vehicle's faction and clears suppressed crew targets. */
    public static void maintain(VehicleEntity vehicle, SuperbVehicleAiState state) {
        // Returns early on null input or when the level's f_46443_ flag is set.
        if (vehicle == null || state == null || vehicle.m_9236_().f_46443_) {
            return;
        }
        // Same clamp to 0..MAX_SEATS as in linkedWeaponSeatIndex.
        int seats = Math.max(0, Math.min(MAX_SEATS, vehicle.getMaxPassengers()));
        for (int seat = 0; seat < seats; seat++) {
            if (vehicle.getNthEntity(seat) instanceof LivingEntity living
                && living instanceof EntityNPCInterface) {
                // Every seated NPC has its navigation stopped first, keeping its current target.
                stopMobActivity(living, false);
                // A hostile NPC has its target cleared and is dismounted with m_8127_; continue
                // skips the role check for it.
                if (SuperbVehicleFactionCatalog.isNpcHostileToVehicle(living, state.factionId)) {
                    stopMobActivity(living, true);
                    living.m_8127_();
                    continue;
                }
                // Non-hostile crew lose their target only when their seat role suppresses personal
                // combat.
                if (actionFor(living).suppressPersonalCombat()) {
                    stopMobActivity(living, true);
                }
            }
        }
    }

    /** True for an NPC riding this vehicle. */
    public static boolean isAutonomousCrewController(VehicleEntity vehicle, Entity controller) {
        // Compares m_20202_ with this exact vehicle, so an NPC in another vehicle fails even
        // though actionFor would report it mounted.
        return vehicle != null && controller instanceof LivingEntity living
            && living.m_20202_() == vehicle && actionFor(living).mounted();
    }

    /** Routes a specific-weapon seat first, then the body, turret or passenger station slot. */
    public static int linkedWeaponSeatIndex(VehicleEntity vehicle, String weaponId, GunData gunData) {
        // -1 means no linked seat; a null or blank id never matches one.
        if (vehicle == null || weaponId == null || weaponId.isBlank()) {
            return -1;
        }
        int seats = Math.max(0, Math.min(MAX_SEATS, vehicle.getMaxPassengers()));
        // An explicit seat weapon list wins: the lowest-numbered seat whose weapons contain
        // weaponId is returned before gunData is consulted.
        for (int seat = 0; seat < seats; seat++) {
            SeatInfo info = safeSeat(vehicle, seat);
            if (info != null && info.weapons() != null && info.weapons().contains(weaponId)) {
                return seat;
            }
        }
        // Otherwise the mount kind picks a seat; SEAT_WEAPON gives -1 here because only the list
        // scan above can place it.
        int seat = switch (SuperbVehicleWeaponMount.from(gunData)) {
            case PRIMARY_TURRET -> safeTurretController(vehicle);
            case PASSENGER_STATION -> safePassengerWeaponController(vehicle);
            case BODY_FIXED -> 0;
            case SEAT_WEAPON -> -1;
        };
        // The result must fall inside the clamped seat range; e.g. a turret controller of 3 on a
        // 2-seat vehicle gives -1.
        return seat >= 0 && seat < seats ? seat : -1;
    }

    /** Requirements other than ALWAYS need an NPC mounted in the weapon's linked seat. */
    public static boolean weaponCrewSatisfied(
        VehicleEntity vehicle, String weaponId, GunData gunData, SuperbVehicleWeaponCrewRequirement requirement
    ) {
        // A null requirement behaves like ALWAYS, which needs no crew at all.
        SuperbVehicleWeaponCrewRequirement normalized = requirement == null
            ? SuperbVehicleWeaponCrewRequirement.ALWAYS : requirement;
        if (normalized == SuperbVehicleWeaponCrewRequirement.ALWAYS) {
            return true;
        }
        int crewSeat = linkedWeaponSeatIndex(vehicle, weaponId, gunData);
        if (crewSeat < 0) {
            return false;
        }
        // vehicle is not null here, because linkedWeaponSeatIndex returns -1 for a null vehicle
        // and that case already returned false.
        Entity occupant = vehicle.getNthEntity(crewSeat);
        // The occupant must be an NPC riding this vehicle; a player in the linked seat does not
        // count.
        return occupant instanceof EntityNPCInterface && occupant.m_20202_() == vehicle;
    }

    /** Null counts as disabled. */
    static boolean enabledNullableFlag(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Halts navigation and, when clearTarget is set, passes null to m_6710_; non-Mob entities are
     * untouched, and any Throwable from either call is swallowed so one failing NPC does not end
     * maintain's seat loop.
     */
    private static void stopMobActivity(LivingEntity living, boolean clearTarget) {
        if (living instanceof Mob mob) {
            try {
                mob.m_21573_().m_26573_();
            } catch (Throwable ignored) {
            }
            if (clearTarget) {
                try {
                    mob.m_6710_(null);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * These wrappers map any Throwable from the vehicle's own lookups to -1 or null, which callers
     * read as no seat or no controller.
     */
    private static int safeSeatIndex(VehicleEntity vehicle, Entity passenger) {
        try { return vehicle.getSeatIndex(passenger); } catch (Throwable ignored) { return -1; }
    }

    private static SeatInfo safeSeat(VehicleEntity vehicle, int seat) {
        try { return vehicle.getSeat(seat); } catch (Throwable ignored) { return null; }
    }

    private static int safeTurretController(VehicleEntity vehicle) {
        try { return vehicle.getTurretControllerIndex(); } catch (Throwable ignored) { return -1; }
    }

    private static int safePassengerWeaponController(VehicleEntity vehicle) {
        try { return vehicle.getPassengerWeaponStationControllerIndex(); } catch (Throwable ignored) { return -1; }
    }
}
