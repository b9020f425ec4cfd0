// Stand-in for Minecraft (intermediary names): SynchedEntityData (class_2945), an entity's keyed
// values. Setting a key defines it; reading an undefined key throws, as in the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
	private final Map<class_2940<?>, Object> values = new HashMap<>();

	/** get */
	@SuppressWarnings("unchecked")
	public <T> T method_12789(class_2940<T> key) {
		if (!values.containsKey(key)) {
			throw new IllegalArgumentException("Unknown data accessor " + key);
		}
		return (T) values.get(key);
	}

	/** set */
	public <T> void method_12778(class_2940<T> key, T value) {
		values.put(key, value);
	}
}
