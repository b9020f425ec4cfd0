/*
 * Records, for each render thread, which gun stack is being drawn for a managed NPC, so code
 * running inside the item-in-hand layer can read it through scopedStack. Calls to begin and end
 * must come in pairs around that layer. begin pushes an entry on every call, holding an empty
 * stack when the entity is not a managed NPC holding a GunGeoItem, so nested scopes stay balanced.
 * Two counters log a warning when the pose path keeps running but the render scope has never
 * matched.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.client;

import com.atsuishio.superbwarfare.item.gun.GunGeoItem;

import java.util.ArrayDeque;
import java.util.Deque;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.client.CustomNpcRenderProxyResolver;
import net.lorvifen.tacznpcfire.client.TaczNpcClientAnimation;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class SuperbNpcGunRenderContext {

    /**
     * Per-thread deque, so nested or concurrent render passes each see only their own innermost
     * entry.
     */
    private static final ThreadLocal<Deque<Entry>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Shared counters and flags used only for the one-time log messages below.
     */
    private static int activationCount;
    private static int expectedPoseCount;
    private static boolean activationLogged;
    private static boolean missedInjectionWarned;

    private SuperbNpcGunRenderContext() {
    }

    public static void begin(class_1309 renderedEntity, class_1799 renderedStack) {
        class_1309 source = CustomNpcRenderProxyResolver.sourceOrSelf(renderedEntity);
        class_1799 visualStack = TaczNpcClientAnimation.visualRenderedMainHandStack(source, renderedStack);
        boolean active = source != null
                && TaczNpcClientAnimation.isManaged(source)
                && visualStack != null
                && !visualStack.method_7960()
                && visualStack.method_7909() instanceof GunGeoItem;
        // Stores a one-item copy so later changes to the rendered stack do not alter what
        // scopedStack returns.
        STACK.get().push(new Entry(active ? visualStack.method_46651(1) : class_1799.field_8037));
        if (active) {
            activationCount++;
            if (!activationLogged) {
                activationLogged = true;
                TaczNpcFireMod.log("SuperbWarfare NPC gun render scope matched ItemInHandLayer.");
            }
        }
    }

    public static void end() {
        Deque<Entry> entries = STACK.get();
        if (!entries.isEmpty()) {
            entries.pop();
        }
        // Drops the thread-local once the outermost scope closes; the next get() creates a fresh
        // deque.
        if (entries.isEmpty()) {
            STACK.remove();
        }
    }

    public static class_1799 scopedStack() {
        Deque<Entry> entries = STACK.get();
        if (entries.isEmpty()) {
            return class_1799.field_8037;
        }
        return entries.peek().stack();
    }

    public static void noteNativePoseExpected() {
        expectedPoseCount++;
        // After 100 expected poses with zero matched scopes, warn once; a single activation at any
        // point before that suppresses the warning.
        if (!missedInjectionWarned && expectedPoseCount >= 100 && activationCount == 0) {
            missedInjectionWarned = true;
            TaczNpcFireMod.warn("SuperbWarfare NPC gun pose is active, but the ItemInHandLayer render scope has not matched. Attachment rendering may be incorrect.");
        }
    }

    private record Entry(class_1799 stack) {
    }
}
