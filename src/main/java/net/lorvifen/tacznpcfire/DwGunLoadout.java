/*
 * Holds an NPC's dual-wield gun presets and converts them to and from NBT compound tags. There are
 * three weighted pools: right, left, and a pair pool used when shared is set. The class also keeps
 * the current left-hand weapon pool, a left damage override and left reload overrides. Pool.pick
 * chooses one Choice under an eligibility test that the caller supplies, and the static eligible
 * and isEligiblePreset helpers build those tests from the gun classifier. Values read back are
 * clamped into the same ranges the writer and the records enforce, so a partial tag still gives a
 * usable loadout.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_7225;

public final class DwGunLoadout {
    /**
     * Cap on choices per pool, used both when writing and when reading, so entries past the
     * sixteenth are dropped on save.
     */
    public static final int MAX_CHOICES = 16;
    /**
     * When true, selection uses the pair pool instead of the right and left pools, and this flag
     * alone makes hasPresets true.
     */
    public boolean shared;
    public final Pool right = new Pool();
    public final Pool left = new Pool();
    public final Pool pair = new Pool();
    /**
     * Saved as at most 64 entries; read drops empty stacks and passes the rest through
     * cleanWeaponPool.
     */
    public List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> currentLeftWeapons = new ArrayList<>();
    /**
     * Only written when false, so a tag without the key reads back as true.
     */
    public boolean currentLeftInitEvent = true;
    /**
     * Null means no left damage override; only a non-null value is saved.
     */
    public Damage currentLeftDamage;
    public boolean customLeftReload, leftReloadEnabled = true;
    public long leftReloadMs;
    public int leftReloadType;
    public int leftReloadShots = 1, leftReloadMin = 1, leftReloadMax = 1;

    /**
     * A missing tag int reads as 0 and becomes 1 here, which matches the field defaults.
     */
    static int clampReloadShots(int value) {
        return Math.max(1, Math.min(4096, value));
    }

    public enum Mode {
        DEFAULT, FIXED, RANDOM
    }

    public record Damage(boolean custom, double value) {
        public Damage {
            // NaN or infinity becomes 0, and finite values are clamped, e.g. 5000 becomes 4096 and
            // -3 becomes 0.
            value = Double.isFinite(value) ? Math.max(0.0, Math.min(4096.0, value)) : 0.0;
        }

        // -1 marks non-custom (default) damage; custom values are never negative.
        public double projectileValue() {
            return custom ? value : -1.0;
        }

        /**
         * Any non-negative value is custom, while -1 gives a non-custom Damage whose value the
         * constructor clamps to 0.
         */
        static Damage fromProjectileValue(double value) {
            return new Damage(value >= 0.0, value);
        }
    }

    public record Gun(class_1799 stack, Damage damage) {
        public static final Gun EMPTY = new Gun(class_1799.field_8037, new Damage(false, 0.0));

        public Gun {
            // Every Gun has the managed offhand marker removed, including those built by read,
            // withStack or withDamage.
            stack = TaczNpcFirePolicyStore.withoutManagedOffhandMarker(stack);
        }

        public Gun withStack(class_1799 next) {
            return new Gun(next, damage);
        }

        public Gun withDamage(Damage next) {
            return new Gun(stack, next);
        }

        /**
         * Damage is always written, even when not custom, while an empty stack is left out.
         */
        private class_2487 write(class_7225.class_7874 registries) {
            class_2487 tag = new class_2487();
            if (!stack.method_7960()) tag.method_10566("Stack", stack.method_57358(registries));
            tag.method_10556("Custom", damage.custom());
            tag.method_10549("Damage", damage.value());
            return tag;
        }

        /**
         * Missing Custom or Damage keys fall back to false and 0.0, so a bare entry reads as
         * non-custom damage.
         */
        private static Gun read(class_2487 tag, class_7225.class_7874 registries) {
            return new Gun(class_1799.method_57359(registries, tag.method_10562("Stack")),
                    new Damage(tag.method_10577("Custom"), tag.method_10574("Damage")));
        }
    }

    public record Choice(Gun right, Gun left, int weight) {
        public Choice {
            // Weights are clamped to 1..10000, so every choice has a positive weight.
            weight = Math.max(1, Math.min(weight, 10000));
        }
    }

    public static final class Pool {
        public Mode mode = Mode.DEFAULT;
        public int fixedIndex;
        public final List<Choice> choices = new ArrayList<>();

        /**
         * Returns null for a DEFAULT or empty pool, for a FIXED choice that fails the test, or
         * when nothing passes. RANDOM subtracts weights from a draw in 0..total-1: with weights 3
         * and 1, draws 0-2 pick the first, and 3 picks the second (3-3=0, then 0-1<0).
         */
        Choice pick(RandomGenerator random, Predicate<Choice> eligible) {
            if (mode == Mode.DEFAULT || choices.isEmpty()) return null;
            if (mode == Mode.FIXED) {
                // An out-of-range index is clamped rather than failing, e.g. 7 with three choices
                // selects index 2.
                int index = Math.max(0, Math.min(fixedIndex, choices.size() - 1));
                Choice choice = choices.get(index);
                return eligible.test(choice) ? choice : null;
            }
            List<Choice> available = choices.stream().filter(eligible).toList();
            int total = available.stream().mapToInt(Choice::weight).sum();
            // Since every weight is at least 1, a zero total means no choice was eligible.
            if (total == 0) return null;
            int value = random.nextInt(total);
            for (Choice choice : available) if ((value -= choice.weight()) < 0) return choice;
            return null;
        }

        private class_2487 write(class_7225.class_7874 registries) {
            class_2487 tag = new class_2487();
            tag.method_10582("Mode", mode.name());
            tag.method_10569("Fixed", fixedIndex);
            // Size records how many entries follow under the keys "0", "1" and so on.
            int size = Math.min(choices.size(), MAX_CHOICES);
            tag.method_10569("Size", size);
            for (int i = 0; i < size; i++) {
                Choice choice = choices.get(i);
                class_2487 entry = new class_2487();
                entry.method_10566("Right", choice.right().write(registries));
                entry.method_10566("Left", choice.left().write(registries));
                entry.method_10569("Weight", choice.weight());
                tag.method_10566(Integer.toString(i), entry);
            }
            return tag;
        }

        private void read(class_2487 tag, class_7225.class_7874 registries) {
            // Any other mode name, including a missing key, falls back to DEFAULT.
            mode = switch (tag.method_10558("Mode")) {
                case "FIXED" -> Mode.FIXED;
                case "RANDOM" -> Mode.RANDOM;
                default -> Mode.DEFAULT;
            };
            int size = Math.max(0, Math.min(tag.method_10550("Size"), MAX_CHOICES));
            for (int i = 0; i < size; i++) {
                class_2487 entry = tag.method_10562(Integer.toString(i));
                // Choices are appended, so this expects the fresh Pool that DwGunLoadout.read
                // creates.
                choices.add(new Choice(Gun.read(entry.method_10562("Right"), registries), Gun.read(entry.method_10562("Left"), registries), entry.method_10550("Weight")));
            }
            // Clamped after loading so it points at a loaded choice; with no choices it becomes 0.
            fixedIndex = Math.max(0, Math.min(tag.method_10550("Fixed"), size - 1));
        }
    }

    /**
     * Only TaCZ guns with one of these two weapon IDs count as a native pair, which fills both
     * hands by itself in preset checks.
     */
    public static boolean isNativePair(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        ManagedGunInfo info = ManagedWeaponClassifier.inspect(stack);
        if (!"tacz".equals(info.adapterId())) return false;
        return switch (info.weaponId()) {
            case "sfms:inf_x", "sfms:inf_xj" -> true;
            default -> false;
        };
    }

    /**
     * In shared mode, both hands need a TaCZ pistol unless the right gun is a native pair. For a
     * left pool (scopedLeft), dual wield must be on and the left gun must be a pistol. For a right
     * pool, any supported gun passes, or only a pistol when dual wielding.
     */
    public static boolean isEligiblePreset(Choice choice, boolean shared, boolean scopedLeft, boolean dualWield) {
        if (shared) return eligible(choice.right().stack(), true) && (isNativePair(choice.right().stack()) || eligible(choice.left().stack(), true));
        return scopedLeft ? dualWield && eligible(choice.left().stack(), true) : eligible(choice.right().stack(), dualWield);
    }

    static boolean isCurrentOffhandWeapon(class_1799 stack) {
        return eligible(stack, true) && !isNativePair(stack);
    }

    public static boolean eligible(class_1799 stack, boolean requirePistol) {
        return stack != null && !stack.method_7960() && eligible(ManagedWeaponClassifier.inspect(stack), requirePistol);
    }

    /**
     * Without requirePistol any supported gun passes; with it, only the TaCZ adapter's PISTOL
     * category does.
     */
    static boolean eligible(ManagedGunInfo info, boolean requirePistol) {
        return info.supported() && (!requirePistol || ("tacz".equals(info.adapterId()) && info.category() == ManagedGunCategory.PISTOL));
    }

    /**
     * Reload values are clamped on write as well as on read, so a saved tag already lies within
     * the ranges read applies.
     */
    public class_2487 write(class_7225.class_7874 registries) {
        class_2487 tag = new class_2487();
        tag.method_10556("Shared", shared);
        tag.method_10566("Right", right.write(registries));
        tag.method_10566("Left", left.write(registries));
        tag.method_10566("Pair", pair.write(registries));
        // For an empty pool no CurrentLeftWeapons compound is written; read then sees Size 0 and
        // loads nothing.
        if (!currentLeftWeapons.isEmpty()) {
            class_2487 pool = new class_2487();
            int count = Math.min(64, currentLeftWeapons.size());
            pool.method_10569("Size", count);
            for (int i = 0; i < count; i++) {
                var snapshotFree = currentLeftWeapons.get(i);
                class_2487 entry = new class_2487();
                entry.method_10566("Stack", snapshotFree.stack.method_57376(registries, new class_2487()));
                entry.method_10569("Weight", snapshotFree.weight);
                pool.method_10566(Integer.toString(i), entry);
            }
            tag.method_10566("CurrentLeftWeapons", pool);
        }
        if (!currentLeftInitEvent) tag.method_10556("CurrentLeftInitEvent", false);
        if (currentLeftDamage != null) {
            tag.method_10556("CurrentLeftCustom", currentLeftDamage.custom());
            tag.method_10549("CurrentLeftDamage", currentLeftDamage.value());
        }
        tag.method_10556("CustomLeftReload", customLeftReload);
        tag.method_10556("LeftReloadEnabled", leftReloadEnabled);
        tag.method_10544("LeftReloadMs", Math.max(0L, Math.min(leftReloadMs, 30000L)));
        tag.method_10569("LeftReloadType", TaczNpcFireMod.normalizeReloadType(leftReloadType, "left hand"));
        tag.method_10569("LeftReloadShots", clampReloadShots(leftReloadShots));
        tag.method_10569("LeftReloadMin", clampReloadShots(leftReloadMin));
        tag.method_10569("LeftReloadMax", clampReloadShots(leftReloadMax));
        return tag;
    }

    /**
     * A null tag gives an all-default loadout. Fields that default to true become false only when
     * a stored value says so.
     */
    public static DwGunLoadout read(class_2487 tag, class_7225.class_7874 registries) {
        DwGunLoadout result = new DwGunLoadout();
        if (tag == null) return result;
        result.shared = tag.method_10577("Shared");
        result.right.read(tag.method_10562("Right"), registries);
        result.left.read(tag.method_10562("Left"), registries);
        result.pair.read(tag.method_10562("Pair"), registries);
        class_2487 pool = tag.method_10562("CurrentLeftWeapons");
        int count = Math.max(0, Math.min(64, pool.method_10550("Size")));
        for (int i = 0; i < count; i++) {
            class_2487 entry = pool.method_10562(Integer.toString(i));
            class_1799 restored = class_1799.method_57359(registries, entry.method_10562("Stack"));
            if (!restored.method_7960()) result.currentLeftWeapons.add(new TaczNpcFirePolicySnapshot.WeaponPoolEntry(
                    TaczNpcFirePolicyStore.withoutManagedOffhandMarker(restored), entry.method_10550("Weight")));
        }
        result.currentLeftWeapons = TaczNpcFirePolicySnapshot.cleanWeaponPool(result.currentLeftWeapons, class_1799.field_8037);
        // Type 99 matches any numeric tag, so a stored boolean is detected, and a missing key
        // keeps the default true.
        result.currentLeftInitEvent = !tag.method_10573("CurrentLeftInitEvent", 99)
                || tag.method_10577("CurrentLeftInitEvent");
        // The override is restored only when its value was written, and stays null otherwise.
        if (tag.method_10573("CurrentLeftDamage", 99)) {
            result.currentLeftDamage = new Damage(tag.method_10577("CurrentLeftCustom"), tag.method_10574("CurrentLeftDamage"));
        }
        result.customLeftReload = tag.method_10577("CustomLeftReload");
        result.leftReloadEnabled = !tag.method_10573("LeftReloadEnabled", 99)
                || tag.method_10577("LeftReloadEnabled");
        result.leftReloadMs = Math.max(0L, Math.min(30000L, tag.method_10537("LeftReloadMs")));
        result.leftReloadType = TaczNpcFireMod.normalizeReloadType(tag.method_10550("LeftReloadType"), "left hand");
        result.leftReloadShots = clampReloadShots(tag.method_10550("LeftReloadShots"));
        result.leftReloadMin = clampReloadShots(tag.method_10550("LeftReloadMin"));
        result.leftReloadMax = clampReloadShots(tag.method_10550("LeftReloadMax"));
        return result;
    }

    boolean hasPresets() {
        // The pair pool's mode is not checked; only the shared flag sends selection to it.
        return right.mode != Mode.DEFAULT || left.mode != Mode.DEFAULT || shared;
    }

    boolean hasData() {
        // True when any field differs from a new loadout's defaults, including pool choices that
        // are kept while their mode is DEFAULT.
        return hasPresets() || !right.choices.isEmpty() || !left.choices.isEmpty() || !pair.choices.isEmpty()
                || !currentLeftWeapons.isEmpty() || !currentLeftInitEvent || currentLeftDamage != null || customLeftReload
                || !leftReloadEnabled || leftReloadMs > 0
                || leftReloadType != 0 || leftReloadShots != 1 || leftReloadMin != 1 || leftReloadMax != 1;
    }
}
