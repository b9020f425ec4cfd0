/*
 * Computes and edits the relative weights of weapon, skin and armor pool entries in basis points,
 * where 10000 stands for 100 percent and one percent is 100 points. The typed public methods hand
 * off to generic helpers: equalize rewrites every non-null entry so the weights sum to SCALE,
 * total adds them up, and the set methods write one entry's clamped weight. The text helpers
 * convert between typed percentages and basis points with a dot as the decimal separator. Output
 * formatted from a value in 1..SCALE therefore parses back to that same value.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;

final class WeightedPoolEditorModel {
    /**
     * Basis points for a whole pool (100%); UNIT converts one percent into basis points.
     */
    private static final int SCALE = 10_000;
    private static final int UNIT = 100;

    private WeightedPoolEditorModel() {
    }

    static void equalizeWeaponPool(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool) {
        equalize(pool, (entry, weight) -> entry.weight = weight);
    }

    static void equalizeSkinPool(List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool) {
        equalize(pool, (entry, weight) -> entry.weight = weight);
    }

    static void equalizeArmorPool(List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> pool) {
        equalize(pool, (entry, weight) -> entry.weight = weight);
    }

    static void setWeaponPoolPercent(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool, int index, int basisPoints) {
        if (pool == null || index < 0 || index >= pool.size() || pool.get(index) == null) {
            return;
        }
        // Writes only the chosen entry and leaves the other weights as they are, so the total need
        // not equal SCALE until equalize runs.
        pool.get(index).weight = editableWeight(pool.size(), basisPoints);
    }

    static void setSkinPoolPercent(List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool, int index, int basisPoints) {
        if (pool == null || index < 0 || index >= pool.size() || pool.get(index) == null) {
            return;
        }
        pool.get(index).weight = editableWeight(pool.size(), basisPoints);
    }

    static void setArmorPoolPercent(List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> pool, int index, int basisPoints) {
        if (pool == null || index < 0 || index >= pool.size() || pool.get(index) == null) {
            return;
        }
        pool.get(index).weight = editableWeight(pool.size(), basisPoints);
    }

    private static int editableWeight(int poolSize, int basisPoints) {
        // A pool of one entry always gets the full SCALE, whatever was requested; otherwise the
        // request is clamped to 1..SCALE.
        return poolSize <= 1 ? SCALE : clampPoolPercent(basisPoints);
    }

    @FunctionalInterface
    private interface WeightSetter<T> {
        void set(T entry, int weight);
    }

    private static <T> void equalize(List<T> pool, WeightSetter<T> setter) {
        if (pool == null || pool.isEmpty()) {
            return;
        }
        // Null slots are skipped and not counted, so the share is split only among real entries.
        int entryCount = 0;
        for (T entry : pool) {
            if (entry != null) {
                entryCount++;
            }
        }
        if (entryCount == 0) {
            return;
        }
        // Each entry except the last gets SCALE / count, and the last takes the remainder, so any
        // rounding loss lands on the last entry. Example: 3 entries get 3333, 3333 and 3334. With
        // more than 10000 entries, base drops to its floor of 1 and the last entry gets max(1,
        // remaining).
        int base = Math.max(1, SCALE / entryCount);
        int remaining = SCALE;
        int written = 0;
        for (T entry : pool) {
            if (entry == null) {
                continue;
            }
            int value = ++written == entryCount ? Math.max(1, remaining) : base;
            setter.set(entry, value);
            remaining -= value;
        }
    }

    static boolean validPoolPercentInput(String text) {
        // Strips percent signs and reads a comma as the decimal point, so "12,5%" becomes 12.5.
        // Text that is NaN, infinite, below 0.01 or above 100 is rejected.
        String clean = text == null ? "" : text.trim().replace("%", "").replace(',', '.');
        try {
            double value = Double.parseDouble(clean);
            return Double.isFinite(value) && value >= 0.01D && value <= 100.0D;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    static int parsePoolPercent(String text, int fallback) {
        String clean = text == null ? "" : text.trim().replace("%", "").replace(',', '.');
        if (clean.isBlank()) {
            return clampPoolPercent(fallback);
        }
        try {
            // Multiplies the percent by 100, rounds to the nearest basis point and limits it to
            // 1..SCALE. Example: "12.5" gives 1250, and "0.004" rounds to 0, then rises to 1.
            // Blank or unparsable text returns the clamped fallback instead.
            return clampPoolPercent((int) Math.max(1L, Math.min(SCALE, Math.round(Double.parseDouble(clean) * UNIT))));
        } catch (NumberFormatException ignored) {
            return clampPoolPercent(fallback);
        }
    }

    static int clampPoolPercent(int basisPoints) {
        return Math.max(1, Math.min(SCALE, basisPoints));
    }

    static String formatPoolPercentInput(int basisPoints) {
        // Locale.ROOT fixes the dot separator whatever the system locale is. Example: 1250 formats
        // as "12.50".
        return String.format(Locale.ROOT, "%.2f", clampPoolPercent(basisPoints) / 100.0D);
    }

    static String formatPoolPercent(int basisPoints) {
        return formatPoolPercentInput(basisPoints) + "%";
    }

    static String formatPoolPercentLoose(int basisPoints) {
        // Unlike the other formatters this one does not clamp, so 20000 shows as "200.00%" and 0
        // as "0.00%".
        return String.format(Locale.ROOT, "%.2f%%", basisPoints / 100.0D);
    }

    static int totalWeaponPoolWeight(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool) {
        return total(pool, entry -> entry.weight);
    }

    static int totalSkinPoolWeight(List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool) {
        return total(pool, entry -> entry.weight);
    }

    static int totalArmorPoolWeight(List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> pool) {
        return total(pool, entry -> entry.weight);
    }

    private static <T> int total(List<T> pool, ToIntFunction<T> weight) {
        int total = 0;
        if (pool != null) {
            for (T entry : pool) {
                if (entry != null) {
                    // Each non-null entry adds at least 1, even when its stored weight is zero or
                    // negative; null entries and a null pool add nothing.
                    total += Math.max(1, weight.applyAsInt(entry));
                }
            }
        }
        return total;
    }

}
