/*
 * Classifies item stacks by asking ManagedGunAdapters which adapter, if any, claims them. It also
 * compares two gun stacks while ignoring how many rounds they hold. Type checks rely only on the
 * adapterId strings "tacz" and "pointblank". superbGunInfo goes through a separate compat
 * bootstrap rather than the adapter registry.
 */
package net.lorvifen.tacznpcfire;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbGunInfo;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapters;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.minecraft.class_1799;

public final class ManagedWeaponClassifier {
    private ManagedWeaponClassifier() {
    }

    public static boolean isTaczGun(class_1799 stack) {
        // A null adapter means no adapter claims the stack, so the result is false instead of an
        // error.
        ManagedGunAdapter adapter = ManagedGunAdapters.find(stack);
        return adapter != null && "tacz".equals(adapter.adapterId());
    }

    public static boolean isPointBlankGun(class_1799 stack) {
        ManagedGunAdapter adapter = ManagedGunAdapters.find(stack);
        return adapter != null && "pointblank".equals(adapter.adapterId());
    }

    public static boolean isAnyGun(class_1799 stack) {
        return ManagedGunAdapters.find(stack) != null;
    }

    public static boolean isSupportedRangedGun(class_1799 stack) {
        ManagedGunAdapter adapter = ManagedGunAdapters.find(stack);
        return adapter != null && adapter.isSupportedGun(stack);
    }

    /**
     * Any non-empty stack that no gun adapter claims counts as a melee candidate; null and empty
     * stacks never do.
     */
    public static boolean isMeleeCandidate(class_1799 stack) {
        return stack != null && !stack.method_7960() && !isAnyGun(stack);
    }

    public static SuperbGunInfo superbGunInfo(class_1799 stack) {
        return SuperbWarfareCompatBootstrap.inspectGun(stack);
    }

    public static ManagedGunCategory category(class_1799 stack) {
        ManagedGunInfo info = ManagedGunAdapters.inspect(stack);
        // Unsupported stacks map to UNKNOWN, so callers need not check supported() themselves.
        return info.supported() ? info.category() : ManagedGunCategory.UNKNOWN;
    }

    public static boolean usesTaczPistolAnimation(class_1799 stack) {
        return category(stack).usesPistolAnimation();
    }

    public static ManagedGunInfo inspect(class_1799 stack) {
        return ManagedGunAdapters.inspect(stack);
    }

    public static boolean sameConfiguredGun(class_1799 left, class_1799 right) {
        boolean leftEmpty = left == null || left.method_7960();
        boolean rightEmpty = right == null || right.method_7960();
        // Two empty or null stacks count as the same gun; one empty and one present never match.
        if (leftEmpty || rightEmpty) {
            return leftEmpty && rightEmpty;
        }
        ManagedGunAdapter adapter = ManagedGunAdapters.find(left);
        // Both stacks must resolve to the identical adapter instance and pass that adapter's own
        // sameGun check before the deeper comparison runs.
        if (adapter == null || adapter != ManagedGunAdapters.find(right) || !adapter.sameGun(left, right)) {
            return false;
        }
        try {
            class_1799 normalizedLeft = left.method_46651(1);
            class_1799 normalizedRight = right.method_46651(1);
            ManagedGunInfo leftInfo = adapter.inspect(normalizedLeft);
            ManagedGunInfo rightInfo = adapter.inspect(normalizedRight);
            // Ammo state is erased by writing the larger magazine capacity and then zero to both
            // stacks, so guns that differ only in loaded rounds compare equal. For example,
            // capacities 30 and 20 write 30 and then 0 to each stack. Negative capacities floor at
            // zero.
            int normalizationRounds = Math.max(
                    Math.max(0, leftInfo.magazineCapacity()),
                    Math.max(0, rightInfo.magazineCapacity()));
            adapter.setLoadedRounds(normalizedLeft, normalizationRounds);
            adapter.setLoadedRounds(normalizedRight, normalizationRounds);
            adapter.setLoadedRounds(normalizedLeft, 0);
            adapter.setLoadedRounds(normalizedRight, 0);
            return class_1799.method_31577(normalizedLeft, normalizedRight);
        } catch (Throwable ignored) {
            return false;
        }
    }

}
