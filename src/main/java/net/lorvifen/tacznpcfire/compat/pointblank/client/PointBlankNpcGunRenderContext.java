/*
 * Tracks, per render thread, a stack of nested scopes that records whether the in-hand render now
 * running is a managed NPC holding a GunItem. begin resolves the source entity through
 * CustomNpcRenderProxyResolver and picks the visual stack, then pushes the flag. end pops it, and
 * active reads the innermost flag. Every begin must be paired with one end, or later renders on
 * that thread read a stale flag. When PointBlankClientPerformanceMonitor is enabled, active scopes
 * are timed from push to pop and the time is reported. Two static flags limit each log message to
 * one per class load, shared by all threads.
 */
package net.lorvifen.tacznpcfire.compat.pointblank.client;

import mod.pbj.item.GunItem;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.client.CustomNpcRenderProxyResolver;
import net.lorvifen.tacznpcfire.client.TaczNpcClientAnimation;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

/**
 * Narrow render-thread context used only for NPC ItemInHandLayer renders.
 */
public final class PointBlankNpcGunRenderContext {
    /**
     * Starting size of both per-thread arrays; a fifth nested begin makes ensureCapacity grow them
     * from 4 to 8.
     */
    private static final int INITIAL_DEPTH = 4;
    /**
     * Each thread gets its own Scope, so nested renders on one thread never see another thread's
     * flags.
     */
    private static final ThreadLocal<Scope> SCOPE = ThreadLocal.withInitial(Scope::new);
    /**
     * Set on the first matching scope so the match message is logged once; it is static, not per
     * thread.
     */
    private static boolean scopeLogged;
    private static boolean fallbackLogged;

    private PointBlankNpcGunRenderContext() {}

    /**
     * Pushes a scope on every call, matched or not, so the stack depth follows the nesting of
     * renders exactly.
     */
    public static void begin(class_1309 renderedEntity, class_1799 renderedStack) {
        // The entity that is checked can differ from the one being drawn when the resolver maps a
        // render proxy to its source.
        class_1309 source = CustomNpcRenderProxyResolver.sourceOrSelf(renderedEntity);
        class_1799 visualStack = TaczNpcClientAnimation.visualRenderedMainHandStack(source, renderedStack);
        // All conditions must hold; a null source, a null stack, a stack flagged by method_7960 or
        // a non-GunItem item each push an inactive scope.
        boolean active = source != null
                && TaczNpcClientAnimation.isManaged(source)
                && visualStack != null
                && !visualStack.method_7960()
                && (Object) visualStack.method_7909() instanceof GunItem;
        SCOPE.get().push(active);
        if (active && !scopeLogged) {
            scopeLogged = true;
            TaczNpcFireMod.log("PointBlank NPC gun render scope matched ItemInHandLayer.");
        }
    }

    /**
     * An end without an open scope is ignored by Scope.pop.
     */
    public static void end() {
        SCOPE.get().pop();
    }

    /**
     * Only the innermost scope counts, so an inactive nested render hides an active outer one
     * until it is popped.
     */
    public static boolean active() {
        return SCOPE.get().active();
    }

    public static void notePlayerFallback() {
        if (!fallbackLogged) {
            fallbackLogged = true;
            TaczNpcFireMod.log("PointBlank NPC gun renderer accepted the scoped render-only client Player fallback.");
        }
    }

    public static void noteStencilBypass() {
        PointBlankClientPerformanceMonitor.recordStencilBypass();
    }

    public static void noteInventoryScanBypass() {
        PointBlankClientPerformanceMonitor.recordInventoryScanBypass();
    }

    /**
     * Two parallel arrays indexed by depth hold the flag and start time of each open scope; depth
     * is both the count of open scopes and the next free slot.
     */
    private static final class Scope {
        private boolean[] active = new boolean[INITIAL_DEPTH];
        private long[] startedNanos = new long[INITIAL_DEPTH];
        private int depth;

        private void push(boolean value) {
            ensureCapacity(depth + 1);
            active[depth] = value;
            // A start time of 0 marks an untimed scope, so pop records nothing for inactive scopes
            // or when monitoring was off at push time.
            startedNanos[depth] = value && PointBlankClientPerformanceMonitor.enabled()
                    ? System.nanoTime()
                    : 0L;
            depth++;
        }

        private void pop() {
            if (depth <= 0) {
                return;
            }
            depth--;
            boolean wasActive = active[depth];
            long started = startedNanos[depth];
            // Slots are reset so the next push at this depth starts from defaults.
            active[depth] = false;
            startedNanos[depth] = 0L;
            // Example: a scope started at 1_000 ns and popped at 1_500 ns reports 500 ns.
            if (wasActive && started > 0L) {
                PointBlankClientPerformanceMonitor.recordRender(System.nanoTime() - started);
            }
        }

        private boolean active() {
            // An empty stack reads as inactive.
            return depth > 0 && active[depth - 1];
        }

        private void ensureCapacity(int required) {
            if (required <= active.length) {
                return;
            }
            // Example: length 4 with required 5 gives max(5, 8) = 8, so growth doubles.
            int next = Math.max(required, active.length * 2);
            boolean[] expandedActive = new boolean[next];
            long[] expandedStarted = new long[next];
            // Only the open slots below depth are copied, and the slots above it hold defaults
            // anyway.
            System.arraycopy(active, 0, expandedActive, 0, depth);
            System.arraycopy(startedNanos, 0, expandedStarted, 0, depth);
            active = expandedActive;
            startedNanos = expandedStarted;
        }
    }
}
