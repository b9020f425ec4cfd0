/*
 * Registers the server AI tab under its id and title key, with a factory that makes a new
 * ServerAiConfigPanel.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.warfare.api.client.DwDrmConfigTabs;

final class ServerAiDrmConfigTab {
    private ServerAiDrmConfigTab() {
    }

    static void register() {
        DwDrmConfigTabs.register("lorvifen_warfare:server_ai",
                "screen.tacznpcfire.server_ai.title", 210, ServerAiConfigPanel::new);
    }
}
