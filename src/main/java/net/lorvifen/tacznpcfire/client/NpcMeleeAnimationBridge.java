/*
 * Drives melee attack and weapon-pose animations for entities through the Better Combat and
 * player-animator libraries, reaching most of them by reflection. signalMelee is the entry point:
 * on first use it installs one attack layer and four pose layers into the entity's AnimationStack,
 * then refreshes the poses from the held stack's weapon attributes, picks an eligible attack and
 * plays a retimed copy of that attack's keyframe animation. Per-entity data lives in a weak map of
 * State records. Resolved reflective handles and failure flags are static and shared by every
 * entity. Render code calls the applyProxy methods, which act only inside the played attack's time
 * window.
 */
package net.lorvifen.tacznpcfire.client;

import com.mojang.logging.LogUtils;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_4587;
import net.minecraft.class_7923;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Installs Better Combat's attack and pose layers on animated entities through
 * reflection and drives them for NPC melee attacks.
 */
final class NpcMeleeAnimationBridge {
    /**
     * Outcome of a melee request, returned by signalMelee and also stored in State.lastResult;
     * only PLAYED lets the applyProxy transforms run.
     */
    enum PlaybackResult {
        PLAYED,
        UNAVAILABLE,
        NO_ANIMATION,
        FAILED
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Registry id of the animation used whenever the main-hand stack counts as unarmed; weapon
     * attributes are never consulted for it.
     */
    private static final String FIST_ATTACK = "bettercombat:one_handed_punch";
    /**
     * The attack layer is added at this priority, far above the pose layers at 1 to 4, so the
     * attack sits on top of every pose in the stack.
     */
    private static final int BETTERCOMBAT_ATTACK_LAYER_PRIORITY = 2000;
    /**
     * Extra time the proxy transforms stay active after the swing's own duration: five 50 ms
     * steps, so 250 ms.
     */
    private static final long ITEM_TRANSFORM_GRACE_MS = 5L * 50L;

    /**
     * Weak keys let an entity's State be dropped once nothing else holds the entity.
     * resetAfterLocalPlayerClone empties the whole map.
     */
    private static final WeakHashMap<class_1309, State> STATES = new WeakHashMap<>();

    /**
     * Reflective handles, resolved lazily on first need and reused after that; null means not yet
     * resolved. Handles resolved from an object's runtime class assume every later object shares
     * that class.
     */
    private static Method weaponAttributesMethod;
    private static Method attacksMethod;
    private static Method attackConditionsMethod;
    private static Method attackAnimationMethod;
    private static Method attackUpswingMethod;
    private static Method attributesPoseMethod;
    private static Method attributesOffHandPoseMethod;
    private static Method attributesTwoHandedMethod;
    private static Method attributesCategoryMethod;
    private static Field animationsField;
    private static Constructor<?> attackSubStackConstructor;
    private static Constructor<?> poseSubStackConstructor;
    private static Constructor<?> customAnimationPlayerConstructor;
    private static Constructor<?> transmissionGearConstructor;
    private static Field attackSubStackBaseField;
    private static Field attackSubStackSpeedField;
    private static Field attackSubStackMirrorField;
    private static Field poseSubStackBaseField;
    private static Method poseSubStackSetPoseMethod;
    private static Method transmissionSpeedSetMethod;
    private static Method mirrorSetEnabledMethod;
    private static Method vec3HorizontalDistanceMethod;
    private static Field betterCombatConfigField;
    private static Method upswingMultiplierMethod;
    /**
     * Once set, this blocks all further layer installs, weapon-attribute lookups and animation
     * lookups for the rest of the session.
     */
    private static boolean betterCombatApiUnavailable;
    /**
     * Limits logApiFailure to one warning in total, whatever the message.
     */
    private static boolean apiFailureLogged;
    /**
     * Set after the first failed movement lookup, so every later lookup returns 0 at once.
     */
    private static boolean vec3HorizontalDistanceUnavailable;

    private NpcMeleeAnimationBridge() {
    }

    /**
     * Removes this bridge's five layers from every installed animated entity's stack, then forgets
     * all state, so the next signalMelee for any entity builds and installs fresh layers. If one
     * removal throws, the rest of that entity's layers are skipped, but the loop goes on with the
     * next entity.
     */
    static void resetAfterLocalPlayerClone() {
        for (Map.Entry<class_1309, State> entry : STATES.entrySet()) {
            State state = entry.getValue();
            if (state == null || !state.installed || !(entry.getKey() instanceof IAnimatedPlayer animatedPlayer)) {
                continue;
            }
            AnimationStack stack = animatedPlayer.getAnimationStack();
            if (stack == null) {
                continue;
            }
            try {
                stack.removeLayer(state.attackLayer);
                stack.removeLayer(poseBase(state.offHandItemPose));
                stack.removeLayer(poseBase(state.offHandBodyPose));
                stack.removeLayer(poseBase(state.mainHandItemPose));
                stack.removeLayer(poseBase(state.mainHandBodyPose));
            } catch (IllegalAccessException | RuntimeException ex) {
                logApiFailure("Could not remove Better Combat layers", ex);
            }
        }
        STATES.clear();
    }

