// Stand-in for Minecraft (intermediary names): FeatureRenderer / RenderLayer (class_3887), a part of
// a living entity's render (held items, armour…) drawn after its model.
package net.minecraft;

public abstract class class_3887<T extends class_1297, M extends class_583<T>> {
    /** render */
    public abstract void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity,
                                     float limbAngle, float limbDistance, float tickDelta, float animationProgress,
                                     float headYaw, float headPitch);
}
