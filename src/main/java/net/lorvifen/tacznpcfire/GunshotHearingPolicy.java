/*
 * Decides whether a listener hears a sound at a squared distance. Non-finite or non-positive
 * ranges collapse to zero, and a zero range means nothing is heard.
 */
package net.lorvifen.tacznpcfire;

final class GunshotHearingPolicy {
    private GunshotHearingPolicy() {
    }

    static double canonicalStimulusRange(double configuredRange) {
        return Double.isFinite(configuredRange) && configuredRange > 0.0D
            ? configuredRange
            : 0.0D;
    }

    static double listenerRange(double configuredRange, double stimulusRange) {
        if (!Double.isFinite(configuredRange) || configuredRange <= 0.0D
                || !Double.isFinite(stimulusRange) || stimulusRange <= 0.0D) {
            return 0.0D;
        }
        // The tighter of the listener's limit and the sound's own reach wins; for example, 32 and
        // 16 give 16.
        return Math.min(configuredRange, stimulusRange);
    }

    static boolean canHear(double distanceSqr, double configuredRange,
        double stimulusRange) {
        if (!Double.isFinite(distanceSqr) || distanceSqr < 0.0D) {
            return false;
        }
        double effectiveRange = listenerRange(configuredRange, stimulusRange);
        // Squaring the range avoids a square root. A distance of 10 against a range of 12 compares
        // 100 <= 144, so the sound is heard.
        return effectiveRange > 0.0D
            && distanceSqr <= effectiveRange * effectiveRange;
    }
}
