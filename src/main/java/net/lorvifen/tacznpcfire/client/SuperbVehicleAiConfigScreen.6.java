/*
 * Draws the Superb vehicle AI editor screen: a targets tab, an AI tab with fixed identity rows
 * over scrolling per-page settings, and overlays for target tags, clone save-as and profile
 * load/save. The render methods only read the widgets and layout fields, which are filled
 * elsewhere, so each flyout or route editor skips drawing while its layout is still null. Scroll
 * offsets are stored across frames and clamped on every render, so a list that shrank never leaves
 * the view past its end. renderTargetTagFlyout runs layoutTargetTagFlyout first, so its bounds
 * follow the current screen size.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.SuperbVehicleAiProfileStorage;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleTargetEntityOption;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

final class SuperbVehicleAiConfigScreen extends Screen {
    private final CombatTargetSelectorModel targetSelector;
    /**
     * Compared as a string: "OFF" stops the AI tab after the identity rows, and
     * SuperbVehicleAiModeProfile.showsRouteEditor decides from it whether the movement section
     * shows the patrol route.
     */
    private String mode;
    private String homeDimension;
    /**
     * Read with useCurrentVehicleAsHome when the home label is built: the pending-current flag
     * wins, then a defined home shows homeX/Y/Z and homeDimension, else the unset text.
     */
    private boolean homeDefined;
    private double homeX;
    private double homeY;
    private double homeZ;
    private boolean useCurrentVehicleAsHome;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    /**
     * While blank, the movement section makes its own route status from the point count; any
     * non-blank text is shown instead, in routeEditorStatusColor.
     */
    private String routeEditorStatus = "";
    private int routeEditorStatusColor = 0xFFC9DEFF;
    /**
     * Pixel offset of the AI settings content in its viewport, clamped to 0..aiMaxScroll in
     * renderAi before sections are placed.
     */
    private int aiScroll;
    /**
     * Holds only the text boxes of numeric fields; renderAi never looks up a box for a TOGGLE
     * field.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, EditBox> numericBoxes =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private EditBox routeXBox;
    private EditBox routeYBox;
    private EditBox routeZBox;
    private EditBox vehicleYawBox;
    private EditBox targetSearchBox;
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    /**
     * Index of the first visible target row; renderTargets clamps it so at most six rows show and
     * none past the list end.
     */
    private int targetEntityScroll;
    private boolean targetTagRulesEnabled;
    /**
     * The value "CUSTOM" turns on the three priority inputs and brightens their labels; any other
     * value draws them in the muted colour.
     */
    private String targetPriorityMode;
    private EditBox personnelPriorityBox;
    private EditBox groundVehiclePriorityBox;
    private EditBox airVehiclePriorityBox;
    /**
     * INCLUDE shows the include title in the tag flyout; any other value, NONE included, gets the
     * exclude title.
     */
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private EditBox targetTagEntryBox;
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    /**
     * First visible row of the tag flyout list, clamped there so twelve rows fill the list.
     */
    private int targetTagScroll;
    private EditBox cloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;
    private String cloneSaveName = "";
    private final List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    private String cloneLibraryRoot = "config/lorvifen_warfare/entity_clones/vehicle";
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private EditBox vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final List<String> vehicleProfileNames = new ArrayList<>();
    private String vehicleProfileName = "vehicle_ai";
    private int vehicleProfileScroll;
    private String vehicleProfileRoot = "config/lorvifen_warfare/vehicle_ai/profiles";

    /**
     * SAVE_AS selects the save-as overlay in renderVehicleProfileFlyout; other values fall through
     * to the load overlay whenever its layout exists.
     */
    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
    }

    /**
     * One collapsible-free block of the AI tab: offset and height place it in the scrolled
     * content, and aiSection subtracts aiScroll to get its on-screen bounds.
     */
    private record AiSection(
            SuperbVehicleAiModeProfile.Page page,
            List<SuperbVehicleAiModeProfile.Field> fields,
            int offset,
            int height
    ) {
    }

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    /**
     * Section top is y plus 80. Draws the priority area, then the search box, then a six-row
     * checkbox list of filtered entity ids, then the tag rule labels, each placed below the one
     * before.
     */
    private void renderTargets(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        int sectionY = y + 56 + 24;
        TaczNpcFireUiTheme.drawSection(graphics, f_96547_, x, sectionY, width, 420,
                tr("screen.tacznpcfire.vehicle_ai.targets.entity_section"));
        SuperbVehicleAiEditorLayout.Bounds priority = SuperbVehicleAiEditorLayout.targetPriorityArea(x, sectionY, width);
        TaczNpcFireUiTheme.drawInsetSection(graphics, f_96547_, priority.x(), priority.y(), priority.width(), priority.height(),
                tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode"));
        // Editable-looking colour only in CUSTOM mode; the same test gives the last argument of
        // drawInputFrame for each priority box.
        int priorityLabelColor = "CUSTOM".equals(targetPriorityMode) ? 0xFFE8EEF8 : 0xFFC9DEFF;
        SuperbVehicleAiEditorLayout.RowBounds[] rows = {
                SuperbVehicleAiEditorLayout.targetPriorityField(priority, 0),
                SuperbVehicleAiEditorLayout.targetPriorityField(priority, 1),
                SuperbVehicleAiEditorLayout.targetPriorityField(priority, 2)
        };
        String[] labelKeys = {
                "screen.tacznpcfire.vehicle_ai.targets.personnel_priority",
                "screen.tacznpcfire.vehicle_ai.targets.ground_priority",
                "screen.tacznpcfire.vehicle_ai.targets.air_priority"
        };
        // Same order as rows and labelKeys: personnel, ground, air, so index pairs each label with
        // its box.
        EditBox[] boxes = {personnelPriorityBox, groundVehiclePriorityBox, airVehiclePriorityBox};
        for (int index = 0; index < rows.length; index++) {
            SuperbVehicleAiEditorLayout.RowBounds row = rows[index];
            drawBoundedText(graphics, row.labelX(), row.labelY(), row.labelWidth(),
                    tr(labelKeys[index]), priorityLabelColor);
            drawInputFrame(graphics, boxes[index], row.controlX(), row.controlY(), row.controlWidth(),
                    "CUSTOM".equals(targetPriorityMode));
        }
        drawInputFrame(graphics, targetSearchBox, x + 10, SuperbVehicleAiEditorLayout.targetSearchY(priority), width - 20);
        List<SuperbVehicleTargetEntityOption> filtered = targetSelector.filtered();
        // Largest first-row index that still fills six rows. Example: 10 filtered ids give
        // maxScroll 4; a stored scroll of 7 drops to 4, so ids 4 to 9 are shown.
        int maxScroll = Math.max(0, filtered.size() - 6);
        targetEntityScroll = Math.max(0, Math.min(targetEntityScroll, maxScroll));
        // Count label sits 15 pixels above the list and shows selected, filtered and total counts
        // from targetSelector.
        drawBoundedText(graphics, targetEntityListX, targetEntityListY - 15, targetEntityListWidth,
                tr("screen.tacznpcfire.vehicle_ai.targets.count", targetSelector.selectedCount(), filtered.size(), targetSelector.totalCount()),
                0xFFC9DEFF);
        // Rows lose 10 pixels only when a scrollbar is needed, leaving room for the 4-pixel bar
        // drawn at the list's right edge minus 5.
        int listRowWidth = targetEntityListWidth - (filtered.size() > 6 ? 10 : 0);
        for (int row = 0; row < 6; row++) {
            int index = targetEntityScroll + row;
            int yy = targetEntityListY + row * 22;
            // With fewer than six matches the loop stops early; an empty filter draws no rows.
            if (index >= filtered.size()) {
                break;
            }
            SuperbVehicleTargetEntityOption option = filtered.get(index);
            // Hover uses a 21-pixel row inside the 22-pixel pitch, so adjacent rows never both
            // count as hovered.
            boolean hovered = contains(targetEntityListX, yy, listRowWidth, 21, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetEntityListX, yy, listRowWidth, 21,
                    targetSelector.isSelected(option.id()), hovered);
            TaczNpcFireUiTheme.drawCheckbox(graphics, targetEntityListX + 5, yy + 5, targetSelector.isSelected(option.id()), true);
            drawBoundedText(graphics, targetEntityListX + 24, yy + 7, listRowWidth - 30,
                    option.id(), targetSelector.isSelected(option.id()) ? 0xFFA7FF70 : 0xFFE8EEF8);
        }
        if (filtered.size() > 6) {
            // Track height 132 equals six rows of 22 pixels, with scroll, total and visible counts
            // passed as row counts.
            drawScrollBar(graphics, targetEntityListX + targetEntityListWidth - 5,
                    targetEntityListY, 4, 132, targetEntityScroll, filtered.size(), 6);
        }
        // Tag rules start 16 pixels below the fixed-height list, whether or not it is full.
        int tagY = targetEntityListY + 132 + 16;
        drawBoundedText(graphics, x + 10, tagY + 3, 148,
                tr("screen.tacznpcfire.vehicle_ai.targets.tag_rules"), 0xFFE8EEF8);
        // Same-faction, include and exclude labels dim when tag rules are off; the tag rules
        // heading itself keeps the bright colour.
        drawBoundedText(graphics, x + 326, tagY + 3,
                148, tr("screen.tacznpcfire.vehicle_ai.targets.same_faction"),
                targetTagRulesEnabled ? 0xFFE8EEF8 : 0xFFC9DEFF);
        drawBoundedText(graphics, x + 10, tagY + 33,
                148, tr("screen.tacznpcfire.vehicle_ai.targets.include_tags"),
                targetTagRulesEnabled ? 0xFFE8EEF8 : 0xFFC9DEFF);
        drawBoundedText(graphics, x + 326, tagY + 33,
                148, tr("screen.tacznpcfire.vehicle_ai.targets.exclude_tags"),
                targetTagRulesEnabled ? 0xFFE8EEF8 : 0xFFC9DEFF);
    }

    /**
     * Dims the whole editor area, then draws the flyout panel, its title, entry box, a twelve-row
     * tag list and three buttons in order.
     */
    private void renderTargetTagFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        layoutTargetTagFlyout();
        // Everything up to the final graphics call at the end of this method is drawn after the
        // offset of 1500 is applied, so both calls must stay paired around the flyout drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0D, 0.0D, 1500.0D);
        graphics.m_280509_(0, 0, editorWidth(), editorHeight(), 0x99000000);
        TaczNpcFireUiTheme.drawPanel(graphics, targetTagFlyoutX, targetTagFlyoutY, targetTagFlyoutWidth, targetTagFlyoutHeight);
        String title = targetTagFlyoutMode == TargetTagFlyoutMode.INCLUDE
                ? tr("screen.tacznpcfire.vehicle_ai.targets.include_tags")
                : tr("screen.tacznpcfire.vehicle_ai.targets.exclude_tags");
        graphics.m_280056_(f_96547_, title, targetTagFlyoutX + 10, targetTagFlyoutY + 10, 0xFFA7FF70, false);
        // The entry box may not exist yet; the list and buttons still draw without it.
        if (targetTagEntryBox != null) {
            targetTagEntryBox.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        // The list shown depends on the current flyout mode.
        List<String> tags = activeTargetTags();
        // Example: 15 tags give maxScroll 3, so a scroll of 5 becomes 3 and rows 3 to 14 show.
        int maxScroll = Math.max(0, tags.size() - 12);
        targetTagScroll = Math.max(0, Math.min(targetTagScroll, maxScroll));
        for (int row = 0; row < 12; row++) {
            int index = targetTagScroll + row;
            int yy = targetTagListY + row * 20;
            if (index >= tags.size()) {
                break;
            }
            boolean hovered = contains(targetTagListX, yy, targetTagListWidth, 19, mouseX, mouseY);
            // Tag rows never show a selected state, only hover.
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetTagListX, yy, targetTagListWidth, 19, false, hovered);

            drawBoundedText(graphics, targetTagListX + 5, yy + 6, targetTagListWidth - 10,
                    tags.get(index), 0xFFE8EEF8);
        }
        if (tags.size() > 12) {
            // Track height 240 is twelve rows of 20 pixels.
            drawScrollBar(graphics, targetTagListX + targetTagListWidth - 5,
                    targetTagListY, 4, 240, targetTagScroll, tags.size(), 12);
        }
        // Buttons sit 28 pixels above the panel bottom: add and clear on the left, close aligned
        // to the right edge.
        int buttonY = targetTagFlyoutY + targetTagFlyoutHeight - 28;
        TaczNpcFireUiTheme.drawFlatButton(graphics, f_96547_, targetTagFlyoutX + 10, buttonY, 62, 18,
                tr("screen.tacznpcfire.vehicle_ai.targets.add_tag"),
                contains(targetTagFlyoutX + 10, buttonY, 62, 18, mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, f_96547_, targetTagFlyoutX + 78, buttonY, 62, 18,
                tr("screen.tacznpcfire.vehicle_ai.targets.clear_tags"),
                contains(targetTagFlyoutX + 78, buttonY, 62, 18, mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, f_96547_, targetTagFlyoutX + targetTagFlyoutWidth - 72, buttonY, 62, 18,
                tr("screen.tacznpcfire.vehicle_ai.targets.close_tags"),
                contains(targetTagFlyoutX + targetTagFlyoutWidth - 72, buttonY, 62, 18, mouseX, mouseY), true);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Skips drawing until cloneSaveAsLayout has been built; otherwise clamps the scroll to the
     * clone name count and hands everything to TaczNpcFireSaveAsFlyout.render.
     */
    private void renderCloneSaveAs(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (cloneSaveAsLayout == null) {
            return;
        }
        cloneSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(cloneSaveScroll, vehicleCloneNames.size());
        // The preview shows the name as EntityCloneStorage.cleanName would store it, not the raw
        // typed text.
        String preview = EntityCloneStorage.cleanName(value(cloneSaveNameBox, cloneSaveName));
        TaczNpcFireSaveAsFlyout.render(graphics, f_96547_, cloneSaveAsLayout,
                tr("screen.tacznpcfire.entity_clone.vehicle_clone_title"), cloneLibraryRoot,
                cloneSaveNameBox, vehicleCloneNames, preview, cloneSaveScroll,
                tr("screen.tacznpcfire.entity_clone.vehicle_empty"),
                tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.entity_clone.save"),
                cloneSaveNameBox != null && !value(cloneSaveNameBox, "").isBlank(),
                mouseX, mouseY, partialTick);
    }

    private void renderVehicleProfileFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Save-as wins whenever that mode is set and laid out, and returns so the load overlay is
        // not drawn over it.
        if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS && vehicleProfileSaveAsLayout != null) {
            vehicleProfileScroll = TaczNpcFireSaveAsFlyout.clampScroll(vehicleProfileScroll, vehicleProfileNames.size());
            // Preview passes the typed or stored profile name through cleanProfileName before
            // display.
            String preview = SuperbVehicleAiProfileStorage.cleanProfileName(value(vehicleProfileBox, vehicleProfileName));
            TaczNpcFireSaveAsFlyout.render(graphics, f_96547_, vehicleProfileSaveAsLayout,
                    tr("screen.tacznpcfire.vehicle_ai.profile.save_as_title"), vehicleProfileRoot,
                    vehicleProfileBox, vehicleProfileNames, preview, vehicleProfileScroll,
                    tr("screen.tacznpcfire.vehicle_ai.profile.empty"),
                    tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.save_as"),
                    vehicleProfileBox != null && !value(vehicleProfileBox, "").isBlank(),
                    mouseX, mouseY, partialTick);
            return;
        }
        if (vehicleProfileLoadLayout == null) {
            return;
        }
        // The load list is the filtered name list, so scroll is clamped against the filtered size
        // and the load layout.
        List<String> filtered = filteredVehicleProfileNames();
        vehicleProfileScroll = TaczNpcFireLoadFlyout.clampScroll(vehicleProfileScroll, filtered.size(), vehicleProfileLoadLayout);
        TaczNpcFireLoadFlyout.render(graphics, f_96547_, vehicleProfileLoadLayout,
                tr("screen.tacznpcfire.vehicle_ai.profile.load_title"), vehicleProfileRoot,
                tr("screen.tacznpcfire.vehicle_ai.profile.search"), vehicleProfileBox,
                filtered, vehicleProfileName, vehicleProfileScroll,
                tr("screen.tacznpcfire.vehicle_ai.profile.empty"),
                tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.load"),
                filtered.contains(vehicleProfileName), mouseX, mouseY, partialTick);
    }

    /**
     * Draws the mode-policy section and a quick view beside it, then four fixed identity rows,
     * then the scrolling page sections unless the mode is OFF.
     */
    private void renderAi(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        int sectionY = y + 56 + 24;
        int entityHeight = 420;
        int mainWidth = SuperbVehicleAiEditorLayout.aiBodyWidth(width);
        SuperbVehicleAiEditorLayout.Bounds quickView = SuperbVehicleAiEditorLayout.aiQuickView(x, sectionY, width, entityHeight);
        TaczNpcFireUiTheme.drawSection(graphics, f_96547_, x, sectionY, mainWidth, entityHeight,
                tr("screen.tacznpcfire.vehicle_ai.section_mode_policy"));
        TaczNpcFireUiTheme.drawSection(graphics, f_96547_, quickView.x(), quickView.y(), quickView.width(), quickView.height(),
                tr("screen.tacznpcfire.quick_view"));
        // Identity is fixed above the scrolling movement/combat settings.
        drawBoundedLabel(graphics, SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, mainWidth, 0), "mode");
        drawBoundedLabel(graphics, SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, mainWidth, 1), "faction");
        SuperbVehicleAiEditorLayout.RowBounds combatTagRow = SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, mainWidth, 2);
        drawBoundedText(graphics, combatTagRow.labelX(), combatTagRow.labelY(), combatTagRow.labelWidth(),
                tr("screen.tacznpcfire.vehicle_ai.movement.combat"), 0xFFE8EEF8);
        SuperbVehicleAiEditorLayout.RowBounds yawRow = SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, mainWidth, 3);
        drawBoundedText(graphics, yawRow.labelX(), yawRow.labelY(), yawRow.labelWidth(),
                tr("screen.tacznpcfire.vehicle_ai.movement.vehicle_yaw"), 0xFFE8EEF8);
        drawInputFrame(graphics, vehicleYawBox, yawRow.controlX(), yawRow.controlY(), yawRow.controlWidth());
        // In OFF mode only a hint is drawn and no sections or scrollbar follow, and aiScroll is
        // left unclamped.
        if ("OFF".equals(mode)) {
            drawBoundedText(graphics, x + 12, sectionY + 134 + 8, mainWidth - 24,
                    tr("screen.tacznpcfire.vehicle_ai.mode_off_hint"), 0xFFC9DEFF);
            return;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.aiScrollViewport(x, sectionY, width, entityHeight);
        List<AiSection> sections = visibleAiSections();
        // Clamped against the same sections used for drawing, so a mode change that hides pages
        // pulls the view back into range.
        aiScroll = Math.max(0, Math.min(aiScroll, aiMaxScroll(viewport, sections)));
        for (AiSection section : sections) {
            SuperbVehicleAiEditorLayout.Bounds sectionBounds = SuperbVehicleAiEditorLayout.aiSection(viewport,
                    section.offset(), section.height(), aiScroll);
            drawClippedAiSection(graphics, sectionBounds, viewport, aiPageLabel(section.page()));
            if (section.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                // The movement page draws its home and route block before its policy fields.
                renderAiMovementSection(graphics, sectionBounds, viewport, mouseX, mouseY);
            }
            SuperbVehicleAiEditorLayout.Bounds fields = aiFieldsSection(section, sectionBounds);
            if (section.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                drawAiSubsectionTitle(graphics, fields, viewport,
                        tr("screen.tacznpcfire.vehicle_ai.movement.policy"));
            }
            for (int index = 0; index < section.fields().size(); index++) {
                SuperbVehicleAiModeProfile.Field field = section.fields().get(index);
                // Toggles take a 40-pixel control row, other fields 86, and aiFieldRow uses that
                // height to place the row.
                int controlHeight = field.kind == SuperbVehicleAiModeProfile.Kind.TOGGLE ? 40 : 86;
                SuperbVehicleAiEditorLayout.RowBounds bounds = aiFieldRow(fields, index, field, controlHeight);
                // Only rows whose control lies fully inside the viewport are drawn.
                if (inside(bounds.controlBounds(), viewport)) {
                    drawBoundedLabel(graphics, bounds, field.suffix);
                    if (field.kind != SuperbVehicleAiModeProfile.Kind.TOGGLE) {
                        // Toggle fields get a label only; other fields also get the frame around
                        // their numeric box.
                        drawInputFrame(graphics, numericBoxes.get(field), bounds.controlX(),
                                bounds.controlY(), bounds.controlWidth());
                    }
                }
            }
        }
        int maxScroll = aiMaxScroll(viewport, sections);
        if (maxScroll > 0) {
            SuperbVehicleAiEditorLayout.Bounds track = SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport);
            drawScrollBar(graphics, track.x(), track.y(), track.width(),
                    track.height(),
                    aiScroll, maxScroll + viewport.height(), viewport.height());
        }
    }

    /**
     * Text lines here are drawn only when the whole 9-pixel line is inside the viewport, so
     * scrolled-away lines vanish instead of overlapping the identity rows.
     */
    private void renderAiMovementSection(GuiGraphics graphics, SuperbVehicleAiEditorLayout.Bounds section,
                                         SuperbVehicleAiEditorLayout.Bounds viewport, int mouseX, int mouseY) {
        // Home title at section top plus 29, label 18 below it, route title at section top plus
        // 86.
        int homeTitleY = section.y() + 24 + 5;
        if (homeTitleY >= viewport.y() && homeTitleY + 9 <= viewport.bottom()) {
            drawBoundedText(graphics, section.x() + 10, homeTitleY,
                    section.width() - 190, tr("screen.tacznpcfire.vehicle_ai.home.title"), 0xFFC9DEFF);
        }
        int homeLabelY = homeTitleY + 18;
        if (homeLabelY >= viewport.y() && homeLabelY + 9 <= viewport.bottom()) {
            // Pending-current takes priority over a stored home, and an unset home shows its own
            // text.
            String homeLabel = useCurrentVehicleAsHome
                    ? tr("screen.tacznpcfire.vehicle_ai.home.pending_current")
                    : homeDefined
                    ? tr("screen.tacznpcfire.vehicle_ai.home.position",
                    PatrolRouteEditorModel.displayCoordinate(homeX),
                    PatrolRouteEditorModel.displayCoordinate(homeY),
                    PatrolRouteEditorModel.displayCoordinate(homeZ),
                    homeDimension)
                    : tr("screen.tacznpcfire.vehicle_ai.home.unset");
            drawBoundedText(graphics, section.x() + 10, homeLabelY,
                    section.width() - 190, homeLabel, 0xFFE8EEF8);
        }
        // Modes without a route stop after the home block.
        if (!SuperbVehicleAiModeProfile.showsRouteEditor(mode)) {
            return;
        }
        int routeTitleY = section.y() + 24 + 56 + 6;
        if (routeTitleY >= viewport.y() && routeTitleY + 9 <= viewport.bottom()) {
            drawBoundedText(graphics, section.x() + 10, routeTitleY,
                    section.width() - 20, tr("screen.tacznpcfire.vehicle_ai.route.title"),
                    0xFFC9DEFF);
        }
        // Route title may show before the route editor's layout exists, but the editor itself
        // waits for it.
        if (routeEditorLayout == null) {
            return;
        }
        // With no explicit status, a single point is flagged as incomplete in amber; any other
        // size shows the point count.
        String routeStatus = routeEditorStatus.isBlank()
                ? routeEditor.size() == 1
                ? tr("screen.tacznpcfire.vehicle_ai.route.incomplete")
                : tr("screen.tacznpcfire.vehicle_ai.route.count", routeEditor.size())
                : routeEditorStatus;
        int routeStatusColor = routeEditorStatus.isBlank()
                ? routeEditor.size() == 1 ? 0xFFFFC76E : 0xFFC9DEFF
                : routeEditorStatusColor;
        PatrolRouteEditorUi.render(graphics, f_96547_, routeEditorLayout, routeEditor, routeXBox, routeYBox, routeZBox,
                new PatrolRouteEditorUi.Labels(
                        tr("screen.tacznpcfire.route_points.x"),
                        tr("screen.tacznpcfire.route_points.y"),
                        tr("screen.tacznpcfire.route_points.z"),
                        tr("screen.tacznpcfire.route_points.add"),
                        tr("screen.tacznpcfire.route_points.update"),
                        tr("screen.tacznpcfire.route_points.delete_selected")
                ), "", routeStatus, routeStatusColor, mouseX, mouseY, true);
    }

    /**
     * Same whole-line viewport test as the movement text: a title 6 pixels below the section top
     * is skipped if any of its 9 pixels fall outside.
     */
    private void drawAiSubsectionTitle(GuiGraphics graphics, SuperbVehicleAiEditorLayout.Bounds section,
                                       SuperbVehicleAiEditorLayout.Bounds viewport, String title) {
        int titleY = section.y() + 6;
        if (titleY < viewport.y() || titleY + 9 > viewport.bottom()) {
            return;
        }
        drawBoundedText(graphics, section.x() + 10, titleY,
                section.width() - 20,
                title, 0xFFC9DEFF);
    }

}
