/*
 * Stores entity clone templates as JSON files under a config directory, with one subdirectory per
 * kind and one file per cleaned name. An id of the form kind/name maps to that file. Public
 * methods resolve the root and delegate to package-private overloads that take the root as a
 * parameter. Every name goes through cleanName, and every path is checked to stay inside the root
 * before it is used. Saves write a temp file and then rename it, and loads are size-capped and
 * checked against the location they came from. Delete moves the file into a recovery folder
 * instead of removing it.
 */
package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_2487;

public final class EntityCloneStorage {
	/**
	 * Upper bound on the encoded JSON length in chars. It is checked before writing and again
	 * after reading.
	 */
	public static final int MAX_JSON_CHARS = 2_000_000;
	/**
	 * Cap on how many summaries a listing returns.
	 */
	public static final int MAX_TEMPLATES = 512;
	public static final String DEFAULT_NAME = "entity_clone";
	private static final String CLONE_DIRECTORY = "entity_clones";

	private EntityCloneStorage() {}

	public static EntityCloneSummary save(String requestedName, EntityCloneKind kind, String entityType,
			List<String> requiredMods, class_2487 sanitizedNbt) throws IOException {
		// The name is cleaned before it goes into the metadata so that it equals the file name
		// stem; load and collect reject files where the two differ.
		String name = cleanName(requestedName);
		// Every new template records schema version 1 and a fixed version string.
		EntityCloneTemplate template = new EntityCloneTemplate(
				1,
				name,
				kind,
				entityType,
				"1.21.1",
				requiredMods,
				sanitizedNbt);
		save(rootDirectory(), template);
		return template.summary();
	}

	public static EntityCloneTemplate load(String templateId) throws IOException {
		TemplatePath parsed = parseTemplateId(templateId);
		return load(rootDirectory(), parsed);
	}

	public static List<EntityCloneSummary> list() {
		return list(rootDirectory());
	}

	public static void delete(String templateId) throws IOException {
		delete(rootDirectory(), templateId);
	}

