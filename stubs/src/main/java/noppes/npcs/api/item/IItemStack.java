// Stand-in for CustomNPCs: IItemStack, the script API's view of an item stack.
package noppes.npcs.api.item;

import net.minecraft.class_1799;

public interface IItemStack {
	class_1799 getStack();
}
