/*
 * Routes screen input to child listeners and to the screen's focus and drag state, calling each
 * target method reflectively by trying one name and then a second. A click goes to the children in
 * list order, and the first one that accepts it becomes focused, while a left click also puts the
 * screen into dragging. A release always clears dragging before it is offered to the children.
 * Drag, key and character events go only to whatever the screen reports as focused. Any reflective
 * failure counts as "not handled" (false or null) instead of being thrown.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_364;
import net.minecraft.class_437;

public final class TaczNpcFireScreenInput {
    /**
     * Substituted for pointer coordinates while the background is blocked; the large negative
     * value lies far outside any on-screen area.
     */
    private static final int BLOCKED_POINTER_COORDINATE = -1_000_000;

    private TaczNpcFireScreenInput() {
    }

    /**
     * For example, (120, true) yields -1_000_000 and (120, false) yields 120.
     */
    public static int backgroundPointer(int coordinate, boolean backgroundBlocked) {
        return backgroundBlocked ? BLOCKED_POINTER_COORDINATE : coordinate;
    }

    public static boolean mouseClicked(
        class_437 screen,
        List<? extends class_364> children,
        double x,
        double y,
        int button
    ) {
        // Only the first child returning true is handled; later children are not asked. An empty
        // list returns false without touching focus.
        for (class_364 child : children) {
            if (invokeBoolean(child, "m_6375_", "mouseClicked",
                new Class<?>[]{double.class, double.class, int.class}, x, y, button)) {
                setFocused(screen, child);
                // Only button 0 starts dragging; other buttons just move focus to the accepting
                // child.
                if (button == 0) {
                    setDragging(screen, true);
                }
                return true;
            }
        }
        return false;
    }

    public static void focus(class_437 screen, class_364 listener) {
        if (screen == null || listener == null) {
            return;
        }
        setFocused(screen, listener);
    }

    public static boolean charTyped(class_364 listener, char chr, int modifiers) {
        return listener != null && invokeBoolean(listener, "m_5534_", "charTyped",
            new Class<?>[]{char.class, int.class}, chr, modifiers);
    }

    /**
     * Delegates to the focused listener; a screen with no focus gives false through the listener
     * overload's null check.
     */
    public static boolean charTyped(class_437 screen, char chr, int modifiers) {
        return screen != null && charTyped(getFocused(screen), chr, modifiers);
    }

    public static boolean keyPressed(class_364 listener, int keyCode, int scanCode, int modifiers) {
        return listener != null && invokeBoolean(listener, "m_7933_", "keyPressed",
            new Class<?>[]{int.class, int.class, int.class}, keyCode, scanCode, modifiers);
    }

    public static boolean keyPressed(class_437 screen, int keyCode, int scanCode, int modifiers) {
        // The save shortcut is consulted first, and before the null check on the screen, so when
        // it returns true the focused listener never sees the key.
        if (DwEditorSaveShortcut.handle(screen, keyCode, scanCode, modifiers)) {
            return true;
        }
        return screen != null && keyPressed(getFocused(screen), keyCode, scanCode, modifiers);
    }

    public static boolean mouseReleased(
        class_437 screen,
        List<? extends class_364> children,
        double x,
        double y,
        int button
    ) {
        // Dragging is cleared unconditionally, even when no child accepts the release or the list
        // is empty.
        setDragging(screen, false);
        for (class_364 child : children) {
            if (invokeBoolean(child, "m_6348_", "mouseReleased",
                new Class<?>[]{double.class, double.class, int.class}, x, y, button)) {
                return true;
            }
        }
        return false;
    }

    public static boolean mouseDragged(
        class_437 screen,
        double mouseX,
        double mouseY,
        int button,
        double dragX,
        double dragY
    ) {
        // Drags are not hit-tested by position; they go only to the focused listener.
        class_364 focused = getFocused(screen);
        return focused != null && invokeBoolean(focused, "m_7979_", "mouseDragged",
            new Class<?>[]{double.class, double.class, int.class, double.class, double.class},
            mouseX, mouseY, button, dragX, dragY);
    }

    public static boolean mouseScrolled(
        List<? extends class_364> children,
        double mouseX,
        double mouseY,
        double delta
    ) {
        for (class_364 child : children) {
            // The third double is always 0.0 and the wheel delta goes in the fourth slot.
            if (invokeBoolean(child, "m_6050_", "mouseScrolled",
                new Class<?>[]{double.class, double.class, double.class, double.class}, mouseX, mouseY, 0.0D, delta)) {
                return true;
            }
        }
        return false;
    }

    private static boolean invokeBoolean(
        class_364 listener,
        String runtimeName,
        String mappedName,
        Class<?>[] parameterTypes,
        Object... args
    ) {
        // A missing method, a null or non-Boolean result, and an exception thrown inside the
        // target all collapse to false. The last case arrives wrapped as
        // InvocationTargetException, which is a ReflectiveOperationException.
        try {
            Method method = findMethod(listener.getClass(), runtimeName, mappedName, parameterTypes);
            return Boolean.TRUE.equals(method.invoke(listener, args));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Returns null when the lookup fails or the returned value is not a listener.
     */
    private static class_364 getFocused(class_437 screen) {
        try {
            Method method = findMethod(screen.getClass(), "m_7222_", "getFocused");
            Object value = method.invoke(screen);
            return value instanceof class_364 listener ? listener : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Failures are swallowed, so focus silently stays unchanged.
     */
    private static void setFocused(class_437 screen, class_364 listener) {
        try {
            Method method = findMethod(screen.getClass(), "m_7522_", "setFocused", class_364.class);
            method.invoke(screen, listener);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * As with setFocused, a failed lookup or call leaves the drag state untouched without error.
     */
    private static void setDragging(class_437 screen, boolean dragging) {
        try {
            Method method = findMethod(screen.getClass(), "m_7897_", "setDragging", boolean.class);
            method.invoke(screen, dragging);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static Method findMethod(
        Class<?> type,
        String runtimeName,
        String mappedName,
        Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        // The first name is tried first; if both names are missing, the second
        // NoSuchMethodException propagates to the caller.
        try {
            return WarfareReflection.getMethod(type, runtimeName, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return WarfareReflection.getMethod(type, mappedName, parameterTypes);
        }
    }
}
