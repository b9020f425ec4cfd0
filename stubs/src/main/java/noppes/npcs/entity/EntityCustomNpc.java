// Stand-in for CustomNPCs: EntityCustomNpc, its NPC entity with a player model whose part scales
// are in modelData (entity types customnpcs:customnpc and customnpcs:customnpcalex).
package noppes.npcs.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1937;

import noppes.npcs.entity.data.ModelData;

public class EntityCustomNpc extends EntityNPCInterface {
	public final ModelData modelData = new ModelData();

	public EntityCustomNpc(class_1299<? extends EntityCustomNpc> type, class_1937 level) {
		super(type, level);
	}
}
