// Stand-in for Minecraft (intermediary names): SavedData / PersistentState (class_18), with its
// Factory (class_8645). The level's class_26 storage saves it when dirty.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class class_18 {
	private boolean dirty;

	/** save: writes the data into the compound and returns it */
	public abstract class_2487 method_75(class_2487 tag, class_7225.class_7874 registries);

	/** setDirty */
	public void method_80() {
		method_78(true);
	}

	/** setDirty(boolean) */
	public void method_78(boolean dirty) {
		this.dirty = dirty;
	}

	/** isDirty */
	public boolean method_79() {
		return dirty;
	}

	/** Factory: a fresh instance, a reader of saved data, and a data-fixer type (unused here) */
	public record class_8645<T extends class_18>(Supplier<T> constructor, BiFunction<class_2487, class_7225.class_7874, T> deserializer, Object type) {
	}
}
