/*
 * Runs a full hire through the client. The mercenary core used on a managed NPC opens the terms
 * editor, where cost and duration are set to 3 and saved. An empty hand on the NPC then opens the
 * hire confirmation, and holding J shows the HUD where a hold order is given. Server ticks finally
 * run out the contract.
 */
package net.lorvifen.tacznpcfire.client;

import static net.lorvifen.tacznpcfire.client.ClientSession.click;
import static net.lorvifen.tacznpcfire.client.ClientSession.client;
import static net.lorvifen.tacznpcfire.client.ClientSession.press;
import static net.lorvifen.tacznpcfire.client.ClientSession.type;
import static net.lorvifen.tacznpcfire.client.ClientSession.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvifen.tacznpcfire.MercenaryHudEntry;
import net.lorvifen.tacznpcfire.MercenaryTestService;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.Test;

class MercenaryScreensTest {
    private static final int KEY_J = 74;
    private static final int KEY_ESCAPE = 256;

    @Test
    void termsSavedInTheEditorLetThePlayerHireTheNpcAndHoldingJListsItWithItsOrders() {
        class_3222 player = ClientSession.join("Captain");
        player.field_13974.method_30118(class_1934.field_9220);
        class_3218 level = player.method_51469();
        EntityCustomNpc npc = new EntityCustomNpc(CustomNpcs.CUSTOM_NPC, level);
        npc.method_5814(player.method_23317() + 2, player.method_23318(), player.method_23321());
        level.method_8649(npc);
        // The NPC is marked managed before the core is used on it.
        TaczNpcFirePolicyStore.setManaged(npc, true);

        ServerAiSettings.save(ServerAiPolicy.FULL, ClientSession.server());
        player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.MERCENARY_TEST_CORE.get()));
        // Using the core on the NPC opens the terms editor.
        client().field_1761.method_2905(client().field_1724, npc, class_1268.field_5808);
        assertInstanceOf(MercenaryTestConfigScreen.class, client().field_1755);
        // The button labelled disabled is clicked to make the NPC hireable, as the check after
        // saving confirms.
        click(widget(class_4185.class, "screen.tacznpcfire.mercenary_test.disabled"));
        class_342 count = widget(class_342.class, "screen.tacznpcfire.mercenary_test.cost_count");
        click(count);
        // Control+A selects the field's text so the typed value replaces it.
        press(ClientSession.KEY_A, ClientSession.CONTROL);
        type("3");
        click(widget(class_342.class, "screen.tacznpcfire.mercenary_test.duration_seconds"));
        press(ClientSession.KEY_A, ClientSession.CONTROL);
        // A 3-second duration lets the contract end within the tick loop below.
        type("3");
        click(widget(class_4185.class, "screen.tacznpcfire.mercenary_test.save"));
        assertTrue(MercenaryTestService.loadConfig(npc).hireable());
        assertEquals(3, MercenaryTestService.loadConfig(npc).costCount());
        press(KEY_ESCAPE, 0);
        // With the hand emptied, the next use on the NPC opens the hire confirmation instead of
        // the editor.
        player.method_6122(class_1268.field_5808, class_1799.field_8037);

        client().field_1761.method_2905(client().field_1724, npc, class_1268.field_5808);
        assertInstanceOf(MercenaryHireConfirmScreen.class, client().field_1755);
        String name = npc.method_5476().getString();
        assertTrue(ClientSession.shownText().contains(name));
        click(widget(class_4185.class, "screen.tacznpcfire.mercenary_hire.confirm"));
        // Confirming adds the NPC to this player's HUD list.
        assertEquals(1, MercenaryTestService.loadHudEntries(player).size());
        press(KEY_ESCAPE, 0);
        assertNull(client().field_1755);

        // J is held, not pressed; the HUD lists the NPC's name only while J is down.
        ClientSession.hold(KEY_J, true);
        client().method_1574();
        assertTrue(ClientSession.shownText().contains(name));
        ClientSession.clickText("screen.tacznpcfire.mercenary_hud.select_all");
        ClientSession.clickText("screen.tacznpcfire.mercenary_hud.hold");
        List<MercenaryHudEntry> entries = MercenaryTestService.loadHudEntries(player);
        // The hold order is stored as movementCommand 2 on the first entry.
        assertEquals(2, entries.get(0).movementCommand());
        ClientSession.hold(KEY_J, false);
        client().method_1574();
        // Releasing J hides the HUD, so the name is no longer drawn.
        assertTrue(ClientSession.shownText().stream().noneMatch(name::equals));

        // The 3-second contract runs out on the NPC's own ticks: the hire ends and the owner is told.
        for (int tick = 0; tick < 70; tick++) {
            // 70 ticks at 20 per second is 3.5 seconds, just past the 3-second term.
            ClientSession.server().tick();
        }
        assertTrue(player.receivedMessages().stream().anyMatch(m -> m.getString().equals("Mercenary hire period ended.")));
    }
}
