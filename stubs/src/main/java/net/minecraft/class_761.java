// Stand-in for Minecraft (intermediary names): WorldRenderer (class_761). Rendering the level
// draws nothing but renders each living entity of the client level through the entity render
// dispatcher and runs the Fabric world render stages in the game's order.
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
        class_310 client = class_310.method_1551();
        client.field_1772.worldText().clear();
        class_243 cameraPos = camera.method_19326();
        for (class_1297 entity : client.field_1687.allEntities()) {
            this.method_22977(entity, cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350,
                    tickCounter.method_60637(true), matrices, client.method_22940().method_23000());
        }
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(context);
        WorldRenderEvents.LAST.invoker().onLast(context);
    }

    /** renderEntity: at full light, since the stand-in level has no light. */
    private void method_22977(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta,
                              class_4587 matrices, class_4597 vertexConsumers) {
        class_310.method_1551().method_1561().method_3954(entity, entity.method_23317() - cameraX,
                entity.method_23318() - cameraY, entity.method_23321() - cameraZ, entity.method_36454(), tickDelta,
                matrices, vertexConsumers, 15728880);
    }

    public static void method_22983(class_4587 matrices, class_4588 vertexConsumer, class_265 shape,
                                    double offsetX, double offsetY, double offsetZ,
                                    float red, float green, float blue, float alpha, boolean colorize) {
    }
}
