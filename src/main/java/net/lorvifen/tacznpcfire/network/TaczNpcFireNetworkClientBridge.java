/*
 * Forwards decoded network messages by reflection to static methods of the client class
 * TaczNpcFireClient, and this file holds no compile-time reference to that class. Each
 * package-private method passes a fixed method name, a parameter-type array and its arguments to
 * invoke. invoke first checks that the environment dist is the client. It then resolves the client
 * class and each Method once, caches them, and calls the method with a null receiver. Failures are
 * logged through TaczNpcFireMod.warn and never reach the caller. aim is the only method that
 * changes a value before forwarding it.
 */
package net.lorvifen.tacznpcfire.network;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.tacznpcfire.BoobyTrapListEntry;
import net.lorvifen.tacznpcfire.BoobyTrapMarkerSnapshot;
import net.lorvifen.tacznpcfire.BoobyTrapSnapshot;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.MercenaryHireOfferSnapshot;
import net.lorvifen.tacznpcfire.MercenaryHudEntry;
import net.lorvifen.tacznpcfire.MercenaryTestConfigSnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1799;

/**
 * 通过反射把网络包回调转发到客户端类 {@code TaczNpcFireClient} 的同名静态方法；非物理客户端时不做任何事。
 */
final class TaczNpcFireNetworkClientBridge {
    /**
     * Keyed only by method name. Each name used in this class appears with a single parameter
     * list, so one entry per name is enough. A failed lookup stores nothing, so the next call
     * tries the lookup again.
     */
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Set by the first invoke that misses the cache, then reused for every later method lookup.
     */
    private static Class<?> clientClass;

    private TaczNpcFireNetworkClientBridge() {
    }

    /**
     * The type array is passed with the name to the method lookup, so it must match the client
     * method's declared parameters. Method.invoke unboxes the boxed int argument for the int.class
     * slot.
     */
    static void openConfig(int entityId, TaczNpcFirePolicySnapshot snapshot) {
        invoke("openConfigScreen", new Class<?>[]{int.class, TaczNpcFirePolicySnapshot.class}, entityId, snapshot);
    }

    static void serverAiPolicy(int enabledMask, boolean canManage) {
        invoke("receiveServerAiPolicy", new Class<?>[]{int.class, boolean.class}, enabledMask, canManage);
    }

    /**
     * The list is passed as declared type List, so the client method must take a plain List
     * parameter in this position.
     */
    static void openEntityCloneLibrary(List<EntityCloneSummary> summaries, String displayRoot) {
        invoke("openEntityCloneLibraryScreen", new Class<?>[]{List.class, String.class}, summaries, displayRoot);
    }

    static void entityCloneOperation(int action, boolean success, String messageKey, String detail) {
        invoke("handleEntityCloneOperation", new Class<?>[]{int.class, boolean.class, String.class, String.class}, action, success, messageKey, detail);
    }

    static void openPoseEditor(int entityId, String selectedProfile, String currentGunId, String displayRoot,
                               List<String> profiles, String json) {
        // The six arguments follow the same order as the type array. If the count or types do not
        // match, Method.invoke throws, and the error is only logged.
        invoke("openPoseEditorScreen", new Class<?>[]{int.class, String.class, String.class, String.class, List.class, String.class}, entityId, selectedProfile, currentGunId, displayRoot, profiles, json);
    }

    static void poseData(String profileName, boolean success, String displayPath, String json) {
        invoke("handlePoseData", new Class<?>[]{String.class, boolean.class, String.class, String.class}, profileName, success, displayPath, json);
    }

    static void poseSaveResult(String profileName, boolean success, boolean applied, String displayPath, List<String> profiles, String json) {
        invoke("handlePoseSaveResult", new Class<?>[]{String.class, boolean.class, boolean.class, String.class, List.class, String.class}, profileName, success, applied, displayPath, profiles, json);
    }

