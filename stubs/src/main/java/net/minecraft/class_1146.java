// Stand-in for Minecraft (intermediary names): WeightedSoundSet (class_1146), the sounds declared
// under one id.
package net.minecraft;

public class class_1146 {
    private final class_2960 id;

    public class_1146(class_2960 id) {
        this.id = id;
    }
}
