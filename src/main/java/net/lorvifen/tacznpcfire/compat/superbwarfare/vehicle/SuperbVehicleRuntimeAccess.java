/*
 * Resolves Vec3, AABB, ServerLevel and HitResult members by name at class load and exposes them as
 * small typed helpers. Each member is found by trying two candidate names in turn, and the static
 * initialisers run these lookups once and keep the results in final fields. Vector arithmetic is
 * built from the three coordinate readers and always allocates a new Vec3. Every read or call goes
 * through coordinate, minY or invoke, which turn reflective failures into IllegalStateException.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Cached reflective access to Minecraft members that are looked up by either
 * their obfuscated or their mapped name.  This keeps the calling classes free
 * of direct references to remapped members while still routing every access
 * through a named operation.
 */
public final class SuperbVehicleRuntimeAccess {
    /**
     * If any lookup below finds neither name, the IllegalStateException escapes the static
     * initialiser and the whole class fails to initialise, so no helper is usable.
     */
    private static final Field VEC_X = field(Vec3.class, "f_82479_", "x");
    private static final Field VEC_Y = field(Vec3.class, "f_82480_", "y");
    private static final Field VEC_Z = field(Vec3.class, "f_82481_", "z");
    private static final Field AABB_MIN_Y = field(AABB.class, "f_82289_", "minY");
    /**
     * The number is the required parameter count; lookups match on name and count only, not on
     * parameter types.
     */
    private static final Method AABB_INFLATE = method(AABB.class, 1, "m_82400_", "inflate");
    private static final Method AABB_MOVE = method(AABB.class, 3, "m_82386_", "move");
    private static final Method AABB_CENTER = method(AABB.class, 0, "m_82399_", "getCenter");
    private static final Method ENTITIES_OF_CLASS = method(ServerLevel.class, 3, "m_6443_", "getEntitiesOfClass");
    private static final Method NO_COLLISION = method(ServerLevel.class, 2, "m_45756_", "noCollision");
    private static final Method MAX_BUILD_HEIGHT = method(ServerLevel.class, 0, "m_151558_", "getMaxBuildHeight");
    private static final Method HIT_TYPE = method(HitResult.class, 0, "m_6662_", "getType");
    private static final Method HIT_LOCATION = method(HitResult.class, 0, "m_82450_", "getLocation");

    private SuperbVehicleRuntimeAccess() {
    }

    /**
     * Reads the component through the cached Field rather than a direct field access; the same
     * pattern backs y and z.
     */
    public static double x(Vec3 vector) {
        return coordinate(VEC_X, vector);
    }

    public static double y(Vec3 vector) {
        return coordinate(VEC_Y, vector);
    }

    public static double z(Vec3 vector) {
        return coordinate(VEC_Z, vector);
    }

    static Vec3 add(Vec3 left, Vec3 right) {
        // Builds a new vector from the sums of the components read through x, y and z.
        return new Vec3(x(left) + x(right), y(left) + y(right), z(left) + z(right));
    }

    static Vec3 scale(Vec3 vector, double factor) {
        return new Vec3(x(vector) * factor, y(vector) * factor, z(vector) * factor);
    }

    /**
     * Returns a unit vector from one point to another, e.g. from (0,0,0) to (3,0,4) it gives (0.6,
     * 0, 0.8).
     */
    static Vec3 direction(Vec3 from, Vec3 to) {
        double dx = x(to) - x(from);
        double dy = y(to) - y(from);
        double dz = z(to) - z(from);
        double lengthSq = dx * dx + dy * dy + dz * dz;
        // Points closer than 1e-6 apart return a zero vector instead of dividing by a near-zero
        // length.
        if (lengthSq <= 1.0E-12D) {
            return new Vec3(0.0D, 0.0D, 0.0D);
        }
        double inverseLength = 1.0D / Math.sqrt(lengthSq);
        return new Vec3(dx * inverseLength, dy * inverseLength, dz * inverseLength);
    }

