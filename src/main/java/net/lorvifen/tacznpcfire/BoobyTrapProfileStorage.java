package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stores booby-trap profiles as one JSON file per profile under the profile directory, with file
 * names reduced by cleanProfileName.
 */
public final class BoobyTrapProfileStorage {
    static final String DEFAULT_PROFILE = "booby_trap";
    private static final String PROFILE_DIR = "booby_traps/profiles";

    private BoobyTrapProfileStorage() {
    }

    /**
     * Returns a sorted, unmodifiable list of unique cleaned profile names. A missing directory
     * gives an empty list, and a listing error is logged and gives whatever was collected before
     * it.
     */
    public static List<String> listProfiles() {
        List<String> profiles = new ArrayList<>();
        Path root = profileDirectory();
        if (!Files.isDirectory(root)) {
            return List.of();
        }

        try (var files = Files.list(root)) {
            files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .forEach(path -> {
                        String filename = path.getFileName().toString();
                        String profile = cleanProfileName(filename.substring(0, filename.length() - 5));
                        if (!profiles.contains(profile) && Files.isRegularFile(profilePath(profile))) {
                            profiles.add(profile);
                        }
                    });
        } catch (IOException exception) {
            TaczNpcFireMod.warn("booby trap profile list failed: " + exception.getMessage());
        }

        profiles.sort(Comparator.naturalOrder());
        return List.copyOf(profiles);
    }

    /**
     * Parses the file and re-serializes it, so callers get canonical JSON and malformed content
     * fails here instead of being passed on.
     */
    public static String load(String profileName) throws IOException {
        String json = Files.readString(profilePath(profileName), StandardCharsets.UTF_8);
        return BoobyTrapProfileCodec.toJson(BoobyTrapProfileCodec.apply(json, BoobyTrapSnapshot.defaults()));
    }

    /**
     * Validates by parsing before any directory or file is touched, so bad JSON never creates or
     * overwrites a file.
     */
    public static void save(String profileName, String json) throws IOException {
        String canonicalJson = BoobyTrapProfileCodec.toJson(
                BoobyTrapProfileCodec.apply(json, BoobyTrapSnapshot.defaults()));
        Files.createDirectories(profileDirectory());
        Files.writeString(profilePath(profileName), canonicalJson, StandardCharsets.UTF_8);
    }

    public static String displayRoot() {
        return LorvifenWarfareConfigPaths.displayPath(profileDirectory());
    }

    public static String displayProfilePath(String profileName) {
        return LorvifenWarfareConfigPaths.displayPath(profilePath(profileName));
    }

    /**
     * Maps any input to a plain file stem: strip one ".json", replace disallowed characters with
     * "_", collapse dot runs, and trim leading and trailing dots. For example, " ../a b.json"
     * becomes "_a_b". Null or an empty result falls back to DEFAULT_PROFILE. Pure string work, so
     * the client's editor can use it too.
     */
    public static String cleanProfileName(String name) {
        String clean = name == null ? "" : name.trim();
        if (clean.toLowerCase(Locale.ROOT).endsWith(".json")) {
            clean = clean.substring(0, clean.length() - ".json".length());
        }

        clean = clean.replaceAll("[^A-Za-z0-9_.-]", "_");
        while (clean.contains("..")) {
            clean = clean.replace("..", ".");
        }
        clean = clean.replaceAll("^\\.+", "").replaceAll("\\.+$", "");
        return clean.isBlank() ? DEFAULT_PROFILE : clean;
    }

    private static Path profilePath(String profileName) {
        return profileDirectory().resolve(cleanProfileName(profileName) + ".json").normalize();
    }

    private static Path profileDirectory() {
        return LorvifenWarfareConfigPaths.directory(PROFILE_DIR);
    }
}
