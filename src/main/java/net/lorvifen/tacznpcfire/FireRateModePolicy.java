/*
 * Maps three stored rpm values to one of three modes (native, fixed, random). Only the active
 * mode's values stay nonzero, and each is clamped to 1..7200 with defaults filling unset ones.
 */
package net.lorvifen.tacznpcfire;

/** Pure NPC fire-rate mode resolution. */
public final class FireRateModePolicy {
	public static final int MODE_TACZ_NATIVE = 0;
	public static final int MODE_FIXED = 1;
	public static final int MODE_RANDOM = 2;

	public static final int DEFAULT_FIXED_RPM = 600;
	public static final int DEFAULT_RANDOM_MIN_RPM = 300;
	public static final int DEFAULT_RANDOM_MAX_RPM = 600;

	private static final int MAX_RPM = 7_200;

	private FireRateModePolicy() {
	}

	/** Infers the mode from stored values: random if a range is set, else fixed if a rate is set, else native. */
	public static int inferMode(int fixedRpm, int minRpm, int maxRpm) {
		if (minRpm > 0 || maxRpm > 0) {
			return MODE_RANDOM;
		}
		if (fixedRpm > 0) {
			return MODE_FIXED;
		}
		return MODE_TACZ_NATIVE;
	}

	/** Returns only the values belonging to a selected mode. */
	public static Values selectMode(int mode, int fixedRpm, int minRpm, int maxRpm) {
		return switch (normalizeMode(mode)) {
			// A non-positive rate falls back to 600, and others are clamped, so 9000 becomes 7200.
			case MODE_FIXED -> new Values(fixedRpm > 0 ? clampRpm(fixedRpm) : DEFAULT_FIXED_RPM, 0, 0);
			case MODE_RANDOM -> normalizeRandom(minRpm, maxRpm);
			default -> new Values(0, 0, 0);
		};
	}

	/** Converts persisted fields to the exclusive runtime model. */
	public static Values normalizePersisted(int fixedRpm, int minRpm, int maxRpm) {
		return selectMode(inferMode(fixedRpm, minRpm, maxRpm), fixedRpm, minRpm, maxRpm);
	}

	/**
	 * Cycles native, fixed, random, and back to native. An unknown mode counts as native, so it
	 * advances to fixed.
	 */
	public static int nextMode(int mode) {
		return switch (normalizeMode(mode)) {
			case MODE_TACZ_NATIVE -> MODE_FIXED;
			case MODE_FIXED -> MODE_RANDOM;
			default -> MODE_TACZ_NATIVE;
		};
	}

	private static Values normalizeRandom(int minRpm, int maxRpm) {
		// A missing bound takes its default, and reversed bounds are swapped. Min 900 with max 0
		// gives 900 and 600, which become 600..900.
		int cleanMin = minRpm > 0 ? clampRpm(minRpm) : DEFAULT_RANDOM_MIN_RPM;
		int cleanMax = maxRpm > 0 ? clampRpm(maxRpm) : DEFAULT_RANDOM_MAX_RPM;
		if (cleanMin > cleanMax) {
			int swap = cleanMin;
			cleanMin = cleanMax;
			cleanMax = swap;
		}
		return new Values(0, cleanMin, cleanMax);
	}

	private static int normalizeMode(int mode) {
		// Any value other than fixed or random is treated as native.
		return mode == MODE_FIXED || mode == MODE_RANDOM ? mode : MODE_TACZ_NATIVE;
	}

	private static int clampRpm(int value) {
		return Math.max(1, Math.min(MAX_RPM, value));
	}

	public record Values(int fixedRpm, int minRpm, int maxRpm) {
	}
}
