// Stand-in for Minecraft (intermediary names): BipedEntityModel (class_572), the humanoid model:
// head, hat, body, arms and legs taken from the root part's children by their model names.
package net.minecraft;

public class class_572<T extends class_1309> extends class_583<T> {
    public final class_630 field_3398;
    public final class_630 field_3394;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;

    public class_572(class_630 root) {
        this.field_3398 = root.method_32086("head");
        this.field_3394 = root.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    /** setAngles: the plain idle pose: head follows the look angles, limbs swing with movement. */
    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress,
                            float headYaw, float headPitch) {
        this.method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
    }

    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress,
                             float headYaw, float headPitch) {
        this.field_3398.field_3675 = headYaw * ((float) Math.PI / 180.0F);
        this.field_3398.field_3654 = headPitch * ((float) Math.PI / 180.0F);
        float swing = (float) Math.cos(limbAngle * 0.6662F) * limbDistance;
        this.field_3401.field_3654 = swing;
        this.field_27433.field_3654 = -swing;
        this.field_3392.field_3654 = -swing * 1.4F;
        this.field_3397.field_3654 = swing * 1.4F;
        this.field_3394.method_17138(this.field_3398);
    }
}
