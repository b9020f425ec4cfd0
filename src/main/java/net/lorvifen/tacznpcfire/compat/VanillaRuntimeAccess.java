/*
 * Reads coordinates, hit results, damage sources and level data from vanilla types, finding their
 * members by reflection the first time each one is used. Each accessor tries a list of candidate
 * names in order through WarfareReflection. It keeps the first match in its own volatile static
 * field and reuses it on later calls; if no name matches, an IllegalStateException naming the
 * owner class is thrown. Calls go through invoke, which rethrows unchecked failures from the
 * target unchanged. Null arguments are handled per method: some return null, an empty result or a
 * default constant, while others throw IllegalArgumentException.
 */
package net.lorvifen.tacznpcfire.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2267;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_8109;

public final class VanillaRuntimeAccess {
    /**
     * Resolved members stay null until first use; volatile means a member stored by one thread is
     * seen by the others.
     */
    private static volatile Field vecX;
    private static volatile Field vecY;
    private static volatile Field vecZ;
    private static volatile Method blockX;
    private static volatile Method blockY;
    private static volatile Method blockZ;
    private static volatile Method hitEntity;
    private static volatile Method hitLocation;
    private static volatile Method hitType;
    private static volatile Method blockPosition;
    private static volatile Method levelEntities;
    private static volatile Method aabbInflate;
    private static volatile Method aabbClip;
    private static volatile Method destroyBlock;
    private static volatile Method mobAttack;
    private static volatile Method damageEntity;
    private static volatile Method damageDirectEntity;
    private static volatile Method coordinatePosition;

    private VanillaRuntimeAccess() {
    }

