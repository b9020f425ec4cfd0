/*
 * Scales a volume linearly from full at the source to zero at the edge of the range.
 */
package net.lorvifen.tacznpcfire;

/** Linear distance attenuation for event sounds. */
public final class EventSoundAttenuation {
	private static final float DEFAULT_RANGE = 16.0F;

	private EventSoundAttenuation() {
	}

	/** Returns the non-negative effective volume for a positive range and Euclidean listener distance. */
	public static float linearVolume(float baseVolume, float range, double distanceSquared) {
		// A non-finite or negative volume becomes 0, a bad range falls back to 16, and a bad
		// distance counts as 0. Example: volume 1, range 16, distanceSquared 64 gives distance 8
		// and volume 0.5.
		float cleanVolume = Float.isFinite(baseVolume) ? Math.max(0.0F, baseVolume) : 0.0F;
		float cleanRange = Float.isFinite(range) && range > 0.0F ? range : DEFAULT_RANGE;
		double cleanDistanceSquared = Double.isFinite(distanceSquared) ? Math.max(0.0, distanceSquared) : 0.0;
		double distance = Math.sqrt(cleanDistanceSquared);
		if (distance >= cleanRange) {
			return 0.0F;
		}
		return cleanVolume * (float) (1.0 - distance / cleanRange);
	}
}