    /**
     * Plays a Better Combat attack animation on the entity through Better
     * Combat's own attack layer.
     */
    static PlaybackResult signalMelee(class_1309 entity, long durationMs, class_1799 authoritativeMainHand) {
        // Both mods must be loaded; otherwise nothing is created or changed for the entity.
        if (entity == null || !ModList.get().isLoaded("bettercombat")
                || !ModList.get().isLoaded("mobplayeranimator")) {
            return PlaybackResult.UNAVAILABLE;
        }

        // The State is created even when installing fails, so its lastResult records UNAVAILABLE
        // for later checks.
        State state = STATES.computeIfAbsent(entity, ignored -> new State());
        if (!installBetterCombatLayers(entity, state)) {
            state.lastResult = PlaybackResult.UNAVAILABLE;
            return state.lastResult;
        }

        // Marked active before the pose refresh, so the public updatePoseLayers will keep these
        // poses current from now on.
        state.compatibilityActive = true;
        // A null main hand falls back to the field_8037 constant, so later code never handles a
        // null stack.
        class_1799 combatStack = authoritativeMainHand == null ? class_1799.field_8037 : authoritativeMainHand;
        updatePoseLayers(entity, state, combatStack);

        Optional<KeyframeAnimation> animation = chooseAnimation(state, entity, combatStack);
        if (animation.isEmpty()) {
            // Clears the attack animation and the poses and records why, so a stale swing from an
            // earlier call cannot keep playing.
            disableMelee(entity, PlaybackResult.NO_ANIMATION);
            return PlaybackResult.NO_ANIMATION;
        }

        // Clamps the requested length to 50 to 5000 ms: 20 becomes 50 and 9000 becomes 5000.
        long safeDuration = Math.max(50L, Math.min(5000L, durationMs));
        if (!playAttackAnimationLikeBetterCombat(entity, state, animation.get(), safeDuration)) {
            disableMelee(entity, PlaybackResult.FAILED);
            return PlaybackResult.FAILED;
        }

        state.lastResult = PlaybackResult.PLAYED;
        // Example: a 600 ms swing keeps the proxy transforms active until 850 ms from now, the
        // swing plus the 250 ms grace.
        state.activeUntilMs = System.currentTimeMillis() + safeDuration + ITEM_TRANSFORM_GRACE_MS;
        return state.lastResult;
    }

    /** Keeps Better Combat's pose/item layers current without replaying a swing. */
    static void updatePoseLayers(class_1309 entity, class_1799 stack) {
        // Does nothing until signalMelee has installed layers and marked the entity active, and
        // nothing again after disableMelee.
        State state = STATES.get(entity);
        if (state == null || !state.installed || !state.compatibilityActive) {
            return;
        }
        updatePoseLayers(entity, state, stack);
    }

    static void disableMelee(class_1309 entity) {
        disableMelee(entity, PlaybackResult.UNAVAILABLE);
    }

    /**
     * Keeps the State and its installed layers, so a later signalMelee reuses them without
     * installing again.
     */
    private static void disableMelee(class_1309 entity, PlaybackResult result) {
        State state = STATES.get(entity);
        if (state == null) {
            return;
        }
        state.compatibilityActive = false;
        state.activeUntilMs = 0L;
        state.lastResult = result;

        if (state.attackLayer != null) {
            // A null animation empties the attack layer and stops any swing still playing.
            state.attackLayer.setAnimation(null);
        }
        clearPoseLayers(entity);
    }

    /**
     * Clears only Better Combat-owned pose/item channels.
     */
    static void clearPoseLayers(class_1309 entity) {
        State state = STATES.get(entity);
        if (state == null || !state.installed) {
            return;
        }
        // A null animation clears the pose.
        setPose(state.mainHandBodyPose, null, isLeftHanded(entity));
        setPose(state.mainHandItemPose, null, isLeftHanded(entity));
        setPose(state.offHandBodyPose, null, isLeftHanded(entity));
        setPose(state.offHandItemPose, null, isLeftHanded(entity));
    }