    public static class_243 directionFromRotation(float pitch, float yaw) {
        // Builds a unit vector from angles in degrees, without reflection. Example: pitch 0 and
        // yaw 0 give (0, 0, 1), and yaw 90 gives about (-1, 0, 0). Pitch 90 gives (0, -1, 0), so a
        // positive pitch points down.
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRadians);
        return new class_243(-Math.sin(yawRadians) * horizontal, -Math.sin(pitchRadians), Math.cos(yawRadians) * horizontal);
    }

    /**
     * Axis indices 0, 1 and 2 choose which field coordinate reads and caches.
     */
    public static double x(class_243 vector) {
        return coordinate(vector, 0);
    }

    public static double y(class_243 vector) {
        return coordinate(vector, 1);
    }

    public static double z(class_243 vector) {
        return coordinate(vector, 2);
    }

    /**
     * Axis indices 0, 1 and 2 choose which getter blockCoordinate resolves and caches.
     */
    public static int blockX(class_2338 position) {
        return blockCoordinate(position, 0);
    }

    public static int blockY(class_2338 position) {
        return blockCoordinate(position, 1);
    }

    public static int blockZ(class_2338 position) {
        return blockCoordinate(position, 2);
    }

    public static class_243 coordinatePosition(class_2267 coordinates, class_2168 source) {
        // Both arguments are required; unlike most accessors here, a null throws instead of
        // returning a default.
        if (coordinates == null || source == null) {
            throw new IllegalArgumentException("coordinates/source");
        }
        Method method = coordinatePosition;
        if (method == null) {
            // The lookup needs the exact parameter type class_2168 as well as a matching name.
            method = findMethod(class_2267.class, new String[]{"m_6955_", "getPosition"}, class_2168.class);
            coordinatePosition = method;
        }
        return (class_243) invoke(method, coordinates, source);
    }

    public static class_1297 entity(class_3966 hit) {
        if (hit == null) {
            // A null hit returns null without resolving the method.
            return null;
        }
        Method method = hitEntity;
        if (method == null) {
            method = findMethod(class_3966.class, new String[]{"m_82443_", "getEntity"});
            hitEntity = method;
        }
        return (class_1297) invoke(method, hit);
    }

    public static class_1297 damageEntity(class_1282 source) {
        if (source == null) {
            return null;
        }
        Method method = damageEntity;
        if (method == null) {
            method = findMethod(class_1282.class, new String[]{"m_7639_", "getEntity"});
            damageEntity = method;
        }
        return (class_1297) invoke(method, source);
    }

    public static class_1297 damageDirectEntity(class_1282 source) {
        if (source == null) {
            return null;
        }
        Method method = damageDirectEntity;
        if (method == null) {
            method = findMethod(class_1282.class, new String[]{"m_7640_", "getDirectEntity"});
            damageDirectEntity = method;
        }
        return (class_1297) invoke(method, source);
    }

    public static class_243 location(class_239 hit) {
        if (hit == null) {
            return null;
        }
        Method method = hitLocation;
        if (method == null) {
            method = findMethod(class_239.class, new String[]{"m_82450_", "getLocation"});
            hitLocation = method;
        }
        return (class_243) invoke(method, hit);
    }

    public static class_239.class_240 type(class_239 hit) {
        if (hit == null) {
            // A null hit maps to the constant field_1333 rather than to null.
            return class_239.class_240.field_1333;
        }
        Method method = hitType;
        if (method == null) {
            method = findMethod(class_239.class, new String[]{"m_6662_", "getType"});
            hitType = method;
        }
        return (class_239.class_240) invoke(method, hit);
    }

    public static class_2338 blockPosition(class_3965 hit) {
        if (hit == null) {
            return null;
        }
        Method method = blockPosition;
        if (method == null) {
            method = findMethod(class_3965.class, new String[]{"m_82425_", "getBlockPos"});
            blockPosition = method;
        }
        return (class_2338) invoke(method, hit);
    }

    public static List<class_1297> entities(class_1937 level, class_1297 except, class_238 bounds) {
        if (level == null || bounds == null) {
            // A null level or null bounds give an empty immutable list; except may be null and is
            // passed on to the level call.
            return List.of();
        }
        Method method = levelEntities;
        if (method == null) {
            // The target signature takes a class_1297 and then a class_238, in that order.
            method = findMethod(class_1937.class, new String[]{"m_45933_", "getEntities"}, class_1297.class, class_238.class);
            levelEntities = method;
        }
        // The raw List result is cast unchecked to a list of class_1297.
        return (List<class_1297>) invoke(method, level, except, bounds);
    }

    public static class_238 inflate(class_238 bounds, double amount) {
        if (bounds == null) {
            return null;
        }
        Method method = aabbInflate;
        if (method == null) {
            // Double.TYPE matches a primitive double parameter; Method.invoke unboxes the boxed
            // amount.
            method = findMethod(class_238.class, new String[]{"m_82400_", "inflate"}, Double.TYPE);
            aabbInflate = method;
        }
        return (class_238) invoke(method, bounds, amount);
    }

    public static Optional<class_243> clip(class_238 bounds, class_243 start, class_243 end) {
        if (bounds == null || start == null || end == null) {
            return Optional.empty();
        }
        Method method = aabbClip;
        if (method == null) {
            // Resolved with two class_243 parameters; the Optional it returns is passed on as it
            // is.
            method = findMethod(class_238.class, new String[]{"m_82371_", "clip"}, class_243.class, class_243.class);
            aabbClip = method;
        }
        return (Optional<class_243>) invoke(method, bounds, start, end);
    }

    public static void destroyBlock(class_1937 level, class_2338 position, boolean drop, class_1297 breaker) {
        if (level == null || position == null) {
            return;
        }
        Method method = destroyBlock;
        if (method == null) {
            // Boolean.TYPE targets the primitive boolean parameter; any return value of the method
            // is thrown away.
            method = findMethod(class_1937.class, new String[]{"m_46953_", "destroyBlock"}, class_2338.class, Boolean.TYPE, class_1297.class);
            destroyBlock = method;
        }
        invoke(method, level, position, drop, breaker);
    }

    public static class_1282 mobAttack(class_1309 attacker) {
        if (attacker == null) {
            throw new IllegalArgumentException("attacker");
        }
        // The class_8109 instance comes from a direct call on the attacker; only the method called
        // on it is found by reflection.
        class_8109 sources = attacker.method_48923();
        Method method = mobAttack;
        if (method == null) {
            method = findMethod(class_8109.class, new String[]{"m_269333_", "mobAttack"}, class_1309.class);
            mobAttack = method;
        }
        return (class_1282) invoke(method, sources, attacker);
    }

    private static int blockCoordinate(class_2338 position, int axis) {
        if (position == null) {
            throw new IllegalArgumentException("position");
        }
        // Any axis other than 0 or 1 is treated as Z, both for the cache slot and for the
        // candidate names.
        Method method = axis == 0 ? blockX : (axis == 1 ? blockY : blockZ);
        if (method == null) {
            String[] names = axis == 0
                    ? new String[]{"m_123341_", "getX"}
                    : (axis == 1 ? new String[]{"m_123342_", "getY"} : new String[]{"m_123343_", "getZ"});
            method = findMethod(class_2338.class, names);
            if (axis == 0) {
                blockX = method;
            } else if (axis == 1) {
                blockY = method;
            } else {
                blockZ = method;
            }
        }
        // The result is read through Number, so any boxed numeric return type converts to int.
        return ((Number) invoke(method, position)).intValue();
    }

    private static double coordinate(class_243 vector, int axis) {
        if (vector == null) {
            throw new IllegalArgumentException("vector");
        }
        // Same axis mapping as blockCoordinate: anything other than 0 or 1 means Z.
        Field field = axis == 0 ? vecX : (axis == 1 ? vecY : vecZ);
        if (field == null) {
            String[] names = axis == 0
                    ? new String[]{"f_82479_", "x"}
                    : (axis == 1 ? new String[]{"f_82480_", "y"} : new String[]{"f_82481_", "z"});
            field = findField(class_243.class, names);
            if (axis == 0) {
                vecX = field;
            } else if (axis == 1) {
                vecY = field;
            } else {
                vecZ = field;
            }
        }
        try {
            // getDouble reads a primitive field, widening it if needed; an IllegalAccessException
            // is wrapped together with the axis index.
            return field.getDouble(vector);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot read Vec3 coordinate " + axis, exception);
        }
    }

    private static Field findField(Class<?> owner, String[] names) {
        // Names are tried in order and the first one found wins; each failed lookup is ignored so
        // that the next name gets tried.
        for (String name : names) {
            try {
                Field field = WarfareReflection.getField(owner, name);
                // setAccessible lets later reads work even when the field is not public.
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // Reached only when no candidate name resolves.
        throw new IllegalStateException("Unsupported vanilla field ABI: " + WarfareReflection.name(owner));
    }

    private static Method findMethod(Class<?> owner, String[] names, Class<?>... parameters) {
        // As in findField, the names are tried in order; the parameter types must match the target
        // signature exactly.
        for (String name : names) {
            try {
                Method method = WarfareReflection.getMethod(owner, name, parameters);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        throw new IllegalStateException("Unsupported vanilla method ABI: " + WarfareReflection.name(owner));
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot invoke vanilla ABI method " + method, exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            // Unwraps the target's exception so a RuntimeException or Error reaches the caller as
            // if thrown directly; only checked causes are wrapped in an IllegalStateException.
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Vanilla ABI method failed " + method, cause);
        }
    }
}
