// Stand-in for Minecraft (intermediary names): BlockState (class_2680), a block with property values.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2680 {
	private final class_2248 block;
	private final Map<class_2769<?>, Comparable<?>> values;

	class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
		this.block = block;
		this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	/** getBlock */
	public class_2248 method_26204() {
		return block;
	}

	/** is: of the given block */
	public boolean method_27852(class_2248 block) {
		return this.block == block;
	}

	/** isAir */
	public boolean method_26215() {
		return block == class_2246.field_10124;
	}

	/** getProperties */
	public Collection<class_2769<?>> method_28501() {
		return values.keySet();
	}

	/** getValue: throws for a property the block does not have */
	public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
		Comparable<?> value = values.get(property);
		if (value == null) {
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
		}
		return property.method_11898().get(property.method_11898().indexOf(value));
	}

	/** setValue: a state with the one value changed */
	public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
		if (!values.containsKey(property)) {
			throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
		}
		Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
		changed.put(property, value);
		return new class_2680(block, changed);
	}

	/** entityCanStandOn: the block has a collision shape */
	public boolean method_26168(class_1922 level, class_2338 pos, class_1297 entity) {
		return block.hasCollision();
	}

	/** getMenuProvider: the block's, if it is a container */
	public class_3908 method_26196(class_1937 level, class_2338 pos) {
		return block.method_17454(this, level, pos);
	}

	/** getShape: the outline */
	public class_265 method_26218(class_1922 level, class_2338 pos) {
		return block.hasCollision() || !method_26215() ? class_259.method_1077() : class_259.method_1073();
	}

	/** getCollisionShape */
	public class_265 method_26220(class_1922 level, class_2338 pos) {
		return block.hasCollision() ? class_259.method_1077() : class_259.method_1073();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2680 state && state.block == block && state.values.equals(values);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(block) * 31 + values.hashCode();
	}

	@Override
	public String toString() {
		return block + (values.isEmpty() ? "" : values.toString());
	}
}
