// Stand-in for Minecraft (intermediary names): VertexConsumer (class_4588), where vertices of a
// draw go.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    class_4588 method_22913(float u, float v);

    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        org.joml.Vector3f position = matrix.transformPosition(x, y, z, new org.joml.Vector3f());
        return this.method_22912(position.x(), position.y(), position.z());
    }
}
