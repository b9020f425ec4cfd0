package net.lorvifen.tacznpcfire.network;

import static net.lorvifen.tacznpcfire.network.NetworkSession.field;
import static net.lorvifen.tacznpcfire.network.NetworkSession.receivedOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.minecraft.class_1934;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

class TaczNpcFireConfigPacketsTest {
    private static final int UNKNOWN_ENTITY_ID = 987_654;

    @Test
    void unknownEntityIsReportedUnmanagedAndOpensNoEditor() {
        class_3222 player = NetworkSession.connect("ConfigEditor");
        player.field_13974.method_30118(class_1934.field_9220);

        TaczNpcFireNetwork.requestManagedState(UNKNOWN_ENTITY_ID);
        TaczNpcFireNetwork.requestConfig(UNKNOWN_ENTITY_ID);

        Object state = receivedOnce("ManagedStatePacket");
        assertEquals(UNKNOWN_ENTITY_ID, (int) field(state, "entityId"));
        assertEquals(false, field(state, "managed"));
        assertEquals(1.0F, (float) field(state, "walkAnimationSpeed"));
        assertTrue(NetworkSession.received("OpenConfigPacket").isEmpty());
        assertTrue(NetworkSession.received("Snapshot").isEmpty());
        assertEquals("lorvifen_warfare: target is not a supported NPC.",
                player.receivedMessages().get(player.receivedMessages().size() - 1).getString());
    }
}
