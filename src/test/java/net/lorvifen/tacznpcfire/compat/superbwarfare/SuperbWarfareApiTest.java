/*
 * Fires a rifle gun stack from the Superb Warfare weapon adapter down a GunTestHost lane and
 * checks the results through the adapter and the lane. Each test starts the server with
 * ModStart.server() and takes the adapter from SuperbWarfareCompatBootstrap. It then builds a
 * validated stack from RIFLE and sends shots built by lane.aim to fireOneShot. Finally it reads
 * back loaded rounds, shot status, whether the shot was heard and the target's health.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.weapon.GunTestHost;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapters;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

class SuperbWarfareApiTest {
    private static final class_2960 RIFLE = class_2960.method_60655("superbwarfare", "standin_rifle");

    @Test
    void npcShotSpendsARoundAtTheGunsRateHurtsTheTargetAndIsHeardAndReloadRefills() {
        ModStart.server();
        ManagedGunAdapter adapter = SuperbWarfareCompatBootstrap.weaponAdapter();
        class_1799 gun = adapter.createValidatedGunStack(RIFLE);
        GunTestHost.Lane lane = GunTestHost.lane(adapter, gun, 30, 0.0D, 40.0D);
        // Confirms the shared adapter registry maps this stack back to the same adapter instance,
        // so code that looks a gun up by its stack reaches the Superb Warfare path.
        assertSame(adapter, ManagedGunAdapters.find(gun));

        assertEquals(ManagedGunShotResult.Status.FIRED, adapter.fireOneShot(lane.aim(gun, false, 0.0D)).status());

        // The magazine goes from 30 to 29, so one shot spends exactly one round.
        assertEquals(29, adapter.inspect(gun).loadedRounds());
        // A second shot straight after the first returns COOLDOWN instead of firing, because the
        // gun's rate has not yet allowed another shot.
        assertEquals(ManagedGunShotResult.Status.COOLDOWN, adapter.fireOneShot(lane.aim(gun, false, 0.0D)).status());
        assertTrue(GunTestHost.heardShotOf(lane.npc()));
        assertEquals(14.0F, lane.targetHealth(), 1.0E-4F);
        // setLoadedRounds reports success, and the inspect that follows sees the magazine full at
        // 30 again.
        assertTrue(adapter.setLoadedRounds(gun, 30));
        assertEquals(30, adapter.inspect(gun).loadedRounds());
    }

    @Test
    void customDamageReplacesTheProjectilesOwn() {
        ModStart.server();
        ManagedGunAdapter adapter = SuperbWarfareCompatBootstrap.weaponAdapter();
        class_1799 gun = adapter.createValidatedGunStack(RIFLE);
        GunTestHost.Lane lane = GunTestHost.lane(adapter, gun, 30, 20.0D, 40.0D);

        assertEquals(ManagedGunShotResult.Status.FIRED, adapter.fireOneShot(lane.aim(gun, true, 9.0D)).status());

        // The target ends at 11.0 here, against 14.0 in the test above, where no custom damage is
        // set.
        assertEquals(11.0F, lane.targetHealth(), 1.0E-4F);
    }
}
