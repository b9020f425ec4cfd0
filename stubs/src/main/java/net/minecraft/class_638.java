// Stand-in for Minecraft (intermediary names): ClientWorld (class_638). Client and server share
// one JVM, so the client level is a view of the server level it shows: the same entities (so
// entity ids match) and the same blocks. It takes no entities of its own.
package net.minecraft;

import java.util.List;

public class class_638 extends class_1937 {
    private final class_1937 shown;

    public class_638(class_1937 shown) {
        super(shown.method_27983(), true);
        this.shown = shown;
    }

    @Override
    public List<class_1297> allEntities() {
        return this.shown.allEntities();
    }

    @Override
    void onEntityRemoved(class_1297 entity) {
    }

    @Override
    public net.minecraft.server.MinecraftServer method_8503() {
        return null;
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        return false;
    }

    @Override
    public boolean method_8477(class_2338 pos) {
        return this.shown.method_8477(pos);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return this.shown.method_8320(pos);
    }

    /** playSound at a position, heard by the local player only. */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category,
                            float volume, float pitch, boolean useDistance) {
        class_310.method_1551().method_1483().method_4873(new class_1109(sound.method_14833(), category, volume, pitch,
                this.field_9229, false, 0, class_1113.class_1114.field_5476, x, y, z, false));
    }
}
