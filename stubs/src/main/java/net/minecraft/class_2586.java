// Stand-in for Minecraft (intermediary names): BlockEntity (class_2586). No stand-in block has one.
package net.minecraft;

public abstract class class_2586 {
}
