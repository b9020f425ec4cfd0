// Stand-in for Minecraft (intermediary names): BufferRenderer (class_286). Drawing a built buffer
// frees it; nothing reaches a screen.
package net.minecraft;

public class class_286 {
    public static void method_43433(class_9801 buffer) {
        buffer.checkOpen();
        buffer.close();
    }
}
