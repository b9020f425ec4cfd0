// Stand-in for Minecraft (intermediary names): ParticleType (class_2396).
package net.minecraft;

public abstract class class_2396<T extends class_2394> {
}
