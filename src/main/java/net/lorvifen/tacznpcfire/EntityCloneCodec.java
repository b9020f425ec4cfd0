/*
 * Converts entity clone templates to and from a pretty-printed JSON envelope. The envelope holds
 * format, schema and encoding markers, metadata, and the entity NBT as text. toJson validates the
 * template before writing. fromJson checks the three markers, cleans the name, parses kind and
 * type, turns the stored text back into a compound through parseSnbt, and runs the same
 * validateTemplate check on the rebuilt template. summaryFromJson reads only the metadata. The
 * required-field helpers turn missing, mistyped or blank fields into IllegalArgumentException.
 */
package net.lorvifen.tacznpcfire;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2960;

public final class EntityCloneCodec {
    public static final String FORMAT = "lorvifen_warfare_entity_clone";
    public static final int SCHEMA_VERSION = 1;
    public static final String PAYLOAD_ENCODING = "snbt";
    /**
     * HTML escaping is off, so characters such as < and = in the stored NBT text stay literal in
     * the file.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private EntityCloneCodec() {
    }

    public static String toJson(EntityCloneTemplate template) {
        if (template == null) throw new IllegalArgumentException("Entity clone template is required");
        validateTemplate(template);
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("kind", template.kind().id());
        root.addProperty("name", template.name());
        root.addProperty("entityType", template.entityType());
        root.addProperty("minecraftVersion", template.minecraftVersion());
        JsonArray mods = new JsonArray();
        // Null and blank mod ids are dropped on write; requiredMods itself must be non-null
        // because it is iterated.
        for (String mod : template.requiredMods()) if (mod != null && !mod.isBlank()) mods.add(mod);
        root.add("requiredMods", mods);
        root.addProperty("payloadEncoding", PAYLOAD_ENCODING);
        // The compound's toString text is what fromJson later hands to parseSnbt.
        root.addProperty("entityNbt", template.entityNbt().toString());
        return GSON.toJson(root);
    }

    public static EntityCloneTemplate fromJson(String json) {
        JsonObject root = root(json);
        String format = requiredString(root, "format");
        if (!FORMAT.equals(format)) {
            throw new IllegalArgumentException("Unsupported entity clone format: " + format);
        }
        int schema = requiredInt(root, "schemaVersion");
        if (schema != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported entity clone schema: " + schema);
        }
        String encoding = requiredString(root, "payloadEncoding");
        if (!PAYLOAD_ENCODING.equals(encoding)) {
            throw new IllegalArgumentException("Unsupported entity clone payload: " + encoding);
        }

        // The name goes through cleanName on read, so a name stored in the file may not come back
        // unchanged.
        String name = EntityCloneStorage.cleanName(requiredString(root, "name"));
        EntityCloneKind kind = EntityCloneKind.parse(requiredString(root, "kind"));
        String entityType = requiredString(root, "entityType");
        validateEntityType(entityType);
        class_2487 entityNbt = parseSnbt(requiredString(root, "entityNbt"));
        // The NBT id must equal entityType exactly; for example, entityType "minecraft:zombie"
        // with an NBT id of "minecraft:husk" is rejected.
        String nbtType = entityNbt.method_10558("id");
        if (!entityType.equals(nbtType)) {
            throw new IllegalArgumentException("Entity clone type does not match its NBT id");
        }
        // A missing minecraftVersion becomes an empty string and a missing requiredMods an empty
        // list, so files without those fields still load.
        EntityCloneTemplate template = new EntityCloneTemplate(schema, name, kind, entityType,
                optionalString(root, "minecraftVersion"),
                stringList(root, "requiredMods"), entityNbt);
        validateTemplate(template);
        return template;
    }

    /**
     * Skips the payloadEncoding check and NBT parsing, validating only format, schema, name, kind
     * and entityType; the summary id is the kind id, a slash, and the cleaned name.
     */
    public static EntityCloneSummary summaryFromJson(String json) {
        JsonObject root = root(json);
        if (!FORMAT.equals(requiredString(root, "format"))
                || requiredInt(root, "schemaVersion") != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported entity clone metadata");
        }
        String name = EntityCloneStorage.cleanName(requiredString(root, "name"));
        EntityCloneKind kind = EntityCloneKind.parse(requiredString(root, "kind"));
        String entityType = requiredString(root, "entityType");
        validateEntityType(entityType);
        return new EntityCloneSummary(kind.id() + "/" + name, name, kind, entityType);
    }

