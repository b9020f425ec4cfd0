// Stand-in for Minecraft (intermediary names): MappedRegistry (class_2370), the plain registry behind class_2378.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2370<T> implements class_2378<T> {
	private final class_5321<? extends class_2378<T>> key;
	private final Map<class_2960, T> byId = new LinkedHashMap<>();
	private final Map<T, class_2960> byValue = new IdentityHashMap<>();

	public class_2370(class_5321<? extends class_2378<T>> key) {
		this.key = key;
	}

	/**
	 * Unlike the game's registry, this stub has no frozen state, so add takes new entries at any
	 * time instead of throwing once the registry is frozen.
	 */
	void add(class_2960 id, T value) {
		if (byId.containsKey(id)) {
			throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.method_29177());
		}
		if (byValue.containsKey(value)) {
			throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.method_29177());
		}
		byId.put(id, value);
		byValue.put(value, id);
	}

	@Override
	public class_2960 method_10221(T value) {
		return byValue.get(value);
	}

	@Override
	public T method_10223(class_2960 id) {
		return id == null ? null : byId.get(id);
	}

	@Override
	public Set<class_2960> method_10235() {
		return Collections.unmodifiableSet(byId.keySet());
	}

	@Override
	public boolean method_10250(class_2960 id) {
		return byId.containsKey(id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Optional<class_5321<T>> method_29113(T value) {
		class_2960 id = byValue.get(value);
		return id == null ? Optional.empty() : Optional.of(class_5321.method_29179((class_5321<class_2378<T>>) (Object) key, id));
	}

	@Override
	public class_6880<T> method_47983(T value) {
		return class_6880.reference(value, method_29113(value).orElse(null));
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableCollection(byId.values()).iterator();
	}
}
