/*
 * Runs the PointBlank 1.x adapter through the shared shot check, and tests which adapter the
 * compat bootstrap picks. With both versions' classes visible, the bootstrap reports unavailable.
 * adapterWithout loads a fresh copy of the bootstrap in a class loader that hides one version's
 * package, so the adapter chosen for the other version can be seen.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;

import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.minecraft.class_1799;

import org.junit.jupiter.api.Test;

/**
 * The 1.x adapter and the both-installed refusal: run alone (mod/pom.xml, execution pointblank1) with
 * the PointBlank 1.x stand-in jar beside the stubs jar, which holds 2.x.
 */
class PointBlankLegacyAdapterTest {
    @Test
    void version1NpcShotSpendsARoundHurtsTheTargetAndReloadRefills() throws ReflectiveOperationException {
        ModStart.server();
        // The 1.x adapter fires a 1.x rifle from x 60 with no custom damage.
        PointBlankManagedGunAdapterTest.shootsSpendsAndRefills(new PointBlankManagedGunAdapter_1_11_1(),
                new class_1799(com.vicmatskiv.pointblank.PointBlankMod.RIFLE), 60.0D, false);
    }

    @Test
    void theAdapterFollowsTheInstalledPointBlankApi() throws Exception {
        ModStart.server();
        // Both stand-in versions are on this class path, which the bootstrap refuses.
        assertEquals("unavailable", PointBlankCompatBootstrap.adapter().abiVersion());
        // Hiding com.vicmatskiv.pointblank. leaves 2.x, and hiding mod.pbj. leaves 1.x.
        assertEquals("pointblank-2.1.0", adapterWithout("com.vicmatskiv.pointblank."));
        assertEquals("pointblank-1.11.1", adapterWithout("mod.pbj."));
    }

    /** The bootstrap run where one version's classes cannot be found, as when only the other is installed. */
    private static String adapterWithout(String hiddenPackage) throws Exception {
        ClassLoader parent = PointBlankCompatBootstrap.class.getClassLoader();
        String bootstrap = PointBlankCompatBootstrap.class.getName();
        // This child loader defines the bootstrap and its nested classes itself, from the parent's
        // class bytes, so their static state starts fresh and their lookups go through it. Every
        // other name is delegated to the parent.
        ClassLoader installed = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Hidden names fail before any delegation, so the bootstrap sees that version as
                // absent.
                if (name.startsWith(hiddenPackage)) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.equals(bootstrap) && !name.startsWith(bootstrap + "$")) {
                    return super.loadClass(name, resolve);
                }
                // Holding the loading lock and checking findLoadedClass keeps one definition per
                // name; defining a name twice in one loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        // The class file is read from the parent's resources, with dots in the
                        // name turned into slashes.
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
        // Reflection is needed because the fresh class is distinct from the
        // PointBlankCompatBootstrap this test was compiled against.
        type.getMethod("initializeIfLoaded").invoke(null);
        return ((ManagedGunAdapter) type.getMethod("adapter").invoke(null)).abiVersion();
    }
}
