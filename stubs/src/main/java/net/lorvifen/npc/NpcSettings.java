// Stand-in for the external Lorvifen NPC mod: NpcSettings, the settings each NPC keeps for itself;
// here only its relations.
package net.lorvifen.npc;

public final class NpcSettings {
	public final NpcRelations relations = new NpcRelations();
}
