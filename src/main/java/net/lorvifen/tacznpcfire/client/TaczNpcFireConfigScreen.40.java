/*
 * Declares the config screen as a subclass of class_437, together with the small private types
 * that hold its state, layout and hit areas. FlatButton draws itself through the enclosing
 * screen's renderFlatButton. Toggle, Field and InputFrame pair an input with its label position.
 * The many Region and Control classes record rectangles that are tested with the shared static
 * contains. The Edit classes hold in-progress percent text with a clamped cursor. The choice and
 * draft holders turn null text into "" so callers can compare and render without null checks.
 */
package net.lorvifen.tacznpcfire.client;

import java.nio.file.Path;
import java.util.List;
import net.lorvifen.tacznpcfire.ServerAiFeatureFields;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8030;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Tells which of the three weapon pools a percent region, edit, validation message or control
     * row belongs to, so one set of helper types serves all three pools.
     */
    private enum WeaponPoolKind {
        RANGED,
        OFFHAND,
        MELEE
    }

    /**
     * Names each kind of choice list the screen can show in a flyout, with NONE as the one
     * constant not tied to any list.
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
     * Kept as a non-static inner class so rendering can call the enclosing screen's
     * renderFlatButton; it passes class_4185.field_40754 and the BUTTON sound cue to the
     * sound-button base.
     */
    private final class FlatButton extends TaczNpcFireSoundButton {
        private FlatButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, class_4185.field_40754, TaczNpcFireUiSounds.Cue.BUTTON);
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            // Skips the base button drawing and hands renderFlatButton the current position, size
            // and message text, the hover result from method_25405 for this mouse position, and
            // field_22763.
            renderFlatButton(graphics, method_46426(), method_46427(), method_25368(), method_25364(), method_25369().getString(), method_25405(mouseX, mouseY), field_22763);
        }

        @Override
        public class_8030 method_48202() {
            return super.method_48202();
        }
    }


    /**
     * A mutable on/off setting. The button and label coordinates start at zero or null and are
     * filled in when the widget is placed, so they are meaningful only after that point.
     */
    private static final class Toggle {
        final String labelKey;
        boolean value;
        class_4185 button;
        int labelX;
        int labelY;
        int labelWidth;
        /**
         * Starts true, so a toggle counts as scrolling content unless the flag is cleared.
         */
        boolean scrollContent = true;

        Toggle(String labelKey, boolean value) {
            this.labelKey = labelKey;
            this.value = value;
        }

        class_2561 message() {
            // The label comes from the current value each time it is called, so after value is
            // flipped the button text changes only once message() is called again and applied.
            return TaczNpcFireText.literal(tr(value ? "screen.tacznpcfire.on" : "screen.tacznpcfire.off"));
        }
    }

    /**
     * Callback given the toggle's new state after a change.
     */
    private interface ToggleChange {
        void changed(boolean value);
    }

    /**
     * Each direction carries a unit step on two axes: LEFT is +1 on x, RIGHT is -1 on x, UP is -1
     * on y and DOWN is +1 on y. RESET carries zeros, so adding its step changes nothing.
     */
    private enum RotateDirection {
        LEFT(1.0F, 0.0F),
        RIGHT(-1.0F, 0.0F),
        UP(0.0F, -1.0F),
        DOWN(0.0F, 1.0F),
        RESET(0.0F, 0.0F);

        final float x;
        final float y;

        RotateDirection(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A grenade entry that keeps its display label key apart from the throwable id and the item
     * id.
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

    private static final class TargetEntityEntry {
        final String id;
        final TargetEntityTypeFilter typeFilter;

        TargetEntityEntry(String id, TargetEntityTypeFilter typeFilter) {
            this.id = id;
            // A null filter is stored as MISC, so typeFilter is never null.
            this.typeFilter = typeFilter == null ? TargetEntityTypeFilter.MISC : typeFilter;
        }
    }

    private static final class FactionChoice {
        final String value;
        final String name;
        final String label;

        FactionChoice(String value, String name, String label) {
            // Nulls become "", and a null or blank label falls back to value. For example,
            // FactionChoice("a", null, " ") gives name "" and label "a".
            this.value = value == null ? "" : value;
            this.name = name == null ? "" : name;
            this.label = label == null || label.isBlank() ? this.value : label;
        }

        boolean matches(String selected) {
            // Trims the input, and an empty or null selection never matches. Otherwise it compares
            // value, name and label without regard to case, so " Foo " matches a choice whose name
            // is "foo".
            String clean = selected == null ? "" : selected.trim();
            return !clean.isEmpty()
                    && (value.equalsIgnoreCase(clean) || name.equalsIgnoreCase(clean) || label.equalsIgnoreCase(clean));
        }
    }

    private static final class ChoiceOption {
        final String value;
        final String label;

        /**
         * Applies the same null and blank-label fallbacks as FactionChoice, so label is never
         * blank unless value is.
         */
        ChoiceOption(String value, String label) {
            this.value = value == null ? "" : value;
            this.label = label == null || label.isBlank() ? this.value : label;
        }
    }

    private static final class SoundEntryDraft {
        final String id;
        final float volume;
        final float pitch;
        final int delay;
        final int mode;
        final float range;

        /**
         * Short form that fills in mode 0 and range 16.0F.
         */
        SoundEntryDraft(String id, float volume, float pitch, int delay) {
            this(id, volume, pitch, delay, 0, 16.0F);
        }

        SoundEntryDraft(String id, float volume, float pitch, int delay, int mode, float range) {
            this.id = id == null ? "" : id;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
            // The mode is passed through normalizeSoundMode before it is stored, so the stored
            // mode can differ from the argument. id is the only other field with a null default.
            this.mode = normalizeSoundMode(mode);
            this.range = range;
        }
    }

    /**
     * Result of laying out the weapon area: the settings width, and where and how wide the preview
     * sits, with sidePreview telling whether the preview is beside the settings.
     */
    private static final class WeaponPreviewLayout {
        final int settingsWidth;
        final int previewX;
        final int previewWidth;
        final boolean sidePreview;

        WeaponPreviewLayout(int settingsWidth, int previewX, int previewWidth, boolean sidePreview) {
            this.settingsWidth = settingsWidth;
            this.previewX = previewX;
            this.previewWidth = previewWidth;
            this.sidePreview = sidePreview;
        }
    }

    private static final class InventoryLayoutState {
        /**
         * Long.MIN_VALUE works as a "never computed" marker. matches fails for any other revision
         * until update runs, so callers must not use Long.MIN_VALUE as a real revision.
         */
        private long revision = Long.MIN_VALUE;
        private int x;
        private int y;
        private int width;

        /**
         * Reuse is allowed only when the revision, position and width are all unchanged. Any one
         * difference means the layout must be recomputed.
         */
        boolean matches(long revision, int x, int y, int width) {
            return this.revision == revision && this.x == x && this.y == y && this.width == width;
        }

        void update(long revision, int x, int y, int width) {
            this.revision = revision;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        void invalidate() {
            // Resets only the revision, and that is enough to make every later matches call return
            // false until the next update.
            this.revision = Long.MIN_VALUE;
        }
    }

    /**
     * Draw position and label width of one tag summary line, with include telling whether the tag
     * is on the include side.
     */
    private static final class TargetTagSummaryRow {
        final int x;
        final int y;
        final int labelWidth;
        final boolean include;

        TargetTagSummaryRow(int x, int y, int labelWidth, boolean include) {
            this.x = x;
            this.y = y;
            this.labelWidth = labelWidth;
            this.include = include;
        }
    }

    /**
     * Pairs a display name with the file path it stands for.
     */
    private static final class TargetJsonProfileEntry {
        final String name;
        final Path path;

        TargetJsonProfileEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    /**
     * A text box with its label placement. The seven-argument constructor sets scrollContent to
     * true.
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
            this(id, labelKey, box, labelX, labelY, labelWidth, inline, true);
        }

        Field(
                String id,
                String labelKey,
                class_342 box,
                int labelX,
                int labelY,
                int labelWidth,
                boolean inline,
                boolean scrollContent
        ) {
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
     * A rectangle drawn around a text box, with scrollContent telling whether it moves with the
     * scrolled area.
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
     * Position, size and label key of a section header.
     */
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
     * A rectangle that shows tooltipKey on hover. A non-null serverAiControlKey ties it to a
     * server policy field.
     */
    private static final class HoverRegion {
        final int x;
        final int y;
        final int width;
        final int height;
        final String tooltipKey;
        final String serverAiControlKey;

        HoverRegion(int x, int y, int width, int height, String tooltipKey, String serverAiControlKey) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.tooltipKey = tooltipKey;
            this.serverAiControlKey = serverAiControlKey;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }

        boolean isConfigLocked() {
            // Locked only when a control key is set, server state is known and the policy marks
            // that key as not editable. While ServerAiClientState.known is false nothing is
            // reported as locked.
            return serverAiControlKey != null
                    && ServerAiClientState.known
                    && !ServerAiFeatureFields.editable(ServerAiClientState.policy, serverAiControlKey);
        }
    }

    /**
     * A clickable area whose click supplies targetScroll, the scroll value it is tied to.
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

    /**
     * One tour stop: the rectangle to highlight, a title and tooltip key, and for scrollable steps
     * the content y position.
     */
    private static final class TourStep {
        final int x;
        final int y;
        final int width;
        final int height;
        final String title;
        final String tooltipKey;
        final boolean scrollable;
        final int contentY;

        TourStep(int x, int y, int width, int height, String title, String tooltipKey, boolean scrollable, int contentY) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.title = title;
            this.tooltipKey = tooltipKey;
            this.scrollable = scrollable;
            this.contentY = contentY;
        }
    }

    /**
     * A clickable rectangle bound to one RotateDirection step.
     */
    private static final class RotateRegion {
        final int x;
        final int y;
        final int width;
        final int height;
        final RotateDirection direction;

        RotateRegion(int x, int y, int width, int height, RotateDirection direction) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.direction = direction;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }
    }

    /**
     * Rectangle of the percent cell for row index in the given weapon pool, used for hit tests.
     */
    private static final class WeaponPoolPercentRegion {
        final WeaponPoolKind kind;
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;

        WeaponPoolPercentRegion(WeaponPoolKind kind, int index, int x, int y, int width, int height) {
            this.kind = kind;
            this.index = index;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }
    }

    /**
     * Percent text being typed for one weapon pool row. Null text becomes "" and the cursor is
     * clamped to 0..length, so "75" with cursor 9 stores cursor 2 and with cursor -1 stores 0.
     */
    private static final class WeaponPoolPercentEdit {
        final WeaponPoolKind kind;
        final int index;
        String text;
        int cursor;

        WeaponPoolPercentEdit(WeaponPoolKind kind, int index, String text, int cursor) {
            this.kind = kind;
            this.index = index;
            this.text = text == null ? "" : text;
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }

    /**
     * Percent cell of an armor pool row. poolListClipped records whether the pool list was clipped
     * when the cell was laid out.
     */
    private static final class ArmorPoolPercentRegion {
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;
        final boolean poolListClipped;

        ArmorPoolPercentRegion(int index, int x, int y, int width, int height, boolean poolListClipped) {
            this.index = index;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.poolListClipped = poolListClipped;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }
    }

    /**
     * Armor version of the percent edit, with the same null-text and cursor clamping rules.
     */
    private static final class ArmorPoolPercentEdit {
        final int index;
        String text;
        int cursor;

        ArmorPoolPercentEdit(int index, String text, int cursor) {
            this.index = index;
            this.text = text == null ? "" : text;
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }

    /**
     * Percent cell rectangle for a skin pool row.
     */
    private static final class SkinPoolPercentRegion {
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;

        SkinPoolPercentRegion(int index, int x, int y, int width, int height) {
            this.index = index;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }
    }

    /**
     * Skin version of the percent edit, with the same null-text and cursor clamping rules.
     */
    private static final class SkinPoolPercentEdit {
        final int index;
        String text;
        int cursor;

        SkinPoolPercentEdit(int index, String text, int cursor) {
            this.index = index;
            this.text = text == null ? "" : text;
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }

    /**
     * A validation message tied to one weapon pool. A null message becomes "".
     */
    private static final class WeaponPoolValidation {
        final WeaponPoolKind kind;
        final String message;

        WeaponPoolValidation(WeaponPoolKind kind, String message) {
            this.kind = kind;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * An accuracy ramp validation message, with advanced telling which of the two settings it
     * belongs to.
     */
    private static final class AccuracyRampValidation {
        final boolean advanced;
        final String message;

        AccuracyRampValidation(boolean advanced, String message) {
            this.advanced = advanced;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * A clickable control on a weapon pool row, where action is an integer code for what the click
     * does.
     */
    private static final class WeaponPoolControl {
        final WeaponPoolKind kind;
        final int index;
        final int action;
        final int x;
        final int y;
        final int width;
        final int height;

        WeaponPoolControl(WeaponPoolKind kind, int index, int action, int x, int y, int width, int height) {
            this.kind = kind;
            this.index = index;
            this.action = action;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }
    }

    /**
     * Armor pool row control, which also records whether the list was clipped.
     */
    private static final class ArmorPoolControl {
        final int index;
        final int action;
        final int x;
        final int y;
        final int width;
        final int height;
        final boolean poolListClipped;

        ArmorPoolControl(int index, int action, int x, int y, int width, int height, boolean poolListClipped) {
            this.index = index;
            this.action = action;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.poolListClipped = poolListClipped;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }
    }

    /**
     * Skin pool row control with an integer action code.
     */
    private static final class SkinPoolControl {
        final int index;
        final int action;
        final int x;
        final int y;
        final int width;
        final int height;

        SkinPoolControl(int index, int action, int x, int y, int width, int height) {
            this.index = index;
            this.action = action;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }
    }

    /**
     * Ties a text box to the skin pool row index it edits.
     */
    private static final class SkinPoolValueBox {
        final int index;
        final class_342 box;

        SkinPoolValueBox(int index, class_342 box) {
            this.index = index;
            this.box = box;
        }
    }

    /**
     * An item stack to read gun specs from, with selected telling whether it is the selected one.
     */
    private static final class GunSpecSource {
        final class_1799 stack;
        final boolean selected;

        GunSpecSource(class_1799 stack, boolean selected) {
            this.stack = stack;
            this.selected = selected;
        }
    }

    private static final class GunSlot {
        final int slot;
        final class_1799 stack;
        final int x;
        final int y;
        final String name;

        /**
         * stack must be non-null, because name is read from it right away. The name is kept as a
         * String at construction, so later changes to the stack's name do not reach this field.
         */
        GunSlot(int slot, class_1799 stack, int x, int y) {
            this.slot = slot;
            this.stack = stack;
            this.x = x;
            this.y = y;
            this.name = stack.method_7954().getString();
        }
    }

    /**
     * A titled group of context strings.
     */
    private record PoseGroup(String titleKey, List<String> contexts) {
    }

}
