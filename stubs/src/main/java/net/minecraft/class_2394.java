// Stand-in for Minecraft (intermediary names): ParticleOptions / ParticleEffect (class_2394).
package net.minecraft;

public interface class_2394 {
}
