// Stand-in for Minecraft (intermediary names): EntityModel (class_583), a model posed from an
// entity's animation state each frame.
package net.minecraft;

public abstract class class_583<T extends class_1297> extends class_3879 {
    public abstract void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress,
                                     float headYaw, float headPitch);
}
