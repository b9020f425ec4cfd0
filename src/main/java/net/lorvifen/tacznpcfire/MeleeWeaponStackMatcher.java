/*
 * Compares and fingerprints melee weapon stacks at three strictness levels: same item, same full
 * stack, and same stack after field_49629 is removed from a method_46651(1) result. Each
 * fingerprint is built from the same form of the stack as the matching comparison. Equal
 * fingerprints therefore track those matches, apart from hash collisions.
 */
package net.lorvifen.tacznpcfire;

import net.minecraft.class_1799;
import net.minecraft.class_9334;

final class MeleeWeaponStackMatcher {
    private MeleeWeaponStackMatcher() {
    }

    static boolean sameManagedItemType(class_1799 left, class_1799 right) {
        return isPresent(left) && isPresent(right)
                && left.method_7909() == right.method_7909();
    }

    static boolean sameConfiguredStack(class_1799 left, class_1799 right) {
        return isPresent(left) && isPresent(right)
                && class_1799.method_31577(left, right);
    }

    /**
     * Cheapest test first: different items fail at once, an exact configured match succeeds, and
     * only otherwise are the normalized stacks compared.
     */
    static boolean sameRuntimeIdentity(class_1799 left, class_1799 right) {
        if (!sameManagedItemType(left, right)) {
            return false;
        }
        if (sameConfiguredStack(left, right)) {
            return true;
        }
        try {
            return class_1799.method_31577(
                    normalizedRuntimeStack(left), normalizedRuntimeStack(right));
        } catch (Throwable ignored) {
            return false;
        }
    }

    static String configuredFingerprint(class_1799 stack) {
        if (!isPresent(stack)) {
            return "empty";
        }
        try {
            // Hashes a method_46651(1) result rather than the stack itself, printed as unsigned
            // hexadecimal.
            return Integer.toUnsignedString(
                    class_1799.method_57355(stack.method_46651(1)), 16);
        } catch (Throwable ignored) {
            // Falls back to the item's identity hash, which ignores all component data.
            return Integer.toUnsignedString(System.identityHashCode(stack.method_7909()), 16);
        }
    }

    static String runtimeFingerprint(class_1799 stack) {
        if (!isPresent(stack)) {
            return "empty";
        }
        try {
            return Integer.toUnsignedString(
                    class_1799.method_57355(normalizedRuntimeStack(stack)), 16);
        } catch (Throwable ignored) {
            // If hashing the normalized stack fails, the stricter configured fingerprint is used
            // instead.
            return configuredFingerprint(stack);
        }
    }

    private static class_1799 normalizedRuntimeStack(class_1799 stack) {
        class_1799 normalized = stack.method_46651(1);
        // Removing this component is the only thing that separates runtime identity from
        // configured identity.
        normalized.method_57381(class_9334.field_49629);
        return normalized;
    }

    private static boolean isPresent(class_1799 stack) {
        return stack != null && !stack.method_7960();
    }
}
