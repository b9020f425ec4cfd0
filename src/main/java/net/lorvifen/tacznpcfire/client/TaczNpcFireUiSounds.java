/*
 * Plays GUI sound cues, each tied to a sound id in the "lorvifen_warfare" namespace. Playback is
 * gated by two config values: an enabled flag, and a volume clamped to 0 to 1. Either one falls
 * back to its default when the config cannot be read. The sound manager's play method is found
 * reflectively under either of two names and cached. Any failure is logged once and otherwise
 * ignored.
 */
package net.lorvifen.tacznpcfire.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.lorvifen.tacznpcfire.TaczNpcFireConfig;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5820;

import org.slf4j.Logger;

/**
 * Plays the optional DW GUI sound cues.
 */
public final class TaczNpcFireUiSounds {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final class_2960 BUTTON_CLICK = class_2960.method_60655(
        "lorvifen_warfare", "ui.button_click");
    private static final class_2960 CATEGORY_OPEN = class_2960.method_60655(
        "lorvifen_warfare", "ui.category_open");
    private static final class_2960 OPEN_GUI = class_2960.method_60655(
        "lorvifen_warfare", "ui.open_gui");

    /**
     * Cached play method, shared across threads through volatile; it is replaced whenever a sound
     * manager of an incompatible type is seen.
     */
    private static volatile Method playMethod;
    /**
     * Set after the first logged failure so later failures stay silent; not volatile.
     */
    private static boolean playbackFailureLogged;

    public enum Cue {
        BUTTON(BUTTON_CLICK),
        CATEGORY(CATEGORY_OPEN),
        OPEN(OPEN_GUI);

        private final class_2960 soundId;

        Cue(class_2960 soundId) {
            this.soundId = soundId;
        }
    }

    private TaczNpcFireUiSounds() {
    }

    /**
     * Does nothing when no client instance is returned.
     */
    public static void playOpen() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft != null) {
            play(minecraft.method_1483(), Cue.OPEN);
        }
    }

    public static void play(class_1144 soundManager, Cue cue) {
        if (soundManager == null || cue == null || !soundsEnabled()) {
            return;
        }
        // The configured volume is clamped, so 1.7 plays at 1.0 and -0.2 becomes 0.0, which skips
        // playback entirely.
        float volume = configuredVolume();
        if (volume <= 0.0F) {
            return;
        }
        try {
            // The sound is built fresh on every call, with a random source seeded from
            // System.nanoTime.
            class_1109 sound = new class_1109(
                cue.soundId,
                class_3419.field_15250,
                volume,
                1.0F,
                new class_5820(System.nanoTime()),
                false,
                0,
                class_1113.class_1114.field_5478,
                0.0,
                0.0,
                0.0,
                true
            );
            publicPlayMethod(soundManager.getClass()).invoke(soundManager, sound);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            logPlaybackFailureOnce(exception);
        }
    }

    /**
     * Defaults to enabled when the config cannot be read.
     */
    private static boolean soundsEnabled() {
        try {
            return TaczNpcFireConfig.CLIENT_UI_SOUNDS_ENABLED.get();
        } catch (IllegalStateException | LinkageError ignored) {
            // Config not available; fall back to the default.
            return true;
        }
    }

    /**
     * Defaults to full volume when the config cannot be read.
     */
    private static float configuredVolume() {
        try {
            double configured = TaczNpcFireConfig.CLIENT_UI_SOUND_VOLUME.get();
            return (float) Math.max(0.0, Math.min(1.0, configured));
        } catch (IllegalStateException | LinkageError ignored) {
            return 1.0F;
        }
    }

    private static Method publicPlayMethod(Class<?> soundManagerType) throws NoSuchMethodException {
        Method cached = playMethod;
        // The cached method is reused only if it is declared on a supertype of (or the same type
        // as) the given manager; otherwise the lookup runs again.
        if (cached != null && cached.getDeclaringClass().isAssignableFrom(soundManagerType)) {
            return cached;
        }
        // Tries the first name, then "play", and caches whichever resolves first.
        for (String name : new String[] {"m_120367_", "play"}) {
            try {
                cached = WarfareReflection.getMethod(soundManagerType, name, class_1113.class);
                playMethod = cached;
                return cached;
            } catch (NoSuchMethodException ignored) {
                // Try the next candidate name.
            }
        }
        throw new NoSuchMethodException("SoundManager.play(SoundInstance)");
    }

    private static void logPlaybackFailureOnce(Throwable exception) {
        if (playbackFailureLogged) {
            return;
        }
        playbackFailureLogged = true;
        LOGGER.warn("[lorvifen_warfare] DW GUI sound playback failed.", exception);
    }
}
