// Stand-in for Minecraft (intermediary names): Registry (class_2378), ids <-> objects.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

public interface class_2378<T> extends Iterable<T> {
	/** getKey: id of a value, null when absent */
	class_2960 method_10221(T value);

	/** get(ResourceLocation): null when absent */
	T method_10223(class_2960 id);

	/** keySet */
	Set<class_2960> method_10235();

	/** containsKey */
	boolean method_10250(class_2960 id);

	/** getResourceKey */
	Optional<class_5321<T>> method_29113(T value);

	/** wrapAsHolder */
	class_6880<T> method_47983(T value);

	/** register a value under an id; throws for a taken id */
	static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
		((class_2370<V>) registry).add(id, value);
		return value;
	}
}
