// Stand-in for Minecraft (intermediary names): Element (class_364), anything on a screen that takes input.
package net.minecraft;

/**
 * The game's interface also has navigation-path defaults, which this stub leaves out.
 */
public interface class_364 {
    default void method_16014(double mouseX, double mouseY) {
    }

    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    void method_25365(boolean focused);

    boolean method_25370();

    default class_8030 method_48202() {
        return class_8030.method_48248();
    }
}
