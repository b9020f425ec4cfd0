/*
 * Reacts when an NPC detects or shoots at a player by speaking a configured line and playing
 * configured sounds. The two trigger methods throttle per target using fields on NpcFireState,
 * then hand off to trigger. trigger speaks first, then plays undelayed sounds at once and queues
 * delayed ones in state.pendingEventSounds. Queued sounds play only when processQueued is called
 * with a later time. Sound lists are either plain separated ids or JSON objects, and every numeric
 * setting is clamped into a fixed range.
 */
package net.lorvifen.tacznpcfire;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.lorvifen.tacznpcfire.compat.customnpcs.CustomNpcsCompat;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

final class NpcEventActionService {
    private static final int MAX_SOUNDS_PER_EVENT = 16;
    private static final int MAX_SOUND_LIST_CHARS = 2048;
    private static final int MAX_SAY_CHARS = 256;
    /**
     * At 50 ms per tick, 1200 ticks caps any sound delay at 60 seconds.
     */
    private static final int MAX_DELAY_TICKS = 1200;

    /**
     * Used only by play for positional sounds, to find the living entities near the NPC.
     */
    private final LivingEntityQuery livingEntityQuery;

    NpcEventActionService(LivingEntityQuery livingEntityQuery) {
        this.livingEntityQuery = livingEntityQuery;
    }

    /**
     * Only player targets count. The same player re-triggers at most once per 1000 ms: detections
     * at 0 and 600 ms fire once, and one at 1000 ms fires again. A different player fires at once.
     * A null policy gives neither sounds nor text. A disabled sound flag drops only the sounds,
     * while the say text still goes through.
     */
    void triggerDetected(class_1309 npc, class_1309 target, NpcFireState state, TaczNpcFireMod.Policy policy, long now) {
        if (npc == null || state == null || !(target instanceof class_3222 player)) {
            return;
        }
        int targetId = player.method_5628();
        if (state.lastDetectedEventActionTargetId == targetId && now - state.lastDetectedEventActionMs < 1000L) {
            return;
        }
        state.lastDetectedEventActionTargetId = targetId;
        state.lastDetectedEventActionMs = now;
        trigger(
                npc,
                player,
                state,
                policy != null && policy.detectedSoundEnabled ? policy.detectedSoundList : "",
                policy == null ? "" : policy.detectedSayText,
                now);
    }

    /**
     * Uses the same throttle as triggerDetected but keeps its own target and timestamp fields, so
     * detect and shoot events never suppress each other.
     */
    void triggerShoot(class_1309 npc, class_1309 target, NpcFireState state, TaczNpcFireMod.Policy policy, long now) {
        if (npc == null || state == null || !(target instanceof class_3222 player)) {
            return;
        }
        int targetId = player.method_5628();
        if (state.lastShootEventActionTargetId == targetId && now - state.lastShootEventActionMs < 1000L) {
            return;
        }
        state.lastShootEventActionTargetId = targetId;
        state.lastShootEventActionMs = now;
        trigger(
                npc,
                player,
                state,
                policy != null && policy.shootSoundEnabled ? policy.shootSoundList : "",
                policy == null ? "" : policy.shootSayText,
                now);
    }

    /**
     * Drains every queued sound whose due time has passed. Sounds not yet due stay queued for a
     * later call.
     */
    void processQueued(class_1309 npc, NpcFireState state, long now) {
        if (npc == null || state == null || state.pendingEventSounds.isEmpty()) {
            return;
        }
        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for (int i = state.pendingEventSounds.size() - 1; i >= 0; i--) {
            PendingSound pending = state.pendingEventSounds.get(i);
            if (pending.dueAtMs() > now) {
                continue;
            }
            state.pendingEventSounds.remove(i);
            // The target is looked up again by id at play time. If that id no longer resolves to a
            // player, the sound is dropped without playing.
            class_1297 entity = npc.method_37908().method_8469(pending.targetEntityId());
            if (entity instanceof class_3222 player) {
                // The delay is passed as 0 because dueAtMs already accounted for it.
                play(npc, player, new EventSound(
                        pending.id(),
                        pending.volume(),
                        pending.pitch(),
                        0,
                        pending.mode(),
                        pending.range()));
            }
        }
    }

