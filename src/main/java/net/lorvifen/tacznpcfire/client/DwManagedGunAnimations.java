/*
 * Supplies keyframe animations for guns held by NPCs. profileFor builds a DwGunMotionProfile with
 * a preferred motion id and a fallback id, and get first asks TaczDefaultMotionProvider for a
 * named clip before using built-in clips. The built-in clips are made once when the class loads,
 * in one map for pistols and one for rifles, each keyed by a lowercase clip name. Lower-body clips
 * are 20-tick loops of leg and body-pitch keyframes. Upper-body clips move the arms and body from
 * an UpperPose, and the one-shot fire and reload clips end on the pose they start from.
 */
package net.lorvifen.tacznpcfire.client;

import dev.kosmx.playerAnim.core.data.AnimationFormat;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

/**
 * Fallback keyframe animations for managed NPC guns: lower-body locomotion loops and upper-body
 * hold, aim, fire and reload poses, built separately for the rifle and pistol archetypes.
 */
final class DwManagedGunAnimations {

    /**
     * Both maps are immutable copies, so code that reads them through get cannot change the
     * built-in clips.
     */
    private static final Map<String, KeyframeAnimation> FALLBACK_RIFLE = buildProfile(false);
    private static final Map<String, KeyframeAnimation> FALLBACK_PISTOL = buildProfile(true);

    private DwManagedGunAnimations() {
    }

    /**
     * Only the "tacz" adapter asks TaczDefaultMotionProvider for an id tied to the item stack.
     * Every other adapter passes null, which the overload below turns into the default id.
     */
    static DwGunMotionProfile profileFor(class_1799 stack, ManagedGunInfo gun) {
        boolean pistol = gun.category().usesPistolAnimation();
        class_2960 preferredId =
                "tacz".equals(gun.adapterId())
                        ? TaczDefaultMotionProvider.gunProfile(stack, pistol)
                        : null;
        return profileFor(gun, preferredId);
    }

    /**
     * The pistol or rifle choice comes only from the gun category, never from the stack.
     */
    static DwGunMotionProfile profileFor(
            ManagedGunInfo gun,
            class_2960 declaredId) {
        boolean pistol = gun.category().usesPistolAnimation();
        class_2960 fallbackId =
                TaczDefaultMotionProvider.defaultProfile(pistol);
        // A declared id is used only when the adapter is "tacz" and the id is not null. In every
        // other case the preferred id and the fallback id are the same default. For example, a
        // non-tacz gun that declares an id still ends up with the default for both.
        class_2960 preferredId =
                "tacz".equals(gun.adapterId()) && declaredId != null
                        ? declaredId
                        : fallbackId;
        return new DwGunMotionProfile(
                gun.adapterId(),
                gun.weaponId(),
                preferredId,
                fallbackId,
                pistol);
    }

    /**
     * A null id returns empty without asking the provider.
     */
    static Optional<KeyframeAnimation> get(DwGunMotionProfile profile, String id) {
        if (id == null) {
            return Optional.empty();
        }
        // The provider gets the id unchanged, and its result wins whenever it returns one.
        Optional<KeyframeAnimation> taczAnimation =
                TaczDefaultMotionProvider.get(profile, id);
        if (taczAnimation.isPresent()) {
            return taczAnimation;
        }
        Map<String, KeyframeAnimation> source =
                profile.pistol() ? FALLBACK_PISTOL : FALLBACK_RIFLE;
        // The built-in lookup lowercases the id with the root locale, so "Walk_Lower" finds
        // "walk_lower". An unknown name gives empty.
        return Optional.ofNullable(source.get(id.toLowerCase(Locale.ROOT)));
    }

