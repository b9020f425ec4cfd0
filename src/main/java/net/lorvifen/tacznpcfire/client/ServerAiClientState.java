/*
 * Holds the client's copy of the server AI policy in static fields that config panels and editor
 * locks read. A new connection object resets it to BASIC, unknown and read-only, and advances
 * revision, which readers compare to know when to reload.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.minecraft.class_310;

public final class ServerAiClientState {
    public static ServerAiPolicy policy = ServerAiPolicy.BASIC;
    public static boolean known;
    public static boolean editable;
    public static long revision;
    private static Object connection;

    public static void checkConnection() {
        Object current = class_310.method_1551().method_1562();
        if (current != connection) {
            connection = current;
            known = false;
            editable = false;
            policy = ServerAiPolicy.BASIC;
            revision++;
        }
    }

    public static boolean connected() {
        return class_310.method_1551().method_1562() != null;
    }

    public static boolean receive(int mask, boolean canEdit) {
        checkConnection();
        // Counts as changed on the first receipt after a reset, or when the bits within ALL_MASK
        // differ; revision advances either way.
        boolean changed = !known || policy.allowedMask() != (mask & ServerAiPolicy.ALL_MASK);
        policy = new ServerAiPolicy(mask);
        editable = canEdit;
        known = true;
        revision++;
        return changed;
    }
}
