// Stand-in for the Lorvifen game editor: its settings screen, reduced to the config tabs registered
// through LorvifenRpgMakerClientApi. A row of tab buttons on top opens a tab; the open tab adds its
// buttons in the content area, draws there each frame, and is applied with the Apply button.
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.api.client.LorvifenConfigTab;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTabContext;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class GameEditorConfigScreen extends class_437 implements LorvifenConfigTabContext {
	private static final int TAB_WIDTH = 120;
	private LorvifenConfigTab tab;
	private String status = "";

	public GameEditorConfigScreen() {
		super(class_2561.method_43470("Game editor"));
	}

	@Override
	protected void method_25426() {
		int x = contentX();
		for (LorvifenRpgMakerClientApi.ConfigTab entry : LorvifenRpgMakerClientApi.configTabs()) {
			addButton(x, 10, TAB_WIDTH, entry.title(), button -> open(entry.factory().get()));
			x += TAB_WIDTH + 4;
		}
		if (tab != null) {
			tab.init(this);
			if (tab.hasApplyButton()) {
				addButton(contentX(), field_22790 - 30, 100, "Apply", button -> tab.apply(this));
			}
		}
	}

	private void open(LorvifenConfigTab next) {
		if (tab != null) {
			tab.discard();
		}
		tab = next;
		status = "";
		rebuild();
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		if (tab != null) {
			tab.render(this, graphics, mouseX, mouseY, delta);
		}
		graphics.method_51433(field_22793, status, contentX(), field_22790 - 50, 0xFFFFFFFF, false);
		super.method_25394(graphics, mouseX, mouseY, delta);
	}

	@Override
	public int contentX() {
		return 20;
	}

	@Override
	public int contentY() {
		return 40;
	}

	@Override
	public int contentWidth() {
		return field_22789 - 40;
	}

	@Override
	public class_327 font() {
		return field_22793;
	}

	@Override
	public class_4185 addButton(int x, int y, int width, String label, class_4185.class_4241 onPress) {
		return method_37063(new class_4185(x, y, width, 20, class_2561.method_43470(label), onPress, class_4185.field_40754) {
		});
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public void rebuild() {
		method_41843();
	}
}