    /**
     * Builds fourteen clips, and each map key matches the clip's own name. The six lower-body
     * clips ignore the pistol flag, so both maps get the same leg motion. Only the upper-body
     * clips differ between the two archetypes.
     */
    private static Map<String, KeyframeAnimation> buildProfile(boolean pistol) {
        Map<String, KeyframeAnimation> values = new HashMap<>();

        KeyframeAnimation hold = lowerLoop("hold_lower", 0.0F);
        values.put("hold_lower", hold);
        values.put("walk_lower", lowerLoop("walk_lower", 1.8F));
        values.put("run_lower", lowerLoop("run_lower", 3.6F));
        values.put("crouch_lower", lowerLoop("crouch_lower", 7.0F));
        values.put("crouch_walk_lower", lowerLoop("crouch_walk_lower", 7.0F));
        values.put("ride_lower", lowerLoop("ride_lower", 4.0F));

        // The last argument is added to both arm pitches only. For example, run_upper on a rifle
        // moves the right arm from -58 to -54 degrees.
        values.put("hold_upper", upperLoop("hold_upper", pistol, false, 0.0F));
        values.put("walk_upper", upperLoop("walk_upper", pistol, false, 1.5F));
        values.put("run_upper", upperLoop("run_upper", pistol, false, 4.0F));
        values.put("crouch_walk_upper", upperLoop("crouch_walk_upper", pistol, false, 3.0F));

        KeyframeAnimation aim = upperLoop("aim_upper", pistol, true, 0.0F);
        values.put("aim_upper", aim);
        // The hip and aimed fire clips are built in different ways; see fireOnce.
        values.put("normal_fire_upper", fireOnce("normal_fire_upper", pistol, false));
        values.put("aim_fire_upper", fireOnce("aim_fire_upper", pistol, true));
        values.put("reload_upper", reloadOnce(pistol));

        return Map.copyOf(values);
    }

    /**
     * The body pitch is the same at ticks 0 and 20, so the body holds a steady lean for the whole
     * loop, such as 3.6 degrees for running. The leg keyframes are added by clip name.
     */
    private static KeyframeAnimation lowerLoop(String name, float pitch) {
        KeyframeAnimation.AnimationBuilder builder = builder(name, 20, true);
        add(builder.body.pitch, 0, pitch);
        add(builder.body.pitch, 20, pitch);
        addLowerLegFrames(builder, name);
        return builder.build();
    }

