/*
 * Reaches the grenade mod identified by MOD_ID entirely through reflection, so this code runs
 * whether or not that mod is present. Two entry points build a grenade, and both go through
 * createGrenade and then spawnMoving. launch serves a booby-trap record and places the grenade
 * just above the collision top of the trap block. throwAt serves an NPC throw from the thrower's
 * eyes. availableThrowableIds gathers throwable ids from the loaded indexes and from the mod's
 * data and asset folders once, then caches them, and launch marks its grenades in persistent data
 * so isTrapProjectile and mayBreakBlocks can recognise them later.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

final class LrtThrowableBridge {
	/**
	 * Also the namespace prefix for ids built from file names and for the m67 default id.
	 */
	static final String MOD_ID = "lrtactical";

	private static final String THROWABLE_ITEM_ID = "lrtactical:throwable";
	/**
	 * Keys that tagProjectile writes into a trap grenade's persistent data and that
	 * isTrapProjectile and mayBreakBlocks read back.
	 */
	private static final String TRAP_PROJECTILE = "CnpcBoobyTrapProjectile";
	private static final String BREAK_BLOCKS = "CnpcBoobyTrapBreakBlocks";

	/**
	 * Null until the first availableThrowableIds call, and volatile so a list stored by one thread
	 * is seen by others. Two threads arriving first may both scan, and each stores its own list.
	 */
	private static volatile List<String> cachedThrowableIds;

	private LrtThrowableBridge() {
	}

	/**
	 * Any runtime exception from the mod-list lookup counts as not loaded, so callers need no
	 * guard of their own.
	 */
	static boolean isAvailable() {
		try {
			return ModList.get().isLoaded(MOD_ID);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Computed once and then cached, including the empty list when the mod is absent. Later calls
	 * never rescan.
	 */
	static List<String> availableThrowableIds() {
		List<String> checks = cachedThrowableIds;
		if (checks != null) {
			return checks;
		}
		if (!isAvailable()) {
			cachedThrowableIds = List.of();
			return cachedThrowableIds;
		}
		// The LinkedHashSet drops ids found by more than one scan, and the sort below sets the
		// final order.
		Set<String> ids = new LinkedHashSet<>();
		scanLoadedIndexes(ids);
		// Any failure in finding the mod file is swallowed, and ids already found by
		// scanLoadedIndexes stay.
		try {
			Object modFileInfo = callStringArg(ModList.get(), "getModFileById", MOD_ID);
			Object modFile = callNoArg(modFileInfo, "getFile");
			scanAt(ids, modFile, "data", MOD_ID, "index", "throwable");
			scanAt(ids, modFile, "assets", MOD_ID, "display", "throwable");
		} catch (Throwable ignored) {
		}
		// With nothing found, the list falls back to the single id MOD_ID + ":m67", the same
		// default that createGrenadeStack writes for a null throwable id.
		if (ids.isEmpty()) {
			ids.add(MOD_ID + ":m67");
		}
		List<String> result = new ArrayList<>(ids);
		// The ids are sorted case-insensitively and then cut to the first 64. For example, 70 ids
		// found keep only the 64 that sort first.
		result.sort(String.CASE_INSENSITIVE_ORDER);
		if (result.size() > 64) {
			result = new ArrayList<>(result.subList(0, 64));
		}
		// List.copyOf makes the cached list unmodifiable, so every caller can share the same
		// instance.
		cachedThrowableIds = List.copyOf(result);
		return cachedThrowableIds;
	}

	/**
	 * Launches a trap grenade from the block at origin. It is built from THROWABLE_ITEM_ID with
	 * the record's throwable id and fuse, told whether to destroy blocks, spawned at the block's
	 * horizontal centre just above its collision top, and given the velocity that the record's
	 * launch mode selects. Returns null when the mod is absent, an argument is null, or creation
	 * or spawning fails.
	 */
	static class_1297 launch(class_3218 level, class_1309 owner, class_2338 origin, class_2350 clickedFace, BoobyTrapSavedData.TrapRecord record) {
		if (!isAvailable() || level == null || owner == null || origin == null || record == null) {
			return null;
		}
		class_1297 grenadeEntity = createGrenade(THROWABLE_ITEM_ID, record.grenadeThrowableId, owner, record.grenadeFuseTicks);
		if (grenadeEntity == null) {
			return null;
		}
		callBooleanArg(grenadeEntity, "setDestroyBlocks", record.explosionBlockDamage);
		// Adding 0.5 centres the grenade on the block, so origin x 10 gives 10.5.
		double sx = coordinate(origin, "m_123341_", "getX") + 0.5D;
		double sy = launchY(level, origin);
		double sz = coordinate(origin, "m_123343_", "getZ") + 0.5D;
		if (!spawnMoving(level, grenadeEntity, sx, sy, sz, velocity(owner, sx, sy, sz, clickedFace, record))) {
			return null;
		}
		// Tagging comes only after a successful spawn, so a grenade that failed to spawn is never
		// marked.
		tagProjectile(grenadeEntity, record.explosionBlockDamage);
		return grenadeEntity;
	}

	/**
	 * An NPC's throw: a grenade built from the item and throwable ids, thrown from the thrower's
	 * eyes towards the target with the power and angle, its fuse and, for a damaging grenade, its
	 * damage handed to it. Returns the spawned grenade, or null when none could be made or spawned.
	 */
	static class_1297 throwAt(class_3218 level, class_1309 thrower, class_1297 target, String itemId, String throwableId,
			int fuseTicks, double damage, double power, double angle) {
		// Unlike launch, this path neither calls setDestroyBlocks nor writes the trap keys.
		if (!isAvailable() || level == null || thrower == null || target == null) {
			return null;
		}
		class_1297 grenade = createGrenade(itemId, throwableId, thrower, fuseTicks);
		if (grenade == null) {
			return null;
		}
		// setDamage is called only for throwable ids that TaczNpcFireMod reports as supporting
		// damage. Otherwise the grenade's damage is left untouched.
		if (TaczNpcFireMod.grenadeSupportsDamage(throwableId)) {
			callNumberArg(grenade, "setDamage", Double.valueOf(damage));
		}
		class_243 eyes = thrower.method_33571();
		Velocity velocity = toward(target, eyes.field_1352, eyes.field_1351, eyes.field_1350, power, angle);
		return spawnMoving(level, grenade, eyes.field_1352, eyes.field_1351, eyes.field_1350, velocity) ? grenade : null;
	}

	/**
	 * The grenade LR Tactical makes for the owner from a stack of the item carrying the throwable
	 * id, with the stack and the fuse handed to it; null when no stack or entity could be made.
	 */
	private static class_1297 createGrenade(String itemId, String throwableId, class_1309 owner, int fuseTicks) {
		class_1799 grenadeStack = createGrenadeStack(itemId, throwableId);
		if (grenadeStack.method_7960()) {
			return null;
		}
		Object grenade = createThrowableEntity(grenadeStack, owner);
		if (!(grenade instanceof class_1297 grenadeEntity)) {
			return null;
		}
		// The stack and fuse are set after creation. Either setter is skipped silently when the
		// grenade has no matching public method.
		callOneArg(grenade, "setItem", grenadeStack);
		callNumberArg(grenade, "setLife", Integer.valueOf(fuseTicks));
		return grenadeEntity;
	}

	/**
	 * Places the grenade, sets it moving and spawns it; false when it could not be spawned.
	 */
	private static boolean spawnMoving(class_3218 level, class_1297 grenade, double x, double y, double z, Velocity velocity) {
		// Velocity is applied both before and after spawning, so the requested motion is present
		// when the level receives the entity and is also the last motion set.
		invokeThreeDouble(grenade, x, y, z, "m_6034_", "setPos");
		applyVelocity(grenade, grenade, velocity);
		if (!spawn(level, grenade)) {
			return false;
		}
		applyVelocity(grenade, grenade, velocity);
		return true;
	}

	/**
	 * Walks up from origin for at most six blocks and stops at the first null or empty collision
	 * shape, keeping the highest shape top seen but never less than originY + 1. Example: origin y
	 * 64, a shape top of 1.0 at y 64 and 0.5 at y 65, then an empty shape, gives max(65, 65, 65.5)
	 * = 65.5, plus 0.08 = 65.58. An empty shape at the origin itself gives originY + 1.08.
	 */
	private static double launchY(class_3218 level, class_2338 origin) {
		int originX = coordinate(origin, "m_123341_", "getX");
		int originY = coordinate(origin, "m_123342_", "getY");
		int originZ = coordinate(origin, "m_123343_", "getZ");
		double collisionTop = originY + 1.0D;
		for (int offsetY = 0; offsetY < 6; offsetY++) {
			class_2338 sample = new class_2338(originX, originY + offsetY, originZ);
			class_265 shape = level.method_8320(sample).method_26220(level, sample);
			if (shape == null || collisionShapeEmpty(shape)) {
				break;
			}
			collisionTop = Math.max(collisionTop, originY + offsetY + collisionShapeMaxY(shape));
		}
		return collisionTop + 0.08D;
	}

	/**
	 * Tries the two names in order. If neither resolves or returns a Boolean, the shape counts as
	 * not empty and launchY keeps climbing.
	 */
	private static boolean collisionShapeEmpty(class_265 shape) {
		for (String name : new String[] {"m_83281_", "isEmpty"}) {
			try {
				Object value = WarfareReflection.getMethod(shape.getClass(), name).invoke(shape);
				if (value instanceof Boolean empty) {
					return empty;
				}
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return false;
	}

	/**
	 * Asks for the shape's maximum along the axis constant class_2350.class_2351.field_11052,
	 * trying two names, and falls back to 1.0 when neither works.
	 */
	private static double collisionShapeMaxY(class_265 shape) {
		for (String name : new String[] {"m_83297_", "max"}) {
			try {
				Object value = WarfareReflection.getMethod(shape.getClass(), name, class_2350.class_2351.class).invoke(shape, class_2350.class_2351.field_11052);
				if (value instanceof Number number) {
					return number.doubleValue();
				}
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return 1.0D;
	}

	static boolean isTrapProjectile(class_1297 entity) {
		class_2487 tag = persistentData(entity);
		return tag != null && tag.method_10577(TRAP_PROJECTILE);
	}

	/**
	 * The default is the reverse of isTrapProjectile. A null entity, or one without reachable
	 * persistent data, may break blocks, while one with data needs BREAK_BLOCKS set.
	 */
	static boolean mayBreakBlocks(class_1297 entity) {
		class_2487 tag = persistentData(entity);
		return tag == null || tag.method_10577(BREAK_BLOCKS);
	}

	/**
	 * Looks the item up in the registry and writes a ThrowableId string onto a new stack, with
	 * MOD_ID + ":m67" in place of a null throwable id. An unknown item and any exception both
	 * yield class_1799.field_8037.
	 */
	private static class_1799 createGrenadeStack(String itemId, String throwableId) {
		try {
			class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60654(itemId));
			if (item == null) {
				return class_1799.field_8037;
			}
			class_1799 stack = new class_1799(item);
			class_9279.method_57452(class_9334.field_49628, stack, tag -> tag.method_10582("ThrowableId", throwableId == null ? MOD_ID + ":m67" : throwableId));
			return stack;
		} catch (Throwable ignored) {
			return class_1799.field_8037;
		}
	}

	/**
	 * Finds getThrowableIndex on the API class by name and by a single parameter that accepts the
	 * stack, unwraps the optional it returns, then looks on that index for a two-argument
	 * createEntity whose parameters accept the stack and the owner. Any failure along the way
	 * returns null.
	 */
	private static Object createThrowableEntity(class_1799 stack, class_1309 owner) {
		try {
			Class<?> api = WarfareReflection.forName("me.xjqsh.lrtactical.api.LrTacticalAPI");
			Object optional = null;
			for (Method method : api.getMethods()) {
				if (!WarfareReflection.name(method).equals("getThrowableIndex") || method.getParameterCount() != 1 || !method.getParameterTypes()[0].isInstance(stack)) {
					continue;
				}
				optional = method.invoke(null, stack);
				// Only the first matching getThrowableIndex is tried. If it throws, the catch
				// below makes the whole lookup return null.
				break;
			}
			Object index = optionalValue(optional);
			if (index == null) {
				return null;
			}
			for (Method method : index.getClass().getMethods()) {
				if (!WarfareReflection.name(method).equals("createEntity") || method.getParameterCount() != 2) {
					continue;
				}
				Class<?>[] params = method.getParameterTypes();
				if (params[0].isInstance(stack) && params[1].isInstance(owner)) {
					return method.invoke(index, stack, owner);
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Reads the value through orElse(null). Wrapping null in an Object[] passes it as the single
	 * argument, so an empty optional and a reflection failure both give null.
	 */
	private static Object optionalValue(Object optional) {
		if (optional == null) {
			return null;
		}
		try {
			Method orElse = WarfareReflection.getMethod(optional.getClass(), "orElse", Object.class);
			return orElse.invoke(optional, new Object[] {null});
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * Adds the string form of each loaded index id and skips null and blank ones. A missing API or
	 * a non-iterable result adds nothing.
	 */
	private static void scanLoadedIndexes(Set<String> ids) {
		try {
			Class<?> api = WarfareReflection.forName("me.xjqsh.lrtactical.api.LrTacticalAPI");
			Method method = WarfareReflection.getMethod(api, "getThrowableIndexes");
			Object value = method.invoke(null);
			if (!(value instanceof Iterable<?> indexes)) {
				return;
			}
			for (Object index : indexes) {
				Object id = callNoArg(index, "getId");
				if (id == null) {
					continue;
				}
				String text = id.toString();
				if (!text.isBlank()) {
					ids.add(text);
				}
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Mode 1 aims along the clicked face (up when none is given) and adds the vertical component.
	 * Example: angle 45 and power 1 on the upward face give (0, 0.707 + 0.707, 0) = (0, 1.414, 0).
	 * Mode 2 uses yaw and pitch: yaw 0 with pitch 0 gives (0, 0, power), and positive pitch yields
	 * a negative y. Any other mode aims at the owner (toward).
	 */
	private static Velocity velocity(class_1309 owner, double sx, double sy, double sz, class_2350 clickedFace, BoobyTrapSavedData.TrapRecord record) {
		// Angle and power feed mode 1. Mode 2 uses yaw and pitch, and any other mode passes the
		// angle in degrees on to toward.
		double angle = Math.toRadians(record.grenadeAngle);
		double horizontal = Math.cos(angle) * record.grenadePower;
		double vertical = Math.sin(angle) * record.grenadePower;
		if (record.grenadeLaunchMode == 1) {
			// A horizontal face throws sideways: a face with directionX 1, angle 0 and power 1
			// gives (1, 0, 0).
			class_2350 face = clickedFace == null ? class_2350.field_11036 : clickedFace;
			return new Velocity(directionX(face) * horizontal, vertical + directionY(face) * horizontal, directionZ(face) * horizontal);
		}
		if (record.grenadeLaunchMode == 2) {
			double yaw = Math.toRadians(record.grenadeYaw);
			double pitch = Math.toRadians(record.grenadePitch);
			double pitchHorizontal = Math.cos(pitch) * record.grenadePower;
			// Example: yaw 90, pitch 0 and power 1 give (-1, 0, about 0).
			return new Velocity(-Math.sin(yaw) * pitchHorizontal, -Math.sin(pitch) * record.grenadePower, Math.cos(yaw) * pitchHorizontal);
		}
		return toward(owner, sx, sy, sz, record.grenadePower, record.grenadeAngle);
	}

	/**
	 * Horizontally at the entity at the angle (degrees) and power, plus 5% of the height difference
	 * to its eyes.
	 */
	private static Velocity toward(class_1297 at, double sx, double sy, double sz, double power, double angleDegrees) {
		double angle = Math.toRadians(angleDegrees);
		double horizontal = Math.cos(angle) * power;
		double vertical = Math.sin(angle) * power;
		double dx = at.method_23317() - sx;
		double dy = at.method_23320() - sy;
		double dz = at.method_23321() - sz;
		// Only the horizontal distance normalises the direction, while dy is added linearly.
		// Example: dx 3, dz 4, dy 2, angle 0 and power 1 give distance 5 and velocity (0.6, 0.1,
		// 0.8).
		double distance = Math.sqrt(dx * dx + dz * dz);
		// An entity within 0.001 horizontally gives no usable direction, so the grenade goes
		// straight up at full power.
		if (distance < 0.001D) {
			return new Velocity(0.0D, power, 0.0D);
		}
		return new Velocity((dx / distance) * horizontal, vertical + dy * 0.05D, (dz / distance) * horizontal);
	}

	/**
	 * Prefers the grenade's own three-number shoot method, trying two names. Only when neither
	 * accepts the call is the motion set directly through method_18799.
	 */
	private static void applyVelocity(Object grenade, class_1297 entity, Velocity velocity) {
		if (invokeThreeDouble(grenade, velocity.x, velocity.y, velocity.z, "m_6001_", "shoot")) {
			return;
		}
		entity.method_18799(new class_243(velocity.x, velocity.y, velocity.z));
	}

	/**
	 * Tries four method names on the level in turn, matching a single parameter that accepts the
	 * entity. A Boolean result is returned as is, and a void call's null counts as success. A call
	 * that throws moves on to the next candidate, and false means none worked.
	 */
	private static boolean spawn(class_3218 level, class_1297 entity) {
		for (String name : new String[] {"m_7967_", "addFreshEntity", "m_143334_", "addFreshEntityWithPassengers"}) {
			for (Method method : level.getClass().getMethods()) {
				if (!WarfareReflection.name(method).equals(name) || method.getParameterCount() != 1 || !method.getParameterTypes()[0].isInstance(entity)) {
					continue;
				}
				try {
					method.setAccessible(true);
					Object result = method.invoke(level, entity);
					return !(result instanceof Boolean bool) || bool.booleanValue();
				} catch (Throwable ignored) {
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing when the entity has no reachable persistent data. The grenade then reads as not
	 * a trap and as allowed to break blocks.
	 */
	private static void tagProjectile(class_1297 entity, boolean breakBlocks) {
		class_2487 tag = persistentData(entity);
		if (tag != null) {
			tag.method_10556(TRAP_PROJECTILE, true);
			tag.method_10556(BREAK_BLOCKS, breakBlocks);
		}
	}

	/**
	 * Only a public no-argument getPersistentData is used. If it is missing, fails, or returns
	 * another type, the result is null.
	 */
	private static class_2487 persistentData(class_1297 entity) {
		if (entity == null) {
			return null;
		}
		try {
			Method method = WarfareReflection.getMethod(entity.getClass(), "getPersistentData");
			Object result = method.invoke(entity);
			return result instanceof class_2487 tag ? tag : null;
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * Turns each .json file at any depth under the resource folder into MOD_ID:name, dropping the
	 * folder path. For example, sub/frag.json gives lrtactical:frag, so equal names in different
	 * subfolders collapse into one id. An error partway through keeps the ids already added.
	 */
	private static void scanAt(Set<String> ids, Object modFile, String... parts) {
		Path root = findResource(modFile, parts);
		if (root == null || !Files.exists(root)) {
			return;
		}
		try (Stream<Path> stream = Files.walk(root)) {
			stream.filter(Files::isRegularFile)
				.map(path -> path.getFileName() == null ? "" : path.getFileName().toString())
				.filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".json"))
				.map(name -> name.substring(0, name.length() - ".json".length()))
				.filter(name -> !name.isBlank())
				.map(name -> MOD_ID + ":" + name)
				.sorted(Comparator.naturalOrder())
				.forEach(ids::add);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The parts go in as one String[] argument, and wrapping them in an Object[] stops invoke from
	 * spreading the array into separate arguments.
	 */
	private static Path findResource(Object modFile, String... parts) {
		if (modFile == null) {
			return null;
		}
		try {
			Method method = WarfareReflection.getMethod(modFile.getClass(), "findResource", String[].class);
			Object value = method.invoke(modFile, new Object[] {parts});
			return value instanceof Path path ? path : null;
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * A null target or any reflection failure gives null, so a chain such as getFile on a failed
	 * getModFileById falls through quietly.
	 */
	private static Object callNoArg(Object target, String name) {
		if (target == null) {
			return null;
		}
		try {
			return WarfareReflection.getMethod(target.getClass(), name).invoke(target);
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	private static Object callStringArg(Object target, String name, String value) {
		if (target == null) {
			return null;
		}
		try {
			return WarfareReflection.getMethod(target.getClass(), name, String.class).invoke(target, value);
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * Tries each public method with this name and one parameter that accepts the value, where a
	 * null value matches any parameter. The first one that invokes without a reflection error
	 * wins.
	 */
	private static void callOneArg(Object target, String name, Object value) {
		if (target == null) {
			return;
		}
		for (Method method : target.getClass().getMethods()) {
			if (WarfareReflection.name(method).equals(name) && method.getParameterCount() == 1 && (value == null || method.getParameterTypes()[0].isInstance(value))) {
				try {
					method.invoke(target, value);
					return;
				} catch (ReflectiveOperationException ignored) {
				}
			}
		}
	}

	/**
	 * Converts the number to the first matching overload's numeric type. For example, Integer 80
	 * meets a float parameter as 80.0f. Overloads with other parameter types are skipped, and a
	 * null target or value does nothing.
	 */
	private static void callNumberArg(Object target, String name, Number value) {
		if (target == null || value == null) {
			return;
		}
		for (Method method : target.getClass().getMethods()) {
			if (!WarfareReflection.name(method).equals(name) || method.getParameterCount() != 1) {
				continue;
			}
			Class<?> parameter = method.getParameterTypes()[0];
			try {
				if (parameter == int.class || parameter == Integer.class) {
					method.invoke(target, value.intValue());
				} else if (parameter == float.class || parameter == Float.class) {
					method.invoke(target, value.floatValue());
				} else if (parameter == double.class || parameter == Double.class) {
					method.invoke(target, value.doubleValue());
				} else if (parameter == long.class || parameter == Long.class) {
					method.invoke(target, value.longValue());
				} else {
					continue;
				}
				return;
			} catch (ReflectiveOperationException ignored) {
			}
		}
	}

	/**
	 * The same search as callNumberArg, limited to a boolean or Boolean parameter.
	 */
	private static void callBooleanArg(Object target, String name, boolean value) {
		if (target == null) {
			return;
		}
		for (Method method : target.getClass().getMethods()) {
			if (!WarfareReflection.name(method).equals(name) || method.getParameterCount() != 1) {
				continue;
			}
			Class<?> parameter = method.getParameterTypes()[0];
			if (parameter == boolean.class || parameter == Boolean.class) {
				try {
					method.invoke(target, value);
					return;
				} catch (ReflectiveOperationException ignored) {
				}
			}
		}
	}

	/**
	 * Names are tried in the given order, and each is checked against every public three-parameter
	 * method before the next name is tried. The arguments are converted per parameter by coerce. A
	 * reflection error or IllegalArgumentException moves on, and the first successful call returns
	 * true.
	 */
	private static boolean invokeThreeDouble(Object target, double x, double y, double z, String... names) {
		if (target == null) {
			return false;
		}
		for (String name : names) {
			for (Method method : target.getClass().getMethods()) {
				if (!WarfareReflection.name(method).equals(name) || method.getParameterCount() != 3) {
					continue;
				}
				try {
					Class<?>[] params = method.getParameterTypes();
					method.invoke(target, coerce(x, params[0]), coerce(y, params[1]), coerce(z, params[2]));
					return true;
				} catch (ReflectiveOperationException | IllegalArgumentException ignored) {
				}
			}
		}
		return false;
	}

	/**
	 * Example: 2.5 becomes Float 2.5, Integer 3 (Math.round rounds halves up), Long 3, or Double
	 * 2.5 for any other type.
	 */
	private static Object coerce(double value, Class<?> type) {
		if (type == float.class || type == Float.class) {
			return Float.valueOf((float)value);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf((int)Math.round(value));
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(Math.round(value));
		}
		return Double.valueOf(value);
	}

	/**
	 * Tries runtimeName, then mappedName. A missing method or a non-Number result falls through,
	 * and 0 is returned when both fail.
	 */
	private static int coordinate(class_2338 pos, String runtimeName, String mappedName) {
		for (String name : new String[] {runtimeName, mappedName}) {
			try {
				Method method = WarfareReflection.getMethod(pos.getClass(), name);
				return ((Number)method.invoke(pos)).intValue();
			} catch (ReflectiveOperationException | ClassCastException ignored) {
			}
		}
		return 0;
	}

	/**
	 * Each of these helpers maps the two named constants on its axis to +1 and -1 and everything
	 * else to 0, giving the unit components that mode 1 of velocity uses.
	 */
	private static int directionX(class_2350 direction) {
		return direction == class_2350.field_11034 ? 1 : direction == class_2350.field_11039 ? -1 : 0;
	}

	private static int directionY(class_2350 direction) {
		return direction == class_2350.field_11036 ? 1 : direction == class_2350.field_11033 ? -1 : 0;
	}

	private static int directionZ(class_2350 direction) {
		return direction == class_2350.field_11035 ? 1 : direction == class_2350.field_11043 ? -1 : 0;
	}

	private record Velocity(double x, double y, double z) {
	}
}
