// Stand-in for Minecraft (intermediary names): ButtonWidget (class_4185), a widget that runs its
// press action when clicked or when Enter/Space is pressed while focused.
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_339 {
    public static final class_7841 field_40754 = Supplier::get;
    protected final class_4241 field_22767;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narrationSupplier) {
        super(x, y, width, height, message);
        this.field_22767 = onPress;
    }

    public void method_25306() {
        this.field_22767.onPress(this);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        this.method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!this.field_22763 || !this.field_22764) {
            return false;
        }
        // Enter, Space and keypad Enter press a focused button.
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            this.method_25354(class_310.method_1551().method_1483());
            this.method_25306();
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws only the label, centred in the box, so the label can be read back from context.
        class_327 font = class_310.method_1551().field_1772;
        class_2561 message = this.method_25369();
        String text = message == null ? "" : message.getString();
        context.method_51433(font, text, this.method_46426() + (this.method_25368() - font.method_1727(text)) / 2,
                this.method_46427() + (this.method_25364() - 8) / 2, this.field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    @FunctionalInterface
    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> textSupplier);
    }
}
