// Stand-in for Minecraft (intermediary names): LivingEntityRenderer (class_922), the renderer of
// a living entity with its model and its features.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, M extends class_583<T>> {
    protected M field_4737;
    protected final List<class_3887<T, M>> field_4738 = new ArrayList<>();

    protected class_922(M model) {
        this.field_4737 = model;
    }

    /** addFeature */
    protected final boolean method_4046(class_3887<T, M> feature) {
        return this.field_4738.add(feature);
    }

    /** getModel */
    public M method_4038() {
        return this.field_4737;
    }

    /**
     * render: sets the model's angles (setAngles) from the entity's walk animation, age and head
     * turn, then renders its features (held items…); draws nothing.
     */
    public void method_4054(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        this.field_4737.method_2819(entity, entity.field_42108.method_48569(), entity.field_42108.method_48566(),
                entity.field_6012 + tickDelta, entity.field_6241 - entity.field_6283, entity.method_36455());
        for (class_3887<T, M> feature : this.field_4738) {
            feature.method_4199(matrices, vertexConsumers, light, entity, entity.field_42108.method_48569(),
                    entity.field_42108.method_48566(), tickDelta, entity.field_6012 + tickDelta,
                    entity.field_6241 - entity.field_6283, entity.method_36455());
        }
    }
}
