/*
 * Builds the fixed, ordered catalogue of pose presets offered by the pose editor and hands out
 * fresh definitions from it. Each entry is either a copy of a template from TaczNpcPoseDefinition
 * with its id replaced, or a definition assembled from part(...) and weapon(...) value records
 * passed to preset(...). The class initializer builds every preset once, when PRESETS is
 * initialised. Callers read the list through all() and call createDefinition() on a Preset to get
 * a new definition each time, so the stored templates are never handed out directly.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.LinkedHashMap;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcPoseDefinition;

public final class TaczNpcPoseBuiltInPresets {
    /**
     * Order here is the order returned by all(). Ids are not checked for uniqueness, and
     * "deadline" and "DEADLINE_IDLE" count as different ids because no case folding is done. A
     * null inside part(...) is passed through as null rather than replaced, while a null inside
     * weapon(...) falls back to a default in WeaponValue.create().
     */
    private static final List<Preset> PRESETS = List.of(
            templatePreset("low_ready", "screen.tacznpcfire.pose_editor.preset.low_ready", TaczNpcPoseDefinition.lowReadyTemplate()),
            templatePreset("high_ready", "screen.tacznpcfire.pose_editor.preset.high_ready", TaczNpcPoseDefinition.highReadyTemplate()),
            preset("BARGHEST_COMBAT_1", "screen.tacznpcfire.pose_editor.preset.barghest_combat_1",
                    part("body", 15.0F, 46.0F, 4.0F, null, null, null),
                    part("right_arm", -108.0F, 0.0F, -2.0F, 0.0F, 3.300001F, 0.0F),
                    part("left_arm", -72.0F, 29.0F, 37.0F, -1.099999F, -0.8000002F, -1.8F),
                    part("right_leg", 13.0F, 28.0F, 7.0F, null, null, null),
                    part("left_leg", 0.0F, 0.0F, 0.0F, null, null, null),
                    weapon(0.0F, -0.0700001F, -0.0200001F, -22.0F, 2.0F, 14.0F, 1.0F, 1.0F, 1.0F)),
            preset("BARGHEST_IDLE", "screen.tacznpcfire.pose_editor.preset.barghest_idle",
                    part("head", null, null, null, null, null, -0.5F),
                    part("body", 6.0F, 0.0F, 0.0F, null, null, null),
                    part("right_arm", -86.0F, -15.0F, 26.0F, -2.4F, 3.1F, 0.3000011F),
                    part("left_arm", -50.0F, -20.0F, 62.0F, 2.4F, 1.300001F, 1.0F),
                    part("right_leg", 0.0F, null, null, null, null, null),
                    weapon(-0.0400001F, -0.0700001F, -0.0200001F, -28.0F, 34.0F, 4.0F, 1.0F, 1.0F, 1.0F)),
            preset("BARGHEST_IDLE_WALK", "screen.tacznpcfire.pose_editor.preset.barghest_idle_walk",
                    part("body", 6.0F, 0.0F, 0.0F, null, null, null),
                    part("right_arm", -86.0F, -15.0F, 26.0F, -2.4F, 3.1F, 0.3000011F),
                    part("left_arm", -50.0F, -20.0F, 62.0F, 2.4F, 1.300001F, 1.0F),
                    part("right_leg", null, null, null, 0.0F, 0.0F, -2.599999F),
                    part("left_leg", null, null, null, null, null, 2.800001F),
                    weapon(-0.0400001F, -0.0700001F, -0.0200001F, -28.0F, 34.0F, 4.0F, 1.0F, 1.0F, 1.0F)),
            preset("BARGHEST_MOVE_FIRING", "screen.tacznpcfire.pose_editor.preset.barghest_move_firing",
                    part("body", 6.0F, 40.0F, 4.0F, 0.5F, 0.0F, 0.3000011F),
                    part("right_arm", -92.0F, -2.0F, 62.0F, null, null, null),
                    part("left_arm", -99.0F, 11.0F, 4.0F, 0.0F, 1.5F, 0.0F),
                    part("right_leg", null, null, null, -0.6999998F, null, -3.4F)),
            preset("BEAR_IDLE", "screen.tacznpcfire.pose_editor.preset.bear_idle",
                    part("body", 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F),
                    part("right_arm", -81.0F, -44.0F, 13.0F, -2.9F, 4.200001F, -3.599999F),
                    part("left_arm", -50.0F, -15.0F, 2.0F, 1.800001F, 3.4F, 3.300001F),
                    part("right_leg", null, null, null, -0.6999998F, 0.2000008F, -4.9F),
                    part("left_leg", -9.0F, null, 0.0F, 0.0F, null, -1.099999F),
                    weapon(0.0F, -0.0400001F, -0.0200001F, -24.0F, 36.0F, -2.0F, 1.0F, 1.0F, 1.0F)),
            preset("BEAR_IDLE_walk", "screen.tacznpcfire.pose_editor.preset.bear_idle_walk",
                    part("body", 15.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F),
                    part("right_arm", -81.0F, -44.0F, 13.0F, -2.9F, 4.200001F, -3.599999F),
                    part("left_arm", -50.0F, -15.0F, 2.0F, 1.800001F, 3.4F, 3.300001F),
                    weapon(-0.0400001F, 0.0F, 0.0F, -8.0F, 42.0F, 4.0F, 1.0F, 1.0F, 1.0F)),
            preset("deadline", "screen.tacznpcfire.pose_editor.preset.deadline",
                    part("head", null, null, null, 0.0F, 0.0F, -3.9F),
                    part("body", 13.0F, 46.0F, 9.0F, 0.0F, 0.2000008F, -3.599999F),
                    part("right_arm", -103.0F, 9.0F, -2.0F, 0.5F, 1.5F, -2.099999F),
                    part("left_arm", -59.0F, 35.0F, 75.0F, -0.8000002F, 1.0F, -4.7F),
                    part("right_leg", null, null, null, 0.0F, 0.3000011F, -3.3F),
                    part("left_leg", 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3F),
                    weapon(-0.0200001F, -0.0700001F, 0.02F, -16.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F)),
            preset("DEADLINE_IDLE", "screen.tacznpcfire.pose_editor.preset.deadline_idle",
                    part("head", null, null, null, 0.0F, 0.0F, -2.9F),
                    part("body", 7.0F, 50.0F, 4.0F, 0.3000011F, 0.0F, -3.8F),
                    part("right_arm", -68.0F, -2.0F, 6.0F, 0.3000011F, 2.0F, -2.4F),
                    part("left_arm", -51.0F, 44.0F, -4.0F, -1.3F, 2.1F, -1.8F),
                    part("right_leg", 2.0F, 24.0F, 6.0F, 0.3000011F, 0.0F, -4.4F),
                    part("left_leg", 0.0F, 17.0F, -7.0F, 0.0F, 0.0F, -3.3F),
                    weapon(0.0F, 0.0F, 0.0F, -16.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F)),
            preset("DEADLINE_IDLE_WALK", "screen.tacznpcfire.pose_editor.preset.deadline_idle_walk",
                    part("body", 6.0F, 26.0F, 4.0F, null, null, null),
                    part("right_arm", -58.0F, -24.0F, -13.0F, -1.599999F, 1.1F, 0.2000008F),
                    part("left_arm", -83.0F, 24.0F, -44.0F, 1.300001F, 3.800001F, 1.5F)),
            preset("DEADLINE_POINT_SHOOTING", "screen.tacznpcfire.pose_editor.preset.deadline_point_shooting",
                    part("body", 7.0F, 42.0F, -2.0F, 0.0F, 0.0F, 0.0F),
                    part("right_arm", -101.0F, null, 24.0F, 0.3000011F, 2.0F, -0.1999998F),
                    part("left_arm", -79.0F, 13.0F, 55.0F, -0.8000002F, -1.099999F, 1.300001F),
                    part("right_leg", 0.0F, 29.0F, 4.0F, 0.0F, 0.5F, -1.599999F),
                    part("left_leg", 0.0F, -9.0F, -4.0F, 1.300001F, 0.0F, -0.3000002F),
                    weapon(0.0F, 0.0F, 0.0F, -16.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F)),
            preset("DEADLINE_STANCE", "screen.tacznpcfire.pose_editor.preset.deadline_stance",
                    part("body", 13.0F, 26.0F, 4.0F, null, null, null),
                    part("right_arm", -110.0F, -17.0F, 9.0F, -1.599999F, 2.1F, -2.4F),
                    part("left_arm", -105.0F, 13.0F, -18.0F, -0.3000002F, -0.3000002F, -0.3000002F),
                    weapon(0.0F, -0.0400001F, -0.0200001F, -18.0F, -16.0F, 0.0F, 1.0F, 1.0F, 1.0F)),
            preset("DEADLINE_TAC_STANCE", "screen.tacznpcfire.pose_editor.preset.deadline_tac_stance",
                    part("body", 6.0F, 20.0F, -2.0F, null, null, null),
                    part("right_arm", -123.0F, -6.0F, 6.0F, 0.0F, 4.4F, -1.5F),
                    part("left_arm", -81.0F, 20.0F, 35.0F, 0.0F, 0.2000008F, 1.0F),
                    part("right_leg", null, null, null, 0.0F, 0.0F, -2.9F),
                    weapon(0.0F, -0.09F, 0.02F, -28.0F, 20.0F, 42.0F, 1.0F, 1.0F, 1.0F)),
            preset("DEADLINE_TAC_WALK", "screen.tacznpcfire.pose_editor.preset.deadline_tac_walk",
                    part("body", 6.0F, 26.0F, 4.0F, null, null, null),
                    part("right_arm", -58.0F, -31.0F, 18.0F, -1.599999F, 1.1F, 0.2000008F),
                    part("left_arm", -46.0F, -4.0F, 4.0F, 0.3000011F, 4.9F, 3.1F)),
            preset("DEADLINE_WALK", "screen.tacznpcfire.pose_editor.preset.deadline_walk",
                    part("head", null, null, null, 0.0F, 0.0F, -2.9F),
                    part("body", 7.0F, 50.0F, -2.0F, 0.3000011F, 0.0F, -2.599999F),
                    part("right_arm", -68.0F, -2.0F, 6.0F, 0.3000011F, 2.0F, -0.1999998F),
                    part("left_arm", -51.0F, 44.0F, -4.0F, -1.3F, 2.1F, -1.8F),
                    part("right_leg", 17.0F, 2.0F, -2.0F, 0.7000008F, 0.5F, -3.599999F),
                    part("left_leg", 15.0F, 6.0F, -2.0F, 0.7000008F, 0.0F, -4.9F),
                    weapon(0.0F, 0.0F, 0.0F, -16.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F)),
            preset("ENGAGED_2", "screen.tacznpcfire.pose_editor.preset.engaged_2",
                    part("body", 6.0F, 31.0F, -2.0F, null, null, null),
                    part("right_arm", -123.0F, -7.0F, 11.0F, 0.0F, 4.4F, -2.4F),
                    part("left_arm", -66.0F, 44.0F, 61.0F, 1.800001F, 2.6F, -1.3F),
                    part("right_leg", 18.0F, 26.0F, 13.0F, 0.0F, 0.0F, -1.099999F),
                    part("left_leg", -6.0F, 0.0F, -9.0F, 0.0F, 0.0F, 0.0F),
                    weapon(0.0F, -0.0700001F, 0.0F, -32.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F))
    );

    private TaczNpcPoseBuiltInPresets() {
    }

    /**
     * List.of gives an unmodifiable list, so callers cannot add, remove or reorder presets through
     * this reference.
     */
    public static List<Preset> all() {
        return PRESETS;
    }

    /**
     * Only the id is overwritten on the copy; displayName, context, parts and weapon transforms
     * come from the template as they are. Working on template.copy() keeps the template returned
     * by TaczNpcPoseDefinition itself from having its id changed.
     */
    private static Preset templatePreset(String id, String labelKey, TaczNpcPoseDefinition template) {
        TaczNpcPoseDefinition definition = template.copy();
        definition.id = id;
        return new Preset(id, labelKey, definition);
    }

    /**
     * Entries in values are applied in argument order, and displayName is set to the raw id, so
     * the translated label comes only from labelKey.
     */
    private static Preset preset(String id, String labelKey, PoseValue... values) {
        TaczNpcPoseDefinition definition = new TaczNpcPoseDefinition();
        definition.id = id;
        definition.displayName = id;
        definition.context = "universal";
        // Both maps are replaced with fresh LinkedHashMaps before any values are applied, so
        // nothing from a default-constructed definition carries into the preset. A preset with no
        // weapon(...) entry, such as BARGHEST_MOVE_FIRING, keeps an empty weapon map.
        definition.parts = new LinkedHashMap<>();
        definition.weaponTransforms = new LinkedHashMap<>();
        // A varargs call with no values passes an empty array, and the null check also covers an
        // explicit null, so both yield a definition with empty maps.
        if (values != null) {
            for (PoseValue value : values) {
                if (value instanceof PartValue part) {
                    // Two part(...) values with the same key both reach setPart, and what happens
                    // to the first is decided by setPart.
                    definition.setPart(part.key, part.create());
                } else if (value instanceof WeaponValue weapon && weapon.hasAnyValue()) {
                    // The weapon transform is always stored under the single key "*". If more than
                    // one weapon(...) value were given, each later one would replace the earlier
                    // one. A weapon value whose fields are all null is skipped entirely, so it
                    // adds no "*" entry.
                    definition.weaponTransforms.put("*", weapon.create());
                }
            }
        }
        // sanitize() runs after all parts and the weapon transform are in place, so it sees the
        // finished definition.
        definition.sanitize();
        return new Preset(id, labelKey, definition);
    }

    /**
     * The first three numbers are stored as x, y, z and the last three as offsetX, offsetY,
     * offsetZ. Any of them may be null, and a null is forwarded as is.
     */
    private static PartValue part(String key, Float x, Float y, Float z, Float offsetX, Float offsetY, Float offsetZ) {
        return new PartValue(key, x, y, z, offsetX, offsetY, offsetZ);
    }

    /**
     * Arguments are position x, y, z, then pitch, yaw and roll, then the three scale factors. In
     * every entry above the scales are 1.0, which matches the fallback used for a null scale.
     */
    private static WeaponValue weapon(Float x, Float y, Float z, Float pitch, Float yaw, Float roll, Float scaleX, Float scaleY, Float scaleZ) {
        return new WeaponValue(x, y, z, pitch, yaw, roll, scaleX, scaleY, scaleZ);
    }

    /**
     * An immutable handle pairing an id and a translation key with a private template definition.
     * The constructor is private, so only this class can create presets.
     */
    public static final class Preset {
        private final String id;
        private final String labelKey;
        private final TaczNpcPoseDefinition template;

        private Preset(String id, String labelKey, TaczNpcPoseDefinition template) {
            this.id = id;
            this.labelKey = labelKey;
            // Holding the result of copy() means later changes to the definition passed in by
            // preset(...) or templatePreset(...) do not reach the stored template.
            this.template = template.copy();
        }

        public String id() {
            return id;
        }

        public String labelKey() {
            return labelKey;
        }

        /**
         * Returns template.copy() on every call, so an editor that changes the returned definition
         * does not alter the preset for later callers.
         */
        public TaczNpcPoseDefinition createDefinition() {
            return template.copy();
        }
    }

    /**
     * Marker type that lets part(...) and weapon(...) values share one varargs parameter in
     * preset(...).
     */
    private interface PoseValue {
    }

    private record PartValue(String key, Float x, Float y, Float z, Float offsetX, Float offsetY, Float offsetZ) implements PoseValue {
        private TaczNpcPoseDefinition.PartPose create() {
            // The rotation values go through the PartPose constructor and the offsets are set as
            // fields afterwards. sanitize() is called on the part before it is handed to setPart.
            TaczNpcPoseDefinition.PartPose pose = new TaczNpcPoseDefinition.PartPose(x, y, z);
            pose.offsetX = offsetX;
            pose.offsetY = offsetY;
            pose.offsetZ = offsetZ;
            pose.sanitize();
            return pose;
        }
    }

    private record WeaponValue(Float x, Float y, Float z, Float pitch, Float yaw, Float roll, Float scaleX, Float scaleY, Float scaleZ) implements PoseValue {
        /**
         * Returns false only when all nine fields are null. In that case preset(...) adds no
         * weapon entry instead of one made entirely of fallback values.
         */
        private boolean hasAnyValue() {
            return x != null || y != null || z != null || pitch != null || yaw != null || roll != null
                    || scaleX != null || scaleY != null || scaleZ != null;
        }

        private TaczNpcPoseDefinition.WeaponTransform create() {
            TaczNpcPoseDefinition.WeaponTransform transform = new TaczNpcPoseDefinition.WeaponTransform();
            // Position and rotation fall back to 0.0 when null. For example, weapon(null, 0.5F,
            // ...) gives x = 0.0 and y = 0.5.
            transform.x = valueOr(x, 0.0F);
            transform.y = valueOr(y, 0.0F);
            transform.z = valueOr(z, 0.0F);
            transform.pitch = valueOr(pitch, 0.0F);
            transform.yaw = valueOr(yaw, 0.0F);
            transform.roll = valueOr(roll, 0.0F);
            // Scale falls back to 1.0 rather than 0.0, because an unset scale should leave size
            // unchanged.
            transform.scaleX = valueOr(scaleX, 1.0F);
            transform.scaleY = valueOr(scaleY, 1.0F);
            transform.scaleZ = valueOr(scaleZ, 1.0F);
            transform.sanitize();
            return transform;
        }
    }

    /**
     * Unboxes value when it is non-null and otherwise returns fallback, which avoids a
     * NullPointerException from unboxing a null Float.
     */
    private static float valueOr(Float value, float fallback) {
        return value == null ? fallback : value;
    }
}
