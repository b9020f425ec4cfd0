/*
 * Caches the local player's inventory, sorted into guns, melee candidates and armor. snapshot is
 * the single entry point. It rescans when the client player object changes or when the 250 ms
 * refresh deadline has passed. refresh raises the revision only when the player changed or one of
 * the three lists differs, so callers can compare revisions to detect a change. invalidate resets
 * the deadline to zero.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.minecraft.class_1738;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

final class PlayerInventoryCatalog {
    private static final long REFRESH_INTERVAL_NANOS = 250_000_000L;

    private class_746 player;
    private long nextRefreshNanos;
    private long revision;
    /**
     * Starts at revision 0 with empty lists, before any scan.
     */
    private Snapshot snapshot = Snapshot.empty();

    Snapshot snapshot() {
        class_310 minecraft = class_310.method_1551();
        class_746 currentPlayer = minecraft == null ? null : minecraft.field_1724;
        long now = System.nanoTime();
        // A different player object, including a switch to or from null, forces a rescan even
        // within the interval.
        if (currentPlayer != player || now >= nextRefreshNanos) {
            refresh(currentPlayer, now);
        }
        return snapshot;
    }

    void invalidate() {
        nextRefreshNanos = 0L;
    }

    private void refresh(class_746 currentPlayer, long now) {
        boolean playerChanged = currentPlayer != player;
        player = currentPlayer;
        nextRefreshNanos = now + REFRESH_INTERVAL_NANOS;
        if (currentPlayer == null) {
            // With no player, a new empty snapshot is built only when something changed, so the
            // revision stays the same across repeated polls with a null player.
            if (playerChanged || !snapshot.guns().isEmpty() || !snapshot.melee().isEmpty() || !snapshot.armor().isEmpty()) {
                revision++;
                snapshot = new Snapshot(revision, List.of(), List.of(), List.of());
            }
            return;
        }

        List<SlotEntry> guns = new ArrayList<>();
        List<SlotEntry> melee = new ArrayList<>();
        List<SlotEntry> armor = new ArrayList<>();
        int size = currentPlayer.method_31548().method_5439();
        for (int slot = 0; slot < size; slot++) {
            class_1799 stack = currentPlayer.method_31548().method_5438(slot);
            if (stack.method_7960()) {
                continue;
            }
            SlotEntry entry = new SlotEntry(slot, stack);
            // A stack goes to guns or to melee, never both, but it can also be added to armor on
            // its own.
            if (ManagedWeaponClassifier.isSupportedRangedGun(stack)) {
                guns.add(entry);
            } else if (ManagedWeaponClassifier.isMeleeCandidate(stack)) {
                melee.add(entry);
            }
            if (stack.method_7909() instanceof class_1738) {
                armor.add(entry);
            }
        }
        // The lists are compared by SlotEntry record equality, meaning the slot number plus the
        // stack's own equals, so any difference there raises the revision.
        if (playerChanged || !snapshot.guns().equals(guns) || !snapshot.melee().equals(melee)
            || !snapshot.armor().equals(armor)) {
            revision++;
            // List.copyOf makes the published lists unmodifiable.
            snapshot = new Snapshot(revision, List.copyOf(guns), List.copyOf(melee), List.copyOf(armor));
        }
    }

    record SlotEntry(int slot, class_1799 stack) { }

    record Snapshot(long revision, List<SlotEntry> guns, List<SlotEntry> melee, List<SlotEntry> armor) {
        static Snapshot empty() {
            return new Snapshot(0L, List.of(), List.of(), List.of());
        }
    }
}
