/*
 * Client-side editor that lets the user adjust an NPC pose profile (rotation and position axes for
 * each body part, plus a weapon transform) while a detached copy of the NPC renders the result
 * live. Widgets are rebuilt from scratch by method_25426 whenever state changes. Each action
 * therefore calls syncAllFields first, copying typed text into definition and profileName before
 * the old widgets are discarded. The definition field is what gets edited, and initialDefinition
 * is the baseline that every reset action copies from. Requests go out through TaczNpcFireNetwork;
 * receivePoseLibrary, receivePoseData and receiveSaveResult apply the lists and JSON handed back.
 * Pointer input is divided by renderScale so every hit test runs in the fixed editor layout.
 */
package net.lorvifen.tacznpcfire.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.TaczNpcPoseDefinition;
import net.lorvifen.tacznpcfire.TaczNpcPoseStorage;
import net.lorvifen.warfare.api.client.DwEditorNavigation;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.slf4j.Logger;

/**
 * Editor screen for NPC pose profiles with a detached live preview.
 */
final class TaczNpcPoseEditorScreen extends class_437 {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The layout below is designed for at least 960 by 540 editor units; renderScale shrinks the
     * drawing when the window is smaller, so these coordinates stay valid.
     */
    private static final int MIN_WIDTH = 960;
    private static final int MIN_HEIGHT = 540;
    private static final int ROOT_X = 12;
    private static final int ROOT_Y = 50;
    private static final int TOPBAR_Y = 8;
    private static final int TOPBAR_H = 36;
    private static final int PREVIEW_X = 158;
    private static final int PREVIEW_Y = 62;
    private static final int PREVIEW_W = 452;
    /**
     * Derived preview viewport: x = 158 + 10 = 168, y = 62 + 24 = 86, width = 452 - 20 = 432,
     * height 348.
     */
    private static final int PREVIEW_VIEW_X = PREVIEW_X + 10;
    private static final int PREVIEW_VIEW_Y = PREVIEW_Y + 24;
    private static final int PREVIEW_VIEW_W = PREVIEW_W - 20;
    private static final int PREVIEW_VIEW_H = 348;
    /**
     * The stage the NPC is centred in runs from y 88 to y 430 (86 + 348 - 4), slightly inside the
     * viewport frame.
     */
    private static final int PREVIEW_STAGE_TOP = PREVIEW_VIEW_Y + 2;
    private static final int PREVIEW_STAGE_BOTTOM = PREVIEW_VIEW_Y + PREVIEW_VIEW_H - 4;
    private static final int PARTS_X = 24;
    private static final int PARTS_Y = 62;
    private static final int PARTS_W = 126;
    private static final int INSPECTOR_X = 622;
    private static final int INSPECTOR_Y = 62;
    private static final int INSPECTOR_W = 322;
    private static final int PART_SLIDER_X = 656;
    private static final int PART_SLIDER_W = 112;
    private static final int PART_VALUE_X = 772;
    private static final int PART_VALUE_W = 52;
    private static final int PART_VALUE_RESET_X = 828;
    private static final int WEAPON_SLIDER_X = 740;
    private static final int WEAPON_SLIDER_W = 104;
    private static final int WEAPON_VALUE_X = 848;
    private static final int WEAPON_VALUE_W = 56;
    private static final int WEAPON_VALUE_RESET_X = 908;
    private static final int WEAPON_SECTION_X = 630;
    private static final int WEAPON_SECTION_Y = 114;
    private static final int WEAPON_SECTION_W = 306;
    private static final int WEAPON_SECTION_H = 286;
    private static final int CONTENT_SECTION_H = 444;
    private static final int PREVIEW_ACTION_Y = 460;
    private static final int PREVIEW_HINT_Y = 440;
    private static final int PART_MODE_Y = 120;
    /**
     * Part rows sit at y 148, 182 and 216, one row for each axis.
     */
    private static final int PART_ROW_Y = 148;
    private static final int PART_ROW_STEP = 34;
    private static final int PART_HINT_Y = 267;
    private static final int WEAPON_SCOPE_Y = 130;
    private static final int WEAPON_CURRENT_Y = 158;
    /**
     * Weapon rows run from y 174 to 350 in steps of 22, one row for each of the nine transform
     * fields.
     */
    private static final int WEAPON_ROW_Y = 174;
    private static final int WEAPON_ROW_STEP = 22;
    private static final int STATUS_FILE_Y = 476;
    private static final int STATUS_MESSAGE_Y = 489;

    /**
     * Id of the NPC in the client world; it is used both to find the preview source and as the
     * target of every network request.
     */
    private final int entityId;
    /**
     * Screen shown by closeToParent. It is null when the editor was opened from another pose
     * editor, which keeps editors from chaining back into each other.
     */
    private final class_437 parent;
    /**
     * Back and forward history of visited parts, starting at BODY; the part page buttons record
     * visits and the navigation callback replays them.
     */
    private final DwEditorNavigation<Selection> partHistory = new DwEditorNavigation<>(Selection.BODY);
    private final String currentGunId;
    private final String displayRoot;
    private final List<String> profiles = new ArrayList<>();
    /**
     * valueSliders and valueControls are filled together by addPoseValueControl and emptied
     * together by clearBoxReferences, so entry i of one list belongs to entry i of the other.
     */
    private final List<TaczNpcPoseValueSlider> valueSliders = new ArrayList<>();
    private final List<PoseValueControl> valueControls = new ArrayList<>();
    /**
     * definition is the working copy that sliders mutate directly. initialDefinition is replaced
     * only on new, load or successful save, and the reset actions read from it.
     */
    private TaczNpcPoseDefinition definition;
    private TaczNpcPoseDefinition initialDefinition;
    private Selection selection = Selection.BODY;
    private PartTransformMode partTransformMode = PartTransformMode.ROTATION;
    private String profileName;
    /**
     * Always either currentGunId or "*": it picks which weaponTransforms entry the weapon page
     * edits.
     */
    private String selectedWeaponKey;

    private class_342 profileNameBox;
    private class_342 searchBox;
    private TaczNpcFireLoadFlyout.Layout loadLayout;
    private class_342 saveAsNameBox;
    private TaczNpcFireSaveAsFlyout.Layout saveAsLayout;
    /**
     * previewSource is the live NPC that the detached copy was built from. A different instance or
     * a new model key forces a new copy to be built.
     */
    private class_1309 previewSource;
    private class_1309 detachedPreview;
    private String detachedPreviewModelKey = "";
    /**
     * Set after the first render failure so that the warning is logged once for each detached
     * copy, not every frame.
     */
    private boolean previewFailureLogged;
    private boolean walkingPreview;
    /**
     * Default camera for the preview: rotated 20 degrees, tilted -8 and drawn at scale 72. Mouse
     * drag and scroll change these values.
     */
    private float previewYaw = 20.0F;
    private float previewPitch = -8.0F;
    private int previewScale = 72;

    /**
     * loadOpen marks the modal flyout. saveAsOpen picks the save-as variant inside it, and
     * loadMode picks profiles or built-in presets for the load variant.
     */
    private boolean loadOpen;
    private LoadMode loadMode = LoadMode.PROFILE;
    private boolean saveAsOpen;
    /**
     * Set by the first save-as click on an existing name. A second click then overwrites; editing
     * the name or choosing a list entry clears it.
     */
    private boolean saveAsOverwriteArmed;
    /**
     * Scroll offset shared by the load list and the save-as list. loadSelected indexes the
     * filtered load list, with -1 meaning nothing is selected.
     */
    private int loadScroll;
    private int loadSelected = -1;
    private boolean loadScrollbarDragging;
    private int loadScrollbarDragOffset;
    private String lastSearch = "";
    private String status = "";
    /**
     * Status colours are ARGB: light blue for info, amber for pending or reset, green for success,
     * red for failure.
     */
    private int statusColor = 0xFFC9DEFF;

    TaczNpcPoseEditorScreen(int entityId, String selectedProfile, String currentGunId, String displayRoot,
                            List<String> profiles, TaczNpcPoseDefinition definition, class_437 parent) {
        super(TaczNpcFireText.translatable("screen.tacznpcfire.pose_editor.title"));
        this.entityId = entityId;
        // A null or blank profile name falls back to "custom_pose", so the name box and save path
        // always start with text.
        this.profileName = selectedProfile == null || selectedProfile.isBlank() ? "custom_pose" : selectedProfile;
        this.currentGunId = TaczNpcPoseDefinition.cleanWeaponKey(currentGunId);
        this.displayRoot = displayRoot == null ? "" : displayRoot;
        if (profiles != null) {
            this.profiles.addAll(profiles);
        }
        // The incoming definition is copied so that edits never touch the caller's object. Without
        // one, the low-ready template is used; the baseline is a second copy.
        this.definition = definition == null ? TaczNpcPoseDefinition.lowReadyTemplate() : definition.copy();
        this.initialDefinition = this.definition.copy();
        // Must run after definition is set, since it looks up existing weapon entries to choose
        // the starting scope.
        selectExistingWeaponScope();
        this.parent = parent instanceof TaczNpcPoseEditorScreen ? null : parent;
    }

