// Stand-in for Minecraft (intermediary names): RegistryAccess (class_5455), access to the
// registries by key.
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
	/** fromRegistryOfRegistries */
	static class_5455 method_40302(class_2378<? extends class_2378<?>> registries) {
		return new class_5455() {
		};
	}
}
