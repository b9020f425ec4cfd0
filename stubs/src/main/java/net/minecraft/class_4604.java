// Stand-in for Minecraft (intermediary names): Frustum (class_4604). The stand-in view has no
// bounds, so every box is inside it.
package net.minecraft;

public class class_4604 {
    public boolean method_23093(class_238 box) {
        return box != null;
    }
}
