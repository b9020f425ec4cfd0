/*
 * Keeps living targets in per-level maps of square cells, so a range query scans only the cells
 * overlapping its square around the center. update files an entity under its current level and
 * cell and refiles it when either changes. remove, the queries and pruneInvalid all drop stale
 * entities from both the bucket maps and the identity-keyed entry map, and discard emptied buckets
 * and level indexes. Every indexed entry also sits in one circular doubly linked ring, which
 * pruneInvalid walks a bounded number of steps per call from sweepCursor.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_1309;
import net.minecraft.class_3218;

/**
 * World index for living-entity targets, bucketed into horizontal cells per level. Stale entries are
 * dropped lazily by queries and by a round-robin sweep over all indexed entries.
 */
final class LivingTargetSpatialIndex {
	static final int MAINTENANCE_BUDGET = 256;
	/**
	 * Cell width in coordinate units; cell() divides by it and floors.
	 */
	private static final int CELL_SIZE = 32;

	private final Map<class_3218, LevelIndex> levels = new IdentityHashMap<>();
	private final Map<class_1309, Entry> entries = new IdentityHashMap<>();
	/**
	 * Next entry the sweep will visit; null exactly when the ring is empty.
	 */
	private Entry sweepCursor;

	void update(class_1309 entity) {
		if (entity == null || !(entity.method_37908() instanceof class_3218 level) || !isRegistered(entity, level) || !entity.method_5805()) {
			remove(entity);
			return;
		}

		long key = key(cell(entity.method_23317()), cell(entity.method_23321()));
		Entry previous = entries.get(entity);
		// Same level and cell means nothing to move, and the entry keeps its place in the sweep
		// ring.
		if (previous != null && previous.level == level && previous.cellKey == key) return;
		// A moved entity is removed and re-added, so it ends up at the ring's tail.
		if (previous != null) remove(entity);

		LevelIndex levelIndex = levels.computeIfAbsent(level, ignored -> new LevelIndex());
		levelIndex.buckets.computeIfAbsent(key, ignored -> new IdentitySnapshotBucket<>()).add(entity);
		Entry entry = new Entry(entity, level, key);
		entries.put(entity, entry);
		link(entry);
	}

	void remove(class_1309 entity) {
		if (entity == null) return;
		Entry previous = entries.remove(entity);
		if (previous == null) return;
		unlink(previous);

		LevelIndex levelIndex = levels.get(previous.level);
		if (levelIndex == null) return;
		IdentitySnapshotBucket<class_1309> bucket = levelIndex.buckets.get(previous.cellKey);
		if (bucket != null) {
			bucket.remove(entity);
			if (bucket.isEmpty()) levelIndex.buckets.remove(previous.cellKey);
		}
		// Dropping an empty level index keeps levelCount and queries from seeing levels with no
		// targets.
		if (levelIndex.buckets.isEmpty()) levels.remove(previous.level);
	}

	int pruneInvalid(int budget) {
		// A negative budget becomes 0, and the cap at size means one call never visits more steps
		// than there are entries.
		int limit = Math.min(Math.max(0, budget), entries.size());
		int visited = 0;
		while (limit-- > 0 && sweepCursor != null) {
			Entry entry = sweepCursor;
			// The cursor advances before a possible remove, so unlink never has to move it off
			// this entry; a lone entry's removal nulls the cursor and ends the loop.
			sweepCursor = entry.next;
			visited++;
			if (!isRegistered(entry.entity, entry.level) || !entry.entity.method_5805()) remove(entry.entity);
		}
		return visited;
	}

	List<class_1309> nearby(class_3218 level, class_1309 center, double range, Predicate<class_1309> predicate) {
		List<class_1309> result = new ArrayList<>();
		forEachNearby(level, center, range, candidate -> {
			if (predicate == null || predicate.test(candidate)) result.add(candidate);
		});
		return result;
	}

