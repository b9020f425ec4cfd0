/*
 * Tests the PointBlank 2.x managed gun adapter on a started server. shootsSpendsAndRefills is the
 * shared check, also called by the legacy test. It builds a test lane and fires one shot, then
 * expects the magazine to drop from 30 to 29, the target to lose the expected damage, and
 * setLoadedRounds to refill to 30. Other tests cover a built gun whose shot passes through a
 * block, and a player's own pistol shot being heard.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.weapon.GunTestHost;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** The 2.x adapter, the PointBlank the start loads (the NPC's own fight: PointBlankNpcCombatTest). */
class PointBlankManagedGunAdapterTest {
    /** One hit-scan shot at 6 blocks: a round spent, the gun's 5 damage (or the custom amount) landed. */
    static void shootsSpendsAndRefills(ManagedGunAdapter adapter, class_1799 gun, double x, boolean custom) {
        GunTestHost.Lane lane = GunTestHost.lane(adapter, gun, 30, x, 0.0D);

        ManagedGunShotResult result = adapter.fireOneShot(lane.aim(gun, custom, 7.0D));

        assertEquals(ManagedGunShotResult.Status.FIRED, result.status());
        assertEquals(29, adapter.inspect(gun).loadedRounds());
        // The target goes from 20 to 15 with the gun's 5 damage, or to 13 when the custom 7.0
        // passed to aim replaces it.
        assertEquals(custom ? 13.0F : 15.0F, lane.target().method_6032(), 1.0E-3F);
        assertTrue(adapter.setLoadedRounds(gun, 30));
        assertEquals(30, adapter.inspect(gun).loadedRounds());
    }

    @Test
    void customDamageReplacesTheHitScanDamage() throws ReflectiveOperationException {
        ModStart.server();
        // The 2.x rifle with custom damage on, so 7 replaces the gun's 5.
        shootsSpendsAndRefills(new PointBlankManagedGunAdapter_2_1_0(), new class_1799(mod.pbj.PointBlankMod.RIFLE), 80.0D, true);
    }

    @Test
    void aHitScanShotGoesThroughABlockTheGunPassesThrough() throws ReflectiveOperationException {
        // Puts a field_10340 block at (100, 65, 3); the rifle built below passes through exactly
        // that block type by its last predicate.
        ModStart.server().method_30002().method_8501(new class_2338(100, 65, 3), class_2246.field_10340.method_9564());
        // The 5.0 in the single fire mode matches the 5 damage the shared check expects, and the
        // other block predicate returns false for every block.
        mod.pbj.item.GunItem rifle = new mod.pbj.item.GunItem("pass_rifle", 600, mod.pbj.item.GunItem.AnimationType.RIFLE,
                List.of(new mod.pbj.item.FireModeInstance("single", mod.pbj.item.FireModeInstance.Type.SINGLE, 600, 5.0F,
                        100.0F, 1, 0.0F, List.of(), 30)), List.of(), mod.pbj.PointBlankMod.FIRE_SOUND, 1.0F, null,
                new long[] {400L, 1600L, 300L}, 30, 1.0F, block -> false, block -> block == class_2246.field_10340);
        shootsSpendsAndRefills(new PointBlankManagedGunAdapter_2_1_0(), new class_1799(rifle), 100.5D, false);
    }

    @Test
    void aPlayersOwnShotIsHeard() {
        ModStart.server();
        class_1799 gun = new class_1799(mod.pbj.PointBlankMod.PISTOL);
        // Loads 12 rounds into the pistol's first fire mode so that fire can succeed.
        mod.pbj.item.GunItem.setAmmo(gun, mod.pbj.item.GunItem.getFireModes(gun).get(0), 12);
        class_3222 player = ModStart.server().addPlayer("pb_shooter");
        player.method_5808(120.0D, 64.0D, 0.0D, 0.0F, 0.0F);

        assertTrue(mod.pbj.PointBlankMod.PISTOL.fire(player, gun));

        // The shot fired by the player must be reported as heard by GunTestHost.
        assertTrue(GunTestHost.heardShotOf(player));
    }
}