    private static void addLowerLegFrames(
            KeyframeAnimation.AnimationBuilder builder,
            String name) {
        // A name not listed here adds no leg keyframes, so the clip only carries the body lean.
        switch (name) {
            case "hold_lower" -> {
                // The first and last frames are equal, so the loop wraps from tick 20 back to tick
                // 0 without a jump. Every case below follows the same rule.
                addLegRotation(builder, 0, 17.41399f, 4.13128f, 2.15338f, -4.99527f, -0.21782f, -2.49050f);
                addLegRotation(builder, 6, 17.91493f, 4.11233f, 2.18938f, -4.24597f, -0.18521f, -2.49313f);
                addLegRotation(builder, 14, 17.91493f, 4.11233f, 2.18938f, -4.24597f, -0.18521f, -2.49313f);
                addLegRotation(builder, 20, 17.41399f, 4.13128f, 2.15338f, -4.99527f, -0.21782f, -2.49050f);
            }
            case "walk_lower" -> {
                // The legs are keyed on different ticks so they move out of phase. The right leg
                // is furthest forward at about 45 degrees on ticks 0 and 20, and the left reaches
                // about 42 degrees at tick 10.
                addRightLegRotation(builder, 0, 45.41390f, 2.15009f, -0.86702f);
                addRightLegRotation(builder, 4, 14.95195f, 3.73420f, 1.33755f);
                addRightLegRotation(builder, 7, -16.48058f, 4.62541f, -1.94829f);
                addRightLegRotation(builder, 10, -24.68831f, 4.61783f, -2.61060f);
                addRightLegRotation(builder, 14, 6.64831f, 4.14096f, 0.82388f);
                addRightLegRotation(builder, 20, 45.41390f, 2.15009f, -0.86702f);
                addLeftLegRotation(builder, 0, -23.48436f, -0.75155f, -2.38443f);
                addLeftLegRotation(builder, 4, 6.24039f, 0.50913f, -2.34564f);
                addLeftLegRotation(builder, 10, 42.47292f, 1.87213f, -1.65714f);
                addLeftLegRotation(builder, 14, 10.98742f, 0.69024f, -2.23568f);
                addLeftLegRotation(builder, 17, -15.49090f, -0.40915f, -2.40204f);
                addLeftLegRotation(builder, 20, -23.48436f, -0.75155f, -2.38443f);
            }
            case "run_lower" -> {
                addRightLegRotation(builder, 0, 55.42067f, 2.26796f, -0.48032f);
                addRightLegRotation(builder, 3, 32.47452f, 3.15913f, 2.39926f);
                addRightLegRotation(builder, 7, -29.00571f, 4.09411f, -2.90423f);
                addRightLegRotation(builder, 10, -24.68831f, 4.61783f, -2.61060f);
                addRightLegRotation(builder, 13, 6.64831f, 4.14096f, 0.82388f);
                addRightLegRotation(builder, 20, 55.42067f, 2.26796f, -0.48032f);
                addLeftLegRotation(builder, 0, -23.48436f, -0.75155f, -0.95943f);
                addLeftLegRotation(builder, 3, 6.24039f, 0.50913f, -0.92064f);
                addLeftLegRotation(builder, 10, 52.47569f, 2.13142f, 0.11815f);
                addLeftLegRotation(builder, 13, 28.47854f, 1.33046f, -0.49984f);
                addLeftLegRotation(builder, 17, -27.98137f, -0.91922f, -0.83168f);
                addLeftLegRotation(builder, 20, -23.48436f, -0.75155f, -0.95943f);
            }
            // Crouching uses just two identical frames, so the legs hold one bent pose.
            case "crouch_lower" -> {
                addLegRotation(builder, 0, 34.28899f, 4.13128f, 2.15338f, -0.74527f, -0.21782f, -2.49050f);
                addLegRotation(builder, 20, 34.28899f, 4.13128f, 2.15338f, -0.74527f, -0.21782f, -2.49050f);
            }
            case "crouch_walk_lower" -> {
                addRightLegRotation(builder, 0, 34.28899f, 4.13128f, 2.15338f);
                addRightLegRotation(builder, 5, 26.76194f, 4.07052f, 1.48205f);
                addRightLegRotation(builder, 10, -8.83648f, 4.48460f, -1.25018f);
                addRightLegRotation(builder, 20, 34.28899f, 4.13128f, 2.15338f);
                addLeftLegRotation(builder, 0, -0.74527f, -0.21782f, -2.49050f);
                addLeftLegRotation(builder, 10, 34.22638f, 1.24970f, -2.16541f);
                addLeftLegRotation(builder, 15, 26.92079f, 0.92283f, -2.20069f);
                addLeftLegRotation(builder, 20, -0.74527f, -0.21782f, -2.49050f);
            }
            // Riding spreads both legs with large yaw angles of opposite sign and holds them
            // still.
            case "ride_lower" -> {
                addLegRotation(builder, 0, -71.74803f, 31.51744f, 4.81275f, -74.99453f, -30.21782f, -2.49324f);
                addLegRotation(builder, 20, -71.74803f, 31.51744f, 4.81275f, -74.99453f, -30.21782f, -2.49324f);
            }
            default -> {
            }
        }
    }

    /**
     * Sets both legs at one tick, for poses where the legs share keyframe timing.
     */
    private static void addLegRotation(
            KeyframeAnimation.AnimationBuilder builder,
            int tick,
            float rightPitch,
            float rightYaw,
            float rightRoll,
            float leftPitch,
            float leftYaw,
            float leftRoll) {
        add(builder.rightLeg.pitch, tick, rightPitch);
        add(builder.rightLeg.yaw, tick, rightYaw);
        add(builder.rightLeg.roll, tick, rightRoll);
        add(builder.leftLeg.pitch, tick, leftPitch);
        add(builder.leftLeg.yaw, tick, leftYaw);
        add(builder.leftLeg.roll, tick, leftRoll);
    }

    /**
     * The one-leg helpers let each leg have its own keyframe ticks.
     */
    private static void addRightLegRotation(
            KeyframeAnimation.AnimationBuilder builder,
            int tick,
            float pitch,
            float yaw,
            float roll) {
        add(builder.rightLeg.pitch, tick, pitch);
        add(builder.rightLeg.yaw, tick, yaw);
        add(builder.rightLeg.roll, tick, roll);
    }

    private static void addLeftLegRotation(
            KeyframeAnimation.AnimationBuilder builder,
            int tick,
            float pitch,
            float yaw,
            float roll) {
        add(builder.leftLeg.pitch, tick, pitch);
        add(builder.leftLeg.yaw, tick, yaw);
        add(builder.leftLeg.roll, tick, roll);
    }

