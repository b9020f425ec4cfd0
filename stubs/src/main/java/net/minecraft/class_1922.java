// Stand-in for Minecraft (intermediary names): BlockGetter / BlockView (class_1922).
package net.minecraft;

public interface class_1922 {
}
