package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.tacznpcfire.ModStart;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.server.MinecraftServer;

/**
 * The program started as the loader starts it (ModStart: every "main", then every "client"
 * entrypoint), the stand-in server, and the stand-in client playing as one of its players; input
 * is given the way a user gives it, through the client's mouse and keyboard.
 */
final class ClientSession {
    static final int LEFT_BUTTON = 0;
    static final int KEY_A = 65;
    static final int CONTROL = 2;

    private ClientSession() {
    }

    /** Starts the program on first use and joins the client as the named operator. */
    static class_3222 join(String name) {
        return join(name, true);
    }

    /** Starts the program on first use and joins the client as the named player. */
    static synchronized class_3222 join(String name, boolean operator) {
        ModStart.client();
        MinecraftServer server = ModStart.server();
        class_3222 player = server.method_3760().method_14566(name);
        if (player == null) {
            player = server.addPlayer(name);
        }
        if (operator) {
            server.method_3760().op(player.method_5667());
        }
        client().start();
        client().joinAs(player);
        return player;
    }

    static MinecraftServer server() {
        return ModStart.server();
    }

    static class_310 client() {
        return class_310.method_1551();
    }

    /** The open screen's widget of this type whose message reads label. */
    static <T extends class_339> T widget(Class<T> type, String label) {
        class_437 screen = client().field_1755;
        for (class_364 child : screen.method_25396()) {
            if (type.isInstance(child) && label.equals(((class_339) child).method_25369().getString())) {
                return type.cast(child);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " '" + label + "' among " + screen.method_25396().stream()
                .filter(class_339.class::isInstance).map(child -> ((class_339) child).method_25369().getString()).toList());
    }

    /**
     * Moves the mouse to the middle of the widget and clicks it with the left button. Editors that
     * lay their widgets out at a fixed size and scale them to the window say so in renderScale().
     */
    static void click(class_339 widget) {
        double scale = 1.0;
        class_437 screen = client().field_1755;
        for (Class<?> type = screen.getClass(); type != class_437.class; type = type.getSuperclass()) {
            try {
                Method renderScale = type.getDeclaredMethod("renderScale");
                renderScale.setAccessible(true);
                scale = (double) renderScale.invoke(screen);
                break;
            } catch (NoSuchMethodException ignored) {
                // The next superclass may lay out at a scale.
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError(exception);
            }
        }
        clickAt((widget.method_46426() + widget.method_25368() / 2.0) * scale,
                (widget.method_46427() + widget.method_25364() / 2.0) * scale);
    }

    /** Moves the mouse to a point on the screen (GUI units) and clicks there with the left button. */
    static void clickAt(double guiX, double guiY) {
        class_310 client = client();
        long window = client.method_22683().method_4490();
        double pixelsPerUnit = client.method_22683().method_4480() / (double) client.method_22683().method_4486();
        client.field_1729.method_1600(window, guiX * pixelsPerUnit, guiY * pixelsPerUnit);
        client.field_1729.method_1601(window, LEFT_BUTTON, 1, 0);
        client.field_1729.method_1601(window, LEFT_BUTTON, 0, 0);
    }

    /** Renders a frame and clicks the first place it drew exactly this text. */
    static void clickText(String text) {
        int[] at = client().method_1523(false).textAt(text);
        if (at == null) {
            throw new AssertionError("'" + text + "' is not shown");
        }
        clickAt(at[0] + 1.5, at[1] + 1.5);
    }

    /** Presses and releases a key. */
    static void press(int key, int modifiers) {
        long window = client().method_22683().method_4490();
        client().field_1774.method_1466(window, key, 0, 1, modifiers);
        client().field_1774.method_1466(window, key, 0, 0, modifiers);
    }

    /** Holds a key down (press without release) or lets it go. */
    static void hold(int key, boolean down) {
        long window = client().method_22683().method_4490();
        client().field_1774.method_1466(window, key, 0, down ? 1 : 0, 0);
    }

    /** Types the text one character at a time. */
    static void type(String text) {
        long window = client().method_22683().method_4490();
        text.codePoints().forEach(codePoint -> client().field_1774.method_1457(window, codePoint, 0));
    }

    /** Renders one frame and returns the text it drew. */
    static List<String> shownText() {
        return client().method_1523(false).drawnText();
    }
}
