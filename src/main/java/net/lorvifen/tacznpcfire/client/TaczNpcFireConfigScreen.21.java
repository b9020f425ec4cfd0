/*
 * Draws and handles the pop-up choice lists of the NPC fire config screen: a plain option list for
 * most settings, and a richer sound picker with search, volume, pitch, delay, range, mode, preview
 * and apply controls. Every method first checks choiceFlyoutType and choiceFlyoutWidth, so the
 * flyout is closed whenever the type is NONE or the width is not positive. The renderers and click
 * handlers rebuild the same layout from the shared geometry fields, so hit tests match what was
 * drawn. The scroll offset is shared by both kinds of flyout and is clamped on every render and
 * scroll. Closing a flyout from a click is followed by method_37067 and method_25426 in most
 * paths.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.List;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {

    /**
     * Which setting the open flyout edits; NONE means no flyout is shown, and the sound pickers
     * are told apart from plain lists through isSoundChoiceFlyout.
     */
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
     * One selectable row: value is what applyChoice receives and label is what is drawn.
     */
    private static final class ChoiceOption {

        final String value;
        final String label;

        ChoiceOption(String value, String label) {
            // A null value becomes empty, so later equality checks and drawing never see null.
            this.value = value == null ? "" : value;
            // A null or blank label falls back to the value, so a row is never drawn without text.
            this.label = label == null || label.isBlank() ? this.value : label;
        }
    }

    /**
     * Shared open state; set to NONE to close the flyout.
     */
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    /**
     * Panel and list rectangles are read by both rendering and hit testing, so they must describe
     * the current layout before either runs.
     */
    private int choiceFlyoutX;
    private int choiceFlyoutY;
    private int choiceFlyoutWidth;
    private int choiceFlyoutHeight;
    private int choiceFlyoutListX;
    private int choiceFlyoutListY;
    private int choiceFlyoutListWidth;
    /**
     * Index of the first visible row, shared by plain and sound flyouts and clamped to
     * 0..maxScroll wherever it is used.
     */
    private int choiceFlyoutScroll;
    /**
     * Text boxes of the sound picker; each may be null, and every use checks for that.
     */
    private class_342 soundChoiceSearchBox;
    private class_342 soundChoiceVolumeBox;
    private class_342 soundChoicePitchBox;
    private class_342 soundChoiceDelayBox;
    private class_342 soundChoiceRangeBox;
    /**
     * Sound id picked in the list but not yet stored; it is only written through
     * setSingleSoundChoice when Apply is clicked.
     */
    private String soundChoicePendingValue = "";
    private String soundChoiceVolume = "1";
    private String soundChoicePitch = "1";
    private String soundChoiceDelay = "0";
    /**
     * Toggled between "target" and "at" by the mode button.
     */
    private String soundChoiceMode = "target";
    private String soundChoiceRange = "16";
    private String soundChoiceStatus = "";
    /**
     * Message shown beside Cancel and Apply; cleared when the pick or mode changes.
     */
    private int soundChoiceStatusColor = -3547393;

    /**
     * Draws a plain option list, or hands over to the sound renderer. The visible rows show
     * options from choiceFlyoutScroll onward, and multi-choice lists get a checkbox per row.
     */
    private void renderChoiceFlyout(class_332 graphics, int mouseX, int mouseY) {
        if (choiceFlyoutType == ChoiceFlyoutType.NONE || choiceFlyoutWidth <= 0) {
            return;
        }
        if (isSoundChoiceFlyout(choiceFlyoutType)) {
            renderSoundChoiceFlyout(graphics, mouseX, mouseY);
            return;
        }
        List<ChoiceOption> options = choiceOptions(choiceFlyoutType);
        // Shows between 1 and 12 rows: 5 options give 5 rows, 30 options give 12, and an empty
        // list still reserves one row for the empty message.
        int rows = Math.max(1, Math.min(12, Math.max(1, options.size())));
        int listHeight = rows * 18;
        int maxScroll = Math.max(0, options.size() - rows);
        // Clamps the shared offset against the current list, since options may have shrunk since
        // the last scroll; with 30 options maxScroll is 18.
        choiceFlyoutScroll = Math.max(0, Math.min(choiceFlyoutScroll, maxScroll));

        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1100.0);
        TaczNpcFireUiTheme.drawPanel(graphics, choiceFlyoutX, choiceFlyoutY, choiceFlyoutWidth, choiceFlyoutHeight);
        graphics.method_51433(field_22793, trimToWidth(choiceFlyoutTitle(choiceFlyoutType), choiceFlyoutWidth - 16),
                choiceFlyoutX + 8, choiceFlyoutY + 7, -5767312, false);

        // With no options only the message is drawn; the early return still calls method_22909,
        // which keeps it paired with method_22903 above.
        if (options.isEmpty()) {
            graphics.method_51433(field_22793, choiceFlyoutEmptyMessage(choiceFlyoutType),
                    choiceFlyoutListX + 5, choiceFlyoutListY + 5, -3547393, false);
            graphics.method_51448().method_22909();
            return;
        }

        for (int row = 0; row < rows; row++) {
            // Rows map to options offset by the scroll, and the loop stops early when the list
            // ends before the last row.
            int index = choiceFlyoutScroll + row;
            if (index >= options.size()) {
                break;
            }
            ChoiceOption option = options.get(index);
            int rowY = choiceFlyoutListY + row * 18;
            boolean isSelected = isChoiceSelected(choiceFlyoutType, option.value);
            boolean hovered = contains(choiceFlyoutListX, rowY, choiceFlyoutListWidth, 17, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, choiceFlyoutListX, rowY, choiceFlyoutListWidth, 17,
                    isSelected, hovered);
            boolean multiChoice = isMultiChoiceFlyout(choiceFlyoutType);
            int textX = choiceFlyoutListX + 5;
            int textWidth = choiceFlyoutListWidth - 10;
            // Multi-choice rows shift the text 17 pixels right and narrow it by the same amount to
            // leave room for the checkbox.
            if (multiChoice) {
                TaczNpcFireUiTheme.drawCheckbox(graphics, choiceFlyoutListX + 5, rowY + 3, isSelected, true);
                textX += 17;
                textWidth -= 17;
            }
            graphics.method_51433(field_22793, trimToWidth(option.label, textWidth),
                    textX, rowY + 5, isSelected ? -5767312 : -1511688, false);
        }
        // The scrollbar sits 4 pixels to the right of the list and uses the same row count and
        // offset as the loop.
        renderScrollbar(graphics, choiceFlyoutListX + choiceFlyoutListWidth + 4, choiceFlyoutListY,
                listHeight, options.size(), rows, choiceFlyoutScroll);
        graphics.method_51448().method_22909();
    }

    /**
     * Draws the sound picker: header with the pending sound, search box and Mod filter button,
     * four numeric boxes, mode, Play and Stop buttons, a seven-row sound list, then Cancel, Apply
     * and the status line.
     */
    private void renderSoundChoiceFlyout(class_332 graphics, int mouseX, int mouseY) {
        // Runs before the list is built so that visibleSoundChoiceValues sees current field state.
        syncSoundChoiceFields();
        List<String> sounds = visibleSoundChoiceValues();
        // The sound list always has 7 rows, unlike the plain list, so its scroll limit is
        // sounds.size() minus 7.
        int rows = 7;
        int listHeight = rows * 18;
        int maxScroll = Math.max(0, sounds.size() - rows);
        choiceFlyoutScroll = Math.max(0, Math.min(choiceFlyoutScroll, maxScroll));

        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1100.0);
        TaczNpcFireUiTheme.drawPanel(graphics, choiceFlyoutX, choiceFlyoutY, choiceFlyoutWidth, choiceFlyoutHeight);
        graphics.method_51433(field_22793, trimToWidth(choiceFlyoutTitle(choiceFlyoutType), choiceFlyoutWidth - 16),
                choiceFlyoutX + 8, choiceFlyoutY + 7, -5767312, false);
        // With no pending pick the header shows the note block pling id; Play uses the same
        // fallback.
        String selected = stringFrom(firstNonBlank(soundChoicePendingValue, "minecraft:block.note_block.pling"));
        graphics.method_51433(field_22793, trimToWidth(tr("screen.tacznpcfire.sound.selected") + ": " + selected,
                choiceFlyoutWidth - 16), choiceFlyoutX + 8, choiceFlyoutY + 22, -1511688, false);

        int modButtonWidth = 92;
        // The Mod filter button is pinned 8 pixels from the panel's right edge, level with the
        // search box.
        int modX = choiceFlyoutX + choiceFlyoutWidth - modButtonWidth - 8;
        int searchX = choiceFlyoutX + 72;
        int searchY = choiceFlyoutY + 36;
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.search"), choiceFlyoutX + 8, searchY + 4,
                -1511688, false);
        if (soundChoiceSearchBox != null) {
            // Boxes that are DwEditorTextField get no extra frame from this method; other boxes
            // get a frame 6 pixels wider on each side and 18 high.
            if (!(soundChoiceSearchBox instanceof DwEditorTextField)) {
                renderInputFrame(graphics, soundChoiceSearchBox.method_46426() - 6, soundChoiceSearchBox.method_46427() - 5,
                        soundChoiceSearchBox.method_25368() + 12, 18, isFocusedWidget(soundChoiceSearchBox), masterControlsEnabled());
            }
            soundChoiceSearchBox.method_25394(graphics, mouseX, mouseY, 0.0F);
        }
        renderFlatButton(graphics, modX, searchY, modButtonWidth, 18,
                trimToWidth("Mod: " + soundNamespaceFilterLabel(), modButtonWidth - 8),
                contains(modX, searchY, modButtonWidth, 18, mouseX, mouseY), masterControlsEnabled());

        int controlsY = choiceFlyoutY + 76;
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.volume"), choiceFlyoutX + 8, controlsY - 10,
                -1511688, false);
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.pitch"), choiceFlyoutX + 76, controlsY - 10,
                -1511688, false);
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.delay_ticks"), choiceFlyoutX + 144, controlsY - 10,
                -1511688, false);
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.range"), choiceFlyoutX + 212, controlsY - 10,
                -1511688, false);
        if (soundChoiceVolumeBox != null) {
            if (!(soundChoiceVolumeBox instanceof DwEditorTextField)) {
                renderInputFrame(graphics, soundChoiceVolumeBox.method_46426() - 6, soundChoiceVolumeBox.method_46427() - 5,
                        soundChoiceVolumeBox.method_25368() + 12, 18, isFocusedWidget(soundChoiceVolumeBox), masterControlsEnabled());
            }
            soundChoiceVolumeBox.method_25394(graphics, mouseX, mouseY, 0.0F);
        }
        if (soundChoicePitchBox != null) {
            if (!(soundChoicePitchBox instanceof DwEditorTextField)) {
                renderInputFrame(graphics, soundChoicePitchBox.method_46426() - 6, soundChoicePitchBox.method_46427() - 5,
                        soundChoicePitchBox.method_25368() + 12, 18, isFocusedWidget(soundChoicePitchBox), masterControlsEnabled());
            }
            soundChoicePitchBox.method_25394(graphics, mouseX, mouseY, 0.0F);
        }
        if (soundChoiceDelayBox != null) {
            if (!(soundChoiceDelayBox instanceof DwEditorTextField)) {
                renderInputFrame(graphics, soundChoiceDelayBox.method_46426() - 6, soundChoiceDelayBox.method_46427() - 5,
                        soundChoiceDelayBox.method_25368() + 12, 18, isFocusedWidget(soundChoiceDelayBox), masterControlsEnabled());
            }
            soundChoiceDelayBox.method_25394(graphics, mouseX, mouseY, 0.0F);
        }
        if (soundChoiceRangeBox != null) {
            if (!(soundChoiceRangeBox instanceof DwEditorTextField)) {
                renderInputFrame(graphics, soundChoiceRangeBox.method_46426() - 6, soundChoiceRangeBox.method_46427() - 5,
                        soundChoiceRangeBox.method_25368() + 12, 18, isFocusedWidget(soundChoiceRangeBox), masterControlsEnabled());
            }
            soundChoiceRangeBox.method_25394(graphics, mouseX, mouseY, 0.0F);
        }
        int stopWidth = 58;
        int playWidth = 62;
        int stopX = choiceFlyoutX + choiceFlyoutWidth - stopWidth - 8;
        int playX = stopX - playWidth - 6;
        int modeWidth = 92;
        int modeX = choiceFlyoutX + 280;
        int modeY = controlsY;
        // The mode button moves to a second row when it would overlap Play. Play starts at width
        // minus 134, and the button ends 380 from the left edge with its margin, so a 500-wide
        // panel (Play at 366) moves it to x+8, 26 pixels lower.
        if (modeX + modeWidth + 8 > playX) {
            modeX = choiceFlyoutX + 8;
            modeY = controlsY + 26;
        }
        renderFlatButton(graphics, modeX, modeY, modeWidth, 18,
                trimToWidth(soundModeLabel(normalizeSoundMode(soundChoiceMode)), modeWidth - 8),
                contains(modeX, modeY, modeWidth, 18, mouseX, mouseY), masterControlsEnabled());
        renderFlatButton(graphics, playX, controlsY, playWidth, 18, tr("screen.tacznpcfire.sound.play"),
                contains(playX, controlsY, playWidth, 18, mouseX, mouseY), masterControlsEnabled());
        // Stop is always drawn enabled, so a running preview can be stopped even when master
        // controls are off.
        renderFlatButton(graphics, stopX, controlsY, stopWidth, 18, tr("screen.tacznpcfire.sound.stop"),
                contains(stopX, controlsY, stopWidth, 18, mouseX, mouseY), true);

        TaczNpcFireUiTheme.drawInsetFrame(graphics, choiceFlyoutListX, choiceFlyoutListY, choiceFlyoutListWidth, listHeight);
        if (sounds.isEmpty()) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.no_match"), choiceFlyoutListX + 5, choiceFlyoutListY + 6,
                    -3547393, false);
        } else {
            for (int row = 0; row < rows; row++) {
                int index = choiceFlyoutScroll + row;
                if (index >= sounds.size()) {
                    break;
                }
                String soundId = sounds.get(index);
                int rowY = choiceFlyoutListY + row * 18;
                // The pending pick is matched ignoring case; configured rows are those already in
                // the stored list for this flyout.
                boolean selectedRow = soundId.equalsIgnoreCase(soundChoicePendingValue);
                boolean configured = soundListContains(soundListForChoice(choiceFlyoutType), soundId);
                boolean hovered = contains(choiceFlyoutListX, rowY, choiceFlyoutListWidth, 17, mouseX, mouseY);
                // Rows are colored and marked by priority: a pending pick gets "> ", otherwise a
                // configured sound gets "+ ", otherwise no marker.
                int color = selectedRow ? -5767312 : configured ? -3414344 : -1511688;
                TaczNpcFireUiTheme.drawSelectableListRow(graphics, choiceFlyoutListX, rowY, choiceFlyoutListWidth, 17,
                        selectedRow, hovered);
                String marker = selectedRow ? "> " : configured ? "+ " : "";
                graphics.method_51433(field_22793, trimToWidth(marker + soundId, choiceFlyoutListWidth - 10),
                        choiceFlyoutListX + 5, rowY + 5, color, false);
            }
        }
        renderScrollbar(graphics, choiceFlyoutListX + choiceFlyoutListWidth + 4, choiceFlyoutListY,
                listHeight, sounds.size(), rows, choiceFlyoutScroll);

        // Cancel and Apply sit 26 pixels above the panel bottom, with Apply pinned to the right
        // edge and Cancel 6 pixels to its left.
        int actionY = choiceFlyoutY + choiceFlyoutHeight - 26;
        int cancelWidth = 62;
        int applyWidth = 72;
        int applyX = choiceFlyoutX + choiceFlyoutWidth - applyWidth - 8;
        int cancelX = applyX - cancelWidth - 6;
        renderFlatButton(graphics, cancelX, actionY, cancelWidth, 18, tr("screen.tacznpcfire.sound.cancel"),
                contains(cancelX, actionY, cancelWidth, 18, mouseX, mouseY), true);
        renderFlatButton(graphics, applyX, actionY, applyWidth, 18, tr("screen.tacznpcfire.sound.apply"),
                contains(applyX, actionY, applyWidth, 18, mouseX, mouseY), masterControlsEnabled());
        if (!soundChoiceStatus.isBlank()) {
            // The status text is trimmed to the space left of Cancel, but never below 80 pixels.
            graphics.method_51433(field_22793, trimToWidth(soundChoiceStatus, Math.max(80, cancelX - choiceFlyoutX - 14)),
                    choiceFlyoutX + 8, actionY + 5, soundChoiceStatusColor, false);
        }
        graphics.method_51448().method_22909();
    }

    /**
     * Handles a click while a flyout is open; returns false only when none is open, so any click
     * is consumed while one is.
     */
    private boolean handleChoiceFlyoutClick(double mouseX, double mouseY) {
        if (choiceFlyoutType == ChoiceFlyoutType.NONE || choiceFlyoutWidth <= 0) {
            return false;
        }
        if (isSoundChoiceFlyout(choiceFlyoutType)) {
            return handleSoundChoiceFlyoutClick(mouseX, mouseY);
        }
        // A click outside a plain flyout closes it and is consumed, without running the
        // method_37067 and method_25426 pair.
        if (!contains(choiceFlyoutX, choiceFlyoutY, choiceFlyoutWidth, choiceFlyoutHeight, mouseX, mouseY)) {
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            return true;
        }
        // With master controls off, clicks inside are consumed but change nothing.
        if (!masterControlsEnabled()) {
            return true;
        }

        List<ChoiceOption> options = choiceOptions(choiceFlyoutType);
        int rows = Math.max(1, Math.min(12, Math.max(1, options.size())));
        int listHeight = rows * 18;
        if (contains(choiceFlyoutListX, choiceFlyoutListY, choiceFlyoutListWidth, listHeight, mouseX, mouseY)) {
            // The row is found by integer division after truncating mouseY: a click 40 pixels
            // below the list top hits row 2, then the scroll offset is added.
            int row = ((int) mouseY - choiceFlyoutListY) / 18;
            int index = choiceFlyoutScroll + row;
            if (index >= 0 && index < options.size()) {
                ChoiceFlyoutType type = choiceFlyoutType;
                applyChoice(type, options.get(index).value);
                // Multi-choice lists stay open and refresh the three advanced buttons;
                // single-choice lists close, then call method_37067 and method_25426.
                if (isMultiChoiceFlyout(type)) {
                    refreshAdvancedFactionButton();
                    refreshAdvancedTargetEntityButton();
                    refreshAdvancedTagButton();
                } else {
                    choiceFlyoutType = ChoiceFlyoutType.NONE;
                    method_37067();
                    method_25426();
                }
            }
        }
        return true;
    }

    /**
     * Scrolls the open flyout; returns false only when no flyout is open or the pointer is outside
     * a plain flyout, letting the caller handle the wheel.
     */
    private boolean scrollChoiceFlyout(double mouseX, double mouseY, double delta) {
        if (choiceFlyoutType == ChoiceFlyoutType.NONE || choiceFlyoutWidth <= 0) {
            return false;
        }
        if (isSoundChoiceFlyout(choiceFlyoutType)) {
            return scrollSoundChoiceFlyout(mouseX, mouseY, delta);
        }
        if (!contains(choiceFlyoutX, choiceFlyoutY, choiceFlyoutWidth, choiceFlyoutHeight, mouseX, mouseY)) {
            return false;
        }
        List<ChoiceOption> options = choiceOptions(choiceFlyoutType);
        int rows = Math.max(1, Math.min(12, Math.max(1, options.size())));
        int maxScroll = Math.max(0, options.size() - rows);
        if (maxScroll <= 0) {
            return true;
        }
        // The step is twice the wheel amount rounded up and at least 1: a delta of 1.0 moves 2
        // rows and 0.3 moves 1. A positive delta moves toward the top.
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0D));
        choiceFlyoutScroll += delta > 0.0D ? -step : step;
        choiceFlyoutScroll = Math.max(0, Math.min(choiceFlyoutScroll, maxScroll));
        return true;
    }

    /**
     * Handles clicks in the sound picker; every click inside it is consumed even when it hits
     * nothing.
     */
    private boolean handleSoundChoiceFlyoutClick(double mouseX, double mouseY) {
        if (!isSoundChoiceFlyout(choiceFlyoutType) || choiceFlyoutWidth <= 0) {
            return false;
        }
        // Clicking outside discards the pending pick and field values, since it closes without
        // calling setSingleSoundChoice.
        if (!contains(choiceFlyoutX, choiceFlyoutY, choiceFlyoutWidth, choiceFlyoutHeight, mouseX, mouseY)) {
            closeSoundChoiceFlyout();
            method_37067();
            method_25426();
            return true;
        }
        class_342[] boxes = new class_342[] {
                soundChoiceSearchBox,
                soundChoiceVolumeBox,
                soundChoicePitchBox,
                soundChoiceDelayBox,
                soundChoiceRangeBox
        };
        // Text boxes get the click first; a box that accepts it takes focus and starts dragging,
        // and no button is checked.
        for (class_342 box : boxes) {
            if (box != null && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                invokeDragging(true);
                return true;
            }
        }
        // Runs before any button check, so Apply below passes whatever state it leaves in the
        // soundChoice strings.
        syncSoundChoiceFields();

        // This layout repeats the numbers in renderSoundChoiceFlyout, including the mode button
        // wrap; a change in one must be made in the other or clicks will miss the drawn buttons.
        int modButtonWidth = 92;
        int modX = choiceFlyoutX + choiceFlyoutWidth - modButtonWidth - 8;
        int searchY = choiceFlyoutY + 36;
        int controlsY = choiceFlyoutY + 76;
        int stopWidth = 58;
        int playWidth = 62;
        int stopX = choiceFlyoutX + choiceFlyoutWidth - stopWidth - 8;
        int playX = stopX - playWidth - 6;
        int modeWidth = 92;
        int modeX = choiceFlyoutX + 280;
        int modeY = controlsY;
        if (modeX + modeWidth + 8 > playX) {
            modeX = choiceFlyoutX + 8;
            modeY = controlsY + 26;
        }
        int actionY = choiceFlyoutY + choiceFlyoutHeight - 26;
        int applyWidth = 72;
        int cancelWidth = 62;
        int applyX = choiceFlyoutX + choiceFlyoutWidth - applyWidth - 8;
        int cancelX = applyX - cancelWidth - 6;

        // The filter button works even with master controls off, and resets the scroll because the
        // visible list changes.
        if (contains(modX, searchY, modButtonWidth, 18, mouseX, mouseY)) {
            cycleSoundNamespaceFilter();
            choiceFlyoutScroll = 0;
            return true;
        }
        if (contains(modeX, modeY, modeWidth, 18, mouseX, mouseY)) {
            if (masterControlsEnabled()) {
                // The mode becomes "target" when normalizeSoundMode returns 1, and "at" for any
                // other result.
                soundChoiceMode = normalizeSoundMode(soundChoiceMode) == 1 ? "target" : "at";
                soundChoiceStatus = "";
            }
            return true;
        }
        if (contains(playX, controlsY, playWidth, 18, mouseX, mouseY)) {
            if (masterControlsEnabled()) {
                playSoundPreview(stringFrom(firstNonBlank(soundChoicePendingValue, "minecraft:block.note_block.pling")));
            }
            return true;
        }
        // Stop and Cancel ignore masterControlsEnabled, so both always work.
        if (contains(stopX, controlsY, stopWidth, 18, mouseX, mouseY)) {
            stopSoundPreview();
            soundChoiceStatus = tr("screen.tacznpcfire.sound.preview_stopped");
            soundChoiceStatusColor = -3547393;
            return true;
        }
        if (contains(cancelX, actionY, cancelWidth, 18, mouseX, mouseY)) {
            closeSoundChoiceFlyout();
            method_37067();
            method_25426();
            return true;
        }
        if (contains(applyX, actionY, applyWidth, 18, mouseX, mouseY)) {
            if (masterControlsEnabled()) {
                // Apply stores the pending sound and all field strings in one call, then closes;
                // with master controls off nothing happens.
                setSingleSoundChoice(choiceFlyoutType, soundChoicePendingValue, soundChoiceVolume, soundChoicePitch, soundChoiceDelay, soundChoiceMode, soundChoiceRange);
                closeSoundChoiceFlyout();
                method_37067();
                method_25426();
            }
            return true;
        }

        int rows = 7;
        int listHeight = rows * 18;
        // List hits use the same 7-row height as rendering; a click below the last sound is
        // consumed without changing the pick.
        if (contains(choiceFlyoutListX, choiceFlyoutListY, choiceFlyoutListWidth, listHeight, mouseX, mouseY)) {
            List<String> sounds = visibleSoundChoiceValues();
            int row = ((int) mouseY - choiceFlyoutListY) / 18;
            int index = choiceFlyoutScroll + row;
            if (index >= 0 && index < sounds.size()) {
                soundChoicePendingValue = sounds.get(index);
                soundChoiceStatus = "";
            }
            return true;
        }
        return true;
    }

    /**
     * Same stepping as scrollChoiceFlyout, but bounded by the 7-row sound list and run after
     * syncing fields so a changed search is counted.
     */
    private boolean scrollSoundChoiceFlyout(double mouseX, double mouseY, double delta) {
        if (!isSoundChoiceFlyout(choiceFlyoutType) || choiceFlyoutWidth <= 0) {
            return false;
        }
        if (!contains(choiceFlyoutX, choiceFlyoutY, choiceFlyoutWidth, choiceFlyoutHeight, mouseX, mouseY)) {
            return false;
        }
        syncSoundChoiceFields();
        List<String> sounds = visibleSoundChoiceValues();
        int maxScroll = Math.max(0, sounds.size() - 7);
        if (maxScroll <= 0) {
            return true;
        }
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0D));
        choiceFlyoutScroll += delta > 0.0D ? -step : step;
        choiceFlyoutScroll = Math.max(0, Math.min(choiceFlyoutScroll, maxScroll));
        return true;
    }

}
