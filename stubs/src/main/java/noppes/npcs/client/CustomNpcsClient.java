// Stand-in for CustomNPCs: its client start, which registers the renderer of its NPC entity types
// (the "alex" type with the slim player model); an NPC showing another type's model takes the
// model of the renderer registered for that type.
package noppes.npcs.client;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_898;

import noppes.npcs.CustomNpcs;
import noppes.npcs.client.model.ModelClassicPlayer;
import noppes.npcs.client.renderer.RenderCustomNpc;
import noppes.npcs.entity.EntityCustomNpc;

public class CustomNpcsClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		register(CustomNpcs.CUSTOM_NPC, false);
		register(CustomNpcs.CUSTOM_NPC_ALEX, true);
	}

	@SuppressWarnings("unchecked")
	private static void register(class_1299<EntityCustomNpc> type, boolean slim) {
		class_898 dispatcher = class_310.method_1551().method_1561();
		dispatcher.register(type, new RenderCustomNpc<EntityCustomNpc, ModelClassicPlayer<EntityCustomNpc>>(
				new ModelClassicPlayer<>(class_591.standInRoot(), slim),
				other -> (class_583<class_1309>) dispatcher.renderer(other).method_4038()));
	}
}
