/*
 * Saves an NPC as a clone, opens the library by using the configurator wand with no target, then
 * spawns a copy from the chosen row and deletes the saved clone, checking the NPC count and the
 * drawn list.
 */
package net.lorvifen.tacznpcfire.client;

import static net.lorvifen.tacznpcfire.client.ClientSession.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.Test;

class EntityCloneLibraryScreenTest {
    private static long npcs(class_3218 level) {
        // Counts custom NPCs in the level, so a spawn can be shown to add exactly one.
        return level.allEntities().stream().filter(EntityCustomNpc.class::isInstance).count();
    }

    /** The server takes one clone operation per player at a time; a user waits as long between two. */
    private static void waitBetweenOperations() throws InterruptedException {
        // Called before both the spawn and the delete.
        Thread.sleep(350);
    }

    @Test
    void theWandInTheAirListsSavedClonesAndSpawnsAndDeletesThem() throws InterruptedException {
        class_3222 player = ClientSession.join("Archivist");
        player.field_13974.method_30118(class_1934.field_9220);
        class_3218 level = player.method_51469();
        EntityCustomNpc npc = new EntityCustomNpc(CustomNpcs.CUSTOM_NPC, level);
        npc.method_5814(player.method_23317() + 2, player.method_23318(), player.method_23321());
        level.method_8649(npc);
        // The clone is saved before the wand is used, so the library has a row to show.
        TaczNpcFireNetwork.saveEntityClone(npc.method_5628(), "sentry_clone");

        player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.CONFIGURATOR_WAND.get()));
        client().field_1761.method_2919(client().field_1724, class_1268.field_5808);
        assertInstanceOf(EntityCloneLibraryScreen.class, client().field_1755);
        List<String> shown = ClientSession.shownText();
        // The row's full text is taken from the frame, since clickText needs the exact drawn
        // string.
        String row = shown.stream().filter(line -> line.contains("sentry_clone")).findFirst()
                .orElseThrow();

        long before = npcs(level);
        waitBetweenOperations();
        // The row is selected first because spawn acts on the selected clone.
        ClientSession.clickText(row);
        ClientSession.clickText("screen.tacznpcfire.entity_clone.spawn");
        assertEquals(before + 1, npcs(level));

        waitBetweenOperations();
        ClientSession.clickText("screen.tacznpcfire.entity_clone.delete");
        // Deleting needs a second click on the confirm text before the row leaves the list.
        ClientSession.clickText("screen.tacznpcfire.entity_clone.delete_confirm");
        assertTrue(ClientSession.shownText().stream().noneMatch(line -> line.contains("sentry_clone")));
    }
}
