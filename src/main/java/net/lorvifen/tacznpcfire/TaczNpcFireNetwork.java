/*
 * Single entry point for this mod's network traffic. It owns one shared channel, binds every
 * packet group to that channel once, and exposes static helpers that forward to the per-feature
 * packet classes. The int constants are wire codes that callers pass through those helpers for
 * slot selection, aim poses, event-sound placement and mercenary orders. Packet groups are bound
 * to CHANNEL only inside register. Payload handlers are attached later, when the bus fires
 * RegisterPayloadHandlersEvent. Overloads with fewer arguments fill in fixed defaults and funnel
 * into the fullest form.
 */
package net.lorvifen.tacznpcfire;

import java.util.List;
import java.util.UUID;

import net.lorvifen.tacznpcfire.network.BoobyTrapPackets;
import net.lorvifen.tacznpcfire.network.EntityClonePackets;
import net.lorvifen.tacznpcfire.network.MercenaryTestPackets;
import net.lorvifen.tacznpcfire.network.ServerAiPackets;
import net.lorvifen.tacznpcfire.network.TaczNpcFireCombatPackets;
import net.lorvifen.tacznpcfire.network.TaczNpcFireConfigPackets;
import net.lorvifen.tacznpcfire.network.TaczNpcFireFxPackets;
import net.lorvifen.tacznpcfire.network.TaczNpcFirePacketRegistrar;
import net.lorvifen.tacznpcfire.network.TaczNpcFireProfilePackets;
import net.lorvifen.tacznpcfire.network.TaczNpcPosePackets;
import net.lorvifen.tacznpcfire.network.compat.NetworkRegistry;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.fabric.event.RegisterPayloadHandlersEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class TaczNpcFireNetwork {
    /**
     * Sentinel values for the selected gun and melee slot arguments of saveConfig. The short
     * saveConfig overload sends NO_CHANGE for both.
     */
    public static final int SELECTED_SLOT_NO_CHANGE = -1;
    public static final int SELECTED_SLOT_CLEAR = -2;
    /**
     * Aim pose codes carried by sendAim. sendAimSignal picks STATIONARY or NORMAL from the
     * stationaryForward flag, and sendAimClearSignal sends CLEAR with zero yaw and pitch.
     */
    public static final int AIM_POSE_NORMAL = 0;
    public static final int AIM_POSE_STATIONARY = 1;
    public static final int AIM_POSE_RETREAT = 2;
    public static final int AIM_POSE_TACTICAL = 3;
    public static final int AIM_POSE_LOW_READY = 4;
    public static final int AIM_POSE_CLEAR = 5;
    public static final int AIM_POSE_HIGH_READY = 6;
    /**
     * Mode argument of sendEventSound. The short overload always uses TARGET with zero coordinates
     * and zero radius. AT goes with the full overload, where the caller gives x, y, z and radius.
     */
    public static final int EVENT_SOUND_MODE_TARGET = 0;
    public static final int EVENT_SOUND_MODE_AT = 1;
    /**
     * Order codes that commandMercenary, commandAllMercenaries and commandSelectedMercenaries
     * forward unchanged. This class does no range check on them.
     */
    public static final int MERCENARY_COMMAND_FOLLOW = 0;
    public static final int MERCENARY_COMMAND_FORMATION = 1;
    public static final int MERCENARY_COMMAND_HOLD_POSITION = 2;
    public static final int MERCENARY_COMMAND_REGROUP = 3;
    public static final int MERCENARY_COMMAND_HOLD_FIRE = 4;
    public static final int MERCENARY_COMMAND_FIRE_AT_WILL = 5;
    public static final int MERCENARY_COMMAND_RECALL = 6;
    public static final int MERCENARY_COMMAND_SUMMON = 7;
    public static final int MERCENARY_COMMAND_FORMATION_FRONT = 8;
    public static final int MERCENARY_COMMAND_DEFENSIVE_POSTURE = 9;
    public static final int MERCENARY_COMMAND_AGGRESSIVE_POSTURE = 10;

    /**
     * The version is checked in both directions. The channel predicates accept a client or server
     * only when its reported version equals this exact string, so peers built with a different
     * value fail both checks.
     */
    private static final String PROTOCOL = "88";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            class_2960.method_60655("lorvifen_warfare", "main"),
            () -> PROTOCOL,
            clientVersion -> PROTOCOL.equals(clientVersion),
            serverVersion -> PROTOCOL.equals(serverVersion));

    /**
     * Guard for register. It is read and written only inside the synchronized method, so
     * concurrent or repeated calls bind the packet groups only once.
     */
    private static boolean registered;

    private TaczNpcFireNetwork() {
    }

    /**
     * Binds every packet group to one shared registrar and CHANNEL, then marks the class as
     * registered. The flag is set only after the last step, so if any group throws, a later call
     * runs the whole sequence again.
     */
    public static synchronized void register(WarfareEventBus modEventBus) {
        if (registered) {
            return;
        }

        TaczNpcFirePacketRegistrar registrar = new TaczNpcFirePacketRegistrar(CHANNEL);
        TaczNpcFireConfigPackets.register(registrar, CHANNEL);
        TaczNpcFireCombatPackets.register(registrar, CHANNEL);
        TaczNpcFireFxPackets.register(registrar, CHANNEL);

        TaczNpcFireProfilePackets.register(registrar, CHANNEL);
        TaczNpcPosePackets.register(registrar, CHANNEL);
        MercenaryTestPackets.register(registrar, CHANNEL);
        BoobyTrapPackets.register(registrar, CHANNEL);

        EntityClonePackets.register(registrar, CHANNEL);
        // Payload handlers are not registered here directly. This listener defers
        // CHANNEL.registerPayloads until the bus fires RegisterPayloadHandlersEvent.
        modEventBus.addListener(TaczNpcFireNetwork::registerPayloadHandlers);
        ServerAiPackets.register(registrar, CHANNEL);
        EntityClonePackets.registerDelete(registrar);

        registered = true;
    }

    private static void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        CHANNEL.registerPayloads(event);
    }

    public static void requestConfig(int entityId) {
        TaczNpcFireConfigPackets.requestConfig(entityId);
    }

    public static void requestManagedState(int entityId) {
        TaczNpcFireConfigPackets.requestManagedState(entityId);
    }

    /**
     * Sends SELECTED_SLOT_NO_CHANGE for both the gun slot and the melee slot.
     */
    public static void saveConfig(int entityId, TaczNpcFirePolicySnapshot snapshot) {
        saveConfig(entityId, snapshot, SELECTED_SLOT_NO_CHANGE, SELECTED_SLOT_NO_CHANGE);
    }

    public static void saveConfig(int entityId, TaczNpcFirePolicySnapshot snapshot, int selectedGunSlot, int selectedMeleeSlot) {
        TaczNpcFireConfigPackets.saveConfig(entityId, snapshot, selectedGunSlot, selectedMeleeSlot);
    }

    public static void notifyConfigClosed(int entityId) {
        TaczNpcFireConfigPackets.notifyClosed(entityId);
    }

    public static void requestMercenaryTestConfig(int entityId) {
        MercenaryTestPackets.requestEditor(entityId);
    }

    public static void requestEntityCloneLibrary() {
        EntityClonePackets.requestLibrary();
    }

    public static void saveEntityClone(int entityId) {
        EntityClonePackets.saveClone(entityId, "");
    }

    public static void saveEntityClone(int entityId, String name) {
        EntityClonePackets.saveClone(entityId, name);
    }

    public static void spawnEntityClone(String templateId) {
        EntityClonePackets.spawnClone(templateId);
    }

    public static void deleteEntityClone(String templateId) {
        EntityClonePackets.deleteClone(templateId);
    }

    public static void saveMercenaryTestConfig(int entityId, MercenaryTestConfigSnapshot snapshot) {
        MercenaryTestPackets.saveEditor(entityId, snapshot);
    }

    public static void requestMercenaryHud() {
        MercenaryTestPackets.requestHud();
    }

    public static void sendMercenaryHudSnapshot(class_3222 player) {
        MercenaryTestPackets.sendHudSnapshot(player);
    }

    public static void openMercenaryHireConfirm(class_3222 player, MercenaryHireOfferSnapshot offer) {
        MercenaryTestPackets.openHireConfirm(player, offer);
    }

    public static void confirmMercenaryHire(UUID offerId) {
        MercenaryTestPackets.confirmHire(offerId);
    }

    public static void releaseMercenary(UUID npcUuid) {
        MercenaryTestPackets.releaseMercenary(npcUuid);
    }

    public static void commandMercenary(UUID npcUuid, int commandId) {
        MercenaryTestPackets.commandMercenary(npcUuid, commandId);
    }

    public static void commandAllMercenaries(int commandId) {
        MercenaryTestPackets.commandAllMercenaries(commandId);
    }

    /**
     * The list is passed through as given; this facade does no copying, filtering or
     * de-duplication.
     */
    public static void commandSelectedMercenaries(List<UUID> npcUuids, int commandId) {
        MercenaryTestPackets.commandSelectedMercenaries(npcUuids, commandId);
    }

    public static void releaseSelectedMercenaries(List<UUID> npcUuids) {
        MercenaryTestPackets.releaseSelectedMercenaries(npcUuids);
    }

    public static void requestTargetJsonProfiles() {
        TaczNpcFireProfilePackets.requestProfiles();
    }

    public static void requestTargetJsonProfile(String profileName) {
        TaczNpcFireProfilePackets.requestProfile(profileName);
    }

    public static void saveTargetJsonProfile(String profileName, String originalText) {
        TaczNpcFireProfilePackets.saveProfile(profileName, originalText);
    }

    public static void requestPoseEditor(int entityId) {
        TaczNpcPosePackets.requestOpen(entityId);
    }

    public static void requestBoobyTrapEditor(String dimensionKey, long blockPosKey) {
        BoobyTrapPackets.requestOpenAt(dimensionKey, blockPosKey);
    }

    public static void saveBoobyTrap(BoobyTrapSnapshot snapshot) {
        BoobyTrapPackets.save(snapshot);
    }

    public static void requestBoobyTrapManager(int page, String search) {
        BoobyTrapPackets.requestPage(page, search);
    }

    public static void requestBoobyTrapEdit(java.util.UUID trapId) {
        BoobyTrapPackets.requestEdit(trapId);
    }

    /**
     * action and revision are forwarded untouched; this facade does not interpret either of them.
     */
    public static void mutateBoobyTrap(int action, java.util.UUID trapId, int revision, int page, String search) {
        BoobyTrapPackets.mutate(action, trapId, revision, page, search);
    }

    public static void mutateBoobyTraps(int action, java.util.List<BoobyTrapListEntry> traps, int page, String search) {
        BoobyTrapPackets.mutateMany(action, traps, page, search);
    }

    public static void submitBoobyTrapPassword(java.util.UUID trapId, java.util.UUID challengeId, String password) {
        BoobyTrapPackets.submitPassword(trapId, challengeId, password);
    }

    public static void requestBoobyTrapProfiles() {
        BoobyTrapPackets.requestProfiles();
    }

    public static void requestBoobyTrapProfile(String profileName) {
        BoobyTrapPackets.requestProfile(profileName);
    }

    public static void saveBoobyTrapProfile(String profileName, String originalText) {
        BoobyTrapPackets.saveProfile(profileName, originalText);
    }

    public static void requestBoobyTrapMarkers(long revision) {
        BoobyTrapPackets.requestMarkerSync(revision);
    }

    public static void requestPoseProfile(int entityId, String profileName) {
        TaczNpcPosePackets.requestLoad(entityId, profileName);
    }

    public static void requestPoseLibrary(int entityId) {
        TaczNpcPosePackets.requestLibrary(entityId);
    }

    public static void savePoseProfile(int entityId, String profileName, String originalText, boolean applyAfterSave) {
        TaczNpcPosePackets.save(entityId, profileName, originalText, applyAfterSave);
    }

    /**
     * The overloads without a class_3222 player leave the choice of recipients to
     * TaczNpcPosePackets. The overload with a player addresses that one player.
     */
    public static void sendCustomPoseSignal(class_1309 entity, String profileName, TaczNpcPoseDefinition definition) {
        TaczNpcPosePackets.sendCustomPose(entity, profileName, definition);
    }

    public static void sendCustomPoseSignal(class_3222 player, class_1309 entity, String profileName,
            TaczNpcPoseDefinition definition) {
        TaczNpcPosePackets.sendCustomPose(player, entity, profileName, definition);
    }

    public static void clearCustomPoseSignal(class_1309 entity) {
        TaczNpcPosePackets.sendCustomPoseClear(entity);
    }

    public static void sendReloadSignal(class_1309 entity, long durationMillis) {
        TaczNpcFireCombatPackets.sendReload(entity, durationMillis);
    }

    /**
     * After the managed flag, a managed entity also gets its entity.method_6047() stack sent as
     * the main-hand visual state. When managed is false, or the entity is null, only the flag
     * packet goes out, and the null entity is still passed on to TaczNpcFireConfigPackets.
     */
    public static void sendManagedState(class_1309 entity, boolean managed) {
        TaczNpcFireConfigPackets.sendManagedState(entity, managed);
        if (managed && entity != null) {
            TaczNpcFireCombatPackets.sendMainHandVisualState(entity, entity.method_6047());
        }
    }

    /**
     * Player-addressed form of the method above. Here the follow-up main-hand packet also needs a
     * non-null player.
     */
    public static void sendManagedState(class_3222 player, class_1309 entity, boolean managed) {
        TaczNpcFireConfigPackets.sendManagedState(player, entity, managed);
        if (managed && player != null && entity != null) {
            TaczNpcFireCombatPackets.sendMainHandVisualState(player, entity, entity.method_6047());
        }
    }

    public static void sendAlertIconState(class_1309 entity, int alertIcon) {
        TaczNpcFireFxPackets.sendAlertIcon(entity, alertIcon);
    }

    /**
     * Defaults stationaryForward to false, which the next overload resolves to AIM_POSE_NORMAL.
     */
    public static void sendAimSignal(class_1309 entity, float yaw, float pitch) {
        sendAimSignal(entity, yaw, pitch, false);
    }

    /**
     * Derives the pose from the flag: true gives AIM_POSE_STATIONARY (1) and false gives
     * AIM_POSE_NORMAL (0). Callers needing RETREAT, TACTICAL or the ready poses must use the
     * five-argument form.
     */
    public static void sendAimSignal(class_1309 entity, float yaw, float pitch, boolean stationaryForward) {
        sendAimSignal(entity, yaw, pitch, stationaryForward, stationaryForward ? AIM_POSE_STATIONARY : AIM_POSE_NORMAL);
    }

    public static void sendAimSignal(class_1309 entity, float yaw, float pitch, boolean stationaryForward, int pose) {
        TaczNpcFireCombatPackets.sendAim(entity, yaw, pitch, stationaryForward, pose);
    }

    /**
     * Clearing reuses the aim packet instead of a separate one. It sends AIM_POSE_CLEAR with zero
     * yaw and pitch and stationaryForward false.
     */
    public static void sendAimClearSignal(class_1309 entity) {
        sendAimSignal(entity, 0.0F, 0.0F, false, AIM_POSE_CLEAR);
    }

    /**
     * Both shorter melee overloads send betterCombatCompatible as true. Only the four-argument
     * form lets a caller pass false.
     */
    public static void sendMeleeSignal(class_1309 entity, long durationMillis) {
        TaczNpcFireCombatPackets.sendMelee(entity, durationMillis, true);
    }

    public static void sendMeleeSignal(class_1309 entity, class_1309 target, long durationMillis) {
        TaczNpcFireCombatPackets.sendMelee(entity, durationMillis, true);
    }

    public static void sendMeleeSignal(class_1309 entity, class_1309 target, long durationMillis,
            boolean betterCombatCompatible) {
        TaczNpcFireCombatPackets.sendMelee(entity, durationMillis, betterCombatCompatible);
    }

    public static void sendUnarmedMeleeReadySignal(class_1309 entity, long durationMillis) {
        TaczNpcFireCombatPackets.sendUnarmedMeleeReady(entity, durationMillis);
    }

    /**
     * Defaults to EVENT_SOUND_MODE_TARGET, with x, y, z and radius all zero.
     */
    public static void sendEventSound(class_3222 player, String soundId, float volume, float pitch) {
        sendEventSound(player, soundId, volume, pitch, TaczNpcFireNetwork.EVENT_SOUND_MODE_TARGET, 0.0D, 0.0D, 0.0D, 0.0F);
    }

    public static void sendEventSound(class_3222 player, String soundId, float volume, float pitch, int mode,
            double x, double y, double z, float radius) {
        TaczNpcFireFxPackets.sendEventSound(player, soundId, volume, pitch, mode, x, y, z, radius);
    }

    /**
     * Passes class_1799.field_8037 as the rollback main-hand stack when the caller gives none.
     */
    public static void sendWeaponSwitchSignal(class_1309 entity, int phase, int mode, long durationMillis,
            long thirdPersonVisualMillis) {
        sendWeaponSwitchSignal(entity, phase, mode, durationMillis, thirdPersonVisualMillis, class_1799.field_8037);
    }

    public static void sendWeaponSwitchSignal(class_1309 entity, int phase, int mode, long durationMillis,
            long thirdPersonVisualMillis, class_1799 rollbackMainHand) {
        TaczNpcFireCombatPackets.sendWeaponSwitch(entity, phase, mode, durationMillis, thirdPersonVisualMillis,
                rollbackMainHand);
    }

    /**
     * Mirrors sendManagedState: one overload takes only the entity, and the other also names a
     * class_3222 player to address.
     */
    public static void sendMainHandVisualState(class_1309 entity, class_1799 mainHand) {
        TaczNpcFireCombatPackets.sendMainHandVisualState(entity, mainHand);
    }

    public static void sendMainHandVisualState(class_3222 player, class_1309 entity, class_1799 mainHand) {
        TaczNpcFireCombatPackets.sendMainHandVisualState(player, entity, mainHand);
    }
}
