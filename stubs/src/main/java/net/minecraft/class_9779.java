// Stand-in for Minecraft (intermediary names): RenderTickCounter (class_9779), the frame's
// partial tick.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
