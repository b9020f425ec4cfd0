/*
 * Gives vector math on class_243 values and reflective access to chosen class_238, class_3218 and
 * class_239 members. Vector helpers read components through VanillaRuntimeAccess and return new
 * class_243 instances. The reflective members are looked up once, when the class initializes, by
 * name and, for methods, by parameter count; invoke then calls them and passes the target's
 * runtime exceptions through. If any lookup fails, class initialization fails and no helper here
 * can be used.
 */
package net.lorvifen.warfare.api.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Predicate;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/** Stable helpers that hide pinned Minecraft runtime member differences. */
public final class DwEntityRuntimeAccess {
	/**
	 * Resolved during class initialization, like every member below, so a missing one breaks every
	 * helper of this class, not just minY.
	 */
	private static final Field AABB_MIN_Y = field(class_238.class, "minY", "minY");
	/**
	 * The int is the parameter count method() requires, so only a one-argument inflate can match.
	 */
	private static final Method AABB_INFLATE = method(
			class_238.class,
			1,
			"inflate",
			"inflate");
	private static final Method AABB_MOVE = method(
			class_238.class,
			3,
			"move",
			"move");
	private static final Method AABB_CENTER = method(
			class_238.class,
			0,
			"getCenter",
			"getCenter");
	private static final Method ENTITIES_OF_CLASS = method(
			class_3218.class,
			3,
			"getEntitiesOfClass",
			"getEntitiesOfClass");
	private static final Method NO_COLLISION = method(
			class_3218.class,
			2,
			"noCollision",
			"noCollision");
	private static final Method MAX_BUILD_HEIGHT = method(
			class_3218.class,
			0,
			"getMaxBuildHeight",
			"getMaxBuildHeight");
	private static final Method HIT_TYPE = method(
			class_239.class,
			0,
			"getType",
			"getType");
	private static final Method HIT_LOCATION = method(
			class_239.class,
			0,
			"getLocation",
			"getLocation");

	private DwEntityRuntimeAccess() {
	}

	/**
	 * add and scale build a new class_243 from these component reads instead of calling class_243
	 * members.
	 */
	public static double x(class_243 vector) {
		return VanillaRuntimeAccess.x(vector);
	}

	public static double y(class_243 vector) {
		return VanillaRuntimeAccess.y(vector);
	}

	public static double z(class_243 vector) {
		return VanillaRuntimeAccess.z(vector);
	}

	public static class_243 add(class_243 left, class_243 right) {
		return new class_243(
				x(left) + x(right),
				y(left) + y(right),
				z(left) + z(right));
	}

	public static class_243 scale(class_243 vector, double factor) {
		return new class_243(
				x(vector) * factor,
				y(vector) * factor,
				z(vector) * factor);
	}

	/**
	 * Returns the unit vector from start to end. Example: start (0,0,0) and end (3,0,4) give
	 * lengthSquared 25, inverseLength 0.2 and the result (0.6, 0, 0.8).
	 */
	public static class_243 direction(class_243 start, class_243 end) {
		double dx = x(end) - x(start);
		double dy = y(end) - y(start);
		double dz = z(end) - z(start);
		double lengthSquared = dx * dx + dy * dy + dz * dz;
		// Points closer than about 1.0E-6 apart give a zero vector instead of dividing by a
		// near-zero length.
		if (lengthSquared <= 1.0E-12D) {
			return new class_243(0.0D, 0.0D, 0.0D);
		}
		double inverseLength = 1.0D / Math.sqrt(lengthSquared);
		return new class_243(
				dx * inverseLength,
				dy * inverseLength,
				dz * inverseLength);
	}

	/**
	 * lengthSquared and distanceSquared skip the square root, so compare them against squared
	 * thresholds.
	 */
	public static double lengthSquared(class_243 vector) {
		double x = x(vector);
		double y = y(vector);
		double z = z(vector);
		return x * x + y * y + z * z;
	}

