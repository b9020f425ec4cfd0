// Stand-in for Minecraft (intermediary names): HeldItemFeatureRenderer / ItemInHandLayer (class_989),
// which draws the stacks a living entity holds, each in its arm, through the held-item renderer.
package net.minecraft;

public class class_989<T extends class_1309, M extends class_583<T>> extends class_3887<T, M> {
    private final class_759 heldItemRenderer;

    public class_989(class_759 heldItemRenderer) {
        this.heldItemRenderer = heldItemRenderer;
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity,
                            float limbAngle, float limbDistance, float tickDelta, float animationProgress,
                            float headYaw, float headPitch) {
        boolean rightHanded = entity.method_6068() == class_1306.field_6183;
        class_1799 left = rightHanded ? entity.method_6079() : entity.method_6047();
        class_1799 right = rightHanded ? entity.method_6047() : entity.method_6079();
        if (!left.method_7960() || !right.method_7960()) {
            // Unlike the game, which shrinks and lowers a baby model's held items here, this stub
            // does not.
            matrices.method_22903();
            this.method_4192(entity, right, class_811.field_4320, class_1306.field_6183, matrices, vertexConsumers, light);
            this.method_4192(entity, left, class_811.field_4323, class_1306.field_6182, matrices, vertexConsumers, light);
            matrices.method_22909();
        }
    }

    /** renderItem: the stack in the given arm. */
    protected void method_4192(class_1309 entity, class_1799 stack, class_811 transformationMode, class_1306 arm,
                               class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (!stack.method_7960()) {
            matrices.method_22903();
            // The game first moves the pose to the arm (setArmAngle), then turns and offsets the
            // item; this stub draws it unmoved.
            this.heldItemRenderer.method_3233(entity, stack, transformationMode, arm == class_1306.field_6182, matrices,
                    vertexConsumers, light);
            matrices.method_22909();
        }
    }
}
