/*
 * Calls into an optional hover-text helper class by reflection and reports whether the drawing
 * happened. Both static methods are looked up once, when this class loads. If the helper class or
 * a method cannot be found, that handle stays null and the matching call returns false every time.
 * Callers can use the false result to draw text some other way.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class DrmHoverTextBridge {
    private static final String CORE_HOVER_UI =
            "net.lorvifen.gameeditor.api.client.EditorHoverTextUi";

    /**
     * Null when the helper class or a method with exactly these parameter types is not present.
     */
    private static final Method DRAW = resolve(
            "draw",
            class_332.class,
            class_327.class,
            String.class,
            int.class,
            int.class,
            int.class,
            int.class);
    private static final Method DRAW_BELOW = resolve(
            "drawBelow",
            class_332.class,
            class_327.class,
            String.class,
            int.class,
            int.class,
            int.class,
            int.class,
            int.class,
            int.class);

    private DrmHoverTextBridge() {
    }

    static boolean draw(class_332 graphics,
                        class_327 font,
                        String text,
                        int mouseX,
                        int mouseY,
                        int viewportWidth,
                        int viewportHeight) {
        return invoke(DRAW, graphics, font, text, mouseX, mouseY, viewportWidth, viewportHeight);
    }

    static boolean drawBelow(class_332 graphics,
                             class_327 font,
                             String text,
                             int controlX,
                             int controlY,
                             int controlWidth,
                             int controlHeight,
                             int viewportWidth,
                             int viewportHeight) {
        return invoke(DRAW_BELOW, graphics, font, text, controlX, controlY,
                controlWidth, controlHeight, viewportWidth, viewportHeight);
    }

    /**
     * The class is looked up without initialising it, through this class's loader. Missing
     * classes, missing methods and linkage errors all give null instead of failing while this
     * class loads.
     */
    private static Method resolve(String name, Class<?>... parameterTypes) {
        try {
            Class<?> type = WarfareReflection.forName(
                    CORE_HOVER_UI, false, DrmHoverTextBridge.class.getClassLoader());
            return WarfareReflection.getMethod(type, name, parameterTypes);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns true only when the call completed. A missing handle, an exception thrown inside the
     * helper or a linkage problem all give false, and the error is swallowed.
     */
    private static boolean invoke(Method method, Object... arguments) {
        if (method == null) {
            return false;
        }
        try {
            method.invoke(null, arguments);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
