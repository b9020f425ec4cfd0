// Stand-in for Minecraft (intermediary names): LivingEntityRenderer (class_922), the renderer of
// a living entity with its model.
package net.minecraft;

public abstract class class_922<T extends class_1309, M extends class_583<T>> {
    protected M field_4737;

    protected class_922(M model) {
        this.field_4737 = model;
    }
}
