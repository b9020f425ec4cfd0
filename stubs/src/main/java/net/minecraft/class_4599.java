// Stand-in for Minecraft (intermediary names): BufferBuilderStorage (class_4599), the client's
// shared vertex consumer providers.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598();

    public class_4597.class_4598 method_23000() {
        return this.entityVertexConsumers;
    }
}