    /**
     * Keys the same pose at ticks 0 and 20, so the loop is a held pose rather than a motion.
     */
    private static KeyframeAnimation upperLoop(
            String name,
            boolean pistol,
            boolean aim,
            float pitchOffset) {
        KeyframeAnimation.AnimationBuilder builder = builder(name, 20, true);
        UpperPose pose = pose(pistol, aim, pitchOffset);
        addPose(builder, 0, pose);
        addPose(builder, 20, pose);
        return builder.build();
    }

    /**
     * Hip fire lasts 5 ticks. Both arm pitches kick by -10 degrees for a pistol or -7 for a rifle
     * at tick 1, settle to -3 or -2 at tick 3, and return at tick 5. Traced for a rifle, the right
     * arm pitch goes -58, -65, -60, -58.
     */
    private static KeyframeAnimation fireOnce(String name, boolean pistol, boolean aim) {
        if (aim) {
            return aimedFireOnce(name, pistol);
        }
        KeyframeAnimation.AnimationBuilder builder = builder(name, 5, false);
        UpperPose pose = pose(pistol, aim, 0.0F);
        addPose(builder, 0, pose);
        addPose(builder, 1, pose.recoiled(pistol ? -10.0F : -7.0F));
        addPose(builder, 3, pose.recoiled(pistol ? -3.0F : -2.0F));
        addPose(builder, 5, pose);
        return builder.build();
    }

    /**
     * Aimed fire lasts 7 ticks and uses hand-set poses instead of recoiled. At tick 4 the body is
     * back at the aim pose's values and the arms are within about a degree of it, and tick 7
     * matches the aim pose exactly.
     */
    private static KeyframeAnimation aimedFireOnce(String name, boolean pistol) {
        KeyframeAnimation.AnimationBuilder builder = builder(name, 7, false);
        UpperPose ready = pose(pistol, true, 0.0F);
        addPose(builder, 0, ready);
        addPose(builder, 1, pistol
                ? new UpperPose(-89.25119f, -0.05452f, 2.49941f,
                -82.03016f, 37.73706f, 5.84802f,
                11.44886f, 17.13900f, 0.54410f)
                : new UpperPose(-89.25119f, -0.05452f, 2.49941f,
                -110.18625f, 32.58721f, -28.01309f,
                14.94886f, 46.63900f, 7.29410f));
        addPose(builder, 2, pistol
                ? new UpperPose(-90.00048f, -0.02181f, 2.49990f,
                -82.03016f, 37.73706f, 5.84802f,
                9.62193f, 13.74680f, 0.26036f)
                : new UpperPose(-90.00048f, -0.02181f, 2.49990f,
                -110.18625f, 32.58721f, -28.01309f,
                13.12193f, 43.24680f, 7.01036f));
        addPose(builder, 4, pistol
                ? new UpperPose(-89.75071f, -0.03271f, 2.49979f,
                -81.17107f, 38.45629f, 5.59914f,
                9.83072f, 14.87678f, 0.03426f)
                : new UpperPose(-89.75071f, -0.03271f, 2.49979f,
                -109.42107f, 33.20629f, -28.40086f,
                13.33178f, 44.30588f, 6.88559f));
        addPose(builder, 7, ready);
        return builder.build();
    }

    /**
     * The reload lasts 18 ticks. It starts and ends on the hip pose, not the aim pose, with two
     * in-between poses at ticks 4 and 11.
     */
    private static KeyframeAnimation reloadOnce(boolean pistol) {
        KeyframeAnimation.AnimationBuilder builder = builder("reload_upper", 18, false);
        UpperPose ready = pose(pistol, false, 0.0F);
        addPose(builder, 0, ready);
        addPose(builder, 4, pistol
                ? new UpperPose(-54.0F, -18.0F, 18.0F, -82.0F, 34.0F, -42.0F, 9.0F, 12.0F, 2.0F)
                : new UpperPose(-48.0F, -28.0F, 16.0F, -92.0F, 42.0F, -46.0F, 10.0F, 18.0F, 3.0F));
        addPose(builder, 11, pistol
                ? new UpperPose(-70.0F, -10.0F, 12.0F, -112.0F, 28.0F, -22.0F, 6.0F, 16.0F, 2.0F)
                : new UpperPose(-76.0F, -18.0F, 10.0F, -118.0F, 30.0F, -28.0F, 7.0F, 20.0F, 2.0F));
        addPose(builder, 18, ready);
        return builder.build();
    }

