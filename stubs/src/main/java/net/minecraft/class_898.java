// Stand-in for Minecraft (intermediary names): EntityRenderDispatcher (class_898), which holds
// the camera rotation that name tags and markers face.
package net.minecraft;

import org.joml.Quaternionf;

public class class_898 {
    private final Quaternionf rotation = new Quaternionf();

    public Quaternionf method_24197() {
        return this.rotation;
    }
}
