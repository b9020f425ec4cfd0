// Stand-in for Minecraft (intermediary names): GameRenderer (class_757). A frame renders the
// level (world render events), tilts the view for the camera entity's hurt animation, then draws
// the HUD callbacks and the open screen into a DrawContext.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

import org.joml.Quaternionf;

public class class_757 {
    private static final class_5944 POSITION_TEX_PROGRAM = new class_5944("position_tex");
    private final class_310 client;
    private final class_4184 camera = new class_4184();

    public class_757(class_310 client) {
        this.client = client;
    }

    public static class_5944 method_34542() {
        return POSITION_TEX_PROGRAM;
    }

    /** render: draws one frame and returns the DrawContext used (the return value is a stand-in addition). */
    public class_332 method_3192(class_9779 tickCounter, boolean tick) {
        float tickDelta = tickCounter.method_60637(true);
        class_332 context = new class_332(this.client, this.client.method_22940().method_23000());
        if (this.client.field_1687 != null && this.client.field_1724 != null) {
            class_4587 matrices = new class_4587();
            this.method_3198(matrices, tickDelta);
            this.camera.method_19321(this.client.field_1724);
            this.client.field_1769.method_22710(tickCounter, this.camera, matrices);
            HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
        }
        class_437 screen = this.client.field_1755;
        if (screen != null) {
            class_1041 window = this.client.method_22683();
            int mouseX = (int) (this.client.field_1729.method_1603() * window.method_4486() / window.method_4480());
            int mouseY = (int) (this.client.field_1729.method_1604() * window.method_4502() / window.method_4507());
            screen.method_25394(context, mouseX, mouseY, tickDelta);
        }
        context.method_51452();
        return context;
    }

    private void method_3198(class_4587 matrices, float tickDelta) {
        if (this.client.field_1724 == null) {
            return;
        }
        class_1309 entity = this.client.field_1724;
        float hurt = entity.field_6235 - tickDelta;
        if (hurt < 0.0F) {
            return;
        }
        hurt /= entity.field_6254;
        hurt = (float) Math.sin(hurt * hurt * hurt * hurt * Math.PI);
        float yaw = entity.method_48157();
        matrices.method_22907(new Quaternionf().rotateY((float) Math.toRadians(-yaw)));
        matrices.method_22907(new Quaternionf().rotateZ((float) Math.toRadians(-hurt * 14.0F)));
        matrices.method_22907(new Quaternionf().rotateY((float) Math.toRadians(yaw)));
    }
}
