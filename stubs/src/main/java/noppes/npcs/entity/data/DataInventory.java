// Stand-in for CustomNPCs: DataInventory, an NPC's equipment as set through the script API.
package noppes.npcs.entity.data;

import net.minecraft.class_1304;
import net.minecraft.class_1799;

import noppes.npcs.api.item.IItemStack;
import noppes.npcs.entity.EntityNPCInterface;

public class DataInventory {
	private static final class_1304[] ARMOR = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
	private final EntityNPCInterface npc;

	public DataInventory(EntityNPCInterface npc) {
		this.npc = npc;
	}

	/** Slot 0 head, 1 chest, 2 legs, 3 feet; a null item empties the slot. */
	public void setArmor(int slot, IItemStack item) {
		npc.method_5673(ARMOR[slot], item == null ? class_1799.field_8037 : item.getStack());
	}
}
