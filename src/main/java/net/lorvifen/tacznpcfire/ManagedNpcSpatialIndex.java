/*
 * Answers nearby-NPC queries for each level from a grid of 8-block columns built from the
 * registry's entities. A level's grid is rebuilt lazily when a query finds it missing or at least
 * 250 ms old, so results can miss entities that moved or appeared since then. Each candidate is
 * still rechecked with method_5805, for its level and for its distance. nearby tests a sphere, and
 * nearbyCylinder tests a horizontal circle with a vertical limit.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_3218;

final class ManagedNpcSpatialIndex {
	/**
	 * Measured in wall-clock milliseconds, not game ticks.
	 */
	private static final long REFRESH_MS = 250L;
	private static final int CELL_SIZE = 8;

	private final ManagedNpcStateRegistry stateRegistry;
	/**
	 * Keyed by level identity, and holds levels and entities until removeLevel or clear drops
	 * them.
	 */
	private final Map<class_3218, Snapshot> snapshots = new IdentityHashMap<>();

	ManagedNpcSpatialIndex(ManagedNpcStateRegistry stateRegistry) {
		this.stateRegistry = stateRegistry;
	}

	List<class_1309> nearby(class_3218 level, class_1309 center, double range) {
		if (level == null || center == null || range <= 0.0D) {
			return List.of();
		}
		long now = System.currentTimeMillis();
		Snapshot snapshot = snapshots.get(level);
		// A clock that steps backwards makes the difference negative and keeps the old snapshot.
		if (snapshot == null || now - snapshot.createdAtMs >= REFRESH_MS) {
			snapshot = rebuild(level, now);
			snapshots.put(level, snapshot);
		}
		// Scans every cell that the square of side 2 * range touches. For example, x 10 with range
		// 5 spans cells floor(5/8) = 0 to floor(15/8) = 1.
		int minX = cell(center.method_23317() - range);
		int maxX = cell(center.method_23317() + range);
		int minZ = cell(center.method_23321() - range);
		int maxZ = cell(center.method_23321() + range);
		double rangeSq = range * range;
		List<class_1309> result = new ArrayList<>();
		for (int cellX = minX; cellX <= maxX; cellX++) {
			for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
				List<class_1309> bucket = snapshot.buckets.get(key(cellX, cellZ));
				if (bucket == null) {
					continue;
				}
				for (class_1309 candidate : bucket) {
					// Candidates from the square are narrowed by method_5858 against range
					// squared, and the center itself is excluded.
					if (candidate != center && candidate.method_5805() && candidate.method_37908() == level && center.method_5858(candidate) <= rangeSq) {
						result.add(candidate);
					}
				}
			}
		}
		return result;
	}

	List<class_1309> nearbyCylinder(class_3218 level, class_1309 center, double horizontalRange, double verticalRange) {
		// verticalRange 0 is allowed and keeps only candidates with the same method_23318 value,
		// while a negative range returns empty.
		if (level == null || center == null || horizontalRange <= 0.0D || verticalRange < 0.0D) {
			return List.of();
		}
		long now = System.currentTimeMillis();
		Snapshot snapshot = snapshots.get(level);
		if (snapshot == null || now - snapshot.createdAtMs >= REFRESH_MS) {
			snapshot = rebuild(level, now);
			snapshots.put(level, snapshot);
		}
		int minX = cell(center.method_23317() - horizontalRange);
		int maxX = cell(center.method_23317() + horizontalRange);
		int minZ = cell(center.method_23321() - horizontalRange);
		int maxZ = cell(center.method_23321() + horizontalRange);
		double horizontalRangeSq = horizontalRange * horizontalRange;
		List<class_1309> result = new ArrayList<>();
		for (int cellX = minX; cellX <= maxX; cellX++) {
			for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
				List<class_1309> bucket = snapshot.buckets.get(key(cellX, cellZ));
				if (bucket == null) {
					continue;
				}
				for (class_1309 candidate : bucket) {
					double dx = candidate.method_23317() - center.method_23317();
					double dy = candidate.method_23318() - center.method_23318();
					double dz = candidate.method_23321() - center.method_23321();
					if (candidate != center
						&& candidate.method_5805()
						&& candidate.method_37908() == level
						&& Math.abs(dy) <= verticalRange
						&& dx * dx + dz * dz <= horizontalRangeSq) {
						result.add(candidate);
					}
				}
			}
		}
		return result;
	}

	void clear() {
		snapshots.clear();
	}

	void removeLevel(class_3218 level) {
		snapshots.remove(level);
	}

	/**
	 * Buckets whatever snapshotEntities returns at this moment, which the registry already filters
	 * to this level.
	 */
	private Snapshot rebuild(class_3218 level, long now) {
		Map<Long, List<class_1309>> buckets = new HashMap<>();
		for (class_1309 entity : stateRegistry.snapshotEntities(level)) {
			buckets.computeIfAbsent(key(cell(entity.method_23317()), cell(entity.method_23321())), ignored -> new ArrayList<>()).add(entity);
		}
		return new Snapshot(now, buckets);
	}

	/**
	 * floor keeps negatives in the right cell: -1 maps to cell -1, where a plain cast would give
	 * 0.
	 */
	private static int cell(double coordinate) {
		return (int)Math.floor(coordinate / CELL_SIZE);
	}

	/**
	 * Packs x into the high 32 bits and z into the low 32, and masking z stops its sign bits from
	 * overwriting x. For example, x 1 and z -1 give 0x1_FFFFFFFF.
	 */
	private static long key(int x, int z) {
		return ((long)x << 32) ^ ((long)z & 0xffff_ffffL);
	}

	private record Snapshot(long createdAtMs, Map<Long, List<class_1309>> buckets) {
	}

}
