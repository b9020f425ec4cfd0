// Stand-in for CustomNPCs: NpcAPI, the entry point of its script API.
package noppes.npcs.api;

import net.minecraft.class_1297;
import net.minecraft.class_1799;

import noppes.npcs.api.item.IItemStack;
import noppes.npcs.api.wrapper.WrapperNpcAPI;

public abstract class NpcAPI {
	public static NpcAPI Instance() {
		return WrapperNpcAPI.Instance();
	}

	public abstract IItemStack getIItemStack(class_1799 stack);

	public abstract Object getIEntity(class_1297 entity);
}
