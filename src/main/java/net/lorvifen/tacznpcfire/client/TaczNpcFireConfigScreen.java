/*
 * Holds the state of a configuration screen that edits a TaczNpcFirePolicySnapshot draft for the
 * entity whose id is kept in entityId, working alongside a TaczNpcFireConfigViewModel. The screen
 * extends class_437. Most members are layout constants, per-flyout geometry and scroll offsets,
 * current selections, and references to widgets built for each category tab. The small nested
 * classes are mostly rectangles recorded for mouse hit-testing: each keeps its coordinates plus
 * the row index it belongs to, and delegates contains to the outer class's static contains helper.
 * InventoryLayoutState keeps the revision and geometry of a laid-out inventory so a caller can
 * check whether the layout is still current.
 */
package net.lorvifen.tacznpcfire.client;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_1113;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.slf4j.Logger;

/**
 * Package-private and final, so only classes in this package can create it and no subclass can
 * change its layout or state handling.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int PANEL_HEIGHT = 478;
    private static final int DESIGN_PANEL_WIDTH = 760;
    private static final int TAB_WIDTH = 160;
    private static final int ENABLE_ICON_BUTTON_SIZE = 18;
    private static final int TOGGLE_BUTTON_WIDTH = 38;
    private static final int FLAT_BUTTON_HEIGHT = 18;
    private static final int COLOR_WINDOW_FILL = -266855132;
    private static final int COLOR_PANEL_FILL = -1256250840;
    private static final int COLOR_FLYOUT_FILL = -15196892;
    private static final int COLOR_PANEL_BORDER = -12959926;
    private static final int COLOR_ACTIVE_BORDER = -6437377;
    private static final int COLOR_ACCENT = -5767312;
    private static final int COLOR_TEXT = -1511688;
    private static final int COLOR_MUTED_TEXT = -3547393;
    private static final int COLOR_BUTTON_FILL = -14670804;
    private static final int COLOR_BUTTON_HOVER_FILL = -13683392;
    private static final int COLOR_BUTTON_DISABLED_FILL = -15263200;
    private static final int COLOR_SECTION_LINE = 1717529466;
    /**
     * Each scrolling list pairs a row height with a visible-row count. For the target entity list,
     * 6 rows of 18 pixels make 108 pixels of rows, and the twelve-row lists at 18 pixels make 216.
     */
    private static final int TARGET_ENTITY_ROW_HEIGHT = 18;
    private static final int TARGET_ENTITY_VISIBLE_ROWS = 6;
    private static final int TARGET_JSON_PROFILE_VISIBLE_ROWS = 5;
    private static final int TARGET_JSON_PROFILE_ROW_HEIGHT = 18;
    private static final int TARGET_MOD_FILTER_VISIBLE_ROWS = 12;
    private static final int TARGET_MOD_FILTER_ROW_HEIGHT = 18;
    private static final int TARGET_TAG_VISIBLE_ROWS = 12;
    private static final int TARGET_TAG_ROW_HEIGHT = 18;
    private static final int GRENADE_CHOICE_VISIBLE_ROWS = 12;
    private static final int GRENADE_CHOICE_ROW_HEIGHT = 18;
    private static final int SOUND_CHOICE_VISIBLE_ROWS = 7;
    private static final int SOUND_CHOICE_ROW_HEIGHT = 18;
    private static final int CHOICE_FLYOUT_VISIBLE_ROWS = 12;
    private static final int CHOICE_FLYOUT_ROW_HEIGHT = 18;
    /**
     * The pose flyout has a fixed size. Its 11 visible rows of 20 pixels take 220 of its 360
     * pixels of height, which leaves the rest for the header, search box and action buttons.
     */
    private static final int POSE_FLYOUT_WIDTH = 640;
    private static final int POSE_FLYOUT_HEIGHT = 360;
    private static final int POSE_FLYOUT_ROW_HEIGHT = 20;
    private static final int POSE_FLYOUT_VISIBLE_ROWS = 11;
    /**
     * Role preset cards are 200 pixels wide with a 10 pixel gap, so one card plus one gap spans
     * 210 pixels. Three of these spans come to 630, inside the 640 pixel flyout width.
     */
    private static final int ROLE_PRESET_CARD_WIDTH = 200;
    private static final int ROLE_PRESET_CARD_GAP = 10;
    private static final int ROLE_PRESET_CARD_HEIGHT = 220;
    private static final int ROLE_PRESET_CARD_TITLE_HEIGHT = 20;
    private static final int ROLE_PRESET_FLYOUT_WIDTH = 640;
    private static final int ROLE_PRESET_HEADER_HEIGHT = 30;
    private static final int ROLE_PRESET_FOOTER_HEIGHT = 26;
    private static final int ROLE_PRESET_SCROLLBAR_HEIGHT = 13;
    private static final int ROLE_PRESET_SCROLL_STEP = 64;
    private static final int ROLE_PRESET_FOCUS_DIM_COLOR = 1879048192;
    /**
     * With PANEL_HEIGHT, these offsets leave 478 - 42 - 12 = 424 pixels of panel height below the
     * content top offset and above the bottom margin. Mouse-wheel scrolling of that content moves
     * in steps of CONTENT_SCROLL_STEP.
     */
    private static final int CONTENT_TOP_OFFSET = 42;
    private static final int CONTENT_BOTTOM_MARGIN = 12;
    private static final int CONTENT_SCROLL_STEP = 22;
    private static final int SECTION_CONTROL_GAP = 28;
    private static final int SECTION_CARD_HEADER_HEIGHT = 24;
    private static final String RIGHT_HAND_LABEL = "R-Hand";
    private static final String LEFT_HAND_LABEL = "L-Hand";
    private TaczGunPickerScreen gunPicker;
    private boolean leftGunHand;
    /**
     * Holds one cursor per gun preset list, indexed 0 to 2. It must keep the same length as
     * gunPresetChecked, because both arrays are indexed by the same list number.
     */
    private final int[] gunPresetCursor = new int[3];
    private final DwEditorListSelection[] gunPresetChecked = {new DwEditorListSelection(), new DwEditorListSelection(),
            new DwEditorListSelection()};
    /**
     * Filled with one GunPresetHit per preset row that is drawn, so a mouse position can be mapped
     * back to the row that was under it.
     */
    private final List<GunPresetHit> gunPresetHits = new ArrayList<>();
    private int eligibleGunPresets;
    private int totalPresetWeight;
    private static final int WEAPON_SELECTOR_OFFSET_FROM_FIRST_CONTROL = 62;
    private static final int ARMOR_SELECTOR_OFFSET_FROM_FIRST_CARD = 60;
    private static final int VISUAL_SELECTOR_OFFSET_FROM_FIRST_CONTROL = 34;
    private static final int FIRE_SPECS_OFFSET_FROM_FIRST_CONTROL = 226;
    private static final int ADVANCED_NORMAL_RULE_HEIGHT = 54;
    private static final int ADVANCED_SECTION_GAP = 30;
    private static final int SECTION_PANEL_PADDING = 8;
    private static final int PREVIEW_COLUMN_GAP = 16;
    private static final int PREVIEW_MIN_WIDTH = 220;
    private static final int QUICK_NAV_MIN_WIDTH = 132;
    private static final int QUICK_NAV_MAX_WIDTH = 168;
    private static final int QUICK_NAV_ROW_HEIGHT = 16;
    private static final int QUICK_NAV_GAP = 4;
    private static final int FIRE_GRID_COLUMN_WIDTH = 210;
    private static final int FIRE_GRID_GAP = 32;
    private static final int ACTION_BUTTON_WIDTH = 164;
    private static final int SMALL_ACTION_BUTTON_WIDTH = 132;
    private static final int WEAPON_POOL_ROW_HEIGHT = 24;
    private static final int SKIN_POOL_ROW_HEIGHT = 46;
    private static final int SKIN_POOL_SOURCE_WIDTH = 66;
    private static final int SKIN_POOL_MODEL_LABEL_WIDTH = 52;
    private static final int SKIN_POOL_MODEL_TOGGLE_WIDTH = 94;
    private static final int SKIN_SOURCE_TEXTURE = 0;
    private static final int SKIN_SOURCE_URL = 2;
    private static final String TARGET_JSON_DIR_RELATIVE_PATH = "config/lorvifen_warfare/target_entities";
    private static final String TARGET_JSON_DEFAULT_PROFILE = "target_entities";
    // Sentinel value meaning "no mod filter".
    private static final String TARGET_MOD_FILTER_NONE = "\0none";
    private static final float MASTER_DISABLED_ALPHA = 0.45F;
    private static final int MASTER_DISABLED_LABEL_COLOR = 7830920;
    private static final String LRT_MOD_ID = "lrtactical";
    private static final String LRT_THROWABLE_ITEM_ID = "lrtactical:throwable";
    /**
     * Identifies the entity whose policy is being edited. It is final, so one screen instance
     * always edits the same entity.
     */
    private final int entityId;
    private final TaczNpcFireConfigViewModel viewModel;
    /**
     * Edits made on this screen are written into this draft snapshot. The reference is final, so
     * the draft object is never replaced, though its contents may change.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private final List<Field> fields = new ArrayList<>();
    private final List<GunSlot> gunSlots = new ArrayList<>();
    private final List<GunSlot> meleeSlots = new ArrayList<>();
    private final List<GunSlot> armorSlots = new ArrayList<>();
    private final PlayerInventoryCatalog inventoryCatalog = new PlayerInventoryCatalog();
    private final SoundChoiceCatalog soundChoiceCatalog = new SoundChoiceCatalog();
    private final TaczNpcFireConfigTabPanel<Category, AiSubCategory> categoryTabPanel = new TaczNpcFireConfigTabPanel<>();
    private final CategoryTabHost categoryTabHost = new CategoryTabHost();
    private final InventoryLayoutState gunSlotLayout = new InventoryLayoutState();
    private final InventoryLayoutState meleeSlotLayout = new InventoryLayoutState();
    private final InventoryLayoutState armorSlotLayout = new InventoryLayoutState();
    private final List<WeaponPoolControl> weaponPoolControls = new ArrayList<>();
    private final List<WeaponPoolPercentRegion> weaponPoolPercentRegions = new ArrayList<>();
    private final DwEditorListSelection offhandChecked = new DwEditorListSelection();
    private final DwEditorListSelection rangedChecked = new DwEditorListSelection();
    private final DwEditorListSelection meleeChecked = new DwEditorListSelection();
    private final DwEditorListSelection armorChecked = new DwEditorListSelection();
    private final DwEditorListSelection skinChecked = new DwEditorListSelection();
    private final List<ArmorPoolControl> armorPoolControls = new ArrayList<>();
    private final List<ArmorPoolPercentRegion> armorPoolPercentRegions = new ArrayList<>();
    private final List<SkinPoolControl> skinPoolControls = new ArrayList<>();
    private final List<SkinPoolPercentRegion> skinPoolPercentRegions = new ArrayList<>();
    private final List<SkinPoolValueBox> skinPoolValueBoxes = new ArrayList<>();
    /**
     * Field initializers such as this one run in declaration order, before the constructor body.
     * loadFactionChoices therefore sees entityId, viewModel and draft still unset, and any field
     * declared below it still at its default value. The same holds for loadTargetEntityEntries and
     * loadGrenadeChoices further down.
     */
    private final List<FactionChoice> factionChoices = loadFactionChoices();
    /**
     * Rectangles recorded for hover handling are kept in separate lists for widgets and for the
     * frame, so each group can be rebuilt on its own.
     */
    private final List<HoverRegion> widgetHoverRegions = new ArrayList<>();
    private final List<HoverRegion> frameHoverRegions = new ArrayList<>();
    private final List<QuickNavRegion> quickNavRegions = new ArrayList<>();
    private final List<RotateRegion> rotateRegions = new ArrayList<>();
    private final List<InputFrame> inputFrames = new ArrayList<>();
    private final List<FxSectionHeader> fxSectionHeaders = new ArrayList<>();
    private boolean closeConfirmOpen;
    private boolean forceClose;
    private boolean closeInitNotified;
    private final List<TourStep> tourSteps = new ArrayList<>();
    /**
     * A widget may be in several of these collections at once. One list is for widgets gated by
     * the mode, one for widgets gated by the master switch, and one map for widgets tied to a
     * server-side setting by a string.
     */
    private final List<class_339> modeControlledWidgets = new ArrayList<>();
    private final List<class_339> masterControlledWidgets = new ArrayList<>();
    /**
     * IdentityHashMap compares keys by reference, so two different widget objects stay separate
     * entries even if equals would treat them as equal. The HashSets below use equals and hashCode
     * instead.
     */
    private final Map<class_339, String> serverControlledWidgets = new IdentityHashMap<>();
    /**
     * A flag raised while the advanced controls are being built. It lets a shared helper tell
     * which group the widgets it creates belong to.
     */
    private boolean buildingAdvancedControls;
    private final Set<class_339> scrollControlledWidgets = new HashSet<>();
    private final Set<class_339> customRenderedWidgets = new HashSet<>();
    private final List<Toggle> toggles = new ArrayList<>();
    private final List<TargetEntityEntry> targetEntityEntries = loadTargetEntityEntries();
    private final List<GrenadeChoice> grenadeChoices = loadGrenadeChoices();
    /**
     * A value of -1 matches no inventory slot and marks "nothing selected". The paired stack field
     * starts as class_1799.field_8037 to match that state. editingArmorPoolIndex, activeTourIndex
     * and pendingTourIndex use -1 the same way.
     */
    private int selectedGunSlot = -1;
    private class_1799 selectedGunStack = class_1799.field_8037;
    private int selectedMeleeSlot = -1;
    private class_1799 selectedMeleeStack = class_1799.field_8037;
    /**
     * At most one percent edit of each kind can be active at a time, because each is held in a
     * single field. A null value means no edit of that kind is open.
     */
    private WeaponPoolPercentEdit activeWeaponPoolPercentEdit;
    private ArmorPoolPercentEdit activeArmorPoolPercentEdit;
    private SkinPoolPercentEdit activeSkinPoolPercentEdit;
    /**
     * The armor set being put together before it is added to the pool. It starts with all four
     * stacks set to class_1799.field_8037 and the last constructor argument set to 10000.
     */
    private TaczNpcFirePolicySnapshot.ArmorPoolEntry armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, 10000);
    private int selectedArmorDraftSlot;
    private int editingArmorPoolIndex = -1;
    /**
     * The scroll offset and the last drawn bounds of the armor pool list. The bounds are kept here
     * so that scrolling and scrollbar dragging can use the same rectangle that was drawn.
     */
    private int armorPoolScroll;
    private int armorPoolListX;
    private int armorPoolListY;
    private int armorPoolListWidth;
    private int armorPoolListHeight;
    private boolean armorPoolScrollbarDragging;
    private int armorPoolScrollbarDragOffset;
    /**
     * Starts as true, so the preview follows the mouse until the user turns that off. The yaw and
     * pitch offsets start at zero.
     */
    private boolean previewFollowsMouse = true;
    private float previewYawOffset;
    private float previewPitchOffset;
    private RotateDirection heldRotation;
    private long lastRotateMs;
    /**
     * A preview entity kept apart from the live one, together with the source it was made from and
     * a model key. When the key changes, that signals that the preview must be rebuilt.
     */
    private class_1309 detachedPreviewNpc;
    private class_1309 detachedPreviewSource;
    private String detachedPreviewModelKey = "";
    /**
     * Lets a preview rendering failure be logged only once, so repeated failures do not log on
     * every frame.
     */
    private boolean previewRenderFailureLogged;
    private int activeTourIndex = -1;
    private int pendingTourIndex = -1;
    private boolean registeringFixedTourStep;
    /**
     * The positions and widths of the tour's Next and Skip buttons as last drawn. Clicks are
     * tested against these stored values.
     */
    private int tourNextX;
    private int tourNextY;
    private int tourNextWidth;
    private int tourSkipX;
    private int tourSkipY;
    private int tourSkipWidth;
    private Category activeCategory = Category.OVERVIEW;
    private AiSubCategory aiSubCategory = AiSubCategory.ADVANCED;
    private Toggle taczFireNpcMode;
    private Toggle visualAlertIcons;
    private Toggle idleVisualScan;
    private Toggle idleFacingEnabled;
    private Toggle idleDamageAlert;
    private Toggle factionDefenseEnabled;
    private Toggle idleLastSeenMemory;
    private Toggle suppressionFire;
    private Toggle accuracyRamp;
    private Toggle advancedAccuracyRamp;
    private Toggle closeDetectionEnabled;
    private Toggle reload;
    private Toggle detectedSoundEnabled;
    private Toggle soundDetectionEnabled;
    private Toggle ammoAwareSwitching;
    private Toggle fallbackToMelee;
    private Toggle fallbackToUnarmed;
    private Toggle betterCombatCompatibility;
    private Toggle coverEnabled;
    private Toggle coverOnReload;
    private Toggle coverOnDamage;
    private Toggle coverOnLowHealth;
    private Toggle coverOnRepeatedDamage;
    private Toggle coverOnGrenade;
    private Toggle coverPeekEnabled;
    private Toggle ammoExhaustionRecovery;
    private Toggle shootSoundEnabled;
    private Toggle moveWhileFiring;
    private Toggle retreatFire;
    private Toggle burstFire;
    private Toggle advancedMoveWhileFiring;
    private Toggle advancedRetreatFire;
    private Toggle advancedBurstFire;
    private class_4185 fireModesButton;
    private class_4185 rolePresetButton;
    private class_4185 stanceModeButton;
    private class_4185 advancedDefaultStanceButton;
    private class_4185 stanceButton;
    private class_4185 advancedStanceButton;
    private class_4185 advancedEngagementModeButton;
    private class_4185 advancedConditionButton;
    private class_4185 fireRateModeButton;
    private class_4185 advancedFactionButton;
    private class_4185 advancedTargetEntityButton;
    private class_4185 advancedTagButton;
    private class_4185 tacticalModeButton;
    private class_4185 idleMovementModeButton;
    private class_4185 idleWeaponPoseButton;
    private class_4185 idleSoundInvestigationButton;
    private class_4185 movementSpeedsButton;
    private class_4185 meleeDamagePolicyButton;
    private class_4185 meleeAttackSpeedPolicyButton;
    private class_4185 rangedDamagePolicyButton;
    private class_4185 reloadPolicyButton;
    /**
     * NONE means no choice flyout is open. The other flyout fields only hold meaningful geometry
     * while the type is something else.
     */
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    private int choiceFlyoutX;
    private int choiceFlyoutY;
    private int choiceFlyoutWidth;
    private int choiceFlyoutHeight;
    private int choiceFlyoutListX;
    private int choiceFlyoutListY;
    private int choiceFlyoutListWidth;
    private int choiceFlyoutScroll;
    private class_342 soundChoiceSearchBox;
    private class_342 soundChoiceVolumeBox;
    private class_342 soundChoicePitchBox;
    private class_342 soundChoiceDelayBox;
    private class_342 soundChoiceRangeBox;
    private String soundChoiceSearch = "";
    private String soundChoiceNamespaceFilter = "";
    private String soundChoicePendingValue = "";
    /**
     * The sound choice settings are kept as the raw text the user typed, with defaults of "1",
     * "1", "0" and "16". They are not numbers until something parses them.
     */
    private String soundChoiceVolume = "1";
    private String soundChoicePitch = "1";
    private String soundChoiceDelay = "0";
    private String soundChoiceMode = "target";
    private String soundChoiceRange = "16";
    private String soundChoiceStatus = "";
    private int soundChoiceStatusColor = COLOR_MUTED_TEXT;
    /**
     * Sound previews that have been started are collected here, so they can be found again later.
     * lastPreviewSoundId remembers the id of the last one played.
     */
    private final List<class_1113> activeSoundPreviews = new ArrayList<>();
    private String lastPreviewSoundId = "";
    private final List<String> poseLibraryProfiles = new ArrayList<>();
    private String poseLibraryDisplayRoot = "config/lorvifen_warfare/poses";
    /**
     * Records whether the pose library has already been requested, so the request is not sent
     * again each time the flyout opens.
     */
    private boolean poseLibraryRequested;
    private boolean poseFlyoutOpen;
    private String poseFlyoutContext = "";
    private String poseFlyoutSelectedProfile = "";
    private String poseFlyoutSearch = "";
    private class_342 poseFlyoutSearchBox;
    private int poseFlyoutX;
    private int poseFlyoutY;
    private int poseFlyoutWidth;
    private int poseFlyoutHeight;
    private int poseFlyoutListX;
    private int poseFlyoutListY;
    private int poseFlyoutListWidth;
    private int poseFlyoutScroll;
    private int poseFlyoutApplyX;
    private int poseFlyoutCancelX;
    private int poseFlyoutActionY;
    private int poseFlyoutActionWidth;
    private int contentAreaX;
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;
    /**
     * The content scroll offset is measured against contentHeight. contentScrollOffset and the
     * drag offset together let the scrollbar thumb follow the mouse without jumping to the
     * pointer.
     */
    private int contentScrollOffset;
    private int contentHeight;
    private boolean contentScrollbarDragging;
    private int contentScrollbarDragOffset;
    private Toggle supplyAmmo;
    private Toggle previewMouse;
    private Toggle grenadeEnabled;
    private class_4185 grenadeChoiceButton;
    private boolean grenadeChoiceFlyoutOpen;
    private int grenadeChoiceFlyoutX;
    private int grenadeChoiceFlyoutY;
    private int grenadeChoiceFlyoutWidth;
    private int grenadeChoiceFlyoutHeight;
    private int grenadeChoiceListX;
    private int grenadeChoiceListY;
    private int grenadeChoiceListWidth;
    private int grenadeChoiceScroll;
    private class_342 targetSearchBox;
    private class_342 skinTextureSearchBox;
    private class_342 skinPlayerBox;
    private class_342 skinUrlBox;

    /**
     * The rectangle one gun preset row occupied when it was drawn, tagged with that row's index.
     */
    private record GunPresetHit(int row, int x, int y, int width, int height) {
    }

    /**
     * Lets layout work be skipped when nothing relevant has changed. matches is true only when the
     * revision, x, y and width all equal the values given to the last update call.
     */
    private static final class InventoryLayoutState {
        /**
         * Long.MIN_VALUE serves as the "never laid out" marker. It makes matches fail for any
         * other revision until update has been called.
         */
        private long revision = Long.MIN_VALUE;
        private int x;
        private int y;
        private int width;

        /**
         * Example: after update(5, 10, 20, 100), matches(5, 10, 20, 100) is true, but matches(6,
         * 10, 20, 100) and matches(5, 10, 20, 120) are false.
         */
        boolean matches(long revision, int x, int y, int width) {
            return this.revision == revision
                    && this.x == x
                    && this.y == y
                    && this.width == width;
        }

        void update(long revision, int x, int y, int width) {
            this.revision = revision;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        /**
         * Resets only the revision. After this, matches(5, 10, 20, 100) is false even though x, y
         * and width still hold their old values, which forces the next layout pass.
         */
        void invalidate() {
            this.revision = Long.MIN_VALUE;
        }
    }

    private enum AiSubCategory {
        GENERAL,
        ADVANCED
    }

    /**
     * Ties a text box to its id and its label key, and records where the label is drawn and how
     * wide it is.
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
         * A shorter form that sets scrollContent to true, so the field moves with the scrolling
         * content.
         */
        Field(String id, String labelKey, class_342 box, int labelX, int labelY, int labelWidth, boolean inline) {
            this(id, labelKey, box, labelX, labelY, labelWidth, inline, true);
        }

        Field(String id, String labelKey, class_342 box, int labelX, int labelY, int labelWidth, boolean inline,
                boolean scrollContent) {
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
     * The clickable percent area of one weapon pool row, identified by the pool kind and the row
     * index within that pool.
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

        /**
         * The test is delegated to the shared static contains, using this region's own rectangle.
         */
        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    private static final class ArmorPoolPercentRegion {
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;
        /**
         * Records whether the armor pool list was clipped when this region was recorded. It is
         * stored next to the rectangle, so a hit test can take the clipping into account.
         */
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
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    /**
     * One clickable control inside a weapon pool row. The action code is kept next to the kind and
     * the row index, so a single click maps to both a row and an operation.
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
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    /**
     * The armor pool counterpart of WeaponPoolControl. It has no pool kind, and it carries the
     * same clipping flag as ArmorPoolPercentRegion.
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
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    /**
     * An inventory slot shown on screen, with its slot number, its stack and its draw position.
     */
    private static final class GunSlot {
        final int slot;
        final class_1799 stack;
        final int x;
        final int y;
        final String name;

        GunSlot(int slot, class_1799 stack, int x, int y) {
            this.slot = slot;
            this.stack = stack;
            this.x = x;
            this.y = y;
            // The display name is read once, from stack.method_7954(), when the slot is built
            // rather than each time it is needed. A change to the stack after construction is not
            // reflected in this field.
            this.name = stack.method_7954().getString();
        }
    }

    /**
     * One clickable control on a skin pool row, holding the row index and an action code.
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
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    /**
     * Pairs a skin pool row index with the text box that edits its value, so the box's text can be
     * written back to that row.
     */
    private static final class SkinPoolValueBox {
        final int index;
        final class_342 box;

        SkinPoolValueBox(int index, class_342 box) {
            this.index = index;
            this.box = box;
        }
    }
}
