// Stand-in for the external Lorvifen NPC mod: NpcSettings, the settings each NPC keeps for itself;
// here only its relations.
// Also whether its skin has the slim (alex) model.
package net.lorvifen.npc;

public final class NpcSettings {
	public final NpcRelations relations = new NpcRelations();
	public boolean slim;
}
