/*
 * Accumulates process-wide statistics for PointBlank shots. Each record call adds one shot's
 * counts and timings, taken from a PointBlankHitscanBatch.Metrics and from the caller's own stage
 * timings, into static LongAdder totals. These totals grow until resetForTests clears them, so
 * snapshot and the log report sums since start or since the last reset, not per interval. After
 * each record, maybeLog may write one summary line, at most once per five-second window across
 * threads.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;

final class PointBlankPerformanceMonitor {
    /**
     * Read once at class load through Boolean.getBoolean, so the property must be "true" before
     * first use. It gates only logging; the counters update either way.
     */
    private static final boolean LOG_SAMPLES = Boolean.getBoolean("lorvifen_warfare.pointblankProfiling");
    private static final long LOG_INTERVAL_NANOS = 5_000_000_000L;
    /**
     * Earliest System.nanoTime value at which another log line may be written; maybeLog moves it
     * forward.
     */
    private static final AtomicLong NEXT_LOG_NANOS = new AtomicLong();

    /**
     * SHOTS always equals HITSCAN_SHOTS plus PROJECTILE_SHOTS, because every record call bumps
     * exactly one of the two.
     */
    private static final LongAdder SHOTS = new LongAdder();
    private static final LongAdder HITSCAN_SHOTS = new LongAdder();
    private static final LongAdder PROJECTILE_SHOTS = new LongAdder();
    private static final LongAdder PELLETS = new LongAdder();
    private static final LongAdder ENTITY_QUERIES = new LongAdder();
    private static final LongAdder ENTITY_CANDIDATES = new LongAdder();
    private static final LongAdder ENTITY_TESTS = new LongAdder();
    private static final LongAdder BLOCK_RAYCASTS = new LongAdder();

    /**
     * Time totals in nanoseconds; each added value is clamped at zero first, so a negative
     * duration can't shrink a total.
     */
    private static final LongAdder DESCRIPTOR_NANOS = new LongAdder();
    private static final LongAdder ENTITY_QUERY_NANOS = new LongAdder();
    private static final LongAdder ENTITY_PRECISION_NANOS = new LongAdder();
    private static final LongAdder BLOCK_RAYCAST_NANOS = new LongAdder();
    private static final LongAdder AMMO_NANOS = new LongAdder();
    private static final LongAdder SOUND_NANOS = new LongAdder();
    private static final LongAdder TOTAL_NANOS = new LongAdder();

    private PointBlankPerformanceMonitor() {
    }

    static void record(
        boolean hitscan,
        PointBlankHitscanBatch.Metrics metrics,
        long descriptorNanos,
        long ammoNanos,
        long soundNanos,
        long totalNanos
    ) {
        // A null metrics is replaced by Metrics.empty(), so the shot still counts in SHOTS and in
        // the hitscan/projectile split.
        PointBlankHitscanBatch.Metrics safeMetrics = metrics == null
            ? PointBlankHitscanBatch.Metrics.empty()
            : metrics;

        SHOTS.increment();
        if (hitscan) {
            HITSCAN_SHOTS.increment();
        } else {
            PROJECTILE_SHOTS.increment();
        }

        PELLETS.add(safeMetrics.pellets());
        ENTITY_QUERIES.add(safeMetrics.entityQueries());
        ENTITY_CANDIDATES.add(safeMetrics.candidates());
        ENTITY_TESTS.add(safeMetrics.entityTests());
        BLOCK_RAYCASTS.add(safeMetrics.blockRaycasts());

        DESCRIPTOR_NANOS.add(Math.max(0L, descriptorNanos));
        ENTITY_QUERY_NANOS.add(Math.max(0L, safeMetrics.entityQueryNanos()));
        ENTITY_PRECISION_NANOS.add(Math.max(0L, safeMetrics.entityPrecisionNanos()));
        BLOCK_RAYCAST_NANOS.add(Math.max(0L, safeMetrics.blockRaycastNanos()));
        AMMO_NANOS.add(Math.max(0L, ammoNanos));
        SOUND_NANOS.add(Math.max(0L, soundNanos));
        TOTAL_NANOS.add(Math.max(0L, totalNanos));
        // The check runs after the counters are updated, so a logged line includes this shot.
        maybeLog(System.nanoTime());
    }

    /**
     * Each counter is summed separately, so while other threads are recording, the fields need not
     * agree exactly; for example, shots can briefly differ from hitscanShots plus projectileShots.
     */
    static Snapshot snapshot() {
        return new Snapshot(
            SHOTS.sum(),
            HITSCAN_SHOTS.sum(),
            PROJECTILE_SHOTS.sum(),
            PELLETS.sum(),
            ENTITY_QUERIES.sum(),
            ENTITY_CANDIDATES.sum(),
            ENTITY_TESTS.sum(),
            BLOCK_RAYCASTS.sum(),
            DESCRIPTOR_NANOS.sum(),
            ENTITY_QUERY_NANOS.sum(),
            ENTITY_PRECISION_NANOS.sum(),
            BLOCK_RAYCAST_NANOS.sum(),
            AMMO_NANOS.sum(),
            SOUND_NANOS.sum(),
            TOTAL_NANOS.sum()
        );
    }

    static void resetForTests() {
        SHOTS.reset();
        HITSCAN_SHOTS.reset();
        PROJECTILE_SHOTS.reset();
        PELLETS.reset();
        ENTITY_QUERIES.reset();
        ENTITY_CANDIDATES.reset();
        ENTITY_TESTS.reset();
        BLOCK_RAYCASTS.reset();
        DESCRIPTOR_NANOS.reset();
        ENTITY_QUERY_NANOS.reset();
        ENTITY_PRECISION_NANOS.reset();
        BLOCK_RAYCAST_NANOS.reset();
        AMMO_NANOS.reset();
        SOUND_NANOS.reset();
        TOTAL_NANOS.reset();
        // Clearing the deadline stops an old five-second window from holding back logging after a
        // reset.
        NEXT_LOG_NANOS.set(0L);
    }

    private static void maybeLog(long now) {
        if (!LOG_SAMPLES) {
            return;
        }
        long nextLog = NEXT_LOG_NANOS.get();
        // Only the thread that wins the compareAndSet from the value it read moves the deadline to
        // now plus five seconds and logs. Other threads that passed the time check at the same
        // moment return, so one line is written per window.
        if (now < nextLog || !NEXT_LOG_NANOS.compareAndSet(nextLog, now + LOG_INTERVAL_NANOS)) {
            return;
        }
        Snapshot snapshot = snapshot();
        TaczNpcFireMod.log(
            "PointBlank profile "
                + "shots=" + snapshot.shots()
                + " hitscan=" + snapshot.hitscanShots()
                + " projectile=" + snapshot.projectileShots()
                + " pellets=" + snapshot.pellets()
                + " entityQueries=" + snapshot.entityQueries()
                + " candidates=" + snapshot.entityCandidates()
                + " entityTests=" + snapshot.entityTests()
                + " blockRays=" + snapshot.blockRaycasts()
                + " queryMs=" + millis(snapshot.entityQueryNanos())
                + " preciseMs=" + millis(snapshot.entityPrecisionNanos())
                + " blockMs=" + millis(snapshot.blockRaycastNanos())
                + " descriptorMs=" + millis(snapshot.descriptorNanos())
                + " ammoMs=" + millis(snapshot.ammoNanos())
                + " soundMs=" + millis(snapshot.soundNanos())
                + " totalMs=" + millis(snapshot.totalNanos())
        );
    }

    private static String millis(long nanos) {
        // Converts nanoseconds to milliseconds with three decimals; for example, 1,234,567 ns
        // gives "1.235". Locale.ROOT keeps the decimal point a dot.
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }

    record Snapshot(
        long shots,
        long hitscanShots,
        long projectileShots,
        long pellets,
        long entityQueries,
        long entityCandidates,
        long entityTests,
        long blockRaycasts,
        long descriptorNanos,
        long entityQueryNanos,
        long entityPrecisionNanos,
        long blockRaycastNanos,
        long ammoNanos,
        long soundNanos,
        long totalNanos
    ) {
    }
}
