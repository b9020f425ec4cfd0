// Stand-in for CustomNPCs: DataAI, an NPC's movement settings: its home (start) position, how far
// it wanders, and an optional path it walks.
package noppes.npcs.entity.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

import noppes.npcs.entity.EntityNPCInterface;

public class DataAI {
	private final EntityNPCInterface npc;
	private class_2338 startPos;
	public int walkingRange = 10;
	public final List<class_2338> movingPath = new ArrayList<>();
	public int movingPos;

	public DataAI(EntityNPCInterface npc) {
		this.npc = npc;
	}

	/** The home position; an NPC that was never given one is at home where it stands. */
	public class_2338 startPos() {
		return startPos == null ? npc.method_24515() : startPos;
	}

	public void setStartPos(class_2338 pos) {
		this.startPos = pos;
	}

	public class_2487 save(class_2487 tag) {
		if (startPos != null) {
			tag.method_10539("StartPos", new int[] {startPos.method_10263(), startPos.method_10264(), startPos.method_10260()});
		}
		tag.method_10569("WalkingRange", walkingRange);
		return tag;
	}

	public void load(class_2487 tag) {
		int[] pos = tag.method_10561("StartPos");
		startPos = pos.length == 3 ? new class_2338(pos[0], pos[1], pos[2]) : null;
		walkingRange = tag.method_10545("WalkingRange") ? tag.method_10550("WalkingRange") : 10;
	}
}