    static void applyProxyArmBend(class_1309 source, class_1306 arm, class_4587 poseStack) {
        // Runs only while a PLAYED swing is inside its time window and the library's bend feature
        // is enabled.
        if (!isActiveMeleeTransform(source) || arm == null || poseStack == null || !Helper.isBendEnabled()) {
            return;
        }
        AnimationApplier applier = animationApplier(source);
        if (applier == null || !applier.isActive()) {
            return;
        }
        // field_6182 selects the left parts; every other arm value uses the right ones.
        String part = arm == class_1306.field_6182 ? "leftArm" : "rightArm";
        Vec3f bend = applier.get3DTransform(part, TransformType.BEND, Vec3f.ZERO);
        // The BEND transform's Y value is used as the bend angle and its negated X value as the
        // direction of the bend axis in the horizontal plane.
        float bendAngle = bend.getY();
        float bendAxis = -bend.getX();

        // Translating up by 0.25, rotating, then translating back makes the rotation pivot 0.25
        // units above the current origin instead of at it.
        poseStack.method_46416(0.0F, 0.25F, 0.0F);
        // Example: a bendAxis of 0 gives the axis (1, 0, 0), so the arm bends about X; a bendAxis
        // of pi/2 gives (0, 0, 1).
        Vector3f axis = new Vector3f((float) Math.cos(bendAxis), 0.0F, (float) Math.sin(bendAxis));
        poseStack.method_22907(new Quaternionf().rotateAxis(bendAngle, axis));
        poseStack.method_46416(0.0F, -0.25F, 0.0F);
    }

    /**
     * Applies the animated item rotation and position to the held item's
     * render transform.
     */
    static void applyProxyItemTransform(class_1309 source, class_1306 arm, class_4587 poseStack) {
        // Bend is not required here, only an active swing, so item transforms apply even when
        // bending is disabled.
        if (!isActiveMeleeTransform(source) || arm == null || poseStack == null) {
            return;
        }
        AnimationApplier applier = animationApplier(source);
        if (applier == null || !applier.isActive()) {
            return;
        }
        String part = arm == class_1306.field_6182 ? "leftItem" : "rightItem";
        Vec3f rotation = applier.get3DTransform(part, TransformType.ROTATION, Vec3f.ZERO);
        // Positions are divided by 16 before use: an animated offset of 8 moves the item by 0.5.
        Vec3f position = applier.get3DTransform(part, TransformType.POSITION, Vec3f.ZERO).scale(1.0F / 16.0F);

        poseStack.method_46416(position.getX(), position.getY(), position.getZ());
        // Rotations are applied in Z, Y, X order, each multiplied onto the pose stack after the
        // translation.
        poseStack.method_22907(new Quaternionf().rotationZ(rotation.getZ()));
        poseStack.method_22907(new Quaternionf().rotationY(rotation.getY()));
        poseStack.method_22907(new Quaternionf().rotationX(rotation.getX()));
    }

    /**
     * Returns true only once layers are in the entity's stack. Only IAnimatedPlayer entities
     * qualify. Reflective or linkage errors disable the API for every entity, while other runtime
     * errors just return false so a later call tries again.
     */
    private static boolean installBetterCombatLayers(class_1309 entity, State state) {
        if (state.installed) {
            return true;
        }
        if (betterCombatApiUnavailable || !(entity instanceof IAnimatedPlayer animatedPlayer)) {
            return false;
        }

        try {
            initBetterCombatReflection();
            // The adjustment callback reads the entity's current value on each query, so the tilt
            // follows the entity during the swing instead of being fixed at install time.
            state.attackAdjustmentModifier = new AdjustmentModifier(partName -> attackAdjustment(entity, partName));
            state.attackSubStack = attackSubStackConstructor.newInstance(state.attackAdjustmentModifier);
            state.attackLayer = (ModifierLayer<IAnimation>) attackSubStackBaseField.get(state.attackSubStack);
            state.speedModifier = attackSubStackSpeedField.get(state.attackSubStack);
            state.mirrorModifier = attackSubStackMirrorField.get(state.attackSubStack);

            // The four pose sub-stacks use the four combinations of the two boolean flags, one for
            // each State pose field.
            state.mainHandBodyPose = poseSubStackConstructor.newInstance(null, true, true);
            state.mainHandItemPose = poseSubStackConstructor.newInstance(null, false, true);
            state.offHandBodyPose = poseSubStackConstructor.newInstance(null, true, false);
            state.offHandItemPose = poseSubStackConstructor.newInstance(null, false, false);

            AnimationStack stack = animatedPlayer.getAnimationStack();
            // Returning here leaves installed false, so the next call builds new sub-stacks rather
            // than half-using these ones.
            if (stack == null || state.attackLayer == null) {
                return false;
            }
            // Lower numbers sit lower in the stack: the off-hand item pose is lowest, then
            // off-hand body, main-hand item and main-hand body, with the attack layer at 2000
            // above them all.
            stack.addAnimLayer(1, poseBase(state.offHandItemPose));
            stack.addAnimLayer(2, poseBase(state.offHandBodyPose));
            stack.addAnimLayer(3, poseBase(state.mainHandItemPose));
            stack.addAnimLayer(4, poseBase(state.mainHandBodyPose));
            stack.addAnimLayer(BETTERCOMBAT_ATTACK_LAYER_PRIORITY, state.attackLayer);
            state.installed = true;
            return true;
        } catch (ReflectiveOperationException | LinkageError ex) {
            betterCombatApiUnavailable = true;
            logApiFailure("Better Combat/MPA animation API is incompatible", ex);
            return false;
        } catch (RuntimeException ex) {
            logApiFailure("Could not install Better Combat layers", ex);
            return false;
        }
    }

