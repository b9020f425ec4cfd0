// Stand-in for Minecraft (intermediary names): PlayerEntityModel (class_591), the humanoid model
// with its outer layer (sleeves, pants, jacket) that copies the limbs' pose.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_591<T extends class_1309> extends class_572<T> {
    public final class_630 field_3484;
    public final class_630 field_3486;
    public final class_630 field_3482;
    public final class_630 field_3479;
    public final class_630 field_3483;

    public class_591(class_630 root, boolean thinArms) {
        super(root);
        this.field_3484 = root.method_32086("left_sleeve");
        this.field_3486 = root.method_32086("right_sleeve");
        this.field_3482 = root.method_32086("left_pants");
        this.field_3479 = root.method_32086("right_pants");
        this.field_3483 = root.method_32086("jacket");
    }

    /** Stand-in addition: a root part holding the player model's named parts (the game builds them from model data). */
    public static class_630 standInRoot() {
        Map<String, class_630> parts = new HashMap<>();
        for (String name : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
                "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket")) {
            parts.put(name, new class_630(Map.of()));
        }
        return new class_630(parts);
    }

    @Override
    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress,
                             float headYaw, float headPitch) {
        super.method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        this.field_3482.method_17138(this.field_3397);
        this.field_3479.method_17138(this.field_3392);
        this.field_3484.method_17138(this.field_27433);
        this.field_3486.method_17138(this.field_3401);
        this.field_3483.method_17138(this.field_3391);
    }
}