    /**
     * Say text is trimmed and cut to 256 characters before use. Delayed sounds get an absolute due
     * time: a delay of 40 ticks at now=10000 becomes 10000 + 40*50 = 12000 ms.
     */
    private void trigger(class_1309 npc, class_3222 target, NpcFireState state, String soundList, String sayText, long now) {
        String cleanSay = bounded(sayText, MAX_SAY_CHARS);
        if (!cleanSay.isBlank()) {
            invokeNpcSay(npc, target, state, cleanSay);
        }
        for (EventSound sound : parseSoundList(soundList)) {
            if (sound.delayTicks() <= 0) {
                play(npc, target, sound);
            } else {
                state.pendingEventSounds.add(new PendingSound(
                        now + Math.min(MAX_DELAY_TICKS, sound.delayTicks()) * 50L,
                        target.method_5628(),
                        sound.id(),
                        sound.volume(),
                        sound.pitch(),
                        sound.mode(),
                        sound.range()));
            }
        }
    }

    /**
     * Re-parses the id, and any id that throws there is skipped by the catch. NaN or infinite
     * volume and pitch fall back to 1, then they are clamped to 0..16 and 0.05..4.
     */
    private void play(class_1309 npc, class_3222 target, EventSound sound) {
        if (npc == null || target == null || sound == null || sound.id().isBlank()) {
            return;
        }
        try {
            class_2960.method_60654(sound.id());
            float volume = clamp(sound.volume(), 0.0f, 16.0f, 1.0f);
            float pitch = clamp(sound.pitch(), 0.05f, 4.0f, 1.0f);
            // Mode 1 on a server level sends a positional sound to every living player inside a
            // sphere around the NPC. With range 16, the box spans 32 blocks per axis, and each
            // candidate must also lie within a squared distance of 256. Any other case sends only
            // to the target.
            if (sound.mode() == 1 && npc.method_37908() instanceof class_3218 serverLevel) {
                double x = npc.method_23317();
                double y = npc.method_23318();
                double z = npc.method_23321();
                float range = soundRange(sound.range());
                class_238 box = new class_238(x - range, y - range, z - range, x + range, y + range, z + range);
                Predicate<class_1309> predicate = other -> other instanceof class_3222
                        && other.method_5805()
                        && other.method_5649(x, y, z) <= range * range;
                List<class_1309> listeners = livingEntityQuery.query(serverLevel, box, predicate);
                // A null result plays nothing and does not fall back to the target.
                if (listeners == null) {
                    return;
                }
                for (class_1309 listener : listeners) {
                    TaczNpcFireNetwork.sendEventSound(
                            (class_3222) listener,
                            sound.id(),
                            volume,
                            pitch,
                            1,
                            x,
                            y,
                            z,
                            range);
                }
                return;
            }
            TaczNpcFireNetwork.sendEventSound(target, sound.id(), volume, pitch);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Input is trimmed and cut to 2048 characters. A blank value, "[]" or "off" (any case)
     * disables sounds. Text without "{" is read as a plain id list, and any JSON failure yields an
     * empty list.
     */
    static List<EventSound> parseSoundList(String raw) {
        String value = bounded(raw, MAX_SOUND_LIST_CHARS);
        if (value.isBlank() || "[]".equals(value) || "off".equalsIgnoreCase(value)) {
            return List.of();
        }
        if (!value.contains("{")) {
            return parseLegacySoundList(value);
        }
        try {
            return parseJsonSoundList(parseJson(value));
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * When the text is not a single JSON value, for example {"id":"a:b"},{"id":"c:d"}, it is
     * retried wrapped in brackets so it parses as an array.
     */
    private static JsonElement parseJson(String value) {
        try {
            return JsonParser.parseString(value);
        } catch (RuntimeException firstFailure) {
            return JsonParser.parseString("[" + value + "]");
        }
    }

    /**
     * Splits on commas, semicolons and newlines, and drops blank or unparseable ids. "a:b; ;c:d"
     * yields two sounds with volume 1, pitch 1, no delay, mode 0 and range 16. Parsing stops once
     * 16 valid sounds are collected.
     */
    private static List<EventSound> parseLegacySoundList(String value) {
        List<EventSound> sounds = new ArrayList<>();
        for (String part : value.split("[,;\\n]")) {
            String id = cleanSoundId(part);
            if (!id.isBlank()) {
                sounds.add(new EventSound(id, 1.0f, 1.0f, 0, 0, 16.0f));
            }
            if (sounds.size() >= MAX_SOUNDS_PER_EVENT) {
                break;
            }
        }
        return List.copyOf(sounds);
    }

    /**
     * A lone object yields at most one sound. In an array, non-object elements are skipped, and
     * the loop stops once 16 valid sounds are kept.
     */
    private static List<EventSound> parseJsonSoundList(JsonElement root) {
        List<EventSound> sounds = new ArrayList<>();
        if (root == null || !root.isJsonArray()) {
            addSound(sounds, root);
        } else {
            JsonArray array = root.getAsJsonArray();
            for (JsonElement element : array) {
                addSound(sounds, element);
                if (sounds.size() >= MAX_SOUNDS_PER_EVENT) {
                    break;
                }
            }
        }
        return List.copyOf(sounds);
    }

    /**
     * The id comes from "id", or from "soundId" when "id" is blank or missing, and an invalid id
     * drops the whole entry. Missing or unreadable fields take the defaults: volume 1, pitch 1,
     * delay 0, mode 0, range 16.
     */
    private static void addSound(List<EventSound> sounds, JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        String id = cleanSoundId(firstString(object, "id", "soundId"));
        if (id.isBlank()) {
            return;
        }
        sounds.add(new EventSound(
                id,
                floatProperty(object, 1.0f, 0.0f, 16.0f, "vol", "volume"),
                floatProperty(object, 1.0f, 0.05f, 4.0f, "pitch"),
                intProperty(object, 0, 0, MAX_DELAY_TICKS, "delay"),
                modeProperty(object),
                floatProperty(object, 16.0f, 1.0f, 128.0f, "range")));
    }

    /**
     * Returns the first key holding a non-blank primitive. Numbers and booleans come back as their
     * text form.
     */
    private static String firstString(JsonObject object, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            try {
                String text = value.getAsString();
                if (!text.isBlank()) {
                    return text;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return "";
    }

    /**
     * Tries each key in order until one parses. For {"vol":"loud","volume":2}, "loud" throws, so
     * "volume" supplies 2. A NaN value becomes the fallback before clamping.
     */
    private static float floatProperty(JsonObject object, float fallback, float min, float max, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            try {
                return clamp(value.getAsFloat(), min, max, fallback);
            } catch (RuntimeException ignored) {
            }
        }
        return fallback;
    }

    /**
     * Out-of-range values are clamped, not rejected: a delay of 5000 becomes 1200, and -3 becomes
     * 0.
     */
    private static int intProperty(JsonObject object, int fallback, int min, int max, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            try {
                return Math.max(min, Math.min(max, value.getAsInt()));
            } catch (RuntimeException ignored) {
            }
        }
        return fallback;
    }

    /**
     * Any primitive under "mode" decides the result, so "playMode" is read only when "mode" is
     * absent or not a primitive. A number is tested for 1, and text is matched by name.
     */
    private static int modeProperty(JsonObject object) {
        for (String key : new String[] { "mode", "playMode" }) {
            JsonElement value = object.get(key);
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            try {
                if (value.getAsJsonPrimitive().isNumber()) {
                    return normalizeMode(value.getAsInt());
                }
                return normalizeMode(value.getAsString());
            } catch (RuntimeException ignored) {
            }
        }
        return 0;
    }

    /**
     * For NPCs that Lorvifen recognizes, the line goes as chat only to the target player, in the
     * form "Name: text". The later fallbacks are skipped even when there is no target.
     */
    private static void invokeNpcSay(class_1309 npc, class_3222 target, NpcFireState state, String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        // Fallback order: script NPC object, then a chat line for Lorvifen NPCs, then the CustomNpcs
        // wrapper, then the entity's own say(String).
        if (state != null && invokeSay(state.scriptNpcObject, text)) {
            return;
        }
        if (DwNpcActorApi.isLorvifenNpc(npc)) {
            if (target != null) {
                target.method_7353(
                        TaczNpcFireText.literal(npc.method_5476().getString() + ": " + text),
                        false);
            }
            return;
        }
        try {
            Object wrapped = CustomNpcsCompat.wrapEntity(npc);
            if (invokeSay(wrapped, text)) {
                return;
            }
        } catch (Throwable ignored) {
        }
        invokeSay(npc, text);
    }

    /**
     * Any failure counts as not handled, so the caller moves on to its next option. That covers a
     * missing method, denied access, or an exception thrown inside say.
     */
    private static boolean invokeSay(Object target, String text) {
        if (target == null || text == null) {
            return false;
        }
        try {
            Method method = WarfareReflection.getMethod(target.getClass(), "say", String.class);
            method.setAccessible(true);
            method.invoke(target, text);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the trimmed id only when it parses as a class_2960, and otherwise an empty string.
     */
    private static String cleanSoundId(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        try {
            class_2960.method_60654(value);
            return value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Every value other than 1 maps to 0, so unknown numeric modes play only to the target.
     */
    private static int normalizeMode(int mode) {
        return mode == 1 ? 1 : 0;
    }

    /**
     * Matching is case-insensitive after trimming, so "World " gives 1. Any text outside the
     * listed names, including "1", gives 0.
     */
    private static int normalizeMode(String mode) {
        String clean = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "at", "npc", "world", "position", "pos", "play_sound_at" -> 1;
            default -> 0;
        };
    }

    /**
     * A NaN range becomes 16, and other values are clamped to 1..128.
     */
    private static float soundRange(float range) {
        return clamp(range, 1.0f, 128.0f, 16.0f);
    }

    /**
     * Non-finite input is replaced before clamping: clamp(NaN, 0, 16, 1) is 1, and clamp(20, 0,
     * 16, 1) is 16.
     */
    private static float clamp(float value, float min, float max, float fallback) {
        float clean = Float.isFinite(value) ? value : fallback;
        return Math.max(min, Math.min(max, clean));
    }

    /**
     * A null value becomes an empty string. Text is trimmed first and then truncated, so
     * surrounding spaces do not count toward the limit.
     */
    private static String bounded(String value, int maxLength) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Takes a level, a search box and a filter, and returns the matching living entities. play
     * treats a null result as no listeners.
     */
    @FunctionalInterface
    interface LivingEntityQuery {
        List<class_1309> query(class_3218 level, class_238 box, Predicate<class_1309> predicate);
    }

    /**
     * Stores an absolute due time and the target's entity id rather than the entity itself. The
     * compact constructor normalizes id, mode and range.
     */
    record PendingSound(long dueAtMs, int targetEntityId, String id, float volume, float pitch, int mode, float range) {
        PendingSound {
            id = id == null ? "" : id;
            mode = normalizeMode(mode);
            range = soundRange(range);
        }
    }

    /**
     * The constructor guarantees a non-null id, a delay of 0..1200, a mode of 0 or 1, and a range
     * of 1..128. Volume and pitch are clamped elsewhere, in floatProperty and play.
     */
    record EventSound(String id, float volume, float pitch, int delayTicks, int mode, float range) {
        EventSound {
            id = id == null ? "" : id;
            delayTicks = Math.max(0, Math.min(MAX_DELAY_TICKS, delayTicks));
            mode = normalizeMode(mode);
            range = soundRange(range);
        }
    }
}
