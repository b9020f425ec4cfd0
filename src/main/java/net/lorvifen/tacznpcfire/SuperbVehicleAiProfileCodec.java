/*
 * Converts a vehicle AI profile snapshot to pretty-printed JSON and back. toJson writes a header
 * with the schema version and profile type. It then writes the policy through Gson reflection and
 * builds the movement section field by field, including its route points. fromJson checks the
 * header and merges policy defaults and per-rule defaults into a copy of the stored policy before
 * Gson maps it. It then rebuilds movement through the lenient typed readers at the bottom, which
 * return a fallback instead of failing. validate is fromJson with the result discarded.
 */
package net.lorvifen.tacznpcfire;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiProfileSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleMovementSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWaypoint;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponPreference;

public final class SuperbVehicleAiProfileCodec {
    /**
     * Written into every profile. fromJson accepts any version from 1 up to this value, so raising
     * it keeps older files loadable while files from a newer schema are rejected.
     */
    public static final int SCHEMA_VERSION = 12;
    private static final String PROFILE_TYPE = "superb_vehicle_ai";
    /**
     * Shared by both directions. HTML escaping is off, so characters such as < or = stay literal
     * in the written text instead of becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private SuperbVehicleAiProfileCodec() {
    }

    public static String toJson(SuperbVehicleAiProfileSnapshot snapshot) {
        // A null snapshot is written as the default profile rather than failing.
        SuperbVehicleAiProfileSnapshot resolved = snapshot == null ? SuperbVehicleAiProfileSnapshot.defaults() : snapshot;
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("profileType", PROFILE_TYPE);
        // The policy goes through Gson reflection, so its JSON keys follow the snapshot's field
        // names, and fromJson maps it back with the same Gson instance.
        root.add("policy", GSON.toJsonTree(resolved.policy()));
        SuperbVehicleMovementSnapshot movement = resolved.movement();
        JsonObject movementObject = new JsonObject();
        movementObject.addProperty("combatMode", movement.combatMode());
        movementObject.addProperty("homeDimension", movement.homeDimension());
        movementObject.addProperty("homeDefined", movement.homeDefined());
        movementObject.addProperty("homeX", movement.homeX());
        movementObject.addProperty("homeY", movement.homeY());
        movementObject.addProperty("homeZ", movement.homeZ());
        movementObject.addProperty("vehicleYaw", movement.vehicleYaw());
        movementObject.addProperty("applyVehicleYaw", movement.applyVehicleYaw());
        movementObject.addProperty("useCurrentVehicleAsHome", movement.useCurrentVehicleAsHome());
        // Waypoints are written in list order with no cap, while fromJson keeps only the first 64.
        JsonArray routePoints = new JsonArray();
        for (SuperbVehicleWaypoint waypoint : movement.routePoints()) {
            JsonObject point = new JsonObject();
            point.addProperty("x", waypoint.x());
            point.addProperty("y", waypoint.y());
            point.addProperty("z", waypoint.z());
            routePoints.add(point);
        }
        movementObject.add("routePoints", routePoints);
        root.add("movement", movementObject);
        return GSON.toJson(root) + "\n";
    }

    public static SuperbVehicleAiProfileSnapshot fromJson(String json) {
        // Blank input is rejected up front. Text that is not valid JSON fails inside Gson's parser
        // with Gson's own exception instead of IllegalArgumentException.
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("Empty vehicle AI profile");
        }
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("Vehicle AI profile root must be an object");
        }
        JsonObject root = parsed.getAsJsonObject();
        // A missing or non-numeric version reads as -1, which the range check rejects. A value of
        // 13 or "abc" fails the same way.
        int schema = integer(root, "schemaVersion", -1);
        if (schema < 1 || schema > SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported vehicle AI profile schema: " + schema);
        }
        String profileType = string(root, "profileType", "");
        if (!PROFILE_TYPE.equals(profileType)) {
            throw new IllegalArgumentException("Invalid vehicle AI profile type: " + profileType);
        }
        JsonElement policyElement = root.get("policy");
        if (policyElement == null || !policyElement.isJsonObject()) {
            throw new IllegalArgumentException("Vehicle AI profile policy is missing");
        }
        // Defaults are merged into a copy before the rule loop runs. A policy lacking weaponRules
        // therefore gets the default rules, which are then patched the same way.
        JsonObject policyObject = policyElement.getAsJsonObject().deepCopy();
        applyMissingPolicyDefaults(policyObject);
        JsonElement weaponRulesElement = policyObject.get("weaponRules");
        if (weaponRulesElement != null && weaponRulesElement.isJsonArray()) {
            // Fill in weapon rule fields that the stored profile does not contain.
            for (JsonElement element : weaponRulesElement.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject rule = element.getAsJsonObject();
                if (!rule.has("preferenceWeight")) {
                    // Rules without a weight get one. A named preference uses that level's weight.
                    // Otherwise an enabled rule reuses its priority (50 when absent) and a
                    // disabled rule gets 0. The result is clamped to 0..100, so priority 150 gives
                    // 100 and -5 gives 0.
                    int fallbackWeight = rule.has("preference")
                            ? SuperbVehicleWeaponPreference.parse(string(rule, "preference", "NORMAL")).weight()
                            : bool(rule, "enabled", true) ? integer(rule, "priority", 50) : 0;
                    rule.addProperty("preferenceWeight", Math.max(0, Math.min(100, fallbackWeight)));
                }
                if (!rule.has("accuracy")) {
                    rule.addProperty("accuracy", 100.0D);
                }
                if (!rule.has("crewRequirement")) {
                    rule.addProperty("crewRequirement", SuperbVehicleWeaponCrewRequirement.ALWAYS.name());
                }
                if (!rule.has("pauseMovementBeforeFire")) {
                    rule.addProperty("pauseMovementBeforeFire", false);
                }
                if (!rule.has("fireWaitTicks")) {
                    rule.addProperty("fireWaitTicks", 0);
                }
            }
        }
        SuperbVehicleAiPolicySnapshot policy = GSON.fromJson(policyObject, SuperbVehicleAiPolicySnapshot.class);
        if (policy == null) {
            throw new IllegalArgumentException("Vehicle AI profile policy is invalid");
        }
        SuperbVehicleMovementSnapshot defaults = SuperbVehicleMovementSnapshot.empty();
        // A missing or non-object movement section becomes an empty object, so every movement
        // field below takes its value from SuperbVehicleMovementSnapshot.empty().
        JsonObject movementObject = object(root, "movement");
        List<SuperbVehicleWaypoint> waypoints = new ArrayList<>();
        JsonElement routePointsElement = movementObject.get("routePoints");
        if (routePointsElement != null && routePointsElement.isJsonArray()) {
            for (JsonElement element : routePointsElement.getAsJsonArray()) {
                // Non-object entries are skipped without counting toward the limit. Once 64
                // waypoints are kept, the rest of the array is ignored, so 70 valid points load as
                // the first 64.
                if (!element.isJsonObject() || waypoints.size() >= 64) continue;
                JsonObject point = element.getAsJsonObject();
                // Each missing or non-numeric coordinate becomes 0.
                waypoints.add(new SuperbVehicleWaypoint(decimal(point, "x", 0.0D), decimal(point, "y", 0.0D), decimal(point, "z", 0.0D)));
            }
        }
        // Three positional arguments that toJson never writes are always rebuilt as zero. The
        // waypoint list is copied into an unmodifiable list.
        SuperbVehicleMovementSnapshot movement = new SuperbVehicleMovementSnapshot(
                string(movementObject, "combatMode", defaults.combatMode()),
                string(movementObject, "homeDimension", defaults.homeDimension()),
                bool(movementObject, "homeDefined", defaults.homeDefined()),
                decimal(movementObject, "homeX", defaults.homeX()),
                decimal(movementObject, "homeY", defaults.homeY()),
                decimal(movementObject, "homeZ", defaults.homeZ()),
                0.0D, 0.0D, 0.0D,
                decimal(movementObject, "vehicleYaw", defaults.vehicleYaw()),
                bool(movementObject, "applyVehicleYaw", defaults.applyVehicleYaw()),
                bool(movementObject, "useCurrentVehicleAsHome", defaults.useCurrentVehicleAsHome()),
                List.copyOf(waypoints));
        return new SuperbVehicleAiProfileSnapshot(policy, movement);
    }

    private static void applyMissingPolicyDefaults(JsonObject policyObject) {
        // Defaults are serialized with the same Gson, so their keys match the stored policy's
        // keys.
        JsonObject defaults = GSON.toJsonTree(SuperbVehicleAiPolicySnapshot.defaults()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            JsonElement current = policyObject.get(entry.getKey());
            // Only absent keys or explicit JSON nulls are filled. Values that are present with a
            // wrong type stay as they are and are left to Gson's mapping.
            if (current == null || current.isJsonNull()) {
                policyObject.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }

    public static void validate(String json) {
        // Throws the same exceptions as fromJson for any input it would reject, and returns
        // normally otherwise.
        fromJson(json);
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        // Never returns null, so callers can read keys from the result without checks.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject parent, String key, String fallback) {
        try {
            JsonElement element = parent == null ? null : parent.get(key);
            // Any JSON primitive is accepted, so a number or boolean comes back as its text.
            // Arrays, objects and JSON null give the fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject parent, String key, boolean fallback) {
        try {
            JsonElement element = parent == null ? null : parent.get(key);
            // Gson parses the text of primitives that are not true booleans, so a value like "yes"
            // reads as false rather than the fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject parent, String key, int fallback) {
        try {
            JsonElement element = parent == null ? null : parent.get(key);
            // Text that is not a number, such as "abc", throws inside getAsInt and is caught,
            // which yields the fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double decimal(JsonObject parent, String key, double fallback) {
        try {
            JsonElement element = parent == null ? null : parent.get(key);
            // A numeric string such as "1.5" parses to 1.5, while unparseable text returns the
            // fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
