/*
 * Gives x positions for the editor topbar slots and a shared y, read once at class initialization
 * from static int fields of an optional external layout class, with built-in fallbacks when the
 * class or a field is unavailable.
 */
package net.lorvifen.warfare.api.client;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Map;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;

public final class DwEditorTopbar {
    public enum Slot {
        BACK(16), FORWARD(42), EDITORS(68), CREATE_NEW(94), LOAD(120), SAVE(146),
        SAVE_AS(172), RESET(198);

        private final int fallback;

        Slot(int fallback) { this.fallback = fallback; }

        public int x() { return X.get(this); }
    }

    /**
     * Must stay above X and Y, since static initializers run in order and a null here would make
     * every lookup return its fallback.
     */
    private static final Class<?> DRM_LAYOUT = resolve();
    private static final Map<Slot, Integer> X = positions();
    private static final int Y = layoutValue("Y", 16);

    private DwEditorTopbar() {}

    public static int y() { return Y; }

    private static Map<Slot, Integer> positions() {
        EnumMap<Slot, Integer> result = new EnumMap<>(Slot.class);
        for (Slot slot : Slot.values()) {
            // Field name is the slot name plus _X, so SAVE_AS reads SAVE_AS_X; CREATE_NEW reads
            // NEW_X.
            result.put(slot, layoutValue(slot == Slot.CREATE_NEW ? "NEW_X" : slot.name() + "_X",
                    slot.fallback));
        }
        return result;
    }

    private static Class<?> resolve() {
        try {
            return WarfareReflection.forName("net.lorvifen.gameeditor.client.EditorTopbarLayout",
                    false, DwEditorTopbar.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError absent) {
            return null;
        }
    }

    /**
     * Any failure, such as a missing or non-int field, returns the fallback.
     */
    private static int layoutValue(String name, int fallback) {
        if (DRM_LAYOUT == null) return fallback;
        try {
            Field field = WarfareReflection.getDeclaredField(DRM_LAYOUT, name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (ReflectiveOperationException | RuntimeException incompatible) {
            return fallback;
        }
    }
}
