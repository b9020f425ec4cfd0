/*
 * Decides whether a nearby responder should help defend a victim. It returns the first failing
 * check as a Decision.
 */
package net.lorvifen.tacznpcfire;

/** Pure assist defense eligibility: same faction, clamped horizontal radius, fixed vertical band. */
final class FactionDefenseAssistPolicy {
	static final double DEFAULT_RADIUS = 32.0;
	static final double MIN_RADIUS = 1.0;
	static final double MAX_RADIUS = 128.0;
	static final double VERTICAL_RANGE = 16.0;

	private FactionDefenseAssistPolicy() {
	}

	static boolean canProtectVictim(boolean customNpcVictim) {
		return customNpcVictim;
	}

	static double clampRadius(double radius) {
		// A NaN or infinite radius becomes 32 and is then held to 1..128, so 500 becomes 128 and 0
		// becomes 1.
		double clean = Double.isFinite(radius) ? radius : DEFAULT_RADIUS;
		return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, clean));
	}

	/**
	 * Checks run in a fixed order, so an attacker is reported as ATTACKER even when it is also out
	 * of range. The horizontal test compares squared values: offsets 30 and 20 give 1300, which
	 * exceeds 1024 for radius 32, so the result is HORIZONTAL_RANGE.
	 */
	static Decision decide(boolean responderIsAttacker, double horizontalX, double verticalDistance,
			double horizontalZ, double broadcastRadius, boolean managedResponder, boolean responderEnabled,
			boolean sameFaction) {
		if (responderIsAttacker) {
			return Decision.ATTACKER;
		}
		if (!managedResponder) {
			return Decision.NOT_MANAGED;
		}
		if (!responderEnabled) {
			return Decision.DISABLED;
		}
		if (!sameFaction) {
			return Decision.DIFFERENT_FACTION;
		}
		if (Math.abs(verticalDistance) > VERTICAL_RANGE) {
			return Decision.VERTICAL_RANGE;
		}
		double radius = clampRadius(broadcastRadius);
		if (horizontalX * horizontalX + horizontalZ * horizontalZ > radius * radius) {
			return Decision.HORIZONTAL_RANGE;
		}
		return Decision.ASSIST;
	}

	enum Decision {
		ASSIST,
		ATTACKER,
		NOT_MANAGED,
		DISABLED,
		DIFFERENT_FACTION,
		VERTICAL_RANGE,
		HORIZONTAL_RANGE
	}
}