    /**
     * Pulls the ModifierLayer stored in a PoseSubStack's base field; that layer is what goes into
     * or out of the AnimationStack.
     */
    private static ModifierLayer<IAnimation> poseBase(Object poseSubStack) throws IllegalAccessException {
        return (ModifierLayer<IAnimation>) poseSubStackBaseField.get(poseSubStack);
    }

    private static void initBetterCombatReflection() throws ReflectiveOperationException {
        // The attack sub-stack constructor is the marker that this lookup already ran; the caller
        // sets the unavailable flag if any lookup throws.
        if (attackSubStackConstructor != null) {
            return;
        }

        Class<?> attackSubStackClass = WarfareReflection.forName("net.bettercombat.client.animation.AttackAnimationSubStack");
        attackSubStackConstructor = attackSubStackClass.getConstructor(AdjustmentModifier.class);
        attackSubStackBaseField = WarfareReflection.getField(attackSubStackClass, "base");
        attackSubStackSpeedField = WarfareReflection.getField(attackSubStackClass, "speed");
        attackSubStackMirrorField = WarfareReflection.getField(attackSubStackClass, "mirror");

        Class<?> poseSubStackClass = WarfareReflection.forName("net.bettercombat.client.animation.PoseSubStack");
        Class<?> abstractModifierClass = WarfareReflection.forName("dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier");
        poseSubStackConstructor = poseSubStackClass.getConstructor(abstractModifierClass, boolean.class, boolean.class);
        poseSubStackBaseField = WarfareReflection.getField(poseSubStackClass, "base");
        // setPose takes the animation and a flag, which setPose below always fills with the
        // entity's handedness.
        poseSubStackSetPoseMethod = WarfareReflection.getMethod(poseSubStackClass, "setPose", KeyframeAnimation.class, boolean.class);

        Class<?> customAnimationPlayerClass = WarfareReflection.forName("net.bettercombat.client.animation.CustomAnimationPlayer");
        customAnimationPlayerConstructor = customAnimationPlayerClass.getConstructor(KeyframeAnimation.class, int.class);

        Class<?> transmissionSpeedClass = WarfareReflection.forName("net.bettercombat.client.animation.modifier.TransmissionSpeedModifier");
        Class<?> transmissionGearClass = WarfareReflection.forName("net.bettercombat.client.animation.modifier.TransmissionSpeedModifier$Gear");
        transmissionGearConstructor = transmissionGearClass.getConstructor(float.class, float.class);
        // Resolved here so playback can hand the speed modifier a starting speed and a list of
        // gears.
        transmissionSpeedSetMethod = WarfareReflection.getMethod(transmissionSpeedClass, "set", float.class, List.class);

        Class<?> mirrorModifierClass = WarfareReflection.forName("dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier");
        mirrorSetEnabledMethod = WarfareReflection.getMethod(mirrorModifierClass, "setEnabled", boolean.class);
    }

    /**
     * Tilts the body, arms and legs by the entity's current pitch.
     */
    private static Optional<AdjustmentModifier.PartModifier> attackAdjustment(class_1309 entity, String partName) {
        // Returning empty leaves a part unadjusted. Parts not named in the switch also return
        // empty.
        if (entity == null || partName == null) {
            return Optional.empty();
        }
        // Example: a value of 40 degrees becomes about 0.698 radians, giving the body and legs an
        // X rotation of about -0.524 and each arm about +0.175.
        float pitch = (float) Math.toRadians(entity.method_36455());
        float xRot = 0.0F;
        switch (partName) {
            case "body", "torso" -> xRot -= pitch * 0.75F;
            case "rightArm", "leftArm", "right_arm", "left_arm" -> xRot += pitch * 0.25F;
            case "rightLeg", "leftLeg", "right_leg", "left_leg" -> xRot -= pitch * 0.75F;
            default -> {
                return Optional.empty();
            }
        }
        // Only an X rotation is produced; the second vector, all zeros, leaves the part's position
        // alone.
        return Optional.of(new AdjustmentModifier.PartModifier(new Vec3f(xRot, 0.0F, 0.0F), new Vec3f(0.0F, 0.0F, 0.0F)));
    }

