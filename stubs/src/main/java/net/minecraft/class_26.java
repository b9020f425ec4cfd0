// Stand-in for Minecraft (intermediary names): DimensionDataStorage / PersistentStateManager
// (class_26). Keeps saved data by name; reads it from, and saves it to, <dir>/<name>.snbt when a
// directory is given.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
	private final Map<String, class_18> cache = new LinkedHashMap<>();
	private final Path dataFolder;
	private final class_7225.class_7874 registries;

	public class_26(Path dataFolder, class_7225.class_7874 registries) {
		this.dataFolder = dataFolder;
		this.registries = registries;
	}

	/** computeIfAbsent: the cached data, else the saved file read back, else a fresh instance */
	@SuppressWarnings("unchecked")
	public <T extends class_18> T method_17924(class_18.class_8645<T> factory, String name) {
		class_18 existing = cache.get(name);
		if (existing != null) {
			return (T) existing;
		}
		T data = null;
		Path file = file(name);
		if (file != null && Files.isRegularFile(file)) {
			try {
				class_2487 root = class_2522.method_10718(Files.readString(file, StandardCharsets.UTF_8));
				data = factory.deserializer().apply(root.method_10562("data"), registries);
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}
		if (data == null) {
			data = factory.constructor().get();
		}
		cache.put(name, data);
		return data;
	}

	/** save: writes every dirty entry */
	public void method_125() {
		cache.forEach((name, data) -> {
			Path file = file(name);
			if (!data.method_79() || file == null) {
				return;
			}
			class_2487 root = new class_2487();
			root.method_10566("data", data.method_75(new class_2487(), registries));
			try {
				Files.createDirectories(file.getParent());
				Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
			data.method_78(false);
		});
	}

	private Path file(String name) {
		return dataFolder == null ? null : dataFolder.resolve(name + ".snbt");
	}
}
