// Stand-in for Minecraft (intermediary names): Keyboard (class_309). Key and character input goes
// to the open screen; with no screen open it presses and releases the key bindings.
package net.minecraft;

public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) {
        this.client = client;
    }

    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (window != this.client.method_22683().method_4490()) {
            return;
        }
        class_437 screen = this.client.field_1755;
        if (screen != null) {
            if (action == 0) {
                screen.method_16803(key, scancode, modifiers);
            } else {
                screen.method_25404(key, scancode, modifiers);
            }
            return;
        }
        class_304.method_1416(key, action != 0);
    }

    public void method_1457(long window, int codePoint, int modifiers) {
        if (window != this.client.method_22683().method_4490()) {
            return;
        }
        class_437 screen = this.client.field_1755;
        if (screen != null && Character.isBmpCodePoint(codePoint)) {
            screen.method_25400((char) codePoint, modifiers);
        }
    }
}
