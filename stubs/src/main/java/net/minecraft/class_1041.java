// Stand-in for Minecraft (intermediary names): Window (class_1041), a window of fixed pixel size
// with a GUI scale; it opens nothing.
package net.minecraft;

public final class class_1041 {
    private final long handle = 1L;
    private final int width;
    private final int height;
    private final int scaleFactor;

    public class_1041(int width, int height, int scaleFactor) {
        this.width = width;
        this.height = height;
        this.scaleFactor = scaleFactor;
    }

    public long method_4490() {
        return this.handle;
    }

    public int method_4480() {
        return this.width;
    }

    public int method_4507() {
        return this.height;
    }

    public int method_4486() {
        return this.width / this.scaleFactor;
    }

    public int method_4502() {
        return this.height / this.scaleFactor;
    }
}
