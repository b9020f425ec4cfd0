/*
 * Drives layered keyframe animations for living entities that hold a supported gun, keeping one
 * State per entity in a static map. signalShot and signalReload only record timestamped requests.
 * apply runs with the entity's model parts and does the rest: it advances that entity's animation
 * stack to its tick count, picks lower- and upper-body loops from riding, movement, crouching and
 * aiming, turns at most one pending request into a one-shot animation, and writes the pose into
 * the parts. State is discarded when the held item stops being a supported gun, and its layers are
 * reset when the gun's motion profile changes.
 */
package net.lorvifen.tacznpcfire.client;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4050;
import net.minecraft.class_630;

final class NpcPlayerAnimatorBridge {
    /**
     * Keys are held weakly, so an entity's State can be collected once nothing else references the
     * entity. The map is unsynchronized.
     */
    private static final WeakHashMap<class_1309, State> STATES = new WeakHashMap<>();

    private NpcPlayerAnimatorBridge() {
    }

    /**
     * The fire request must be consumed by apply within 180 ms or it is dropped. Any pending or
     * running reload window is cleared, so a shot interrupts a reload.
     */
    static void signalShot(class_1309 entity) {
        if (entity == null) {
            return;
        }
        State state = STATES.computeIfAbsent(entity, ignored -> new State());
        long now = System.currentTimeMillis();
        state.pendingFireUntilMs = now + 180L;
        state.pendingReloadUntilMs = 0L;
        state.pendingReloadDurationMs = 0L;
        state.reloadAnimationUntilMs = 0L;
        state.suppressAmmoReloadUntilMs = now + 650L;
    }

    static void signalReload(class_1309 entity) {
        signalReload(entity, 650L);
    }

    /**
     * The duration is clamped to 150..30000 ms, so 100 becomes 150 and 40000 becomes 30000. If a
     * reload window is still open, its end is only pushed later, never earlier, and no new
     * one-shot is queued, so repeated signals don't restart the animation. Otherwise a new window
     * opens and the reload one-shot is queued with this duration.
     */
    static void signalReload(class_1309 entity, long durationMs) {
        if (entity == null) {
            return;
        }
        State state = STATES.computeIfAbsent(entity, ignored -> new State());
        long safeDuration = Math.max(150L, Math.min(30000L, durationMs));
        long now = System.currentTimeMillis();
        if (now < state.reloadAnimationUntilMs) {
            state.reloadAnimationUntilMs = Math.max(state.reloadAnimationUntilMs, now + safeDuration);
            state.suppressAmmoReloadUntilMs = Math.max(state.suppressAmmoReloadUntilMs, state.reloadAnimationUntilMs + 500L);
            return;
        }
        state.reloadAnimationUntilMs = now + safeDuration;
        state.suppressAmmoReloadUntilMs = state.reloadAnimationUntilMs + 500L;
        state.pendingReloadUntilMs = now + safeDuration;
        state.pendingReloadDurationMs = safeDuration;
    }

    /**
     * An entity with no State reads as not reloading.
     */
    static boolean reloading(class_1309 entity) {
        State state = STATES.get(entity);
        return state != null && state.reloadAnimationUntilMs > System.currentTimeMillis();
    }

    /**
     * Clears every reload timer and stops whatever one-shot is on the top layer, including a fire
     * animation, at normal speed.
     */
    static void cancelReload(class_1309 entity) {
        if (entity == null) {
            return;
        }
        State state = STATES.get(entity);
        if (state == null) {
            return;
        }
        state.pendingReloadUntilMs = 0L;
        state.pendingReloadDurationMs = 0L;
        state.reloadAnimationUntilMs = 0L;
        state.suppressAmmoReloadUntilMs = 0L;
        state.onceSpeedModifier.speed = 1.0F;
        state.onceLayer.setAnimation(null);
    }

