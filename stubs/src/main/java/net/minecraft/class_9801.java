// Stand-in for Minecraft (intermediary names): BuiltBuffer (class_9801), the finished vertices of
// one draw, closed once drawn.
package net.minecraft;

public class class_9801 implements AutoCloseable {
    private boolean closed;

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
