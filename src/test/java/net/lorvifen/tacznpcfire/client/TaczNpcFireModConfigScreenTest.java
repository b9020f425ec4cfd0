/*
 * Tests the settings screens reached through Mod Menu and the game editor. One test types a client
 * alert distance, saves it, and checks both the live value and the client TOML file; it then shows
 * that text is refused and the value kept. The other two switch a server AI feature on the server
 * AI tab. The first joined player's save or Apply changes ServerAiSettings, while a second player
 * joined with false leaves it unchanged. Both server tests reset the policy to FULL at the end.
 */
package net.lorvifen.tacznpcfire.client;

import static net.lorvifen.tacznpcfire.client.ClientSession.click;
import static net.lorvifen.tacznpcfire.client.ClientSession.client;
import static net.lorvifen.tacznpcfire.client.ClientSession.press;
import static net.lorvifen.tacznpcfire.client.ClientSession.type;
import static net.lorvifen.tacznpcfire.client.ClientSession.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.terraformersmc.modmenu.ModMenu;

import net.fabricmc.loader.api.FabricLoader;
import net.lorvifen.gameeditor.client.GameEditorConfigScreen;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.TaczNpcFireConfig;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import org.junit.jupiter.api.Test;

class TaczNpcFireModConfigScreenTest {
    @Test
    void aDistanceTypedInModMenusSettingsIsWrittenToTheClientConfigAndTextIsRefused() throws Exception {
        ClientSession.join("Settings");
        // Setting the value first makes the screen open showing a known 32.0.
        TaczNpcFireConfig.CLIENT_VISUAL_ALERT_MAX_DISTANCE.set(32.0);
        client().method_1507(ModMenu.getConfigScreen("lorvifen_warfare", null));
        assertInstanceOf(TaczNpcFireModConfigScreen.class, client().field_1755);
        assertTrue(ClientSession.shownText().contains("32.0"));

        class_342 maxDistance = widget(class_342.class, "screen.tacznpcfire.mod_config.max_distance");
        click(maxDistance);
        // Selecting all before typing makes 48 replace 32.0.
        press(ClientSession.KEY_A, ClientSession.CONTROL);
        type("48");
        click(widget(class_4185.class, "screen.tacznpcfire.save"));

        assertEquals(48.0, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_MAX_DISTANCE.get());
        // Besides the live value, the saved client TOML file must hold maxDistance = 48.0.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("lorvifen_warfare-client.toml");
        assertTrue(Files.readString(file).contains("maxDistance = 48.0"));

        click(maxDistance);
        press(ClientSession.KEY_A, ClientSession.CONTROL);
        // Text that is not a number is not saved, so the value stays 48.0.
        type("far");
        click(widget(class_4185.class, "screen.tacznpcfire.save"));
        assertEquals(48.0, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_MAX_DISTANCE.get());
    }

    @Test
    void anOperatorSwitchesAServerFeatureOnTheServerAiTabAndOthersCannot() {
        ClientSession.join("ServerAdmin");
        // Starting from every feature on makes switching hearing off the only change.
        assertTrue(ServerAiSettings.save(ServerAiPolicy.FULL, ClientSession.server()));
        client().method_1507(ModMenu.getConfigScreen("lorvifen_warfare", null));
        click(widget(class_4185.class, "screen.tacznpcfire.server_ai.title"));
        // The tab is shown before its widgets are looked up; the returned text is not used.
        ClientSession.shownText();

        // A toggle's label joins the feature key and the state key, and the full label is how the
        // button is found.
        String hearingOn = "screen.tacznpcfire.server_ai.feature.hearing: screen.tacznpcfire.server_ai.on";
        click(widget(class_4185.class, hearingOn));
        click(widget(class_4185.class, "screen.tacznpcfire.save"));
        // Hearing is now off while cover, untouched, stays on.
        assertFalse(ServerAiSettings.allows(ServerAiPolicy.Feature.HEARING));
        assertTrue(ServerAiSettings.allows(ServerAiPolicy.Feature.COVER));

        ClientSession.join("Visitor", false);
        client().method_1507(ModMenu.getConfigScreen("lorvifen_warfare", null));
        click(widget(class_4185.class, "screen.tacznpcfire.server_ai.title"));
        ClientSession.shownText();
        String coverOn = "screen.tacznpcfire.server_ai.feature.cover: screen.tacznpcfire.server_ai.on";
        // For the second player the cover button is inactive, and clicking it and saving leaves
        // cover on.
        assertFalse(widget(class_4185.class, coverOn).field_22763);
        click(widget(class_4185.class, coverOn));
        click(widget(class_4185.class, "screen.tacznpcfire.save"));
        assertTrue(ServerAiSettings.allows(ServerAiPolicy.Feature.COVER));
        // Restores the full policy so later tests start with every feature on.
        ServerAiSettings.save(ServerAiPolicy.FULL, ClientSession.server());
    }

    /** The server-AI tab the mod registers in the game editor saves as the mod's own tab does. */
    @Test
    void theGameEditorsServerAiTabSavesForAnOperatorOnly() {
        ClientSession.join("EditorAdmin");
        assertTrue(ServerAiSettings.save(ServerAiPolicy.FULL, ClientSession.server()));
        client().method_1507(new GameEditorConfigScreen());
        click(widget(class_4185.class, "screen.tacznpcfire.server_ai.title"));
        // The game editor's copy of the tab shows the notice text.
        assertTrue(ClientSession.shownText().contains("screen.tacznpcfire.server_ai.notice"));

        click(widget(class_4185.class, "screen.tacznpcfire.server_ai.feature.cover: screen.tacznpcfire.server_ai.on"));
        // In the game editor the change is committed with Apply instead of the save button.
        click(widget(class_4185.class, "Apply"));
        assertFalse(ServerAiSettings.allows(ServerAiPolicy.Feature.COVER));

        ClientSession.join("EditorVisitor", false);
        client().method_1507(new GameEditorConfigScreen());
        click(widget(class_4185.class, "screen.tacznpcfire.server_ai.title"));
        ClientSession.shownText();
        click(widget(class_4185.class, "screen.tacznpcfire.server_ai.feature.hearing: screen.tacznpcfire.server_ai.on"));
        click(widget(class_4185.class, "Apply"));
        // The second player's click and Apply leave hearing on.
        assertTrue(ServerAiSettings.allows(ServerAiPolicy.Feature.HEARING));
        ServerAiSettings.save(ServerAiPolicy.FULL, ClientSession.server());
    }
}
