// Stand-in for Minecraft (intermediary names): HolderLookup (class_7225) and its Provider
// (class_7874), what item stacks are saved and read with.
package net.minecraft;

import java.util.Optional;

public interface class_7225<T> {
	interface class_7874 {
		/** lookup: the registry with the given key, when known */
		<T> Optional<class_2378<T>> registry(class_5321<? extends class_2378<? extends T>> key);
	}
}
