// Stand-in for Minecraft (intermediary names): Mouse (class_312). Keeps the cursor position in
// window pixels and the cursor lock, and hands button, move and scroll input to the open screen
// in GUI coordinates.
package net.minecraft;

public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    private boolean cursorLocked;
    private int activeButton = -1;

    public class_312(class_310 client) {
        this.client = client;
    }

    public double method_1603() {
        return this.x;
    }

    public double method_1604() {
        return this.y;
    }

    public boolean method_1613() {
        return this.cursorLocked;
    }

    public void method_1612() {
        // Only the flag changes here, and the same holds for unlocking below; the game also moves
        // the cursor to the window centre and switches the window's cursor mode.
        this.cursorLocked = true;
    }

    public void method_1610() {
        this.cursorLocked = false;
    }

    private double guiX() {
        class_1041 window = this.client.method_22683();
        return this.x * window.method_4486() / window.method_4480();
    }

    private double guiY() {
        class_1041 window = this.client.method_22683();
        return this.y * window.method_4502() / window.method_4507();
    }

    public void method_1601(long window, int button, int action, int mods) {
        if (window != this.client.method_22683().method_4490()) {
            return;
        }
        boolean pressed = action == 1;
        this.activeButton = pressed ? button : -1;
        class_437 screen = this.client.field_1755;
        // With no screen open, the game locks the cursor on a press and passes the button to the
        // key bindings; this stub does nothing in that case.
        if (screen != null) {
            if (pressed) {
                screen.method_25402(this.guiX(), this.guiY(), button);
            } else {
                screen.method_25406(this.guiX(), this.guiY(), button);
            }
        }
    }

    public void method_1598(long window, double horizontal, double vertical) {
        if (window != this.client.method_22683().method_4490()) {
            return;
        }
        class_437 screen = this.client.field_1755;
        if (screen != null) {
            screen.method_25401(this.guiX(), this.guiY(), horizontal, vertical);
        }
    }

    public void method_1600(long window, double x, double y) {
        if (window != this.client.method_22683().method_4490()) {
            return;
        }
        double oldGuiX = this.guiX();
        double oldGuiY = this.guiY();
        this.x = x;
        this.y = y;
        class_437 screen = this.client.field_1755;
        if (screen != null) {
            screen.method_16014(this.guiX(), this.guiY());
            if (this.activeButton != -1) {
                screen.method_25403(this.guiX(), this.guiY(), this.activeButton,
                        this.guiX() - oldGuiX, this.guiY() - oldGuiY);
            }
        }
    }
}
