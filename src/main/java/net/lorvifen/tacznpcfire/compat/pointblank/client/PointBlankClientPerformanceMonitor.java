/*
 * Gathers client-side PointBlank NPC render timings and two bypass counts, all gated by one
 * property that is read once at class load. Only recordRender can trigger a log line, so the
 * bypass totals show up only when renders are being recorded. Nothing is ever cleared, so each
 * line covers everything since start.
 */
package net.lorvifen.tacznpcfire.compat.pointblank.client;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;

final class PointBlankClientPerformanceMonitor {
    private static final boolean ENABLED = Boolean.getBoolean("lorvifen_warfare.pointblankProfiling");
    private static final long LOG_INTERVAL_NANOS = 5_000_000_000L;
    private static final AtomicLong NEXT_LOG_NANOS = new AtomicLong();
    private static final AtomicLong MAX_RENDER_NANOS = new AtomicLong();
    private static final LongAdder RENDERS = new LongAdder();
    private static final LongAdder RENDER_NANOS = new LongAdder();
    private static final LongAdder STENCIL_BYPASSES = new LongAdder();
    private static final LongAdder INVENTORY_SCAN_BYPASSES = new LongAdder();

    private PointBlankClientPerformanceMonitor() {
    }

    static boolean enabled() {
        return ENABLED;
    }

    static void recordRender(long nanos) {
        if (!ENABLED) {
            return;
        }
        long safeNanos = Math.max(0L, nanos);
        RENDERS.increment();
        RENDER_NANOS.add(safeNanos);
        // accumulateAndGet with Math::max keeps the largest value even when renders finish
        // concurrently.
        MAX_RENDER_NANOS.accumulateAndGet(safeNanos, Math::max);
        maybeLog(System.nanoTime());
    }

    static void recordStencilBypass() {
        if (ENABLED) {
            STENCIL_BYPASSES.increment();
        }
    }

    static void recordInventoryScanBypass() {
        if (ENABLED) {
            INVENTORY_SCAN_BYPASSES.increment();
        }
    }

    private static void maybeLog(long now) {
        long nextLog = NEXT_LOG_NANOS.get();
        // Same compareAndSet throttle as the server monitor; no enabled check is needed because
        // recordRender already returns early when profiling is off.
        if (now < nextLog || !NEXT_LOG_NANOS.compareAndSet(nextLog, now + LOG_INTERVAL_NANOS)) {
            return;
        }
        long renders = RENDERS.sum();
        long totalNanos = RENDER_NANOS.sum();
        // Integer average with a guard for zero renders; for example, 3 renders totalling
        // 10,000,000 ns give 3,333,333 ns, logged as "3.333".
        long average = renders <= 0L ? 0L : totalNanos / renders;
        TaczNpcFireMod.log(
            "PointBlank client profile "
                + "npcRenders=" + renders
                + " avgRenderMs=" + millis(average)
                + " maxRenderMs=" + millis(MAX_RENDER_NANOS.get())
                + " stencilBypasses=" + STENCIL_BYPASSES.sum()
                + " inventoryScanBypasses=" + INVENTORY_SCAN_BYPASSES.sum()
        );
    }

    private static String millis(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }
}
