// Stand-in for Minecraft (intermediary names): ResourceLocation / Identifier (class_2960).
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		// Unlike the game, which accepts an empty path such as in "minecraft:", this stub rejects
		// an empty namespace or path with IllegalArgumentException.
		if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
		}
		this.namespace = namespace;
		this.path = path;
	}

	/** fromNamespaceAndPath */
	public static class_2960 method_60655(String namespace, String path) {
		return new class_2960(namespace, path);
	}

	/** parse: "path" means "minecraft:path". */
	public static class_2960 method_60654(String text) {
		int colon = text.indexOf(':');
		return colon < 0 ? new class_2960("minecraft", text) : new class_2960(colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
	}

	/** tryParse: null when the text is no valid location. */
	public static class_2960 method_12829(String text) {
		try {
			return text == null ? null : method_60654(text);
		} catch (IllegalArgumentException invalid) {
			return null;
		}
	}

	public String method_12836() {
		return namespace;
	}

	public String method_12832() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public int compareTo(class_2960 other) {
		int byPath = path.compareTo(other.path);
		return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
	}
}
