// Stand-in for Minecraft (intermediary names): PositionedSoundInstance (class_1109), a sound with
// its category, volume, pitch and position.
package net.minecraft;

public class class_1109 implements class_1113 {
    private final class_2960 id;
    private final class_3419 category;
    private final float volume;
    private final float pitch;
    private final boolean relative;
    private final double x;
    private final double y;
    private final double z;

    public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random,
                      boolean repeat, int repeatDelay, class_1113.class_1114 attenuationType,
                      double x, double y, double z, boolean relative) {
        this.id = id;
        this.category = category;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    @Override
    public class_2960 method_4775() {
        return this.id;
    }

    @Override
    public class_3419 method_4774() {
        return this.category;
    }
}