	static Path delete(Path root, String templateId) throws IOException {
		TemplatePath parsed = parseTemplateId(templateId);
		Path source = templatePath(root, parsed.kind(), parsed.name());
		Path realRoot = root.toRealPath();
		// The source must be a plain file, not a symlink, and its real parent must be exactly the
		// real kind directory. A file reached through a symlinked kind directory is refused.
		if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || !source.toRealPath().getParent().equals(realRoot.resolve(parsed.kind().id()))) {
			throw new IOException("Entity clone is missing or outside its library");
		}
		Path deleted = root.toAbsolutePath().normalize().resolve(".deleted");
		Files.createDirectories(deleted);
		// Comparing real paths rejects a .deleted entry that resolves to somewhere other than
		// root/.deleted, for example a symlink.
		if (!deleted.toRealPath().equals(realRoot.resolve(".deleted"))) {
			throw new IOException("Entity clone recovery directory is outside its library");
		}
		// Each delete gets a fresh random folder, so deleting the same name twice never overwrites
		// an earlier recovered copy.
		Path recovery = Files.createDirectory(deleted.resolve(parsed.kind().id() + "-" + UUID.randomUUID()));
		Path destination = recovery.resolve(source.getFileName());
		try {
			// An atomic rename is tried first; where the filesystem can't do one, a plain move is
			// used.
			Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException ignored) {
			Files.move(source, destination);
		}
		return destination;
	}

	public static String displayRoot() {
		return LorvifenWarfareConfigPaths.displayPath(rootDirectory());
	}

	static void save(Path root, EntityCloneTemplate template) throws IOException {
		if (root == null || template == null) {
			throw new IOException("Entity clone destination is unavailable");
		}
		String json;
		try {
			json = EntityCloneCodec.toJson(template);
		} catch (RuntimeException exception) {
			throw new IOException("Invalid entity clone", exception);
		}
		if (json.length() > MAX_JSON_CHARS) {
			throw new IOException("Entity clone JSON is too large");
		}
		// templatePath cleans the name again, so the file is always named
		// cleanName(template.name()) + ".json".
		Path directory = kindDirectory(root, template.kind());
		Files.createDirectories(directory);
		Path destination = templatePath(root, template.kind(), template.name());
		// The temp file is created in the target directory, so the final move stays on one
		// filesystem and can be atomic. Readers never see a half-written template.
		Path temporary = Files.createTempFile(directory, ".entity-clone-", ".tmp");
		try {
			Files.writeString(temporary, json, StandardCharsets.UTF_8);
			try {
				Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temp path no longer exists and this does nothing; after
			// a failed write or move it removes the leftover file.
			Files.deleteIfExists(temporary);
		}
	}

	static EntityCloneTemplate load(Path root, TemplatePath parsed) throws IOException {
		Path path = templatePath(root, parsed.kind(), parsed.name());
		if (!Files.isRegularFile(path)) {
			throw new IOException("Entity clone does not exist");
		}
		String json = readBounded(path);
		EntityCloneTemplate template;
		try {
			template = EntityCloneCodec.fromJson(json);
		} catch (RuntimeException exception) {
			throw new IOException("Entity clone JSON is invalid", exception);
		}
		// Rejects a file whose stored kind or name disagrees with its location, for example
		// npc/a.json whose metadata names b.
		if (template.kind() != parsed.kind() || !template.name().equals(parsed.name())) {
			throw new IOException("Entity clone path does not match its metadata");
		}
		return template;
	}

	static List<EntityCloneSummary> list(Path root) {
		ArrayList<EntityCloneSummary> result = new ArrayList<>();
		for (EntityCloneKind kind : EntityCloneKind.values()) {
			collect(root, kind, result);
		}
		// Sorts by kind id first, then by name ignoring case.
		result.sort(Comparator.comparing((EntityCloneSummary entry) -> entry.kind().id())
				.thenComparing(EntityCloneSummary::name, String.CASE_INSENSITIVE_ORDER));
		if (result.size() > MAX_TEMPLATES) {
			return List.copyOf(result.subList(0, MAX_TEMPLATES));
		}
		return List.copyOf(result);
	}

	private static void collect(Path root, EntityCloneKind expectedKind, List<EntityCloneSummary> destination) {
		Path directory = kindDirectory(root, expectedKind);
		// Once earlier kinds have filled the shared cap, later kinds are not read at all.
		if (!Files.isDirectory(directory) || destination.size() >= MAX_TEMPLATES) {
			return;
		}
		try (Stream<Path> stream = Files.list(directory)) {
			// Paths are sorted before reading, so when the cap cuts a directory short, the same
			// files are kept on every listing.
			for (Path path : stream
					.filter(Files::isRegularFile)
					.filter(candidate -> candidate.getFileName() != null)
					.filter(candidate -> candidate.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
					.sorted()
					.toArray(Path[]::new)) {
				if (destination.size() >= MAX_TEMPLATES) {
					break;
				}
				try {
					EntityCloneSummary summary = EntityCloneCodec.summaryFromJson(readBounded(path));
					String fileName = path.getFileName().toString();
					// Subtracting 5 strips the ".json" suffix the filter guaranteed. A summary is
					// kept only if its kind and name match this directory and the cleaned file
					// name.
					String expectedName = cleanName(fileName.substring(0, fileName.length() - 5));
					if (summary.kind() == expectedKind && summary.name().equals(expectedName)) {
						destination.add(summary);
					}
				} catch (IOException | RuntimeException exception) {
					TaczNpcFireMod.warn("entity clone metadata skipped: " + path.getFileName() + ": " + exception.getMessage());
				}
			}
		} catch (IOException exception) {
			TaczNpcFireMod.warn("entity clone list failed for " + expectedKind.id() + ": " + exception.getMessage());
		}
	}

	static TemplatePath parseTemplateId(String templateId) {
		String raw = templateId == null ? "" : templateId.trim();
		int separator = raw.indexOf('/');
		// Requires exactly one slash, and not at the start. "npc/a" passes, while "/a", "npc", and
		// "npc/a/b" throw.
		if (separator <= 0 || separator != raw.lastIndexOf('/')) {
			throw new IllegalArgumentException("Invalid entity clone id");
		}
		EntityCloneKind kind = EntityCloneKind.parse(raw.substring(0, separator));
		String rawName = raw.substring(separator + 1);
		String name = cleanName(rawName);
		// The name must already be in cleaned form. "npc/guard" passes; "npc/Guard Post" fails
		// because it cleans to Guard_Post. A blank name fails instead of becoming entity_clone.
		if (rawName.isBlank() || !rawName.equals(name)) {
			throw new IllegalArgumentException("Invalid entity clone name");
		}
		return new TemplatePath(kind, name);
	}

	/**
	 * Produces a file-safe stem. The steps are: trim, drop a .json suffix in any case, replace
	 * characters outside A-Z a-z 0-9 _ . - with _, collapse runs of dots, strip leading and
	 * trailing dots, cut to 64 chars, then strip any trailing dots and .json suffixes left over.
	 * Example: " My Clone!.JSON" becomes "My_Clone_", and
	 * "..a..b.." becomes "a.b". An empty result becomes DEFAULT_NAME.
	 */
	public static String cleanName(String raw) {
		String value = raw == null ? "" : raw.trim();
		if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
			value = value.substring(0, value.length() - 5);
		}
		value = value.replaceAll("[^A-Za-z0-9_.-]", "_");
		while (value.contains("..")) {
			value = value.replace("..", ".");
		}
		value = value.replaceAll("^\\.+", "").replaceAll("\\.+$", "");
		if (value.length() > 64) {
			value = value.substring(0, 64).replaceAll("\\.+$", "");
		}
		while (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
			value = value.substring(0, value.length() - 5).replaceAll("\\.+$", "");
		}
		return value.isBlank() ? DEFAULT_NAME : value;
	}

	private static String readBounded(Path path) throws IOException {
		// Rejects files over MAX_JSON_CHARS * 4 = 8,000,000 bytes before reading them. The decoded
		// length is checked again, because a file under that byte cap, such as 3,000,000 ASCII
		// bytes, can still exceed 2,000,000 chars.
		long bytes = Files.size(path);
		if (bytes > (long) MAX_JSON_CHARS * 4L) {
			throw new IOException("Entity clone JSON is too large");
		}
		String json = Files.readString(path, StandardCharsets.UTF_8);
		if (json.length() > MAX_JSON_CHARS) {
			throw new IOException("Entity clone JSON is too large");
		}
		return json;
	}

	/**
	 * Normalizes the resolved file path and throws unless it still lies under the kind directory.
	 */
	private static Path templatePath(Path root, EntityCloneKind kind, String name) {
		Path directory = kindDirectory(root, kind);
		Path candidate = directory.resolve(cleanName(name) + ".json").toAbsolutePath().normalize();
		if (!candidate.startsWith(directory)) {
			throw new IllegalArgumentException("Entity clone path escaped its root");
		}
		return candidate;
	}

	private static Path kindDirectory(Path root, EntityCloneKind kind) {
		Path normalizedRoot = root.toAbsolutePath().normalize();
		// The kind id is resolved under the normalized root, and the prefix check throws if
		// normalization leaves the root.
		Path directory = normalizedRoot.resolve(kind.id()).toAbsolutePath().normalize();
		if (!directory.startsWith(normalizedRoot)) {
			throw new IllegalArgumentException("Entity clone directory escaped its root");
		}
		return directory;
	}

	private static Path rootDirectory() {
		// The root is made absolute and normalized, so the startsWith checks in kindDirectory and
		// templatePath compare paths in the same form.
		return LorvifenWarfareConfigPaths.directory(CLONE_DIRECTORY).toAbsolutePath().normalize();
	}

	/**
	 * Kind and already-cleaned name parsed from a template id.
	 */
	record TemplatePath(EntityCloneKind kind, String name) {}
}
