// Stand-in for Minecraft (intermediary names): Sprite (class_1058), one named image of an atlas.
package net.minecraft;

public class class_1058 {
    public class_1058(class_2960 id) {
    }
}
