/*
 * Stores mod settings on an entity as strings inside the tag returned by WarfareEntityData.get,
 * and reads them back as strings, booleans or numbers. Every typed reader goes through readString.
 * So a missing key, a non-string entry, a null entity or a null key all fall back to null or to
 * the caller's default.
 */
package net.lorvifen.tacznpcfire;

import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1309;
import net.minecraft.class_2487;

final class TaczNpcFirePersistentData {
    private static final int STRING_TAG = 8;

    private TaczNpcFirePersistentData() {
    }

    static boolean hasKey(class_1309 entity, String key) {
        return entity != null && key != null && WarfareEntityData.get(entity).method_10545(key);
    }

    /**
     * Unlike hasKey, which accepts an entry of any type, this counts only string entries, and a
     * blank string counts as absent.
     */
    static boolean hasNonBlank(class_1309 entity, String key) {
        String value = readString(entity, key);
        return value != null && !value.isBlank();
    }

    static void writeString(class_1309 entity, String key, String value) {
        if (entity == null || key == null) {
            return;
        }
        String stored = value == null ? "" : value;
        class_2487 tag = WarfareEntityData.get(entity);
        // Writes only when the key is absent, holds another type, or holds a different string, so
        // repeated identical writes leave the tag as it is. A null value is stored as the empty
        // string.
        if (!tag.method_10573(key, STRING_TAG) || !stored.equals(tag.method_10558(key))) {
            tag.method_10582(key, stored);
        }
    }

    static String readString(class_1309 entity, String key) {
        if (entity == null || key == null) {
            return null;
        }
        class_2487 tag = WarfareEntityData.get(entity);
        return tag.method_10573(key, STRING_TAG) ? tag.method_10558(key) : null;
    }

    static String readString(class_1309 entity, String key, String defaultValue) {
        String value = readString(entity, key);
        return value == null || value.isBlank() ? defaultValue : value;
    }

    /**
     * The strings 1, true, yes and on give true, the last three in any case, e.g. "Yes" or "ON".
     * Any other stored string, including a blank one or "0", gives false rather than the default.
     */
    static boolean readBoolean(class_1309 entity, String key, boolean defaultValue) {
        String value = readString(entity, key);
        if (value == null) {
            return defaultValue;
        }
        return "1".equals(value)
                || "true".equalsIgnoreCase(value)
                || "yes".equalsIgnoreCase(value)
                || "on".equalsIgnoreCase(value);
    }

    static int readInt(class_1309 entity, String key, int defaultValue) {
        String value = readString(entity, key);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Parses the value as a double and rounds it, so "2.5" yields 3 and "1e3" yields 1000.
     * readInt, by contrast, rejects "2.5" and returns its default.
     */
    static long readLong(class_1309 entity, String key, long defaultValue) {
        String value = readString(entity, key);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Math.round(Double.parseDouble(value.trim()));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    static double readDouble(class_1309 entity, String key, double defaultValue) {
        String value = readString(entity, key);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }
}
