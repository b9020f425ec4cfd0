// Stand-in for Minecraft (intermediary names): Container / Inventory (class_1263), numbered item slots.
package net.minecraft;

public interface class_1263 {
	/** getContainerSize */
	int method_5439();

	/** getItem: the empty stack outside the slots */
	class_1799 method_5438(int slot);

	/** setItem */
	void method_5447(int slot, class_1799 stack);

	/** setChanged */
	void method_5431();
}
