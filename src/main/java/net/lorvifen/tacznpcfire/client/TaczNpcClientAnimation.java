/*
 * Client-side pose and held-item presentation for NPC entities that DwNpcActorApi recognises.
 * Signal methods record short-lived per-entity state in weak maps: aim direction and pose mode, a
 * weapon-switch stack, the authoritative main-hand stack and named custom poses. Each carries a
 * wall-clock deadline, and render hooks read it back to move model parts, filter limb swing and
 * pick which stack is drawn. Nothing applies until setManaged marks the entity managed, and hooks
 * that meet a dead or dying entity drop its transient state. applyNpcGunPose layers a base pose,
 * then any custom pose, then aim offsets; non-gun stacks go to the melee bridge instead.
 */
package net.lorvifen.tacznpcfire.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.tacznpcfire.EntityRotationAccess;
import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.PersistentPoseSignalPolicy;
import net.lorvifen.tacznpcfire.TaczNpcPoseDefinition;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.joml.Quaternionf;
import org.slf4j.Logger;

public final class TaczNpcClientAnimation {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Each aim signal keeps its pose for 450 ms past the moment it arrives, so the sender must
     * keep signalling to hold an aim.
     */
    private static final long AIM_HOLD_MS = 450L;
    /**
     * Stationary firing gets its own 450 ms window, which suppressMovementAnimation checks
     * separately from the aim window.
     */
    private static final long STATIONARY_HOLD_MS = 450L;
    /**
     * Lowest swing amount reported while a managed NPC is moving. Small real movement above the
     * 0.05 threshold is raised to this value so the walk cycle stays visible.
     */
    private static final float FORCED_MOVEMENT_SWING_AMOUNT = 0.12F;
    /**
     * Bounds for the per-entity walk animation speed multiplier. cleanWalkAnimationSpeed clamps
     * every stored value into 0.2..3.0.
     */
    private static final float MIN_WALK_ANIMATION_SPEED = 0.2F;
    private static final float MAX_WALK_ANIMATION_SPEED = 3.0F;
    /**
     * A custom NPC walk speed equal to this divisor maps to a multiplier of 1.0 in
     * walkAnimationSpeedFromCustomNpcSpeed.
     */
    private static final double CUSTOM_NPC_ANIMATION_BASE_WALK_SPEED = 5.0D;

    /**
     * Per-entity state maps are WeakHashMaps, so an entry goes away once its entity is no longer
     * strongly reachable, even if no clear or remove call runs.
     */
    private static final WeakHashMap<class_1309, ManagedRenderState> MANAGED_STATES = new WeakHashMap<>();
    private static final WeakHashMap<class_1309, AimState> AIM_STATES = new WeakHashMap<>();
    private static final WeakHashMap<class_1309, VisualSwitchState> VISUAL_SWITCH_STATES = new WeakHashMap<>();
    private static final WeakHashMap<class_1309, AuthoritativeMainHandState> AUTHORITATIVE_MAIN_HAND_STATES = new WeakHashMap<>();
    private static final WeakHashMap<class_1309, CustomPoseState> CUSTOM_POSE_STATES = new WeakHashMap<>();
    /**
     * Parsed pose definitions keyed by trimmed profile name, shared by all entities. A later
     * signal may name a profile without resending its JSON and reuse the cached definition.
     */
    private static final Map<String, TaczNpcPoseDefinition> CUSTOM_POSE_CACHE = new ConcurrentHashMap<>();
    /**
     * Thread-local, so a preview entity set by a config or pose-editor screen affects only
     * rendering done on the same thread.
     */
    private static final ThreadLocal<class_1309> CONFIG_PREVIEW_ENTITY = new ThreadLocal<>();
    private static final ThreadLocal<PoseEditorPreview> POSE_EDITOR_PREVIEW = new ThreadLocal<>();
    /**
     * Pitch deltas in radians for the ready poses: mode 4 rotates both arms by +28 degrees, mode 6
     * by -22 degrees.
     */
    private static final float LOW_READY_ARM_PITCH_DELTA = radians(28.0F);
    private static final float HIGH_READY_ARM_PITCH_DELTA = radians(-22.0F);
    /**
     * Reflective handles for the mobplayeranimator helper and applier. mobPlayerAnimationApplier
     * fills them together on first use and they are reused afterwards.
     */
    private static Method mpaGetAnimationMethod;
    private static Method mpaIsActiveMethod;
    private static Method mpaSetTickDeltaMethod;
    private static Method mpaUpdatePartMethod;
    /**
     * Set when a required class cannot be found. After that, mobPlayerAnimationApplier returns
     * null without another lookup.
     */
    private static boolean mpaReflectionUnavailable;
    /**
     * Latched on the first failure inside applyNpcGunPoseInternal. Nothing in this class resets
     * it, so every later applyNpcGunPose call returns at once and the model keeps its vanilla
     * pose.
     */
    private static boolean poseIntegrationFailed;

    private TaczNpcClientAnimation() {
    }

    /**
     * Clears every per-entity map, including managed flags, and the melee bridge. The pose cache,
     * thread-local previews, reflection handles and failure latch are kept.
     */
    static void resetAfterLocalPlayerClone() {
        MANAGED_STATES.clear();
        AIM_STATES.clear();
        VISUAL_SWITCH_STATES.clear();
        AUTHORITATIVE_MAIN_HAND_STATES.clear();
        CUSTOM_POSE_STATES.clear();
        NpcMeleeAnimationBridge.resetAfterLocalPlayerClone();
    }

    /**
     * Plain aim signal with no stationary firing, which leads to pose mode 0.
     */
    public static void signalAim(class_1309 entity, float yaw, float pitch) {
        signalAim(entity, yaw, pitch, false);
    }

    /**
     * Maps stationaryFiring to pose mode 1 when true and 0 when false.
     */
    public static void signalAim(class_1309 entity, float yaw, float pitch, boolean stationaryFiring) {
        signalAim(entity, yaw, pitch, stationaryFiring, stationaryFiring ? 1 : 0);
    }

