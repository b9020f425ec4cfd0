package net.lorvifen.tacznpcfire.weapon;

public final class ManagedGunTimingPolicy {
	public static final long DEFAULT_RELOAD_FALLBACK_MS = 650L;
	public static final long MAX_RELOAD_DURATION_MS = 30_000L;
	public static final int MAX_MANAGED_SERVER_RPM = 1_200;

	private static final long MAX_SCHEDULE_CATCH_UP_MS = 250L;

	private ManagedGunTimingPolicy() {
	}

	/**
	 * Configured beats native, and 650 ms is used when neither is positive. The result is clamped
	 * to 1..30000. Example: (0, -1) gives 650.
	 */
	public static long resolveReloadDurationMs(long configuredDurationMs, long nativeDurationMs) {
		long selected = configuredDurationMs > 0L
			? configuredDurationMs
			: nativeDurationMs > 0L ? nativeDurationMs : DEFAULT_RELOAD_FALLBACK_MS;
		return Math.max(1L, Math.min(MAX_RELOAD_DURATION_MS, selected));
	}

	/**
	 * A non-positive request means native rate. The result never exceeds the native rpm or 1200.
	 * Example: native 600, requested 900 gives 600.
	 */
	public static int capTargetRpm(int nativeRpm, int requestedRpm) {
		int safeNative = Math.max(1, nativeRpm);
		int safeRequested = requestedRpm > 0 ? requestedRpm : safeNative;
		return Math.max(1, Math.min(MAX_MANAGED_SERVER_RPM, Math.min(safeNative, safeRequested)));
	}

	/**
	 * Rounds to nearest. Example: 1150 rpm gives 60000/1150 = 52.17, rounded to 52.
	 */
	public static long shotIntervalMs(int targetRpm) {
		return Math.max(1L, Math.round(60_000D / Math.max(1, targetRpm)));
	}

	/** Shot interval in milliseconds, rounded up to a whole millisecond. */
	public static long sharedShotIntervalMs(int targetRpm) {
		int rpm = Math.max(1, targetRpm);
		// Integer ceiling division. 1150 rpm gives 53 here versus 52 from shotIntervalMs.
		return (60_000L + rpm - 1L) / rpm;
	}

	/** Clamps the scheduled shot time to no later than now and at most MAX_SCHEDULE_CATCH_UP_MS behind it. */
	public static long scheduledShotTimeMs(long nextAttemptMs, long now) {
		// A non-positive attempt time means nothing is scheduled, so fire now.
		if (nextAttemptMs <= 0L) {
			return now;
		}
		long earliest = now - MAX_SCHEDULE_CATCH_UP_MS;
		// Example: now 1000, planned 600 gives 750. Planned 1200 gives 1000.
		return Math.max(earliest, Math.min(now, nextAttemptMs));
	}

	/** Every result except a provider cooldown consumes cadence. */
	public static boolean consumesCadence(ManagedGunShotResult result) {
		// A null result also counts as consuming cadence.
		return result == null || result.status() != ManagedGunShotResult.Status.COOLDOWN;
	}

	/** After a cooldown, retries at the planned attempt time or now, whichever is later. */
	public static long retryAfterCooldownMs(long nextAttemptMs, long now) {
		return Math.max(nextAttemptMs, now);
	}
}
