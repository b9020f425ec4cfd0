// Stand-in for Minecraft (intermediary names): Holder (class_6880), a registry entry reference.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
	/** value */
	T comp_349();

	/** unwrapKey */
	Optional<class_5321<T>> method_40230();

	/** A holder that is bound to a registry entry. */
	static <T> class_6880<T> reference(T value, class_5321<T> key) {
		return new class_6880<>() {
			@Override
			public T comp_349() {
				return value;
			}

			@Override
			public Optional<class_5321<T>> method_40230() {
				return Optional.ofNullable(key);
			}

			@Override
			public String toString() {
				return "Reference{" + key + "=" + value + "}";
			}
		};
	}
}
