// Stand-in for the Lorvifen game editor: its client API, here only the config tabs other mods add to
// the editor's settings. Each tab is kept by id with its title, place (order) and a factory that
// builds a fresh tab each time the editor opens it.
package net.lorvifen.gameeditor.api.client;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class LorvifenRpgMakerClientApi {
	private static final Map<String, ConfigTab> CONFIG_TABS = new LinkedHashMap<>();

	private LorvifenRpgMakerClientApi() {
	}

	/** Adds a tab, or replaces the one registered under the same id. */
	public static synchronized void registerConfigTab(String id, String title, int order, Supplier<? extends LorvifenConfigTab> factory) {
		CONFIG_TABS.put(id, new ConfigTab(title, order, factory));
	}

	/** The registered tabs, in their order. */
	public static synchronized List<ConfigTab> configTabs() {
		return CONFIG_TABS.values().stream().sorted(Comparator.comparingInt(ConfigTab::order)).toList();
	}

	public record ConfigTab(String title, int order, Supplier<? extends LorvifenConfigTab> factory) {
	}
}