	public static double dot(class_243 left, class_243 right) {
		return x(left) * x(right) + y(left) * y(right) + z(left) * z(right);
	}

	public static double distanceSquared(class_243 left, class_243 right) {
		double dx = x(left) - x(right);
		double dy = y(left) - y(right);
		double dz = z(left) - z(right);
		return dx * dx + dy * dy + dz * dz;
	}

	public static class_238 inflate(class_238 box, double amount) {
		return (class_238) invoke(AABB_INFLATE, box, amount);
	}

	public static class_238 move(class_238 box, double x, double y, double z) {
		return (class_238) invoke(AABB_MOVE, box, x, y, z);
	}

	public static class_243 center(class_238 box) {
		return (class_243) invoke(AABB_CENTER, box);
	}

	public static double minY(class_238 box) {
		try {
			return AABB_MIN_Y.getDouble(box);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException("Could not read cached AABB minimum Y", exception);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends class_1297> List<T> entitiesOfClass(class_3218 level, Class<T> entityType, class_238 box, Predicate<? super T> predicate) {
		Object result = invoke(ENTITIES_OF_CLASS, level, entityType, box, predicate);
		// Any non-List result, null included, becomes an empty immutable list; the cast is
		// unchecked, so element types are not verified.
		return result instanceof List<?> list ? (List<T>) list : List.of();
	}

	public static boolean noCollision(class_3218 level, class_1297 entity, class_238 box) {
		// A null or non-Boolean result is treated as a collision and returns false.
		return Boolean.TRUE.equals(invoke(NO_COLLISION, level, entity, box));
	}

	public static int maxBuildHeight(class_3218 level) {
		Object value = invoke(MAX_BUILD_HEIGHT, level);
		// A non-Number result falls back to 320.
		return value instanceof Number number ? number.intValue() : 320;
	}

	/**
	 * Returns null if the invoked member returns null; any other non-matching type fails the cast
	 * with ClassCastException.
	 */
	public static class_239.class_240 hitType(class_239 result) {
		return (class_239.class_240) invoke(HIT_TYPE, result);
	}

	public static class_243 hitLocation(class_239 result) {
		return (class_243) invoke(HIT_LOCATION, result);
	}

	/**
	 * Returns the first name WarfareReflection.getField finds, made accessible. A
	 * NoSuchFieldException moves on to the next name, and running out of names throws
	 * IllegalStateException listing all of them.
	 */
	private static Field field(Class<?> owner, String... names) {
		for (String name : names) {
			try {
				Field field = WarfareReflection.getField(owner, name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new IllegalStateException("Missing field " + WarfareReflection.name(owner) + " " + String.join("/", names));
	}

	/**
	 * Scans owner.getMethods(), so only public methods, inherited ones included, can match. A
	 * method matches when WarfareReflection.name gives the wanted name and its parameter count
	 * equals parameterCount. Names are tried in order and the first match wins, so overloads with
	 * the same count are not told apart.
	 */
	private static Method method(Class<?> owner, int parameterCount, String... names) {
		for (String name : names) {
			for (Method method : owner.getMethods()) {
				if (WarfareReflection.name(method).equals(name) && method.getParameterCount() == parameterCount) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		throw new IllegalStateException("Missing method " + WarfareReflection.name(owner) + " "
				+ String.join("/", names) + "/" + parameterCount);
	}

	/**
	 * A RuntimeException thrown by the target is rethrown unwrapped. Any other cause, Errors
	 * included, is wrapped in IllegalStateException, and so is an IllegalAccessException.
	 */
	private static Object invoke(Method method, Object owner, Object... arguments) {
		try {
			return method.invoke(owner, arguments);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException("Could not invoke cached runtime member " + WarfareReflection.name(method), exception);
		} catch (InvocationTargetException exception) {
			Throwable cause = exception.getCause();
			if (cause instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			throw new IllegalStateException("Runtime member failed " + WarfareReflection.name(method), cause);
		}
	}
}
