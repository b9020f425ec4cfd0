// Stand-in for Minecraft (intermediary names): BufferBuilder (class_287). Counts the vertices of
// one draw; end() hands them on as a built buffer.
package net.minecraft;

public class class_287 implements class_4588 {
    private int vertexCount;
    private boolean building = true;

    public class_287(class_293.class_5596 drawMode) {
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        if (!this.building) {
            throw new IllegalStateException("Not building!");
        }
        this.vertexCount++;
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    public class_9801 method_60800() {
        if (!this.building) {
            throw new IllegalStateException("Not building!");
        }
        this.building = false;
        if (this.vertexCount == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new class_9801();
    }
}
