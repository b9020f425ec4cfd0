/*
 * Tracks per-hand firing state for an NPC holding two items. Each hand pairs its item stack with
 * reload and shot counters, and the state owns an offhand helper that it releases on close.
 */
package net.lorvifen.tacznpcfire;

import net.lorvifen.tacznpcfire.compat.tacz.TaczDualWieldCompat;
import net.minecraft.class_1799;

final class NpcDualWieldState implements AutoCloseable {
    final Hand main = new Hand();
    final Hand off = new Hand();
    final TaczDualWieldCompat.Offhand nativeOffhand;
    boolean preferOffhand;

    NpcDualWieldState(class_1799 primary, class_1799 secondary, TaczDualWieldCompat.Offhand nativeOffhand) {
        this.main.stack = primary;
        this.off.stack = secondary;
        this.nativeOffhand = nativeOffhand;
    }

    boolean matches(class_1799 primary, class_1799 secondary) {
        // The primary stack is compared by reference, not by contents, so an equal but different
        // stack does not match. The secondary check is left to the offhand helper.
        return this.main.stack == primary && this.nativeOffhand.matches(secondary);
    }

    @Override
    public void close() {
        this.nativeOffhand.close();
    }

    static final class Hand {
        class_1799 stack;
        long reloadUntilMs;
        int roundsToLoad;
        int shotsSinceReload;
        int forceReloadThreshold;
    }
}
