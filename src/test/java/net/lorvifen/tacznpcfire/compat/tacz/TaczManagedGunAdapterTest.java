/*
 * Runs a TaCZ gun stack through the managed-gun adapter on a GunTestHost lane, with the same
 * checks the Superb Warfare adapter gets. Shots go through the fire helper, which retries while
 * the adapter reports COOLDOWN, so a gun that is still being drawn does not fail the test. Each
 * test then reads loaded rounds, whether the shot was heard and the target's health back through
 * the adapter and the lane.
 */
package net.lorvifen.tacznpcfire.compat.tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.weapon.GunTestHost;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapters;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotRequest;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

class TaczManagedGunAdapterTest {
    private static final class_2960 RIFLE = class_2960.method_60655("tacz", "standin_rifle");

    /** Fires until the gun is drawn and the shot leaves (the first tries meet the draw). */
    private static ManagedGunShotResult fire(ManagedGunAdapter adapter, ManagedGunShotRequest request) throws InterruptedException {
        ManagedGunShotResult result = adapter.fireOneShot(request);
        // At most 40 retries 25 ms apart, about one second in all. Any status other than COOLDOWN,
        // a failure included, ends the loop and is returned as it is. A gun still cooling down
        // after the last retry returns COOLDOWN, so the caller's FIRED assertion fails.
        for (int i = 0; i < 40 && result.status() == ManagedGunShotResult.Status.COOLDOWN; i++) {
            Thread.sleep(25L);
            result = adapter.fireOneShot(request);
        }
        return result;
    }

    @Test
    void npcShotSpendsARoundHurtsTheTargetAndIsHeardAndReloadRefills() throws InterruptedException {
        ModStart.server();
        ManagedGunAdapter adapter = TaczCompatBootstrap.adapter();
        class_1799 gun = adapter.createValidatedGunStack(RIFLE);
        GunTestHost.Lane lane = GunTestHost.lane(adapter, gun, 30, 0.0D, 0.0D);
        assertSame(adapter, ManagedGunAdapters.find(gun));

        assertEquals(ManagedGunShotResult.Status.FIRED, fire(adapter, lane.aim(gun, false, 0.0D)).status());

        // 30 rounds before and 29 after, so one shot spends exactly one round.
        assertEquals(29, adapter.inspect(gun).loadedRounds());
        assertTrue(GunTestHost.heardShotOf(lane.npc()));
        assertEquals(15.0F, lane.targetHealth(), 1.0E-4F);
        assertTrue(adapter.setLoadedRounds(gun, 30));
        assertEquals(30, adapter.inspect(gun).loadedRounds());
    }

    @Test
    void customShotDamageReplacesTheGunsOwnAsOneHit() throws InterruptedException {
        ModStart.server();
        ManagedGunAdapter adapter = TaczCompatBootstrap.adapter();
        class_1799 gun = adapter.createValidatedGunStack(RIFLE);
        GunTestHost.Lane lane = GunTestHost.lane(adapter, gun, 30, 20.0D, 0.0D);

        assertEquals(ManagedGunShotResult.Status.FIRED, fire(adapter, lane.aim(gun, true, 7.0D)).status());

        // A custom 7.0 hit leaves 13.0, where the gun's own shot in the test above leaves 15.0.
        assertEquals(13.0F, lane.targetHealth(), 1.0E-4F);
    }
}
