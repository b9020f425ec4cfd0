// Stand-in for Minecraft (intermediary names): InventoryScreen (class_490), whose entity preview
// draws nothing here.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_490 {
    public static void method_48472(class_332 context, float x, float y, float size, Vector3f translation,
                                    Quaternionf rotation, Quaternionf overrideCameraAngle, class_1309 entity) {
    }
}
