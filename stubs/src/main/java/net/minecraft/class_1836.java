// Stand-in for Minecraft (intermediary names): TooltipFlag / TooltipType (class_1836).
package net.minecraft;

public interface class_1836 {
}
