/*
 * Edits a draft copy of this mod's client settings, one category at a time, and writes the draft
 * back to TaczNpcFireConfig when the user saves. method_25426 reads the config only on its first
 * run. On every later run it copies the visible text boxes into draft strings, drops the box
 * references and rebuilds the current category's widgets; method_41843 clears the screen and
 * reruns it. Drawing, hit tests and mouse input all divide by the same renderScale factor, so
 * widgets and hand-drawn rows share one coordinate space. While the modal RGB picker is open, it
 * takes mouse and key input before any widget does. Text-box calls and translations go through
 * reflection, which tries a first method name and then a second.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.tacznpcfire.TaczNpcFireConfig;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8030;

final class TaczNpcFireModConfigScreen extends class_437 {
	/**
	 * Colors are packed ARGB ints with alpha in the top byte; the two row fills are partly
	 * transparent so the panel shows through them.
	 */
	private static final int COLOR_PANEL_FILL = 0xE61F2228;
	private static final int COLOR_PANEL_BORDER = 0xFF3A3F4A;
	private static final int COLOR_ACTIVE_BORDER = 0xFF9DC5FF;
	private static final int COLOR_ACCENT = 0xFFA7FF70;
	private static final int COLOR_TEXT = 0xFFE8EEF8;
	private static final int COLOR_MUTED = 0xFFC9DEFF;
	private static final int COLOR_BUTTON_FILL = 0xFF20242C;
	private static final int COLOR_BUTTON_HOVER_FILL = 0xFF2F3540;
	private static final int COLOR_ROW_FILL = 0x661A1F27;
	private static final int COLOR_ROW_HOVER = 0x77263848;

	/**
	 * Screen that closeToParent reopens when this one is left.
	 */
	private final class_437 parent;
	/**
	 * Keeps its own state and its own save path, and is used only while SERVER_AI is the active
	 * category.
	 */
	private final ServerAiConfigPanel serverAiPanel = new ServerAiConfigPanel();
	/**
	 * Cleared and refilled on every build; hoveredRegion searches it from the end, so regions
	 * added later win where regions overlap.
	 */
	private final List<HoverRegion> hoverRegions = new ArrayList<>();
	/**
	 * Records each text box's rectangle as the box is created, for the frame pass in renderScreen.
	 */
	private final List<InputFrame> inputFrames = new ArrayList<>();

	/**
	 * Kept as a field so that it survives rebuilds; it picks the widgets, the row heights,
	 * controlWidth and the hint wrapping.
	 */
	private ConfigCategory activeCategory = ConfigCategory.GENERAL;
	/**
	 * Draft render style; it is pushed into the preview as soon as it changes, before any save.
	 */
	private TaczNpcFireUiRenderStyle uiRenderStyle = TaczNpcFireUiRenderStyle.TEXTURE;
	/**
	 * Makes sure the config is read once per screen instance, so a rebuild after a resize or a
	 * category switch keeps unsaved edits.
	 */
	private boolean loadedFromConfig;
	/**
	 * Vertical distance between setting rows; measureRowStep recomputes it on each build and never
	 * returns less than 44.
	 */
	private int settingRowStep = 44;

	/**
	 * Draft toggles: the button lambdas flip them, toggleValue reads them back for each switch's
	 * state, and saveConfig writes them out.
	 */
	private boolean uiSoundsEnabled;
	private boolean visualAlertsEnabled;
	private boolean showSuspicious;
	private boolean showLastSeen;
	private boolean showAlerted;
	private boolean showEngaged;
	private boolean textShadow;

	/**
	 * Draft values are kept as raw strings so that invalid input survives a rebuild; they are
	 * parsed and clamped only in saveConfig.
	 */
	private String pointBlankHitShakeIntervalText;
	private String pointBlankKnockbackIntervalText;
	private String uiSoundVolumeText;
	private String maxDistanceText;
	private String holdMsText;
	private String scaleText;
	private String yOffsetText;
	private String suspiciousText;
	private String lastSeenText;
	private String alertedText;
	private String engagedText;
	private String suspiciousColor;
	private String lastSeenColor;
	private String alertedColor;
	private String engagedColor;

	/**
	 * A box reference is non-null only while its category is on screen; each build clears these,
	 * so syncDraftFields skips boxes that no longer exist.
	 */
	private class_342 maxDistanceBox;
	private class_342 holdMsBox;
	private class_342 scaleBox;
	private class_342 yOffsetBox;
	private class_342 suspiciousTextBox;
	private class_342 lastSeenTextBox;
	private class_342 alertedTextBox;
	private class_342 engagedTextBox;
	private class_342 suspiciousColorBox;
	private class_342 lastSeenColorBox;
	private class_342 alertedColorBox;
	private class_342 engagedColorBox;
	private class_342 pointBlankHitShakeIntervalBox;
	private class_342 pointBlankKnockbackIntervalBox;
	private class_342 uiSoundVolumeBox;

	/**
	 * Picker state: the box being edited, its text when the picker opened (restored on cancel),
	 * the row's fallback (used by reset), and the working R, G and B channels from 0 to 255.
	 */
	private boolean colorPickerOpen;
	private class_342 colorPickerBox;
	private String colorPickerLabel = "";
	private String colorPickerOriginalValue = "";
	private int colorPickerFallback = 0xffffff;
	private int colorPickerR = 255;
	private int colorPickerG = 255;
	private int colorPickerB = 255;

	/**
	 * The title is resolved through tr, so a failed lookup shows the raw key.
	 */
	TaczNpcFireModConfigScreen(class_437 parent) {
		super(TaczNpcFireText.literal(tr("screen.tacznpcfire.mod_config.title")));
		this.parent = parent;
	}

	/**
	 * Builds the widgets for the active category. The sync on later runs must come before
	 * clearFieldReferences, because once the references are dropped the text typed into the old
	 * boxes can no longer be read.
	 */
	@Override
	protected void method_25426() {
		if (!loadedFromConfig) {
			loadDraftFromConfig();
		} else {
			syncDraftFields();
		}
		clearFieldReferences();
		hoverRegions.clear();
		inputFrames.clear();
		// Measured before any widget is placed, because every builder below steps rows by
		// settingRowStep.
		settingRowStep = measureRowStep();

		int left = panelLeft();
		int top = panelTop();
		int navX = left + 18;
		int navY = top + 54;
		int navW = 128;
		int contentX = contentLeft();
		int controlX = controlLeft();
		// The first row's position depends on how many lines the category hint wraps to at the
		// current width.
		int rowY = firstRowY();

		// ── Category navigation ──
		for (ConfigCategory category : ConfigCategory.values()) {
			// Buttons are stacked 27 px apart by ordinal, so the enum's declaration order is the
			// on-screen order, with SERVER_AI at navY.
			int y = navY + category.ordinal() * 27;
			// The selected-state supplier compares against activeCategory at render time. The
			// press handler syncs the draft before switching so that typed text carries over, then
			// rebuilds.
			class_4185 button = TaczNpcFireUiTheme.selectedCategoryButton(
					navX, y, navW, 21, tr(category.labelKey), () -> category == activeCategory,
					b -> { syncDraftFields(); activeCategory = category; method_41843(); });
			method_37063(button);
			addHover(navX, y, navW, 21, category.tooltipKey);
		}

		switch (activeCategory) {
			// The server AI panel receives the content width, a factory that wraps its actions in
			// flat buttons, and the rebuild callback.
			case SERVER_AI -> serverAiPanel.build(contentX, rowY, panelWidth() - (contentX - left) - 18,
					(x, y, w, label, action) -> method_37063(flatButton(x, y, w, 20,
							TaczNpcFireText.literal(label), b -> action.run())),
					this::method_41843);
			case GENERAL -> addGeneralWidgets(controlX, rowY);
			case APPEARANCE -> addAppearanceWidgets(controlX, rowY);
			case SOUND -> addSoundWidgets(controlX, rowY);
			case GUNS -> addGunWidgets(controlX, rowY);
			case VISIBILITY -> addVisibilityWidgets(controlX, rowY);
			case TEXT -> addTextWidgets(controlX, rowY);
			case COLORS -> addColorWidgets(controlX, rowY);
			case POSITION -> addPositionWidgets(controlX, rowY);
		}

		// ── Bottom save/cancel ──
		int footerY = top + panelHeight() - 34;
		int buttonW = 92;
		int gap = 12;
		int rightX = left + panelWidth() - (buttonW * 2 + gap + 18);
		// Saving leaves the screen open; only the second button or closing the screen returns to
		// the parent.
		method_37063(flatButton(rightX, footerY, buttonW, 20,
				TaczNpcFireText.literal(tr("screen.tacznpcfire.save")), b -> saveConfig()));
		addHover(rightX, footerY, buttonW, 20, "tooltip.tacznpcfire.save");
		// Leaving through this button drops any draft that was not saved.
		method_37063(flatButton(rightX + buttonW + gap, footerY, buttonW, 20,
				TaczNpcFireText.literal(tr("screen.tacznpcfire.fire_modes.close")), b -> closeToParent()));
		addHover(rightX + buttonW + gap, footerY, buttonW, 20, "tooltip.tacznpcfire.cancel");
	}

	/**
	 * Numbers are turned into strings for the text boxes, and null config strings become empty.
	 * The preview is set right away so the screen shows the stored style.
	 */
	private void loadDraftFromConfig() {
		uiRenderStyle = TaczNpcFireUiRenderStyle.from(TaczNpcFireConfig.CLIENT_UI_RENDER_STYLE.get());
		TaczNpcFireUiRenderStyle.setPreview(uiRenderStyle);
		uiSoundsEnabled = TaczNpcFireConfig.CLIENT_UI_SOUNDS_ENABLED.get();
		uiSoundVolumeText = Double.toString(TaczNpcFireConfig.CLIENT_UI_SOUND_VOLUME.get());
		visualAlertsEnabled = TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ICONS.get();
		showSuspicious = TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SUSPICIOUS.get();
		showLastSeen = TaczNpcFireConfig.CLIENT_VISUAL_ALERT_LAST_SEEN.get();
		showAlerted = TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ALERTED.get();
		showEngaged = TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ENGAGED.get();
		textShadow = TaczNpcFireConfig.CLIENT_VISUAL_ALERT_TEXT_SHADOW.get();
		// The two interval values are read through accessor methods instead of .get(), and
		// saveConfig uses the same accessors as its fallbacks.
		pointBlankHitShakeIntervalText = Integer.toString(TaczNpcFireConfig.pointBlankHitShakeIntervalTicks());
		pointBlankKnockbackIntervalText = Integer.toString(TaczNpcFireConfig.pointBlankKnockbackIntervalTicks());
		maxDistanceText = Double.toString(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_MAX_DISTANCE.get());
		holdMsText = Long.toString(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_HOLD_MS.get());
		scaleText = Double.toString(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SCALE.get());
		yOffsetText = Double.toString(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_Y_OFFSET.get());
		suspiciousText = safe(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SUSPICIOUS_TEXT.get());
		lastSeenText = safe(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_LAST_SEEN_TEXT.get());
		alertedText = safe(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ALERTED_TEXT.get());
		engagedText = safe(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ENGAGED_TEXT.get());
		suspiciousColor = safe(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SUSPICIOUS_COLOR.get());
		lastSeenColor = safe(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_LAST_SEEN_COLOR.get());
		alertedColor = safe(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ALERTED_COLOR.get());
		engagedColor = safe(TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ENGAGED_COLOR.get());
		// Set last, so later builds take the sync path in method_25426.
		loadedFromConfig = true;
	}

	/**
	 * Drops every box reference before a rebuild; the builder for the new category assigns only
	 * its own boxes.
	 */
	private void clearFieldReferences() {
		maxDistanceBox = null;
		holdMsBox = null;
		scaleBox = null;
		yOffsetBox = null;
		suspiciousTextBox = null;
		lastSeenTextBox = null;
		alertedTextBox = null;
		engagedTextBox = null;
		suspiciousColorBox = null;
		lastSeenColorBox = null;
		alertedColorBox = null;
		engagedColorBox = null;
		pointBlankHitShakeIntervalBox = null;
		pointBlankKnockbackIntervalBox = null;
		uiSoundVolumeBox = null;
	}

	/**
	 * Copies only non-null boxes, so draft values for categories that are not on screen keep what
	 * they last held.
	 */
	private void syncDraftFields() {
		if (maxDistanceBox != null) maxDistanceText = getBoxValue(maxDistanceBox);
		if (holdMsBox != null) holdMsText = getBoxValue(holdMsBox);
		if (scaleBox != null) scaleText = getBoxValue(scaleBox);
		if (yOffsetBox != null) yOffsetText = getBoxValue(yOffsetBox);
		if (suspiciousTextBox != null) suspiciousText = getBoxValue(suspiciousTextBox);
		if (lastSeenTextBox != null) lastSeenText = getBoxValue(lastSeenTextBox);
		if (alertedTextBox != null) alertedText = getBoxValue(alertedTextBox);
		if (engagedTextBox != null) engagedText = getBoxValue(engagedTextBox);
		if (suspiciousColorBox != null) suspiciousColor = getBoxValue(suspiciousColorBox);
		if (lastSeenColorBox != null) lastSeenColor = getBoxValue(lastSeenColorBox);
		if (alertedColorBox != null) alertedColor = getBoxValue(alertedColorBox);
		if (engagedColorBox != null) engagedColor = getBoxValue(engagedColorBox);
		if (pointBlankHitShakeIntervalBox != null)
			pointBlankHitShakeIntervalText = getBoxValue(pointBlankHitShakeIntervalBox);
		if (pointBlankKnockbackIntervalBox != null)
			pointBlankKnockbackIntervalText = getBoxValue(pointBlankKnockbackIntervalBox);
		if (uiSoundVolumeBox != null)
			uiSoundVolumeText = getBoxValue(uiSoundVolumeBox);
	}

	// ── Widget builders ──

	private void addGeneralWidgets(int x, int y) {
		// Each row adds a row-wide hover region first and the control's own region after it;
		// because the search runs backwards, the control's tooltip wins over the row's.
		addRowHover(y, "tooltip.tacznpcfire.mod_config.visual_alerts");
		addToggleButton(x, y, "screen.tacznpcfire.mod_config.visual_alerts", "tooltip.tacznpcfire.mod_config.visual_alerts", () -> visualAlertsEnabled = !visualAlertsEnabled);
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.max_distance");
		// Text boxes sit 2 px below the row top and accept up to 32 characters.
		maxDistanceBox = addTextBox(x, y + 2, 118, "screen.tacznpcfire.mod_config.max_distance", maxDistanceText, 32, "tooltip.tacznpcfire.mod_config.max_distance");
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.hold_ms");
		holdMsBox = addTextBox(x, y + 2, 118, "screen.tacznpcfire.mod_config.hold_ms", holdMsText, 32, "tooltip.tacznpcfire.mod_config.hold_ms");
	}

	/**
	 * The style button cycles with next(), updates the live preview and relabels itself in place,
	 * with no rebuild.
	 */
	private void addAppearanceWidgets(int x, int y) {
		String tooltipKey = "tooltip.tacznpcfire.mod_config.ui_render_style";
		addRowHover(y, tooltipKey);
		class_4185 button = TaczNpcFireUiTheme.choiceButton(x, y, 168, 20, uiRenderStyleLabel(), b -> {
			uiRenderStyle = uiRenderStyle.next();
			TaczNpcFireUiRenderStyle.setPreview(uiRenderStyle);
			// The label comes from uiRenderStyleLabel after the field changes, so it shows the new
			// style.
			b.method_25355(TaczNpcFireText.literal(uiRenderStyleLabel()));
		});
		method_37063(button);
		addHover(x, y, 168, 20, tooltipKey);
	}

	/**
	 * The volume box allows 8 characters; saveConfig clamps the parsed value to the range 0 to 1.
	 */
	private void addSoundWidgets(int x, int y) {
		addRowHover(y, "tooltip.tacznpcfire.mod_config.ui_sounds_enabled");
		addToggleButton(x, y, "screen.tacznpcfire.mod_config.ui_sounds_enabled", "tooltip.tacznpcfire.mod_config.ui_sounds_enabled", () -> uiSoundsEnabled = !uiSoundsEnabled);
		y += settingRowStep;

		String tooltipKey = "tooltip.tacznpcfire.mod_config.ui_sound_volume";
		addRowHover(y, tooltipKey);
		uiSoundVolumeBox = addTextBox(x, y + 2, 118, "screen.tacznpcfire.mod_config.ui_sound_volume", uiSoundVolumeText, 8, tooltipKey);
	}

	/**
	 * Any style whose texture() is false shows the drawing label.
	 */
	private String uiRenderStyleLabel() {
		String valueKey = uiRenderStyle.texture()
				? "screen.tacznpcfire.mod_config.ui_render_style.texture"
				: "screen.tacznpcfire.mod_config.ui_render_style.drawing";
		return tr(valueKey);
	}

	/**
	 * Both interval boxes allow two characters; saveConfig still clamps the parsed value to the
	 * range 0 to 50.
	 */
	private void addGunWidgets(int x, int y) {
		String tooltipKey = "tooltip.tacznpcfire.mod_config.pointblank_hit_shake_interval";
		addRowHover(y, tooltipKey);
		pointBlankHitShakeIntervalBox = addTextBox(x, y + 2, 118, "screen.tacznpcfire.mod_config.pointblank_hit_shake_interval", pointBlankHitShakeIntervalText, 2, tooltipKey);
		y += settingRowStep;

		tooltipKey = "tooltip.tacznpcfire.mod_config.pointblank_knockback_interval";
		addRowHover(y, tooltipKey);
		pointBlankKnockbackIntervalBox = addTextBox(x, y + 2, 118, "screen.tacznpcfire.mod_config.pointblank_knockback_interval", pointBlankKnockbackIntervalText, 2, tooltipKey);
	}

	/**
	 * Four toggles, one per alert state; each label key must also appear in toggleValue for its
	 * switch to show the right state.
	 */
	private void addVisibilityWidgets(int x, int y) {
		addRowHover(y, "tooltip.tacznpcfire.mod_config.show_suspicious");
		addToggleButton(x, y, "screen.tacznpcfire.mod_config.show_suspicious", "tooltip.tacznpcfire.mod_config.show_suspicious", () -> showSuspicious = !showSuspicious);
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.show_last_seen");
		addToggleButton(x, y, "screen.tacznpcfire.mod_config.show_last_seen", "tooltip.tacznpcfire.mod_config.show_last_seen", () -> showLastSeen = !showLastSeen);
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.show_alerted");
		addToggleButton(x, y, "screen.tacznpcfire.mod_config.show_alerted", "tooltip.tacznpcfire.mod_config.show_alerted", () -> showAlerted = !showAlerted);
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.show_engaged");
		addToggleButton(x, y, "screen.tacznpcfire.mod_config.show_engaged", "tooltip.tacznpcfire.mod_config.show_engaged", () -> showEngaged = !showEngaged);
	}

	/**
	 * These boxes are 220 px wide, which matches controlWidth for TEXT, and allow 24 characters.
	 */
	private void addTextWidgets(int x, int y) {
		addRowHover(y, "tooltip.tacznpcfire.mod_config.suspicious_text");
		suspiciousTextBox = addTextBox(x, y + 2, 220, "screen.tacznpcfire.mod_config.suspicious_text", suspiciousText, 24, "tooltip.tacznpcfire.mod_config.suspicious_text");
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.last_seen_text");
		lastSeenTextBox = addTextBox(x, y + 2, 220, "screen.tacznpcfire.mod_config.last_seen_text", lastSeenText, 24, "tooltip.tacznpcfire.mod_config.last_seen_text");
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.alerted_text");
		alertedTextBox = addTextBox(x, y + 2, 220, "screen.tacznpcfire.mod_config.alerted_text", alertedText, 24, "tooltip.tacznpcfire.mod_config.alerted_text");
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.engaged_text");
		engagedTextBox = addTextBox(x, y + 2, 220, "screen.tacznpcfire.mod_config.engaged_text", engagedText, 24, "tooltip.tacznpcfire.mod_config.engaged_text");
	}

	/**
	 * Each row's fallback color must match the one saveConfig passes to normalizeColorText for the
	 * same setting.
	 */
	private void addColorWidgets(int x, int y) {
		addRowHover(y, "tooltip.tacznpcfire.mod_config.suspicious_color");
		suspiciousColorBox = addColorRow(x, y, "screen.tacznpcfire.mod_config.suspicious_color", suspiciousColor, 0xffe35a, "tooltip.tacznpcfire.mod_config.suspicious_color");
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.last_seen_color");
		lastSeenColorBox = addColorRow(x, y, "screen.tacznpcfire.mod_config.last_seen_color", lastSeenColor, 0x70747c, "tooltip.tacznpcfire.mod_config.last_seen_color");
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.alerted_color");
		alertedColorBox = addColorRow(x, y, "screen.tacznpcfire.mod_config.alerted_color", alertedColor, 0xffb347, "tooltip.tacznpcfire.mod_config.alerted_color");
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.engaged_color");
		engagedColorBox = addColorRow(x, y, "screen.tacznpcfire.mod_config.engaged_color", engagedColor, 0xff4040, "tooltip.tacznpcfire.mod_config.engaged_color");
	}

	/**
	 * Mixes two numeric boxes with a toggle; all three use the default control width of 118.
	 */
	private void addPositionWidgets(int x, int y) {
		addRowHover(y, "tooltip.tacznpcfire.mod_config.scale");
		scaleBox = addTextBox(x, y + 2, 118, "screen.tacznpcfire.mod_config.scale", scaleText, 32, "tooltip.tacznpcfire.mod_config.scale");
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.y_offset");
		yOffsetBox = addTextBox(x, y + 2, 118, "screen.tacznpcfire.mod_config.y_offset", yOffsetText, 32, "tooltip.tacznpcfire.mod_config.y_offset");
		y += settingRowStep;

		addRowHover(y, "tooltip.tacznpcfire.mod_config.text_shadow");
		addToggleButton(x, y, "screen.tacznpcfire.mod_config.text_shadow", "tooltip.tacznpcfire.mod_config.text_shadow", () -> textShadow = !textShadow);
	}

	/**
	 * The box shows normalized text, so "ff0" becomes "#000FF0". The swatch button sits 10 px
	 * right of the 136 px box and opens the picker for this box with its label and fallback.
	 */
	private class_342 addColorRow(int x, int y, String labelKey, String value, int fallback, String tooltipKey) {
		class_342 box = addTextBox(x, y + 2, 136, labelKey, normalizeColorText(value, fallback), 10, tooltipKey);
		int swatchX = x + 146;
		ColorButton paletteButton = new ColorButton(swatchX, y, 28, 20, box, fallback,
				TaczNpcFireText.literal(tr("screen.tacznpcfire.mod_config.rgb")),
				button -> openColorPicker(box, tr(labelKey), fallback));
		method_37063(paletteButton);
		addHover(swatchX, y, 28, 20, "tooltip.tacznpcfire.mod_config.color_picker");
		return box;
	}

	/**
	 * Creates a borderless DwEditorTextField 18 px high, sets its maximum length before its value,
	 * records its frame and hover region, and shows a null value as empty.
	 */
	private class_342 addTextBox(int x, int y, int width, String labelKey, String value, int maxLength, String tooltipKey) {
		class_342 box = new DwEditorTextField(this.field_22793, x, y, width, 18,
				TaczNpcFireText.literal(tr(labelKey)));
		setBoxMaxLength(box, maxLength);
		invokeBox(box, "m_94182_", "setBordered", new Class<?>[] { boolean.class }, false);
		setBoxValue(box, value == null ? "" : value);
		method_37063(box);
		inputFrames.add(new InputFrame(x, y, width, 18, box));
		addHover(x, y, width, 18, tooltipKey);
		return box;
	}

	/**
	 * The switch is 40 px wide; width only sizes the hover region. Its state comes from
	 * toggleValue by label key, and a press runs the toggle and then resets the message to the on
	 * or off text.
	 */
	private void addToggleButton(int x, int y, int width, String labelKey, String tooltipKey, Runnable toggle) {
		class_4185 button = TaczNpcFireUiTheme.switchButton(x, y, 40, 20, tr(labelKey), () -> toggleValue(labelKey), b -> {
			toggle.run();
			b.method_25355(TaczNpcFireText.literal(toggleLabel(labelKey)));
		});
		method_37063(button);
		addHover(x, y, width, 20, tooltipKey);
	}

	/**
	 * The default hover width of 118 matches the default control width.
	 */
	private void addToggleButton(int x, int y, String labelKey, String tooltipKey, Runnable toggle) {
		addToggleButton(x, y, 118, labelKey, tooltipKey, toggle);
	}

	/**
	 * Maps a toggle's label key to its draft field; this must list every key passed to
	 * addToggleButton.
	 */
	private boolean toggleValue(String labelKey) {
		return switch (labelKey) {
			case "screen.tacznpcfire.mod_config.visual_alerts" -> visualAlertsEnabled;
			case "screen.tacznpcfire.mod_config.ui_sounds_enabled" -> uiSoundsEnabled;
			case "screen.tacznpcfire.mod_config.show_suspicious" -> showSuspicious;
			case "screen.tacznpcfire.mod_config.show_last_seen" -> showLastSeen;
			case "screen.tacznpcfire.mod_config.show_alerted" -> showAlerted;
			case "screen.tacznpcfire.mod_config.show_engaged" -> showEngaged;
			case "screen.tacznpcfire.mod_config.text_shadow" -> textShadow;
			default -> visualAlertsEnabled;
		};
	}

	/**
	 * Resolves the on or off translation from the current draft value.
	 */
	private String toggleLabel(String labelKey) {
		return tr(toggleValue(labelKey) ? "screen.tacznpcfire.on" : "screen.tacznpcfire.off");
	}

	// ── Rendering ──

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		renderScaled(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Pushes a pose scaled by renderScale and divides the mouse by the same factor: at scale 0.5,
	 * a mouse at 300 becomes 600. The finally block flushes and pops even if drawing throws, which
	 * keeps the pose stack balanced.
	 */
	private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		float scale = (float) renderScale();
		graphics.method_51448().method_22903();
		graphics.method_51448().method_22905(scale, scale, 1.0F);
		try {
			int scaledMouseX = Math.round((float) mouseX / scale);
			int scaledMouseY = Math.round((float) mouseY / scale);
			renderScreen(graphics, scaledMouseX, scaledMouseY, partialTick);
		} finally {
			graphics.method_51452();
			graphics.method_51448().method_22909();
		}
	}

	private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		// When the server AI panel reports new data, the widgets are rebuilt before this frame is
		// drawn.
		if (activeCategory == ConfigCategory.SERVER_AI && serverAiPanel.refresh()) {
			method_41843();
		}
		// Fills the whole unscaled editor area, which is editorWidth by editorHeight.
		graphics.method_25294(0, 0, editorWidth(), editorHeight(), 0xF0181D24);

		int x = panelLeft();
		int y = panelTop();
		int w = panelWidth();
		int h = panelHeight();
		TaczNpcFireUiTheme.drawPanel(graphics, x, y, w, h);

		graphics.method_51433(field_22793, tr("screen.tacznpcfire.mod_config.title"), x + 18, y + 15, COLOR_ACCENT, false);
		graphics.method_51433(field_22793, tr("screen.tacznpcfire.mod_config.subtitle"), x + 18, y + 30, COLOR_MUTED, false);
		int contentDividerX = contentLeft() - 18;
		TaczNpcFireUiTheme.drawVerticalDivider(graphics, contentDividerX, y + 44, 1, h - 92, 0x663A404A);

		// The content rows and the widgets get pointer coordinates from backgroundPointer, which
		// receives the picker state; the picker and the tooltip get the scaled mouse as it is.
		int pointerX = TaczNpcFireScreenInput.backgroundPointer(mouseX, colorPickerOpen);
		int pointerY = TaczNpcFireScreenInput.backgroundPointer(mouseY, colorPickerOpen);
		renderContent(graphics, pointerX, pointerY);
		for (InputFrame frame : inputFrames) {
			if (frame.box() instanceof DwEditorTextField) continue;
			TaczNpcFireUiTheme.drawInputFrame(graphics, frame.x(), frame.y(), frame.width(), frame.height(),
					frame.box().method_25370(), frame.box().field_22763);
		}
		TaczNpcFireScreenRender.renderWidgets(this, graphics, pointerX, pointerY, partialTick);
		// The picker is drawn last and replaces hover tooltips while it is open.
		if (colorPickerOpen) {
			renderColorPicker(graphics, mouseX, mouseY);
		} else {
			renderHoverTooltip(graphics, mouseX, mouseY);
		}
	}

	/**
	 * Draws the row backgrounds and labels behind the widgets. Each case must list the same rows,
	 * in the same order and with the same settingRowStep, as its builder, or the rows will not
	 * line up with the controls.
	 */
	private void renderContent(class_332 graphics, int mouseX, int mouseY) {
		int x = contentLeft();
		int y = contentTop();
		drawSectionHeader(graphics, x, y, contentWidth(), activeCategory.titleKey);
		drawFullText(graphics, tr(activeCategory.hintKey), x, y + 16, contentWidth() - 24, COLOR_MUTED);
		int rowY = firstRowY();

		switch (activeCategory) {
			case SERVER_AI -> {
				serverAiPanel.renderSummary(graphics, field_22793, x, rowY, contentWidth() - 18);
				// The status text is placed 8 px below the summary height that the panel reports.
				drawFullText(graphics, serverAiPanel.status(), x, rowY + serverAiPanel.contentHeight() + 8, contentWidth() - 24, COLOR_MUTED);
			}
			case GENERAL -> {
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.visual_alerts", "tooltip.tacznpcfire.mod_config.visual_alerts", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.max_distance", "tooltip.tacznpcfire.mod_config.max_distance", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.hold_ms", "tooltip.tacznpcfire.mod_config.hold_ms", mouseX, mouseY);
			}
			case APPEARANCE -> drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.ui_render_style", "tooltip.tacznpcfire.mod_config.ui_render_style", mouseX, mouseY);
			case SOUND -> {
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.ui_sounds_enabled", "tooltip.tacznpcfire.mod_config.ui_sounds_enabled", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.ui_sound_volume", "tooltip.tacznpcfire.mod_config.ui_sound_volume", mouseX, mouseY);
			}
			case GUNS -> {
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.pointblank_hit_shake_interval", "tooltip.tacznpcfire.mod_config.pointblank_hit_shake_interval", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.pointblank_knockback_interval", "tooltip.tacznpcfire.mod_config.pointblank_knockback_interval", mouseX, mouseY);
			}
			case VISIBILITY -> {
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.show_suspicious", "tooltip.tacznpcfire.mod_config.show_suspicious", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.show_last_seen", "tooltip.tacznpcfire.mod_config.show_last_seen", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.show_alerted", "tooltip.tacznpcfire.mod_config.show_alerted", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.show_engaged", "tooltip.tacznpcfire.mod_config.show_engaged", mouseX, mouseY);
			}
			case TEXT -> {
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.suspicious_text", "tooltip.tacznpcfire.mod_config.suspicious_text", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.last_seen_text", "tooltip.tacznpcfire.mod_config.last_seen_text", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.alerted_text", "tooltip.tacznpcfire.mod_config.alerted_text", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.engaged_text", "tooltip.tacznpcfire.mod_config.engaged_text", mouseX, mouseY);
			}
			case COLORS -> {
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.suspicious_color", "tooltip.tacznpcfire.mod_config.suspicious_color", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.last_seen_color", "tooltip.tacznpcfire.mod_config.last_seen_color", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.alerted_color", "tooltip.tacznpcfire.mod_config.alerted_color", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.engaged_color", "tooltip.tacznpcfire.mod_config.engaged_color", mouseX, mouseY);
			}
			case POSITION -> {
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.scale", "tooltip.tacznpcfire.mod_config.scale", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.y_offset", "tooltip.tacznpcfire.mod_config.y_offset", mouseX, mouseY);
				rowY += settingRowStep;
				drawSettingRow(graphics, x, rowY, "screen.tacznpcfire.mod_config.text_shadow", "tooltip.tacznpcfire.mod_config.text_shadow", mouseX, mouseY);
			}
		}
	}

	/**
	 * The divider starts 12 px after the title's text width and is left out when the title is as
	 * wide as the area or wider.
	 */
	private void drawSectionHeader(class_332 graphics, int x, int y, int width, String titleKey) {
		graphics.method_51433(field_22793, tr(titleKey), x, y, COLOR_ACCENT, false);
		int lineOffset = field_22793.method_1727(tr(titleKey)) + 12;
		if (lineOffset < width) {
			TaczNpcFireUiTheme.drawHorizontalDivider(graphics, x + lineOffset, y + 7, width - lineOffset, 1, 0x663A404A);
		}
	}

	/**
	 * The row box starts at (x-8, y-4) with height settingRowStep-8, the same rectangle
	 * addRowHover registers. method_25294 takes corner coordinates while method_49601 takes a
	 * width, so x+contentWidth-18 equals (x-8)+(contentWidth-10).
	 */
	private void drawSettingRow(class_332 graphics, int x, int y, String labelKey, String tooltipKey, int mouseX, int mouseY) {
		int rowHeight = settingRowStep - 8;
		boolean hovered = hovered(mouseX, mouseY, x - 8, y - 4, contentWidth() - 10, rowHeight);
		graphics.method_25294(x - 8, y - 4, x + contentWidth() - 18, y - 4 + rowHeight, hovered ? COLOR_ROW_HOVER : COLOR_ROW_FILL);
		graphics.method_49601(x - 8, y - 4, contentWidth() - 10, rowHeight, hovered ? 0x664A617A : 0x333A404A);

		int labelW = ModConfigRowLayout.labelWidth(contentWidth(), controlWidth());
		// Counts the wrapped label lines so the description can start below the last one.
		int labelLines = wrapped(tr(labelKey), labelW).size();
		drawFullText(graphics, tr(labelKey), x, y + 2, labelW, COLOR_TEXT);
		// The "?" marker is drawn 12 px left of the control column.
		graphics.method_51433(field_22793, "?", controlLeft() - 12, y + 2, COLOR_ACCENT, false);
		// Only the tooltip text before the first '|' is shown in the row: "Range|More" gives
		// "Range". The pipe is escaped because split takes a regex.
		String detail = tr(tooltipKey).split("\\|")[0];
		drawFullText(graphics, detail, x, y + ModConfigRowLayout.descriptionOffset(labelLines), contentWidth() - 24, COLOR_MUTED);
	}

	/**
	 * Nothing is drawn when the mouse is outside every recorded region.
	 */
	private void renderHoverTooltip(class_332 graphics, int mouseX, int mouseY) {
		HoverRegion hovered = hoveredRegion(mouseX, mouseY);
		if (hovered == null) {
			return;
		}
		renderTextTooltip(graphics, mouseX, mouseY, hovered.tooltipKey);
	}

	/**
	 * The tooltip shows the full translated text, including any parts after '|', and is kept
	 * within the editor size.
	 */
	private void renderTextTooltip(class_332 graphics, int mouseX, int mouseY, String tooltipKey) {
		TaczNpcFireUiTheme.drawTextTooltip(graphics, field_22793, tr(tooltipKey), mouseX, mouseY, editorWidth(), editorHeight());
	}

	// ── Color picker ──

	private void openColorPicker(class_342 box, String label, int fallback) {
		syncDraftFields();
		colorPickerOpen = true;
		colorPickerBox = box;
		colorPickerLabel = label == null ? "" : label;
		colorPickerOriginalValue = getBoxValue(box);
		colorPickerFallback = fallback;
		int rgb = parseColor(colorPickerOriginalValue, fallback) & 0xffffff;
		colorPickerR = (rgb >> 16) & 0xff;
		colorPickerG = (rgb >> 8) & 0xff;
		colorPickerB = rgb & 0xff;
	}

	/**
	 * Translates the pose by 1300 on z so the modal draws above the widgets, and dims the whole
	 * editor before drawing the dialog.
	 */
	private void renderColorPicker(class_332 graphics, int mouseX, int mouseY) {
		int x = pickerX();
		int y = pickerY();
		int w = pickerW();
		int h = pickerH();
		graphics.method_51448().method_22903();
		graphics.method_51448().method_22904(0.0, 0.0, 1300.0);
		graphics.method_25294(0, 0, editorWidth(), editorHeight(), 0xD8000000);
		graphics.method_25294(x, y, x + w, y + h, COLOR_PANEL_FILL);
		graphics.method_49601(x, y, w, h, COLOR_PANEL_BORDER);
		graphics.method_51433(field_22793, tr("screen.tacznpcfire.mod_config.rgb_palette"), x + 18, y + 18, COLOR_ACCENT, false);
		graphics.method_51433(field_22793, tr("screen.tacznpcfire.mod_config.color_target", colorPickerLabel), x + 18, y + 38, COLOR_MUTED, false);
		// RGB values row
		graphics.method_51433(field_22793, "R " + colorPickerR + "   G " + colorPickerG + "   B " + colorPickerB, x + 18, y + 68, COLOR_TEXT, false);
		// Color preview swatch
		int preview = colorPickerArgb();
		int previewX = x + w - 184;
		int previewY = y + 56;
		graphics.method_51433(field_22793, tr("screen.tacznpcfire.mod_config.color_selected"), previewX, previewY - 14, COLOR_TEXT, false);
		graphics.method_25294(previewX, previewY, x + w - 28, previewY + 46, preview);
		graphics.method_49601(previewX, previewY, x + w - 28 - previewX, 46, COLOR_ACTIVE_BORDER);
		// The hex label's color follows the preview's brightness, so it stays readable on light
		// and dark swatches.
		graphics.method_51433(field_22793, colorPickerHex(), previewX + 10, previewY + 18, colorPickerReadableTextColor(), false);

		// Gradient palette area
		int gradX = x + 18;
		int gradY = y + 112;
		int gradW = w - 36;
		int gradH = 154;
		int step = 3;
		for (int py = 0; py < gradH; py += step) {
			for (int px = 0; px < gradW; px += step) {
				int color = colorFromPalette(px, py, gradW, gradH);
				graphics.method_25294(gradX + px, gradY + py, gradX + Math.min(gradW, px + step),
						gradY + Math.min(gradH, py + step), 0xff000000 | color);
			}
		}
		graphics.method_49601(gradX, gradY, gradW, gradH, COLOR_ACTIVE_BORDER);
		graphics.method_51433(field_22793, tr("screen.tacznpcfire.mod_config.color_picker_help"), x + 18, y + h - 58, COLOR_MUTED, false);

		// Bottom buttons
		drawModalButton(graphics, tr("screen.tacznpcfire.mod_config.reset"), x + w - 304, y + h - 38, 88, 24,
				hovered(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24));
		drawModalButton(graphics, tr("screen.tacznpcfire.mod_config.apply"), x + w - 204, y + h - 38, 88, 24,
				hovered(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24));
		drawModalButton(graphics, tr("screen.tacznpcfire.cancel"), x + w - 104, y + h - 38, 88, 24,
				hovered(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24));
		graphics.method_51448().method_22909();
	}

	/**
	 * While the picker is open, every click is consumed, including clicks outside it and any
	 * button other than 0. Reset changes only the channels, apply writes the hex text into the
	 * box, and cancel writes the original text back; both then sync and close.
	 */
	private boolean handleColorPickerClick(double mouseX, double mouseY, int button) {
		if (!colorPickerOpen) {
			return false;
		}
		if (button != 0) {
			return true;
		}
		int x = pickerX();
		int y = pickerY();
		int w = pickerW();
		int h = pickerH();
		if (hovered(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24)) {
			int rgb = colorPickerFallback & 0xffffff;
			colorPickerR = (rgb >> 16) & 0xff;
			colorPickerG = (rgb >> 8) & 0xff;
			colorPickerB = rgb & 0xff;
			return true;
		}
		if (hovered(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24)) {
			if (colorPickerBox != null) {
				setBoxValue(colorPickerBox, colorPickerHex());
				syncDraftFields();
			}
			colorPickerOpen = false;
			return true;
		}
		if (hovered(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24)) {
			if (colorPickerBox != null) {
				setBoxValue(colorPickerBox, colorPickerOriginalValue);
				syncDraftFields();
			}
			colorPickerOpen = false;
			return true;
		}
		int gradX = x + 18;
		int gradY = y + 112;
		int gradW = w - 36;
		int gradH = 154;
		if (hovered(mouseX, mouseY, gradX, gradY, gradW, gradH)) {
			// Uses the same colorFromPalette as drawing, but at the exact clicked pixel, not the
			// cell corner; a click at the top-left gives pure red, 0xFF0000.
			int color = colorFromPalette((int) mouseX - gradX, (int) mouseY - gradY, gradW, gradH);
			colorPickerR = (color >> 16) & 0xff;
			colorPickerG = (color >> 8) & 0xff;
			colorPickerB = color & 0xff;
		}
		return true;
	}

	// ── Input handling ──

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		return handleMouseClicked(mouseX, mouseY, button);
	}

	/**
	 * Divides by the render scale to get the drawing coordinates. Children are tried in order, and
	 * the first to accept a click is focused and, for button 0, starts dragging; a reflection
	 * failure counts as not handled.
	 */
	private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
		mouseX /= renderScale();
		mouseY /= renderScale();
		if (handleColorPickerClick(mouseX, mouseY, button)) {
			return true;
		}
		for (class_364 child : method_25396()) {
			if (invokeMouseClicked(child, mouseX, mouseY, button)) {
				invokeFocus(child);
				if (button == 0) invokeDragging(true);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		return handleMouseReleased(mouseX, mouseY, button);
	}

	/**
	 * Releases are swallowed while the picker is open; otherwise they are passed on in scaled
	 * coordinates.
	 */
	private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
		if (colorPickerOpen) {
			return true;
		}
		return TaczNpcFireScreenInput.mouseReleased(this, method_25396(), mouseX / renderScale(), mouseY / renderScale(), button);
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	/**
	 * Drag deltas are scaled as well as the position, so widgets see movement in their own units.
	 */
	private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (colorPickerOpen) {
			return true;
		}
		double scale = renderScale();
		return TaczNpcFireScreenInput.mouseDragged(this, mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (DwEditorSaveShortcut.handle(this, keyCode, scanCode, modifiers)) {
			return true;
		}
		return handleKeyPressed(keyCode, scanCode, modifiers);
	}

	/**
	 * While the picker is open, every key is consumed; key code 256 restores the original box text
	 * and closes the picker. Without the picker, the same code goes to method_25419, which leaves
	 * the screen.
	 */
	private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
		if (colorPickerOpen) {
			if (keyCode == 256) {
				if (colorPickerBox != null) {
					setBoxValue(colorPickerBox, colorPickerOriginalValue);
					syncDraftFields();
				}
				colorPickerOpen = false;
			}
			return true;
		}
		if (keyCode == 256) {
			method_25419();
			return true;
		}
		return TaczNpcFireScreenInput.keyPressed(this, keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25400(char codePoint, int modifiers) {
		return handleCharTyped(codePoint, modifiers);
	}

	/**
	 * Typed characters are dropped while the picker is open so they cannot reach the focused box
	 * behind it.
	 */
	private boolean handleCharTyped(char codePoint, int modifiers) {
		if (colorPickerOpen) {
			return true;
		}
		return TaczNpcFireScreenInput.charTyped(this, codePoint, modifiers);
	}

	// ── Controls ──

	private void drawModalButton(class_332 graphics, String label, int x, int y, int width, int height, boolean hovered) {
		renderFlatButton(graphics, x, y, width, height, label, hovered, true);
	}

	/**
	 * Flattens the component with getString before handing it to the theme's button factory.
	 */
	private class_4185 flatButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
		return TaczNpcFireUiTheme.flatButton(x, y, width, height, message.getString(), onPress);
	}

	private void renderFlatButton(class_332 graphics, int x, int y, int width, int height, String label, boolean hovered, boolean active) {
		TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, x, y, width, height, label, hovered, active);
	}

	/**
	 * Parses the box's text on every frame, so the swatch follows typing live; the alpha is forced
	 * opaque and three nested fills draw the border, a dark inset and the color.
	 */
	private void renderColorButton(class_332 graphics, int x, int y, int w, int h, class_342 box, int fallback, boolean hovered) {
		int color = parseColor(box == null ? "" : getBoxValue(box), fallback) | 0xff000000;
		graphics.method_25294(x, y + 1, x + w, y + h - 1, hovered ? COLOR_ACTIVE_BORDER : COLOR_PANEL_BORDER);
		graphics.method_25294(x + 1, y + 2, x + w - 1, y + h - 2, 0xFF111111);
		graphics.method_25294(x + 3, y + 4, x + w - 3, y + h - 4, color);
	}

	// ── Save ──

	private void saveConfig() {
		if (activeCategory == ConfigCategory.SERVER_AI) {
			serverAiPanel.save();
			return;
		}
		syncDraftFields();
		TaczNpcFireConfig.CLIENT_UI_RENDER_STYLE.set(uiRenderStyle.serializedName());
		TaczNpcFireConfig.CLIENT_UI_SOUNDS_ENABLED.set(uiSoundsEnabled);
		TaczNpcFireConfig.CLIENT_UI_SOUND_VOLUME.set(parseDouble(uiSoundVolumeText, TaczNpcFireConfig.CLIENT_UI_SOUND_VOLUME.get(), 0.0D, 1.0D));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ICONS.set(visualAlertsEnabled);
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SUSPICIOUS.set(showSuspicious);
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_LAST_SEEN.set(showLastSeen);
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ALERTED.set(showAlerted);
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ENGAGED.set(showEngaged);
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_TEXT_SHADOW.set(textShadow);
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_MAX_DISTANCE.set(parseDouble(maxDistanceText, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_MAX_DISTANCE.get(), 4.0D, 256.0D));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_HOLD_MS.set(parseLong(holdMsText, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_HOLD_MS.get(), 0L, 30000L));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SCALE.set(parseDouble(scaleText, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SCALE.get(), 0.25D, 4.0D));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_Y_OFFSET.set(parseDouble(yOffsetText, TaczNpcFireConfig.CLIENT_VISUAL_ALERT_Y_OFFSET.get(), 0.0D, 3.0D));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SUSPICIOUS_TEXT.set(safe(suspiciousText));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_LAST_SEEN_TEXT.set(safe(lastSeenText));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ALERTED_TEXT.set(safe(alertedText));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ENGAGED_TEXT.set(safe(engagedText));
		// Colors are stored as "#RRGGBB" with the same fallbacks as the color rows, so an invalid
		// entry saves the row's fallback.
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_SUSPICIOUS_COLOR.set(normalizeColorText(suspiciousColor, 0xffe35a));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_LAST_SEEN_COLOR.set(normalizeColorText(lastSeenColor, 0x70747c));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ALERTED_COLOR.set(normalizeColorText(alertedColor, 0xffb347));
		TaczNpcFireConfig.CLIENT_VISUAL_ALERT_ENGAGED_COLOR.set(normalizeColorText(engagedColor, 0xff4040));
		TaczNpcFireConfig.CLIENT_POINTBLANK_HIT_SHAKE_INTERVAL_TICKS.set(parseInt(pointBlankHitShakeIntervalText, TaczNpcFireConfig.pointBlankHitShakeIntervalTicks(), 0, 50));
		TaczNpcFireConfig.POINTBLANK_KNOCKBACK_INTERVAL_TICKS.set(parseInt(pointBlankKnockbackIntervalText, TaczNpcFireConfig.pointBlankKnockbackIntervalTicks(), 0, 50));
		// Both specs are saved because the knockback interval is written through
		// POINTBLANK_KNOCKBACK_INTERVAL_TICKS, which has no CLIENT_ prefix, while the other
		// settings use CLIENT_ fields.
		TaczNpcFireConfig.CLIENT_SPEC.save();
		TaczNpcFireConfig.SPEC.save();
	}

	// ── Parsing ──

	private static double parseDouble(String value, double fallback, double min, double max) {
		double parsed = fallback;
		try {
			parsed = Double.parseDouble(safe(value).trim());
		} catch (RuntimeException ignored) {
		}
		return Math.max(min, Math.min(max, parsed));
	}

	/**
	 * Works like parseDouble; a decimal such as "1.5" fails to parse and yields the clamped
	 * fallback.
	 */
	private static long parseLong(String value, long fallback, long min, long max) {
		long parsed = fallback;
		try {
			parsed = Long.parseLong(safe(value).trim());
		} catch (RuntimeException ignored) {
		}
		return Math.max(min, Math.min(max, parsed));
	}

	/**
	 * The cast is lossless because the clamp bounds are ints.
	 */
	private static int parseInt(String value, int fallback, int min, int max) {
		return (int) parseLong(value, fallback, min, max);
	}

	/**
	 * Strips a leading "#" or "0x"/"0X", parses the rest as base-16 into a long and keeps its low
	 * 32 bits: "#70747C" gives 0x70747C. Empty or non-hex text returns the fallback.
	 */
	private static int parseColor(String value, int fallback) {
		String clean = safe(value).trim();
		if (clean.startsWith("#")) clean = clean.substring(1);
		else if (clean.startsWith("0x") || clean.startsWith("0X")) clean = clean.substring(2);
		try {
			long parsed = Long.parseLong(clean, 16);
			return (int) parsed;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static String normalizeColorText(String value, int fallback) {
		// Drops any alpha byte, so "#FF112233" becomes "#112233".
		int color = parseColor(value, fallback) & 0xffffff;
		return hexColor(color);
	}

	private static String hexColor(int color) {
		// Locale.ROOT keeps the uppercase hex digits the same in every locale.
		return String.format(Locale.ROOT, "#%06X", color & 0xffffff);
	}

	/**
	 * The preview color is made opaque, and each channel is clamped before it is shifted.
	 */
	private int colorPickerArgb() {
		return 0xff000000
				| (clamp(colorPickerR, 0, 255) << 16)
				| (clamp(colorPickerG, 0, 255) << 8)
				| clamp(colorPickerB, 0, 255);
	}

	private String colorPickerHex() {
		return String.format(Locale.ROOT, "#%02X%02X%02X",
				clamp(colorPickerR, 0, 255), clamp(colorPickerG, 0, 255), clamp(colorPickerB, 0, 255));
	}

	/**
	 * Weighted brightness from 0 to 255 with weights 299, 587 and 114 per thousand; yellow (255,
	 * 255, 0) scores 225, which is above 150, so it gets dark text.
	 */
	private int colorPickerReadableTextColor() {
		int luminance = (clamp(colorPickerR, 0, 255) * 299
				+ clamp(colorPickerG, 0, 255) * 587
				+ clamp(colorPickerB, 0, 255) * 114) / 1000;
		return luminance > 150 ? 0xff111820 : 0xffffffff;
	}

	/**
	 * Hue runs from 0 at the left edge to 1 at the last column. Going down, saturation falls from
	 * 1 to 0.38 and value from 1 to 0.72. Math.max(1, n-1) prevents a division by zero when the
	 * size is 1.
	 */
	private int colorFromPalette(int x, int y, int width, int height) {
		float hue = clampFloat(x / (float) Math.max(1, width - 1), 0.0F, 1.0F);
		float rowFactor = clampFloat(y / (float) Math.max(1, height - 1), 0.0F, 1.0F);
		float saturation = 1.0F - rowFactor * 0.62F;
		float value = 1.0F - rowFactor * 0.28F;
		return hsvToRgb(hue, saturation, value);
	}

	/**
	 * Six-sector HSV conversion; hue 1.0 wraps to 0 through the modulo. For hue 0.5, h is 3 with
	 * fraction 0, which at full saturation gives cyan, 0x00FFFF.
	 */
	private int hsvToRgb(float hue, float saturation, float value) {
		float h = (hue % 1.0F) * 6.0F;
		int sector = (int) Math.floor(h);
		float fraction = h - sector;
		float p = value * (1.0F - saturation);
		float q = value * (1.0F - fraction * saturation);
		float t = value * (1.0F - (1.0F - fraction) * saturation);
		float red;
		float green;
		float blue;
		switch (sector) {
			case 0 -> { red = value; green = t; blue = p; }
			case 1 -> { red = q; green = value; blue = p; }
			case 2 -> { red = p; green = value; blue = t; }
			case 3 -> { red = p; green = q; blue = value; }
			case 4 -> { red = t; green = p; blue = value; }
			default -> { red = value; green = p; blue = q; }
		}
		return (clamp(Math.round(red * 255.0F), 0, 255) << 16)
				| (clamp(Math.round(green * 255.0F), 0, 255) << 8)
				| clamp(Math.round(blue * 255.0F), 0, 255);
	}

	// ── Layout ──

	private int panelWidth() { return editorWidth() - 12; }
	private int panelHeight() { return editorHeight() - 12; }
	private int panelLeft() { return 6; }
	private int panelTop() { return 6; }
	private int contentLeft() { return panelLeft() + 166; }
	private int contentTop() { return panelTop() + 54; }
	private int contentWidth() { return panelWidth() - 190; }
	private int controlLeft() {
		return contentLeft() + ModConfigRowLayout.controlOffset(contentWidth(), controlWidth());
	}
	/**
	 * The picker width is clamped between 420 and 640: an editor 960 by 540 gives 640 wide at x
	 * 160 and y 90, and pickerY is never less than 18.
	 */
	private int pickerW() { return Math.min(640, Math.max(420, editorWidth() - 120)); }
	private int pickerH() { return 360; }
	private int pickerX() { return (editorWidth() - pickerW()) / 2; }
	private int pickerY() { return Math.max(18, (editorHeight() - pickerH()) / 2); }

	// ── Hover tracking ──

	private void addHover(int x, int y, int width, int height, String tooltipKey) {
		if (tooltipKey != null && !tooltipKey.isBlank()) {
			hoverRegions.add(new HoverRegion(x, y, width, height, tooltipKey));
		}
	}

	/**
	 * Uses the same rectangle as drawSettingRow, so the tooltip area matches the highlighted row.
	 */
	private void addRowHover(int y, String tooltipKey) {
		addHover(contentLeft() - 8, y - 4, contentWidth() - 10, settingRowStep - 8, tooltipKey);
	}

	/**
	 * Searches newest first, so a control registered after its row takes precedence.
	 */
	private HoverRegion hoveredRegion(int mouseX, int mouseY) {
		for (int i = hoverRegions.size() - 1; i >= 0; i--) {
			HoverRegion region = hoverRegions.get(i);
			if (hovered(mouseX, mouseY, region.x, region.y, region.width, region.height)) {
				return region;
			}
		}
		return null;
	}

	/**
	 * Both edges are inclusive, so a region of width w matches w+1 pixel columns.
	 */
	private static boolean hovered(double mouseX, double mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
	}

	// ── Text helpers ──

	private List<String> wrapped(String text, int width) {
		return TaczNpcFireUiTheme.wrap(field_22793, text, width, Integer.MAX_VALUE);
	}

	private void drawFullText(class_332 graphics, String text, int x, int y, int width, int color) {
		TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, text, x, y, width, color, Integer.MAX_VALUE);
	}

	/**
	 * Leaves 30 px under the header plus 10 px per hint line: two lines put the first row at
	 * contentTop + 50.
	 */
	private int firstRowY() {
		int hintLines = wrapped(tr(activeCategory.hintKey), contentWidth() - 24).size();
		return contentTop() + 30 + hintLines * 10;
	}

	/**
	 * Sizes the label column and the control column for the active category, so changing a
	 * control's width here shifts where labels wrap and where controls start.
	 */
	private int controlWidth() {
		return switch (activeCategory) {
			case APPEARANCE -> 168;
			case TEXT -> 220;
			case COLORS -> 208;
			default -> 118;
		};
	}

	/**
	 * The suffixes must match the label and tooltip keys the builders use. Each row's step comes
	 * from its wrapped label and description line counts, the tallest wins, and the step never
	 * falls below 44; SERVER_AI has no rows and gets 44.
	 */
	private int measureRowStep() {
		String[] suffixes = switch (activeCategory) {
			case GENERAL -> new String[] { "visual_alerts", "max_distance", "hold_ms" };
			case APPEARANCE -> new String[] { "ui_render_style" };
			case SOUND -> new String[] { "ui_sounds_enabled", "ui_sound_volume" };
			case GUNS -> new String[] { "pointblank_hit_shake_interval", "pointblank_knockback_interval" };
			case VISIBILITY -> new String[] { "show_suspicious", "show_last_seen", "show_alerted", "show_engaged" };
			case TEXT -> new String[] { "suspicious_text", "last_seen_text", "alerted_text", "engaged_text" };
			case COLORS -> new String[] { "suspicious_color", "last_seen_color", "alerted_color", "engaged_color" };
			case POSITION -> new String[] { "scale", "y_offset", "text_shadow" };
			default -> new String[0];
		};
		int step = 44;
		for (String suffix : suffixes) {
			int labelLines = wrapped(tr("screen.tacznpcfire.mod_config." + suffix),
					ModConfigRowLayout.labelWidth(contentWidth(), controlWidth())).size();
			int detailLines = wrapped(tr("tooltip.tacznpcfire.mod_config." + suffix).split("\\|")[0], contentWidth() - 24).size();
			step = Math.max(step, ModConfigRowLayout.rowStep(labelLines, detailLines));
		}
		return step;
	}

	// ── Scale ──

	private double renderScale() {
		// The scale is derived from the window size against a 960 by 540 reference, and the editor
		// size below uses the same factor.
		return TaczNpcFireGuiScale.renderScale(field_22789, field_22790, 960, 540);
	}

	private int editorWidth() {
		return TaczNpcFireGuiScale.editorWidth(field_22789, renderScale(), 960);
	}

	private int editorHeight() {
		return TaczNpcFireGuiScale.editorHeight(field_22790, renderScale(), 540);
	}

	// ── Utilities ──

	private static int clamp(int value, int min, int max) {
		// Used to keep picker channels and converted colors within 0 to 255.
		return Math.max(min, Math.min(max, value));
	}

	private static float clampFloat(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private static String safe(String value) {
		// Turns null into an empty string so that trim and the parsers can run.
		return value == null ? "" : value;
	}

	// ── Navigation ──

	@Override
	protected void method_41843() {
		method_37067();
		method_25426();
	}

	@Override
	public void method_25419() {
		if (colorPickerOpen) {
			if (colorPickerBox != null) {
				setBoxValue(colorPickerBox, colorPickerOriginalValue);
				syncDraftFields();
			}
			colorPickerOpen = false;
			return;
		}
		closeToParent();
	}

	@Override
	public List<? extends class_364> method_25396() {
		return super.method_25396();
	}

	/**
	 * Drops the render-style preview, whether or not it was saved, then hands the client back to
	 * parent.
	 */
	private void closeToParent() {
		TaczNpcFireUiRenderStyle.clearPreview();
		class_310.method_1551().method_1507(parent);
	}

	// ── Reflection helpers ──

	private static void setBoxMaxLength(class_342 box, int maxLength) {
		// Runs through invokeBox, so a failed lookup throws instead of being ignored.
		invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[] { int.class }, maxLength);
	}

	private static void setBoxValue(class_342 box, String value) {
		invokeBox(box, "m_94144_", "setValue", new Class<?>[] { String.class }, value);
	}

	private static String getBoxValue(class_342 box) {
		// A null result reads as an empty string.
		Object value = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
		return value == null ? "" : value.toString();
	}

	/**
	 * Looks the method up on every call; unlike the other reflection helpers, a failure here
	 * throws IllegalStateException naming the second method name.
	 */
	private static Object invokeBox(class_342 box, String srgName, String mojangName, Class<?>[] parameterTypes, Object... args) {
		try {
			Method method = findMethod(class_342.class, srgName, mojangName, parameterTypes);
			return method.invoke(box, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not call EditBox method " + mojangName, e);
		}
	}

	/**
	 * The lookup uses the listener's runtime class; a result that is not Boolean.TRUE, or any
	 * reflection failure, counts as not handled.
	 */
	private static boolean invokeMouseClicked(class_364 listener, double mouseX, double mouseY, int button) {
		try {
			Method method = findMethod(listener.getClass(), "m_6375_", "mouseClicked",
					double.class, double.class, int.class);
			Object value = method.invoke(listener, mouseX, mouseY, button);
			return Boolean.TRUE.equals(value);
		} catch (ReflectiveOperationException ignored) {
			return false;
		}
	}

	/**
	 * Failures are ignored, so a click is still reported as handled even if focus could not be
	 * set.
	 */
	private void invokeFocus(class_364 listener) {
		try {
			Method method = findMethod(getClass(), "m_7522_", "setFocused", class_364.class);
			method.invoke(this, listener);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	private void invokeDragging(boolean dragging) {
		try {
			Method method = findMethod(getClass(), "m_7897_", "setDragging", boolean.class);
			method.invoke(this, dragging);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	/**
	 * A static lookup with the arguments passed through; if reflection fails, the key itself is
	 * returned.
	 */
	private static String tr(String key, Object... args) {
		try {
			Method method = findMethod(class_1074.class, "m_118938_", "get", String.class, Object[].class);
			return (String) method.invoke(null, key, args);
		} catch (ReflectiveOperationException ignored) {
			return key;
		}
	}

	/**
	 * Tries the first name and falls back to the second only on NoSuchMethodException; if the
	 * second lookup also fails, that exception propagates.
	 */
	private static Method findMethod(Class<?> owner, String srgName, String mojangName, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		try {
			return WarfareReflection.getMethod(owner, srgName, parameterTypes);
		} catch (NoSuchMethodException ignored) {
			return WarfareReflection.getMethod(owner, mojangName, parameterTypes);
		}
	}

	/**
	 * Declaration order is the navigation order. Each entry holds a nav label key, a section title
	 * key, a hint key and a nav tooltip key; SERVER_AI reuses one key for label and title, and
	 * another for hint and tooltip.
	 */
	private enum ConfigCategory {
		SERVER_AI("screen.tacznpcfire.server_ai.title", "screen.tacznpcfire.server_ai.title", "screen.tacznpcfire.server_ai.hint", "screen.tacznpcfire.server_ai.hint"),
		APPEARANCE("screen.tacznpcfire.mod_config.category.appearance", "screen.tacznpcfire.mod_config.section.appearance", "screen.tacznpcfire.mod_config.hint.appearance", "tooltip.tacznpcfire.mod_config.category.appearance"),
		SOUND("screen.tacznpcfire.mod_config.category.sound", "screen.tacznpcfire.mod_config.section.sound", "screen.tacznpcfire.mod_config.hint.sound", "tooltip.tacznpcfire.mod_config.category.sound"),
		GENERAL("screen.tacznpcfire.mod_config.category.general", "screen.tacznpcfire.mod_config.section.general", "screen.tacznpcfire.mod_config.hint.general", "tooltip.tacznpcfire.mod_config.category.general"),
		GUNS("screen.tacznpcfire.mod_config.category.guns", "screen.tacznpcfire.mod_config.section.guns", "screen.tacznpcfire.mod_config.hint.guns", "tooltip.tacznpcfire.mod_config.category.guns"),
		VISIBILITY("screen.tacznpcfire.mod_config.category.visibility", "screen.tacznpcfire.mod_config.section.visibility", "screen.tacznpcfire.mod_config.hint.visibility", "tooltip.tacznpcfire.mod_config.category.visibility"),
		TEXT("screen.tacznpcfire.mod_config.category.text", "screen.tacznpcfire.mod_config.section.text", "screen.tacznpcfire.mod_config.hint.text", "tooltip.tacznpcfire.mod_config.category.text"),
		COLORS("screen.tacznpcfire.mod_config.category.colors", "screen.tacznpcfire.mod_config.section.colors", "screen.tacznpcfire.mod_config.hint.colors", "tooltip.tacznpcfire.mod_config.category.colors"),
		POSITION("screen.tacznpcfire.mod_config.category.position", "screen.tacznpcfire.mod_config.section.position", "screen.tacznpcfire.mod_config.hint.position", "tooltip.tacznpcfire.mod_config.category.position");

		private final String labelKey;
		private final String titleKey;
		private final String hintKey;
		private final String tooltipKey;

		ConfigCategory(String labelKey, String titleKey, String hintKey, String tooltipKey) {
			this.labelKey = labelKey;
			this.titleKey = titleKey;
			this.hintKey = hintKey;
			this.tooltipKey = tooltipKey;
		}
	}

	/**
	 * Rectangle in scaled coordinates plus the translation key of its tooltip.
	 */
	private record HoverRegion(int x, int y, int width, int height, String tooltipKey) {
	}

	/**
	 * Rectangle of a text box together with the box, so the frame can read its focus and active
	 * state.
	 */
	private record InputFrame(int x, int y, int width, int height, class_342 box) {
	}

	/**
	 * Swatch button tied to a color text box; it uses the BUTTON sound cue and draws the box's
	 * current color instead of its label.
	 */
	private final class ColorButton extends TaczNpcFireSoundButton {
		private final class_342 colorBox;
		private final int fallbackColor;

		private ColorButton(int x, int y, int width, int height, class_342 colorBox, int fallbackColor,
				class_2561 message, class_4185.class_4241 onPress) {
			super(x, y, width, height, message, onPress, class_4185.field_40754, TaczNpcFireUiSounds.Cue.BUTTON);
			this.colorBox = colorBox;
			this.fallbackColor = fallbackColor;
		}

		/**
		 * Passes the button's position, size and hover state to renderColorButton, so the swatch
		 * follows the box text on every frame.
		 */
		@Override
		protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
			renderColorButton(graphics, method_46426(), method_46427(), method_25368(), method_25364(), colorBox, fallbackColor, method_25405(mouseX, mouseY));
		}

		@Override
		public class_8030 method_48202() {
			return super.method_48202();
		}
	}
}
