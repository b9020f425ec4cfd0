// Stand-in for the external Lorvifen NPC mod: the mod's start, which registers its NPC entity type.
package net.lorvifen.npc;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class LorvifenNpcMod implements ModInitializer {
	public static class_1299<LorvifenNpcEntity> NPC;

	@Override
	public void onInitialize() {
		NPC = class_2378.method_10230(class_7923.field_41177, class_2960.method_60655("lorvifen_npc", "npc"),
				class_1299.class_1300.method_5903(LorvifenNpcEntity::new, class_1311.field_6294).method_17687(0.6F, 1.8F).method_5905("npc"));
	}
}
