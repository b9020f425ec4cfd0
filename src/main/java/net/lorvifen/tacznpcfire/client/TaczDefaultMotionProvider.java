/*
 * Maps a gun item stack to a TACZ third-person player-animation profile id and looks up named
 * keyframe clips in the PlayerAnimator asset manager's animation map, which it reads through a
 * mixin accessor. A lookup tries the profile's animationId map first. For an "_upper" clip missing
 * from a profile that differs from its fallback, it substitutes the profile's aim or hold pose,
 * and reload and fire requests get non-looping copies cached per profile. Otherwise the lookup
 * falls back to the fallbackId map. A LinkageError or RuntimeException while reaching TACZ is
 * logged once, and the caller gets the default profile or an empty result.
 */
package net.lorvifen.tacznpcfire.client;

import com.mojang.logging.LogUtils;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.compat.playeranimator.animation.PlayerAnimatorAssetManager;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.mixin.client.TaczPlayerAnimatorAssetManagerAccessor;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.slf4j.Logger;

/** Resolves named PlayerAnimator clips from the TACZ gun motion profiles. */
final class TaczDefaultMotionProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final class_2960 RIFLE_PROFILE = class_2960.method_60655("tacz", "rifle_default.player_animation");
    private static final class_2960 PISTOL_PROFILE = class_2960.method_60655("tacz", "pistol_default.player_animation");
    /**
     * Set by the first logged failure so that later failures stay silent; nothing resets it.
     */
    private static boolean accessFailureLogged;
    /**
     * Per profile id, the non-looping clips built by finiteHold, keyed by clip name; weak keys let
     * an entry go once its profile id is no longer referenced elsewhere.
     */
    private static final Map<class_2960, Map<String, FiniteHold>> FINITE_HOLDS = new WeakHashMap<>();

    private TaczDefaultMotionProvider() {
    }

    static class_2960 defaultProfile(boolean pistol) {
        return pistol ? PISTOL_PROFILE : RIFLE_PROFILE;
    }

    /**
     * Uses the animator id the gun's display declares, else the pistol or rifle default; a failure
     * inside TACZ classes also yields that default.
     */
    static class_2960 gunProfile(class_1799 stack, boolean pistol) {
        try {
            GunDisplayInstance display = TimelessAPI.getGunDisplay(stack).orElse(null);
            class_2960 declared = display == null ? null : display.getPlayerAnimator3rd();
            return declared == null ? defaultProfile(pistol) : declared;
        } catch (LinkageError | RuntimeException exception) {
            logAccessFailureOnce(exception);
            return defaultProfile(pistol);
        }
    }

    static Optional<KeyframeAnimation> get(DwGunMotionProfile profile, String name) {
        // Blank or null names return empty before the asset manager is touched.
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        try {
            PlayerAnimatorAssetManager manager = PlayerAnimatorAssetManager.get();
            Map<class_2960, ? extends Map<String, KeyframeAnimation>> profiles =
                    ((TaczPlayerAnimatorAssetManagerAccessor) manager).lorvifenWarfare$getAnimations();
            return get(profile, name, profiles);
        } catch (LinkageError | RuntimeException exception) {
            logAccessFailureOnce(exception);
            return Optional.empty();
        }
    }

    static Optional<KeyframeAnimation> get(
            DwGunMotionProfile profile, String name, Map<class_2960, ? extends Map<String, KeyframeAnimation>> profiles) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        // Example: animationId A, fallback B, name "Reload_Upper" gives key "reload_upper"; if A
        // lacks it, A's "hold_upper" is wrapped by finiteHold into a non-looping clip named
        // "reload_upper".
        String key = name.toLowerCase(Locale.ROOT);
        Map<String, KeyframeAnimation> preferred = profiles.get(profile.animationId());
        KeyframeAnimation animation = preferred == null ? null : preferred.get(key);
        // Substitution runs only when the profile's own map exists and differs from the fallback,
        // so a default profile goes straight to its real clips.
        if (animation == null && preferred != null && !profile.animationId().equals(profile.fallbackId())
                && key.endsWith("_upper")) {
            // "aim_fire_upper" borrows "aim_upper", and every other upper clip borrows
            // "hold_upper"; "hold_upper" is the second choice when "aim_upper" is absent.
            KeyframeAnimation hold = preferred.get("aim_fire_upper".equals(key) ? "aim_upper" : "hold_upper");
            if (hold == null) {
                hold = preferred.get("hold_upper");
            }
            if (hold != null) {
                // A looping hold would never end a reload or fire clip, so those get a finite
                // copy; other substitutes use the hold as it is.
                animation = "reload_upper".equals(key) || key.endsWith("fire_upper")
                        ? finiteHold(profile.animationId(), hold, key)
                        : hold;
            }
        }
        if (animation == null) {
            Map<String, KeyframeAnimation> fallback = profiles.get(profile.fallbackId());
            animation = fallback == null ? null : fallback.get(key);
        }
        return Optional.ofNullable(animation);
    }

    private static KeyframeAnimation finiteHold(class_2960 profile, KeyframeAnimation hold, String name) {
        // A cached clip is reused only while its source is the same hold instance; a new hold
        // instance rebuilds it and replaces the entry.
        Map<String, FiniteHold> clips = FINITE_HOLDS.computeIfAbsent(profile, ignored -> new HashMap<>());
        FiniteHold cached = clips.get(name);
        if (cached != null && cached.source() == hold) {
            return cached.animation();
        }

        // Building from a mutable copy leaves the shared looping hold clip unchanged.
        KeyframeAnimation.AnimationBuilder builder = hold.mutableCopy();
        builder.isLooped = false;
        builder.setName(name);
        KeyframeAnimation animation = builder.build();
        clips.put(name, new FiniteHold(hold, animation));
        return animation;
    }

    private record FiniteHold(KeyframeAnimation source, KeyframeAnimation animation) {
    }

    private static void logAccessFailureOnce(Throwable exception) {
        if (accessFailureLogged) {
            return;
        }
        accessFailureLogged = true;
        LOGGER.warn("[lorvifen_warfare] TACZ gun motion access failed; using the built-in emergency profile.", exception);
    }
}