    /**
     * Only managed, living custom NPCs accept aim. Unmanaged or dying entities get all transient
     * pose state cleared, not only their aim.
     */
    public static void signalAim(class_1309 entity, float yaw, float pitch, boolean stationaryFiring, int poseMode) {
        if (entity == null || !isCustomNpc(entity)) {
            return;
        }
        if (!isManaged(entity)) {
            clearTransientPose(entity);
            return;
        }
        if (isDeadOrDying(entity)) {
            clearTransientPose(entity);
            return;
        }
        // Pose mode 5 drops any active aim state.
        if (poseMode == 5) {
            AIM_STATES.remove(entity);
            return;
        }
        // Example: a signal at t=1000 sets untilMs=1450. Readers compare with "now > untilMs", so
        // the aim is still active at exactly 1450 and is dropped at 1451.
        long now = System.currentTimeMillis();
        // The existing AimState is reused and overwritten, so a new signal replaces the yaw, pitch
        // and mode and renews both deadlines.
        AimState state = AIM_STATES.computeIfAbsent(entity, ignored -> new AimState());
        state.yaw = yaw;
        state.pitch = pitch;
        state.untilMs = now + AIM_HOLD_MS;
        state.stationaryFiring = stationaryFiring;
        // A stationaryUntilMs of 0 is always in the past, so the stationary window is off when
        // stationaryFiring is false.
        state.stationaryUntilMs = stationaryFiring ? now + STATIONARY_HOLD_MS : 0L;
        // Unknown modes collapse to 0 here, which applyAimSignalPose treats as plain dynamic aim.
        state.poseMode = normalizePoseMode(poseMode);
    }

    /**
     * Defaults to trying the Better Combat path when that mod and the bridge are present.
     */
    public static void signalMelee(class_1309 entity, long durationMs) {
        signalMelee(entity, durationMs, true);
    }

    /**
     * Melee signals obey the same custom-NPC, managed and alive checks as aim signals.
     */
    public static void signalMelee(class_1309 entity, long durationMs, boolean betterCombatCompatibility) {
        if (entity == null || !isCustomNpc(entity)) {
            return;
        }
        if (!isManaged(entity)) {
            clearTransientPose(entity);
            return;
        }
        if (isDeadOrDying(entity)) {
            clearTransientPose(entity);
            return;
        }
        // Any aim pose is removed first so the melee animation is not overlaid by aim offsets.
        AIM_STATES.remove(entity);
        if (betterCombatCompatibility && ModList.get().isLoaded("bettercombat") && meleeAnimationBridgeAvailable()) {
            // The bridge receives the visual main-hand stack, so an active weapon-switch item
            // decides which melee animation plays.
            class_1799 combatStack = visualMainHandStack(entity, entity.method_6047());
            NpcMeleeAnimationBridge.PlaybackResult result =
                    NpcMeleeAnimationBridge.signalMelee(entity, durationMs, combatStack);
            // Any result other than PLAYED turns the bridge's melee state off and falls back to an
            // ordinary swing, so a hit always shows some motion.
            if (result != NpcMeleeAnimationBridge.PlaybackResult.PLAYED) {
                NpcMeleeAnimationBridge.disableMelee(entity);
                swingWithVisualMainHand(entity);
            }
            return;
        }
        // Without Better Combat, or when compatibility is turned off, the bridge's melee state is
        // still turned off so an earlier bridged animation does not linger.
        if (meleeAnimationBridgeAvailable()) {
            NpcMeleeAnimationBridge.disableMelee(entity);
        }
        swingWithVisualMainHand(entity);
    }

    public static void applyBetterCombatProxyArmBend(class_1309 source, class_1306 arm, class_4587 poseStack) {
        if (!meleeAnimationBridgeAvailable()) {
            return;
        }
        NpcMeleeAnimationBridge.applyProxyArmBend(source, arm, poseStack);
    }

    public static void applyBetterCombatProxyItemTransform(class_1309 source, class_1306 arm, class_4587 poseStack) {
        if (!meleeAnimationBridgeAvailable()) {
            return;
        }
        NpcMeleeAnimationBridge.applyProxyItemTransform(source, arm, poseStack);
    }

    public static void signalUnarmedMeleeReady(class_1309 entity, long durationMs) {
        if (entity == null || !isCustomNpc(entity)) {
            return;
        }
    }

    public static void signalWeaponSwitch(class_1309 entity, int fromMode, int toMode, long durationMs,
                                          long swapDelayMs) {
        // Passes class_1799.field_8037 as the stack. The full overload then clears any pending
        // switch unless that stack fails the method_7960 check.
        signalWeaponSwitch(entity, fromMode, toMode, durationMs, swapDelayMs, class_1799.field_8037);
    }

    /**
     * Records a stack to show in the main hand during a switch animation. A null stack, or one
     * that passes method_7960, cancels any pending switch for the entity.
     */
    public static void signalWeaponSwitch(class_1309 entity, int fromMode, int toMode, long durationMs,
                                          long swapDelayMs, class_1799 visualStack) {
        if (entity == null || !isCustomNpc(entity)) {
            return;
        }
        if (!isManaged(entity) || isDeadOrDying(entity) || visualStack == null || visualStack.method_7960()) {
            VISUAL_SWITCH_STATES.remove(entity);
            return;
        }
        long now = System.currentTimeMillis();
        VisualSwitchState state = new VisualSwitchState();
        // The stored stack is the result of method_46651(1) rather than the caller's instance.
        state.stack = visualStack.method_46651(1);
        // Example: now=1000, swapDelayMs=150, durationMs=400 gives applyAtMs=1150 and
        // untilMs=1650. A negative delay shows the stack at once, and the window lasts at least
        // 250 ms even for a negative duration.
        state.applyAtMs = now + Math.max(0L, swapDelayMs);
        state.untilMs = now + Math.max(250L, durationMs + 250L);
        VISUAL_SWITCH_STATES.put(entity, state);
    }

    /**
     * Unlike the other signals this one does not require a managed entity. The stored stack is
     * only read once the entity is managed.
     */
    public static void signalMainHandVisualState(class_1309 entity, class_1799 mainHand) {
        if (entity == null || !isCustomNpc(entity)) {
            return;
        }
        if (isDeadOrDying(entity)) {
            AUTHORITATIVE_MAIN_HAND_STATES.remove(entity);
            return;
        }
        AuthoritativeMainHandState state = new AuthoritativeMainHandState();
        // A null main hand is stored as class_1799.field_8037, so resolvedVisualMainHandStack
        // returns that stack, not null, and it replaces the real item.
        state.stack = mainHand == null ? class_1799.field_8037 : mainHand.method_46651(1);
        AUTHORITATIVE_MAIN_HAND_STATES.put(entity, state);
    }

