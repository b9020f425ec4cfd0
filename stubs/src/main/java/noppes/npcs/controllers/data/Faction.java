// Stand-in for CustomNPCs: Faction, one NPC faction with the factions it attacks and the points
// each player holds with it.
package noppes.npcs.controllers.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;

public class Faction {
	public int id = -1;
	public String name = "";
	public int color = 0xFFFFFF;
	/** Ids of the factions this one is hostile to. */
	public final Set<Integer> hostileIds = new HashSet<>();
	/** Points a player starts with; below neutralPoints the faction is aggressive to that player. */
	public int defaultPoints = 1000;
	public int neutralPoints = 500;
	public final Map<UUID, Integer> playerPoints = new HashMap<>();

	public Faction() {
	}

	public Faction(int id, String name, int color) {
		this.id = id;
		this.name = name;
		this.color = color;
	}

	public boolean hostileToFaction(int factionId) {
		return hostileIds.contains(factionId);
	}

	public boolean isAggressiveToPlayer(class_1657 player) {
		return playerPoints.getOrDefault(player.method_5667(), defaultPoints) < neutralPoints;
	}
}
