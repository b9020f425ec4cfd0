package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerAiSettingsTest {
    @AfterEach
    void removeSettingsFile() throws Exception {
        Files.deleteIfExists(LorvifenWarfareConfigPaths.directory("").resolve("server_ai.json"));
        ServerAiSettings.load();
    }

    @Test
    void savedFeatureMaskSurvivesARestart() throws Exception {
        ServerAiPolicy restricted = ServerAiPolicy.FULL
                .with(ServerAiPolicy.Feature.HEARING, false)
                .with(ServerAiPolicy.Feature.DW_IDLE, false);

        assertTrue(ServerAiSettings.save(restricted, null));
        // A restart starts from what is on disk: without the file every feature is allowed, with
        // it the saved mask is back.
        Path file = LorvifenWarfareConfigPaths.directory("").resolve("server_ai.json");
        String saved = Files.readString(file);
        Files.delete(file);
        ServerAiSettings.load();
        assertEquals(ServerAiPolicy.FULL, ServerAiSettings.current());
        Files.writeString(file, saved);
        ServerAiSettings.load();

        assertEquals(restricted.allowedMask(), ServerAiSettings.current().allowedMask());
        assertFalse(ServerAiSettings.allows(ServerAiPolicy.Feature.HEARING));
        assertTrue(ServerAiSettings.current().nativeIdle());
        assertTrue(ServerAiSettings.allows(ServerAiPolicy.Feature.COVER));
    }

    @Test
    void bitsOutsideAllMaskCarryNoFeature() {
        ServerAiPolicy policy = new ServerAiPolicy(ServerAiPolicy.ALL_MASK | (1 << 20) | (1 << 31));
        assertEquals(ServerAiPolicy.ALL_MASK, policy.allowedMask());
        assertEquals(ServerAiPolicy.FULL, policy);
    }
}
