// Stand-in for Minecraft (intermediary names): InputUtil (class_3675). Setting the cursor moves
// the stand-in client's mouse, as the window's cursor callback would.
package net.minecraft;

public class class_3675 {
    public static void method_15984(long handle, int inputModeValue, double x, double y) {
        class_310.method_1551().field_1729.method_1600(handle, x, y);
    }
}
