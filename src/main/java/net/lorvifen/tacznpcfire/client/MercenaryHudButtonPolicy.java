/*
 * Keeps the HUD button looking active while an operation is pending, but makes it clickable only
 * once nothing is pending.
 */
package net.lorvifen.tacznpcfire.client;

final class MercenaryHudButtonPolicy {
    private MercenaryHudButtonPolicy() {}

    static State state(boolean available, boolean operationPending) {
        return new State(available, available && !operationPending);
    }

    record State(boolean visuallyActive, boolean interactive) {}
}
