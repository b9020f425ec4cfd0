/*
 * Checks that an NPC with no living target shoots at a vehicle reported by a registered add-on's
 * vehicle provider. The test spawns a plain entity of a test type and registers an add-on
 * descriptor and then a Provider for it. It then asserts that a round was fired and that the
 * shooter's pitch points at the provider's aim point. The provider treats only its own vehicle as
 * a vehicle, calls it hostile while it is in the NPC's level and not removed, and aims at a fixed
 * turret point.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewAction;
import net.lorvifen.warfare.api.DwAddonRegistry;
import net.lorvifen.warfare.api.vehicle.DwVehicleProvider;
import net.lorvifen.warfare.api.vehicle.DwVehicleServices;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** With no living target, an NPC fights the hostile vehicle an add-on's provider reports. */
class HostileVehicleCombatTest {
    /**
     * A bare entity subclass used only as the vehicle the provider names.
     */
    private static final class Vehicle extends class_1297 {
        Vehicle(class_1299<?> type, class_1937 level) {
            super(type, level);
        }
    }

    /**
     * The entity type is built from the Vehicle constructor under the id "test_vehicle".
     */
    private static final class_1299<Vehicle> VEHICLE =
            class_1299.class_1300.<Vehicle>method_5903(Vehicle::new, class_1311.field_17715).method_5905("test_vehicle");

    @Test
    void npcWithoutLivingTargetFiresAtTheProvidersVehicleAimPoint() {
        try (CombatFixture area = new CombatFixture()) {
            Vehicle vehicle = VEHICLE.method_5883(area.level);
            // Ten blocks east of the shooter, with the hull at ground level.
            vehicle.method_5808(area.originX + 10.5D, 0.0D, 0.5D, 0.0F, 0.0F);
            area.level.method_8649(vehicle);
            // The turret, well above the hull: aiming at the entity itself would look lower.
            class_243 turret = new class_243(vehicle.method_23317(), 3.0D, vehicle.method_23321());
            // The descriptor declares the "vehicles" capability under the add-on id; the provider
            // below registers under the same id.
            DwAddonRegistry.register(new DwAddonRegistry.Descriptor("dw_test_tanks", "1.0.0",
                    DwAddonRegistry.API_VERSION, Set.of("vehicles")));
            DwVehicleServices.register("dw_test_tanks", new Provider(vehicle, turret));
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            // No overrides: the NPC is given only the rifle and is left to find the vehicle
            // itself.
            area.manage(shooter, area.rifle(30), class_1799.field_8037, s -> { });

            // Stops at the first round spent from the 30-round magazine.
            area.tickUntil(100, () -> (int) TaczNpcFireBridge.getGunInfo(shooter).get("loadedRounds") < 30);

            assertTrue((int) TaczNpcFireBridge.getGunInfo(shooter).get("loadedRounds") < 30, "no shot at the vehicle");
            double dx = turret.field_1352 - shooter.method_23317();
            double dz = turret.field_1350 - shooter.method_23321();
            // Expected pitch from the shooter's eye to the turret, with the sign flipped because
            // upward pitch is negative. For example, an eye 1.5 blocks up gives a rise of 1.5 over
            // 10 blocks, about -8.5 degrees; aiming at the hull would come out lower.
            double pitch = -Math.toDegrees(Math.atan2(turret.field_1351 - shooter.method_23320(), Math.sqrt(dx * dx + dz * dz)));
            assertEquals(pitch, shooter.method_36455(), 0.5D);
            vehicle.method_31472();
        }
    }

    /** The add-on's provider: the one vehicle it knows is hostile to every NPC of its level. */
    private record Provider(class_1297 vehicle, class_243 turret) implements DwVehicleProvider {
        /**
         * The provider reports itself available, with AI off, no crew action and an editor request
         * that does nothing.
         */
        @Override public boolean available() { return true; }
        @Override public boolean isVehicle(class_1297 entity) { return entity == vehicle; }
        @Override public boolean isAiEnabled(class_1297 entity) { return false; }
        @Override public SuperbVehicleCrewAction crewAction(class_1309 npc) { return SuperbVehicleCrewAction.none(); }
        @Override public void requestEditor(int npcId) { }

        @Override
        public class_1297 findHostileVehicle(class_1309 npc, double range) {
            // Compares squared distances, so a range of 16 means 256 or less; anything else yields
            // no vehicle.
            return isHostileVehicleForNpc(npc, vehicle) && npc.method_5858(vehicle) <= range * range ? vehicle : null;
        }

        @Override
        public boolean isHostileVehicleForNpc(class_1309 npc, class_1297 entity) {
            // The vehicle stops counting as hostile once it is removed or is in another level.
            return entity == vehicle && !vehicle.method_31481() && vehicle.method_37908() == npc.method_37908();
        }

        @Override
        public class_243 aimPoint(class_1297 entity) {
            // Every entity gets the fixed turret point, not its own position.
            return turret;
        }
    }
}
