/*
 * Builds and edits sound-list settings for a configuration screen. It works from a draft policy
 * snapshot plus a sound picker flyout whose search, namespace filter, volume, pitch, delay and
 * range live both in text boxes and in mirrored String fields. Sound lists are stored as JSON-like
 * text: small scanners and regexes pull out the first entry, and soundEntryJson clamps each value
 * and writes it back. When per-sound fields exist, soundListForChoice rebuilds a one-entry list
 * from them. Previews try a reflective sound manager path, then a local-sound path, and stop
 * earlier previews before starting.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Its detectedSoundList and shootSoundList are the fallbacks handed to stringField and
     * fxSoundListFromFields when building a list for a flyout type.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private final SoundChoiceCatalog soundChoiceCatalog = new SoundChoiceCatalog();
    /**
     * NONE means no flyout is open; closeSoundChoiceFlyout resets to it, and any type other than
     * DETECTED_SOUND maps to the shoot field ids below.
     */
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    /**
     * Kept within 0..(visible count - 7) by visibleSoundChoiceValues each time the filtered list
     * is computed.
     */
    private int choiceFlyoutScroll;
    /**
     * These box references are null while the flyout is closed, and syncSoundChoiceFields only
     * copies from non-null boxes, so the String mirrors below keep their last values after
     * closing.
     */
    private class_342 soundChoiceSearchBox;
    private class_342 soundChoiceVolumeBox;
    private class_342 soundChoicePitchBox;
    private class_342 soundChoiceDelayBox;
    private class_342 soundChoiceRangeBox;
    private String soundChoiceSearch = "";
    private String soundChoiceNamespaceFilter = "";
    private String soundChoicePendingValue = "";
    private String soundChoiceVolume = "1";
    /**
     * The defaults "1", "1", "0" and "16" match the fallbacks soundEntryJson and the clamp helpers
     * use for volume, pitch, delay and range.
     */
    private String soundChoicePitch = "1";
    private String soundChoiceDelay = "0";
    private String soundChoiceRange = "16";
    private String soundChoiceStatus = "";
    private int soundChoiceStatusColor = -3547393;
    /**
     * Filled only by playSoundManagerInstance after the reflective play call returns without
     * throwing.
     */
    private final List<class_1113> activeSoundPreviews = new ArrayList<>();
    private String lastPreviewSoundId = "";

    private enum ChoiceFlyoutType {
        NONE,
        STANCE_MODE,
        ADVANCED_CONDITION,
        ADVANCED_DEFAULT_STANCE,
        ADVANCED_STANCE,
        ADVANCED_ENGAGEMENT_MODE,
        ADVANCED_FACTION,
        ADVANCED_TARGET_ENTITY,
        ADVANCED_TARGET_TAG,
        TARGET_TYPE,
        ENGAGEMENT_MODE,
        IDLE_MOVEMENT_MODE,
        IDLE_SOUND_INVESTIGATION,
        IDLE_WEAPON_POSE,
        STANCE,
        DETECTED_SOUND,
        SHOOT_SOUND
    }

    /**
     * Holds the first parsed list entry; id null becomes "" and mode is forced to 0 or 1, but
     * volume, pitch and range are stored unclamped and only clamped when turned back into text.
     */
    private static final class SoundEntryDraft {
        final String id;
        final float volume;
        final float pitch;
        final int delay;
        final int mode;
        final float range;

        SoundEntryDraft(String id, float volume, float pitch, int delay) {
            // Defaults to mode 0 ("target") and range 16, the same defaults soundEntryJson writes.
            this(id, volume, pitch, delay, 0, 16.0F);
        }

        SoundEntryDraft(String id, float volume, float pitch, int delay, int mode, float range) {
            this.id = id == null ? "" : id;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
            this.mode = normalizeSoundMode(mode);
            this.range = range;
        }
    }

    /**
     * Returns fallbackRaw unchanged when the screen has no id field for this type. Otherwise the
     * first entry of fallbackRaw supplies a default for every field, and a blank or invalid id
     * gives "", an empty list rather than "[]". Mode has no field of its own, so it always carries
     * over from the fallback entry or "target". The result is always a one-element array; e.g. a
     * volume field of "20" is written as "vol":16 by the clamp in soundEntryJson.
     */
    private String fxSoundListFromFields(ChoiceFlyoutType type, String fallbackRaw) {
        if (!fieldExists(soundIdFieldId(type))) {
            return fallbackRaw == null ? "" : fallbackRaw;
        }
        SoundEntryDraft fallback = firstSoundEntryDraft(fallbackRaw);
        String idFallback = fallback == null ? "" : fallback.id;
        String id = cleanSoundId(stringField(soundIdFieldId(type), idFallback));
        if (id.isBlank()) {
            return "";
        }
        String volumeFallback = fallback == null ? "1" : cleanSoundFloatText(fallback.volume, 1.0F, 0.0F, 16.0F);
        String pitchFallback = fallback == null ? "1" : cleanSoundFloatText(fallback.pitch, 1.0F, 0.05F, 4.0F);
        String delayFallback = fallback == null ? "0" : cleanSoundDelayText(fallback.delay, 0);
        String modeFallback = fallback == null ? "target" : soundModeValue(fallback.mode);
        String rangeFallback = fallback == null ? "16" : cleanSoundRangeText(fallback.range, 16.0F);
        return "[" + soundEntryJson(
                id,
                stringField(soundVolumeFieldId(type), volumeFallback),
                stringField(soundPitchFieldId(type), pitchFallback),
                stringField(soundDelayFieldId(type), delayFallback),
                modeFallback,
                stringField(soundRangeFieldId(type), rangeFallback)
        ) + "]";
    }

    private static String soundIdFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundId" : "shootSoundId";
    }

    private static String soundVolumeFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundVolume" : "shootSoundVolume";
    }

    private static String soundPitchFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundPitch" : "shootSoundPitch";
    }

    private static String soundDelayFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundDelay" : "shootSoundDelay";
    }

    private static String soundRangeFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundRange" : "shootSoundRange";
    }

    private static String tooltipKeyForSound(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND
                ? "tooltip.tacznpcfire.detected_sounds"
                : "tooltip.tacznpcfire.shoot_sounds";
    }

    /**
     * Uses the per-field rebuild only when the id field exists, so both the field-based layout and
     * the raw list layout are supported; types other than the two sound types give "".
     */
    private String soundListForChoice(ChoiceFlyoutType type) {
        if (type == ChoiceFlyoutType.DETECTED_SOUND) {
            if (fieldExists(soundIdFieldId(type))) {
                return fxSoundListFromFields(type, draft.detectedSoundList);
            }
            return stringField("detectedSoundList", draft.detectedSoundList);
        }
        if (type == ChoiceFlyoutType.SHOOT_SOUND) {
            if (fieldExists(soundIdFieldId(type))) {
                return fxSoundListFromFields(type, draft.shootSoundList);
            }
            return stringField("shootSoundList", draft.shootSoundList);
        }
        return "";
    }

    /**
     * Compares cleaned ids only, so an id that fails cleanSoundId is never reported as present
     * even if its raw text appears in the list.
     */
    private boolean soundListContains(String list, String soundId) {
        String clean = cleanSoundId(soundId);
        if (clean.isBlank()) {
            return false;
        }
        return soundListForContains(list).contains(clean);
    }

    private static List<String> soundListForContains(String list) {
        List<String> ids = new ArrayList<>();
        String value = list == null ? "" : list;
        // Splitting on commas, semicolons, newlines, brackets, braces and quotes turns
        // `[{"id":"a:b","vol":1}]` into parts such as "id", ":", "a:b", "vol", ":1"; only "a:b"
        // passes cleanSoundId and the colon check, so JSON keys and numbers never leak in.
        for (String part : value.split("[,;\\n\\[\\]\\{\\}\"]")) {
            String clean = cleanSoundId(part);
            // Duplicates are dropped while keeping first-seen order, so index 0 is the first id in
            // the text.
            if (!clean.isBlank() && clean.contains(":") && !ids.contains(clean)) {
                ids.add(clean);
            }
        }
        return ids;
    }

    private List<String> soundChoiceValues() {
        return soundChoiceCatalog.values();
    }

    private static String soundEntryJson(String soundId) {
        return soundEntryJson(soundId, "1", "1", "0", "target", "16");
    }

    private static String soundEntryJson(String soundId, String volume, String pitch, String delay) {
        return soundEntryJson(soundId, volume, pitch, delay, "target", "16");
    }

    /**
     * An id failing cleanSoundId is written as an empty "id" string, numbers are clamped to their
     * ranges, and mode text is mapped through normalizeSoundMode so aliases like "npc" are written
     * as "at" and anything unknown as "target".
     */
    private static String soundEntryJson(String soundId, String volume, String pitch, String delay, String mode, String range) {
        return "{\"id\":\"" + jsonEscape(cleanSoundId(soundId))
                + "\",\"vol\":" + cleanSoundFloatText(volume, 1.0F, 0.0F, 16.0F)
                + ",\"pitch\":" + cleanSoundFloatText(pitch, 1.0F, 0.05F, 4.0F)
                + ",\"delay\":" + cleanSoundDelayText(delay, 0)
                + ",\"mode\":\"" + soundModeValue(normalizeSoundMode(mode))
                + "\",\"range\":" + cleanSoundRangeText(range, 16.0F) + "}";
    }

    /**
     * Strips a leading "id:" and removes every "soundId:" before checking the lowercase
     * namespace:path pattern; e.g. " id: minecraft:block.note" gives "minecraft:block.note", while
     * uppercase letters or inner spaces give "".
     */
    private static String cleanSoundId(String soundId) {
        if (soundId == null) {
            return "";
        }
        String clean = soundId.trim();
        if (clean.startsWith("id:")) {
            clean = clean.substring(3).trim();
        }
        clean = clean.replace("soundId:", "").trim();
        return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? clean : "";
    }

    /**
     * Must run before reading the String mirrors for live values; playSoundPreview calls it first
     * so edited volume and pitch apply to the preview.
     */
    private void syncSoundChoiceFields() {
        if (soundChoiceSearchBox != null) {
            soundChoiceSearch = getBoxValue(soundChoiceSearchBox);
        }
        if (soundChoiceVolumeBox != null) {
            soundChoiceVolume = getBoxValue(soundChoiceVolumeBox);
        }
        if (soundChoicePitchBox != null) {
            soundChoicePitch = getBoxValue(soundChoicePitchBox);
        }
        if (soundChoiceDelayBox != null) {
            soundChoiceDelay = getBoxValue(soundChoiceDelayBox);
        }
        if (soundChoiceRangeBox != null) {
            soundChoiceRange = getBoxValue(soundChoiceRangeBox);
        }
    }

    private List<String> visibleSoundChoiceValues() {
        // Prefers the live box text so filtering follows typing even before syncSoundChoiceFields
        // runs.
        String query = soundChoiceSearchBox == null ? soundChoiceSearch : getBoxValue(soundChoiceSearchBox);
        String namespace = soundChoiceNamespaceFilter == null ? "" : soundChoiceNamespaceFilter.trim();
        List<String> visible = soundChoiceCatalog.filtered(query, namespace);
        // Keeps the last page of seven rows reachable; with 10 matches and scroll 9, maxScroll is
        // 3 and scroll becomes 3, and with 5 matches it becomes 0.
        int maxScroll = Math.max(0, visible.size() - 7);
        choiceFlyoutScroll = Math.max(0, Math.min(choiceFlyoutScroll, maxScroll));
        return visible;
    }

    private String soundNamespaceFilterLabel() {
        String clean = soundChoiceNamespaceFilter == null ? "" : soundChoiceNamespaceFilter.trim();
        return clean.isBlank() ? "all" : clean;
    }

    /**
     * Cycles "" (all), then each namespace in catalog order, wrapping back to "". With ["",
     * "minecraft", "tacz"], "tacz" at index 2 goes to 3 % 3 = 0, i.e. "". A filter no longer in
     * the list (index -1) also resets to "".
     */
    private void cycleSoundNamespaceFilter() {
        List<String> namespaces = new ArrayList<>();
        namespaces.add("");
        namespaces.addAll(soundChoiceNamespaces());
        int index = namespaces.indexOf(soundChoiceNamespaceFilter == null ? "" : soundChoiceNamespaceFilter);
        soundChoiceNamespaceFilter = namespaces.get((index < 0 ? 0 : index + 1) % namespaces.size());
    }

    private List<String> soundChoiceNamespaces() {
        return soundChoiceCatalog.namespaces();
    }

    /**
     * Previews are stopped before the type is cleared; the box references are nulled so
     * syncSoundChoiceFields stops reading them, while the mirrored String values remain for the
     * next opening.
     */
    private void closeSoundChoiceFlyout() {
        stopSoundPreview();
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        soundChoiceSearchBox = null;
        soundChoiceVolumeBox = null;
        soundChoicePitchBox = null;
        soundChoiceDelayBox = null;
        soundChoiceRangeBox = null;
    }

    /**
     * Reads the first balanced object and takes its "id" or "soundId"; if there is no object or
     * its id is invalid, it falls back to the first namespace:path token with default numbers.
     * Negative delays become 0. Returns null for blank text or when no valid id is found.
     */
    private static SoundEntryDraft firstSoundEntryDraft(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return null;
        }
        String object = firstJsonObjectText(value);
        if (!object.isBlank()) {
            String id = cleanSoundId(jsonStringProperty(object, "id", "soundId"));
            if (!id.isBlank()) {
                return new SoundEntryDraft(
                        id,
                        jsonFloatProperty(object, 1.0F, "vol", "volume"),
                        jsonFloatProperty(object, 1.0F, "pitch"),
                        Math.max(0, jsonIntProperty(object, 0, "delay", "delayTicks")),
                        parseSoundModeProperty(object),
                        jsonFloatProperty(object, 16.0F, "range", "radius")
                );
            }
        }
        List<String> ids = soundListForContains(value);
        return ids.isEmpty() ? null : new SoundEntryDraft(ids.get(0), 1.0F, 1.0F, 0, 0, 16.0F);
    }

    /**
     * Counts brace depth from the first '{', ignoring braces inside quoted strings and honoring
     * backslash escapes; e.g. `x {"a":"}"} y` gives `{"a":"}"}`. Unbalanced input gives "".
     */
    private static String firstJsonObjectText(String raw) {
        if (raw == null) {
            return "";
        }
        int start = raw.indexOf('{');
        if (start < 0) {
            return "";
        }
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        for (int i = start; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == '"') {
                    inString = false;
                }
                continue;
            }
            if (ch == '"') {
                inString = true;
                continue;
            }
            if (ch == '{') {
                depth++;
                continue;
            }
            if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return raw.substring(start, i + 1);
                }
            }
        }
        return "";
    }

    /**
     * Tries keys in order and looks only at the first match for each key; a blank value moves on
     * to the next key. The pattern accepts escaped characters inside the quoted value.
     */
    private static String jsonStringProperty(String object, String... keys) {
        if (object == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
                    .matcher(object);
            if (matcher.find()) {
                String value = unescapeJsonString(matcher.group(1));
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * Matches only a plain decimal with an optional minus sign and fraction, so a quoted number
     * such as "vol":"2" does not match and the next key or the fallback is used.
     */
    private static float jsonFloatProperty(String object, float fallback, String... keys) {
        if (object == null || keys == null) {
            return fallback;
        }
        for (String key : keys) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)")
                    .matcher(object);
            if (matcher.find()) {
                try {
                    return Float.parseFloat(matcher.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * A string mode ("mode" or "playMode") wins; otherwise a numeric "mode" is read, where only 1
     * means "at".
     */
    private static int parseSoundModeProperty(String object) {
        String value = jsonStringProperty(object, "mode", "playMode");
        if (!value.isBlank()) {
            return normalizeSoundMode(value);
        }
        return normalizeSoundMode(jsonIntProperty(object, 0, "mode"));
    }

    /**
     * A digit run too large for int, e.g. 99999999999, makes parseInt throw; it is ignored and the
     * next key or the fallback is used.
     */
    private static int jsonIntProperty(String object, int fallback, String... keys) {
        if (object == null || keys == null) {
            return fallback;
        }
        for (String key : keys) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)")
                    .matcher(object);
            if (matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * Returns raw unchanged when it holds no backslash. Known escapes become control characters,
     * any other escaped character is kept without its backslash, and a trailing lone backslash is
     * kept.
     */
    private static String unescapeJsonString(String raw) {
        if (raw == null || raw.indexOf('\\') < 0) {
            return raw == null ? "" : raw;
        }
        StringBuilder builder = new StringBuilder(raw.length());
        boolean escaped = false;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (escaped) {
                builder.append(switch (ch) {
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    case '"', '\\', '/' -> ch;
                    default -> ch;
                });
                escaped = false;
            } else if (ch == '\\') {
                escaped = true;
            } else {
                builder.append(ch);
            }
        }
        if (escaped) {
            builder.append('\\');
        }
        return builder.toString();
    }

    private static String cleanSoundFloatText(String value, float fallback, float min, float max) {
        return cleanSoundFloatText(parseFloatValue(value, fallback), fallback, min, max);
    }

    /**
     * Non-finite values (NaN, infinities) take the fallback before clamping; e.g. "20" with max 16
     * gives "16", and "abc" for pitch gives "1".
     */
    private static String cleanSoundFloatText(float value, float fallback, float min, float max) {
        float clean = Float.isFinite(value) ? value : fallback;
        clean = Math.max(min, Math.min(max, clean));
        return formatSoundNumber(clean);
    }

    private static String cleanSoundDelayText(String value, int fallback) {
        int parsed;
        try {
            // Any non-integer text, such as "1.5", throws and uses the fallback instead.
            parsed = Integer.parseInt(value == null ? "" : value.trim());
            return cleanSoundDelayText(parsed, fallback);
        } catch (NumberFormatException ignored) {
            return cleanSoundDelayText(fallback, fallback);
        }
    }

    // A delay of zero falls back to a positive fallback; values are clamped to 0..1200.
    private static String cleanSoundDelayText(int value, int fallback) {
        // e.g. -5 with fallback 0 gives "0", 0 with fallback 20 gives "20", and 5000 gives "1200".
        int clean = Math.max(0, Math.min(1200, value));
        if (clean == 0 && fallback > 0) {
            clean = Math.max(0, Math.min(1200, fallback));
        }
        return Integer.toString(clean);
    }

    private static String cleanSoundRangeText(String value, float fallback) {
        return cleanSoundRangeText(parseFloatValue(value, fallback), fallback);
    }

    private static String cleanSoundRangeText(float value, float fallback) {
        float clean = Float.isFinite(value) ? value : fallback;
        // Range is clamped to 1..128; e.g. "0" becomes "1" and "500" becomes "128".
        clean = Math.max(1.0F, Math.min(128.0F, clean));
        return formatSoundNumber(clean);
    }

    private static int normalizeSoundMode(String mode) {
        String clean = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            // These aliases all map to mode 1; everything else, including "target" and blank text,
            // is mode 0.
            case "at", "npc", "world", "position", "pos", "play_sound_at" -> 1;
            default -> 0;
        };
    }

    private static int normalizeSoundMode(int mode) {
        return mode == 1 ? 1 : 0;
    }

    private static String soundModeValue(int mode) {
        return normalizeSoundMode(mode) == 1 ? "at" : "target";
    }

    private static String soundModeLabel(int mode) {
        return tr(normalizeSoundMode(mode) == 1 ? "screen.tacznpcfire.sound.mode.at" : "screen.tacznpcfire.sound.mode.target");
    }

    private static String formatSoundNumber(float value) {
        // Three decimals with trailing zeros and a bare dot stripped: 0.05 gives "0.05", 2.0 gives
        // "2", and -0.0001 formats as "-0.000", then "-0", which is rewritten to "0".
        String text = String.format(Locale.ROOT, "%.3f", value);
        while (text.contains(".") && text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return "-0".equals(text) ? "0" : text;
    }

    private static float parseFloatValue(String value, float fallback) {
        try {
            return Float.parseFloat(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Sets a status text and color for every outcome instead of throwing. A preview needs non-null
     * field_1687 and field_1724 on the class_310 instance. The pending value and
     * lastPreviewSoundId are updated only when one of the two play paths reports success.
     */
    private void playSoundPreview(String soundId) {
        syncSoundChoiceFields();
        String clean = cleanSoundId(soundId);
        if (clean.isBlank()) {
            soundChoiceStatus = tr("screen.tacznpcfire.sound.no_selection");
            soundChoiceStatusColor = 0xFFCC66;
            return;
        }
        try {
            class_2960 soundLocation = class_2960.method_60654(clean);
            class_310 minecraft = class_310.method_1551();
            if (minecraft == null || minecraft.field_1687 == null || minecraft.field_1724 == null) {
                soundChoiceStatus = tr("screen.tacznpcfire.sound.preview_world_required");
                soundChoiceStatusColor = 0xFFCC66;
                return;
            }
            float volume = parseFloatValue(soundChoiceVolume, 1.0F);
            // Volume and pitch use the same bounds as soundEntryJson, so the preview matches what
            // would be saved.
            volume = Math.max(0.0F, Math.min(16.0F, volume));
            float pitch = parseFloatValue(soundChoicePitch, 1.0F);
            pitch = Math.max(0.05F, Math.min(4.0F, pitch));
            // The registry lookup result is used only by the invokeLocalSound fallback.
            class_3414 event = (class_3414)class_7923.field_41172.method_10223(soundLocation);
            // Earlier previews are stopped before the new one starts, so only the latest selection
            // is heard.
            stopSoundPreview();
            boolean played = invokeSoundManagerPreview(minecraft, soundLocation, volume, pitch);
            if (!played) {
                played = invokeLocalSound(minecraft, event, volume, pitch);
            }
            if (played) {
                soundChoicePendingValue = clean;
                lastPreviewSoundId = clean;
                soundChoiceStatus = tr("screen.tacznpcfire.sound.preview_playing");
                soundChoiceStatusColor = 0xFFA7FF70;
            } else {
                soundChoiceStatus = tr("screen.tacznpcfire.sound.preview_failed");
                soundChoiceStatusColor = 0xFFCC66;
            }
        } catch (RuntimeException ex) {
            soundChoiceStatus = tr("screen.tacznpcfire.sound.preview_failed");
            soundChoiceStatusColor = 0xFFCC66;
        }
    }

    /**
     * Takes the random source from field_1724 via method_59922; any linkage or runtime error
     * yields null, which makes the sound manager path report failure.
     */
    private class_5819 previewRandom(class_310 minecraft) {
        if (minecraft == null || minecraft.field_1724 == null) {
            return null;
        }
        try {
            return minecraft.field_1724.method_59922();
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns false unless the sound manager resolves the id through the reflective lookup,
     * letting playSoundPreview try invokeLocalSound instead. The class_1109 is built with category
     * field_15250, no repeat, zero delay, attenuation field_5478, position 0,0,0 and a final true
     * flag. lastPreviewSoundId is set before the play call.
     */
    private boolean invokeSoundManagerPreview(class_310 minecraft, class_2960 soundLocation, float volume, float pitch) {
        if (minecraft == null || soundLocation == null) {
            return false;
        }
        try {
            class_1144 soundManager = minecraft.method_1483();
            if (soundManager == null || invokeSoundManagerResourceLookup(soundManager, soundLocation) == null) {
                return false;
            }
            class_5819 random = previewRandom(minecraft);
            if (random == null) {
                return false;
            }
            class_1109 instance = new class_1109(
                    soundLocation,
                    class_3419.field_15250,
                    volume,
                    pitch,
                    random,
                    false,
                    0,
                    class_1113.class_1114.field_5478,
                    0.0D,
                    0.0D,
                    0.0D,
                    true
            );
            lastPreviewSoundId = soundLocation.toString();
            return playSoundManagerInstance(soundManager, instance);
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Searches the sound manager class hierarchy for either method name taking one class_2960; any
     * reflective or runtime failure returns null, which callers treat as not found.
     */
    private Object invokeSoundManagerResourceLookup(class_1144 soundManager, class_2960 soundLocation) {
        if (soundManager == null || soundLocation == null) {
            return null;
        }
        try {
            Method method = findMethodInHierarchy(soundManager.getClass(), "m_120384_",
                    "getSoundEvent", class_2960.class);
            method.setAccessible(true);
            return method.invoke(soundManager, soundLocation);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Exceptions thrown inside the invoked method arrive wrapped as a ReflectiveOperationException
     * and give false. The instance is added to activeSoundPreviews only after invoke returns, so
     * the list holds only instances handed to the sound manager.
     */
    private boolean playSoundManagerInstance(class_1144 soundManager, class_1113 instance) {
        if (soundManager == null || instance == null) {
            return false;
        }
        try {
            Method method = findMethodInHierarchy(soundManager.getClass(), "m_120367_",
                    "play", class_1113.class);
            method.setAccessible(true);
            method.invoke(soundManager, instance);
            activeSoundPreviews.add(instance);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
