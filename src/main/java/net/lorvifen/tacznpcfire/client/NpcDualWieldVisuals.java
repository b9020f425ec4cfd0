/*
 * Tracks client-side dual-wield animation per NPC and bends both arms of a model to match. ACTIVE
 * is a WeakHashMap keyed by class_1309, so it keeps no entity alive. Each State holds wall-clock
 * deadlines per hand, with index 0 for the main hand and 1 for the offhand. shot and reload write
 * these deadlines, and applyPose, called while posing a model, sets a mirrored base pose for both
 * arms and then adds a reload dip or a fading recoil kick. shot and reload create an entry for an
 * untracked NPC, so isActive turns true after them.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.minecraft.class_1309;
import net.minecraft.class_630;

public final class NpcDualWieldVisuals {
    private static final Map<class_1309, State> ACTIVE = new WeakHashMap<>();
    private static final long RECOIL_MS = 120L;

    private NpcDualWieldVisuals() {}

    public static void setActive(class_1309 npc, boolean active) {
        if (active) ACTIVE.computeIfAbsent(npc, ignored -> new State());
        else ACTIVE.remove(npc);
    }
    public static boolean isActive(class_1309 npc) { return ACTIVE.containsKey(npc); }

    /**
     * All three conditions must hold: the offhand stack is owned by the policy store or the NPC or
     * its render-proxy source is active; an editor preview is running or the main hand passes
     * isTaczGun; and the offhand passes isTaczGun.
     */
    public static boolean usesPairedHandModels(class_1309 npc) {
        return npc != null
                && (TaczNpcFirePolicyStore.ownsOffhandStack(npc.method_6079())
                || isActive(npc) || isActive(CustomNpcRenderProxyResolver.sourceOrSelf(npc)))
                && (DwEditorPreviewContext.active(npc) || ManagedWeaponClassifier.isTaczGun(npc.method_6047()))
                && ManagedWeaponClassifier.isTaczGun(npc.method_6079());
    }

    static void shot(class_1309 npc, boolean offhand) {
        ACTIVE.computeIfAbsent(npc, ignored -> new State()).shotUntil[offhand ? 1 : 0]
                = System.currentTimeMillis() + RECOIL_MS;
        // Only main-hand shots are passed on to the muzzle-flash client.
        if (!offhand) NpcMuzzleFlashClient.onNpcShotSignal(npc);
    }

    static boolean reloading(class_1309 npc, boolean offhand) {
        State state = ACTIVE.get(npc);
        return state != null && state.reloadUntil[offhand ? 1 : 0] > System.currentTimeMillis();
    }

    static void reload(class_1309 npc, boolean offhand, long duration) {
        ACTIVE.computeIfAbsent(npc, ignored -> new State()).reloadUntil[offhand ? 1 : 0]
                = duration > 0L ? System.currentTimeMillis() + duration : 0L;
    }

    static void applyPose(class_1309 npc, class_630 mainArm, class_630 offArm) {
        // The extra main-hand check is needed because usesPairedHandModels also passes during an
        // editor preview with no gun in the main hand.
        if (!usesPairedHandModels(npc) || !ManagedWeaponClassifier.isTaczGun(npc.method_6047())) return;
        // The main arm's field_3654 is read before any change, so the offhand copies it through
        // Axis X. The two arms get opposite Y values of 0.11, and the offhand's Z is zeroed.
        float pitch = mainArm.field_3654;
        net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.apply(mainArm, -0.11F, false, net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.Axis.Y);
        net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.apply(offArm, 0.11F, false, net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.Axis.Y);
        net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.apply(offArm, 0.0F, false, net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.Axis.Z);
        net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.apply(offArm, pitch, false, net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.Axis.X);
        State state = ACTIVE.get(npc);
        // An NPC that qualifies only through offhand ownership has no State, so it keeps the base
        // pose and gets no reload or recoil offsets.
        if (state == null) return;
        long now = System.currentTimeMillis();
        applyHand(mainArm, state, 0, now);
        applyHand(offArm, state, 1, now);
    }

    private static void applyHand(class_630 arm, State state, int hand, long now) {
        // Reload takes precedence over recoil and adds a fixed 0.65 on X for the whole reload.
        if (now < state.reloadUntil[hand]) {
            net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.apply(arm, 0.65F, true, net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.Axis.X);
        } else if (now < state.shotUntil[hand]) {
            // The recoil fraction falls from 1 to 0 over RECOIL_MS: with 60 ms left it is 0.5, so
            // −0.085 is added on X.
            float recoil = (state.shotUntil[hand] - now) / (float) RECOIL_MS;
            net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.apply(arm, -0.17F * recoil, true, net.lorvifen.tacznpcfire.client.ModelPartRotationAccess.Axis.X);
        }
    }

    private static final class State {
        final long[] shotUntil = new long[2];
        final long[] reloadUntil = new long[2];
    }
}
