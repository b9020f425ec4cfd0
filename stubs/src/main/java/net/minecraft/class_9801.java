// Stand-in for Minecraft (intermediary names): BuiltBuffer (class_9801), the finished vertices of
// one draw, closed once drawn.
package net.minecraft;

public class class_9801 implements AutoCloseable {
    private final class_293.class_5596 drawMode;
    private final int vertexCount;
    private boolean closed;

    class_9801(class_293.class_5596 drawMode, int vertexCount) {
        this.drawMode = drawMode;
        this.vertexCount = vertexCount;
    }

    void checkOpen() {
        if (this.closed) {
            throw new IllegalStateException("Buffer has been freed");
        }
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
