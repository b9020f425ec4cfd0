// Stand-in for Minecraft (intermediary names): PersistentEntitySectionManager (class_5579).
// Holds a level's entities by UUID; every entity enters through method_31820, whether it is new
// (existing = false) or read back from saved data (existing = true).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class class_5579<T extends class_5568> {
	private final Map<UUID, T> entities = new LinkedHashMap<>();
	private final Consumer<T> onAdded;
	private final Consumer<T> onRemoved;

	public class_5579(Consumer<T> onAdded, Consumer<T> onRemoved) {
		this.onAdded = onAdded;
		this.onRemoved = onRemoved;
	}

	/** addEntity: false when an entity with the same UUID is already present. */
	public boolean method_31820(T entity, boolean existing) {
		if (entities.containsKey(entity.method_5667())) {
			return false;
		}
		entities.put(entity.method_5667(), entity);
		onAdded.accept(entity);
		return true;
	}

	/** Takes a removed entity out of the manager and reports it. */
	public void remove(T entity) {
		if (entities.remove(entity.method_5667(), entity)) {
			onRemoved.accept(entity);
		}
	}

	public T get(UUID uuid) {
		return entities.get(uuid);
	}

	/** A snapshot, so entities may be added or removed while it is walked. */
	public List<T> all() {
		return new ArrayList<>(entities.values());
	}
}
