/*
 * Checks the pose packets against the pose config directory with a known profile on disk. savePose
 * writes SAVED from the low-ready template before each test, and removePoses deletes it and any
 * "guard" file afterwards. Requests name an entity id that no spawned entity has, so both tests
 * exercise the server's answer when the id resolves to nothing.
 */
package net.lorvifen.tacznpcfire.network;

import static net.lorvifen.tacznpcfire.network.NetworkSession.field;
import static net.lorvifen.tacznpcfire.network.NetworkSession.receivedOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcPoseDefinition;
import net.lorvifen.tacznpcfire.TaczNpcPoseStorage;
import net.minecraft.class_1934;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaczNpcPosePacketsTest {
    private static final int UNKNOWN_ENTITY_ID = 876_543;
    /** 96 characters, the wire limit of a pose profile name. */
    private static final String SAVED = "sentry_" + "c".repeat(89);

    private static Path poseFile(String name) {
        return LorvifenWarfareConfigPaths.directory("poses").resolve(name + ".json");
    }

    @BeforeEach
    void savePose() throws Exception {
        TaczNpcPoseStorage.saveDefinition(SAVED, TaczNpcPoseDefinition.lowReadyTemplate());
    }

    @AfterEach
    void removePoses() throws Exception {
        Files.deleteIfExists(poseFile(SAVED));
        Files.deleteIfExists(poseFile("guard"));
    }

    @Test
    void libraryForAnUnknownEntityListsNoProfiles() {
        class_3222 player = NetworkSession.connect("PoseBrowser");
        player.field_13974.method_30118(class_1934.field_9220);

        // Although SAVED is on disk, the library for an unresolved entity lists no profiles, yet
        // it still reports the storage root.
        TaczNpcFireNetwork.requestPoseLibrary(UNKNOWN_ENTITY_ID);

        Object library = receivedOnce("PoseLibraryPacket");
        assertEquals(TaczNpcPoseStorage.displayRoot(), field(library, "displayRoot"));
        assertEquals(List.of(), field(library, "profiles"));
    }

    @Test
    void saveWithoutAHeldPoseCoreWritesNothing() {
        class_3222 player = NetworkSession.connect("PoseWriter");
        player.field_13974.method_30118(class_1934.field_9220);

        // The player is in the configurator's mode, so the failure here comes from the missing
        // held pose core and not from permission.
        TaczNpcFireNetwork.savePoseProfile(UNKNOWN_ENTITY_ID, "guard", TaczNpcPoseDefinition.emptyTemplate().toJson(), true);

        Object result = receivedOnce("PoseSaveResultPacket");
        assertEquals("guard", field(result, "profileName"));
        assertEquals(false, field(result, "success"));
        assertEquals("", field(result, "json"));
        List<String> profiles = field(result, "profiles");
        // A failed save still returns the current full list, which contains SAVED, and it writes
        // no file; the reason reaches the player's chat as a translation key.
        assertEquals(TaczNpcPoseStorage.listProfiles(), profiles);
        assertTrue(profiles.contains(SAVED));
        assertFalse(Files.exists(poseFile("guard")));
        assertEquals("message.tacznpcfire.pose_core.held_required", NetworkSession.lastChat(player));
    }
}
