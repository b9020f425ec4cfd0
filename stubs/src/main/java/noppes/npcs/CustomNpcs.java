// Stand-in for CustomNPCs: the mod's start, which registers its NPC entity types (the second one
// shows the slim "alex" player model) and its creative tab, and sets up the server's factions.
package noppes.npcs;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import noppes.npcs.controllers.FactionController;
import noppes.npcs.controllers.data.Faction;
import noppes.npcs.entity.EntityCustomNpc;

public class CustomNpcs implements ModInitializer {
	public static class_1299<EntityCustomNpc> CUSTOM_NPC;
	public static class_1299<EntityCustomNpc> CUSTOM_NPC_ALEX;

	@Override
	public void onInitialize() {
		CUSTOM_NPC = register("customnpc");
		CUSTOM_NPC_ALEX = register("customnpcalex");
		// The mod's own creative tab, where add-ons put their NPC tools.
		class_2378.method_10230(class_7923.field_44687, class_2960.method_60655("customnpcs", "cnpcs"),
				new net.minecraft.class_1761());
		// Two factions: raiders are hostile to guards, guards to no one.
		Faction raiders = new Faction(1, "Raiders", 0xC02020);
		Faction guards = new Faction(2, "Guards", 0x3060FF);
		raiders.hostileIds.add(guards.id);
		FactionController.instance.factions.put(raiders.id, raiders);
		FactionController.instance.factions.put(guards.id, guards);
	}

	private static class_1299<EntityCustomNpc> register(String name) {
		return class_2378.method_10230(class_7923.field_41177, class_2960.method_60655("customnpcs", name),
				class_1299.class_1300.method_5903(EntityCustomNpc::new, class_1311.field_6294).method_17687(0.6F, 1.8F).method_5905(name));
	}
}
