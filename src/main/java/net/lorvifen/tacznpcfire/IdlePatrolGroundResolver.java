/*
 * Turns a patrol point into a block column and asks IdlePatrolGroundPolicy.findFeetY for a feet Y
 * at which canStandAt passes for the given entity, with limits of 6 below and 3 above the
 * preferred layer. If the entity is null, an input is non-finite or no layer is found, the
 * preferred Y comes back unchanged.
 */
package net.lorvifen.tacznpcfire;

import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

/**
 * Resolves a patrol candidate to a walkable feet Y layer without importing
 * Minecraft block classes into the pure policy class.
 */
final class IdlePatrolGroundResolver {
    private static final int MAX_SEARCH_DOWN = 6;
    private static final int MAX_SEARCH_UP = 3;

    private IdlePatrolGroundResolver() {
    }

    static double resolveFeetY(class_1309 living,
                               double x,
                               double preferredFeetY,
                               double z) {
        if (living == null || !Double.isFinite(x) || !Double.isFinite(preferredFeetY)
                || !Double.isFinite(z)) return preferredFeetY;
        final int blockX = (int) Math.floor(x);
        final int blockZ = (int) Math.floor(z);
        final int preferred = (int) Math.floor(preferredFeetY);
        final Integer result = IdlePatrolGroundPolicy.findFeetY(preferred,
                MAX_SEARCH_DOWN, MAX_SEARCH_UP,
                y -> canStandAt(living, blockX, y, blockZ));
        // A found layer is a whole block Y, so a preferred 64.7 that resolves to its own layer
        // returns 64.0.
        return result == null ? preferredFeetY : result;
    }

    private static boolean canStandAt(class_1309 living, int x, int feetY, int z) {
        try {
            final class_1937 level = living.method_37908();
            final class_2338 feet = new class_2338(x, feetY, z);
            final class_2338 head = new class_2338(x, feetY + 1, z);
            final class_2338 support = new class_2338(x, feetY - 1, z);
            // The feet and head blocks must both pass method_26215, and the block below must pass
            // method_26168 for this entity. Any exception counts as not standable.
            return level.method_8320(feet).method_26215()
                    && level.method_8320(head).method_26215()
                    && level.method_8320(support).method_26168(level, support, living);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