    static void poseLibrary(List<String> profiles, String displayRoot) {
        invoke("handlePoseLibrary", new Class<?>[]{List.class, String.class}, profiles, displayRoot);
    }

    /**
     * holdMs is a long, so the array uses long.class, and Method.invoke unboxes the boxed Long
     * argument.
     */
    static void customPoseSignal(int entityId, String profileName, String json, long holdMs) {
        invoke("handleCustomPoseSignal", new Class<?>[]{int.class, String.class, String.class, long.class}, entityId, profileName, json, holdMs);
    }

    static void openMercenaryTestEditor(int entityId, MercenaryTestConfigSnapshot snapshot) {
        invoke("openMercenaryTestConfigScreen", new Class<?>[]{int.class, MercenaryTestConfigSnapshot.class}, entityId, snapshot);
    }

    static void openMercenaryHireConfirm(MercenaryHireOfferSnapshot snapshot) {
        invoke("openMercenaryHireConfirmScreen", new Class<?>[]{MercenaryHireOfferSnapshot.class}, snapshot);
    }

    static void openBoobyTrapEditor(BoobyTrapSnapshot snapshot) {
        invoke("openBoobyTrapEditorScreen", new Class<?>[]{BoobyTrapSnapshot.class}, snapshot);
    }

    static void boobyTrapSaveResult(boolean success, String message, BoobyTrapSnapshot snapshot) {
        invoke("handleBoobyTrapSaveResult", new Class<?>[]{boolean.class, String.class, BoobyTrapSnapshot.class}, success, message, snapshot);
    }

    /**
     * page and totalPages are forwarded as given; no range check happens on this side.
     */
    static void openBoobyTrapManager(int page, int totalPages, String search, List<BoobyTrapListEntry> entries) {
        invoke("openBoobyTrapManagerScreen", new Class<?>[]{int.class, int.class, String.class, List.class}, page, totalPages, search, entries);
    }

    /**
     * Both UUIDs are passed as is, so a null value reaches the client method as null.
     */
    static void openBoobyTrapPassword(UUID trapId, UUID nonce, String displayName, int passwordMode) {
        invoke("openBoobyTrapPasswordScreen", new Class<?>[]{UUID.class, UUID.class, String.class, int.class}, trapId, nonce, displayName, passwordMode);
    }

    static void boobyTrapAuthResult(boolean success, boolean closeScreen, UUID nextNonce, String message) {
        invoke("handleBoobyTrapAuthResult", new Class<?>[]{boolean.class, boolean.class, UUID.class, String.class}, success, closeScreen, nextNonce, message);
    }

    static void boobyTrapProfiles(List<String> profiles, String displayRoot) {
        invoke("handleBoobyTrapProfiles", new Class<?>[]{List.class, String.class}, profiles, displayRoot);
    }

    static void boobyTrapProfileData(String profileName, boolean success, String displayPath,
                                     String json) {
        invoke("handleBoobyTrapProfileData",
            new Class<?>[]{String.class, boolean.class, String.class, String.class},
            profileName, success, displayPath, json);
    }

    static void boobyTrapProfileSaveResult(String profileName, boolean success, String displayPath,
                                           List<String> profiles) {
        invoke("handleBoobyTrapProfileSaveResult",
            new Class<?>[]{String.class, boolean.class, String.class, List.class},
            profileName, success, displayPath, profiles);
    }

    /**
     * requestId is forwarded unchanged, so the client can match this reply to the request with the
     * same id.
     */
    static void boobyTrapMarkers(long requestId, String dimensionId, List<BoobyTrapMarkerSnapshot> markers) {
        invoke("handleBoobyTrapMarkers", new Class<?>[]{long.class, String.class, List.class}, requestId, dimensionId, markers);
    }

    static void mercenaryHireResult(boolean success, String message) {
        invoke("handleMercenaryHireResult", new Class<?>[]{boolean.class, String.class}, success, message);
    }

