package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerAiSettingsTest {
    @AfterEach
    void removeSettingsFile() throws Exception {
        Files.deleteIfExists(LorvifenWarfareConfigPaths.directory("").resolve("server_ai.json"));
        ServerAiSettings.load();
    }

    /** The mask an operator saved is what the next server starts with, read from its file. */
    @Test
    void savedFeatureMaskSurvivesAServerRestart() throws Exception {
        ServerAiPolicy restricted = ServerAiPolicy.FULL
                .with(ServerAiPolicy.Feature.HEARING, false)
                .with(ServerAiPolicy.Feature.DW_IDLE, false);
        assertTrue(ServerAiSettings.save(restricted, ModStart.server()));

        ModStart.restart();

        assertEquals(restricted.allowedMask(), ServerAiSettings.current().allowedMask());
        assertFalse(ServerAiSettings.allows(ServerAiPolicy.Feature.HEARING));
        assertTrue(ServerAiSettings.current().nativeIdle());
        assertTrue(ServerAiSettings.allows(ServerAiPolicy.Feature.COVER));
        // The start reads the file, so without it the next server allows every feature.
        Files.delete(LorvifenWarfareConfigPaths.directory("").resolve("server_ai.json"));
        ModStart.restart();
        assertEquals(ServerAiPolicy.FULL, ServerAiSettings.current());
    }
}