    /**
     * Copies the loaded keyframe animation, adjusts the per-instance copy,
     * configures the transmission speed sequence, and fades the player into
     * the attack layer.
     */
    private static boolean playAttackAnimationLikeBetterCombat(class_1309 entity, State state, KeyframeAnimation source, long durationMs) {
        try {
            // Works on a mutable copy, so the shared registry animation keeps its original part
            // settings.
            KeyframeAnimation.AnimationBuilder builder = source.mutableCopy();
            updateAnimationByCurrentActivity(entity, builder);
            builder.torso.fullyEnablePart(true);
            builder.head.pitch.setEnabled(false);

            // Example: 500 ms gives 10 ticks, and an animation whose endTick is 20 gets a base
            // speed of 2.0 so it finishes within those ticks.
            float attackTicks = Math.max(1.0F, durationMs / 50.0F);
            float baseSpeed = source.endTick / attackTicks;
            float upswing = clampUpswing(state.lastUpswing);
            float upswingMultiplier = betterCombatUpswingMultiplier();
            // The multiplier is floored at 0.05 to avoid dividing by zero. With a multiplier of
            // 0.5 and base speed 2.0, playback starts at 4.0.
            float initialSpeed = baseSpeed / Math.max(0.05F, upswingMultiplier);
            float transitionSpeed = transitionSpeed(baseSpeed, upswing, upswingMultiplier);
            // The first gear is built from the upswing point, for example 5 of 10 ticks at upswing
            // 0.5, paired with the transition speed. The second is built from the full tick count
            // and the base speed.
            Object gear1 = transmissionGearConstructor.newInstance(attackTicks * upswing, transitionSpeed);
            Object gear2 = transmissionGearConstructor.newInstance(attackTicks, baseSpeed);
            transmissionSpeedSetMethod.invoke(state.speedModifier, initialSpeed, List.of(gear1, gear2));

            boolean mirror = isLeftHanded(entity);
            // Mirroring is switched on each play, so a change of handedness takes effect on the
            // next swing.
            mirrorSetEnabledMethod.invoke(state.mirrorModifier, mirror);

            IAnimation player = (IAnimation) customAnimationPlayerConstructor.newInstance(builder.build(), 0);
            // The fade-in lasts the animation's beginTick, or at least one tick, and uses sine
            // easing.
            state.attackLayer.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(Math.max(1, builder.beginTick), Ease.INOUTSINE),
                    player);
            return true;
        } catch (ReflectiveOperationException | LinkageError ex) {
            logApiFailure("Better Combat attack playback failed", ex);
            return false;
        } catch (RuntimeException ex) {
            logApiFailure("Better Combat attack playback failed", ex);
            return false;
        }
    }

    /**
     * When method_5854 returns non-null, the same test the MOUNTED condition uses, the copy's leg
     * channels are disabled so the legs keep their other animation.
     */
    private static void updateAnimationByCurrentActivity(class_1309 entity, KeyframeAnimation.AnimationBuilder builder) {
        if (entity == null) {
            return;
        }
        if (entity.method_5854() != null) {
            builder.rightLeg.setEnabled(false);
            builder.leftLeg.setEnabled(false);
        }
    }

    /**
     * Blends two speed factors by the multiplier. At 0.5 or below the factor is (1 - upswing); at
     * 1.0 it is upswing / (1 - upswing); values in between interpolate, and values above 1.0
     * extrapolate, since nothing caps the interpolation. Example: base 2.0 and upswing 0.5 gives
     * 1.0 at multiplier 0.5 and 2.0 at multiplier 1.0. A non-finite result falls back to the base
     * speed.
     */
    private static float transitionSpeed(float baseSpeed, float upswing, float upswingMultiplier) {
        float divisor = Math.max(0.05F, 1.0F - upswing);
        double interpolation = Math.max(upswingMultiplier - 0.5, 0.0) / 0.5;
        double multiplier = (1.0 - interpolation) * (1.0 - upswing) + interpolation * ((double) upswing / divisor);
        float speed = (float) (baseSpeed * multiplier);
        return Float.isFinite(speed) ? speed : baseSpeed;
    }

    /**
     * NaN, infinities, zero, negatives and values of 1 or more all become 0.5, so later divisions
     * by (1 - upswing) stay bounded.
     */
    private static float clampUpswing(float upswing) {
        if (!Float.isFinite(upswing) || upswing <= 0.0F || upswing >= 1.0F) {
            return 0.5F;
        }
        return upswing;
    }

