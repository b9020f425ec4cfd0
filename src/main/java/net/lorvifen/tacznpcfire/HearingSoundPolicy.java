/*
 * Decides which played sounds count as heard and how far each one carries. accepts filters by
 * volume and sound category, and audibleRange turns volume into a distance.
 */
package net.lorvifen.tacznpcfire;

import net.minecraft.sounds.SoundSource;

final class HearingSoundPolicy {
    private static final double BASE_RANGE = 24.0;
    private static final double MIN_RANGE = 4.0;
    private static final double MAX_RANGE = 256.0;
    private static final double MIN_VOLUME = 0.6;

    private HearingSoundPolicy() {
    }

    static boolean accepts(SoundSource source, float volume, float pitch) {
        // Non-finite volume or pitch is rejected; volumes below 0.6 are dropped.
        if (!Float.isFinite(volume) || !Float.isFinite(pitch) || volume < MIN_VOLUME) {
            return false;
        }
        // Music, record, weather, ambient and voice sounds are never heard. Every other category
        // passes.
        return source != SoundSource.MUSIC && source != SoundSource.RECORDS && source != SoundSource.WEATHER
                && source != SoundSource.AMBIENT && source != SoundSource.VOICE;
    }

    static double audibleRange(float volume, float pitch) {
        double loudness = volume;
        // Zero, negative or non-finite volume returns 0 and skips the 4.0 minimum.
        if (!Double.isFinite(loudness) || loudness <= 0.0) {
            return 0.0;
        }
        // Range is 24 times the volume, clamped to 4..256. For example, volume 0.6 gives 14.4 and
        // volume 20 reaches the 256 cap.
        return Math.max(MIN_RANGE, Math.min(MAX_RANGE, BASE_RANGE * loudness));
    }
}
