/*
 * Decides whether the mercenary HUD is open from the held key and from whether another screen is
 * open.
 */
package net.lorvifen.tacznpcfire.client;

final class MercenaryHudInputPolicy {
    private MercenaryHudInputPolicy() {}

    /**
     * While another screen is open, the HUD stays closed and suppression latches if the key is or
     * was held. Releasing the key clears it, so a key still held when a screen closes opens
     * nothing until it is pressed again.
     */
    static State next(State previous, boolean keyDown, boolean anotherScreenOpen) {
        State current = previous == null ? State.CLOSED : previous;
        if (anotherScreenOpen) return new State(false, current.suppressedUntilRelease || keyDown);
        if (!keyDown) return State.CLOSED;
        return current.suppressedUntilRelease ? new State(false, true) : new State(true, false);
    }

    static boolean togglesSelection(int mouseButton) {
        // Only the left mouse button toggles the selection.
        return mouseButton == 0;
    }

    record State(boolean open, boolean suppressedUntilRelease) {
        static final State CLOSED = new State(false, false);
    }
}
