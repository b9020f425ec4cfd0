// Stand-in for Minecraft (intermediary names): LivingEntityRenderer (class_922), the renderer of
// a living entity with its model.
package net.minecraft;

public abstract class class_922<T extends class_1309, M extends class_583<T>> {
    protected M field_4737;

    protected class_922(M model) {
        this.field_4737 = model;
    }

    /** getModel */
    public M method_4038() {
        return this.field_4737;
    }

    /**
     * render: sets the model's angles (setAngles) from the entity's walk animation, age and head
     * turn; draws nothing.
     */
    public void method_4054(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        this.field_4737.method_2819(entity, entity.field_42108.method_48569(), entity.field_42108.method_48566(),
                entity.field_6012 + tickDelta, entity.field_6241 - entity.field_6283, entity.method_36455());
    }
}
