/*
 * Drives the NPC policy screen as a player would. Using the configurator wand on an NPC opens the
 * screen on the NPC's stored policy. Edits to detect distance, stance and grenade are then saved
 * and read back from the policy store. Before this, the server AI policy is set to FULL and the
 * player's game mode to field_9220. switchBeside finds an on/off button by where a label is drawn,
 * which ties it to the current layout.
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

import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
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

class TaczNpcFireConfigScreenTest {
    @Test
    void theWandOpensTheNpcsPolicyAndARangeAndStanceSavedThereAreStored() {
        class_3222 player = ClientSession.join("Armorer");
        player.field_13974.method_30118(class_1934.field_9220);
        ServerAiSettings.save(ServerAiPolicy.FULL, ClientSession.server());
        class_3218 level = player.method_51469();
        EntityCustomNpc npc = new EntityCustomNpc(CustomNpcs.CUSTOM_NPC, level);
        npc.method_5814(player.method_23317() + 2, player.method_23318(), player.method_23321());
        level.method_8649(npc);
        // The policy read before any edit is the reference for the first shown distance and for
        // the refused keystroke.
        TaczNpcFirePolicySnapshot stored = TaczNpcFirePolicyStore.loadForUi(npc);
        player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.CONFIGURATOR_WAND.get()));

        // Using the held wand on the NPC through the interaction manager opens the config screen.
        client().field_1761.method_2905(client().field_1724, npc, class_1268.field_5808);
        assertInstanceOf(TaczNpcFireConfigScreen.class, client().field_1755);
        // A profile list that reaches the open Load flyout late rebuilds it without doubling its widgets.
        click(widget(class_4185.class, "screen.tacznpcfire.load"));
        // Counts the widgets while the Load flyout is open, for comparison after the profile list
        // arrives.
        int shownWidgets = client().field_1755.method_25396().size();
        TaczNpcFireNetwork.requestTargetJsonProfiles();
        assertEquals(shownWidgets, client().field_1755.method_25396().size());
        // Clicking Load again closes the flyout before the AI category is opened.
        click(widget(class_4185.class, "screen.tacznpcfire.load"));
        click(widget(class_4185.class, "screen.tacznpcfire.category.ai"));
        assertTrue(ClientSession.shownText().contains(Double.toString(stored.detectDistance)));

        class_342 detectDistance = widget(class_342.class, "screen.tacznpcfire.detect_distance");
        click(detectDistance);
        // Typing before the row's switch is turned on leaves the field at the stored value.
        type("9");
        assertEquals(Double.toString(stored.detectDistance), detectDistance.method_1882());

        // Turns on the switch on the distance row, found by its label as drawn shortened; the
        // field takes input after this.
        click(switchBeside("screen.tacznpcfire.tacz_f..."));
        click(widget(class_342.class, "screen.tacznpcfire.detect_distance"));
        // Ctrl+A selects the current text, so typing 40 replaces it instead of appending.
        press(ClientSession.KEY_A, ClientSession.CONTROL);
        type("40");
        click(widget(class_4185.class, "screen.tacznpcfire.stance"));
        ClientSession.clickText("screen.tacznpcfire.stance.1");
        click(widget(class_4185.class, "screen.tacznpcfire.category.grenade"));
        // The grenade picker is the button labelled m67; choosing smoke stores lrtactical:smoke.
        click(widget(class_4185.class, "m67"));
        ClientSession.clickText("smoke");
        click(widget(class_4185.class, "screen.tacznpcfire.save"));

        TaczNpcFirePolicySnapshot saved = TaczNpcFirePolicyStore.loadForUi(npc);
        assertEquals(40.0, saved.detectDistance);
        assertEquals(1, saved.stance);
        assertEquals("lrtactical:smoke", saved.grenadeThrowableId);
    }

    /** The on/off switch drawn on the row of this (as shown, possibly shortened) label. */
    private static class_4185 switchBeside(String shownLabel) {
        // Rendering a frame returns where the label was drawn, x at index 0 and y at index 1.
        int[] at = client().method_1523(false).textAt(shownLabel);
        for (var child : client().field_1755.method_25396()) {
            // A button matches when its label starts with screen.tacznpcfire.o, its top plus 5 is
            // within one pixel of the text's y, and it lies right of the text. The first match is
            // returned.
            if (child instanceof class_4185 button && button.method_25369().getString().startsWith("screen.tacznpcfire.o")
                    && Math.abs(button.method_46427() + 5 - at[1]) <= 1 && button.method_46426() > at[0]) {
                return button;
            }
        }
        throw new AssertionError("no switch beside " + shownLabel);
    }
}
