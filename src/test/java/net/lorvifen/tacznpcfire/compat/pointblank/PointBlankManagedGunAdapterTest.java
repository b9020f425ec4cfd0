package net.lorvifen.tacznpcfire.compat.pointblank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.weapon.GunTestHost;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

class PointBlankManagedGunAdapterTest {
    /** One hit-scan shot at 6 blocks: a round spent, the gun's 5 damage (or the custom amount) landed. */
    private static void shootsSpendsAndRefills(ManagedGunAdapter adapter, class_1799 gun, double x, boolean custom) {
        GunTestHost.Lane lane = GunTestHost.lane(adapter, gun, 30, x, 0.0D);

        ManagedGunShotResult result = adapter.fireOneShot(lane.aim(gun, custom, 7.0D));

        assertEquals(ManagedGunShotResult.Status.FIRED, result.status());
        assertEquals(29, adapter.inspect(gun).loadedRounds());
        assertEquals(custom ? 13.0F : 15.0F, lane.target().method_6032(), 1.0E-3F);
        assertTrue(adapter.setLoadedRounds(gun, 30));
        assertEquals(30, adapter.inspect(gun).loadedRounds());
    }

    @Test
    void version2NpcShotSpendsARoundHurtsTheTargetAndReloadRefills() throws ReflectiveOperationException {
        ModStart.server();
        shootsSpendsAndRefills(new PointBlankManagedGunAdapter_2_1_0(), new class_1799(mod.pbj.PointBlankMod.RIFLE), 40.0D, false);
    }

    @Test
    void version1NpcShotSpendsARoundHurtsTheTargetAndReloadRefills() throws ReflectiveOperationException {
        ModStart.server();
        shootsSpendsAndRefills(new PointBlankManagedGunAdapter_1_11_1(),
                new class_1799(com.vicmatskiv.pointblank.PointBlankMod.RIFLE), 60.0D, false);
    }

    @Test
    void customDamageReplacesTheHitScanDamage() throws ReflectiveOperationException {
        ModStart.server();
        shootsSpendsAndRefills(new PointBlankManagedGunAdapter_2_1_0(), new class_1799(mod.pbj.PointBlankMod.RIFLE), 80.0D, true);
    }

    @Test
    void customDamageReplacesTheProjectileDamage() throws ReflectiveOperationException {
        ModStart.server();
        PointBlankManagedGunAdapter_2_1_0 adapter = new PointBlankManagedGunAdapter_2_1_0();
        adapter.registerRuntimeHooks();
        class_1799 launcher = new class_1799(mod.pbj.PointBlankMod.LAUNCHER);
        GunTestHost.Lane lane = GunTestHost.lane(adapter, launcher, 1, 100.0D, 0.0D);

        assertEquals(ManagedGunShotResult.Status.FIRED, adapter.fireOneShot(lane.aim(launcher, true, 3.0D)).status());

        assertEquals(17.0F, lane.targetHealth(), 1.0E-4F);
    }

    @Test
    void aPlayersOwnShotIsHeard() {
        ModStart.server();
        class_1799 gun = new class_1799(mod.pbj.PointBlankMod.PISTOL);
        mod.pbj.item.GunItem.setAmmo(gun, mod.pbj.item.GunItem.getFireModes(gun).get(0), 12);
        class_3222 player = ModStart.server().addPlayer("pb_shooter");
        player.method_5808(120.0D, 64.0D, 0.0D, 0.0F, 0.0F);

        assertTrue(mod.pbj.PointBlankMod.PISTOL.fire(player, gun));

        assertTrue(GunTestHost.heardShotOf(player));
    }

    @Test
    void aPlayerHitTwiceInsideTheIntervalIsKnockedBackOnce() throws ReflectiveOperationException {
        ModStart.server();
        PointBlankManagedGunAdapter_2_1_0 adapter = new PointBlankManagedGunAdapter_2_1_0();
        class_1799 gun = new class_1799(mod.pbj.PointBlankMod.RIFLE);
        GunTestHost.Mob npc = GunTestHost.spawn(140.0D, 64.0D, 0.0D, gun);
        class_3222 player = ModStart.server().addPlayer("pb_target");
        player.method_5808(140.0D, 64.0D, 6.0D, 0.0F, 0.0F);
        adapter.setLoadedRounds(gun, 30);

        assertEquals(ManagedGunShotResult.Status.FIRED,
                adapter.fireOneShot(GunTestHost.aimAt(npc, player, gun, false, 0.0D)).status());
        assertNotEquals(class_243.field_1353, player.method_18798());
        player.method_18799(class_243.field_1353);
        assertEquals(ManagedGunShotResult.Status.FIRED,
                adapter.fireOneShot(GunTestHost.aimAt(npc, player, gun, false, 0.0D)).status());

        assertEquals(class_243.field_1353, player.method_18798());
        assertEquals(10.0F, player.method_6032(), 1.0E-3F);
    }

    @Test
    void theAdapterFollowsTheInstalledPointBlankApi() throws Exception {
        ModStart.server();
        // Both stand-in versions are on this class path, which the bootstrap refuses.
        assertEquals("unavailable", PointBlankCompatBootstrap.adapter().abiVersion());
        assertEquals("pointblank-2.1.0", adapterWithout("com.vicmatskiv.pointblank."));
        assertEquals("pointblank-1.11.1", adapterWithout("mod.pbj."));
    }

    /** The bootstrap run where one version's classes cannot be found, as when only the other is installed. */
    private static String adapterWithout(String hiddenPackage) throws Exception {
        ClassLoader parent = PointBlankCompatBootstrap.class.getClassLoader();
        String bootstrap = PointBlankCompatBootstrap.class.getName();
        ClassLoader installed = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith(hiddenPackage)) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.equals(bootstrap) && !name.startsWith(bootstrap + "$")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] bytes = in.readAllBytes();
                            loaded = defineClass(name, bytes, 0, bytes.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return loaded;
                }
            }
        };
        Class<?> type = installed.loadClass(bootstrap);
        type.getMethod("initializeIfLoaded").invoke(null);
        return ((ManagedGunAdapter) type.getMethod("adapter").invoke(null)).abiVersion();
    }
}
