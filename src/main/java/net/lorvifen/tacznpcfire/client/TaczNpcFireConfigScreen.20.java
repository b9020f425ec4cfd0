/*
 * Draws and opens the pop-up panels of a settings screen that edits a TaczNpcFirePolicySnapshot
 * draft: patrol route points, grenade type, generic choice lists and sound choices, plus the
 * label-and-control rows used inside the fire mode and movement speed panels. Each panel is
 * tracked by an open flag or mode value and a set of geometry fields. The open methods clear every
 * other panel's flag, then compute that geometry from TaczNpcFireFlyoutMetrics. The render methods
 * return early unless their panel is open and the matching category is active, and read that
 * stored geometry, so a panel must be opened before it is drawn.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.List;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Holds the draft being edited and all panel state in plain fields, so opening one panel and
 * drawing it share values only through these fields and nothing is recomputed between frames.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Only one ChoiceFlyoutType is open at a time; NONE means no choice or sound panel is showing,
     * and the open methods reset it to NONE to close.
     */
    private Category activeCategory = Category.OVERVIEW;
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    /**
     * Position and size of the open choice panel, with its list area inset by 8 on each side; set
     * when a panel opens and reused by the toggle check the next time a button is clicked.
     */
    private int choiceFlyoutX;
    private int choiceFlyoutY;
    private int choiceFlyoutWidth;
    private int choiceFlyoutHeight;
    private int choiceFlyoutListX;
    private int choiceFlyoutListY;
    private int choiceFlyoutListWidth;
    private int choiceFlyoutScroll;
    /**
     * Text of the sound form while a sound panel is open, kept as strings so partial input
     * survives between frames; openSoundChoiceFlyout reseeds all of them from the first existing
     * entry or from these same defaults.
     */
    private String soundChoiceSearch = "";
    private String soundChoicePendingValue = "";
    private String soundChoiceVolume = "1";
    private String soundChoicePitch = "1";
    private String soundChoiceDelay = "0";
    private String soundChoiceMode = "target";
    private String soundChoiceRange = "16";
    private String soundChoiceStatus = "";
    private boolean grenadeChoiceFlyoutOpen;
    private int grenadeChoiceFlyoutX;
    private int grenadeChoiceFlyoutY;
    private int grenadeChoiceFlyoutWidth;
    private int grenadeChoiceFlyoutHeight;
    private int grenadeChoiceListX;
    private int grenadeChoiceListY;
    private int grenadeChoiceListWidth;
    /**
     * Index of the first visible grenade row; renderGrenadeChoiceFlyout clamps it each frame, so a
     * stale value after the list shrinks is corrected rather than overrunning the list.
     */
    private int grenadeChoiceScroll;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private boolean targetModFlyoutOpen;
    private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;
    private boolean tacticalMoveFlyoutOpen;
    private boolean routePointsFlyoutOpen;
    private class_342 routePointXBox;
    private class_342 routePointYBox;
    private class_342 routePointZBox;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private int movementSpeedFlyoutX;
    private int movementSpeedFlyoutWidth;
    private int routePointsFlyoutX;
    private int routePointsFlyoutY;
    private int routePointsFlyoutWidth;
    private int routePointsFlyoutHeight;
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private int routePointsCloseX;
    private int routePointsCloseY;
    private int routePointsCloseWidth;
    private String routePointsStatus = "";
    /**
     * Used only when routePointsStatus is non-blank; a blank status falls back to the point count
     * and the default color.
     */
    private int routePointsStatusColor = -3547393;
    private int fireModeFlyoutX;
    private int fireModeFlyoutWidth;

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    private enum TargetJsonFlyoutMode {
        NONE,
        IMPORT,
        EXPORT
    }

    private enum ChoiceFlyoutType {
        NONE,
        STANCE_MODE,
        ADVANCED_CONDITION,
        ADVANCED_DEFAULT_STANCE,
        ADVANCED_STANCE,
        ADVANCED_ENGAGEMENT_MODE,
        ADVANCED_FACTION,
        ADVANCED_TARGET_ENTITY,
        ADVANCED_TARGET_TAG,
        TARGET_TYPE,
        ENGAGEMENT_MODE,
        IDLE_MOVEMENT_MODE,
        IDLE_SOUND_INVESTIGATION,
        IDLE_WEAPON_POSE,
        STANCE,
        DETECTED_SOUND,
        SHOOT_SOUND
    }

    /**
     * One row of the grenade panel; throwableId is compared, ignoring case, with the draft's
     * grenadeThrowableId to mark the selected row.
     */
    private static final class GrenadeChoice {
        final String labelKey;
        final String throwableId;
        final String itemId;

        GrenadeChoice(String labelKey, String throwableId, String itemId) {
            this.labelKey = labelKey;
            this.throwableId = throwableId;
            this.itemId = itemId;
        }
    }

    /**
     * Sound entry read back from the draft; a null id becomes an empty string and the mode always
     * passes through normalizeSoundMode.
     */
    private static final class SoundEntryDraft {
        final String id;
        final float volume;
        final float pitch;
        final int delay;
        final int mode;
        final float range;

        /**
         * Shorter form that fills in mode 0 and range 16.
         */
        SoundEntryDraft(String id, float volume, float pitch, int delay) {
            this(id, volume, pitch, delay, 0, 16.0F);
        }

        SoundEntryDraft(String id, float volume, float pitch, int delay, int mode, float range) {
            this.id = id == null ? "" : id;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
            this.mode = TaczNpcFireConfigScreen.normalizeSoundMode(mode);
            this.range = range;
        }
    }

    /**
     * Draws the route points panel, but only while it is open, the AI category is active, its
     * width is positive and a layout has been computed.
     */
    private void renderRoutePointsFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!routePointsFlyoutOpen || activeCategory != Category.AI || routePointsFlyoutWidth <= 0 || routeEditorLayout == null) {
            return;
        }
        // The pose is pushed and moved 1000 units forward so the panel draws above the editor
        // below it; every path after this point must reach the matching pop at the end.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0D, 0.0D, 1000.0D);
        TaczNpcFireUiTheme.drawPanel(graphics, routePointsFlyoutX, routePointsFlyoutY, routePointsFlyoutWidth, routePointsFlyoutHeight);
        // The title is trimmed to leave room for the close button plus 32 pixels of margin, so a
        // long translation cannot run under the button.
        graphics.method_51433(
                field_22793,
                trimToWidth(tr("screen.tacznpcfire.idle_route_points"), routePointsFlyoutWidth - routePointsCloseWidth - 32),
                routePointsFlyoutX + 10,
                routePointsFlyoutY + 8,
                -5767312,
                false);
        graphics.method_51433(
                field_22793,
                trimToWidth(tr("screen.tacznpcfire.route_points.help"), routePointsFlyoutWidth - 20),
                routePointsFlyoutX + 10,
                routePointsFlyoutY + 24,
                -3547393,
                false);
        renderFlatButton(
                graphics,
                routePointsCloseX,
                routePointsCloseY,
                routePointsCloseWidth,
                18,
                tr("screen.tacznpcfire.targets.close"),
                contains(routePointsCloseX, routePointsCloseY, routePointsCloseWidth, 18, mouseX, mouseY),
                true);

        // A blank status shows the current point count instead, e.g. three points give the count
        // message with 3.
        String routeStatus = routePointsStatus.isBlank()
                ? tr("screen.tacznpcfire.route_points.count", routeEditor.size())
                : routePointsStatus;
        PatrolRouteEditorUi.render(
                graphics,
                field_22793,
                routeEditorLayout,
                routeEditor,
                routePointXBox,
                routePointYBox,
                routePointZBox,
                new PatrolRouteEditorUi.Labels(
                        tr("screen.tacznpcfire.route_points.x"),
                        tr("screen.tacznpcfire.route_points.y"),
                        tr("screen.tacznpcfire.route_points.z"),
                        tr("screen.tacznpcfire.route_points.add"),
                        tr("screen.tacznpcfire.route_points.update"),
                        tr("screen.tacznpcfire.route_points.delete_selected")),
                tr("screen.tacznpcfire.route_points.empty"),
                routeStatus,
                routePointsStatus.isBlank() ? -3547393 : routePointsStatusColor,
                mouseX,
                mouseY,
                masterControlsEnabled());
        // The three coordinate boxes are drawn after the editor body so they sit on top of it; any
        // that have not been created yet are skipped.
        if (routePointXBox != null) {
            routePointXBox.method_25394(graphics, mouseX, mouseY, partialTick);
        }
        if (routePointYBox != null) {
            routePointYBox.method_25394(graphics, mouseX, mouseY, partialTick);
        }
        if (routePointZBox != null) {
            routePointZBox.method_25394(graphics, mouseX, mouseY, partialTick);
        }
        graphics.method_51448().method_22909();
    }

    /**
     * Puts a field row at the movement speed panel's stored position and width.
     */
    private void renderMovementSpeedRow(
            class_332 graphics,
            int y,
            String labelKey,
            class_342 box,
            int mouseX,
            int mouseY,
            float partialTick) {
        renderFlyoutFieldRow(graphics, movementSpeedFlyoutX, movementSpeedFlyoutWidth, y, labelKey, box, mouseX, mouseY, partialTick);
    }

    /**
     * Right-aligns the field area 116 pixels from the panel's right edge and gives the label what
     * is left, with 8 pixels of gap. For a panel at x 50 and width 300, the label starts at 62 and
     * the field at 234, so the label gets 164 pixels. The label width never falls below 40, even
     * if that overlaps the field on a narrow panel.
     */
    private void renderFlyoutFieldRow(
            class_332 graphics,
            int flyoutX,
            int flyoutWidth,
            int y,
            String labelKey,
            class_342 box,
            int mouseX,
            int mouseY,
            float partialTick) {
        int labelX = flyoutX + 12;
        int fieldX = flyoutX + flyoutWidth - 116;
        int labelWidth = Math.max(40, fieldX - labelX - 8);
        graphics.method_51433(field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 3, -1511688, false);
        // The box draws at whatever position it already holds; this method only draws it and
        // places the label.
        if (box != null) {
            box.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderPoolEventToggleRow(
            class_332 graphics,
            int mouseX,
            int mouseY,
            int labelX,
            int y,
            int initButtonX,
            int buttonWidth,
            boolean initEvent) {
        // The label is trimmed to the space left of the button, at least 40 pixels, and the hover
        // tooltip area spans from the label start to the button's right edge.
        String initLabel = tr("screen.tacznpcfire.pool_event_init") + ":";
        graphics.method_51433(
                field_22793,
                trimToWidth(initLabel, Math.max(40, initButtonX - labelX - 8)),
                labelX,
                y + 5,
                -1511688,
                false);
        renderFlatButton(
                graphics,
                initButtonX,
                y,
                buttonWidth,
                18,
                tr(initEvent ? "screen.tacznpcfire.on" : "screen.tacznpcfire.off"),
                contains(initButtonX, y, buttonWidth, 18, mouseX, mouseY),
                true);
        addFrameHover(labelX, y, initButtonX + buttonWidth - labelX, 18, "tooltip.tacznpcfire.pool_event_init");
    }

    /**
     * Builds the status text for a weighted pool whose chances must add up to exactly 10000. A
     * total of 7500 gives the remaining message with 75 and 25 percent, 10500 gives the over
     * message with 105 and 5 percent, and exactly 10000 gives the ready message.
     */
    private String poolChanceTotalMessage(int total) {
        // Pool chances are stored in hundredths of a percent.
        int scale = 10000;
        if (total < scale) {
            return tr(
                    "screen.tacznpcfire.chance_total_remaining",
                    WeightedPoolEditorModel.formatPoolPercentLoose(total),
                    WeightedPoolEditorModel.formatPoolPercentLoose(scale - total));
        }
        if (total > scale) {
            return tr(
                    "screen.tacznpcfire.chance_total_over",
                    WeightedPoolEditorModel.formatPoolPercentLoose(total),
                    WeightedPoolEditorModel.formatPoolPercentLoose(total - scale));
        }
        return tr("screen.tacznpcfire.chance_total_ready");
    }

    /**
     * Only an exact total of 10000 gets the first color; any shortfall or excess gets the second.
     */
    private static int poolChanceTotalColor(int total) {
        return total == 10000
                ? -5767312
                : 16764006;
    }

    /**
     * Same row with the control always active.
     */
    private void renderFireModeRow(class_332 graphics, int y, String labelKey, boolean value, int toggleX, int toggleY, int mouseX, int mouseY) {
        renderFireModeRow(graphics, y, labelKey, value, toggleX, toggleY, mouseX, mouseY, true);
    }

    /**
     * When inactive, the label switches to a different color and the 38 by 18 toggle neither shows
     * hover nor reacts as active, whatever the mouse position.
     */
    private void renderFireModeRow(
            class_332 graphics,
            int y,
            String labelKey,
            boolean value,
            int toggleX,
            int toggleY,
            int mouseX,
            int mouseY,
            boolean active) {
        int labelX = fireModeFlyoutX + 12;
        int labelWidth = Math.max(40, toggleX - labelX - 8);
        graphics.method_51433(
                field_22793,
                trimToWidth(tr(labelKey) + ":", labelWidth),
                labelX,
                y + 4,
                active ? -1511688 : -3547393,
                false);
        renderFlatButton(
                graphics,
                toggleX,
                toggleY,
                38,
                18,
                tr(value ? "screen.tacznpcfire.on" : "screen.tacznpcfire.off"),
                active && contains(toggleX, toggleY, 38, 18, mouseX, mouseY),
                active);
    }

    /**
     * The button text is trimmed to 10 pixels less than the button width so it stays inside the
     * button's edges.
     */
    private void renderFireModeChoiceRow(class_332 graphics, int y, String labelKey, String value, int buttonX, int buttonY, int buttonWidth, int mouseX, int mouseY) {
        int labelX = fireModeFlyoutX + 12;
        int labelWidth = Math.max(40, buttonX - labelX - 8);
        graphics.method_51433(field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 4, -1511688, false);
        renderFlatButton(graphics, buttonX, buttonY, buttonWidth, 18, trimToWidth(value, buttonWidth - 10), contains(buttonX, buttonY, buttonWidth, 18, mouseX, mouseY), true);
    }

    /**
     * Indented 16 pixels further than the toggle rows so sub-fields read as belonging to the row
     * above. This form draws only the label, in the color the toggle rows use when inactive, and
     * leaves out the box.
     */
    private void renderFireModeFieldLabel(class_332 graphics, int y, String labelKey) {
        int labelX = fireModeFlyoutX + 28;
        int fieldX = fireModeFlyoutX + fireModeFlyoutWidth - 116;
        int labelWidth = Math.max(40, fieldX - labelX - 8);
        graphics.method_51433(field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 3, -3547393, false);
    }

    /**
     * Same indent and field position as the label-only form, but with the active label color and
     * the box drawn.
     */
    private void renderFireModeField(class_332 graphics, int y, String labelKey, class_342 box, int mouseX, int mouseY, float partialTick) {
        int labelX = fireModeFlyoutX + 28;
        int fieldX = fireModeFlyoutX + fireModeFlyoutWidth - 116;
        int labelWidth = Math.max(40, fieldX - labelX - 8);
        graphics.method_51433(field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 3, -1511688, false);
        if (box != null) {
            box.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderFireModeDivider(class_332 graphics, int y) {
        TaczNpcFireUiTheme.drawHorizontalDivider(graphics, fireModeFlyoutX + 10, y, fireModeFlyoutWidth - 20, 1, 1144667978);
    }

    /**
     * Draws the grenade type panel only while it is open, the GRENADE category is active and its
     * width is positive.
     */
    private void renderGrenadeChoiceFlyout(class_332 graphics, int mouseX, int mouseY) {
        if (!grenadeChoiceFlyoutOpen || activeCategory != Category.GRENADE || grenadeChoiceFlyoutWidth <= 0) {
            return;
        }

        List<GrenadeChoice> choices = visibleGrenadeChoices();
        // Twelve visible rows of 18 pixels each, which is the height passed to the scrollbar.
        int listHeight = 216;

        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0D, 0.0D, 1000.0D);
        TaczNpcFireUiTheme.drawPanel(
                graphics,
                grenadeChoiceFlyoutX,
                grenadeChoiceFlyoutY,
                grenadeChoiceFlyoutWidth,
                grenadeChoiceFlyoutHeight);

        graphics.method_51433(
                field_22793,
                tr("screen.tacznpcfire.grenade_type"),
                grenadeChoiceFlyoutX + 8,
                grenadeChoiceFlyoutY + 8,
                -5767312,
                false);

        // With no choices the panel shows a message and pops the pose before returning early, so
        // the push above stays balanced.
        if (choices.isEmpty()) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.grenade.no_throwables"), grenadeChoiceListX, grenadeChoiceListY + 5, -3547393, false);
            graphics.method_51448().method_22909();
            return;
        }

        int visibleRows = 12;
        // Clamps the scroll to the last full page. With 15 choices and 12 visible rows the maximum
        // is 3, so a stored scroll of 5 becomes 3 and rows 3 through 14 are drawn.
        int maxScroll = Math.max(0, choices.size() - visibleRows);
        grenadeChoiceScroll = Math.max(0, Math.min(grenadeChoiceScroll, maxScroll));
        // A null grenade id in the draft is treated as empty, so no row is marked selected.
        String selectedId = draft.grenadeThrowableId == null ? "" : draft.grenadeThrowableId.trim();

        // On the last page fewer than twelve rows may remain, so the row count is capped by what
        // is left after the scroll.
        int rows = Math.min(visibleRows, choices.size() - grenadeChoiceScroll);
        for (int row = 0; row < rows; row++) {
            int index = grenadeChoiceScroll + row;
            GrenadeChoice choice = choices.get(index);
            int rowY = grenadeChoiceListY + row * 18;
            boolean selected = choice.throwableId.equalsIgnoreCase(selectedId);
            boolean hovered = contains(grenadeChoiceListX, rowY, grenadeChoiceListWidth, 18, mouseX, mouseY);
            // Rows are 18 pixels apart but drawn 17 tall, which leaves a one-pixel gap between
            // rows, while the hover test uses the full 18.
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, grenadeChoiceListX, rowY, grenadeChoiceListWidth, 17, selected, hovered);
            // An empty item stack draws no icon, but the label keeps its 24 pixel indent so the
            // text stays aligned.
            class_1799 icon = grenadeChoiceStack(choice);
            if (!icon.method_7960()) {
                graphics.method_51427(icon, grenadeChoiceListX + 3, rowY + 1);
            }
            graphics.method_51433(
                    field_22793,
                    trimToWidth(grenadeChoiceLabel(choice), grenadeChoiceListWidth - 28),
                    grenadeChoiceListX + 24,
                    rowY + 5,
                    selected ? -5767312 : -1511688,
                    false);
        }
        renderScrollbar(
                graphics,
                grenadeChoiceListX + grenadeChoiceListWidth + 4,
                grenadeChoiceListY,
                listHeight,
                choices.size(),
                visibleRows,
                grenadeChoiceScroll);
        graphics.method_51448().method_22909();
    }

    /**
     * Opens a choice panel of the given type, or closes it when the same type is already open and
     * the clicked button's corner falls inside the panel or the 22 pixel band above it (an 18
     * pixel button plus a 4 pixel gap). For a panel at 100,80 of size 200 by 150, that region runs
     * from x 100 to 300 and y 58 to 230, so a button at 120,60 closes it. A click with a different
     * type always reopens.
     */
    private void openChoiceFlyout(ChoiceFlyoutType type, int buttonX, int buttonY, int buttonWidth) {
        // A second click on the button of the open flyout closes it.
        if (choiceFlyoutType == type && contains(
                choiceFlyoutX,
                choiceFlyoutY - 18 - 4,
                Math.max(buttonWidth, choiceFlyoutWidth),
                18 + choiceFlyoutHeight + 4,
                buttonX,
                buttonY)) {
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            return;
        }
        // Switching types resets the scroll and closes every other panel, so only one pop-up is
        // ever open.
        choiceFlyoutType = type;
        choiceFlyoutScroll = 0;
        fireModeFlyoutOpen = false;
        movementSpeedFlyoutOpen = false;
        tacticalMoveFlyoutOpen = false;
        routePointsFlyoutOpen = false;
        grenadeChoiceFlyoutOpen = false;
        targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        targetModFlyoutOpen = false;
        choiceOptions(type);
        // Geometry comes only from the editor size, not from the button, so every choice panel
        // opens in the same place. The list starts 22 pixels below the panel top, leaving room for
        // the title.
        TaczNpcFireFlyoutMetrics.Panel panel =
                TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        choiceFlyoutWidth = panel.width();
        choiceFlyoutHeight = panel.height();
        choiceFlyoutX = panel.x();
        choiceFlyoutY = panel.y();
        choiceFlyoutListX = choiceFlyoutX + 8;
        choiceFlyoutListY = choiceFlyoutY + 22;
        choiceFlyoutListWidth = choiceFlyoutWidth - 16;
    }

    /**
     * Only sound choice types are handled here; any other type returns without changing state.
     */
    private void openSoundChoiceFlyout(ChoiceFlyoutType type, int buttonX, int buttonY, int buttonWidth) {
        if (!isSoundChoiceFlyout(type)) {
            return;
        }
        // Uses the same toggle region as openChoiceFlyout, but closes through
        // closeSoundChoiceFlyout instead of just clearing the type.
        if (choiceFlyoutType == type && contains(
                choiceFlyoutX,
                choiceFlyoutY - 18 - 4,
                Math.max(buttonWidth, choiceFlyoutWidth),
                18 + choiceFlyoutHeight + 4,
                buttonX,
                buttonY)) {
            closeSoundChoiceFlyout();
            return;
        }

        // Opening clears the search text and status, then loads the form from the first existing
        // entry of the sound list for this type.
        choiceFlyoutType = type;
        choiceFlyoutScroll = 0;
        soundChoiceSearch = "";
        soundChoiceStatus = "";
        SoundEntryDraft existing = firstSoundEntryDraft(soundListForChoice(type));
        // When there is no entry, or its id is blank, the pending id falls back to the given note
        // block sound.
        soundChoicePendingValue = stringFrom(firstNonBlank(
                existing == null ? "" : existing.id,
                "minecraft:block.note_block.pling"));
        // Each value is turned back into text with its default and range given: volume 1 within 0
        // to 16, pitch 1 within 0.05 to 4, delay 0, range 16. With no existing entry the plain
        // defaults are used directly.
        soundChoiceVolume = existing == null ? "1" : cleanSoundFloatText(existing.volume, 1.0F, 0.0F, 16.0F);
        soundChoicePitch = existing == null ? "1" : cleanSoundFloatText(existing.pitch, 1.0F, 0.05F, 4.0F);
        soundChoiceDelay = existing == null ? "0" : cleanSoundDelayText(existing.delay, 0);
        soundChoiceMode = existing == null ? "target" : soundModeValue(existing.mode);
        soundChoiceRange = existing == null ? "16" : cleanSoundRangeText(existing.range, 16.0F);
        // As with the other choice panels, every other pop-up is closed so the sound panel is the
        // only one open.
        fireModeFlyoutOpen = false;
        movementSpeedFlyoutOpen = false;
        tacticalMoveFlyoutOpen = false;
        routePointsFlyoutOpen = false;
        grenadeChoiceFlyoutOpen = false;
        targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        targetModFlyoutOpen = false;

        TaczNpcFireFlyoutMetrics.Panel panel =
                TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        choiceFlyoutWidth = panel.width();
        choiceFlyoutHeight = panel.height();
        choiceFlyoutX = panel.x();
        choiceFlyoutY = panel.y();
        choiceFlyoutListX = choiceFlyoutX + 8;
        // The sound list sits below the search and sound parameter fields.
        choiceFlyoutListY = choiceFlyoutY + 126;
        // The list keeps the same 8 pixel side insets as the generic choice list; only its top
        // position differs.
        choiceFlyoutListWidth = choiceFlyoutWidth - 16;
    }

}
