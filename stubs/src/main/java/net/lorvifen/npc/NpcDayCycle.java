// Stand-in for the external Lorvifen NPC mod: NpcDayCycle, an NPC's own daily schedule, entries that
// each cover a span of the day (in ticks, 0 to 24000).
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.List;

public final class NpcDayCycle {
	public final List<Entry> entries = new ArrayList<>();

	/** The first entry whose span holds this day time, or null. */
	public Entry at(long dayTime) {
		long time = Math.floorMod(dayTime, 24000L);
		for (Entry entry : entries) {
			if (entry.start <= entry.end ? time >= entry.start && time < entry.end : time >= entry.start || time < entry.end) {
				return entry;
			}
		}
		return null;
	}

	public static final class Entry {
		public final int start;
		public final int end;

		public Entry(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