    /**
     * Returns the stack to render in place of fallback. Preview entities and unmanaged NPCs keep
     * their real item so config screens show true equipment.
     */
    public static class_1799 visualMainHandStack(class_1309 entity, class_1799 fallback) {
        if (entity == null || !isCustomNpc(entity) || !isManaged(entity)) {
            return fallback;
        }
        if (isConfigPreviewEntity(entity)) {
            return fallback;
        }
        // Only the entity's actual main-hand stack is replaced by the visual stack.
        if (fallback != entity.method_6047()) {
            return fallback;
        }
        // A null result means no switch or authoritative stack is recorded, so the real stack is
        // shown.
        class_1799 visual = resolvedVisualMainHandStack(entity);
        return visual == null ? fallback : visual;
    }

    /**
     * Unlike visualMainHandStack this accepts any rendered stack that isMainHandRenderCandidate
     * matches, not only the exact main-hand instance.
     */
    public static class_1799 visualRenderedMainHandStack(class_1309 entity, class_1799 renderedStack) {
        if (entity == null || !isCustomNpc(entity) || !isManaged(entity)) {
            return renderedStack;
        }
        if (isConfigPreviewEntity(entity)) {
            return renderedStack;
        }
        class_1799 visual = resolvedVisualMainHandStack(entity);
        // The visual stack replaces the rendered one only when the rendered stack is judged to be
        // the main-hand item, so off-hand or other rendered items pass through.
        if (visual == null || !isMainHandRenderCandidate(entity, renderedStack)) {
            return renderedStack;
        }
        return visual;
    }

    /**
     * While set, isManaged reports true for this entity on this thread, so the pose hooks run
     * without a setManaged call.
     */
    public static void beginConfigPreview(class_1309 entity) {
        if (entity != null) {
            CONFIG_PREVIEW_ENTITY.set(entity);
        }
    }

    /**
     * Also marks the entity as the config preview entity, so the definition takes effect through
     * activeCustomPose without any signal or expiry.
     */
    public static void beginPoseEditorPreview(class_1309 entity, TaczNpcPoseDefinition definition) {
        if (entity == null || definition == null) {
            return;
        }
        CONFIG_PREVIEW_ENTITY.set(entity);
        POSE_EDITOR_PREVIEW.set(new PoseEditorPreview(entity, definition));
    }

    /**
     * Clears the pose-editor preview only when it belongs to the same entity, then ends the config
     * preview under the same identity rule.
     */
    public static void endPoseEditorPreview(class_1309 entity) {
        PoseEditorPreview preview = POSE_EDITOR_PREVIEW.get();
        if (preview != null && preview.entity == entity) {
            POSE_EDITOR_PREVIEW.remove();
        }
        endConfigPreview(entity);
    }

    /**
     * Any entity that fails the custom-NPC, managed or alive checks loses its custom pose state.
     */
    public static void signalCustomPose(class_1309 entity, String profileName, String json, long holdMs) {
        if (entity == null || !isCustomNpc(entity) || !isManaged(entity) || isDeadOrDying(entity)) {
            if (entity != null) {
                CUSTOM_POSE_STATES.remove(entity);
            }
            return;
        }
        // A null profile name becomes "", which is then used as the cache key like any other name.
        String key = profileName == null ? "" : profileName.trim();
        // Reserved profile name that removes the entity's custom pose without touching the cache.
        if ("__clear__".equals(key)) {
            CUSTOM_POSE_STATES.remove(entity);
            return;
        }
        TaczNpcPoseDefinition definition = null;
        // Non-blank JSON is parsed and cached under the key before it is applied. A parse error
        // clears the entity's current custom pose and leaves the cache entry unchanged.
        if (json != null && !json.isBlank()) {
            try {
                definition = TaczNpcPoseDefinition.fromJson(json);
                CUSTOM_POSE_CACHE.put(key, definition);
            } catch (RuntimeException exception) {
                CUSTOM_POSE_STATES.remove(entity);
                return;
            }
        } else {
            // Blank or missing JSON reuses a definition cached by an earlier signal with the same
            // profile name.
            definition = CUSTOM_POSE_CACHE.get(key);
        }
        // An unknown profile with no JSON returns here, leaving any custom pose the entity already
        // has in place.
        if (definition == null) {
            return;
        }
        CustomPoseState state = CUSTOM_POSE_STATES.computeIfAbsent(entity, ignored -> new CustomPoseState());
        state.profileName = key;
        state.definition = definition;
        // The deadline comes from PersistentPoseSignalPolicy, and activeCustomPose drops the state
        // once the clock passes it.
        state.untilMs = PersistentPoseSignalPolicy.expiresAt(System.currentTimeMillis(), holdMs);
    }

    /**
     * Identity check, so ending a preview for another entity leaves the current one set.
     */
    public static void endConfigPreview(class_1309 entity) {
        if (CONFIG_PREVIEW_ENTITY.get() == entity) {
            CONFIG_PREVIEW_ENTITY.remove();
        }
    }

    private static boolean isConfigPreviewEntity(class_1309 entity) {
        return entity != null && CONFIG_PREVIEW_ENTITY.get() == entity;
    }

    /**
     * Returns the aim yaw only while the active pose mode is 2 or 3. Otherwise it returns null,
     * including when no aim is active.
     */
    public static Float retreatVisualYaw(class_1309 entity) {
        AimState state = activeAimState(entity);
        if (state == null
                || (state.poseMode != 2
                && state.poseMode != 3)) {
            return null;
        }
        return state.yaw;
    }

    /**
     * Returns class_1799.field_8037 rather than null when there is nothing to show, so callers
     * test with method_7960.
     */
    private static class_1799 activeVisualSwitchStack(class_1309 entity) {
        if (isDeadOrDying(entity)) {
            clearTransientPose(entity);
            return class_1799.field_8037;
        }
        VisualSwitchState state = VISUAL_SWITCH_STATES.get(entity);
        if (state == null || state.stack == null || state.stack.method_7960()) {
            return class_1799.field_8037;
        }
        long now = System.currentTimeMillis();
        // An expired switch is removed on read, because no timer clears it otherwise.
        if (now > state.untilMs) {
            VISUAL_SWITCH_STATES.remove(entity);
            return class_1799.field_8037;
        }
        // Between the signal and applyAtMs the switch entry is kept but not shown, which delays
        // the visible swap.
        if (now < state.applyAtMs) {
            return class_1799.field_8037;
        }
        return state.stack;
    }

