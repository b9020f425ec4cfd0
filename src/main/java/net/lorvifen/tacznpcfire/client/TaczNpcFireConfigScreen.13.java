/*
 * Builds an in-game editor screen over a TaczNpcFirePolicySnapshot draft, with focus on the
 * sound-effect rows and the flyouts that open over the form. Each add method creates a text box or
 * button, records layout data in the fields and inputFrames lists, and registers the widget for
 * scrolling, master enable state, tour steps and hover tooltips. Toggles write into the draft at
 * once. Button handlers first call syncDraftFromWidgets so the draft holds the typed text, then
 * change it and rebuild the widgets with method_37067 followed by method_25426. Flyout boxes are
 * seeded from string fields on the screen, so their contents survive each rebuild.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8030;

/**
 * Holds one draft snapshot plus the layout bookkeeping for every widget it adds; the lists and
 * flyout state live on the instance, so each rebuild adds entries again rather than starting from
 * a fresh object.
 */
final class TaczNpcFireConfigScreen extends class_437 {

    /**
     * Edited in place: toggle callbacks write to it directly, while text-box values reach it only
     * through syncDraftFromWidgets, which every sound button calls before reading it.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * One entry per labelled text box, carrying its label position so labels can be drawn apart
     * from the box.
     */
    private final List<Field> fields = new ArrayList<>();
    /**
     * Frame rectangles for text boxes that are created without their own border.
     */
    private final List<InputFrame> inputFrames = new ArrayList<>();
    /**
     * Flyout boxes go here instead of being scroll- or master-controlled like the editor fields,
     * which keeps them apart from the scrolling form.
     */
    private final Set<class_339> customRenderedWidgets = new HashSet<>();
    private Toggle detectedSoundEnabled;
    private Toggle shootSoundEnabled;
    /**
     * NONE means no flyout is open; the X, Y and width fields below place the open one, and a
     * width of zero or less stops the sound flyout widgets from being built.
     */
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    private int choiceFlyoutX;
    private int choiceFlyoutY;
    private int choiceFlyoutWidth;
    private class_342 soundChoiceSearchBox;
    private class_342 soundChoiceVolumeBox;
    private class_342 soundChoicePitchBox;
    private class_342 soundChoiceDelayBox;
    private class_342 soundChoiceRangeBox;
    /**
     * Flyout input state is kept as text so it survives widget rebuilds; the defaults match those
     * the inline sound editor uses when no entry exists.
     */
    private String soundChoiceSearch = "";
    private String soundChoicePendingValue = "";
    private String soundChoiceVolume = "1";
    private String soundChoicePitch = "1";
    private String soundChoiceDelay = "0";
    private String soundChoiceMode = "target";
    private String soundChoiceRange = "16";
    private String soundChoiceStatus = "";
    private int soundChoiceStatusColor = -3547393;

    private class_342 npcCloneSaveNameBox;
    /**
     * Kept outside the box so the typed name is restored when the box is recreated.
     */
    private String npcCloneSaveName = "";

