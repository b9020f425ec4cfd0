/*
 * Hosts a DwConfigPanel inside a standalone screen. On init the panel lays out its buttons through
 * a callback that adds them as screen widgets, and each frame the screen draws the themed panel,
 * the title, the panel content and the status text. When panel.refresh reports a change, the
 * screen re-runs method_41843 to rebuild the widgets. Closing returns to the parent screen, and a
 * save shortcut is checked before normal key handling.
 */
package net.lorvifen.warfare.api.client;

import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.DwEditorSaveShortcut;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenRender;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.minecraft.class_1074;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

/** Reusable Minecraft server-AI config shell for addon modules. */
public class DwAddonConfigScreen extends class_437 {
	private final class_437 parent;
	private final String titleKey;
	private final DwConfigPanel panel;

	public DwAddonConfigScreen(class_437 parent, String title, DwConfigPanel panel) {
		super(TaczNpcFireText.translatable(title));
		this.parent = parent;
		this.titleKey = title;
		this.panel = panel;
	}

	/**
	 * Centers a column up to 600 px wide with at least a 12 px margin: a width of 854 gives left
	 * 127, and a width of 500 gives left 12.
	 */
	private int left() {
		return Math.max(12, (this.field_22789 - 600) / 2);
	}

	/**
	 * Pairs with left(): at a screen width of 500 this gives 476, leaving 12 px on each side.
	 */
	private int width() {
		return Math.min(600, this.field_22789 - 24);
	}

	@Override
	protected void method_25426() {
		// Content starts 16 px inside the panel and 62 px from the top. render receives the same
		// origin and width, so the built buttons and the drawn content line up. method_41843 is
		// handed in as the rebuild callback.
		this.panel.build(left() + 16, 62, width() - 32, (x, y, w, label, action) ->
			this.method_37063(TaczNpcFireUiTheme.flatButton(x, y, w, 20, label, button -> action.run())), this::method_41843);
		if (this.panel.hasApplyButton()) {
			// The save and back buttons sit 38 px above the bottom edge. Save is at the left and
			// appears only when the panel asks for it; back is at the right.
			this.method_37063(TaczNpcFireUiTheme.flatButton(left() + 16, this.field_22790 - 38, 100, 22, class_1074.method_4662("screen.tacznpcfire.save"), button -> this.panel.save()));
		}
		this.method_37063(TaczNpcFireUiTheme.flatButton(left() + width() - 116, this.field_22790 - 38, 100, 22, class_1074.method_4662("gui.back"), button -> this.method_25419()));
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		this.method_25420(graphics, mouseX, mouseY, delta);
		TaczNpcFireUiTheme.drawPanel(graphics, left(), 18, width(), this.field_22790 - 36);
		graphics.method_51433(this.field_22793, class_1074.method_4662(this.titleKey), left() + 16, 32, -1511688, false);
		// refresh is polled every frame, and a true result re-initializes the widgets before the
		// content is drawn.
		if (this.panel.refresh()) {
			this.method_41843();
		}
		this.panel.render(graphics, this.field_22793, left() + 16, 62, width() - 32);
		// Status text starts 12 px below panel.contentHeight, so a panel with taller content must
		// report that height or the status overlaps it.
		TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793, this.panel.status(), left() + 16, 62 + this.panel.contentHeight() + 12, width() - 32, -3547393, 4);
		TaczNpcFireScreenRender.renderWidgets(this, graphics, mouseX, mouseY, delta);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		return TaczNpcFireScreenInput.mouseClicked(this, this.method_25396(), mouseX, mouseY, button);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		return TaczNpcFireScreenInput.mouseReleased(this, this.method_25396(), mouseX, mouseY, button);
	}

	@Override
	public void method_25419() {
		// Closing reopens the parent screen given at construction.
		this.field_22787.method_1507(this.parent);
	}

	@Override
	public List<? extends class_364> method_25396() {
		return super.method_25396();
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// The save shortcut gets the first chance at each key, and only keys it does not handle
		// reach the default handling.
		if (DwEditorSaveShortcut.handle(this, keyCode, scanCode, modifiers)) {
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}
}
