/*
 * Shared look for the mod's client screens: ARGB colour constants, factory methods that create
 * styled button widgets, and static draw helpers. Nearly every draw helper first asks
 * TaczNpcFireUiSkinRenderer for a textured version and falls back to flat fills and outlines when
 * that call returns false. The private button subclasses read their selected or on/off state from
 * a BooleanSupplier on every render and pass it back into these helpers or into
 * DwEditorControlStyle. Hover text first goes to DrmHoverTextBridge; otherwise it is split,
 * wrapped through adaptiveHoverWrapWidth and wrap, placed by placeTooltip, and drawn with a pushed
 * pose that is popped in a finally block. wrap and trim both measure text through
 * longestFittingPrefix.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_8030;

public final class TaczNpcFireUiTheme {
    /**
     * Colours are ARGB ints handed straight to the fill, outline and string calls; apart from the
     * text colours, most are used only on the fallback paths where the skin renderer drew nothing.
     */
    public static final int WINDOW_FILL = 0xF0181D24;
    public static final int PANEL_FILL = 0xE61F2228;
    public static final int SECTION_FILL = 0xB5191F27;
    public static final int PANEL_BORDER = 0xFF3A3F4A;
    public static final int ACTIVE_BORDER = 0xFF9DC5FF;
    public static final int ACCENT = 0xFFA7FF70;
    public static final int TEXT = 0xFFE8EEF8;
    public static final int MUTED_TEXT = 0xFFC9DEFF;
    public static final int HELP_TEXT = 0xFFD7E9FF;
    public static final int HOVER_BACKGROUND = 0xFF101218;
    /**
     * The next three values drive adaptiveHoverWrapWidth: a hard cap on wrap width, a floor that
     * keeps short multi-part tooltips from wrapping too narrowly, and the factor inside the square
     * root that balances width against line count.
     */
    public static final int HOVER_MAX_CONTENT_WIDTH = 280;
    public static final int HOVER_COMPACT_WRAP_FLOOR = 220;
    public static final int HOVER_WRAP_ASPECT_FACTOR = 88;
    /**
     * The padding and line height size the box in drawTextTooltip; the padding also places the
     * label in the toolbar tooltip.
     */
    public static final int HOVER_HORIZONTAL_PADDING = 7;
    public static final int HOVER_VERTICAL_PADDING = 6;
    public static final int HOVER_LINE_HEIGHT = 11;
    public static final int BUTTON_FILL = 0xFF20242C;
    public static final int BUTTON_HOVER_FILL = 0xFF2F3540;
    public static final int BUTTON_DISABLED_FILL = 0xFF171A20;
    public static final int SECTION_LINE = 0x665F6B7A;
    public static final int SUCCESS = 0xFF7DFF8E;
    public static final int WARNING = 0xFFFFC76E;
    public static final int ERROR = 0xFFFF8C7E;
    public static final int SCROLLBAR_WIDTH = 13;

    /**
     * Static helpers only; never instantiated.
     */
    private TaczNpcFireUiTheme() {
    }

    /**
     * Plain action button whose selected supplier is fixed at false, so it never draws as
     * selected; it plays the BUTTON sound cue and keeps the default ACTION role.
     */
    public static class_4185 flatButton(int x, int y, int width, int height, String label, class_4185.class_4241 onPress) {
        return new FlatButton(x, y, width, height, TaczNpcFireText.literal(label), () -> false, onPress,
            TaczNpcFireUiSounds.Cue.BUTTON);
    }

    /**
     * Width is fixed at 24, and setting findAction makes the render method draw a centred
     * magnifier glyph instead of the label and role styling.
     */
    public static class_4185 findButton(int x, int y, int height, String label, class_4185.class_4241 press) {
        FlatButton button = new FlatButton(x, y, 24, height, TaczNpcFireText.literal(label), () -> false, press,
            TaczNpcFireUiSounds.Cue.BUTTON);
        button.findAction = true;
        return button;
    }

    /**
     * Package-private. Same as flatButton except that it renders with the CHOICE role.
     */
    static class_4185 choiceButton(int x, int y, int width, int height, String label, class_4185.class_4241 press) {
        FlatButton button = new FlatButton(x, y, width, height, TaczNpcFireText.literal(label), () -> false, press,
            TaczNpcFireUiSounds.Cue.BUTTON);
        button.role = DwEditorControlStyle.Role.CHOICE;
        return button;
    }

    /**
     * Uses the CATEGORY sound cue and the PAGE role. Its selected supplier is always false, so use
     * selectedCategoryButton when the current page should be highlighted.
     */
    public static class_4185 categoryButton(int x, int y, int width, int height, String label, class_4185.class_4241 onPress) {
        FlatButton button = new FlatButton(x, y, width, height, TaczNpcFireText.literal(label), () -> false, onPress,
            TaczNpcFireUiSounds.Cue.CATEGORY);
        button.role = DwEditorControlStyle.Role.PAGE;
        return button;
    }

    /**
     * The supplier is polled on every render, so the highlight follows external state without the
     * button being rebuilt.
     */
    public static class_4185 selectedCategoryButton(int x, int y, int width, int height, String label, java.util.function.BooleanSupplier selected, class_4185.class_4241 onPress) {
        FlatButton button = new FlatButton(x, y, width, height, TaczNpcFireText.literal(label), selected, onPress,
            TaczNpcFireUiSounds.Cue.CATEGORY);
        button.role = DwEditorControlStyle.Role.PAGE;
        return button;
    }

    public static class_4185 selectedFlatButton(int x, int y, int width, int height, String label, java.util.function.BooleanSupplier selected, class_4185.class_4241 onPress) {
        return new FlatButton(x, y, width, height, TaczNpcFireText.literal(label), selected, onPress,
            TaczNpcFireUiSounds.Cue.BUTTON);
    }

    /**
     * Overload chain: this form turns the hover tooltip on and never shows the icon as selected.
     */
    public static class_4185 toolbarButton(int x, int y, int width, int height, String label, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, class_4185.class_4241 onPress) {
        return toolbarButton(x, y, width, height, label, icon, () -> false, true, onPress);
    }

    public static class_4185 toolbarButton(int x, int y, int width, int height, String label, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, boolean drawTooltip, class_4185.class_4241 onPress) {
        return toolbarButton(x, y, width, height, label, icon, () -> false, drawTooltip, onPress);
    }

    /**
     * The label becomes the widget message; it is shown as the tooltip text and as the fallback
     * text when no icon texture is drawn.
     */
    public static class_4185 toolbarButton(int x, int y, int width, int height, String label, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, java.util.function.BooleanSupplier selected, boolean drawTooltip, class_4185.class_4241 onPress) {
        return new ToolbarButton(x, y, width, height, TaczNpcFireText.literal(label), icon, selected, drawTooltip, onPress);
    }

    /**
     * The switch stores no state of its own. It draws whatever the value supplier returns, so
     * onPress must flip the backing value for a click to have any visible effect.
     */
    public static class_4185 switchButton(int x, int y, int width, int height, String narration, java.util.function.BooleanSupplier value, class_4185.class_4241 onPress) {
        return new SwitchButton(x, y, width, height, TaczNpcFireText.literal(narration), value, onPress);
    }

    /**
     * Like switchButton, the checked state lives outside the widget and is read through the
     * supplier on each frame.
     */
    public static class_4185 checkboxButton(int x, int y, int width, int height, String narration, java.util.function.BooleanSupplier selected, class_4185.class_4241 onPress) {
        return new CheckboxButton(x, y, width, height, TaczNpcFireText.literal(narration), selected, onPress);
    }

    /**
     * An opaque base fill goes down first under both the skin panel and the fallback fill, so
     * nothing behind the panel shows through either one.
     */
    public static void drawPanel(class_332 graphics, int x, int y, int width, int height) {
        graphics.method_25294(x, y, x + width, y + height, 0xFF1F2228);
        if (!TaczNpcFireUiSkinRenderer.drawPanel(graphics, x, y, width, height)) {
            graphics.method_25294(x, y, x + width, y + height, PANEL_FILL);
            graphics.method_49601(x, y, width, height, PANEL_BORDER);
        }
    }

    /**
     * Currently identical to drawPanel.
     */
    public static void drawMainPanel(class_332 graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height);
    }


    /**
     * Outline only; no fill is drawn on either path.
     */
    public static void drawFrame(class_332 graphics, int x, int y, int width, int height) {
        if (!TaczNpcFireUiSkinRenderer.drawFrame(graphics, x, y, width, height)) {
            graphics.method_49601(x, y, width, height, PANEL_BORDER);
        }
    }

    public static void drawSection(class_332 graphics, class_327 font, int x, int y, int width, int height, String title) {
        drawSection(graphics, font, x, y, width, height, title, true);
    }

    /**
     * The title sits 10 px in and 6 px down, and the divider starts 8 px after its end and stops 8
     * px short of the right edge. Example: x=0, width=200, title width 60 gives lineX=78 and a
     * divider 114 px wide at y+11. Once the title reaches x+width-8, the divider is skipped. A
     * null title is drawn as empty.
     */
    public static void drawSection(class_332 graphics, class_327 font, int x, int y, int width, int height, String title, boolean titleDivider) {
        if (!TaczNpcFireUiSkinRenderer.drawSectionPanel(graphics, x, y, width, height)) {
            graphics.method_25294(x, y, x + width, y + height, SECTION_FILL);
            graphics.method_49601(x, y, width, height, PANEL_BORDER);
        }
        String safeTitle = title == null ? "" : title;
        graphics.method_51433(font, safeTitle, x + 10, y + 6, ACCENT, false);
        int lineX = x + 18 + font.method_1727(safeTitle);
        if (titleDivider && lineX < x + width - 8) {
            drawHorizontalDivider(graphics, lineX, y + 11, x + width - lineX - 8, 1, SECTION_LINE);
        }
    }

    public static void drawListRow(class_332 graphics, int x, int y, int width, int height) {
        if (!TaczNpcFireUiSkinRenderer.drawListCard(graphics, x, y, width, height)) {
            graphics.method_25294(x, y, x + width, y + height, SECTION_FILL);
            graphics.method_49601(x, y, width, height, PANEL_BORDER);
        }
    }

    /**
     * The fallback is a fill with no border. Selected wins over hovered when both are true.
     */
    public static void drawSelectableListRow(class_332 graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
        if (!TaczNpcFireUiSkinRenderer.drawSelectableListRow(graphics, x, y, width, height, selected, hovered)) {
            graphics.method_25294(x, y, x + width, y + height, selected ? 0xFF2E5080 : hovered ? 0xFF293943 : 0xFF1E2C34);
        }
    }

    /**
     * Reuses the section-panel texture when the skin has one; otherwise it draws a darker
     * translucent fill with a lighter border than drawSection.
     */
    public static void drawInsetFrame(class_332 graphics, int x, int y, int width, int height) {
        if (!TaczNpcFireUiSkinRenderer.drawSectionPanel(graphics, x, y, width, height)) {
            graphics.method_25294(x, y, x + width, y + height, 0x7A111820);
            graphics.method_49601(x, y, width, height, 0xFF4A5260);
        }
    }

    /**
     * Like drawSection but with a smaller inset (8,5), a muted title and a divider at y+10. No
     * flag turns the divider off; it is dropped only when the title leaves no room.
     */
    public static void drawInsetSection(class_332 graphics, class_327 font, int x, int y, int width, int height, String title) {
        if (!TaczNpcFireUiSkinRenderer.drawSectionPanel(graphics, x, y, width, height)) {
            graphics.method_25294(x, y, x + width, y + height, 0x7A111820);
            graphics.method_49601(x, y, width, height, 0xFF4A5260);
        }
        String safeTitle = title == null ? "" : title;
        graphics.method_51433(font, safeTitle, x + 8, y + 5, MUTED_TEXT, false);
        int lineX = x + 16 + font.method_1727(safeTitle);
        if (lineX < x + width - 8) {
            drawHorizontalDivider(graphics, lineX, y + 10, x + width - lineX - 8, 1, SECTION_LINE);
        }
    }

    /**
     * The skin receives only focused && active, so an unfocused field and an inactive field look
     * the same when skinned. On the fallback path, inactive overrides focused, and a 3 px tint
     * strip runs along the inside top edge before the border.
     */
    public static void drawInputFrame(class_332 graphics, int x, int y, int width, int height, boolean focused, boolean active) {
        if (TaczNpcFireUiSkinRenderer.drawTextField(graphics, x, y, width, height, focused && active)) {
            return;
        }
        int fill = !active ? BUTTON_DISABLED_FILL : focused ? 0xFF162538 : 0xFF141B25;
        int border = !active ? 0xFF2A2F38 : focused ? ACTIVE_BORDER : 0xFF5A5673;
        graphics.method_25294(x, y, x + width, y + height, fill);
        graphics.method_25294(x + 1, y + 1, x + width - 1, y + 4, focused ? 0x553A7BFF : 0x221F5C9A);
        graphics.method_49601(x, y, width, height, border);
    }

    public static void drawButtonField(class_332 graphics, int x, int y, int width, int height) {
        if (!TaczNpcFireUiSkinRenderer.drawButtonField(graphics, x, y, width, height)) {
            graphics.method_25294(x, y, x + width, y + height, BUTTON_FILL);
            graphics.method_49601(x, y, width, height, PANEL_BORDER);
        }
    }

    /**
     * Selection is inferred from the text: a label such as "[All]" counts as selected. The
     * brackets are kept and drawn as part of the label.
     */
    public static void drawFlatButton(class_332 graphics, class_327 font, int x, int y, int width, int height, String label, boolean hovered, boolean active) {
        String cleanLabel = label == null ? "" : label;
        // A label wrapped in brackets marks the button as selected.
        boolean selected = cleanLabel.startsWith("[") && cleanLabel.endsWith("]");
        drawFlatButton(graphics, font, x, y, width, height, cleanLabel, hovered, active, selected);
    }

    /**
     * The fallback fill reflects only hover and active state; selection shows through the accent
     * text, the accent top strip and the highlighted border. The label gets 4 px of inset on each
     * side with a width of at least 1, and is drawn in its hover state only while the button is
     * active.
     */
    public static void drawFlatButton(class_332 graphics, class_327 font, int x, int y, int width, int height, String label, boolean hovered, boolean active, boolean selected) {
        String cleanLabel = label == null ? "" : label;
        int textColor = !active ? MUTED_TEXT : selected ? ACCENT : TEXT;
        if (!TaczNpcFireUiSkinRenderer.drawButton(graphics, x, y, width, height, active, selected || hovered)) {
            int fill = !active ? BUTTON_DISABLED_FILL : hovered ? BUTTON_HOVER_FILL : BUTTON_FILL;
            int border = !active ? 0xFF2A2F38 : selected || hovered ? ACTIVE_BORDER : PANEL_BORDER;
            graphics.method_25294(x, y, x + width, y + height, fill);
            graphics.method_25294(x + 1, y + 1, x + width - 1, y + 2, selected ? ACCENT : 0x663A6A9A);
            graphics.method_49601(x, y, width, height, border);
        }
        DwEditorControlStyle.label(graphics, font, cleanLabel, x + 4, y, Math.max(1, width - 8), height, true, hovered && active, textColor);
    }

    public static void drawToolbarButton(class_332 graphics, class_327 font, int x, int y, int width, int height, String label, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, boolean hovered, boolean active, boolean selected, boolean drawTooltip, int viewportWidth, int viewportHeight) {
        // The TOOLTIP icon lights up only when selected, not on hover; every other icon lights up
        // on either.
        boolean stateActive = icon == TaczNpcFireUiSkinRenderer.ToolbarIcon.TOOLTIP ? selected : selected || hovered;
        if (!TaczNpcFireUiSkinRenderer.drawToolbarIcon(graphics, x, y, width, height, icon, active, stateActive)) {
            drawFlatButton(graphics, font, x, y, width, height, label, hovered, active, selected);
        }
        // A tooltip is drawn only while hovered, with tooltips enabled and a non-blank label, and
        // only if the bridge's drawBelow did not already draw one.
        if (!hovered || !drawTooltip) {
            return;
        }
        String safeLabel = label == null ? "" : label;
        if (safeLabel.isBlank()) {
            return;
        }
        if (DrmHoverTextBridge.drawBelow(graphics, font, safeLabel, x, y, width, height, viewportWidth, viewportHeight)) {
            return;
        }
        // The fallback box is the label width plus 7 px padding on each side, and 22 px high. It
        // is centred under the button with a 3 px gap. Example: button x=100, width=20, label 40
        // px gives tooltipWidth=54 and tooltipX=100+(20-54)/2=83.
        int tooltipWidth = Math.max(1, font.method_1727(safeLabel)) + 14;
        int tooltipHeight = 22;
        int tooltipX = x + (width - tooltipWidth) / 2;
        int tooltipY = y + height + 3;
        // When the box would come within 6 px of the viewport bottom, it moves above the button
        // instead.
        if (tooltipY + tooltipHeight > viewportHeight - 6) {
            tooltipY = y - tooltipHeight - 3;
        }
        // The clamp keeps a 6 px margin. The inner Math.max(6, …) keeps the upper bound valid when
        // the viewport is narrower than the box, so the box then pins to the left or top margin.
        tooltipX = Math.max(6, Math.min(Math.max(6, viewportWidth - tooltipWidth - 6), tooltipX));
        tooltipY = Math.max(6, Math.min(Math.max(6, viewportHeight - tooltipHeight - 6), tooltipY));
        // method_51452 is called before the push and between each layer, so the background, frame
        // and text are issued in that order.
        graphics.method_51452();
        // The push is paired with the pop in the finally block, so an exception from the skin
        // renderer cannot leave the lifted transform applied to later drawing.
        graphics.method_51448().method_22903();
        // Lift the tooltip above the rest of the screen.
        graphics.method_51448().method_22904(0.0, 0.0, 1200.0);
        try {
            graphics.method_25294(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, HOVER_BACKGROUND);
            graphics.method_51452();
            if (!TaczNpcFireUiSkinRenderer.drawListCard(graphics, tooltipX, tooltipY, tooltipWidth, tooltipHeight)) {
                graphics.method_49601(tooltipX, tooltipY, tooltipWidth, tooltipHeight, PANEL_BORDER);
            }
            graphics.method_51452();
            graphics.method_51433(font, safeLabel, tooltipX + HOVER_HORIZONTAL_PADDING, tooltipY + HOVER_VERTICAL_PADDING, active ? TEXT : MUTED_TEXT, false);
            graphics.method_51452();
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    /**
     * Without an arrow texture, the text fallback treats hover as selected. With the texture,
     * hover adds only an outline, and only while the button is active.
     */
    public static void drawArrowButton(class_332 graphics, class_327 font, int x, int y, int width, int height, String fallbackLabel, TaczNpcFireUiSkinRenderer.ArrowDirection direction, boolean hovered, boolean active) {
        if (!TaczNpcFireUiSkinRenderer.drawArrowButton(graphics, x, y, width, height, direction, active)) {
            drawFlatButton(graphics, font, x, y, width, height, fallbackLabel, hovered, active, hovered);
            return;
        }
        if (hovered && active) {
            graphics.method_49601(x, y, width, height, ACTIVE_BORDER);
        }
    }

    /**
     * The track is capped at 40×18 and centred in the widget; for example, a 60×20 widget gets a
     * track at x+10, y+1. Only the skin renderer draws it, and its return value is not checked.
     */
    public static void drawSwitchButton(class_332 graphics, int x, int y, int width, int height, boolean value, boolean hovered, boolean active) {
        int trackWidth = Math.min(width, 40);
        int trackHeight = Math.min(height, 18);
        int trackX = x + (width - trackWidth) / 2;
        int trackY = y + (height - trackHeight) / 2;
        TaczNpcFireUiSkinRenderer.drawSwitch(graphics, trackX, trackY, trackWidth, trackHeight, value, active);
    }

    /**
     * The fallback box is a fixed 12×12. When selected, the loop steps 2 px per pass, placing 2×2
     * squares from (2,2) down to (8,8) and from (8,2) down to (2,8), which forms an X of four
     * squares per diagonal.
     */
    public static void drawCheckbox(class_332 graphics, int x, int y, boolean selected, boolean active) {
        if (TaczNpcFireUiSkinRenderer.drawCheckbox(graphics, x, y, selected, active)) {
            return;
        }
        int border = !active ? 0xFF4A4F58 : selected ? ACCENT : MUTED_TEXT;
        int fill = active ? 0xCC141A20 : BUTTON_DISABLED_FILL;
        graphics.method_25294(x, y, x + 12, y + 12, fill);
        graphics.method_49601(x, y, 12, 12, border);
        if (selected) {
            int mark = active ? ACCENT : 0xFF60666F;
            for (int offset = 0; offset < 4; offset++) {
                graphics.method_25294(x + 2 + offset * 2, y + 2 + offset * 2, x + 4 + offset * 2, y + 4 + offset * 2, mark);
                graphics.method_25294(x + 8 - offset * 2, y + 2 + offset * 2, x + 10 - offset * 2, y + 4 + offset * 2, mark);
            }
        }
    }

    /**
     * thumbY is a screen coordinate, not an offset within the track. A thumbHeight of 0 or less
     * draws only the track.
     */
    public static void drawScrollbar(class_332 graphics, int x, int y, int width, int height, int thumbY, int thumbHeight, boolean dragging) {
        if (TaczNpcFireUiSkinRenderer.drawScrollbar(graphics, x, y, width, height, thumbY, thumbHeight, dragging)) {
            return;
        }
        graphics.method_25294(x, y, x + width, y + height, 0x5520242C);
        if (thumbHeight > 0) {
            graphics.method_25294(x, thumbY, x + width, thumbY + thumbHeight, dragging ? 0xFF9DC5FF : 0xFF8A9099);
        }
    }

    /**
     * The fallback always draws a border. The textured slot gets the accent border only when
     * selected.
     */
    public static void drawItemSlot(class_332 graphics, int x, int y, int width, int height, boolean selected) {
        if (!TaczNpcFireUiSkinRenderer.drawItemSlot(graphics, x, y, width, height)) {
            graphics.method_25294(x, y, x + width, y + height, selected ? 0xCC203B2A : 0xCC101318);
            graphics.method_49601(x, y, width, height, selected ? ACCENT : 0xFF777D88);
            return;
        }
        if (selected) {
            graphics.method_49601(x, y, width, height, ACCENT);
        }
    }

    /**
     * The textured flag is kept so that a border is added when the slot is selected or when no
     * texture was drawn.
     */
    public static void drawScaledItemSlot(class_332 graphics, int x, int y, int width, int height, boolean selected) {
        boolean textured = TaczNpcFireUiSkinRenderer.drawScaledItemSlot(graphics, x, y, width, height);
        if (!textured) {
            graphics.method_25294(x, y, x + width, y + height, selected ? 0xCC203B2A : 0xCC101318);
        }
        if (selected || !textured) {
            graphics.method_49601(x, y, width, height, selected ? ACCENT : PANEL_BORDER);
        }
    }

    /**
     * fallbackColor is used only when the skin has no divider texture; the vertical variant below
     * works the same way.
     */
    public static void drawHorizontalDivider(class_332 graphics, int x, int y, int width, int height, int fallbackColor) {
        if (!TaczNpcFireUiSkinRenderer.drawHorizontalDivider(graphics, x, y, width, height)) {
            graphics.method_25294(x, y, x + width, y + height, fallbackColor);
        }
    }

    public static void drawVerticalDivider(class_332 graphics, int x, int y, int width, int height, int fallbackColor) {
        if (!TaczNpcFireUiSkinRenderer.drawVerticalDivider(graphics, x, y, width, height)) {
            graphics.method_25294(x, y, x + width, y + height, fallbackColor);
        }
    }

    /**
     * Lines are spaced a fixed 10 px apart, and at most maxLines lines are drawn, because wrap
     * ellipsizes the last allowed line.
     */
    public static void drawWrappedText(class_332 graphics, class_327 font, String text, int x, int y, int maxWidth, int color, int maxLines) {
        List<String> lines = wrap(font, text, maxWidth, maxLines);
        for (int index = 0; index < lines.size(); index++) {
            graphics.method_51433(font, lines.get(index), x, y + index * 10, color, false);
        }
    }

    /**
     * Greedy word wrap. Width and line count are floored at 1. If the rest fits, it becomes the
     * last line; at the last allowed line, the rest is ellipsized by trim. Otherwise the code
     * takes the longest fitting prefix and backs up to the last whitespace in it. Example: "alpha
     * beta" where "alpha be" fits gives fit=8, the space at index 5 gives breakAt=5, the line is
     * "alpha" and the rest is "beta". With no whitespace, the break is forced at fit, and at no
     * less than 1 character so the loop always advances. The result always has at least one entry,
     * which is "" for null or blank text.
     */
    public static List<String> wrap(class_327 font, String text, int maxWidth, int maxLines) {
        String remaining = text == null ? "" : text.strip();
        int safeWidth = Math.max(1, maxWidth);
        int safeLines = Math.max(1, maxLines);
        List<String> lines = new ArrayList<>();
        while (!remaining.isEmpty() && lines.size() < safeLines) {
            if (font.method_1727(remaining) <= safeWidth) {
                lines.add(remaining);
                break;
            }
            if (lines.size() == safeLines - 1) {
                lines.add(trim(font, remaining, safeWidth));
                break;
            }
            int fit = longestFittingPrefix(font, remaining, safeWidth);
            int breakAt = fit;
            for (int index = fit; index > 0; index--) {
                if (Character.isWhitespace(remaining.charAt(index - 1))) {
                    breakAt = index - 1;
                    break;
                }
            }
            if (breakAt <= 0) {
                breakAt = Math.max(1, fit);
            }
            String line = remaining.substring(0, breakAt).stripTrailing();
            lines.add(line.isEmpty() ? trim(font, remaining, safeWidth) : line);
            remaining = remaining.substring(Math.min(remaining.length(), breakAt)).stripLeading();
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    /**
     * The bridge gets the first chance to draw. "|" splits manual lines, and the -1 limit keeps
     * trailing empty pieces, so "a|" yields a blank second line. Each piece is measured stripped,
     * then wrapped on its own without a line limit.
     */
    public static void drawTextTooltip(class_332 graphics, class_327 font, String text, int mouseX, int mouseY, int viewportWidth, int viewportHeight) {
        if (DrmHoverTextBridge.draw(graphics, font, text, mouseX, mouseY, viewportWidth, viewportHeight)) {
            return;
        }
        // "|" separates manually broken lines.
        String[] manualLines = (text == null ? "" : text).split("\\|", -1);
        int longestManualLineWidth = 0;
        int totalManualLineWidth = 0;
        for (String manualLine : manualLines) {
            int measured = font.method_1727(manualLine == null ? "" : manualLine.strip());
            longestManualLineWidth = Math.max(longestManualLineWidth, measured);
            totalManualLineWidth += measured;
        }
        int maxLineWidth = adaptiveHoverWrapWidth(longestManualLineWidth, totalManualLineWidth, Math.max(40, viewportWidth - 20));
        List<String> lines = new ArrayList<>();
        for (String manualLine : manualLines) {
            lines.addAll(wrap(font, manualLine, maxLineWidth, Integer.MAX_VALUE));
        }
        // wrap never returns an empty list, so each manual piece contributes at least one line.
        if (lines.isEmpty()) {
            lines.add("");
        }
        int contentWidth = 1;
        for (String line : lines) {
            contentWidth = Math.max(contentWidth, font.method_1727(line));
        }
        // The height drops 1 px off the last line. Example: 2 lines give 2*11+12-1=33 px.
        int boxWidth = contentWidth + HOVER_HORIZONTAL_PADDING * 2;
        int boxHeight = lines.size() * HOVER_LINE_HEIGHT + HOVER_VERTICAL_PADDING * 2 - 1;
        TooltipPosition position = placeTooltip(mouseX, mouseY, boxWidth, boxHeight, viewportWidth, viewportHeight);
        int x = position.x();
        int y = position.y();
        graphics.method_51452();
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1200.0);
        try {
            graphics.method_25294(x, y, x + boxWidth, y + boxHeight, HOVER_BACKGROUND);
            graphics.method_51452();
            if (!TaczNpcFireUiSkinRenderer.drawListCard(graphics, x, y, boxWidth, boxHeight)) {
                graphics.method_49601(x, y, boxWidth, boxHeight, 0xFF6B2780);
            }
            graphics.method_51452();
            for (int index = 0; index < lines.size(); index++) {
                graphics.method_51433(font, lines.get(index), x + HOVER_HORIZONTAL_PADDING, y + HOVER_VERTICAL_PADDING + index * HOVER_LINE_HEIGHT, TEXT, false);
            }
            graphics.method_51452();
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    /**
     * The alert and the body get separate formatting codes from class_124 and are joined with "|",
     * so the alert always starts on its own line. A "|" inside either string splits it further.
     */
    public static void drawAlertTextTooltip(class_332 graphics, class_327 font, String alert, String text, int mouseX, int mouseY, int viewportWidth, int viewportHeight) {
        String safeAlert = alert == null ? "" : alert.strip();
        String safeText = text == null ? "" : text.strip();
        String combined = class_124.field_1061 + safeAlert + "|" + class_124.field_1070 + safeText;
        drawTextTooltip(graphics, font, combined, mouseX, mouseY, viewportWidth, viewportHeight);
    }

    /**
     * balanced=ceil(sqrt(total*88)) is clamped between the floor and the maximum, then capped by
     * the longest manual line so short text never wraps. Example: total 1000 gives
     * sqrt(88000)≈297, capped to 280. Total 300 gives 163, raised to 220, and with a longest line
     * of 150 the result is 150.
     */
    public static int adaptiveHoverWrapWidth(int longestManualLineWidth, int totalManualLineWidth, int availableWidth) {
        int maximum = Math.max(1, Math.min(HOVER_MAX_CONTENT_WIDTH, availableWidth));
        int floor = Math.min(HOVER_COMPACT_WRAP_FLOOR, maximum);
        int balanced = (int) Math.ceil(Math.sqrt(Math.max(1, totalManualLineWidth) * (double) HOVER_WRAP_ASPECT_FACTOR));
        int preferred = Math.max(floor, Math.min(maximum, balanced));
        return Math.max(1, Math.min(Math.max(0, longestManualLineWidth), preferred));
    }

    /**
     * The box is offset 12 px right of and below the cursor, flips to the left or above when it
     * would pass the far limit, then is clamped to 10 px margins. Example: viewport 320, width
     * 100, mouseX 250 gives maxX=210, so x=250+12=262 is too far and becomes 250-100-12=138. When
     * the box is wider than the viewport, maxX is floored to minX and the box pins at 10.
     */
    public static TooltipPosition placeTooltip(int mouseX, int mouseY, int contentWidth, int contentHeight, int viewportWidth, int viewportHeight) {
        int safeViewportWidth = Math.max(1, viewportWidth);
        int safeViewportHeight = Math.max(1, viewportHeight);
        int safeContentWidth = Math.max(0, contentWidth);
        int safeContentHeight = Math.max(0, contentHeight);
        int minX = 10;
        int minY = 10;
        int maxX = Math.max(minX, safeViewportWidth - safeContentWidth - 10);
        int maxY = Math.max(minY, safeViewportHeight - safeContentHeight - 10);
        int x = mouseX + 12;
        if (x > maxX) {
            x = mouseX - safeContentWidth - 12;
        }
        int y = mouseY + 12;
        if (y > maxY) {
            y = mouseY - safeContentHeight - 12;
        }
        return new TooltipPosition(Math.max(minX, Math.min(maxX, x)), Math.max(minY, Math.min(maxY, y)));
    }

    public record TooltipPosition(int x, int y) {
    }

    /**
     * When the text does not fit, the prefix gets only the width left after the "..." is measured.
     * If maxWidth is narrower than the ellipsis itself, the result is just "..." and still
     * overflows.
     */
    public static String trim(class_327 font, String text, int maxWidth) {
        String safe = text == null ? "" : text;
        if (font.method_1727(safe) <= maxWidth) {
            return safe;
        }
        String ellipsis = "...";
        int limit = Math.max(0, maxWidth - font.method_1727(ellipsis));
        int fit = longestFittingPrefix(font, safe, limit);
        return safe.substring(0, fit) + ellipsis;
    }

    /**
     * Measures each prefix in turn and stops at the first that is too wide, which assumes width
     * never shrinks as characters are added. It returns 0 for empty text or when even the first
     * character is too wide.
     */
    private static int longestFittingPrefix(class_327 font, String text, int maxWidth) {
        int fit = 0;
        for (int index = 1; index <= text.length(); index++) {
            if (font.method_1727(text.substring(0, index)) > maxWidth) {
                break;
            }
            fit = index;
        }
        return fit;
    }

    /**
     * findAction and role are set by the factory methods right after construction; role stays
     * ACTION unless changed.
     */
    private static final class FlatButton extends TaczNpcFireSoundButton {
        private boolean findAction;
        private DwEditorControlStyle.Role role = DwEditorControlStyle.Role.ACTION;
        private final java.util.function.BooleanSupplier selected;

        private FlatButton(int x, int y, int width, int height, class_2561 message, java.util.function.BooleanSupplier selected, class_4185.class_4241 onPress, TaczNpcFireUiSounds.Cue cue) {
            super(x, y, width, height, message, onPress, class_4185.field_40754, cue);
            this.selected = selected;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            // The find variant skips DwEditorControlStyle and ignores role and selection. Its
            // hover comes from method_25367, while the normal path tests method_25405 against the
            // mouse position.
            if (findAction) {
                class_327 font = MinecraftFont.font();
                int x = method_46426();
                int y = method_46427();
                int w = method_25368();
                int h = method_25364();
                boolean hov = method_25367();
                String glyph = "🔍";
                if (!TaczNpcFireUiSkinRenderer.drawButton(graphics, x, y, w, h, this.field_22763, hov)) {
                    graphics.method_25294(x, y, x + w, y + h, hov ? 0xFF30464C : 0xFF1B2932);
                    graphics.method_49601(x, y, w, h, 0xFF526471);
                }
                graphics.method_51433(font, glyph, x + (w - font.method_1727(glyph)) / 2, y + (h - 8) / 2, this.field_22763 ? 0xFFE5EAF1 : 0xFF694780, false);
                return;
            }
            // A null supplier counts as not selected. The label is the message's plain string.
            DwEditorControlStyle.draw(graphics, MinecraftFont.font(), method_46426(), method_46427(), method_25368(), method_25364(), method_25369().getString(), role, selected != null && selected.getAsBoolean(), this.field_22763, method_25405(mouseX, mouseY));
        }

        @Override
        public class_8030 method_48202() {
            return super.method_48202();
        }
    }

    private static final class ToolbarButton extends TaczNpcFireSoundButton {
        private final TaczNpcFireUiSkinRenderer.ToolbarIcon icon;
        private final java.util.function.BooleanSupplier selected;
        private final boolean drawTooltip;

        private ToolbarButton(int x, int y, int width, int height, class_2561 message, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, java.util.function.BooleanSupplier selected, boolean drawTooltip, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, class_4185.field_40754, TaczNpcFireUiSounds.Cue.BUTTON);
            this.icon = icon;
            this.selected = selected;
            this.drawTooltip = drawTooltip;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            class_310 minecraft = class_310.method_1551();
            // The viewport is the current screen's size when there is one, widened to at least the
            // button's right or bottom edge plus 12 so the tooltip clamp has room. Example: a
            // button at x=300, width 20, on a 310-wide screen gives 332. Without a screen, that
            // edge-plus-12 value is used alone.
            int viewportWidth = minecraft != null && minecraft.field_1755 != null ? Math.max(minecraft.field_1755.field_22789, method_46426() + method_25368() + 12) : method_46426() + method_25368() + 12;
            int viewportHeight = minecraft != null && minecraft.field_1755 != null ? Math.max(minecraft.field_1755.field_22790, method_46427() + method_25364() + 12) : method_46427() + method_25364() + 12;
            drawToolbarButton(graphics, MinecraftFont.font(), method_46426(), method_46427(), method_25368(), method_25364(), method_25369().getString(), icon, this.method_25405(mouseX, mouseY), this.field_22763, selected != null && selected.getAsBoolean(), drawTooltip, viewportWidth, viewportHeight);
        }

        @Override
        public class_8030 method_48202() {
            return super.method_48202();
        }
    }

    private static final class SwitchButton extends TaczNpcFireSoundButton {
        private final java.util.function.BooleanSupplier value;

        private SwitchButton(int x, int y, int width, int height, class_2561 narration, java.util.function.BooleanSupplier value, class_4185.class_4241 onPress) {
            super(x, y, width, height, narration, onPress, class_4185.field_40754, TaczNpcFireUiSounds.Cue.BUTTON);
            this.value = value;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            drawSwitchButton(graphics, method_46426(), method_46427(), method_25368(), method_25364(), value != null && value.getAsBoolean(), method_25405(mouseX, mouseY), this.field_22763);
        }

        @Override
        public class_8030 method_48202() {
            return super.method_48202();
        }
    }

    private static final class CheckboxButton extends TaczNpcFireSoundButton {
        private final java.util.function.BooleanSupplier selected;

        private CheckboxButton(int x, int y, int width, int height, class_2561 narration, java.util.function.BooleanSupplier selected, class_4185.class_4241 onPress) {
            super(x, y, width, height, narration, onPress, class_4185.field_40754, TaczNpcFireUiSounds.Cue.BUTTON);
            this.selected = selected;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            // The 12 px box is centred; the Math.max(0, …) keeps it at the left or top edge when
            // the widget is smaller than 12.
            int checkboxX = method_46426() + Math.max(0, (method_25368() - 12) / 2);
            int checkboxY = method_46427() + Math.max(0, (method_25364() - 12) / 2);
            drawCheckbox(graphics, checkboxX, checkboxY, selected != null && selected.getAsBoolean(), this.field_22763);
        }

        @Override
        public class_8030 method_48202() {
            return super.method_48202();
        }
    }

    private static final class MinecraftFont {
        /**
         * Looked up from the client instance on each call rather than cached.
         */
        static class_327 font() {
            return class_310.method_1551().field_1772;
        }
    }
}
