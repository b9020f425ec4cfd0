// Stand-in for Minecraft (intermediary names): Container / Inventory (class_1263), numbered item slots.
package net.minecraft;

public interface class_1263 {
	/** getItem: the empty stack outside the slots */
	class_1799 method_5438(int slot);
}
