// Stand-in for Minecraft (intermediary names): SoundInstance (class_1113), one sound to play.
package net.minecraft;

public interface class_1113 {
    enum class_1114 {
        field_5478,
        field_5476
    }
}
