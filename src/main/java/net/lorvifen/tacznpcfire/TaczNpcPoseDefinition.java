/*
 * Describes a custom NPC pose. It holds optional rotation and offset values for six body parts,
 * plus per-weapon transforms of the held item. Instances are built from templates or parsed from
 * JSON. Every read and write path sends the data through sanitize(), which rejects unsupported
 * schema versions, clamps numbers to fixed ranges, and drops unknown or empty parts. Weapon
 * transforms are looked up first by the gun id and then by the "*" wildcard entry.
 */
package net.lorvifen.tacznpcfire;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TaczNpcPoseDefinition {
    /**
     * Stored versions 1 and 2 are accepted, and sanitize upgrades both to 2. Any other version
     * makes parsing fail.
     */
    public static final int SCHEMA_VERSION = 2;
    private static final int MIN_SUPPORTED_SCHEMA_VERSION = 1;
    /**
     * A blank weapon key is stored under this key, which also acts as the fallback in
     * resolvedWeaponTransform.
     */
    public static final String WILDCARD_WEAPON = "*";
    /**
     * These are the only part keys kept. sanitize writes parts in this order, and partOrCreate
     * rejects any other key.
     */
    public static final List<String> PART_KEYS = List.of(
            "head", "body", "right_arm", "left_arm", "right_leg", "left_leg");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    @SerializedName("schemaVersion")
    public int schemaVersion = SCHEMA_VERSION;
    public String id = "custom_pose";
    public String displayName = "Custom Pose";
    public String context = "universal";
    public Map<String, PartPose> parts = new LinkedHashMap<>();
    @SerializedName("weaponTransforms")
    public Map<String, WeaponTransform> weaponTransforms = new LinkedHashMap<>();

    /**
     * Each value passes through the PartPose constructor, which clamps it. Parts that are not set
     * here stay absent, not zero.
     */
    public static TaczNpcPoseDefinition lowReadyTemplate() {
        TaczNpcPoseDefinition pose = baseTemplate("low_ready_custom", "Low Ready Custom");
        pose.parts.put("body", new PartPose(6F, 26F, 4F));
        pose.parts.put("right_arm", new PartPose(-58F, -4F, 4F));
        pose.parts.put("left_arm", new PartPose(-72F, 28F, -24F));
        return pose;
    }

    public static TaczNpcPoseDefinition highReadyTemplate() {
        TaczNpcPoseDefinition pose = baseTemplate("high_ready_custom", "High Ready Custom");
        pose.parts.put("body", new PartPose(3F, 18F, 2F));
        pose.parts.put("right_arm", new PartPose(-112F, -12F, 8F));
        pose.parts.put("left_arm", new PartPose(-102F, 30F, -24F));
        return pose;
    }

    public static TaczNpcPoseDefinition emptyTemplate() {
        return baseTemplate("custom_pose", "Custom Pose");
    }

    /**
     * The collections are replaced so that every template starts with its own empty maps.
     */
    private static TaczNpcPoseDefinition baseTemplate(String id, String displayName) {
        TaczNpcPoseDefinition pose = new TaczNpcPoseDefinition();
        pose.id = id;
        pose.displayName = displayName;
        pose.parts = new LinkedHashMap<>();
        pose.weaponTransforms = new LinkedHashMap<>();
        return pose;
    }

    /**
     * Blank input is parsed as "{}", which gives a pose made from the field defaults. Both bad
     * JSON and unsupported schema versions surface as IllegalArgumentException.
     */
    public static TaczNpcPoseDefinition fromJson(String json) {
        try {
            TaczNpcPoseDefinition pose = GSON.fromJson(json == null || json.isBlank() ? "{}" : json,
                    TaczNpcPoseDefinition.class);
            if (pose == null) {
                throw new IllegalArgumentException("Pose JSON is empty");
            }
            pose.sanitize();
            return pose;
        } catch (JsonParseException exception) {
            throw new IllegalArgumentException("Invalid pose JSON: " + exception.getMessage(), exception);
        }
    }

    public String toJson() {
        this.sanitize();
        return GSON.toJson(this);
    }

    /**
     * The copy is deep, made by a JSON round trip. Because toJson sanitizes first, the reparse
     * does not fail on the version check.
     */
    public TaczNpcPoseDefinition copy() {
        return fromJson(this.toJson());
    }

    /**
     * The key is not cleaned here, so it must match the exact lowercase part name. For example,
     * "Head" gives null.
     */
    public PartPose part(String key) {
        this.sanitizeCollections();
        return this.parts.get(key);
    }

    public PartPose partOrCreate(String key) {
        String clean = cleanPartKey(key);
        if (clean.isEmpty()) {
            throw new IllegalArgumentException("Unsupported pose part: " + key);
        }
        this.sanitizeCollections();
        // The returned PartPose is live, so edits to it change this pose directly.
        return this.parts.computeIfAbsent(clean, ignored -> new PartPose());
    }

    public void setPart(String key, PartPose part) {
        String clean = cleanPartKey(key);
        if (clean.isEmpty()) {
            return;
        }
        this.sanitizeCollections();
        // Storing a null or all-null part removes it. That keeps the map free of empty entries,
        // the same as sanitize does.
        if (part == null || part.isEmpty()) {
            this.parts.remove(clean);
            return;
        }
        part.sanitize();
        this.parts.put(clean, part);
    }

    /**
     * A null or blank key cleans to "*", so it reads the wildcard entry.
     */
    public WeaponTransform weaponTransform(String weaponKey) {
        this.sanitizeCollections();
        return this.weaponTransforms.get(cleanWeaponKey(weaponKey));
    }

    public WeaponTransform weaponTransformOrCreate(String weaponKey) {
        this.sanitizeCollections();
        String clean = cleanWeaponKey(weaponKey);
        return this.weaponTransforms.computeIfAbsent(clean, ignored -> new WeaponTransform());
    }

    /**
     * For example, a pose with only a "*" transform returns that transform for any gun id. An
     * exact match wins over the wildcard. The result can be null when neither key is present.
     */
    public WeaponTransform resolvedWeaponTransform(String gunId) {
        this.sanitizeCollections();
        WeaponTransform exact = this.weaponTransforms.get(cleanWeaponKey(gunId));
        if (exact != null) {
            return exact;
        }
        return this.weaponTransforms.get(WILDCARD_WEAPON);
    }

    /**
     * This runs in place. Part objects are reused rather than copied, and the id is cleaned before
     * displayName, because displayName falls back to the id.
     */
    public void sanitize() {
        if (this.schemaVersion < MIN_SUPPORTED_SCHEMA_VERSION || this.schemaVersion > SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported pose schemaVersion: " + this.schemaVersion);
        }
        this.schemaVersion = SCHEMA_VERSION;
        this.id = TaczNpcPoseStorage.cleanProfileName(this.id);
        this.displayName = cleanText(this.displayName, this.id, 96);
        this.context = "universal";
        this.sanitizeCollections();
        Map<String, PartPose> cleanParts = new LinkedHashMap<>();
        // Looping over PART_KEYS, not over the map, drops unknown keys and orders the output.
        for (String key : PART_KEYS) {
            PartPose part = this.parts.get(key);
            if (part == null) {
                continue;
            }
            part.sanitize();
            if (!part.isEmpty()) {
                cleanParts.put(key, part);
            }
        }
        this.parts = cleanParts;
        Map<String, WeaponTransform> cleanTransforms = new LinkedHashMap<>();
        // Keys are cleaned again. If two raw keys clean to the same value, such as "AK" and "ak",
        // the one visited later replaces the earlier one. Null transforms are dropped.
        for (Map.Entry<String, WeaponTransform> entry : this.weaponTransforms.entrySet()) {
            String key = cleanWeaponKey(entry.getKey());
            WeaponTransform transform = entry.getValue();
            if (transform == null) {
                continue;
            }
            transform.sanitize();
            cleanTransforms.put(key, transform);
        }
        this.weaponTransforms = cleanTransforms;
    }

    private void sanitizeCollections() {
        if (this.parts == null) {
            this.parts = new LinkedHashMap<>();
        }
        if (this.weaponTransforms == null) {
            this.weaponTransforms = new LinkedHashMap<>();
        }
    }

    private static String cleanPartKey(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return PART_KEYS.contains(clean) ? clean : "";
    }

    /**
     * Keys are trimmed and lower-cased, blank keys map to "*", and keys are cut to 128 characters.
     * For example, a 200-character id keeps only its first 128.
     */
    public static String cleanWeaponKey(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty() || WILDCARD_WEAPON.equals(clean)) {
            return WILDCARD_WEAPON;
        }
        return clean.length() <= 128 ? clean : clean.substring(0, 128);
    }

    /**
     * Whitespace-only text falls back to the given fallback before the result is cut to maxLength.
     */
    private static String cleanText(String value, String fallback, int maxLength) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) {
            clean = fallback == null ? "" : fallback;
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Non-finite values become null, meaning unset. Others are clamped to [-180, 180], so 270
     * becomes 180.
     */
    private static Float cleanAngle(Float value) {
        if (value == null || !Float.isFinite(value)) {
            return null;
        }
        return Math.max(-180F, Math.min(180F, value));
    }

    /**
     * Part offsets are clamped to [-16, 16], and NaN or infinite values become null.
     */
    private static Float cleanPartOffset(Float value) {
        if (value == null || !Float.isFinite(value)) {
            return null;
        }
        return Math.max(-16F, Math.min(16F, value));
    }

    /**
     * Translations are clamped to [-2, 2]. Non-finite values reset to 0, since primitives cannot
     * be unset.
     */
    private static float cleanTranslation(float value) {
        return Float.isFinite(value) ? Math.max(-2F, Math.min(2F, value)) : 0F;
    }

    /**
     * Scales are clamped to [0.1, 3], so 0 becomes 0.1. Non-finite values reset to 1.
     */
    private static float cleanScale(float value) {
        return Float.isFinite(value) ? Math.max(0.1F, Math.min(3F, value)) : 1F;
    }

    /**
     * A null field means the part leaves that value untouched. A part whose six fields are all
     * null counts as empty and is dropped.
     */
    public static final class PartPose {
        public Float x;
        public Float y;
        public Float z;
        public Float offsetX;
        public Float offsetY;
        public Float offsetZ;

        public PartPose() {
        }

        public PartPose(Float x, Float y, Float z) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.sanitize();
        }

        /**
         * Offsets are copied after construction, so a second sanitize is needed to clamp them as
         * well.
         */
        public PartPose copy() {
            PartPose copy = new PartPose(this.x, this.y, this.z);
            copy.offsetX = this.offsetX;
            copy.offsetY = this.offsetY;
            copy.offsetZ = this.offsetZ;
            copy.sanitize();
            return copy;
        }

        public void sanitize() {
            this.x = cleanAngle(this.x);
            this.y = cleanAngle(this.y);
            this.z = cleanAngle(this.z);
            this.offsetX = cleanPartOffset(this.offsetX);
            this.offsetY = cleanPartOffset(this.offsetY);
            this.offsetZ = cleanPartOffset(this.offsetZ);
        }

        public boolean isEmpty() {
            return this.x == null && this.y == null && this.z == null
                    && this.offsetX == null && this.offsetY == null && this.offsetZ == null;
        }
    }

    /**
     * Primitive fields have no unset state. Their defaults form the identity transform: zero
     * translation and rotation, unit scale.
     */
    public static final class WeaponTransform {
        public float x;
        public float y;
        public float z;
        public float pitch;
        public float yaw;
        public float roll;
        public float scaleX = 1F;
        public float scaleY = 1F;
        public float scaleZ = 1F;

        public void sanitize() {
            this.x = cleanTranslation(this.x);
            this.y = cleanTranslation(this.y);
            this.z = cleanTranslation(this.z);
            // cleanAngle gives null only for non-finite input. Here that becomes 0 rather than
            // null.
            this.pitch = cleanAngle(this.pitch) == null ? 0F : cleanAngle(this.pitch);
            this.yaw = cleanAngle(this.yaw) == null ? 0F : cleanAngle(this.yaw);
            this.roll = cleanAngle(this.roll) == null ? 0F : cleanAngle(this.roll);
            this.scaleX = cleanScale(this.scaleX);
            this.scaleY = cleanScale(this.scaleY);
            this.scaleZ = cleanScale(this.scaleZ);
        }

        public WeaponTransform copy() {
            WeaponTransform copy = new WeaponTransform();
            copy.x = this.x;
            copy.y = this.y;
            copy.z = this.z;
            copy.pitch = this.pitch;
            copy.yaw = this.yaw;
            copy.roll = this.roll;
            copy.scaleX = this.scaleX;
            copy.scaleY = this.scaleY;
            copy.scaleZ = this.scaleZ;
            return copy;
        }
    }
}
