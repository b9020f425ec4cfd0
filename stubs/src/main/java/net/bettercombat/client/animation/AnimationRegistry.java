// Stand-in for Better Combat: AnimationRegistry, the keyframe animations by id, read from the
// animations.json the stand-in ships: per clip its begin, end and stop ticks and, per body part and
// axis, keyframes [tick, value, ease].
package net.bettercombat.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.AnimationFormat;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class AnimationRegistry {
    private static final Map<String, KeyframeAnimation> animations = new HashMap<>();

    private AnimationRegistry() {
    }

    /**
     * Takes no resource manager and reads only the bundled animations.json, in its own keyframe
     * layout, unlike Better Combat, which loads every attack animation file from the game's
     * resources on each resource reload through Player Animator's serializer.
     */
    public static void load() {
        try (Reader reader = new InputStreamReader(AnimationRegistry.class.getResourceAsStream(
                "/standin-mods/bettercombat/animations.json"), StandardCharsets.UTF_8)) {
            animations.clear();
            for (Map.Entry<String, JsonElement> clip : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                animations.put(clip.getKey(), read(clip.getKey(), clip.getValue().getAsJsonObject()));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static KeyframeAnimation read(String id, JsonObject json) {
        KeyframeAnimation.AnimationBuilder builder = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        builder.beginTick = json.get("beginTick").getAsInt();
        builder.endTick = json.get("endTick").getAsInt();
        builder.stopTick = json.get("stopTick").getAsInt();
        for (Map.Entry<String, JsonElement> part : json.getAsJsonObject("parts").entrySet()) {
            KeyframeAnimation.StateCollection states = builder.getPart(part.getKey());
            if (states == null) {
                throw new IllegalArgumentException(id + ": no body part " + part.getKey());
            }
            for (Map.Entry<String, JsonElement> axis : part.getValue().getAsJsonObject().entrySet()) {
                KeyframeAnimation.StateCollection.State state = switch (axis.getKey()) {
                    case "x" -> states.x;
                    case "y" -> states.y;
                    case "z" -> states.z;
                    case "pitch" -> states.pitch;
                    case "yaw" -> states.yaw;
                    case "roll" -> states.roll;
                    case "bend" -> states.bend;
                    case "bendDirection" -> states.bendDirection;
                    default -> throw new IllegalArgumentException(id + ": no axis " + axis.getKey());
                };
                for (JsonElement element : axis.getValue().getAsJsonArray()) {
                    JsonArray frame = element.getAsJsonArray();
                    state.addKeyFrame(frame.get(0).getAsInt(), frame.get(1).getAsFloat(),
                            frame.size() > 2 ? Ease.valueOf(frame.get(2).getAsString()) : Ease.LINEAR);
                }
            }
            states.fullyEnablePart(false);
        }
        return builder.setName(id).build();
    }
}
