// Stand-in for Minecraft (intermediary names): CompoundTag (class_2487), named NBT values.
// Getters return the type's default (0, "", an empty compound) for a missing or mistyped key.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class class_2487 implements class_2520 {
	/**
	 * A LinkedHashMap keeps insertion order here, whereas the game's CompoundTag keeps its tags in
	 * a HashMap, so iteration order can differ.
	 */
	private final Map<String, class_2520> tags = new LinkedHashMap<>();

	public class_2487() {
	}

	@Override
	public byte method_10711() {
		return 10;
	}

	/** copy: a deep copy */
	public class_2487 method_10553() {
		class_2487 copy = new class_2487();
		tags.forEach((key, tag) -> copy.tags.put(key, tag.method_10707()));
		return copy;
	}

	@Override
	public class_2520 method_10707() {
		return method_10553();
	}

	/** isEmpty */
	public boolean method_33133() {
		return tags.isEmpty();
	}

	/** getAllKeys */
	public Set<String> method_10541() {
		// An unmodifiable view in this stub; the game returns the map's live key set, through
		// which keys can be removed.
		return Collections.unmodifiableSet(tags.keySet());
	}

	/** put: returns the tag it replaced, or null */
	public class_2520 method_10566(String key, class_2520 tag) {
		if (tag == null) {
			throw new NullPointerException("Invalid null NBT value with key " + key);
		}
		return tags.put(key, tag);
	}

	/** get */
	public class_2520 method_10580(String key) {
		return tags.get(key);
	}

	/** getTagType: 0 when absent */
	public byte method_10540(String key) {
		class_2520 tag = tags.get(key);
		return tag == null ? 0 : tag.method_10711();
	}

	/** contains */
	public boolean method_10545(String key) {
		return tags.containsKey(key);
	}

	/** contains(key, type); type 99 matches any number */
	public boolean method_10573(String key, int type) {
		int actual = method_10540(key);
		return actual == type || (type == 99 && actual >= 1 && actual <= 6);
	}

	/** remove */
	public void method_10551(String key) {
		tags.remove(key);
	}

	/** merge: copies every key of the other compound in, merging nested compounds */
	public class_2487 method_10543(class_2487 other) {
		other.tags.forEach((key, tag) -> {
			if (tag instanceof class_2487 nested && tags.get(key) instanceof class_2487 mine) {
				mine.method_10543(nested);
			} else {
				tags.put(key, tag.method_10707());
			}
		});
		return this;
	}

	public void method_10567(String key, byte value) {
		tags.put(key, new class_2514((byte) 1, value));
	}

	public void method_10575(String key, short value) {
		tags.put(key, new class_2514((byte) 2, value));
	}

	public void method_10569(String key, int value) {
		tags.put(key, new class_2514((byte) 3, value));
	}

	public void method_10544(String key, long value) {
		tags.put(key, new class_2514((byte) 4, value));
	}

	public void method_10548(String key, float value) {
		tags.put(key, new class_2514((byte) 5, value));
	}

	public void method_10549(String key, double value) {
		tags.put(key, new class_2514((byte) 6, value));
	}

	/** putBoolean: stored as a byte */
	public void method_10556(String key, boolean value) {
		method_10567(key, (byte) (value ? 1 : 0));
	}

	public void method_10582(String key, String value) {
		tags.put(key, class_2519.method_23256(value));
	}

	public void method_10539(String key, int[] value) {
		tags.put(key, new class_2495(value));
	}

	/** putUUID: four ints */
	public void method_25927(String key, UUID value) {
		long most = value.getMostSignificantBits();
		long least = value.getLeastSignificantBits();
		method_10539(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
	}

	private Number number(String key) {
		return tags.get(key) instanceof class_2514 tag ? tag.value() : 0;
	}

	public byte method_10571(String key) {
		return number(key).byteValue();
	}

	public short method_10568(String key) {
		return number(key).shortValue();
	}

	public int method_10550(String key) {
		return number(key).intValue();
	}

	public long method_10537(String key) {
		return number(key).longValue();
	}

	public float method_10583(String key) {
		return number(key).floatValue();
	}

	public double method_10574(String key) {
		return number(key).doubleValue();
	}

	public boolean method_10577(String key) {
		return method_10571(key) != 0;
	}

	public String method_10558(String key) {
		return tags.get(key) instanceof class_2519 tag ? tag.method_10714() : "";
	}

	public int[] method_10561(String key) {
		return tags.get(key) instanceof class_2495 tag ? tag.method_10588() : new int[0];
	}

	/** getCompound: the stored compound itself (not a copy), or a new empty one */
	public class_2487 method_10562(String key) {
		return tags.get(key) instanceof class_2487 tag ? tag : new class_2487();
	}

	/** getList: the stored list when its elements have the given type (or it is empty) */
	public class_2499 method_10554(String key, int elementType) {
		if (tags.get(key) instanceof class_2499 list && (list.size() == 0 || list.method_10601() == elementType)) {
			return list;
		}
		return new class_2499();
	}

	/** hasUUID */
	public boolean method_25928(String key) {
		return tags.get(key) instanceof class_2495 tag && tag.method_10588().length == 4;
	}

	/** getUUID */
	public UUID method_25926(String key) {
		int[] parts = method_10561(key);
		if (parts.length != 4) {
			throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + parts.length + ".");
		}
		return new UUID((long) parts[0] << 32 | parts[1] & 0xFFFFFFFFL, (long) parts[2] << 32 | parts[3] & 0xFFFFFFFFL);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2487 tag && tag.tags.equals(tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	/** SNBT, read back by class_2522.method_10718. */
	@Override
	public String toString() {
		// Writes keys in insertion order; the game's string form sorts the keys first, so the two
		// can print the same compound differently.
		StringBuilder out = new StringBuilder("{");
		for (Map.Entry<String, class_2520> entry : tags.entrySet()) {
			if (out.length() > 1) {
				out.append(',');
			}
			String key = entry.getKey();
			out.append(key.matches("[A-Za-z0-9._+-]+") ? key : class_2520.quote(key)).append(':').append(entry.getValue());
		}
		return out.append('}').toString();
	}
}
