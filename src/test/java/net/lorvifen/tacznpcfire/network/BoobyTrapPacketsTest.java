/*
 * Sends booby-trap profile save, list and load requests from the in-JVM client and checks both the
 * replies and the profile file on disk. A player with the booby trap core in the main hand can
 * save a profile and load it back. A player with an empty hand gets refusals, empty lists and no
 * file. Each test connects first, so only its own replies are recorded, and removeProfile deletes
 * the file afterwards so a saved profile cannot make the refusal test's file check fail.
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

import net.lorvifen.tacznpcfire.BoobyTrapProfileCodec;
import net.lorvifen.tacznpcfire.BoobyTrapProfileStorage;
import net.lorvifen.tacznpcfire.BoobyTrapSnapshot;
import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BoobyTrapPacketsTest {
    /** 64 characters, the wire limit of a trap profile name. */
    private static final String NAME = "door_" + "d".repeat(59);

    private static Path profileFile() {
        // The profile lives at booby_traps/profiles/NAME.json under the config directory; the save
        // test reads it, the refusal test checks it is absent, and cleanup deletes it.
        return LorvifenWarfareConfigPaths.directory("booby_traps/profiles").resolve(NAME + ".json");
    }

    @AfterEach
    void removeProfile() throws Exception {
        Files.deleteIfExists(profileFile());
    }

    @Test
    void trapProfileSavedWithTheCoreHeldLoadsBack() throws Exception {
        class_3222 player = NetworkSession.connect("TrapSetter");
        player.field_13974.method_30118(class_1934.field_9220);
        player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.BOOBY_TRAP_CORE.get()));
        String json = BoobyTrapProfileCodec.toJson(BoobyTrapSnapshot.defaults());

        TaczNpcFireNetwork.saveBoobyTrapProfile(NAME, json);

        String stored = Files.readString(profileFile(), StandardCharsets.UTF_8);
        Object saved = receivedOnce("ProfileSaveResultPacket");
        assertTrue(NetworkSession.<Boolean>field(saved, "success"));
        // The reply carries the full stored list, not just the new name, so it must equal what
        // BoobyTrapProfileStorage lists after the save.
        assertEquals(BoobyTrapProfileStorage.listProfiles(), field(saved, "profiles"));
        assertTrue(NetworkSession.<List<String>>field(saved, "profiles").contains(NAME));
        TaczNpcFireNetwork.requestBoobyTrapProfile(NAME);
        Object loaded = receivedOnce("ProfileDataPacket");
        assertTrue(NetworkSession.<Boolean>field(loaded, "success"));
        // The load reply's json is compared as a string with the file text read right after the
        // save.
        assertEquals(stored, field(loaded, "json"));
        assertEquals(BoobyTrapProfileStorage.displayProfilePath(NAME), field(loaded, "displayPath"));
    }

    @Test
    void withoutTheCoreProfilesAreNeitherSavedNorListed() {
        class_3222 player = NetworkSession.connect("TrapVisitor");
        player.field_13974.method_30118(class_1934.field_9220);
        player.method_6122(class_1268.field_5808, class_1799.field_8037);

        TaczNpcFireNetwork.saveBoobyTrapProfile(NAME, BoobyTrapProfileCodec.toJson(BoobyTrapSnapshot.defaults()));
        TaczNpcFireNetwork.requestBoobyTrapProfiles();

        Object saved = receivedOnce("ProfileSaveResultPacket");
        assertEquals(false, field(saved, "success"));
        assertEquals(List.of(), field(saved, "profiles"));
        assertFalse(Files.exists(profileFile()));
        Object listed = receivedOnce("ProfilesPacket");
        assertEquals(List.of(), field(listed, "profiles"));
        // Even when refused, the list reply still names the display root of the profile directory.
        assertEquals(BoobyTrapProfileStorage.displayRoot(), field(listed, "directory"));
    }
}
