/*
 * Contract hosted by DwAddonConfigScreen and by DRM tabs. Hosts call build with a button factory,
 * poll refresh each frame to rebuild, call render, and place status below contentHeight.
 */
package net.lorvifen.warfare.api.client;

import net.lorvifen.tacznpcfire.client.ServerAiConfigPanel;
import net.minecraft.class_327;
import net.minecraft.class_332;

public interface DwConfigPanel {
	boolean refresh();

	void build(int x, int y, int width, ServerAiConfigPanel.Buttons buttons, Runnable rebuild);

	void render(class_332 graphics, class_327 font, int x, int y, int width);

	void save();

	String status();

	default int contentHeight() {
		return 24;
	}

	default boolean hasApplyButton() {
		return true;
	}
}
