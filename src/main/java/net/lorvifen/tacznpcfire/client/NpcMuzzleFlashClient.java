/*
 * Decides on the client when a gun's muzzle flash may render for NPCs, and forwards shot and
 * reload signals to the animation bridges. A shot signal records a per-entity deadline in
 * FLASH_UNTIL and widens a global window. When a managed NPC's gun is drawn in one of two item
 * contexts, beginItemRender pushes a scope onto RENDER_ENTITIES, and
 * shouldCancelUnscopedFlashRender suppresses flashes drawn while no scope is open. Each begin call
 * must be matched by its end call; tick unwinds any still open and, outside a world, clears all
 * deadlines. All state is static and unsynchronized.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.compat.tacz.client.TaczClientCompatBootstrap;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_811;

public final class NpcMuzzleFlashClient {
    /**
     * FLASH_MS limits how long after a shot a scoped flash may open; GLOBAL_FLASH_BLOCK_MS is the
     * window in which unscoped flashes are cancelled; LOCAL_FLASH_ALLOW_MS is the window after the
     * local player's own shot in which nothing is cancelled.
     */
    private static final long FLASH_MS = 180L;
    private static final long GLOBAL_FLASH_BLOCK_MS = 80L;
    private static final long LOCAL_FLASH_ALLOW_MS = 100L;

    private static final Map<class_1309, Long> FLASH_UNTIL = new WeakHashMap<>();
    private static final Deque<class_1309> RENDER_ENTITIES = new ArrayDeque<>();
    /**
     * A stack parallel to beginItemRender calls that holds the entity whose scope each call
     * opened, or null if it opened none, so endItemRender closes exactly what its own begin
     * opened.
     */
    private static class_1309[] itemScopes = new class_1309[8];
    private static int itemDepth;
    /**
     * Kept in step with the top of RENDER_ENTITIES, with scopedFlashDepth its size; a depth above
     * 0 means a scope is open.
     */
    private static class_1309 scopedFlashEntity;
    private static int scopedFlashDepth;
    private static long remoteFlashRenderUntilMs;
    private static long localFlashRenderUntilMs;

    private NpcMuzzleFlashClient() {}

    public static void onNativeTaczShotEvent(class_1309 shooter, class_1799 eventStack) {
        if (shooter == null) return;
        // The local player's own shot only opens the local window and records no flash.
        if (shooter == class_310.method_1551().field_1724) {
            localFlashRenderUntilMs = Math.max(localFlashRenderUntilMs, System.currentTimeMillis() + LOCAL_FLASH_ALLOW_MS);
            return;
        }
        if (TaczNpcClientAnimation.isManaged(shooter)) return;
        if (!ManagedWeaponClassifier.isTaczGun(eventStack)
                && !ManagedWeaponClassifier.isTaczGun(shooter.method_6047())) return;
        onNpcShotSignal(shooter);
    }

    public static void onNpcShotSignal(class_1309 shooter) {
        if (shooter == null || shooter == class_310.method_1551().field_1724) return;
        if (!TaczNpcClientAnimation.isManaged(shooter)) return;
        long now = System.currentTimeMillis();
        // A flash is recorded only with a gun in the main hand, but the animator bridge is
        // signalled either way.
        if (ManagedWeaponClassifier.isTaczGun(shooter.method_6047())) {
            FLASH_UNTIL.put(shooter, now + FLASH_MS);
            TaczClientCompatBootstrap.signalShot(shooter, shooter.method_6047());
            remoteFlashRenderUntilMs = Math.max(remoteFlashRenderUntilMs, now + GLOBAL_FLASH_BLOCK_MS);
        }
        // The bridge is optional; any Throwable from it, including a missing class, is swallowed
        // so the shot path carries on.
        if (ModList.get().isLoaded("playeranimator")) {
            try {
                NpcPlayerAnimatorBridge.signalShot(shooter);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void onNpcReloadSignal(class_1309 shooter) {
        onNpcReloadSignal(shooter, 650L);
    }

    public static void onNpcReloadSignal(class_1309 shooter, long durationMs) {
        if (shooter == null || shooter == class_310.method_1551().field_1724) return;
        // A non-positive duration cancels the reload, and this happens before the isManaged check,
        // so it reaches unmanaged shooters too.
        if (durationMs <= 0L) {
            if (ModList.get().isLoaded("playeranimator")) {
                try {
                    NpcPlayerAnimatorBridge.cancelReload(shooter);
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        if (!TaczNpcClientAnimation.isManaged(shooter)) return;
        if (ModList.get().isLoaded("playeranimator")) {
            try {
                NpcPlayerAnimatorBridge.signalReload(shooter, durationMs);
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean beginScopedFlashRender(class_1309 entity, class_1799 stack) {
        // A scope opens only while an unexpired FLASH_UNTIL entry exists for the entity and the
        // stack passes isTaczGun.
        if (!hasActiveFlashSignal(entity, stack) || !TaczNpcClientAnimation.isManaged(entity)) return false;
        pushRenderScope(entity);
        return true;
    }

    private static void pushRenderScope(class_1309 entity) {
        RENDER_ENTITIES.push(entity);
        scopedFlashEntity = entity;
        scopedFlashDepth = RENDER_ENTITIES.size();
        // Each opened scope also extends the global window, so unscoped flashes within the next 80
        // ms are cancelled.
        remoteFlashRenderUntilMs = Math.max(remoteFlashRenderUntilMs, System.currentTimeMillis() + GLOBAL_FLASH_BLOCK_MS);
        TaczClientCompatBootstrap.beginNativeFlash(entity);
    }

    public static void beginItemRender(class_1309 rendered, class_1799 stack, class_811 context) {
        class_1309 source = CustomNpcRenderProxyResolver.sourceOrSelf(rendered);
        class_1309 entered = null;
        // Only the two class_811 contexts are checked, and the render proxy is resolved to its
        // source entity first.
        if ((context == class_811.field_4320 || context == class_811.field_4323)
                && source != null && TaczNpcClientAnimation.isManaged(source)
                && ManagedWeaponClassifier.isTaczGun(stack)) {
            // In entity-effects mode the scope opens for any managed gun, without consulting
            // FLASH_UNTIL.
            if (TaczClientCompatBootstrap.usesEntityEffects()) {
                pushRenderScope(source);
                entered = source;
            } else if (beginScopedFlashRender(source, stack)) {
                entered = source;
            }
        }
        // Every call pushes one entry, null included, so begin and end stay balanced; the array
        // doubles from 8, and a ninth nested call grows it to 16.
        if (itemDepth == itemScopes.length) itemScopes = Arrays.copyOf(itemScopes, itemDepth * 2);
        itemScopes[itemDepth++] = entered;
    }

    public static void endItemRender() {
        if (itemDepth == 0) return;
        class_1309 source = itemScopes[--itemDepth];
        itemScopes[itemDepth] = null;
        if (source != null) endScopedFlashRender(source);
    }

    public static void endScopedFlashRender(class_1309 entity) {
        // Only the top entity can be closed; a mismatched call is ignored and leaves the stack
        // intact.
        if (RENDER_ENTITIES.isEmpty() || RENDER_ENTITIES.peek() != entity) return;
        RENDER_ENTITIES.pop();
        TaczClientCompatBootstrap.endNativeFlash();
        scopedFlashDepth = RENDER_ENTITIES.size();
        scopedFlashEntity = RENDER_ENTITIES.peek();
    }

    /**
     * Closes any scopes left open, so one missed end call cannot leave a scope open into the next
     * tick.
     */
    public static void tick(boolean inWorld) {
        while (itemDepth > 0) endItemRender();
        while (!RENDER_ENTITIES.isEmpty()) endScopedFlashRender(RENDER_ENTITIES.peek());
        if (!inWorld) {
            FLASH_UNTIL.clear();
            remoteFlashRenderUntilMs = 0L;
            localFlashRenderUntilMs = 0L;
        }
    }

    /**
     * Outside entity-effects mode, with an NPC shot at t = 1000 the remote window runs to 1080, so
     * an unscoped flash at 1050 is cancelled and one at 1090 is not. If the player also fired at
     * 1020, the local window runs to 1120 and nothing is cancelled before then.
     */
    public static boolean shouldCancelUnscopedFlashRender() {
        if (TaczClientCompatBootstrap.usesEntityEffects()) {
            class_1309 current = TaczClientCompatBootstrap.currentEntity();
            return scopedFlashDepth <= 0 && current != null && TaczNpcClientAnimation.isManaged(current);
        }
        long now = System.currentTimeMillis();
        if (now <= localFlashRenderUntilMs) return false;
        return scopedFlashDepth <= 0 && now <= remoteFlashRenderUntilMs;
    }

    private static boolean hasActiveFlashSignal(class_1309 entity, class_1799 stack) {
        if (entity == null || !ManagedWeaponClassifier.isTaczGun(stack)) return false;
        Long until = FLASH_UNTIL.get(entity);
        if (until == null) return false;
        // Expired entries are removed only when looked up here.
        if (System.currentTimeMillis() > until) {
            FLASH_UNTIL.remove(entity);
            return false;
        }
        return true;
    }
}
