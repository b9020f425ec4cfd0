/*
 * Stores target-entity JSON profiles as files in one config directory, one .json file per profile.
 * Every public entry point passes the name through cleanProfileName, and profilePath cleans it
 * again before resolving, so callers can hand in raw user text.
 */
package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public final class TaczNpcFireTargetJsonStorage {
    /**
     * This is the fallback when cleaning leaves nothing. It equals the directory name, so the
     * default profile file is target_entities.json inside target_entities.
     */
    static final String DEFAULT_PROFILE = "target_entities";
    private static final String TARGET_DIR = "target_entities";

    private TaczNpcFireTargetJsonStorage() {
    }

    public static List<String> listProfiles() {
        List<String> profiles = new ArrayList<>();
        collectProfiles(targetDirectory(), profiles);
        profiles.sort(Comparator.naturalOrder());
        return profiles;
    }

    private static void collectProfiles(Path dir, List<String> profiles) {
        // A missing directory yields an empty list rather than an error.
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .forEach(path -> {
                        String fileName = path.getFileName().toString();
                        String profile = cleanProfileName(fileName.substring(0, fileName.length() - ".json".length()));
                        // A file is listed only if its cleaned stem maps back to an existing file.
                        // For example, "My Guns.json" cleans to "My_Guns" and is dropped unless
                        // My_Guns.json also exists, and contains() keeps the names unique.
                        if (!profiles.contains(profile) && Files.isRegularFile(profilePath(profile))) {
                            profiles.add(profile);
                        }
                    });
        } catch (IOException exception) {
            // The exception is logged and swallowed, so the caller gets whatever was collected,
            // possibly an empty list.
            TaczNpcFireMod.warn("target JSON profile list failed: " + exception.getMessage());
        }
    }

    public static String loadProfile(String profileName) throws IOException {
        return Files.readString(profilePath(cleanProfileName(profileName)), StandardCharsets.UTF_8);
    }

    public static void saveProfile(String profileName, String json) throws IOException {
        String cleanName = cleanProfileName(profileName);
        Path dir = targetDirectory();
        Files.createDirectories(dir);
        // Null content is written as "{}", and an existing file is overwritten. The directory is
        // created first because writeString does not create parent directories.
        Files.writeString(profilePath(cleanName), json == null ? "{}" : json, StandardCharsets.UTF_8);
    }

    public static String displayRoot() {
        return LorvifenWarfareConfigPaths.displayPath(targetDirectory());
    }

    public static String displayProfilePath(String profileName) {
        return LorvifenWarfareConfigPaths.displayPath(profilePath(cleanProfileName(profileName)));
    }

    // Reduces the name to a safe file stem: no extension, no path characters, no leading/trailing dots.
    public static String cleanProfileName(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value.substring(0, value.length() - ".json".length());
        }
        // Worked example: " ../My Guns.JSON " is "../My Guns" after trimming and stripping the
        // suffix, becomes ".._My_Guns" here, then "._My_Guns" after the loop and "_My_Guns" after
        // the dot trim.
        value = value.replaceAll("[^A-Za-z0-9_.-]", "_");
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replaceAll("^\\.+", "").replaceAll("\\.+$", "");
        // Null, blank or all-dot input ends here as DEFAULT_PROFILE.
        return value.isBlank() ? DEFAULT_PROFILE : value;
    }

    private static Path profilePath(String profileName) {
        // Because the name is cleaned a second time, a stem such as "x.json" left by one pass over
        // "x.json.json" loses that suffix again.
        return targetDirectory().resolve(cleanProfileName(profileName) + ".json").normalize();
    }

    private static Path targetDirectory() {
        return LorvifenWarfareConfigPaths.directory(TARGET_DIR);
    }
}