    /**
     * The offset shifts only the two arm pitches and leaves the body alone. Both aim poses put the
     * right arm at the same angles (-90.5, 0, 2.5) and differ in the left arm and body.
     */
    private static UpperPose pose(boolean pistol, boolean aim, float pitchOffset) {
        if (pistol) {
            return aim
                    ? new UpperPose(-90.5f + pitchOffset, 0.0f, 2.5f,
                    -82.03016f + pitchOffset, 37.73706f, 5.84802f,
                    9.83072f, 14.87678f, 0.03426f)
                    : new UpperPose(-78.0f + pitchOffset, -8.0f, 8.0f,
                    -88.0f + pitchOffset, 24.0f, -18.0f,
                    4.0f, 14.0f, 2.0f);
        }
        return aim
                ? new UpperPose(-90.5f + pitchOffset, 0.0f, 2.5f,
                -110.18625f + pitchOffset, 32.58721f, -28.01309f,
                13.33178f, 44.30588f, 6.88559f)
                : new UpperPose(-58.0f + pitchOffset, -4.0f, 4.0f,
                -72.0f + pitchOffset, 28.0f, -24.0f,
                6.0f, 26.0f, 4.0f);
    }

    /**
     * endTick is kept at 1 or more, and stopTick one past it at 2 or more. For example, 20 gives
     * end 20 and stop 21, and 0 gives end 1 and stop 2. returnTick 0 makes a looped clip restart
     * from its first tick.
     */
    private static KeyframeAnimation.AnimationBuilder builder(
            String name,
            int endTick,
            boolean looped) {
        KeyframeAnimation.AnimationBuilder builder =
                new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        builder.beginTick = 0;
        builder.endTick = Math.max(1, endTick);
        builder.stopTick = Math.max(2, endTick + 1);
        builder.isLooped = looped;
        builder.returnTick = 0;
        builder.setName(name);
        builder.setAuthor("lorvifen_warfare");
        return builder;
    }

    private static void addPose(
            KeyframeAnimation.AnimationBuilder builder,
            int tick,
            UpperPose pose) {
        add(builder.rightArm.pitch, tick, pose.rightPitch);
        add(builder.rightArm.yaw, tick, pose.rightYaw);
        add(builder.rightArm.roll, tick, pose.rightRoll);
        add(builder.leftArm.pitch, tick, pose.leftPitch);
        add(builder.leftArm.yaw, tick, pose.leftYaw);
        add(builder.leftArm.roll, tick, pose.leftRoll);
        add(builder.body.pitch, tick, pose.bodyPitch);
        add(builder.body.yaw, tick, pose.bodyYaw);
        add(builder.body.roll, tick, pose.bodyRoll);
    }

    /**
     * Enables the part so the animation drives it whenever it has a keyframe. Parts never passed
     * here are not enabled by this class.
     */
    private static void add(
            KeyframeAnimation.StateCollection.State state,
            int tick,
            float degrees) {
        state.setEnabled(true);
        // Angles are given in degrees but stored in radians, eased in and out on a sine curve. For
        // example, 45.4139 degrees becomes about 0.7926.
        state.addKeyFrame(tick, (float) Math.toRadians(degrees), Ease.INOUTSINE);
    }

    /**
     * Nine angles in degrees: the right arm, then the left arm, then the body, each as pitch, yaw
     * and roll.
     */
    private record UpperPose(
            float rightPitch,
            float rightYaw,
            float rightRoll,
            float leftPitch,
            float leftYaw,
            float leftRoll,
            float bodyPitch,
            float bodyYaw,
            float bodyRoll) {

        /**
         * Adds the recoil to both arm pitches and 12 percent of it to the body pitch, leaving yaw
         * and roll alone. For example, a -10 kick on the pistol hip pose moves the body pitch from
         * 4 to 2.8.
         */
        UpperPose recoiled(float recoil) {
            return new UpperPose(
                    rightPitch + recoil,
                    rightYaw,
                    rightRoll,
                    leftPitch + recoil,
                    leftYaw,
                    leftRoll,
                    bodyPitch + recoil * 0.12f,
                    bodyYaw,
                    bodyRoll);
        }
    }
}
