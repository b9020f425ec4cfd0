// Stand-in for Minecraft (intermediary names): WorldRenderer (class_761). Rendering the level
// draws nothing but runs the Fabric world render stages in the game's order.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

public class class_761 {
    private final class_4604 frustum = new class_4604();

    public void method_22710(class_9779 tickCounter, class_4184 camera, class_4587 matrices) {
        WorldRenderContext context = new WorldRenderContext() {
            @Override
            public class_4184 camera() {
                return camera;
            }

            @Override
            public class_4604 frustum() {
                return frustum;
            }

            @Override
            public class_4587 matrixStack() {
                return matrices;
            }

            @Override
            public class_9779 tickCounter() {
                return tickCounter;
            }
        };
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(context);
        WorldRenderEvents.LAST.invoker().onLast(context);
    }

    public static void method_22983(class_4587 matrices, class_4588 vertexConsumer, class_265 shape,
                                    double offsetX, double offsetY, double offsetZ,
                                    float red, float green, float blue, float alpha, boolean colorize) {
    }
}
