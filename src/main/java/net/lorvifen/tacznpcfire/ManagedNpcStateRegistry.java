/*
 * Keeps one NpcFireState per entity UUID in a concurrent map, and treats a state as an entity's
 * only when its entity field is that same object. getOrCreate replaces a state held for a
 * different object with the same UUID, releasing the old state's references first, while get and
 * remove ignore such a mismatch. The snapshot methods return copies, so callers can iterate while
 * the map changes.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_3218;

final class ManagedNpcStateRegistry {
	private final Map<UUID, NpcFireState> states = new ConcurrentHashMap<>();

	NpcFireState get(class_1309 entity) {
		if (entity == null) {
			return null;
		}
		NpcFireState state = states.get(entity.method_5667());
		return state != null && state.entity == entity ? state : null;
	}

	NpcFireState getOrCreate(class_1309 entity) {
		if (entity == null) {
			throw new IllegalArgumentException("entity");
		}
		// compute runs atomically per key, so concurrent callers for the same entity end up with
		// one state.
		return states.compute(entity.method_5667(), (uuid, current) -> {
			if (current != null && current.entity == entity) {
				return current;
			}
			if (current != null) {
				current.releaseReferences();
			}
			NpcFireState created = new NpcFireState();
			created.entity = entity;
			return created;
		});
	}

	boolean contains(class_1309 entity) {
		return get(entity) != null;
	}

	void remove(class_1309 entity) {
		if (entity == null) {
			return;
		}
		// The one-element array carries the removed state out of the lambda, so its references are
		// released after the map update instead of inside it.
		NpcFireState[] removed = new NpcFireState[1];
		states.computeIfPresent(entity.method_5667(), (uuid, current) -> {
			if (current.entity != entity) {
				return current;
			}
			removed[0] = current;
			return null;
		});
		if (removed[0] != null) {
			removed[0].releaseReferences();
		}
	}

	void clear() {
		states.values().forEach(NpcFireState::releaseReferences);
		states.clear();
	}

	int size() {
		return states.size();
	}

	List<NpcFireState> snapshotStates() {
		return new ArrayList<>(states.values());
	}

	List<class_1309> snapshotEntities(class_3218 level) {
		if (level == null) {
			return List.of();
		}
		List<class_1309> entities = new ArrayList<>();
		for (NpcFireState state : states.values()) {
			class_1309 entity = state.entity;
			if (entity != null && entity.method_5805() && entity.method_37908() == level) {
				entities.add(entity);
			}
		}
		return entities;
	}

}
