/*
 * Guards each CustomNPCs call behind a backend chosen once when the class loads. If the CustomNPCs
 * entity class is present, CustomNpcsCompatImpl is created by reflection; otherwise a no-op
 * Backend is used. Each public method forwards to the current backend. On a linkage or runtime
 * failure it switches to the no-op backend for good and returns the same fallback value the no-op
 * defaults give. Because CustomNpcsCompatImpl is only loaded by name, classes that reference
 * CustomNPCs types stay unloaded when the mod is absent.
 */
package net.lorvifen.tacznpcfire.compat.customnpcs;

import java.util.function.Consumer;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.slf4j.LoggerFactory;

public final class CustomNpcsCompat {
    /**
     * Sentinel backend built from the interface defaults; available() tests identity against it.
     */
    private static final Backend NONE = new Backend() {};

    /**
     * Volatile so a switch to NONE made by disable on one thread is seen by later calls on other
     * threads; the field only ever moves from the loaded implementation to NONE.
     */
    private static volatile Backend backend = loadBackend();

    private CustomNpcsCompat() {
    }

    private static Backend loadBackend() {
        var loader = CustomNpcsCompat.class.getClassLoader();
        try {
            // Probes for CustomNPCs without running its static initializers; a missing class is
            // the normal case and is not logged, while a class that exists but cannot link is
            // reported.
            WarfareReflection.forName(
                "noppes.npcs.entity.EntityNPCInterface", false, loader);
        } catch (ClassNotFoundException absent) {
            return NONE;
        } catch (LinkageError incompatible) {
            report(incompatible);
            return NONE;
        }
        try {
            // Loading the implementation by name keeps its CustomNPCs references out of this
            // class, so they are resolved only after the probe has succeeded.
            return (Backend) WarfareReflection.forName(
                    "net.lorvifen.tacznpcfire.compat.customnpcs.CustomNpcsCompatImpl",
                    true,
                    loader)
                .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            report(incompatible);
            return NONE;
        }
    }

    public static boolean available() {
        // False after a failed load or after any later disable.
        return backend != NONE;
    }

    public static void registerInitListener(final Consumer<class_1309> listener) {
        try {
            backend.registerInitListener(listener);
        } catch (LinkageError | RuntimeException incompatible) {
            disable(incompatible);
        }
    }

    public static boolean applyArmor(
        final class_1309 entity,
        final class_1799 head,
        final class_1799 chest,
        final class_1799 legs,
        final class_1799 feet) {
        try {
            return backend.applyArmor(entity, head, chest, legs, feet);
        } catch (LinkageError | RuntimeException incompatible) {
            disable(incompatible);
            return false;
        }
    }

    public static Object wrapEntity(final class_1309 entity) {
        try {
            return backend.wrapEntity(entity);
        } catch (LinkageError | RuntimeException incompatible) {
            disable(incompatible);
            return null;
        }
    }

    public static boolean copySpawnData(
        final class_1309 source,
        final class_1309 preview) {
        // Only linkage failures disable the backend; a runtime failure is treated as a problem
        // with this pair of entities and just returns false.
        try {
            return backend.copySpawnData(source, preview);
        } catch (LinkageError incompatible) {
            disable(incompatible);
            return false;
        } catch (RuntimeException invalidPreview) {
            // Spawn data could not be copied; the backend stays enabled.
            return false;
        }
    }

    public static void clearDisplayModel(final class_1309 entity) {
        try {
            backend.clearDisplayModel(entity);
        } catch (LinkageError | RuntimeException incompatible) {
            disable(incompatible);
        }
    }

    public static String displayModel(final class_1309 entity) {
        try {
            return backend.displayModel(entity);
        } catch (LinkageError | RuntimeException incompatible) {
            disable(incompatible);
            return null;
        }
    }

    public static int displaySize(final class_1309 entity) {
        try {
            return backend.displaySize(entity);
        } catch (LinkageError | RuntimeException incompatible) {
            disable(incompatible);
            // This fallback and the ones below match the Backend defaults, so callers see the same
            // values whether CustomNPCs is absent or was disabled.
            return 5;
        }
    }

    public static float axisScale(final class_1309 entity, final int axis) {
        try {
            return backend.axisScale(entity, axis);
        } catch (LinkageError | RuntimeException incompatible) {
            disable(incompatible);
            return 1.0F;
        }
    }

    public static float legsY(final class_1309 entity) {
        try {
            return backend.legsY(entity);
        } catch (LinkageError | RuntimeException incompatible) {
            disable(incompatible);
            return 0.0F;
        }
    }

    /**
     * Synchronized together with the NONE check so that concurrent failures log only once; a
     * failure arriving after the switch is not logged again.
     */
    private static synchronized void disable(final Throwable cause) {
        if (backend != NONE) {
            backend = NONE;
            report(cause);
        }
    }

    private static void report(final Throwable cause) {
        LoggerFactory.getLogger("lorvifen_warfare").warn(
            "CustomNPCs compatibility disabled; other NPC providers remain available.",
            cause);
    }

    /**
     * Operations forwarded to CustomNPCs; each default is the neutral result used when CustomNPCs
     * is unavailable, so implementations override only what they support.
     */
    public interface Backend {
        default void registerInitListener(final Consumer<class_1309> listener) {
        }

        default boolean applyArmor(
            final class_1309 entity,
            final class_1799 head,
            final class_1799 chest,
            final class_1799 legs,
            final class_1799 feet) {
            return false;
        }

        default Object wrapEntity(final class_1309 entity) {
            return null;
        }

        default boolean copySpawnData(
            final class_1309 source,
            final class_1309 preview) {
            return false;
        }

        default void clearDisplayModel(final class_1309 entity) {
        }

        default String displayModel(final class_1309 entity) {
            return null;
        }

        default int displaySize(final class_1309 entity) {
            return 5;
        }

        default float axisScale(final class_1309 entity, final int axis) {
            return 1.0F;
        }

        default float legsY(final class_1309 entity) {
            return 0.0F;
        }
    }
}
