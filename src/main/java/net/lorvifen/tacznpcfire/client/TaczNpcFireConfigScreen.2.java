/*
 * Backs a client-side editor screen for one NPC's fire policy. The constructor builds a view model
 * from the given snapshot, using this screen's normalizer, and keeps that model's draft as the
 * object every edit writes into. It also captures a full-profile export of the starting state,
 * seeds the patrol route editor and picks the weapon preview stacks from that draft. Most fields
 * are screen-space coordinates, scroll offsets, open flags and status text kept separately for
 * each flyout, so each one has its own geometry and state.
 */
package net.lorvifen.tacznpcfire.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.client.DwEditorNavigation;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The screen is tied to a single entity id and a draft policy, and it may remember a parent
 * screen. Its nested enums and small holder classes describe which flyout is open and where its
 * rows sit.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Sort order for the target entity list: by entity id or grouped by mod.
     */
    private enum TargetEntitySortMode {
        ID,
        MOD
    }

    private enum TargetEntityViewMode {
        ALL,
        CHECKED,
        UNCHECKED;

        /**
         * Cycles through the three views in a fixed ring, so repeated presses go ALL, CHECKED,
         * UNCHECKED and back to ALL. The switch covers every constant and needs no default branch.
         */
        TargetEntityViewMode next() {
            return switch (this) {
                case ALL -> CHECKED;
                case CHECKED -> UNCHECKED;
                case UNCHECKED -> ALL;
            };
        }
    }

    /**
     * A single mode value means the import and export flyouts can never be open at once, and NONE
     * means neither is shown.
     */
    private enum TargetJsonFlyoutMode {
        NONE,
        IMPORT,
        EXPORT
    }

    /**
     * As with the JSON flyout, one value selects whether the include or the exclude tag editor is
     * open, never both.
     */
    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    /**
     * Chooses which damage policy flyout, melee or ranged, is open; NONE closes both.
     */
    private enum DamagePolicyFlyout {
        NONE,
        MELEE,
        RANGED
    }

    /**
     * Mutable on/off setting that pairs its value with its button and the position and width of
     * its label.
     */
    private static final class Toggle {
        final String labelKey;
        boolean value;
        class_4185 button;
        int labelX;
        int labelY;
        int labelWidth;
        /**
         * Starts true for every new toggle; a toggle that should stay fixed while content scrolls
         * must set this to false.
         */
        boolean scrollContent = true;

        Toggle(String labelKey, boolean value) {
            this.labelKey = labelKey;
            this.value = value;
        }

        /**
         * Picks the on or off translation key from the current value and wraps the translated
         * string as a literal component, so the label always matches value after a change.
         */
        class_2561 message() {
            return TaczNpcFireText.literal(tr(value ? "screen.tacznpcfire.on" : "screen.tacznpcfire.off"));
        }
    }

    /**
     * Immutable placement of one tag summary row. The include flag tells whether the row stands
     * for the include list or the exclude list.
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
     * Pairs a profile's display name with the file path it was listed from.
     */
    private static final class TargetJsonProfileEntry {
        final String name;
        final Path path;

        TargetJsonProfileEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    private final int entityId;
    private final TaczNpcFireConfigViewModel viewModel;
    /**
     * Same object the view model exposes as its draft; all edits land here rather than in the
     * original snapshot.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Starts as the class-level default stack, then the constructor replaces it from the ranged
     * pool.
     */
    private class_1799 selectedGunStack = class_1799.field_8037;
    private class_1799 selectedMeleeStack = class_1799.field_8037;
    private class_342 newSkinPoolValueBox;
    private Toggle targetTagRulesEnabled;
    private Toggle targetTagsAttackSameFaction;
    /**
     * Rebuilt with the layout; each entry records where one include or exclude summary sits on
     * screen.
     */
    private final List<TargetTagSummaryRow> targetTagSummaryRows = new ArrayList<>();
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    private int targetTagScroll;
    private int targetTagAddX;
    private int targetTagClearX;
    private int targetTagCloseX;
    private int targetTagActionY;
    private int targetTagButtonWidth;
    private String targetEntitySearch = "";
    private int visualSkinSourceMode = 0;
    private int visualPreviewSkinPoolIndex = -1;
    private boolean newSkinPoolModelMapping = true;
    private String newSkinPoolModelType = "steve";
    private String skinTextureSearch = "";
    private String skinPlayerInput = "";
    private String skinUrlInput = "";
    private String newSkinPoolValueInput = "";
    private int targetEntityScroll;
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    private boolean targetEntityScrollDragging;
    private int targetEntityScrollDragOffset;
    private TargetEntityTypeFilter targetEntityTypeFilter = TargetEntityTypeFilter.ALL;
    private TargetEntitySortMode targetEntitySortMode = TargetEntitySortMode.ID;
    private TargetEntityViewMode targetEntityViewMode = TargetEntityViewMode.ALL;
    /**
     * Insertion-ordered set, so chosen mods keep the order they were picked in and a mod can't
     * appear twice.
     */
    private final Set<String> targetEntityModFilter = new LinkedHashSet<>();
    private class_4185 targetModFilterButton;
    private boolean targetModFlyoutOpen;
    private int targetModFlyoutX;
    private int targetModFlyoutY;
    private int targetModFlyoutWidth;
    private int targetModFlyoutHeight;
    private int targetModListX;
    private int targetModListY;
    private int targetModListWidth;
    private int targetModFilterScroll;
    private int targetModAllX;
    private int targetModClearX;
    private int targetModCloseX;
    private int targetModActionY;
    private int targetModButtonWidth;
    /**
     * Starts closed; the related box, layouts and geometry below belong to whichever JSON mode is
     * open.
     */
    private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
    private class_342 targetJsonProfileBox;
    private TaczNpcFireLoadFlyout.Layout targetJsonLoadLayout;
    private String targetJsonSearch = "";
    private String targetJsonProfileName = "target_entities";
    private int targetJsonFlyoutX;
    private int targetJsonFlyoutY;
    private int targetJsonFlyoutWidth;
    private int targetJsonFlyoutHeight;
    private int targetJsonProfileListX;
    private int targetJsonProfileListY;
    private int targetJsonProfileListWidth;
    private int targetJsonProfileScroll;
    /**
     * Profiles listed from the server side for the import flyout; each entry keeps its name and
     * path together.
     */
    private final List<TargetJsonProfileEntry> targetJsonServerProfiles = new ArrayList<>();
    private String targetJsonServerDisplayRoot = "config/lorvifen_warfare/target_entities";
    private int targetJsonActionX;
    private int targetJsonActionY;
    private int targetJsonActionWidth;
    private TaczNpcFireSaveAsFlyout.Layout targetJsonSaveAsLayout;
    /**
     * Holds the profile name a save-as would overwrite; empty when no overwrite is pending.
     */
    private String targetJsonOverwriteName = "";
    private int targetJsonCloseX;
    private int targetJsonCloseY;
    private int targetJsonCloseWidth;
    private String targetJsonStatus = "";
    private int targetJsonStatusColor = 0xD8DDE8;
    private boolean npcCloneSaveAsOpen;
    private class_342 npcCloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout npcCloneSaveAsLayout;
    private String npcCloneSaveName = "";
    /**
     * Names of saved NPC clones offered in the clone save-as flyout.
     */
    private final List<String> npcCloneNames = new ArrayList<>();
    private String npcCloneLibraryRoot = "config/lorvifen_warfare/entity_clones/npc";
    private int npcCloneSaveScroll;
    /**
     * Set when the next clone save may overwrite an existing name.
     */
    private boolean npcCloneOverwriteArmed;
    private String npcCloneStatus = "";
    private int npcCloneStatusColor = 0xFFC9DEFF;
    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;
    private boolean tacticalMoveFlyoutOpen;
    private boolean routePointsFlyoutOpen;
    private class_342 allySpacingBox;
    private class_342 approachDistanceBox;
    private class_342 retreatDistanceBox;
    private class_342 tacticalMoveStepBox;
    private class_342 tacticalStepSpeedBox;
    private class_342 routePointXBox;
    private class_342 routePointYBox;
    private class_342 routePointZBox;
    /**
     * Created once per screen and never replaced; the constructor fills it from the draft's stored
     * idle route text.
     */
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private class_342 movementDefaultSpeedBox;
    private class_342 movementMoveFireSpeedBox;
    private class_342 movementTacticalStepBox;
    private class_342 movementRetreatFireSpeedBox;
    private class_342 movementReloadMultiplierBox;
    private class_342 fireModeBurstCountBox;
    private class_342 fireModeBurstPauseBox;
    private int movementSpeedFlyoutX;
    private int movementSpeedFlyoutY;
    private int movementSpeedFlyoutWidth;
    private int movementSpeedFlyoutHeight;
    private int movementSpeedCloseX;
    private int movementSpeedCloseY;
    private int movementSpeedCloseWidth;
    private int tacticalMoveFlyoutX;
    private int tacticalMoveFlyoutY;
    private int tacticalMoveFlyoutWidth;
    private int tacticalMoveFlyoutHeight;
    private int tacticalMoveCloseX;
    private int tacticalMoveCloseY;
    private int tacticalMoveCloseWidth;
    private int tacticalMoveModeListX;
    private int tacticalMoveModeListY;
    private int tacticalMoveModeListWidth;
    private int tacticalMoveModeRowHeight;
    private class_4185 routePointsButton;
    private int routePointsFlyoutX;
    private int routePointsFlyoutY;
    private int routePointsFlyoutWidth;
    private int routePointsFlyoutHeight;
    /**
     * Route editor layout computed for the open route points flyout; fields like the close button
     * position sit beside it.
     */
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private int routePointsCloseX;
    private int routePointsCloseY;
    private int routePointsCloseWidth;
    private String routePointsStatus = "";
    private int routePointsStatusColor = 0xFFC9DEFF;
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
    private String fireModeStatus = "";
    private int fireModeStatusColor = 0xFFC9DEFF;
    /**
     * Starts closed; the custom box and the geometry fields after it belong to the open damage
     * flyout.
     */
    private DamagePolicyFlyout damagePolicyFlyout = DamagePolicyFlyout.NONE;
    private class_342 damagePolicyCustomBox;
    private int damagePolicyFlyoutX;
    private int damagePolicyFlyoutY;
    private int damagePolicyFlyoutWidth;
    private int damagePolicyFlyoutHeight;
    private int damagePolicySpecX;
    private int damagePolicySpecY;
    private int damagePolicyCustomX;
    private int damagePolicyCustomY;
    private int damagePolicyButtonWidth;
    private int damagePolicyCloseX;
    private int damagePolicyCloseY;
    private int damagePolicyCloseWidth;
    private boolean reloadPolicyFlyoutOpen;
    private int reloadPolicyFlyoutX;
    private int reloadPolicyFlyoutY;
    private int reloadPolicyFlyoutWidth;
    private int reloadPolicyFlyoutHeight;
    private int reloadPolicyNormalX;
    private int reloadPolicyNormalY;
    private int reloadPolicyFixedX;
    private int reloadPolicyFixedY;
    private int reloadPolicyRangeX;
    private int reloadPolicyRangeY;
    private int reloadPolicyButtonWidth;
    private int reloadPolicyCloseX;
    private int reloadPolicyCloseY;
    private int reloadPolicyCloseWidth;
    private boolean rolePresetFlyoutOpen;
    private int rolePresetButtonX;
    private int rolePresetButtonY;
    private int rolePresetButtonWidth;
    private int rolePresetFlyoutX;
    private int rolePresetFlyoutY;
    private int rolePresetFlyoutWidth;
    private int rolePresetFlyoutHeight;
    private int rolePresetViewportX;
    private int rolePresetViewportY;
    private int rolePresetViewportWidth;
    private int rolePresetViewportHeight;
    private int rolePresetScrollbarX;
    private int rolePresetScrollbarY;
    private int rolePresetScrollbarWidth;
    /**
     * Scroll position of the role preset list; the scrollbar drag flag and offset below track an
     * ongoing drag.
     */
    private int rolePresetScroll;
    private boolean rolePresetScrollbarDragging;
    private int rolePresetScrollbarDragOffset;
    private String rolePresetStatus = "";
    /**
     * On by default, so hover tooltips show until turned off.
     */
    private boolean hoverTooltipsEnabled = true;
    private int topbarSectionY = -1;
    private int topbarSectionHeight;
    private int topbarActionSectionX = -1;
    private int topbarActionSectionWidth;
    private int topbarModeSectionX = -1;
    private int topbarModeSectionWidth;
    private boolean childScreenTransition;
    /**
     * When set, an item tooltip for the queued stack is drawn at the queued mouse position instead
     * of at once.
     */
    private boolean queueScaledItemTooltip;
    private class_1799 queuedTooltipStack = class_1799.field_8037;
    private int queuedTooltipMouseX;
    private int queuedTooltipMouseY;
    /**
     * Screen to return to; the constructor stores null whenever the caller passes another config
     * screen.
     */
    private final class_437 parent;
    /**
     * Full profile as exported right after the view model was built, before any edit, so it
     * reflects the normalized starting state.
     */
    private final String initialProfileJson;
    /**
     * Navigation history of editor categories, which starts on the overview category.
     */
    private final DwEditorNavigation<Category> editorHistory = new DwEditorNavigation<>(Category.OVERVIEW);
    /**
     * Set while moving back through the history, so a restore isn't recorded as a new navigation
     * step.
     */
    private boolean restoringEditorHistory;

    /**
     * Convenience form with no parent screen; it delegates with null as the parent.
     */
    TaczNpcFireConfigScreen(int entityId, TaczNpcFirePolicySnapshot snapshot) {
        this(entityId, snapshot, null);
    }

    TaczNpcFireConfigScreen(
            int entityId,
            TaczNpcFirePolicySnapshot snapshot,
            class_437 parent
    ) {
        // The title comes from the translated short title key, wrapped as a literal.
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.title_short")));
        this.entityId = entityId;
        // The normalizer is passed as a method reference, so the view model can normalize
        // snapshots with this screen's logic.
        viewModel = new TaczNpcFireConfigViewModel(snapshot, this::normalizeSnapshotForUi);
        draft = viewModel.draft();
        // Runs after the view model exists and before any editing, so the stored JSON is the
        // baseline of this session.
        initialProfileJson = viewModel.exportFullProfile();
        // The draft keeps route points as text; they are parsed here and loaded into the editor,
        // replacing whatever points it held.
        routeEditor.replacePoints(routePointsFromText(draft.idleRoutePoints));
        // The preview stack comes from the ranged pool together with the stored ranged weapon; the
        // melee line below does the same with the melee pool and stored melee weapon.
        selectedGunStack = poolPreviewStack(draft.rangedWeaponPool, draft.storedRangedWeapon);
        selectedMeleeStack = poolPreviewStack(draft.meleeWeaponPool, draft.storedMeleeWeapon);
        // Another config screen is never kept as the screen to return to.
        this.parent = parent instanceof TaczNpcFireConfigScreen ? null : parent;
    }

}
