/*
 * Provides a text field that draws its own frame and insets its text by 6 px. The built-in border
 * is switched off, and the field is never smaller than 18x18. During rendering the base drawing is
 * shifted by the padding and vertical centring, with mouse coordinates shifted the same way.
 * Clicks are shifted left by the padding before the base class handles them.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.warfare.fabric.client.PlainTextField;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

final class DwEditorTextField extends class_342 implements PlainTextField {
    private static final int PADDING = 6;

    DwEditorTextField(class_327 font, int x, int y, int width, int height, class_2561 narration) {
        super(font, x, y, Math.max(18, width), Math.max(18, height), narration);
        method_1858(false);
    }

    void frame(int x, int y, int width, int height) {
        method_46421(x);
        method_46419(y);
        // The same 18 px minimum as the constructor applies when the field is moved or resized.
        method_25358(Math.max(18, width));
        method_53533(Math.max(18, height));
    }

    @Override
    public int method_1859() {
        // Example: a width of 100 leaves 100-12=88 px for text, and the width never drops below 1.
        return Math.max(1, method_25368() - PADDING * 2);
    }

    @Override
    public void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        TaczNpcFireUiTheme.drawInputFrame(g, method_46426(), method_46427(), method_25368(), method_25364(), method_25370(), field_22763);
        // `textY` centres 8 px tall text vertically. For example, height 20 gives an offset of 6.
        int textY = (method_25364() - 8) / 2;
        g.method_51452();
        g.method_51448().method_22903();
        try {
            g.method_51448().method_46416(PADDING, textY, 0F);
            // The mouse is offset by the same amounts as the translation, so the base hover and
            // cursor logic line up with the shifted drawing.
            super.method_48579(g, mouseX - PADDING, mouseY - textY, partialTick);
        } finally {
            g.method_51452();
            g.method_51448().method_22909();
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY)) return false;
        // The click x is shifted by the padding and then clamped inside the field's span, so the
        // base handler still treats it as inside. Example: x=10, width 100, mouse 12 gives 6,
        // which is clamped to 10. The y coordinate is passed through unchanged.
        double x = Math.max(method_46426(), Math.min(method_46426() + method_25368() - 1, mouseX - PADDING));
        return super.method_25402(x, mouseY, button);
    }
}
