// Stand-in for CustomNPCs: EventHooks, where its NPC events start. The stand-in runs no NPC scripts,
// so the init event only marks the NPC as initialised.
package noppes.npcs;

import noppes.npcs.entity.EntityNPCInterface;

public class EventHooks {
	public static void onNPCInit(EntityNPCInterface npc) {
		npc.initialized = true;
	}
}
