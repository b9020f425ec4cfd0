/*
 * Client-side hub for the NPC combat features. It wires listeners into the platform and mod event
 * buses, adds the status key mapping and the config screen factory, and exposes static handlers
 * that the network layer calls with server data. Each handler passes that data to whichever screen
 * is open in field_1755, or shows a chat message or drops it when no matching screen is open. Two
 * weak per-entity maps track managed-state request cooldowns and leased alert icons; they are
 * cleared together on a local player clone. Alert icons are drawn as billboard text after each
 * living entity renders, and event sounds are played through reflective calls on the sound
 * manager.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.BoobyTrapListEntry;
import net.lorvifen.tacznpcfire.BoobyTrapMarkerSnapshot;
import net.lorvifen.tacznpcfire.BoobyTrapSnapshot;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.EventSoundAttenuation;
import net.lorvifen.tacznpcfire.MercenaryHireOfferSnapshot;
import net.lorvifen.tacznpcfire.MercenaryHudEntry;
import net.lorvifen.tacznpcfire.MercenaryTestConfigSnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireConfig;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.TaczNpcPoseDefinition;
import net.lorvifen.tacznpcfire.compat.superbwarfare.client.SuperbVehiclePassengerRenderGuard;
import net.lorvifen.tacznpcfire.network.TaczNpcFireCombatPackets;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.fabric.client.ConfigScreenFactory;
import net.lorvifen.warfare.fabric.event.ClientPlayerNetworkEvent;
import net.lorvifen.warfare.fabric.event.ClientTickEvent;
import net.lorvifen.warfare.fabric.event.RegisterKeyMappingsEvent;
import net.lorvifen.warfare.fabric.event.RenderLivingEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3419;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;

import org.joml.Matrix4f;

public final class TaczNpcFireClient {
    /**
     * Minimum gap between managed-state requests for one entity: requestManagedStateIfUnknown
     * stores now + 2000, so an entity with unknown state is asked about at most once every two
     * seconds until handleNpcManagedState removes the entry.
     */
    private static final long MANAGED_STATE_REQUEST_COOLDOWN_MS = 2000L;
    /**
     * Lifetime of a server-reported alert state: each nonzero signal sets expiry to now + 5000, so
     * if the server stops refreshing, onRenderLivingPost drops the icon about five seconds after
     * the last signal.
     */
    private static final long ALERT_ICON_ACTIVE_LEASE_MS = 5000L;
    /**
     * Default key code handed to the key mapping constructor below.
     */
    private static final int TEMP_MERCENARY_STATUS_KEY = 74;
    /**
     * Registered in onRegisterKeyMappings; its method_1434 result is polled every client tick and
     * passed to MercenaryHudOverlay.tick, but only while a player and level are present.
     */
    private static final class_304 MERCENARY_STATUS_KEY = new class_304("key.lorvifen_warfare.mercenary_status", TEMP_MERCENARY_STATUS_KEY, "key.categories.lorvifen_warfare");
    /**
     * Weak keys let entries disappear once an entity is no longer referenced elsewhere; each value
     * is the earliest wall-clock millisecond at which another managed-state request may be sent
     * for that entity.
     */
    private static final WeakHashMap<class_1309, Long> MANAGED_STATE_REQUESTS = new WeakHashMap<>();
    /**
     * Per-entity alert icon being shown, written by handleNpcAlertIconState and read and expired
     * lazily by onRenderLivingPost; weak keys keep removed entities from piling up.
     */
    private static final WeakHashMap<class_1309, AlertIconState> ALERT_ICON_STATES = new WeakHashMap<>();

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private TaczNpcFireClient() {
    }

    /**
     * Does more than its name says: it adds render, clone, tick and mouse listeners on the global
     * platform bus, and key mappings and HUD registration on the mod bus. It also installs the
     * config screen factory, so it must run once during client setup, before any of these events
     * fire.
     */
    public static void registerConfigScreen(WarfareEventBus modBus, ModContainer modContainer) {
        WarfarePlatform.EVENT_BUS.addListener(TaczNpcFireClient::onRenderLivingPost);
        WarfarePlatform.EVENT_BUS.addListener(TaczNpcFireClient::onClientPlayerClone);
        SuperbVehiclePassengerRenderGuard.register();
        WarfarePlatform.EVENT_BUS.addListener(TaczNpcFireClient::onClientTick);
        BoobyTrapMarkerRenderer.register();
        ServerAiDrmConfigTab.register();
        WarfarePlatform.EVENT_BUS.addListener(MercenaryHudOverlay::onMouseButton);
        WarfarePlatform.EVENT_BUS.addListener(MercenaryHudOverlay::onMouseScroll);
        modBus.addListener(TaczNpcFireClient::onRegisterKeyMappings);
        modBus.addListener(MercenaryHudOverlay::register);
        // The factory ignores the container and wraps the screen it receives, presumably the
        // parent to return to.
        modContainer.registerExtensionPoint(
                ConfigScreenFactory.class,
                (ConfigScreenFactory) (container, screen) -> new TaczNpcFireModConfigScreen(screen)
        );
    }

    /**
     * Applies the snapshot's managed flag and walk speed to the entity before opening the screen,
     * so its animation already matches the policy being edited. A null snapshot marks the entity
     * unmanaged with walk speed 1.0.
     */
    public static void openConfigScreen(int entityId, TaczNpcFirePolicySnapshot snapshot) {
        handleNpcManagedState(entityId, snapshot != null && snapshot.taczFireNpc,
                snapshot == null ? 1.0F : TaczNpcClientAnimation.walkAnimationSpeedFromCustomNpcSpeed(snapshot.defaultWalkSpeed));
        class_310 minecraft = class_310.method_1551();
        TaczNpcFireUiSounds.playOpen();
        minecraft.method_1507(new TaczNpcFireConfigScreen(entityId, snapshot, minecraft.field_1755));
    }

    /**
     * Stores the mask in ServerAiClientState and notifies an open config screen only when that
     * store reports a change, which avoids needless rebuilds on repeated identical packets.
     */
    public static void receiveServerAiPolicy(int mask, boolean editable) {
        boolean changed = ServerAiClientState.receive(mask, editable);
        if (changed && class_310.method_1551().field_1755 instanceof TaczNpcFireConfigScreen screen) {
            screen.onServerAiPolicyUpdated();
        }
    }

    /**
     * Delivery priority: a config screen in clone save-as mode, then any other clone consumer in
     * save-as mode, then an already open library screen, which is refreshed in place. Only when
     * none of these apply is a new library screen opened.
     */
    public static void openEntityCloneLibraryScreen(List<EntityCloneSummary> entries, String displayRoot) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof TaczNpcFireConfigScreen npcScreen
                && npcScreen.isCloneSaveAsOpen()) {
            npcScreen.receiveEntityCloneLibrary(entries, displayRoot);
            return;
        }
        if (minecraft.field_1755 instanceof DwCloneScreenConsumer dwScreen
                && dwScreen.isCloneSaveAsOpen()) {
            dwScreen.receiveEntityCloneLibrary(entries, displayRoot);
            return;
        }
        if (minecraft.field_1755 instanceof EntityCloneLibraryScreen screen) {
            screen.receiveLibrary(entries, displayRoot);
        } else {
            minecraft.method_1507(new EntityCloneLibraryScreen(entries, displayRoot));
        }
    }

    /**
     * An open library screen receives every action. Action 2 is never given to the save-as
     * consumers, so outside the library screen it can only reach the chat fallback.
     */
    public static void handleEntityCloneOperation(int action, boolean success, String messageKey, String detail) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof EntityCloneLibraryScreen screen) {
            screen.receiveOperation(action, success, messageKey, detail);
            return;
        }
        if (action != 2
                && minecraft.field_1755 instanceof DwCloneScreenConsumer dwScreen) {
            dwScreen.receiveEntityCloneResult(success, messageKey, detail);
            return;
        }
        if (action != 2
                && minecraft.field_1755 instanceof TaczNpcFireConfigScreen npcScreen) {
            npcScreen.receiveEntityCloneResult(success, messageKey, detail);
            return;
        }
        // Chat fallback needs a local player and a non-blank key; a non-blank detail becomes the
        // translation argument, otherwise the bare key is used.
        if (minecraft.field_1724 != null && messageKey != null && !messageKey.isBlank()) {
            minecraft.field_1724.method_7353(detail == null || detail.isBlank()
                    ? TaczNpcFireText.translatable(messageKey)
                    : TaczNpcFireText.translatable(messageKey, detail), false);
        }
    }

    public static void openMercenaryTestConfigScreen(int entityId, MercenaryTestConfigSnapshot snapshot) {
        class_310 minecraft = class_310.method_1551();
        TaczNpcFireUiSounds.playOpen();
        minecraft.method_1507(new MercenaryTestConfigScreen(entityId, snapshot, minecraft.field_1755));
    }

    /**
     * Malformed pose JSON does not stop the editor opening: any RuntimeException from parsing
     * swaps in the low-ready template, so the user sees a usable starting pose.
     */
    public static void openPoseEditorScreen(int entityId,
                                            String selectedProfile,
                                            String currentGunId,
                                            String displayRoot,
                                            List<String> profiles,
                                            String json) {
        class_310 minecraft = class_310.method_1551();
        TaczNpcPoseDefinition definition;
        try {
            definition = TaczNpcPoseDefinition.fromJson(json);
        } catch (RuntimeException ignored) {
            definition = TaczNpcPoseDefinition.lowReadyTemplate();
        }
        TaczNpcFireUiSounds.playOpen();
        minecraft.method_1507(new TaczNpcPoseEditorScreen(entityId, selectedProfile, currentGunId,
                displayRoot, profiles, definition, minecraft.field_1755));
    }

    /**
     * Pose data arriving after the editor is closed or replaced is dropped silently.
     */
    public static void handlePoseData(String profileName, boolean success, String displayPath, String json) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof TaczNpcPoseEditorScreen screen) {
            screen.receivePoseData(profileName, success, displayPath, json);
        }
    }

    public static void handlePoseSaveResult(String profileName,
                                            boolean success,
                                            boolean applied,
                                            String displayPath,
                                            List<String> profiles,
                                            String json) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof TaczNpcPoseEditorScreen screen) {
            screen.receiveSaveResult(profileName, success, applied, displayPath, profiles, json);
        }
    }

    /**
     * The editor receives only the profile list; displayRoot is used only when the config screen
     * is the target.
     */
    public static void handlePoseLibrary(List<String> profiles, String displayRoot) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof TaczNpcPoseEditorScreen screen) {
            screen.receivePoseLibrary(profiles);
        } else if (minecraft.field_1755 instanceof TaczNpcFireConfigScreen configScreen) {
            configScreen.receivePoseLibrary(profiles, displayRoot);
        }
    }

    /**
     * Looks the entity up by network id in field_1687; ids that are unknown or not living entities
     * are ignored, which covers signals for entities not yet loaded on this client.
     */
    public static void handleCustomPoseSignal(int entityId, String profileName, String json, long holdMs) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) return;
        class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity instanceof class_1309 livingEntity) {
            TaczNpcClientAnimation.signalCustomPose(livingEntity, profileName, json, holdMs);
        }
    }

    /**
     * Opened without a parent screen and without the open sound, unlike the other editors.
     */
    public static void openMercenaryHireConfirmScreen(MercenaryHireOfferSnapshot offer) {
        class_310 minecraft = class_310.method_1551();
        minecraft.method_1507(new MercenaryHireConfirmScreen(offer));
    }

    public static void openBoobyTrapEditorScreen(BoobyTrapSnapshot snapshot) {
        class_310 minecraft = class_310.method_1551();
        TaczNpcFireUiSounds.playOpen();
        minecraft.method_1507(new BoobyTrapEditorScreen(snapshot, minecraft.field_1755));
    }

    /**
     * Without the editor open, only the message key reaches chat; the returned snapshot is
     * discarded.
     */
    public static void handleBoobyTrapSaveResult(boolean success, String messageKey, BoobyTrapSnapshot snapshot) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof BoobyTrapEditorScreen screen) {
            screen.receiveSaveResult(success, messageKey, snapshot);
        } else if (minecraft.field_1724 != null && messageKey != null && !messageKey.isBlank()) {
            minecraft.field_1724.method_7353(TaczNpcFireText.translatable(messageKey), false);
        }
    }

    /**
     * Paging and search replies refresh an open manager in place; the open sound plays only when a
     * new manager screen is created.
     */
    public static void openBoobyTrapManagerScreen(int page, int totalPages, String search, List<BoobyTrapListEntry> entries) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof BoobyTrapManagerScreen screen) {
            screen.receivePage(page, totalPages, search, entries);
        } else {
            TaczNpcFireUiSounds.playOpen();
            minecraft.method_1507(new BoobyTrapManagerScreen(page, totalPages, search, entries, minecraft.field_1755));
        }
    }

    /**
     * The nonce goes to the screen unchanged; handleBoobyTrapAuthResult later supplies the next
     * one for a retry.
     */
    public static void openBoobyTrapPasswordScreen(UUID trapId, UUID nonce, String displayName, int passwordMode) {
        class_310 minecraft = class_310.method_1551();
        minecraft.method_1507(new BoobyTrapPasswordScreen(trapId, nonce, displayName, passwordMode, minecraft.field_1755));
    }

    /**
     * When the password screen is gone, success, close and nextNonce are discarded and only the
     * message is shown.
     */
    public static void handleBoobyTrapAuthResult(boolean success, boolean close, UUID nextNonce, String messageKey) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof BoobyTrapPasswordScreen screen) {
            screen.receiveResult(success, close, nextNonce, messageKey);
        } else if (minecraft.field_1724 != null && messageKey != null && !messageKey.isBlank()) {
            minecraft.field_1724.method_7353(TaczNpcFireText.translatable(messageKey), false);
        }
    }

    /**
     * The profile screen takes priority over the editor when both types could apply.
     */
    public static void handleBoobyTrapProfiles(List<String> profiles, String displayRoot) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof BoobyTrapProfileScreen screen) {
            screen.receiveProfiles(profiles, displayRoot);
        } else if (minecraft.field_1755 instanceof BoobyTrapEditorScreen editorScreen) {
            editorScreen.receiveProfiles(profiles, displayRoot);
        }
    }

    /**
     * Same routing as the profile list: profile screen first, then editor, otherwise dropped.
     */
    public static void handleBoobyTrapProfileData(String profileName, boolean success, String displayPath, String recordJson) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof BoobyTrapProfileScreen screen) {
            screen.receiveProfile(profileName, success, displayPath, recordJson);
        } else if (minecraft.field_1755 instanceof BoobyTrapEditorScreen editorScreen) {
            editorScreen.receiveProfile(profileName, success, displayPath, recordJson);
        }
    }

    /**
     * Only the editor handles save results; other screens drop them.
     */
    public static void handleBoobyTrapProfileSaveResult(String profileName, boolean success, String displayPath, List<String> profiles) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof BoobyTrapEditorScreen editorScreen) {
            editorScreen.receiveProfileSaveResult(profileName, success, displayPath, profiles);
        }
    }

    /**
     * Passed straight to the marker renderer, which receives requestId and dimensionId with the
     * markers.
     */
    public static void handleBoobyTrapMarkers(long requestId, String dimensionId, List<BoobyTrapMarkerSnapshot> markers) {
        BoobyTrapMarkerRenderer.receive(requestId, dimensionId, markers);
    }

    public static void handleMercenaryHireResult(boolean success, String messageKey) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof MercenaryHireConfirmScreen screen) {
            screen.receiveResult(success, messageKey);
        } else if (minecraft.field_1724 != null && messageKey != null && !messageKey.isBlank()) {
            minecraft.field_1724.method_7353(TaczNpcFireText.translatable(messageKey), false);
        }
    }

    /**
     * These HUD handlers forward to MercenaryHudOverlay unchanged, whatever screen is open.
     */
    public static void handleMercenaryHud(List<MercenaryHudEntry> entries) {
        MercenaryHudOverlay.receiveEntries(entries);
    }

    public static void handleMercenaryReleaseResult(boolean success, String messageKey) {
        MercenaryHudOverlay.receiveReleaseResult(success, messageKey);
    }

    public static void handleMercenaryCommandResult(boolean success, String messageKey) {
        MercenaryHudOverlay.receiveCommandResult(success, messageKey);
    }

    public static void handleMercenaryBatchCommandResult(boolean success, int appliedCount, int skippedCount, String messageKey) {
        MercenaryHudOverlay.receiveBatchCommandResult(success, appliedCount, skippedCount, messageKey);
    }

    public static void handleMercenaryBatchReleaseResult(boolean success, int releasedCount, int skippedCount, String messageKey) {
        MercenaryHudOverlay.receiveBatchReleaseResult(success, releasedCount, skippedCount, messageKey);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(MERCENARY_STATUS_KEY);
    }

    /**
     * Clears the request cooldowns and alert icons so that managed-state requests can be sent
     * again at once and no icon survives from before the clone, then resets the animation state.
     */
    private static void onClientPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        MANAGED_STATE_REQUESTS.clear();
        ALERT_ICON_STATES.clear();
        TaczNpcClientAnimation.resetAfterLocalPlayerClone();
    }

    /**
     * ServerAiClientState.checkConnection runs before the null check, so it is polled on every
     * tick. The remaining tick work is skipped only if no client instance exists.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        ServerAiClientState.checkConnection();
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) {
            return;
        }
        boolean inWorld = minecraft.field_1724 != null && minecraft.field_1687 != null;
        MercenaryHudOverlay.tick(minecraft, inWorld && MERCENARY_STATUS_KEY.method_1434());
        BoobyTrapMarkerRenderer.tick(minecraft);
        PointBlankHitShakeClient.tick(minecraft);
    }

    /**
     * The three target-profile handlers reach only the NPC config screen; replies arriving after
     * it closes are dropped.
     */
    public static void handleTargetJsonProfiles(List<String> profiles, String displayRoot) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof TaczNpcFireConfigScreen screen) {
            screen.receiveTargetJsonProfiles(profiles, displayRoot);
        }
    }

    public static void handleTargetJsonProfileData(String profileName, boolean success, String displayPath, String json) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof TaczNpcFireConfigScreen screen) {
            screen.receiveTargetJsonProfileData(profileName, success, displayPath, json);
        }
    }

    public static void handleTargetJsonSaveResult(String profileName, boolean success, String displayPath, List<String> profiles) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof TaczNpcFireConfigScreen screen) {
            screen.receiveTargetJsonSaveResult(profileName, success, displayPath, profiles);
        }
    }

    /**
     * Authoritative managed-state update. Removing the cooldown entry means that if the state is
     * later lost, a new request can go out at once. An unmanaged entity also loses any alert icon.
     */
    public static void handleNpcManagedState(int entityId, boolean managed, float walkAnimationSpeed) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) return;
        class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity instanceof class_1309 livingEntity) {
            TaczNpcClientAnimation.setManaged(livingEntity, managed, walkAnimationSpeed);
            MANAGED_STATE_REQUESTS.remove(livingEntity);
            if (!managed) {
                ALERT_ICON_STATES.remove(livingEntity);
            }
        }
    }

    public static void handleNpcAlertIconState(int entityId, int alertState) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) return;
        class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (!(entity instanceof class_1309 livingEntity)) {
            return;
        }
        // Clamps to the known states 0 to 4: for example 7 becomes 4 and -1 becomes 0.
        int clean = Math.max(0, Math.min(4, alertState));
        // State 0 means the server cleared the alert. With hold 1500 ms and now = 10000, an active
        // state 3 is kept as state 3 until 11500 with serverActive false. A repeated clear inside
        // the hold leaves it alone, and once it has expired it is removed.
        if (clean == 0) {
            AlertIconState current = ALERT_ICON_STATES.get(livingEntity);
            // Negative configured holds are treated as 0, which disables the hold and removes the
            // icon at once.
            long holdMs = Math.max(0L, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_HOLD_MS.get());
            long now = System.currentTimeMillis();
            if (current != null && current.state != 0 && current.serverActive && holdMs > 0L) {
                // Keep showing the last icon for the configured hold time after the server clears it.
                ALERT_ICON_STATES.put(livingEntity, new AlertIconState(current.state, now + holdMs, false));
            } else if (current == null || current.serverActive || now > current.expiresAtMs) {
                ALERT_ICON_STATES.remove(livingEntity);
            }
        } else {
            // Each nonzero signal renews the five-second lease and marks the icon server-active,
            // so a later clear can start a hold from it.
            long now = System.currentTimeMillis();
            ALERT_ICON_STATES.put(livingEntity, new AlertIconState(
                    clean,
                    now + ALERT_ICON_ACTIVE_LEASE_MS,
                    /*serverActive=*/true
            ));
            // An alert signal implies the server manages this NPC, so the entity is marked managed
            // through the two-argument overload, without a walk speed.
            TaczNpcClientAnimation.setManaged(livingEntity, true);
        }
    }

    /**
     * Runs after each living entity is drawn. Cheap checks come first (custom NPC, stored nonzero
     * state, expiry), then the config toggles and distance, then the text; an empty configured
     * text hides the icon for that state.
     */
    private static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        class_1309 livingEntity = event.getEntity();
        if (livingEntity == null || !isCustomNpc(livingEntity)) {
            return;
        }
        AlertIconState icon = ALERT_ICON_STATES.get(livingEntity);
        if (icon == null || icon.state == 0) {
            return;
        }
        // Expiry is enforced here rather than on a timer, so a stale entry lingers in the map
        // until the entity is next rendered or the maps are cleared.
        if (System.currentTimeMillis() > icon.expiresAtMs) {
            ALERT_ICON_STATES.remove(livingEntity);
            return;
        }
        int state = icon.state;
        if (!shouldRenderAlertIcon(livingEntity, state)) {
            return;
        }
        String text = alertIconText(state);
        if (text.isEmpty()) {
            return;
        }
        renderAlertIcon(livingEntity, text, alertIconColor(state), event.getPoseStack(), event.getMultiBufferSource());
    }

    /**
     * Draws centred text above the entity's head. The offset is clamped to 0 to 3 and added to
     * method_17682, and the scale is 0.026 times the configured factor clamped to 0.25 to 4; a
     * factor of 2.0 gives 0.052. Returns early if the font or method_1561 is unavailable.
     */
    private static void renderAlertIcon(
            class_1309 entity,
            String text,
            int color,
            class_4587 poseStack,
            class_4597 buffer
    ) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1772 == null || minecraft.method_1561() == null) {
            return;
        }
        class_327 font = minecraft.field_1772;
        double yOffset = Math.max(0.0D, Math.min(3.0D, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_Y_OFFSET.get()));
        float scale = (float) (0.026D * Math.max(0.25D, Math.min(4.0D, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SCALE.get())));
        // Push here must be matched by the pop at the end; every statement between them only
        // transforms and draws, so the stack stays balanced.
        poseStack.method_22903();
        poseStack.method_22904(0.0D, entity.method_17682() + yOffset, 0.0D);
        // Applies the rotation from method_1561().method_24197() so the text faces the camera.
        poseStack.method_22907(minecraft.method_1561().method_24197());
        // Negative X and Y scales mirror those axes so text laid out in font coordinates reads the
        // right way round in the world.
        poseStack.method_22905(-scale, -scale, scale);
        Matrix4f matrix = poseStack.method_23760().method_23761();
        // Shifts left by half the text width so the label is centred over the entity.
        float x = -font.method_1727(text) / 2.0F;
        font.method_27521(
                text,
                x,
                0.0F,
                color,
                /*dropShadow=*/TaczNpcFireConfig.CLIENT_VISUAL_ALERT_TEXT_SHADOW.get(),
                matrix,
                buffer,
                class_327.class_6415.field_33993,
                /*backgroundColor=*/0,
                /*packedLightCoords=*/15728880
        );
        poseStack.method_22909();
    }

    /**
     * Returns false unless the master toggle and the toggle for this state are both on and a local
     * player exists. The distance check compares squared distances: a configured 32 gives 1024,
     * and values below 4 are raised to 4.
     */
    private static boolean shouldRenderAlertIcon(class_1309 entity, int state) {
        if (!TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ICONS.get()) {
            return false;
        }
        if (state == 1 && !TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SUSPICIOUS.get()) {
            return false;
        }
        if (state == 2 && !TaczNpcFireConfig.CLIENT_VISUAL_ALERT_LAST_SEEN.get()) {
            return false;
        }
        if (state == 3 && !TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ALERTED.get()) {
            return false;
        }
        if (state == 4 && !TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ENGAGED.get()) {
            return false;
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1724 == null) {
            return false;
        }
        double maxDistance = Math.max(4.0D, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_MAX_DISTANCE.get());
        return minecraft.field_1724.method_5858(entity) <= maxDistance * maxDistance;
    }

    /**
     * Unknown states and null config strings both become an empty string, which onRenderLivingPost
     * treats as "draw nothing".
     */
    private static String alertIconText(int state) {
        String text = switch (state) {
            case 1 -> TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SUSPICIOUS_TEXT.get();
            case 2 -> TaczNpcFireConfig.CLIENT_VISUAL_ALERT_LAST_SEEN_TEXT.get();
            case 3 -> TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ALERTED_TEXT.get();
            case 4 -> TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ENGAGED_TEXT.get();
            default -> "";
        };
        return text == null ? "" : text;
    }

    /**
     * Each state reads its own configured colour string and falls back to the ARGB constant shown
     * when it cannot be parsed; unknown states render opaque white.
     */
    private static int alertIconColor(int state) {
        return switch (state) {
            case 1 -> parseAlertColor(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SUSPICIOUS_COLOR.get(), 0xFFFFE35A);
            case 2 -> parseAlertColor(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_LAST_SEEN_COLOR.get(), 0xFF70747C);
            case 3 -> parseAlertColor(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ALERTED_COLOR.get(), 0xFFFFB347);
            case 4 -> parseAlertColor(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ENGAGED_COLOR.get(), 0xFFFF4040);
            default -> 0xFFFFFFFF;
        };
    }

    /**
     * Accepts hex with an optional "#" or "0x"/"0X" prefix. "#ff8800" has six digits, so full
     * alpha is ORed in to give 0xFFFF8800, while "80FF0000" keeps its own alpha of 0x80. Null or
     * unparsable input returns the fallback.
     */
    private static int parseAlertColor(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        String clean = value.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        } else if (clean.startsWith("0x") || clean.startsWith("0X")) {
            clean = clean.substring(2);
        }
        try {
            long parsed = Long.parseLong(clean, 16);
            // RGB without alpha is treated as fully opaque.
            if (clean.length() <= 6) {
                parsed |= 0xFF000000L;
            }
            return (int) parsed;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Called for entities whose managed state is still unknown. It skips non-NPCs and entities
     * that already have a state, and sends at most one request per cooldown window; the entry is
     * cleared when handleNpcManagedState answers.
     */
    public static void requestManagedStateIfUnknown(class_1309 entity) {
        if (entity == null || !isCustomNpc(entity)) {
            return;
        }
        if (TaczNpcClientAnimation.hasManagedState(entity)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long nextRequestMs = MANAGED_STATE_REQUESTS.get(entity);
        if (nextRequestMs != null && now < nextRequestMs) {
            return;
        }
        MANAGED_STATE_REQUESTS.put(entity, now + MANAGED_STATE_REQUEST_COOLDOWN_MS);
        TaczNpcFireNetwork.requestManagedState(entity.method_5628());
    }

    /**
     * Unlike the sibling handlers, the client instance is not null-checked here; the action
     * selects activation, a single shot, or a timed reload for one hand.
     */
    public static void handleDualHandSignal(int entityId,
                                            TaczNpcFireCombatPackets.DualHandAction action,
                                            boolean mainHand,
                                            long durationMs) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 == null) return;
        if (!(minecraft.field_1687.method_8469(entityId) instanceof class_1309 npc)) return;
        switch (action) {
            case STATE -> NpcDualWieldVisuals.setActive(npc, mainHand);
            case SHOT -> NpcDualWieldVisuals.shot(npc, mainHand);
            case RELOAD -> NpcDualWieldVisuals.reload(npc, mainHand, durationMs);
        }
    }

    /**
     * Reload signals are honoured only for entities already marked managed, so a reload effect
     * never starts on an NPC without a known managed state.
     */
    public static void handleNpcReloadSignal(int entityId, long durationMs) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) return;
        class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity instanceof class_1309 livingEntity && TaczNpcClientAnimation.isManaged(livingEntity)) {
            NpcMuzzleFlashClient.onNpcReloadSignal(livingEntity, durationMs);
        }
    }

    /**
     * Aim, melee, unarmed-ready, weapon-switch and main-hand handlers share one pattern: resolve
     * the id in the current level and forward to TaczNpcClientAnimation only if it is a living
     * entity.
     */
    public static void handleNpcAimSignal(int entityId,
                                          float bodyYawDegrees,
                                          float pitchDegrees,
                                          boolean stationaryFiring,
                                          int poseMode) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) {
            return;
        }
        class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity instanceof class_1309 livingEntity) {
            TaczNpcClientAnimation.signalAim(livingEntity, bodyYawDegrees, pitchDegrees, stationaryFiring, poseMode);
        }
    }

    public static void handleNpcMeleeSignal(int entityId, long durationMs, boolean betterCombat) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) {
            return;
        }
        class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity instanceof class_1309 livingEntity) {
            TaczNpcClientAnimation.signalMelee(livingEntity, durationMs, betterCombat);
        }
    }

    public static void handleNpcUnarmedMeleeReadySignal(int entityId, long durationMs) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) {
            return;
        }
        class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity instanceof class_1309 livingEntity) {
            TaczNpcClientAnimation.signalUnarmedMeleeReady(livingEntity, durationMs);
        }
    }

    public static void handleNpcWeaponSwitchSignal(int entityId,
                                                   int fromMode,
                                                   int toMode,
                                                   long durationMs,
                                                   long swapDelayMs,
                                                   class_1799 visualStack) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) {
            return;
        }
        class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity instanceof class_1309 livingEntity) {
            TaczNpcClientAnimation.signalWeaponSwitch(livingEntity, fromMode, toMode, durationMs, swapDelayMs, visualStack);
        }
    }

    public static void handleNpcMainHandVisualState(int entityId, class_1799 weapon) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) {
            return;
        }
        class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity instanceof class_1309 livingEntity) {
            TaczNpcClientAnimation.signalMainHandVisualState(livingEntity, weapon);
        }
    }

    /**
     * Non-positional overload: mode 0 with zeroed coordinates and range, which the full overload
     * treats as a relative sound.
     */
    public static void handleEventSound(String soundId, float volume, float pitch) {
        handleEventSound(soundId, volume, pitch, 0,
                0.0D, 0.0D, 0.0D, 0.0F);
    }

    /**
     * Plays a server-requested sound if the id is non-blank, a level and player exist, and the
     * sound manager can resolve the id. Volume is clamped to 0 to 16 and pitch to 0.05 to 4. Any
     * linkage or runtime failure is swallowed, so a bad request only loses the sound.
     */
    public static void handleEventSound(String soundId, float volume, float pitch,
                                        int soundMode, double x, double y,
                                        double z, float range) {
        if (soundId == null || soundId.isBlank()) return;
        try {
            class_310 minecraft = class_310.method_1551();
            if (minecraft == null || minecraft.field_1687 == null || minecraft.field_1724 == null) {
                return;
            }
            class_2960 sound = class_2960.method_60654(soundId.trim());
            class_1144 manager = minecraft.method_1483();
            if (manager == null
                    || soundManagerResourceLookup(manager, sound) == null) {
                return;
            }
            class_5819 random = minecraft.field_1724.method_59922();
            class_1109 instance;
            // Only mode 1 is positional; every other mode plays relative at 0,0,0 with no distance
            // attenuation.
            boolean positional = soundMode == 1;
            float effectiveVolume = Math.max(0.0F, Math.min(16.0F, volume));
            if (positional) {
                // Positional sounds fade linearly with distance to the player and are muted beyond the range.
                effectiveVolume = EventSoundAttenuation.linearVolume(
                        effectiveVolume, range, minecraft.field_1724.method_5649(x, y, z));
                // A zero result means the listener is out of range, so no instance is created.
                if (effectiveVolume <= 0.0F) return;
            }
            instance = new class_1109(sound, class_3419.field_15250,
                    effectiveVolume, Math.max(0.05F, Math.min(4.0F, pitch)),
                    random, false, 0, class_1113.class_1114.field_5478,
                    positional ? x : 0.0D, positional ? y : 0.0D, positional ? z : 0.0D,
                    /*relative=*/!positional);
            playSoundManagerInstance(manager, instance);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Resolves the sound id through the manager by reflection, trying two method names; any
     * failure yields null, which handleEventSound treats as an unknown sound and skips.
     */
    private static Object soundManagerResourceLookup(class_1144 manager,
                                                     class_2960 sound) {
        try {
            Method method = findMethodInHierarchy(manager.getClass(),
                    "m_120384_", "getSoundEvent", class_2960.class);
            method.setAccessible(true);
            return method.invoke(manager, sound);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Plays the instance through the same reflective lookup; failures are silently ignored.
     */
    private static void playSoundManagerInstance(class_1144 manager, class_1113 instance) {
        try {
            Method method = findMethodInHierarchy(manager.getClass(),
                    "m_120367_", "play", class_1113.class);
            method.setAccessible(true);
            method.invoke(manager, instance);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /** Walks up the class hierarchy, trying the runtime name first and then the mapped name on each class. */
    private static Method findMethodInHierarchy(Class<?> type,
                                                String runtimeName,
                                                String mappedName,
                                                Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (String candidate : new String[]{runtimeName, mappedName}) {
                try {
                    return WarfareReflection.getDeclaredMethod(
                            current, candidate, parameterTypes);
                } catch (NoSuchMethodException ignored) {
                }
            }
        }
        // Reached only when neither name exists on any class up the chain; the message joins both
        // names for diagnosis.
        throw new NoSuchMethodException(runtimeName + "/" + mappedName);
    }

    /**
     * Single gate used by rendering and by state requests, so changing it affects both icons and
     * managed-state traffic.
     */
    private static boolean isCustomNpc(class_1309 entity) {
        return DwNpcActorApi.isNpc(entity);
    }

    /**
     * state is a clamped alert level 1 to 4, expiresAtMs an absolute wall-clock deadline, and
     * serverActive is true while the server reports the alert and false during the client-side
     * hold after a clear.
     */
    private record AlertIconState(int state, long expiresAtMs, boolean serverActive) {
    }
}