    /**
     * Returns true only when the stack has an active animation and the parts were written. On
     * false the parts are left untouched.
     */
    static boolean apply(class_1309 entity,
                         class_1799 stack,
                         class_630 head,
                         class_630 body,
                         class_630 rightArm,
                         class_630 leftArm,
                         class_630 rightLeg,
                         class_630 leftLeg,
                         float limbSwingAmount,
                         float ageInTicks) {
        ManagedGunInfo gunInfo = ManagedWeaponClassifier.inspect(stack);
        if (!gunInfo.supported()) {
            // Removing the State means a later gun starts fresh, with lastEntityTick at -1 and
            // empty layers.
            STATES.remove(entity);
            return false;
        }

        IGun taczGun = IGun.getIGunOrNull(stack);
        State state = STATES.computeIfAbsent(entity, ignored -> new State());
        long now = System.currentTimeMillis();
        DwGunMotionProfile profile = DwManagedGunAnimations.profileFor(stack, gunInfo);
        // A changed profile empties all three layers, so the loops chosen below restart from the
        // new profile's tracks.
        state.ensureProfile(profile);
        tickToEntity(state, entity);
        state.applier.setTickDelta(partialTick(entity, ageInTicks));

        // nativeAimingProgress is already clamped to 0..1, so the max with 1.0 under an aim
        // override always yields exactly 1.0.
        float aimingProgress = nativeAimingProgress(entity, taczGun);
        if (TaczNpcClientAnimation.hasIdleReadyPose(entity)) {
            aimingProgress = 0.0F;
        } else if (TaczNpcClientAnimation.hasAimOverride(entity)) {
            aimingProgress = Math.max(aimingProgress, 1.0F);
        }
        // A reload that is queued but not yet played also counts, so the upper loop switches to
        // the hold pose on the same frame the reload one-shot starts.
        boolean reloadActive = now < state.reloadAnimationUntilMs || state.pendingReloadUntilMs > 0L;
        String lower = chooseLowerAnimation(entity, limbSwingAmount);
        String upper = reloadActive ? "hold_upper" : chooseUpperAnimation(entity, limbSwingAmount, aimingProgress);

        playLoop(state.lowerLayer, state, profile, lower, true, loopAnimationSpeed(entity, lower));
        playLoop(state.upperLayer, state, profile, upper, false, loopAnimationSpeed(entity, upper));

        // A reload request wins over a fire request on the same frame. A fire request left pending
        // then waits for a later frame, and it is unforced, so it won't cut into the reload. Each
        // pending field is cleared even when its window has passed, so a stale request is dropped
        // instead of played late.
        if (state.pendingReloadUntilMs > 0L) {
            if (now <= state.pendingReloadUntilMs) {
                // Forced, so a reload replaces a fire one-shot that is still playing.
                playOnce(state, profile, "reload_upper", true, state.pendingReloadDurationMs);
            }
            state.pendingReloadUntilMs = 0L;
            state.pendingReloadDurationMs = 0L;
        } else if (state.pendingFireUntilMs > 0L) {
            if (now <= state.pendingFireUntilMs) {
                // Unforced, so a shot that arrives while another one-shot is active shows no new
                // animation.
                playOnce(state, profile, aimingProgress > 0.0F ? "aim_fire_upper" : "normal_fire_upper");
            }
            state.pendingFireUntilMs = 0L;
        }

        if (!state.applier.isActive()) {
            return false;
        }
        if (head != null) {
            state.applier.updatePart("head", head);
        }
        updatePart(state, rightArm, "rightArm", "right_arm");
        updatePart(state, leftArm, "leftArm", "left_arm");
        updatePart(state, body, "body", "torso");
        updatePart(state, rightLeg, "rightLeg", "right_leg");
        updatePart(state, leftLeg, "leftLeg", "left_leg");
        return true;
    }

    /**
     * Writes the same part under both the camelCase and the alternate bone name (body also as
     * torso). A track animates the part whichever naming it uses.
     */
    private static void updatePart(State state, class_630 part, String primaryName, String fallbackName) {
        state.applier.updatePart(primaryName, part);
        state.applier.updatePart(fallbackName, part);
    }

    /**
     * Any exception or linkage error from the gun library's lookup counts as not aiming.
     */
    private static float nativeAimingProgress(class_1309 entity, IGun taczGun) {
        if (entity == null || taczGun == null) {
            return 0.0F;
        }
        try {
            return Math.max(0.0F, Math.min(1.0F, IGunOperator.fromLivingEntity(entity).getSynAimingProgress()));
        } catch (Throwable ignored) {
            return 0.0F;
        }
    }

    /**
     * The first call only records the tick. Later calls advance the stack once per elapsed entity
     * tick, capped at 5 steps. An entity unseen for 100 ticks therefore catches up by only 5
     * steps, and a tick count that went backwards gives 0 steps.
     */
    private static void tickToEntity(State state, class_1309 entity) {
        int tick = entity.field_6012;
        if (state.lastEntityTick < 0) {
            state.lastEntityTick = tick;
            return;
        }
        int steps = Math.min(5, Math.max(0, tick - state.lastEntityTick));
        for (int i = 0; i < steps; i++) {
            state.stack.tick();
        }
        state.lastEntityTick = tick;
    }

