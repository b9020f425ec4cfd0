// Stand-in for CustomNPCs: WrapperNpcAPI, the script API's implementation, wrapping stacks and
// entities.
package noppes.npcs.api.wrapper;

import net.minecraft.class_1297;
import net.minecraft.class_1799;

import noppes.npcs.api.NpcAPI;
import noppes.npcs.api.item.IItemStack;

public class WrapperNpcAPI extends NpcAPI {
	private static final WrapperNpcAPI INSTANCE = new WrapperNpcAPI();

	public static NpcAPI Instance() {
		return INSTANCE;
	}

	@Override
	public IItemStack getIItemStack(class_1799 stack) {
		return () -> stack;
	}

	@Override
	public EntityWrapper getIEntity(class_1297 entity) {
		return entity == null ? null : new EntityWrapper(entity);
	}
}
