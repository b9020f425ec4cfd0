// Stand-in for Minecraft (intermediary names): SoundManager (class_1144). Knows the sound ids the
// class path's assets/<namespace>/sounds.json files declare; plays nothing.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class class_1144 {
    public void method_4873(class_1113 sound) {
    }

    public void method_4870(class_1113 sound) {
    }

    /** stopSounds */
    public void method_4875(class_2960 id, class_3419 category) {
    }

    /** get: the declared sound with this id, or null when no sounds.json declares it. */
    public class_1146 method_4869(class_2960 id) {
        return declaredSounds(id.method_12836()).contains(id.method_12832()) ? new class_1146(id) : null;
    }

    public Collection<class_2960> method_4865() {
        Set<class_2960> ids = new TreeSet<>((a, b) -> a.toString().compareTo(b.toString()));
        for (String namespace : List.of("minecraft", "lorvifen_warfare")) {
            for (String path : declaredSounds(namespace)) {
                ids.add(class_2960.method_60655(namespace, path));
            }
        }
        return ids;
    }

    private static Set<String> declaredSounds(String namespace) {
        Set<String> paths = new TreeSet<>();
        try (InputStream input = class_1144.class.getResourceAsStream("/assets/" + namespace + "/sounds.json")) {
            if (input != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                paths.addAll(root.keySet());
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable sounds.json declares nothing.
        }
        return paths;
    }
}
