package net.lorvifen.tacznpcfire.compat.superbwarfare;

import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;

/** Adapter boundary for Superb Warfare guns and vehicles. */
public interface SuperbWarfareApi extends ManagedGunAdapter {
    /**
     * The same fixed identifier for every implementation unless overridden.
     */
    @Override
    default String adapterId() {
        return "superbwarfare";
    }

    void initialize();

    SuperbGunInfo inspectGun(class_1799 stack);

    boolean isRenderableGun(class_1799 stack);

    boolean isVehicle(class_1297 entity);

    class_1297 findHostileVehicle(class_1309 npc, double range);

    boolean isHostileVehicleForNpc(class_1309 npc, class_1297 entity);

    class_243 vehicleAimPoint(class_1297 entity);

    boolean isVehicleAiEnabled(class_1297 entity);

    /** Crew action for an NPC riding a Superb vehicle; none by default. */
    default SuperbVehicleCrewAction vehicleCrewAction(class_1309 entity) {
        // Implementations without vehicle handling inherit the shared none(), which is not mounted
        // and has seatIndex -1.
        return SuperbVehicleCrewAction.none();
    }
}