    /**
     * The render-time fraction within the current tick, clamped to 0..1. For example, ageInTicks
     * 120.4 with age 120 gives 0.4.
     */
    private static float partialTick(class_1309 entity, float ageInTicks) {
        float partial = ageInTicks - entity.field_6012;
        if (partial < 0.0F) {
            return 0.0F;
        }
        if (partial > 1.0F) {
            return 1.0F;
        }
        return partial;
    }

    /**
     * Riding outranks everything. A limb swing above 0.05 counts as moving, and the crouching pose
     * outranks sprinting.
     */
    private static String chooseLowerAnimation(class_1309 entity, float limbSwingAmount) {
        if (entity.method_5854() != null) {
            return "ride_lower";
        }
        if (limbSwingAmount > 0.05F) {
            if (entity.method_5624()) {
                return entity.method_18376() == class_4050.field_18081 ? "crouch_walk_lower" : "run_lower";
            }
            return entity.method_18376() == class_4050.field_18081 ? "crouch_walk_lower" : "walk_lower";
        }
        return entity.method_18376() == class_4050.field_18081 ? "crouch_lower" : "hold_lower";
    }

    /**
     * Any aiming progress above zero, even partial, selects the aim pose.
     */
    private static String chooseUpperAnimation(class_1309 entity, float limbSwingAmount, float aimingProgress) {
        if (aimingProgress > 0.0F) {
            return "aim_upper";
        }
        if (limbSwingAmount > 0.05F) {
            if (entity.method_5624()) {
                return entity.method_18376() == class_4050.field_18081 ? "crouch_walk_upper" : "run_upper";
            }
            return entity.method_18376() == class_4050.field_18081 ? "crouch_walk_upper" : "walk_upper";
        }
        return "hold_upper";
    }

    /**
     * Only the six movement loops follow the entity's movement speed; every other loop plays at
     * 1.0.
     */
    private static float loopAnimationSpeed(class_1309 entity, String name) {
        if (isMovementLoop(name)) {
            return TaczNpcClientAnimation.movementAnimationSpeed(entity);
        }
        return 1.0F;
    }

    private static boolean isMovementLoop(String name) {
        return "walk_lower".equals(name)
                || "walk_upper".equals(name)
                || "crouch_walk_lower".equals(name)
                || "crouch_walk_upper".equals(name)
                || "run_lower".equals(name)
                || "run_upper".equals(name);
    }

