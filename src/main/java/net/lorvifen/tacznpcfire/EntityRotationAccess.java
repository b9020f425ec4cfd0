/*
 * Reads and writes rotation floats on entities and calls their yaw setters through reflection.
 * Each member is looked up under two candidate names. Lookups are cached per concrete class in
 * ClassValue maps, computed on first use, so later calls only do a map read. The deathTime int
 * field is resolved once when the class initializes. Every failure, whether a missing member, a
 * wrong type, or an access error, yields null, false, or 0 instead of an exception.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

public final class EntityRotationAccess {
	/**
	 * For each concrete class, holds one binding per FloatField. A binding with a null field
	 * records a failed lookup, so that search is not repeated.
	 */
	private static final ClassValue<EnumMap<FloatField, FieldBinding>> FIELD_BINDINGS = new ClassValue<>() {
		@Override
		protected EnumMap<FloatField, FieldBinding> computeValue(Class<?> type) {
			EnumMap<FloatField, FieldBinding> bindings = new EnumMap<>(FloatField.class);
			for (FloatField field : FloatField.values()) {
				bindings.put(field, new FieldBinding(findField(type, field)));
			}
			return bindings;
		}
	};

	private static final ClassValue<EnumMap<FloatSetter, MethodBinding>> SETTER_BINDINGS = new ClassValue<>() {
		@Override
		protected EnumMap<FloatSetter, MethodBinding> computeValue(Class<?> type) {
			EnumMap<FloatSetter, MethodBinding> bindings = new EnumMap<>(FloatSetter.class);
			for (FloatSetter setter : FloatSetter.values()) {
				bindings.put(setter, new MethodBinding(findSetter(type, setter)));
			}
			return bindings;
		}
	};

	/**
	 * Null when neither name is found as an int field; deathTime then always returns 0.
	 */
	private static final Field DEATH_TIME_FIELD = findIntField(class_1309.class, "deathTime", "f_20919_");

	private EntityRotationAccess() {
	}

	/**
	 * Widens through Number, so both float and Float fields work. A null Float value, a missing
	 * field, or a failed read gives null.
	 */
	public static Float readFloat(Object target, FloatField key) {
		if (target == null || key == null) {
			return null;
		}
		Field field = FIELD_BINDINGS.get(target.getClass()).get(key).field();
		if (field == null) {
			return null;
		}
		try {
			Object value = field.get(target);
			return value instanceof Number number ? number.floatValue() : null;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	public static boolean writeFloat(Object target, FloatField key, float value) {
		// NaN and infinite values are refused before any field is touched.
		if (target == null || key == null || !Float.isFinite(value)) {
			return false;
		}
		Field field = FIELD_BINDINGS.get(target.getClass()).get(key).field();
		if (field == null) {
			return false;
		}
		try {
			// A primitive field takes setFloat; a Float field gets a boxed value.
			if (field.getType() == float.class) {
				field.setFloat(target, value);
			} else {
				field.set(target, Float.valueOf(value));
			}
			return true;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	public static boolean invokeFloat(Object target, FloatSetter key, float value) {
		if (target == null || key == null || !Float.isFinite(value)) {
			return false;
		}
		Method method = SETTER_BINDINGS.get(target.getClass()).get(key).method();
		if (method == null) {
			return false;
		}
		try {
			// The found setter takes float, double, Float, or Double. Double-typed setters receive
			// the value widened, so 90.5F is passed as 90.5; the others receive it boxed as a
			// Float.
			Class<?> parameter = method.getParameterTypes()[0];
			if (parameter == double.class || parameter == Double.class) {
				method.invoke(target, (double) value);
			} else {
				method.invoke(target, value);
			}
			return true;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Returns 0 for a null entity, an unresolved field, or a failed read, so callers cannot tell
	 * these cases apart from a real 0.
	 */
	public static int deathTime(class_1309 entity) {
		if (entity == null || DEATH_TIME_FIELD == null) {
			return 0;
		}
		try {
			return DEATH_TIME_FIELD.getInt(entity);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return 0;
		}
	}

	private static Field findField(Class<?> concreteType, FloatField key) {
		// The search starts at class_1309 or class_1297 when the target extends them, otherwise at
		// the target's own class. A same-named field declared further down the hierarchy is never
		// picked up.
		Class<?> owner = class_1309.class.isAssignableFrom(concreteType) ? class_1309.class
				: class_1297.class.isAssignableFrom(concreteType) ? class_1297.class : concreteType;
		return findNumberField(owner, key.mappedName, key.runtimeName);
	}

	/**
	 * Walks from the given class up to Object, trying each name in each class. A name whose field
	 * is not float or Float is skipped and the search continues. The first match is made
	 * accessible and returned.
	 */
	private static Field findNumberField(Class<?> concreteType, String... names) {
		for (Class<?> type = concreteType; type != null; type = type.getSuperclass()) {
			for (String name : names) {
				try {
					Field field = WarfareReflection.getDeclaredField(type, name);
					Class<?> fieldType = field.getType();
					if (fieldType != float.class && fieldType != Float.class) {
						continue;
					}
					field.setAccessible(true);
					return field;
				} catch (ReflectiveOperationException | RuntimeException ignored) {
				}
			}
		}
		return null;
	}

	/**
	 * Same walk as findNumberField, but accepts only primitive int fields.
	 */
	private static Field findIntField(Class<?> concreteType, String... names) {
		for (Class<?> type = concreteType; type != null; type = type.getSuperclass()) {
			for (String name : names) {
				try {
					Field field = WarfareReflection.getDeclaredField(type, name);
					if (field.getType() != int.class) {
						continue;
					}
					field.setAccessible(true);
					return field;
				} catch (ReflectiveOperationException | RuntimeException ignored) {
				}
			}
		}
		return null;
	}

	/**
	 * For each class upward and each name in order, tries parameter types float, double, Float,
	 * and Double; the first declared method found wins.
	 */
	private static Method findSetter(Class<?> concreteType, FloatSetter key) {
		Class<?> owner = class_1309.class.isAssignableFrom(concreteType) ? class_1309.class : concreteType;
		for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
			for (String name : new String[] { key.mappedName, key.runtimeName }) {
				for (Class<?> parameter : new Class<?>[] { float.class, double.class, Float.class, Double.class }) {
					try {
						Method method = WarfareReflection.getDeclaredMethod(type, name, parameter);
						method.setAccessible(true);
						return method;
					} catch (ReflectiveOperationException | RuntimeException ignored) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Each constant carries mappedName, which is tried first, then runtimeName, in every class
	 * searched.
	 */
	public enum FloatField {
		Y_ROT_O("yRotO", "f_19859_"),
		X_ROT_O("xRotO", "f_19860_"),
		Y_BODY_ROT("yBodyRot", "f_20883_"),
		Y_BODY_ROT_O("yBodyRotO", "f_20884_"),
		Y_HEAD_ROT("yHeadRot", "f_20885_"),
		Y_HEAD_ROT_O("yHeadRotO", "f_20886_");

		private final String mappedName;
		private final String runtimeName;

		FloatField(String mappedName, String runtimeName) {
			this.mappedName = mappedName;
			this.runtimeName = runtimeName;
		}
	}

	public enum FloatSetter {
		HEAD_YAW("setYHeadRot", "m_5616_"),
		BODY_YAW("setYBodyRot", "m_5618_");

		private final String mappedName;
		private final String runtimeName;

		FloatSetter(String mappedName, String runtimeName) {
			this.mappedName = mappedName;
			this.runtimeName = runtimeName;
		}
	}

	/**
	 * A null field here means the lookup found nothing.
	 */
	private record FieldBinding(Field field) {
	}

	private record MethodBinding(Method method) {
	}
}
