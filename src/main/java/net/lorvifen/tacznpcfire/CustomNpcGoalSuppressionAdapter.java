package net.lorvifen.tacznpcfire;

import net.minecraft.class_1309;

/// Small suppression seam that decides whether a CustomNPC goal is suppressed
/// without depending on optional third-party classes.
public final class CustomNpcGoalSuppressionAdapter {
    private CustomNpcGoalSuppressionAdapter() {
    }

    public static boolean shouldSuppress(Object goal) {
        if (goal == null) {
            return false;
        }

        // With native idle enabled, CustomNPC target goals are never suppressed so
        // target acquisition and retaliation stay intact.
        if (ServerAiSettings.current().nativeIdle()
                && goal.getClass().getName().startsWith("noppes.npcs.ai.target.")) {
            return false;
        }
        class_1309 owner = CustomNpcGoalOwnerResolver.ownerOf(goal);
        // Suppression needs a resolved owner that is both on the managed fast path and has its
        // idle AI suppressed. An unknown owner never suppresses.
        return owner != null
                && TaczNpcFireMod.isManagedNpcFastPath(owner)
                && TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(owner);
    }
}
