/*
 * Decides the target kind from the entity's runtime type and then from the vehicle's own type.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;
import net.minecraft.world.entity.Entity;

/** Converts SuperbWarfare vehicle classes into NPC-weapon target categories. */
public final class SuperbVehicleTargetClassifier {

    private SuperbVehicleTargetClassifier() {
    }

    /**
     * Airplanes, helicopters and drones are air vehicles; every other VehicleType, null included,
     * is ground. Any non-vehicle entity, or a null target, is personnel.
     */
    public static SuperbVehicleWeaponRule.TargetKind classify(Entity target) {
        if (target instanceof VehicleEntity vehicle) {
            VehicleType type = vehicle.getVehicleType();
            if (type == VehicleType.AIRPLANE
                    || type == VehicleType.HELICOPTER
                    || type == VehicleType.DRONE) {
                return SuperbVehicleWeaponRule.TargetKind.AIR_VEHICLE;
            }
            return SuperbVehicleWeaponRule.TargetKind.GROUND_VEHICLE;
        }
        return SuperbVehicleWeaponRule.TargetKind.PERSONNEL;
    }
}