    /**
     * Button that keeps the sound cue and click behaviour of its parent but draws itself through
     * renderFlatButton.
     */
    private final class FlatButton extends TaczNpcFireSoundButton {
        private FlatButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, class_4185.field_40754, TaczNpcFireUiSounds.Cue.BUTTON);
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            renderFlatButton(
                    graphics,
                    method_46426(),
                    method_46427(),
                    method_25368(),
                    method_25364(),
                    method_25369().getString(),
                    method_25405(mouseX, mouseY),
                    this.field_22763
            );
        }

        @Override
        public class_8030 method_48202() {
            return super.method_48202();
        }
    }

    /**
     * Boolean setting paired with its button; the label fields are filled in after construction by
     * whoever lays it out.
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
         * Builds the translated on/off text from the current value, so it must be called again
         * after value changes for the button text to match.
         */
        class_2561 message() {
            return TaczNpcFireText.literal(tr(this.value ? "screen.tacznpcfire.on" : "screen.tacznpcfire.off"));
        }
    }

    /**
     * Immutable copy of one sound entry as the editor sees it, with mode normalized when it is
     * built.
     */
    private static final class SoundEntryDraft {
        final String id;
        final float volume;
        final float pitch;
        final int delay;
        final int mode;
        final float range;

        /**
         * Defaults to mode 0 and a range of 16, the same defaults the editor fields show when no
         * entry exists.
         */
        SoundEntryDraft(String id, float volume, float pitch, int delay) {
            this(id, volume, pitch, delay, 0, 16.0F);
        }

        SoundEntryDraft(String id, float volume, float pitch, int delay, int mode, float range) {
            // A null id becomes empty, so callers can test id.isBlank() without a null check.
            this.id = id == null ? "" : id;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
            this.mode = normalizeSoundMode(mode);
            this.range = range;
        }
    }

    /**
     * Label data for one text box; inline marks labels drawn beside the box rather than above it.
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

        Field(String id, String labelKey, class_342 box, int labelX, int labelY, int labelWidth, boolean inline) {
            // Defaults scrollContent to true, so a field moves with the scrolling form unless
            // stated otherwise.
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
     * Rectangle to frame around a borderless box, stored apart from the box's own bounds.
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

    /**
     * Lays out one sound row (toggle, sound id, edit/play/clear buttons, volume, pitch, delay,
     * range and mode) for DETECTED_SOUND or SHOOT_SOUND, prefilled from the first entry of the
     * matching list, and returns the y where the next row may start.
     */
    private int addFxSoundEditor(int x, int y, int width, ChoiceFlyoutType type, String labelKey, String tooltipKey) {
        SoundEntryDraft existing = firstSoundEntryDraft(type == ChoiceFlyoutType.DETECTED_SOUND ? this.draft.detectedSoundList : this.draft.shootSoundList);
        String id = existing == null ? "" : existing.id;
        // With no existing entry, the defaults are used as typed text; otherwise each value is
        // cleaned into its range, e.g. volume within 0 to 16 and pitch within 0.05 to 4.
        String volume = existing == null ? "1" : cleanSoundFloatText(existing.volume, 1.0F, 0.0F, 16.0F);
        String pitch = existing == null ? "1" : cleanSoundFloatText(existing.pitch, 1.0F, 0.05F, 4.0F);
        String delay = existing == null ? "0" : cleanSoundDelayText(existing.delay, 0);
        String range = existing == null ? "16" : cleanSoundRangeText(existing.range, 16.0F);
        Toggle soundToggle = this.addToggle(
                x,
                y,
                Math.min(180, width),
                labelKey,
                tooltipKey,
                type == ChoiceFlyoutType.DETECTED_SOUND ? this.draft.detectedSoundEnabled : this.draft.shootSoundEnabled,
                value -> {
                    if (type == ChoiceFlyoutType.DETECTED_SOUND) {
                        this.draft.detectedSoundEnabled = value;
                    } else if (type == ChoiceFlyoutType.SHOOT_SOUND) {
                        this.draft.shootSoundEnabled = value;
                    }
                }
        );

        // Keeps the toggle so it can be reached later by its kind.
        if (type == ChoiceFlyoutType.DETECTED_SOUND) {
            this.detectedSoundEnabled = soundToggle;
        } else if (type == ChoiceFlyoutType.SHOOT_SOUND) {
            this.shootSoundEnabled = soundToggle;
        }

        y += 24;
        int buttonTotalWidth = 192;
        // Leaves 192 for the three buttons plus a 10 gap; for width 500 this gives 298, for 600 it
        // caps at 350, for 300 it rises to 120.
        int soundFieldWidth = Math.max(120, Math.min(350, width - buttonTotalWidth - 10));
        this.addFxSoundIdField(x, y, soundFieldWidth, soundIdFieldId(type), "screen.tacznpcfire.sound_id", tooltipKey, id, 128);
        // y + 14 lines the buttons up with the id box, which sits 14 below its label.
        this.addFxSoundButtons(x + soundFieldWidth + 10, y + 14, width, type);

        int metaY = y + 44;
        int groupWidth = 96;
        // Four fields and the mode button sit 104 apart (96 + 8), at x offsets 0, 104, 208, 312
        // and 416, so the row spans 512.
        int groupGap = 8;
        this.addCompactFxSoundField(x, metaY, groupWidth, soundVolumeFieldId(type), "screen.tacznpcfire.sound.volume", "tooltip.tacznpcfire.sound.volume", volume, 16);
        this.addCompactFxSoundField(x + groupWidth + groupGap, metaY, groupWidth, soundPitchFieldId(type), "screen.tacznpcfire.sound.pitch", "tooltip.tacznpcfire.sound.pitch", pitch, 16);
        this.addCompactFxSoundField(x + (groupWidth + groupGap) * 2, metaY, groupWidth, soundDelayFieldId(type), "screen.tacznpcfire.sound.delay_ticks", "tooltip.tacznpcfire.sound.delay_ticks", delay, 8);
        this.addCompactFxSoundField(x + (groupWidth + groupGap) * 3, metaY, groupWidth, soundRangeFieldId(type), "screen.tacznpcfire.sound.range", "tooltip.tacznpcfire.sound.range", range, 16);
        this.addFxSoundModeButton(x + (groupWidth + groupGap) * 4, metaY, groupWidth, type, existing);
        // The row ends 98 below the y passed in: 24 for the toggle, 44 for the id row, 30 for the
        // meta row.
        return metaY + 30;
    }

    /**
     * Adds a labelled, borderless sound id box with its label above and the box 14 lower, and
     * returns the box.
     */
    private class_342 addFxSoundIdField(int x, int y, int width, String id, String labelKey, String tooltipKey, String value, int maxLength) {
        int frameY = y + 14;
        class_342 box = new DwEditorTextField(this.field_22793, x, frameY, width, 18, TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value == null ? "" : value);
        this.inputFrames.add(new InputFrame(box, x, frameY, width, 18, true));
        // Label position is the row y, so the label sits above the framed box.
        this.fields.add(new Field(id, labelKey, box, x, y, width, false));
        this.method_37063(box);
        this.addScrollControlled(box);
        this.addMasterControlled(box);
        // Tour and hover areas are 33 high so they cover both the label and the box.
        addTourStep(x, y - 1, width, 33, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, width, 33, tooltipKey);
        return box;
    }

    /**
     * Adds a small labelled box with its label on the left inside the given width, and returns it.
     */
    private class_342 addCompactFxSoundField(int x, int y, int width, String id, String labelKey, String tooltipKey, String value, int maxLength) {
        // For width 96, labelWidth is max(42, 38) = 42 and boxWidth is min(58, 54) = 54, so the
        // box starts at x + 42 and the pair fills 96.
        int labelWidth = Math.min(54, Math.max(42, width - 58));
        int boxWidth = Math.max(48, Math.min(58, width - labelWidth));
        int boxX = x + labelWidth;
        class_342 box = new DwEditorTextField(this.field_22793, boxX, y, boxWidth, 18, TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        this.inputFrames.add(new InputFrame(box, boxX, y, boxWidth, 18, true));
        // Marked inline, with the label 4 lower to sit level with the text and 4 narrower to leave
        // a gap before the box.
        this.fields.add(new Field(id, labelKey, box, x, y + 4, labelWidth - 4, true));
        this.method_37063(box);
        this.addScrollControlled(box);
        this.addMasterControlled(box);
        addTourStep(x, y - 1, width, 20, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, width, 20, tooltipKey);
        return box;
    }

    /**
     * Adds a button showing the current mode of the first entry; clicking switches it between 1
     * and 0.
     */
    private class_4185 addFxSoundModeButton(int x, int y, int width, ChoiceFlyoutType type, SoundEntryDraft existing) {
        int mode = existing == null ? 0 : normalizeSoundMode(existing.mode);
        class_4185 button = addChoiceButtonLiteral(x, y, width, soundModeLabel(mode), "tooltip.tacznpcfire.sound.mode", ignored -> {
            // Sync before reading, so the entry rewritten below keeps any values typed since the
            // last rebuild.
            syncDraftFromWidgets();
            SoundEntryDraft selected = firstSoundEntryDraft(soundListForChoice(type));
            // With no sound chosen there is nothing to switch, so the click does nothing.
            if (selected == null || selected.id.isBlank()) {
                return;
            }
            // Mode 1 becomes 0 and anything else becomes 1.
            int nextMode = normalizeSoundMode(selected.mode) == 1 ? 0 : 1;
            // Rewrites the entry with cleaned values and the new mode, then rebuilds the widgets
            // so the label shows it.
            setSingleSoundChoice(
                    type,
                    selected.id,
                    cleanSoundFloatText(selected.volume, 1.0F, 0.0F, 16.0F),
                    cleanSoundFloatText(selected.pitch, 1.0F, 0.05F, 4.0F),
                    cleanSoundDelayText(selected.delay, 0),
                    soundModeValue(nextMode),
                    cleanSoundRangeText(selected.range, 16.0F)
            );
            method_37067();
            method_25426();
        });
        this.addScrollControlled(button);
        this.addMasterControlled(button);
        addTourStep(x, y - 1, width, 20, tr("screen.tacznpcfire.sound.mode"), "tooltip.tacznpcfire.sound.mode");
        addWidgetHover(x, y - 1, width, 20, "tooltip.tacznpcfire.sound.mode");
        return button;
    }

    /**
     * Adds edit, play and clear buttons in a row: 58 + 8 + 56 + 8 + 62 = 192 wide, the space
     * addFxSoundEditor reserves.
     */
    private void addFxSoundButtons(int x, int y, int width, ChoiceFlyoutType type) {
        int editWidth = 58;
        int playWidth = 56;
        int clearWidth = 62;
        class_4185 edit = addButtonLiteral(x, y, editWidth, tr("screen.tacznpcfire.sound_edit"), "tooltip.tacznpcfire.sound_edit", ignored -> {
            syncDraftFromWidgets();
            // The flyout is placed from this row's position and width.
            openSoundChoiceFlyout(type, x, y, width);
            method_37067();
            method_25426();
        });
        this.addScrollControlled(edit);
        this.addMasterControlled(edit);
        class_4185 play = addButtonLiteral(x + editWidth + 8, y, playWidth, tr("screen.tacznpcfire.sound.play"), "tooltip.tacznpcfire.sound.play", ignored -> {
            syncDraftFromWidgets();
            SoundEntryDraft selected = firstSoundEntryDraft(soundListForChoice(type));
            if (selected != null && !selected.id.isBlank()) {
                // Copies the selected entry into the flyout state before the preview, so a later
                // edit flyout starts from these values.
                this.soundChoicePendingValue = selected.id;
                this.soundChoiceVolume = cleanSoundFloatText(selected.volume, 1.0F, 0.0F, 16.0F);
                this.soundChoicePitch = cleanSoundFloatText(selected.pitch, 1.0F, 0.05F, 4.0F);
                this.soundChoiceDelay = cleanSoundDelayText(selected.delay, 0);
                this.soundChoiceMode = soundModeValue(selected.mode);
                this.soundChoiceRange = cleanSoundRangeText(selected.range, 16.0F);
                playSoundPreview(selected.id);
                return;
            }
            // Without a selected sound only a status message is set; no preview plays.
            this.soundChoiceStatus = tr("screen.tacznpcfire.sound.no_selection");
            this.soundChoiceStatusColor = 16764006;
        });
        this.addScrollControlled(play);
        this.addMasterControlled(play);
        class_4185 clear = addButtonLiteral(x + editWidth + playWidth + 16, y, clearWidth, tr("screen.tacznpcfire.sound_clear"), "tooltip.tacznpcfire.sound_clear", ignored -> {
            syncDraftFromWidgets();
            // Clears the choice, stops any preview and closes the flyout before rebuilding, so no
            // flyout is left open for a cleared entry.
            clearFxSoundChoice(type);
            stopSoundPreview();
            closeSoundChoiceFlyout();
            method_37067();
            method_25426();
        });
        this.addScrollControlled(clear);
        this.addMasterControlled(clear);
        // The tour step spans the buttons, capped at the row width.
        addTourStep(x, y - 1, Math.min(width, editWidth + playWidth + clearWidth + 16), 20, tr(type == ChoiceFlyoutType.DETECTED_SOUND ? "screen.tacznpcfire.detected_sounds" : "screen.tacznpcfire.shoot_sounds"), tooltipKeyForSound(type));
    }

    /**
     * Builds the search box and the volume, pitch, delay and range boxes for an open sound flyout,
     * seeded from the soundChoice string fields.
     */
    private void addSoundChoiceFlyoutWidgets(int contentX, int top, int contentWidth) {
        if (!isSoundChoiceFlyout(this.choiceFlyoutType) || this.choiceFlyoutWidth <= 0) {
            return;
        }
        int searchX = this.choiceFlyoutX + 72;
        int searchY = this.choiceFlyoutY + 36;
        int modButtonWidth = 92;
        // Leaves 192 for the label area, mod button and gaps; a 400-wide flyout gives 208, with a
        // floor of 120.
        int searchWidth = Math.max(120, this.choiceFlyoutWidth - 88 - modButtonWidth - 12);
        // The box starts 6 left of searchX and is 12 wider, padding both sides.
        this.soundChoiceSearchBox = new DwEditorTextField(this.field_22793, searchX - 6, searchY, searchWidth + 12, 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.sound.search")));
        setBoxMaxLength(this.soundChoiceSearchBox, 96);
        setBoxBordered(this.soundChoiceSearchBox, false);
        setBoxValue(this.soundChoiceSearchBox, this.soundChoiceSearch);
        this.method_37063(this.soundChoiceSearchBox);
        customRenderedWidgets.add(this.soundChoiceSearchBox);

        int controlsY = this.choiceFlyoutY + 76;
        // The four boxes are 56 wide and 68 apart, at flyout x + 8, 76, 144 and 212.
        this.soundChoiceVolumeBox = new DwEditorTextField(this.field_22793, this.choiceFlyoutX + 8, controlsY, 56, 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.sound.volume")));
        this.soundChoicePitchBox = new DwEditorTextField(this.field_22793, this.choiceFlyoutX + 76, controlsY, 56, 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.sound.pitch")));
        this.soundChoiceDelayBox = new DwEditorTextField(this.field_22793, this.choiceFlyoutX + 144, controlsY, 56, 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.sound.delay_ticks")));
        this.soundChoiceRangeBox = new DwEditorTextField(this.field_22793, this.choiceFlyoutX + 212, controlsY, 56, 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.sound.range")));
        setBoxMaxLength(this.soundChoiceVolumeBox, 16);
        setBoxMaxLength(this.soundChoicePitchBox, 16);
        setBoxMaxLength(this.soundChoiceDelayBox, 8);
        setBoxMaxLength(this.soundChoiceRangeBox, 16);
        setBoxBordered(this.soundChoiceVolumeBox, false);
        setBoxBordered(this.soundChoicePitchBox, false);
        setBoxBordered(this.soundChoiceDelayBox, false);
        setBoxBordered(this.soundChoiceRangeBox, false);
        setBoxValue(this.soundChoiceVolumeBox, this.soundChoiceVolume);
        setBoxValue(this.soundChoicePitchBox, this.soundChoicePitch);
        setBoxValue(this.soundChoiceDelayBox, this.soundChoiceDelay);
        setBoxValue(this.soundChoiceRangeBox, this.soundChoiceRange);
        this.method_37063(this.soundChoiceVolumeBox);
        this.method_37063(this.soundChoicePitchBox);
        this.method_37063(this.soundChoiceDelayBox);
        this.method_37063(this.soundChoiceRangeBox);
        customRenderedWidgets.add(this.soundChoiceVolumeBox);
        customRenderedWidgets.add(this.soundChoicePitchBox);
        customRenderedWidgets.add(this.soundChoiceDelayBox);
        customRenderedWidgets.add(this.soundChoiceRangeBox);
    }

    private class_4185 flatButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        return new FlatButton(x, y, width, height, message, onPress);
    }

    /**
     * Creates the name box for the save-as flyout at the position TaczNpcFireSaveAsFlyout.layout
     * computes from the editor size.
     */
    private void addNpcCloneSaveAsWidget() {
        this.npcCloneSaveAsLayout = TaczNpcFireSaveAsFlyout.layout(editorWidth(), editorHeight());
        this.npcCloneSaveNameBox = new DwEditorTextField(this.field_22793, this.npcCloneSaveAsLayout.inputX(), this.npcCloneSaveAsLayout.inputY(), this.npcCloneSaveAsLayout.inputWidth(), 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.entity_clone.npc_clone_name")));
        setBoxMaxLength(this.npcCloneSaveNameBox, 64);
        setBoxBordered(this.npcCloneSaveNameBox, false);
        setBoxValue(this.npcCloneSaveNameBox, this.npcCloneSaveName);
        setBoxResponder(this.npcCloneSaveNameBox, value -> {
            this.npcCloneSaveName = value == null ? "" : value;
            // Any edit to the name clears npcCloneOverwriteArmed, so an earlier armed state does
            // not carry over to a different name.
            this.npcCloneOverwriteArmed = false;
        });
        this.method_37063(this.npcCloneSaveNameBox);
        customRenderedWidgets.add(this.npcCloneSaveNameBox);
    }

    /**
     * In EXPORT mode builds a save-as name box from the save-as layout; in any other mode builds a
     * search box from the load layout; both copy the layout's coordinates into the targetJson
     * fields.
     */
    private void addTargetJsonFlyoutWidgets(int contentX, int top, int contentWidth) {
        if (this.targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT) {
            this.targetJsonSaveAsLayout = TaczNpcFireSaveAsFlyout.layout(editorWidth(), editorHeight());
            this.targetJsonFlyoutX = targetJsonSaveAsLayout.x();
            this.targetJsonFlyoutY = targetJsonSaveAsLayout.y();
            this.targetJsonFlyoutWidth = targetJsonSaveAsLayout.width();
            this.targetJsonFlyoutHeight = targetJsonSaveAsLayout.height();
            this.targetJsonProfileListX = targetJsonSaveAsLayout.listX();
            this.targetJsonProfileListY = targetJsonSaveAsLayout.listY();
            this.targetJsonProfileListWidth = targetJsonSaveAsLayout.listWidth();
            this.targetJsonActionX = targetJsonSaveAsLayout.actionX();
            this.targetJsonActionY = targetJsonSaveAsLayout.actionY();
            this.targetJsonActionWidth = targetJsonSaveAsLayout.actionWidth();
            this.targetJsonCloseX = targetJsonSaveAsLayout.cancelX();
            this.targetJsonCloseY = targetJsonSaveAsLayout.cancelY();
            this.targetJsonCloseWidth = targetJsonSaveAsLayout.cancelWidth();
            this.targetJsonProfileBox = new DwEditorTextField(this.field_22793, targetJsonSaveAsLayout.inputX(), targetJsonSaveAsLayout.inputY(), targetJsonSaveAsLayout.inputWidth(), 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.targets.profile_name")));
            setBoxMaxLength(this.targetJsonProfileBox, 64);
            setBoxBordered(this.targetJsonProfileBox, false);
            // The export box starts from the cleaned profile name and has no responder.
            setBoxValue(this.targetJsonProfileBox, cleanTargetJsonProfileName(this.targetJsonProfileName));
            this.method_37063(this.targetJsonProfileBox);
            customRenderedWidgets.add(this.targetJsonProfileBox);
            return;
        }

        this.targetJsonLoadLayout = TaczNpcFireLoadFlyout.layout(editorWidth(), editorHeight());
        this.targetJsonFlyoutWidth = targetJsonLoadLayout.width();
        this.targetJsonFlyoutHeight = targetJsonLoadLayout.height();
        this.targetJsonFlyoutX = targetJsonLoadLayout.x();
        this.targetJsonFlyoutY = targetJsonLoadLayout.y();
        this.targetJsonProfileBox = new DwEditorTextField(this.field_22793, targetJsonLoadLayout.searchX(), targetJsonLoadLayout.searchY(), targetJsonLoadLayout.searchWidth(), 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.targets.search_profiles")));
        setBoxMaxLength(this.targetJsonProfileBox, 64);
        setBoxBordered(this.targetJsonProfileBox, false);
        setBoxValue(this.targetJsonProfileBox, this.targetJsonSearch);
        // Each search change resets the list scroll to 0, so a filtered list always starts at its
        // top.
        setBoxResponder(this.targetJsonProfileBox, value -> {
            this.targetJsonSearch = value == null ? "" : value;
            this.targetJsonProfileScroll = 0;
        });
        this.method_37063(this.targetJsonProfileBox);
        customRenderedWidgets.add(this.targetJsonProfileBox);
        this.targetJsonProfileListX = targetJsonLoadLayout.listX();
        this.targetJsonProfileListY = targetJsonLoadLayout.listY();
        this.targetJsonProfileListWidth = targetJsonLoadLayout.listWidth();
        this.targetJsonActionWidth = targetJsonLoadLayout.actionWidth();
        this.targetJsonActionX = targetJsonLoadLayout.actionX();
        this.targetJsonActionY = targetJsonLoadLayout.actionY();
        this.targetJsonCloseWidth = targetJsonLoadLayout.cancelWidth();
        this.targetJsonCloseX = targetJsonLoadLayout.cancelX();
        this.targetJsonCloseY = targetJsonLoadLayout.cancelY();
    }

    /**
     * Which choice flyout is open; DETECTED_SOUND and SHOOT_SOUND also select which sound list and
     * draft toggle the sound editor works on.
     */
    private static enum ChoiceFlyoutType {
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
}
