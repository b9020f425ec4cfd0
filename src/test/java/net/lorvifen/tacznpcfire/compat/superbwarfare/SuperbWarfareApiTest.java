package net.lorvifen.tacznpcfire.compat.superbwarfare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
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
        GunTestHost.level();
        ManagedGunAdapter adapter = SuperbWarfareCompatBootstrap.weaponAdapter();
        class_1799 gun = adapter.createValidatedGunStack(RIFLE);
        GunTestHost.Mob npc = GunTestHost.spawn(0.0D, 64.0D, 40.0D, gun);
        GunTestHost.Mob target = GunTestHost.spawn(0.0D, 64.0D, 46.0D, class_1799.field_8037);
        assertSame(adapter, ManagedGunAdapters.find(gun));
        assertTrue(adapter.setLoadedRounds(gun, 30));

        ManagedGunShotResult result = adapter.fireOneShot(GunTestHost.aimAt(npc, target, gun, false, 0.0D));

        assertEquals(ManagedGunShotResult.Status.FIRED, result.status());
        assertEquals(29, adapter.inspect(gun).loadedRounds());
        assertEquals(ManagedGunShotResult.Status.COOLDOWN,
                adapter.fireOneShot(GunTestHost.aimAt(npc, target, gun, false, 0.0D)).status());
        assertTrue(TaczNpcFireMod.vehicleHearingStimuli(GunTestHost.level(), 0.0D, 64.0D, 40.0D, 16.0D,
                System.currentTimeMillis()).stream().anyMatch(heard -> heard.sourceEntityId() == npc.method_5628()
                && heard.type() == 0));
        GunTestHost.tickUntil(() -> target.method_6032() < 20.0F, 5);
        assertEquals(14.0F, target.method_6032(), 1.0E-4F);
        assertTrue(adapter.setLoadedRounds(gun, 30));
        assertEquals(30, adapter.inspect(gun).loadedRounds());
    }

    @Test
    void customDamageReplacesTheProjectilesOwn() {
        GunTestHost.level();
        ManagedGunAdapter adapter = SuperbWarfareCompatBootstrap.weaponAdapter();
        class_1799 gun = adapter.createValidatedGunStack(RIFLE);
        GunTestHost.Mob npc = GunTestHost.spawn(20.0D, 64.0D, 40.0D, gun);
        GunTestHost.Mob target = GunTestHost.spawn(20.0D, 64.0D, 46.0D, class_1799.field_8037);
        adapter.setLoadedRounds(gun, 30);

        assertEquals(ManagedGunShotResult.Status.FIRED,
                adapter.fireOneShot(GunTestHost.aimAt(npc, target, gun, true, 9.0D)).status());
        GunTestHost.tickUntil(() -> target.method_6032() < 20.0F, 5);

        assertEquals(11.0F, target.method_6032(), 1.0E-4F);
    }
}
