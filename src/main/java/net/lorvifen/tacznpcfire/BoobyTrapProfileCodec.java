package net.lorvifen.tacznpcfire;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

/**
 * Reads and writes a booby-trap profile: the trap's behaviour (type, trigger, password mode,
 * door, failure, explosion, knockback, effects, grenade), tagged with a schema version and
 * profile type. Placement, identity, ownership and passwords are never part of a profile.
 */
public final class BoobyTrapProfileCodec {
    public static final int SCHEMA_VERSION = 1;
    private static final String PROFILE_TYPE = "booby_trap";
    /**
     * Snapshot fields that describe one placed trap or the editor's session rather than its
     * behaviour. apply takes these from the base snapshot.
     */
    private static final Set<String> PLACEMENT_FIELDS = Set.of(
            "id", "dimensionId", "primaryPos", "revision", "persisted", "displayName", "blockName",
            "availableTypes", "ownerUuid", "passwordConfigured", "passwordChange", "clearPassword",
            "availableThrowableIds", "pending");
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    return field.getDeclaringClass() == BoobyTrapSnapshot.class
                            && PLACEMENT_FIELDS.contains(field.getName());
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    return false;
                }
            })
            .create();

    private BoobyTrapProfileCodec() {
    }

    /**
     * Writes a normalized copy, so the caller's snapshot is left as it is. A null snapshot writes
     * the defaults.
     */
    public static String toJson(BoobyTrapSnapshot snapshot) {
        BoobyTrapSnapshot resolved = snapshot == null ? BoobyTrapSnapshot.defaults() : snapshot.copy();
        resolved.normalize();
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("profileType", PROFILE_TYPE);
        root.add("trap", GSON.toJsonTree(resolved));
        return GSON.toJson(root) + "\n";
    }

    /**
     * Returns a new snapshot: a copy of base with the profile's behaviour fields laid over it and
     * then normalized. Keys the profile lacks keep base's values. Throws IllegalArgumentException
     * for blank text, a non-object root, an unsupported schema, another profile type or a missing
     * trap block; a value of the wrong type throws Gson's JsonParseException.
     */
    public static BoobyTrapSnapshot apply(String json, BoobyTrapSnapshot base) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("Empty booby-trap profile");
        }
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("Booby-trap profile root must be an object");
        }
        JsonObject root = parsed.getAsJsonObject();
        JsonElement schemaElement = root.get("schemaVersion");
        int schema = schemaElement != null && schemaElement.isJsonPrimitive()
                && schemaElement.getAsJsonPrimitive().isNumber() ? schemaElement.getAsInt() : -1;
        if (schema < 1 || schema > SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported booby-trap profile schema: " + schema);
        }
        JsonElement typeElement = root.get("profileType");
        if (typeElement == null || !typeElement.isJsonPrimitive() || !PROFILE_TYPE.equals(typeElement.getAsString())) {
            throw new IllegalArgumentException("Invalid booby-trap profile type");
        }
        JsonElement trapElement = root.get("trap");
        if (trapElement == null || !trapElement.isJsonObject()) {
            throw new IllegalArgumentException("Booby-trap profile trap block is missing");
        }
        BoobyTrapSnapshot source = base == null ? BoobyTrapSnapshot.defaults() : base;
        JsonObject merged = GSON.toJsonTree(source.copy()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : trapElement.getAsJsonObject().entrySet()) {
            // Only behaviour keys the snapshot has are taken; placement keys and unknown keys in
            // a hand-edited file are ignored.
            if (merged.has(entry.getKey()) && !entry.getValue().isJsonNull()) {
                merged.add(entry.getKey(), entry.getValue());
            }
        }
        BoobyTrapSnapshot loaded = GSON.fromJson(merged, BoobyTrapSnapshot.class);
        loaded.id = source.id;
        loaded.dimensionId = source.dimensionId;
        loaded.primaryPos = source.primaryPos;
        loaded.revision = source.revision;
        loaded.persisted = source.persisted;
        loaded.displayName = source.displayName;
        loaded.blockName = source.blockName;
        loaded.availableTypes = source.availableTypes;
        loaded.ownerUuid = source.ownerUuid;
        loaded.passwordConfigured = source.passwordConfigured;
        loaded.passwordChange = source.passwordChange;
        loaded.clearPassword = source.clearPassword;
        loaded.availableThrowableIds.clear();
        loaded.availableThrowableIds.addAll(source.availableThrowableIds);
        loaded.pending = source.pending;
        loaded.normalize();
        return loaded;
    }
}
