// Stand-in for Minecraft (intermediary names): ResourceKey (class_5321), a registry id plus an entry id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_5321<T> {
	private static final Map<String, class_5321<?>> INTERNED = new ConcurrentHashMap<>();
	private final class_2960 registry;
	private final class_2960 location;

	private class_5321(class_2960 registry, class_2960 location) {
		this.registry = registry;
		this.location = location;
	}

	/** create: a key for an entry of the given registry. */
	@SuppressWarnings("unchecked")
	public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 location) {
		return (class_5321<T>) INTERNED.computeIfAbsent(registry.location + "/" + location, k -> new class_5321<>(registry.location, location));
	}

	/** createRegistryKey */
	@SuppressWarnings("unchecked")
	public static <T> class_5321<class_2378<T>> method_29180(class_2960 location) {
		return (class_5321<class_2378<T>>) INTERNED.computeIfAbsent("minecraft:root/" + location, k -> new class_5321<>(class_2960.method_60655("minecraft", "root"), location));
	}

	/** location */
	public class_2960 method_29177() {
		return location;
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + location + "]";
	}
}
