// Stand-in for Minecraft (intermediary names): Inventory / PlayerInventory (class_1661): 36 main
// slots (0-8 the hotbar), then 4 armour slots and the offhand.
package net.minecraft;

public class class_1661 extends class_1277 {
	/** selected hotbar slot */
	public int field_7545;

	public class_1661() {
		super(41);
	}
}
