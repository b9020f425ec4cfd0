/*
 * Resolves directories under one lorvifen_warfare folder inside the game config directory and
 * formats paths for display. configRoot asks FMLPaths.CONFIGDIR through reflection and falls back
 * to ./config. directory and prepareDirectory both go through resolveUnder, which normalizes the
 * relative part, rejects absolute or upward paths and checks that the result stays under the root.
 * The config root is looked up again on every call; nothing is cached.
 */
package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.nio.file.Path;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;

public final class LorvifenWarfareConfigPaths {
    public static final String ROOT_DIRECTORY = "lorvifen_warfare";
    public static final String DISPLAY_ROOT = "config/" + ROOT_DIRECTORY;

    private LorvifenWarfareConfigPaths() {
    }

    public static Path directory(String relativeDirectory) {
        // Paths are always scoped to the single unified root.
        return resolveNew(configRoot(), relativeDirectory);
    }

    /// Converts a path to a config-relative display form.
    public static String displayPath(Path path) {
        try {
            Path config = configRoot();
            Path normalized = path.toAbsolutePath().normalize();
            // Backslashes become '/', so the output reads the same on every OS. For example,
            // <config>\dochi_warfare\x gives "config/lorvifen_warfare/x".
            return "config/" + config.relativize(normalized)
                    .toString().replace('\\', '/');
        } catch (RuntimeException ignored) {
            // Reached when path is null, which gives DISPLAY_ROOT, or when relativize fails, for
            // example for a path on another filesystem root, which gives the raw path text.
            return path == null ? DISPLAY_ROOT : path.toString();
        }
    }

    /**
     * Takes the config directory as an argument instead of calling configRoot, so callers can
     * resolve against any base directory.
     */
    static Path prepareDirectory(Path configDirectory,
                                 String relativeDirectory) throws IOException {
        // Resolution is confined to the single Lorvifen root.
        return resolveNew(configDirectory, relativeDirectory);
    }

    private static Path resolveNew(Path configDirectory, String relativePath) {
        return resolveUnder(configDirectory, ROOT_DIRECTORY, relativePath);
    }

    private static Path resolveUnder(Path configDirectory, String rootName,
                                     String relativePath) {
        Path config = configDirectory.toAbsolutePath().normalize();
        Path root = config.resolve(rootName).normalize();
        // A null or blank relative path resolves to the root itself. For example
        // "day_cycle/profiles" gives <config>/lorvifen_warfare/day_cycle/profiles.
        String raw = relativePath == null ? "" : relativePath.trim();
        Path relative = raw.isEmpty() ? Path.of("") : Path.of(raw).normalize();
        // Normalization runs first, so "a/../../x" collapses to "../x" and is caught here by its
        // leading .. name, as is any absolute path.
        if (relative.isAbsolute()
                || relative.getNameCount() > 0 && "..".equals(relative.getName(0).toString())) {
            throw new IllegalArgumentException(
                    "Config path escaped its root: " + relativePath);
        }
        Path result = root.resolve(relative).normalize();
        // Final guard that the resolved result still lies under the root after normalization.
        ensureInside(root, result);
        return result;
    }

    private static void ensureInside(Path root, Path candidate) {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedCandidate = candidate.toAbsolutePath().normalize();
        if (!normalizedCandidate.startsWith(normalizedRoot)) {
            throw new IllegalArgumentException("Config path escaped its root");
        }
    }

    public static Path configRoot() {
        try {
            var pathsClass = WarfareReflection.forName(
                    "net.neoforged.fml.loading.FMLPaths");
            // Reads the static CONFIGDIR field and calls its get() method. A value that is not a
            // Path, or any reflective failure, falls through to the default.
            var configDir = WarfareReflection.getField(pathsClass, "CONFIGDIR")
                    .get(null);
            Object value = configDir.getClass()
                    .getMethod("get").invoke(configDir);
            if (value instanceof Path path) {
                return path.toAbsolutePath().normalize();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall back to the conventional launcher-relative config directory.
        }
        // Relative to the process working directory, so the result depends on where the game was
        // launched.
        return Path.of("config").toAbsolutePath().normalize();
    }
}
