// Stand-in for the Lorvifen game editor: a config tab another mod adds to the editor's settings. The
// editor lays it out (init), draws it each frame (render), applies it when the Apply button is
// pressed (apply, only if it has one) and drops its pending edits when another tab is opened.
package net.lorvifen.gameeditor.api.client;

import net.minecraft.class_332;

public interface LorvifenConfigTab {
	boolean hasApplyButton();

	void discard();

	void init(LorvifenConfigTabContext context);

	void render(LorvifenConfigTabContext context, class_332 graphics, int mouseX, int mouseY, float delta);

	void apply(LorvifenConfigTabContext context);
}
