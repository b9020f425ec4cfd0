/*
 * Checks the pose editor that opens when the pose core is used on an NPC. A profile name typed
 * into the editor and applied is written as a JSON pose file in the poses config directory. The
 * same name is recorded on the NPC as its custom pose id. Opening and then closing Save As leaves
 * the name unchanged. The pose file is deleted after each test so a later run starts without it.
 */
package net.lorvifen.tacznpcfire.client;

import static net.lorvifen.tacznpcfire.client.ClientSession.click;
import static net.lorvifen.tacznpcfire.client.ClientSession.client;
import static net.lorvifen.tacznpcfire.client.ClientSession.press;
import static net.lorvifen.tacznpcfire.client.ClientSession.type;
import static net.lorvifen.tacznpcfire.client.ClientSession.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.lorvifen.tacznpcfire.TaczNpcPoseDefinition;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaczNpcPoseEditorScreenTest {
    /**
     * The path written for the profile gate_guard, used both to read the saved pose and to remove
     * it afterwards.
     */
    private static Path poseFile() {
        return LorvifenWarfareConfigPaths.directory("poses").resolve("gate_guard.json");
    }

    @AfterEach
    void removePose() throws Exception {
        Files.deleteIfExists(poseFile());
    }

    @Test
    void aPoseNamedInTheEditorIsSavedAsAFileAndAppliedToTheNpc() throws Exception {
        class_3222 player = ClientSession.join("Choreographer");
        player.field_13974.method_30118(class_1934.field_9220);
        class_3218 level = player.method_51469();
        EntityCustomNpc npc = new EntityCustomNpc(CustomNpcs.CUSTOM_NPC, level);
        npc.method_5814(player.method_23317() + 2, player.method_23318(), player.method_23321());
        level.method_8649(npc);
        player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.POSE_CORE.get()));

        client().field_1761.method_2905(client().field_1724, npc, class_1268.field_5808);
        assertInstanceOf(TaczNpcPoseEditorScreen.class, client().field_1755);
        class_342 name = widget(class_342.class, "screen.tacznpcfire.pose_editor.profile_name");
        // The editor opens with a name already in the field, and that name is drawn on screen.
        assertTrue(ClientSession.shownText().contains(name.method_1882()));
        click(name);
        press(ClientSession.KEY_A, ClientSession.CONTROL);
        type("gate_guard");
        click(widget(class_4185.class, "screen.tacznpcfire.pose_editor.apply"));

        // Apply does both: the file's pose id and the NPC's tacznpcfire.idle.customPoseId entry
        // are gate_guard.
        assertEquals("gate_guard", TaczNpcPoseDefinition.fromJson(Files.readString(poseFile())).id);
        assertEquals("gate_guard", TaczNpcFirePolicyStore.readString(npc, "tacznpcfire.idle.customPoseId", ""));

        // Closing Save As unused leaves the profile name as it was.
        click(widget(class_4185.class, "screen.tacznpcfire.pose_editor.save_as"));
        press(256, 0);
        // The name field is looked up again after the key press, to read the value the screen now
        // holds.
        assertEquals("gate_guard", widget(class_342.class, "screen.tacznpcfire.pose_editor.profile_name").method_1882());
    }
}
