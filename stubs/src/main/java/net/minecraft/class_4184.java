// Stand-in for Minecraft (intermediary names): Camera (class_4184), placed at the eyes of the
// entity it follows.
package net.minecraft;

public class class_4184 {
    private class_243 pos = class_243.field_1353;

    public void method_19321(class_1297 focusedEntity) {
        this.pos = focusedEntity.method_33571();
    }

    public class_243 method_19326() {
        return this.pos;
    }
}
