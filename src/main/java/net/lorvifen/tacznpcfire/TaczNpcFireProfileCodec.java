/*
 * Converts a fire policy snapshot to and from a pretty-printed JSON profile that wraps an encoded
 * payload with format, version and encoding markers, plus a readable targetRules block. toJson
 * clamps a copy of the snapshot before encoding it. fromJson checks the format, picks the legacy
 * or current payload decoder by profileVersion, then clamps the result. Only the payload is read
 * back, so targetRules is written but never imported. isFullProfile is a check that never throws.
 */
package net.lorvifen.tacznpcfire;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class TaczNpcFireProfileCodec {
    public static final String FORMAT = "cnpc_tacz_fire_full_profile";
    public static final int PROFILE_VERSION = 2;

    private static final String PAYLOAD_ENCODING = "base64+tnpf/2";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private TaczNpcFireProfileCodec() {
    }

    public static String toJson(TaczNpcFirePolicySnapshot input) {
        // Clamping the copy means the encoded payload always holds clamped values.
        TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicyCodec.copy(input);
        snapshot.clamp();

        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("profileVersion", PROFILE_VERSION);
        root.addProperty("payloadEncoding", PAYLOAD_ENCODING);
        root.addProperty("payload", TaczNpcFirePolicyCodec.encodePayload(snapshot));
        // The rules string is parsed back into a tree so it nests as a JSON object rather than an
        // escaped string.
        JsonElement targetRules = JsonParser.parseString(TaczNpcFirePolicySnapshot.targetRulesToJson(snapshot.targetEntityIds,
                snapshot.targetTagRulesEnabled,
                snapshot.targetTagsAttackSameFaction,
                snapshot.targetIncludeTags,
                snapshot.targetExcludeTags));
        root.add("targetRules", targetRules);
        return GSON.toJson(root) + "\n";
    }

    public static TaczNpcFirePolicySnapshot fromJson(String json) {
        JsonObject root = parseRoot(json);
        String format = requiredString(root, "format");
        if (!FORMAT.equals(format)) {
            throw new IllegalArgumentException("Unsupported profile format: " + format);
        }

        // A profile without profileVersion counts as version 1 and goes to the legacy decoder.
        int profileVersion = root.has("profileVersion") ? root.get("profileVersion").getAsInt() : 1;
        String payload = requiredString(root, "payload");
        TaczNpcFirePolicySnapshot snapshot;
        if (profileVersion == 1) {
            snapshot = TaczNpcFirePolicyCodec.decodeLegacyPayload(payload);
        } else if (profileVersion == PROFILE_VERSION) {
            // For version 2, payloadEncoding is optional; only a value that is present and
            // different is rejected.
            if (root.has("payloadEncoding") && !PAYLOAD_ENCODING.equals(root.get("payloadEncoding").getAsString())) {
                throw new IllegalArgumentException("Unsupported profile payload encoding");
            }
            snapshot = TaczNpcFirePolicyCodec.decodePayload(payload);
        } else {
            throw new IllegalArgumentException("Unsupported profile version: " + profileVersion);
        }
        // Both decoder paths are clamped here, so out-of-range imported values are pulled back
        // into range.
        snapshot.clamp();
        return snapshot;
    }

    public static boolean isFullProfile(String json) {
        try {
            JsonObject root = parseRoot(json);
            // Looser than fromJson: a missing format passes and the version is not checked. Any
            // parse or type error yields false.
            return root.has("payload") && (!root.has("format") || FORMAT.equals(root.get("format").getAsString()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static JsonObject parseRoot(String json) {
        // Null becomes an empty string, which Gson parses to JsonNull, so it fails the object
        // check below.
        JsonElement element = JsonParser.parseString(json == null ? "" : json);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Profile JSON root must be an object");
        }
        return element.getAsJsonObject();
    }

    private static String requiredString(JsonObject root, String key) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            throw new IllegalArgumentException("Profile JSON is missing " + key);
        }
        // getAsString throws if the value is an object or array; surrounding whitespace is trimmed
        // before the empty check.
        String value = root.get(key).getAsString().trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Profile JSON has an empty " + key);
        }
        return value;
    }
}
