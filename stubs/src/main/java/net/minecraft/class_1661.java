// Stand-in for Minecraft (intermediary names): Inventory / PlayerInventory (class_1661): 36 main
// slots (0-8 the hotbar), then 4 armour slots and the offhand.
package net.minecraft;

public class class_1661 extends class_1277 {
	/** player */
	public final class_1657 field_7546;
	/** selected hotbar slot */
	public int field_7545;

	public class_1661(class_1657 player) {
		super(41);
		this.field_7546 = player;
	}

	/** getSelected */
	public class_1799 method_7391() {
		return method_5438(field_7545);
	}

	/** add: into the first empty main slot; false when full */
	public boolean method_7394(class_1799 stack) {
		for (int slot = 0; slot < 36; slot++) {
			if (method_5438(slot).method_7960()) {
				method_5447(slot, stack);
				return true;
			}
		}
		return false;
	}
}
