// Stand-in for Minecraft (intermediary names): Model (class_3879), the base of every model.
package net.minecraft;

public abstract class class_3879 {
}