    static double lengthSquared(Vec3 vector) {
        double dx = x(vector);
        double dy = y(vector);
        double dz = z(vector);
        return dx * dx + dy * dy + dz * dz;
    }

    static double dot(Vec3 left, Vec3 right) {
        return x(left) * x(right) + y(left) * y(right) + z(left) * z(right);
    }

    static double distanceSquared(Vec3 left, Vec3 right) {
        double dx = x(left) - x(right);
        double dy = y(left) - y(right);
        double dz = z(left) - z(right);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Dispatches through invoke with the amount boxed as a Double, and the result is cast back to
     * AABB.
     */
    static AABB inflate(AABB bounds, double amount) {
        return (AABB) invoke(AABB_INFLATE, bounds, amount);
    }

    static AABB move(AABB bounds, double x, double y, double z) {
        return (AABB) invoke(AABB_MOVE, bounds, x, y, z);
    }

    static Vec3 center(AABB bounds) {
        return (Vec3) invoke(AABB_CENTER, bounds);
    }

    static double minY(AABB bounds) {
        // Same wrapping as coordinate: an access failure becomes IllegalStateException.
        try {
            return AABB_MIN_Y.getDouble(bounds);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not read cached AABB minimum Y", exception);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Entity> List<T> entitiesOfClass(ServerLevel level,
                                                      Class<T> type,
                                                      AABB bounds,
                                                      Predicate<? super T> predicate) {
        Object result = invoke(ENTITIES_OF_CLASS, level, type, bounds, predicate);
        // A result that is not a List becomes an immutable empty list; the cast is unchecked, so
        // element types are not verified.
        return result instanceof List<?> list ? (List<T>) list : List.of();
    }

    static boolean noCollision(ServerLevel level, Entity entity, AABB bounds) {
        // Only a Boolean.TRUE result counts as free space; null or any other value reads as a
        // collision.
        return Boolean.TRUE.equals(invoke(NO_COLLISION, level, entity, bounds));
    }

    static int maxBuildHeight(ServerLevel level) {
        Object result = invoke(MAX_BUILD_HEIGHT, level);
        // A non-numeric result falls back to 320.
        return result instanceof Number number ? number.intValue() : 320;
    }

    static HitResult.Type hitType(HitResult result) {
        return (HitResult.Type) invoke(HIT_TYPE, result);
    }

    static Vec3 hitLocation(HitResult result) {
        return (Vec3) invoke(HIT_LOCATION, result);
    }

    private static double coordinate(Field field, Vec3 vector) {
        try {
            // Field.getDouble reads the primitive double, and the caller gets that value
            // unchanged.
            return field.getDouble(vector);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not read cached Vec3 coordinate", exception);
        }
    }

    /**
     * Candidates are tried in the given order, and the first name found wins; getField sees only
     * public fields, including inherited ones.
     */
    private static Field field(Class<?> owner, String... candidates) {
        for (String candidate : candidates) {
            try {
                Field field = owner.getField(candidate);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Try the next obfuscated/source name.
            }
        }
        throw new IllegalStateException("Missing field " + owner.getName() + " " + String.join("/", candidates));
    }

    private static Method method(Class<?> owner, int parameterCount, String... candidates) {
        for (String candidate : candidates) {
            // getMethods lists public methods, including inherited ones, and the earlier candidate
            // name wins over later names even if both exist.
            for (Method method : owner.getMethods()) {
                if (method.getName().equals(candidate) && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        // The message lists every candidate name and the parameter count that were tried.
        throw new IllegalStateException("Missing method " + owner.getName() + " "
                + String.join("/", candidates) + "/" + parameterCount);
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            // The target object is the receiver; the varargs array is passed through as the call's
            // arguments.
            return method.invoke(target, args);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not invoke cached runtime member " + method.getName(), exception);
        } catch (InvocationTargetException exception) {
            // Runtime exceptions thrown by the target are rethrown unchanged so callers see the
            // original type; checked exceptions and errors are wrapped.
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Runtime member failed " + method.getName(), cause);
        }
    }
}
