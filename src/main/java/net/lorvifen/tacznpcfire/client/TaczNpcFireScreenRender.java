package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * Draws a screen's widgets without the screen's own background pass, so editors that paint their
 * own panels can draw the widgets on top of them.
 */
public final class TaczNpcFireScreenRender {
    private TaczNpcFireScreenRender() {
    }

    /**
     * Every widget child is drawn in list order; children that are not widgets draw nothing.
     */
    public static void renderWidgets(class_437 screen, class_332 graphics, int mouseX, int mouseY, float partialTick) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget) {
                widget.method_25394(graphics, mouseX, mouseY, partialTick);
            }
        }
    }
}