    /**
     * Precedence: an active switch stack, then the authoritative main-hand stack, then null when
     * neither is recorded.
     */
    private static class_1799 resolvedVisualMainHandStack(class_1309 entity) {
        class_1799 switching = activeVisualSwitchStack(entity);
        if (switching != null && !switching.method_7960()) {
            return switching;
        }
        AuthoritativeMainHandState authoritative = AUTHORITATIVE_MAIN_HAND_STATES.get(entity);
        return authoritative == null ? null : authoritative.stack;
    }

    /**
     * Swings the main hand, temporarily swapping in the visual stack when the entity really holds
     * a gun but the visual item is not a gun.
     */
    private static void swingWithVisualMainHand(class_1309 entity) {
        class_1799 current = entity.method_6047();
        class_1799 visual = visualMainHandStack(entity, current);
        if (visual == current || visual == null || visual.method_7960()) {
            entity.method_6104(class_1268.field_5808);
            return;
        }
        // The swap is only needed for the gun-to-non-gun case. Every other combination swings with
        // the real stack.
        if (!ManagedWeaponClassifier.isAnyGun(current) || ManagedWeaponClassifier.isAnyGun(visual)) {
            entity.method_6104(class_1268.field_5808);
            return;
        }
        // Swing with the visual melee item, then restore the real gun.
        class_1799 snapshot = current.method_46651(1);
        // The finally block restores the real stack even if the swing throws, so the entity never
        // keeps the visual item.
        try {
            entity.method_6122(class_1268.field_5808, visual.method_46651(1));
            entity.method_6104(class_1268.field_5808);
        } finally {
            entity.method_6122(class_1268.field_5808, snapshot.method_7960() ? class_1799.field_8037 : snapshot.method_46651(1));
        }
    }

