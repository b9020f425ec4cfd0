/*
 * Picks the command a HUD toggle sends and whether the toggle is available.
 */
package net.lorvifen.tacznpcfire.client;

final class MercenaryHudTogglePolicy {
    private MercenaryHudTogglePolicy() {}

    static Decision paired(int selectedCount, int canonicalStateCount,
                           int canonicalCommand, int alternateCommand) {
        // With nothing selected, the toggle is unavailable. If every selected item is already in
        // the canonical state, the alternate command is sent: 3 selected with 3 canonical gives
        // the alternate, and 3 with 2 gives the canonical command.
        if (selectedCount <= 0) return new Decision(canonicalCommand, false);
        int command = canonicalStateCount == selectedCount ? alternateCommand : canonicalCommand;
        return new Decision(command, true);
    }

    static Decision deployment(int storedCount, int deployedCount,
                               int summonCommand, int recallCommand) {
        // Stored members take priority, so summon wins whenever any are stored; recall is chosen
        // only when none are stored and some are deployed.
        if (storedCount > 0) return new Decision(summonCommand, true);
        if (deployedCount > 0) return new Decision(recallCommand, true);
        return new Decision(summonCommand, false);
    }

    record Decision(int command, boolean available) {}
}
