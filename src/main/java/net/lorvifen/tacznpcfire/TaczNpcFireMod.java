/*
 * The mod's main class. WarfareFabric constructs it once: the constructor registers the config
 * specs, items, packets and event listeners, and keeps the instance for get(). The instance owns
 * the per-NPC runtime (the state registry, the spatial indices and the hearing store) and drives
 * it from the server tick, the entity tick and the damage events; script bridges and mixins reach
 * it through the static members. Static initialisation touches no server-only type, because the
 * normalisers and logging are also used by client screens.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import com.tacz.guns.api.entity.ShootResult;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.tacznpcfire.compat.customnpcs.CustomNpcsCompat;
import net.lorvifen.tacznpcfire.compat.dnpc.DnpcMovementSpeed;
import net.lorvifen.tacznpcfire.compat.dnpc.DnpcSkinPoolCompat;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.tacz.TaczDualWieldCompat;
import net.lorvifen.tacznpcfire.network.TaczNpcFireCombatPackets;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapters;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAmmoPolicy;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.tacznpcfire.weapon.ManagedGunObservationBus;
import net.lorvifen.tacznpcfire.weapon.ManagedGunReloadKind;
import net.lorvifen.tacznpcfire.weapon.ManagedGunReloadRequest;
import net.lorvifen.tacznpcfire.weapon.ManagedGunReloadTiming;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotRequest;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.lorvifen.tacznpcfire.weapon.ManagedGunTimingPolicy;
import net.lorvifen.warfare.api.combat.DwFactionApi;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.combat.DwNpcRelationsApi;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.event.BuildCreativeModeTabContentsEvent;
import net.lorvifen.warfare.fabric.event.CommonSetupEvent;
import net.lorvifen.warfare.fabric.event.EntityJoinLevelEvent;
import net.lorvifen.warfare.fabric.event.EntityLeaveLevelEvent;
import net.lorvifen.warfare.fabric.event.EntityTickEvent;
import net.lorvifen.warfare.fabric.event.LevelEvent;
import net.lorvifen.warfare.fabric.event.LivingChangeTargetEvent;
import net.lorvifen.warfare.fabric.event.LivingDeathEvent;
import net.lorvifen.warfare.fabric.event.LivingIncomingDamageEvent;
import net.lorvifen.warfare.fabric.event.PlayerEvent;
import net.lorvifen.warfare.fabric.event.PlayerInteractEvent;
import net.lorvifen.warfare.fabric.event.ServerStoppedEvent;
import net.lorvifen.warfare.fabric.event.ServerTickEvent;
import net.lorvifen.warfare.fabric.event.VanillaGameEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TaczNpcFireMod {
    private static final Logger LOGGER = LoggerFactory.getLogger("lorvifen_warfare");
    /**
     * Set by the constructor, so get() is null until WarfareFabric has built the mod. Volatile
     * because scripts and client screens may read it from other threads.
     */
    private static volatile TaczNpcFireMod instance;

    /**
     * A resolved policy is reused for this long before it is built again from the stored values;
     * onGuiPolicySaved and every script setter drop it at once.
     */
    private static final long POLICY_CACHE_MS = 1000L;
    /**
     * Hearing: the range a stimulus is emitted with and how long it stays audible. The listener's
     * own configured ranges bound what it actually hears (GunshotHearingPolicy.listenerRange).
     */
    private static final double STIMULUS_MAX_RANGE = 256.0D;
    private static final long STIMULUS_LIFETIME_MS = 3000L;

    private final ManagedNpcStateRegistry stateRegistry = new ManagedNpcStateRegistry();
    private final ManagedNpcSpatialIndex npcIndex = new ManagedNpcSpatialIndex(stateRegistry);
    private final LivingTargetSpatialIndex targetIndex = new LivingTargetSpatialIndex();
    private final HearingStimulusService hearing = new HearingStimulusService();
    private final NpcEventActionService eventActions = new NpcEventActionService(
            (level, box, predicate) -> DwEntityRuntimeAccess.entitiesOfClass(level, class_1309.class, box, predicate));

    public TaczNpcFireMod(WarfareEventBus modBus, ModContainer container) {
        instance = this;
        container.registerConfig(ModConfig.Type.SERVER, TaczNpcFireConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, TaczNpcFireConfig.CLIENT_SPEC);
        TaczNpcFireItems.register(modBus);
        TaczNpcFireNetwork.register(modBus);
        TaczNpcFireEventRegistrar.register(modBus, this);
        log("lorvifen_warfare constructed; common setup runs when the server starts");
    }

    /** Null before WarfareFabric has constructed the mod. */
    public static TaczNpcFireMod get() {
        return instance;
    }

    public static void log(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warn(message);
    }

    /**
     * The gun adapters, the TACZ event bindings, the gun observation listener and the day-cycle
     * bridge need the other mods loaded, so they wait for common setup, which WarfareFabric defers
     * to the server start.
     */
    void onCommonSetup(CommonSetupEvent event) {
        event.enqueueWork(() -> {
            ManagedGunAdapters.initializeAdapters();
            ManagedGunAdapters.registerRuntimeHooks();
            TaczEventCompatBootstrap.registerIfLoaded(this, stateRegistry, this::policyFor);
            ManagedGunObservationBus.install(this::onGunObservation);
            DwDayCycleRuntime.initialize();
        });
    }

    /**
     * The four items go into the tab NpcCreativeTabPolicy picks: the CustomNPCs tab, the Lorvifen
     * NPC tab, or tools and utilities when neither NPC mod is loaded.
     */
    void onCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        String tab = event.getTabKey().method_29177().toString();
        if (!NpcCreativeTabPolicy.accepts(tab, ModList.get().isLoaded("customnpcs"), ModList.get().isLoaded("lorvifen_npc"))) {
            return;
        }
        event.accept(TaczNpcFireItems.CONFIGURATOR_WAND.get());
        event.accept(TaczNpcFireItems.POSE_CORE.get());
        event.accept(TaczNpcFireItems.BOOBY_TRAP_CORE.get());
        event.accept(TaczNpcFireItems.MERCENARY_TEST_CORE.get());
    }

    // ==================== Permission and normalisers ====================

    /** Editing tools need creative mode; the refusal messages say "creative_required". */
    public static boolean canUseConfigurator(class_1657 player) {
        return player != null && player.method_7337();
    }

    /** 0 = weapon/gun spec, 1 = custom value. */
    public static int normalizeDamageMode(int value, String context) {
        return clampMode(value, 0, 1, context);
    }

    /** 0 idle, 1 ranged, 2 melee, 3 auto, 4 auto with hidden idle weapon. */
    public static int normalizeStance(int value, String context) {
        return clampMode(value, 0, 4, context);
    }

    /** 0 hold, 1 advance, 2 retreat. */
    public static int normalizeEngagementMode(int value, String context) {
        return clampMode(value, 0, 2, context);
    }

    /** Legacy modes: 0 hold, 1 spread, 2 compact, 3 advance, 4 retreat. */
    public static int normalizeTacticalMode(int value, String context) {
        return clampMode(value, 0, 4, context);
    }

    /** 0 reload when empty, 1 after a fixed shot count, 2 after a random shot count. */
    public static int normalizeReloadType(int value, String context) {
        return clampMode(value, 0, 2, context);
    }

    /** The editor offers modes 0..3. */
    public static int normalizeIdleMovementMode(int value) {
        return Math.max(0, Math.min(3, value));
    }

    /** 0 off, 1 look, 2 move (HearingReactionPolicy). */
    public static int normalizeIdleSoundInvestigation(int value) {
        return Math.max(0, Math.min(2, value));
    }

    /** 0 low ready, 1 aim ready, 2 gun native, 3 high ready, 4 custom pose. */
    public static int normalizeIdleWeaponPose(int value) {
        return Math.max(0, Math.min(4, value));
    }

    public static int normalizeAdvancedCondition(int value) {
        return CombatConditionRule.normalizeType(value);
    }

    /**
     * The tree holds no list of these values; 0..3 are the four CustomNPCs "on attack" reactions
     * (fight, panic, retreat, nothing).
     */
    public static int normalizeCustomNpcRetaliateType(int value) {
        return Math.max(0, Math.min(3, value));
    }

    public static int clampIdlePatrolWaitTicks(int value) {
        return Math.max(0, Math.min(IdlePatrolWaitTimePolicy.MAX_TICKS, value));
    }

    /**
     * The stored stance is numeric text. Blank or unparsable text gives the default; a number out
     * of range is clamped like every other stance.
     */
    public static int parseStance(String text, int defaultValue, String context) {
        if (text == null || text.isBlank()) {
            return normalizeStance(defaultValue, context);
        }
        try {
            return normalizeStance(Integer.parseInt(text.trim()), context);
        } catch (NumberFormatException invalid) {
            warn("invalid stance '" + text + "' (" + context + "); using " + defaultValue);
            return normalizeStance(defaultValue, context);
        }
    }

    /**
     * Only the default LRTactical M67 is known to be a damaging grenade; the damage field is
     * offered for it alone.
     */
    public static boolean grenadeSupportsDamage(String throwableId) {
        String id = throwableId == null || throwableId.isBlank() ? "lrtactical:m67" : throwableId.trim();
        return "lrtactical:m67".equals(id.toLowerCase(Locale.ROOT));
    }

    private static int clampMode(int value, int min, int max, String context) {
        if (value >= min && value <= max) {
            return value;
        }
        int clamped = Math.max(min, Math.min(max, value));
        warn("out-of-range value " + value + " for " + context + "; using " + clamped);
        return clamped;
    }

    // ==================== Server lifecycle ====================

    /**
     * Drives the per-tick services that no entity tick reaches, then spends the sweep budget of
     * the target index.
     */
    void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        BoobyTrapService.tickServer(server);
        MercenaryTestService.tickServer(server);
        targetIndex.pruneInvalid(LivingTargetSpatialIndex.MAINTENANCE_BUDGET);
    }

    void onServerStopped(ServerStoppedEvent event) {
        BoobyTrapService.clearRuntime();
        MercenaryTestService.clearRuntimeIndex();
        stateRegistry.clear();
        npcIndex.clear();
        targetIndex.clear();
        hearing.clear();
        GrenadeThreatTracker.clear();
        ReactiveCombatGrantRegistry.clearAll();
        DwDayCycleRuntime.clear();
    }

    /**
     * Runs last among join listeners. Grenades are tracked from the moment they join; a CustomNPC
     * whose stored health exceeds its maximum is brought back to the maximum; a managed NPC read
     * back from disk re-rolls the pools flagged for chunk load.
     */
    void onEntityJoinClampCustomNpcHealth(EntityJoinLevelEvent event) {
        class_1297 entity = event.getEntity();
        if (entity == null || entity.method_37908().field_9236) {
            return;
        }
        GrenadeThreatTracker.onEntityJoin(entity, System.currentTimeMillis());
        if (!(entity instanceof class_1309 living)) {
            return;
        }
        clampCustomNpcHealth(living);
        if (event.loadedFromDisk() && TaczNpcFirePolicyStore.isManaged(living)) {
            applyPools(living, TaczNpcFirePolicyStore.loadForUi(living), false);
        }
    }

    void onEntityLeaveReleaseState(EntityLeaveLevelEvent event) {
        class_1297 entity = event.getEntity();
        if (entity == null || entity.method_37908().field_9236) {
            return;
        }
        GrenadeThreatTracker.onEntityLeave(entity);
        if (!(entity instanceof class_1309 living)) {
            return;
        }
        targetIndex.remove(living);
        if (DwNpcActorApi.isNpc(living)) {
            MercenaryTestService.onMercenaryEntityLeave(living, living.method_35049());
        }
        NpcFireState state = stateRegistry.get(living);
        if (state != null) {
            stateRegistry.remove(living);
            DwDayCycleRuntime.release(living);
        }
    }

    void onLevelUnloadReleaseTargetIndex(LevelEvent.Unload event) {
        if (event.getLevel() instanceof class_3218 level) {
            targetIndex.removeLevel(level);
            npcIndex.removeLevel(level);
        }
    }

    /**
     * A player who starts tracking a managed NPC gets its managed flag, its main hand and the
     * custom pose it currently shows, as the players already watching it got them.
     */
    void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof class_3222 player) || !(event.getTarget() instanceof class_1309 npc)) {
            return;
        }
        if (!TaczNpcFirePolicyStore.isManaged(npc)) {
            return;
        }
        TaczNpcFireNetwork.sendManagedState(player, npc, true);
        NpcFireState state = stateRegistry.get(npc);
        if (state != null && state.dualWield != null) {
            TaczNpcFireCombatPackets.sendDualWieldState(player, npc, true);
        }
        if (state != null && !state.lastPoseProfile.isBlank()) {
            TaczNpcPoseDefinition definition = TaczNpcPoseStorage.loadOrNull(state.lastPoseProfile);
            if (definition != null) {
                TaczNpcFireNetwork.sendCustomPoseSignal(player, npc, state.lastPoseProfile, definition);
            }
        }
    }

    // ==================== Interactions ====================

    /**
     * The tools act on NPCs through the item's own entity use. These listeners run first, so the
     * NPC's own interaction (its dialog or GUI) does not open instead.
     */
    void onMercenaryTestCoreEntityInteract(PlayerInteractEvent.EntityInteract event) {
        useToolOnNpc(event, TaczNpcFireItems.MERCENARY_TEST_CORE.get());
    }

    void onPoseCoreEntityInteract(PlayerInteractEvent.EntityInteract event) {
        useToolOnNpc(event, TaczNpcFireItems.POSE_CORE.get());
    }

    void onConfiguratorEntityInteract(PlayerInteractEvent.EntityInteract event) {
        useToolOnNpc(event, TaczNpcFireItems.CONFIGURATOR_WAND.get());
    }

    private static void useToolOnNpc(PlayerInteractEvent event, class_1792 tool) {
        class_1799 stack = event.getItemStack();
        if (stack == null || stack.method_7960() || stack.method_7909() != tool
                || !(event.getTarget() instanceof class_1309 target) || !DwNpcActorApi.isNpc(target)) {
            return;
        }
        class_1269 result = tool.method_7847(stack, event.getEntity(), target, event.getHand());
        if (result == class_1269.field_5814 && event.getEntity().method_37908().field_9236) {
            // A refusal on the client passes, so the use reaches the server, which tells the player once.
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(result);
    }

    void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        offerMercenaryHire(event);
    }

    void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        offerMercenaryHire(event);
    }

    /**
     * Right-clicking a hireable NPC with the main hand asks for a hire offer. A handled request
     * cancels the interaction; an offer opens the confirm screen. CustomNPCs' own items pass
     * through untouched.
     */
    private static void offerMercenaryHire(PlayerInteractEvent event) {
        if (!(event.getEntity() instanceof class_3222 player) || event.getHand() != class_1268.field_5808
                || !(event.getTarget() instanceof class_1309 npc) || !DwNpcActorApi.isNpc(npc)) {
            return;
        }
        class_1799 held = event.getItemStack();
        if (held != null && !held.method_7960()) {
            class_2960 itemId = class_7923.field_41178.method_10221(held.method_7909());
            if (CustomNpcInteractionItemPolicy.shouldPassThrough(itemId == null ? "" : itemId.method_12836(),
                    held.method_7909().getClass().getName())) {
                return;
            }
        }
        MercenaryTestService.MercenaryHireOfferResult result = MercenaryTestService.requestHireOffer(player, npc);
        if (result == null || !result.handled()) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(class_1269.field_5812);
        if (result.offer() != null) {
            TaczNpcFireNetwork.openMercenaryHireConfirm(player, result.offer());
        }
    }

    /**
     * CustomNPCs posts its init event when an NPC is spawned (also from a cloner or a template).
     * The managed NPC then re-rolls its loadout, refills its ammo to the respawn baseline and
     * applies the pools flagged for the init event.
     */
    void initializeManagedNpcOnCustomNpcInit(class_1309 npc) {
        if (npc == null || npc.method_37908().field_9236) {
            return;
        }
        TaczNpcFirePolicyStore.consumeCloneTemplateRestoreInit(npc);
        if (!TaczNpcFirePolicyStore.refreshManagedMarker(npc)) {
            return;
        }
        DwGunLoadoutState.initialize(npc);
        restoreRespawnAmmo(npc);
        applyPools(npc, TaczNpcFirePolicyStore.loadForUi(npc), true);
        NpcFireState state = stateRegistry.get(npc);
        if (state != null) {
            dropCachedPolicy(state);
        }
    }

    private static void restoreRespawnAmmo(class_1309 npc) {
        int stock = TaczNpcFirePolicyStore.readInt(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK,
                TaczNpcFireConfig.DEFAULT_AMMO_STOCK.get());
        int maximum = TaczNpcFirePolicyStore.readInt(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK_MAX,
                TaczNpcFireConfig.DEFAULT_AMMO_STOCK_MAX.get());
        int baseline = TaczNpcFirePolicyStore.resolveAmmoRespawnStock(npc, stock, maximum);
        TaczNpcFirePolicyStore.writePolicyValue(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, baseline);
    }

    /**
     * Weighted draws from the stored pools. initEvent selects the init-event flags, otherwise the
     * chunk-load flags (the armor pool has only an init-event flag).
     */
    private static void applyPools(class_1309 npc, TaczNpcFirePolicySnapshot snapshot, boolean initEvent) {
        if (initEvent ? snapshot.rangedWeaponPoolApplyOnInitEvent : snapshot.rangedWeaponPoolApplyOnChunkLoad) {
            TaczNpcFirePolicySnapshot.WeaponPoolEntry ranged = pick(snapshot.rangedWeaponPool, entry -> entry.weight);
            if (ranged != null && !ranged.stack.method_7960()) {
                TaczNpcFirePolicyStore.saveRangedWeaponSelection(npc, ranged.stack.method_46651(1));
            }
        }
        if (initEvent ? snapshot.meleeWeaponPoolApplyOnInitEvent : snapshot.meleeWeaponPoolApplyOnChunkLoad) {
            TaczNpcFirePolicySnapshot.WeaponPoolEntry melee = pick(snapshot.meleeWeaponPool, entry -> entry.weight);
            if (melee != null && !melee.stack.method_7960()) {
                TaczNpcFirePolicyStore.saveMeleeWeapon(npc, melee.stack.method_46651(1));
            }
        }
        if (initEvent ? snapshot.skinPoolApplyOnInitEvent : snapshot.skinPoolApplyOnChunkLoad) {
            TaczNpcFirePolicySnapshot.SkinPoolEntry skin = pick(snapshot.skinPool, entry -> entry.weight);
            if (skin != null) {
                DnpcSkinPoolCompat.apply(npc, skin);
            }
        }
        if (initEvent && snapshot.armorPoolApplyOnInitEvent) {
            TaczNpcFirePolicySnapshot.ArmorPoolEntry armor = pick(snapshot.armorPool, entry -> entry.weight);
            if (armor != null) {
                CustomNpcsCompat.applyArmor(npc, armor.head, armor.chest, armor.legs, armor.feet);
            }
        }
    }

    private static <T> T pick(List<T> pool, java.util.function.ToIntFunction<T> weight) {
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        long total = 0L;
        for (T entry : pool) {
            total += Math.max(0, weight.applyAsInt(entry));
        }
        if (total <= 0L) {
            return null;
        }
        long value = ThreadLocalRandom.current().nextLong(total);
        for (T entry : pool) {
            value -= Math.max(0, weight.applyAsInt(entry));
            if (value < 0L) {
                return entry;
            }
        }
        return null;
    }

    private static void clampCustomNpcHealth(class_1309 living) {
        if (DwNpcActorApi.isCustomNpcs(living) && living.method_6032() > living.method_6063()) {
            living.method_6033(living.method_6063());
        }
    }

    // ==================== Static hooks used by services ====================

    public static void onGuiPolicySaved(class_1309 npc) {
        onGuiPolicySaved(npc, false);
    }

    /**
     * Drops the cached policy and pose bindings so the next tick rebuilds them from the saved
     * values; with resetRangedRuntime the reload, burst and forced-reload progress of the old gun
     * is dropped too.
     */
    public static void onGuiPolicySaved(class_1309 npc, boolean resetRangedRuntime) {
        TaczNpcFireMod mod = instance;
        if (mod == null || npc == null) {
            return;
        }
        TaczNpcFirePolicyStore.invalidateManagedMarker(npc);
        NpcFireState state = mod.stateRegistry.get(npc);
        if (state == null) {
            return;
        }
        dropCachedPolicy(state);
        state.lastPoseContext = "";
        if (resetRangedRuntime) {
            resetRangedRuntime(state);
        }
    }

    public static void onPoseProfileApplied(class_1309 npc) {
        TaczNpcFireMod mod = instance;
        if (mod == null || npc == null) {
            return;
        }
        NpcFireState state = mod.stateRegistry.getOrCreate(npc);
        dropCachedPolicy(state);
        state.lastPoseSnapshot = null;
        state.lastPoseProfile = "";
        state.lastPoseContext = "";
        mod.syncPose(npc, state, TaczNpcPoseBindingSet.IDLE_STANDING, System.currentTimeMillis());
    }

    /** The schedule took the NPC back: DW idle and investigation movement stop. */
    public static void onScheduleSuspended(class_1309 npc) {
        TaczNpcFireMod mod = instance;
        NpcFireState state = mod == null ? null : mod.stateRegistry.get(npc);
        if (state != null) {
            state.investigationMove = false;
            state.investigationUntilMs = 0L;
            state.idleHasMoveTarget = false;
            state.idleMovePathStarted = false;
            state.tacticalMoveUntilMs = 0L;
        }
        if (npc instanceof class_1308 mob) {
            NpcNavigationAdapter.stop(mob);
        }
    }

    /**
     * A freshly spawned clone keeps its stored policy but none of the runtime of the entity it
     * was copied from.
     */
    public static void prepareClonedNpc(class_1309 npc) {
        if (npc == null) {
            return;
        }
        TaczNpcFirePolicyStore.invalidateManagedMarker(npc);
        TaczNpcFireMod mod = instance;
        if (mod != null) {
            mod.stateRegistry.remove(npc);
        }
        ReactiveCombatGrantRegistry.clearNpc(npc.method_5667());
        if (TaczNpcFirePolicyStore.isManaged(npc)) {
            DwGunLoadoutState.initialize(npc);
            restoreRespawnAmmo(npc);
        }
    }

    /** Called for every living entity that loads, before the mod may exist. */
    public static void onTargetEntityAddedToWorld(class_1309 entity) {
        TaczNpcFireMod mod = instance;
        if (mod != null && entity != null && !entity.method_37908().field_9236) {
            mod.targetIndex.update(entity);
        }
    }

    public static void onTargetEntityRemovedFromWorld(class_1309 entity) {
        TaczNpcFireMod mod = instance;
        if (mod != null && entity != null) {
            mod.targetIndex.remove(entity);
        }
    }

    private static void dropCachedPolicy(NpcFireState state) {
        state.cachedPolicy = null;
        state.cachedPolicyUntilMs = 0L;
        state.cachedPolicyEntity = null;
        state.cachedPolicyTarget = null;
        state.cachedPolicyScriptNpcObject = null;
        state.runtimePoseBindings = RuntimePoseBindings.DEFAULTS;
    }

    private static void resetRangedRuntime(NpcFireState state) {
        state.reloadUntilMs = 0L;
        state.adapterReloading = false;
        state.pendingReloadAmmo = 0;
        state.reloadGunId = "";
        state.gunId = "";
        state.initialLoadedMagazineGunId = "";
        state.shotsSinceForceReload = 0L;
        state.forceReloadThreshold = 0;
        state.burstShotsInSequence = 0;
        state.burstSequenceTargetShots = 0;
        state.burstPauseUntilMs = 0L;
        state.nextAttemptMs = 0L;
        state.lastTargetRpm = 0;
        state.ammoExhaustionFallback.clear();
        state.ammoExhaustionRecoveryAtMs = 0L;
        state.ammoExhaustionRecoveryReload = false;
        state.lastSavedRangedWeaponSignature = "";
        state.rangedWeaponPersistenceDirty = true;
    }

    // ==================== Resolved policy ====================

    /**
     * The policy one NPC runs with: its stored settings, with the advanced-rule overlay and the
     * script overrides written into the general fields, plus the loadout values DwGunLoadoutState
     * adds. Cached in NpcFireState.cachedPolicy.
     */
    static final class Policy {
        final TaczNpcFirePolicySnapshot settings;
        boolean enabled;
        int rangedDamageMode;
        double rangedCustomDamage;
        boolean detectedSoundEnabled;
        String detectedSoundList;
        String detectedSayText;
        boolean shootSoundEnabled;
        String shootSoundList;
        String shootSayText;
        int ammoStockMax;
        int ammoRegenAmount;
        long ammoRegenIntervalMs;
        long leftReloadOverrideMs;
        boolean leftReloadEnabled;
        int leftReloadType;
        int leftReloadShots;
        int leftReloadMin;
        int leftReloadMax;
        DwGunLoadout.Damage rightPresetDamage;
        DwGunLoadout.Damage leftPresetDamage;
        boolean presetPairBlocked;

        Policy(TaczNpcFirePolicySnapshot settings) {
            this.settings = settings;
            this.enabled = settings.enabled;
            this.rangedDamageMode = settings.rangedDamageMode;
            this.rangedCustomDamage = settings.rangedCustomDamage;
            this.detectedSoundEnabled = settings.detectedSoundEnabled;
            this.detectedSoundList = settings.detectedSoundList;
            this.detectedSayText = settings.detectedSayText;
            this.shootSoundEnabled = settings.shootSoundEnabled;
            this.shootSoundList = settings.shootSoundList;
            this.shootSayText = settings.shootSayText;
            this.ammoStockMax = settings.ammoStockMax;
            this.ammoRegenAmount = settings.ammoRegenAmount;
            this.ammoRegenIntervalMs = settings.ammoRegenIntervalMs;
            // The left hand reloads by the general rules unless the gun loadout sets its own.
            this.leftReloadEnabled = settings.reload;
            this.leftReloadType = settings.reloadType;
            this.leftReloadShots = settings.forceReloadShots;
            this.leftReloadMin = settings.forceReloadMinShots;
            this.leftReloadMax = settings.forceReloadMaxShots;
        }
    }

    /** A hearing stimulus as the vehicle code sees it (type 0 gunshot, 1 reload, 2/3 blocks). */
    public record VehicleHearingStimulus(int sourceEntityId, int type, long createdAtMs) {
    }

    /** The resolver handed to the TACZ damage events: the cached policy, rebuilt when stale. */
    Policy policyFor(NpcFireState state) {
        if (state == null || state.entity == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (state.cachedPolicy != null && now < state.cachedPolicyUntilMs
                && state.cachedPolicyEntity == state.entity
                && state.cachedPolicyTarget == state.target
                && state.cachedPolicyScriptNpcObject == state.scriptNpcObject) {
            return state.cachedPolicy;
        }
        Policy policy = buildPolicy(state.entity, state);
        state.cachedPolicy = policy;
        state.cachedPolicyUntilMs = now + POLICY_CACHE_MS;
        state.cachedPolicyEntity = state.entity;
        state.cachedPolicyTarget = state.target;
        state.cachedPolicyScriptNpcObject = state.scriptNpcObject;
        return policy;
    }

    private static Policy buildPolicy(class_1309 npc, NpcFireState state) {
        TaczNpcFirePolicySnapshot s = TaczNpcFirePolicyStore.loadForUi(npc);
        if (s.advancedMode && ServerAiSettings.allows(ServerAiPolicy.Feature.ADVANCED_RULES)) {
            if (advancedRule(s).matches(conditionContext(npc, state.target))) {
                applyAdvancedOverlay(s);
            } else if (!s.advancedDefaultGeneralEnabled) {
                s.stance = s.advancedDefaultStance;
            }
        }
        applyScriptOverrides(s, state);
        Policy policy = new Policy(s);
        if (state.enabledOverride != null) {
            policy.enabled = state.enabledOverride;
        }
        if (state.ammoStockMaxOverride != null) {
            policy.ammoStockMax = state.ammoStockMaxOverride;
        }
        if (state.ammoRegenAmountOverride != null) {
            policy.ammoRegenAmount = state.ammoRegenAmountOverride;
        }
        if (state.ammoRegenIntervalMsOverride != null) {
            policy.ammoRegenIntervalMs = state.ammoRegenIntervalMsOverride;
        }
        DwGunLoadoutState.loadPolicy(npc, policy);
        return policy;
    }

    private static CombatConditionRule advancedRule(TaczNpcFirePolicySnapshot s) {
        List<String> values = switch (normalizeAdvancedCondition(s.advancedCondition)) {
            case CombatConditionRule.TARGET_ENTITY -> s.advancedTargetEntityIds;
            case CombatConditionRule.TARGET_FACTION -> s.advancedTargetFactions;
            case CombatConditionRule.TARGET_TAG -> s.advancedTargetTags;
            default -> List.of();
        };
        return new CombatConditionRule(s.advancedCondition, s.advancedHealthRatio, values);
    }

    private static CombatConditionRule.Context conditionContext(class_1309 npc, class_1309 target) {
        double ratio = npc.method_6063() > 0.0F ? npc.method_6032() / npc.method_6063() : 1.0D;
        if (target == null) {
            return new CombatConditionRule.Context(ratio, "", Set.of(), Set.of());
        }
        class_2960 type = class_7923.field_41177.method_10221(target.method_5864());
        return new CombatConditionRule.Context(ratio, type == null ? "" : type.toString(),
                DwFactionApi.npcFactionIds(target), target.method_5752());
    }

    private static void applyAdvancedOverlay(TaczNpcFirePolicySnapshot s) {
        s.moveWhileFiring = s.advancedMoveWhileFiring;
        s.defaultWalkSpeed = s.advancedDefaultWalkSpeed;
        s.moveFireWalkSpeed = s.advancedMoveFireWalkSpeed;
        s.tacticalMode = s.advancedTacticalMode;
        s.allySpacing = s.advancedAllySpacing;
        s.engagementMode = s.advancedEngagementMode;
        s.approachDistance = s.advancedApproachDistance;
        s.retreatDistance = s.advancedRetreatDistance;
        s.tacticalMoveStep = s.advancedTacticalMoveStep;
        s.tacticalStepSpeed = s.advancedTacticalStepSpeed;
        s.tacticalRepositionMinMs = s.advancedTacticalRepositionMinMs;
        s.tacticalRepositionMaxMs = s.advancedTacticalRepositionMaxMs;
        s.retreatFire = s.advancedRetreatFire;
        s.retreatFireWalkSpeed = s.advancedRetreatFireWalkSpeed;
        s.stance = s.advancedStance;
        s.rpmOverride = s.advancedRpmOverride;
        s.rpmMin = s.advancedRpmMin;
        s.rpmMax = s.advancedRpmMax;
        s.burstFireEnabled = s.advancedBurstFireEnabled;
        s.burstFireCount = s.advancedBurstFireCount;
        s.burstFireMinShots = s.advancedBurstFireMinShots;
        s.burstFireMaxShots = s.advancedBurstFireMaxShots;
        s.burstFirePauseMs = s.advancedBurstFirePauseMs;
        s.accuracy = s.advancedAccuracy;
        s.accuracyRampEnabled = s.advancedAccuracyRampEnabled;
        s.accuracyRampMaxAccuracy = s.advancedAccuracyRampMaxAccuracy;
        s.accuracyRampTimeMs = s.advancedAccuracyRampTimeMs;
        s.accuracyRampMaxRange = s.advancedAccuracyRampMaxRange;
        s.accuracyRampMinTargetSpeed = s.advancedAccuracyRampMinTargetSpeed;
        s.maxDistance = s.advancedMaxDistance;
        s.meleeSwitchRange = s.advancedMeleeSwitchRange;
        s.reloadWalkSpeedMultiplier = s.advancedReloadWalkSpeedMultiplier;
    }

    /** Script overrides win over both the general and the advanced values. */
    private static void applyScriptOverrides(TaczNpcFirePolicySnapshot s, NpcFireState state) {
        if (state.reloadOverride != null) s.reload = state.reloadOverride;
        if (state.moveWhileFiringOverride != null) s.moveWhileFiring = state.moveWhileFiringOverride;
        if (state.moveFireWalkSpeedOverride != null) s.moveFireWalkSpeed = state.moveFireWalkSpeedOverride;
        if (state.tacticalModeOverride != null) s.tacticalMode = state.tacticalModeOverride;
        if (state.allySpacingOverride != null) s.allySpacing = state.allySpacingOverride;
        if (state.engagementModeOverride != null) s.engagementMode = state.engagementModeOverride;
        if (state.approachDistanceOverride != null) s.approachDistance = state.approachDistanceOverride;
        if (state.retreatDistanceOverride != null) s.retreatDistance = state.retreatDistanceOverride;
        if (state.tacticalMoveStepOverride != null) s.tacticalMoveStep = state.tacticalMoveStepOverride;
        if (state.tacticalStepSpeedOverride != null) s.tacticalStepSpeed = state.tacticalStepSpeedOverride;
        if (state.retreatFireWalkSpeedOverride != null) s.retreatFireWalkSpeed = state.retreatFireWalkSpeedOverride;
        if (state.stanceOverride != null) s.stance = state.stanceOverride;
        if (state.rpmOverride > 0 || state.rpmMinOverride > 0 || state.rpmMaxOverride > 0) {
            FireRateModePolicy.Values rpm = FireRateModePolicy.normalizePersisted(
                    state.rpmOverride, state.rpmMinOverride, state.rpmMaxOverride);
            s.rpmOverride = rpm.fixedRpm();
            s.rpmMin = rpm.minRpm();
            s.rpmMax = rpm.maxRpm();
        }
        if (state.accuracyOverride != null) s.accuracy = state.accuracyOverride;
        if (state.maxDistanceOverride != null) s.maxDistance = state.maxDistanceOverride;
        if (state.meleeSwitchRangeOverride != null) s.meleeSwitchRange = state.meleeSwitchRangeOverride;
        if (state.supplyAmmoOverride != null) s.supplyAmmo = state.supplyAmmoOverride;
        if (state.reloadWalkSpeedMultiplierOverride != null) s.reloadWalkSpeedMultiplier = state.reloadWalkSpeedMultiplierOverride;
        if (state.reloadDurationMsOverride != null) s.reloadDurationMs = state.reloadDurationMsOverride;
    }

    // ==================== Per-NPC combat runtime ====================

    private static final long TARGET_SCAN_INTERVAL_MS = 250L;
    private static final long COMBAT_MEMORY_MS = 5000L;
    private static final long LAST_SEEN_MEMORY_MS = 15000L;
    private static final long AIM_SIGNAL_INTERVAL_MS = 200L;
    private static final long POSE_SIGNAL_INTERVAL_MS = 2000L;
    private static final long MOVE_REPATH_MS = 500L;
    private static final long INVESTIGATION_MS = 8000L;
    private static final long VERTICAL_ESCAPE_CONFIRM_MS = 600L;
    private static final double VERTICAL_ESCAPE_DELTA = 2.5D;
    private static final double MELEE_REACH = 2.5D;
    private static final double MAX_AIM_ERROR_DEGREES = 8.0D;
    private static final long DEFAULT_MELEE_INTERVAL_MS = 625L;
    private static final double GRENADE_DANGER_RADIUS = 6.0D;
    private static final long GRENADE_CHECK_INTERVAL_MS = 250L;
    private static final long AMMO_PERSIST_INTERVAL_MS = 1000L;

    /**
     * Fed by EntityTickEvent.Post for every entity. Living entities keep their cell in the target
     * index; managed NPCs then run one step of their combat or idle behaviour.
     */
    void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof class_1309 npc) || !(npc.method_37908() instanceof class_3218 level)) {
            return;
        }
        targetIndex.update(npc);
        NpcFireState existing = stateRegistry.get(npc);
        if (!TaczNpcFirePolicyStore.isManagedFast(npc)) {
            if (existing != null) {
                stopCombat(npc, existing);
                stateRegistry.remove(npc);
            }
            return;
        }
        if (!npc.method_5805()) {
            return;
        }
        NpcFireState state = existing != null ? existing : stateRegistry.getOrCreate(npc);
        tickManaged(npc, level, state, System.currentTimeMillis());
    }

    private void tickManaged(class_1309 npc, class_3218 level, NpcFireState state, long now) {
        Policy policy = policyFor(state);
        TaczNpcFirePolicySnapshot s = policy.settings;
        eventActions.processQueued(npc, state, now);
        tickAmmoRegen(npc, state, policy, now);
        // Maintaining a loaded hire ends it, and tells the owner, once its time is up.
        boolean hire = MercenaryTestService.aiEnabled() && MercenaryTestService.maintainLoadedHire(npc);
        int stance = normalizeStance(s.stance, "runtime stance");
        if (!policy.enabled) {
            // A disabled bridge leaves the NPC to its own AI.
            if (state.active) {
                stopCombat(npc, state);
            }
            return;
        }
        if (stance == 0) {
            if (state.active) {
                stopCombat(npc, state);
            }
            tickIdle(npc, level, state, policy, now, hire);
            return;
        }
        class_1309 target = resolveTarget(npc, level, state, policy, now);
        boolean holdFire = MercenaryTestService.isHoldFire(npc);
        if (target == null || holdFire && !state.manualStarted) {
            if (state.active) {
                stopCombat(npc, state);
            }
            if (target == null && !holdFire && tickHostileVehicle(npc, state, policy, now, hire)) {
                return;
            }
            tickIdle(npc, level, state, policy, now, hire);
            return;
        }
        state.clearHostileVehicleTarget();
        boolean engagedBefore = state.combatPhase == 2;
        if (DwDayCycleRuntime.holdsCombat(npc, engagedBefore)) {
            lookAt(npc, target);
            updateAlertIcon(npc, state, s, 3, now);
            return;
        }
        if (!state.active) {
            state.active = true;
            state.combatPhaseChangedMs = now;
        }
        boolean visible = npc.method_6057(target);
        if (visible) {
            state.lastSeenTargetMs = now;
            state.combatMemoryTargetId = target.method_5628();
            state.combatMemoryUntilMs = now + COMBAT_MEMORY_MS;
            state.hasLastKnownTargetPos = true;
            state.lastKnownTargetX = target.method_23317();
            state.lastKnownTargetY = target.method_23318();
            state.lastKnownTargetZ = target.method_23321();
            state.clearSuppressionFire();
        } else {
            startSuppression(state, s, target, now);
        }
        if (state.combatPhase < 2 && now < state.awarenessReadyAtMs) {
            // Detecting: the NPC turns to the target but does not fight yet.
            state.combatPhase = 1;
            lookAt(npc, target);
            updateAlertIcon(npc, state, s, 3, now);
            return;
        }
        if (state.combatPhase != 2) {
            state.combatPhase = 2;
            state.combatPhaseChangedMs = now;
            eventActions.triggerDetected(npc, target, state, policy, now);
        }
        if (npc instanceof class_1308 mob && mob.method_5968() != target) {
            mob.method_5980(target);
        }
        double distance = Math.sqrt(npc.method_5858(target));
        boolean useMelee = chooseMelee(npc, state, s, stance, target, distance, visible, now);
        boolean coverOwnsMovement = !useMelee && tickCover(npc, level, state, s, target, visible, now);
        if (!visible && now < state.suppressionWatchUntilMs) {
            face(npc, aimAngles(npc, lastSeenPoint(state, target)));
        } else {
            lookAt(npc, target);
        }
        state.lastMovingFiringWalkSpeed = 0.0D;
        if (!coverOwnsMovement && !hire) {
            tickCombatMovement(npc, level, state, s, target, distance, useMelee, now);
        } else if (hire && !coverOwnsMovement) {
            MercenaryTestService.tickCommandMovement(npc);
        }
        applyWalkSpeed(npc, state, s, now);
        if (holdFire) {
            updateAlertIcon(npc, state, s, 3, now);
            return;
        }
        tickGrenade(npc, level, state, s, target, distance, visible, now);
        if (useMelee) {
            tickMelee(npc, state, s, target, distance, now);
        } else {
            boolean fireAllowed = !ManagedRetreatPolicy.movementOnly(DwNpcActorApi.isCustomNpcs(npc), true,
                    s.engagementMode == 2, s.retreatFire, false, state.reloadUntilMs > now)
                    && (!coverOwnsMovement || ReloadCoverPolicy.attackAllowedDuringCover(state.reloadCover.phase, visible));
            tickRanged(npc, state, policy, target, null, distance, visible, fireAllowed, now);
        }
        updateAlertIcon(npc, state, s, visible || state.reloadCover.isActive() ? 4 : 2, now);
        syncPose(npc, state, state.reloadUntilMs > now ? TaczNpcPoseBindingSet.RELOAD
                : useMelee ? TaczNpcPoseBindingSet.MELEE_READY : TaczNpcPoseBindingSet.COMBAT_AIM, now);
    }

    /**
     * With no living target, a hostile vehicle (from the add-on's vehicle provider, else
     * SuperbWarfare) is fought instead: looked for on the target scan interval, aimed at its aim
     * point, approached while out of reach on the move interval, and fired at through the normal
     * shot path. False when there is none.
     */
    private boolean tickHostileVehicle(class_1309 npc, NpcFireState state, Policy policy, long now, boolean hire) {
        TaczNpcFirePolicySnapshot s = policy.settings;
        class_1297 vehicle = state.hostileVehicleTarget;
        double keep = s.detectDistance + 8.0D;
        if (vehicle != null && (vehicle.method_31481() || npc.method_5858(vehicle) > keep * keep
                || !SuperbWarfareCompatBootstrap.isHostileVehicleForNpc(npc, vehicle))) {
            state.clearHostileVehicleTarget();
            vehicle = null;
        }
        boolean engagedBefore = vehicle != null;
        if (vehicle == null && now >= state.nextHostileVehicleScanMs) {
            state.nextHostileVehicleScanMs = now + TARGET_SCAN_INTERVAL_MS;
            vehicle = state.hostileVehicleTarget = SuperbWarfareCompatBootstrap.findHostileVehicle(npc, s.detectDistance);
        }
        class_243 aim = vehicle == null ? null : SuperbWarfareCompatBootstrap.vehicleAimPoint(vehicle);
        if (aim == null) {
            return false;
        }
        face(npc, aimAngles(npc, aim));
        if (DwDayCycleRuntime.holdsCombat(npc, engagedBefore)) {
            updateAlertIcon(npc, state, s, 3, now);
            return true;
        }
        double distance = Math.sqrt(npc.method_5858(vehicle));
        boolean outOfReach = distance > s.maxDistance
                || normalizeEngagementMode(s.engagementMode, "runtime engagement mode") == 1 && distance > s.approachDistance;
        if (!hire && outOfReach && now >= state.nextHostileVehicleApproachMs && npc instanceof class_1308 mob
                && ServerAiSettings.allows(ServerAiPolicy.Feature.TACTICAL_MOVEMENT)
                && DwDayCycleRuntime.allowsNavigation(npc, vehicle.method_23317(), vehicle.method_23318(), vehicle.method_23321())) {
            state.nextHostileVehicleApproachMs = now + MOVE_REPATH_MS;
            walkTo(mob, vehicle.method_23317(), vehicle.method_23318(), vehicle.method_23321());
        }
        tickRanged(npc, state, policy, vehicle, aim, distance, npc.method_6057(vehicle), true, now);
        applyWalkSpeed(npc, state, s, now);
        updateAlertIcon(npc, state, s, 4, now);
        syncPose(npc, state, state.reloadUntilMs > now ? TaczNpcPoseBindingSet.RELOAD : TaczNpcPoseBindingSet.COMBAT_AIM, now);
        return true;
    }

    // ---------- Targets ----------

    private class_1309 resolveTarget(class_1309 npc, class_3218 level, NpcFireState state, Policy policy, long now) {
        TaczNpcFirePolicySnapshot s = policy.settings;
        CombatTargetPolicy selectors = selectors(s);
        class_1309 current = state.target;
        if (current != null) {
            boolean allowed = isUsableTarget(npc, level, current, s.detectDistance + 8.0D)
                    && (state.manualStarted || isHostile(npc, current, state, selectors, level));
            boolean seen = allowed && npc.method_6057(current);
            boolean remembered = CombatTargetMemory.isActive(state.combatMemoryTargetId, current.method_5628(),
                    state.combatMemoryUntilMs, now, allowed);
            if (allowed && (seen || remembered || state.manualStarted)) {
                return current;
            }
            loseTarget(npc, state, s, now);
        }
        // The native AI (or a script through the mob's target) may already have picked a target.
        if (npc instanceof class_1308 mob) {
            class_1309 nativeTarget = mob.method_5968();
            if (nativeTarget != null && isUsableTarget(npc, level, nativeTarget, s.detectDistance)
                    && !MercenaryTestService.isProtectedRelation(npc, nativeTarget)) {
                return acquire(npc, state, s, nativeTarget, true, now);
            }
        }
        if (now < state.nextConfiguredTargetScanMs) {
            return null;
        }
        state.nextConfiguredTargetScanMs = now + TARGET_SCAN_INTERVAL_MS;
        if (!TargetAcquisitionRulePolicy.shouldScan(DwNpcActorApi.isCustomNpcs(npc), selectors.selectorsConfigured())
                && !MercenaryTestService.isAggressivePosture(npc)) {
            return null;
        }
        long gameTime = level.method_8510();
        TargetSearchSelection<class_1309> selection = new TargetSearchSelection<>(
                candidate -> ReactiveCombatGrantRegistry.allows(npc.method_5667(), candidate.method_5667(), gameTime) ? 0 : 1,
                npc::method_6057);
        targetIndex.forEachNearby(level, npc, s.detectDistance, candidate -> {
            if (isHostile(npc, candidate, state, selectors, level) && admits(npc, state, s, candidate, gameTime)) {
                selection.consider(candidate, npc.method_5858(candidate));
            }
        });
        class_1309 best = selection.best();
        return best == null ? null : acquire(npc, state, s, best, false, now);
    }

    private static boolean isUsableTarget(class_1309 npc, class_3218 level, class_1309 candidate, double range) {
        return candidate != null && candidate != npc && candidate.method_5805() && !candidate.method_31481()
                && candidate.method_37908() == level
                && !(candidate instanceof class_1657 player && (player.method_7337() || player.method_7325()))
                && npc.method_5858(candidate) <= range * range;
    }

    /**
     * A live threat (a reactive grant or the NPC's own damage memory) is always admitted; any
     * other candidate must be in sight and inside the awareness cone, or inside the close
     * detection distance.
     */
    private static boolean admits(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, class_1309 candidate, long gameTime) {
        boolean threat = ReactiveCombatGrantRegistry.allows(npc.method_5667(), candidate.method_5667(), gameTime)
                || state.coverThreatAttackerId == candidate.method_5628();
        if (s.closeDetectionEnabled && npc.method_5858(candidate) <= s.closeDetectionDistance * s.closeDetectionDistance) {
            return true;
        }
        if (!s.idleVisualScan && !threat) {
            return false;
        }
        boolean inCone = angleTo(npc, candidate) <= s.awarenessFovDegrees * 0.5D;
        return TargetAcquisitionRulePolicy.admitsNewTarget(threat, npc.method_6057(candidate), inCone);
    }

    private class_1309 acquire(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, class_1309 target,
                               boolean immediate, long now) {
        state.target = target;
        state.startedByTargetEvent = immediate;
        state.clearAccuracyRamp();
        state.burstShotsInSequence = 0;
        state.ammoExhaustionRecoveryAtMs = 0L;
        boolean instant = immediate || s.detectToCombatMs <= 0L
                || angleTo(npc, target) <= s.instantCombatAngleDegrees * 0.5D
                || !ServerAiSettings.allows(ServerAiPolicy.Feature.AWARENESS);
        state.awarenessTargetId = target.method_5628();
        state.awarenessStartedMs = now;
        state.awarenessReadyAtMs = instant ? now : now + s.detectToCombatMs;
        // Phase 1 (detecting) even for an instant target, so the step into combat below fires the
        // detected event.
        state.combatPhase = 1;
        return target;
    }

    private void loseTarget(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, long now) {
        class_1309 lost = state.target;
        state.target = null;
        state.manualStarted = false;
        state.combatPhase = 0;
        if (npc instanceof class_1308 mob && mob.method_5968() == lost) {
            mob.method_5980(null);
        }
        if (s.idleLastSeenMemory && state.hasLastKnownTargetPos
                && ServerAiSettings.allows(ServerAiPolicy.Feature.COMBAT_MEMORY)) {
            startInvestigation(state, state.lastKnownTargetX, state.lastKnownTargetY, state.lastKnownTargetZ,
                    "last_seen", now, LAST_SEEN_MEMORY_MS);
        }
    }

    private static CombatTargetPolicy selectors(TaczNpcFirePolicySnapshot s) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.CUSTOM_TARGETING)) {
            return CombatTargetPolicy.defaults();
        }
        return new CombatTargetPolicy(s.targetEntityIds, s.targetTagRulesEnabled, s.targetTagsAttackSameFaction,
                s.targetIncludeTags, s.targetExcludeTags);
    }

    /**
     * Hostile means: a configured selector or a same-faction tag target, a faction or relation
     * that is hostile to the NPC, a reactive grant, or a threat to the owner of an aggressive
     * mercenary. The owner and fellow hires are never hostile.
     */
    private static boolean isHostile(class_1309 npc, class_1309 candidate, NpcFireState state,
                                     CombatTargetPolicy selectors, class_3218 level) {
        if (candidate == npc || !candidate.method_5805() || MercenaryTestService.isProtectedRelation(npc, candidate)) {
            return false;
        }
        Set<String> tags = candidate.method_5752();
        if (selectors.hasRejectedTag(tags)) {
            return false;
        }
        if (ReactiveCombatGrantRegistry.allows(npc.method_5667(), candidate.method_5667(), level.method_8510())) {
            return true;
        }
        boolean configured = selectors.matchesSelector(entityTypeId(candidate), tags);
        Set<String> factions = DwFactionApi.npcFactionIds(npc);
        boolean sameFaction = false;
        boolean npcHostile = false;
        boolean playerHostile = false;
        for (String faction : factions) {
            if (DwNpcActorApi.isCustomNpcs(candidate)) {
                sameFaction |= DwFactionApi.isNpcInFaction(candidate, faction);
                npcHostile |= DwFactionApi.relationNpc(faction, candidate) == DwFactionApi.Relation.HOSTILE;
            } else if (candidate instanceof class_1657 player) {
                playerHostile |= DwFactionApi.relationPlayer(faction, player) == DwFactionApi.Relation.HOSTILE;
            }
        }
        boolean sameFactionTag = sameFaction && selectors.tagsAttackSameFaction() && selectors.matchesIncludeTag(tags);
        if (TargetAcquisitionRulePolicy.matches(configured, sameFactionTag, npcHostile, playerHostile)) {
            return true;
        }
        if (DwNpcRelationsApi.relation(npc, candidate) == DwNpcRelationsApi.Relation.HOSTILE) {
            return true;
        }
        if (MercenaryTestService.isAggressivePosture(npc)) {
            class_3222 owner = MercenaryTestService.activeOwnerPlayer(npc);
            boolean targetsOwner = owner != null && candidate instanceof class_1308 mob && mob.method_5968() == owner;
            if (MercenaryAggressiveThreatPolicy.shouldEngage(false, false, false, targetsOwner, false, false,
                    false, npcHostile)) {
                ReactiveCombatGrantRegistry.grant(npc.method_5667(), candidate.method_5667(),
                        ReactiveCombatGrantRegistry.Reason.OWNER_THREAT, level.method_8510(),
                        ReactiveCombatGrantRegistry.DEFAULT_DURATION_TICKS);
                return true;
            }
        }
        return false;
    }

    private static String entityTypeId(class_1297 entity) {
        class_2960 id = class_7923.field_41177.method_10221(entity.method_5864());
        return id == null ? "" : id.toString();
    }

    /** Horizontal angle in degrees between the NPC's facing and the direction to the target. */
    private static double angleTo(class_1309 npc, class_1297 target) {
        double dx = target.method_23317() - npc.method_23317();
        double dz = target.method_23321() - npc.method_23321();
        if (dx * dx + dz * dz < 1.0E-6D) {
            return 0.0D;
        }
        double yaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0D;
        return Math.abs(IdleFacingPolicy.normalizeYaw(yaw - npc.method_36454()));
    }

    private static float[] aimAngles(class_1309 npc, class_1297 target) {
        return aimAngles(npc, new class_243(target.method_23317(), target.method_23318() + target.method_17682() * 0.5D,
                target.method_23321()));
    }

    private static float[] aimAngles(class_1309 npc, class_243 point) {
        double dx = VanillaRuntimeAccess.x(point) - npc.method_23317();
        double dy = VanillaRuntimeAccess.y(point) - npc.method_23320();
        double dz = VanillaRuntimeAccess.z(point) - npc.method_23321();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        return new float[] {IdleFacingPolicy.normalizeYaw(yaw), pitch};
    }

    private static void lookAt(class_1309 npc, class_1297 target) {
        face(npc, aimAngles(npc, target));
    }

    private static void face(class_1309 npc, float[] angles) {
        npc.method_36456(angles[0]);
        npc.method_36457(angles[1]);
        npc.method_5847(angles[0]);
    }

    // ---------- Weapons ----------

    /**
     * Stance 1 fires, stance 2 fights in melee, stances 3 and 4 switch to melee inside the melee
     * switch range, out of ammo (when falling back to melee is allowed) or without a gun, and back
     * to the gun when the target stands too far above or below to reach.
     */
    private boolean chooseMelee(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, int stance,
                                class_1309 target, double distance, boolean visible, long now) {
        if (stance == 1) {
            return false;
        }
        if (stance == 2) {
            return true;
        }
        class_1799 ranged = TaczNpcFirePolicyStore.loadRangedWeapon(npc);
        boolean hasGun = ManagedWeaponClassifier.isSupportedRangedGun(ranged) || ManagedWeaponClassifier.isSupportedRangedGun(npc.method_6047());
        boolean exhausted = state.ammoExhaustionFallback.active && (s.fallbackToMelee || s.fallbackToUnarmed);
        boolean melee = !hasGun || exhausted || distance <= s.meleeSwitchRange;
        double vertical = target.method_23318() - npc.method_23318();
        boolean candidate = VerticalMeleeRangedEscapePolicy.isCandidate(true, true, exhausted, hasGun,
                visible, melee, distance <= MELEE_REACH, vertical, VERTICAL_ESCAPE_DELTA);
        if (candidate) {
            if (state.verticalMeleeBlockedTargetId != target.method_5628()) {
                state.verticalMeleeBlockedTargetId = target.method_5628();
                state.verticalMeleeBlockedSinceMs = now;
            }
            if (VerticalMeleeRangedEscapePolicy.confirmationElapsed(state.verticalMeleeBlockedSinceMs, now, VERTICAL_ESCAPE_CONFIRM_MS)) {
                state.verticalMeleeRangedEscapeActive = true;
                state.verticalMeleeRangedEscapeTargetId = target.method_5628();
                return false;
            }
        } else {
            state.verticalMeleeBlockedSinceMs = 0L;
            state.verticalMeleeRangedEscapeActive = false;
        }
        return melee;
    }

    private static void equipMainHand(class_1309 npc, NpcFireState state, class_1799 wanted, boolean gun) {
        class_1799 current = npc.method_6047();
        if (wanted == null || wanted.method_7960()) {
            return;
        }
        boolean same = gun ? ManagedWeaponClassifier.sameConfiguredGun(current, wanted)
                : MeleeWeaponStackMatcher.sameConfiguredStack(current, wanted);
        if (same) {
            return;
        }
        if (ManagedWeaponClassifier.isSupportedRangedGun(current)) {
            TaczNpcFirePolicyStore.saveRangedAmmoState(npc, current);
        }
        npc.method_6122(class_1268.field_5808, wanted.method_7972());
        state.weaponSwitchStartedMs = System.currentTimeMillis();
        TaczNpcFireNetwork.sendWeaponSwitchSignal(npc, 0, gun ? 1 : 0, gun ? 450L : 250L, 0L, npc.method_6047());
    }

    private void tickRanged(class_1309 npc, NpcFireState state, Policy policy, class_1297 target, class_243 aimAt,
                            double distance, boolean visible, boolean fireAllowed, long now) {
        TaczNpcFirePolicySnapshot s = policy.settings;
        class_1799 stored = TaczNpcFirePolicyStore.loadRangedWeapon(npc);
        if (!stored.method_7960() && !ManagedWeaponClassifier.isSupportedRangedGun(npc.method_6047())) {
            equipMainHand(npc, state, stored, true);
        }
        class_1799 gun = npc.method_6047();
        ManagedGunAdapter adapter = ManagedGunAdapters.find(gun);
        if (adapter == null) {
            state.lastResult = ManagedGunShotResult.Status.UNSUPPORTED.name();
            return;
        }
        ManagedGunInfo info = adapter.inspect(gun);
        state.gunId = info.weaponId();
        adapter.tickMechanicalState(npc, gun);
        syncDualWield(npc, state, policy);
        if (state.dualWield != null) {
            tickOffhandReload(npc, state, policy, now);
        }
        if (state.reloadUntilMs > 0L) {
            if (now < state.reloadUntilMs) {
                return;
            }
            finishReload(npc, state, policy, adapter, gun, info, false);
            info = adapter.inspect(gun);
        }
        if (needsReload(state, s, info)) {
            if (!startReload(npc, state, policy, adapter, gun, info, now)) {
                state.ammoExhaustionFallback.active = true;
                state.lastResult = "NO_AMMO";
            }
            return;
        }
        boolean suppressing = !visible && now < state.suppressionUntilMs;
        if (!fireAllowed || !visible && !suppressing || distance > s.maxDistance || now < state.nextAttemptMs
                || now < state.burstPauseUntilMs) {
            return;
        }
        class_243 aimPoint = suppressing ? lastSeenPoint(state, target) : aimAt;
        if (state.dualWield != null && state.dualWield.preferOffhand && fireOffhand(npc, state, policy, target, aimPoint, now)) {
            state.dualWield.preferOffhand = false;
            return;
        }
        fireOnce(npc, state, policy, adapter, gun, info, target, aimPoint, now);
    }

    /**
     * Sight of the target was just lost: with suppression fire on (and the combat memory it rests
     * on allowed), the NPC fires at the spot it last saw the target for the suppression time, then
     * watches that spot for the post-suppression time. Once per loss of sight.
     */
    private static void startSuppression(NpcFireState state, TaczNpcFirePolicySnapshot s, class_1309 target, long now) {
        if (!s.suppressionFireEnabled || state.combatMemoryTargetId != target.method_5628()
                || state.suppressionTargetId == target.method_5628()
                || !ServerAiSettings.allows(ServerAiPolicy.Feature.SUPPRESSION_FIRE)
                || !ServerAiSettings.allows(ServerAiPolicy.Feature.COMBAT_MEMORY)) {
            return;
        }
        state.suppressionTargetId = target.method_5628();
        state.suppressionUntilMs = now + SuppressionFirePolicy.clampDurationMs(s.suppressionFireDurationMs);
        state.suppressionWatchUntilMs = state.suppressionUntilMs + SuppressionFirePolicy.clampPostWatchMs(s.postSuppressionWatchMs);
    }

    /** Body centre of the target where the NPC last saw it. */
    private static class_243 lastSeenPoint(NpcFireState state, class_1297 target) {
        return new class_243(state.lastKnownTargetX, state.lastKnownTargetY + target.method_17682() * 0.5D, state.lastKnownTargetZ);
    }

    /**
     * Dual wield: with dualWieldTacz on, a current offhand gun stored and no blocked preset pair,
     * a marked copy of that gun goes into an empty (or already managed) offhand and gets its own
     * TaCZ shooter; watchers are told the pair is active. Otherwise the managed offhand is put away.
     */
    private static void syncDualWield(class_1309 npc, NpcFireState state, Policy policy) {
        class_1799 stored = policy.settings.dualWieldTacz && !policy.presetPairBlocked
                ? TaczNpcFirePolicyStore.loadOffhandWeapon(npc) : class_1799.field_8037;
        class_1799 held = npc.method_6079();
        boolean owned = TaczNpcFirePolicyStore.ownsOffhandStack(held);
        if (!DwGunLoadout.isCurrentOffhandWeapon(stored) || !owned && !held.method_7960()
                || !TaczDualWieldCompat.supportsPair(npc)) {
            releaseDualWield(npc, state);
            return;
        }
        if (!owned || !ManagedWeaponClassifier.sameConfiguredGun(
                TaczNpcFirePolicyStore.withoutManagedOffhandMarker(held), stored)) {
            held = TaczNpcFirePolicyStore.markOffhandStack(stored);
            npc.method_6122(class_1268.field_5810, held);
        }
        if (state.dualWield != null && state.dualWield.matches(npc.method_6047(), held) || state.failedDualOffhand == held) {
            return;
        }
        if (state.dualWield != null) {
            state.dualWield.close();
        }
        TaczDualWieldCompat.Offhand offhand = TaczDualWieldCompat.open(npc, held);
        state.dualWield = offhand == null ? null : new NpcDualWieldState(npc.method_6047(), held, offhand);
        state.failedDualOffhand = offhand == null ? held : null;
        TaczNpcFireCombatPackets.sendDualWieldState(npc, offhand != null);
    }

    private static void releaseDualWield(class_1309 npc, NpcFireState state) {
        if (TaczNpcFirePolicyStore.ownsOffhandStack(npc.method_6079())) {
            npc.method_6122(class_1268.field_5810, class_1799.field_8037);
        }
        state.failedDualOffhand = null;
        if (state.dualWield != null) {
            state.dualWield.close();
            state.dualWield = null;
            TaczNpcFireCombatPackets.sendDualWieldState(npc, false);
        }
    }

    /**
     * The offhand reloads on its own timer from the shared stock, by the left-hand reload rules
     * (the general ones unless the loadout sets its own).
     */
    private void tickOffhandReload(class_1309 npc, NpcFireState state, Policy policy, long now) {
        TaczNpcFirePolicySnapshot s = policy.settings;
        NpcDualWieldState.Hand off = state.dualWield.off;
        ManagedGunAdapter adapter = ManagedGunAdapters.find(off.stack);
        if (adapter == null || now < off.reloadUntilMs) {
            return;
        }
        ManagedGunInfo info = adapter.inspect(off.stack);
        int stock = TaczNpcFirePolicyStore.readInt(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, s.ammoStock);
        if (off.reloadUntilMs > 0L) {
            off.reloadUntilMs = 0L;
            off.shotsSinceReload = 0;
            off.forceReloadThreshold = 0;
            ManagedGunAmmoPolicy.ReloadPlan plan = ManagedGunAmmoPolicy.planReload(Math.max(0, info.loadedRounds()),
                    info.magazineCapacity(), stock, false);
            if (adapter.setLoadedRounds(off.stack, plan.loadedAfter())) {
                if (plan.ammoStockAfter() != stock) {
                    TaczNpcFirePolicyStore.writePolicyValue(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, plan.ammoStockAfter());
                }
                TaczNpcFirePolicyStore.saveOffhandWeapon(npc, off.stack);
            }
            return;
        }
        if (off.forceReloadThreshold <= 0) {
            off.forceReloadThreshold = policy.leftReloadType == 1 ? policy.leftReloadShots : policy.leftReloadMin
                    + ThreadLocalRandom.current().nextInt(Math.max(1, policy.leftReloadMax - policy.leftReloadMin + 1));
        }
        boolean due = info.loadedRounds() == 0 || policy.leftReloadType != 0 && off.shotsSinceReload >= off.forceReloadThreshold;
        if (!due || !policy.leftReloadEnabled || !s.supplyAmmo || stock == 0 || info.magazineCapacity() <= 0
                || info.loadedRounds() >= info.magazineCapacity()) {
            return;
        }
        long duration = policy.leftReloadOverrideMs > 0L ? policy.leftReloadOverrideMs
                : reloadDurationMs(npc, s, adapter, off.stack, info);
        off.reloadUntilMs = now + duration;
        TaczNpcFireCombatPackets.sendDualHandReload(npc, true, duration);
        onGunObservation(npc, off.stack, ManagedGunObservationBus.Type.RELOAD);
    }

    /**
     * One round from the offhand gun through its own shooter, in the shot slot the main hand left
     * to it. False when the offhand cannot fire now (reloading, empty, cooling down), and the main
     * hand takes the slot.
     */
    private boolean fireOffhand(class_1309 npc, NpcFireState state, Policy policy, class_1297 target, class_243 aimPoint,
                                long now) {
        NpcDualWieldState.Hand off = state.dualWield.off;
        ManagedGunAdapter adapter = ManagedGunAdapters.find(off.stack);
        if (adapter == null || off.reloadUntilMs > 0L || adapter.inspect(off.stack).loadedRounds() == 0) {
            return false;
        }
        float[] angles = shotAngles(npc, state, policy.settings, target, aimPoint, ThreadLocalRandom.current(), now);
        DwGunLoadout.Damage preset = policy.leftPresetDamage;
        boolean customDamage = preset != null && preset.custom() || policy.rangedDamageMode == 1;
        double damage = preset != null && preset.custom() ? preset.value() : policy.rangedCustomDamage;
        if (state.dualWield.nativeOffhand.shoot(angles[1], angles[0], now, customDamage, damage) != ShootResult.SUCCESS) {
            return false;
        }
        off.shotsSinceReload++;
        state.nextAttemptMs = now + ManagedGunTimingPolicy.shotIntervalMs(targetRpm(state, policy.settings, adapter.inspect(off.stack)));
        TaczNpcFirePolicyStore.saveOffhandWeapon(npc, off.stack);
        TaczNpcFireCombatPackets.sendDualHandShot(npc, true);
        onGunObservation(npc, off.stack, ManagedGunObservationBus.Type.SHOT);
        return true;
    }

    private static boolean needsReload(NpcFireState state, TaczNpcFirePolicySnapshot s, ManagedGunInfo info) {
        if (info.loadedRounds() == 0) {
            return true;
        }
        if (!s.reload) {
            return false;
        }
        int type = normalizeReloadType(s.reloadType, "runtime reload type");
        if (type == 0 || info.loadedRounds() < 0) {
            return false;
        }
        if (state.forceReloadThreshold <= 0) {
            state.forceReloadThreshold = type == 1 ? s.forceReloadShots
                    : s.forceReloadMinShots + ThreadLocalRandom.current().nextInt(Math.max(1, s.forceReloadMaxShots - s.forceReloadMinShots + 1));
        }
        return state.shotsSinceForceReload >= state.forceReloadThreshold && info.loadedRounds() < info.magazineCapacity();
    }

    /**
     * Fires one round at the target through the gun's adapter. The aim error shrinks with
     * accuracy (and with the accuracy ramp while the same target is held); the cadence follows
     * the gun's own rpm unless a fixed or random rpm is set, and bursts pause after their shots.
     */
    private String fireOnce(class_1309 npc, NpcFireState state, Policy policy, ManagedGunAdapter adapter, class_1799 gun,
                            ManagedGunInfo info, class_1297 target, class_243 aimPoint, long now) {
        TaczNpcFirePolicySnapshot s = policy.settings;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float[] angles = shotAngles(npc, state, s, target, aimPoint, random, now);
        float yaw = angles[0];
        float pitch = angles[1];
        DwGunLoadout.Damage preset = policy.rightPresetDamage;
        boolean customDamage = preset != null && preset.custom() || policy.rangedDamageMode == 1;
        double damage = preset != null && preset.custom() ? preset.value() : policy.rangedCustomDamage;
        class_243 origin = new class_243(npc.method_23317(), npc.method_23320(), npc.method_23321());
        ManagedGunShotRequest request = new ManagedGunShotRequest(npc, target, gun, origin,
                VanillaRuntimeAccess.directionFromRotation(pitch, yaw), pitch, yaw, aimPoint == null, customDamage, damage,
                ManagedGunTimingPolicy.scheduledShotTimeMs(state.nextAttemptMs, now), random.nextLong());
        ManagedGunShotResult result = adapter.fireOneShot(request);
        state.lastAttemptMs = now;
        state.lastResult = result == null ? ManagedGunShotResult.Status.FAILED.name() : result.status().name();
        if (result == null || !ManagedGunTimingPolicy.consumesCadence(result)) {
            state.nextAttemptMs = ManagedGunTimingPolicy.retryAfterCooldownMs(state.nextAttemptMs, now);
            return state.lastResult;
        }
        int rpm = targetRpm(state, s, info);
        state.lastAttemptIntervalMs = ManagedGunTimingPolicy.shotIntervalMs(rpm);
        state.nextAttemptMs = now + state.lastAttemptIntervalMs;
        if (result.status() != ManagedGunShotResult.Status.FIRED) {
            return state.lastResult;
        }
        state.successShots++;
        state.shotsSinceForceReload++;
        state.lastSavedRangedWeaponSignature = "";
        if (state.dualWield != null) {
            state.dualWield.preferOffhand = true;
            TaczNpcFireCombatPackets.sendDualHandShot(npc, false);
        } else {
            // Entity event 77 tells the clients of the shot (muzzle flash and fire clip).
            npc.method_37908().method_8421(npc, (byte) 77);
        }
        if (s.burstFireEnabled) {
            if (state.burstSequenceTargetShots <= 0) {
                state.burstSequenceTargetShots = BurstFireTimingPolicy.selectConfiguredShotCount(
                        s.burstFireMinShots, s.burstFireMaxShots, random.nextInt());
            }
            state.burstShotsInSequence++;
            if (BurstFireTimingPolicy.completesSequence(state.burstShotsInSequence, state.burstSequenceTargetShots)) {
                state.burstShotsInSequence = 0;
                state.burstSequenceTargetShots = 0;
                state.burstPauseUntilMs = now + s.burstFirePauseMs;
            }
        }
        if (now - state.lastRangedWeaponPersistenceMs >= AMMO_PERSIST_INTERVAL_MS || result.nativeLoadedRounds() <= 0) {
            state.lastRangedWeaponPersistenceMs = now;
            TaczNpcFirePolicyStore.saveRangedAmmoState(npc, gun);
        }
        eventActions.triggerShoot(npc, target instanceof class_1309 living ? living : null, state, policy, now);
        onGunObservation(npc, gun, ManagedGunObservationBus.Type.SHOT);
        if (now - state.lastAimSignalMs >= AIM_SIGNAL_INTERVAL_MS) {
            state.lastAimSignalMs = now;
            TaczNpcFireNetwork.sendAimSignal(npc, yaw, pitch, !s.moveWhileFiring);
        }
        return state.lastResult;
    }

    /** The aim at the target (or at aimPoint) with the error the current accuracy leaves: {yaw, pitch}. */
    private static float[] shotAngles(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, class_1297 target,
                                      class_243 aimPoint, ThreadLocalRandom random, long now) {
        float[] angles = aimPoint == null ? aimAngles(npc, target) : aimAngles(npc, aimPoint);
        double accuracy = currentAccuracy(npc, state, s, target, now);
        double spread = (100.0D - Math.max(0.0D, Math.min(100.0D, accuracy))) / 100.0D * MAX_AIM_ERROR_DEGREES;
        return new float[] {(float) (angles[0] + (random.nextDouble() * 2.0D - 1.0D) * spread),
                (float) (angles[1] + (random.nextDouble() * 2.0D - 1.0D) * spread)};
    }

    private static int targetRpm(NpcFireState state, TaczNpcFirePolicySnapshot s, ManagedGunInfo info) {
        int requested;
        if (s.rpmMin > 0 || s.rpmMax > 0) {
            int min = Math.max(1, Math.min(s.rpmMin, s.rpmMax));
            int max = Math.max(min, Math.max(s.rpmMin, s.rpmMax));
            requested = min + ThreadLocalRandom.current().nextInt(max - min + 1);
        } else {
            requested = s.rpmOverride;
        }
        state.lastTargetRpm = ManagedGunTimingPolicy.capTargetRpm(info.nativeRpm(), requested);
        return state.lastTargetRpm;
    }

    /** Linear ramp from the start accuracy to the ramp maximum over the ramp time, same target only. */
    private static double currentAccuracy(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, class_1297 target, long now) {
        if (!s.accuracyRampEnabled) {
            return s.accuracy;
        }
        if (state.accuracyRampTargetId != target.method_5628()) {
            state.accuracyRampTargetId = target.method_5628();
            state.accuracyRampAccumulatedMs = 0L;
            state.accuracyRampLastUpdateMs = now;
        }
        if (npc.method_5858(target) <= s.accuracyRampMaxRange * s.accuracyRampMaxRange) {
            state.accuracyRampAccumulatedMs += Math.max(0L, now - state.accuracyRampLastUpdateMs);
        }
        state.accuracyRampLastUpdateMs = now;
        double progress = Math.min(1.0D, state.accuracyRampAccumulatedMs / (double) Math.max(1L, s.accuracyRampTimeMs));
        return s.accuracy + (s.accuracyRampMaxAccuracy - s.accuracy) * progress;
    }

    private static long reloadDurationMs(class_1309 npc, TaczNpcFirePolicySnapshot s, ManagedGunAdapter adapter,
                                         class_1799 gun, ManagedGunInfo info) {
        ManagedGunReloadKind kind = info.loadedRounds() <= 0 ? ManagedGunReloadKind.EMPTY : ManagedGunReloadKind.TACTICAL;
        ManagedGunReloadTiming timing = adapter.nativeReloadTiming(new ManagedGunReloadRequest(npc, gun, kind,
                info.loadedRounds(), info.magazineCapacity(), info.magazineCapacity()));
        return ManagedGunTimingPolicy.resolveReloadDurationMs(s.reloadDurationMs, timing == null ? -1L : timing.totalMs());
    }

    /**
     * Starts a reload when the stock can supply a round (or ammo supply is off and the gun
     * reloads from nothing only on recovery). Returns false when nothing can be loaded.
     */
    private boolean startReload(class_1309 npc, NpcFireState state, Policy policy, ManagedGunAdapter adapter,
                                class_1799 gun, ManagedGunInfo info, long now) {
        TaczNpcFirePolicySnapshot s = policy.settings;
        int stock = TaczNpcFirePolicyStore.readInt(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, s.ammoStock);
        if (!s.reload || !s.supplyAmmo || stock == 0 || info.magazineCapacity() <= 0
                || info.loadedRounds() >= info.magazineCapacity()) {
            return info.loadedRounds() > 0;
        }
        long duration = reloadDurationMs(npc, s, adapter, gun, info);
        state.reloadUntilMs = now + duration;
        state.lastReloadMs = now;
        state.reloadAmmoBefore = info.loadedRounds();
        state.reloadGunId = info.weaponId();
        state.reloadSequenceId++;
        state.adapterReloading = true;
        TaczNpcFireNetwork.sendReloadSignal(npc, duration);
        if (state.dualWield != null) {
            TaczNpcFireCombatPackets.sendDualHandReload(npc, false, duration);
        }
        onGunObservation(npc, gun, ManagedGunObservationBus.Type.RELOAD);
        return true;
    }

    private static void finishReload(class_1309 npc, NpcFireState state, Policy policy, ManagedGunAdapter adapter,
                                     class_1799 gun, ManagedGunInfo info, boolean recoveryGrant) {
        TaczNpcFirePolicySnapshot s = policy.settings;
        state.reloadUntilMs = 0L;
        state.adapterReloading = false;
        if (!info.weaponId().equals(state.reloadGunId) && !recoveryGrant) {
            return;
        }
        int stock = TaczNpcFirePolicyStore.readInt(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, s.ammoStock);
        ManagedGunAmmoPolicy.ReloadPlan plan = ManagedGunAmmoPolicy.planReload(
                Math.max(0, info.loadedRounds()), info.magazineCapacity(), stock, recoveryGrant);
        if (adapter.setLoadedRounds(gun, plan.loadedAfter())) {
            if (plan.ammoStockAfter() != stock) {
                TaczNpcFirePolicyStore.writePolicyValue(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, plan.ammoStockAfter());
            }
            TaczNpcFirePolicyStore.saveRangedAmmoState(npc, gun);
        }
        state.shotsSinceForceReload = 0L;
        state.forceReloadThreshold = 0;
        state.ammoExhaustionFallback.clear();
    }

    /** Reloads the gun in hand now; used by scripts and by ammo-exhaustion recovery. */
    private boolean reloadNow(class_1309 npc, NpcFireState state, boolean recoveryGrant) {
        class_1799 gun = npc.method_6047();
        ManagedGunAdapter adapter = ManagedGunAdapters.find(gun);
        if (adapter == null) {
            return false;
        }
        ManagedGunInfo info = adapter.inspect(gun);
        state.reloadGunId = info.weaponId();
        finishReload(npc, state, policyFor(state), adapter, gun, info, recoveryGrant);
        return adapter.inspect(gun).loadedRounds() > Math.max(0, info.loadedRounds()) || recoveryGrant;
    }

    private static void tickAmmoRegen(class_1309 npc, NpcFireState state, Policy policy, long now) {
        if (policy.ammoRegenAmount <= 0 || policy.ammoRegenIntervalMs <= 0L) {
            return;
        }
        if (state.lastAmmoRegenMs <= 0L) {
            state.lastAmmoRegenMs = now;
            return;
        }
        if (now - state.lastAmmoRegenMs < policy.ammoRegenIntervalMs) {
            return;
        }
        state.lastAmmoRegenMs = now;
        int stock = TaczNpcFirePolicyStore.readInt(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, policy.settings.ammoStock);
        if (stock < 0) {
            return;
        }
        int next = stock + policy.ammoRegenAmount;
        if (policy.ammoStockMax >= 0) {
            next = Math.min(policy.ammoStockMax, next);
        }
        if (next != stock) {
            TaczNpcFirePolicyStore.writePolicyValue(npc, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, Math.max(stock, next));
        }
    }

    private static void tickMelee(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, class_1309 target,
                                  double distance, long now) {
        boolean unarmed = state.ammoExhaustionFallback.active && !s.fallbackToMelee;
        releaseDualWield(npc, state);
        class_1799 melee = TaczNpcFirePolicyStore.loadMeleeWeapon(npc);
        if (!unarmed && !melee.method_7960()) {
            equipMainHand(npc, state, melee, false);
        } else if (ManagedWeaponClassifier.isAnyGun(npc.method_6047())) {
            TaczNpcFirePolicyStore.saveRangedAmmoState(npc, npc.method_6047());
            npc.method_6122(class_1268.field_5808, class_1799.field_8037);
            // Cancels a switch to the gun still pending on the clients.
            TaczNpcFireNetwork.sendWeaponSwitchSignal(npc, 0, 0, 250L, 0L, class_1799.field_8037);
            if (now - state.lastUnarmedMeleeReadySignalMs > 1000L) {
                state.lastUnarmedMeleeReadySignalMs = now;
                TaczNpcFireNetwork.sendUnarmedMeleeReadySignal(npc, 500L);
            }
        }
        double reach = MELEE_REACH + target.method_17681() * 0.5D;
        if (distance > reach || now < state.nextMeleeAttackMs || !npc.method_6057(target)) {
            return;
        }
        // Mode 1 is a custom rate, unless Better Combat compatibility (with the mod loaded) locks it
        // to the weapon's own speed; mode 0 is the weapon's speed.
        long interval = s.meleeAttackSpeedMode == 1 && !(s.betterCombatCompatibility && ModList.get().isLoaded("bettercombat"))
                ? Math.max(50L, Math.round(1000.0D / Math.max(0.1D, s.meleeCustomAttackSpeed)))
                : weaponMeleeIntervalMs(npc);
        state.nextMeleeAttackMs = now + interval;
        npc.method_6104(class_1268.field_5808);
        if (s.meleeDamageMode == 1) {
            target.method_5643(VanillaRuntimeAccess.mobAttack(npc), (float) s.meleeCustomDamage);
        } else if (npc instanceof class_1308 mob) {
            mob.method_6121(target);
        }
        TaczNpcFireNetwork.sendMeleeSignal(npc, target, interval, s.betterCombatCompatibility);
    }

    /**
     * Weapon spec: the held item's attack speed, as the NPC's attack speed attribute carries it
     * with the item's modifiers. An NPC without that attribute swings every
     * DEFAULT_MELEE_INTERVAL_MS.
     */
    private static long weaponMeleeIntervalMs(class_1309 npc) {
        class_1324 attackSpeed = npc.method_5996(class_5134.field_23723);
        double perSecond = attackSpeed == null ? 0.0D : attackSpeed.method_6194();
        return perSecond > 0.0D ? Math.max(50L, Math.round(1000.0D / perSecond)) : DEFAULT_MELEE_INTERVAL_MS;
    }

    // ---------- Movement ----------

    private void tickCombatMovement(class_1309 npc, class_3218 level, NpcFireState state, TaczNpcFirePolicySnapshot s,
                                    class_1309 target, double distance, boolean melee, long now) {
        if (!(npc instanceof class_1308 mob) || !ServerAiSettings.allows(ServerAiPolicy.Feature.TACTICAL_MOVEMENT) && !melee) {
            return;
        }
        if (!DwDayCycleRuntime.allowsNavigation(npc, target.method_23317(), target.method_23318(), target.method_23321())) {
            NpcNavigationAdapter.stop(mob);
            return;
        }
        if (melee) {
            if (distance <= MELEE_REACH) {
                NpcNavigationAdapter.stop(mob);
                return;
            }
            if (now >= state.meleeApproachRepathAtMs) {
                state.meleeApproachRepathAtMs = now + MOVE_REPATH_MS;
                MeleeApproachNavigationPolicy.WaypointPlan plan = MeleeApproachNavigationPolicy.planWaypoint(
                        npc.method_23317(), npc.method_23321(), target.method_23317(), target.method_23321(),
                        state.meleeApproachPathFailures, 8.0D);
                if (!NpcNavigationAdapter.moveTo(mob, plan.x(), target.method_23318(), plan.z(), 1.2D)) {
                    state.meleeApproachPathFailures = MeleeApproachNavigationPolicy.incrementFailures(state.meleeApproachPathFailures);
                    NpcNavigationAdapter.setWantedPosition(mob, plan.x(), target.method_23318(), plan.z(), 1.2D);
                } else {
                    state.meleeApproachPathFailures = 0;
                }
            }
            return;
        }
        int engagement = normalizeEngagementMode(s.engagementMode, "runtime engagement mode");
        class_1309 ally = nearestAlly(npc, level, target, s.allySpacing);
        double firingWalkSpeed = s.moveWhileFiring ? s.moveFireWalkSpeed : 0.0D;
        if (ally != null) {
            state.lastMovingFiringWalkSpeed = firingWalkSpeed;
            // Squad spacing: step away from the closest managed NPC until allySpacing lies between them.
            if (now >= state.tacticalMoveRefreshAtMs) {
                state.tacticalMoveRefreshAtMs = now + MOVE_REPATH_MS;
                stepAway(mob, npc, ally.method_23317(), ally.method_23321(), s.allySpacing - Math.sqrt(npc.method_5858(ally)));
            }
        } else if (engagement == 1 && distance > s.approachDistance) {
            state.lastMovingFiringWalkSpeed = firingWalkSpeed;
            if (now >= state.tacticalMoveRefreshAtMs) {
                state.tacticalMoveRefreshAtMs = now + MOVE_REPATH_MS;
                NpcNavigationAdapter.moveTo(mob, target.method_23317(), target.method_23318(), target.method_23321(), 1.0D);
            }
        } else if (engagement == 2 && distance < s.retreatDistance) {
            state.lastMovingFiringWalkSpeed = s.retreatFire ? s.retreatFireWalkSpeed : 0.0D;
            if (now >= state.tacticalMoveRefreshAtMs) {
                state.tacticalMoveRefreshAtMs = now + MOVE_REPATH_MS;
                stepAway(mob, npc, target.method_23317(), target.method_23321(),
                        Math.max(s.tacticalMoveStep, s.retreatDistance - distance));
            }
        } else if (s.moveWhileFiring && engagement == 0) {
            // Holding while moving fire: a side step of tacticalMoveStep across the line to the
            // target, alternating sides, every tacticalRepositionMin..Max ms.
            state.lastMovingFiringWalkSpeed = s.tacticalStepSpeed > 0.0D ? s.tacticalStepSpeed : firingWalkSpeed;
            if (now >= state.nextTacticalMoveMs) {
                TacticalRepositionPolicy.IntervalRange interval = TacticalRepositionPolicy.normalize(
                        s.tacticalRepositionMinMs, s.tacticalRepositionMaxMs);
                state.nextTacticalMoveMs = now + interval.minMs()
                        + ThreadLocalRandom.current().nextLong(interval.maxMs() - interval.minMs() + 1L);
                state.tacticalStrafeSide = state.tacticalStrafeSide > 0 ? -1 : 1;
                double dx = target.method_23317() - npc.method_23317();
                double dz = target.method_23321() - npc.method_23321();
                double length = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
                walkTo(mob, npc.method_23317() - dz / length * s.tacticalMoveStep * state.tacticalStrafeSide,
                        npc.method_23318(), npc.method_23321() + dx / length * s.tacticalMoveStep * state.tacticalStrafeSide);
            }
        } else if (!NpcNavigationAdapter.isDone(mob)) {
            NpcNavigationAdapter.stop(mob);
        }
    }

    /**
     * The NPC's one speed modifier for this combat tick: the fixed CustomNPCs walk speed of the
     * movement under way (tickCombatMovement's moving-fire, retreat-fire or tactical step speed,
     * else defaultWalkSpeed; 5.0 is the NPC's normal walk speed and 0 keeps it), times the reload
     * multiplier while reloading. Walking to reload cover uses the cover walk speed instead.
     */
    private static void applyWalkSpeed(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, long now) {
        double walkSpeed = state.lastMovingFiringWalkSpeed > 0.0D ? state.lastMovingFiringWalkSpeed : s.defaultWalkSpeed;
        double multiplier = walkSpeed > 0.0D ? CoverMovementSpeedPolicy.customNpcWalkSpeed(walkSpeed) / 5.0D : 1.0D;
        if (state.reloadUntilMs > now) {
            multiplier = state.reloadCover.isActive()
                    ? CoverMovementSpeedPolicy.customNpcWalkSpeed(s.coverMoveSpeed) / 5.0D : multiplier * s.reloadWalkSpeedMultiplier;
        }
        DnpcMovementSpeed.apply(npc, false, multiplier);
        state.walkSpeedCaptured = true;
    }

    /** Takes the combat walk speed off again. */
    private static void restoreWalkSpeed(class_1309 npc, NpcFireState state) {
        if (state.walkSpeedCaptured) {
            state.walkSpeedCaptured = false;
            DnpcMovementSpeed.apply(npc, false, 1.0D);
        }
    }

    /** Moves the NPC step blocks further from (fromX, fromZ), straight away from it. */
    private static void stepAway(class_1308 mob, class_1309 npc, double fromX, double fromZ, double step) {
        double dx = npc.method_23317() - fromX;
        double dz = npc.method_23321() - fromZ;
        double length = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
        walkTo(mob, npc.method_23317() + dx / length * step, npc.method_23318(), npc.method_23321() + dz / length * step);
    }

    /** Paths to the point, or walks straight at it when no path is found. */
    private static void walkTo(class_1308 mob, double x, double y, double z) {
        if (!NpcNavigationAdapter.moveTo(mob, x, y, z, 1.0D)) {
            NpcNavigationAdapter.setWantedPosition(mob, x, y, z, 1.0D);
        }
    }

    /** The closest managed NPC nearer than spacing blocks, other than the target; null for spacing 0. */
    private class_1309 nearestAlly(class_1309 npc, class_3218 level, class_1309 target, double spacing) {
        class_1309 nearest = null;
        for (class_1309 other : spacing > 0.0D ? npcIndex.nearby(level, npc, spacing) : List.<class_1309>of()) {
            if (other != target && (nearest == null || npc.method_5858(other) < npc.method_5858(nearest))) {
                nearest = other;
            }
        }
        return nearest;
    }

    /**
     * Reload, damage, low-health and grenade cover through ReloadCoverController. Returns true
     * while cover owns the NPC's movement.
     */
    private boolean tickCover(class_1309 npc, class_3218 level, NpcFireState state, TaczNpcFirePolicySnapshot s,
                              class_1309 target, boolean visible, long now) {
        if (!(npc instanceof class_1308 mob)) {
            return false;
        }
        boolean enabled = s.coverEnabled && TaczNpcFireConfig.EXPERIMENTAL_RELOAD_COVER_ENABLED.get()
                && ServerAiSettings.allows(ServerAiPolicy.Feature.COVER);
        boolean reloading = state.reloadUntilMs > now;
        double healthRatio = npc.method_6063() > 0.0F ? npc.method_6032() / npc.method_6063() : 1.0D;
        GrenadeThreatTracker.Threat grenade = s.coverOnGrenade && ServerAiSettings.allows(ServerAiPolicy.Feature.GRENADES)
                ? GrenadeThreatTracker.nearestThreat(level, npc, GRENADE_DANGER_RADIUS, true, true, true, now) : null;
        CoverTriggerPolicy.Decision decision = grenade != null
                ? CoverTriggerPolicy.grenadeThreat(grenade.remainingFuseMs())
                : CoverTriggerPolicy.evaluate(new CoverTriggerPolicy.Input(true, false, state.reloadCover.isActive(),
                        enabled, true, true, visible, state.hasFreshCoverThreat(now, s.coverDamageWindowMs),
                        now >= state.reloadCover.cooldownUntilMs, s.coverOnReload, s.coverOnDamage, s.coverOnLowHealth,
                        s.coverOnRepeatedDamage, reloading, state.ammoExhaustionFallback.active, false,
                        Math.max(0L, state.reloadUntilMs - now), state.reloadSequenceId,
                        state.lastCoverAttemptedReloadSequenceId, healthRatio, state.coverLowHealthLatched,
                        state.coverLastDamageMs, state.coverLastConsumedDamageMs, state.coverLastDamageRatio,
                        state.coverRecentHitCount, now, s.coverDamageWindowMs, s.coverMinReloadRemainingMs,
                        s.coverDamageThresholdRatio, s.coverLowHealthRatio, s.coverRepeatedHitCount, s.coverHoldMs,
                        s.coverLowHealthHoldMs));
        if (decision.shouldStart()) {
            state.coverLastConsumedDamageMs = state.coverLastDamageMs;
            if ((decision.mask() & CoverTriggerPolicy.RELOAD) != 0) {
                state.lastCoverAttemptedReloadSequenceId = state.reloadSequenceId;
            }
            if ((decision.mask() & CoverTriggerPolicy.LOW_HEALTH) != 0) {
                state.coverLowHealthLatched = true;
            }
        }
        return ReloadCoverController.tick(mob, target, state.reloadCover, decision, true, enabled, true, reloading,
                visible, grenade, state.recentCoverThreatPoint(now, s.coverDamageWindowMs), s.coverSearchRadius,
                CoverMovementSpeedPolicy.navigationSpeedModifier(), s.coverPeekEnabled, s.coverMaxPeekCycles,
                s.coverCooldownMs, s.coverMaxDurationMs, now);
    }

    /**
     * Throws an LR Tactical grenade at the target, through LrtThrowableBridge, when grenades are on
     * for the NPC and on the server, the target is within the grenade range and in sight now or at
     * the last check, and either the target is crowded (another living entity within the search
     * range of it) or the NPC's health is at or below the HP ratio (0 turns that trigger off); no
     * more often than the cooldown (game ticks of 50 ms).
     */
    private static void tickGrenade(class_1309 npc, class_3218 level, NpcFireState state, TaczNpcFirePolicySnapshot s,
                                    class_1309 target, double distance, boolean visible, long now) {
        if (!s.grenadeEnabled || !ServerAiSettings.allows(ServerAiPolicy.Feature.GRENADES) || now < state.nextGrenadeCheckMs) {
            return;
        }
        state.nextGrenadeCheckMs = now + GRENADE_CHECK_INTERVAL_MS;
        boolean seen = visible || state.grenadeLastCanSee;
        state.grenadeLastCanSee = visible;
        if (!seen || distance < s.grenadeMinRange || distance > s.grenadeMaxRange
                || now - state.lastGrenadeThrowMs < s.grenadeCooldownTicks * 50L) {
            return;
        }
        boolean lowHealth = s.grenadeHpRatio > 0.0D && npc.method_6063() > 0.0F
                && npc.method_6032() / npc.method_6063() <= s.grenadeHpRatio;
        double radius = s.grenadeSearchRange;
        boolean crowded = radius > 0.0D && !level.method_18467(class_1309.class, target.method_5829().method_1014(radius),
                other -> other != target && other != npc && other.method_5805() && other.method_5858(target) <= radius * radius).isEmpty();
        if ((crowded || lowHealth) && LrtThrowableBridge.throwAt(level, npc, target, s.grenadeItemId, s.grenadeThrowableId,
                s.grenadeFuseTicks, s.grenadeDamage, s.grenadePower, s.grenadeAngle) != null) {
            state.lastGrenadeThrowMs = now;
        }
    }

    // ---------- Idle ----------

    private void tickIdle(class_1309 npc, class_3218 level, NpcFireState state, Policy policy, long now, boolean hire) {
        TaczNpcFirePolicySnapshot s = policy.settings;
        restoreWalkSpeed(npc, state);
        ManagedGunAdapter adapter = state.reloadUntilMs > 0L && now >= state.reloadUntilMs
                ? ManagedGunAdapters.find(npc.method_6047()) : null;
        if (adapter != null) {
            // A reload started out of combat (by a script) is finished here.
            finishReload(npc, state, policy, adapter, npc.method_6047(), adapter.inspect(npc.method_6047()), false);
        }
        if (hire && MercenaryTestService.tickCommandMovement(npc)) {
            syncPose(npc, state, TaczNpcPoseBindingSet.IDLE_WALKING, now);
            return;
        }
        tickAmmoRecovery(npc, state, s, now);
        boolean investigating = tickHearing(npc, level, state, s, now);
        if (DwDayCycleRuntime.idle(npc, investigating)) {
            syncPose(npc, state, TaczNpcPoseBindingSet.IDLE_STANDING, now);
            return;
        }
        int stance = normalizeStance(s.stance, "runtime idle stance");
        if ((stance == 0 || stance == 4) && ManagedWeaponClassifier.isAnyGun(npc.method_6047())) {
            TaczNpcFirePolicyStore.saveRangedAmmoState(npc, npc.method_6047());
            npc.method_6122(class_1268.field_5808, class_1799.field_8037);
            releaseDualWield(npc, state);
        } else if (stance == 1 || stance == 3) {
            class_1799 ranged = TaczNpcFirePolicyStore.loadRangedWeapon(npc);
            if (!ranged.method_7960() && npc.method_6047().method_7960()) {
                equipMainHand(npc, state, ranged, true);
            }
        }
        if (investigating) {
            // A dim ? (2) while the NPC goes to where it last saw its target, ? (1) otherwise.
            updateAlertIcon(npc, state, s, "last_seen".equals(state.investigationReason) ? 2 : 1, now);
            tickInvestigationMove(npc, state, now);
        } else {
            updateAlertIcon(npc, state, s, 0, now);
            tickIdleMovement(npc, state, s, now);
        }
        syncPose(npc, state, npc instanceof class_1308 mob && !NpcNavigationAdapter.isDone(mob)
                ? TaczNpcPoseBindingSet.IDLE_WALKING : TaczNpcPoseBindingSet.IDLE_STANDING, now);
    }

    private void tickAmmoRecovery(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, long now) {
        if (!state.ammoExhaustionFallback.active || !s.ammoExhaustionRecoveryEnabled) {
            return;
        }
        if (state.ammoExhaustionRecoveryAtMs <= 0L) {
            state.ammoExhaustionRecoveryAtMs = now + s.ammoExhaustionRecoveryDelayMs;
            return;
        }
        if (now >= state.ammoExhaustionRecoveryAtMs) {
            state.ammoExhaustionRecoveryAtMs = 0L;
            reloadNow(npc, state, true);
            state.ammoExhaustionFallback.clear();
        }
    }

    /**
     * Idle NPCs with sound detection react to stimuli in their ranges: look toward the sound or go
     * and investigate it (HearingReactionPolicy), as far as the duty schedule lets them.
     */
    private boolean tickHearing(class_1309 npc, class_3218 level, NpcFireState state, TaczNpcFirePolicySnapshot s, long now) {
        if (state.investigationUntilMs > now) {
            return true;
        }
        state.investigationMove = false;
        int mode = normalizeIdleSoundInvestigation(s.idleSoundInvestigation);
        if (!s.soundDetectionEnabled || mode == 0 || !ServerAiSettings.allows(ServerAiPolicy.Feature.HEARING)) {
            return false;
        }
        double range = HearingReactionPolicy.candidateRange(s.soundGunshotRange, s.soundReloadRange,
                s.soundBlockBreakRange, s.soundBlockPlaceRange, STIMULUS_MAX_RANGE);
        HearingStimulusService.Stimulus heard = null;
        for (HearingStimulusService.Stimulus stimulus : hearing.nearby(level, npc.method_23317(), npc.method_23318(),
                npc.method_23321(), range, now)) {
            if (stimulus.sourceEntityId == npc.method_5628()) {
                continue;
            }
            double typeRange = HearingReactionPolicy.rangeForType(stimulus.type, s.soundGunshotRange, s.soundReloadRange,
                    s.soundBlockBreakRange, s.soundBlockPlaceRange);
            double dx = stimulus.x - npc.method_23317();
            double dy = stimulus.y - npc.method_23318();
            double dz = stimulus.z - npc.method_23321();
            if (GunshotHearingPolicy.canHear(dx * dx + dy * dy + dz * dz, typeRange, stimulus.range)
                    && (heard == null || stimulus.createdAtMs > heard.createdAtMs)) {
                heard = stimulus;
            }
        }
        if (heard == null) {
            return false;
        }
        class_1297 source = heard.sourceEntityId < 0 ? null : level.method_8469(heard.sourceEntityId);
        boolean friendly = source instanceof class_1309 living && (MercenaryTestService.isProtectedRelation(npc, living)
                || DwNpcRelationsApi.relation(npc, living) == DwNpcRelationsApi.Relation.FRIENDLY);
        if (!DwDayCycleRuntime.heard(npc, heard.type == HearingStimulusService.GUNSHOT, friendly)) {
            return false;
        }
        HearingReactionPolicy.Action action = HearingReactionPolicy.decide(mode, false, state.hasLastKnownTargetPos, false);
        if (action == HearingReactionPolicy.Action.IGNORE) {
            return false;
        }
        if (heard.type == HearingStimulusService.GUNSHOT && source instanceof class_1309 shooter && !friendly
                && isHostile(npc, shooter, state, selectors(s), level)) {
            ReactiveCombatGrantRegistry.grant(npc.method_5667(), shooter.method_5667(),
                    ReactiveCombatGrantRegistry.Reason.HOSTILE_GUNSHOT, level.method_8510(),
                    ReactiveCombatGrantRegistry.DEFAULT_DURATION_TICKS);
        }
        startInvestigation(state, heard.x, heard.y, heard.z, "sound", now, INVESTIGATION_MS);
        state.investigationMove = action == HearingReactionPolicy.Action.MOVE && DwDayCycleRuntime.allowsInvestigationMove(npc);
        return true;
    }

    private static void startInvestigation(NpcFireState state, double x, double y, double z, String reason, long now, long durationMs) {
        state.investigationX = x;
        state.investigationY = y;
        state.investigationZ = z;
        state.investigationReason = reason;
        state.investigationUntilMs = now + durationMs;
        state.investigationRepathAtMs = 0L;
        state.investigationMove = true;
    }

    private static void tickInvestigationMove(class_1309 npc, NpcFireState state, long now) {
        double dx = state.investigationX - npc.method_23317();
        double dz = state.investigationZ - npc.method_23321();
        float yaw = IdleFacingPolicy.approachYaw(npc.method_36454(), Math.toDegrees(Math.atan2(dz, dx)) - 90.0D,
                IdleFacingPolicy.DEFAULT_MAX_TURN_DEGREES);
        npc.method_36456(yaw);
        npc.method_5847(yaw);
        if (!state.investigationMove || !(npc instanceof class_1308 mob) || now < state.investigationRepathAtMs) {
            return;
        }
        state.investigationRepathAtMs = now + MOVE_REPATH_MS * 2L;
        if (IdlePatrolTargetPolicy.isReached(npc.method_23317(), npc.method_23318(), npc.method_23321(),
                state.investigationX, state.investigationY, state.investigationZ, 2.0D, 3.0D)) {
            NpcNavigationAdapter.stop(mob);
            return;
        }
        if (DwDayCycleRuntime.allowsNavigation(npc, state.investigationX, state.investigationY, state.investigationZ)) {
            NpcNavigationAdapter.moveTo(mob, state.investigationX, state.investigationY, state.investigationZ, 1.0D);
        }
    }

    /**
     * Mode 0 stands (facing the configured yaw), 1 wanders around home, 2 returns home and then
     * faces, 3 walks the route points in order, waiting at each.
     */
    private void tickIdleMovement(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, long now) {
        if (!(npc instanceof class_1308 mob) || !ServerAiSettings.allows(ServerAiPolicy.Feature.DW_IDLE)) {
            return;
        }
        if (!state.idleHasHome) {
            state.idleHasHome = true;
            state.idleHomeX = npc.method_23317();
            state.idleHomeY = npc.method_23318();
            state.idleHomeZ = npc.method_23321();
        }
        int mode = normalizeIdleMovementMode(s.idleMovementMode);
        boolean homeReached = IdlePatrolTargetPolicy.isReached(npc.method_23317(), npc.method_23318(), npc.method_23321(),
                state.idleHomeX, state.idleHomeY, state.idleHomeZ, 1.5D, 3.0D);
        if (IdleFacingPolicy.shouldApply(true, mode, false, false, homeReached) && s.idleFacingEnabled) {
            float yaw = IdleFacingPolicy.approachYaw(npc.method_36454(), s.idleFacingYaw, IdleFacingPolicy.DEFAULT_MAX_TURN_DEGREES);
            npc.method_36456(yaw);
            npc.method_5847(yaw);
        }
        if (mode == 0 || now < state.idleMoveHoldUntilMs || now < state.idleMoveRepathAtMs) {
            return;
        }
        if (mode == 2) {
            if (!homeReached) {
                state.idleMoveRepathAtMs = now + MOVE_REPATH_MS * 2L;
                NpcNavigationAdapter.moveTo(mob, state.idleHomeX, state.idleHomeY, state.idleHomeZ, 1.0D);
            }
            return;
        }
        if (state.idleHasMoveTarget && !IdlePatrolTargetPolicy.isReached(npc.method_23317(), npc.method_23318(),
                npc.method_23321(), state.idleMoveTargetX, state.idleMoveTargetY, state.idleMoveTargetZ, 1.5D, 3.0D)
                && !NpcNavigationAdapter.isDone(mob)) {
            return;
        }
        if (state.idleHasMoveTarget) {
            state.idleHasMoveTarget = false;
            state.idleMoveHoldUntilMs = now + Math.round(IdlePatrolWaitTimePolicy.secondsForTicks(s.idlePatrolWaitTicks) * 1000.0D);
            return;
        }
        double x;
        double y;
        double z;
        if (mode == 3) {
            List<String> route = state.policyContentCache.list(TaczNpcFirePolicyStore.KEY_IDLE_ROUTE_POINTS,
                    s.idleRoutePoints, TaczNpcFireMod::routePoints);
            if (route.isEmpty()) {
                return;
            }
            state.idleRouteIndex = Math.floorMod(state.idleRouteIndex, route.size());
            String[] point = route.get(state.idleRouteIndex).split(",");
            state.idleRouteIndex++;
            x = Double.parseDouble(point[0]);
            y = Double.parseDouble(point[1]);
            z = Double.parseDouble(point[2]);
        } else {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = random.nextDouble() * Math.max(0.0D, s.idleHomeRadius);
            x = state.idleHomeX + Math.cos(angle) * radius;
            z = state.idleHomeZ + Math.sin(angle) * radius;
            y = IdlePatrolGroundResolver.resolveFeetY(npc, x, state.idleHomeY, z);
        }
        if (!DwDayCycleRuntime.allowsNavigation(npc, x, y, z)) {
            return;
        }
        state.idleMoveTargetX = x;
        state.idleMoveTargetY = y;
        state.idleMoveTargetZ = z;
        state.idleHasMoveTarget = NpcNavigationAdapter.moveTo(mob, x, y, z, 1.0D);
        state.idleMoveRepathAtMs = state.idleHasMoveTarget
                ? IdleNavigationRetryPolicy.afterCompletedPath(now)
                : IdleNavigationRetryPolicy.afterPathCreationFailure(now, 2000L);
    }

    /** "x,y,z; x,y,z" as the route editor stores it; rows that do not parse are skipped. */
    private static List<String> routePoints(String text) {
        List<String> points = new ArrayList<>();
        for (String row : text.split(";")) {
            String[] parts = row.split(",");
            if (parts.length != 3) {
                continue;
            }
            try {
                double x = Double.parseDouble(parts[0].trim());
                double y = Double.parseDouble(parts[1].trim());
                double z = Double.parseDouble(parts[2].trim());
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                    points.add(x + "," + y + "," + z);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return points;
    }

    // ---------- Signals ----------

    private static void updateAlertIcon(class_1309 npc, NpcFireState state, TaczNpcFirePolicySnapshot s, int icon, long now) {
        int value = s.visualAlertIcons ? icon : 0;
        if (value != state.lastSyncedAlertIconState || value != 0 && now - state.lastAlertIconSyncMs > 2000L) {
            state.lastSyncedAlertIconState = value;
            state.lastAlertIconSyncMs = now;
            TaczNpcFireNetwork.sendAlertIconState(npc, value);
        }
    }

    /**
     * Sends the custom pose bound to the context, or clears it when the context uses a built-in
     * pose. Repeated at most every two seconds while nothing changes.
     */
    private void syncPose(class_1309 npc, NpcFireState state, String context, long now) {
        if (context.equals(state.lastPoseContext) && now - state.lastPoseSignalMs < POSE_SIGNAL_INTERVAL_MS) {
            return;
        }
        if (state.runtimePoseBindings == RuntimePoseBindings.DEFAULTS) {
            state.runtimePoseBindings = RuntimePoseBindings.of(state.policyContentCache.pose(
                    TaczNpcFirePolicyStore.readString(npc, TaczNpcFirePolicyStore.KEY_POSE_BINDINGS, "")));
        }
        TaczNpcPoseBindingSet.Binding binding = state.runtimePoseBindings.resolve(context);
        String profile = TaczNpcPoseBindingSet.MODE_CUSTOM.equals(binding.mode) ? binding.profile : "";
        state.lastPoseContext = context;
        state.lastPoseSignalMs = now;
        if (profile == null || profile.isBlank()) {
            if (!state.lastPoseProfile.isBlank()) {
                state.lastPoseProfile = "";
                state.lastPoseSnapshot = null;
                TaczNpcFireNetwork.clearCustomPoseSignal(npc);
            }
            return;
        }
        RuntimePoseCache.Snapshot snapshot = TaczNpcPoseStorage.runtimeSnapshot(profile);
        if (snapshot == null || snapshot.definition() == null) {
            return;
        }
        state.lastPoseProfile = snapshot.name();
        state.lastPoseSnapshot = snapshot;
        TaczNpcFireNetwork.sendCustomPoseSignal(npc, snapshot.name(), snapshot.definition());
    }

    /** Ends combat: targets, aim, alert icon and walk-speed changes are dropped. */
    private void stopCombat(class_1309 npc, NpcFireState state) {
        if (state.combatStopInProgress) {
            return;
        }
        state.combatStopInProgress = true;
        try {
            if (npc instanceof class_1308 mob && state.target != null && mob.method_5968() == state.target) {
                mob.method_5980(null);
            }
            state.target = null;
            state.active = false;
            state.manualStarted = false;
            state.combatPhase = 0;
            state.reloadCover.resetAll();
            state.clearAccuracyRamp();
            state.clearSuppressionFire();
            restoreWalkSpeed(npc, state);
            TaczNpcFireNetwork.sendAimClearSignal(npc);
            if (state.lastSyncedAlertIconState != 0) {
                state.lastSyncedAlertIconState = 0;
                TaczNpcFireNetwork.sendAlertIconState(npc, 0);
            }
        } finally {
            state.combatStopInProgress = false;
        }
    }

    /** Gunshots and reloads published by the gun mods (and by this runtime) become stimuli. */
    private void onGunObservation(class_1309 source, class_1799 gunStack, ManagedGunObservationBus.Type type) {
        if (source == null || !(source.method_37908() instanceof class_3218 level)) {
            return;
        }
        hearing.emit(level, source, type == ManagedGunObservationBus.Type.SHOT
                ? HearingStimulusService.GUNSHOT : HearingStimulusService.RELOAD,
                GunshotHearingPolicy.canonicalStimulusRange(STIMULUS_MAX_RANGE), STIMULUS_LIFETIME_MS);
    }

    // ==================== Target, death and damage events ====================

    /**
     * The native AI may not replace a target the bridge has locked in combat, and never targets
     * the owner or fellow hires of a mercenary.
     */
    void onTargetChange(LivingChangeTargetEvent event) {
        class_1309 npc = event.getEntity();
        if (npc == null || npc.method_37908().field_9236) {
            return;
        }
        NpcFireState state = stateRegistry.get(npc);
        class_1309 requested = event.getNewAboutToBeSetTarget();
        class_1309 current = state == null ? null : state.target;
        if (requested != null && MercenaryTestService.isProtectedRelation(npc, requested)) {
            event.setNewAboutToBeSetTarget(current != requested ? current : null);
            return;
        }
        if (current == null || requested == current) {
            return;
        }
        boolean currentValid = current.method_5805() && current.method_37908() == npc.method_37908();
        boolean requestedValid = requested != null && requested.method_5805();
        if (currentValid && (state.manualStarted
                || CombatTargetRetentionPolicy.preservesExistingLock(state.combatPhase == 2, currentValid, requestedValid, false))) {
            event.setNewAboutToBeSetTarget(current);
        }
    }

    void onLivingDeath(LivingDeathEvent event) {
        class_1309 dead = event.getEntity();
        if (dead == null || dead.method_37908().field_9236) {
            return;
        }
        targetIndex.remove(dead);
        if (TaczNpcFirePolicyStore.isManagedFast(dead)) {
            MercenaryTestService.onMercenaryDeath(dead);
        }
        NpcFireState state = stateRegistry.get(dead);
        if (state == null) {
            return;
        }
        if (CombatStopPolicy.decide(state.active, state.combatStopInProgress, true, true, false)
                == CombatStopPolicy.Decision.PROCESS) {
            stopCombat(dead, state);
        }
        ReactiveCombatGrantRegistry.clearNpc(dead.method_5667());
    }

    /**
     * Runs first: hits a managed NPC must not make (on its owner, its fellow hires or a friendly
     * relation) are cancelled; a managed victim's duty schedule is told it was hit.
     */
    void onLivingAttack(LivingIncomingDamageEvent event) {
        class_1309 victim = event.getEntity();
        if (victim == null || victim.method_37908().field_9236) {
            return;
        }
        if (VanillaRuntimeAccess.damageEntity(event.getSource()) instanceof class_1309 attacker && attacker != victim
                && TaczNpcFirePolicyStore.isManagedFast(attacker)
                && (MercenaryTestService.isProtectedRelation(attacker, victim)
                || DwNpcRelationsApi.relation(attacker, victim) == DwNpcRelationsApi.Relation.FRIENDLY)) {
            event.setCanceled(true);
            return;
        }
        if (TaczNpcFirePolicyStore.isManagedFast(victim)) {
            DwDayCycleRuntime.damaged(victim);
        }
    }

    void onLivingAttackAllowSameFactionTagTarget(LivingIncomingDamageEvent event) {
        allowSameFactionTagDamage(event);
    }

    void onLivingHurtAllowSameFactionTagTarget(LivingIncomingDamageEvent event) {
        allowSameFactionTagDamage(event);
    }

    void onLivingDamageAllowSameFactionTagTarget(LivingIncomingDamageEvent event) {
        allowSameFactionTagDamage(event);
    }

    /** A same-faction hit the attacker's tag rules ask for is let through even if cancelled. */
    private static void allowSameFactionTagDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled() && shouldAllowSameFactionTagDamagePipeline(event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(false);
        }
    }

    void onLivingDamageClampCustomNpcHealth(LivingIncomingDamageEvent event) {
        class_1309 victim = event.getEntity();
        if (!event.isCanceled() && victim != null && !victim.method_37908().field_9236) {
            clampCustomNpcHealth(victim);
        }
    }

    /**
     * Damage grants reactive combat: the victim answers its attacker (self defense), a
     * mercenary's owner's attacker is answered by the owner's hires, the owner's victim is
     * attacked by them, and nearby managed NPCs of the victim's faction come to its defense.
     */
    void onLivingDamageReactiveCombat(LivingIncomingDamageEvent event) {
        class_1309 victim = event.getEntity();
        if (event.isCanceled() || victim == null || !(victim.method_37908() instanceof class_3218 level)
                || !(VanillaRuntimeAccess.damageEntity(event.getSource()) instanceof class_1309 attacker) || attacker == victim) {
            return;
        }
        long gameTime = level.method_8510();
        long duration = ReactiveCombatGrantRegistry.DEFAULT_DURATION_TICKS;
        MercenaryTestService.OwnerDamageResponse response = MercenaryTestService.recordOwnerDamageResponse(victim, attacker);
        if (TaczNpcFirePolicyStore.isManagedFast(victim)) {
            NpcFireState state = stateRegistry.getOrCreate(victim);
            Policy policy = policyFor(state);
            boolean owner = MercenaryTestService.isActiveOwner(victim, attacker);
            if (response.directSelfDefense() || !owner && policy.settings.idleDamageAlert
                    && !MercenaryTestService.isProtectedRelation(victim, attacker)) {
                ReactiveCombatGrantRegistry.grant(victim.method_5667(), attacker.method_5667(),
                        ReactiveCombatGrantRegistry.Reason.SELF_DEFENSE, gameTime, duration);
                state.nextConfiguredTargetScanMs = 0L;
            }
        }
        for (class_1309 hire : MercenaryTestService.activeMercenariesForOwner(victim)) {
            if (hire != attacker && !MercenaryTestService.isProtectedRelation(hire, attacker)) {
                ReactiveCombatGrantRegistry.grant(hire.method_5667(), attacker.method_5667(),
                        ReactiveCombatGrantRegistry.Reason.OWNER_DEFENSE, gameTime, duration);
            }
        }
        for (class_1309 hire : MercenaryTestService.activeMercenariesForOwner(attacker)) {
            if (hire != victim && !MercenaryTestService.isProtectedRelation(hire, victim)) {
                ReactiveCombatGrantRegistry.grant(hire.method_5667(), victim.method_5667(),
                        ReactiveCombatGrantRegistry.Reason.OWNER_ATTACK, gameTime, duration);
            }
        }
        if (!response.broadcastFactionDefense() && !response.factionRetaliationStarted()
                || !FactionDefenseAssistPolicy.canProtectVictim(DwNpcActorApi.isCustomNpcs(victim))
                || !ServerAiSettings.allows(ServerAiPolicy.Feature.FACTION_ASSIST)) {
            return;
        }
        Set<String> victimFactions = DwFactionApi.npcFactionIds(victim);
        for (class_1309 responder : npcIndex.nearbyCylinder(level, victim, FactionDefenseAssistPolicy.MAX_RADIUS,
                FactionDefenseAssistPolicy.VERTICAL_RANGE)) {
            NpcFireState responderState = stateRegistry.get(responder);
            Policy responderPolicy = responderState == null ? null : policyFor(responderState);
            boolean sameFaction = false;
            for (String faction : victimFactions) {
                sameFaction |= DwFactionApi.isNpcInFaction(responder, faction);
            }
            FactionDefenseAssistPolicy.Decision decision = FactionDefenseAssistPolicy.decide(responder == attacker,
                    responder.method_23317() - victim.method_23317(), responder.method_23318() - victim.method_23318(),
                    responder.method_23321() - victim.method_23321(),
                    responderPolicy == null ? FactionDefenseAssistPolicy.DEFAULT_RADIUS : responderPolicy.settings.factionDefenseRadius,
                    responderPolicy != null, responderPolicy != null && responderPolicy.enabled
                            && responderPolicy.settings.factionDefenseEnabled, sameFaction);
            if (decision == FactionDefenseAssistPolicy.Decision.ASSIST
                    && !MercenaryTestService.isProtectedRelation(responder, attacker)) {
                ReactiveCombatGrantRegistry.grant(responder.method_5667(), attacker.method_5667(),
                        ReactiveCombatGrantRegistry.Reason.FACTION_DEFENSE, gameTime, duration);
                responderState.nextConfiguredTargetScanMs = 0L;
            }
        }
    }

    /** Records where a managed NPC was hit from and how hard, for the cover triggers. */
    void onLivingDamageRecordCoverSignal(LivingIncomingDamageEvent event) {
        class_1309 victim = event.getEntity();
        if (event.isCanceled() || victim == null || victim.method_37908().field_9236) {
            return;
        }
        NpcFireState state = stateRegistry.get(victim);
        if (state == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Policy policy = policyFor(state);
        class_1297 attacker = VanillaRuntimeAccess.damageEntity(event.getSource());
        class_1297 direct = VanillaRuntimeAccess.damageDirectEntity(event.getSource());
        state.rememberCoverThreat(victim, attacker, direct, null, now);
        long window = policy == null ? 2000L : policy.settings.coverDamageWindowMs;
        if (state.coverDamageWindowStartedMs <= 0L || now - state.coverDamageWindowStartedMs > window) {
            state.coverDamageWindowStartedMs = now;
            state.coverRecentHitCount = 0;
        }
        state.coverRecentHitCount++;
        state.coverLastDamageMs = now;
        state.coverLastDamageRatio = victim.method_6063() > 0.0F ? event.getAmount() / victim.method_6063() : 0.0D;
    }

    /** Block break and place game events become hearing stimuli at their position. */
    void onVanillaGameEvent(VanillaGameEvent event) {
        class_3218 level = event.getLevel();
        class_243 pos = event.getEventPosition();
        if (level == null || pos == null || event.getVanillaEvent() == null) {
            return;
        }
        String id = event.getVanillaEvent().method_40230().map(key -> key.method_29177().toString()).orElse("");
        int type = "minecraft:block_destroy".equals(id) ? HearingStimulusService.BLOCK_BREAK
                : "minecraft:block_place".equals(id) ? HearingStimulusService.BLOCK_PLACE : -1;
        if (type >= 0) {
            hearing.emitAt(level, event.getCause(), type, VanillaRuntimeAccess.x(pos), VanillaRuntimeAccess.y(pos),
                    VanillaRuntimeAccess.z(pos), STIMULUS_MAX_RANGE, STIMULUS_LIFETIME_MS, id);
        }
    }

    // ==================== Static hooks for mixins and services ====================

    /**
     * CustomNPCs' wander, return and moving-path goals stay off while the bridge fights or
     * investigates, and while DW idle (or a duty schedule, or a mercenary contract) owns the
     * NPC's idle movement.
     */
    public static boolean shouldSuppressCustomNpcIdleAi(class_1309 npc) {
        if (npc == null || !TaczNpcFirePolicyStore.isManagedFast(npc)) {
            return false;
        }
        TaczNpcFireMod mod = instance;
        NpcFireState state = mod == null ? null : mod.stateRegistry.get(npc);
        if (state != null && (state.active || state.investigationUntilMs > System.currentTimeMillis()
                || state.reloadCover.isActive())) {
            return true;
        }
        return ServerAiSettings.allows(ServerAiPolicy.Feature.DW_IDLE)
                || DwDayCycleRuntime.active(npc) || MercenaryTestService.isAiLoadedHire(npc);
    }

    /** CustomNPCs' own ranged and melee goals stay off while the bridge owns combat. */
    public static boolean shouldSuppressNativeCombatGoal(class_1309 npc) {
        if (npc == null || !TaczNpcFirePolicyStore.isManagedFast(npc)) {
            return false;
        }
        TaczNpcFireMod mod = instance;
        NpcFireState state = mod == null ? null : mod.stateRegistry.get(npc);
        Policy policy = state == null ? null : state.cachedPolicy;
        if (policy != null) {
            return policy.enabled && normalizeStance(policy.settings.stance, "native combat stance") != 0;
        }
        return TaczNpcFirePolicyStore.readBoolean(npc, TaczNpcFirePolicyStore.KEY_ENABLED, TaczNpcFireConfig.DEFAULT_ENABLED.get())
                && TaczNpcFirePolicyStore.readStance(npc, TaczNpcFireConfig.DEFAULT_STANCE.get()) != 0;
    }

    /**
     * The bridge keeps a combat target on a managed NPC, which CustomNPCs reads as "attacking"
     * and which would block its dialogs and roles; those interactions stay available.
     */
    public static boolean shouldPreserveVanillaInteraction(class_1309 npc) {
        return isManagedNpcFastPath(npc);
    }

    /**
     * True when a managed attacker's tag rules target the victim even though they share a
     * faction, so CustomNPCs' same-faction guard must let the hit through.
     */
    public static boolean shouldAllowSameFactionTagDamagePipeline(class_1309 victim, class_1282 source, float amount) {
        if (victim == null || source == null || amount <= 0.0F
                || !(VanillaRuntimeAccess.damageEntity(source) instanceof class_1309 attacker)
                || attacker == victim || !TaczNpcFirePolicyStore.isManagedFast(attacker)) {
            return false;
        }
        TaczNpcFireMod mod = instance;
        NpcFireState state = mod == null ? null : mod.stateRegistry.get(attacker);
        TaczNpcFirePolicySnapshot s = state != null && state.cachedPolicy != null
                ? state.cachedPolicy.settings : TaczNpcFirePolicyStore.loadForUi(attacker);
        CombatTargetPolicy selectors = new CombatTargetPolicy(s.targetEntityIds, s.targetTagRulesEnabled,
                s.targetTagsAttackSameFaction, s.targetIncludeTags, s.targetExcludeTags);
        if (!selectors.tagsAttackSameFaction() || !selectors.matchesIncludeTag(victim.method_5752())
                || selectors.hasRejectedTag(victim.method_5752())) {
            return false;
        }
        for (String faction : DwFactionApi.npcFactionIds(attacker)) {
            if (DwFactionApi.isNpcInFaction(victim, faction)) {
                return true;
            }
        }
        return false;
    }

    /** Sends a managed NPC's main hand to its watchers once per distinct stack. */
    public static void syncManagedMainHandVisual(class_1309 npc) {
        if (npc == null || npc.method_37908().field_9236 || !TaczNpcFirePolicyStore.isManagedFast(npc)) {
            return;
        }
        TaczNpcFireMod mod = instance;
        NpcFireState state = mod == null ? null : mod.stateRegistry.get(npc);
        class_1799 main = npc.method_6047();
        String signature = MeleeWeaponStackMatcher.runtimeFingerprint(main);
        if (state != null) {
            if (signature.equals(state.lastSyncedMainHandVisualSignature)) {
                return;
            }
            state.lastSyncedMainHandVisualSignature = signature;
        }
        TaczNpcFireNetwork.sendMainHandVisualState(npc, main);
    }

    public static boolean isManagedNpcForCompat(class_1309 npc) {
        return TaczNpcFirePolicyStore.isManaged(npc);
    }

    public static boolean isManagedNpcFastPath(class_1309 npc) {
        return TaczNpcFirePolicyStore.isManagedFast(npc);
    }

    /** A Lorvifen NPC on its native schedule with no day entry keeps its own idle loadout. */
    public static boolean useNativeIdleLoadout(class_1309 npc) {
        return npc != null && DwScheduleNpcBridge.allowsIdleGun(npc);
    }

    /** The stored ranged weapon (slot 0) or offhand weapon (slot 1) fills an empty native slot. */
    public static class_1799 nativeIdleGun(class_1309 npc, boolean secondSlot) {
        if (npc == null || !TaczNpcFirePolicyStore.isManagedFast(npc)) {
            return class_1799.field_8037;
        }
        class_1799 stored = secondSlot ? TaczNpcFirePolicyStore.loadOffhandWeapon(npc) : TaczNpcFirePolicyStore.loadRangedWeapon(npc);
        TaczNpcFireMod mod = instance;
        NpcFireState state = mod == null ? null : mod.stateRegistry.get(npc);
        if (state != null && !secondSlot) {
            state.nativeIdleMainHand = stored;
        }
        return stored.method_7960() ? class_1799.field_8037 : stored.method_7972();
    }

    /** Gunshots (0) and reloads (1) of guns that bypass the observation bus. */
    public static void emitNativeEntitySound(class_1297 source, int type) {
        TaczNpcFireMod mod = instance;
        if (mod != null && source != null && source.method_37908() instanceof class_3218 level) {
            mod.hearing.emit(level, source, type, GunshotHearingPolicy.canonicalStimulusRange(STIMULUS_MAX_RANGE),
                    STIMULUS_LIFETIME_MS);
        }
    }

    public static List<VehicleHearingStimulus> vehicleHearingStimuli(class_3218 level, double x, double y, double z,
                                                                     double range, long nowMs) {
        TaczNpcFireMod mod = instance;
        if (mod == null) {
            return List.of();
        }
        List<VehicleHearingStimulus> result = new ArrayList<>();
        for (HearingStimulusService.Stimulus stimulus : mod.hearing.nearby(level, x, y, z, range, nowMs)) {
            result.add(new VehicleHearingStimulus(stimulus.sourceEntityId, stimulus.type, stimulus.createdAtMs));
        }
        return result;
    }

    public static boolean isMercenaryCombatActive(class_1309 npc) {
        TaczNpcFireMod mod = instance;
        NpcFireState state = mod == null ? null : mod.stateRegistry.get(npc);
        return state != null && state.active && state.target != null && state.target.method_5805();
    }

    /** Hold fire ends the current fight at once; fire at will lets the next tick scan again. */
    public static void onMercenaryFireCommandChanged(class_1309 npc, boolean holdFire) {
        TaczNpcFireMod mod = instance;
        NpcFireState state = mod == null ? null : mod.stateRegistry.get(npc);
        if (state == null) {
            return;
        }
        if (holdFire) {
            mod.stopCombat(npc, state);
        } else {
            state.nextConfiguredTargetScanMs = 0L;
        }
    }

    /** Leaving the aggressive posture drops the targets it picked through owner threats. */
    public static void onMercenaryPostureChanged(class_1309 npc, boolean aggressive) {
        TaczNpcFireMod mod = instance;
        if (aggressive || mod == null || npc == null || !(npc.method_37908() instanceof class_3218 level)) {
            return;
        }
        if (ReactiveCombatGrantRegistry.reason(npc.method_5667(), level.method_8510()) == ReactiveCombatGrantRegistry.Reason.OWNER_THREAT) {
            ReactiveCombatGrantRegistry.clearNpc(npc.method_5667());
            NpcFireState state = mod.stateRegistry.get(npc);
            if (state != null) {
                mod.stopCombat(npc, state);
            }
        }
    }

    /** After a contract ends the NPC fights and idles as an ordinary managed NPC again. */
    public static void resetMercenaryAfterHireEnd(class_1309 npc, String reason) {
        if (npc == null) {
            return;
        }
        ReactiveCombatGrantRegistry.clearNpc(npc.method_5667());
        TaczNpcFireMod mod = instance;
        NpcFireState state = mod == null ? null : mod.stateRegistry.get(npc);
        if (state != null) {
            mod.stopCombat(npc, state);
            state.idleHasHome = false;
            state.idleHasMoveTarget = false;
            dropCachedPolicy(state);
        }
        if (npc instanceof class_1308 mob) {
            NpcNavigationAdapter.stop(mob);
        }
    }

    // ==================== Script bridge ====================

    /**
     * Scripts hand in their own wrapper objects: a CustomNPCs script entity is unwrapped through
     * getMCEntity(); a Minecraft entity is taken as it is. Only server-side NPCs are accepted.
     */
    private static class_1309 scriptNpc(Object raw) {
        class_1309 living = scriptLiving(raw);
        return living != null && DwNpcActorApi.isNpc(living) ? living : null;
    }

    private static class_1309 scriptLiving(Object raw) {
        Object value = raw instanceof class_1297 ? raw : member(raw, "getMCEntity");
        return value instanceof class_1309 living && !living.method_37908().field_9236 ? living : null;
    }

    /** Reads a public field or a public no-argument method, whichever the object has first. */
    private static Object member(Object target, String... names) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            try {
                Field field = target.getClass().getField(name);
                return field.get(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            try {
                Method method = WarfareReflection.getMethod(target.getClass(), name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /** Script events carry the NPC in "npc" and a target (when they have one) in "target" or "entity". */
    private static Object eventNpc(Object event) {
        return member(event, "npc", "getNpc");
    }

    private static Object eventTarget(Object event) {
        return member(event, "target", "entity", "getTarget");
    }

    private NpcFireState scriptState(class_1309 npc, Object raw) {
        NpcFireState state = stateRegistry.getOrCreate(npc);
        if (raw != null && !(raw instanceof class_1297)) {
            state.scriptNpcObject = raw;
        }
        return state;
    }

    public boolean startFromScript(Object npc, Object target) {
        class_1309 living = scriptNpc(npc);
        if (living == null || !TaczNpcFirePolicyStore.isManaged(living)) {
            return false;
        }
        class_1309 resolvedTarget = target == null ? null : scriptLiving(target);
        if (target != null && (resolvedTarget == null || resolvedTarget == living)) {
            return false;
        }
        NpcFireState state = scriptState(living, npc);
        long now = System.currentTimeMillis();
        state.enabledOverride = Boolean.TRUE;
        dropCachedPolicy(state);
        if (resolvedTarget == null) {
            // No target given: the NPC is switched on and scans for one on its next tick.
            state.nextConfiguredTargetScanMs = 0L;
            return true;
        }
        state.target = resolvedTarget;
        state.manualStarted = true;
        state.combatPhase = 2;
        state.awarenessTargetId = resolvedTarget.method_5628();
        state.awarenessReadyAtMs = now;
        state.combatMemoryTargetId = resolvedTarget.method_5628();
        state.combatMemoryUntilMs = now + COMBAT_MEMORY_MS;
        if (living instanceof class_1308 mob) {
            mob.method_5980(resolvedTarget);
        }
        return true;
    }

    public boolean startFromEventScript(Object event) {
        Object npc = eventNpc(event);
        return npc != null && startFromScript(npc, eventTarget(event));
    }

    public boolean stopFromScript(Object npc) {
        class_1309 living = scriptNpc(npc);
        if (living == null) {
            return false;
        }
        NpcFireState state = stateRegistry.get(living);
        if (state != null) {
            stopCombat(living, state);
        }
        return true;
    }

    public boolean stopFromEventScript(Object event) {
        Object npc = eventNpc(event);
        return npc != null && stopFromScript(npc);
    }

    /** Starts a reload of the gun in hand from the NPC's stock; false when nothing can be loaded. */
    public boolean reloadFromScript(Object npc) {
        class_1309 living = scriptNpc(npc);
        if (living == null) {
            return false;
        }
        class_1799 gun = living.method_6047();
        ManagedGunAdapter adapter = ManagedGunAdapters.find(gun);
        if (adapter == null) {
            return false;
        }
        NpcFireState state = scriptState(living, npc);
        if (state.reloadUntilMs > System.currentTimeMillis()) {
            return true;
        }
        return startReload(living, state, policyFor(state), adapter, gun, adapter.inspect(gun), System.currentTimeMillis())
                && state.reloadUntilMs > 0L;
    }

    /**
     * Fires one round now, at the given target or the current one. Returns the adapter's status
     * (FIRED, COOLDOWN, NO_LOADED_ROUND...) or INVALID_NPC, NO_TARGET, UNSUPPORTED.
     */
    public String shootOnceFromScript(Object npc, Object target) {
        class_1309 living = scriptNpc(npc);
        if (living == null) {
            return "INVALID_NPC";
        }
        NpcFireState state = scriptState(living, npc);
        class_1309 resolvedTarget = target == null ? state.target : scriptLiving(target);
        if (resolvedTarget == null && living instanceof class_1308 mob) {
            resolvedTarget = mob.method_5968();
        }
        if (resolvedTarget == null || resolvedTarget == living || !resolvedTarget.method_5805()) {
            return "NO_TARGET";
        }
        class_1799 gun = living.method_6047();
        if (!ManagedWeaponClassifier.isSupportedRangedGun(gun)) {
            class_1799 stored = TaczNpcFirePolicyStore.loadRangedWeapon(living);
            if (!stored.method_7960()) {
                equipMainHand(living, state, stored, true);
                gun = living.method_6047();
            }
        }
        ManagedGunAdapter adapter = ManagedGunAdapters.find(gun);
        if (adapter == null) {
            return ManagedGunShotResult.Status.UNSUPPORTED.name();
        }
        lookAt(living, resolvedTarget);
        return fireOnce(living, state, policyFor(state), adapter, gun, adapter.inspect(gun), resolvedTarget, null,
                System.currentTimeMillis());
    }

    /** The gun in hand as ManagedGunInfo describes it; empty for an unresolvable NPC. */
    public Map<String, Object> getGunInfoFromScript(Object npc) {
        class_1309 living = scriptNpc(npc);
        if (living == null) {
            return Map.of();
        }
        ManagedGunInfo info = ManagedGunAdapters.inspect(living.method_6047());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("adapterId", info.adapterId());
        result.put("supported", info.supported());
        result.put("weaponId", info.weaponId());
        result.put("nativeRpm", info.nativeRpm());
        result.put("fireMode", info.fireMode());
        result.put("loadedRounds", info.loadedRounds());
        result.put("magazineCapacity", info.magazineCapacity());
        result.put("category", String.valueOf(info.category()));
        result.put("ammoStock", getAmmoStockFromScript(npc));
        NpcFireState state = stateRegistry.get(living);
        result.put("lastResult", state == null ? "" : state.lastResult);
        return result;
    }

    private boolean setOverride(Object npc, java.util.function.Consumer<NpcFireState> setter) {
        class_1309 living = scriptNpc(npc);
        if (living == null) {
            return false;
        }
        NpcFireState state = scriptState(living, npc);
        setter.accept(state);
        dropCachedPolicy(state);
        return true;
    }

    private static double clampSetting(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public boolean setEnabledFromScript(Object npc, boolean enabled) {
        return setOverride(npc, state -> state.enabledOverride = enabled);
    }

    public boolean setReloadFromScript(Object npc, boolean reload) {
        return setOverride(npc, state -> state.reloadOverride = reload);
    }

    public boolean setMoveWhileFiringFromScript(Object npc, boolean moveWhileFiring) {
        return setOverride(npc, state -> state.moveWhileFiringOverride = moveWhileFiring);
    }

    public boolean setMoveFireWalkSpeedFromScript(Object npc, double speed) {
        return Double.isFinite(speed) && setOverride(npc, state -> state.moveFireWalkSpeedOverride = clampSetting(speed, 0.0D, 64.0D));
    }

    public boolean setTacticalModeFromScript(Object npc, int mode) {
        return setOverride(npc, state -> state.tacticalModeOverride = normalizeTacticalMode(mode, "script tactical mode"));
    }

    public boolean setAllySpacingFromScript(Object npc, double spacing) {
        return Double.isFinite(spacing) && setOverride(npc, state -> state.allySpacingOverride = clampSetting(spacing, 0.0D, 16.0D));
    }

    public boolean setEngagementModeFromScript(Object npc, int mode) {
        return setOverride(npc, state -> state.engagementModeOverride = normalizeEngagementMode(mode, "script engagement mode"));
    }

    public boolean setApproachDistanceFromScript(Object npc, double distance) {
        return Double.isFinite(distance) && setOverride(npc, state -> state.approachDistanceOverride = clampSetting(distance, 0.5D, 64.0D));
    }

    public boolean setRetreatDistanceFromScript(Object npc, double distance) {
        return Double.isFinite(distance) && setOverride(npc, state -> state.retreatDistanceOverride = clampSetting(distance, 1.0D, 128.0D));
    }

    public boolean setTacticalMoveStepFromScript(Object npc, double step) {
        return Double.isFinite(step) && setOverride(npc, state -> state.tacticalMoveStepOverride = clampSetting(step, 0.5D, 8.0D));
    }

    public boolean setTacticalStepSpeedFromScript(Object npc, double speed) {
        return Double.isFinite(speed) && setOverride(npc, state -> state.tacticalStepSpeedOverride = clampSetting(speed, 0.0D, 64.0D));
    }

    public boolean setRetreatFireWalkSpeedFromScript(Object npc, double speed) {
        return Double.isFinite(speed) && setOverride(npc, state -> state.retreatFireWalkSpeedOverride = clampSetting(speed, 0.0D, 64.0D));
    }

    public boolean setStanceFromScript(Object npc, int stance) {
        return setOverride(npc, state -> state.stanceOverride = normalizeStance(stance, "script stance"));
    }

    public boolean setMeleeSwitchRangeFromScript(Object npc, double range) {
        return Double.isFinite(range) && setOverride(npc, state -> state.meleeSwitchRangeOverride = clampSetting(range, 0.5D, 32.0D));
    }

    /**
     * NPCs hold real guns, so the id becomes the NPC's stored ranged weapon, built by the first
     * gun adapter that knows it.
     */
    public boolean setGunFromScript(Object npc, String gunId) {
        class_1309 living = scriptNpc(npc);
        if (living == null || gunId == null || gunId.isBlank()) {
            return false;
        }
        class_2960 id = class_2960.method_12829(gunId.trim());
        if (id == null) {
            return false;
        }
        for (ManagedGunAdapter adapter : ManagedGunAdapters.all()) {
            class_1799 stack = adapter.available() ? adapter.createValidatedGunStack(id) : class_1799.field_8037;
            if (stack != null && !stack.method_7960()) {
                NpcFireState state = scriptState(living, npc);
                TaczNpcFirePolicyStore.saveRangedWeaponSelection(living, stack);
                state.virtualGunIdOverride = id.toString();
                equipMainHand(living, state, stack, true);
                dropCachedPolicy(state);
                return true;
            }
        }
        return false;
    }

    /** Undoes setGun: the stored ranged weapon it set is removed. */
    public boolean clearGunFromScript(Object npc) {
        class_1309 living = scriptNpc(npc);
        if (living == null) {
            return false;
        }
        NpcFireState state = scriptState(living, npc);
        if (state.virtualGunIdOverride != null) {
            class_1799 stored = TaczNpcFirePolicyStore.loadRangedWeapon(living);
            TaczNpcFirePolicyStore.saveRangedWeapon(living, class_1799.field_8037);
            if (ManagedWeaponClassifier.sameConfiguredGun(living.method_6047(), stored)) {
                living.method_6122(class_1268.field_5808, class_1799.field_8037);
            }
            state.virtualGunIdOverride = null;
        }
        dropCachedPolicy(state);
        return true;
    }

    /** Kept for old scripts; the multiplier no longer changes the fire rate (see the config). */
    public boolean setRpmMultiplierFromScript(Object npc, double multiplier) {
        return Double.isFinite(multiplier) && setOverride(npc, state -> state.rpmMultiplierOverride = clampSetting(multiplier, 0.0D, 8.0D));
    }

    public boolean setRpmFromScript(Object npc, int rpm) {
        return setOverride(npc, state -> {
            state.rpmOverride = Math.max(0, Math.min(7200, rpm));
            state.rpmMinOverride = 0;
            state.rpmMaxOverride = 0;
        });
    }

    public boolean setRpmRangeFromScript(Object npc, int minRpm, int maxRpm) {
        return setOverride(npc, state -> {
            state.rpmOverride = 0;
            state.rpmMinOverride = Math.max(0, Math.min(7200, minRpm));
            state.rpmMaxOverride = Math.max(0, Math.min(7200, maxRpm));
        });
    }

    public boolean clearRpmFromScript(Object npc) {
        return setOverride(npc, state -> {
            state.rpmOverride = 0;
            state.rpmMinOverride = 0;
            state.rpmMaxOverride = 0;
        });
    }

    public boolean setAccuracyFromScript(Object npc, double accuracy) {
        return Double.isFinite(accuracy) && setOverride(npc, state -> state.accuracyOverride = clampSetting(accuracy, 0.0D, 100.0D));
    }

    public boolean setMaxDistanceFromScript(Object npc, double blocks) {
        return Double.isFinite(blocks) && setOverride(npc, state -> state.maxDistanceOverride = clampSetting(blocks, 1.0D, 256.0D));
    }

    public boolean setSupplyAmmoFromScript(Object npc, boolean supplyAmmo) {
        return setOverride(npc, state -> state.supplyAmmoOverride = supplyAmmo);
    }

    /** The stock is stored with the NPC (the same key the editor saves); -1 means infinite. */
    public boolean setAmmoInfiniteFromScript(Object npc, boolean infinite) {
        class_1309 living = scriptNpc(npc);
        if (living == null) {
            return false;
        }
        int stock = TaczNpcFirePolicyStore.readInt(living, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, TaczNpcFireConfig.DEFAULT_AMMO_STOCK.get());
        if (infinite || stock < 0) {
            TaczNpcFirePolicyStore.writePolicyValue(living, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, infinite ? -1 : 0);
        }
        return true;
    }

    public boolean setAmmoStockFromScript(Object npc, int rounds) {
        class_1309 living = scriptNpc(npc);
        if (living == null) {
            return false;
        }
        TaczNpcFirePolicyStore.writePolicyValue(living, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, Math.max(-1, Math.min(999999, rounds)));
        return true;
    }

    public int getAmmoStockFromScript(Object npc) {
        class_1309 living = scriptNpc(npc);
        return living == null ? 0
                : TaczNpcFirePolicyStore.readInt(living, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, TaczNpcFireConfig.DEFAULT_AMMO_STOCK.get());
    }

    /** Adds rounds to a finite stock; an infinite stock stays infinite. */
    public boolean addAmmoStockFromScript(Object npc, int rounds) {
        class_1309 living = scriptNpc(npc);
        if (living == null) {
            return false;
        }
        int stock = getAmmoStockFromScript(npc);
        if (stock >= 0) {
            long next = Math.max(0L, Math.min(999999L, (long) stock + rounds));
            TaczNpcFirePolicyStore.writePolicyValue(living, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, (int) next);
        }
        return true;
    }

    public boolean setAmmoRegenFromScript(Object npc, int amount, long intervalMs, int maxStock) {
        return setOverride(npc, state -> {
            state.ammoRegenAmountOverride = Math.max(0, Math.min(999999, amount));
            state.ammoRegenIntervalMsOverride = Math.max(0L, Math.min(86_400_000L, intervalMs));
            state.ammoStockMaxOverride = Math.max(-1, Math.min(999999, maxStock));
        });
    }

    public boolean setReloadWalkSpeedMultiplierFromScript(Object npc, double multiplier) {
        return Double.isFinite(multiplier)
                && setOverride(npc, state -> state.reloadWalkSpeedMultiplierOverride = clampSetting(multiplier, 0.0D, 8.0D));
    }

    /** Kept for old scripts; the bridge no longer creates virtual guns (see the config). */
    public boolean setVirtualGunHoldMsFromScript(Object npc, long holdMs) {
        return setOverride(npc, state -> state.virtualGunHoldMsOverride = Math.max(0L, Math.min(5000L, holdMs)));
    }

    public boolean setReloadDurationMsFromScript(Object npc, long durationMs) {
        return setOverride(npc, state -> state.reloadDurationMsOverride = Math.max(0L, Math.min(30_000L, durationMs)));
    }

    /** Drops every script override; the NPC runs on its stored policy again. */
    public boolean clearPolicyFromScript(Object npc) {
        return setOverride(npc, state -> {
            state.enabledOverride = null;
            state.reloadOverride = null;
            state.moveWhileFiringOverride = null;
            state.moveFireWalkSpeedOverride = null;
            state.tacticalModeOverride = null;
            state.allySpacingOverride = null;
            state.engagementModeOverride = null;
            state.approachDistanceOverride = null;
            state.retreatDistanceOverride = null;
            state.tacticalMoveStepOverride = null;
            state.tacticalStepSpeedOverride = null;
            state.retreatFireWalkSpeedOverride = null;
            state.stanceOverride = null;
            state.virtualGunIdOverride = null;
            state.rpmMultiplierOverride = null;
            state.rpmOverride = 0;
            state.rpmMinOverride = 0;
            state.rpmMaxOverride = 0;
            state.accuracyOverride = null;
            state.maxDistanceOverride = null;
            state.meleeSwitchRangeOverride = null;
            state.debugOverride = null;
            state.supplyAmmoOverride = null;
            state.ammoStockOverride = null;
            state.ammoStockMaxOverride = null;
            state.ammoRegenAmountOverride = null;
            state.ammoRegenIntervalMsOverride = null;
            state.reloadWalkSpeedMultiplierOverride = null;
            state.reloadDurationMsOverride = null;
            state.virtualGunHoldMsOverride = null;
            state.scriptNpcObject = null;
        });
    }
}