    /**
     * Decides whether a rendered stack stands for the main hand: the same instance, the same item
     * as the current main hand, or both classified as guns.
     */
    private static boolean isMainHandRenderCandidate(class_1309 entity, class_1799 renderedStack) {
        if (renderedStack == null || renderedStack.method_7960()) {
            return false;
        }
        class_1799 current = entity.method_6047();
        if (renderedStack == current) {
            return true;
        }
        if (current != null && !current.method_7960()
                && renderedStack.method_7909() == current.method_7909()) {
            return true;
        }
        // Classifier failures count as "not the main hand", so rendering continues with the
        // original stack.
        try {
            return ManagedWeaponClassifier.isAnyGun(renderedStack) && ManagedWeaponClassifier.isAnyGun(current);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True while a non-expired aim is active in any mode except the idle ready modes 4 and 6.
     * Expired entries are removed here.
     */
    static boolean hasAimOverride(class_1309 entity) {
        if (isDeadOrDying(entity)) {
            clearTransientPose(entity);
            return false;
        }
        if (!isManaged(entity)) {
            return false;
        }
        class_1309 key = entity;
        AimState state = key == null ? null : AIM_STATES.get(key);
        if (state == null) {
            return false;
        }
        if (System.currentTimeMillis() > state.untilMs) {
            AIM_STATES.remove(entity);
            return false;
        }
        // Idle ready poses (4 and 6) are not aim overrides.
        return state.poseMode != 4
                && state.poseMode != 6;
    }

    /**
     * True only for the ready modes 4 and 6 while the aim window is open.
     */
    static boolean hasIdleReadyPose(class_1309 entity) {
        AimState state = activeAimState(entity);
        return state != null
                && (state.poseMode == 4
                || state.poseMode == 6);
    }

    /**
     * Reports whether walking animation should freeze because the NPC is firing while stationary.
     */
    public static boolean suppressMovementAnimation(class_1309 entity) {
        if (isDeadOrDying(entity)) {
            clearTransientPose(entity);
            return false;
        }
        if (!isManaged(entity)) {
            return false;
        }
        AimState state = entity == null ? null : AIM_STATES.get(entity);
        if (state == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The entry is removed only when both deadlines have passed, so an expired stationary
        // window alone does not drop an aim that is still active.
        if (now > state.untilMs && now > state.stationaryUntilMs) {
            AIM_STATES.remove(entity);
            return false;
        }
        // Inclusive bound: at exactly stationaryUntilMs movement is still suppressed.
        if (state.stationaryFiring && now <= state.stationaryUntilMs) {
            return true;
        }
        // Once the stationary window ends, the flag is cleared so later calls skip straight to
        // false until a new signal.
        state.stationaryFiring = false;
        return false;
    }

    /**
     * Public render hook. It wraps the internal pose code so one failure turns the integration off
     * rather than breaking model rendering every frame.
     */
    public static void applyNpcGunPose(
            class_1309 entity,
            class_630 head,
            class_630 body,
            class_630 rightArm,
            class_630 leftArm,
            class_630 rightLeg,
            class_630 leftLeg,
            float ageInTicks,
            float limbSwingAmount
    ) {
        if (poseIntegrationFailed) {
            return;
        }
        try {
            applyNpcGunPoseInternal(entity, head, body, rightArm, leftArm, rightLeg, leftLeg, ageInTicks, limbSwingAmount);
        } catch (LinkageError | RuntimeException exception) {
            poseIntegrationFailed = true;
            LOGGER.error("[lorvifen_warfare] NPC pose integration failed; falling back to vanilla rendering.", exception);
        }
    }

    /**
     * Order matters: base pose, then custom pose, then aim signal. Each step writes over or adds
     * to the previous one on the same model parts.
     */
    private static void applyNpcGunPoseInternal(
            class_1309 entity,
            class_630 head,
            class_630 body,
            class_630 rightArm,
            class_630 leftArm,
            class_630 rightLeg,
            class_630 leftLeg,
            float ageInTicks,
            float limbSwingAmount
    ) {
        if (entity == null || !isCustomNpc(entity)) {
            return;
        }
        if (!isManaged(entity)) {
            return;
        }
        if (isDeadOrDying(entity)) {
            clearTransientPose(entity);
            return;
        }
        // The gun test uses the visual stack, so an NPC showing a switch item gets the melee or
        // gun pose of that item, not of the real one.
        class_1799 stack = visualMainHandStack(entity, entity.method_6047());
        // Non-gun items leave the gun pose alone. The melee bridge refreshes its layers and the
        // mob player animator may drive the parts.
        if (!ManagedWeaponClassifier.isAnyGun(stack)) {
            if (meleeAnimationBridgeAvailable()) {
                NpcMeleeAnimationBridge.updatePoseLayers(entity, stack);
            }
            boolean handled = false;
            if (meleeAnimationBridgeAvailable()) {
                try {
                    if (applyMobPlayerAnimatorStack(entity, head, body, rightArm, leftArm, rightLeg, leftLeg, ageInTicks)) {
                        handled = true;
                    }
                } catch (Throwable ignored) {
                    // Failures of the optional body animator leave the vanilla model untouched.
                }
            }
            return;
        }
        // Gun path: melee layers are cleared first so a leftover melee animation does not mix with
        // the gun pose.
        if (meleeAnimationBridgeAvailable()) {
            NpcMeleeAnimationBridge.clearPoseLayers(entity);
        }
        boolean playerAnimatorHandled = false;
        // The player-animator bridge is tried first. Any throwable counts as not handled, so the
        // template below is used.
        if (playerAnimatorAvailable()) {
            try {
                if (NpcPlayerAnimatorBridge.apply(entity, stack, head, body, rightArm, leftArm, rightLeg, leftLeg, limbSwingAmount, ageInTicks)) {
                    playerAnimatorHandled = true;
                }
            } catch (Throwable ignored) {
                // Optional animation libraries must never take the NPC model down when they fail.
            }
        }
        // The low-ready template is the fallback base pose when no bridge animation took over the
        // parts.
        if (!playerAnimatorHandled) {
            applyCustomPose(TaczNpcPoseDefinition.lowReadyTemplate(), head, body, rightArm, leftArm, rightLeg, leftLeg);
        }
        // A custom pose from a signal or the pose editor is layered on top of whichever base pose
        // was applied.
        TaczNpcPoseDefinition customPose = activeCustomPose(entity);
        if (customPose != null) {
            applyCustomPose(customPose, head, body, rightArm, leftArm, rightLeg, leftLeg);
        }
        // Aim offsets come last. The flag records whether the bridge produced the base pose.
        applyAimSignalPose(entity, head, body, rightArm, leftArm, rightLeg, leftLeg, playerAnimatorHandled);
    }

    /**
     * Item transform hook for a rendered gun while a custom pose is active. The order is
     * translate, roll around Z, yaw around Y, pitch around X, then scale.
     */
    public static void applyCustomPoseItemTransform(class_1309 entity, class_1799 renderedStack, class_1306 arm, class_4587 poseStack) {
        if (entity == null || renderedStack == null || poseStack == null || !ManagedWeaponClassifier.isAnyGun(renderedStack)) {
            return;
        }
        TaczNpcPoseDefinition pose = activeCustomPose(entity);
        if (pose == null) {
            return;
        }
        ManagedGunInfo gun = ManagedWeaponClassifier.inspect(renderedStack);
        // Guns the classifier does not support look up the "*" transform entry.
        String gunId = gun.supported() ? gun.weaponId() : "*";
        TaczNpcPoseDefinition.WeaponTransform transform = pose.resolvedWeaponTransform(gunId);
        if (transform == null) {
            return;
        }
        // sanitize is called before any field is read, so the pose stack sees the transform after
        // it.
        transform.sanitize();
        poseStack.method_46416(transform.x, transform.y, transform.z);
        poseStack.method_22907(new Quaternionf().rotationZ(radians(transform.roll)));
        poseStack.method_22907(new Quaternionf().rotationY(radians(transform.yaw)));
        poseStack.method_22907(new Quaternionf().rotationX(radians(transform.pitch)));
        poseStack.method_22905(transform.scaleX, transform.scaleY, transform.scaleZ);
    }

    /**
     * Applies the six named parts of a pose definition. Parts missing from the definition are left
     * as they are.
     */
    private static void applyCustomPose(
            TaczNpcPoseDefinition pose,
            class_630 head,
            class_630 body,
            class_630 rightArm,
            class_630 leftArm,
            class_630 rightLeg,
            class_630 leftLeg
    ) {
        if (pose == null) {
            return;
        }
        applyPartPose(head, pose.part("head"));
        applyPartPose(body, pose.part("body"));
        applyPartPose(rightArm, pose.part("right_arm"));
        applyPartPose(leftArm, pose.part("left_arm"));
        applyPartPose(rightLeg, pose.part("right_leg"));
        applyPartPose(leftLeg, pose.part("left_leg"));
    }

    /**
     * Rotation fields are degrees converted to radians and passed with add=false. Offsets go
     * straight to ModelPartPositionAccess.add with no conversion.
     */
    private static void applyPartPose(class_630 modelPart, TaczNpcPoseDefinition.PartPose pose) {
        if (modelPart == null || pose == null) {
            return;
        }
        // Each axis is optional: a null field leaves that axis of the part unchanged.
        if (pose.x != null) {
            setPartRotation(modelPart, radians(pose.x), false, ModelPartRotationAccess.Axis.X);
        }
        if (pose.y != null) {
            setPartRotation(modelPart, radians(pose.y), false, ModelPartRotationAccess.Axis.Y);
        }
        if (pose.z != null) {
            setPartRotation(modelPart, radians(pose.z), false, ModelPartRotationAccess.Axis.Z);
        }
        if (pose.offsetX != null) {
            ModelPartPositionAccess.add(modelPart, pose.offsetX, ModelPartPositionAccess.Axis.X);
        }
        if (pose.offsetY != null) {
            ModelPartPositionAccess.add(modelPart, pose.offsetY, ModelPartPositionAccess.Axis.Y);
        }
        if (pose.offsetZ != null) {
            ModelPartPositionAccess.add(modelPart, pose.offsetZ, ModelPartPositionAccess.Axis.Z);
        }
    }

    /**
     * Resolves the custom pose to draw. A pose-editor preview on this thread for this entity wins
     * and skips the managed, alive and expiry checks.
     */
    private static TaczNpcPoseDefinition activeCustomPose(class_1309 entity) {
        PoseEditorPreview preview = POSE_EDITOR_PREVIEW.get();
        if (preview != null && preview.entity == entity) {
            return preview.definition;
        }
        // Signalled poses need a managed, living entity. Expired entries are removed on read just
        // below.
        if (entity == null || isDeadOrDying(entity) || !isManaged(entity)) {
            return null;
        }
        CustomPoseState state = CUSTOM_POSE_STATES.get(entity);
        if (state == null) {
            return null;
        }
        if (System.currentTimeMillis() > state.untilMs) {
            CUSTOM_POSE_STATES.remove(entity);
            return null;
        }
        return state.definition;
    }

    /**
     * Picks the aim layer by pose mode: 4 and 6 apply fixed ready arm deltas, 2 and 3 the retreat
     * path, and every other mode the dynamic aim offsets.
     */
    private static void applyAimSignalPose(
            class_1309 entity,
            class_630 head,
            class_630 body,
            class_630 rightArm,
            class_630 leftArm,
            class_630 rightLeg,
            class_630 leftLeg,
            boolean managedAnimationHandled
    ) {
        AimState state = activeAimState(entity);
        if (state == null) {
            return;
        }
        // The ready poses change arm pitch only and skip head and body, so the NPC keeps its base
        // stance.
        if (state.poseMode == 4) {
            applyLowReadyPose(body, rightArm, leftArm);
            return;
        }
        if (state.poseMode == 6) {
            applyHighReadyPose(body, rightArm, leftArm);
            return;
        }
        if (state.poseMode == 2
                || state.poseMode == 3) {
            applyRetreatAimSignalPose(entity, head, body, rightArm, leftArm, rightLeg, leftLeg, state);
            return;
        }
        applyDynamicAimOffsets(entity, state, head, body, rightArm, leftArm);
    }

    /**
     * Retreat modes currently use the same dynamic offsets as plain aim.
     */
    private static void applyRetreatAimSignalPose(
            class_1309 entity,
            class_630 head,
            class_630 body,
            class_630 rightArm,
            class_630 leftArm,
            class_630 rightLeg,
            class_630 leftLeg,
            AimState state
    ) {
        applyDynamicAimOffsets(entity, state, head, body, rightArm, leftArm);
    }

    /**
     * Turns the aim direction into rotations from NpcAimPosePolicy, relative to where the body
     * faces.
     */
    private static void applyDynamicAimOffsets(
            class_1309 entity,
            AimState state,
            class_630 head,
            class_630 body,
            class_630 rightArm,
            class_630 leftArm
    ) {
        // Example: aim yaw 350 with body yaw 10 gives wrapDegrees(340) = -20, so the policy sees a
        // 20 degree turn to the negative side, not 340.
        NpcAimPosePolicy.Offsets offsets =
                NpcAimPosePolicy.resolve(state.pitch, wrapDegrees(state.yaw - bodyYaw(entity)));
        // Head angles are passed with add=false, while body and arm angles are passed with
        // add=true, and both arms get the same pitch and yaw.
        setPartRotation(head, offsets.headPitch(), false, ModelPartRotationAccess.Axis.X);
        setPartRotation(head, offsets.headYaw(), false, ModelPartRotationAccess.Axis.Y);
        setPartRotation(body, offsets.bodyPitch(), true, ModelPartRotationAccess.Axis.X);
        setPartRotation(body, offsets.bodyYaw(), true, ModelPartRotationAccess.Axis.Y);
        setPartRotation(rightArm, offsets.armPitch(), true, ModelPartRotationAccess.Axis.X);
        setPartRotation(leftArm, offsets.armPitch(), true, ModelPartRotationAccess.Axis.X);
        setPartRotation(rightArm, offsets.armYaw(), true, ModelPartRotationAccess.Axis.Y);
        setPartRotation(leftArm, offsets.armYaw(), true, ModelPartRotationAccess.Axis.Y);
    }

    /**
     * Both arms get the same pitch delta with add=true. The body parameter is not used.
     */
    private static void applyLowReadyPose(class_630 body, class_630 rightArm, class_630 leftArm) {
        setPartRotation(rightArm, LOW_READY_ARM_PITCH_DELTA, true, ModelPartRotationAccess.Axis.X);
        setPartRotation(leftArm, LOW_READY_ARM_PITCH_DELTA, true, ModelPartRotationAccess.Axis.X);
    }

    private static void applyHighReadyPose(class_630 body, class_630 rightArm, class_630 leftArm) {
        setPartRotation(rightArm, HIGH_READY_ARM_PITCH_DELTA, true, ModelPartRotationAccess.Axis.X);
        setPartRotation(leftArm, HIGH_READY_ARM_PITCH_DELTA, true, ModelPartRotationAccess.Axis.X);
    }

    private static void applyRetreatEntityAimOverride(class_1309 entity) {
        AimState state = activeAimState(entity);
        if (state == null
                || (state.poseMode != 2
                && state.poseMode != 3)) {
            return;
        }
        // Point the entity, its head and body, including previous-tick values, at the aim yaw.
        float yaw = state.yaw;
        try {
            entity.method_36456(yaw);
            entity.method_36457(0.0F);
            EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.HEAD_YAW, yaw);
            EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.BODY_YAW, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_ROT_O, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.X_ROT_O, 0.0F);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT_O, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_BODY_ROT, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_BODY_ROT_O, yaw);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps the recognised modes 1 to 6 and maps anything else to 0. For example 7 or -1 becomes
     * 0.
     */
    private static int normalizePoseMode(int poseMode) {
        if (poseMode == 1
                || poseMode == 2
                || poseMode == 3
                || poseMode == 4
                || poseMode == 6
                || poseMode == 5) {
            return poseMode;
        }
        return 0;
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * Shared read path for aim state. Null, dead or unmanaged entities return null, and an expired
     * entry is removed before returning null.
     */
    private static AimState activeAimState(class_1309 entity) {
        if (entity == null || isDeadOrDying(entity) || !isManaged(entity)) {
            return null;
        }
        AimState state = AIM_STATES.get(entity);
        if (state == null) {
            return null;
        }
        if (System.currentTimeMillis() > state.untilMs) {
            AIM_STATES.remove(entity);
            return null;
        }
        return state;
    }

    /**
     * Prefers the body-rotation field read through EntityRotationAccess. A null or non-finite read
     * falls back to method_36454, and a null entity gives 0.
     */
    private static float bodyYaw(class_1309 entity) {
        Float value = EntityRotationAccess.readFloat(entity, EntityRotationAccess.FloatField.Y_BODY_ROT);
        if (value != null && Float.isFinite(value)) {
            return value;
        }
        return entity == null ? 0.0F : entity.method_36454();
    }

    private static void setPartRotation(class_630 part, float value, boolean add, ModelPartRotationAccess.Axis axis) {
        ModelPartRotationAccess.apply(part, value, add, axis);
    }

    /**
     * Brings an angle into [-180, 180). For example 190 becomes -170, -190 becomes 170, and 540
     * becomes -180 because Java's remainder keeps the sign.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Drives the model parts from the mob player animator when its applier is active. It returns
     * false without touching the parts when there is no applier or it is inactive.
     */
    private static boolean applyMobPlayerAnimatorStack(
            class_1309 entity,
            class_630 head,
            class_630 body,
            class_630 rightArm,
            class_630 leftArm,
            class_630 rightLeg,
            class_630 leftLeg,
            float ageInTicks
    ) throws ReflectiveOperationException, ClassNotFoundException {
        Object applier = mobPlayerAnimationApplier(entity);
        if (applier == null) {
            return false;
        }
        // The tick delta must be set before the active check and part updates so the animation is
        // sampled at this frame's partial tick.
        mpaSetTickDeltaMethod.invoke(applier, partialTick(entity, ageInTicks));
        Object active = mpaIsActiveMethod.invoke(applier);
        if (!(active instanceof Boolean) || !((Boolean) active)) {
            return false;
        }
        // The animator calls the body part "torso". The other names follow the model parameters.
        mpaUpdatePartMethod.invoke(applier, "head", head);
        mpaUpdatePartMethod.invoke(applier, "torso", body);
        mpaUpdatePartMethod.invoke(applier, "rightArm", rightArm);
        mpaUpdatePartMethod.invoke(applier, "leftArm", leftArm);
        mpaUpdatePartMethod.invoke(applier, "rightLeg", rightLeg);
        mpaUpdatePartMethod.invoke(applier, "leftLeg", leftLeg);
        return true;
    }

    /**
     * Status probe that returns a short text, not an exception: the mod is absent, the class is
     * missing, there is no applier, the applier's active flag, or which exception the probe hit.
     */
    private static String mobPlayerAnimatorState(class_1309 entity, float ageInTicks) {
        if (!ModList.get().isLoaded("mobplayeranimator")) {
            return "mod_not_loaded";
        }
        try {
            Object applier = mobPlayerAnimationApplier(entity);
            if (applier == null) {
                return "no_applier";
            }
            mpaSetTickDeltaMethod.invoke(applier, partialTick(entity, ageInTicks));
            Object active = mpaIsActiveMethod.invoke(applier);
            return "applier_active=" + active;
        } catch (ClassNotFoundException ignored) {
            return "class_missing";
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return "probe_failed=" + ex.getClass().getSimpleName();
        }
    }

    /**
     * Returns the animation applier for the entity from the helper's static getAnimation, or null
     * when reflection has been marked unavailable.
     */
    private static Object mobPlayerAnimationApplier(class_1309 entity)
            throws ReflectiveOperationException, ClassNotFoundException {
        if (entity == null || mpaReflectionUnavailable) {
            return null;
        }
        try {
            // All four handles are looked up together whenever any one is null, so a partial
            // earlier failure is retried as a whole.
            if (mpaGetAnimationMethod == null || mpaIsActiveMethod == null || mpaSetTickDeltaMethod == null
                    || mpaUpdatePartMethod == null) {
                Class<?> helperClass = WarfareReflection.forName(
                        "me.Thelnfamous1.mobplayeranimator.api.PlayerAnimatorHelper");
                Class<?> applierClass = WarfareReflection.forName(
                        "dev.kosmx.playerAnim.impl.animation.AnimationApplier");
                mpaGetAnimationMethod = WarfareReflection.getMethod(helperClass, "getAnimation", class_1309.class);
                mpaIsActiveMethod = WarfareReflection.getMethod(applierClass, "isActive");
                mpaSetTickDeltaMethod = WarfareReflection.getMethod(applierClass, "setTickDelta", float.class);
                mpaUpdatePartMethod = WarfareReflection.getMethod(applierClass, "updatePart", String.class, class_630.class);
            }
            return mpaGetAnimationMethod.invoke(null, entity);
        } catch (ClassNotFoundException ex) {
            mpaReflectionUnavailable = true;
            throw ex;
        }
    }

    /**
     * Partial tick for the animator, taken as ageInTicks minus the entity's field_6012 and clamped
     * to 0..1. For example 120.4 - 120 gives 0.4, and NaN gives 0.
     */
    private static float partialTick(class_1309 entity, float ageInTicks) {
        float partial = ageInTicks - entity.field_6012;
        if (!Float.isFinite(partial)) {
            return 0.0F;
        }
        if (partial < 0.0F) {
            return 0.0F;
        }
        if (partial > 1.0F) {
            return 1.0F;
        }
        return partial;
    }

    private static boolean isCustomNpc(class_1309 entity) {
        return DwNpcActorApi.isNpc(entity);
    }

    /**
     * Keeps the entity's stored walk speed, or 1.0 if none is stored, when only the managed flag
     * changes.
     */
    public static void setManaged(class_1309 entity, boolean managed) {
        setManaged(entity, managed, currentWalkAnimationSpeed(entity));
    }

    /**
     * Non-NPC entities are ignored. Marking an NPC managed stores the clamped walk speed.
     */
    public static void setManaged(class_1309 entity, boolean managed, float walkAnimationSpeed) {
        if (!isCustomNpc(entity)) {
            return;
        }
        if (managed) {
            ManagedRenderState state = MANAGED_STATES.computeIfAbsent(entity, ignored -> new ManagedRenderState());
            state.managed = true;
            state.walkAnimationSpeed = cleanWalkAnimationSpeed(walkAnimationSpeed);
        } else {
            // Unmanaging keeps a map entry with managed=false and speed 1.0, so hasManagedState
            // stays true. All transient pose state and any bridged melee state is cleared.
            ManagedRenderState state = MANAGED_STATES.computeIfAbsent(entity, ignored -> new ManagedRenderState());
            state.managed = false;
            state.walkAnimationSpeed = 1.0F;
            AIM_STATES.remove(entity);
            VISUAL_SWITCH_STATES.remove(entity);
            AUTHORITATIVE_MAIN_HAND_STATES.remove(entity);
            CUSTOM_POSE_STATES.remove(entity);
            if (meleeAnimationBridgeAvailable()) {
                NpcMeleeAnimationBridge.disableMelee(entity);
            }
        }
    }

    private static boolean playerAnimatorAvailable() {
        return ModList.get().isLoaded("playeranimator");
    }

    /**
     * The melee animation bridge needs both playeranimator and mobplayeranimator.
     */
    private static boolean meleeAnimationBridgeAvailable() {
        return playerAnimatorAvailable() && ModList.get().isLoaded("mobplayeranimator");
    }

    /**
     * True for any entity with an entry, even one that setManaged turned off.
     */
    public static boolean hasManagedState(class_1309 entity) {
        return entity != null && MANAGED_STATES.containsKey(entity);
    }

    /**
     * The thread's config preview entity counts as managed even without a setManaged call.
     */
    public static boolean isManaged(class_1309 entity) {
        if (isConfigPreviewEntity(entity)) {
            return true;
        }
        ManagedRenderState state = entity == null ? null : MANAGED_STATES.get(entity);
        return state != null && state.managed;
    }

    /**
     * Example: speed 5.0 gives 1.0, 7.5 gives 1.5, 20 gives 4.0 clamped to 3.0, and 0.5 gives 0.1
     * raised to 0.2. Zero, negative or non-finite speeds give 1.0.
     */
    public static float walkAnimationSpeedFromCustomNpcSpeed(double customNpcWalkSpeed) {
        if (!Double.isFinite(customNpcWalkSpeed) || customNpcWalkSpeed <= 0.0D) {
            return 1.0F;
        }
        return cleanWalkAnimationSpeed((float) (customNpcWalkSpeed / CUSTOM_NPC_ANIMATION_BASE_WALK_SPEED));
    }

    private static float currentWalkAnimationSpeed(class_1309 entity) {
        ManagedRenderState state = entity == null ? null : MANAGED_STATES.get(entity);
        return state == null ? 1.0F : state.walkAnimationSpeed;
    }

    /**
     * Non-finite speeds become the neutral 1.0. Everything else is clamped into 0.2..3.0.
     */
    private static float cleanWalkAnimationSpeed(float speed) {
        if (!Float.isFinite(speed)) {
            return 1.0F;
        }
        return Math.max(MIN_WALK_ANIMATION_SPEED, Math.min(MAX_WALK_ANIMATION_SPEED, speed));
    }

    /**
     * An entity counts as dying when it is null, method_5805 is false, method_6032 is at or below
     * zero, or its death time is positive.
     */
    private static boolean isDeadOrDying(class_1309 entity) {
        if (entity == null) {
            return true;
        }
        if (!entity.method_5805()) {
            return true;
        }
        try {
            // An exception from method_6032 is ignored, and the check moves on to the death-time
            // test.
            if (entity.method_6032() <= 0.0F) {
                return true;
            }
        } catch (RuntimeException ignored) {
        }
        return deathTime(entity) > 0;
    }

    private static int deathTime(class_1309 entity) {
        return EntityRotationAccess.deathTime(entity);
    }

    /**
     * Aim state for one entity. Yaw and pitch are in degrees, and the two deadlines are wall-clock
     * milliseconds.
     */
    private static final class AimState {
        float yaw;
        float pitch;
        long untilMs;
        long stationaryUntilMs;
        int poseMode;
        boolean stationaryFiring;
    }

    /**
     * Switch state: the stack is shown from applyAtMs until untilMs.
     */
    private static final class VisualSwitchState {
        class_1799 stack = class_1799.field_8037;
        long applyAtMs;
        long untilMs;
    }

    /**
     * Last main-hand stack sent by signalMainHandVisualState. It is used whenever no switch stack
     * is active.
     */
    private static final class AuthoritativeMainHandState {
        class_1799 stack = class_1799.field_8037;
    }

    /**
     * Managed flag and walk speed multiplier, which stays at 1.0 while the NPC is unmanaged.
     */
    private static final class ManagedRenderState {
        boolean managed;
        float walkAnimationSpeed = 1.0F;
    }

    /**
     * The definition stays valid until untilMs. profileName is the trimmed key it was signalled
     * under.
     */
    private static final class CustomPoseState {
        String profileName = "";
        TaczNpcPoseDefinition definition;
        long untilMs;
    }

    /**
     * Removes every transient map entry for the entity. The managed flag and the bridged melee
     * state are left as they are.
     */
    private static void clearTransientPose(class_1309 entity) {
        if (entity == null) {
            return;
        }
        AIM_STATES.remove(entity);
        VISUAL_SWITCH_STATES.remove(entity);
        AUTHORITATIVE_MAIN_HAND_STATES.remove(entity);
        CUSTOM_POSE_STATES.remove(entity);
    }

    /**
     * Filters the raw limb swing for rendering: unmanaged NPCs pass through with negatives raised
     * to 0, and dead ones and stationary firing give 0.
     */
    public static float filteredMovementSwingAmount(class_1309 entity, float rawLimbSwingAmount) {
        if (entity == null) {
            return 0.0F;
        }
        if (isDeadOrDying(entity)) {
            clearTransientPose(entity);
            return 0.0F;
        }
        if (!isManaged(entity)) {
            return Math.max(0.0F, rawLimbSwingAmount);
        }
        if (suppressMovementAnimation(entity)) {
            return 0.0F;
        }
        float clean = Float.isFinite(rawLimbSwingAmount) ? Math.max(0.0F, rawLimbSwingAmount) : 0.0F;
        // Example: raw 0.03 gives 0, 0.08 is raised to 0.12, 0.5 stays 0.5, and 1.5 is capped at
        // 0.9. A non-finite raw value gives 0.
        if (clean > 0.05F) {
            return Math.max(FORCED_MOVEMENT_SWING_AMOUNT, Math.min(0.9F, clean));
        }
        return 0.0F;
    }

    /**
     * Neutral speed 1.0 unless the NPC is managed, alive and not in stationary firing. In that
     * case the stored walk multiplier is returned.
     */
    static float movementAnimationSpeed(class_1309 entity) {
        if (entity == null || isDeadOrDying(entity) || !isManaged(entity) || suppressMovementAnimation(entity)) {
            return 1.0F;
        }
        return currentWalkAnimationSpeed(entity);
    }

    /**
     * Pairs the previewed entity with its definition so the preview only applies to that entity.
     */
    private record PoseEditorPreview(class_1309 entity, TaczNpcPoseDefinition definition) {
    }
}
