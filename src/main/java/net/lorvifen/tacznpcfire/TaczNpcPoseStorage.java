/*
 * Stores pose definitions as JSON files in a config subdirectory, one file per cleaned profile
 * name. Loads go through a cache keyed by that name, and an entry is reused only while the file's
 * path, modification time and size stay the same. Saves sanitize a copy, write it to a temporary
 * file, move that over the target, drop both the file cache and the runtime cache entry, and then
 * reload from disk. Every public entry point cleans the profile name before building a path, and
 * each built path is checked to stay inside the pose directory. The runtime cache is built with a
 * nanosecond clock and loadOrNull as its loader.
 */
package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class TaczNpcPoseStorage {
    public static final String DEFAULT_PROFILE = "custom_pose";

    private static final String POSE_DIR = "poses";
    /**
     * Keyed by cleaned profile name; each entry holds its own copy of the definition, so edits by
     * callers never reach it.
     */
    private static final Map<String, CachedPose> CACHE = new ConcurrentHashMap<>();
    private static final RuntimePoseCache RUNTIME_CACHE = new RuntimePoseCache(
            1_000_000_000L,
            256,
            System::nanoTime,
            TaczNpcPoseStorage::loadOrNull);

    private TaczNpcPoseStorage() {
    }

    public static List<String> listProfiles() {
        List<String> profiles = new ArrayList<>();
        collectProfiles(poseDirectory(), profiles);
        profiles.sort(Comparator.naturalOrder());
        return profiles;
    }

    private static void collectProfiles(Path directory, List<String> profiles) {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            stream.filter(Files::isRegularFile)
                  .filter(path -> path.getFileName() != null)
                  .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                  .forEach(path -> {
                      String name = path.getFileName().toString();
                      // A file whose name changes when cleaned, such as "my pose.json" becoming
                      // "my_pose", is listed only if the cleaned path also exists, so every listed
                      // name resolves to a real file; the contains check drops duplicates.
                      String profileName = cleanProfileName(name.substring(0, name.length() - ".json".length()));
                      if (!profiles.contains(profileName) && Files.isRegularFile(profilePath(profileName))) {
                          profiles.add(profileName);
                      }
                  });
        } catch (IOException exception) {
            // A listing failure is logged and whatever names were gathered before it are still
            // returned.
            TaczNpcFireMod.warn("pose JSON profile list failed: " + exception.getMessage());
        }
    }

    public static TaczNpcPoseDefinition loadDefinition(String profileName) throws IOException {
        String cleanName = cleanProfileName(profileName);
        Path path = profilePath(cleanName);
        return loadDefinition(cleanName, path);
    }

    static TaczNpcPoseDefinition loadDefinition(String cleanName, Path path) throws IOException {
        BasicFileAttributes attributes = regularFileAttributes(path);
        // Missing or non-regular file: the stale cache entry is dropped so a later recreated file
        // is read fresh.
        if (attributes == null) {
            CACHE.remove(cleanName);
            throw new NoSuchFileException(path.toString());
        }
        FileTime modified = attributes.lastModifiedTime();
        long size = attributes.size();
        CachedPose cached = CACHE.get(cleanName);
        // Reuse the cached copy while the file on disk is unchanged.
        if (cached != null
                && cached.path.equals(path)
                && cached.modified.equals(modified)
                && cached.size == size) {
            // Callers get a copy, so changing the result cannot alter the cached entry.
            return cached.definition.copy();
        }
        String json = Files.readString(path, StandardCharsets.UTF_8);
        TaczNpcPoseDefinition definition = TaczNpcPoseDefinition.fromJson(json);
        // The id always follows the cleaned file name, not whatever the JSON contained, and the
        // definition is sanitized before it is cached.
        definition.id = cleanName;
        definition.sanitize();
        CACHE.put(cleanName, new CachedPose(path, modified, size, definition.copy()));
        return definition;
    }

    private static BasicFileAttributes regularFileAttributes(Path path) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            return attributes.isRegularFile() ? attributes : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    static RuntimePoseCache.Snapshot runtimeSnapshot(String profileName) {
        return RUNTIME_CACHE.get(cleanProfileName(profileName));
    }

    /**
     * Swallows I/O errors and runtime errors such as parse failures or an escaping path, returning
     * null, which is the contract the runtime cache loader relies on.
     */
    public static TaczNpcPoseDefinition loadOrNull(String profileName) {
        try {
            return loadDefinition(profileName);
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    public static TaczNpcPoseDefinition saveDefinition(String profileName, TaczNpcPoseDefinition definition)
            throws IOException {
        String cleanName = cleanProfileName(profileName);
        // A null definition saves an empty template; otherwise a copy is used so the caller's
        // object is not changed by the id and sanitize steps.
        TaczNpcPoseDefinition clean = definition == null ? TaczNpcPoseDefinition.emptyTemplate() : definition.copy();
        clean.id = cleanName;
        clean.sanitize();
        Path directory = poseDirectory();
        Files.createDirectories(directory);
        Path target = profilePath(cleanName);
        // Write to a temporary file first, then move it over the target.
        Path temp = directory.resolve(cleanName + ".json.tmp").normalize();
        // The temporary path gets the same containment check as the target.
        ensureInside(directory, temp);
        Files.writeString(temp, clean.toJson(), StandardCharsets.UTF_8);
        try {
            Files.move(
                    temp,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Filesystems without atomic moves fall back to a plain replacing move.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // Both caches are invalidated, then the file is reloaded so the returned value is exactly
        // what a later load would return.
        CACHE.remove(cleanName);
        RUNTIME_CACHE.invalidate(cleanName);
        return loadDefinition(cleanName);
    }

    public static String displayRoot() {
        return LorvifenWarfareConfigPaths.displayPath(poseDirectory());
    }

    public static String displayProfilePath(String profileName) {
        return LorvifenWarfareConfigPaths.displayPath(profilePath(cleanProfileName(profileName)));
    }

    /**
     * Trace: " ../My Pose.JSON" trims and loses ".JSON" to "../My Pose", invalid characters become
     * "_" giving ".._My_Pose", runs of dots collapse to "._My_Pose", and edge dots are stripped to
     * "_My_Pose". Null or blank input yields DEFAULT_PROFILE; results are capped at 96 characters.
     */
    public static String cleanProfileName(String profileName) {
        String raw = profileName == null ? "" : profileName.trim();
        if (raw.toLowerCase(Locale.ROOT).endsWith(".json")) {
            raw = raw.substring(0, raw.length() - ".json".length());
        }
        raw = raw.replaceAll("[^A-Za-z0-9_.-]", "_");
        while (raw.contains("..")) {
            raw = raw.replace("..", ".");
        }
        raw = raw.replaceAll("^\\.+", "").replaceAll("\\.+$", "");
        if (raw.isBlank()) {
            raw = DEFAULT_PROFILE;
        }
        if (raw.length() > 96) {
            raw = raw.substring(0, 96);
        }
        return raw;
    }

    private static Path profilePath(String profileName) {
        Path directory = poseDirectory();
        // The name is cleaned again here, so callers may pass raw names.
        Path path = directory.resolve(cleanProfileName(profileName) + ".json").normalize();
        ensureInside(directory, path);
        return path;
    }

    private static Path poseDirectory() {
        return LorvifenWarfareConfigPaths.directory(POSE_DIR);
    }

    private static void ensureInside(Path directory, Path path) {
        Path normalizedDirectory = directory.toAbsolutePath().normalize();
        Path normalizedPath = path.toAbsolutePath().normalize();
        // Both sides are made absolute and normalized first, so relative forms cannot slip past;
        // the IllegalArgumentException is a RuntimeException.
        if (!normalizedPath.startsWith(normalizedDirectory)) {
            throw new IllegalArgumentException("Pose path escaped its config directory");
        }
    }

    /**
     * A cached entry stays valid only while all three file facts match the current attributes.
     */
    private record CachedPose(
            Path path,
            FileTime modified,
            long size,
            TaczNpcPoseDefinition definition) {
    }
}
