/*
 * Translates keys through a static method on class_1074, looked up once by reflection under either
 * of two names. If neither name is found, or the invocation fails, the key itself is returned
 * unchanged.
 */
package net.lorvifen.warfare.api.client;

import java.lang.reflect.Method;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;

public final class DwClientText {
	private static final Method TRANSLATE = resolve();

	private DwClientText() {
	}

	public static String translate(String key, Object... args) {
		if (TRANSLATE == null) {
			return key;
		}
		try {
			// args fills the method's single Object[] parameter, and a reflective failure falls
			// back to the key.
			return (String) TRANSLATE.invoke(null, key, args);
		} catch (ReflectiveOperationException failure) {
			return key;
		}
	}

	private static Method resolve() {
		try {
			// The first name is tried before the second, and the resolved method is called with a
			// null receiver.
			return WarfareReflection.getMethod(class_1074.class, "m_118938_", String.class, Object[].class);
		} catch (NoSuchMethodException ignored) {
			try {
				return WarfareReflection.getMethod(class_1074.class, "get", String.class, Object[].class);
			} catch (NoSuchMethodException unavailable) {
				return null;
			}
		}
	}
}
