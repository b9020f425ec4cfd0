// Stand-in for Minecraft (intermediary names): ScreenRect (class_8030), a rectangle on the screen.
package net.minecraft;

public record class_8030(int x, int y, int width, int height) {
    public static class_8030 method_48248() {
        return new class_8030(0, 0, 0, 0);
    }
}