    /**
     * Applied before writing and after reading. It rejects a schema other than SCHEMA_VERSION, a
     * name that cleanName would change, an invalid type, or an NBT id that differs from
     * entityType.
     */
    private static void validateTemplate(EntityCloneTemplate template) {
        if (template.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported entity clone schema");
        }
        if (!template.name().equals(EntityCloneStorage.cleanName(template.name()))) {
            throw new IllegalArgumentException("Invalid entity clone name");
        }
        validateEntityType(template.entityType());
        String nbtType = template.entityNbt().method_10558("id");
        if (!template.entityType().equals(nbtType)) {
            throw new IllegalArgumentException("Entity clone type does not match its NBT id");
        }
    }

    private static void validateEntityType(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Entity clone type is required");
        }
        // The return value is discarded; the call is kept only for any exception it raises on a
        // malformed value.
        class_2960.method_60654(value);
    }

    private static class_2487 parseSnbt(String value) {
        // The SNBT parser method is named differently depending on the mappings at runtime.
        for (String name : new String[]{"m_129359_", "parseTag"}) {
            try {
                Method method = WarfareReflection.getMethod(class_2522.class, name, String.class);
                Object parsed = method.invoke(null, value);
                if (parsed instanceof class_2487 tag) return tag;
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException | InvocationTargetException exception) {
                Throwable cause = exception instanceof InvocationTargetException invocation
                        ? invocation.getCause() : exception;
                throw new IllegalArgumentException("Invalid entity clone SNBT", cause);
            }
        }
        throw new IllegalStateException("Entity SNBT parser is unavailable");
    }

    private static JsonObject root(String json) {
        // A null string is parsed as empty text, which Gson reads as JSON null, so the object
        // check then rejects it.
        JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("Entity clone JSON root must be an object");
        }
        return parsed.getAsJsonObject();
    }

    private static String requiredString(JsonObject root, String key) {
        JsonElement value = root.get(key);
        // Any primitive counts, so a number or boolean is accepted in its text form; for example,
        // 3 becomes "3".
        if (value == null || !value.isJsonPrimitive()) {
            throw new IllegalArgumentException("Entity clone field is required: " + key);
        }
        String text = value.getAsString();
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Entity clone field is blank: " + key);
        }
        return text;
    }

    private static int requiredInt(JsonObject root, String key) {
        JsonElement value = root.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            throw new IllegalArgumentException("Entity clone field is required: " + key);
        }
        try {
            // A non-numeric value such as "one" makes getAsInt throw, and that exception is
            // rewrapped with the field name.
            return value.getAsInt();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Entity clone integer is invalid: " + key, exception);
        }
    }

    private static String optionalString(JsonObject root, String key) {
        JsonElement value = root.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static List<String> stringList(JsonObject root, String key) {
        JsonElement value = root.get(key);
        // Entries are trimmed, and empty or non-primitive ones are skipped. Duplicates are
        // dropped, keeping first-seen order, so ["a", " a ", "", 1] yields ["a", "1"]. The
        // returned list is unmodifiable.
        if (value == null || !value.isJsonArray()) return List.of();
        List<String> result = new ArrayList<>();
        for (JsonElement entry : value.getAsJsonArray()) {
            if (entry == null || !entry.isJsonPrimitive()) continue;
            String text = entry.getAsString().trim();
            if (!text.isEmpty() && !result.contains(text)) result.add(text);
        }
        return List.copyOf(result);
    }
}
