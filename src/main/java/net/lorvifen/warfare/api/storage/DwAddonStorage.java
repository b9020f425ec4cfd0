package net.lorvifen.warfare.api.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;

/** Files of DW add-ons, kept under the same config root as the core's own files. */
public final class DwAddonStorage {
	private DwAddonStorage() {
	}

	/**
	 * The directory for the add-on's relative path, under config/&lt;modId&gt;. It is not created.
	 * A relative path that leaves the add-on's directory, or an invalid mod id, throws.
	 */
	public static Path directory(String modId, String relativeDirectory) {
		if (modId == null || !modId.matches("[a-z][a-z0-9_]{1,63}")) {
			throw new IllegalArgumentException("Invalid addon mod id: " + modId);
		}
		Path root = LorvifenWarfareConfigPaths.configRoot().resolve(modId).normalize();
		String raw = relativeDirectory == null ? "" : relativeDirectory.trim();
		Path relative = Path.of(raw).normalize();
		Path result = root.resolve(relative).normalize();
		if (relative.isAbsolute() || !result.startsWith(root)) {
			throw new IllegalArgumentException("Addon path escaped its root: " + relativeDirectory);
		}
		return result;
	}

	/**
	 * Writes the text through a temporary file beside the target, then moves it into place, so a
	 * reader never sees a half-written file. Missing parent directories are created.
	 */
	public static void writeUtf8Atomically(Path file, String text) throws IOException {
		Path parent = file.toAbsolutePath().getParent();
		Files.createDirectories(parent);
		Path temporary = Files.createTempFile(parent, file.getFileName().toString(), ".tmp");
		try {
			Files.writeString(temporary, text, StandardCharsets.UTF_8);
			try {
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException unsupported) {
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			Files.deleteIfExists(temporary);
		}
	}
}
