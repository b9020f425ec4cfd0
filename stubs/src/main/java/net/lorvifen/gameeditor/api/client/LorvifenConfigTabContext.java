// Stand-in for the Lorvifen game editor: what the editor offers the open config tab: the content
// area, the font, buttons added to the editor's screen, a status line, and a rebuild of the tab's
// widgets.
package net.lorvifen.gameeditor.api.client;

import net.minecraft.class_327;
import net.minecraft.class_4185;

public interface LorvifenConfigTabContext {
	int contentX();

	int contentY();

	int contentWidth();

	class_327 font();

	class_4185 addButton(int x, int y, int width, String label, class_4185.class_4241 onPress);

	void setStatus(String status);

	void rebuild();
}
