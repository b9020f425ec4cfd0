// Stand-in for Minecraft (intermediary names): PlayerList / PlayerManager (class_3324): the
// players on the server and the operators (permission level 4).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class class_3324 {
	private final List<class_3222> players = new ArrayList<>();
	private final Set<UUID> ops = new HashSet<>();

	/** getPlayers */
	public List<class_3222> method_14571() {
		return Collections.unmodifiableList(players);
	}

	/** getPlayer by UUID, or null */
	public class_3222 method_14602(UUID uuid) {
		for (class_3222 player : players) {
			if (player.method_5667().equals(uuid)) {
				return player;
			}
		}
		return null;
	}

	/** getPlayerByName, or null */
	public class_3222 method_14566(String name) {
		for (class_3222 player : players) {
			if (player.method_5820().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	/** Makes the player an operator. */
	public void op(UUID uuid) {
		ops.add(uuid);
	}

	/** isOp */
	public boolean isOp(UUID uuid) {
		return ops.contains(uuid);
	}

	/** Adds a player that has joined. */
	public void add(class_3222 player) {
		players.add(player);
	}

	/** remove: the player leaves the server and its level */
	public void method_14611(class_3222 player) {
		players.remove(player);
		player.method_5650(class_1297.class_5529.field_27001);
	}
}
