// Stand-in for the external Lorvifen NPC mod: NpcAiOwnership, which tells whether an NPC's
// equipment is run by the gun-combat add-on rather than by the NPC's own loadout.
package net.lorvifen.npc;

import net.minecraft.class_2487;

public final class NpcAiOwnership {
	/** The compound the add-on saves with an entity, and its flag for an NPC it manages. */
	private static final String ADDON_DATA = "lorvifen_warfare:entity_data";
	private static final String MANAGED = "tacznpcfire.taczFireNpc";

	private NpcAiOwnership() {
	}

	/** True when the add-on manages this NPC, as the data saved with the entity says. */
	public static boolean dwControlsEquipment(LorvifenNpcEntity npc) {
		class_2487 data = npc.method_5647(new class_2487()).method_10562(ADDON_DATA);
		return Boolean.parseBoolean(data.method_10558(MANAGED));
	}
}
