/*
 * Translates between the names code is written with and the names present at runtime, using a JSON
 * table loaded once from a resource when the class initializes. In a development environment every
 * method returns its input unchanged. Otherwise, className and descriptor map forward, and
 * sourceClassName and sourceMemberName map back. names lists lookup candidates for a member across
 * a type's hierarchy, and methodMatches checks a name against any runtime name recorded for it.
 * WarfareReflection builds its lookups on these methods.
 */
package net.lorvifen.warfare.fabric.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Member;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

public final class WarfareMappings {
    private static final boolean DEV = FabricLoader.getInstance().isDevelopmentEnvironment();
    /**
     * Maps a written class name to its runtime name; REVERSE_CLASSES holds the same pairs
     * inverted, and if two entries share a runtime name, the last one read wins there.
     */
    private static final Map<String, String> CLASSES = new HashMap<>();
    private static final Map<String, String> REVERSE_CLASSES = new HashMap<>();
    /**
     * Keyed by owner, then "|", then the runtime name. Fields and methods share this map.
     */
    private static final Map<String, String> REVERSE_MEMBERS = new HashMap<>();
    /**
     * Maps owner to written name to every runtime name listed for that pair, since one pair can
     * appear in several rows.
     */
    private static final Map<String, Map<String, List<String>>> METHODS = new HashMap<>();
    private static final Map<String, Map<String, List<String>>> FIELDS = new HashMap<>();
    /**
     * Maps each written method name to its runtime names across all owners; only methodMatches
     * reads it.
     */
    private static final Map<String, Set<String>> METHOD_NAMES = new HashMap<>();

    static {
        try (InputStream input = WarfareMappings.class.getResourceAsStream("/lorvifen_warfare/fabric-reflection-map.json")) {
            // A missing resource fails class initialization, and every later use of this class
            // then fails with NoClassDefFoundError.
            if (input == null) throw new IllegalStateException("Missing Warfare reflection mapping resource");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("classes").entrySet()) {
                CLASSES.put(e.getKey(), e.getValue().getAsString());
                REVERSE_CLASSES.put(e.getValue().getAsString(), e.getKey());
            }
            // Each row is [owner, named, runtime]
            for (String kind : List.of("methods", "fields")) {
                for (JsonElement element : root.getAsJsonArray(kind)) {
                    JsonArray row = element.getAsJsonArray();
                    String owner = row.get(0).getAsString();
                    String named = row.get(1).getAsString();
                    String runtime = row.get(2).getAsString();
                    (kind.equals("methods") ? METHODS : FIELDS).computeIfAbsent(owner, k -> new HashMap<>()).computeIfAbsent(named, k -> new ArrayList<>()).add(runtime);
                    REVERSE_MEMBERS.put(owner + "|" + runtime, named);
                    if (kind.equals("methods")) METHOD_NAMES.computeIfAbsent(named, k -> new HashSet<>()).add(runtime);
                }
            }
        } catch (IOException e) { throw new ExceptionInInitializerError(e); }
    }

    private WarfareMappings() {}

    public static String className(String named) {
        return DEV ? named : CLASSES.getOrDefault(named, named);
    }

    // Rewrites every class reference in a descriptor to its runtime name
    public static String descriptor(String named) {
        if (DEV) return named;
        Matcher matcher = Pattern.compile("L([^;]+);").matcher(named);
        // quoteReplacement keeps a $ in a nested class name from being read as a group reference
        // by appendReplacement.
        StringBuffer out = new StringBuffer();
        while (matcher.find()) matcher.appendReplacement(out, Matcher.quoteReplacement("L" + className(matcher.group(1).replace('/', '.')).replace('.', '/') + ";"));
        matcher.appendTail(out);
        return out.toString();
    }

    public static String sourceClassName(String runtime) {
        return DEV ? runtime : REVERSE_CLASSES.getOrDefault(runtime, runtime);
    }

    public static String sourceMemberName(Member member) {
        // The key follows the owner|runtime format built while loading. A member with no entry
        // keeps its runtime name.
        return DEV ? member.getName() : REVERSE_MEMBERS.getOrDefault(member.getDeclaringClass().getName()+"|"+member.getName(), member.getName());
    }

    // Candidate names: the given name first, then runtime names from the type and all its supertypes
    public static List<String> names(Class<?> type, String named, boolean field) {
        if (DEV) return List.of(named);
        // LinkedHashSet keeps the given name first and drops repeats, for example when a supertype
        // lists the same runtime name.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        result.add(named);
        collect(type, named, field, result, new HashSet<>());
        return List.copyOf(result);
    }

    private static void collect(Class<?> type, String name, boolean field, Set<String> result, Set<Class<?>> visited) {
        // visited stops an interface reached through two paths from being scanned twice; null ends
        // the walk past the top of a hierarchy.
        if (type == null || !visited.add(type)) return;
        // The lookup key is Class.getName(), so an owner is found only when the table stores it
        // under the runtime class name.
        result.addAll((field ? FIELDS : METHODS).getOrDefault(type.getName(), Map.of()).getOrDefault(name, List.of()));
        // The order is the type itself, then its superclass chain depth-first, then its
        // interfaces.
        collect(type.getSuperclass(), name, field, result, visited);
        for (Class<?> i : type.getInterfaces()) collect(i, name, field, result, visited);
    }

    public static boolean methodMatches(String named, String actual) {
        // Owner is not checked, so a runtime name recorded for a same-named method on any class
        // also matches.
        return named.equals(actual) || (!DEV && METHOD_NAMES.getOrDefault(named, Set.of()).contains(actual));
    }
}