    /**
     * Resolves the config handles each call until both succeed. A missing config, a non-numeric
     * value, a value that is not positive and finite, or any Throwable all give 1.0.
     */
    private static float betterCombatUpswingMultiplier() {
        try {
            if (betterCombatConfigField == null || upswingMultiplierMethod == null) {
                Class<?> betterCombatClass = WarfareReflection.forName("net.bettercombat.BetterCombat");
                betterCombatConfigField = WarfareReflection.getField(betterCombatClass, "config");
                Class<?> serverConfigClass = WarfareReflection.forName("net.bettercombat.config.ServerConfig");
                upswingMultiplierMethod = WarfareReflection.getMethod(serverConfigClass, "getUpswingMultiplier");
            }
            Object config = betterCombatConfigField.get(null);
            Object value = config == null ? null : upswingMultiplierMethod.invoke(config);
            if (!(value instanceof Number number)) {
                return 1.0F;
            }
            float multiplier = number.floatValue();
            if (!Float.isFinite(multiplier) || multiplier <= 0.0F) {
                return 1.0F;
            }
            return multiplier;
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }

    private static Optional<KeyframeAnimation> chooseAnimation(State state, class_1309 entity, class_1799 stack) {
        // Unarmed swings use the fist animation with the default 0.5 upswing, whatever the last
        // weapon attack set.
        if (isUnarmed(stack)) {
            state.lastUpswing = 0.5F;
            state.lastAnimation = FIST_ATTACK;
            return getBetterCombatAnimation(FIST_ATTACK);
        }

        Object attributes = weaponAttributes(stack);
        if (attributes == null) {
            return Optional.empty();
        }
        try {
            if (attacksMethod == null) {
                attacksMethod = WarfareReflection.getMethod(attributes.getClass(), "attacks");
            }
            Object attacksValue = attacksMethod.invoke(attributes);
            // A missing, non-array or empty attacks value yields no animation, which signalMelee
            // treats as NO_ANIMATION.
            if (!(attacksValue instanceof Object[] attacks) || attacks.length == 0) {
                return Optional.empty();
            }

            List<Object> eligible = new ArrayList<>();
            for (Object attack : attacks) {
                if (attack != null && attackMatchesNpc(attack, entity, stack, attributes)) {
                    eligible.add(attack);
                }
            }
            if (eligible.isEmpty()) {
                return Optional.empty();
            }

            // Cycles through the eligible attacks on successive swings. floorMod keeps the index
            // in range even after the counter wraps negative: with 3 eligible attacks, counts 0 to
            // 4 pick 0, 1, 2, 0, 1.
            Object attack = eligible.get(Math.floorMod(state.comboIndex++, eligible.size()));
            if (attackAnimationMethod == null) {
                attackAnimationMethod = WarfareReflection.getMethod(attack.getClass(), "animation");
                attackUpswingMethod = WarfareReflection.getMethod(attack.getClass(), "upswing");
            }
            Object upswing = attackUpswingMethod.invoke(attack);
            // A non-numeric upswing falls back to 0.5; clampUpswing later also replaces
            // out-of-range numbers.
            state.lastUpswing = upswing instanceof Number number ? number.floatValue() : 0.5F;
            Object animation = attackAnimationMethod.invoke(attack);
            if (!(animation instanceof String id) || id.isBlank()) {
                return Optional.empty();
            }
            state.lastAnimation = id;
            return getBetterCombatAnimation(id);
        } catch (ReflectiveOperationException ex) {
            logApiFailure("Could not resolve Better Combat weapon attacks", ex);
            return Optional.empty();
        }
    }

    /**
     * An attack passes only if every non-null condition matches; no conditions, or an empty array,
     * means it always passes. Conditions are compared by their string form, and unrecognised ones
     * count as matches.
     */
    private static boolean attackMatchesNpc(Object attack, class_1309 entity, class_1799 authoritativeMainHand, Object mainAttributes)
            throws ReflectiveOperationException {
        if (attackConditionsMethod == null) {
            attackConditionsMethod = WarfareReflection.getMethod(attack.getClass(), "conditions");
        }
        Object value = attackConditionsMethod.invoke(attack);
        if (!(value instanceof Object[] conditions) || conditions.length == 0) {
            return true;
        }

        class_1799 main = authoritativeMainHand == null ? class_1799.field_8037 : authoritativeMainHand;
        class_1799 off = entity.method_6079();
        Object offAttributes = weaponAttributes(off);
        // Dual wielding means both hands have weapon attributes and neither is two-handed.
        boolean dualWielding = mainAttributes != null && offAttributes != null
                && !isTwoHanded(mainAttributes) && !isTwoHanded(offAttributes);

        for (Object condition : conditions) {
            if (condition == null) {
                continue;
            }
            boolean matches = switch (String.valueOf(condition)) {
                case "MAIN_HAND_ONLY" -> true;
                // This bridge only plays main-hand swings, so an off-hand-only attack is always
                // skipped.
                case "OFF_HAND_ONLY" -> false;
                case "NOT_DUAL_WIELDING" -> !dualWielding;
                case "DUAL_WIELDING_ANY" -> dualWielding;
                case "DUAL_WIELDING_SAME" -> dualWielding && main.method_7909() == off.method_7909();
                // Blank categories never match, even when both are blank.
                case "DUAL_WIELDING_SAME_CATEGORY" -> dualWielding
                        && attributeCategory(mainAttributes).equals(attributeCategory(offAttributes))
                        && !attributeCategory(mainAttributes).isBlank();
                case "NO_OFFHAND_ITEM" -> off == null || off.method_7960();
                case "OFF_HAND_SHIELD" -> off != null && off.method_7909() instanceof class_1819;
                case "MOUNTED" -> entity.method_5854() != null;
                case "NOT_MOUNTED" -> entity.method_5854() == null;
                default -> true;
            };
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * Item poses are always refreshed. Body poses follow the main-hand rule in the existing
     * comment below. Off-hand poses stay null unless the entity is dual wielding.
     */
    private static void updatePoseLayers(class_1309 entity, State state, class_1799 mainStack) {
        if (!state.installed) {
            return;
        }
        try {
            Object mainAttributes = weaponAttributes(mainStack);
            Object offAttributes = weaponAttributes(entity.method_6079());
            boolean leftHanded = isLeftHanded(entity);
            KeyframeAnimation mainPose = poseAnimation(mainAttributes, false);
            boolean dualWielding = mainAttributes != null && offAttributes != null
                    && !isTwoHanded(mainAttributes) && !isTwoHanded(offAttributes);
            KeyframeAnimation offPose = dualWielding ? poseAnimation(offAttributes, true) : null;

            setPose(state.mainHandItemPose, mainPose, leftHanded);
            setPose(state.offHandItemPose, offPose, leftHanded);
            // One-handed weapons drop the body pose while walking or sprinting.
            if (mainAttributes == null || isTwoHanded(mainAttributes)
                    || (!isWalking(entity) && !entity.method_5624())) {
                setPose(state.mainHandBodyPose, mainPose, leftHanded);
                setPose(state.offHandBodyPose, offPose, leftHanded);
            } else {
                setPose(state.mainHandBodyPose, null, leftHanded);
                setPose(state.offHandBodyPose, null, leftHanded);
            }
        } catch (ReflectiveOperationException ex) {
            logApiFailure("Could not update Better Combat weapon poses", ex);
        }
    }

    private static KeyframeAnimation poseAnimation(Object attributes, boolean offHand) throws ReflectiveOperationException {
        if (attributes == null) {
            return null;
        }
        if (attributesPoseMethod == null) {
            attributesPoseMethod = WarfareReflection.getMethod(attributes.getClass(), "pose");
            attributesOffHandPoseMethod = WarfareReflection.getMethod(attributes.getClass(), "offHandPose");
        }
        Object value = (offHand ? attributesOffHandPoseMethod : attributesPoseMethod).invoke(attributes);
        return value instanceof String id && !id.isBlank() ? getBetterCombatAnimation(id).orElse(null) : null;
    }

    /**
     * Returns quietly before reflection is ready or for a missing sub-stack; failures are logged,
     * never thrown.
     */
    private static void setPose(Object poseSubStack, KeyframeAnimation animation, boolean leftHanded) {
        if (poseSubStack == null || poseSubStackSetPoseMethod == null) {
            return;
        }
        try {
            poseSubStackSetPoseMethod.invoke(poseSubStack, animation, leftHanded);
        } catch (ReflectiveOperationException ex) {
            logApiFailure("Could not set Better Combat weapon pose", ex);
        }
    }

    private static boolean isWalking(class_1309 entity) {
        // An entity counts as walking unless method_29504 is true; it then needs method_5681 to be
        // true or a horizontal movement above 0.03.
        return entity != null && !entity.method_29504()
                && (entity.method_5681() || horizontalMovementDistance(entity) > 0.03D);
    }

    /**
     * Returns 0 for a null entity, a null movement, a non-numeric or non-finite result, or once a
     * lookup has failed.
     */
    private static double horizontalMovementDistance(class_1309 entity) {
        if (entity == null || vec3HorizontalDistanceUnavailable) {
            return 0.0D;
        }
        Object movement = entity.method_18798();
        if (movement == null) {
            return 0.0D;
        }
        try {
            if (vec3HorizontalDistanceMethod == null) {
                Class<?> type = movement.getClass();
                try {
                    // Try the SRG name first, then the mapped name.
                    vec3HorizontalDistanceMethod = WarfareReflection.getMethod(type, "m_165924_");
                } catch (NoSuchMethodException runtimeNameMissing) {
                    vec3HorizontalDistanceMethod = WarfareReflection.getMethod(type, "horizontalDistance");
                }
            }
            Object value = vec3HorizontalDistanceMethod.invoke(movement);
            return value instanceof Number number && Double.isFinite(number.doubleValue())
                    ? number.doubleValue()
                    : 0.0D;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // The flag stops later lookups, so this warning is written at most once, apart from
            // the shared logApiFailure limit.
            vec3HorizontalDistanceUnavailable = true;
            LOGGER.warn("[lorvifen_warfare] Vec3 horizontal movement lookup failed; "
                    + "Better Combat body pose will use the stationary branch.", exception);
            return 0.0D;
        }
    }

    private static boolean isTwoHanded(Object attributes) throws ReflectiveOperationException {
        if (attributes == null) {
            return false;
        }
        if (attributesTwoHandedMethod == null) {
            attributesTwoHandedMethod = WarfareReflection.getMethod(attributes.getClass(), "isTwoHanded");
        }
        // Anything other than Boolean.TRUE, null included, counts as not two-handed.
        return Boolean.TRUE.equals(attributesTwoHandedMethod.invoke(attributes));
    }

    private static String attributeCategory(Object attributes) throws ReflectiveOperationException {
        if (attributes == null) {
            return "";
        }
        if (attributesCategoryMethod == null) {
            attributesCategoryMethod = WarfareReflection.getMethod(attributes.getClass(), "category");
        }
        Object value = attributesCategoryMethod.invoke(attributes);
        // A non-string category becomes "", which the same-category condition never accepts.
        return value instanceof String text ? text : "";
    }

    private static Object weaponAttributes(class_1799 stack) {
        // Returns null, meaning no weapon attributes, for null or method_7960 stacks and after the
        // API is disabled.
        if (stack == null || stack.method_7960() || betterCombatApiUnavailable) {
            return null;
        }
        try {
            if (weaponAttributesMethod == null) {
                Class<?> registryClass = WarfareReflection.forName("net.bettercombat.logic.WeaponRegistry");
                weaponAttributesMethod = WarfareReflection.getMethod(registryClass, "getAttributes", class_1799.class);
            }
            return weaponAttributesMethod.invoke(null, stack);
        } catch (ReflectiveOperationException | LinkageError ex) {
            // invoke wraps exceptions thrown by getAttributes, so even a failure inside Better
            // Combat disables this bridge's Better Combat use for the session.
            betterCombatApiUnavailable = true;
            logApiFailure("Better Combat WeaponRegistry is unavailable", ex);
            return null;
        }
    }

    private static boolean isUnarmed(class_1799 stack) {
        return stack == null || stack.method_7960();
    }

    private static Optional<KeyframeAnimation> getBetterCombatAnimation(String animationId) {
        if (betterCombatApiUnavailable || animationId == null || animationId.isBlank()) {
            return Optional.empty();
        }
        try {
            if (animationsField == null) {
                Class<?> registryClass = WarfareReflection.forName("net.bettercombat.client.animation.AnimationRegistry");
                // The registry map is not public, so it is read reflectively.
                animationsField = WarfareReflection.getDeclaredField(registryClass, "animations");
                animationsField.setAccessible(true);
            }
            // The map is read again on each call, so changes to the registry show up in later
            // lookups.
            Object value = animationsField.get(null);
            if (!(value instanceof Map<?, ?> map)) {
                return Optional.empty();
            }
            Object animation = map.get(animationId);
            // Ids that are missing, or that map to something other than a KeyframeAnimation, give
            // empty.
            return animation instanceof KeyframeAnimation keyframeAnimation ? Optional.of(keyframeAnimation) : Optional.empty();
        } catch (ReflectiveOperationException | LinkageError ex) {
            betterCombatApiUnavailable = true;
            logApiFailure("Better Combat AnimationRegistry is unavailable", ex);
            return Optional.empty();
        }
    }

    private static boolean isLeftHanded(class_1309 entity) {
        return entity != null && entity.method_6068() == class_1306.field_6182;
    }

    private static AnimationApplier animationApplier(class_1309 source) {
        // Entities that are not IAnimatedPlayer, or whose lookup throws a runtime exception, give
        // null, and callers then skip their transform.
        if (!(source instanceof IAnimatedPlayer animatedPlayer)) {
            return null;
        }
        try {
            return animatedPlayer.playerAnimator_getAnimation();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * True only for a swing that actually PLAYED, up to and including its activeUntilMs deadline;
     * disableMelee zeroes that deadline.
     */
    private static boolean isActiveMeleeTransform(class_1309 source) {
        State state = STATES.get(source);
        return state != null && state.lastResult == PlaybackResult.PLAYED
                && System.currentTimeMillis() <= state.activeUntilMs;
    }

    private static String itemId(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "empty";
        }
        Object id = class_7923.field_41178.method_10221(stack.method_7909());
        return id == null ? String.valueOf(stack.method_7909()) : id.toString();
    }

    /**
     * Only the very first failure, whatever its message, is logged; later failures are silent.
     */
    private static void logApiFailure(String message, Throwable throwable) {
        if (!apiFailureLogged) {
            apiFailureLogged = true;
            LOGGER.warn("[lorvifen_warfare] {}", message, throwable);
        }
    }

    /**
     * Mutable per-entity record. The layer and modifier fields are null until installation;
     * installed marks that they exist and sit in the stack, and compatibilityActive marks that
     * pose refreshes are wanted. comboIndex only grows; lastUpswing carries the chosen attack's
     * upswing into playback; activeUntilMs and lastResult gate the proxy transforms.
     */
    private static final class State {
        boolean installed;
        boolean compatibilityActive;
        Object attackSubStack;
        Object speedModifier;
        Object mirrorModifier;
        Object mainHandBodyPose;
        Object mainHandItemPose;
        Object offHandBodyPose;
        Object offHandItemPose;
        ModifierLayer<IAnimation> attackLayer;
        AdjustmentModifier attackAdjustmentModifier;
        int comboIndex;
        float lastUpswing = 0.5F;
        String lastAnimation = "";
        long activeUntilMs;
        PlaybackResult lastResult = PlaybackResult.UNAVAILABLE;
    }
}
