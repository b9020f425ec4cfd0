// Stand-in for Minecraft (intermediary names): HeldItemRenderer / ItemInHandRenderer (class_759).
// Drawing an item held by an entity draws nothing but runs the item's built-in renderer, if a mod
// registered one (Fabric's BuiltinItemRendererRegistry), as the game's item renderer does.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;

public class class_759 {
    /** OverlayTexture.DEFAULT_UV */
    private static final int DEFAULT_OVERLAY = 655360;

    /** renderItem */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 renderMode, boolean leftHanded,
                            class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (stack.method_7960()) {
            return;
        }
        BuiltinItemRendererRegistry.DynamicItemRenderer renderer = BuiltinItemRendererRegistry.INSTANCE.get(stack.method_7909());
        if (renderer != null) {
            renderer.render(stack, renderMode, matrices, vertexConsumers, light, DEFAULT_OVERLAY);
        }
    }
}
