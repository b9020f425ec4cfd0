/*
 * Draws the parts of a configuration screen that edits a draft fire-policy snapshot: overview and
 * pose panels, visual-effect section headers, input frames, field and toggle labels, a content
 * scrollbar with quick navigation, and a fire-mode flyout. Layout records (fields, toggles, input
 * frames, section headers) hold positions computed elsewhere and are only read here. Most
 * scrolling content is skipped when it falls outside the visible content rectangle. Child widgets
 * are drawn in two passes, one for fixed widgets and one for scroll-controlled widgets, and
 * widgets marked as custom-rendered are left out of both. Quick navigation hit regions are rebuilt
 * every time the scrollbar is drawn.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.TaczNpcPoseBindingSet;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Working copy of the policy being edited; the flyout reads engagementMode, moveWhileFiring,
     * retreatFire and burstFireEnabled straight from it.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private final List<Field> fields = new ArrayList<>();
    /**
     * Cleared and refilled on each scrollbar render, so it only holds the rows drawn in the latest
     * frame, and it stays empty when the content cannot scroll.
     */
    private final List<QuickNavRegion> quickNavRegions = new ArrayList<>();
    private final List<InputFrame> inputFrames = new ArrayList<>();
    private final List<FxSectionHeader> fxSectionHeaders = new ArrayList<>();
    /**
     * Widgets in this set are drawn by renderScrollChildren, and only while visible; all others go
     * through renderFixedChildren.
     */
    private final Set<class_339> scrollControlledWidgets = new HashSet<>();
    /**
     * Widgets here are skipped by both child render passes because something else draws them.
     */
    private final Set<class_339> customRenderedWidgets = new HashSet<>();
    private final List<Toggle> toggles = new ArrayList<>();

    private Category activeCategory = Category.OVERVIEW;
    /**
     * Profile names used to check custom pose bindings; a custom binding naming a profile not
     * listed here is drawn as missing.
     */
    private final List<String> poseLibraryProfiles = new ArrayList<>();

    private int contentAreaX;
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;
    private int contentScrollOffset = 0;
    /**
     * Total scrollable height; the scrollbar thumb shrinks as this grows past contentAreaHeight.
     */
    private int contentHeight = 0;
    private boolean contentScrollbarDragging;
    /**
     * The flyout draws only while this is set, the FIRE category is active and fireModeFlyoutWidth
     * is positive.
     */
    private boolean fireModeFlyoutOpen;
    private class_342 fireModeBurstCountBox;
    private class_342 fireModeBurstPauseBox;
    /**
     * Flyout geometry and the positions of its close button and row toggles, read by
     * renderFireModeFlyout every frame.
     */
    private int fireModeFlyoutX;
    private int fireModeFlyoutY;
    private int fireModeFlyoutWidth;
    private int fireModeFlyoutHeight;
    private int fireModeTacticalButtonX;
    private int fireModeTacticalButtonY;
    private int fireModeTacticalButtonWidth;
    private int fireModeMoveToggleX;
    private int fireModeMoveToggleY;
    private int fireModeRetreatToggleX;
    private int fireModeRetreatToggleY;
    private int fireModeBurstToggleX;
    private int fireModeBurstToggleY;
    private int fireModeCloseX;
    private int fireModeCloseY;
    private int fireModeCloseWidth;
    /**
     * A blank status means the flyout draws no status line.
     */
    private String fireModeStatus = "";
    private int fireModeStatusColor = -3547393;

    /**
     * An on/off setting with its button and label position; scrollContent decides whether its
     * label is drawn in the scrolling pass or the fixed pass of renderToggleLabels.
     */
    private static final class Toggle {
        final String labelKey;
        boolean value;
        class_4185 button;
        int labelX;
        int labelY;
        int labelWidth;
        boolean scrollContent = true;

        Toggle(String labelKey, boolean value) {
            this.labelKey = labelKey;
            this.value = value;
        }

        /**
         * Button text is picked from the on or off translation key according to the current value.
         */
        class_2561 message() {
            return TaczNpcFireText.literal(tr(value ? "screen.tacznpcfire.on" : "screen.tacznpcfire.off"));
        }
    }

    /**
     * A text box and its label; inline labels get a trailing colon, and labels with scrollContent
     * false are never drawn by renderFieldLabels.
     */
    private static final class Field {
        final String id;
        final String labelKey;
        final class_342 box;
        final int labelX;
        final int labelY;
        final int labelWidth;
        final boolean inline;
        final boolean scrollContent;

        /**
         * Shorthand that places the field in the scrolling content.
         */
        Field(String id, String labelKey, class_342 box, int labelX, int labelY, int labelWidth, boolean inline) {
            this(id, labelKey, box, labelX, labelY, labelWidth, inline, true);
        }

        Field(String id, String labelKey, class_342 box, int labelX, int labelY, int labelWidth, boolean inline, boolean scrollContent) {
            this.id = id;
            this.labelKey = labelKey;
            this.box = box;
            this.labelX = labelX;
            this.labelY = labelY;
            this.labelWidth = labelWidth;
            this.inline = inline;
            this.scrollContent = scrollContent;
        }
    }

    /**
     * Rectangle drawn around a text box; frames whose box is a DwEditorTextField are skipped.
     */
    private static final class InputFrame {
        final class_342 box;
        final int x;
        final int y;
        final int width;
        final int height;
        final boolean scrollContent;

        InputFrame(class_342 box, int x, int y, int width, int height, boolean scrollContent) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scrollContent = scrollContent;
        }
    }

    private static final class FxSectionHeader {
        final int x;
        final int y;
        final int width;
        final int height;
        final String labelKey;

        FxSectionHeader(int x, int y, int width, int height, String labelKey) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.labelKey = labelKey;
        }
    }

    /**
     * Clickable quick-nav row together with the scroll offset that the row points to.
     */
    private static final class QuickNavRegion {
        final int x;
        final int y;
        final int width;
        final int height;
        final int targetScroll;

        QuickNavRegion(int x, int y, int width, int height, int targetScroll) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.targetScroll = targetScroll;
        }
    }

    private record PoseGroup(String titleKey, List<String> contexts) {
    }

    /**
     * Each group takes poseGroupHeight pixels, but its panel is drawn 6 pixels shorter so a gap
     * shows between panels. Rows start 32 pixels below the panel top and step by 28, so a group
     * with three contexts puts rows at y+32, y+60 and y+88. y is advanced even for groups that are
     * off screen, which keeps the groups below them in place.
     */
    private void renderPoseCategory(class_332 graphics, int x, int y, int width) {
        TaczNpcFirePoseGridLayout.Columns columns = TaczNpcFirePoseGridLayout.measure(x, width);
        TaczNpcPoseBindingSet bindings = poseBindings();
        for (PoseGroup group : poseGroups()) {
            int height = poseGroupHeight(group) - 6;
            if (isRectVisibleInContent(x - 8, y, columns.panelWidth() + 16, height)) {
                renderSectionPanel(graphics, x, y, columns.panelWidth(), height, group.titleKey());
                int rowY = y + 32;
                for (String context : group.contexts()) {
                    TaczNpcPoseBindingSet.Binding binding = bindings.binding(context);
                    // A custom binding whose profile is no longer in the pose library is flagged.
                    boolean missing = binding != null
                            && "custom".equals(binding.mode)
                            && !binding.profile.isBlank()
                            && !poseLibraryProfiles.contains(binding.profile);
                    // The context label is trimmed to the label column minus 12 pixels and uses a
                    // separate color when the binding is missing.
                    graphics.method_51433(
                            this.field_22793,
                            trimToWidth(tr("screen.tacznpcfire.pose.context." + context), columns.labelWidth() - 12),
                            x + 8,
                            rowY + 5,
                            missing ? -38551 : -1511688,
                            false);
                    // A "!" marker is drawn 39 pixels in from the panel's right edge as well.
                    if (missing) {
                        graphics.method_51433(this.field_22793, "!", x + columns.panelWidth() - 39, rowY + 5, -38551, false);
                    }
                    rowY += 28;
                }
            }
            y += poseGroupHeight(group);
        }
    }

    private List<TaczNpcFireOverviewModel.Section> overviewSections() {
        return TaczNpcFireOverviewModel.build(draft, TaczNpcFireConfigScreen::tr, isLrtacticalLoaded());
    }

    /**
     * Rows are laid out two per line, so the count is rounded up: 5 rows give 3 lines and a height
     * of 40 + 60 = 100. A null section or null row list gives 40.
     */
    private static int overviewSectionHeight(TaczNpcFireOverviewModel.Section section) {
        int count = section == null || section.rows() == null ? 0 : section.rows().size();
        return 40 + ((count + 1) / 2) * 20;
    }

    /**
     * Panels are at least 320 wide, and each of the two columns gets half of what is left after
     * the 18-pixel gap and 28 pixels of padding, with a minimum of 160. For width 500: panelWidth
     * 484 and columnWidth (484 - 46) / 2 = 219. Row i goes to column i % 2 on line i / 2, and
     * sections are stacked 10 pixels apart.
     */
    private void renderOverview(class_332 graphics, int x, int y, int width) {
        int panelWidth = Math.max(320, width - 16);
        int gap = 18;
        int columnWidth = Math.max(160, (panelWidth - gap - 28) / 2);
        for (TaczNpcFireOverviewModel.Section section : overviewSections()) {
            int height = overviewSectionHeight(section);
            if (isRectVisibleInContent(x - 8, y, panelWidth + 16, height)) {
                renderSectionPanel(graphics, x, y, panelWidth, height, section.titleKey());
                List<TaczNpcFireOverviewModel.Row> rows = section.rows();
                for (int i = 0; i < rows.size(); i++) {
                    int columnIndex = i % 2;
                    int rowIndex = i / 2;
                    int rowX = x + 8 + columnIndex * (columnWidth + gap);
                    int rowY = y + 27 + rowIndex * 20;
                    TaczNpcFireOverviewModel.Row row = rows.get(i);
                    String label = tr(row.labelKey());
                    String line = label + ": " + row.value();
                    graphics.method_51433(this.field_22793, trimToWidth(line, columnWidth), rowX, rowY, -1511688, false);
                }
            }
            y += height + 10;
        }
    }

    /**
     * Edges are multiplied by renderScale, with left and top rounded down and right and bottom
     * rounded up so rounding only widens the clip. At scale 1.5, left 3 becomes 4 and right 7
     * becomes 11.
     */
    private void enableEditorScissor(class_332 graphics, int left, int top, int right, int bottom) {
        double scale = renderScale();
        graphics.method_44379(
                (int) Math.floor(left * scale),
                (int) Math.floor(top * scale),
                (int) Math.ceil(right * scale),
                (int) Math.ceil(bottom * scale));
    }

    /**
     * Headers are drawn only in the VISUAL category, and null entries are tolerated.
     */
    private void renderFxSectionHeaders(class_332 graphics) {
        if (activeCategory != Category.VISUAL) {
            return;
        }
        for (FxSectionHeader header : fxSectionHeaders) {
            if (header != null && isRectVisibleInContent(header.x, header.y, header.width, header.height)) {
                renderSectionPanel(graphics, header.x, header.y, header.width, header.height, header.labelKey);
            }
        }
    }

    /**
     * Frames that are not part of the scrolling content are always drawn; scrolling frames are
     * drawn only while visible.
     */
    private void renderInputFrames(class_332 graphics) {
        for (InputFrame frame : inputFrames) {
            if (frame.box instanceof DwEditorTextField) {
                continue;
            }
            if (frame.scrollContent && !isRectVisibleInContent(frame.x, frame.y, frame.width, frame.height)) {
                continue;
            }
            renderInputFrame(graphics, frame.x, frame.y, frame.width, frame.height,
                    isFocusedWidget(frame.box), isInputFrameActive(frame.box));
        }
    }

    private void renderInputFrame(class_332 graphics, int x, int y, int width, int height, boolean focused, boolean active) {
        TaczNpcFireUiTheme.drawInputFrame(graphics, x, y, width, height, focused, active);
    }

    /**
     * A null widget is never active. Otherwise each gate applies only if the widget belongs to it:
     * mode-controlled widgets need mode controls enabled, and master-controlled widgets need
     * master controls enabled.
     */
    private boolean isInputFrameActive(class_339 widget) {
        return widget != null
                && (!isModeControlled(widget) || modeControlsEnabled())
                && (!isMasterControlled(widget) || masterControlsEnabled());
    }

    /**
     * Visibility is tested against a 10-pixel-tall label strip. A label is dimmed only when master
     * controls are off and its box is master-controlled.
     */
    private void renderFieldLabels(class_332 graphics) {
        for (Field field : fields) {
            if (!field.scrollContent || !isRectVisibleInContent(field.labelX, field.labelY, field.labelWidth, 10)) {
                continue;
            }
            String label = tr(field.labelKey) + (field.inline ? ":" : "");
            int color = masterControlsEnabled() || !isMasterControlled(field.box) ? 14212584 : 7830920;
            graphics.method_51433(this.field_22793, trimToWidth(label, field.labelWidth), field.labelX, field.labelY, color, false);
        }
    }

    /**
     * Called once per pass; the scrollContent argument picks which toggles this pass draws, and
     * only the scrolling pass checks visibility.
     */
    private void renderToggleLabels(class_332 graphics, boolean scrollContent) {
        for (Toggle toggle : toggles) {
            if (toggle.scrollContent != scrollContent) {
                continue;
            }
            if (scrollContent && !isRectVisibleInContent(toggle.labelX, toggle.labelY, toggle.labelWidth, 10)) {
                continue;
            }
            String label = tr(toggle.labelKey) + ":";
            boolean disabled = (!modeControlsEnabled() && isModeControlled(toggle.button))
                    || (!masterControlsEnabled() && isMasterControlled(toggle.button));
            int color = disabled ? 7830920 : 14212584;
            graphics.method_51433(this.field_22793, trimToWidth(label, toggle.labelWidth), toggle.labelX, toggle.labelY, color, false);
        }
    }

    /**
     * Draws every widget child that is neither scroll-controlled nor custom-rendered, with no
     * visibility check.
     */
    private void renderFixedChildren(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget) {
                if (!scrollControlledWidgets.contains(widget) && !customRenderedWidgets.contains(widget)) {
                    widget.method_25394(graphics, mouseX, mouseY, partialTick);
                }
            }
        }
    }

    /**
     * Scroll-controlled widgets are drawn only when isWidgetVisibleInContent accepts them, so ones
     * scrolled out of view are skipped.
     */
    private void renderScrollChildren(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget
                    && scrollControlledWidgets.contains(widget)
                    && !customRenderedWidgets.contains(widget)
                    && isWidgetVisibleInContent(widget)) {
                widget.method_25394(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /**
     * The thumb height is the track height scaled by the visible-to-content ratio, with a minimum
     * of 18: an area of 200 with content of 800 gives 50. Its position scales the offset over the
     * free track length, so if the maximum scroll were 600, an offset of 300 would put the thumb
     * 75 pixels down.
     */
    private void renderContentScrollbar(class_332 graphics, int mouseX, int mouseY) {
        int maxScroll = maxContentScroll();
        if (maxScroll <= 0) {
            // Clearing here keeps stale hit regions from earlier frames when scrolling is no
            // longer possible.
            quickNavRegions.clear();
            return;
        }
        int trackX = contentScrollbarX();
        int trackY = contentAreaY;
        int trackHeight = contentAreaHeight;
        int thumbHeight = Math.max(18, trackHeight * contentAreaHeight / Math.max(contentAreaHeight, contentHeight));
        int thumbY = trackY + (trackHeight - thumbHeight) * contentScrollOffset / Math.max(1, maxScroll);
        TaczNpcFireUiTheme.drawScrollbar(graphics, trackX, trackY, 13, trackHeight, thumbY, thumbHeight, contentScrollbarDragging);
        renderAdvancedQuickNav(graphics, mouseX, mouseY);
    }

    /**
     * The VISUAL category hands off to renderVisualQuickNav. Otherwise the list is drawn only for
     * AI when its content scrolls.
     */
    private void renderAdvancedQuickNav(class_332 graphics, int mouseX, int mouseY) {
        quickNavRegions.clear();
        if (!advancedQuickNavActive() && activeCategory != Category.VISUAL) {
            return;
        }
        if (activeCategory == Category.VISUAL) {
            renderVisualQuickNav(graphics, mouseX, mouseY);
            return;
        }
        int navWidth = quickNavWidth();
        // The panel is right-aligned 8 pixels in from the content edge, but never starts further
        // left than 4 pixels inside it.
        int navX = Math.max(contentAreaX + 4, contentAreaX + contentAreaWidth - navWidth - 8);
        int navY = contentAreaY + 8;
        int count = activeCategory == Category.VISUAL ? 2 : advancedQuickNavCount();
        int activeIndex = activeCategory == Category.VISUAL
                ? (contentScrollOffset >= Math.max(0, visualCategoryContentHeight(TaczNpcFireVisualLayout.bodyWidth(contentAreaWidth)) - 20) ? 1 : 0)
                : activeAdvancedQuickNavIndex();
        TaczNpcFireUiTheme.drawInsetFrame(graphics, navX - 4, navY - 20, navWidth + 8, 20 + count * 20);
        graphics.method_51433(this.field_22793, trimToWidth(tr("screen.tacznpcfire.quick_view"), navWidth), navX, navY - 14, -5767312, false);
        for (int i = 0; i < count; i++) {
            int rowY = navY + i * 20;
            // Rows that would come within 4 pixels of the content bottom are dropped, along with
            // all rows after them.
            if (rowY + 16 > contentAreaY + contentAreaHeight - 4) {
                break;
            }
            int target = activeCategory == Category.VISUAL
                    ? (i == 0 ? 0 : Math.max(0,
                    visualCategoryContentHeight(TaczNpcFireVisualLayout.bodyWidth(contentAreaWidth)) - 6))
                    : advancedQuickNavTargetScroll(i);
            boolean active = i == activeIndex;
            boolean hovered = contains(navX, rowY, navWidth, 16, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, navX, rowY, navWidth, 16, active, hovered);
            String label = activeCategory == Category.VISUAL
                    ? tr(i == 0 ? "screen.tacznpcfire.quick_view.visual" : "screen.tacznpcfire.quick_view.fx")
                    : advancedQuickNavLabel(i);
            graphics.method_51433(this.field_22793, trimToWidth(label, navWidth - 6), navX + 3, rowY + 4, active ? -5767312 : -1511688, false);
            // Regions are added only for rows actually drawn, so hit rows match what is visible.
            quickNavRegions.add(new QuickNavRegion(navX, rowY, navWidth, 16, target));
        }
    }

    /**
     * Draws two page buttons side by side at the top right of the content area. The second targets
     * the visual content height minus 6 and is marked active once the offset reaches that height
     * minus 20.
     */
    private void renderVisualQuickNav(class_332 graphics, int mouseX, int mouseY) {
        int width = quickNavWidth();
        int y = contentAreaY + 6;
        int start = contentAreaX + contentAreaWidth - (width * 2) - 14;
        for (int i = 0; i < 2; i++) {
            int x = start + i * (width + 6);
            int target = i == 0 ? 0 : Math.max(0, visualCategoryContentHeight(contentAreaWidth) - 6);
            boolean active = i == (contentScrollOffset >= Math.max(0, visualCategoryContentHeight(contentAreaWidth) - 20) ? 1 : 0);
            DwEditorControlStyle.draw(graphics, this.field_22793, x, y, width, 20,
                    tr(i == 0 ? "screen.tacznpcfire.quick_view.visual" : "screen.tacznpcfire.quick_view.fx"),
                    DwEditorControlStyle.Role.PAGE, active, true, contains(x, y, width, 20, mouseX, mouseY));
            quickNavRegions.add(new QuickNavRegion(x, y, width, 20, target));
        }
    }

    private boolean advancedQuickNavActive() {
        return activeCategory == Category.AI && maxContentScroll() > 0;
    }

    private int advancedQuickNavCount() {
        return advancedQuickNavSections().size();
    }

    private String advancedQuickNavLabel(int index) {
        List<TaczNpcFireAiLayout.Section> sections = advancedQuickNavSections();
        if (index < 0 || index >= sections.size()) {
            return "";
        }
        return tr(sections.get(index).labelKey());
    }

    /**
     * Scrolls so the section top lands 8 pixels below the content top, clamped to the valid range:
     * a section at contentAreaY + 308 gives 300.
     */
    private int advancedQuickNavTargetScroll(int index) {
        int sectionY = advancedQuickNavSectionY(index);
        return Math.max(0, Math.min(maxContentScroll(), sectionY - contentAreaY - 8));
    }

    /**
     * Returns an empty list outside the AI category, so the count is 0 and labels are blank there.
     */
    private List<TaczNpcFireAiLayout.Section> advancedQuickNavSections() {
        if (activeCategory != Category.AI) {
            return List.of();
        }
        return aiLayoutForTop(panelTop()).quickViewSections();
    }

    /**
     * An out-of-range index yields contentAreaY, which advancedQuickNavTargetScroll turns into -8
     * and then clamps to 0.
     */
    private int advancedQuickNavSectionY(int index) {
        List<TaczNpcFireAiLayout.Section> sections = advancedQuickNavSections();
        if (index < 0 || index >= sections.size()) {
            return contentAreaY;
        }
        return sections.get(index).panelTopY();
    }

    /**
     * The anchor is the content-space point 24 pixels below the visible top. The highest index
     * whose section top is at or above it wins, and the result defaults to 0.
     */
    private int activeAdvancedQuickNavIndex() {
        int active = 0;
        int anchorY = contentAreaY + contentScrollOffset + 24;
        for (int i = 0; i < advancedQuickNavCount(); i++) {
            if (advancedQuickNavSectionY(i) <= anchorY) {
                active = i;
            }
        }
        return active;
    }

    /**
     * Width is the widest label plus 10 pixels of padding, clamped to 132–168.
     */
    private int quickNavWidth() {
        int widest = this.field_22793.method_1727(tr("screen.tacznpcfire.quick_view"));
        if (activeCategory == Category.VISUAL) {
            widest = Math.max(widest, this.field_22793.method_1727(tr("screen.tacznpcfire.quick_view.visual")));
            widest = Math.max(widest, this.field_22793.method_1727(tr("screen.tacznpcfire.quick_view.fx")));
        } else {
            for (TaczNpcFireAiLayout.Section section : advancedQuickNavSections()) {
                widest = Math.max(widest, this.field_22793.method_1727(tr(section.labelKey())));
            }
        }
        return Math.max(132, Math.min(168, widest + 10));
    }

    private int aiBodyWidth(int availableWidth) {
        // Reserves 168, the same as the upper bound of quickNavWidth.
        return TaczNpcFireAiLayout.bodyWidth(availableWidth, 168);
    }

    /**
     * The rule after the label is drawn only if it has room before the right edge.
     */
    private void renderModeToggleSectionHeader(class_332 graphics, int x, int y, int width) {
        String label = tr("screen.tacznpcfire.section.toggles");
        graphics.method_51433(this.field_22793, label, x, y, -5767312, false);
        int lineX = x + this.field_22793.method_1727(label) + 8;
        int lineY = y + 6;
        if (lineX < x + width) {
            graphics.method_25294(lineX, lineY, x + width, lineY + 1, 0x665F6B7A);
        }
    }

    /**
     * Uses the same offset as the header rule, so the button starts where the rule would begin;
     * its Y sits 4 pixels above the header text.
     */
    private int modeEnableButtonX(int x) {
        return x + this.field_22793.method_1727(tr("screen.tacznpcfire.section.toggles")) + 8;
    }

    private int modeEnableButtonY(int headerY) {
        return headerY - 4;
    }

    /**
     * Rows sit at fixed offsets from the flyout top, with dividers between them and the two burst
     * fields at the bottom. The status line is drawn 18 pixels above the flyout's bottom edge.
     */
    private void renderFireModeFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!fireModeFlyoutOpen || activeCategory != Category.FIRE || fireModeFlyoutWidth <= 0) {
            return;
        }
        // The state pushed here is popped at the end of the method, so the lift applies only to
        // the flyout.
        graphics.method_51448().method_22903();
        // Lift the flyout above the rest of the screen.
        graphics.method_51448().method_22904(0.0, 0.0, 1000.0);
        TaczNpcFireUiTheme.drawPanel(graphics, fireModeFlyoutX, fireModeFlyoutY, fireModeFlyoutWidth, fireModeFlyoutHeight);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.fire_modes.title"), fireModeFlyoutX + 10, fireModeFlyoutY + 8, -5767312, false);
        renderFlatButton(graphics, fireModeCloseX, fireModeCloseY, fireModeCloseWidth, tr("screen.tacznpcfire.fire_modes.close"), contains(fireModeCloseX, fireModeCloseY, fireModeCloseWidth, 18, mouseX, mouseY));
        renderFireModeChoiceRow(graphics, fireModeFlyoutY + 32, "screen.tacznpcfire.engagement_mode", engagementModeDisplay(draft.engagementMode), fireModeTacticalButtonX, fireModeTacticalButtonY, fireModeTacticalButtonWidth, mouseX, mouseY);
        renderFireModeDivider(graphics, fireModeFlyoutY + 55);
        renderFireModeRow(graphics, fireModeFlyoutY + 63, "screen.tacznpcfire.move_while_firing", draft.moveWhileFiring, fireModeMoveToggleX, fireModeMoveToggleY, mouseX, mouseY, true);
        renderFireModeDivider(graphics, fireModeFlyoutY + 86);
        renderFireModeRow(graphics, fireModeFlyoutY + 94, "screen.tacznpcfire.retreat_fire", draft.retreatFire, fireModeRetreatToggleX, fireModeRetreatToggleY, mouseX, mouseY, true);
        renderFireModeDivider(graphics, fireModeFlyoutY + 117);
        renderFireModeRow(graphics, fireModeFlyoutY + 125, "screen.tacznpcfire.burst_fire", draft.burstFireEnabled, fireModeBurstToggleX, fireModeBurstToggleY, mouseX, mouseY, true);
        renderFireModeField(graphics, fireModeFlyoutY + 151, "screen.tacznpcfire.burst_fire_count", fireModeBurstCountBox, mouseX, mouseY, partialTick);
        renderFireModeField(graphics, fireModeFlyoutY + 175, "screen.tacznpcfire.burst_fire_pause_ms", fireModeBurstPauseBox, mouseX, mouseY, partialTick);
        if (!fireModeStatus.isBlank()) {
            graphics.method_51433(this.field_22793, trimToWidth(fireModeStatus, fireModeFlyoutWidth - 24), fireModeFlyoutX + 12, fireModeFlyoutY + fireModeFlyoutHeight - 18, fireModeStatusColor, false);
        }
        graphics.method_51448().method_22909();
    }

}
