// Stand-in for the external Lorvifen NPC mod: NpcRelations, how one NPC stands toward others. NPCs
// of its own group are friends, other NPCs meet the attitude set for their group, players the one
// set for players; anyone else is neutral.
package net.lorvifen.npc;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1657;

public final class NpcRelations {
	/** The NPC's group, empty for none. */
	public String group = "";
	/** Whether the NPC stands up for its friends. */
	public boolean protectFriends;
	public Attitude players = Attitude.NEUTRAL;
	/** Attitudes toward the NPCs of other groups, by group. */
	public final Map<String, Attitude> groups = new HashMap<>();

	public Attitude toward(class_1309 self, class_1309 target) {
		if (target instanceof class_1657) {
			return players;
		}
		if (target instanceof LorvifenNpcEntity npc) {
			String other = npc.settings.relations.group;
			return !group.isEmpty() && group.equals(other) ? Attitude.FRIENDLY : groups.getOrDefault(other, Attitude.NEUTRAL);
		}
		return Attitude.NEUTRAL;
	}

	public enum Attitude {
		FRIENDLY,
		NEUTRAL,
		HOSTILE
	}
}