    static void mercenaryHud(List<MercenaryHudEntry> entries) {
        invoke("handleMercenaryHud", new Class<?>[]{List.class}, entries);
    }

    static void mercenaryReleaseResult(boolean success, String message) {
        invoke("handleMercenaryReleaseResult", new Class<?>[]{boolean.class, String.class}, success, message);
    }

    static void mercenaryCommandResult(boolean success, String message) {
        invoke("handleMercenaryCommandResult", new Class<?>[]{boolean.class, String.class}, success, message);
    }

    /**
     * The two counts are passed in the same order as their int.class entries. Swapping them here
     * would silently swap them on the client.
     */
    static void mercenaryBatchCommandResult(boolean success, int commandedCount, int skippedCount, String message) {
        invoke(
            "handleMercenaryBatchCommandResult",
            new Class<?>[]{boolean.class, int.class, int.class, String.class},
            success,
            commandedCount,
            skippedCount,
            message
        );
    }

    static void mercenaryBatchReleaseResult(boolean success, int releasedCount, int skippedCount, String message) {
        invoke(
            "handleMercenaryBatchReleaseResult",
            new Class<?>[]{boolean.class, int.class, int.class, String.class},
            success,
            releasedCount,
            skippedCount,
            message
        );
    }

    /**
     * The action parameter is the nested type of TaczNpcFireCombatPackets, so the client method
     * must declare that exact type.
     */
    static void dualHand(
        int entityId,
        TaczNpcFireCombatPackets.DualHandAction action,
        boolean flag,
        long durationMs
    ) {
        invoke("handleDualHandSignal",
            new Class<?>[]{int.class, TaczNpcFireCombatPackets.DualHandAction.class, boolean.class, long.class},
            entityId, action, flag, durationMs);
    }

    static void reload(int entityId, long durationMs) {
        invoke("handleNpcReloadSignal", new Class<?>[]{int.class, long.class}, entityId, durationMs);
    }

    static void managedState(int entityId, boolean managed, float walkAnimationSpeed) {
        invoke("handleNpcManagedState", new Class<?>[]{int.class, boolean.class, float.class}, entityId, managed, walkAnimationSpeed);
    }

    /**
     * Called from the alert-icon packet handler. States sent through sendAlertIcon are already
     * clamped to 0..4 and pass through here unchanged.
     */
    static void alertIcon(int entityId, int alertState) {
        invoke("handleNpcAlertIconState", new Class<?>[]{int.class, int.class}, entityId, alertState);
    }

    /**
     * Only poseMode is normalized. Yaw, pitch and the firing flag reach the client exactly as
     * decoded.
     */
    static void aim(int entityId, float yaw, float pitch, boolean stationaryFiring, int poseMode) {
        invoke("handleNpcAimSignal",
            new Class<?>[]{int.class, float.class, float.class, boolean.class, int.class},
            entityId, yaw, pitch, stationaryFiring, normalizeAimPoseMode(poseMode));
    }

    static void melee(int entityId, long durationMs, boolean betterCombatCompatibility) {
        invoke("handleNpcMeleeSignal", new Class<?>[]{int.class, long.class, boolean.class}, entityId, durationMs, betterCombatCompatibility);
    }

    static void unarmedMeleeReady(int entityId, long durationMs) {
        invoke("handleNpcUnarmedMeleeReadySignal", new Class<?>[]{int.class, long.class}, entityId, durationMs);
    }

    /**
     * Both delays are long values that match the two long.class slots. visualStack is passed by
     * reference as its declared type class_1799.
     */
    static void weaponSwitch(
        int entityId,
        int fromMode,
        int toMode,
        long durationMs,
        long swapDelayMs,
        class_1799 visualStack
    ) {
        invoke("handleNpcWeaponSwitchSignal",
            new Class<?>[]{int.class, int.class, int.class, long.class, long.class, class_1799.class},
            entityId, fromMode, toMode, durationMs, swapDelayMs, visualStack);
    }