    @Override
    protected void method_25426() {
        // Drops references to the previous boxes, layouts and value controls; everything below
        // recreates them from the current fields.
        clearBoxReferences();
        // Back and forward buttons are disabled while the flyout is open. Navigating syncs typed
        // values before switching part, because the rebuild discards the current boxes.
        partHistory.addLocalButtons((x, y, forward, buttonLabel, action) -> method_37063(
                TaczNpcFireUiTheme.toolbarButton(x, y, 20, 20, buttonLabel,
                        forward ? TaczNpcFireUiSkinRenderer.ToolbarIcon.FORWARD : TaczNpcFireUiSkinRenderer.ToolbarIcon.BACK,
                        action)), () -> !loadOpen, value -> {
            syncAllFields();
            selection = value;
            rebuildEditorWidgets();
        });
        // The editors hub opens with this screen as its parent; fields are synced first so
        // returning shows the typed values.
        addToolbarButton(68, 16, tr("screen.tacznpcfire.editor.editors"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.EDITORS, b -> {
                    syncAllFields();
                    class_310.method_1551().method_1507(new DwEditorHubScreen(this, this.entityId, null));
                });
        addToolbarButton(94, 16, tr("screen.tacznpcfire.pose_editor.new"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CREATE_NEW, b -> newPose());
        addToolbarButton(120, 16, tr("screen.tacznpcfire.pose_editor.load"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.LOAD, b -> openLoadFlyout());
        addToolbarButton(146, 16, tr("screen.tacznpcfire.pose_editor.save"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE, b -> save(false));
        addToolbarButton(172, 16, tr("screen.tacznpcfire.pose_editor.save_as"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE_AS, b -> saveAs());
        addToolbarButton(198, 16, tr("screen.tacznpcfire.pose_editor.reset"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.RESET, b -> resetPose());
        addButton(228, 16, 90, 20, tr("screen.tacznpcfire.pose_editor.apply"), b -> save(true));
        addButton(324, 16, 62, 20, tr("screen.tacznpcfire.pose_editor.close"), b -> closeToParent());

        profileNameBox = addTextBox(INSPECTOR_X + 10, 93, INSPECTOR_W - 20, profileName, 96,
                "screen.tacznpcfire.pose_editor.profile_name");

        // Part page buttons start at y 93 and step 24 in Selection declaration order;
        // renderResetTooltip depends on the same spacing.
        int y = 93;
        for (Selection candidate : Selection.values()) {
            String label = tr(candidate.labelKey);
            if (candidate == selection) {
                label = tr(candidate.labelKey);
            }
            // Selecting a part syncs the fields, records the part in history, then rebuilds so the
            // inspector shows that part's rows.
            addPageButton(PARTS_X + 8, y, PARTS_W - 42, 20, label, candidate == selection, b -> {
                syncAllFields();
                partHistory.visit(candidate);
                selection = candidate;
                rebuildEditorWidgets();
            });
            // The small button beside each page resets that whole part to the baseline;
            // renderResetTooltip hit-tests x 120 (24 + 126 - 30).
            addButton(PARTS_X + PARTS_W - 30, y, 22, 20,
                    tr("screen.tacznpcfire.pose_editor.part_reset.symbol"), b -> resetPart(candidate));
            y += 24;
        }

        // The weapon page and the part pages build different inspector rows, and only part pages
        // offer the rotation/position toggle.
        if (selection == Selection.WEAPON) {
            addWeaponScopeButtons();
            addWeaponTransformFields();
        } else {
            addPartTransformModeButtons();
            addPartFields();
        }

        addButton(PREVIEW_X + 12, PREVIEW_ACTION_Y, 108, 20, walkingLabel(), b -> {
            // The button's label is updated in place with no rebuild, because walkingPreview is
            // only read by renderPreview.
            walkingPreview = !walkingPreview;
            b.method_25355(TaczNpcFireText.literal(walkingLabel()));
        });
        addButton(PREVIEW_X + 128, PREVIEW_ACTION_Y, 204, 20, tr("screen.tacznpcfire.pose_editor.base_presets"),
                b -> openBuiltInPresetFlyout());

        // With the flyout open, only its own text box is created and focused. The profile name box
        // is unfocused so typed keys cannot reach it.
        if (loadOpen) {
            if (saveAsOpen) {
                saveAsLayout = TaczNpcFireSaveAsFlyout.layout(editorWidth(), editorHeight());
                saveAsNameBox = addTextBox(saveAsLayout.inputX(), saveAsLayout.inputY(),
                        saveAsLayout.inputWidth(), profileName, 96, "screen.tacznpcfire.pose_editor.profile_name");
                // Any edit to the save-as name clears the overwrite confirmation, so a new name
                // needs its own confirmation.
                setBoxResponder(saveAsNameBox, value -> saveAsOverwriteArmed = false);
                focusModalTextBox(saveAsNameBox);
            } else {
                loadLayout = TaczNpcFireLoadFlyout.layout(editorWidth(), editorHeight());
                searchBox = addTextBox(loadLayout.searchX(), loadLayout.searchY(),
                        loadLayout.searchWidth(), lastSearch, 96, loadSearchKey());
                focusModalTextBox(searchBox);
            }
            setBoxFocused(profileNameBox, false);
        }
    }

    private void addPageButton(int x, int y, int width, int height, String label,
                               boolean selected, class_4185.class_4241 action) {
        // The selected flag is captured as a value when the button is built; it stays correct
        // because every selection change rebuilds the widgets.
        method_37063(TaczNpcFireUiTheme.selectedCategoryButton(x, y, width, height,
                label, () -> selected, action));
    }

    /**
     * The two mode buttons sit side by side, from x 632 and x 785. Switching mode syncs values
     * first, since the rows are rebuilt with the other axis set.
     */
    private void addPartTransformModeButtons() {
        addPageButton(PART_SLIDER_X - 24, PART_MODE_Y, 145, 20,
                transformModeLabel(PartTransformMode.ROTATION),
                partTransformMode == PartTransformMode.ROTATION, b -> {
                    syncAllFields();
                    partTransformMode = PartTransformMode.ROTATION;
                    rebuildEditorWidgets();
                });
        addPageButton(PART_SLIDER_X + 129, PART_MODE_Y, 145, 20,
                transformModeLabel(PartTransformMode.POSITION),
                partTransformMode == PartTransformMode.POSITION, b -> {
                    syncAllFields();
                    partTransformMode = PartTransformMode.POSITION;
                    rebuildEditorWidgets();
                });
    }

    private String transformModeLabel(PartTransformMode mode) {
        return tr(mode.labelKey);
    }

    private void addPartFields() {
        String key = selection.partKey;
        // The part may be missing and any axis may be null. A null value means inherited: the row
        // gets an inactive box showing "-" and a slider parked at 0.
        TaczNpcPoseDefinition.PartPose part = definition.part(key);
        PartTransformMode mode = partTransformMode;
        Float[] values = {
                partAxis(part, mode, 0),
                partAxis(part, mode, 1),
                partAxis(part, mode, 2)
        };
        for (int i = 0; i < 3; i++) {
            int rowY = PART_ROW_Y + i * PART_ROW_STEP;
            final int axis = i;
            Float value = values[i];
            addPoseValueControl(PART_SLIDER_X, rowY, PART_SLIDER_W, PART_VALUE_X, PART_VALUE_W,
                    mode.minimum, mode.maximum, mode.step, value == null ? 0.0F : value, value != null,
                    mode.axisLabelPrefix + axisName(axis), changed -> setPartSliderValue(key, mode, axis, changed));
            addButton(PART_VALUE_RESET_X, rowY, 22, 18,
                    tr("screen.tacznpcfire.pose_editor.part_reset.symbol"),
                    b -> resetPartAxis(key, mode, axis));
            // The right-hand button shows whether the axis is inherited (mode label) or custom,
            // and toggles between the two states.
            addButton(PART_VALUE_RESET_X + 32, rowY, 70, 18,
                    values[i] == null ? tr(mode.inheritedLabelKey)
                            : tr("screen.tacznpcfire.pose_editor.axis_mode.custom"),
                    b -> togglePartAxis(mode, axis));
        }
    }

    private void addWeaponScopeButtons() {
        // Any key other than "*" counts as the current-gun scope for the button highlight.
        boolean exact = !"*".equals(selectedWeaponKey);
        addPageButton(WEAPON_SECTION_X + 2, WEAPON_SCOPE_Y, 142, 20,
                tr("screen.tacznpcfire.pose_editor.weapon_scope.current"), exact, b -> {
                    syncAllFields();
                    // Switching to the current-gun scope seeds an exact entry with a copy of
                    // whatever transform resolves for this gun now. The weapon therefore keeps its
                    // look and the entry becomes independently editable.
                    TaczNpcPoseDefinition.WeaponTransform source = definition.resolvedWeaponTransform(currentGunId);
                    definition.weaponTransforms.put(currentGunId,
                            source == null ? new TaczNpcPoseDefinition.WeaponTransform() : source.copy());
                    selectedWeaponKey = currentGunId;
                    rebuildEditorWidgets();
                });
        addPageButton(WEAPON_SECTION_X + 150, WEAPON_SCOPE_Y, 150, 20,
                tr("screen.tacznpcfire.pose_editor.weapon_scope.all"), !exact, b -> {
                    syncAllFields();
                    // Switching to the all-weapons scope moves the resolved transform into "*" and
                    // removes the gun's own entry. Otherwise that entry could keep taking priority
                    // over the shared one.
                    TaczNpcPoseDefinition.WeaponTransform source = definition.resolvedWeaponTransform(currentGunId);
                    if (!"*".equals(currentGunId)) {
                        definition.weaponTransforms.remove(currentGunId);
                    }
                    definition.weaponTransforms.put("*",
                            source == null ? new TaczNpcPoseDefinition.WeaponTransform() : source.copy());
                    selectedWeaponKey = "*";
                    rebuildEditorWidgets();
                });
    }

    private void addWeaponTransformFields() {
        // The rows hold this transform object, so each slider callback mutates the entry in
        // definition directly until the next rebuild.
        TaczNpcPoseDefinition.WeaponTransform transform = definition.weaponTransformOrCreate(selectedWeaponKey);
        float[] values = {transform.x, transform.y, transform.z, transform.pitch, transform.yaw,
                transform.roll, transform.scaleX, transform.scaleY, transform.scaleZ};
        for (int i = 0; i < values.length; i++) {
            int rowY = WEAPON_ROW_Y + i * WEAPON_ROW_STEP;
            final int field = i;
            // Ranges by row: rows 0-2 (offsets) span -2 to 2 in steps of 0.01, rows 3-5 (angles)
            // span -180 to 180 in steps of 1, and rows 6-8 (scales) span 0.10 to 3.0 in steps of
            // 0.01.
            float minimum = i < 3 ? -2.0F : i < 6 ? -180.0F : 0.10F;
            float maximum = i < 3 ? 2.0F : i < 6 ? 180.0F : 3.0F;
            float step = i < 3 ? 0.01F : i < 6 ? 1.0F : 0.01F;
            addPoseValueControl(WEAPON_SLIDER_X, rowY, WEAPON_SLIDER_W,
                    WEAPON_VALUE_X, WEAPON_VALUE_W, minimum, maximum, step, values[i], true,
                    "screen.tacznpcfire.pose_editor.weapon_field." + i,
                    changed -> setWeaponSliderValue(transform, field, changed));
            addButton(WEAPON_VALUE_RESET_X, rowY, 22, 18,
                    tr("screen.tacznpcfire.pose_editor.part_reset.symbol"),
                    b -> resetWeaponField(field));
        }
    }

    private void addPoseValueControl(int sliderX, int rowY, int sliderWidth, int valueX, int valueWidth,
                                     float minimum, float maximum, float step, float value,
                                     boolean active, String labelKey, Consumer<Float> changed) {
        // Each control pairs a slider with a numeric text box. Edits in either one update the
        // other through PoseValueControl, and the changed consumer writes the pose.
        class_342 box = new DwEditorTextField(this.field_22793, valueX, rowY, valueWidth, 18,
                TaczNpcFireText.translatable(labelKey));
        setBoxMaxLength(box, 12);
        setBoxBordered(box, false);
        // An inactive box is not editable and shows "-" in place of a number; its PoseValueControl
        // ignores typing and commits.
        setBoxEditable(box, active);
        setBoxValue(box, active ? format(value) : "-");
        // The filter limits what can be typed to text the slider's numeric parser accepts.
        setBoxFilter(box, TaczNpcPoseValueSlider::acceptsNumericText);
        method_37063(box);
        PoseValueControl control = new PoseValueControl(box, valueX, rowY, valueWidth, active,
                minimum, maximum, step, changed);
        // The slider is created with the control's sliderChanged as its listener, and attach then
        // closes the loop so text edits can move the slider.
        TaczNpcPoseValueSlider slider = new TaczNpcPoseValueSlider(sliderX, rowY, sliderWidth, 18,
                minimum, maximum, step, value, active, control::sliderChanged);
        control.attach(slider);
        // The responder is set only after the initial value is written, so filling the box does
        // not run textChanged.
        setBoxResponder(box, control::textChanged);
        this.valueSliders.add(slider);
        this.valueControls.add(control);
    }

    private class_4185 addButton(int x, int y, int width, int height, String label, class_4185.class_4241 action) {
        class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, height, label, action);
        method_37063(button);
        return button;
    }

    private class_4185 addToolbarButton(int x, int y, String label,
                                        TaczNpcFireUiSkinRenderer.ToolbarIcon icon, class_4185.class_4241 action) {
        class_4185 button = TaczNpcFireUiTheme.toolbarButton(x, y, 20, 20, label, icon, action);
        method_37063(button);
        return button;
    }

    private class_342 addTextBox(int x, int y, int width, String value, int maxLength, String labelKey) {
        class_342 box = new DwEditorTextField(this.field_22793, x, y, width, 18,
                TaczNpcFireText.translatable(labelKey));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value == null ? "" : value);
        method_37063(box);
        return box;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Pointer positions are divided by the scale and rounded into editor units, e.g. at scale
        // 0.75 a screen x of 300 becomes 400.
        double renderScale = renderScale();
        int editorMouseX = (int) Math.round(mouseX / renderScale);
        int editorMouseY = (int) Math.round(mouseY / renderScale);

        // Render the full-resolution background, then draw the editor in scaled space.
        method_25420(graphics, mouseX, mouseY, partialTick);
        // The calls on either side of renderEditor scope the scaled transform to the editor
        // drawing alone.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) renderScale, (float) renderScale, 1.0F);
        renderEditor(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    private void renderEditor(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The root panel fills the editor area with a 12-unit margin; its top edge sits at ROOT_Y,
        // below the top bar.
        int rootW = editorWidth() - ROOT_X * 2;
        int rootH = editorHeight() - ROOT_Y - 12;

        DwEditorControlStyle.topbar(graphics, editorWidth());
        TaczNpcFireUiTheme.drawPanel(graphics, ROOT_X, ROOT_Y, rootW, rootH);
        DwEditorControlStyle.panelSection(graphics, this.field_22793, PREVIEW_X, PREVIEW_Y,
                PREVIEW_W, CONTENT_SECTION_H, tr("screen.tacznpcfire.pose_editor.preview"));
        DwEditorControlStyle.panelSection(graphics, this.field_22793, PARTS_X, PARTS_Y,
                PARTS_W, CONTENT_SECTION_H, tr("screen.tacznpcfire.pose_editor.parts"));
        DwEditorControlStyle.panelSection(graphics, this.field_22793, INSPECTOR_X, INSPECTOR_Y,
                INSPECTOR_W, CONTENT_SECTION_H, tr("screen.tacznpcfire.pose_editor.inspector"));
        TaczNpcFireUiTheme.drawInsetFrame(graphics, PREVIEW_VIEW_X, PREVIEW_VIEW_Y,
                PREVIEW_VIEW_W, PREVIEW_VIEW_H);
        drawInputFrame(graphics, profileNameBox, INSPECTOR_X + 10, 93, INSPECTOR_W - 20);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.pose_editor.profile_name"),
                INSPECTOR_X + 10, 82, 0xFFC9DEFF, false);
        if (selection == Selection.WEAPON) {
            TaczNpcFireUiTheme.drawInsetSection(graphics, this.field_22793, WEAPON_SECTION_X,
                    WEAPON_SECTION_Y, WEAPON_SECTION_W, WEAPON_SECTION_H,
                    tr("screen.tacznpcfire.pose_editor.weapon_section"));
            renderWeaponInspector(graphics);
        } else {
            renderPartInspector(graphics);
        }

        // Background layers get a pointer passed through backgroundPointer with loadOpen, while
        // the tooltip and flyout below use the real pointer.
        int backgroundMouseX = TaczNpcFireScreenInput.backgroundPointer(mouseX, loadOpen);
        int backgroundMouseY = TaczNpcFireScreenInput.backgroundPointer(mouseY, loadOpen);
        renderPreview(graphics, backgroundMouseX, backgroundMouseY, partialTick);
        renderStatus(graphics);
        renderValueSliders(graphics, backgroundMouseX, backgroundMouseY);
        renderValueInputs(graphics);
        TaczNpcFireScreenRender.renderWidgets(this, graphics, backgroundMouseX,
                backgroundMouseY, partialTick);
        // Reset tooltips are skipped while the flyout is open, and the flyout is drawn last so it
        // covers everything else.
        if (!loadOpen) {
            renderResetTooltip(graphics, mouseX, mouseY);
        }
        if (loadOpen) {
            renderLoadFlyout(graphics, mouseX, mouseY);
        }
    }

    private void renderPartInspector(class_332 graphics) {
        String[] axes = {"X", "Y", "Z"};
        int axisX = PART_SLIDER_X - 16;
        for (int i = 0; i < 3; i++) {
            int rowY = PART_ROW_Y + i * PART_ROW_STEP;
            graphics.method_51433(this.field_22793, axes[i], axisX, rowY + 5, 0xFFE8EEF8, false);
        }
        TaczNpcFireUiTheme.drawWrappedText(
                graphics, this.field_22793, tr(partTransformMode.hintKey),
                PART_SLIDER_X - 22, PART_HINT_Y, INSPECTOR_W - 24, 0xFFC9DEFF, 4);
    }

    private void renderWeaponInspector(class_332 graphics) {
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.pose_editor.current_gun") + ": "
                        + TaczNpcFireUiTheme.trim(this.field_22793, currentGunId, 234),
                WEAPON_SECTION_X + 2, WEAPON_CURRENT_Y, 0xFFC9DEFF, false);
        // Nine labelled rows match addWeaponTransformFields. Rows 0, 3 and 6, which start the
        // offset, angle and scale groups, are drawn in a highlight colour.
        for (int i = 0; i < 9; i++) {
            int rowY = WEAPON_ROW_Y + i * WEAPON_ROW_STEP;
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.pose_editor.weapon_field." + i),
                    WEAPON_SECTION_X + 4, rowY + 5,
                    i == 0 || i == 3 || i == 6 ? 0xFFA7FF70 : 0xFFE8EEF8, false);
        }
    }

    private void renderValueSliders(class_332 graphics, int mouseX, int mouseY) {
        for (TaczNpcPoseValueSlider slider : this.valueSliders) {
            slider.render(graphics, this.field_22793, mouseX, mouseY);
        }
    }

    private void renderValueInputs(class_332 graphics) {
        for (PoseValueControl control : this.valueControls) {
            // Frames are drawn only for boxes that are not DwEditorTextField; DwEditorTextField
            // boxes are skipped here.
            if (control.box instanceof DwEditorTextField) {
                continue;
            }
            TaczNpcFireUiTheme.drawInputFrame(graphics, control.frameX, control.frameY,
                    control.frameWidth, 18, isBoxFocused(control.box), control.active);
        }
    }

    private void renderPreview(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The source is looked up by entity id every frame, so the preview reports unavailable as
        // soon as the NPC leaves the client world.
        class_1309 source = previewNpc();
        if (source == null) {
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.preview_unavailable"),
                    PREVIEW_VIEW_X + 8, PREVIEW_VIEW_Y + 28, 0xFFFF8C7E, false);
            return;
        }

        // Only the detached copy is animated and rendered, never the live source NPC.
        String previewModelKey = MercenaryNpcPreviewFactory.poseEditorModelKey(source);
        // A new detached copy is built when there is none, when the source instance changed, or
        // when the model key changed. Otherwise only the equipment is copied across, so weapon
        // changes still show.
        if (detachedPreview == null || previewSource != source
                || !previewModelKey.equals(detachedPreviewModelKey)) {
            detachedPreview = MercenaryNpcPreviewFactory.createPoseEditorDetached(source);
            previewSource = source;
            detachedPreviewModelKey = previewModelKey;
            // A fresh copy gets a fresh chance to log one render failure.
            previewFailureLogged = false;
        } else {
            MercenaryNpcPreviewFactory.copyEquipment(source, detachedPreview);
        }
        // When the copy cannot be confirmed as separate from the source, nothing is animated or
        // rendered.
        if (!CustomNpcPreviewSafety.isDetached(source, detachedPreview)) {
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.preview_failed"),
                    PREVIEW_VIEW_X + 8, PREVIEW_VIEW_Y + 28, 0xFFFF8C7E, false);
            return;
        }

        // Advances the copy's walk animation, with walkingPreview choosing whether it walks.
        LivingEntityWalkAnimationAccess.previewStep(detachedPreview, this.walkingPreview);

        // The scissor and the preview animation are always undone in the finally block.
        enableEditorScissor(graphics, PREVIEW_VIEW_X + 1, PREVIEW_VIEW_Y + 1,
                PREVIEW_VIEW_X + PREVIEW_VIEW_W - 1, PREVIEW_VIEW_Y + PREVIEW_VIEW_H - 1);
        try {
            // The pose definition is applied only between begin and end, around this single render
            // of the detached copy.
            TaczNpcClientAnimation.beginPoseEditorPreview(detachedPreview, definition);
            // Horizontally centred in the viewport (168 + 432 / 2 = 384) and vertically centred in
            // the stage from 88 to 430, using the camera values set by drag and scroll.
            NpcPreviewRenderer.renderFollowsMouse(graphics, PREVIEW_VIEW_X + PREVIEW_VIEW_W / 2,
                    TaczNpcPosePreviewLayout.centeredEntityY(PREVIEW_STAGE_TOP, PREVIEW_STAGE_BOTTOM),
                    previewScale, previewYaw, previewPitch, detachedPreview);
        } catch (RuntimeException exception) {
            // A failing render shows the failure text each frame but logs the warning, with stack
            // trace, only once for this copy.
            if (!previewFailureLogged) {
                previewFailureLogged = true;
                LOGGER.warn("[DW_POSE_PREVIEW] Detached NPC preview render failed for sourceType={} previewType={}",
                        source.method_5864(), detachedPreviewModelKey, exception);
            }
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.preview_failed"),
                    PREVIEW_VIEW_X + 8, PREVIEW_VIEW_Y + 28, 0xFFFF8C7E, false);
        } finally {
            try {
                TaczNpcClientAnimation.endPoseEditorPreview(detachedPreview);
            } finally {
                graphics.method_44380();
            }
        }
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.pose_editor.preview_hint"),
                PREVIEW_X + 12, PREVIEW_HINT_Y, 0xFFC9DEFF, false);
    }

    private void renderStatus(class_332 graphics) {
        // Shows the in-memory profile name, which the name box updates only on sync, not while
        // typing.
        String selected = profileName == null ? "" : profileName;
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.pose_editor.file") + ": " + selected,
                INSPECTOR_X + 10, STATUS_FILE_Y, 0xFFE8EEF8, false);
        // A long status message is trimmed to the inspector width minus its margins.
        if (!status.isBlank()) {
            graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793, status, INSPECTOR_W - 20),
                    INSPECTOR_X + 10, STATUS_MESSAGE_Y, statusColor, false);
        }
    }

    private void renderLoadFlyout(class_332 graphics, int mouseX, int mouseY) {
        if (saveAsOpen) {
            renderSaveAsFlyout(graphics, mouseX, mouseY);
            return;
        }
        if (loadLayout == null) return;
        List<String> filtered = filteredLoadLabels();
        // The scroll is clamped to the current filtered size every frame, because the list can
        // shrink as the search text or the library changes.
        clampLoadScroll(filtered.size());
        String selected = loadSelected >= 0 && loadSelected < filtered.size()
                ? filtered.get(loadSelected) : "";
        TaczNpcFireLoadFlyout.render(graphics, this.field_22793, loadLayout, tr(loadTitleKey()),
                loadMode == LoadMode.BUILT_IN_PRESET ? tr("screen.tacznpcfire.pose_editor.preset_context") : displayRoot,
                tr(loadSearchKey()), searchBox, filtered, selected, loadScroll,
                tr(loadEmptyKey()), tr("screen.tacznpcfire.pose_editor.cancel"),
                tr(loadActionKey()), loadSelected >= 0 && loadSelected < filtered.size(),
                mouseX, mouseY, 0.0F);
    }

    private void renderSaveAsFlyout(class_332 graphics, int mouseX, int mouseY) {
        if (saveAsLayout == null) return;
        // The save-as list always shows the full profile list, unfiltered, and clamps its scroll
        // against that.
        loadScroll = TaczNpcFireSaveAsFlyout.clampScroll(loadScroll, profiles.size());
        // The highlighted entry is the typed name after the same cleaning that save applies, so a
        // name matching a listed profile highlights that profile.
        String selected = saveAsNameBox == null ? profileName
                : TaczNpcPoseStorage.cleanProfileName(getBoxValue(saveAsNameBox));
        TaczNpcFireSaveAsFlyout.render(graphics, this.field_22793, saveAsLayout,
                tr("screen.tacznpcfire.pose_editor.save_as_title"), displayRoot,
                saveAsNameBox, profiles, selected, loadScroll,
                tr("screen.tacznpcfire.pose_editor.no_results"),
                tr("screen.tacznpcfire.pose_editor.cancel"),
                tr("screen.tacznpcfire.pose_editor.save_as"),
                saveAsNameBox != null && !getBoxValue(saveAsNameBox).isBlank(),
                mouseX, mouseY, 0.0F);
    }

    private void drawManualButton(class_332 graphics, int x, int y, int width, int height,
                                  String label, int mouseX, int mouseY, boolean enabled) {
        // The hover test is half-open, matching inside: x from x inclusive to x + width exclusive.
        TaczNpcFireUiTheme.drawFlatButton(graphics, this.field_22793, x, y, width, height, label,
                mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height, enabled);
    }

    private void drawInputFrame(class_332 graphics, class_342 box, int x, int y, int width) {
        if (box instanceof DwEditorTextField) {
            return;
        }
        TaczNpcFireUiTheme.drawInputFrame(graphics, x, y, width, 18, isBoxFocused(box), true);
    }

    private void openLoadFlyout() {
        syncAllFields();
        // The library request goes out before the flyout opens; receivePoseLibrary later replaces
        // the list and resets scroll, selection and search.
        TaczNpcFireNetwork.requestPoseLibrary(this.entityId);
        loadOpen = true;
        loadMode = LoadMode.PROFILE;
        saveAsOpen = false;
        saveAsOverwriteArmed = false;
        loadScroll = 0;
        loadSelected = -1;
        lastSearch = "";
        rebuildEditorWidgets();
    }

    /**
     * Preset mode uses the local built-in list, so no network request is needed.
     */
    private void openBuiltInPresetFlyout() {
        syncAllFields();
        loadOpen = true;
        loadMode = LoadMode.BUILT_IN_PRESET;
        saveAsOpen = false;
        saveAsOverwriteArmed = false;
        loadScroll = 0;
        loadSelected = -1;
        lastSearch = "";
        rebuildEditorWidgets();
    }

    /**
     * Rebuilds the profile list from the reply, dropping null, blank and duplicate names while
     * keeping order; e.g. ["a", null, "a", ""] becomes ["a"].
     */
    void receivePoseLibrary(List<String> receivedProfiles) {
        profiles.clear();
        if (receivedProfiles != null) {
            for (String receivedProfile : receivedProfiles) {
                if (receivedProfile != null && !receivedProfile.isBlank()
                        && !profiles.contains(receivedProfile)) {
                    profiles.add(receivedProfile);
                }
            }
        }
        // Scroll, selection and search are reset because indexes into the old list would no longer
        // match.
        loadScroll = 0;
        loadSelected = -1;
        lastSearch = "";
        if (searchBox != null) setBoxValue(searchBox, "");
    }

    /**
     * Resets every flyout flag, including an active scrollbar drag, and rebuilds so the normal
     * editor widgets return.
     */
    private void closeLoadFlyout() {
        loadOpen = false;
        loadMode = LoadMode.PROFILE;
        saveAsOpen = false;
        saveAsOverwriteArmed = false;
        loadScrollbarDragging = false;
        rebuildEditorWidgets();
    }

    private void newPose() {
        syncAllFields();
        // The empty template also becomes the baseline, so resets after New return to the empty
        // pose rather than the previous profile.
        definition = TaczNpcPoseDefinition.emptyTemplate();
        initialDefinition = definition.copy();
        profileName = "custom_pose";
        selection = Selection.BODY;
        selectedWeaponKey = currentGunId;
        setStatus(tr("screen.tacznpcfire.pose_editor.status_new"), 0xFFC9DEFF);
        rebuildEditorWidgets();
    }

    /**
     * Fields are synced first so the typed profile name is kept; the pose is then replaced by the
     * baseline.
     */
    private void resetPose() {
        syncAllFields();
        definition = initialDefinition.copy();
        // The baseline may lack the weapon entry that was being edited, so the scope is chosen
        // again from what the restored pose contains.
        selectExistingWeaponScope();
        setStatus(tr("screen.tacznpcfire.pose_editor.status_reset"), 0xFFFFC76E);
        rebuildEditorWidgets();
    }

    private void resetPart(Selection candidate) {
        syncAllFields();
        if (candidate == Selection.WEAPON) {
            // Restores the baseline entry for the edited weapon key. When the baseline had none,
            // the key is removed and the scope re-selected, which may fall back to "*".
            String key = TaczNpcPoseDefinition.cleanWeaponKey(selectedWeaponKey);
            TaczNpcPoseDefinition.WeaponTransform initial = initialDefinition.weaponTransform(key);
            if (initial == null) definition.weaponTransforms.remove(key);
            else definition.weaponTransforms.put(key, initial.copy());
            selectExistingWeaponScope();
        } else {
            TaczNpcPoseDefinition.PartPose initial = initialDefinition.part(candidate.partKey);
            // A part missing from the baseline is passed on as null, so the reset does not invent
            // values for it.
            definition.setPart(candidate.partKey, initial == null ? null : initial.copy());
        }
        // Reset also switches to the part that was reset, so its restored values are what the
        // inspector shows.
        selection = candidate;
        setStatus(tr("screen.tacznpcfire.pose_editor.status_part_reset"), 0xFFFFC76E);
        rebuildEditorWidgets();
    }

    private void resetPartAxis(String partKey, PartTransformMode mode, int axis) {
        syncAllFields();
        TaczNpcPoseDefinition.PartPose current = definition.partOrCreate(partKey);
        TaczNpcPoseDefinition.PartPose initial = initialDefinition.part(partKey);
        // The baseline axis is copied even when null, so an axis that was inherited in the
        // baseline becomes inherited again.
        setPartAxis(current, mode, axis, partAxis(initial, mode, axis));
        definition.setPart(partKey, current);
        setStatus(tr("screen.tacznpcfire.pose_editor.status_value_reset"), 0xFFFFC76E);
        rebuildEditorWidgets();
    }

    private void resetWeaponField(int field) {
        syncAllFields();
        TaczNpcPoseDefinition.WeaponTransform current = definition.weaponTransformOrCreate(selectedWeaponKey);
        TaczNpcPoseDefinition.WeaponTransform initial = initialDefinition.weaponTransform(selectedWeaponKey);
        // Fallback chain for the reset value: the baseline entry for the same key; then, for a
        // per-gun key, whatever the baseline resolves for the current gun; finally a default
        // transform.
        if (initial == null && !"*".equals(selectedWeaponKey)) {
            initial = initialDefinition.resolvedWeaponTransform(currentGunId);
        }
        TaczNpcPoseDefinition.WeaponTransform defaults = new TaczNpcPoseDefinition.WeaponTransform();
        setWeaponField(current, field, weaponField(initial == null ? defaults : initial, field));
        // sanitize runs after every weapon field write here and in setWeaponSliderValue.
        current.sanitize();
        setStatus(tr("screen.tacznpcfire.pose_editor.status_value_reset"), 0xFFFFC76E);
        rebuildEditorWidgets();
    }

    private void saveAs() {
        syncAllFields();
        // The suggested name is the cleaned current name plus "_copy", e.g. "assault" becomes
        // "assault_copy".
        String clean = TaczNpcPoseStorage.cleanProfileName(profileName);
        loadOpen = true;
        loadMode = LoadMode.PROFILE;
        saveAsOpen = true;
        saveAsOverwriteArmed = false;
        loadScroll = 0;
        loadSelected = -1;
        lastSearch = "";
        setStatus(tr("screen.tacznpcfire.pose_editor.status_save_as"), 0xFFC9DEFF);
        // The save-as box exists only after this rebuild, so its value and focus are set
        // afterwards.
        rebuildEditorWidgets();
        setBoxValue(saveAsNameBox, clean + "_copy");
        setBoxFocused(searchBox, false);
        focusModalTextBox(saveAsNameBox);
    }

    private void save(boolean apply) {
        syncAllFields();
        // The cleaned name is stored back so that the name box, the definition id and the request
        // all use the same value.
        profileName = TaczNpcPoseStorage.cleanProfileName(profileName);
        definition.id = profileName;
        // A blank display name, or the exact text "Custom Pose", is replaced by the profile name.
        if (definition.displayName == null || definition.displayName.isBlank() || "Custom Pose".equals(definition.displayName)) {
            definition.displayName = profileName;
        }
        try {
            // Serialising before sending means a definition that cannot be written as JSON shows
            // the invalid status and no request is made.
            String json = definition.toJson();
            setStatus(tr(apply
                            ? "screen.tacznpcfire.pose_editor.status_applying"
                            : "screen.tacznpcfire.pose_editor.status_saving"),
                    0xFFFFC76E);
            TaczNpcFireNetwork.savePoseProfile(this.entityId, profileName, json, apply);
        } catch (RuntimeException exception) {
            setStatus(tr("screen.tacznpcfire.pose_editor.status_invalid"), 0xFFFF8C7E);
        }
    }

    /**
     * On success both definition and baseline are replaced by the parsed JSON and the flyout
     * closes. On a parse failure the current pose and the open flyout are kept.
     */
    void receivePoseData(String receivedProfile, boolean success, String displayPath, String json) {
        if (!success) {
            setStatus(tr("screen.tacznpcfire.pose_editor.status_load_failed"), 0xFFFF8C7E);
            return;
        }
        try {
            definition = TaczNpcPoseDefinition.fromJson(json);
            initialDefinition = definition.copy();
            profileName = receivedProfile;
            selectExistingWeaponScope();
            loadOpen = false;
            setStatus(tr("screen.tacznpcfire.pose_editor.status_loaded") + ": " + displayPath, 0xFF7DFF8E);
            rebuildEditorWidgets();
        } catch (RuntimeException exception) {
            setStatus(tr("screen.tacznpcfire.pose_editor.status_invalid"), 0xFFFF8C7E);
        }
    }

    void receiveSaveResult(String receivedProfile, boolean success, boolean applied, String displayPath,
                           List<String> receivedProfiles, String json) {
        // The profile list is replaced even when the save failed, so the save-as overwrite check
        // sees the current list.
        profiles.clear();
        if (receivedProfiles != null) profiles.addAll(receivedProfiles);
        if (!success) {
            setStatus(tr("screen.tacznpcfire.pose_editor.status_save_failed"), 0xFFFF8C7E);
            return;
        }
        profileName = receivedProfile;
        saveAsOverwriteArmed = false;
        // The stored JSON becomes the new baseline. If it cannot be parsed, the current definition
        // and baseline stay as they were and the saved status is still shown.
        try {
            definition = TaczNpcPoseDefinition.fromJson(json);
            initialDefinition = definition.copy();
            selectExistingWeaponScope();
        } catch (RuntimeException ignored) {
        }
        setStatus(tr(applied
                        ? "screen.tacznpcfire.pose_editor.status_applied"
                        : "screen.tacznpcfire.pose_editor.status_saved") + ": " + displayPath,
                0xFF7DFF8E);
        rebuildEditorWidgets();
    }

    private void setPartSliderValue(String partKey, PartTransformMode mode, int axis, float value) {
        TaczNpcPoseDefinition.PartPose part = definition.partOrCreate(partKey);
        // Slider values are clamped by the mode before being stored, e.g. rotation 200 becomes 180
        // and position -20 becomes -16.
        setPartAxis(part, mode, axis, mode.clamp(value));
        definition.setPart(partKey, part);
    }

    private void setWeaponSliderValue(TaczNpcPoseDefinition.WeaponTransform transform, int field, float value) {
        // Guards the callback when no transform was resolved.
        if (transform == null) return;
        setWeaponField(transform, field, value);
        transform.sanitize();
    }

    /**
     * Scope preference: an existing entry for the exact gun, then an existing "*" entry; with
     * neither, the exact gun key, which the weapon page then creates on demand.
     */
    private void selectExistingWeaponScope() {
        if (definition != null && definition.weaponTransform(currentGunId) != null) {
            this.selectedWeaponKey = currentGunId;
        } else if (definition != null && definition.weaponTransform("*") != null) {
            this.selectedWeaponKey = "*";
        } else {
            this.selectedWeaponKey = currentGunId;
        }
    }

    /** Toggles an axis between unset (inherited) and zero. */
    private void togglePartAxis(PartTransformMode mode, int axis) {
        syncAllFields();
        TaczNpcPoseDefinition.PartPose part = definition.partOrCreate(selection.partKey);
        Float current = partAxis(part, mode, axis);
        // Example: a null axis becomes 0.0 and turns custom, while any set value (e.g. 12.5)
        // becomes null and inherited again.
        setPartAxis(part, mode, axis, current == null ? 0.0F : null);
        definition.setPart(selection.partKey, part);
        rebuildEditorWidgets();
    }

    private void syncAllFields() {
        // Typed but uncommitted text is parsed and pushed into its slider, and through it into the
        // pose. Text that cannot be parsed is reverted to the slider's value.
        for (PoseValueControl control : this.valueControls) control.commit();
        if (profileNameBox != null) profileName = getBoxValue(profileNameBox);
        if (searchBox != null) lastSearch = getBoxValue(searchBox);
    }

    private void rebuildEditorWidgets() {
        for (TaczNpcPoseValueSlider slider : valueSliders) {
            // Drags are cancelled before the widgets are dropped, so no slider keeps a stale drag
            // state.
            slider.cancelDrag();
        }
        method_37067();
        method_25426();
    }

    private List<String> filteredProfiles() {
        String query = loadQuery();
        List<String> filtered = new ArrayList<>();
        for (String profile : profiles) {
            // Matching is a case-insensitive substring test against the trimmed, lowercased query;
            // an empty query keeps every profile.
            if (profile == null
                    || !profile.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            filtered.add(profile);
        }
        return filtered;
    }

    private List<TaczNpcPoseBuiltInPresets.Preset> filteredBuiltInPresets() {
        String query = loadQuery();
        List<TaczNpcPoseBuiltInPresets.Preset> filtered = new ArrayList<>();
        for (TaczNpcPoseBuiltInPresets.Preset preset : TaczNpcPoseBuiltInPresets.all()) {
            String label = tr(preset.labelKey());
            // A preset matches when either its id or its translated label contains the query.
            if (!preset.id().toLowerCase(Locale.ROOT).contains(query)
                    && !label.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            filtered.add(preset);
        }
        return filtered;
    }

    /**
     * Built-in labels come from filteredBuiltInPresets, so label index i and preset index i refer
     * to the same preset.
     */
    private List<String> filteredLoadLabels() {
        if (loadMode == LoadMode.PROFILE) {
            return filteredProfiles();
        }
        List<String> labels = new ArrayList<>();
        for (TaczNpcPoseBuiltInPresets.Preset preset : filteredBuiltInPresets()) {
            labels.add(tr(preset.labelKey()));
        }
        return labels;
    }

    private String loadQuery() {
        // Reads the live search box when present. A query that differs from the last one resets
        // the scroll and selection so the selected index never points into an old result list.
        String query = searchBox == null ? this.lastSearch : getBoxValue(searchBox);
        query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (!query.equals(this.lastSearch)) {
            this.lastSearch = query;
            loadScroll = 0;
            loadSelected = -1;
        }
        return query;
    }

    private String loadTitleKey() {
        return loadMode == LoadMode.BUILT_IN_PRESET
                ? "screen.tacznpcfire.pose_editor.preset_title"
                : "screen.tacznpcfire.pose_editor.load_title";
    }

    private String loadSearchKey() {
        return loadMode == LoadMode.BUILT_IN_PRESET
                ? "screen.tacznpcfire.pose_editor.preset_search"
                : "screen.tacznpcfire.pose_editor.search";
    }

    private String loadEmptyKey() {
        return loadMode == LoadMode.BUILT_IN_PRESET
                ? "screen.tacznpcfire.pose_editor.preset_no_results"
                : "screen.tacznpcfire.pose_editor.no_results";
    }

    private String loadActionKey() {
        return loadMode == LoadMode.BUILT_IN_PRESET
                ? "screen.tacznpcfire.pose_editor.preset_use"
                : "screen.tacznpcfire.pose_editor.load";
    }

    private void clampLoadScroll(int size) {
        if (loadLayout != null) loadScroll = TaczNpcFireLoadFlyout.clampScroll(loadScroll, size, loadLayout);
        else loadScroll = 0;
        // A selection past the end of the shrunken list is cleared, not moved.
        if (loadSelected >= size) loadSelected = -1;
    }

    private boolean handleLoadClick(double mouseX, double mouseY, int button) {
        if (saveAsOpen) return handleSaveAsClick(mouseX, mouseY, button);
        // The flyout is modal: every click is consumed, and clicks with buttons other than the
        // left one do nothing.
        if (button != 0 || loadLayout == null) {
            return true;
        }
        if (!loadLayout.panelContains(mouseX, mouseY)) {
            closeLoadFlyout();
            return true;
        }
        if (searchBox != null && loadLayout.searchContains(mouseX, mouseY)) {
            searchBox.method_25402(mouseX, mouseY, button);
            focusModalTextBox(searchBox);
            return true;
        }
        List<String> filtered = filteredLoadLabels();
        TaczNpcFireLoadFlyout.Scrollbar bar = TaczNpcFireLoadFlyout.scrollbar(loadLayout, filtered.size(), loadScroll);
        if (bar.visible() && this.loadLayout.scrollbarHitContains(mouseX, mouseY)) {
            loadScrollbarDragging = true;
            // The drag offset keeps the thumb under the grab point: thumb at y 100 clicked at 110
            // gives offset 10. A click on the track uses half the thumb height, which centres the
            // thumb on the pointer.
            loadScrollbarDragOffset = bar.thumbContains(mouseX, mouseY)
                    ? (int) mouseY - bar.thumbY()
                    : bar.thumbHeight() / 2;
            loadScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(loadLayout,
                    filtered.size(), mouseY - loadScrollbarDragOffset, bar.thumbHeight());
            return true;
        }
        // Row hits come before the action button, and a row click only selects; the action button
        // loads the selection.
        int index = TaczNpcFireLoadFlyout.profileIndexAt(loadLayout, mouseX, mouseY,
                loadScroll, filtered.size());
        if (index >= 0) {
            loadSelected = index;
            return true;
        }
        if (loadLayout.actionContains(mouseX, mouseY)) {
            if (loadSelected >= 0 && loadSelected < filtered.size()) {
                if (loadMode == LoadMode.BUILT_IN_PRESET) {
                    List<TaczNpcPoseBuiltInPresets.Preset> presets = filteredBuiltInPresets();
                    if (loadSelected < presets.size()) {
                        applyBuiltInPreset(presets.get(loadSelected));
                    }
                } else {
                    // Profiles are fetched from the server by name, and the flyout stays open
                    // until receivePoseData arrives.
                    TaczNpcFireNetwork.requestPoseProfile(this.entityId, filtered.get(loadSelected));
                    setStatus(tr("screen.tacznpcfire.pose_editor.status_loading"), 0xFFFFC76E);
                }
            }
            return true;
        }
        if (loadLayout.cancelContains(mouseX, mouseY)) {
            closeLoadFlyout();
            return true;
        }
        return true;
    }

    private void applyBuiltInPreset(TaczNpcPoseBuiltInPresets.Preset preset) {
        if (preset == null) return;
        // The current profile name and id are kept, so saving after a preset writes the current
        // profile. The baseline is not touched, so Reset still returns to the last loaded or saved
        // pose.
        String currentProfile = TaczNpcPoseStorage.cleanProfileName(profileName);
        definition = preset.createDefinition();
        definition.id = currentProfile;
        definition.displayName = tr(preset.labelKey());
        profileName = currentProfile;
        // The scope follows the preset: "*" if it defines a shared weapon entry, otherwise the
        // current gun.
        selectedWeaponKey = definition.weaponTransform("*") == null ? currentGunId : "*";
        selection = Selection.BODY;
        loadOpen = false;
        loadMode = LoadMode.PROFILE;
        saveAsOpen = false;
        setStatus(tr("screen.tacznpcfire.pose_editor.status_preset_applied") + ": "
                + tr(preset.labelKey()), 0xFF7DFF8E);
        rebuildEditorWidgets();
    }

    private boolean handleSaveAsClick(double mouseX, double mouseY, int button) {
        if (button != 0 || saveAsLayout == null) {
            return true;
        }
        if (!saveAsLayout.panelContains(mouseX, mouseY)) {
            closeLoadFlyout();
            return true;
        }
        if (saveAsNameBox != null && saveAsLayout.inputContains(mouseX, mouseY)) {
            saveAsNameBox.method_25402(mouseX, mouseY, button);
            focusModalTextBox(saveAsNameBox);
            return true;
        }
        if (saveAsLayout.cancelContains(mouseX, mouseY)) {
            closeLoadFlyout();
            return true;
        }
        if (saveAsLayout.actionContains(mouseX, mouseY)) {
            String target = TaczNpcPoseStorage.cleanProfileName(getBoxValue(saveAsNameBox));
            if (!target.isBlank()) {
                // Overwrite needs two clicks: the first click on an existing name arms the
                // confirmation and the second saves.
                if (profiles.contains(target) && !saveAsOverwriteArmed) {
                    saveAsOverwriteArmed = true;
                    setStatus(tr("screen.tacznpcfire.save_as.overwrite_confirm"), 0xFFFFC76E);
                } else {
                    profileName = target;
                    // The name box is updated before save because save calls syncAllFields, which
                    // would otherwise overwrite profileName with the old box text.
                    setBoxValue(profileNameBox, target);
                    save(false);
                }
            }
            return true;
        }
        // Clicking a listed profile copies its name into the box and requires a fresh overwrite
        // confirmation.
        int index = TaczNpcFireSaveAsFlyout.profileIndexAt(saveAsLayout, mouseX, mouseY, loadScroll, profiles.size());
        if (index >= 0) {
            setBoxValue(saveAsNameBox, profiles.get(index));
            saveAsOverwriteArmed = false;
        }
        return true;
    }

    private class_1309 previewNpc() {
        class_310 minecraft = class_310.method_1551();
        // No client or no world means no preview source, and renderPreview then shows the
        // unavailable message.
        if (minecraft != null && minecraft.field_1687 != null) {
            class_1297 entity = minecraft.field_1687.method_8469(this.entityId);
            return entity instanceof class_1309 living ? living : null;
        }
        return null;
    }

    private String walkingLabel() {
        return tr(walkingPreview
                ? "screen.tacznpcfire.pose_editor.walking_on"
                : "screen.tacznpcfire.pose_editor.walking_off");
    }

    /**
     * A null text is stored as "", which renderStatus treats as no message.
     */
    private void setStatus(String text, int color) {
        status = text == null ? "" : text;
        statusColor = color;
    }

    private void clearBoxReferences() {
        profileNameBox = null;
        searchBox = null;
        loadLayout = null;
        saveAsNameBox = null;
        saveAsLayout = null;
        // Slider drags are cancelled here too, since method_25426 can run without going through
        // rebuildEditorWidgets.
        for (TaczNpcPoseValueSlider slider : valueSliders) {
            slider.cancelDrag();
        }
        valueSliders.clear();
        valueControls.clear();
    }

    private double renderScale() {
        return TaczNpcFireGuiScale.renderScale(this.field_22789, this.field_22790, MIN_WIDTH, MIN_HEIGHT);
    }

    private int editorWidth() {
        // Width and height are the window size expressed in editor units at the current render
        // scale, with 960 by 540 as the layout minimum.
        return TaczNpcFireGuiScale.editorWidth(this.field_22789, renderScale(), MIN_WIDTH);
    }

    private int editorHeight() {
        return TaczNpcFireGuiScale.editorHeight(this.field_22790, renderScale(), MIN_HEIGHT);
    }

    /**
     * Converts a screen-space pointer into editor units; every input handler uses this before hit
     * testing.
     */
    private double editorMouse(double guiMouse) {
        return guiMouse / renderScale();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return handleMouseClicked(editorMouse(mouseX), editorMouse(mouseY), button);
    }

    /**
     * Routing order: modal flyout first, then the value sliders, then the preview viewport (which
     * absorbs clicks so they reach no widget), then the shared widget handler.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (loadOpen) {
            return handleLoadClick(mouseX, mouseY, button);
        }
        for (TaczNpcPoseValueSlider slider : this.valueSliders) {
            if (slider.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (inside(mouseX, mouseY, PREVIEW_VIEW_X, PREVIEW_VIEW_Y,
                PREVIEW_VIEW_W, PREVIEW_VIEW_H)) {
            return true;
        }
        return TaczNpcFireScreenInput.mouseClicked(this, this.method_25396(), mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return handleMouseReleased(editorMouse(mouseX), editorMouse(mouseY), button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends a scrollbar drag, even one that finished outside the flyout.
        loadScrollbarDragging = false;
        if (loadOpen) {
            return true;
        }
        boolean sliderReleased = false;
        for (TaczNpcPoseValueSlider slider : this.valueSliders) {
            // The non-short-circuit |= makes every slider see the release, so none is left
            // dragging.
            sliderReleased |= slider.mouseReleased(button);
        }
        if (sliderReleased) {
            return true;
        }
        return TaczNpcFireScreenInput.mouseReleased(this, this.method_25396(), mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double renderScale = renderScale();
        // Drag deltas are scaled like the pointer, so rotation speed does not depend on the window
        // scale.
        return handleMouseDragged(mouseX / renderScale, mouseY / renderScale,
                button, dragX / renderScale, dragY / renderScale);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button,
                                       double dragX, double dragY) {
        // While the scrollbar is held, the scroll follows the pointer minus the grab offset stored
        // on mouse-down.
        if (loadOpen && loadScrollbarDragging) {
            List<String> filtered = filteredLoadLabels();
            if (loadLayout != null) {
                TaczNpcFireLoadFlyout.Scrollbar bar = TaczNpcFireLoadFlyout.scrollbar(
                        loadLayout, filtered.size(), loadScroll);
                loadScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(loadLayout,
                        filtered.size(), mouseY - loadScrollbarDragOffset, bar.thumbHeight());
            }
            return true;
        }
        if (!loadOpen) {
            for (TaczNpcPoseValueSlider slider : this.valueSliders) {
                if (slider.mouseDragged(mouseX, button)) return true;
            }
        }
        // Left-dragging in the viewport turns the camera, with yaw from horizontal movement and
        // pitch from vertical movement.
        if (!loadOpen && button == 0
                && inside(mouseX, mouseY, PREVIEW_VIEW_X, PREVIEW_VIEW_Y,
                PREVIEW_VIEW_W, PREVIEW_VIEW_H)) {
            previewYaw = TaczNpcPosePreviewDragPolicy.yawAfterDrag(previewYaw, dragX);
            previewPitch = TaczNpcPosePreviewDragPolicy.pitchAfterDrag(previewPitch, dragY);
            return true;
        }
        // While the flyout is open, drags outside the scrollbar are consumed without effect.
        return !loadOpen && TaczNpcFireScreenInput.mouseDragged(this, mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical wheel amount is used.
        return handleMouseScrolled(editorMouse(mouseX), editorMouse(mouseY), scrollY);
    }

    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        // While the flyout is open, every wheel event is consumed, and the list scrolls only when
        // the pointer is over it.
        if (loadOpen) {
            if (saveAsOpen) {
                if (saveAsLayout != null && saveAsLayout.listContains(mouseX, mouseY)) {
                    loadScroll = TaczNpcFireSaveAsFlyout.scroll(loadScroll, profiles.size(), delta);
                }
            } else {
                List<String> filtered = filteredLoadLabels();
                if (loadLayout != null && loadLayout.listContains(mouseX, mouseY)) {
                    loadScroll = TaczNpcFireLoadFlyout.scroll(loadScroll, filtered.size(), loadLayout, delta);
                }
            }
            return true;
        }
        for (TaczNpcPoseValueSlider slider : this.valueSliders) {
            if (slider.mouseScrolled(mouseX, mouseY, delta)) return true;
        }
        if (inside(mouseX, mouseY, PREVIEW_VIEW_X, PREVIEW_VIEW_Y,
                PREVIEW_VIEW_W, PREVIEW_VIEW_H)) {
            // Scrolling over the viewport zooms the preview in place of reaching any widget.
            previewScale = TaczNpcPosePreviewLayout.zoomScale(previewScale, delta);
            return true;
        }
        return TaczNpcFireScreenInput.mouseScrolled(this.method_25396(), mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The save shortcut is checked before anything else, including while the flyout is open.
        if (DwEditorSaveShortcut.handle(this, keyCode, scanCode, modifiers)) return true;
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key: with the flyout open it closes only the flyout.
        if (keyCode == 256 && loadOpen) {
            closeLoadFlyout();
            return true;
        }
        // Every other key goes to the modal box while the flyout is open, and none reaches the
        // editor widgets underneath.
        if (loadOpen) {
            class_342 modalBox = saveAsOpen ? saveAsNameBox : searchBox;
            if (modalBox != null) {
                TaczNpcFireScreenInput.keyPressed(modalBox, keyCode, scanCode, modifiers);
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        return handleCharTyped(codePoint, modifiers);
    }

    private boolean handleCharTyped(char codePoint, int modifiers) {
        if (loadOpen) {
            class_342 modalBox = saveAsOpen ? saveAsNameBox : searchBox;
            if (modalBox != null) {
                TaczNpcFireScreenInput.charTyped(modalBox, codePoint, modifiers);
            }
            return true;
        }
        return TaczNpcFireScreenInput.charTyped(this, codePoint, modifiers);
    }

    @Override
    public void method_25419() {
        // Closing requests close the flyout first, so a second request is needed to leave the
        // editor.
        if (loadOpen) {
            closeLoadFlyout();
            return;
        }
        closeToParent();
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    private void closeToParent() {
        // Values are synced before leaving so that the in-memory pose matches what was typed, even
        // though nothing is saved.
        syncAllFields();
        class_310.method_1551().method_1507(this.parent);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private void renderResetTooltip(class_332 graphics, int mouseX, int mouseY) {
        // Starts at y 93 (62 + 31), matching the part page buttons built in method_25426 with the
        // same 24-unit step.
        int y = PARTS_Y + 31;
        for (int i = 0; i < Selection.values().length; i++) {
            if (inside(mouseX, mouseY, PARTS_X + PARTS_W - 30, y, 22, 20)) {
                TaczNpcFireUiTheme.drawTextTooltip(graphics, this.field_22793,
                        tr("screen.tacznpcfire.pose_editor.part_reset.hint"),
                        mouseX, mouseY, editorWidth(), editorHeight());
                return;
            }
            y += 24;
        }
        // Value reset tooltips cover 9 weapon rows or 3 part rows, using the same origin, spacing
        // and reset-button x as the rows built for the current page.
        int rows = selection == Selection.WEAPON ? 9 : 3;
        int rowY = selection == Selection.WEAPON ? WEAPON_ROW_Y : PART_ROW_Y;
        int step = selection == Selection.WEAPON ? WEAPON_ROW_STEP : PART_ROW_STEP;
        int resetX = selection == Selection.WEAPON ? WEAPON_VALUE_RESET_X : PART_VALUE_RESET_X;
        for (int i = 0; i < rows; i++) {
            if (inside(mouseX, mouseY, resetX, rowY, 22, 18)) {
                TaczNpcFireUiTheme.drawTextTooltip(graphics, this.field_22793,
                        tr("screen.tacznpcfire.pose_editor.value_reset.hint"),
                        mouseX, mouseY, editorWidth(), editorHeight());
                return;
            }
            rowY += step;
        }
    }

    private void enableEditorScissor(class_332 graphics, int left, int top, int right, int bottom) {
        double scale = renderScale();
        // Editor coordinates are scaled to screen pixels, with left and top rounded down and right
        // and bottom rounded up, so the clip never falls short. At scale 0.5, a left of 169 gives
        // 84 and a right of 599 gives 300.
        graphics.method_44379((int) Math.floor(left * scale), (int) Math.floor(top * scale),
                (int) Math.ceil(right * scale), (int) Math.ceil(bottom * scale));
    }

    /**
     * A null part yields null for every axis, which the editor treats as inherited. Axis 0 is X, 1
     * is Y, and any other value is Z.
     */
    private static Float partAxis(TaczNpcPoseDefinition.PartPose part, PartTransformMode mode, int axis) {
        if (part == null) return null;
        if (mode == PartTransformMode.POSITION) {
            return axis == 0 ? part.offsetX : axis == 1 ? part.offsetY : part.offsetZ;
        }
        return axis == 0 ? part.x : axis == 1 ? part.y : part.z;
    }

    private static void setPartAxis(TaczNpcPoseDefinition.PartPose part, PartTransformMode mode,
                                    int axis, Float value) {
        // Writing null is allowed and makes the axis inherited; togglePartAxis and resetPartAxis
        // rely on this.
        if (mode == PartTransformMode.POSITION) {
            if (axis == 0) part.offsetX = value;
            else if (axis == 1) part.offsetY = value;
            else part.offsetZ = value;
            return;
        }
        if (axis == 0) part.x = value;
        else if (axis == 1) part.y = value;
        else part.z = value;
    }

    /**
     * Field order matches the weapon rows and the weapon_field.N label keys; any index above 7
     * writes scaleZ.
     */
    private static void setWeaponField(TaczNpcPoseDefinition.WeaponTransform transform, int field, float value) {
        switch (field) {
            case 0 -> transform.x = value;
            case 1 -> transform.y = value;
            case 2 -> transform.z = value;
            case 3 -> transform.pitch = value;
            case 4 -> transform.yaw = value;
            case 5 -> transform.roll = value;
            case 6 -> transform.scaleX = value;
            case 7 -> transform.scaleY = value;
            default -> transform.scaleZ = value;
        }
    }

    private static float weaponField(TaczNpcPoseDefinition.WeaponTransform transform, int field) {
        return switch (field) {
            case 0 -> transform.x;
            case 1 -> transform.y;
            case 2 -> transform.z;
            case 3 -> transform.pitch;
            case 4 -> transform.yaw;
            case 5 -> transform.roll;
            case 6 -> transform.scaleX;
            case 7 -> transform.scaleY;
            default -> transform.scaleZ;
        };
    }

    private static String axisName(int axis) {
        return axis == 0 ? "x" : axis == 1 ? "y" : "z";
    }

    private static String format(float value) {
        // Values within 0.0001 of a whole number print as integers, e.g. 2.00003 gives "2". Others
        // use three decimals with trailing zeros and a bare point stripped, e.g. 0.25 gives
        // "0.250" and then "0.25".
        if (Math.abs(value - Math.round(value)) < 0.0001F) {
            return Integer.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Declaration order sets the order of the part page buttons. WEAPON has an empty part key that
     * is never used for part lookups, because every part path handles WEAPON separately first.
     */
    private enum Selection {
        HEAD("head", "screen.tacznpcfire.pose_editor.part.head"),
        BODY("body", "screen.tacznpcfire.pose_editor.part.body"),
        RIGHT_ARM("right_arm", "screen.tacznpcfire.pose_editor.part.right_arm"),
        LEFT_ARM("left_arm", "screen.tacznpcfire.pose_editor.part.left_arm"),
        RIGHT_LEG("right_leg", "screen.tacznpcfire.pose_editor.part.right_leg"),
        LEFT_LEG("left_leg", "screen.tacznpcfire.pose_editor.part.left_leg"),
        WEAPON("", "screen.tacznpcfire.pose_editor.part.weapon");

        private final String partKey;
        private final String labelKey;

        Selection(String partKey, String labelKey) {
            this.partKey = partKey;
            this.labelKey = labelKey;
        }
    }

    private enum LoadMode {
        PROFILE,
        BUILT_IN_PRESET
    }

    private enum PartTransformMode {
        /**
         * Rotation axes span -180 to 180 in steps of 1; position offsets span -16 to 16 in steps
         * of 0.1.
         */
        ROTATION("screen.tacznpcfire.pose_editor.transform.rotation",
                "screen.tacznpcfire.pose_editor.axis.",
                "screen.tacznpcfire.pose_editor.axis_mode.animation",
                "screen.tacznpcfire.pose_editor.inherit_hint",
                -180.0F, 180.0F, 1.0F),
        POSITION("screen.tacznpcfire.pose_editor.transform.position",
                "screen.tacznpcfire.pose_editor.position_axis.",
                "screen.tacznpcfire.pose_editor.position_mode.model",
                "screen.tacznpcfire.pose_editor.position_hint",
                -16.0F, 16.0F, 0.10F);

        private final String labelKey;
        private final String axisLabelPrefix;
        private final String inheritedLabelKey;
        private final String hintKey;
        private final float minimum;
        private final float maximum;
        private final float step;

        PartTransformMode(String labelKey, String axisLabelPrefix, String inheritedLabelKey,
                          String hintKey, float minimum, float maximum, float step) {
            this.labelKey = labelKey;
            this.axisLabelPrefix = axisLabelPrefix;
            this.inheritedLabelKey = inheritedLabelKey;
            this.hintKey = hintKey;
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
        }

        /**
         * Clamps into [minimum, maximum]; e.g. for POSITION, 20 becomes 16.
         */
        private float clamp(float value) {
            return Math.max(minimum, Math.min(maximum, value));
        }
    }

    private static void setBoxMaxLength(class_342 box, int maxLength) {
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[]{int.class}, maxLength);
    }

    private static void setBoxBordered(class_342 box, boolean bordered) {
        invokeBox(box, "m_94182_", "setBordered", new Class<?>[]{boolean.class}, bordered);
    }

    private static void setBoxEditable(class_342 box, boolean editable) {
        invokeBox(box, "m_94186_", "setEditable", new Class<?>[]{boolean.class}, editable);
    }

    private static void setBoxValue(class_342 box, String value) {
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value);
    }

    private static void setBoxFilter(class_342 box, Predicate<String> filter) {
        invokeBox(box, "m_94153_", "setFilter", new Class<?>[]{Predicate.class}, filter);
    }

    private static void setBoxResponder(class_342 box, Consumer<String> responder) {
        invokeBox(box, "m_94151_", "setResponder", new Class<?>[]{Consumer.class}, responder);
    }

    private static String getBoxValue(class_342 box) {
        // A missing value reads as "", so callers never receive null.
        Object value = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
        return value == null ? "" : value.toString();
    }

    private static void setBoxFocused(class_342 box, boolean focused) {
        if (box != null) {
            invokeBox(box, "m_93692_", "setFocused", new Class<?>[]{boolean.class}, focused);
        }
    }

    private static boolean isBoxFocused(class_342 box) {
        if (box == null) return false;
        Object value = invokeBox(box, "m_93696_", "isFocused", new Class<?>[0]);
        // Anything other than a Boolean true, including a failed lookup result, counts as not
        // focused.
        return value instanceof Boolean focused && focused;
    }

    /**
     * Marks the box focused and makes it the screen's focused child, trying the runtime
     * method name first and the mapped name second.
     */
    private void focusModalTextBox(class_342 box) {
        if (box == null) return;
        setBoxFocused(box, true);
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_437.class, "m_7522_", class_364.class);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_437.class, "setFocused", class_364.class);
            }
            method.invoke(this, box);
        } catch (ReflectiveOperationException ignored) {
            // The box stays marked focused even if the screen method cannot be resolved.
        }
    }

    /**
     * Looks the method up under the first name and falls back to the second. A failure of both, or
     * of the call itself, becomes an IllegalStateException naming the second name.
     */
    private static Object invokeBox(class_342 box, String runtimeName, String mappedName,
                                    Class<?>[] parameterTypes, Object... args) {
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_342.class,
                        runtimeName, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_342.class,
                        mappedName, parameterTypes);
            }
            return method.invoke(box, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not access EditBox method "
                    + mappedName, exception);
        }
    }

    /**
     * Resolves the translation getter under the first name, falling back to the second. The key
     * itself is returned on failure, so the screen shows raw keys instead of failing.
     */
    private static String tr(String key, Object... args) {
        // Resolves the translation getter by runtime name, falling back to the mapped name.
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_1074.class, "m_118938_",
                        String.class, Object[].class);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_1074.class, "get",
                        String.class, Object[].class);
            }
            return (String) method.invoke(null, key, args);
        } catch (ReflectiveOperationException ignored) {
            return key;
        }
    }

    /**
     * Keeps a slider and its text box in step. The syncing flag stops the update one side makes
     * from bouncing back through the other side's callback.
     */
    private static final class PoseValueControl {
        private final class_342 box;
        private final int frameX;
        private final int frameY;
        private final int frameWidth;
        private final boolean active;
        private final float minimum;
        private final float maximum;
        private final float step;
        private final Consumer<Float> changed;
        private TaczNpcPoseValueSlider slider;
        private boolean syncing;

        private PoseValueControl(class_342 box, int frameX, int frameY, int frameWidth, boolean active,
                                 float minimum, float maximum, float step,
                                 Consumer<Float> changed) {
            this.box = box;
            this.frameX = frameX;
            this.frameY = frameY;
            this.frameWidth = frameWidth;
            this.active = active;
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
            this.changed = changed;
        }

        private void attach(TaczNpcPoseValueSlider slider) {
            this.slider = slider;
        }

        /**
         * The pose is updated on every slider change. The box is rewritten only when the change
         * did not come from the box itself, which avoids re-entering textChanged.
         */
        private void sliderChanged(float value) {
            if (changed != null) changed.accept(value);
            if (!syncing) {
                syncing = true;
                try {
                    TaczNpcPoseEditorScreen.setBoxValue(box, TaczNpcPoseEditorScreen.format(value));
                } finally {
                    syncing = false;
                }
            }
        }

        private void textChanged(String text) {
            // Ignored while syncing, for inactive rows, and before the slider is attached. Text
            // that does not parse (e.g. a lone "-") is left as typed without moving the slider.
            if (syncing || !active || slider == null) return;
            Float parsed = TaczNpcPoseValueSlider.parseNumericText(text, minimum, maximum, step);
            if (parsed == null) return;
            syncing = true;
            try {
                slider.setValue(parsed);
            } finally {
                syncing = false;
            }
        }

        /**
         * Commits the box text: valid text moves the slider, and the box is then rewritten with
         * the slider's formatted value, e.g. "1.50" is shown again as "1.5".
         */
        private void commit() {
            if (!active || slider == null) return;
            Float parsed = TaczNpcPoseValueSlider.parseNumericText(
                    TaczNpcPoseEditorScreen.getBoxValue(box), minimum, maximum, step);
            syncing = true;
            try {
                if (parsed != null) slider.setValue(parsed);
                TaczNpcPoseEditorScreen.setBoxValue(box, TaczNpcPoseEditorScreen.format(slider.value()));
            } finally {
                syncing = false;
            }
        }
    }
}
