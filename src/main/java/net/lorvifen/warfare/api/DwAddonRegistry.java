/*
 * Keeps a process-wide record of addon descriptors keyed by mod id. Descriptors validate
 * themselves on construction, and register admits only descriptors built against API_VERSION, once
 * per id. All access is synchronized on the class, and addons returns a snapshot in registration
 * order.
 */
package net.lorvifen.warfare.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Runtime DW-module addon contract registry. */
public final class DwAddonRegistry {
	public static final int API_VERSION = 1;
	public static final String CORE_VERSION = "0.3.4";

	private static final Map<String, Descriptor> ADDONS = new LinkedHashMap<>();

	private DwAddonRegistry() {
	}

	public record Descriptor(String modId, String version, int apiVersion, Set<String> capabilities) {
		public Descriptor {
			// Ids must start with a lowercase letter and be 2 to 64 characters of lowercase
			// letters, digits or underscores.
			if (modId == null || !modId.matches("[a-z][a-z0-9_]{1,63}")) {
				throw new IllegalArgumentException("Invalid addon mod id: " + modId);
			}
			if (version == null || version.isBlank()) {
				throw new IllegalArgumentException("Addon version is required");
			}
			// Null capabilities become an empty set; others are copied into an immutable set, and
			// Set.copyOf rejects null elements.
			capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
		}
	}

	public static synchronized void register(Descriptor descriptor) {
		if (descriptor.apiVersion() != API_VERSION) {
			throw new IllegalArgumentException("DW API mismatch for " + descriptor.modId());
		}
		// putIfAbsent keeps the first descriptor, so a second registration for the same id throws
		// without replacing it.
		if (ADDONS.putIfAbsent(descriptor.modId(), descriptor) != null) {
			throw new IllegalStateException("DW addon already registered: " + descriptor.modId());
		}
	}

	public static synchronized boolean registered(String modId) {
		return ADDONS.containsKey(modId);
	}

	public static synchronized List<Descriptor> addons() {
		return List.copyOf(ADDONS.values());
	}
}
