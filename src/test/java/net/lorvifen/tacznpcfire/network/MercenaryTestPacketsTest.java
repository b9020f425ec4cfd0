/*
 * Sends a release request for six random UUIDs that match no mercenary of the player's, then
 * checks the release result and the HUD snapshot that follow.
 */
package net.lorvifen.tacznpcfire.network;

import static net.lorvifen.tacznpcfire.network.NetworkSession.field;
import static net.lorvifen.tacznpcfire.network.NetworkSession.receivedOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;

import org.junit.jupiter.api.Test;

class MercenaryTestPacketsTest {
    @Test
    void releasingUnknownMercenariesSkipsEachSelectedTarget() {
        NetworkSession.connect("MercenaryOwner");
        List<UUID> selection = new ArrayList<>();
        for (int index = 0; index < 6; index++) {
            // Random ids, so none of them matches a mercenary the player owns.
            selection.add(UUID.randomUUID());
        }

        TaczNpcFireNetwork.releaseSelectedMercenaries(selection);

        Object result = receivedOnce("ReleaseSelectedResultPacket");
        assertEquals(false, field(result, "success"));
        assertEquals(0, (int) field(result, "releasedCount"));
        // The selection travels capped at five targets, and each of them is skipped.
        assertEquals(5, (int) field(result, "skippedCount"));
        assertEquals("screen.tacznpcfire.mercenary_hud.release_selected_none", field(result, "messageKey"));
        // The HUD snapshot sent after the release lists no entries.
        assertEquals(List.of(), field(receivedOnce("HudSnapshotPacket"), "entries"));
    }
}
