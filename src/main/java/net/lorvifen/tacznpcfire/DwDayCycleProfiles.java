/*
 * Lists, loads and saves named day cycle profiles as .json files under the addon storage
 * directory. Each name goes through file(), which rejects unsafe names, resolved paths outside the
 * root and symbolic links. Each document passes through DwDayCyclePlan.parse before it is returned
 * or written, so callers only see or store its re-serialized form.
 */
package net.lorvifen.tacznpcfire;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.lorvifen.tacznpcfire.schedule.DwDayCyclePlan;
import net.lorvifen.warfare.api.storage.DwAddonStorage;

/// Day cycle profile store. Names are opaque path segments; separator, traversal,
/// and trailing dot or space forms are rejected before filesystem access.
public final class DwDayCycleProfiles {
    private DwDayCycleProfiles() {}

    private static Path root() {
        return DwAddonStorage.directory("lorvifen_warfare", "day_cycle/profiles").toAbsolutePath().normalize();
    }

    private static Path file(String name) {
        // Rejects null, blank and over-64-character names, any "..", the characters \ / : * ? " <
        // > |, and a trailing dot or space. For example "night.shift" passes and becomes
        // night.shift.json, while "a/b" fails.
        if (name == null || name.isBlank() || name.length() > 64 || name.contains("..")
                || name.matches(".*[\\\\/:*?\"<>|].*") || name.endsWith(".") || name.endsWith(" "))
            throw new IllegalArgumentException("schedule_profile_name");
        Path p = root().resolve(name + ".json").normalize();
        // Second check after resolution: the normalized path must still start with the root, and a
        // symbolic link at the target is refused even when its name is valid.
        if (!p.startsWith(root()) || Files.isSymbolicLink(p))
            throw new IllegalArgumentException("schedule_profile_path");
        return p;
    }

    public static String list() {
        var out = new JsonArray();
        Path root = root();
        // A missing root, or a root that is a symbolic link, yields an empty JSON array instead of
        // an error.
        if (!Files.isDirectory(root) || Files.isSymbolicLink(root)) return out.toString();
        try (Stream<Path> stream = Files.list(root)) {
            // Lists only regular files, checked without following links, that end in .json. They
            // are sorted by path, capped at 512, and returned with the suffix stripped.
            stream.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
                            && p.getFileName().toString().endsWith(".json")).sorted().limit(512)
                    .forEach(p -> out.add(p.getFileName().toString().replaceFirst("\\.json$", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }

    public static String load(String name) {
        try {
            Path p = file(name);
            // The size is checked before reading, so files over 32768 bytes are never read into
            // memory.
            if (Files.size(p) > 32768L) throw new IllegalArgumentException("schedule_size");
            return DwDayCyclePlan.parse(Files.readString(p, StandardCharsets.UTF_8)).json();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void save(String name, String document) {
        // Parsing happens before the name is validated or the file is touched, so an invalid
        // document leaves any existing profile unchanged.
        String checked = DwDayCyclePlan.parse(document).json();
        try {
            DwAddonStorage.writeUtf8Atomically(file(name), checked);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
