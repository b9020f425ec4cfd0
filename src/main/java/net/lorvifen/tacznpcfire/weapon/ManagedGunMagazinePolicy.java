/*
 * Validates and parses config entries of the form namespace:path=capacity into an immutable map,
 * and picks the effective magazine capacity from an override, a native value or a fallback.
 */
package net.lorvifen.tacznpcfire.weapon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ManagedGunMagazinePolicy {
	public static final int MAX_CAPACITY = 1_000_000;

	private ManagedGunMagazinePolicy() {
	}

	public static boolean validEntry(Object value) {
		if (!(value instanceof String text)) {
			return false;
		}
		int separator = text.indexOf('=');
		// Rejects an entry with no '=', a leading '=', or more than one '='. For example
		// "mod:gun=30" passes and "mod:gun=3=0" fails.
		if (separator <= 0 || separator != text.lastIndexOf('=')) {
			return false;
		}
		String id = text.substring(0, separator).trim();
		if (!id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
			return false;
		}
		try {
			int capacity = Integer.parseInt(text.substring(separator + 1).trim());
			// Accepts 1 through MAX_CAPACITY. Zero, negatives and numbers outside int range
			// (NumberFormatException) all fail.
			return capacity > 0 && capacity <= MAX_CAPACITY;
		} catch (NumberFormatException ignored) {
			return false;
		}
	}

	public static Map<String, Integer> parseOverrides(List<? extends String> entries) {
		Map<String, Integer> result = new LinkedHashMap<>();
		for (String entry : entries) {
			if (!validEntry(entry)) {
				continue;
			}
			int separator = entry.indexOf('=');
			result.put(
				entry.substring(0, separator).trim(),
				Integer.parseInt(entry.substring(separator + 1).trim())
			);
		}
		// Invalid entries are skipped silently, and a duplicate id keeps its last capacity.
		return Map.copyOf(result);
	}

	public static int capacity(int override, int nativeCapacity, int loaded, int fallback) {
		if (override > 0) {
			return Math.min(MAX_CAPACITY, override);
		}
		if (nativeCapacity > 0) {
			return nativeCapacity;
		}
		// With no positive override or native capacity, this uses the larger of loaded and
		// fallback, but at least 1: loaded 0 and fallback 0 give 1.
		return Math.max(1, Math.max(loaded, fallback));
	}
}
