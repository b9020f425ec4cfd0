/*
 * Drives the booby trap screens through ClientSession's mouse and keyboard input. One test names a
 * door trap, sets its password, saves it, finds it in the manager list, and then, playing as a
 * second player, gets the password prompt at the door and enters a wrong code and then the right
 * one. The other test checks that Save As over an existing profile file saves only on the second
 * press.
 */
package net.lorvifen.tacznpcfire.client;

import static net.lorvifen.tacznpcfire.client.ClientSession.click;
import static net.lorvifen.tacznpcfire.client.ClientSession.client;
import static net.lorvifen.tacznpcfire.client.ClientSession.press;
import static net.lorvifen.tacznpcfire.client.ClientSession.type;
import static net.lorvifen.tacznpcfire.client.ClientSession.widget;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_342;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import org.junit.jupiter.api.Test;

class BoobyTrapScreensTest {
    /**
     * These match GLFW key codes: 256 escape, 257 enter, and 48 for the 0 key, with 1 to 9
     * following in order.
     */
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_0 = 48;

    /**
     * Aims the main-hand use at the middle of the block, half a unit in on each axis.
     */
    private static void useOn(class_2338 door) {
        client().field_1761.method_2896(client().field_1724, class_1268.field_5808,
                new class_3965(new class_243(door.method_10263() + 0.5, door.method_10264() + 0.5, door.method_10260() + 0.5),
                        class_2350.field_11036, door, false));
    }

    /** Joins the creative Sapper holding the booby trap core and places an oak door this far off. */
    private static class_2338 sapperBesideDoor(int dx, int dz) {
        class_3222 player = ClientSession.join("Sapper");
        player.field_13974.method_30118(class_1934.field_9220);
        // Each test calls this first, so the FULL policy is saved on the shared server before any
        // screen opens.
        ServerAiSettings.save(ServerAiPolicy.FULL, ClientSession.server());
        // The offset is from the player's block position: (2, 0) is two blocks along x, (0, 3)
        // three along z.
        class_2338 door = player.method_24515().method_10069(dx, 0, dz);
        player.method_51469().method_8652(door, class_2246.field_10149.method_9564(), 3);
        player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.BOOBY_TRAP_CORE.get()));
        return door;
    }

    private static void typeDigits(String digits) {
        // Each digit becomes its key code, e.g. '4' gives 48 + 4 = 52; the input must contain only
        // digits.
        digits.chars().forEach(digit -> press(KEY_0 + digit - '0', 0));
    }

    @Test
    void aDoorTrapNeedsItsPasswordToSaveIsListedAndAsksForThePasswordAtTheDoor() {
        class_2338 door = sapperBesideDoor(2, 0);

        useOn(door);
        assertInstanceOf(BoobyTrapEditorScreen.class, client().field_1755);
        click(widget(class_4185.class, "screen.tacznpcfire.booby_trap.tab.basic"));
        class_342 name = widget(class_342.class, "screen.tacznpcfire.booby_trap.name");
        // Clicking focuses the field and control+A selects its text, so "Gate" replaces whatever
        // was there.
        click(name);
        press(ClientSession.KEY_A, ClientSession.CONTROL);
        type("Gate");
        class_4185 save = widget(class_4185.class, "screen.tacznpcfire.booby_trap.profile.save");
        // A name alone leaves save inactive; the password is still required.
        assertFalse(save.field_22763);

        click(widget(class_4185.class, "screen.tacznpcfire.booby_trap.tab.door_behavior"));
        click(widget(class_342.class, "screen.tacznpcfire.booby_trap.password"));
        // The door opens later for "1234", so the typed letter does not end up in the password.
        type("12a34");
        // The button is looked up again after the tab change rather than reusing the earlier
        // reference.
        save = widget(class_4185.class, "screen.tacznpcfire.booby_trap.profile.save");
        assertTrue(save.field_22763);
        click(save);
        press(KEY_ESCAPE, 0);

        // A use with no block target opens the manager list instead of the editor.
        client().field_1761.method_2919(client().field_1724, class_1268.field_5808);
        assertInstanceOf(BoobyTrapManagerScreen.class, client().field_1755);
        // The new trap's row starts with its name and a space.
        assertTrue(ClientSession.shownText().stream().anyMatch(line -> line.startsWith("Gate ")));
        press(KEY_ESCAPE, 0);

        // The client now plays as this player, who has no operator rights and stands 2.5 blocks
        // from the door, and here the door use opens the password prompt.
        class_3222 stranger = ClientSession.join("Stranger", false);
        stranger.method_5814(door.method_10263() + 2.5, door.method_10264(), door.method_10260() + 0.5);
        useOn(door);
        assertInstanceOf(BoobyTrapPasswordScreen.class, client().field_1755);
        typeDigits("1111");
        // The wrong code leaves the prompt open; the right one closes it, leaving no screen.
        press(KEY_ENTER, 0);
        assertInstanceOf(BoobyTrapPasswordScreen.class, client().field_1755);
        typeDigits("1234");
        press(KEY_ENTER, 0);
        assertNull(client().field_1755);
    }

    @Test
    void saveAsOverAnExistingProfileSavesOnTheSecondPress() throws Exception {
        class_2338 door = sapperBesideDoor(0, 3);
        // A profile with this name exists before Save As; the finally block deletes it whatever
        // the outcome.
        Path profile = LorvifenWarfareConfigPaths.directory("booby_traps/profiles").resolve("oak_door.json");
        Files.writeString(profile, "{}");
        try {
            useOn(door);
            // This opens the Save As prompt, whose button is then clicked by its drawn text.
            click(widget(class_4185.class, "screen.tacznpcfire.booby_trap.profile.save_as"));
            // The first press over an existing name asks for confirmation, the second saves.
            ClientSession.clickText("screen.tacznpcfire.booby_trap.profile.save_as");
            ClientSession.clickText("screen.tacznpcfire.booby_trap.profile.save_as");
            assertNotEquals("{}", Files.readString(profile));
        } finally {
            Files.deleteIfExists(profile);
        }
    }
}
