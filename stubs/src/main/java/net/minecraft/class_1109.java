// Stand-in for Minecraft (intermediary names): PositionedSoundInstance (class_1109).
package net.minecraft;

/**
 * The constructor keeps none of its arguments, unlike Minecraft's, which stores them.
 */
public class class_1109 implements class_1113 {
    public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random,
                      boolean repeat, int repeatDelay, class_1113.class_1114 attenuationType,
                      double x, double y, double z, boolean relative) {
    }
}
