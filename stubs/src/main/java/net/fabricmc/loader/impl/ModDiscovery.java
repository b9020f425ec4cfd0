// Stand-in for Fabric Loader: mod discovery. A mod is every standin-mods/<id>/fabric.mod.json that
// stubs/ ships for a stand-in of an outside mod, then every fabric.mod.json at a class path root
// (the project's own, in src/main/resources), in that order (the outside mods come first, as the
// project depends on them). The first file seen for an id wins. A mod's root is the folder of its
// fabric.mod.json.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ModDiscovery {
    private static final String STANDIN_MODS = "standin-mods";

    /**
     * What one fabric.mod.json declares: entrypoint class names by key, and the mixin config
     * files for this side (the stand-in plays the client, so "server"-only configs are left out).
     */
    public record Mod(String id, String version, Map<String, List<String>> entrypoints, List<String> mixinConfigs, Path root) {
    }

    private static Map<String, Mod> mods;

    public static synchronized Map<String, Mod> mods() {
        if (mods == null) {
            Map<String, Mod> found = new LinkedHashMap<>();
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            try {
                for (URL url : Collections.list(loader.getResources(STANDIN_MODS))) {
                    scanStandIns(found, url);
                }
                for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                    try (InputStream in = url.openStream()) {
                        add(found, in, url.toString(), path(url).getParent());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = Collections.unmodifiableMap(found);
        }
        return mods;
    }

    private static void scanStandIns(Map<String, Mod> found, URL folder) throws IOException {
        Path root = path(folder);
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.getFileName().toString().equals("fabric.mod.json")).sorted().toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    add(found, in, file.toString(), file.getParent());
                }
            }
        }
    }

    /**
     * The path of a class path resource, in a jar or a folder. A jar is opened as a file system
     * once and stays open, as a mod's files are read through it (ModContainer.findPath).
     */
    private static Path path(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                    // Opened for an earlier resource of the same jar.
                }
            }
            return Path.of(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void add(Map<String, Mod> found, InputStream in, String source, Path root) {
        JsonObject json;
        try {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalStateException("Unreadable fabric.mod.json: " + source, e);
        }
        if (!json.has("id") || !json.has("version")) {
            throw new IllegalStateException("fabric.mod.json without id or version: " + source);
        }
        String id = json.get("id").getAsString();
        if (found.containsKey(id)) {
            return;
        }
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> key : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement entry : key.getValue().getAsJsonArray()) {
                    // An entry is a class name, or an object whose "value" is one.
                    classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                }
                entrypoints.put(key.getKey(), List.copyOf(classes));
            }
        }
        List<String> mixins = new ArrayList<>();
        if (json.has("mixins")) {
            for (JsonElement entry : json.getAsJsonArray("mixins")) {
                // An entry is a config file, or an object with "config" and an optional
                // "environment" ("client", "server" or "*").
                if (entry.isJsonObject()) {
                    JsonObject object = entry.getAsJsonObject();
                    String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                    if (!environment.equals("server")) {
                        mixins.add(object.get("config").getAsString());
                    }
                } else {
                    mixins.add(entry.getAsString());
                }
            }
        }
        found.put(id, new Mod(id, json.get("version").getAsString(), Collections.unmodifiableMap(entrypoints), List.copyOf(mixins), root));
    }
}
