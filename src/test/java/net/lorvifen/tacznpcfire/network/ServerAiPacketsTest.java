/*
 * Saves a server AI policy with the booby-trap feature turned off, once as an operator and once as
 * a plain player. The operator's save changes ServerAiSettings and is echoed in an editable
 * Snapshot that the client state takes on. The guest's save leaves the mask as it was and gets a
 * read-only Snapshot and a chat message.
 */
package net.lorvifen.tacznpcfire.network;

import static net.lorvifen.tacznpcfire.network.NetworkSession.field;
import static net.lorvifen.tacznpcfire.network.NetworkSession.receivedOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.client.ServerAiClientState;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerAiPacketsTest {
    /**
     * The full policy with only BOOBY_TRAPS switched off.
     */
    private static final ServerAiPolicy NO_TRAPS = ServerAiPolicy.FULL.with(ServerAiPolicy.Feature.BOOBY_TRAPS, false);

    @AfterEach
    void removeSettingsFile() throws Exception {
        // Deleting server_ai.json and reloading returns the settings to what load gives with no
        // file, so one test's save does not carry into the next.
        Files.deleteIfExists(LorvifenWarfareConfigPaths.directory("").resolve("server_ai.json"));
        ServerAiSettings.load();
    }

    @Test
    void operatorSaveChangesTheFeaturesAndEchoesThem() {
        class_3222 operator = NetworkSession.connect("ServerAiOperator");
        // Makes the connected player an operator before the save request is sent.
        ModStart.server().method_3760().op(operator.method_5667());

        ServerAiPackets.save(NO_TRAPS);

        assertEquals(NO_TRAPS.allowedMask(), ServerAiSettings.current().allowedMask());
        Object snapshot = receivedOnce("Snapshot");
        assertEquals(NO_TRAPS.allowedMask(), (int) field(snapshot, "mask"));
        assertTrue(NetworkSession.<Boolean>field(snapshot, "editable"));
        // The client bridge handed the snapshot on to the client's server-AI state.
        assertEquals(NO_TRAPS.allowedMask(), ServerAiClientState.policy.allowedMask());
        assertTrue(ServerAiClientState.editable);
    }

    @Test
    void saveWithoutOperatorRightsChangesNothing() {
        class_3222 player = NetworkSession.connect("ServerAiGuest");
        // Read before the save, so the comparison holds whatever the settings were when the test
        // started.
        int before = ServerAiSettings.current().allowedMask();

        ServerAiPackets.save(NO_TRAPS);

        assertEquals(before, ServerAiSettings.current().allowedMask());
        Object snapshot = receivedOnce("Snapshot");
        assertEquals(before, (int) field(snapshot, "mask"));
        assertEquals(false, field(snapshot, "editable"));
        assertEquals("screen.tacznpcfire.server_ai.read_only", NetworkSession.lastChat(player));
    }
}
