// Stand-in for Minecraft (intermediary names): HolderLookup (class_7225) and its Provider
// (class_7874), what item stacks are saved and read with.
package net.minecraft;

public interface class_7225<T> {
	interface class_7874 {
	}
}
