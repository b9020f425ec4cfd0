// Stand-in for Minecraft (intermediary names): RegistryAccess (class_5455), access to the
// registries by key.
package net.minecraft;

import java.util.Optional;

public interface class_5455 extends class_7225.class_7874 {
	/** fromRegistryOfRegistries: looks registries up in the given registry of registries */
	@SuppressWarnings("unchecked")
	static class_5455 method_40302(class_2378<? extends class_2378<?>> registries) {
		return new class_5455() {
			@Override
			public <T> Optional<class_2378<T>> registry(class_5321<? extends class_2378<? extends T>> key) {
				return Optional.ofNullable((class_2378<T>) ((class_2378<class_2378<?>>) registries).method_10223(key.method_29177()));
			}
		};
	}
}