    static void mainHandVisualState(int entityId, class_1799 stack) {
        invoke("handleNpcMainHandVisualState", new Class<?>[]{int.class, class_1799.class}, entityId, stack);
    }

    /**
     * Called from the event-sound packet handler after decode, so volume, pitch, mode and range
     * are already within the limits of the record constructor.
     */
    static void eventSound(String soundId, float volume, float pitch, int mode, double x, double y, double z,
                           float range) {
        invoke("handleEventSound",
            new Class<?>[]{String.class, float.class, float.class, int.class, double.class, double.class, double.class, float.class},
            soundId, volume, pitch, mode, x, y, z, range);
    }

    static void targetJsonProfiles(List<String> profiles, String displayRoot) {
        invoke("handleTargetJsonProfiles", new Class<?>[]{List.class, String.class}, profiles, displayRoot);
    }

    static void targetJsonProfileData(String profileName, boolean success, String displayPath, String json) {
        invoke("handleTargetJsonProfileData", new Class<?>[]{String.class, boolean.class, String.class, String.class}, profileName, success, displayPath, json);
    }

    static void targetJsonSaveResult(String profileName, boolean success, String displayPath, List<String> profiles) {
        invoke("handleTargetJsonSaveResult", new Class<?>[]{String.class, boolean.class, String.class, List.class}, profileName, success, displayPath, profiles);
    }

    /**
     * The order is: environment check, cache lookup, then class and method lookup on a miss, and
     * finally the call. Because the receiver is null, every target must be a static method.
     */
    private static void invoke(String methodName, Class<?>[] parameterTypes, Object... arguments) {
        // Outside the physical client the call does nothing, so the client class is never looked
        // up there.
        if (!isPhysicalClient()) {
            return;
        }
        try {
            Method method = METHOD_CACHE.get(methodName);
            if (method == null) {
                Class<?> owner = clientClass;
                // The class is resolved only once, but a method lookup that throws leaves the
                // cache without that name. The next call for the same name repeats the lookup.
                if (owner == null) {
                    owner = WarfareReflection.forName("net.lorvifen.tacznpcfire.client.TaczNpcFireClient");
                    clientClass = owner;
                }
                method = WarfareReflection.getMethod(owner, methodName, parameterTypes);
                METHOD_CACHE.put(methodName, method);
            }
            method.invoke(null, arguments);
        } catch (Throwable throwable) {
            // Unwraps InvocationTargetException so the log names the exception thrown inside the
            // client method instead of the reflective wrapper. Other failures, such as a missing
            // class or method or an argument mismatch, are logged as they are.
            Throwable cause = throwable instanceof InvocationTargetException invocation
                && invocation.getCause() != null
                ? invocation.getCause()
                : throwable;
            TaczNpcFireMod.warn("client network callback " + methodName + " failed: "
                + cause.getClass().getName() + ": " + cause.getMessage());
        }
    }

    /**
     * 只保留 1 到 6 的姿态值，其余降级为 0，事件本身照常转发。
     */
    private static int normalizeAimPoseMode(int poseMode) {
        // For example, 5 is forwarded as 5, while 7 or -1 is forwarded as 0.
        return poseMode == 1
            || poseMode == 2
            || poseMode == 3
            || poseMode == 4
            || poseMode == 6
            || poseMode == 5
            ? poseMode
            : 0;
    }

    /**
     * Looks up the static dist field of WarfareEnvironment by reflection on every call and
     * compares its string form to CLIENT. A null value or any failed lookup counts as not the
     * client, so invoke does nothing in that case.
     */
    private static boolean isPhysicalClient() {
        try {
            Class<?> environment = WarfareReflection.forName("net.lorvifen.warfare.fabric.platform.WarfareEnvironment");
            Object dist = WarfareReflection.getField(environment, "dist").get(null);
            return dist != null && "CLIENT".equals(dist.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
