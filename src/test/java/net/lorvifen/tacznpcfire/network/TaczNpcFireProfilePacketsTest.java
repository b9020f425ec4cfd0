/*
 * Drives the target-profile packets end to end through a connected test session. A client-side
 * call on TaczNpcFireNetwork reaches the server, which writes or reads a JSON file under the
 * target_entities config directory and answers with a packet that receivedOnce picks out by name.
 * Each reply's fields are compared with TaczNpcFireTargetJsonStorage's own answers, so the
 * listings and display paths are checked against storage rather than hard-coded. All tests use one
 * fixed profile name, and removeProfile deletes its file after every test so a leftover cannot
 * satisfy the permission test's existence check.
 */
package net.lorvifen.tacznpcfire.network;

import static net.lorvifen.tacznpcfire.network.NetworkSession.field;
import static net.lorvifen.tacznpcfire.network.NetworkSession.receivedOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireTargetJsonStorage;
import net.minecraft.class_1934;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaczNpcFireProfilePacketsTest {
    /** 128 characters, the wire limit of a profile name. */
    private static final String NAME = "squad_" + "a".repeat(122);

    /**
     * Resolves where the server should write NAME, so the tests can read the file directly instead
     * of through the packets.
     */
    private Path profileFile() {
        return LorvifenWarfareConfigPaths.directory("target_entities").resolve(NAME + ".json");
    }

    @AfterEach
    void removeProfile() throws Exception {
        Files.deleteIfExists(profileFile());
    }

    @Test
    void targetProfileSavedFromTheClientListsAndLoadsBack() throws Exception {
        // The mode change matters: the visitor test connects without it, and its save is refused.
        NetworkSession.connect("ProfileEditor").field_13974.method_30118(class_1934.field_9220);
        // The whole 1 MiB-character limit, with characters that take two and three UTF-8 bytes.
        String filler = "é中".repeat(1024 * 1024 / 2 - 8);
        String json = "{\"note\":\"" + filler + "\"}";
        // Pads with spaces to exactly 1,048,576 characters. The filler is 524,280 two-character
        // pairs (1,048,560 characters), the wrapper adds 11, so 5 spaces follow. In UTF-8 each
        // pair takes 5 bytes, so the payload on disk is far larger than its character count.
        json = json + " ".repeat(1024 * 1024 - json.length());
        assertEquals(1024 * 1024, json.length());

        TaczNpcFireNetwork.saveTargetJsonProfile(NAME, json);

        assertEquals(json, Files.readString(profileFile(), StandardCharsets.UTF_8));
        Object saved = receivedOnce("ProfileSaveResultPacket");
        assertEquals(NAME, field(saved, "profileName"));
        assertTrue(NetworkSession.<Boolean>field(saved, "success"));
        assertEquals(TaczNpcFireTargetJsonStorage.displayProfilePath(NAME), field(saved, "displayPath"));
        // The reply carries the full profile list as storage reports it after the write, so it
        // must already include the new name.
        assertEquals(TaczNpcFireTargetJsonStorage.listProfiles(), field(saved, "profiles"));
        assertTrue(NetworkSession.<List<String>>field(saved, "profiles").contains(NAME));

        // Loading back crosses the wire again, so the 1 MiB text is checked in both directions.
        TaczNpcFireNetwork.requestTargetJsonProfile(NAME);
        Object loaded = receivedOnce("ProfileDataPacket");
        assertTrue(NetworkSession.<Boolean>field(loaded, "success"));
        assertEquals(json, field(loaded, "json"));

        TaczNpcFireNetwork.requestTargetJsonProfiles();
        Object listed = receivedOnce("ProfilesPacket");
        assertEquals(TaczNpcFireTargetJsonStorage.listProfiles(), field(listed, "profiles"));
        assertEquals(TaczNpcFireTargetJsonStorage.displayRoot(), field(listed, "displayRoot"));
    }

    @Test
    void aPlayerWhoMayNotUseTheConfiguratorSavesNoProfile() {
        NetworkSession.connect("ProfileVisitor");

        TaczNpcFireNetwork.saveTargetJsonProfile(NAME, "{}");

        assertFalse(Files.exists(profileFile()));
        // Refusal is silent: there is no file and no result packet at all, rather than a failure
        // reply.
        assertTrue(NetworkSession.received("ProfileSaveResultPacket").isEmpty());
    }

    @Test
    void missingProfileLoadsAsFailureWithEmptyText() {
        NetworkSession.connect("ProfileReader");

        TaczNpcFireNetwork.requestTargetJsonProfile("no_such_profile");

        Object loaded = receivedOnce("ProfileDataPacket");
        // A missing profile still gets a reply that echoes the requested name, with success false
        // and an empty string rather than null text.
        assertEquals("no_such_profile", field(loaded, "profileName"));
        assertEquals(false, field(loaded, "success"));
        assertEquals("", field(loaded, "json"));
    }
}