	void forEachNearby(class_3218 level, class_1309 center, double range, Consumer<class_1309> consumer) {
		LevelIndex levelIndex = levels.get(level);
		// Non-positive, NaN or infinite ranges return before any cell math. For example, center x
		// 10 and range 40 gives minX cell(-30) = -1 and maxX cell(50) = 1, three columns.
		if (levelIndex == null || center == null || range <= 0.0 || !Double.isFinite(range)) return;
		int minX = cell(center.method_23317() - range), maxX = cell(center.method_23317() + range);
		int minZ = cell(center.method_23321() - range), maxZ = cell(center.method_23321() + range);
		double rangeSquared = range * range;
		for (int cellX = minX; cellX <= maxX; cellX++) {
			for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
				long key = key(cellX, cellZ);
				IdentitySnapshotBucket<class_1309> bucket = levelIndex.buckets.get(key);
				if (bucket == null) continue;
				List<class_1309> snapshot = bucket.snapshotForQuery();
				// With no snapshot, stale candidates are removed through the iterator and their
				// entries unlinked by hand, because calling remove() here would touch the bucket
				// being iterated.
				if (snapshot == null) {
					for (Iterator<class_1309> iterator = bucket.directIterator(); iterator.hasNext(); ) {
						class_1309 candidate = iterator.next();
						int status = candidateStatus(candidate, center, level, rangeSquared);
						if (status < 0) {
							bucket.removeCurrent(iterator);
							Entry entry = entries.remove(candidate);
							if (entry != null) unlink(entry);
						} else if (status > 0) consumer.accept(candidate);
					}
					if (bucket.isEmpty()) levelIndex.buckets.remove(key);
					continue;
				}
				for (int i = 0; i < snapshot.size(); i++) {
					class_1309 candidate = snapshot.get(i);
					int status = candidateStatus(candidate, center, level, rangeSquared);
					if (status < 0) remove(candidate);
					else if (status > 0) consumer.accept(candidate);
				}
			}
		}
		// The two-argument remove only drops the mapping if it still points at this index.
		if (levelIndex.buckets.isEmpty()) levels.remove(level, levelIndex);
	}

	// -1: stale entry to drop, 0: skip, 1: valid target in range
	private static int candidateStatus(class_1309 candidate, class_1309 center, class_3218 level, double rangeSquared) {
		if (!isPresent(candidate, level)) return -1;
		if (candidate == center || center.method_5858(candidate) > rangeSquared) return 0;
		if (level.method_8469(candidate.method_5628()) != candidate) return -1;
		return candidate.method_5805() ? 1 : -1;
	}

	private static boolean isPresent(class_1309 entity, class_3218 level) {
		return !entity.method_31481()
			&& entity.method_37908().method_8469(entity.method_5628()) == entity
			&& entity.method_37908() == level;
	}

	private static boolean isRegistered(class_1309 entity, class_3218 level) {
		// Adds a lookup by id in the given level on top of isPresent.
		return isPresent(entity, level) && level.method_8469(entity.method_5628()) == entity;
	}

	void removeLevel(class_3218 level) {
		LevelIndex levelIndex = levels.remove(level);
		if (levelIndex == null) return;
		for (IdentitySnapshotBucket<class_1309> bucket : levelIndex.buckets.values()) {
			for (Iterator<class_1309> iterator = bucket.directIterator(); iterator.hasNext(); ) {
				// Each entity's entry is also removed from the ring, so the sweep never reaches a
				// dropped level.
				Entry entry = entries.remove(iterator.next());
				if (entry != null) unlink(entry);
			}
		}
	}

	void clear() {
		levels.clear();
		entries.clear();
		// Resetting the cursor abandons the whole ring at once.
		sweepCursor = null;
	}

	int size() { return entries.size(); }
	int levelCount() { return levels.size(); }

	private void link(Entry entry) {
		if (sweepCursor == null) {
			// A single entry links to itself in both directions.
			entry.next = entry.previous = entry;
			sweepCursor = entry;
			return;
		}
		// Inserting just before the cursor places the new entry at the tail, the last to be swept
		// in the current round.
		Entry previous = sweepCursor.previous;
		previous.next = entry;
		entry.previous = previous;
		entry.next = sweepCursor;
		sweepCursor.previous = entry;
	}

	private void unlink(Entry entry) {
		if (entry.next == entry) sweepCursor = null;
		else {
			entry.previous.next = entry.next;
			entry.next.previous = entry.previous;
			if (sweepCursor == entry) sweepCursor = entry.next;
		}
		entry.next = entry.previous = null;
	}

	/**
	 * Floors, so negatives work: cell(-1.0) is -1, cell(31.9) is 0 and cell(32.0) is 1.
	 */
	private static int cell(double coord) { return (int) Math.floor(coord / CELL_SIZE); }
	/**
	 * X fills the high half; masking keeps a negative Z's sign bits out of it, e.g. key(1, -1) is
	 * 0x00000001FFFFFFFF.
	 */
	private static long key(int cellX, int cellZ) { return ((long) cellX << 32) ^ (cellZ & 0xFFFFFFFFL); }

	private static final class Entry {
		final class_1309 entity;
		/**
		 * Level and cellKey record where the entity was filed, so remove finds its bucket even
		 * after the entity moves.
		 */
		final class_3218 level;
		final long cellKey;
		Entry previous;
		Entry next;

		Entry(class_1309 entity, class_3218 level, long cellKey) {
			this.entity = entity;
			this.level = level;
			this.cellKey = cellKey;
		}
	}

	private static final class LevelIndex {
		final Map<Long, IdentitySnapshotBucket<class_1309>> buckets = new HashMap<>();
	}
}