    /**
     * The layer's speed is updated every frame, even when the track is kept, so a running walk
     * loop speeds up or slows down smoothly. The track is replaced, with an 8-tick fade, whenever
     * the name changed, the profile returned a different track object, or the layer's animation
     * ended. If the profile has no track of that name, the old one keeps playing.
     */
    private static void playLoop(ModifierLayer<IAnimation> layer,
                                 State state,
                                 DwGunMotionProfile profile,
                                 String name,
                                 boolean lower,
                                 float speed) {
        SpeedModifier speedModifier = lower ? state.lowerSpeedModifier : state.upperSpeedModifier;
        speedModifier.speed = clampLoopAnimationSpeed(speed);
        String current = lower ? state.lowerName : state.upperName;
        Optional<KeyframeAnimation> animation = getAnimation(profile, name);
        if (animation.isEmpty()) {
            return;
        }
        KeyframeAnimation currentTrack = lower ? state.lowerAnimation : state.upperAnimation;
        if (name.equals(current)
                && currentTrack == animation.get()
                && layer.getAnimation() != null
                && layer.getAnimation().isActive()) {
            return;
        }
        layer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(8, Ease.INOUTSINE),
                new KeyframeAnimationPlayer(animation.get())
        );
        if (lower) {
            state.lowerName = name;
            state.lowerAnimation = animation.get();
        } else {
            state.upperName = name;
            state.upperAnimation = animation.get();
        }
    }

    private static void playOnce(State state, DwGunMotionProfile profile, String name) {
        playOnce(state, profile, name, false);
    }

    private static void playOnce(State state, DwGunMotionProfile profile, String name, boolean force) {
        playOnce(state, profile, name, force, 0L);
    }

    /**
     * With durationMs 0 the animation plays at its own length.
     */
    private static void playOnce(State state, DwGunMotionProfile profile, String name, boolean force, long durationMs) {
        Optional<KeyframeAnimation> animation = getAnimation(profile, name);
        if (animation.isEmpty()) {
            return;
        }
        float speed = animationSpeed(animation.get(), durationMs);
        playResolvedOnce(state, animation.get(), speed, force, 4);
    }

    /**
     * Returns false and changes nothing when a one-shot is still active and force is off.
     * Otherwise it sets the speed and starts the new track with a fadeTicks fade-in.
     */
    private static boolean playResolvedOnce(State state,
                                            KeyframeAnimation animation,
                                            float speed,
                                            boolean force,
                                            int fadeTicks) {
        IAnimation current = state.onceLayer.getAnimation();
        if (!force && current != null && current.isActive()) {
            return false;
        }
        state.onceSpeedModifier.speed = clampAnimationSpeed(speed);
        state.onceLayer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(fadeTicks, Ease.INOUTSINE),
                new KeyframeAnimationPlayer(animation)
        );
        return true;
    }

    /**
     * Rescales the animation to fill durationMs at 50 ms per tick, clamped to 0.05..8. For
     * example, a 40-tick track with 1000 ms gives a target of 20 ticks and a speed of 2.0.
     */
    private static float animationSpeed(KeyframeAnimation animation, long durationMs) {
        if (durationMs <= 0L) {
            return 1.0F;
        }
        int originalTicks = Math.max(1, animation.getLength());
        int targetTicks = Math.max(1, (int) Math.round(durationMs / 50.0));
        float speed = (float) ((double) originalTicks / targetTicks);
        if (!Float.isFinite(speed)) {
            return 1.0F;
        }
        return Math.max(0.05F, Math.min(8.0F, speed));
    }

    private static float clampAnimationSpeed(float speed) {
        if (!Float.isFinite(speed)) {
            return 1.0F;
        }
        return Math.max(0.05F, Math.min(8.0F, speed));
    }

    /**
     * Loops get a narrower range than one-shots: 0.2..3. A non-finite value falls back to 1.0.
     */
    private static float clampLoopAnimationSpeed(float speed) {
        if (!Float.isFinite(speed)) {
            return 1.0F;
        }
        return Math.max(0.2F, Math.min(3.0F, speed));
    }

    private static Optional<KeyframeAnimation> getAnimation(DwGunMotionProfile profile, String name) {
        return DwManagedGunAnimations.get(profile, name);
    }

    /**
     * Holds one animation stack for a single entity, with three layers at priorities 0 (lower
     * body), 10 (upper body) and 20 (one-shots). Each layer carries its own speed modifier, and
     * the applier reads the combined pose. Empty names mean no loop has been chosen yet, and
     * lastEntityTick -1 means the stack has not been ticked yet.
     */
    static final class State {
        final AnimationStack stack = new AnimationStack();
        final ModifierLayer<IAnimation> lowerLayer = new ModifierLayer<>();
        final ModifierLayer<IAnimation> upperLayer = new ModifierLayer<>();
        final ModifierLayer<IAnimation> onceLayer = new ModifierLayer<>();
        final SpeedModifier lowerSpeedModifier = new SpeedModifier(1.0F);
        final SpeedModifier upperSpeedModifier = new SpeedModifier(1.0F);
        final SpeedModifier onceSpeedModifier = new SpeedModifier(1.0F);
        final AnimationApplier applier = new AnimationApplier(stack);
        DwGunMotionProfile profile;
        String lowerName = "";
        String upperName = "";
        KeyframeAnimation lowerAnimation;
        KeyframeAnimation upperAnimation;
        int lastEntityTick = -1;
        long pendingFireUntilMs;
        long pendingReloadUntilMs;
        long pendingReloadDurationMs;
        long reloadAnimationUntilMs;
        long suppressAmmoReloadUntilMs;

        State() {
            lowerLayer.addModifierLast(lowerSpeedModifier);
            upperLayer.addModifierLast(upperSpeedModifier);
            onceLayer.addModifierLast(onceSpeedModifier);
            stack.addAnimLayer(0, lowerLayer);
            stack.addAnimLayer(10, upperLayer);
            stack.addAnimLayer(20, onceLayer);
        }

        /**
         * Compared with equals, so an equal profile leaves everything running. On a real change,
         * the reload timers survive only while a reload one-shot is still queued, so a reload
         * signaled just before the switch still plays from the new profile.
         */
        void ensureProfile(DwGunMotionProfile nextProfile) {
            if (nextProfile.equals(profile)) {
                return;
            }
            profile = nextProfile;
            lowerName = "";
            upperName = "";
            lowerAnimation = null;
            upperAnimation = null;
            if (pendingReloadUntilMs <= 0L) {
                reloadAnimationUntilMs = 0L;
                suppressAmmoReloadUntilMs = 0L;
            }
            lowerSpeedModifier.speed = 1.0F;
            upperSpeedModifier.speed = 1.0F;
            onceSpeedModifier.speed = 1.0F;
            lowerLayer.setAnimation(null);
            upperLayer.setAnimation(null);
            onceLayer.setAnimation(null);
        }
    }
}
