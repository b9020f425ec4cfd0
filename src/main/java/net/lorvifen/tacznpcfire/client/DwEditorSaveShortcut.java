/*
 * Handles Ctrl+S for any screen by finding its save widget through reflection and pressing it. A
 * widget counts as save if it has an enum `icon` field named SAVE, or if its message text matches
 * one of the translated save labels. Each reflective call tries several alternative member names
 * and uses the first that exists. The method returns true to consume the key when the screen is
 * blocked or a save widget is found, and false when there is no save widget or reflection fails.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lwjgl.glfw.GLFW;

public final class DwEditorSaveShortcut {
    private DwEditorSaveShortcut() {
    }

    private static final String[] SAVE_KEYS = {
            "screen.tacznpcfire.save",
            "screen.tacznpcfire.mercenary_test.save",
            "screen.tacznpcfire.pose_editor.save",
            "screen.tacznpcfire.booby_trap.profile.save",
            "screen.dwvehicle.apply"
    };

    public static boolean handle(Object screen, int keyCode, int scanCode, int modifiers) {
        // Ctrl+S only; Alt or Super held cancels the shortcut
        if (screen == null || keyCode != GLFW.GLFW_KEY_S
                || (modifiers & GLFW.GLFW_MOD_CONTROL) == 0
                || (modifiers & (GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) != 0) {
            return false;
        }
        try {
            // While a popup state is set, the key is swallowed without saving.
            if (blocked(screen)) {
                return true;
            }
            // If none of the names exists, the result is null, which fails the check below.
            Object children = call(screen, "children", "m_6702_", "method_25396");
            if (!(children instanceof Iterable<?> widgets)) {
                return false;
            }
            Class<?> textClass = Class.forName("net.lorvifen.tacznpcfire.TaczNpcFireText");
            Method translate = textClass.getMethod("translatable", String.class, Object[].class);
            List<String> saveLabels = new ArrayList<>();
            for (String key : SAVE_KEYS) {
                // Labels are translated on every press, so they follow the current language.
                Object text = translate.invoke(null, key, new Object[0]);
                saveLabels.add(String.valueOf(call(text, "getString", "m_130235_", "method_10851")));
            }
            for (Object widget : widgets) {
                if (!saveWidget(widget, saveLabels)) {
                    continue;
                }
                if (flag(widget, "active", "f_93623_", "field_22763")
                        && flag(widget, "visible", "f_93624_", "field_22764")) {
                    call(widget, "onPress", "m_5691_", "method_25306");
                }
                // The first save widget consumes the key even when it is inactive or hidden, so no
                // later widget is tried.
                return true;
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    private static boolean saveWidget(Object widget, List<String> labels) throws ReflectiveOperationException {
        boolean save = false;
        // The walk goes from the widget's class up to Object, and each matching `icon` field
        // overwrites `save`. A superclass icon that is not SAVE therefore cancels a subclass icon
        // that is.
        for (Class<?> type = widget.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.getName().equals("icon") || !field.getType().isEnum()) {
                    continue;
                }
                field.setAccessible(true);
                Object icon = field.get(widget);
                save = icon instanceof Enum<?> value && value.name().equals("SAVE");
            }
        }
        if (save) {
            return true;
        }
        // The fallback compares the whole displayed message exactly with each translated label.
        Object message = call(widget, "getMessage", "m_6035_", "method_25369");
        return message != null && labels.contains(String.valueOf(
                call(message, "getString", "m_130235_", "method_10851")
        ));
    }

    private static boolean blocked(Object screen) throws IllegalAccessException {
        // Only fields of classes under net.lorvifen. are checked. The walk stops at the first
        // superclass outside that package.
        for (Class<?> type = screen.getClass(); type != null && type.getName().startsWith("net.lorvifen."); type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String name = field.getName().toLowerCase(Locale.ROOT);
                // Field names are lowercased first. The screen is blocked when a boolean field
                // ending in "open" or named saveAs is true, when `discardAction` is non-null, or
                // when an enum field containing "flyout" or named picker is set to anything but
                // NONE.
                if (field.getType() == boolean.class
                        && (name.endsWith("open") || name.equals("saveas"))) {
                    field.setAccessible(true);
                    if (field.getBoolean(screen)) {
                        return true;
                    }
                } else if (name.equals("discardaction")) {
                    field.setAccessible(true);
                    if (field.get(screen) != null) {
                        return true;
                    }
                } else if (field.getType().isEnum()
                        && (name.contains("flyout") || name.equals("picker"))) {
                    field.setAccessible(true);
                    Object value = field.get(screen);
                    if (value instanceof Enum<?> mode && !mode.name().equals("NONE")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * `getField` sees only public fields, inherited ones included. If no name matches, the result
     * is false, so such a widget is never pressed.
     */
    private static boolean flag(Object target, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            try {
                return target.getClass().getField(name).getBoolean(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return false;
    }

    /**
     * Only public no-argument methods are found. If no name matches, null is returned, which
     * String.valueOf turns into "null" for the label comparisons.
     */
    private static Object call(Object target, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            try {
                Method method = target.getClass().getMethod(name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
