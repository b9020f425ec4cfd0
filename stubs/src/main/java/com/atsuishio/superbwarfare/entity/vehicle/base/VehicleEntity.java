// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): VehicleEntity, the base of the mod's
// vehicles, only as far as the gun adapter's crew and hostility checks read it: seats in passenger
// order, which seats control the turret and the passenger weapon station, and the wreck state.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;

public abstract class VehicleEntity extends class_1297 {
    private final List<SeatInfo> seats;
    private final int turretControllerIndex;
    private final int passengerWeaponStationControllerIndex;
    private boolean wreck;

    protected VehicleEntity(class_1299<? extends VehicleEntity> type, class_1937 level, List<SeatInfo> seats,
                            int turretControllerIndex, int passengerWeaponStationControllerIndex) {
        super(type, level);
        this.seats = List.copyOf(seats);
        this.turretControllerIndex = turretControllerIndex;
        this.passengerWeaponStationControllerIndex = passengerWeaponStationControllerIndex;
    }

    /** The seat a passenger sits in (its place among the passengers), or -1. */
    public int getSeatIndex(class_1297 passenger) {
        int index = method_5685().indexOf(passenger);
        return index < seats.size() ? index : -1;
    }

    public SeatInfo getSeat(int index) {
        return index >= 0 && index < seats.size() ? seats.get(index) : null;
    }

    public int getTurretControllerIndex() {
        return turretControllerIndex;
    }

    public int getPassengerWeaponStationControllerIndex() {
        return passengerWeaponStationControllerIndex;
    }

    public boolean isWreck() {
        return wreck;
    }
}
