// Stand-in for CustomNPCs: FactionController, the server's list of NPC factions by id.
package noppes.npcs.controllers;

import java.util.HashMap;
import java.util.Map;

import noppes.npcs.controllers.data.Faction;

public class FactionController {
	public static FactionController instance = new FactionController();

	public final Map<Integer, Faction> factions = new HashMap<>();

	public Faction getFaction(int id) {
		return factions.get(id);
	}

	public Faction getFactionFromName(String name) {
		for (Faction faction : factions.values()) {
			if (faction.name.equals(name)) {
				return faction;
			}
		}
		return null;
	}
}
