/*
 * Lets listeners add HUD renderers; each Layer is registered directly as a Fabric
 * HudRenderCallback.
 */
package net.lorvifen.warfare.fabric.event;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class RegisterGuiLayersEvent extends Event {
    @FunctionalInterface
    public interface Layer {
        void render(class_332 graphics, class_9779 deltaTracker);
    }

    /**
     * Each call adds a new HudRenderCallback listener that forwards to the Layer's render method.
     */
    public void registerAboveAll(class_2960 id, Layer renderer) {
        HudRenderCallback.EVENT.register(renderer::render);
    }
}
