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
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.lorvifen.tacznpcfire.AccuracyRampPolicy;
import net.lorvifen.tacznpcfire.CustomNpcPlayerModelProfile;
import net.lorvifen.tacznpcfire.CustomNpcSkinResource;
import net.lorvifen.tacznpcfire.DwGunLoadout;
import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.FireRateModePolicy;
import net.lorvifen.tacznpcfire.IdleFacingPolicy;
import net.lorvifen.tacznpcfire.IdlePatrolWaitTimePolicy;
import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.ServerAiFeatureFields;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireEasyBuilder;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.lorvifen.tacznpcfire.TaczNpcFireProfileCodec;
import net.lorvifen.tacznpcfire.TaczNpcFireRolePreset;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.TaczNpcPoseBindingSet;
import net.lorvifen.tacznpcfire.compat.customnpcs.CustomNpcsCompat;
import net.lorvifen.tacznpcfire.compat.dnpc.DnpcCompat;
import net.lorvifen.tacznpcfire.compat.dnpc.DnpcSkinPoolCompat;
import net.lorvifen.tacznpcfire.compat.pointblank.PointBlankCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.pointblank.client.PointBlankNpcGunRenderContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.superbwarfare.client.SuperbNpcGunRenderContext;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.warfare.api.client.DwEditorNavigation;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1723;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.class_8030;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.lwjgl.glfw.GLFW;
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
    /**
     * Non-null only while a picker is open; both open methods set it and closeGunSearch sets it
     * back to null.
     */
    private TaczGunPickerScreen gunPicker;
    /**
     * Picks which hand's reload fields the AMMO category shows: addLeftReloadFields when true,
     * addRightReloadFields otherwise.
     */
    private boolean leftGunHand;
    /**
     * Holds one cursor per gun preset list, indexed 0 to 2. It must keep the same length as
     * gunPresetChecked, because both arrays are indexed by the same list number.
     */
    private final int[] gunPresetCursor = new int[3];
    /**
     * One checked-row set per shelf, indexed the same way as gunPresetCursor; setGunChoice swaps
     * edited choices in place so their checked state follows them.
     */
    private final DwEditorListSelection[] gunPresetChecked = {new DwEditorListSelection(), new DwEditorListSelection(),
            new DwEditorListSelection()};
    /**
     * Filled with one GunPresetHit per preset row that is drawn, so a mouse position can be mapped
     * back to the row that was under it.
     */
    private final List<GunPresetHit> gunPresetHits = new ArrayList<>();
    // Bit mask of the presets that can be rolled in random mode.
    private int eligibleGunPresets;
    /**
     * Sum of the weights of the presets flagged in eligibleGunPresets, recomputed together with
     * it.
     */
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
     * Starting value of targetJsonProfileName.
     */
    private static final String PROFILE_PREFIX = "target_entities";
    /**
     * Edits made on this screen are written into this draft snapshot. The reference is final, so
     * the draft object is never replaced, though its contents may change.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Gets one Field entry for each box made by addSpeedFlyoutField, with an id that matches the
     * draft member it was seeded from; route point boxes never go into this list.
     */
    private final List<Field> fields = new ArrayList<>();
    /**
     * Each GunSlot is a 20x20 hit box; the list is scanned in order and the first hit wins.
     */
    private final List<GunSlot> gunSlots = new ArrayList<>();
    private final List<GunSlot> meleeSlots = new ArrayList<>();
    private final List<GunSlot> armorSlots = new ArrayList<>();
    private final PlayerInventoryCatalog inventoryCatalog = new PlayerInventoryCatalog();
    private final SoundChoiceCatalog soundChoiceCatalog = new SoundChoiceCatalog();
    private final TaczNpcFireConfigTabPanel<Category, AiSubCategory> categoryTabPanel = new TaczNpcFireConfigTabPanel<>();
    private final CategoryTabHost categoryTabHost = new CategoryTabHost();
    /**
     * Each layout state remembers the snapshot revision and the x, y and width of its last build,
     * so an unchanged grid is not rebuilt every frame.
     */
    private final InventoryLayoutState gunSlotLayout = new InventoryLayoutState();
    private final InventoryLayoutState meleeSlotLayout = new InventoryLayoutState();
    private final InventoryLayoutState armorSlotLayout = new InventoryLayoutState();
    private final List<WeaponPoolControl> weaponPoolControls = new ArrayList<>();
    /**
     * Filled by renderWeaponPoolPercentBox on every draw; each entry pairs a pool kind and index
     * with the rectangle drawn for it.
     */
    private final List<WeaponPoolPercentRegion> weaponPoolPercentRegions = new ArrayList<>();
    /**
     * Checked rows for each pool kind, looked up through weaponPoolSelection.
     */
    private final DwEditorListSelection offhandChecked = new DwEditorListSelection();
    private final DwEditorListSelection rangedChecked = new DwEditorListSelection();
    private final DwEditorListSelection meleeChecked = new DwEditorListSelection();
    /**
     * Checked-row sets for the armor and skin lists; the select-all, toggle-row and remove-checked
     * actions (7, 9 and 8) all go through these.
     */
    private final DwEditorListSelection armorChecked = new DwEditorListSelection();
    private final DwEditorListSelection skinChecked = new DwEditorListSelection();
    /**
     * Button rectangles added by the armor control helpers, each tagged with the entry index and
     * an integer action code.
     */
    private final List<ArmorPoolControl> armorPoolControls = new ArrayList<>();
    private final List<ArmorPoolPercentRegion> armorPoolPercentRegions = new ArrayList<>();
    private final List<SkinPoolControl> skinPoolControls = new ArrayList<>();
    private final List<SkinPoolPercentRegion> skinPoolPercentRegions = new ArrayList<>();
    /**
     * Pairs each skin pool text box with its index in draft.skinPool, so a box can be mapped back
     * to its entry even when null entries were skipped.
     */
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
    /**
     * Tooltip hover rectangles gathered during the frame; cleared before drawing so stale
     * rectangles from another category never stay active.
     */
    private final List<HoverRegion> frameHoverRegions = new ArrayList<>();
    /**
     * Cleared and refilled on each scrollbar render, so it only holds the rows drawn in the latest
     * frame, and it stays empty when the content cannot scroll.
     */
    private final List<QuickNavRegion> quickNavRegions = new ArrayList<>();
    private final List<RotateRegion> rotateRegions = new ArrayList<>();
    /**
     * Position and size recorded for each text box created here, alongside the box itself.
     */
    private final List<InputFrame> inputFrames = new ArrayList<>();
    /**
     * One entry is appended per event card each time addPresentationFxFields runs, holding the
     * card's position, size and title key.
     */
    private final List<FxSectionHeader> fxSectionHeaders = new ArrayList<>();
    /**
     * While true, background input is blocked, the hover tooltip is suppressed and the
     * confirmation is drawn on top of everything.
     */
    private boolean closeConfirmOpen;
    private boolean forceClose;
    private boolean closeInitNotified;
    /**
     * Ordered by registration; the index that addTourStep returns is the position the tour uses.
     */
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
    /**
     * Widgets in this set are drawn by renderScrollChildren, and only while visible; all others go
     * through renderFixedChildren.
     */
    private final Set<class_339> scrollControlledWidgets = new HashSet<>();
    /**
     * Each box made by either box factory is added both here and through method_37063.
     */
    private final Set<class_339> customRenderedWidgets = new HashSet<>();
    private final List<Toggle> toggles = new ArrayList<>();
    /**
     * Filled once by the field initializer when the screen is built; its size is the total shown
     * in the target count status line.
     */
    private final List<TargetEntityEntry> targetEntityEntries = loadTargetEntityEntries();
    private final List<GrenadeChoice> grenadeChoices = loadGrenadeChoices();
    /**
     * A value of -1 matches no inventory slot and marks "nothing selected". The paired stack field
     * starts as class_1799.field_8037 to match that state. editingArmorPoolIndex, activeTourIndex
     * and pendingTourIndex use -1 the same way.
     */
    private int selectedGunSlot = -1;
    /**
     * Starts as the class-level default stack, then the constructor replaces it from the ranged
     * pool.
     */
    private class_1799 selectedGunStack = class_1799.field_8037;
    /**
     * -1 by default; -2 switches the melee panel title to the clear label.
     */
    private int selectedMeleeSlot = -1;
    /**
     * Starts empty; weaponCategoryContentHeight uses it as the fallback when picking the melee
     * stack whose motion set sets the section height.
     */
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
    /**
     * Layout of the tag editor panel; every coordinate below is written by
     * addTargetTagFlyoutWidgets.
     */
    private class_342 targetTagEntryBox;
    /**
     * Flyout bounds, list origin and button x positions; they are only read while
     * targetTagFlyoutMode is not NONE, and a width of zero or less suppresses drawing.
     */
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    /**
     * Index of the first visible tag row, clamped each frame to [0, tags - 12].
     */
    private int targetTagScroll;
    /**
     * Add, Clear and Close share targetTagActionY and targetTagButtonWidth and are hit-tested as
     * 18 px tall.
     */
    private int targetTagAddX;
    private int targetTagClearX;
    private int targetTagCloseX;
    private int targetTagActionY;
    private int targetTagButtonWidth;
    /**
     * Copied back into the search box each time the target page is built, so the search text
     * survives rebuilds.
     */
    private String targetEntitySearch = "";
    /**
     * Skin source mode passed to skinSourceLabel to label the box for a new skin pool entry.
     */
    private int visualSkinSourceMode = 0;
    /**
     * Pool index the preview should show; -1 means none, and previewSkinPoolIndex then falls back
     * to the first usable entry.
     */
    private int visualPreviewSkinPoolIndex = -1;
    private boolean newSkinPoolModelMapping = true;
    private String newSkinPoolModelType = "steve";
    private String skinTextureSearch = "";
    private String skinPlayerInput = "";
    private String skinUrlInput = "";
    /**
     * Text typed into the new-entry box, copied into newSkinPoolValueBox each time the VISUAL
     * category is built, so the text is kept when the box is recreated.
     */
    private String newSkinPoolValueInput = "";
    /**
     * Reset to 0 whenever the view mode or the mod filter flyout changes, because the filtered
     * list can shrink below the old offset.
     */
    private int targetEntityScroll;
    /**
     * List geometry is recorded while the target page is laid out, so later drawing and input
     * handling can find the entity list area.
     */
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    /**
     * Passed to the scrollbar drawer so the thumb can be drawn in its dragging state.
     */
    private boolean targetEntityScrollDragging;
    /**
     * Distance in pixels from the thumb's top to the point where the drag started, so the thumb
     * does not jump under the cursor.
     */
    private int targetEntityScrollDragOffset;
    /**
     * Set from the TARGET_TYPE flyout, which stores the constant's name() and turns it back with
     * valueOf.
     */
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
    /**
     * Index of the first mod row shown in the filter list; a click's row offset is added to it.
     */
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
    /**
     * Fallback profile name when no profile box exists; it is also the highlighted entry in the
     * import list.
     */
    private String targetJsonProfileName = TARGET_JSON_DEFAULT_PROFILE;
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
    /**
     * Shown only inside the profile path label of both JSON flyouts.
     */
    private String targetJsonServerDisplayRoot = TARGET_JSON_DIR_RELATIVE_PATH;
    private int targetJsonActionX;
    private int targetJsonActionY;
    private int targetJsonActionWidth;
    /**
     * Null when the save-as panel has no layout, in which case its click handler consumes the
     * click and does nothing.
     */
    private TaczNpcFireSaveAsFlyout.Layout targetJsonSaveAsLayout;
    /**
     * Holds the profile name a save-as would overwrite; empty when no overwrite is pending.
     */
    private String targetJsonOverwriteName = "";
    private int targetJsonCloseX;
    private int targetJsonCloseY;
    private int targetJsonCloseWidth;
    /**
     * Shared status line. Besides JSON import and export messages, validation failures write their
     * message and their own color here.
     */
    private String targetJsonStatus = "";
    private int targetJsonStatusColor = 0xD8DDE8;
    /**
     * The NPC save-as flyout renders only while this is true and npcCloneSaveAsLayout is set.
     */
    private boolean npcCloneSaveAsOpen;
    private class_342 npcCloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout npcCloneSaveAsLayout;
    /**
     * Kept outside the box so the typed name is restored when the box is recreated.
     */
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
    /**
     * Open flags that gate addFireModeFlyoutWidgets, addMovementSpeedFlyoutWidgets,
     * addTacticalMoveFlyoutWidgets and addRoutePointsFlyoutWidgets.
     */
    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;
    private boolean tacticalMoveFlyoutOpen;
    /**
     * Forced to false by addAiPolicyFields whenever the normalized idle movement mode does not use
     * route points.
     */
    private boolean routePointsFlyoutOpen;
    /**
     * Input boxes drawn inside the flyout rows. They must be non-null before a flyout that uses
     * them is rendered.
     */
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
    /**
     * Movement speed panel rectangle and close button position; addMovementSpeedFlyoutWidgets
     * rewrites them on every run with the flyout open.
     */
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
    /**
     * Left edge, top, width and per-row height of the engagement mode list; the row height is set
     * to 18 and the list is treated as three rows tall.
     */
    private int tacticalMoveModeListX;
    private int tacticalMoveModeListY;
    private int tacticalMoveModeListWidth;
    private int tacticalMoveModeRowHeight;
    private class_4185 routePointsButton;
    /**
     * The bounds of the route points flyout are stored here, and hit tests read them; a width of
     * zero or less is treated as not laid out, and clicks then fall through.
     */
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
    /**
     * Cleared every time the route flyout is toggled, so a message never carries over between
     * openings.
     */
    private String routePointsStatus = "";
    /**
     * Used only when routePointsStatus is non-blank; a blank status falls back to the point count
     * and the default color.
     */
    private int routePointsStatusColor = 0xFFC9DEFF;
    /**
     * Flyout geometry and the positions of its close button and row toggles, read by
     * renderFireModeFlyout every frame.
     */
    private int fireModeFlyoutX;
    private int fireModeFlyoutY;
    private int fireModeFlyoutWidth;
    private int fireModeFlyoutHeight;
    /**
     * Positions of the fire mode flyout's tactical button and its three toggles, measured from the
     * panel's top-left corner.
     */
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
     * Status text and its colour for the fire mode controls. setFireModeStatus resets the colour
     * to the same value set here at field initialization.
     */
    private String fireModeStatus = "";
    private int fireModeStatusColor = COLOR_MUTED_TEXT;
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
    /**
     * Reload policy flyout: its open flag, its panel and three stacked option rows that share one
     * width.
     */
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
    /**
     * Cards are clipped to the viewport rectangle, and the scrollbar strip is laid out separately
     * below them.
     */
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
    /**
     * Passed to the scrollbar drawer so the thumb is styled as being dragged.
     */
    private boolean rolePresetScrollbarDragging;
    private int rolePresetScrollbarDragOffset;
    private String rolePresetStatus = "";
    /**
     * On by default, so hover tooltips show until turned off.
     */
    private boolean hoverTooltipsEnabled = true;
    /**
     * Starts at -1 so renderTopbarSection draws nothing until a real section position has been
     * stored.
     */
    private int topbarSectionY = -1;
    private int topbarSectionHeight;
    private int topbarActionSectionX = -1;
    private int topbarActionSectionWidth;
    private int topbarModeSectionX = -1;
    private int topbarModeSectionWidth;
    /**
     * Set just before handing control to the easy builder screen.
     */
    private boolean childScreenTransition;
    /**
     * When set, an item tooltip for the queued stack is drawn at the queued mouse position instead
     * of at once.
     */
    private boolean queueScaledItemTooltip;
    /**
     * Holds the item tooltip deferred from the scaled pass; reset to the empty stack after it is
     * drawn so it never repeats on a later frame.
     */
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
     * At most one percent edit of each kind can be active at a time, because each is held in a
     * single field. A null value means no edit of that kind is open.
     */
    private WeaponPoolPercentEdit activeWeaponPoolPercentEdit;
    /**
     * Non-null only while one armor pool row's percent is being typed; commitArmorPoolPercentEdit
     * clears it.
     */
    private ArmorPoolPercentEdit activeArmorPoolPercentEdit;
    private SkinPoolPercentEdit activeSkinPoolPercentEdit;
    /**
     * The armor set being put together before it is added to the pool. It starts with all four
     * stacks set to class_1799.field_8037 and the last constructor argument set to 10000.
     */
    private TaczNpcFirePolicySnapshot.ArmorPoolEntry armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, 10000);
    /**
     * Index of the armor piece last written, from 0 for head to 3 for feet. armorSlotIndexForStack
     * falls back to it when a stack's slot is unknown.
     */
    private int selectedArmorDraftSlot;
    /**
     * Pool index of the armor entry being edited; -1 means none, and previewArmorEntry ignores any
     * value outside the pool's range.
     */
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
    /**
     * Null means no button is held. lastRotateMs is 0 when there is no earlier rotation tick to
     * measure from.
     */
    private RotateDirection heldRotation;
    private long lastRotateMs;
    /**
     * A preview entity kept apart from the live one, together with the source it was made from and
     * a model key. When the key changes, that signals that the preview must be rebuilt.
     */
    private class_1309 detachedPreviewNpc;
    /**
     * Source NPC the cached preview was built from, compared by identity.
     */
    private class_1309 detachedPreviewSource;
    /**
     * Model or pose key of the cached preview; it is reset to the empty string whenever the cache
     * is cleared.
     */
    private String detachedPreviewModelKey = "";
    /**
     * Lets a preview rendering failure be logged only once, so repeated failures do not log on
     * every frame.
     */
    private boolean previewRenderFailureLogged;
    /**
     * Index into tourSteps of the tour step being shown; -1 means no tour is active.
     */
    private int activeTourIndex = -1;
    /**
     * Tour position to bring back after the next rebuild. The rebuild reads it once and resets it
     * to -1, so it is applied only a single time.
     */
    private int pendingTourIndex = -1;
    /**
     * Raised only around widget and tour step registration inside try/finally, so it is always
     * reset even if registration throws.
     */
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
    /**
     * Decides which branch of addCategoryFields runs; starts on OVERVIEW.
     */
    private Category activeCategory = Category.OVERVIEW;
    /**
     * Remembered even while advanced mode is off. activeAiSubCategory ignores it then, so the
     * user's last choice returns when advanced mode is turned back on.
     */
    private AiSubCategory aiSubCategory = AiSubCategory.ADVANCED;
    /**
     * A null toggle means its widget is not built, and the matching draft field then keeps its
     * previous value.
     */
    private Toggle taczFireNpcMode;
    private Toggle visualAlertIcons;
    private Toggle idleVisualScan;
    private Toggle idleFacingEnabled;
    private Toggle idleDamageAlert;
    private Toggle factionDefenseEnabled;
    private Toggle idleLastSeenMemory;
    private Toggle suppressionFire;
    /**
     * Basic and advanced variants are kept in separate fields; a single addAiPolicyFields call
     * assigns only the variant for its advanced flag and leaves the other one untouched.
     */
    private Toggle accuracyRamp;
    private Toggle advancedAccuracyRamp;
    private Toggle closeDetectionEnabled;
    private Toggle reload;
    /**
     * May be null, so both sound setters check it before syncing its value and button message with
     * the draft; shootSoundEnabled follows the same rule.
     */
    private Toggle detectedSoundEnabled;
    private Toggle soundDetectionEnabled;
    /**
     * Assigned by both the FIRE and AMMO branches, so it refers to the toggle from whichever of
     * those categories was built last; the same holds for fallbackToMelee and fallbackToUnarmed.
     */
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
    /**
     * Advanced counterparts of moveWhileFiring, retreatFire and burstFire, assigned only when
     * addAiPolicyFields runs with advanced set.
     */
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
     * Flyout input state is kept as text so it survives widget rebuilds; the defaults match those
     * the inline sound editor uses when no entry exists.
     */
    private String soundChoiceSearch = "";
    private String soundChoiceNamespaceFilter = "";
    /**
     * Sound id picked in the list but not yet stored; it is only written through
     * setSingleSoundChoice when Apply is clicked.
     */
    private String soundChoicePendingValue = "";
    /**
     * The sound choice settings are kept as the raw text the user typed, with defaults of "1",
     * "1", "0" and "16". They are not numbers until something parses them.
     */
    private String soundChoiceVolume = "1";
    /**
     * The defaults "1", "1", "0" and "16" match the fallbacks soundEntryJson and the clamp helpers
     * use for volume, pitch, delay and range.
     */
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
    private int soundChoiceStatusColor = COLOR_MUTED_TEXT;
    /**
     * Sound previews that have been started are collected here, so they can be found again later.
     * lastPreviewSoundId remembers the id of the last one played.
     */
    private final List<class_1113> activeSoundPreviews = new ArrayList<>();
    /**
     * A blank id makes stopSoundByLastId return without doing anything.
     */
    private String lastPreviewSoundId = "";
    /**
     * Profiles known to the library; a pose is only applied when its name is in this list.
     */
    private final List<String> poseLibraryProfiles = new ArrayList<>();
    private String poseLibraryDisplayRoot = "config/lorvifen_warfare/poses";
    /**
     * Records whether the pose library has already been requested, so the request is not sent
     * again each time the flyout opens.
     */
    private boolean poseLibraryRequested;
    /**
     * Pose finder geometry is recomputed by addPoseFlyoutWidgets on every rebuild rather than
     * cached across layouts.
     */
    private boolean poseFlyoutOpen;
    /**
     * Context string for the pose flyout. It is reset to the empty string whenever the active
     * category is not POSE.
     */
    private String poseFlyoutContext = "";
    private String poseFlyoutSelectedProfile = "";
    private String poseFlyoutSearch = "";
    private class_342 poseFlyoutSearchBox;
    /**
     * The poseFlyout geometry fields are read by renderPoseFlyout and are only drawn when
     * poseFlyoutWidth is positive, so zero means the layout is not yet set.
     */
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
    /**
     * Bounds of the clipped, scrollable content region used for the scissor in
     * renderScrollableContent.
     */
    private int contentAreaX;
    /**
     * Visible content band, whose top and bottom 8 pixels are excluded when testing whether a tour
     * step is in view.
     */
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;
    /**
     * The content scroll offset is measured against contentHeight. contentScrollOffset and the
     * drag offset together let the scrollbar thumb follow the mouse without jumping to the
     * pointer.
     */
    private int contentScrollOffset;
    /**
     * Total scrollable height; the scrollbar thumb shrinks as this grows past contentAreaHeight.
     */
    private int contentHeight;
    private boolean contentScrollbarDragging;
    private int contentScrollbarDragOffset;
    private Toggle supplyAmmo;
    private Toggle previewMouse;
    private Toggle grenadeEnabled;
    /**
     * May be null, so applyGrenadeChoice checks it before relabelling.
     */
    private class_4185 grenadeChoiceButton;
    private boolean grenadeChoiceFlyoutOpen;
    /**
     * The flyout rectangle and its inner list geometry are recomputed every time the grenade
     * button is added.
     */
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
    /**
     * Text boxes read through getBoxValue; while one is null, its cached string below keeps the
     * last value read.
     */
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

    /**
     * Distinguishes the AI category's general view from its advanced view; advanced controls
     * appear only when the draft is also in advanced mode.
     */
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

    /**
     * Sort order for the target entity list: by entity id or grouped by mod.
     */
    private enum TargetEntitySortMode {
        ID,
        MOD
    }

    /**
     * Cycles ALL, then CHECKED, then UNCHECKED, and back to ALL.
     */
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

    /**
     * Identifies which single-choice popup is open; values prefixed ADVANCED_ belong to the
     * advanced rule controls.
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
     * Stores a text box together with the rectangle it was placed at; scrollContent is true for
     * every box created in this file.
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
     * Titles one block of pose rows. The contexts list sets both the row order and the block
     * height.
     */
    private record PoseGroup(String titleKey, List<String> contexts) {}

    /**
     * One selectable faction. Null inputs become empty strings, and a blank label falls back to
     * the value, so label is never null.
     */
    private static final class FactionChoice {
        final String value;
        final String name;
        final String label;

        FactionChoice(String value, String name, String label) {
            this.value = value == null ? "" : value;
            this.name = name == null ? "" : name;
            // A blank label falls back to the value, which itself is never null after the line
            // above.
            this.label = label == null || label.isBlank() ? this.value : label;
        }

        /**
         * A blank or null selection never matches. Otherwise the trimmed text is compared,
         * ignoring case, with the value, the name and the label. For example, a choice of value 3,
         * name Bandits and label Bandits #3 matches " bandits ".
         */
        boolean matches(String selected) {
            String clean = selected == null ? "" : selected.trim();
            return !clean.isEmpty()
                    && (this.value.equalsIgnoreCase(clean) || this.name.equalsIgnoreCase(clean) || this.label.equalsIgnoreCase(clean));
        }
    }

    /**
     * Holds the result of weaponPreviewLayout. sidePreview decides whether the preview-follow
     * toggle sits in the preview column or beside the clear button.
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

    /**
     * OFFHAND lives in draft.gunLoadout, while RANGED and MELEE are top-level draft fields. The
     * three switches below must list the same kinds.
     */
    private enum WeaponPoolKind {
        RANGED,
        OFFHAND,
        MELEE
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
     * Callback given the toggle's new state after a change.
     */
    private interface ToggleChange {
        void changed(boolean value);
    }

    /**
     * contentY is y plus the scroll offset at registration, which is the step's position in
     * unscrolled content; fixed steps store y unchanged.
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
     * Names the failing pool kind so saveConfig can pick the category and gun hand to reveal. A
     * null message becomes empty text.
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
     * advanced tells whether the general ramp or the advanced ramp failed, which decides the AI
     * sub-category that is shown.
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
     * A null type filter becomes MISC, so typeFilter is never null after construction.
     */
    private static final class TargetEntityEntry {
        final String id;
        final TargetEntityTypeFilter typeFilter;

        TargetEntityEntry(String id, TargetEntityTypeFilter typeFilter) {
            this.id = id;
            // A null filter is stored as MISC, so typeFilter is never null on a constructed entry.
            this.typeFilter = typeFilter == null ? TargetEntityTypeFilter.MISC : typeFilter;
        }
    }

    /**
     * Mutable text and caret for one weapon percent box; nothing here bounds index to the pool's
     * size, so commit rechecks it against the live list.
     */
    private static final class WeaponPoolPercentEdit {
        final WeaponPoolKind kind;
        final int index;
        String text;
        int cursor;

        WeaponPoolPercentEdit(WeaponPoolKind kind, int index, String text, int cursor) {
            this.kind = kind;
            this.index = index;
            // A null text becomes empty so the caret clamp below has a length to work with.
            this.text = text == null ? "" : text;
            // Clamps the caret into [0, length]: with text "12.5", a caret of 9 becomes 4 and a
            // caret of -2 becomes 0.
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }

    /**
     * Same role as WeaponPoolPercentEdit, but with no kind field because only draft.armorPool is
     * addressed.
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
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    /**
     * Open edit for one draft.skinPool entry; its text and caret follow the same rules as the
     * weapon edit.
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
     * The x value is the sign applied to the yaw offset and the y value is the sign applied to the
     * pitch offset. RESET carries zeros because it is handled apart and never scaled.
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
     * A screen rectangle tied to a tooltip key and an optional server AI control key.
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
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }

        /**
         * Locked only when the region names a server control key, the server policy is known, and
         * ServerAiFeatureFields reports that key as not editable; regions with a null key are
         * never locked.
         */
        boolean isConfigLocked() {
            return serverAiControlKey != null && ServerAiClientState.known && !ServerAiFeatureFields.editable(ServerAiClientState.policy, serverAiControlKey);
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

    /**
     * Adapter the tab panel uses to read and change this screen's tab state. It also registers tab
     * buttons and tab tooltips on the screen.
     */
    private final class CategoryTabHost implements TaczNpcFireConfigTabPanel.Host<Category, AiSubCategory> {
        @Override
        public Iterable<Category> tabs() {
            // Every category is listed, FIRE included. The panel is expected to consult
            // isAvailable for each one.
            return List.of(Category.values());
        }

        @Override
        public boolean isAvailable(Category category) {
            return isCategoryAvailable(category);
        }

        @Override
        public boolean isActive(Category category) {
            return category == activeCategory;
        }

        @Override
        public String label(Category category) {
            return tr(category.labelKey);
        }

        @Override
        public String tooltip(Category category) {
            // Returns the raw tooltip key rather than resolved text.
            return category.tooltipKey;
        }

        @Override
        public void select(Category category) {
            switchCategory(category);
        }

        @Override
        public boolean showSubTabs(Category category) {
            // Sub-tabs appear only under the AI tab, only while AI is the active tab, and only
            // when the draft is in advanced mode.
            return category == Category.AI && activeCategory == Category.AI && draft.advancedMode;
        }

        @Override
        public Iterable<AiSubCategory> subTabs() {
            return List.of(AiSubCategory.GENERAL, AiSubCategory.ADVANCED);
        }

        @Override
        public String subLabel(AiSubCategory subCategory) {
            return aiSubCategoryLabel(subCategory);
        }

        @Override
        public String subTooltip(AiSubCategory subCategory) {
            // Both sub-tabs share this one tooltip key.
            return "tooltip.tacznpcfire.stance_mode";
        }

        @Override
        public void selectSubTab(AiSubCategory subCategory) {
            switchAiSubCategory(subCategory);
        }

        @Override
        public void addButton(int x, int y, int width, int height, String label, Runnable action) {
            method_37063(TaczNpcFireUiTheme.categoryButton(x, y, width, height, label, ignored -> action.run()));
        }

        @Override
        public boolean isSubActive(AiSubCategory value) {
            return value == aiSubCategory;
        }

        @Override
        public void addPageButton(int x, int y, int width, int height, String label, boolean selected, Runnable action) {
            // The selected state is captured once as a boolean when the button is built, so the
            // button does not follow later changes unless it is rebuilt.
            method_37063(TaczNpcFireUiTheme.selectedCategoryButton(x, y, width, height, label, () -> selected, ignored -> action.run()));
        }

        @Override
        public void addTooltip(int x, int y, int width, int height, String tooltipKey) {
            addWidgetHover(x, y, width, height, tooltipKey);
        }
    }

    /**
     * Each category carries three text keys: the tab label, the page title and the tab tooltip.
     * Declaration order is the order tabs() reports.
     */
    private enum Category {
        OVERVIEW("screen.tacznpcfire.category.overview", "screen.tacznpcfire.category.overview.title", "tooltip.tacznpcfire.category.overview"),
        FIRE("screen.tacznpcfire.category.fire", "screen.tacznpcfire.category.fire.title", "tooltip.tacznpcfire.category.fire"),
        AI("screen.tacznpcfire.category.ai", "screen.tacznpcfire.category.ai.title", "tooltip.tacznpcfire.category.ai"),
        POSE("screen.tacznpcfire.category.pose", "screen.tacznpcfire.category.pose.title", "tooltip.tacznpcfire.category.pose"),
        COVER("screen.tacznpcfire.category.cover", "screen.tacznpcfire.category.cover.title", "tooltip.tacznpcfire.category.cover"),
        AMMO("screen.tacznpcfire.category.ammo", "screen.tacznpcfire.category.ammo.title", "tooltip.tacznpcfire.category.ammo"),
        GUN("screen.tacznpcfire.category.gun", "screen.tacznpcfire.category.gun.title", "tooltip.tacznpcfire.category.gun"),
        ARMOR("screen.tacznpcfire.category.armor", "screen.tacznpcfire.category.armor.title", "tooltip.tacznpcfire.category.armor"),
        MELEE("screen.tacznpcfire.category.melee", "screen.tacznpcfire.category.melee.title", "tooltip.tacznpcfire.category.melee"),
        GRENADE("screen.tacznpcfire.category.grenade", "screen.tacznpcfire.category.grenade.title", "tooltip.tacznpcfire.category.grenade"),
        TARGETS("screen.tacznpcfire.category.targets", "screen.tacznpcfire.category.targets.title", "tooltip.tacznpcfire.category.targets"),
        VISUAL("screen.tacznpcfire.category.visual", "screen.tacznpcfire.category.visual.title", "tooltip.tacznpcfire.category.visual");

        final String labelKey;
        final String titleKey;
        final String tooltipKey;

        Category(String labelKey, String titleKey, String tooltipKey) {
            this.labelKey = labelKey;
            this.titleKey = titleKey;
            this.tooltipKey = tooltipKey;
        }
    }

    /**
     * Filter over entity kinds, each with a label key. ALL matches every kind.
     */
    private enum TargetEntityTypeFilter {
        ALL("screen.tacznpcfire.targets.type_all"),
        PLAYER("screen.tacznpcfire.targets.type_player"),
        HOSTILE("screen.tacznpcfire.targets.type_hostile"),
        CREATURE("screen.tacznpcfire.targets.type_creature"),
        WATER("screen.tacznpcfire.targets.type_water"),
        AMBIENT("screen.tacznpcfire.targets.type_ambient"),
        MISC("screen.tacznpcfire.targets.type_misc");

        final String labelKey;

        TargetEntityTypeFilter(String labelKey) {
            this.labelKey = labelKey;
        }

        /**
         * The cycle order differs from declaration order: ALL, HOSTILE, CREATURE, WATER, AMBIENT,
         * PLAYER, MISC, then back to ALL.
         */
        TargetEntityTypeFilter next() {
            return switch (this) {
                case ALL -> HOSTILE;
                case PLAYER -> MISC;
                case HOSTILE -> CREATURE;
                case CREATURE -> WATER;
                case WATER -> AMBIENT;
                case AMBIENT -> PLAYER;
                case MISC -> ALL;
            };
        }

        boolean matches(TargetEntityTypeFilter type) {
            return this == ALL || this == type;
        }
    }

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

    @Override
    protected void method_25426() {
        childScreenTransition = false;
        // Capture the pending tour index before anything is cleared, then reset it so a later
        // rebuild does not restore it again.
        int restoreTourIndex = pendingTourIndex;
        pendingTourIndex = -1;
        // Every list is refilled by this pass. Without clearing, a second call would hold the
        // previous layout's entries next to the new ones.
        fields.clear();
        gunSlots.clear();
        meleeSlots.clear();
        armorSlots.clear();
        // Layout caches are reset so nothing computed for the previous screen size or category is
        // reused.
        inventoryCatalog.invalidate();
        gunSlotLayout.invalidate();
        meleeSlotLayout.invalidate();
        armorSlotLayout.invalidate();
        weaponPoolControls.clear();
        gunPresetHits.clear();
        weaponPoolPercentRegions.clear();
        armorPoolControls.clear();
        armorPoolPercentRegions.clear();
        skinPoolControls.clear();
        skinPoolPercentRegions.clear();
        skinPoolValueBoxes.clear();
        widgetHoverRegions.clear();
        quickNavRegions.clear();
        tourSteps.clear();
        modeControlledWidgets.clear();
        masterControlledWidgets.clear();
        serverControlledWidgets.clear();
        buildingAdvancedControls = false;
        scrollControlledWidgets.clear();
        customRenderedWidgets.clear();
        inputFrames.clear();
        fxSectionHeaders.clear();
        toggles.clear();
        targetTagSummaryRows.clear();
        // No tour step is active until the very end, where it is set again only if a pending index
        // was captured.
        activeTourIndex = -1;
        // Every widget reference is nulled so that a widget belonging to a category or flyout this
        // pass does not build stays null rather than pointing at an old widget.
        taczFireNpcMode = null;
        visualAlertIcons = null;
        idleVisualScan = null;
        idleFacingEnabled = null;
        idleDamageAlert = null;
        factionDefenseEnabled = null;
        idleLastSeenMemory = null;
        suppressionFire = null;
        accuracyRamp = null;
        advancedAccuracyRamp = null;
        closeDetectionEnabled = null;
        reload = null;
        detectedSoundEnabled = null;
        soundDetectionEnabled = null;
        ammoAwareSwitching = null;
        fallbackToMelee = null;
        fallbackToUnarmed = null;
        betterCombatCompatibility = null;
        coverEnabled = null;
        coverOnReload = null;
        coverOnDamage = null;
        coverOnLowHealth = null;
        coverOnRepeatedDamage = null;
        coverOnGrenade = null;
        coverPeekEnabled = null;
        ammoExhaustionRecovery = null;
        shootSoundEnabled = null;
        moveWhileFiring = null;
        retreatFire = null;
        burstFire = null;
        advancedMoveWhileFiring = null;
        advancedRetreatFire = null;
        advancedBurstFire = null;
        fireModesButton = null;
        rolePresetButton = null;
        stanceModeButton = null;
        advancedDefaultStanceButton = null;
        stanceButton = null;
        advancedStanceButton = null;
        advancedEngagementModeButton = null;
        advancedConditionButton = null;
        fireRateModeButton = null;
        advancedFactionButton = null;
        advancedTargetEntityButton = null;
        advancedTagButton = null;
        tacticalModeButton = null;
        idleMovementModeButton = null;
        idleWeaponPoseButton = null;
        idleSoundInvestigationButton = null;
        routePointsButton = null;
        movementSpeedsButton = null;
        meleeDamagePolicyButton = null;
        meleeAttackSpeedPolicyButton = null;
        rangedDamagePolicyButton = null;
        reloadPolicyButton = null;
        supplyAmmo = null;
        previewMouse = null;
        grenadeEnabled = null;
        grenadeChoiceButton = null;
        targetSearchBox = null;
        skinTextureSearchBox = null;
        skinPlayerBox = null;
        skinUrlBox = null;
        newSkinPoolValueBox = null;
        targetTagRulesEnabled = null;
        targetTagsAttackSameFaction = null;
        targetTagEntryBox = null;
        targetModFilterButton = null;
        targetJsonProfileBox = null;
        targetJsonLoadLayout = null;
        targetJsonSaveAsLayout = null;
        npcCloneSaveNameBox = null;
        npcCloneSaveAsLayout = null;
        tacticalMoveStepBox = null;
        tacticalStepSpeedBox = null;
        routePointXBox = null;
        routePointYBox = null;
        routePointZBox = null;
        routeEditorLayout = null;
        soundChoiceSearchBox = null;
        soundChoiceVolumeBox = null;
        soundChoicePitchBox = null;
        soundChoiceDelayBox = null;
        soundChoiceRangeBox = null;
        allySpacingBox = null;
        approachDistanceBox = null;
        retreatDistanceBox = null;
        movementDefaultSpeedBox = null;
        movementMoveFireSpeedBox = null;
        movementTacticalStepBox = null;
        movementRetreatFireSpeedBox = null;
        movementReloadMultiplierBox = null;
        fireModeBurstCountBox = null;
        fireModeBurstPauseBox = null;
        damagePolicyCustomBox = null;
        poseFlyoutSearchBox = null;
        // Drag flags are cleared so a drag in progress does not carry over into the rebuilt
        // layout.
        targetEntityScrollDragging = false;
        armorPoolScrollbarDragging = false;

        // Fall back to OVERVIEW when the remembered category is no longer available.
        if (!isCategoryAvailable(activeCategory)) {
            activeCategory = Category.OVERVIEW;
        }
        // Outside advanced mode the AI sub-category is forced to GENERAL.
        if (!draft.advancedMode) {
            aiSubCategory = AiSubCategory.GENERAL;
        }
        // Fire-mode, choice and movement-speed flyouts survive only in FIRE. The one exception is
        // a sound choice flyout while VISUAL is active; for example, VISUAL with a non-sound
        // choice open still resets the type to NONE.
        if (activeCategory != Category.FIRE
                && (activeCategory != Category.VISUAL || !isSoundChoiceFlyout(choiceFlyoutType))) {
            fireModeFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            movementSpeedFlyoutOpen = false;
        }
        // This runs after the check above. In FIRE, which that check skips, an open sound choice
        // flyout is closed through closeSoundChoiceFlyout instead of only resetting the type.
        if (activeCategory != Category.VISUAL && isSoundChoiceFlyout(choiceFlyoutType)) {
            closeSoundChoiceFlyout();
        }
        // Each of these checks keeps a flyout open only while its owning category is active.
        if (activeCategory != Category.AI) {
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (activeCategory != Category.MELEE && activeCategory != Category.GUN) {
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
        }
        if (activeCategory != Category.AMMO) {
            reloadPolicyFlyoutOpen = false;
        }
        if (activeCategory != Category.GRENADE) {
            grenadeChoiceFlyoutOpen = false;
        }
        // The tag flyout also closes when tag rules are switched off in the draft, even within
        // TARGETS.
        if (activeCategory != Category.TARGETS || !draft.targetTagRulesEnabled) {
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        }
        if (activeCategory != Category.POSE) {
            poseFlyoutOpen = false;
            poseFlyoutContext = "";
        }

        int panelWidth = panelWidth();
        int left = panelLeft(panelWidth);
        int top = panelTop();
        int contentX = contentX(left);
        int contentWidth = contentWidth(panelWidth);
        // Example: editorHeight 300 and panel top 20 give bottom 288, contentAreaY 62 and height
        // max(80, 288 - 62 - 12) = 214. A very short editor still gets 80.
        int bottom = editorHeight() - 12;
        contentAreaX = contentX;
        contentAreaY = top + 42;
        contentAreaWidth = contentWidth;
        contentAreaHeight = Math.max(80, bottom - contentAreaY - 12);
        // Clamp the kept scroll offset into 0..maxContentScroll(). This happens before
        // contentHeight is zeroed for this pass. Example: offset 500 with a maximum of 120 becomes
        // 120, and a negative maximum yields 0.
        contentScrollOffset = Math.max(0, Math.min(contentScrollOffset, maxContentScroll()));
        contentHeight = 0;
        // Fields start above the content area by the scroll offset, so scrolled-out rows get
        // positions above the visible top.
        int y = contentAreaY - contentScrollOffset;
        // The category column is 160 px wide and sits 8 px left of the panel, so its x is left -
        // 168.
        addCategoryButtons(left - 160 - 8, top + 16, 160);

        topbarSectionY = 16;
        // The mode section's position comes from the measured topbar, while the action section is
        // fixed at x 16 with width 424.
        TaczNpcFireTopbarLayout.Layout topbar =
                TaczNpcFireTopbarLayout.measure(contentX, 16, contentWidth);
        topbarSectionHeight = 20;
        topbarActionSectionX = 16;
        topbarActionSectionWidth = 424;
        topbarModeSectionX = topbar.mode().x();
        topbarModeSectionWidth = topbar.mode().width();

        // History back/forward buttons pick their icon from the forward flag and are gated by
        // allowEditorNavigation. restoringEditorHistory is true only while switchCategory runs,
        // and finally clears it even if that call throws.
        editorHistory.addLocalButtons((bx, by, forward, label, action) -> method_37063(TaczNpcFireUiTheme.toolbarButton(
                bx,
                by,
                20,
                20,
                label,
                forward ? TaczNpcFireUiSkinRenderer.ToolbarIcon.FORWARD : TaczNpcFireUiSkinRenderer.ToolbarIcon.BACK,
                action
        )), this::allowEditorNavigation, category -> {
            restoringEditorHistory = true;
            try {
                switchCategory(category);
            } finally {
                restoringEditorHistory = false;
            }
        });
        // Toolbar buttons share y 16 and are placed by fixed x offsets, 26 px apart up to reset at
        // 198, with clone at 228.
        addToolbarButton(
                68,
                16,
                "screen.tacznpcfire.editor.editors",
                "screen.tacznpcfire.editor.editors",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.EDITORS,
                ignored -> openEditorHub()
        );
        // "New" replaces the draft with the JSON encoding of the default snapshot.
        addToolbarButton(
                94,
                16,
                "screen.tacznpcfire.editor.new",
                "screen.tacznpcfire.editor.new",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CREATE_NEW,
                ignored -> replaceEditorDraft(TaczNpcFireProfileCodec.toJson(TaczNpcFirePolicySnapshot.defaults()))
        );
        addToolbarButton(
                120,
                16,
                "screen.tacznpcfire.load",
                "tooltip.tacznpcfire.load",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.LOAD,
                ignored -> openTargetJsonFlyout(TargetJsonFlyoutMode.IMPORT)
        );
        addToolbarButton(
                146,
                16,
                "screen.tacznpcfire.save",
                "tooltip.tacznpcfire.save",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE,
                ignored -> saveConfig()
        );
        addToolbarButton(
                172,
                16,
                "screen.tacznpcfire.save_as",
                "tooltip.tacznpcfire.save_as",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE_AS,
                ignored -> openTargetJsonFlyout(TargetJsonFlyoutMode.EXPORT)
        );
        // "Reset" replaces the draft with initialProfileJson instead of the defaults.
        addToolbarButton(
                198,
                16,
                "screen.tacznpcfire.editor.reset",
                "screen.tacznpcfire.editor.reset",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.RESET,
                ignored -> replaceEditorDraft(initialProfileJson)
        );
        addToolbarButton(
                228,
                16,
                "screen.tacznpcfire.entity_clone.save",
                "tooltip.tacznpcfire.entity_clone.save",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CLONE,
                ignored -> openNpcCloneSaveAs()
        );
        addHelpButton(254, 16, "tooltip.tacznpcfire.tutorial");
        addHoverToggleButton(280, 16);

        addButton(topbar.easyBuildX(), topbar.flatY(), 68, "screen.tacznpcfire.easy_builder",
                "tooltip.tacznpcfire.easy_builder", ignored -> openEasyNpcBuilder());
        // The preset button's position and width are stored before the button and
        // layoutRolePresetFlyout use them, so they match this pass's topbar.
        rolePresetButtonX = topbar.presetsX();
        rolePresetButtonY = topbar.flatY();
        rolePresetButtonWidth = 58;
        rolePresetButton = addButton(
                rolePresetButtonX,
                rolePresetButtonY,
                rolePresetButtonWidth,
                "screen.tacznpcfire.presets",
                "tooltip.tacznpcfire.presets",
                ignored -> toggleRolePresetFlyout()
        );
        layoutRolePresetFlyout();
        addTopbarTaczFireNpcMode(topbar.flatY(), topbar.modeControlX(), topbar.modeControlWidth());

        // Flyout exclusion runs in a fixed order, and each open flyout closes the ones it lists.
        // An earlier check therefore wins: with fire-mode and reload-policy both open, the
        // fire-mode check closes reload-policy before its own check runs.
        if (rolePresetFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (targetModFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            fireModeFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (fireModeFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (grenadeChoiceFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (choiceFlyoutType != ChoiceFlyoutType.NONE) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (movementSpeedFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (tacticalMoveFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (routePointsFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
        }
        if (damagePolicyFlyout != DamagePolicyFlyout.NONE) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
            reloadPolicyFlyoutOpen = false;
            // This catches a damage flyout shown in the wrong one of its two categories. Example:
            // a MELEE flyout while GUN is active is closed here, since the earlier category check
            // only covered categories that are neither MELEE nor GUN.
            if (damagePolicyFlyout == DamagePolicyFlyout.MELEE && activeCategory != Category.MELEE
                    || damagePolicyFlyout == DamagePolicyFlyout.RANGED && activeCategory != Category.GUN) {
                damagePolicyFlyout = DamagePolicyFlyout.NONE;
            }
        }
        if (reloadPolicyFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            if (activeCategory != Category.AMMO) {
                reloadPolicyFlyoutOpen = false;
            }
        }
        // JSON, clone save-as and pose flyout widgets are added before the category fields. The
        // remaining flyouts are added after them.
        if (targetJsonFlyoutMode != TargetJsonFlyoutMode.NONE) {
            addTargetJsonFlyoutWidgets(contentX, top, contentWidth);
        }
        if (npcCloneSaveAsOpen) {
            addNpcCloneSaveAsWidget();
        }
        if (poseFlyoutOpen) {
            addPoseFlyoutWidgets();
        }

        // Fields are inset 8 px on each side. The width never drops below 1; for example,
        // contentWidth 10 gives max(1, -6) = 1.
        addCategoryFields(contentX + 8, y, Math.max(1, contentWidth - 16));
        addQuickNavTourStep();
        if (isSoundChoiceFlyout(choiceFlyoutType)) {
            addSoundChoiceFlyoutWidgets(contentX, top, contentWidth);
        }
        if (fireModeFlyoutOpen) {
            addFireModeFlyoutWidgets(contentX, top, contentWidth);
        }
        if (movementSpeedFlyoutOpen) {
            addMovementSpeedFlyoutWidgets(contentX, top, contentWidth);
        }
        if (tacticalMoveFlyoutOpen) {
            addTacticalMoveFlyoutWidgets(contentX, top, contentWidth);
        }
        if (routePointsFlyoutOpen) {
            addRoutePointsFlyoutWidgets(contentX, top, contentWidth);
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            addTargetTagFlyoutWidgets(contentX, top, contentWidth);
        }
        if (damagePolicyFlyout != DamagePolicyFlyout.NONE) {
            addDamagePolicyFlyoutWidgets(contentX, top, contentWidth);
        }
        if (reloadPolicyFlyoutOpen) {
            addReloadPolicyFlyoutWidgets(contentX, top, contentWidth);
        }
        // Runs after every widget of this pass has been added.
        applyMasterEnabledState();

        // Restore the captured tour position, clamped to the last step. Example: pending index 7
        // with 5 steps gives 4. With no steps the index stays -1.
        if (restoreTourIndex >= 0 && !tourSteps.isEmpty()) {
            activeTourIndex = Math.min(restoreTourIndex, tourSteps.size() - 1);
        }
    }

    private void addQuickNavTourStep() {
        // No tour step unless the content scrolls and a quick nav is actually shown: the advanced
        // nav, or the visual category's own view.
        if (maxContentScroll() <= 0 || !advancedQuickNavActive() && activeCategory != Category.VISUAL) {
            return;
        }
        if (activeCategory == Category.VISUAL) {
            int w = quickNavWidth();
            registeringFixedTourStep = true;
            try {
                // The visual category spans two nav widths right-aligned with a 14 px inset, for
                // example w = 40 gives a box 86 wide starting 94 px left of the content's right
                // edge.
                addTourStep(contentAreaX + contentAreaWidth - w * 2 - 14, contentAreaY + 6, w * 2 + 6, 20,
                        tr("screen.tacznpcfire.quick_view"), "tooltip.tacznpcfire.quick_view");
            } finally {
                registeringFixedTourStep = false;
            }
            return;
        }
        int navWidth = quickNavWidth();
        // Right-aligns the nav 8 px from the content edge, but never left of a 4 px inset when the
        // area is narrow.
        int navX = Math.max(contentAreaX + 4, contentAreaX + contentAreaWidth - navWidth - 8);
        int navY = contentAreaY + 8;
        int count = activeCategory == Category.VISUAL ? 2 : advancedQuickNavCount();
        // One 20 px header row plus 20 px per entry, so 3 entries give 80; the box starts 20 above
        // navY to cover that header.
        int height = 20 + count * 20;
        registeringFixedTourStep = true;
        try {
            addTourStep(navX - 4, navY - 20, navWidth + 8, height, tr("screen.tacznpcfire.quick_view"),
                    "tooltip.tacznpcfire.quick_view");
        } finally {
            registeringFixedTourStep = false;
        }
    }

    private void addPoseFlyoutWidgets() {
        // Caps the flyout at 640x360 and keeps an 8 px margin on each side. An editor 500 wide
        // gives width 484 at x = 8.
        poseFlyoutWidth = Math.min(640, editorWidth() - 16);
        poseFlyoutHeight = Math.min(360, editorHeight() - 16);
        poseFlyoutX = Math.max(8, (editorWidth() - poseFlyoutWidth) / 2);
        poseFlyoutY = Math.max(8, (editorHeight() - poseFlyoutHeight) / 2);
        int searchFrameX = poseFlyoutX + 84;
        int searchFrameY = poseFlyoutY + 48;
        int searchFrameWidth = poseFlyoutWidth - 100;
        poseFlyoutSearchBox = new DwEditorTextField(field_22793, searchFrameX, searchFrameY, searchFrameWidth, 18,
                TaczNpcFireText.literal(tr("screen.tacznpcfire.pose.search")));
        setBoxMaxLength(poseFlyoutSearchBox, 96);
        setBoxBordered(poseFlyoutSearchBox, false);
        // Restores the previous search text so a rebuild does not wipe what the user typed.
        setBoxValue(poseFlyoutSearchBox, poseFlyoutSearch);
        method_37063(poseFlyoutSearchBox);
        poseFlyoutListX = poseFlyoutX + 12;
        poseFlyoutListY = poseFlyoutY + 76;
        poseFlyoutListWidth = poseFlyoutWidth - 24;
        poseFlyoutActionWidth = 92;
        poseFlyoutActionY = poseFlyoutY + poseFlyoutHeight - 30;
        // Cancel is right-aligned 12 px from the edge, with Apply 8 px to its left. For x = 8 and
        // width 484, cancel sits at 388 and apply at 288.
        poseFlyoutCancelX = poseFlyoutX + poseFlyoutWidth - 12 - poseFlyoutActionWidth;
        poseFlyoutApplyX = poseFlyoutCancelX - 8 - poseFlyoutActionWidth;
    }

    private void openPoseFinder(String context) {
        TaczNpcPoseBindingSet.Binding current = poseBindings().binding(context);
        clearOpenFlyoutState();
        poseFlyoutOpen = true;
        poseFlyoutContext = context;
        // Only a binding in custom mode preselects its profile; any other mode starts with nothing
        // selected.
        poseFlyoutSelectedProfile = current != null && "custom".equals(current.mode) ? current.profile : "";
        poseFlyoutScroll = 0;
        poseLibraryRequested = true;
        TaczNpcFireNetwork.requestPoseLibrary(entityId);
        method_37067();
        method_25426();
    }

    private java.util.List<String> filteredPoseProfiles() {
        // Reads the live box when it exists and writes the text back into poseFlyoutSearch, so the
        // query survives the box being recreated.
        String query = poseFlyoutSearchBox == null ? poseFlyoutSearch : getBoxValue(poseFlyoutSearchBox);
        poseFlyoutSearch = query == null ? "" : query;
        String normalized = poseFlyoutSearch.trim().toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        // A selected profile missing from the library is listed first, when it matches the query.
        // This keeps the current binding visible before the library arrives, though it cannot be
        // applied.
        if (!poseFlyoutSelectedProfile.isBlank()
                && !poseLibraryProfiles.contains(poseFlyoutSelectedProfile)
                && (normalized.isBlank()
                || poseFlyoutSelectedProfile.toLowerCase(Locale.ROOT).contains(normalized))) {
            result.add(poseFlyoutSelectedProfile);
        }
        for (String profile : poseLibraryProfiles) {
            // Matching is a case-insensitive substring test on the trimmed query; a blank query
            // keeps every profile.
            if (normalized.isBlank() || profile.toLowerCase(Locale.ROOT).contains(normalized)) {
                result.add(profile);
            }
        }
        return result;
    }

    private int clampPoseFlyoutScroll(int value) {
        // Limits scrolling so the last 11 entries fill the list. For 15 matches the range is 0 to
        // 4, and for fewer than 11 it is always 0.
        return Math.max(0, Math.min(value, Math.max(0, filteredPoseProfiles().size() - 11)));
    }

    private void applyPoseFinderSelection() {
        // Requires a context and a selection that exists in the loaded library, so the prepended
        // unknown profile is rejected.
        if (poseFlyoutContext.isBlank() || poseFlyoutSelectedProfile.isBlank()
                || !poseLibraryProfiles.contains(poseFlyoutSelectedProfile)) {
            return;
        }
        TaczNpcPoseBindingSet set = poseBindings();
        set.setBinding(poseFlyoutContext,
                TaczNpcPoseBindingSet.Binding.custom(poseFlyoutSelectedProfile));
        // The binding set is written back explicitly after the change, then the flyout closes and
        // the pose category refreshes.
        storePoseBindings(set);
        poseFlyoutOpen = false;
        poseFlyoutContext = "";
        refreshPoseCategory();
    }

    private void addCategoryButtons(int x, int y, int width) {
        categoryTabPanel.rebuild(categoryTabHost, x, y, width);
    }

    private void addTopbarTaczFireNpcMode(int y, int modeX, int modeWidth) {
        registeringFixedTourStep = true;
        try {
            taczFireNpcMode = addToggle(modeX, y, modeWidth, "screen.tacznpcfire.tacz_fire_npc_mode",
                    "tooltip.tacznpcfire.tacz_fire_npc_mode", draft.taczFireNpc,
                    v -> {
                        // One toggle drives both the NPC fire flag and the overall enabled flag.
                        draft.taczFireNpc = v;
                        draft.enabled = v;
                        // Switching off while the fire mode flyout is open closes all three
                        // related flyouts and rebuilds instead of calling applyMasterEnabledState.
                        if (!v && fireModeFlyoutOpen) {
                            fireModeFlyoutOpen = false;
                            movementSpeedFlyoutOpen = false;
                            tacticalMoveFlyoutOpen = false;
                            method_37067();
                            method_25426();
                            return;
                        }
                        applyMasterEnabledState();
                    });
        } finally {
            registeringFixedTourStep = false;
        }
        markToggleFixed(taczFireNpcMode);
    }

    private void layoutRolePresetFlyout() {
        rolePresetFlyoutWidth = Math.min(640, editorWidth() - 24);
        int lines = 1;
        for (TaczNpcFireRolePreset preset : TaczNpcFireRolePreset.values()) {
            // Height follows the preset whose description wraps to the most lines at 182 px.
            lines = Math.max(lines, rolePresetDescriptionLines(preset, 182).size());
        }
        // The 220 floor wins over the editor bound. For example, 10 lines give 20 + 110 + 48 =
        // 178, which becomes 220.
        rolePresetViewportHeight = Math.max(220, Math.min(editorHeight() - 114, 20 + lines * 11 + 48));
        // Total height is a 30 px title, the viewport, an 8 px gap, a 13 px scrollbar and a 26 px
        // footer.
        rolePresetFlyoutHeight = 30 + rolePresetViewportHeight + 8 + 13 + 26;
        rolePresetFlyoutX = (editorWidth() - rolePresetFlyoutWidth) / 2;
        rolePresetFlyoutY = (editorHeight() - rolePresetFlyoutHeight) / 2;
        rolePresetViewportX = rolePresetFlyoutX + 12;
        rolePresetViewportY = rolePresetFlyoutY + 30;
        rolePresetViewportWidth = rolePresetFlyoutWidth - 24;
        rolePresetScrollbarX = rolePresetViewportX;
        rolePresetScrollbarY = rolePresetViewportY + rolePresetViewportHeight + 8;
        rolePresetScrollbarWidth = rolePresetViewportWidth;
        // Scroll is clamped again because a resize can change the viewport width and shrink the
        // allowed range.
        rolePresetScroll = RolePresetGalleryLayout.clampScroll(rolePresetScroll,
                rolePresetViewportWidth, rolePresetContentWidth());
    }

    private void toggleRolePresetFlyout() {
        // Widget values are copied into the draft before the rebuild, which would otherwise
        // discard them.
        syncDraftFromWidgets();
        // The new state is taken before clearOpenFlyoutState, since that call may reset this flag.
        boolean open = !rolePresetFlyoutOpen;
        clearOpenFlyoutState();
        rolePresetFlyoutOpen = open;
        method_37067();
        method_25426();
    }

    private void openEasyNpcBuilder() {
        syncDraftFromWidgets();
        clearOpenFlyoutState();
        childScreenTransition = true;
        // Passes this screen as the parent and applyEasyBuilder as the callback that receives the
        // result.
        class_310.method_1551().method_1507(new TaczNpcFireEasyBuilderScreen(this, this::applyEasyBuilder));
    }

    private void applyEasyBuilder(TaczNpcFireEasyBuilder.Build build) {
        // A null build, such as one from a cancelled builder, leaves the draft and status
        // untouched.
        if (build == null) {
            return;
        }
        build.applyTo(draft);
        targetJsonStatus = "";
        rolePresetStatus = tr("screen.tacznpcfire.easy_builder.applied",
                tr("screen.tacznpcfire.easy_builder.level." + build.level().id()));
    }

    private void applyRolePreset(TaczNpcFireRolePreset preset) {
        if (preset == null) {
            return;
        }
        // Current edits are synced first so the preset applies on top of them instead of being
        // lost on rebuild.
        syncDraftFromWidgets();
        preset.applyTo(draft);
        clearOpenFlyoutState();
        targetJsonStatus = "";
        rolePresetStatus = tr("screen.tacznpcfire.presets.applied", rolePresetName(preset));
        method_37067();
        method_25426();
    }

    private String rolePresetName(TaczNpcFireRolePreset preset) {
        return tr("screen.tacznpcfire.presets." + preset.id());
    }

    private String rolePresetDescription(TaczNpcFireRolePreset preset) {
        return tr("screen.tacznpcfire.presets." + preset.id() + ".description");
    }

    private java.util.List<String> rolePresetDescriptionLines(TaczNpcFireRolePreset preset, int maxWidth) {
        java.util.List<String> lines = new ArrayList<>();
        // A '|' in the translated text starts a new section, with a blank line between sections.
        // "A | B" yields A, "", B before wrapping.
        String[] sections = rolePresetDescription(preset).split("\\|");
        for (int i = 0; i < sections.length; i++) {
            appendRolePresetWrappedLine(lines, sections[i].trim(), maxWidth);
            if (i + 1 < sections.length) {
                lines.add("");
            }
        }
        return lines;
    }

    private void appendRolePresetWrappedLine(java.util.List<String> lines, String text, int maxWidth) {
        String remaining = text == null ? "" : text.trim();
        // Width is floored at 8 px so a tiny or negative maxWidth still makes progress.
        int cleanWidth = Math.max(8, maxWidth);
        if (remaining.isEmpty()) {
            lines.add("");
            return;
        }
        // Greedy wrap: while the text is too wide, it finds the longest prefix that fits as
        // measured by method_1727.
        while (field_22793.method_1727(remaining) > cleanWidth) {
            int fittingEnd = 1;
            int lastWhitespace = -1;
            for (int i = 1; i <= remaining.length()
                    && field_22793.method_1727(remaining.substring(0, i)) <= cleanWidth; i++) {
                fittingEnd = i;
                if (Character.isWhitespace(remaining.charAt(i - 1))) {
                    lastWhitespace = i - 1;
                }
            }
            // Breaks at the last whitespace when one lies past index 0; otherwise it hard-breaks
            // inside the word.
            int splitAt = lastWhitespace > 0 ? lastWhitespace : fittingEnd;
            String line = remaining.substring(0, Math.max(1, splitAt)).trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
            // At least one character is consumed per pass, so a single glyph wider than the limit
            // cannot loop forever.
            remaining = remaining.substring(Math.max(1, splitAt)).trim();
            if (remaining.isEmpty()) {
                return;
            }
        }
        lines.add(remaining);
    }

    private int rolePresetContentWidth() {
        // Gallery width for all presets laid out as 200 px cards with 10 px gaps.
        return RolePresetGalleryLayout.contentWidth(TaczNpcFireRolePreset.values().length, 200, 10);
    }

    private int rolePresetMaxScroll() {
        return RolePresetGalleryLayout.maxScroll(rolePresetViewportWidth, rolePresetContentWidth());
    }

    private int rolePresetScrollbarThumbWidth() {
        return RolePresetGalleryLayout.thumbWidth(rolePresetScrollbarWidth,
                rolePresetViewportWidth, rolePresetContentWidth());
    }

    private int rolePresetScrollbarThumbX() {
        // The thumb offset maps the current scroll onto the scrollbar track, starting from the
        // track's left edge.
        return rolePresetScrollbarX + RolePresetGalleryLayout.thumbOffset(
                rolePresetScroll, rolePresetScrollbarWidth, rolePresetViewportWidth, rolePresetContentWidth());
    }

    /**
     * Shared layout: with width 600 outside AI, controlWidth is min(600, 560) = 560, pairGap is 32
     * because 560 >= 500, column is min(210, max(150, 264)) = 210, rightX is x + 242, actionWidth
     * is 164 and half is min(220, max(120, 276)) = 220. With width 300, pairGap drops to 12,
     * column is clamped up to 150, rightX becomes x + 162 and half becomes 146.
     */
    private void addCategoryFields(int x, int y, int width) {
        int controlWidth = activeCategory == Category.AI ? aiBodyWidth(width) : Math.min(width, 560);
        int pairGap = controlWidth >= 500 ? 32 : 12;
        int column = Math.min(210, Math.max(150, (controlWidth - pairGap) / 2));
        int rightX = x + column + pairGap;
        int actionWidth = Math.min(164, column);
        int half = Math.min(220, Math.max(120, (controlWidth - 8) / 2));
        // Cards start 28 below y, and controls start a further 24 below inside the first card, so
        // y + 52 is where most branches place their first row.
        int firstCardY = y + 28;
        int firstControlY = firstCardY + 24;
        // OVERVIEW has no inputs: it stacks one tour step and one hover region per section, 10
        // pixels apart. Each hover region is 8 pixels wider than its panel on either side, and
        // panels are never narrower than 320.
        if (activeCategory == Category.OVERVIEW) {
            int panelY = firstCardY;
            int panelWidth = Math.max(320, width - 16);
            for (TaczNpcFireOverviewModel.Section section : overviewSections()) {
                int panelHeight = overviewSectionHeight(section);
                addTourStep(x, panelY, panelWidth, panelHeight, tr(section.titleKey()), section.tooltipKey());
                addWidgetHover(x - 8, panelY, panelWidth + 16, panelHeight, section.tooltipKey());
                panelY += panelHeight + 10;
            }
            recordContentBottom(panelY + 4);
            return;
        }
        if (activeCategory == Category.FIRE) {
            y = firstControlY;
            stanceModeButton = addStanceModeButton(x, y, actionWidth);
            addMasterControlled(stanceModeButton);
            // In advanced mode the stance button moves from the right column to its own row below
            // the condition fields, so advancedRuleFieldHeight() must match the space those fields
            // take or later rows overlap them.
            if (draft.advancedMode) {
                advancedConditionButton = addAdvancedConditionButton(rightX, y, actionWidth);
                addMasterControlled(advancedConditionButton);
                y += 30;
                advancedDefaultStanceButton = addAdvancedDefaultStanceButton(x, y, actionWidth);
                addMasterControlled(advancedDefaultStanceButton);
                y += 52;
                addAdvancedConditionFields(x, y, controlWidth, column, rightX);
                y += advancedRuleFieldHeight();
                stanceButton = addStanceButton(x, y, actionWidth);
                addMasterControlled(stanceButton);
                y += 52;
            } else {
                stanceButton = addStanceButton(rightX, y, actionWidth);
                addMasterControlled(stanceButton);
                y += 52;
            }
            movementSpeedsButton = addMovementSpeedsButton(x, y, actionWidth);
            addMasterControlled(movementSpeedsButton);
            // The handler copies widget contents into draft before doing anything else, so values
            // typed into fields are kept in draft. It flips only the fire-modes flyout and forces
            // every other flyout closed before calling method_37067 and method_25426.
            fireModesButton = addButtonLiteral(rightX, y, 132, fireModesLabel(), "tooltip.tacznpcfire.fire_modes", ignored -> {
                syncDraftFromWidgets();
                fireModeFlyoutOpen = !fireModeFlyoutOpen;
                choiceFlyoutType = ChoiceFlyoutType.NONE;
                targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
                targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
                targetModFlyoutOpen = false;
                movementSpeedFlyoutOpen = false;
                method_37067();
                method_25426();
            });
            // Registered both as scroll content and under master control, unlike the other fire
            // buttons, which are only master controlled.
            addScrollControlled(fireModesButton);
            addMasterControlled(fireModesButton);
            y += 52;
            // Numeric fields take their starting text from the draft via toString. Row steps of 30
            // separate rows within a group, and steps of 54 leave extra space between groups.
            addField(x, y, column, "meleeSwitchRange", "screen.tacznpcfire.melee_switch_range", "tooltip.tacznpcfire.melee_switch_range", Double.toString(draft.meleeSwitchRange));
            y += 54;
            ammoAwareSwitching = addToggle(x, y, column, "screen.tacznpcfire.ammo_aware_switching", "tooltip.tacznpcfire.ammo_aware_switching", draft.ammoAwareSwitching);
            fallbackToMelee = addToggle(rightX, y, column, "screen.tacznpcfire.fallback_to_melee", "tooltip.tacznpcfire.fallback_to_melee", draft.fallbackToMelee);
            y += 30;
            fallbackToUnarmed = addToggle(x, y, column, "screen.tacznpcfire.fallback_to_unarmed", "tooltip.tacznpcfire.fallback_to_unarmed", draft.fallbackToUnarmed);
            y += 54;
            addField(x, y, column, "rpmOverride", "screen.tacznpcfire.rpm_override", "tooltip.tacznpcfire.rpm_override", Integer.toString(draft.rpmOverride));
            addField(rightX, y, column, "accuracy", "screen.tacznpcfire.accuracy", "tooltip.tacznpcfire.accuracy", Double.toString(draft.accuracy));
            y += 30;
            addField(x, y, column, "rpmMin", "screen.tacznpcfire.rpm_min", "tooltip.tacznpcfire.rpm_min", Integer.toString(draft.rpmMin));
            addField(rightX, y, column, "rpmMax", "screen.tacznpcfire.rpm_max", "tooltip.tacznpcfire.rpm_max", Integer.toString(draft.rpmMax));
            recordContentBottom(y + 30);
            return;
        }
        // Vertical positions in AI come from aiLayout rather than running y sums, so section
        // offsets are defined in TaczNpcFireAiLayout. Advanced condition fields sit 30 below the
        // advanced condition button.
        if (activeCategory == Category.AI) {
            int initialPolicyY = firstCardY + 22;
            // Both the draft's advanced mode and the ADVANCED sub-category are required; otherwise
            // only the general controls are laid out.
            boolean hasAdvancedControls = draft.advancedMode && activeAiSubCategory() == AiSubCategory.ADVANCED;
            TaczNpcFireAiLayout aiLayout = aiLayout(initialPolicyY, hasAdvancedControls);
            stanceModeButton = addStanceModeButton(x, aiLayout.controlY(TaczNpcFireAiLayout.SectionId.STANCE_MODE), actionWidth);
            addMasterControlled(stanceModeButton);
            if (hasAdvancedControls) {
                int advancedY = aiLayout.controlY(TaczNpcFireAiLayout.SectionId.ADVANCED_RULE);
                advancedConditionButton = addAdvancedConditionButton(x, advancedY, actionWidth);
                addMasterControlled(advancedConditionButton);
                addAdvancedConditionFields(x, advancedY + 30, controlWidth, column, rightX);
            }
            // buildingAdvancedControls is reset right after this call, so hearing fields added
            // next see it as false.
            addAiPolicyFields(x, controlWidth, column, rightX, actionWidth, hasAdvancedControls, aiLayout);
            buildingAdvancedControls = false;
            addHearingPolicyFields(x, controlWidth, column, rightX, half, aiLayout);
            recordAiContentBottom(aiLayout);
            return;
        }
        if (activeCategory == Category.POSE) {
            addPoseCategoryFields(x, firstCardY, width);
            return;
        }
        // COVER is seven trigger toggles in a two-column grid, then paired numeric fields for
        // ratios, counts, radii and millisecond timings, each row 30 below the last.
        if (activeCategory == Category.COVER) {
            y = firstControlY;
            coverEnabled = addToggle(x, y, column, "screen.tacznpcfire.cover.enabled", "tooltip.tacznpcfire.cover.enabled", draft.coverEnabled);
            coverOnReload = addToggle(rightX, y, column, "screen.tacznpcfire.cover.on_reload", "tooltip.tacznpcfire.cover.on_reload", draft.coverOnReload);
            y += 30;
            coverOnDamage = addToggle(x, y, column, "screen.tacznpcfire.cover.on_damage", "tooltip.tacznpcfire.cover.on_damage", draft.coverOnDamage);
            coverOnLowHealth = addToggle(rightX, y, column, "screen.tacznpcfire.cover.on_low_health", "tooltip.tacznpcfire.cover.on_low_health", draft.coverOnLowHealth);
            y += 30;
            coverOnRepeatedDamage = addToggle(x, y, column, "screen.tacznpcfire.cover.on_repeated_damage", "tooltip.tacznpcfire.cover.on_repeated_damage", draft.coverOnRepeatedDamage);
            coverOnGrenade = addToggle(rightX, y, column, "screen.tacznpcfire.cover.on_grenade", "tooltip.tacznpcfire.cover.on_grenade", draft.coverOnGrenade);
            y += 30;
            coverPeekEnabled = addToggle(x, y, column, "screen.tacznpcfire.cover.peek_enabled", "tooltip.tacznpcfire.cover.peek_enabled", draft.coverPeekEnabled);
            y += 54;
            addField(x, y, column, "coverDamageThresholdRatio", "screen.tacznpcfire.cover.damage_ratio", "tooltip.tacznpcfire.cover.damage_ratio", Double.toString(draft.coverDamageThresholdRatio));
            addField(rightX, y, column, "coverLowHealthRatio", "screen.tacznpcfire.cover.low_health_ratio", "tooltip.tacznpcfire.cover.low_health_ratio", Double.toString(draft.coverLowHealthRatio));
            y += 30;
            addField(x, y, column, "coverRepeatedHitCount", "screen.tacznpcfire.cover.repeated_hits", "tooltip.tacznpcfire.cover.repeated_hits", Integer.toString(draft.coverRepeatedHitCount));
            addField(rightX, y, column, "coverDamageWindowMs", "screen.tacznpcfire.cover.damage_window", "tooltip.tacznpcfire.cover.damage_window", Long.toString(draft.coverDamageWindowMs));
            y += 30;
            addField(x, y, column, "coverSearchRadius", "screen.tacznpcfire.cover.search_radius", "tooltip.tacznpcfire.cover.search_radius", Integer.toString(draft.coverSearchRadius));
            addField(rightX, y, column, "coverMinReloadRemainingMs", "screen.tacznpcfire.cover.min_reload_remaining", "tooltip.tacznpcfire.cover.min_reload_remaining", Long.toString(draft.coverMinReloadRemainingMs));
            y += 30;
            addField(x, y, column, "coverHoldMs", "screen.tacznpcfire.cover.hold_ms", "tooltip.tacznpcfire.cover.hold_ms", Long.toString(draft.coverHoldMs));
            addField(rightX, y, column, "coverLowHealthHoldMs", "screen.tacznpcfire.cover.low_health_hold_ms", "tooltip.tacznpcfire.cover.low_health_hold_ms", Long.toString(draft.coverLowHealthHoldMs));
            y += 30;
            addField(x, y, column, "coverCooldownMs", "screen.tacznpcfire.cover.cooldown_ms", "tooltip.tacznpcfire.cover.cooldown_ms", Long.toString(draft.coverCooldownMs));
            addField(rightX, y, column, "coverMaxDurationMs", "screen.tacznpcfire.cover.max_duration_ms", "tooltip.tacznpcfire.cover.max_duration_ms", Long.toString(draft.coverMaxDurationMs));
            y += 30;
            addField(x, y, column, "coverMaxPeekCycles", "screen.tacznpcfire.cover.max_peek_cycles", "tooltip.tacznpcfire.cover.max_peek_cycles", Integer.toString(draft.coverMaxPeekCycles));
            addField(rightX, y, column, "coverMoveSpeed", "screen.tacznpcfire.cover.move_speed", "tooltip.tacznpcfire.cover.move_speed", Double.toString(draft.coverMoveSpeed));
            recordContentBottom(y + 30);
            return;
        }
        // Gun-hand tabs occupy the first row; the reload section starts 62 below it. The supply
        // toggle is placed in the right column of that row before the hand-specific fields fill
        // it.
        if (activeCategory == Category.AMMO) {
            addGunHandTabs(x, firstControlY);
            y = firstControlY + 62;
            supplyAmmo = addToggle(rightX, y, column, "screen.tacznpcfire.supply_ammo", "tooltip.tacznpcfire.supply_ammo", draft.supplyAmmo);
            if (leftGunHand) {
                // The reload helpers return the y of their last row, so the rows after them follow
                // whichever hand's fields were added.
                y = addLeftReloadFields(x, rightX, y, column);
            } else {
                y = addRightReloadFields(x, rightX, y, column);
            }
            y += 54;
            addField(x, y, column, "ammoStock", "screen.tacznpcfire.ammo_stock", "tooltip.tacznpcfire.ammo_stock", Integer.toString(draft.ammoStock));
            addField(rightX, y, column, "ammoStockMax", "screen.tacznpcfire.ammo_stock_max", "tooltip.tacznpcfire.ammo_stock_max", Integer.toString(draft.ammoStockMax));
            y += 54;
            addField(x, y, column, "ammoRegenAmount", "screen.tacznpcfire.ammo_regen_amount", "tooltip.tacznpcfire.ammo_regen_amount", Integer.toString(draft.ammoRegenAmount));
            addField(rightX, y, column, "ammoRegenIntervalMs", "screen.tacznpcfire.ammo_regen_interval", "tooltip.tacznpcfire.ammo_regen_interval", Long.toString(draft.ammoRegenIntervalMs));
            y += 88;
            ammoAwareSwitching = addToggle(x, y, column, "screen.tacznpcfire.ammo_aware_switching", "tooltip.tacznpcfire.ammo_aware_switching", draft.ammoAwareSwitching);
            fallbackToMelee = addToggle(rightX, y, column, "screen.tacznpcfire.fallback_to_melee", "tooltip.tacznpcfire.fallback_to_melee", draft.fallbackToMelee);
            y += 30;
            fallbackToUnarmed = addToggle(x, y, column, "screen.tacznpcfire.fallback_to_unarmed", "tooltip.tacznpcfire.fallback_to_unarmed", draft.fallbackToUnarmed);
            y += 54;
            ammoExhaustionRecovery = addToggle(x, y, column, "screen.tacznpcfire.ammo_exhaustion_recovery", "tooltip.tacznpcfire.ammo_exhaustion_recovery", draft.ammoExhaustionRecoveryEnabled);
            // The delay is stored in milliseconds but shown in seconds: 2500 ms appears as "2.5".
            addField(rightX, y, column, "ammoExhaustionRecoveryDelaySeconds", "screen.tacznpcfire.ammo_exhaustion_recovery_delay_seconds", "tooltip.tacznpcfire.ammo_exhaustion_recovery_delay_seconds", Double.toString(draft.ammoExhaustionRecoveryDelayMs / 1000.0d));
            recordContentBottom(y + 54);
            return;
        }
        if (activeCategory == Category.GRENADE) {
            y = firstControlY;
            grenadeEnabled = addToggle(x, y, half, "screen.tacznpcfire.grenade_enabled", "tooltip.tacznpcfire.grenade_enabled", draft.grenadeEnabled);
            // The damage field is added only when the selected throwable supports damage, so
            // grenadeDamage has no box for other throwables.
            if (TaczNpcFireMod.grenadeSupportsDamage(draft.grenadeThrowableId)) {
                addField(rightX, y, column, "grenadeDamage", "screen.tacznpcfire.grenade_damage", "tooltip.tacznpcfire.grenade_damage", Double.toString(draft.grenadeDamage));
            }
            y += 27;
            addGrenadeChoiceButton(x, y, Math.min(260, controlWidth));
            y += 54;
            addField(x, y, column, "grenadeMinRange", "screen.tacznpcfire.grenade_min_range", "tooltip.tacznpcfire.grenade_min_range", Double.toString(draft.grenadeMinRange));
            addField(rightX, y, column, "grenadeMaxRange", "screen.tacznpcfire.grenade_max_range", "tooltip.tacznpcfire.grenade_max_range", Double.toString(draft.grenadeMaxRange));
            y += 30;
            addField(x, y, column, "grenadeSearchRange", "screen.tacznpcfire.grenade_search_range", "tooltip.tacznpcfire.grenade_search_range", Double.toString(draft.grenadeSearchRange));
            addField(rightX, y, column, "grenadeHpRatio", "screen.tacznpcfire.grenade_hp_ratio", "tooltip.tacznpcfire.grenade_hp_ratio", Double.toString(draft.grenadeHpRatio));
            y += 54;
            addField(x, y, column, "grenadeCooldownTicks", "screen.tacznpcfire.grenade_cooldown_ticks", "tooltip.tacznpcfire.grenade_cooldown_ticks", Long.toString(draft.grenadeCooldownTicks));
            addField(rightX, y, column, "grenadeFuseTicks", "screen.tacznpcfire.grenade_fuse_ticks", "tooltip.tacznpcfire.grenade_fuse_ticks", Integer.toString(draft.grenadeFuseTicks));
            y += 30;
            addField(x, y, column, "grenadePower", "screen.tacznpcfire.grenade_power", "tooltip.tacznpcfire.grenade_power", Double.toString(draft.grenadePower));
            addField(rightX, y, column, "grenadeAngle", "screen.tacznpcfire.grenade_angle", "tooltip.tacznpcfire.grenade_angle", Double.toString(draft.grenadeAngle));
            recordContentBottom(y + 30);
            return;
        }
        if (activeCategory == Category.TARGETS) {
            addTargetCategoryFields(x, firstControlY, width);
            return;
        }
        // ARMOR adds only a tour step here; its content height comes from
        // armorCategoryContentHeight so that scrolling covers whatever is drawn for it.
        if (activeCategory == Category.ARMOR) {
            addTourStep(x, firstCardY, Math.min(360, width), 60, tr("screen.tacznpcfire.category.armor.title"), "tooltip.tacznpcfire.armor_pool");
            recordContentBottom(firstCardY + armorCategoryContentHeight(width));
            return;
        }
        if (activeCategory == Category.VISUAL) {
            y = firstControlY;
            int bodyWidth = TaczNpcFireVisualLayout.bodyWidth(width);
            addTourStep(x, firstCardY, Math.min(360, width), 60, tr("screen.tacznpcfire.category.visual.title"), "tooltip.tacznpcfire.visual_selection");
            // Two toggles fit side by side with a 16 pixel gap, so each gets half of what remains:
            // a body width of 400 gives 192.
            int visualToggleWidth = (bodyWidth - 16) / 2;
            visualAlertIcons = addToggle(x, y, visualToggleWidth, "screen.tacznpcfire.visual_alert_icons", "tooltip.tacznpcfire.visual_alert_icons", draft.visualAlertIcons);
            addMasterControlled(visualAlertIcons.button);
            int presetY = y + 34;
            int controlsWidth = bodyWidth;
            int skinPanelWidth = TaczNpcFireVisualLayout.skinWidth(controlsWidth);
            int skinPanelX = x - 8;
            int skinContentX = skinPanelX + 10;
            // The skin panel's content is at least 338 wide. At that width poolRowX is x + 2,
            // newSkinValueX is x + 98 (24 + 66 + 6 past the row start), newSkinChanceX is x + 246,
            // and the value box is max(120, 142) = 142 wide.
            int skinContentWidth = Math.max(338, skinPanelWidth - 20);
            int poolButtonWidth = skinContentWidth;
            int poolRowX = skinContentX;
            int skinChanceWidth = 64;
            int skinDeleteWidth = 18;
            int skinGap = 6;
            int skinSourceWidth = 66;
            int newSkinValueX = poolRowX + 24 + skinSourceWidth + skinGap;
            int newSkinChanceX = poolRowX + poolButtonWidth - skinChanceWidth - skinDeleteWidth - skinGap * 2;
            int newSkinValueWidth = Math.max(120, newSkinChanceX - newSkinValueX - skinGap);
            Math.max(newSkinValueX + 52 + 8, newSkinChanceX - 94 - skinGap);
            // Vertical stack below presetY (y + 34): the new-entry box sits at +73 and the first
            // existing entry row at +206, with rows 46 apart.
            int skinPoolButtonY = presetY + 58;
            int skinPoolListY = presetY + 122;
            int skinRowY = skinPoolListY + 84;
            int skinRowBoxY = skinPoolButtonY + 15;
            // Box for typing a new skin pool value. It is labelled with the current source mode,
            // limited to 512 characters, drawn without a border, and refilled from
            // newSkinPoolValueInput.
            newSkinPoolValueBox = new DwEditorTextField(field_22793, newSkinValueX, skinRowBoxY, newSkinValueWidth, 18, TaczNpcFireText.literal(skinSourceLabel(visualSkinSourceMode)));
            setBoxMaxLength(newSkinPoolValueBox, 512);
            setBoxBordered(newSkinPoolValueBox, false);
            setBoxValue(newSkinPoolValueBox, newSkinPoolValueInput);
            inputFrames.add(new InputFrame(newSkinPoolValueBox, newSkinValueX, skinRowBoxY, newSkinValueWidth, 18, true));
            method_37063(newSkinPoolValueBox);
            addScrollControlled(newSkinPoolValueBox);
            addMasterControlled(newSkinPoolValueBox);
            addWidgetHover(newSkinValueX, skinPoolButtonY + 15, newSkinValueWidth, 18, "tooltip.tacznpcfire.visual_pool_add_skin");
            addTourStep(poolRowX, skinRowY - 24, poolButtonWidth, 18, tr("screen.tacznpcfire.visual_pool"), "tooltip.tacznpcfire.visual_pool");
            List<TaczNpcFirePolicySnapshot.SkinPoolEntry> entries = draft.skinPool;
            // A null skinPool is treated as empty, so no entry rows are created.
            int entryCount = entries == null ? 0 : entries.size();
            for (int i = 0; i < entryCount; i++) {
                TaczNpcFirePolicySnapshot.SkinPoolEntry entry = entries.get(i);
                // Null entries are skipped but i still advances, so their row slot is left blank
                // and later rows keep positions that match their list index.
                if (entry == null) continue;
                int rowY = skinRowY + i * 46;
                int boxY = rowY + 1;
                class_342 skinPoolValueBox = new DwEditorTextField(field_22793, newSkinValueX, boxY, newSkinValueWidth, 18, TaczNpcFireText.literal(skinSourceLabel(entry.skinType)));
                setBoxMaxLength(skinPoolValueBox, 512);
                setBoxBordered(skinPoolValueBox, false);
                setBoxValue(skinPoolValueBox, skinPoolEntryValue(entry));
                inputFrames.add(new InputFrame(skinPoolValueBox, newSkinValueX, boxY, newSkinValueWidth, 18, true));
                method_37063(skinPoolValueBox);
                addScrollControlled(skinPoolValueBox);
                addMasterControlled(skinPoolValueBox);
                skinPoolValueBoxes.add(new SkinPoolValueBox(i, skinPoolValueBox));
                addWidgetHover(newSkinValueX, rowY + 1, newSkinValueWidth, 18, "tooltip.tacznpcfire.visual_selection");
            }
            // Presentation effect fields start 24 below the visual content, whose height
            // visualCategoryContentHeight computes from the body width.
            int effectFieldY = y + visualCategoryContentHeight(bodyWidth) + 24;
            addPresentationFxFields(x, effectFieldY, bodyWidth);
            return;
        }
        // MELEE and GUN share addWeaponCategoryFields; the final flag is true for melee and false
        // for gun.
        if (activeCategory == Category.MELEE) {
            addWeaponCategoryFields(x, firstControlY, width, true);
            return;
        }
        if (activeCategory == Category.GUN) {
            addWeaponCategoryFields(x, firstControlY, width, false);
            return;
        }
    }

    /**
     * Lays out one row of source, value and reset buttons per context, group after group. Each
     * group's first row sits 26 below its top and the rows are 28 apart. Each button is registered
     * for scrolling and master control. Callbacks capture the context string, not the binding, so
     * they act on whatever the draft holds when pressed.
     */
    private void addPoseCategoryFields(int x, int y, int width) {
        TaczNpcFirePoseGridLayout.Columns columns = TaczNpcFirePoseGridLayout.measure(x, width);
        for (PoseGroup group : poseGroups()) {
            int rowY = y + 26;
            for (String context : group.contexts()) {
                TaczNpcPoseBindingSet.Binding binding = poseBindings().binding(context);
                class_4185 source = addChoiceButtonLiteral(columns.sourceX(), rowY, columns.sourceWidth(), poseSourceLabel(binding), "tooltip.tacznpcfire.pose.source", ignored -> cyclePoseSource(context));
                class_4185 value = addChoiceButtonLiteral(columns.valueX(), rowY, columns.valueWidth(), poseValueLabel(binding), "tooltip.tacznpcfire.pose.value", ignored -> activatePoseValue(context));
                class_4185 reset = addButtonLiteral(columns.resetX(), rowY, columns.resetWidth(), "↶", "tooltip.tacznpcfire.pose.reset", ignored -> resetPoseBinding(context));
                addScrollControlled(source);
                addScrollControlled(value);
                addScrollControlled(reset);
                addMasterControlled(source);
                addMasterControlled(value);
                addMasterControlled(reset);
                rowY += 28;
            }
            // Advances by the full group height rather than by rowY, so the gap between groups
            // comes from poseGroupHeight alone.
            y += poseGroupHeight(group);
        }
        recordContentBottom(y + 8);
    }

    /**
     * Parses the draft JSON on every call, so a binding change lasts only once it is written back
     * through storePoseBindings.
     */
    private TaczNpcPoseBindingSet poseBindings() { return TaczNpcPoseBindingSet.fromJson(draft.poseBindingsJson); }

    private void storePoseBindings(TaczNpcPoseBindingSet bindings) {
        // A null set falls back to the default bindings instead of storing nothing.
        draft.poseBindingsJson = bindings == null ? TaczNpcPoseBindingSet.defaults().toJson() : bindings.toJson();
    }

    /**
     * Source button cycle: null or inherit becomes builtin "tacz", builtin opens the pose finder,
     * and any other mode is replaced with that context's default binding.
     */
    private void cyclePoseSource(String context) {
        TaczNpcPoseBindingSet set = poseBindings();
        TaczNpcPoseBindingSet.Binding binding = set.binding(context);
        if (binding == null || "inherit".equals(binding.mode)) {
            set.setBinding(context, TaczNpcPoseBindingSet.Binding.builtin("tacz"));
            storePoseBindings(set);
            refreshPoseCategory();
        } else if ("builtin".equals(binding.mode)) {
            // Opening the finder changes no state here, so there is no store or refresh on this
            // branch.
            openPoseFinder(context);
        } else {
            TaczNpcPoseBindingSet.Binding defaultBinding = TaczNpcPoseBindingSet.defaults().binding(context);
            set.setBinding(context, defaultBinding);
            storePoseBindings(set);
            refreshPoseCategory();
        }
    }

    /**
     * Value button: custom mode opens the finder, builtin mode steps to the next built-in pose,
     * and inherit or null does nothing.
     */
    private void activatePoseValue(String context) {
        TaczNpcPoseBindingSet.Binding binding = poseBindings().binding(context);
        if (binding != null && "custom".equals(binding.mode)) {
            openPoseFinder(context);
        } else if (binding != null && "builtin".equals(binding.mode)) {
            // Cycle is low_ready, high_ready, aim_ready, tacz, then back to low_ready, because
            // "tacz" and any unknown name fall to the default branch.
            String next = switch (binding.builtin) {
                case "low_ready" -> "high_ready";
                case "high_ready" -> "aim_ready";
                case "aim_ready" -> "tacz";
                default -> "low_ready";
            };
            TaczNpcPoseBindingSet set = poseBindings();
            set.setBinding(context, TaczNpcPoseBindingSet.Binding.builtin(next));
            storePoseBindings(set);
            refreshPoseCategory();
        }
    }

    private void resetPoseBinding(String context) {
        TaczNpcPoseBindingSet set = poseBindings();
        set.setBinding(context, TaczNpcPoseBindingSet.defaults().binding(context));
        storePoseBindings(set);
        refreshPoseCategory();
    }

    /**
     * Copies widget contents into the draft first so unsaved text in other fields survives, then
     * calls method_37067 and method_25426 so the buttons are recreated with fresh labels.
     */
    private void refreshPoseCategory() { syncDraftFromWidgets(); method_37067(); method_25426(); }

    private String poseSourceLabel(TaczNpcPoseBindingSet.Binding binding) {
        // A missing binding is shown as builtin, which matches the "tacz" value label below.
        if (binding == null) return tr("screen.tacznpcfire.pose.source.builtin");
        return tr("screen.tacznpcfire.pose.source." + binding.mode);
    }

    private String poseValueLabel(TaczNpcPoseBindingSet.Binding binding) {
        if (binding == null) return tr("screen.tacznpcfire.pose.builtin.tacz");
        // A custom binding with a blank or null profile shows the find prompt instead of an empty
        // label.
        if ("custom".equals(binding.mode)) return binding.profile == null || binding.profile.isBlank() ? tr("screen.tacznpcfire.pose.find") : binding.profile;
        if ("inherit".equals(binding.mode)) return tr("screen.tacznpcfire.pose.context." + binding.inheritFrom);
        return tr("screen.tacznpcfire.pose.builtin." + binding.builtin);
    }

    /**
     * 34 for header and padding plus 28 per row, e.g. a three-context group is 34 + 84 = 118 and
     * the four-context actions group is 146.
     */
    private static int poseGroupHeight(PoseGroup group) { return 34 + group.contexts().size() * 28; }

    private static List<PoseGroup> poseGroups() {
        return List.of(
                new PoseGroup("screen.tacznpcfire.pose.group.awareness", List.of("idle_standing", "idle_walking", "alert")),
                new PoseGroup("screen.tacznpcfire.pose.group.ranged", List.of("combat_aim", "firing", "moving_fire")),
                new PoseGroup("screen.tacznpcfire.pose.group.movement", List.of("tactical_advance", "retreat", "reload")),
                new PoseGroup("screen.tacznpcfire.pose.group.actions", List.of("weapon_switch", "melee_ready", "melee_attack", "grenade_throw")));
    }

    /**
     * Places rows at fixed offsets from the hearing section's control y: 0, 48, 98 and 130.
     */
    private void addHearingPolicyFields(int x, int controlWidth, int column, int rightX, int half, TaczNpcFireAiLayout layout) {
        int y = layout.controlY(TaczNpcFireAiLayout.SectionId.HEARING);
        // The press handler is empty and the button is made inactive, so it only displays
        // detectDistance and cannot edit it.
        class_4185 distanceLabel = addButtonLiteral(
                x,
                y,
                Math.min(controlWidth, 360),
                tr("screen.tacznpcfire.sound_detection.max_distance", Double.toString(draft.detectDistance)),
                "tooltip.tacznpcfire.sound_detection.max_distance",
                ignored -> {
                });
        addScrollControlled(distanceLabel);
        setWidgetActive(distanceLabel, false);

        y = layout.controlY(TaczNpcFireAiLayout.SectionId.HEARING) + 48;
        // Turning detection on while idle sound investigation normalizes to 0 forces it to 1, so
        // detection does not end up enabled with investigation off. Turning it off leaves
        // investigation as it is.
        soundDetectionEnabled = addToggle(x, y, half, "screen.tacznpcfire.sound_detection.enabled", "tooltip.tacznpcfire.sound_detection.enabled", draft.soundDetectionEnabled, value -> {
            draft.soundDetectionEnabled = value;
            if (value && TaczNpcFireMod.normalizeIdleSoundInvestigation(draft.idleSoundInvestigation) == 0) {
                draft.idleSoundInvestigation = 1;
            }
        });
        // Shares the row with the toggle, offset by half + 8 so the two half-width controls do not
        // touch.
        idleSoundInvestigationButton = addIdleSoundInvestigationButton(x + half + 8, y, half);

        y = layout.controlY(TaczNpcFireAiLayout.SectionId.HEARING) + 98;
        // Range fields are created from the draft doubles as text. Their ids are what
        // syncDraftFromWidgets works from, so these ids must stay stable.
        addField(x, y, column, "soundGunshotRange", "screen.tacznpcfire.sound_detection.gunshot_range", "tooltip.tacznpcfire.sound_detection.range", Double.toString(draft.soundGunshotRange));
        addField(rightX, y, column, "soundReloadRange", "screen.tacznpcfire.sound_detection.reload_range", "tooltip.tacznpcfire.sound_detection.range", Double.toString(draft.soundReloadRange));

        y = layout.controlY(TaczNpcFireAiLayout.SectionId.HEARING) + 130;
        addField(x, y, column, "soundBlockBreakRange", "screen.tacznpcfire.sound_detection.block_break_range", "tooltip.tacznpcfire.sound_detection.range", Double.toString(draft.soundBlockBreakRange));
        addField(rightX, y, column, "soundBlockPlaceRange", "screen.tacznpcfire.sound_detection.block_place_range", "tooltip.tacznpcfire.sound_detection.range", Double.toString(draft.soundBlockPlaceRange));
    }

    private void addPresentationFxFields(int x, int y, int width) {
        // Remembers the card top before the 24 px title gap, so the header rectangle covers title,
        // sound editor and say field.
        int detectedCardY = y;
        y += 24;
        // addFxSoundEditor returns the y below the editor, so the card grows with its content.
        y = addFxSoundEditor(x, y, width, ChoiceFlyoutType.DETECTED_SOUND, "screen.tacznpcfire.detected_sounds", "tooltip.tacznpcfire.detected_sounds");
        y += 12;
        addLongStackedField(x, y, width, "detectedSayText", "screen.tacznpcfire.detected_say", "tooltip.tacznpcfire.detected_say", draft.detectedSayText, 256);
        y += 54;
        // Height is the span to y minus 4, at least 36. For example, with a top of 100 and y
        // reaching 246 the height is 142.
        fxSectionHeaders.add(new FxSectionHeader(x, detectedCardY, width, Math.max(36, y - detectedCardY - 4), "screen.tacznpcfire.section.detected_event"));

        int shootCardY = y;
        y += 24;
        y = addFxSoundEditor(x, y, width, ChoiceFlyoutType.SHOOT_SOUND, "screen.tacznpcfire.shoot_sounds", "tooltip.tacznpcfire.shoot_sounds");
        y += 12;
        addLongStackedField(x, y, width, "shootSayText", "screen.tacznpcfire.shoot_say", "tooltip.tacznpcfire.shoot_say", draft.shootSayText, 256);
        // Unlike the first card, y is not advanced past the say field, so 50 is added here to take
        // in that field's height.
        fxSectionHeaders.add(new FxSectionHeader(x, shootCardY, width, Math.max(36, y + 50 - shootCardY), "screen.tacznpcfire.section.shoot_event"));
        // Content bottom sits 10 below the shoot card's end (y + 50), which sets how far the
        // screen can scroll.
        recordContentBottom(y + 60);
    }

    /**
     * x and rightX are the left and right column starts, column is the width of one field and
     * actionWidth the width of action buttons. Rows within a section are 32 apart from that
     * section's layout y. Awareness and suppressive-fire controls are shared, while the remaining
     * sections bind either base or advanced-prefixed draft keys depending on advanced.
     */
    private void addAiPolicyFields(int x, int controlWidth, int column, int rightX, int actionWidth, boolean advanced, TaczNpcFireAiLayout layout) {
        int awarenessY = layout.controlY(TaczNpcFireAiLayout.SectionId.AWARENESS);
        int y = awarenessY;
        // Every idle-mode branch below tests this normalized value rather than the raw draft
        // field.
        int idleMode = TaczNpcFireMod.normalizeIdleMovementMode(draft.idleMovementMode);
        // Keeps the flyout from still being flagged open after the mode changes to one that has no
        // route-points button.
        if (!idleMovementUsesRoutePoints(idleMode)) routePointsFlyoutOpen = false;
        idleMovementModeButton = addIdleMovementModeButton(x, y, actionWidth);
        addMasterControlled(idleMovementModeButton);
        String poseMappingLabel = tr("screen.tacznpcfire.pose.open_mapping");
        // The first bound is the space left beside the right column, controlWidth minus (rightX -
        // x); for example, 300 - 155 passes 145. It is passed together with actionWidth, the value
        // field_22793.method_1727 returns for the label, and 16.
        int idleWeaponPoseWidth = TaczNpcFireAiLayout.boundedActionWidth(controlWidth - (rightX - x), actionWidth, field_22793.method_1727(poseMappingLabel), 16);
        // The click ignores its argument and switches to the POSE category. The button is
        // registered both for scrolling and with the master controls.
        idleWeaponPoseButton = addButtonLiteral(rightX, y, idleWeaponPoseWidth, poseMappingLabel, "tooltip.tacznpcfire.category.pose", ignored -> switchCategory(Category.POSE));
        addScrollControlled(idleWeaponPoseButton);
        addMasterControlled(idleWeaponPoseButton);
        y = awarenessY + 32;
        // Initial text comes straight from the draft value, so a distance of 48 is shown as
        // "48.0".
        addField(x, y, column, "detectDistance", "screen.tacznpcfire.detect_distance", "tooltip.tacznpcfire.detect_distance", Double.toString(draft.detectDistance));
        addField(rightX, y, column, "awarenessFovDegrees", "screen.tacznpcfire.detect_angle", "tooltip.tacznpcfire.detect_angle", Double.toString(draft.awarenessFovDegrees));
        y = awarenessY + 64;
        addField(x, y, column, "detectToCombatMs", "screen.tacznpcfire.detect_to_combat_ms", "tooltip.tacznpcfire.detect_to_combat_ms", Long.toString(draft.detectToCombatMs));
        addField(rightX, y, column, "instantCombatAngleDegrees", "screen.tacznpcfire.instant_combat_angle", "tooltip.tacznpcfire.instant_combat_angle", Double.toString(draft.instantCombatAngleDegrees));
        y = awarenessY + 96;
        idleVisualScan = addToggle(x, y, column, "screen.tacznpcfire.idle_visual_scan", "tooltip.tacznpcfire.idle_visual_scan", draft.idleVisualScan);
        addMasterControlled(idleVisualScan.button);
        idleDamageAlert = addToggle(rightX, y, column, "screen.tacznpcfire.idle_damage_alert", "tooltip.tacznpcfire.idle_damage_alert", draft.idleDamageAlert);
        addMasterControlled(idleDamageAlert.button);
        y = awarenessY + 128;
        closeDetectionEnabled = addToggle(x, y, column, "screen.tacznpcfire.close_detection", "tooltip.tacznpcfire.close_detection", draft.closeDetectionEnabled);
        addMasterControlled(closeDetectionEnabled.button);
        addField(rightX, y, column, "closeDetectionDistance", "screen.tacznpcfire.close_detection_distance", "tooltip.tacznpcfire.close_detection_distance", Double.toString(draft.closeDetectionDistance));
        y = awarenessY + 160;
        factionDefenseEnabled = addToggle(x, y, column, "screen.tacznpcfire.faction_defense", "tooltip.tacznpcfire.faction_defense", draft.factionDefenseEnabled);
        addMasterControlled(factionDefenseEnabled.button);
        addField(rightX, y, column, "factionDefenseRadius", "screen.tacznpcfire.faction_defense_radius", "tooltip.tacznpcfire.faction_defense_radius", Double.toString(draft.factionDefenseRadius));
        y = awarenessY + 192;
        // The seventh awareness row depends on the idle mode. Home-radius modes get a radius and a
        // wait field, route-point modes get the route button and a wait field, and modes 0 and 2
        // get the facing toggle and yaw. Any other mode leaves the row empty. The home-radius test
        // runs first, so it wins if a mode passes both tests.
        if (idleMovementUsesHomeRadius(idleMode)) {
            addField(x, y, column, "idleHomeRadius", "screen.tacznpcfire.idle_home_radius", "tooltip.tacznpcfire.idle_home_radius", Double.toString(draft.idleHomeRadius));
            // The wait is stored in ticks but shown in the form as
            // IdlePatrolWaitTimePolicy.displaySeconds of the tick count.
            addField(rightX, y, column, "idlePatrolWaitTicks", "screen.tacznpcfire.idle_patrol_wait_ticks", "tooltip.tacznpcfire.idle_patrol_wait_ticks",
                    IdlePatrolWaitTimePolicy.displaySeconds(draft.idlePatrolWaitTicks));
        } else if (idleMovementUsesRoutePoints(idleMode)) {
            routePointsButton = addRoutePointsButton(x, y, column);
            addMasterControlled(routePointsButton);
            addField(rightX, y, column, "idlePatrolWaitTicks", "screen.tacznpcfire.idle_patrol_wait_ticks", "tooltip.tacznpcfire.idle_patrol_wait_ticks",
                    IdlePatrolWaitTimePolicy.displaySeconds(draft.idlePatrolWaitTicks));
        } else if (idleMode == 0 || idleMode == 2) {
            idleFacingEnabled = addToggle(x, y, column, "screen.tacznpcfire.idle_facing_enabled", "tooltip.tacznpcfire.idle_facing_enabled", draft.idleFacingEnabled);
            addMasterControlled(idleFacingEnabled.button);
            addField(rightX, y, column, "idleFacingYaw", "screen.tacznpcfire.idle_facing_yaw", "tooltip.tacznpcfire.idle_facing_yaw", Double.toString(draft.idleFacingYaw));
        }
        int combatY = layout.controlY(TaczNpcFireAiLayout.SectionId.COMBAT_MODE);
        {
            buildingAdvancedControls = advanced;
            y = combatY;
            // Advanced builds show the advanced stance and engagement-mode buttons, basic builds
            // show stance and tactical-mode; both pairs sit on the same row.
            if (advanced) {
                advancedStanceButton = addAdvancedStanceButton(x, y, actionWidth);
                addMasterControlled(advancedStanceButton);
                advancedEngagementModeButton = addAdvancedEngagementModeButton(rightX, y, actionWidth);
                addMasterControlled(advancedEngagementModeButton);
            } else {
                stanceButton = addStanceButton(x, y, actionWidth);
                addMasterControlled(stanceButton);
                tacticalModeButton = addTacticalModeButton(rightX, y, actionWidth);
                addMasterControlled(tacticalModeButton);
            }
        }
        y = combatY + 32;
        // The key and the initial value are chosen by the same flag, so an advanced key is always
        // paired with its advanced draft value and never with the base one.
        addField(x, y, column, advanced ? "advancedMeleeSwitchRange" : "meleeSwitchRange", "screen.tacznpcfire.melee_switch_range", "tooltip.tacznpcfire.melee_switch_range",
                Double.toString(advanced ? draft.advancedMeleeSwitchRange : draft.meleeSwitchRange));
        int fireY = layout.controlY(TaczNpcFireAiLayout.SectionId.FIRE_MODES);
        {
            y = fireY;
            if (advanced) {
                // Unlike the awareness toggles, the fire-mode and burst toggles are not passed to
                // addMasterControlled.
                advancedMoveWhileFiring = addToggle(x, y, column, "screen.tacznpcfire.move_while_firing", "tooltip.tacznpcfire.move_while_firing", draft.advancedMoveWhileFiring);
                advancedRetreatFire = addToggle(rightX, y, column, "screen.tacznpcfire.retreat_fire", "tooltip.tacznpcfire.retreat_fire", draft.advancedRetreatFire);
            } else {
                moveWhileFiring = addToggle(x, y, column, "screen.tacznpcfire.move_while_firing", "tooltip.tacznpcfire.move_while_firing", draft.moveWhileFiring);
                retreatFire = addToggle(rightX, y, column, "screen.tacznpcfire.retreat_fire", "tooltip.tacznpcfire.retreat_fire", draft.retreatFire);
            }
        }
        y = fireY + 32;
        if (advanced) advancedBurstFire = addToggle(x, y, column, "screen.tacznpcfire.burst_fire", "tooltip.tacznpcfire.burst_fire", draft.advancedBurstFireEnabled);
        else burstFire = addToggle(x, y, column, "screen.tacznpcfire.burst_fire", "tooltip.tacznpcfire.burst_fire", draft.burstFireEnabled);
        // The min-shots, max-shots and pause fields sit beside and below the burst toggle, and
        // their keys and values follow the same advanced split.
        addField(rightX, y, column, advanced ? "advancedBurstFireMinShots" : "burstFireMinShots", "screen.tacznpcfire.burst_fire_min_shots", "tooltip.tacznpcfire.burst_fire_min_shots",
                Integer.toString(advanced ? draft.advancedBurstFireMinShots : draft.burstFireMinShots));
        y = fireY + 64;
        addField(x, y, column, advanced ? "advancedBurstFirePauseMs" : "burstFirePauseMs", "screen.tacznpcfire.burst_fire_pause_ms", "tooltip.tacznpcfire.burst_fire_pause_ms",
                Long.toString(advanced ? draft.advancedBurstFirePauseMs : draft.burstFirePauseMs));
        addField(rightX, y, column, advanced ? "advancedBurstFireMaxShots" : "burstFireMaxShots", "screen.tacznpcfire.burst_fire_max_shots", "tooltip.tacznpcfire.burst_fire_max_shots",
                Integer.toString(advanced ? draft.advancedBurstFireMaxShots : draft.burstFireMaxShots));
        // Suppressive fire has no advanced variant, so these keys are the same in both builds.
        y = layout.controlY(TaczNpcFireAiLayout.SectionId.SUPPRESSIVE_FIRE);
        suppressionFire = addToggle(x, y, column, "screen.tacznpcfire.enabled", "tooltip.tacznpcfire.suppression_fire", draft.suppressionFireEnabled);
        addMasterControlled(suppressionFire.button);
        addField(rightX, y, column, "suppressionFireDurationMs", "screen.tacznpcfire.suppression_fire_duration_ms", "tooltip.tacznpcfire.suppression_fire_duration_ms", Long.toString(draft.suppressionFireDurationMs));
        // Moves down one row from the section start rather than from a fixed offset.
        y += 32;
        addField(x, y, column, "postSuppressionWatchMs", "screen.tacznpcfire.post_suppression_watch_ms", "tooltip.tacznpcfire.post_suppression_watch_ms", Long.toString(draft.postSuppressionWatchMs));
        int tacticalY = layout.controlY(TaczNpcFireAiLayout.SectionId.TACTICAL);
        {
            y = tacticalY;
            // Tactical spacing, distance, step and reposition timing fields all come in base and
            // advanced-prefixed pairs.
            addField(x, y, column, advanced ? "advancedAllySpacing" : "allySpacing", "screen.tacznpcfire.ally_spacing", "tooltip.tacznpcfire.ally_spacing",
                    Double.toString(advanced ? draft.advancedAllySpacing : draft.allySpacing));
            addField(rightX, y, column, advanced ? "advancedApproachDistance" : "approachDistance", "screen.tacznpcfire.approach_distance", "tooltip.tacznpcfire.approach_distance",
                    Double.toString(advanced ? draft.advancedApproachDistance : draft.approachDistance));
        }
        y = tacticalY + 32;
        addField(x, y, column, advanced ? "advancedRetreatDistance" : "retreatDistance", "screen.tacznpcfire.retreat_distance", "tooltip.tacznpcfire.retreat_distance",
                Double.toString(advanced ? draft.advancedRetreatDistance : draft.retreatDistance));
        addField(rightX, y, column, advanced ? "advancedTacticalMoveStep" : "tacticalMoveStep", "screen.tacznpcfire.tactical_step_distance",
                "tooltip.tacznpcfire.tactical_step_distance", Double.toString(advanced ? draft.advancedTacticalMoveStep : draft.tacticalMoveStep));
        y = tacticalY + 64;
        addField(x, y, column, advanced ? "advancedTacticalRepositionMinMs" : "tacticalRepositionMinMs",
                "screen.tacznpcfire.tactical_reposition_min_ms", "tooltip.tacznpcfire.tactical_reposition_min_ms",
                Long.toString(advanced ? draft.advancedTacticalRepositionMinMs : draft.tacticalRepositionMinMs));
        addField(rightX, y, column, advanced ? "advancedTacticalRepositionMaxMs" : "tacticalRepositionMaxMs",
                "screen.tacznpcfire.tactical_reposition_max_ms", "tooltip.tacznpcfire.tactical_reposition_max_ms",
                Long.toString(advanced ? draft.advancedTacticalRepositionMaxMs : draft.tacticalRepositionMaxMs));
        int movementY = layout.controlY(TaczNpcFireAiLayout.SectionId.MOVEMENT);
        {
            y = movementY;
            // Movement speeds and the reload multiplier follow the same base/advanced pairing as
            // the tactical fields.
            addField(x, y, column, advanced ? "advancedTacticalStepSpeed" : "tacticalStepSpeed", "screen.tacznpcfire.tactical_step_speed", "tooltip.tacznpcfire.tactical_step_speed",
                    Double.toString(advanced ? draft.advancedTacticalStepSpeed : draft.tacticalStepSpeed));
            addField(rightX, y, column, advanced ? "advancedDefaultWalkSpeed" : "defaultWalkSpeed", "screen.tacznpcfire.default_walk_speed", "tooltip.tacznpcfire.default_walk_speed",
                    Double.toString(advanced ? draft.advancedDefaultWalkSpeed : draft.defaultWalkSpeed));
        }
        y = movementY + 32;
        addField(x, y, column, advanced ? "advancedMoveFireWalkSpeed" : "moveFireWalkSpeed", "screen.tacznpcfire.move_fire_walk_speed", "tooltip.tacznpcfire.move_fire_walk_speed",
                Double.toString(advanced ? draft.advancedMoveFireWalkSpeed : draft.moveFireWalkSpeed));
        addField(rightX, y, column, advanced ? "advancedRetreatFireWalkSpeed" : "retreatFireWalkSpeed", "screen.tacznpcfire.retreat_fire_walk_speed", "tooltip.tacznpcfire.retreat_fire_walk_speed",
                Double.toString(advanced ? draft.advancedRetreatFireWalkSpeed : draft.retreatFireWalkSpeed));
        y = movementY + 64;
        addField(x, y, column, advanced ? "advancedReloadWalkSpeedMultiplier" : "reloadWalkSpeedMultiplier", "screen.tacznpcfire.reload_walk_speed_multiplier",
                "tooltip.tacznpcfire.reload_walk_speed_multiplier", Double.toString(advanced ? draft.advancedReloadWalkSpeedMultiplier : draft.reloadWalkSpeedMultiplier));
        int fireRateY = layout.controlY(TaczNpcFireAiLayout.SectionId.FIRE_RATE);
        {
            y = fireRateY;
            // The mode is worked out afresh from the three stored RPM values on each build rather
            // than kept as its own setting. This is why cycleFireRateMode only has to rewrite
            // those values.
            int rpmMode = FireRateModePolicy.inferMode(advanced ? draft.advancedRpmOverride : draft.rpmOverride, advanced ? draft.advancedRpmMin : draft.rpmMin, advanced ? draft.advancedRpmMax : draft.rpmMax);
            fireRateModeButton = addFireRateModeButton(x, y, column, advanced, rpmMode);
            // Read once here, this value decides the accuracy label, whether the ramp rows exist,
            // and the toggle's starting state.
            boolean rampEnabled = advanced ? draft.advancedAccuracyRampEnabled : draft.accuracyRampEnabled;
            if (advanced) {
                // The advanced flag is fixed into the callback when the control is built, so a
                // toggle always updates the same set of draft fields it was built from.
                advancedAccuracyRamp = addToggle(rightX, y, column, "screen.tacznpcfire.accuracy_ramp_enabled", "tooltip.tacznpcfire.accuracy_ramp_enabled", rampEnabled, enabled -> changeAccuracyRampMode(true, enabled));
                addMasterControlled(advancedAccuracyRamp.button);
            } else {
                accuracyRamp = addToggle(rightX, y, column, "screen.tacznpcfire.accuracy_ramp_enabled", "tooltip.tacznpcfire.accuracy_ramp_enabled", rampEnabled, enabled -> changeAccuracyRampMode(false, enabled));
                addMasterControlled(accuracyRamp.button);
            }
            y = fireRateY + 32;
            // Mode 1 shows a single fixed RPM field, mode 2 a min/max pair; the native mode shows none.
            if (rpmMode == 1) addField(x, y, column, advanced ? "advancedRpmOverride" : "rpmOverride", "screen.tacznpcfire.rpm_fixed", "tooltip.tacznpcfire.rpm_override",
                    Integer.toString(advanced ? draft.advancedRpmOverride : draft.rpmOverride));
            else if (rpmMode == 2) {
                // The random mode shows both bounds on one row; the native mode adds nothing,
                // leaving the row at fireRateY + 32 empty.
                addField(x, y, column, advanced ? "advancedRpmMin" : "rpmMin", "screen.tacznpcfire.rpm_min", "tooltip.tacznpcfire.rpm_min", Integer.toString(advanced ? draft.advancedRpmMin : draft.rpmMin));
                addField(rightX, y, column, advanced ? "advancedRpmMax" : "rpmMax", "screen.tacznpcfire.rpm_max", "tooltip.tacznpcfire.rpm_max", Integer.toString(advanced ? draft.advancedRpmMax : draft.rpmMax));
            }
            y = fireRateY + 64;
            // Same key in both ramp states; only the label changes, between the ramp's starting
            // accuracy and a fixed accuracy.
            addField(x, y, column, advanced ? "advancedAccuracy" : "accuracy", rampEnabled ? "screen.tacznpcfire.accuracy_ramp_start" : "screen.tacznpcfire.accuracy_fixed", "tooltip.tacznpcfire.accuracy",
                    Double.toString(advanced ? draft.advancedAccuracy : draft.accuracy));
            // With the ramp off the section ends at fireRateY + 64; with it on, two more rows are
            // added at +96 and +128.
            if (rampEnabled) {
                addField(rightX, y, column, advanced ? "advancedAccuracyRampMaxAccuracy" : "accuracyRampMaxAccuracy", "screen.tacznpcfire.accuracy_ramp_max", "tooltip.tacznpcfire.accuracy_ramp_max",
                        Double.toString(advanced ? draft.advancedAccuracyRampMaxAccuracy : draft.accuracyRampMaxAccuracy));
                y = fireRateY + 96;
                addField(x, y, column, advanced ? "advancedAccuracyRampTimeMs" : "accuracyRampTimeMs", "screen.tacznpcfire.accuracy_ramp_time_ms", "tooltip.tacznpcfire.accuracy_ramp_time_ms",
                        Long.toString(advanced ? draft.advancedAccuracyRampTimeMs : draft.accuracyRampTimeMs));
                addField(rightX, y, column, advanced ? "advancedAccuracyRampMaxRange" : "accuracyRampMaxRange", "screen.tacznpcfire.accuracy_ramp_max_range", "tooltip.tacznpcfire.accuracy_ramp_max_range",
                        Double.toString(advanced ? draft.advancedAccuracyRampMaxRange : draft.accuracyRampMaxRange));
                y = fireRateY + 128;
                addField(x, y, column, advanced ? "advancedAccuracyRampMinTargetSpeed" : "accuracyRampMinTargetSpeed", "screen.tacznpcfire.accuracy_ramp_min_speed",
                        "tooltip.tacznpcfire.accuracy_ramp_min_speed", Double.toString(advanced ? draft.advancedAccuracyRampMinTargetSpeed : draft.accuracyRampMinTargetSpeed));
            }
        }
    }

    /**
     * The label is "rpm_mode" followed by the translated mode name. Any mode other than 1 or 2 is
     * labelled native, matching the fields addAiPolicyFields shows for it.
     */
    private class_4185 addFireRateModeButton(int x, int y, int width, boolean advanced, int mode) {
        String modeKey = switch (mode) {
            case 1 -> "screen.tacznpcfire.rpm_mode.fixed";
            case 2 -> "screen.tacznpcfire.rpm_mode.random";
            default -> "screen.tacznpcfire.rpm_mode.native";
        };
        class_4185 button = addButtonLiteral(x, y, width, tr("screen.tacznpcfire.rpm_mode") + ": " + tr(modeKey),
                "tooltip.tacznpcfire.rpm_mode", ignored -> cycleFireRateMode(advanced));
        addScrollControlled(button);
        addMasterControlled(button);
        return button;
    }

    /**
     * The sync must run first: inferMode and selectMode read the draft, and without it any numbers
     * typed into the RPM fields since the last build would be ignored and then overwritten. The
     * current mode is inferred, advanced by nextMode, and selectMode builds the three values for
     * that mode from the existing ones.
     */
    private void cycleFireRateMode(boolean advanced) {
        syncDraftFromWidgets();
        int currentMode = FireRateModePolicy.inferMode(advanced ? draft.advancedRpmOverride : draft.rpmOverride, advanced ? draft.advancedRpmMin : draft.rpmMin, advanced ? draft.advancedRpmMax : draft.rpmMax);
        FireRateModePolicy.Values values = FireRateModePolicy.selectMode(FireRateModePolicy.nextMode(currentMode), advanced ? draft.advancedRpmOverride : draft.rpmOverride,
                advanced ? draft.advancedRpmMin : draft.rpmMin, advanced ? draft.advancedRpmMax : draft.rpmMax);
        // All three values are written back together so that inferMode on the next build gives the
        // mode just chosen.
        if (advanced) {
            draft.advancedRpmOverride = values.fixedRpm();
            draft.advancedRpmMin = values.minRpm();
            draft.advancedRpmMax = values.maxRpm();
        } else {
            draft.rpmOverride = values.fixedRpm();
            draft.rpmMin = values.minRpm();
            draft.rpmMax = values.maxRpm();
        }
        // Rebuild the widgets so the fields match the new mode.
        method_37067();
        method_25426();
    }

    /**
     * Syncs the widgets into the draft first, so the start and max read here include unsaved
     * edits. normalizeRange adjusts the pair for the new ramp state, and the enabled flag plus
     * both accuracies are then stored on the matching base or advanced fields.
     */
    private void changeAccuracyRampMode(boolean advanced, boolean enabled) {
        syncDraftFromWidgets();
        double start = advanced ? draft.advancedAccuracy : draft.accuracy;
        double max = advanced ? draft.advancedAccuracyRampMaxAccuracy : draft.accuracyRampMaxAccuracy;
        AccuracyRampPolicy.Range range = AccuracyRampPolicy.normalizeRange(start, max, enabled);
        if (advanced) {
            draft.advancedAccuracyRampEnabled = enabled;
            draft.advancedAccuracy = range.startAccuracy();
            draft.advancedAccuracyRampMaxAccuracy = range.maxAccuracy();
        } else {
            draft.accuracyRampEnabled = enabled;
            draft.accuracy = range.startAccuracy();
            draft.accuracyRampMaxAccuracy = range.maxAccuracy();
        }
        // The draft already holds the new flag at this point, so the rebuilt form reads it as
        // rampEnabled and adds or drops the ramp rows and changes the accuracy label to match.
        method_37067();
        method_25426();
    }

    /**
     * Lays out the fire mode flyout inside the shared panel: a tactical button, three toggles, two
     * burst text boxes and a close button. The toggles get only positions here; the two boxes are
     * real widgets.
     */
    private void addFireModeFlyoutWidgets(int x, int top, int width) {
        if (activeCategory != Category.FIRE || !fireModeFlyoutOpen) {
            return;
        }
        TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(this.editorWidth(), this.editorHeight());
        int flyoutWidth = panel.width();
        this.fireModeFlyoutX = panel.x();
        this.fireModeFlyoutY = panel.y();
        this.fireModeFlyoutWidth = flyoutWidth;
        this.fireModeFlyoutHeight = panel.height();
        // Hover rows keep a 12 px margin on both sides of the panel. Toggles sit 64 px in from the
        // right edge. Text boxes are right-aligned with a 12 px margin, so with a 300 px panel at
        // x 100, fieldX = 100 + 300 - 96 - 12 = 292.
        int rowX = this.fireModeFlyoutX + 12;
        int rowWidth = flyoutWidth - 24;
        int toggleX = this.fireModeFlyoutX + flyoutWidth - 64;
        int fieldWidth = 96;
        int fieldX = this.fireModeFlyoutX + flyoutWidth - fieldWidth - 12;

        this.fireModeTacticalButtonWidth = 104;
        // Right-aligned with the same 12 px margin as the text boxes; for the same 300 px panel at
        // x 100 this gives 100 + 300 - 104 - 12 = 284.
        this.fireModeTacticalButtonX = this.fireModeFlyoutX + flyoutWidth - this.fireModeTacticalButtonWidth - 12;
        this.fireModeTacticalButtonY = this.fireModeFlyoutY + 31;
        this.fireModeMoveToggleX = toggleX;
        // Control rows are spaced 31 px apart (31, 62, 93, 124 below the panel top).
        this.fireModeMoveToggleY = this.fireModeFlyoutY + 62;
        this.fireModeRetreatToggleX = toggleX;
        this.fireModeRetreatToggleY = this.fireModeFlyoutY + 93;
        this.fireModeBurstToggleX = toggleX;
        this.fireModeBurstToggleY = this.fireModeFlyoutY + 124;
        // The burst boxes follow the toggles at 24 px spacing. The count is written as an int and
        // the pause as a long, so their starting text has no decimal point.
        this.fireModeBurstCountBox = this.addSpeedFlyoutField(fieldX, this.fireModeFlyoutY + 151, fieldWidth, "burstFireCount", "screen.tacznpcfire.burst_fire_count", "tooltip.tacznpcfire.burst_fire_count", Integer.toString(this.draft.burstFireCount));
        this.fireModeBurstPauseBox = this.addSpeedFlyoutField(fieldX, this.fireModeFlyoutY + 175, fieldWidth, "burstFirePauseMs", "screen.tacznpcfire.burst_fire_pause_ms", "tooltip.tacznpcfire.burst_fire_pause_ms", Long.toString(this.draft.burstFirePauseMs));
        this.fireModeCloseWidth = 72;
        // Close button is 72 wide and sits 8 px from the right edge; a 300 px panel at x 100 gives
        // closeX = 100 + 300 - 72 - 8 = 320.
        this.fireModeCloseX = this.fireModeFlyoutX + flyoutWidth - this.fireModeCloseWidth - 8;
        this.fireModeCloseY = this.fireModeFlyoutY + 7;

        // Each hover band starts 3 px above its row's control and is 22 tall, so pointing anywhere
        // across the row shows that row's tooltip.
        this.addWidgetHover(rowX, this.fireModeFlyoutY + 28, rowWidth, 22, "tooltip.tacznpcfire.tactical_mode");
        this.addWidgetHover(rowX, this.fireModeFlyoutY + 59, rowWidth, 22, "tooltip.tacznpcfire.move_while_firing");
        this.addWidgetHover(rowX, this.fireModeFlyoutY + 90, rowWidth, 22, "tooltip.tacznpcfire.retreat_fire");
        this.addWidgetHover(rowX, this.fireModeFlyoutY + 121, rowWidth, 22, "tooltip.tacznpcfire.burst_fire");
    }

    /**
     * Builds the movement speed flyout: five text boxes for the walk speed settings and a close
     * button. Unlike the fire and AI flyouts, it is built whenever its flag is set, whatever the
     * category.
     */
    private void addMovementSpeedFlyoutWidgets(int x, int top, int width) {
        if (!movementSpeedFlyoutOpen) {
            return;
        }
        TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(this.editorWidth(), this.editorHeight());
        int flyoutWidth = panel.width();
        this.movementSpeedFlyoutX = panel.x();
        this.movementSpeedFlyoutY = panel.y();
        this.movementSpeedFlyoutWidth = flyoutWidth;
        this.movementSpeedFlyoutHeight = panel.height();
        int fieldWidth = 104;
        int fieldX = this.movementSpeedFlyoutX + flyoutWidth - fieldWidth - 12;
        // Rows start 32 px below the panel top and step by 24, so the five boxes sit at +32, +56,
        // +80, +104 and +128.
        int rowY = this.movementSpeedFlyoutY + 32;
        this.movementDefaultSpeedBox = this.addSpeedFlyoutField(fieldX, rowY, fieldWidth, "defaultWalkSpeed", "screen.tacznpcfire.default_walk_speed", "tooltip.tacznpcfire.default_walk_speed", Double.toString(this.draft.defaultWalkSpeed));
        this.movementMoveFireSpeedBox = this.addSpeedFlyoutField(fieldX, rowY + 24, fieldWidth, "moveFireWalkSpeed", "screen.tacznpcfire.move_fire_walk_speed", "tooltip.tacznpcfire.move_fire_walk_speed", Double.toString(this.draft.moveFireWalkSpeed));
        this.movementTacticalStepBox = this.addSpeedFlyoutField(fieldX, rowY + 48, fieldWidth, "tacticalMoveStep", "screen.tacznpcfire.tactical_move_step", "tooltip.tacznpcfire.tactical_move_step", Double.toString(this.draft.tacticalMoveStep));
        this.movementRetreatFireSpeedBox = this.addSpeedFlyoutField(fieldX, rowY + 72, fieldWidth, "retreatFireWalkSpeed", "screen.tacznpcfire.retreat_fire_walk_speed", "tooltip.tacznpcfire.retreat_fire_walk_speed", Double.toString(this.draft.retreatFireWalkSpeed));
        this.movementReloadMultiplierBox = this.addSpeedFlyoutField(fieldX, rowY + 96, fieldWidth, "reloadWalkSpeedMultiplier", "screen.tacznpcfire.reload_walk_speed_multiplier", "tooltip.tacznpcfire.reload_walk_speed_multiplier", Double.toString(this.draft.reloadWalkSpeedMultiplier));
        this.movementSpeedCloseWidth = 72;
        this.movementSpeedCloseX = this.movementSpeedFlyoutX + flyoutWidth - this.movementSpeedCloseWidth - 8;
        this.movementSpeedCloseY = this.movementSpeedFlyoutY + 7;
    }

    /**
     * Builds the damage flyout for whichever side damagePolicyFlyout names. Melee and ranged share
     * one layout, one custom value box and one close button; only the id, the seeded value and the
     * first tooltip differ.
     */
    private void addDamagePolicyFlyoutWidgets(int x, int top, int width) {
        if (damagePolicyFlyout == DamagePolicyFlyout.NONE) {
            return;
        }
        // This flag picks the draft member, field id and spec tooltip, so a single custom box
        // serves whichever side is open.
        boolean melee = damagePolicyFlyout == DamagePolicyFlyout.MELEE;
        TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(this.editorWidth(), this.editorHeight());
        int flyoutWidth = panel.width();
        this.damagePolicyFlyoutX = panel.x();
        this.damagePolicyFlyoutY = panel.y();
        this.damagePolicyFlyoutWidth = flyoutWidth;
        this.damagePolicyFlyoutHeight = panel.height();
        this.damagePolicyButtonWidth = 116;
        // The spec and custom buttons are 116 wide, right-aligned with a 12 px margin and placed
        // at +32 and +58. The custom value box below them at +90 uses the same x and width.
        this.damagePolicySpecX = this.damagePolicyFlyoutX + flyoutWidth - this.damagePolicyButtonWidth - 12;
        this.damagePolicySpecY = this.damagePolicyFlyoutY + 32;
        this.damagePolicyCustomX = this.damagePolicySpecX;
        this.damagePolicyCustomY = this.damagePolicyFlyoutY + 58;
        this.damagePolicyCloseWidth = 72;
        this.damagePolicyCloseX = this.damagePolicyFlyoutX + flyoutWidth - this.damagePolicyCloseWidth - 8;
        this.damagePolicyCloseY = this.damagePolicyFlyoutY + 7;
        // The box id is meleeCustomDamage or rangedCustomDamage, matching the draft member its
        // starting text comes from.
        this.damagePolicyCustomBox = this.addSpeedFlyoutField(
            this.damagePolicySpecX,
            this.damagePolicyFlyoutY + 90,
            this.damagePolicyButtonWidth,
            melee ? "meleeCustomDamage" : "rangedCustomDamage",
            "screen.tacznpcfire.damage_custom_value",
            "tooltip.tacznpcfire.damage_custom_value",
            Double.toString(melee ? this.draft.meleeCustomDamage : this.draft.rangedCustomDamage)
        );
        // Hover bands start 1 px above each button, are 18 tall and span the panel width less the
        // 12 px margins.
        this.addWidgetHover(
            this.damagePolicyFlyoutX + 12,
            this.damagePolicySpecY - 1,
            this.damagePolicyFlyoutWidth - 24,
            18,
            melee ? "tooltip.tacznpcfire.damage_mode.weapon_spec" : "tooltip.tacznpcfire.damage_mode.gun_spec"
        );
        this.addWidgetHover(
            this.damagePolicyFlyoutX + 12,
            this.damagePolicyCustomY - 1,
            this.damagePolicyFlyoutWidth - 24,
            18,
            "tooltip.tacznpcfire.damage_mode.custom"
        );
    }

    /**
     * Lays out the reload policy flyout as three full-width option rows plus a close button. It
     * creates no text boxes or hover areas; it only records positions.
     */
    private void addReloadPolicyFlyoutWidgets(int x, int top, int width) {
        if (!reloadPolicyFlyoutOpen) {
            return;
        }
        TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(this.editorWidth(), this.editorHeight());
        int flyoutWidth = panel.width();
        this.reloadPolicyFlyoutX = panel.x();
        this.reloadPolicyFlyoutY = panel.y();
        this.reloadPolicyFlyoutWidth = flyoutWidth;
        this.reloadPolicyFlyoutHeight = panel.height();
        // The option rows fill the panel width less 12 px on each side and stack 24 px apart at
        // +32, +56 and +80.
        this.reloadPolicyButtonWidth = flyoutWidth - 24;
        this.reloadPolicyNormalX = this.reloadPolicyFlyoutX + 12;
        this.reloadPolicyNormalY = this.reloadPolicyFlyoutY + 32;
        this.reloadPolicyFixedX = this.reloadPolicyNormalX;
        this.reloadPolicyFixedY = this.reloadPolicyFlyoutY + 56;
        this.reloadPolicyRangeX = this.reloadPolicyNormalX;
        this.reloadPolicyRangeY = this.reloadPolicyFlyoutY + 80;
        this.reloadPolicyCloseWidth = 72;
        this.reloadPolicyCloseX = this.reloadPolicyFlyoutX + flyoutWidth - this.reloadPolicyCloseWidth - 8;
        this.reloadPolicyCloseY = this.reloadPolicyFlyoutY + 7;
    }

    /**
     * Builds the tactical move flyout: an engagement mode list near the top, five distance and
     * speed boxes below it and a close button. It runs only in the AI category.
     */
    private void addTacticalMoveFlyoutWidgets(int x, int top, int width) {
        if (!tacticalMoveFlyoutOpen || activeCategory != Category.AI) {
            return;
        }
        TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(this.editorWidth(), this.editorHeight());
        int flyoutWidth = panel.width();
        this.tacticalMoveFlyoutX = panel.x();
        this.tacticalMoveFlyoutY = panel.y();
        this.tacticalMoveFlyoutWidth = flyoutWidth;
        this.tacticalMoveModeRowHeight = 18;
        this.tacticalMoveFlyoutHeight = panel.height();
        this.tacticalMoveModeListX = this.tacticalMoveFlyoutX + 12;
        // The list starts 34 px down; three 18 px rows end at +88, and the first box at +94 leaves
        // a 6 px gap below the list.
        this.tacticalMoveModeListY = this.tacticalMoveFlyoutY + 34;
        this.tacticalMoveModeListWidth = flyoutWidth - 24;

        int fieldWidth = 104;
        int fieldX = this.tacticalMoveFlyoutX + flyoutWidth - fieldWidth - 12;
        this.allySpacingBox = this.addSpeedFlyoutField(fieldX, this.tacticalMoveFlyoutY + 94, fieldWidth, "allySpacing", "screen.tacznpcfire.ally_spacing", "tooltip.tacznpcfire.ally_spacing", Double.toString(this.draft.allySpacing));
        this.approachDistanceBox = this.addSpeedFlyoutField(fieldX, this.tacticalMoveFlyoutY + 118, fieldWidth, "approachDistance", "screen.tacznpcfire.approach_distance", "tooltip.tacznpcfire.approach_distance", Double.toString(this.draft.approachDistance));
        this.retreatDistanceBox = this.addSpeedFlyoutField(fieldX, this.tacticalMoveFlyoutY + 142, fieldWidth, "retreatDistance", "screen.tacznpcfire.retreat_distance", "tooltip.tacznpcfire.retreat_distance", Double.toString(this.draft.retreatDistance));
        // Uses the same id and draft member, tacticalMoveStep, as the step box in the movement
        // speed flyout.
        this.tacticalMoveStepBox = this.addSpeedFlyoutField(fieldX, this.tacticalMoveFlyoutY + 166, fieldWidth, "tacticalMoveStep", "screen.tacznpcfire.tactical_step_distance", "tooltip.tacznpcfire.tactical_step_distance", Double.toString(this.draft.tacticalMoveStep));
        this.tacticalStepSpeedBox = this.addSpeedFlyoutField(fieldX, this.tacticalMoveFlyoutY + 190, fieldWidth, "tacticalStepSpeed", "screen.tacznpcfire.tactical_step_speed", "tooltip.tacznpcfire.tactical_step_speed", Double.toString(this.draft.tacticalStepSpeed));

        this.tacticalMoveCloseWidth = 72;
        this.tacticalMoveCloseX = this.tacticalMoveFlyoutX + flyoutWidth - this.tacticalMoveCloseWidth - 8;
        this.tacticalMoveCloseY = this.tacticalMoveFlyoutY + 7;
        // Hover area spans the three engagement mode rows
        this.addWidgetHover(this.tacticalMoveModeListX, this.tacticalMoveModeListY, this.tacticalMoveModeListWidth, 3 * this.tacticalMoveModeRowHeight, "tooltip.tacznpcfire.engagement_mode");
    }

    /**
     * Builds the patrol route flyout. PatrolRouteEditorUi places the list, the add, update and
     * delete buttons and the X, Y and Z boxes, and this method adds the boxes and their hover
     * areas.
     */
    private void addRoutePointsFlyoutWidgets(int x, int top, int width) {
        if (!routePointsFlyoutOpen || activeCategory != Category.AI) {
            return;
        }
        TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(this.editorWidth(), this.editorHeight());
        int flyoutWidth = panel.width();
        this.routePointsFlyoutX = panel.x();
        this.routePointsFlyoutY = panel.y();
        this.routePointsFlyoutWidth = flyoutWidth;
        this.routePointsFlyoutHeight = panel.height();
        // Narrower close button than the other flyouts: 56 wide with a 10 px right margin.
        this.routePointsCloseWidth = 56;
        this.routePointsCloseX = this.routePointsFlyoutX + flyoutWidth - this.routePointsCloseWidth - 10;
        this.routePointsCloseY = this.routePointsFlyoutY + 7;

        // The editor area begins 48 px below the panel top with 12 px side margins. Its height
        // drops 60 px, 48 for the top and 12 for the bottom, so a 240 px panel leaves 180 px.
        this.routeEditorLayout = PatrolRouteEditorUi.layout(
            this.routePointsFlyoutX + 12,
            this.routePointsFlyoutY + 48,
            this.routePointsFlyoutWidth - 24,
            this.routePointsFlyoutHeight - 60
        );
        // Each box starts from the model's current input, and its responder writes every edit back
        // into routeEditor without going through the Field list.
        this.routePointXBox = this.addRoutePointBox(this.routeEditorLayout.xField(), "screen.tacznpcfire.route_points.x", this.routeEditor.inputX(), this.routeEditor::inputX);
        this.routePointYBox = this.addRoutePointBox(this.routeEditorLayout.yField(), "screen.tacznpcfire.route_points.y", this.routeEditor.inputY(), this.routeEditor::inputY);
        this.routePointZBox = this.addRoutePointBox(this.routeEditorLayout.zField(), "screen.tacznpcfire.route_points.z", this.routeEditor.inputZ(), this.routeEditor::inputZ);
        this.addWidgetHover(this.routeEditorLayout.list().x(), this.routeEditorLayout.list().y(), this.routeEditorLayout.list().width(), this.routeEditorLayout.list().height(), "tooltip.tacznpcfire.route_points.list");
        this.addWidgetHover(this.routeEditorLayout.add().x(), this.routeEditorLayout.add().y(), this.routeEditorLayout.add().width(), this.routeEditorLayout.add().height(), "tooltip.tacznpcfire.route_points.add");
        this.addWidgetHover(this.routeEditorLayout.update().x(), this.routeEditorLayout.update().y(), this.routeEditorLayout.update().width(), this.routeEditorLayout.update().height(), "tooltip.tacznpcfire.route_points.update");
        this.addWidgetHover(this.routeEditorLayout.delete().x(), this.routeEditorLayout.delete().y(), this.routeEditorLayout.delete().width(), this.routeEditorLayout.delete().height(), "tooltip.tacznpcfire.route_points.delete_selected");
        // The close hover is 18 tall and uses the same rectangle as the close button.
        this.addWidgetHover(this.routePointsCloseX, this.routePointsCloseY, this.routePointsCloseWidth, 18, "tooltip.tacznpcfire.targets.close");
    }

    /**
     * Creates a borderless coordinate box in the given frame, limited to 32 characters, with the
     * responder attached. It registers the box like the other flyout widgets but never adds it to
     * fields.
     */
    private class_342 addRoutePointBox(PatrolRouteEditorUi.Bounds frame, String labelKey, String value, Consumer<String> responder) {
        class_342 box = new DwEditorTextField(this.field_22793, frame.x(), frame.y(), frame.width(), frame.height(), TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, 32);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        setBoxResponder(box, responder);
        this.method_37063(box);
        this.customRenderedWidgets.add(box);
        this.addMasterControlled(box);
        // The hover starts 12 px above the frame and grows by the same amount, so it also covers
        // the label drawn above the box; the label key doubles as the tooltip key.
        this.addWidgetHover(frame.x(), frame.y() - 12, frame.width(), frame.height() + 12, labelKey);
        return box;
    }

    /**
     * Creates a 16 px tall bordered box limited to 96 characters and seeded with value. It records
     * a Field under id and returns the box so the caller can keep a reference to it.
     */
    private class_342 addSpeedFlyoutField(int x, int y, int width, String id, String labelKey, String tooltipKey, String value) {
        class_342 box = new DwEditorTextField(this.field_22793, x, y, width, 16, TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, 96);
        setBoxValue(box, value);
        // The Field stores the same x, y and width as the box, and both boolean flags are false
        // for every flyout box.
        this.fields.add(new Field(id, labelKey, box, x, y, width, false, false));
        this.method_37063(box);
        this.customRenderedWidgets.add(box);
        this.addMasterControlled(box);
        // The hover starts 1 px above the 16 px box and is 18 tall, one pixel of margin on each
        // side.
        this.addWidgetHover(x, y - 1, width, 18, tooltipKey);
        return box;
    }

    /**
     * fireModeCount() is passed as the argument of the translated fire_modes pattern.
     */
    private String fireModesLabel() {
        return tr("screen.tacznpcfire.fire_modes", this.fireModeCount());
    }

    /**
     * Normalizes the stored mode first, passing a context string that names the melee or ranged
     * setting. The melee label is short, damage type plus short mode label; the ranged label uses
     * the full policy key and damageModeLabel.
     */
    private String damagePolicyButtonLabel(boolean melee) {
        int mode = TaczNpcFireMod.normalizeDamageMode(melee ? this.draft.meleeDamageMode : this.draft.rangedDamageMode, melee ? "screen melee damage mode" : "screen ranged damage mode");
        if (melee) {
            return tr("screen.tacznpcfire.damage_type_short") + ": " + this.damageModeShortLabel(mode);
        }
        // The melee case has already returned above this line, so the ranged key and the ranged
        // mode label are the ones used.
        return tr(melee ? "screen.tacznpcfire.melee_damage_policy" : "screen.tacznpcfire.ranged_damage_policy") + ": " + this.damageModeLabel(melee, mode);
    }

    /**
     * Knockback mode goes through the same normalizeDamageMode as damage, then shows as a short
     * label.
     */
    private String meleeKnockbackPolicyLabel() {
        int mode = TaczNpcFireMod.normalizeDamageMode(this.draft.meleeKnockbackMode, "screen melee knockback mode");
        return tr("screen.tacznpcfire.knockback_short") + ": " + this.damageModeShortLabel(mode);
    }

    /**
     * Shows the attack speed setting. When Better Combat compatibility is active, the draft mode
     * is not read and a fixed weapon-speed-locked text is shown instead.
     */
    private String meleeAttackSpeedPolicyLabel() {
        if (this.isBetterCombatCompatibilityActive()) {
            return tr("screen.tacznpcfire.attack_speed_short")
                + ": "
                + tr("screen.tacznpcfire.better_combat.weapon_speed_locked");
        }
        int mode = TaczNpcFireMod.normalizeDamageMode(this.draft.meleeAttackSpeedMode, "screen melee attack speed mode");
        return tr("screen.tacznpcfire.attack_speed_short") + ": " + this.damageModeShortLabel(mode);
    }

    /**
     * Only mode 1 is custom. Every other value, including 0 and out-of-range numbers, falls back
     * to the spec label for melee weapons or guns.
     */
    private String damageModeLabel(boolean melee, int mode) {
        if (mode == 1) {
            return tr("screen.tacznpcfire.damage_mode.custom");
        }
        return tr(melee ? "screen.tacznpcfire.damage_mode.weapon_spec"
                : "screen.tacznpcfire.damage_mode.gun_spec");
    }

    private String damageModeShortLabel(int mode) {
        if (mode == 1) {
            return tr("screen.tacznpcfire.damage_mode.custom");
        }
        return tr("screen.tacznpcfire.damage_mode.spec_short");
    }

    private String reloadPolicyButtonLabel() {
        // The type is normalized here and again inside reloadTypeLabel. The second pass leaves an
        // already clean value unchanged.
        int type = TaczNpcFireMod.normalizeReloadType(draft.reloadType, "screen reload type");
        return tr("screen.tacznpcfire.reload_policy") + ": " + reloadTypeLabel(type);
    }

    private String reloadTypeLabel(int type) {
        // After normalization, 1 maps to forced fixed, 2 to forced range, and anything else to the
        // normal reload label.
        return switch (TaczNpcFireMod.normalizeReloadType(type, "screen reload type label")) {
            case 1 -> tr("screen.tacznpcfire.reload_type.force_fixed");
            case 2 -> tr("screen.tacznpcfire.reload_type.force_range");
            default -> tr("screen.tacznpcfire.reload_type.normal");
        };
    }

    private String tacticalModeDisplay(int mode) {
        int clean = TaczNpcFireMod.normalizeTacticalMode(mode, "config screen tactical mode label");
        // The normalized number becomes the key suffix. For example, mode 2 reads
        // "screen.tacznpcfire.tactical_mode.2".
        return tr("screen.tacznpcfire.tactical_mode." + clean);
    }

    private String engagementModeDisplay(int mode) {
        int clean = TaczNpcFireMod.normalizeEngagementMode(mode, "config screen engagement mode label");
        return tr("screen.tacznpcfire.engagement_mode." + clean);
    }

    private String idleMovementModeDisplay(int mode) {
        int clean = TaczNpcFireMod.normalizeIdleMovementMode(mode);
        return tr("screen.tacznpcfire.idle_movement_mode." + clean);
    }

    private String idleSoundInvestigationDisplay(int mode) {
        int clean = TaczNpcFireMod.normalizeIdleSoundInvestigation(mode);
        return tr("screen.tacznpcfire.idle_sound_investigation." + clean);
    }

    private String idleWeaponPoseDisplay(int pose) {
        int clean = TaczNpcFireMod.normalizeIdleWeaponPose(pose);
        return tr("screen.tacznpcfire.idle_weapon_pose." + clean);
    }

    private String idleMovementModeLabel() {
        return tr("screen.tacznpcfire.idle_movement_mode") + ": "
                + idleMovementModeDisplay(draft.idleMovementMode);
    }

    private String idleSoundInvestigationLabel() {
        return tr("screen.tacznpcfire.idle_sound_investigation") + ": "
                + idleSoundInvestigationDisplay(draft.idleSoundInvestigation);
    }

    private String idleWeaponPoseLabel() {
        return tr("screen.tacznpcfire.idle_weapon_pose") + ": "
                + idleWeaponPoseDisplay(draft.idleWeaponPose);
    }

    private String routePointsButtonLabel() {
        // Counts the points parsed from the stored text. Zero points, including empty or
        // unparseable text, shows the auto label instead of a count.
        int count = routePointsFromText(draft.idleRoutePoints).size();
        String value = count <= 0
                ? tr("screen.tacznpcfire.route_points.auto")
                : tr("screen.tacznpcfire.route_points.count", count);
        return tr("screen.tacznpcfire.idle_route_points") + ": " + value;
    }

    private void updateRoutePointsButtonLabel() {
        // The button exists only after addRoutePointsButton has run, so before that the label
        // update is skipped.
        if (routePointsButton != null) {
            routePointsButton.method_25355(TaczNpcFireText.literal(routePointsButtonLabel()));
        }
    }

    /**
     * Shows the engagement-mode title and value from draft.engagementMode, and it is used by the
     * button that opens the ENGAGEMENT_MODE flyout.
     */
    private String tacticalModeButtonLabel() {
        return tr("screen.tacznpcfire.engagement_mode") + ": "
                + engagementModeDisplay(draft.engagementMode);
    }

    private int nextTacticalMode(int mode) {
        int clean = TaczNpcFireMod.normalizeTacticalMode(mode, "config screen tactical mode cycle");
        // Steps through 0 to 4 and wraps around. For example, 2 becomes 3 and 4 becomes 0, and
        // out-of-range input is normalized first.
        return clean >= 4 ? 0 : clean + 1;
    }

    private class_4185 addTacticalModeButton(int x, int y, int width) {
        // Clamped to 128–164 pixels. For example, a width of 200 gives 164 and a width of 90 gives
        // 128.
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, tacticalModeButtonLabel(),
                "tooltip.tacznpcfire.engagement_mode", ignored -> {
                    // Syncing before opening the flyout keeps values typed into other widgets in
                    // the draft when the flyout is shown.
                    syncDraftFromWidgets();
                    openChoiceFlyout(ChoiceFlyoutType.ENGAGEMENT_MODE, x, y, buttonWidth);
                });
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.engagement_mode"),
                "tooltip.tacznpcfire.engagement_mode");
        return button;
    }

    private class_4185 addIdleMovementModeButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, idleMovementModeLabel(),
                "tooltip.tacznpcfire.idle_movement_mode", ignored -> {
                    syncDraftFromWidgets();
                    openChoiceFlyout(ChoiceFlyoutType.IDLE_MOVEMENT_MODE, x, y, buttonWidth);
                });
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.idle_movement_mode"),
                "tooltip.tacznpcfire.idle_movement_mode");
        return button;
    }

    private class_4185 addIdleWeaponPoseButton(int x, int y, int width) {
        // Unlike the compact buttons, this width has a minimum of 128 and no maximum of 164.
        int buttonWidth = Math.max(128, width);
        class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, idleWeaponPoseLabel(),
                "tooltip.tacznpcfire.idle_weapon_pose", ignored -> {
                    syncDraftFromWidgets();
                    openChoiceFlyout(ChoiceFlyoutType.IDLE_WEAPON_POSE, x, y, buttonWidth);
                });
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.idle_weapon_pose"),
                "tooltip.tacznpcfire.idle_weapon_pose");
        return button;
    }

    private class_4185 addRoutePointsButton(int x, int y, int width) {
        class_4185 button = addButtonLiteral(x, y, width, routePointsButtonLabel(),
                "tooltip.tacznpcfire.idle_route_points",
                ignored -> {
                    syncDraftFromWidgets();
                    // Toggles the flyout. Opening it loads the editor from the draft text and
                    // clears its inputs, and closing it keeps the draft text as it is.
                    routePointsFlyoutOpen = !routePointsFlyoutOpen;
                    if (routePointsFlyoutOpen) {
                        routeEditor.replacePoints(routePointsFromText(draft.idleRoutePoints));
                        routeEditor.clearInputs();
                    }
                    routePointsStatus = "";
                    // Closes every other flyout, so the route editor is the only one open after
                    // the toggle.
                    choiceFlyoutType = ChoiceFlyoutType.NONE;
                    targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
                    targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
                    targetModFlyoutOpen = false;
                    fireModeFlyoutOpen = false;
                    grenadeChoiceFlyoutOpen = false;
                    movementSpeedFlyoutOpen = false;
                    tacticalMoveFlyoutOpen = false;
                    // Layout depends on the flyout flags, so the widgets are rebuilt after the
                    // state change.
                    method_37067();
                    method_25426();
                });
        addScrollControlled(button);
        return button;
    }

    private static boolean idleMovementUsesHomeRadius(int mode) {
        // The normalized idle movement mode 1 uses a home radius and mode 3 uses route points.
        // These predicates let layout code show only the matching fields.
        return TaczNpcFireMod.normalizeIdleMovementMode(mode) == 1;
    }

    private static boolean idleMovementUsesRoutePoints(int mode) {
        return TaczNpcFireMod.normalizeIdleMovementMode(mode) == 3;
    }

    private class_4185 addIdleSoundInvestigationButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, idleSoundInvestigationLabel(),
                "tooltip.tacznpcfire.idle_sound_investigation", ignored -> {
                    syncDraftFromWidgets();
                    openChoiceFlyout(ChoiceFlyoutType.IDLE_SOUND_INVESTIGATION, x, y, buttonWidth);
                });
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.idle_sound_investigation"),
                "tooltip.tacznpcfire.idle_sound_investigation");
        return button;
    }

    private class_4185 addMovementSpeedsButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = addButtonLiteral(x, y, buttonWidth, movementSpeedsLabel(),
                "tooltip.tacznpcfire.movement_speeds",
                ignored -> {
                    syncDraftFromWidgets();
                    // Toggles the speed flyout and closes the choice, fire-mode, grenade, target
                    // JSON, target tag and target mod flyouts before the rebuild.
                    movementSpeedFlyoutOpen = !movementSpeedFlyoutOpen;
                    choiceFlyoutType = ChoiceFlyoutType.NONE;
                    fireModeFlyoutOpen = false;
                    grenadeChoiceFlyoutOpen = false;
                    targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
                    targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
                    targetModFlyoutOpen = false;
                    method_37067();
                    method_25426();
                });
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.movement_speeds"),
                "tooltip.tacznpcfire.movement_speeds");
        return button;
    }

    private String movementSpeedsLabel() {
        return tr("screen.tacznpcfire.movement_speeds");
    }

    private String aiSubCategoryLabel(AiSubCategory subCategory) {
        String label = tr(subCategory == AiSubCategory.GENERAL
                ? "screen.tacznpcfire.stance_mode.general"
                : "screen.tacznpcfire.stance_mode.advanced");
        // The active sub-category is wrapped in brackets. For example, "General" becomes
        // "[General]".
        return activeAiSubCategory() == subCategory ? "[" + label + "]" : label;
    }

    private AiSubCategory activeAiSubCategory() {
        // While advanced mode is off, GENERAL is always reported, whatever aiSubCategory holds.
        return draft.advancedMode ? aiSubCategory : AiSubCategory.GENERAL;
    }

    private void switchAiSubCategory(AiSubCategory subCategory) {
        // A null request, or a request for the sub-category already shown, returns without syncing
        // or rebuilding.
        if (subCategory == null || activeAiSubCategory() == subCategory) {
            return;
        }
        syncDraftFromWidgets();
        aiSubCategory = subCategory;
        contentScrollOffset = 0;
        // Open flyouts are anchored to widgets of the old layout, so they are closed before the
        // rebuild.
        closeOpenFlyouts();
        method_37067();
        method_25426();
    }

    private int fireModeCount() {
        // Counts active firing options from 0 to 4: a non-zero engagement mode, moving while
        // firing, retreat fire and burst fire. For example, engagement 0 with moveWhileFiring and
        // burst on gives 2.
        int count = 0;
        if (TaczNpcFireMod.normalizeEngagementMode(draft.engagementMode, "config screen engagement mode count") != 0) {
            count++;
        }
        if (draft.moveWhileFiring) {
            count++;
        }
        if (draft.retreatFire) {
            count++;
        }
        if (draft.burstFireEnabled) {
            count++;
        }
        return count;
    }

    private class_4185 addStanceModeButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        // Built with flatButton and registered through method_37063, so the hover text is added
        // separately with addWidgetHover.
        class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, stanceModeMessage(), ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.STANCE_MODE, x, y, buttonWidth);
        }));
        addScrollControlled(button);
        // The tour title is the full button text at build time, including the current mode.
        addTourStep(x, y, buttonWidth, 18, stanceModeMessage().getString(), "tooltip.tacznpcfire.stance_mode");
        // Ties the button to the server-side "advancedMode" setting.
        serverControlled(button, "advancedMode");
        addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.stance_mode");
        return button;
    }

    private class_2561 stanceModeMessage() {
        return TaczNpcFireText.literal(tr("screen.tacznpcfire.stance_mode",
                tr(draft.advancedMode
                    ? "screen.tacznpcfire.stance_mode.advanced"
                    : "screen.tacznpcfire.stance_mode.general")));
    }

    private class_4185 addAdvancedConditionButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, advancedConditionMessage(), ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.ADVANCED_CONDITION, x, y, buttonWidth);
        }));
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, advancedConditionMessage().getString(), "tooltip.tacznpcfire.advanced_condition");
        serverControlled(button, "advancedCondition");
        addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.advanced_condition");
        return button;
    }

    private class_2561 advancedConditionMessage() {
        // The normalized condition number becomes the key suffix of the inner translated value.
        int condition = TaczNpcFireMod.normalizeAdvancedCondition(draft.advancedCondition);
        return TaczNpcFireText.literal(tr("screen.tacznpcfire.advanced_condition",
                tr("screen.tacznpcfire.advanced_condition." + condition)));
    }

    private class_4185 addAdvancedDefaultStanceButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, advancedDefaultStanceMessage(), ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.ADVANCED_DEFAULT_STANCE, x, y, buttonWidth);
        }));
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, advancedDefaultStanceMessage().getString(), "tooltip.tacznpcfire.advanced_default_stance");
        serverControlled(button, "advancedDefaultStance");
        addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.advanced_default_stance");
        return button;
    }

    private class_2561 advancedDefaultStanceMessage() {
        int clean = TaczNpcFireMod.normalizeStance(draft.advancedDefaultStance, "config screen advanced default stance");
        return TaczNpcFireText.literal(tr("screen.tacznpcfire.advanced_default_stance",
                tr("screen.tacznpcfire.stance." + clean)));
    }

    private class_4185 addAdvancedFactionButton(int x, int y, int width) {
        // Normalized before the message is built, so the label and the draft agree on the selected
        // factions.
        normalizeAdvancedFactionSelections();
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, advancedFactionMessage(), ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.ADVANCED_FACTION, x, y, buttonWidth);
        }));
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.advanced_target_faction"), "tooltip.tacznpcfire.advanced_target_faction");
        addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.advanced_target_faction");
        return button;
    }

    private int compactActionButtonWidth(int width) {
        return Math.min(164, Math.max(128, width));
    }

    private void refreshAdvancedFactionButton() {
        if (advancedFactionButton != null) {
            advancedFactionButton.method_25355(advancedFactionMessage());
        }
    }

    private void refreshAdvancedTagButton() {
        if (advancedTagButton != null) {
            advancedTagButton.method_25355(TaczNpcFireText.literal(advancedTargetTagsMessage()));
        }
    }

    private void refreshAdvancedTargetEntityButton() {
        if (advancedTargetEntityButton != null) {
            advancedTargetEntityButton.method_25355(TaczNpcFireText.literal(advancedTargetEntitiesMessage()));
        }
    }

    /**
     * A count is shown for more than one tag, the tag itself for exactly one, and the "none" label
     * for no tags or a single empty entry.
     */
    private String advancedTargetTagsMessage() {
        normalizeAdvancedTargetSelections(false);
        List<String> selectedTags = draft.advancedTargetTags == null ? List.of() : draft.advancedTargetTags;
        if (selectedTags.size() > 1) {
            return tr("screen.tacznpcfire.advanced_target_tags_count", selectedTags.size());
        }
        String selected = selectedTags.isEmpty() ? "" : selectedTags.get(0);
        return tr("screen.tacznpcfire.advanced_target_tag_selected",
                selected.isEmpty() ? tr("screen.tacznpcfire.advanced_target_tag.none") : selected);
    }

    private class_4185 addAdvancedTargetEntityButton(int x, int y, int width) {
        // The entity and tag buttons normalize with true while the label builder uses false. Each
        // button builder passes true first and then calls a label method that passes false.
        normalizeAdvancedTargetSelections(true);
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = addButtonLiteral(x, y, buttonWidth, advancedTargetEntitiesMessage(),
                "tooltip.tacznpcfire.advanced_target_entities", ignored -> {
                    syncDraftFromWidgets();
                    openChoiceFlyout(ChoiceFlyoutType.ADVANCED_TARGET_ENTITY, x, y, buttonWidth);
                });
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, advancedTargetEntitiesMessage(),
                "tooltip.tacznpcfire.advanced_target_entities");
        return button;
    }

    private class_4185 addAdvancedTargetTagButton(int x, int y, int width) {
        normalizeAdvancedTargetSelections(true);
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = addButtonLiteral(x, y, buttonWidth, advancedTargetTagsMessage(),
                "tooltip.tacznpcfire.advanced_target_tags", ignored -> {
                    syncDraftFromWidgets();
                    openChoiceFlyout(ChoiceFlyoutType.ADVANCED_TARGET_TAG, x, y, buttonWidth);
                });
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, advancedTargetTagsMessage(), "tooltip.tacznpcfire.advanced_target_tags");
        return button;
    }

    private class_2561 advancedFactionMessage() {
        normalizeAdvancedFactionSelections();
        List<String> selected = draft.advancedTargetFactions == null ? List.of() : draft.advancedTargetFactions;
        // More than one faction shows a count. A single faction shows the label of its matching
        // choice, or the "none" label when it no longer matches any loaded choice.
        if (selected.size() > 1) {
            return TaczNpcFireText.literal(tr("screen.tacznpcfire.advanced_target_factions_count", selected.size()));
        }
        FactionChoice choice = selected.isEmpty() ? null : factionChoiceFor(selected.get(0));
        String label = choice == null ? tr("screen.tacznpcfire.advanced_target_faction.none") : choice.label;
        return TaczNpcFireText.literal(tr("screen.tacznpcfire.advanced_target_faction", label));
    }

    private void normalizeAdvancedFactionSelections() {
        // Without loaded choices no selection can be valid, so both the list and the single
        // faction field are cleared.
        if (factionChoices.isEmpty()) {
            draft.advancedTargetFaction = "";
            draft.advancedTargetFactions = new ArrayList<>();
            return;
        }
        // Each entry is mapped to the canonical value of its matching choice, and unmatched
        // entries are dropped. The LinkedHashSet collapses duplicates such as "Raiders" and
        // "raiders" into one value.
        Set<String> selected = new LinkedHashSet<>();
        if (draft.advancedTargetFactions != null) {
            for (String value : draft.advancedTargetFactions) {
                FactionChoice choice = factionChoiceFor(value);
                if (choice != null) {
                    selected.add(choice.value);
                }
            }
        }
        // When the list yields nothing valid, the single advancedTargetFaction field is tried as a
        // fallback.
        if (selected.isEmpty()) {
            FactionChoice legacy = factionChoiceFor(draft.advancedTargetFaction);
            if (legacy != null) {
                selected.add(legacy.value);
            }
        }
        draft.advancedTargetFactions = orderedAdvancedFactionSelection(selected);
        // Keeps the single field equal to the first list entry, or empty, so both fields describe
        // the same selection.
        draft.advancedTargetFaction = draft.advancedTargetFactions.isEmpty()
                ? ""
                : draft.advancedTargetFactions.get(0);
    }

    private FactionChoice advancedFactionChoice() {
        // Normalizes first, then returns the choice for the first selected faction, or null when
        // nothing is selected.
        normalizeAdvancedFactionSelections();
        if (draft.advancedTargetFactions == null || draft.advancedTargetFactions.isEmpty()) {
            return null;
        }
        return factionChoiceFor(draft.advancedTargetFactions.get(0));
    }

    /**
     * Returns the first entry in factionChoices that matches, so list order breaks ties. A null or
     * blank input returns null without scanning the list.
     */
    private FactionChoice factionChoiceFor(String selected) {
        String clean = selected == null ? "" : selected.trim();
        if (clean.isEmpty()) {
            return null;
        } else {
            for (FactionChoice choice : this.factionChoices) {
                if (choice.matches(clean)) {
                    return choice;
                }
            }
            return null;
        }
    }

    /**
     * Output order follows factionChoices, not the set. Matching is exact and case-sensitive on
     * value only, so entries not in the list are dropped. With choices a,b,c and selected {c,a,x},
     * the result is [a,c].
     */
    private List<String> orderedAdvancedFactionSelection(Set<String> selected) {
        List<String> result = new ArrayList<>();
        if (selected != null && !selected.isEmpty()) {
            for (FactionChoice choice : this.factionChoices) {
                if (selected.contains(choice.value)) {
                    result.add(choice.value);
                }
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * Adds the one control that belongs to the normalized condition. Condition 1 adds a health
     * ratio field, 2 a target entity button, 3 a faction button and 4 a tag button. Any other
     * value adds only a tour step. advancedRuleFieldHeight must reserve the taller area for
     * exactly these four cases.
     */
    private void addAdvancedConditionFields(int x, int y, int controlWidth, int column, int rightX) {
        int condition = TaczNpcFireMod.normalizeAdvancedCondition(this.draft.advancedCondition);
        if (condition == 1) {
            this.addField(x, y, column, "advancedHealthRatio", "screen.tacznpcfire.advanced_health_ratio", "tooltip.tacznpcfire.advanced_health_ratio", Double.toString(this.draft.advancedHealthRatio));
            this.addTourStep(rightX, y - 1, Math.min(column, 220), 20, tr("screen.tacznpcfire.advanced_single_rule"), "tooltip.tacznpcfire.advanced_single_rule");
        } else if (condition == 3) {
            this.advancedFactionButton = this.addAdvancedFactionButton(x, y, Math.min(220, column));
            this.addMasterControlled(this.advancedFactionButton);
            this.addTourStep(rightX, y - 1, Math.min(column, 220), 20, tr("screen.tacznpcfire.advanced_single_rule"), "tooltip.tacznpcfire.advanced_single_rule");
        } else if (condition == 4) {
            this.advancedTagButton = this.addAdvancedTargetTagButton(x, y, Math.min(164, column));
            this.addMasterControlled(this.advancedTagButton);
            this.addTourStep(rightX, y - 1, Math.min(column, 220), 20, tr("screen.tacznpcfire.advanced_single_rule"), "tooltip.tacznpcfire.advanced_single_rule");
        } else if (condition == 2) {
            this.advancedTargetEntityButton = this.addAdvancedTargetEntityButton(x, y, Math.min(164, column));
            this.addMasterControlled(this.advancedTargetEntityButton);
            this.addTourStep(x, y - 1, Math.min(column, 164), 20, tr("screen.tacznpcfire.advanced_target_entities"), "tooltip.tacznpcfire.advanced_target_entities");
        } else {
            this.addTourStep(x, y - 1, Math.min(controlWidth, 360), 20, tr("screen.tacznpcfire.advanced_single_rule"), "tooltip.tacznpcfire.advanced_single_rule");
        }

    }

    private int advancedRuleFieldHeight() {
        int condition = TaczNpcFireMod.normalizeAdvancedCondition(this.draft.advancedCondition);
        int height;
        // Conditions with an extra control row need the taller field area.
        switch (condition) {
            // Example with top 20: the first card is at 90, the first control at 114 and the rule
            // row at 196. The action row is then at 250 for conditions 1 to 4, or at 220
            // otherwise.
            case 1, 2, 3, 4 -> height = 54;
            default -> height = 24;
        }

        return height;
    }

    /**
     * The fixed 42 and 28 offsets place the first card below the header and tab rows. Every other
     * y helper builds on this value.
     */
    private int categoryFirstCardY(int top) {
        return top + 42 + 28;
    }

    private int categoryFirstControlY(int top) {
        return this.categoryFirstCardY(top) + 24;
    }

    private int advancedRuleControlY(int top) {
        return this.categoryFirstControlY(top) + 82;
    }

    private int advancedActionControlY(int top) {
        return this.advancedRuleControlY(top) + this.advancedRuleFieldHeight();
    }

    /**
     * The page counts as advanced only when the draft enables advanced mode and the advanced
     * sub-category is active.
     */
    private boolean advancedAiPolicyPage() {
        return this.draft.advancedMode && this.activeAiSubCategory() == AiSubCategory.ADVANCED;
    }

    private TaczNpcFireAiLayout aiLayout(int firstControlY, boolean advancedPolicy) {
        return TaczNpcFireAiLayout.create(firstControlY, advancedPolicy, this.advancedRuleFieldHeight());
    }

    /**
     * The AI layout starts 22 below the first card, which is 2 higher than categoryFirstControlY.
     */
    private TaczNpcFireAiLayout aiLayoutForTop(int top) {
        return this.aiLayout(this.categoryFirstCardY(top) + 22, this.advancedAiPolicyPage());
    }

    /**
     * Normalizes first, so the count reflects only selections still present in the main target
     * list. More than one selection shows a count; otherwise the single id or the "none" text is
     * shown.
     */
    private String advancedTargetEntitiesMessage() {
        this.normalizeAdvancedTargetSelections(false);
        List<String> selectedIds = this.draft.advancedTargetEntityIds == null ? List.of() : this.draft.advancedTargetEntityIds;
        if (selectedIds.size() > 1) {
            return tr("screen.tacznpcfire.advanced_target_entities_count", selectedIds.size());
        } else {
            String selected = selectedIds.isEmpty() ? "" : selectedIds.get(0);
            return tr("screen.tacznpcfire.advanced_target_entity_selected", selected.isEmpty() ? tr("screen.tacznpcfire.advanced_target_entity.none") : selected);
        }
    }

    /**
     * Advanced entity choices are the main target entity ids, passed through
     * filterTargetEntityIds.
     */
    private List<String> advancedTargetEntityChoiceValues() {
        return this.filterTargetEntityIds(this.draft.targetEntityIds);
    }

    private List<String> advancedTargetTagChoiceValues() {
        return TaczNpcFirePolicySnapshot.cleanTagList(this.draft.targetIncludeTags);
    }

    /**
     * Calling this rewrites the draft's advanced lists through normalization. It returns the first
     * remaining id, or "" when none remain.
     */
    private String selectedAdvancedTargetEntityId() {
        this.normalizeAdvancedTargetSelections(false);
        return this.draft.advancedTargetEntityIds.isEmpty() ? "" : this.draft.advancedTargetEntityIds.get(0);
    }

    private String selectedAdvancedTargetTag() {
        this.normalizeAdvancedTargetSelections(false);
        return this.draft.advancedTargetTags.isEmpty() ? "" : this.draft.advancedTargetTags.get(0);
    }

    /**
     * Writes the cleaned lists back into the draft. An advanced selection whose entity or tag was
     * removed from the main lists disappears here.
     */
    private void normalizeAdvancedTargetSelections(boolean fillDefaults) {
        List<String> entityChoices = this.advancedTargetEntityChoiceValues();
        this.draft.advancedTargetEntityIds = this.multiAdvancedSelection(this.filterTargetEntityIds(this.draft.advancedTargetEntityIds), entityChoices);
        List<String> tagChoices = this.advancedTargetTagChoiceValues();
        this.draft.advancedTargetTags = this.multiAdvancedSelection(TaczNpcFirePolicySnapshot.cleanTagList(this.draft.advancedTargetTags), tagChoices);
    }

    // Keeps only selected values that are valid choices, in the order of the choices.
    private List<String> multiAdvancedSelection(List<String> selected, List<String> choices) {
        // Example: choices [a,b,c] with selected [c,x,a,c] gives [a,c]. The unknown x and the
        // duplicate c are dropped. Null choices always give an empty list.
        Set<String> allowed = new LinkedHashSet<>(choices == null ? List.of() : choices);
        Set<String> selectedSet = new LinkedHashSet<>();
        if (selected != null) {
            for (String value : selected) {
                if (value != null && allowed.contains(value)) {
                    selectedSet.add(value);
                }
            }
        }

        List<String> result = new ArrayList<>();
        if (choices != null) {
            for (String value : choices) {
                if (selectedSet.contains(value)) {
                    result.add(value);
                }
            }
        }

        return result;
    }

    private void setFireModeStatus(String key) {
        this.fireModeStatus = tr(key);
        this.fireModeStatusColor = COLOR_MUTED_TEXT;
    }

    /**
     * Sets the text of every field with this id and does nothing when no field matches.
     */
    private void setFieldBoxValue(String id, String value) {
        for (Field field : this.fields) {
            if (field.id.equals(id)) {
                setBoxValue(field.box, value);
            }
        }

    }

    /**
     * Lays out the target page top to bottom: the search box, a row of filter and select buttons,
     * the scrolling entity list area, then the optional tag rules. controlWidth is clamped to
     * 120..560, so a width of 700 gives 560 and a search width of 420.
     */
    private void addTargetCategoryFields(int x, int y, int width) {
        int listX = x + 8;
        int controlWidth = Math.min(Math.max(120, width - 16), 560);
        int searchWidth = Math.min(controlWidth, 420);
        int pairGap = 10;
        Math.min(260, Math.max(130, (controlWidth - pairGap) / 2));
        int searchFrameY = y - 1;
        // Restored from targetEntitySearch so that a rebuild keeps the query. Input is limited to
        // 96 characters.
        this.targetSearchBox = new DwEditorTextField(this.field_22793, listX, searchFrameY, searchWidth, 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.targets.search")));
        setBoxMaxLength(this.targetSearchBox, 96);
        setBoxBordered(this.targetSearchBox, false);
        setBoxValue(this.targetSearchBox, this.targetEntitySearch);
        // The frame is drawn separately because the box itself is created without a border.
        this.inputFrames.add(new InputFrame(this.targetSearchBox, listX, searchFrameY, searchWidth, 18, true));
        this.method_37063(this.targetSearchBox);
        this.addScrollControlled(this.targetSearchBox);
        this.addMasterControlled(this.targetSearchBox);
        this.addWidgetHover(listX, y - 1, searchWidth, 18, "tooltip.tacznpcfire.targets.search");
        y += 24;
        int typeButtonY = y;
        // Syncs before opening the dropdown so typed values are not lost. The flyout is anchored
        // to this button's position and width.
        class_4185 typeButton = this.addButtonLiteral(listX, typeButtonY, 104, this.targetTypeLabel(), "tooltip.tacznpcfire.targets.type_filter", (button) -> {
            this.syncDraftFromWidgets();
            this.openChoiceFlyout(ChoiceFlyoutType.TARGET_TYPE, listX, typeButtonY, 104);
        });
        this.addScrollControlled(typeButton);
        this.addMasterControlled(typeButton);
        // Cycles the view mode, resets the scroll and rebuilds so the list reflects the new mode.
        class_4185 viewButton = this.addButtonLiteral(listX + 112, y, 118, this.targetViewLabel(), "tooltip.tacznpcfire.targets.view", (button) -> {
            this.targetEntityViewMode = this.targetEntityViewMode.next();
            this.targetEntityScroll = 0;
            this.method_37067();
            this.method_25426();
        });
        this.addScrollControlled(viewButton);
        this.addMasterControlled(viewButton);
        // Toggles the mod flyout and closes every other flyout, keeping at most one open. It does
        // not rebuild, so the flyout is laid out right away below the button, 22 lower.
        class_4185 modsButton = this.addButtonLiteral(listX + 238, y, 108, this.targetModFilterLabel(), "tooltip.tacznpcfire.targets.mod_filter", (button) -> {
            this.syncDraftFromWidgets();
            this.targetModFlyoutOpen = !this.targetModFlyoutOpen;
            this.choiceFlyoutType = ChoiceFlyoutType.NONE;
            this.targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            this.fireModeFlyoutOpen = false;
            this.movementSpeedFlyoutOpen = false;
            this.tacticalMoveFlyoutOpen = false;
            this.targetEntityScroll = 0;
        });
        this.addScrollControlled(modsButton);
        this.targetModFilterButton = modsButton;
        this.addMasterControlled(modsButton);
        this.layoutTargetModFlyout(listX + 238, y + 22);
        // Select all and select none act only on the entities that pass the current filters.
        class_4185 allButton = this.addButtonLiteral(listX + 354, y, 58, tr("screen.tacznpcfire.targets.select_all"), "tooltip.tacznpcfire.targets.select_all", (button) -> this.selectAllFilteredTargetEntities());
        this.addScrollControlled(allButton);
        this.addMasterControlled(allButton);
        class_4185 noneButton = this.addButtonLiteral(listX + 420, y, 64, tr("screen.tacznpcfire.targets.select_none"), "tooltip.tacznpcfire.targets.select_none", (button) -> this.clearFilteredTargetEntities());
        this.addScrollControlled(noneButton);
        this.addMasterControlled(noneButton);
        // The list hover region is 108 high, but y then advances 152, leaving room below it before
        // the tag rules.
        y += 36;
        this.targetEntityListX = listX;
        this.targetEntityListY = y;
        this.targetEntityListWidth = controlWidth;
        this.addWidgetHover(listX, y, controlWidth, 108, "tooltip.tacznpcfire.targets.scroll");
        y += 152;
        // Two tag columns split the width after a 28 gap, clamped to 160..210. A controlWidth of
        // 560 gives 266, which is clamped down to 210.
        int tagColumn = Math.min(210, Math.max(160, (controlWidth - 28) / 2));
        int tagGap = 28;
        // Toggling rebuilds the page because the same-faction toggle and the include and exclude
        // summary rows exist only while tag rules are enabled. The tag, JSON and mod flyouts are
        // closed first.
        this.targetTagRulesEnabled = this.addToggle(x, y, tagColumn, "screen.tacznpcfire.targets.tag_rules_enabled", "tooltip.tacznpcfire.targets.tag_rules_enabled", this.draft.targetTagRulesEnabled, (value) -> {
            this.syncDraftFromWidgets();
            this.draft.targetTagRulesEnabled = value;
            this.targetModFlyoutOpen = false;
            this.targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            this.method_37067();
            this.method_25426();
        });
        if (this.draft.targetTagRulesEnabled) {
            this.targetTagsAttackSameFaction = this.addToggle(x + tagColumn + tagGap, y, Math.min(230, Math.max(170, controlWidth - tagColumn - tagGap)), "screen.tacznpcfire.targets.tags_attack_same_faction", "tooltip.tacznpcfire.targets.tags_attack_same_faction", this.draft.targetTagsAttackSameFaction);
            y += 34;
            this.addTargetTagSummaryRow(x, y, tagColumn, true);
            this.addTargetTagSummaryRow(x + tagColumn + tagGap, y, tagColumn, false);
        }

        this.addTourStep(x, y - 42, controlWidth, 150, tr("screen.tacznpcfire.category.targets.title"), "tooltip.tacznpcfire.category.targets");
        // The content bottom reaches further when the extra tag rows are present.
        this.recordContentBottom(y + (this.draft.targetTagRulesEnabled ? 48 : 30));
    }

    /**
     * Guns are laid out by addGunCategoryFields. Melee lays out a clear button with the preview
     * toggle, a compatibility toggle, three policy buttons and optional custom value fields.
     */
    private void addWeaponCategoryFields(int x, int y, int width, boolean melee) {
        if (!melee) {
            this.addGunCategoryFields(x, y, width);
        } else {
            WeaponPreviewLayout layout = this.weaponPreviewLayout(x, width, true);
            int controlWidth = layout.settingsWidth;
            this.addTourStep(x, y - 24, Math.min(260, width), 18, tr(this.activeCategory.titleKey), this.activeCategory.tooltipKey);
            // The clear button fits its label plus 16 of padding, at least 88 and at most the
            // settings width.
            int actionsWidth = Math.min(controlWidth, Math.max(88, this.field_22793.method_1727(tr("screen.tacznpcfire.clear_weapon")) + 16));
            this.addClearMeleeWeaponButton(x, y, actionsWidth);
            if (layout.sidePreview) {
                this.previewMouse = this.addToggle(layout.previewX + 8, y, Math.max(150, layout.previewWidth - 16), "screen.tacznpcfire.preview_follow", "tooltip.tacznpcfire.preview_follow", this.previewFollowsMouse, (value) -> this.previewFollowsMouse = value);
            } else {
                int followX = x + actionsWidth + 8;
                this.previewMouse = this.addToggle(followX, y, Math.max(1, controlWidth - actionsWidth - 8), "screen.tacznpcfire.preview_follow", "tooltip.tacznpcfire.preview_follow", this.previewFollowsMouse, (value) -> this.previewFollowsMouse = value);
            }

            int policyY = y + 28;
            // A rebuild is needed because the custom attack speed field is hidden while
            // compatibility is active.
            this.betterCombatCompatibility = this.addToggle(x, policyY, Math.min(260, controlWidth), "screen.tacznpcfire.better_combat_compatibility", "tooltip.tacznpcfire.better_combat_compatibility", this.draft.betterCombatCompatibility, (value) -> {
                this.syncDraftFromWidgets();
                this.draft.betterCombatCompatibility = value;
                this.closeSharedFlyoutsForPolicy();
                this.method_37067();
                this.method_25426();
            });
            policyY += 28;
            int policyGap = 8;
            // Three equal columns with two 8-wide gaps, each at least 112. A controlWidth of 400
            // gives 384 / 3 = 128.
            int policyWidth = Math.max(112, (controlWidth - policyGap * 2) / 3);
            this.meleeDamagePolicyButton = this.addDamagePolicyButton(x, policyY, policyWidth, true);
            this.addMeleeKnockbackPolicyButton(x + policyWidth + policyGap, policyY, policyWidth);
            this.addMeleeAttackSpeedPolicyButton(x + (policyWidth + policyGap) * 2, policyY, policyWidth);
            int customY = policyY + 30;
            // A custom value field appears under a policy button only when that mode normalizes to
            // 1.
            if (TaczNpcFireMod.normalizeDamageMode(this.draft.meleeDamageMode, "melee inline damage mode") == 1) {
                this.addCompactMeleeCustomField(x, customY, policyWidth, "meleeCustomDamage", "screen.tacznpcfire.damage_custom_short", "tooltip.tacznpcfire.damage_custom_value", Double.toString(this.draft.meleeCustomDamage));
            }

            if (TaczNpcFireMod.normalizeDamageMode(this.draft.meleeKnockbackMode, "melee inline knockback mode") == 1) {
                this.addCompactMeleeCustomField(x + policyWidth + policyGap, customY, policyWidth, "meleeCustomKnockback", "screen.tacznpcfire.knockback_custom_short", "tooltip.tacznpcfire.melee_custom_knockback", Double.toString(this.draft.meleeCustomKnockback));
            }

            if (!this.isBetterCombatCompatibilityActive() && TaczNpcFireMod.normalizeDamageMode(this.draft.meleeAttackSpeedMode, "melee inline attack speed mode") == 1) {
                this.addCompactMeleeCustomField(x + (policyWidth + policyGap) * 2, customY, policyWidth, "meleeCustomAttackSpeed", "screen.tacznpcfire.attack_speed_custom_short", "tooltip.tacznpcfire.melee_custom_attack_speed", Double.toString(this.draft.meleeCustomAttackSpeed));
            }

            // The selector tour steps and the recorded content bottom are shifted by the same
            // extra offset, so they stay aligned.
            int offset = this.weaponSelectorExtraOffset(true);
            this.addWeaponSelectorTourSteps(x, y + 64 + offset, width, true);
            this.recordContentBottom(y + 28 + offset + this.weaponCategoryContentHeight(width, true));
        }
    }

    /**
     * Clears and rebuilds every widget, so any unsynced text must be copied into the draft before
     * this is called.
     */
    private void rebuildGunControls() {
        this.method_37067();
        this.method_25426();
    }

    /**
     * Both tabs share the width of the wider label plus 18, and the left tab sits that width plus
     * 6 to the right.
     */
    private void addGunHandTabs(int x, int y) {
        if (!this.draft.dualWieldTacz) {
            this.leftGunHand = false;
        }

        int width = Math.max(this.field_22793.method_1727(RIGHT_HAND_LABEL), this.field_22793.method_1727(LEFT_HAND_LABEL)) + 18;

        for (boolean left : new boolean[]{false, true}) {
            class_4185 tab = this.method_37063(TaczNpcFireUiTheme.selectedCategoryButton(x + (left ? width + 6 : 0), y, width, 20, left ? LEFT_HAND_LABEL : RIGHT_HAND_LABEL, () -> this.leftGunHand == left, (button) -> {
                // Clicking the tab that is already selected does nothing. Otherwise the draft is
                // synced before the hand changes and the controls are rebuilt.
                if (this.leftGunHand != left) {
                    this.syncDraftFromWidgets();
                    this.leftGunHand = left;
                    this.rebuildGunControls();
                }
            }));
            // The left-hand tab is only usable when dual wielding is enabled.
            tab.field_22763 = !left || this.draft.dualWieldTacz;
            this.addScrollControlled(tab);
        }

    }

    /**
     * The reload toggle sits on the first row, and the duration field and policy button share the
     * next row, 30 lower. The returned y comes from addReloadThresholdFields, so callers continue
     * below the threshold rows.
     */
    private int addRightReloadFields(int x, int rightX, int y, int column) {
        this.reload = this.addToggle(x, y, column, "screen.tacznpcfire.reload", "tooltip.tacznpcfire.reload", this.draft.reload);
        y += 30;
        this.addField(x, y, column, "reloadDurationMs", "screen.tacznpcfire.reload_duration", "tooltip.tacznpcfire.reload_duration", Long.toString(this.draft.reloadDurationMs));
        this.reloadPolicyButton = this.addReloadPolicyButton(rightX, y, column);
        return this.addReloadThresholdFields(x, rightX, y, column, false);
    }

    /**
     * Returns the y of the last row it placed; when custom left reload is off, only the toggle is
     * added and y comes back unchanged. The custom toggle triggers a rebuild because the rows
     * under it appear or disappear. The reload-type button cycles 0 → 1 → 2 → 0 through the
     * modulo.
     */
    private int addLeftReloadFields(int x, int rightX, int y, int column) {
        DwGunLoadout settings = draft.gunLoadout;
        addToggle(x, y, column, "screen.tacznpcfire.loadout.left_reload", "tooltip.tacznpcfire.loadout.left_reload", settings.customLeftReload, v -> {
            syncDraftFromWidgets(); settings.customLeftReload = v; rebuildGunControls();
        });
        if (!settings.customLeftReload) return y;
        y += 30;
        addToggle(x, y, column, "screen.tacznpcfire.reload", "tooltip.tacznpcfire.reload", settings.leftReloadEnabled, v -> settings.leftReloadEnabled = v);
        y += 30;
        addField(x, y, column, "leftReloadMs", "screen.tacznpcfire.reload_duration", "tooltip.tacznpcfire.reload_duration", Long.toString(settings.leftReloadMs));
        String label = tr("screen.tacznpcfire.reload_policy") + " " + reloadTypeLabel(settings.leftReloadType);
        addLoadoutChoice(rightX, y, compactGunWidth(label, column), label, "tooltip.tacznpcfire.reload_policy", v -> {
            syncDraftFromWidgets(); settings.leftReloadType = (settings.leftReloadType + 1) % 3; rebuildGunControls();
        });
        return addReloadThresholdFields(x, rightX, y, column, true);
    }

    /**
     * Type 1 adds one shot-count field 36 below; type 2 puts the min and max fields side by side
     * on one row 36 below; type 0 adds nothing and returns y as given. The same widget keys serve
     * both hands, chosen by the left flag.
     */
    private int addReloadThresholdFields(int x, int rightX, int y, int width, boolean left) {
        DwGunLoadout settings = draft.gunLoadout;
        int type = left ? settings.leftReloadType : draft.reloadType;
        if (type == 1) {
            y += 36;
            addField(x, y, width, left ? "leftReloadShots" : "forceReloadShots", "screen.tacznpcfire.force_reload_shots", "tooltip.tacznpcfire.force_reload_shots", Integer.toString(left ? settings.leftReloadShots : draft.forceReloadShots));
        } else if (type == 2) {
            y += 36;
            addField(x, y, width, left ? "leftReloadMin" : "forceReloadMinShots", "screen.tacznpcfire.force_reload_min_shots", "tooltip.tacznpcfire.force_reload_range", Integer.toString(left ? settings.leftReloadMin : draft.forceReloadMinShots));
            addField(rightX, y, width, left ? "leftReloadMax" : "forceReloadMaxShots", "screen.tacznpcfire.force_reload_max_shots", "tooltip.tacznpcfire.force_reload_range", Integer.toString(left ? settings.leftReloadMax : draft.forceReloadMaxShots));
        }
        return y;
    }

    /**
     * Must agree with the spacing in addLeftReloadFields and addReloadThresholdFields. Example:
     * left tab with custom reload and type 2 gives 60 + 36 = 96; right tab with type 0 gives 30;
     * left tab without custom reload gives 0.
     */
    private int ammoReloadHeight() {
        if (leftGunHand && !draft.gunLoadout.customLeftReload) return 0;
        int type = leftGunHand ? draft.gunLoadout.leftReloadType : draft.reloadType;
        return (leftGunHand ? 60 : 30) + (type == 0 ? 0 : 36);
    }

    /**
     * Shows the equipped gun when it is eligible for the tab's hand, and otherwise the stored
     * weapon for that hand. When the main-hand stack or the stored ranged weapon is a native pair,
     * the left tab reads the main-hand stack and the stored ranged weapon instead, because the
     * pair sits in the main hand.
     */
    private void renderAmmoHandStatus(class_332 graphics, int x, int y, int width) {
        class_1309 npc = previewNpc();
        class_1799 equipped = npc == null ? class_1799.field_8037 : leftGunHand ? npc.method_6079() : npc.method_6047();
        class_1799 currentRight = npc == null ? class_1799.field_8037 : npc.method_6047();
        boolean nativePair = DwGunLoadout.isNativePair(currentRight) || DwGunLoadout.isNativePair(draft.storedRangedWeapon);
        if (leftGunHand && nativePair) equipped = currentRight;
        boolean loaded = DwGunLoadout.eligible(equipped, leftGunHand);
        class_1799 stored = leftGunHand && !nativePair ? draft.storedOffhandWeapon : draft.storedRangedWeapon;
        class_1799 stack = loaded ? equipped : stored;
        ManagedGunInfo gun = ManagedWeaponClassifier.inspect(stack);
        boolean offhandReload = leftGunHand && !nativePair;
        // An offhand reload is taken only from NpcDualWieldVisuals; a main-hand or native-pair
        // reload also counts when NpcPlayerAnimatorBridge reports one.
        boolean reloading = NpcDualWieldVisuals.reloading(npc, offhandReload)
                || (!offhandReload && NpcPlayerAnimatorBridge.reloading(npc));
        if (gun.supported()) {
            String status = tr(reloading ? "screen.tacznpcfire.loadout.reloading" : "screen.tacznpcfire.loadout.magazine", gun.loadedRounds(), gun.magazineCapacity());
            // The name column gets whatever the status text leaves, never under 30. Example: width
            // 200 with a 60-pixel status gives a name width of 128, and the status is drawn at x +
            // 136 with width 64.
            int nameWidth = Math.max(30, width - field_22793.method_1727(status) - 12);
            drawGunLines(graphics, loadoutGunName(stack), x, y, nameWidth, 0xD8DDE8);
            drawGunLines(graphics, status, x + nameWidth + 8, y, width - nameWidth - 8, 0xC8CDD8);
        } else drawGunLines(graphics, tr("screen.tacznpcfire.loadout.no_gun"), x, y, width, 0xC8CDD8);
    }

    /**
     * The shared shelf (2) takes priority over the hand tab, so both tabs edit the pair pool while
     * shared is on.
     */
    private int presetShelf() { return draft.gunLoadout.shared ? 2 : leftGunHand ? 1 : 0; }

    private DwGunLoadout.Pool editedPresetPool() {
        return switch (presetShelf()) {
            case 1 -> draft.gunLoadout.left; case 2 -> draft.gunLoadout.pair; default -> draft.gunLoadout.right;
        };
    }

    /**
     * Clamps the stored cursor into the pool's range. An empty pool gives min(sel, -1) and then
     * max(0, …) = 0, so callers must check for emptiness before indexing.
     */
    private int presetCursor(DwGunLoadout.Pool pool) {
        int selected = gunPresetCursor[presetShelf()];
        return Math.max(0, Math.min(selected, pool.choices.size() - 1));
    }

    private WeaponPoolKind currentGunPoolKind() { return leftGunHand ? WeaponPoolKind.OFFHAND : WeaponPoolKind.RANGED; }

    /**
     * The damage row sits 120 below the body top plus the wrapped gun-name height, which counts as
     * at least 18.
     */
    private int currentGunDamageY(int bodyY, int width) {
        int nameHeight = gunNameHeight(gunPreviewStack(leftGunHand), width - 32);
        return bodyY + 120 + Math.max(18, nameHeight);
    }

    /**
     * Mirrors the placement in addGunCategoryFields. Default mode adds the weapon-pool rows, whose
     * width is clamped to 220..520. Preset modes add the list, 10 px of gap, and then the selected
     * row's options plus 24.
     */
    private int gunContentBottom(int y, int width) {
        int bodyY = y + gunBodyOffset();
        DwGunLoadout.Pool pool = editedPresetPool();
        if (pool.mode == DwGunLoadout.Mode.DEFAULT) {
            int poolWidth = Math.max(220, Math.min(width, 520));
            return currentGunDamageY(bodyY, width) + 93
                    + weaponPoolRowsHeight(weaponPool(currentGunPoolKind()), poolWidth);
        }
        int bottom = presetListBottom(bodyY + 110, width, pool)
                + 10;
        if (pool.choices.isEmpty()) return bottom;
        DwGunLoadout.Choice choice = pool.choices.get(presetCursor(pool));
        return presetOptionsY(bottom, width, editedGun(choice)) + 24;
    }

    /**
     * When dual wield is on, the combined RPM field takes the row at y + 82, and everything below
     * it moves down by 30.
     */
    private int gunBodyOffset() { return draft.dualWieldTacz ? 30 : 0; }

    private void addGunCategoryFields(int x, int y, int width) {
        WeaponPreviewLayout layout = weaponPreviewLayout(x, width, false);
        int w = layout.settingsWidth;
        addGunHandTabs(x, y);
        addToggle(x, y + 28, Math.min(235, w), "screen.tacznpcfire.dual_wield_tacz",
                "tooltip.tacznpcfire.dual_wield_tacz", draft.dualWieldTacz,
                value -> { syncDraftFromWidgets(); draft.dualWieldTacz = value; rebuildGunControls(); });
        addToggle(x, y + 55, Math.min(235, w), "screen.tacznpcfire.loadout.shared",
                "tooltip.tacznpcfire.loadout.shared", draft.gunLoadout.shared, value -> {
            syncDraftFromWidgets();
            draft.gunLoadout.shared = value;
            // The offhand pool is reseeded after shared changes, because the shelf being edited
            // switches between pair and hand pools.
            draft.seedCurrentOffhandPool();
            // Turning shared on also forces dual wield, and moves the pair pool out of DEFAULT,
            // because the mode cycle never returns to DEFAULT while shared is on.
            if (value) draft.dualWieldTacz = true;
            if (value && draft.gunLoadout.pair.mode == DwGunLoadout.Mode.DEFAULT) draft.gunLoadout.pair.mode = DwGunLoadout.Mode.FIXED;
            rebuildGunControls();
        });

        int bodyY = y + gunBodyOffset();
        if (draft.dualWieldTacz) {
            // The value shown and the server-control key both follow advancedMode, so the field
            // edits whichever RPM override is active.
            int rpm = draft.advancedMode ? draft.advancedRpmOverride : draft.rpmOverride;
            class_342 rpmField = addField(x, y + 82, Math.min(245, w), "combinedGunRpm",
                    "screen.tacznpcfire.loadout.combined_rpm",
                    "tooltip.tacznpcfire.loadout.combined_rpm", Integer.toString(rpm));
            serverControlled(rpmField, draft.advancedMode ? "advancedRpmOverride" : "rpmOverride");
        }
        DwGunLoadout.Pool pool = editedPresetPool();
        String mode = tr("screen.tacznpcfire.loadout.mode",
                tr("screen.tacznpcfire.loadout.mode." + pool.mode.name().toLowerCase(Locale.ROOT)));
        addLoadoutChoice(x, bodyY + 82, compactGunWidth(mode, w), mode,
                "tooltip.tacznpcfire.loadout.mode", v -> {
            syncDraftFromWidgets();
            // Cycles DEFAULT → FIXED → RANDOM → DEFAULT, except that a shared loadout jumps from
            // RANDOM back to FIXED.
            pool.mode = switch (pool.mode) {
                case DEFAULT -> DwGunLoadout.Mode.FIXED;
                case FIXED -> DwGunLoadout.Mode.RANDOM;
                case RANDOM -> draft.gunLoadout.shared ? DwGunLoadout.Mode.FIXED : DwGunLoadout.Mode.DEFAULT;
            };
            draft.seedCurrentOffhandPool();
            rebuildGunControls();
        });

        if (pool.mode == DwGunLoadout.Mode.DEFAULT) {
            addGunFindButton(x, bodyY + 112, () -> openGunSearch(leftGunHand));
            int damageY = currentGunDamageY(bodyY, w);
            if (leftGunHand) {
                DwGunLoadout.Damage damage = currentLeftDamage();
                String label = tr("screen.tacznpcfire.loadout.damage",
                        damageModeLabel(false, damage.custom() ? 1 : 0));
                addLoadoutChoice(x, damageY, Math.min(230, w), label,
                        "tooltip.tacznpcfire.ranged_damage_policy", v -> {
                    syncDraftFromWidgets();
                    DwGunLoadout.Damage current = currentLeftDamage();
                    // Flips only the custom flag and keeps the stored value, so switching back
                    // restores the earlier custom damage.
                    draft.gunLoadout.currentLeftDamage = new DwGunLoadout.Damage(!current.custom(), current.value());
                    rebuildGunControls();
                });
                if (damage.custom())
                    addField(x, damageY + 26, Math.min(w, 235), "currentLeftDamage",
                            "screen.tacznpcfire.damage_custom_value",
                            "tooltip.tacznpcfire.damage_custom_value",
                            Double.toString(damage.value()));
            } else {
                // The button is kept in a field so that other code in the class can reach it after
                // the rebuild.
                rangedDamagePolicyButton = addDamagePolicyButton(x, damageY, Math.min(230, w), false);
                if (draft.rangedDamageMode == 1)
                    addField(x, damageY + 26, Math.min(w, 235), "rangedCustomDamage",
                            "screen.tacznpcfire.damage_custom_value",
                            "tooltip.tacznpcfire.damage_custom_value",
                            Double.toString(draft.rangedCustomDamage));
            }
        } else {
            addGunPresetFields(x, bodyY + 110, w, pool);
        }

        int bottom = gunContentBottom(y, w);
        // A side preview lines up with the top of the section and its toggle sits at y; otherwise
        // the preview starts 44 below the content and the toggle sits 24 lower.
        int previewY = layout.sidePreview ? y - 24 + 6 : bottom + 44;
        previewMouse = addToggle(layout.previewX + 8, layout.sidePreview ? y : previewY + 24,
                Math.max(150, layout.previewWidth - 16), "screen.tacznpcfire.preview_follow",
                "tooltip.tacznpcfire.preview_follow", previewFollowsMouse, v -> previewFollowsMouse = v);
        // The recorded bottom must also cover the 222-pixel preview block when it sits below the
        // settings.
        recordContentBottom(Math.max(bottom + 24, previewY + 222));
    }

    /**
     * Until the left damage has been toggled once, it mirrors the ranged settings: custom when
     * rangedDamageMode is 1, with rangedCustomDamage as the value.
     */
    private DwGunLoadout.Damage currentLeftDamage() {
        DwGunLoadout.Damage d = draft.gunLoadout.currentLeftDamage;
        return d != null ? d : new DwGunLoadout.Damage(draft.rangedDamageMode == 1, draft.rangedCustomDamage);
    }

    /**
     * Example: a one-line name is 10 high, counted as 18, so the damage row sits at y + 49.
     */
    private int presetDamageY(int y, int width, DwGunLoadout.Gun gun) {
        return y + 31 + Math.max(18, gunNameHeight(gun.stack(), width - 32));
    }

    /**
     * Adds the damage row's 25 and another 24 when a custom-value field is shown. Continuing the
     * example, the options row sits at y + 74, or y + 98 with custom damage.
     */
    private int presetOptionsY(int y, int width, DwGunLoadout.Gun gun) {
        return presetDamageY(y, width, gun) + 25 + (gun.damage().custom() ? 24 : 0);
    }

    private void addLoadoutChoice(int x, int y, int width, String label, String tooltip, class_4185.class_4241 press) {
        class_4185 button = addChoiceButtonLiteral(x, y, width, label, tooltip, press);
        addScrollControlled(button); addMasterControlled(button);
    }

    /**
     * Unlike addLoadoutChoice, the button is not registered as master-controlled; the press is
     * checked against masterControlsEnabled when it happens. The button is returned so that
     * callers can set its field_22763 flag.
     */
    private class_4185 addLoadoutAction(int x, int y, int width, String label, String tooltip, class_4185.class_4241 press) {
        class_4185 button = addButtonLiteral(x, y, width, label, tooltip, v -> {
            if (masterControlsEnabled()) press.onPress(v);
        });
        addScrollControlled(button); return button;
    }

    private void addGunFindButton(int x, int y, Runnable select) {
        class_4185 find = method_37063(TaczNpcFireUiTheme.findButton(x, y, 18,
                tr("screen.tacznpcfire.gun_picker.title"), ignored -> select.run()));
        addScrollControlled(find);
        addMasterControlled(find);
    }

    /**
     * Label text width plus 18 of padding, capped at the column width.
     */
    private int compactGunWidth(String label, int width) {
        return Math.min(width, field_22793.method_1727(label) + 18);
    }

    /**
     * 10 pixels per wrapped line, with the wrap width never under 20.
     */
    private int gunNameHeight(class_1799 stack, int width) {
        return 10
                * DwEditorControlStyle.wrap(field_22793,
                loadoutGunName(stack), Math.max(20, width)).size();
    }

    private String loadoutGunName(class_1799 stack) {
        return stack.method_7960() ? tr("screen.tacznpcfire.loadout.no_gun")
                : stack.method_7954().getString();
    }

    /**
     * The left tab edits a choice's left gun, unless the right gun is a native pair; then the
     * right gun carries both hands and is the one edited.
     */
    private DwGunLoadout.Gun editedGun(DwGunLoadout.Choice choice) {
        return leftGunHand && !DwGunLoadout.isNativePair(choice.right().stack()) ? choice.left() : choice.right();
    }

    /**
     * Replaces only the edited side with gun and keeps the other side as it was; the left flag is
     * dropped for native pairs, as in editedGun.
     */
    private void changeGunChoice(DwGunLoadout.Pool pool, int row, boolean left,
                                 DwGunLoadout.Gun gun, int weight) {
        DwGunLoadout.Choice choice = pool.choices.get(row);
        left = left && !DwGunLoadout.isNativePair(choice.right().stack());
        DwGunLoadout.Choice edited = new DwGunLoadout.Choice(left ? choice.right() : gun,
                left ? gun : choice.left(), weight);
        setGunChoice(pool, row, presetShelf(), edited);
    }

    /**
     * The list set returns the old choice, and the checked set swaps it for the new one, so a
     * checked row stays checked after its gun, damage or weight changes.
     */
    private void setGunChoice(DwGunLoadout.Pool pool, int row, int shelf, DwGunLoadout.Choice choice) {
        DwGunLoadout.Choice previous = pool.choices.set(row, choice);
        gunPresetChecked[shelf].replace(previous, choice);
    }

    private static int presetListWidth(int width) {
        return Math.min(width, 520);
    }

    /**
     * Shared loadouts without a native pair list both guns as "right / left"; every other row
     * shows only the gun being edited.
     */
    private String presetRowLabel(DwGunLoadout.Choice choice) {
        if (draft.gunLoadout.shared && !DwGunLoadout.isNativePair(choice.right().stack()))
            return loadoutGunName(choice.right().stack()) + " / " + loadoutGunName(choice.left().stack());
        return loadoutGunName(editedGun(choice).stack());
    }

    /**
     * Random mode reserves 122 pixels per row instead of 49, leaving room for the weight column;
     * the name width never drops below 20.
     */
    private static int presetNameWidth(DwGunLoadout.Pool pool, int width) {
        int reserved = pool.mode == DwGunLoadout.Mode.RANDOM ? 122 : 49;
        return Math.max(20, presetListWidth(width) - reserved);
    }

    /**
     * Example: a label wrapping to 2 lines gives 2 × 10 + 10 = 30; a single line gives 20, raised
     * to the 23 minimum.
     */
    private int presetRowHeight(DwGunLoadout.Pool pool, DwGunLoadout.Choice choice, int width) {
        int lines = DwEditorControlStyle.wrap(field_22793,
                presetRowLabel(choice), presetNameWidth(pool, width)).size();
        return Math.max(23, lines * 10 + 10);
    }

    /**
     * An empty pool needs 46 pixels; otherwise a 48-pixel header is followed by each row's wrapped
     * height.
     */
    private int presetListBottom(int y, int width, DwGunLoadout.Pool pool) {
        if (pool.choices.isEmpty()) return y + 46;
        int bottom = y + 48;
        for (DwGunLoadout.Choice choice : pool.choices)
            bottom += presetRowHeight(pool, choice, width);
        return bottom;
    }

    /**
     * Counts the surviving rows before the cursor and before fixedIndex, so both indices still
     * point at the same choice after the removal. If that choice was itself deleted, the index
     * lands on the next survivor, clamped to the last row, or 0 when the pool becomes empty.
     * Example: rows A B C D, cursor 3, fixed 2, B checked → cursor 2 (D), fixed 1 (C).
     */
    private void deleteCheckedGunPresets(DwGunLoadout.Pool pool, int shelf) {
        syncDraftFromWidgets();
        DwEditorListSelection checked = gunPresetChecked[shelf];
        int current = presetCursor(pool);
        int nextCursor = 0;
        int nextFixed = 0;
        for (int i = 0; i < pool.choices.size(); i++) {
            if (checked.contains(pool.choices.get(i))) continue;
            if (i < current) nextCursor++;
            if (i < pool.fixedIndex) nextFixed++;
        }
        checked.removeFrom(pool.choices);
        int last = Math.max(0, pool.choices.size() - 1);
        gunPresetCursor[shelf] = Math.min(nextCursor, last);
        pool.fixedIndex = Math.min(nextFixed, last);
        rebuildGunControls();
    }

    /**
     * The row index is captured when the controls are built; each callback rebuilds the controls,
     * so the captured row never goes stale across edits.
     */
    private void addGunPresetFields(int x, int y, int w, DwGunLoadout.Pool pool) {
        int row = presetCursor(pool);
        int shelf = presetShelf();
        String help = "tooltip.tacznpcfire.loadout.mode";
        String add = tr("screen.tacznpcfire.loadout.add");
        int addWidth = compactGunWidth(add, w); addLoadoutAction(x, y, addWidth, add, help, v -> {
            syncDraftFromWidgets(); openPresetGunSearch(pool, pool.choices.size(), true);
        }).field_22763 = pool.choices.size() < 16;
        String delete = tr("screen.tacznpcfire.loadout.delete");
        int deleteWidth = compactGunWidth(delete, Math.max(20, w - addWidth - 6));
        addLoadoutAction(x + addWidth + 6, y, deleteWidth, delete, help, v -> {
            deleteCheckedGunPresets(pool, shelf);
        }).field_22763 = gunPresetChecked[shelf].any(pool.choices);
        // Stops before pool.choices.get, which would fail on an empty pool.
        if (pool.choices.isEmpty()) return;
        DwGunLoadout.Choice choice = pool.choices.get(row);
        DwGunLoadout.Gun gun = editedGun(choice);
        int detailY = presetListBottom(y, w, pool) + 10;
        int gunY = detailY + 23; addGunFindButton(x, gunY, () -> {
            syncDraftFromWidgets(); openPresetGunSearch(pool, row, false);
        });
        int settingY = presetDamageY(detailY, w, gun);
        String damage = tr("screen.tacznpcfire.loadout.damage",
                damageModeLabel(false, gun.damage().custom() ? 1 : 0));
        addLoadoutChoice(x, settingY, compactGunWidth(damage, w), damage,
                "tooltip.tacznpcfire.ranged_damage_policy", v -> {
            // Reads the choice again at press time, because syncDraftFromWidgets may have just
            // written field values into it.
            syncDraftFromWidgets(); DwGunLoadout.Choice c = pool.choices.get(row);
            DwGunLoadout.Gun g = editedGun(c);
            changeGunChoice(pool, row, leftGunHand, g.withDamage(new DwGunLoadout.Damage(!g.damage().custom(),
                            g.damage().value())),
                    c.weight());
            rebuildGunControls();
        });
        settingY += 25;
        if (gun.damage().custom())
            addField(x, settingY, Math.min(w, 235), "gunPresetDamage",
                    "screen.tacznpcfire.damage_custom_value",
                    "tooltip.tacznpcfire.damage_custom_value",
                    Double.toString(gun.damage().value()));
        // Recomputed from detailY so it stays right whether or not the custom-value field was
        // added.
        settingY = presetOptionsY(detailY, w, gun);
        if (pool.mode == DwGunLoadout.Mode.RANDOM) {
            // With adding limited to 16 choices, rows added here keep the bit index inside an int.
            // Only presets that DwGunLoadout.isEligiblePreset accepts for the current shared, hand
            // and dual-wield settings are counted.
            eligibleGunPresets = 0;
            totalPresetWeight = 0;
            for (int i = 0; i < pool.choices.size(); i++) {
                DwGunLoadout.Choice candidate = pool.choices.get(i);
                if (DwGunLoadout.isEligiblePreset(candidate, draft.gunLoadout.shared, leftGunHand, draft.dualWieldTacz)) {
                    eligibleGunPresets |= 1 << i; totalPresetWeight += candidate.weight();
                }
            }
            addField(x, settingY, Math.min(w, 235), "gunPresetWeight",
                    "screen.tacznpcfire.loadout.weight", "tooltip.tacznpcfire.loadout.weight",
                    Integer.toString(choice.weight()));
        } else {
            // Fixed mode shows "assigned" on the row that fixedIndex points at, and disables the
            // button there.
            String fixed = tr(pool.fixedIndex == row ? "screen.tacznpcfire.loadout.assigned"
                    : "screen.tacznpcfire.loadout.assign");
            addLoadoutAction(x, settingY, compactGunWidth(fixed, w), fixed, help, v -> {
                syncDraftFromWidgets(); pool.fixedIndex = row; rebuildGunControls();
            }).field_22763 = pool.fixedIndex != row;
        }
    }

    /**
     * A native TaCZ twin-gun stack can only live in the shared pair pool.
     * Returns false when the stack is not a native pair or the pair pool is full.
     */
    private boolean assignNativePair(class_1799 selected) {
        // A stack that is not a native pair returns false at once, so callers can try this first
        // and fall through to their normal handling.
        if (!DwGunLoadout.isNativePair(selected)) {
            return false;
        }
        DwGunLoadout.Pool pool = draft.gunLoadout.pair;
        DwGunLoadout.Gun gun = DwGunLoadout.Gun.EMPTY.withStack(selected);
        // Already shared: replace the current pair entry, keeping its damage and weight.
        int current = presetCursor(pool);
        // The replace path needs an existing entry; a shared loadout with an empty pair pool takes
        // the append path below.
        if (draft.gunLoadout.shared && !pool.choices.isEmpty()) {
            setGunChoice(pool, current, 2, new DwGunLoadout.Choice(gun.withDamage(pool.choices.get(current).right().damage()), DwGunLoadout.Gun.EMPTY, pool.choices.get(current).weight()));
        } else {
            // The pair pool holds at most 16 entries; a 17th twin is refused and the caller falls
            // back to its own path.
            if (pool.choices.size() >= 16) {
                return false;
            }
            // The cursor moves to the appended entry, for example index 3 when the pool held 3
            // choices.
            current = pool.choices.size();
            pool.choices.add(new DwGunLoadout.Choice(gun, DwGunLoadout.Gun.EMPTY, 1));
        }
        gunPresetCursor[2] = current;
        // A loadout that is already shared and in RANDOM mode keeps random selection; in every
        // other case the pool is pinned to the new entry.
        if (!draft.gunLoadout.shared || pool.mode != DwGunLoadout.Mode.RANDOM) {
            pool.fixedIndex = current;
            pool.mode = DwGunLoadout.Mode.FIXED;
        }
        draft.gunLoadout.shared = true;
        // The twin occupies both hands, so dual wield is switched on.
        draft.dualWieldTacz = true;
        return true;
    }

    /** Preset-grid picker. {@code adding} appends a new entry on a non-empty pick;
     *  otherwise the picked gun replaces the gun of the given row. */
    private void openPresetGunSearch(DwGunLoadout.Pool pool, int row, boolean adding) {
        if (!masterControlsEnabled() || isAnyFlyoutOpen() || !validActivePoolEdits()) {
            return;
        }
        boolean left = leftGunHand;
        boolean dual = draft.dualWieldTacz || draft.gunLoadout.shared || left;
        int shelf = presetShelf();
        // Adding starts the picker from an empty gun; editing starts it from the row's current
        // gun, so unchanged fields keep their values through withStack.
        DwGunLoadout.Gun gun = adding ? DwGunLoadout.Gun.EMPTY : editedGun(pool.choices.get(row));
        gunPicker = new TaczGunPickerScreen(left, dual, inventoryCatalog, gun.stack(),
                selected -> {
                    // The twin shortcut runs when a row is edited, or when adding while the
                    // loadout is not yet shared; if assignNativePair refuses, the pick falls
                    // through to the row logic.
                    if (DwGunLoadout.isNativePair(selected) && (!adding || !draft.gunLoadout.shared)
                            && assignNativePair(selected)) {
                        return;
                    }
                    // An empty pick while adding appends nothing, so the row guard below then
                    // skips the write.
                    if (adding && !selected.method_7960()) {
                        pool.choices.add(new DwGunLoadout.Choice(DwGunLoadout.Gun.EMPTY, DwGunLoadout.Gun.EMPTY, 1));
                        gunPresetCursor[shelf] = row;
                    }
                    // Guards against a row past the end, for example when an empty pick was made
                    // in adding mode.
                    if (row < pool.choices.size()) {
                        // A twin fills the whole choice with the second gun empty; a single gun
                        // goes to the hand chosen by left, and either way the row keeps its
                        // weight.
                        if (DwGunLoadout.isNativePair(selected)) {
                            setGunChoice(pool, row, shelf, new DwGunLoadout.Choice(gun.withStack(selected), DwGunLoadout.Gun.EMPTY, pool.choices.get(row).weight()));
                        } else {
                            changeGunChoice(pool, row, left, gun.withStack(selected), pool.choices.get(row).weight());
                        }
                    }
                },
                this::closeGunSearch);
        gunPicker.layout(field_22787, field_22789, field_22790);
    }

    private void openGunSearch(boolean offhand) {
        // The offhand picker only opens while dual wield is on; the main-hand picker has no such
        // check.
        if (!masterControlsEnabled() || (offhand && !draft.dualWieldTacz) || isAnyFlyoutOpen()) {
            return;
        }
        if (!validActivePoolEdits()) {
            return;
        }
        if (activeWeaponPoolPercentEdit != null) {
            commitWeaponPoolPercentEdit(false);
        }
        // Syncing first makes the stored weapons read below match what the widgets show.
        syncDraftFromWidgets();
        class_1799 equipped = offhand ? draft.storedOffhandWeapon : draft.storedRangedWeapon;
        gunPicker = new TaczGunPickerScreen(offhand, offhand || draft.dualWieldTacz, inventoryCatalog, equipped, selected -> {
            // Native pair (two single guns → one loaded twin) → shared pair.
            if (assignNativePair(selected)) {
                return;
            }
            if (offhand) {
                List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(WeaponPoolKind.OFFHAND);
                // An empty offhand pick empties the whole offhand pool and also stores an empty
                // offhand weapon.
                if (selected.method_7960()) {
                    pool.clear();
                } else if (!weaponPoolContains(pool, selected) && pool.size() < 64) {
                    pool.add(new TaczNpcFirePolicySnapshot.WeaponPoolEntry(selected, 10_000));
                    TaczNpcFirePolicySnapshot.normalizeWeaponPoolPercent(pool);
                }
                draft.storedOffhandWeapon = selected;
                refreshStoredWeaponFromPool(WeaponPoolKind.OFFHAND);
            } else {
                // No gun clears the stored ranged weapon and its whole pool.
                if (selected.method_7960()) {
                    // -2 marks an explicit clear, matching the melee clear button.
                    selectedGunSlot = -2;
                    selectedGunStack = class_1799.field_8037;
                    draft.storedRangedWeapon = class_1799.field_8037;
                    draft.rangedWeaponPool = new ArrayList<>();
                } else {
                    // Unlike the offhand branch, this path sets no size cap on the ranged pool.
                    if (!weaponPoolContains(draft.rangedWeaponPool, selected)) {
                        draft.rangedWeaponPool.add(new TaczNpcFirePolicySnapshot.WeaponPoolEntry(selected, 10_000));
                        TaczNpcFirePolicySnapshot.normalizeWeaponPoolPercent(draft.rangedWeaponPool);
                    }
                    selectedGunStack = selected;
                    refreshStoredWeaponFromPool(WeaponPoolKind.RANGED);
                }
            }
        }, this::closeGunSearch);
        gunPicker.layout(field_22787, field_22789, field_22790);
    }

    /** Drops the gun picker and rebuilds the screen's widgets. */
    private void closeGunSearch() {
        gunPicker = null;
        method_37067();
        method_25426();
    }

    private void addClearMeleeWeaponButton(int x, int y, int width) {
        String tooltipKey = "tooltip.tacznpcfire.clear_melee_weapon";
        // Clears the slot, the stack, the stored melee weapon and the melee pool together, without
        // rebuilding the widgets.
        class_4185 button = addButton(x, y, width, "screen.tacznpcfire.clear_weapon", tooltipKey, ignored -> {
            selectedMeleeSlot = -2;
            selectedMeleeStack = class_1799.field_8037;
            draft.storedMeleeWeapon = class_1799.field_8037;
            // Also wipe the melee pool, like the ranged clear does.
            draft.meleeWeaponPool = new ArrayList<>();
        });
        addScrollControlled(button);
        addTourStep(x, y, width, 18, tr("screen.tacznpcfire.clear_weapon"), tooltipKey);
    }

    private class_4185 addDamagePolicyButton(int x, int y, int width, boolean melee) {
        class_4185 button = addChoiceButtonLiteral(x, y, width, damagePolicyButtonLabel(melee),
                melee ? "tooltip.tacznpcfire.melee_damage_policy" : "tooltip.tacznpcfire.ranged_damage_policy", ignored -> {
                    syncDraftFromWidgets();
                    if (melee) {
                        // The mode flips between 0 and 1 after normalizing; a normalized 1 becomes
                        // 0, and any other value becomes 1.
                        draft.meleeDamageMode = TaczNpcFireMod.normalizeDamageMode(draft.meleeDamageMode, "melee damage policy cycle") == 0 ? 1 : 0;
                    } else {
                        draft.rangedDamageMode = TaczNpcFireMod.normalizeDamageMode(draft.rangedDamageMode, "ranged damage policy cycle") == 0 ? 1 : 0;
                    }
                    // Both policy flyouts close here before the shared ones, since
                    // closeSharedFlyoutsForPolicy leaves them alone.
                    damagePolicyFlyout = DamagePolicyFlyout.NONE;
                    reloadPolicyFlyoutOpen = false;
                    closeSharedFlyoutsForPolicy();
                    // The selected policy changes the layout, so the widgets are rebuilt at once.
                    method_37067();
                    method_25426();
                });
        addScrollControlled(button);
        addMasterControlled(button);
        addTourStep(x, y, width, 18,
                tr(melee ? "screen.tacznpcfire.melee_damage_policy" : "screen.tacznpcfire.ranged_damage_policy"),
                melee ? "tooltip.tacznpcfire.melee_damage_policy" : "tooltip.tacznpcfire.ranged_damage_policy");
        return button;
    }

    private class_4185 addMeleeKnockbackPolicyButton(int x, int y, int width) {
        class_4185 button = addChoiceButtonLiteral(x, y, width, meleeKnockbackPolicyLabel(),
                "tooltip.tacznpcfire.melee_knockback_policy", ignored -> {
                    syncDraftFromWidgets();
                    // Flips the knockback mode the same way as the damage policy, but leaves the
                    // damage and reload flyouts as they are.
                    draft.meleeKnockbackMode =
                            TaczNpcFireMod.normalizeDamageMode(draft.meleeKnockbackMode, "melee knockback policy cycle") == 0 ? 1 : 0;
                    closeSharedFlyoutsForPolicy();
                    method_37067();
                    method_25426();
                });
        addScrollControlled(button);
        addMasterControlled(button);
        addTourStep(x, y, width, 18, tr("screen.tacznpcfire.melee_knockback_policy"),
                "tooltip.tacznpcfire.melee_knockback_policy");
        return button;
    }

    private class_4185 addMeleeAttackSpeedPolicyButton(int x, int y, int width) {
        class_4185 button = addChoiceButtonLiteral(x, y, width, meleeAttackSpeedPolicyLabel(),
                "tooltip.tacznpcfire.melee_attack_speed_policy", ignored -> {
                    syncDraftFromWidgets();
                    draft.meleeAttackSpeedMode =
                            TaczNpcFireMod.normalizeDamageMode(draft.meleeAttackSpeedMode, "melee attack speed policy cycle") == 0 ? 1 : 0;
                    closeSharedFlyoutsForPolicy();
                    method_37067();
                    method_25426();
                });
        addScrollControlled(button);
        addMasterControlled(button);
        // Kept in a field so the button can be reached after it is built, unlike the other policy
        // buttons.
        meleeAttackSpeedPolicyButton = button;
        addTourStep(x, y, width, 18, tr("screen.tacznpcfire.melee_attack_speed_policy"),
                "tooltip.tacznpcfire.melee_attack_speed_policy");
        return button;
    }

    private int weaponSelectorExtraOffset(boolean melee) {
        // Each mode is normalized before comparing, so an out-of-range stored value cannot change
        // the offset on its own.
        int mode = TaczNpcFireMod.normalizeDamageMode(melee ? draft.meleeDamageMode : draft.rangedDamageMode,
                melee ? "melee weapon selector offset" : "ranged weapon selector offset");
        if (melee) {
            // Melee is 28 plus 30 when damage or knockback is 1, or when attack speed is 1 and
            // BetterCombat compatibility is off: all 0 gives 28, knockback 1 gives 58.
            int rows = 28
                    + (mode != 1
                            && TaczNpcFireMod.normalizeDamageMode(draft.meleeKnockbackMode, "melee knockback selector offset") != 1
                            && (isBetterCombatCompatibilityActive()
                                    || TaczNpcFireMod.normalizeDamageMode(draft.meleeAttackSpeedMode, "melee attack speed selector offset") != 1)
                            ? 0
                            : 30);
            return rows;
        }
        // Ranged adds 30 only when its damage mode is 1, otherwise 0.
        return mode == 1 ? 30 : 0;
    }

    private int weaponSettingsWidth(int width, boolean melee) {
        int minimum = melee ? 360 : 320;
        // The settings column needs its minimum plus a 16 gap plus 220 of preview, that is 556 for
        // ranged and 596 for melee; below that it takes the full width.
        if (width < minimum + 16 + 220) {
            return width;
        }
        // For width 800: preferred is 464; ranged caps at min(440, 564) = 440, and melee at
        // min(520, 564) = 520, giving 464.
        int preferred = Math.round(width * 0.58F);
        int maximum = melee ? 520 : 440;
        return Math.max(minimum, Math.min(preferred, Math.min(maximum, width - 16 - 220)));
    }

    private boolean weaponUsesSidePreview(int width, boolean melee) {
        int minimum = melee ? 360 : 320;
        // Uses the same threshold as weaponSettingsWidth; both must change together or the column
        // and the preview would overlap.
        return width >= minimum + 16 + 220;
    }

    private WeaponPreviewLayout weaponPreviewLayout(int x, int width, boolean melee) {
        boolean sidePreview = weaponUsesSidePreview(width, melee);
        // Ranged at x 10 and width 800 gives settings 440, previewX 466 and previewWidth 344.
        int settingsWidth = sidePreview ? weaponSettingsWidth(width, melee) : width;
        int previewX = sidePreview ? x + settingsWidth + 16 : x;
        int previewWidth = sidePreview ? width - settingsWidth - 16 : width;
        return new WeaponPreviewLayout(settingsWidth, previewX, previewWidth, sidePreview);
    }

    private class_4185 addReloadPolicyButton(int x, int y, int width) {
        class_4185 button = addChoiceButtonLiteral(x, y, width, reloadPolicyButtonLabel(),
                "tooltip.tacznpcfire.reload_policy", ignored -> {
                    syncDraftFromWidgets();
                    // Unlike the damage button, this one toggles its flyout open or shut instead
                    // of changing a mode.
                    reloadPolicyFlyoutOpen = !reloadPolicyFlyoutOpen;
                    damagePolicyFlyout = DamagePolicyFlyout.NONE;
                    closeSharedFlyoutsForPolicy();
                    method_37067();
                    method_25426();
                });
        addScrollControlled(button);
        addMasterControlled(button);
        addTourStep(x, y, width, 18, tr("screen.tacznpcfire.reload_policy"), "tooltip.tacznpcfire.reload_policy");
        return button;
    }

    /**
     * Leaves damagePolicyFlyout and reloadPolicyFlyoutOpen untouched; each policy handler sets
     * those itself.
     */
    private void closeSharedFlyoutsForPolicy() {
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        fireModeFlyoutOpen = false;
        movementSpeedFlyoutOpen = false;
        tacticalMoveFlyoutOpen = false;
        routePointsFlyoutOpen = false;
        grenadeChoiceFlyoutOpen = false;
        targetModFlyoutOpen = false;
        targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    }

    private void addWeaponSelectorTourSteps(int x, int y, int width, boolean melee) {
        WeaponPreviewLayout layout = weaponPreviewLayout(x, width, melee);
        boolean compact = !layout.sidePreview;
        int gridWidth = layout.settingsWidth;
        int previewX = layout.previewX;
        int previewWidth = layout.previewWidth;
        // These offsets place the tour boxes over the grid 18 below y and the selected row 112
        // below the grid.
        int gridY = y + 18;
        int selectedY = gridY + 112;
        // In the compact layout the preview sits below the selected-weapon row.
        int previewY = compact ? selectedY + 32 : y;
        String listKey = melee ? "screen.tacznpcfire.player_melee" : "screen.tacznpcfire.player_guns";
        String listTooltip = melee ? "tooltip.tacznpcfire.player_melee" : "tooltip.tacznpcfire.player_guns";
        String selectedKey = melee ? "screen.tacznpcfire.selected_melee_label" : "screen.tacznpcfire.selected_gun_label";
        String selectedTooltip = melee ? "tooltip.tacznpcfire.selected_melee" : "tooltip.tacznpcfire.selected_gun";
        addTourStep(x, y - 1, Math.min(gridWidth, melee ? 190 : 180), 18, tr(listKey), listTooltip);
        addTourStep(x, selectedY - 1, Math.min(gridWidth + 120, width), 18, tr(selectedKey), selectedTooltip);
        if (melee) {
            addTourStep(x, selectedY + 13, Math.min(gridWidth + 120, width), 46, tr("screen.tacznpcfire.motion_set"), "tooltip.tacznpcfire.motion_set");
        }
        // The preview tour box is at most 170 wide and always 170 tall, whichever layout is used.
        addTourStep(previewX, previewY - 1, Math.min(previewWidth, 170), 170, tr("screen.tacznpcfire.npc_preview"), "tooltip.tacznpcfire.npc_preview");
    }

    private class_4185 addButton(int x, int y, int width, String labelKey, String tooltipKey, class_4185.class_4241 onPress) {
        // The label key goes through tr, while addButtonLiteral shows its text as given; both are
        // server-controlled and register an 18-high hover.
        class_4185 button = method_37063(flatButton(x, y, width, 18, TaczNpcFireText.literal(tr(labelKey)), onPress));
        serverControlled(button, tooltipKey);
        addWidgetHover(x, y, width, 18, tooltipKey);
        return button;
    }

    private class_4185 addChoiceButtonLiteral(int x, int y, int width, String label, String tooltipKey, class_4185.class_4241 onPress) {
        class_4185 button = method_37063(TaczNpcFireUiTheme.choiceButton(x, y, width, 18, label, onPress));
        serverControlled(button, tooltipKey);
        addWidgetHover(x, y, width, 18, tooltipKey);
        return button;
    }

    private class_4185 addButtonLiteral(int x, int y, int width, String label, String tooltipKey, class_4185.class_4241 onPress) {
        class_4185 button = method_37063(flatButton(x, y, width, 18, TaczNpcFireText.literal(label), onPress));
        serverControlled(button, tooltipKey);
        addWidgetHover(x, y, width, 18, tooltipKey);
        return button;
    }

    private class_4185 addToolbarButton(int x, int y, String labelKey, String tooltipKey, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, class_4185.class_4241 onPress) {
        // Toolbar buttons get only a 20 by 21 hover; they are not passed to serverControlled like
        // the other buttons.
        class_4185 button = method_37063(TaczNpcFireUiTheme.toolbarButton(x, y, 20, 21, tr(labelKey), icon, false, onPress));
        addWidgetHover(x, y, 20, 21, tooltipKey);
        return button;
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
     * Button width is fixed at 58 and the label takes the rest, with a floor of 72; for width 200
     * the label is 134 and the button starts at x+140. For width 100 the floor makes the row wider
     * than width, so the hover area is limited to min(width, label+button+8).
     */
    private void addTargetTagSummaryRow(int x, int y, int width, boolean include) {
        int buttonWidth = 58;
        int labelWidth = Math.max(72, width - buttonWidth - 8);
        targetTagSummaryRows.add(new TargetTagSummaryRow(x, y + 4, labelWidth, include));
        class_4185 edit = addButtonLiteral(x + labelWidth + 6, y, buttonWidth, tr("screen.tacznpcfire.targets.edit_tags"),
            include ? "tooltip.tacznpcfire.targets.include_tags" : "tooltip.tacznpcfire.targets.exclude_tags",
            ignored -> openTargetTagFlyout(include ? TargetTagFlyoutMode.INCLUDE : TargetTagFlyoutMode.EXCLUDE));
        addScrollControlled(edit);
        addMasterControlled(edit);
        addWidgetHover(x, y - 1, Math.min(width, labelWidth + buttonWidth + 8), 20,
            include ? "tooltip.tacznpcfire.targets.include_tags" : "tooltip.tacznpcfire.targets.exclude_tags");
    }

    /**
     * Panel size and position come from the editor's width and height through
     * TaczNpcFireFlyoutMetrics. The entry box sits 38 pixels below the panel top and the list 62
     * below it, and the action row is 25 pixels above the bottom, holding three 62-wide buttons
     * spaced 6 apart, at panel x+8, x+76 and x+144.
     */
    private void addTargetTagFlyoutWidgets(int contentX, int top, int contentWidth) {
        TaczNpcFireFlyoutMetrics.Panel panel =
            TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        targetTagFlyoutWidth = panel.width();
        targetTagFlyoutHeight = panel.height();
        targetTagFlyoutX = panel.x();
        targetTagFlyoutY = panel.y();
        int entryFrameX = targetTagFlyoutX + 8;
        int entryFrameY = targetTagFlyoutY + 38;
        int entryFrameWidth = targetTagFlyoutWidth - 16;
        targetTagEntryBox = new DwEditorTextField(field_22793, entryFrameX, entryFrameY, entryFrameWidth, 18,
            TaczNpcFireText.literal(tr("screen.tacznpcfire.targets.new_tag")));
        // Tags are capped at 64 characters, and the box is drawn without its own border because it
        // is listed in customRenderedWidgets.
        setBoxMaxLength(targetTagEntryBox, 64);
        setBoxBordered(targetTagEntryBox, false);
        method_37063(targetTagEntryBox);
        customRenderedWidgets.add(targetTagEntryBox);
        targetTagListX = targetTagFlyoutX + 8;
        targetTagListY = targetTagFlyoutY + 62;
        targetTagListWidth = targetTagFlyoutWidth - 16;
        targetTagButtonWidth = 62;
        targetTagActionY = targetTagFlyoutY + targetTagFlyoutHeight - 25;
        targetTagAddX = targetTagFlyoutX + 8;
        targetTagClearX = targetTagAddX + targetTagButtonWidth + 6;
        targetTagCloseX = targetTagClearX + targetTagButtonWidth + 6;
    }

    /**
     * For a scrollable step at y=120 with an offset of 40, contentY is 160, so the step can be
     * found again after the offset changes.
     */
    private int addTourStep(int x, int y, int width, int height, String title, String tooltipKey) {
        boolean scrollable = !registeringFixedTourStep;
        int contentY = scrollable ? y + contentScrollOffset : y;
        tourSteps.add(new TourStep(x, y, width, height, title, tooltipKey,
            scrollable, contentY));
        return tourSteps.size() - 1;
    }

    /**
     * Clicking restarts the tour from step 0 through startTour.
     */
    private class_4185 addHelpButton(int x, int y, String tooltipKey) {
        return addToolbarButton(x, y, tooltipKey, tooltipKey,
            TaczNpcFireUiSkinRenderer.ToolbarIcon.HELP, ignored -> startTour());
    }

    /**
     * The click lambda's parameter is the button itself; it flips hoverTooltipsEnabled and
     * refreshes the glyph, and the supplier lets the theme read the current state.
     */
    private class_4185 addHoverToggleButton(int x, int y) {
        class_4185 button = method_37063(TaczNpcFireUiTheme.toolbarButton(x, y, 20, 21,
            tr("tooltip.tacznpcfire.hover_tooltips"),
            TaczNpcFireUiSkinRenderer.ToolbarIcon.TOOLTIP,
            () -> hoverTooltipsEnabled, false,
            ignored -> {
                hoverTooltipsEnabled = !hoverTooltipsEnabled;
                ignored.method_25355(hoverToggleMessage());
            }));
        addWidgetHover(x, y, 20, 21, "tooltip.tacznpcfire.hover_tooltips");
        return button;
    }

    /**
     * Chooses one of two glyphs depending on hoverTooltipsEnabled.
     */
    private class_2561 hoverToggleMessage() {
        return TaczNpcFireText.literal(hoverTooltipsEnabled ? "\u25c9" : "\u25cb");
    }

    /**
     * With no registered steps the tour is cleared rather than started.
     */
    private void startTour() {
        if (tourSteps.isEmpty()) {
            activeTourIndex = -1;
            return;
        }
        showTourStep(0);
    }

    /**
     * Before showing a scrollable step, the offset is changed so the step lies inside the band
     * from contentAreaY+8 to contentAreaY+contentAreaHeight-8. For example, with contentAreaY=40
     * and height 200 the band is 48 to 232; a step at contentY 300 with height 18 at offset 0 has
     * its bottom at 318, so the offset becomes 300+18-232=86. A step above the band is aligned to
     * its top instead. An index out of range ends the tour.
     */
    private void showTourStep(int index) {
        if (index >= 0 && index < tourSteps.size()) {
            TourStep step = tourSteps.get(index);
            if (step.scrollable) {
                int visibleTop = contentAreaY + 8;
                int visibleBottom = contentAreaY + contentAreaHeight - 8;
                int stepTop = step.contentY - contentScrollOffset;
                int stepBottom = stepTop + step.height;
                int nextOffset = contentScrollOffset;
                if (stepTop < visibleTop) {
                    nextOffset = step.contentY - visibleTop;
                } else if (stepBottom > visibleBottom) {
                    nextOffset = step.contentY + step.height - visibleBottom;
                }
                // After clamping, a step that cannot be brought fully into view leaves the offset
                // unchanged and is shown where it is.
                nextOffset = Math.max(0, Math.min(nextOffset, maxContentScroll()));
                if (nextOffset != contentScrollOffset) {
                    // Scroll the step into view and rebuild; the tour resumes at the pending index.
                    syncDraftFromWidgets();
                    contentScrollOffset = nextOffset;
                    pendingTourIndex = index;
                    // An open flyout is closed so the rebuilt screen starts without one.
                    choiceFlyoutType = ChoiceFlyoutType.NONE;
                    method_37067();
                    method_25426();
                    return;
                }
            }
            activeTourIndex = index;
        } else {
            activeTourIndex = -1;
        }
    }

    private Toggle addToggle(int x, int y, int width, String labelKey, String tooltipKey, boolean value) {
        return addToggle(x, y, width, labelKey, tooltipKey, value, null);
    }

    /**
     * Button width is clamped to 34–38 and the label gets the rest minus 8; width 200 gives a
     * button of 38 and a label of 154, with the button at x+162, while width 20 gives a button of
     * 34 and a label of 0.
     */
    private Toggle addToggle(int x, int y, int width, String labelKey, String tooltipKey, boolean value, ToggleChange change) {
        Toggle toggle = new Toggle(labelKey, value);
        int buttonWidth = Math.min(38, Math.max(34, width));
        int labelWidth = Math.max(0, width - buttonWidth - 8);
        int buttonX = x + labelWidth + 8;
        toggle.labelX = x;
        toggle.labelY = y + 5;
        toggle.labelWidth = labelWidth;
        toggle.button = method_37063(TaczNpcFireUiTheme.switchButton(buttonX, y, buttonWidth, 18,
            toggle.message().getString(), () -> toggle.value,
            button -> {
            // The value is flipped before the callback, so the callback receives the new state.
            toggle.value = !toggle.value;
            toggle.button.method_25355(toggle.message());
            if (change != null) {
                change.changed(toggle.value);
            }
        }));
        // The mode switch is kept out of the master group; otherwise turning it off would disable
        // the only control that turns it back on.
        if (!"screen.tacznpcfire.tacz_fire_npc_mode".equals(labelKey)) {
            addMasterControlled(toggle.button);
        }
        addScrollControlled(toggle.button);
        toggles.add(toggle);
        // Registration only happens if the label key resolves to a server feature.
        serverControlled(toggle.button, labelKey);
        addTourStep(x, y, width, 18, tr(labelKey), tooltipKey);
        addWidgetHover(x, y, width, 18, tooltipKey);
        return toggle;
    }

    /**
     * Added to neither the scroll group nor the master group, and its click reapplies every
     * group's enabled state instead of updating a label.
     */
    private Toggle addEnableIconToggle(int x, int y, String labelKey, String tooltipKey, boolean value) {
        Toggle toggle = new Toggle(labelKey, value);
        toggle.button = method_37063(TaczNpcFireUiTheme.checkboxButton(x, y, 18, 18,
            tr(labelKey), () -> toggle.value,
            button -> {
            toggle.value = !toggle.value;
            applyMasterEnabledState();
        }));
        addTourStep(x, y, 18, 18, tr(labelKey), tooltipKey);
        addWidgetHover(x, y, 18, 18, tooltipKey);
        return toggle;
    }

    /**
     * addToggle already puts non-mode toggles in the master group; the duplicate check in
     * addMasterControlled makes this second add a no-op for them.
     */
    private Toggle addMasterToggle(int x, int y, int width, String labelKey, String tooltipKey, boolean value) {
        Toggle toggle = addToggle(x, y, width, labelKey, tooltipKey, value);
        addMasterControlled(toggle.button);
        return toggle;
    }

    private void addMasterField(int x, int y, int width, String id, String labelKey, String tooltipKey, String value) {
        addMasterControlled(addField(x, y, width, id, labelKey, tooltipKey, value));
    }

    /**
     * Null widgets and repeats are ignored, so each widget is toggled once per pass.
     */
    private void addMasterControlled(class_339 widget) {
        if (widget != null && !masterControlledWidgets.contains(widget)) {
            masterControlledWidgets.add(widget);
        }
    }

    private void addModeControlled(class_339 widget) {
        if (widget != null && !modeControlledWidgets.contains(widget)) {
            modeControlledWidgets.add(widget);
        }
    }

    /**
     * Before the mode toggle is built, the draft's saved flag is used instead.
     */
    private boolean modeControlsEnabled() {
        return taczFireNpcMode == null ? draft.taczFireNpc : taczFireNpcMode.value;
    }

    private boolean masterControlsEnabled() {
        return modeControlsEnabled();
    }

    private boolean isMasterControlled(class_339 widget) {
        return masterControlledWidgets.contains(widget);
    }

    private boolean isModeControlled(class_339 widget) {
        return modeControlledWidgets.contains(widget);
    }

    /**
     * The order matters: the group state is set first, then the two compatibility overrides, then
     * the server locks last, so a lock always wins over an enabled group. A widget in both groups
     * ends up with the master group's state.
     */
    private void applyMasterEnabledState() {
        boolean modeActive = modeControlsEnabled();
        for (class_339 widget : modeControlledWidgets) {
            setWidgetActive(widget, modeActive);
            setWidgetAlpha(widget, modeActive ? 1.0F : 0.45F);
            if (widget instanceof class_342 box) {
                setBoxEditable(box, modeActive);
            }
        }
        boolean active = masterControlsEnabled();
        for (class_339 widget : masterControlledWidgets) {
            setWidgetActive(widget, active);
            setWidgetAlpha(widget, active ? 1.0F : MASTER_DISABLED_ALPHA);
            if (widget instanceof class_342 box) {
                setBoxEditable(box, active);
            }
        }
        // The compatibility switch stays disabled whenever the bettercombat mod is not loaded,
        // even when the master state is on.
        if (betterCombatCompatibility != null && !isBetterCombatInstalled()) {
            setWidgetActive(betterCombatCompatibility.button, false);
            setWidgetAlpha(betterCombatCompatibility.button, 0.45F);
        }
        // Reads the draft, not the toggle, so the melee speed button follows the compatibility
        // value as of the last sync.
        if (meleeAttackSpeedPolicyButton != null && isBetterCombatCompatibilityActive()) {
            setWidgetActive(meleeAttackSpeedPolicyButton, false);
            setWidgetAlpha(meleeAttackSpeedPolicyButton, 0.45F);
        }
        applyServerAiLocks();
    }

    private void serverControlled(class_339 widget, String key) {
        if (widget == null) {
            return;
        }
        key = serverAiControlKey(key);
        if (key != null) {
            serverControlledWidgets.put(widget, key);
        }
    }

    /**
     * Translation prefixes are stripped; for example "screen.tacznpcfire.stance" becomes "stance",
     * or "advancedstance" while buildingAdvancedControls is set. The prefix test is
     * case-insensitive, so keys already starting with "advanced" are left alone. A key is returned
     * only if ServerAiFeatureFields knows the feature.
     */
    private String serverAiControlKey(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        key = key.replace("screen.tacznpcfire.", "")
            .replace("tooltip.tacznpcfire.", "");
        if (buildingAdvancedControls && !key.toLowerCase(Locale.ROOT).startsWith("advanced")) {
            key = "advanced" + key;
        }
        ServerAiPolicy.Feature feature = ServerAiFeatureFields.feature(key);
        return feature == null ? null : key;
    }

    /**
     * The named buttons are registered again on every call, and null ones are skipped. A
     * registered widget stays usable only when the server state is known and the feature is
     * editable; an unknown state locks every registered widget.
     */
    private void applyServerAiLocks() {
        serverControlled(stanceModeButton, "advancedMode");
        serverControlled(advancedConditionButton, "advancedCondition");
        serverControlled(advancedDefaultStanceButton, "advancedDefaultStance");
        serverControlled(advancedStanceButton, "advancedStance");
        serverControlled(advancedFactionButton, "advancedTargetFactions");
        serverControlled(idleMovementModeButton, "idleMovementMode");
        serverControlled(idleSoundInvestigationButton, "idleSoundInvestigation");
        serverControlled(routePointsButton, "idleRoutePoints");
        serverControlled(tacticalModeButton, "engagementMode");
        serverControlled(advancedEngagementModeButton, "advancedEngagementMode");
        serverControlled(grenadeChoiceButton, "grenadeThrowableId");
        for (Map.Entry<class_339, String> entry : serverControlledWidgets.entrySet()) {
            if (ServerAiClientState.known
                && ServerAiFeatureFields.editable(ServerAiClientState.policy, entry.getValue())) {
                continue;
            }
            class_339 widget = entry.getKey();
            setWidgetActive(widget, false);
            setWidgetAlpha(widget, 0.45F);
            if (widget instanceof class_342 box) {
                setBoxEditable(box, false);
            }
        }
    }

    /**
     * Draft sync, flyout close and rebuild happen in that order, so the new policy's locks are
     * applied to freshly built widgets without losing edits.
     */
    void onServerAiPolicyUpdated() {
        syncDraftFromWidgets();
        closeSharedFlyoutsForPolicy();
        method_37067();
        method_25426();
    }

    private boolean isBetterCombatCompatibilityActive() {
        return draft.betterCombatCompatibility && isBetterCombatInstalled();
    }

    /**
     * Any RuntimeException from the mod list lookup counts as not installed.
     */
    private static boolean isBetterCombatInstalled() {
        try {
            return ModList.get().isLoaded("bettercombat");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The click copies widget values into the draft before opening the flyout under the button, so
     * the flyout starts from current values.
     */
    private class_4185 addStanceButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, stanceMessage(), ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.STANCE, x, y, buttonWidth);
            }));
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, stanceMessage().getString(), "tooltip.tacznpcfire.stance");
        addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.stance");
        return button;
    }

    /**
     * The stored stance is normalized first; the label shows the number together with the
     * translated name from "screen.tacznpcfire.stance." plus that number.
     */
    private class_2561 stanceMessage() {
        int clean = TaczNpcFireMod.normalizeStance(draft.stance, "config screen stance");
        return TaczNpcFireText.literal(tr("screen.tacznpcfire.stance", clean, tr("screen.tacznpcfire.stance." + clean)));
    }

    /**
     * Unlike addStanceButton, this button is also registered for server locking under
     * "advancedStance".
     */
    private class_4185 addAdvancedStanceButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, advancedStanceMessage(), ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.ADVANCED_STANCE, x, y, buttonWidth);
            }));
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, advancedStanceMessage().getString(), "tooltip.tacznpcfire.stance");
        serverControlled(button, "advancedStance");
        addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.stance");
        return button;
    }

    private class_2561 advancedStanceMessage() {
        int clean = TaczNpcFireMod.normalizeStance(draft.advancedStance, "config screen advanced stance");
        return TaczNpcFireText.literal(tr("screen.tacznpcfire.stance", clean, tr("screen.tacznpcfire.stance." + clean)));
    }

    /**
     * The tour title uses the generic engagement mode text rather than the current value, because
     * the label is already on the button.
     */
    private class_4185 addAdvancedEngagementModeButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, advancedEngagementModeLabel(), "tooltip.tacznpcfire.engagement_mode", ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.ADVANCED_ENGAGEMENT_MODE, x, y, buttonWidth);
        });
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.engagement_mode"),
            "tooltip.tacznpcfire.engagement_mode");
        return button;
    }

    /**
     * The stored mode is normalized before display, so the label never shows an unnormalized
     * value.
     */
    private String advancedEngagementModeLabel() {
        int clean = TaczNpcFireMod.normalizeEngagementMode(
            draft.advancedEngagementMode, "config screen advanced engagement mode label");
        return tr("screen.tacznpcfire.engagement_mode") + ": " + engagementModeDisplay(clean);
    }

    /**
     * Button width is clamped to 160..220, so a width of 300 gives 220 and a width of 100 gives
     * 160. The flyout's position comes from the editor size, not from the button's position.
     */
    private void addGrenadeChoiceButton(int x, int y, int width) {
        normalizeGrenadeChoice();
        int buttonWidth = Math.min(220, Math.max(160, width));
        this.grenadeChoiceButton = addButtonLiteral(x, y, buttonWidth, grenadeChoiceButtonLabel(),
                "tooltip.tacznpcfire.grenade_choice", ignored -> {
            // Toggling syncs the draft first and clears every other flyout mode and flag, so only
            // the grenade flyout can be open after the rebuild.
            syncDraftFromWidgets();
            this.grenadeChoiceFlyoutOpen = !this.grenadeChoiceFlyoutOpen;
            this.choiceFlyoutType = ChoiceFlyoutType.NONE;
            this.targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            this.targetModFlyoutOpen = false;
            this.fireModeFlyoutOpen = false;
            this.movementSpeedFlyoutOpen = false;
            this.tacticalMoveFlyoutOpen = false;
            method_37067();
            method_25426();
        });
        addScrollControlled(this.grenadeChoiceButton);
        addMasterControlled(this.grenadeChoiceButton);
        var metrics = TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        this.grenadeChoiceFlyoutWidth = metrics.width();
        this.grenadeChoiceFlyoutHeight = metrics.height();
        this.grenadeChoiceFlyoutX = metrics.x();
        this.grenadeChoiceFlyoutY = metrics.y();
        // The list is inset 8 pixels on each side and 24 below the panel top, which is why its
        // width is the panel width minus 16.
        this.grenadeChoiceListX = this.grenadeChoiceFlyoutX + 8;
        this.grenadeChoiceListY = this.grenadeChoiceFlyoutY + 24;
        this.grenadeChoiceListWidth = this.grenadeChoiceFlyoutWidth - 16;
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.grenade_type"), "tooltip.tacznpcfire.grenade_choice");
    }

    private class_342 addField(int x, int y, int width, String id, String labelKey, String tooltipKey, String value) {
        // The label is on the left and the box on the same row. Width 300 gives a 92-wide box, a
        // 200-wide label and the box at x + 208; width 120 gives 48 and 64. Both parts have a
        // floor of 48, so for widths below 104 the row is wider than width.
        int boxWidth = Math.min(92, Math.max(48, width / 3));
        int labelWidth = Math.max(48, width - boxWidth - 8);
        int boxX = x + labelWidth + 8;
        class_342 box = new DwEditorTextField(this.field_22793, boxX, y, boxWidth, 18,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, 96);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        this.inputFrames.add(new InputFrame(box, boxX, y, boxWidth, 18, true));
        this.fields.add(new Field(id, labelKey, box, x, y + 4, labelWidth, true));
        method_37063(box);
        addScrollControlled(box);
        addMasterControlled(box);
        // Of the builders in this file, only addField passes the box and its id to
        // serverControlled.
        serverControlled(box, id);
        // The tour and hover area starts one pixel above the box, is 20 high and spans label,
        // 8-pixel gap and box.
        addTourStep(x, y - 1, labelWidth + 8 + boxWidth, 20, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, labelWidth + 8 + boxWidth, 20, tooltipKey);
        return box;
    }

    private class_342 addCompactMeleeCustomField(int x, int y, int width, String id, String labelKey, String tooltipKey,
            String value) {
        // Narrower variant with a box 42 to 48 wide, a 6-pixel gap and a 32-character limit. Width
        // 150 gives a 48-wide box, a 96-wide label and the box at x + 102.
        int boxWidth = Math.min(48, Math.max(42, width / 3));
        int labelWidth = Math.max(44, width - boxWidth - 6);
        int boxX = x + labelWidth + 6;
        class_342 box = new DwEditorTextField(this.field_22793, boxX, y, boxWidth, 18,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, 32);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        this.inputFrames.add(new InputFrame(box, boxX, y, boxWidth, 18, true));
        this.fields.add(new Field(id, labelKey, box, x, y + 4, labelWidth, true));
        method_37063(box);
        addScrollControlled(box);
        addMasterControlled(box);
        addTourStep(x, y - 1, labelWidth + 6 + boxWidth, 20, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, labelWidth + 6 + boxWidth, 20, tooltipKey);
        return box;
    }

    private class_342 addStackedField(int x, int y, int width, String id, String labelKey, String tooltipKey,
            String value) {
        // The label sits on row y and the box 14 pixels below it. The 33-high hover area starts at
        // y - 1 and ends at y + 32, which is the box's bottom edge.
        int frameY = y + 14;
        class_342 box = new DwEditorTextField(this.field_22793, x, frameY, width, 18,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, 96);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        this.inputFrames.add(new InputFrame(box, x, frameY, width, 18, true));
        this.fields.add(new Field(id, labelKey, box, x, y, width, false));
        method_37063(box);
        addScrollControlled(box);
        addMasterControlled(box);
        addTourStep(x, y - 1, width, 33, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, width, 33, tooltipKey);
        return box;
    }

    private class_342 addLongStackedField(int x, int y, int width, String id, String labelKey, String tooltipKey,
            String value, int maxLength) {
        // Same layout as addStackedField, but the length limit is chosen by the caller and a null
        // value is shown as empty text.
        int frameY = y + 14;
        class_342 box = new DwEditorTextField(this.field_22793, x, frameY, width, 18,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value == null ? "" : value);
        this.inputFrames.add(new InputFrame(box, x, frameY, width, 18, true));
        this.fields.add(new Field(id, labelKey, box, x, y, width, false));
        method_37063(box);
        addScrollControlled(box);
        addMasterControlled(box);
        addTourStep(x, y - 1, width, 33, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, width, 33, tooltipKey);
        return box;
    }

    private boolean saveConfig() {
        // The checks run in a fixed order. The first failure reveals its category and returns
        // false, and nothing is sent to the network.
        syncDraftFromWidgets();
        AccuracyRampValidation accuracyValidation = invalidAccuracyRamp();
        if (accuracyValidation != null) {
            revealInvalidAccuracyRamp(accuracyValidation);
            return false;
        }
        WeaponPoolValidation validation = invalidWeaponPoolChances();
        if (validation != null) {
            // A melee failure leaves the gun hand alone. Ranged and offhand failures switch the
            // gun editor to the failing hand before the gun category is revealed.
            if (validation.kind != WeaponPoolKind.MELEE) {
                this.leftGunHand = validation.kind == WeaponPoolKind.OFFHAND;
            }
            revealInvalidPool(
                    validation.kind == WeaponPoolKind.MELEE ? Category.MELEE : Category.GUN,
                    validation.message);
            return false;
        }
        String skinValidation = invalidSkinPoolChances();
        if (skinValidation != null) {
            revealInvalidPool(Category.VISUAL, skinValidation);
            return false;
        }
        String armorValidation = invalidArmorPoolChances();
        if (armorValidation != null) {
            revealInvalidPool(Category.ARMOR, armorValidation);
            return false;
        }
        // On success the snapshot is sent with the pending slots. The slots then reset to -1, so
        // hasUnsavedChanges no longer sees a pending selection, and the snapshot is passed to
        // acceptSaved.
        TaczNpcFirePolicySnapshot saved = this.viewModel.snapshotForSave();
        TaczNpcFireNetwork.saveConfig(this.entityId, saved, this.selectedGunSlot, this.selectedMeleeSlot);
        this.selectedGunSlot = -1;
        this.selectedMeleeSlot = -1;
        this.viewModel.acceptSaved(saved);
        // The displayed stacks are re-derived from the saved snapshot's stored weapons through
        // method_46651(1).
        this.selectedGunStack = saved.storedRangedWeapon.method_46651(1);
        this.selectedMeleeStack = saved.storedMeleeWeapon.method_46651(1);
        this.closeConfirmOpen = false;
        return true;
    }

    private AccuracyRampValidation invalidAccuracyRamp() {
        // A ramp needs finite values and a maximum strictly above the base: accuracy 0.5 with a
        // max of 0.5 fails, and so does a NaN value. The general ramp is checked first, so its
        // failure is reported before the advanced one, which is checked only in advanced mode.
        if (this.draft.accuracyRampEnabled
                && (!Double.isFinite(this.draft.accuracy) || !Double.isFinite(this.draft.accuracyRampMaxAccuracy)
                || this.draft.accuracyRampMaxAccuracy <= this.draft.accuracy)) {
            return new AccuracyRampValidation(false, tr("screen.tacznpcfire.validation.accuracy_ramp_order"));
        }
        if (this.draft.advancedMode && this.draft.advancedAccuracyRampEnabled
                && (!Double.isFinite(this.draft.advancedAccuracy)
                || !Double.isFinite(this.draft.advancedAccuracyRampMaxAccuracy)
                || this.draft.advancedAccuracyRampMaxAccuracy <= this.draft.advancedAccuracy)) {
            return new AccuracyRampValidation(true, tr("screen.tacznpcfire.validation.accuracy_ramp_order"));
        }
        return null;
    }

    private void revealInvalidAccuracyRamp(AccuracyRampValidation validation) {
        // Shows the message with the ramp status color, opens the AI category in the matching
        // sub-category and closes all flyouts before the first rebuild.
        this.targetJsonStatus = validation.message;
        this.targetJsonStatusColor = -13210;
        this.activeCategory = Category.AI;
        this.aiSubCategory = validation.advanced ? AiSubCategory.ADVANCED : AiSubCategory.GENERAL;
        this.contentScrollOffset = 0;
        closeOpenFlyouts();
        method_37067();
        method_25426();
        // Scroll to the fire rate section, which holds the accuracy ramp settings.
        List<TaczNpcFireAiLayout.Section> sections = advancedQuickNavSections();
        // The section list is read after the first rebuild, under the newly selected category. If
        // no FIRE_RATE section is found, the view stays at the top after one rebuild.
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).id() == TaczNpcFireAiLayout.SectionId.FIRE_RATE) {
                this.contentScrollOffset = advancedQuickNavTargetScroll(i);
                method_37067();
                method_25426();
                break;
            }
        }
    }

    private void revealInvalidPool(Category category, String message) {
        this.targetJsonStatus = message;
        this.targetJsonStatusColor = 16764006;
        // When the category has to change, switchCategory resets the scroll and rebuilds.
        // Otherwise both happen here, so the failing pool is shown from the top.
        if (this.activeCategory != category) {
            switchCategory(category);
            return;
        }
        this.contentScrollOffset = 0;
        method_37067();
        method_25426();
    }

    private void requestClose() {
        // The first close request with unsaved changes only opens the confirmation prompt.
        // forceClose skips that check and is set before closeToParent, so later requests skip it
        // too.
        if (!this.forceClose && hasUnsavedChanges()) {
            this.closeConfirmOpen = true;
            return;
        }
        this.forceClose = true;
        closeToParent();
    }

    @Override
    public void method_25419() {
        // Routes the standard close action through the unsaved-changes check.
        requestClose();
    }

    @Override
    public void method_25432() {
        // A child-screen transition only stops the sound preview. A real close also drops the
        // preview entities and calls notifyCoreGuiClosed.
        if (this.childScreenTransition) {
            stopSoundPreview();
            super.method_25432();
            return;
        }
        stopSoundPreview();
        this.detachedPreviewNpc = null;
        this.detachedPreviewSource = null;
        this.detachedPreviewModelKey = "";
        notifyCoreGuiClosed();
        super.method_25432();
    }

    private boolean hasUnsavedChanges() {
        // Syncs first so that text typed into widgets is included in the comparison. A pending gun
        // or melee slot counts as a change even if the draft matches.
        syncDraftFromWidgets();
        boolean selectionChanged = this.selectedGunSlot != -1 || this.selectedMeleeSlot != -1;
        return this.viewModel.hasUnsavedChanges(selectionChanged);
    }

    // Pool weights are stored in hundredths of a percent, so a complete pool sums to 10000.
    private WeaponPoolValidation invalidWeaponPoolChances() {
        // Pools are checked in the order RANGED, OFFHAND, MELEE, and the first bad one is
        // returned. The offhand pool is skipped unless dual wielding is on, the loadout is not
        // shared and the left hand uses DEFAULT mode.
        for (WeaponPoolKind kind : WeaponPoolKind.values()) {
            if (kind == WeaponPoolKind.OFFHAND && (!this.draft.dualWieldTacz || this.draft.gunLoadout.shared
                    || this.draft.gunLoadout.left.mode != DwGunLoadout.Mode.DEFAULT)) {
                continue;
            }
            List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(kind);
            // Null, empty and single-entry pools are not checked. For example, two entries
            // weighing 5000 and 4000 total 9000, which fails, and 9000 is passed to the message.
            if (pool == null || pool.size() <= 1) continue;
            int total = WeightedPoolEditorModel.totalWeaponPoolWeight(pool);
            if (total != 10000) {
                return new WeaponPoolValidation(kind, poolChanceTotalMessage(total));
            }
        }
        return null;
    }

    private String invalidSkinPoolChances() {
        // Skins follow the same rule as weapon pools: only pools with two or more entries must
        // total exactly 10000.
        if (this.draft.skinPool == null || this.draft.skinPool.size() <= 1) return null;
        int total = WeightedPoolEditorModel.totalSkinPoolWeight(this.draft.skinPool);
        return total == 10000 ? null : poolChanceTotalMessage(total);
    }

    private String invalidArmorPoolChances() {
        // Armor uses the same single-entry exemption and exact total as skins.
        if (this.draft.armorPool == null || this.draft.armorPool.size() <= 1) return null;
        int total = WeightedPoolEditorModel.totalArmorPoolWeight(this.draft.armorPool);
        return total == 10000 ? null : poolChanceTotalMessage(total);
    }

    private boolean allowEditorNavigation() {
        // Navigation is refused while any flyout, the close prompt or the tour is open. Percent
        // text for all three pools is validated before any of it is committed, so one bad field
        // also blocks committing the others.
        if (isAnyFlyoutOpen() || this.closeConfirmOpen || isTourActive()) return false;
        if (!validActivePoolEdits()) return false;
        commitWeaponPoolPercentEdit(false);
        commitArmorPoolPercentEdit(false);
        commitSkinPoolPercentEdit(false);
        return true;
    }

    private boolean validActivePoolEdits() {
        // A pool with no active edit counts as valid. Otherwise its typed text must pass
        // validPoolPercentInput.
        boolean valid = (this.activeWeaponPoolPercentEdit == null
                || WeightedPoolEditorModel.validPoolPercentInput(this.activeWeaponPoolPercentEdit.text))
                && (this.activeArmorPoolPercentEdit == null
                || WeightedPoolEditorModel.validPoolPercentInput(this.activeArmorPoolPercentEdit.text))
                && (this.activeSkinPoolPercentEdit == null
                || WeightedPoolEditorModel.validPoolPercentInput(this.activeSkinPoolPercentEdit.text));
        if (!valid) {
            // On failure the status line shows the invalid-percent message, and the caller aborts.
            this.targetJsonStatus = tr("screen.tacznpcfire.editor.invalid_percent");
            this.targetJsonStatusColor = -29570;
        }
        return valid;
    }

    private void openEditorHub() {
        if (!allowEditorNavigation()) return;
        syncDraftFromWidgets();
        // The flag is set before the new screen is shown, so this screen's removal takes the
        // child-transition path. The hub receives this screen as its parent, along with
        // openEasyNpcBuilder.
        this.childScreenTransition = true;
        class_310.method_1551().method_1507(new DwEditorHubScreen(this, this.entityId, this::openEasyNpcBuilder));
    }

    private void replaceEditorDraft(String json) {
        // A JSON profile replaces the draft only when navigation is allowed, and the editor then
        // starts from the top.
        if (!allowEditorNavigation()) return;
        importFullJsonProfile(json);
        this.contentScrollOffset = 0;
        method_37067();
        method_25426();
    }

    private void switchCategory(Category category) {
        // Percent validation runs before the same-category check, so even reselecting the current
        // category can post the invalid-percent status. Unavailable categories are ignored.
        if (!validActivePoolEdits()) return;
        if (category == this.activeCategory || !isCategoryAvailable(category)) return;
        syncDraftFromWidgets();
        // History is not recorded while a history restore is driving the switch.
        if (!this.restoringEditorHistory) this.editorHistory.visit(category);
        this.activeCategory = category;
        // Switching ends any tour step, returns to the top and closes every flyout except the
        // grenade flyout.
        this.activeTourIndex = -1;
        this.contentScrollOffset = 0;
        this.choiceFlyoutType = ChoiceFlyoutType.NONE;
        this.fireModeFlyoutOpen = false;
        this.movementSpeedFlyoutOpen = false;
        this.tacticalMoveFlyoutOpen = false;
        this.targetModFlyoutOpen = false;
        this.targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
        this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        // Open percent edits are dropped here without being committed.
        this.activeWeaponPoolPercentEdit = null;
        this.activeArmorPoolPercentEdit = null;
        this.activeSkinPoolPercentEdit = null;
        method_37067();
        method_25426();
        // The pose library is requested from the server at most once per screen, because
        // receivePoseLibrary also sets the flag.
        if (category == Category.POSE && !this.poseLibraryRequested) {
            this.poseLibraryRequested = true;
            TaczNpcFireNetwork.requestPoseLibrary(this.entityId);
        }
    }

    void receivePoseLibrary(List<String> profiles, String displayRoot) {
        // Replaces the list with distinct non-blank names sorted ignoring case, so [b, A, blank,
        // b] becomes [A, b]. A null list leaves it empty.
        this.poseLibraryProfiles.clear();
        if (profiles != null) profiles.stream()
                .filter(value -> value != null && !value.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(this.poseLibraryProfiles::add);
        // A null or blank root keeps the previous display root.
        if (displayRoot != null && !displayRoot.isBlank()) {
            this.poseLibraryDisplayRoot = displayRoot;
        }
        this.poseLibraryRequested = true;
        // Scroll is clamped because the list may have shrunk. The rebuild happens only when the
        // pose category is on screen.
        this.poseFlyoutScroll = clampPoseFlyoutScroll(this.poseFlyoutScroll);
        if (this.activeCategory == Category.POSE) {
            method_37067();
            method_25426();
        }
    }

    /**
     * Reads widgets into the draft in a fixed order, so later reads see values already updated
     * earlier, such as detectDistance for the max distances and the grenade toggle before its
     * override.
     */
    private void syncDraftFromWidgets() {
        // Pending percent edits for the weapon, armor and skin pools are committed before anything
        // else is read, so their rows are settled before the draft is rebuilt.
        commitWeaponPoolPercentEdit(false);
        commitArmorPoolPercentEdit(false);
        commitSkinPoolPercentEdit(false);
        if (taczFireNpcMode != null) draft.taczFireNpc = taczFireNpcMode.value;
        // The enabled flag is always derived from taczFireNpc, even when the mode toggle is null,
        // so the two can never disagree after a sync.
        draft.enabled = draft.taczFireNpc;
        if (visualAlertIcons != null) draft.visualAlertIcons = visualAlertIcons.value;
        if (idleVisualScan != null) draft.idleVisualScan = idleVisualScan.value;
        if (idleFacingEnabled != null) draft.idleFacingEnabled = idleFacingEnabled.value;
        if (idleDamageAlert != null) draft.idleDamageAlert = idleDamageAlert.value;
        if (factionDefenseEnabled != null) draft.factionDefenseEnabled = factionDefenseEnabled.value;
        if (idleLastSeenMemory != null) draft.idleLastSeenMemory = idleLastSeenMemory.value;
        if (suppressionFire != null) draft.suppressionFireEnabled = suppressionFire.value;
        if (accuracyRamp != null) draft.accuracyRampEnabled = accuracyRamp.value;
        if (advancedAccuracyRamp != null) draft.advancedAccuracyRampEnabled = advancedAccuracyRamp.value;
        if (closeDetectionEnabled != null) draft.closeDetectionEnabled = closeDetectionEnabled.value;
        if (reload != null) draft.reload = reload.value;
        if (detectedSoundEnabled != null) draft.detectedSoundEnabled = detectedSoundEnabled.value;
        if (soundDetectionEnabled != null) draft.soundDetectionEnabled = soundDetectionEnabled.value;
        if (ammoAwareSwitching != null) draft.ammoAwareSwitching = ammoAwareSwitching.value;
        if (fallbackToMelee != null) draft.fallbackToMelee = fallbackToMelee.value;
        if (fallbackToUnarmed != null) draft.fallbackToUnarmed = fallbackToUnarmed.value;
        if (betterCombatCompatibility != null) draft.betterCombatCompatibility = betterCombatCompatibility.value;
        if (coverEnabled != null) draft.coverEnabled = coverEnabled.value;
        if (coverOnReload != null) draft.coverOnReload = coverOnReload.value;
        if (coverOnDamage != null) draft.coverOnDamage = coverOnDamage.value;
        if (coverOnLowHealth != null) draft.coverOnLowHealth = coverOnLowHealth.value;
        if (coverOnRepeatedDamage != null) draft.coverOnRepeatedDamage = coverOnRepeatedDamage.value;
        if (coverOnGrenade != null) draft.coverOnGrenade = coverOnGrenade.value;
        if (coverPeekEnabled != null) draft.coverPeekEnabled = coverPeekEnabled.value;
        if (ammoExhaustionRecovery != null) draft.ammoExhaustionRecoveryEnabled = ammoExhaustionRecovery.value;
        if (shootSoundEnabled != null) draft.shootSoundEnabled = shootSoundEnabled.value;
        if (moveWhileFiring != null) draft.moveWhileFiring = moveWhileFiring.value;
        if (retreatFire != null) draft.retreatFire = retreatFire.value;
        if (burstFire != null) draft.burstFireEnabled = burstFire.value;

        if (advancedMoveWhileFiring != null) draft.advancedMoveWhileFiring = advancedMoveWhileFiring.value;
        if (advancedRetreatFire != null) draft.advancedRetreatFire = advancedRetreatFire.value;
        if (advancedBurstFire != null) draft.advancedBurstFireEnabled = advancedBurstFire.value;
        // Debug is forced off on every sync, whatever the draft held before.
        draft.debug = false;
        if (supplyAmmo != null) draft.supplyAmmo = supplyAmmo.value;
        if (grenadeEnabled != null) draft.grenadeEnabled = grenadeEnabled.value;
        if (previewMouse != null) previewFollowsMouse = previewMouse.value;
        // The skin search text is copied only when the box exists; the equality check leaves the
        // cached string untouched when nothing changed.
        if (skinTextureSearchBox != null) {
            String nextSearch = getBoxValue(skinTextureSearchBox);
            if (!nextSearch.equals(skinTextureSearch)) {
                skinTextureSearch = nextSearch;
            }
        }
        if (skinPlayerBox != null) {
            skinPlayerInput = getBoxValue(skinPlayerBox);
        }
        if (skinUrlBox != null) {
            skinUrlInput = getBoxValue(skinUrlBox);
        }
        // Skin pool value rows are synced after the player and URL inputs are captured.
        syncSkinPoolValueRowsFromWidgets();

        // The RPM multiplier is reset to 1.0 on every sync and is never read from a field.
        draft.rpmMultiplier = 1.0;
        // The plain override is read first, so its value becomes the fallback for the combined
        // entry below.
        draft.rpmOverride = intField("rpmOverride", draft.rpmOverride);
        // The combined dual-wield RPM entry replaces the basic override only on the gun page, with
        // dual wield on and advanced mode off. For example, override 600 and combined 900 zero
        // rpmMin and rpmMax and set the override to 900. Combined 0, or 600 again, leaves min and
        // max as they were.
        if (activeCategory == Category.GUN && draft.dualWieldTacz && !draft.advancedMode) {
            int combined = intField("combinedGunRpm", draft.rpmOverride);
            if (combined > 0 && combined != draft.rpmOverride) {
                draft.rpmMin = 0;
                draft.rpmMax = 0;
            }
            draft.rpmOverride = combined;
        }
        // Min and max are read after the combined step, so a zeroing above becomes the value
        // passed to these reads.
        draft.rpmMin = intField("rpmMin", draft.rpmMin);
        draft.rpmMax = intField("rpmMax", draft.rpmMax);
        draft.burstFireCount = intField("burstFireCount", draft.burstFireCount);
        draft.burstFireMinShots = intField("burstFireMinShots", draft.burstFireMinShots);
        draft.burstFireMaxShots = intField("burstFireMaxShots", draft.burstFireMaxShots);
        draft.burstFirePauseMs = longField("burstFirePauseMs", draft.burstFirePauseMs);
        draft.suppressionFireDurationMs = longField("suppressionFireDurationMs", draft.suppressionFireDurationMs);
        draft.postSuppressionWatchMs = longField("postSuppressionWatchMs", draft.postSuppressionWatchMs);
        draft.accuracyRampMaxAccuracy = doubleField("accuracyRampMaxAccuracy", draft.accuracyRampMaxAccuracy);
        draft.accuracyRampTimeMs = longField("accuracyRampTimeMs", draft.accuracyRampTimeMs);
        draft.accuracyRampMaxRange = doubleField("accuracyRampMaxRange", draft.accuracyRampMaxRange);
        draft.accuracyRampMinTargetSpeed = doubleField("accuracyRampMinTargetSpeed", draft.accuracyRampMinTargetSpeed);
        draft.accuracy = doubleField("accuracy", draft.accuracy);
        draft.defaultWalkSpeed = doubleField("defaultWalkSpeed", draft.defaultWalkSpeed);
        draft.moveFireWalkSpeed = doubleField("moveFireWalkSpeed", draft.moveFireWalkSpeed);
        draft.awarenessFovDegrees = doubleField("awarenessFovDegrees", draft.awarenessFovDegrees);
        draft.detectDistance = doubleField("detectDistance", draft.detectDistance);
        // Each sound detection range passes through boundedSoundRange after it is read.
        draft.soundGunshotRange = boundedSoundRange(doubleField("soundGunshotRange", draft.soundGunshotRange));
        draft.soundReloadRange = boundedSoundRange(doubleField("soundReloadRange", draft.soundReloadRange));
        draft.soundBlockBreakRange = boundedSoundRange(doubleField("soundBlockBreakRange", draft.soundBlockBreakRange));
        draft.soundBlockPlaceRange = boundedSoundRange(doubleField("soundBlockPlaceRange", draft.soundBlockPlaceRange));
        draft.detectToCombatMs = longField("detectToCombatMs", draft.detectToCombatMs);
        draft.instantCombatAngleDegrees = doubleField("instantCombatAngleDegrees", draft.instantCombatAngleDegrees);
        draft.closeDetectionDistance = doubleField("closeDetectionDistance", draft.closeDetectionDistance);
        draft.factionDefenseRadius = doubleField("factionDefenseRadius", draft.factionDefenseRadius);
        // Sound lists are rebuilt from the fields tied to the flyout type, with the current list
        // passed in.
        draft.detectedSoundList = fxSoundListFromFields(ChoiceFlyoutType.DETECTED_SOUND, draft.detectedSoundList);
        draft.detectedSayText = stringField("detectedSayText", draft.detectedSayText);
        draft.shootSoundList = fxSoundListFromFields(ChoiceFlyoutType.SHOOT_SOUND, draft.shootSoundList);
        draft.shootSayText = stringField("shootSayText", draft.shootSayText);
        // Movement mode is chosen elsewhere and is not read from a field here; it is only
        // re-normalized so a bad stored value cannot survive a sync.
        draft.idleMovementMode = TaczNpcFireMod.normalizeIdleMovementMode(draft.idleMovementMode);
        draft.idleHomeRadius = doubleField("idleHomeRadius", draft.idleHomeRadius);
        // The wait is edited in seconds but stored in ticks: the stored ticks are converted to
        // seconds for the read, the result is converted back to ticks and then clamped.
        draft.idlePatrolWaitTicks = TaczNpcFireMod.clampIdlePatrolWaitTicks(
                IdlePatrolWaitTimePolicy.ticksForSeconds(doubleField("idlePatrolWaitTicks",
                        IdlePatrolWaitTimePolicy.secondsForTicks(draft.idlePatrolWaitTicks))));
        draft.idleRoutePoints = stringField("idleRoutePoints", draft.idleRoutePoints);
        // The yaw entry is normalized through IdleFacingPolicy before it is stored.
        draft.idleFacingYaw = IdleFacingPolicy.normalizeYaw(doubleField("idleFacingYaw", draft.idleFacingYaw));
        draft.idleSoundInvestigation = TaczNpcFireMod.normalizeIdleSoundInvestigation(draft.idleSoundInvestigation);
        draft.idleWeaponPose = TaczNpcFireMod.normalizeIdleWeaponPose(draft.idleWeaponPose);
        // Tactical and engagement modes are normalized with a context label, which is passed for
        // the helper's own reporting.
        draft.tacticalMode = TaczNpcFireMod.normalizeTacticalMode(draft.tacticalMode, "config screen tactical mode");
        draft.allySpacing = doubleField("allySpacing", draft.allySpacing);
        draft.engagementMode = TaczNpcFireMod.normalizeEngagementMode(draft.engagementMode,
                "config screen engagement mode");
        draft.approachDistance = doubleField("approachDistance", draft.approachDistance);
        draft.retreatDistance = doubleField("retreatDistance", draft.retreatDistance);
        draft.tacticalMoveStep = doubleField("tacticalMoveStep", draft.tacticalMoveStep);
        draft.tacticalRepositionMinMs = longField("tacticalRepositionMinMs", draft.tacticalRepositionMinMs);
        draft.tacticalRepositionMaxMs = longField("tacticalRepositionMaxMs", draft.tacticalRepositionMaxMs);
        draft.tacticalStepSpeed = doubleField("tacticalStepSpeed", draft.tacticalStepSpeed);
        draft.retreatFireWalkSpeed = doubleField("retreatFireWalkSpeed", draft.retreatFireWalkSpeed);
        // Max distance is always copied from detectDistance, read earlier in this method, and is
        // never read on its own.
        draft.maxDistance = draft.detectDistance;
        draft.meleeSwitchRange = doubleField("meleeSwitchRange", draft.meleeSwitchRange);
        // The melee damage, knockback and attack-speed modes share one normalizer, and each custom
        // value is read right after its mode.
        draft.meleeDamageMode = TaczNpcFireMod.normalizeDamageMode(draft.meleeDamageMode,
                "config screen melee damage mode");
        draft.meleeCustomDamage = doubleField("meleeCustomDamage", draft.meleeCustomDamage);
        draft.meleeKnockbackMode = TaczNpcFireMod.normalizeDamageMode(draft.meleeKnockbackMode,
                "config screen melee knockback mode");
        draft.meleeCustomKnockback = doubleField("meleeCustomKnockback", draft.meleeCustomKnockback);
        draft.meleeAttackSpeedMode = TaczNpcFireMod.normalizeDamageMode(draft.meleeAttackSpeedMode,
                "config screen melee attack speed mode");
        draft.meleeCustomAttackSpeed = doubleField("meleeCustomAttackSpeed", draft.meleeCustomAttackSpeed);
        draft.rangedDamageMode = TaczNpcFireMod.normalizeDamageMode(draft.rangedDamageMode,
                "config screen ranged damage mode");
        draft.rangedCustomDamage = doubleField("rangedCustomDamage", draft.rangedCustomDamage);
        // The preset edits run only on the gun page, where the gun widgets for the edited pool are
        // built.
        if (activeCategory == Category.GUN) {
            DwGunLoadout.Pool pool = editedPresetPool();
            // Left-hand custom damage is edited only for a DEFAULT-mode pool whose current left
            // damage is marked custom. Double.compare keeps the stored Damage object unless the
            // value really changed, and the replacement stays marked custom.
            if (leftGunHand && pool.mode == DwGunLoadout.Mode.DEFAULT && currentLeftDamage().custom()) {
                double value = currentLeftDamage().value();
                double edited = doubleField("currentLeftDamage", value);
                if (Double.compare(value, edited) != 0) {
                    draft.gunLoadout.currentLeftDamage = new DwGunLoadout.Damage(true, edited);
                }
            }
            // A non-default pool with choices has its cursor row's damage and weight written back.
            // The row from presetCursor must index into pool.choices, and the gun's custom flag is
            // kept while only the damage value is replaced.
            if (!pool.choices.isEmpty() && pool.mode != DwGunLoadout.Mode.DEFAULT) {
                int row = presetCursor(pool);
                DwGunLoadout.Choice choice = pool.choices.get(row);
                DwGunLoadout.Gun gun = editedGun(choice);
                double damage = doubleField("gunPresetDamage", gun.damage().value());
                int weight = intField("gunPresetWeight", choice.weight());
                changeGunChoice(pool, row, leftGunHand,
                        gun.withDamage(new DwGunLoadout.Damage(gun.damage().custom(), damage)), weight);
            }
        }
        draft.coverDamageThresholdRatio = doubleField("coverDamageThresholdRatio", draft.coverDamageThresholdRatio);
        draft.coverLowHealthRatio = doubleField("coverLowHealthRatio", draft.coverLowHealthRatio);
        draft.coverRepeatedHitCount = intField("coverRepeatedHitCount", draft.coverRepeatedHitCount);
        draft.coverDamageWindowMs = longField("coverDamageWindowMs", draft.coverDamageWindowMs);
        draft.coverSearchRadius = intField("coverSearchRadius", draft.coverSearchRadius);
        draft.coverMoveSpeed = doubleField("coverMoveSpeed", draft.coverMoveSpeed);
        draft.coverMinReloadRemainingMs = longField("coverMinReloadRemainingMs", draft.coverMinReloadRemainingMs);
        draft.coverHoldMs = longField("coverHoldMs", draft.coverHoldMs);
        draft.coverLowHealthHoldMs = longField("coverLowHealthHoldMs", draft.coverLowHealthHoldMs);
        draft.coverCooldownMs = longField("coverCooldownMs", draft.coverCooldownMs);
        draft.coverMaxDurationMs = longField("coverMaxDurationMs", draft.coverMaxDurationMs);
        draft.coverMaxPeekCycles = intField("coverMaxPeekCycles", draft.coverMaxPeekCycles);
        // The advanced condition, stances and retaliate types are normalized in place rather than
        // read from fields.
        draft.advancedCondition = TaczNpcFireMod.normalizeAdvancedCondition(draft.advancedCondition);
        draft.advancedDefaultStance = TaczNpcFireMod.normalizeStance(draft.advancedDefaultStance,
                "config screen advanced default stance");
        draft.advancedDefaultCustomNpcRetaliateType = TaczNpcFireMod
                .normalizeCustomNpcRetaliateType(draft.advancedDefaultCustomNpcRetaliateType);
        draft.advancedHealthRatio = doubleField("advancedHealthRatio", draft.advancedHealthRatio);
        // Faction selections are normalized only when the advanced condition equals 3.
        if (draft.advancedCondition == 3) normalizeAdvancedFactionSelections();
        draft.advancedCustomNpcRetaliateType = TaczNpcFireMod.normalizeCustomNpcRetaliateType(draft.advancedCustomNpcRetaliateType);
        draft.advancedStance = TaczNpcFireMod.normalizeStance(draft.advancedStance,
                "config screen advanced stance");
        draft.advancedDefaultWalkSpeed = doubleField("advancedDefaultWalkSpeed", draft.advancedDefaultWalkSpeed);
        draft.advancedMoveFireWalkSpeed = doubleField("advancedMoveFireWalkSpeed", draft.advancedMoveFireWalkSpeed);
        draft.advancedTacticalMode = TaczNpcFireMod.normalizeTacticalMode(draft.advancedTacticalMode,
                "config screen advanced tactical mode");
        draft.advancedAllySpacing = doubleField("advancedAllySpacing", draft.advancedAllySpacing);
        draft.advancedEngagementMode = TaczNpcFireMod.normalizeEngagementMode(draft.advancedEngagementMode,
                "config screen advanced engagement mode");
        draft.advancedApproachDistance = doubleField("advancedApproachDistance", draft.advancedApproachDistance);
        draft.advancedRetreatDistance = doubleField("advancedRetreatDistance", draft.advancedRetreatDistance);
        draft.advancedTacticalMoveStep = doubleField("advancedTacticalMoveStep", draft.advancedTacticalMoveStep);
        draft.advancedTacticalRepositionMinMs = longField("advancedTacticalRepositionMinMs",
                draft.advancedTacticalRepositionMinMs);
        draft.advancedTacticalRepositionMaxMs = longField("advancedTacticalRepositionMaxMs",
                draft.advancedTacticalRepositionMaxMs);
        draft.advancedTacticalStepSpeed = doubleField("advancedTacticalStepSpeed", draft.advancedTacticalStepSpeed);
        draft.advancedRetreatFireWalkSpeed = doubleField("advancedRetreatFireWalkSpeed",
                draft.advancedRetreatFireWalkSpeed);
        // This mirrors the basic RPM step for advanced mode. The combined entry feeds
        // advancedRpmOverride only when advanced mode is on, and a changed positive value zeroes
        // advancedRpmMin and advancedRpmMax before they are read.
        draft.advancedRpmOverride = intField("advancedRpmOverride", draft.advancedRpmOverride);
        if (activeCategory == Category.GUN && draft.dualWieldTacz && draft.advancedMode) {
            int combined = intField("combinedGunRpm", draft.advancedRpmOverride);
            if (combined > 0 && combined != draft.advancedRpmOverride) {
                draft.advancedRpmMin = 0;
                draft.advancedRpmMax = 0;
            }
            draft.advancedRpmOverride = combined;
        }
        draft.advancedRpmMin = intField("advancedRpmMin", draft.advancedRpmMin);
        draft.advancedRpmMax = intField("advancedRpmMax", draft.advancedRpmMax);
        draft.advancedBurstFireCount = intField("advancedBurstFireCount", draft.advancedBurstFireCount);
        draft.advancedBurstFireMinShots = intField("advancedBurstFireMinShots", draft.advancedBurstFireMinShots);
        draft.advancedBurstFireMaxShots = intField("advancedBurstFireMaxShots", draft.advancedBurstFireMaxShots);
        draft.advancedBurstFirePauseMs = longField("advancedBurstFirePauseMs", draft.advancedBurstFirePauseMs);
        draft.advancedAccuracy = doubleField("advancedAccuracy", draft.advancedAccuracy);
        draft.advancedAccuracyRampMaxAccuracy = doubleField("advancedAccuracyRampMaxAccuracy",
                draft.advancedAccuracyRampMaxAccuracy);
        draft.advancedAccuracyRampTimeMs = longField("advancedAccuracyRampTimeMs", draft.advancedAccuracyRampTimeMs);
        draft.advancedAccuracyRampMaxRange = doubleField("advancedAccuracyRampMaxRange",
                draft.advancedAccuracyRampMaxRange);
        draft.advancedAccuracyRampMinTargetSpeed = doubleField("advancedAccuracyRampMinTargetSpeed",
                draft.advancedAccuracyRampMinTargetSpeed);
        // The advanced max distance also comes from the basic detectDistance and not from an
        // advanced field.
        draft.advancedMaxDistance = draft.detectDistance;
        draft.advancedMeleeSwitchRange = doubleField("advancedMeleeSwitchRange", draft.advancedMeleeSwitchRange);
        draft.advancedReloadWalkSpeedMultiplier = doubleField("advancedReloadWalkSpeedMultiplier",
                draft.advancedReloadWalkSpeedMultiplier);
        draft.ammoStock = intField("ammoStock", draft.ammoStock);
        draft.ammoStockMax = intField("ammoStockMax", draft.ammoStockMax);
        draft.ammoRegenAmount = intField("ammoRegenAmount", draft.ammoRegenAmount);
        draft.ammoRegenIntervalMs = longField("ammoRegenIntervalMs", draft.ammoRegenIntervalMs);
        // The recovery delay is shown in seconds and stored in milliseconds. A non-finite entry
        // leaves the stored delay unchanged; otherwise it is clamped to 0 to 600 seconds and
        // rounded: 2.5 gives 2500, 900 gives 600000 and -1 gives 0.
        double recoveryDelaySeconds = doubleField("ammoExhaustionRecoveryDelaySeconds", draft.ammoExhaustionRecoveryDelayMs / 1000.0D);
        if (Double.isFinite(recoveryDelaySeconds)) {
            draft.ammoExhaustionRecoveryDelayMs =
                    Math.round(Math.max(0.0D, Math.min(600.0D, recoveryDelaySeconds)) * 1000.0D);
        }
        draft.reloadWalkSpeedMultiplier = doubleField("reloadWalkSpeedMultiplier", draft.reloadWalkSpeedMultiplier);
        draft.reloadDurationMs = longField("reloadDurationMs", draft.reloadDurationMs);
        // A local alias of the draft's gun loadout, so the left-hand reload fields are mutated in
        // place on that loadout.
        DwGunLoadout leftReload = draft.gunLoadout;
        leftReload.leftReloadMs = longField("leftReloadMs", leftReload.leftReloadMs);
        leftReload.leftReloadShots = intField("leftReloadShots", leftReload.leftReloadShots);
        leftReload.leftReloadMin = intField("leftReloadMin", leftReload.leftReloadMin);
        leftReload.leftReloadMax = intField("leftReloadMax", leftReload.leftReloadMax);
        draft.reloadType = TaczNpcFireMod.normalizeReloadType(draft.reloadType,
                "config screen reload type");
        draft.forceReloadShots = intField("forceReloadShots", draft.forceReloadShots);
        draft.forceReloadMinShots = intField("forceReloadMinShots", draft.forceReloadMinShots);
        draft.forceReloadMaxShots = intField("forceReloadMaxShots", draft.forceReloadMaxShots);
        // Grenade choice is normalized only when isLrtacticalLoaded reports true. Otherwise
        // grenades are forced off, overriding the toggle read earlier, so this step must stay
        // after that read.
        if (isLrtacticalLoaded()) normalizeGrenadeChoice();
        else draft.grenadeEnabled = false;
        // Grenade numbers are still read when grenades are forced off, so their values are kept
        // for later.
        draft.grenadeMinRange = doubleField("grenadeMinRange", draft.grenadeMinRange);
        draft.grenadeMaxRange = doubleField("grenadeMaxRange", draft.grenadeMaxRange);
        draft.grenadeSearchRange = doubleField("grenadeSearchRange", draft.grenadeSearchRange);
        draft.grenadeHpRatio = doubleField("grenadeHpRatio", draft.grenadeHpRatio);
        draft.grenadeCooldownTicks = longField("grenadeCooldownTicks", draft.grenadeCooldownTicks);
        draft.grenadeFuseTicks = intField("grenadeFuseTicks", draft.grenadeFuseTicks);
        draft.grenadeDamage = doubleField("grenadeDamage", draft.grenadeDamage);
        draft.grenadePower = doubleField("grenadePower", draft.grenadePower);
        draft.grenadeAngle = doubleField("grenadeAngle", draft.grenadeAngle);
        // The target search text is cached even though filtering below works on the draft's id
        // list.
        if (targetSearchBox != null) targetEntitySearch = getBoxValue(targetSearchBox);
        if (targetTagRulesEnabled != null) draft.targetTagRulesEnabled = targetTagRulesEnabled.value;
        if (targetTagsAttackSameFaction != null) draft.targetTagsAttackSameFaction = targetTagsAttackSameFaction.value;
        // Target ids are filtered and advanced target selections normalized last, after every
        // other draft field is final.
        draft.targetEntityIds = filterTargetEntityIds(draft.targetEntityIds);
        normalizeAdvancedTargetSelections(true);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // All drawing goes through the scaling wrapper so the editor layout can use its own
        // coordinate space.
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Converts the real mouse position to editor coordinates, draws the background at real
     * coordinates, then draws the editor either directly or inside a scaled transform. For
     * example, with a scale of 1.005 the difference is under 0.01, so the direct path runs and no
     * tooltip is queued.
     */
    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // The background is drawn with the unconverted mouse position and before any scaling, so
        // it always fills the real screen.
        method_25420(graphics, mouseX, mouseY, partialTick);
        // Scales within 0.01 of 1 are treated as unscaled to skip the transform and tooltip
        // deferral entirely.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            this.queueScaledItemTooltip = false;
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        // Item tooltips drawn while scaled are queued and drawn afterwards at the real mouse position.
        this.queueScaledItemTooltip = true;
        // Reset the queue and remember the real mouse position, since the position passed into
        // renderScreen is in scaled editor units.
        this.queuedTooltipStack = class_1799.field_8037;
        this.queuedTooltipMouseX = mouseX;
        this.queuedTooltipMouseY = mouseY;
        // The push here and the pop after renderScreen bracket the scale, so the queued tooltip
        // below is drawn unscaled at the real mouse position.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.method_51448().method_22909();
        // Cleared before drawing the queued stack so this draw call is not queued again.
        this.queueScaledItemTooltip = false;
        if (!this.queuedTooltipStack.method_7960()) {
            graphics.method_51446(this.field_22793, this.queuedTooltipStack, this.queuedTooltipMouseX, this.queuedTooltipMouseY);
            this.queuedTooltipStack = class_1799.field_8037;
        }
    }

    /**
     * Draws one editor frame in editor coordinates; later calls draw above earlier ones, so the
     * order of the flyout calls sets their stacking.
     */
    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Server AI locks are applied before any control is drawn, so locked controls show their
        // locked state on this same frame.
        applyServerAiLocks();
        frameHoverRegions.clear();
        rotateRegions.clear();
        updateHeldRotation();
        int panelWidth = panelWidth();
        int left = panelLeft(panelWidth);
        int top = panelTop();
        // Leaves a 12-pixel margin below the editing panel.
        int bottom = editorHeight() - 12;
        int contentX = contentX(left);
        int contentWidth = contentWidth(panelWidth);
        TaczNpcFireUiTheme.drawMainPanel(graphics, 12, 50, editorWidth() - 24, editorHeight() - 62);
        // The side panel sits 8 pixels left of the main panel and is 160 wide.
        TaczNpcFireUiTheme.drawPanel(graphics, left - 160 - 8, top + 8, 160, editorHeight() - top - 28);
        TaczNpcFireUiTheme.drawPanel(graphics, left, top, panelWidth, bottom - top);
        DwEditorControlStyle.topbar(graphics, editorWidth());
        renderTopbarSections(graphics);
        // Status priority: the target JSON message is the default, a non-blank NPC clone message
        // replaces it, and a non-blank role preset message replaces both.
        String topbarStatus = targetJsonStatus;
        int topbarStatusColor = targetJsonStatusColor;
        if (npcCloneStatus != null && !npcCloneStatus.isBlank()) {
            topbarStatus = npcCloneStatus;
            topbarStatusColor = npcCloneStatusColor;
        }
        if (rolePresetStatus != null && !rolePresetStatus.isBlank()) {
            topbarStatus = rolePresetStatus;
            topbarStatusColor = COLOR_ACCENT;
        }
        // Only when no other status is shown, the lock notice appears if the server policy is
        // unknown or its allowed mask differs from ALL_MASK.
        if ((topbarStatus == null || topbarStatus.isBlank())
                && (!ServerAiClientState.known || ServerAiClientState.policy.allowedMask() != ServerAiPolicy.ALL_MASK)) {
            topbarStatus = tr("screen.tacznpcfire.server_ai.locked");
            topbarStatusColor = COLOR_MUTED_TEXT;
        }
        if (topbarStatus != null && !topbarStatus.isBlank()) {
            graphics.method_51433(this.field_22793, trimToWidth(topbarStatus, contentWidth), contentX, top + 26,
                    topbarStatusColor, false);
        }
        // The category title area gets a tooltip strip at most 260 wide and 18 high.
        addFrameHover(contentX, top + 42, Math.min(260, contentWidth), 18, activeCategory.tooltipKey);
        weaponPoolControls.clear();
        gunPresetHits.clear();
        weaponPoolPercentRegions.clear();
        armorPoolControls.clear();
        armorPoolPercentRegions.clear();
        skinPoolControls.clear();
        skinPoolPercentRegions.clear();
        // While any flyout, the close confirmation or the tour is up, the background layers get
        // pointer coordinates from backgroundPointer with the blocked flag set, while the flyouts
        // below still get the real editor mouse.
        boolean pointerBlocked = isAnyFlyoutOpen() || closeConfirmOpen || isTourActive();
        int backgroundMouseX = TaczNpcFireScreenInput.backgroundPointer(mouseX, pointerBlocked);
        int backgroundMouseY = TaczNpcFireScreenInput.backgroundPointer(mouseY, pointerBlocked);

        // Fixed children and unscrolled toggle labels are drawn before the scrolled content.
        renderFixedChildren(graphics, backgroundMouseX, backgroundMouseY, partialTick);
        renderToggleLabels(graphics, false);
        // Content is inset 8 pixels on each side; Math.max keeps the width at least 1 on very
        // narrow panels.
        renderScrollableContent(graphics, backgroundMouseX, backgroundMouseY, partialTick, contentX + 8, top, Math.max(1, contentWidth - 16));
        renderContentScrollbar(graphics, backgroundMouseX, backgroundMouseY);
        // Each flyout method is called every frame and is expected to return at once when its
        // flyout is closed.
        renderFireModeFlyout(graphics, mouseX, mouseY, partialTick);
        renderMovementSpeedFlyout(graphics, mouseX, mouseY, partialTick);
        renderDamagePolicyFlyout(graphics, mouseX, mouseY, partialTick);
        renderReloadPolicyFlyout(graphics, mouseX, mouseY, partialTick);
        renderTacticalMoveFlyout(graphics, mouseX, mouseY, partialTick);
        renderRoutePointsFlyout(graphics, mouseX, mouseY, partialTick);
        renderChoiceFlyout(graphics, mouseX, mouseY);
        renderTargetJsonFlyout(graphics, mouseX, mouseY, partialTick);
        renderNpcCloneSaveAs(graphics, mouseX, mouseY, partialTick);
        renderTargetModFlyout(graphics, mouseX, mouseY);
        renderTargetTagFlyout(graphics, mouseX, mouseY, partialTick);
        renderGrenadeChoiceFlyout(graphics, mouseX, mouseY);
        renderRolePresetFlyout(graphics, mouseX, mouseY);
        renderPoseFlyout(graphics, mouseX, mouseY, partialTick);
        // The gun picker is drawn under a dimming overlay and pushed forward 300 in depth;
        // try/finally ensures the pushed transform is popped even if picker drawing throws.
        if (gunPicker != null) {
            graphics.method_51448().method_22903();
            try {
                graphics.method_51448().method_46416(0.0F, 0.0F, 300.0F);
                graphics.method_25294(0, 0, editorWidth(), editorHeight(), 1711276032);
                gunPicker.method_25394(graphics, mouseX, mouseY, partialTick);
            } finally {
                graphics.method_51448().method_22909();
            }
        }
        // The tour overlay replaces the hover tooltip; the tooltip also stays hidden while a
        // flyout or the close confirmation is open.
        if (isTourActive()) {
            renderTourOverlay(graphics);
        } else if (!isAnyFlyoutOpen() && !closeConfirmOpen) {
            renderHoverTooltip(graphics, mouseX, mouseY);
        }
        if (closeConfirmOpen) {
            renderCloseConfirm(graphics, mouseX, mouseY);
        }
    }

    /**
     * Draws the pose profile finder over a full-screen dim at depth 1200, with a title, library
     * root, search box, an 11-row list, a scrollbar and Select/Cancel buttons, all at positions
     * stored in the poseFlyout fields.
     */
    private void renderPoseFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!poseFlyoutOpen || poseFlyoutWidth <= 0) {
            return;
        }
        List<String> profiles = filteredPoseProfiles();
        // The stored scroll is re-clamped against the filtered list each frame, since the search
        // text can shrink the list below the previous scroll.
        poseFlyoutScroll = clampPoseFlyoutScroll(poseFlyoutScroll);
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0D, 0.0D, 1200.0D);
        graphics.method_25294(0, 0, editorWidth(), editorHeight(), -1728053248);
        TaczNpcFireUiTheme.drawPanel(graphics, poseFlyoutX, poseFlyoutY, poseFlyoutWidth, poseFlyoutHeight);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.pose.finder.title"),
                poseFlyoutX + 12, poseFlyoutY + 10, COLOR_ACCENT, false);
        graphics.method_51433(this.field_22793, trimToWidth(poseLibraryDisplayRoot, poseFlyoutWidth - 24),
                poseFlyoutX + 12, poseFlyoutY + 27, COLOR_MUTED_TEXT, false);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.pose.search"),
                poseFlyoutX + 12, poseFlyoutY + 53, COLOR_TEXT, false);
        if (poseFlyoutSearchBox != null) {
            renderInputFrame(graphics, poseFlyoutX + 84, poseFlyoutY + 48, poseFlyoutWidth - 100, 18,
                    isFocusedWidget(poseFlyoutSearchBox), isInputFrameActive(poseFlyoutSearchBox));
            poseFlyoutSearchBox.method_25394(graphics, mouseX, mouseY, partialTick);
        }

        // 220 equals 11 rows of 20 pixels, matching the row count in the loop and the scrollbar's
        // visible count.
        int listHeight = 220;
        TaczNpcFireUiTheme.drawInsetFrame(graphics, poseFlyoutListX, poseFlyoutListY,
                poseFlyoutListWidth, listHeight);
        if (profiles.isEmpty()) {
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.pose.finder.empty"),
                    poseFlyoutListX + 8, poseFlyoutListY + 8, COLOR_MUTED_TEXT, false);
        }
        // Row index is scroll plus row position; with poseFlyoutScroll 3, the first visible row
        // shows profile 3, and the loop stops early when the list runs out.
        for (int row = 0; row < 11; row++) {
            int index = poseFlyoutScroll + row;
            if (index >= profiles.size()) {
                break;
            }
            String profile = profiles.get(index);
            int rowY = poseFlyoutListY + row * 20;
            boolean selected = profile.equals(poseFlyoutSelectedProfile);
            boolean missing = !poseLibraryProfiles.contains(profile);
            // Rows are 19 high on a 20-pixel pitch, leaving a one-pixel gap so two rows are never
            // hovered at once.
            boolean hovered = contains(poseFlyoutListX, rowY, poseFlyoutListWidth, 19, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, poseFlyoutListX, rowY,
                    poseFlyoutListWidth, 19, selected, hovered);
            // A filtered profile not found in poseLibraryProfiles is labelled as missing, and its
            // colour takes priority over the selected colour.
            String label = missing ? tr("screen.tacznpcfire.pose.finder.missing", profile) : profile;
            graphics.method_51433(this.field_22793, trimToWidth(label, poseFlyoutListWidth - 12),
                    poseFlyoutListX + 6, rowY + 6,
                    missing ? -38551 : selected ? COLOR_ACCENT : COLOR_TEXT, false);
        }
        renderScrollbar(graphics, poseFlyoutListX + poseFlyoutListWidth + 4, poseFlyoutListY,
                listHeight, profiles.size(), 11, poseFlyoutScroll);

        // Both buttons are 18 high; the same hover test is used for drawing here and must agree
        // with the click handling.
        renderFlatButton(graphics, poseFlyoutApplyX, poseFlyoutActionY, poseFlyoutActionWidth,
                tr("screen.tacznpcfire.pose.finder.select"),
                contains(poseFlyoutApplyX, poseFlyoutActionY, poseFlyoutActionWidth, 18, mouseX, mouseY));
        renderFlatButton(graphics, poseFlyoutCancelX, poseFlyoutActionY, poseFlyoutActionWidth,
                tr("screen.tacznpcfire.cancel"),
                contains(poseFlyoutCancelX, poseFlyoutActionY, poseFlyoutActionWidth, 18, mouseX, mouseY));
        graphics.method_51448().method_22909();
    }

    private void renderTopbarSections(class_332 graphics) {
        // Draws the divider under the topbar and the active category's title above the panel
        // content.
        TaczNpcFireUiTheme.drawHorizontalDivider(graphics, 16, 44, editorWidth() - 32, 1, -12959926);
        graphics.method_51433(this.field_22793, tr(activeCategory.titleKey), contentX(panelLeft(panelWidth())),
                panelTop() + 10, -7489537, false);
    }

    /**
     * Draws a panel only once the section's x, width, Y and height are all set; a negative
     * topbarSectionY means not yet set.
     */
    private void renderTopbarSection(class_332 graphics, int x, int width) {
        if (x < 0 || width <= 0 || topbarSectionY < 0 || topbarSectionHeight <= 0) {
            return;
        }
        TaczNpcFireUiTheme.drawPanel(graphics, x, topbarSectionY, width, topbarSectionHeight);
    }

    /**
     * Draws the card backgrounds for the active category behind its controls, using the control
     * row positions of each category's layout; width is capped at 560 and the fire category at
     * 452.
     */
    private void renderCategorySectionHeaders(class_332 graphics, int x, int top, int contentWidth) {
        int width = Math.min(contentWidth, 560);
        if (activeCategory == Category.FIRE) {
            int fireWidth = Math.min(width, 452);
            int firstControlY = categoryFirstControlY(top);
            // Simple mode stacks four cards at fixed offsets from the first control; the range
            // card spans rows 104 to 188 and the fire rate card rows 242 to 272.
            if (!draft.advancedMode) {
                renderControlCard(graphics, x, firstControlY, firstControlY,
                        fireWidth, "screen.tacznpcfire.section.stance_mode");
                renderControlCard(graphics, x, firstControlY + 52, firstControlY + 52,
                        fireWidth, "screen.tacznpcfire.section.fire_modes");
                renderControlCard(graphics, x, firstControlY + 104, firstControlY + 188,
                        fireWidth, "screen.tacznpcfire.section.range");
                renderControlCard(graphics, x, firstControlY + 242, firstControlY + 272,
                        fireWidth, "screen.tacznpcfire.section.fire_rate");
            } else {
                // Advanced mode places its cards relative to the rule and action rows, keeping the
                // same range and fire rate offsets measured from the action row.
                int ruleControlY = advancedRuleControlY(top);
                int actionControlY = advancedActionControlY(top);
                int rangeControlY = actionControlY + 104;
                int fireRateControlY = actionControlY + 242;
                renderControlCard(graphics, x, firstControlY, firstControlY + 30,
                        fireWidth, "screen.tacznpcfire.section.stance_mode");
                renderControlCard(graphics, x, ruleControlY, actionControlY + 52,
                        fireWidth, "screen.tacznpcfire.section.advanced_rule");
                renderControlCard(graphics, x, rangeControlY, actionControlY + 188,
                        fireWidth, "screen.tacznpcfire.section.range");
                renderControlCard(graphics, x, fireRateControlY, actionControlY + 272,
                        fireWidth, "screen.tacznpcfire.section.fire_rate");
            }
        } else if (activeCategory == Category.AI) {
            // The AI category draws one panel per quick-view section from the layout, then two
            // subsection headers inside the hearing section at 32 and 80 pixels below its control
            // row.
            int aiWidth = aiBodyWidth(contentWidth);
            TaczNpcFireAiLayout layout = aiLayoutForTop(top);
            for (TaczNpcFireAiLayout.Section section : layout.quickViewSections()) {
                renderSectionPanel(graphics, x, section.panelTopY(), aiWidth,
                        section.panelHeight(), section.labelKey());
            }
            int hearingY = layout.controlY(TaczNpcFireAiLayout.SectionId.HEARING);
            renderAiSubsectionHeader(graphics, x + 10, hearingY + 32, aiWidth - 20,
                    "screen.tacznpcfire.section.sound_reaction");
            int distanceSectionY = hearingY + 80;
            renderAiSubsectionHeader(graphics, x + 10, distanceSectionY, aiWidth - 20,
                    "screen.tacznpcfire.section.sound_ranges");
        } else if (activeCategory == Category.AMMO) {
            // Ammo cards chain downward: the reload card spans reloadHeight, then each later card
            // starts 54 or 88 pixels further. With a first control row of 100 and reloadHeight 60:
            // reload 162, stock 276, regen 330, exhaustion 418.
            int reloadHeight = ammoReloadHeight();
            int infiniteAmmoY = categoryFirstControlY(top) + 62;
            int ammoStockY = infiniteAmmoY + reloadHeight + 54;
            int regenY = ammoStockY + 54;
            int exhaustionY = regenY + 88;
            renderControlCard(graphics, x, infiniteAmmoY, infiniteAmmoY + reloadHeight, width,
                    "screen.tacznpcfire.section.reload");
            renderControlCard(graphics, x, ammoStockY, ammoStockY, width,
                    "screen.tacznpcfire.section.ammo_stock");
            renderControlCard(graphics, x, regenY, regenY, width,
                    "screen.tacznpcfire.section.regen");
            renderControlCard(graphics, x, exhaustionY, exhaustionY + 84, width,
                    "screen.tacznpcfire.section.ammo_exhaustion");
        } else if (activeCategory == Category.GRENADE) {
            int firstControlY = categoryFirstControlY(top);
            renderControlCard(graphics, x, firstControlY, firstControlY + 27, width,
                    "screen.tacznpcfire.section.throw_mode");
            renderControlCard(graphics, x, firstControlY + 81, firstControlY + 111, width,
                    "screen.tacznpcfire.section.throw_range");
            renderControlCard(graphics, x, firstControlY + 165, firstControlY + 195, width,
                    "screen.tacznpcfire.section.throw_timing");
        } else if (activeCategory == Category.TARGETS) {
            int firstControlY = categoryFirstControlY(top);
            // The target list is 108 high, so the tags card starts 212 below the first control
            // row; it grows by 34 only when tag rules are enabled.
            int listHeight = 108;
            int tagsY = firstControlY + 104 + listHeight;
            renderControlCard(graphics, x, firstControlY, firstControlY + 42 + listHeight, width,
                    "screen.tacznpcfire.section.target_entity_ids");
            renderControlCard(graphics, x, tagsY, tagsY + (draft.targetTagRulesEnabled ? 34 : 0), width,
                    "screen.tacznpcfire.section.target_tags");
        } else if (activeCategory == Category.COVER) {
            int firstControlY = categoryFirstControlY(top);
            renderControlCard(graphics, x, firstControlY, firstControlY + 90, width,
                    "screen.tacznpcfire.category.cover.title");
            renderControlCard(graphics, x, firstControlY + 144, firstControlY + 294, width,
                    "screen.tacznpcfire.category.cover.parameters");
        } else if (activeCategory == Category.GUN) {
            // Gun, melee and armor categories draw no cards here; their selectors in
            // renderScrollableContent draw their own layout.
            return;
        } else if (activeCategory == Category.MELEE) {
            return;
        } else if (activeCategory == Category.ARMOR) {
            return;
        } else if (activeCategory == Category.VISUAL) {
            int firstControlY = categoryFirstControlY(top);
            renderControlCard(graphics, x, firstControlY, firstControlY,
                    TaczNpcFireVisualLayout.bodyWidth(contentWidth), "screen.tacznpcfire.section.visual_selection");
        }
    }

    /**
     * Draws a section panel starting 24 pixels above the first control row and ending 26 below the
     * last. For rows 100 and 188 the panel starts at 76 with height 138; if the last row is above
     * the first, Math.max keeps the height at 50.
     */
    private void renderControlCard(class_332 graphics, int x, int firstControlY, int lastControlY, int width, String labelKey) {
        int cleanLastControlY = Math.max(firstControlY, lastControlY);
        renderSectionPanel(graphics, x, firstControlY - 24, width,
                cleanLastControlY - firstControlY + 50, labelKey);
    }

    /**
     * Draws everything that scrolls, clipped to the content area; the layout is computed from the
     * top shifted up by the scroll offset, so with top 60 and offset 40 every category lays out
     * from 20.
     */
    private void renderScrollableContent(class_332 graphics, int mouseX, int mouseY, float partialTick,
            int contentX, int top, int contentWidth) {
        enableEditorScissor(graphics, contentAreaX, contentAreaY,
                contentAreaX + contentAreaWidth, contentAreaY + contentAreaHeight);
        int scrolledTop = top - contentScrollOffset;
        // Card backgrounds are drawn first so the category controls drawn next appear on top of
        // them.
        renderCategorySectionHeaders(graphics, contentX, scrolledTop, contentWidth);
        if (activeCategory == Category.OVERVIEW) {
            renderOverview(graphics, contentX, categoryFirstCardY(scrolledTop), contentWidth);
        } else if (activeCategory == Category.AMMO) {
            renderAmmoHandStatus(graphics, contentX, categoryFirstControlY(scrolledTop) + 26, contentWidth);
        } else if (activeCategory == Category.GUN) {
            renderGunSelector(graphics, mouseX, mouseY, contentX, categoryFirstCardY(scrolledTop), contentWidth);
        } else if (activeCategory == Category.MELEE) {
            renderMeleeSelector(graphics, mouseX, mouseY, contentX, categoryFirstCardY(scrolledTop), contentWidth);
        } else if (activeCategory == Category.ARMOR) {
            renderArmorSelector(graphics, mouseX, mouseY, contentX, categoryFirstCardY(scrolledTop), contentWidth);
        } else if (activeCategory == Category.VISUAL) {
            renderVisualSelector(graphics, mouseX, mouseY, contentX,
                    categoryFirstControlY(scrolledTop) + 34, contentWidth);
        } else if (activeCategory == Category.FIRE) {
            // Gun specs are shown only in simple fire mode, 226 pixels below the first control
            // row.
            if (!draft.advancedMode) {
                int summaryY = categoryFirstControlY(scrolledTop) + 226;
                renderGunSpecs(graphics, contentX, summaryY, contentWidth);
            }
        } else if (activeCategory == Category.AI) {
            // The AI layout is built from the unscrolled top and the offset is subtracted
            // afterwards, which gives the same row as building it from the scrolled top.
            renderGunSpecs(graphics, contentX, aiLayoutForTop(top).controlY(
                    TaczNpcFireAiLayout.SectionId.GUN_REFERENCE) - contentScrollOffset, aiBodyWidth(contentWidth));
        } else if (activeCategory == Category.POSE) {
            renderPoseCategory(graphics, contentX, categoryFirstCardY(scrolledTop), contentWidth);
        } else if (activeCategory == Category.TARGETS) {
            renderTargetEntitySelector(graphics, mouseX, mouseY);
        }
        // Shared labels, frames and scroll children are drawn after the category body so they stay
        // on top of it and inside the clip.
        renderFxSectionHeaders(graphics);
        renderInputFrames(graphics);
        renderFieldLabels(graphics);
        renderToggleLabels(graphics, true);
        renderTargetTagSummaryRows(graphics);
        renderScrollChildren(graphics, mouseX, mouseY, partialTick);
        graphics.method_44380();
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
                            missing ? -38551 : COLOR_TEXT,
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
                    graphics.method_51433(this.field_22793, trimToWidth(line, columnWidth), rowX, rowY, COLOR_TEXT, false);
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
            int color = masterControlsEnabled() || !isMasterControlled(field.box) ? 14212584 : MASTER_DISABLED_LABEL_COLOR;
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
        graphics.method_51433(this.field_22793, trimToWidth(tr("screen.tacznpcfire.quick_view"), navWidth), navX, navY - 14, COLOR_ACCENT, false);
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
            graphics.method_51433(this.field_22793, trimToWidth(label, navWidth - 6), navX + 3, rowY + 4, active ? COLOR_ACCENT : COLOR_TEXT, false);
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
        return Math.max(QUICK_NAV_MIN_WIDTH, Math.min(QUICK_NAV_MAX_WIDTH, widest + 10));
    }

    private int aiBodyWidth(int availableWidth) {
        // Reserves 168, the same as the upper bound of quickNavWidth.
        return TaczNpcFireAiLayout.bodyWidth(availableWidth, QUICK_NAV_MAX_WIDTH);
    }

    /**
     * The rule after the label is drawn only if it has room before the right edge.
     */
    private void renderModeToggleSectionHeader(class_332 graphics, int x, int y, int width) {
        String label = tr("screen.tacznpcfire.section.toggles");
        graphics.method_51433(this.field_22793, label, x, y, COLOR_ACCENT, false);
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
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.fire_modes.title"), fireModeFlyoutX + 10, fireModeFlyoutY + 8, COLOR_ACCENT, false);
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

    private void renderRolePresetFlyout(class_332 graphics, int mouseX, int mouseY) {
        if (!rolePresetFlyoutOpen || rolePresetFlyoutWidth <= 0) {
            return;
        }
        // The backdrop is drawn before the pose push, so it stays at the base depth beneath the
        // lifted panel.
        renderRolePresetFocusBackdrop(graphics);
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0D, 0.0D, 1100.0D);
        TaczNpcFireUiTheme.drawPanel(graphics, rolePresetFlyoutX, rolePresetFlyoutY, rolePresetFlyoutWidth, rolePresetFlyoutHeight);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.presets.title"), rolePresetFlyoutX + 10, rolePresetFlyoutY + 9, COLOR_ACCENT, false);

        TaczNpcFireRolePreset[] presets = TaczNpcFireRolePreset.values();
        // Cards are a fixed 200 wide with a 10 gap, which gives a 210-pixel pitch that matches the
        // scroll arithmetic below.
        final int cardWidth = 200;
        final int cardGap = 10;
        final int cardHeaderHeight = 20;
        // Hover is tested against the viewport as well as each card, so the clipped part of a card
        // outside the viewport never lights up.
        boolean mouseInViewport = contains(rolePresetViewportX, rolePresetViewportY, rolePresetViewportWidth, rolePresetViewportHeight, mouseX, mouseY);
        // Scissoring to the viewport cuts off cards that are only partly scrolled into view.
        enableEditorScissor(graphics, rolePresetViewportX, rolePresetViewportY, rolePresetViewportX + rolePresetViewportWidth, rolePresetViewportY + rolePresetViewportHeight);
        for (int i = 0; i < presets.length; ++i) {
            // For example, with scroll 0 the third card (i = 2) starts at viewportX + 420.
            int cardX = rolePresetViewportX + i * (cardWidth + cardGap) - rolePresetScroll;
            int cardY = rolePresetViewportY;
            // Cards wholly outside the viewport are skipped. With a 400-wide viewport and no
            // scroll, card 2 at offset 420 is not drawn.
            if (cardX + cardWidth <= rolePresetViewportX || cardX >= rolePresetViewportX + rolePresetViewportWidth) {
                continue;
            }
            boolean hovered = mouseInViewport && contains(cardX, cardY, cardWidth, rolePresetViewportHeight, mouseX, mouseY);
            // The body starts 4 pixels below the 20-pixel header and fills the rest of the
            // viewport height.
            int bodyY = cardY + cardHeaderHeight + 4;
            int bodyHeight = rolePresetViewportHeight - cardHeaderHeight - 4;
            TaczNpcFireUiTheme.drawFlatButton(graphics, this.field_22793, cardX, cardY, cardWidth, cardHeaderHeight, rolePresetName(presets[i]), hovered, true);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, cardX, bodyY, cardWidth, bodyHeight, false, hovered);
            List<String> descriptionLines = rolePresetDescriptionLines(presets[i], cardWidth - 18);
            int textY = bodyY + 11;
            // Description lines stop once textY passes bodyBottom - 29. That reserves the bottom
            // strip for the hint drawn at bodyBottom - 17.
            int maxTextY = bodyY + bodyHeight - 29;
            for (String line : descriptionLines) {
                if (textY > maxTextY) {
                    break;
                }
                // Blank lines still move textY down by 11 below, so they act as paragraph gaps.
                if (!line.isBlank()) {
                    graphics.method_51433(this.field_22793, line, cardX + 9, textY, COLOR_MUTED_TEXT, false);
                }
                textY += 11;
            }
            String hint = trimToWidth(tr("screen.tacznpcfire.presets.apply_hint"), cardWidth - 18);
            // Centres the hint in the card, but never closer than 9 pixels to the left edge. A
            // 150-pixel hint starts at cardX + 25, while a 190-pixel hint starts at cardX + 9.
            int hintX = cardX + Math.max(9, (cardWidth - this.field_22793.method_1727(hint)) / 2);
            graphics.method_51433(this.field_22793, hint, hintX, bodyY + bodyHeight - 17, hovered ? COLOR_ACCENT : COLOR_TEXT, false);
        }
        // The scissor ends here so the scrollbar and the footer note below are not clipped to the
        // card viewport.
        graphics.method_44380();

        // The track height passed here is 13, and the thumb position and width come from the
        // helper methods.
        DwEditorControlStyle.horizontalScrollbar(graphics,
                rolePresetScrollbarX, rolePresetScrollbarY, rolePresetScrollbarWidth,
                20 - 7, rolePresetScrollbarThumbX(), rolePresetScrollbarThumbWidth(),
                rolePresetScrollbarDragging);

        // The footer note sits 16 pixels above the flyout bottom and is trimmed to the flyout
        // width minus 20.
        graphics.method_51433(this.field_22793, trimToWidth(tr("screen.tacznpcfire.presets.preserve_note"), rolePresetFlyoutWidth - 20), rolePresetFlyoutX + 10, rolePresetFlyoutY + rolePresetFlyoutHeight - 16, COLOR_MUTED_TEXT, false);
        // Pops the pose pushed before the panel was drawn, so later drawing loses the z lift.
        graphics.method_51448().method_22909();
    }

    /**
     * Dims everything except the flyout by filling four rectangles around it (above, below, left
     * and right) up to the editor bounds. The flyout area itself stays undimmed.
     */
    private void renderRolePresetFocusBackdrop(class_332 graphics) {
        graphics.method_51452();
        int left = rolePresetFlyoutX;
        int top = rolePresetFlyoutY;
        int right = rolePresetFlyoutX + rolePresetFlyoutWidth;
        int bottom = rolePresetFlyoutY + rolePresetFlyoutHeight;
        graphics.method_25294(0, 0, editorWidth(), top, 0x70000000);
        graphics.method_25294(0, bottom, editorWidth(), editorHeight(), 0x70000000);
        graphics.method_25294(0, top, left, bottom, 0x70000000);
        graphics.method_25294(right, top, editorWidth(), bottom, 0x70000000);
    }

    /**
     * The five speed rows are laid out 24 pixels apart, from y + 32 to y + 128. The cached flyout
     * height must leave room below the last row.
     */
    private void renderMovementSpeedFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!movementSpeedFlyoutOpen || movementSpeedFlyoutWidth <= 0) {
            return;
        }
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0D, 0.0D, 1000.0D);
        TaczNpcFireUiTheme.drawPanel(graphics, movementSpeedFlyoutX, movementSpeedFlyoutY, movementSpeedFlyoutWidth, movementSpeedFlyoutHeight);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.movement_speeds"), movementSpeedFlyoutX + 10, movementSpeedFlyoutY + 8, COLOR_ACCENT, false);
        renderFlatButton(graphics, movementSpeedCloseX, movementSpeedCloseY, movementSpeedCloseWidth, tr("screen.tacznpcfire.targets.close"), contains(movementSpeedCloseX, movementSpeedCloseY, movementSpeedCloseWidth, 18, mouseX, mouseY));
        renderMovementSpeedRow(graphics, movementSpeedFlyoutY + 32, "screen.tacznpcfire.default_walk_speed", movementDefaultSpeedBox, mouseX, mouseY, partialTick);
        renderMovementSpeedRow(graphics, movementSpeedFlyoutY + 56, "screen.tacznpcfire.move_fire_walk_speed", movementMoveFireSpeedBox, mouseX, mouseY, partialTick);
        renderMovementSpeedRow(graphics, movementSpeedFlyoutY + 80, "screen.tacznpcfire.tactical_move_step", movementTacticalStepBox, mouseX, mouseY, partialTick);
        renderMovementSpeedRow(graphics, movementSpeedFlyoutY + 104, "screen.tacznpcfire.retreat_fire_walk_speed", movementRetreatFireSpeedBox, mouseX, mouseY, partialTick);
        renderMovementSpeedRow(graphics, movementSpeedFlyoutY + 128, "screen.tacznpcfire.reload_walk_speed_multiplier", movementReloadMultiplierBox, mouseX, mouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    private void renderDamagePolicyFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (damagePolicyFlyout == DamagePolicyFlyout.NONE || damagePolicyFlyoutWidth <= 0) {
            return;
        }
        // One flyout serves both damage kinds. This flag picks the draft field, the title key and
        // the label set.
        boolean melee = damagePolicyFlyout == DamagePolicyFlyout.MELEE;
        // The stored mode is normalized before comparing. The text string only names the call site
        // for the helper.
        int mode = TaczNpcFireMod.normalizeDamageMode(melee ? draft.meleeDamageMode : draft.rangedDamageMode,
                melee ? "render melee damage mode" : "render ranged damage mode");
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0D, 0.0D, 1000.0D);
        TaczNpcFireUiTheme.drawPanel(graphics, damagePolicyFlyoutX, damagePolicyFlyoutY, damagePolicyFlyoutWidth, damagePolicyFlyoutHeight);
        graphics.method_51433(this.field_22793, tr(melee ? "screen.tacznpcfire.melee_damage_policy" : "screen.tacznpcfire.ranged_damage_policy"),
                damagePolicyFlyoutX + 10, damagePolicyFlyoutY + 8, COLOR_ACCENT, false);
        renderFlatButton(graphics, damagePolicyCloseX, damagePolicyCloseY, damagePolicyCloseWidth, tr("screen.tacznpcfire.targets.close"),
                contains(damagePolicyCloseX, damagePolicyCloseY, damagePolicyCloseWidth, 18, mouseX, mouseY));
        // The mode row is bracketed when the mode is 0 (spec) and the custom row when it is 1. Any
        // other value the helper returns would bracket neither row.
        renderPolicyChoiceRow(graphics, damagePolicyFlyoutX, damagePolicyFlyoutWidth, damagePolicySpecY,
                melee ? "screen.tacznpcfire.damage_mode.weapon_spec" : "screen.tacznpcfire.damage_mode.gun_spec",
                selectedPolicyLabel(damageModeLabel(melee, 0), mode == 0), damagePolicySpecX, damagePolicySpecY, damagePolicyButtonWidth, mouseX, mouseY);
        renderPolicyChoiceRow(graphics, damagePolicyFlyoutX, damagePolicyFlyoutWidth, damagePolicyCustomY,
                "screen.tacznpcfire.damage_mode.custom",
                selectedPolicyLabel(damageModeLabel(melee, 1), mode == 1), damagePolicyCustomX, damagePolicyCustomY, damagePolicyButtonWidth, mouseX, mouseY);
        // The custom value field is shown whichever mode is selected.
        renderFlyoutFieldRow(graphics, damagePolicyFlyoutX, damagePolicyFlyoutWidth, damagePolicyFlyoutY + 90,
                "screen.tacznpcfire.damage_custom_value", damagePolicyCustomBox, mouseX, mouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    private void renderReloadPolicyFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!reloadPolicyFlyoutOpen || reloadPolicyFlyoutWidth <= 0) {
            return;
        }
        // Types 0, 1 and 2 map to the three buttons below, and the selected one is shown in
        // brackets.
        int type = TaczNpcFireMod.normalizeReloadType(draft.reloadType, "render reload type");
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0D, 0.0D, 1000.0D);
        TaczNpcFireUiTheme.drawPanel(graphics, reloadPolicyFlyoutX, reloadPolicyFlyoutY, reloadPolicyFlyoutWidth, reloadPolicyFlyoutHeight);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.reload_policy"), reloadPolicyFlyoutX + 10, reloadPolicyFlyoutY + 8, COLOR_ACCENT, false);
        renderFlatButton(graphics, reloadPolicyCloseX, reloadPolicyCloseY, reloadPolicyCloseWidth, tr("screen.tacznpcfire.targets.close"),
                contains(reloadPolicyCloseX, reloadPolicyCloseY, reloadPolicyCloseWidth, 18, mouseX, mouseY));
        renderFlatButton(graphics, reloadPolicyNormalX, reloadPolicyNormalY, reloadPolicyButtonWidth, selectedPolicyLabel(reloadTypeLabel(0), type == 0),
                contains(reloadPolicyNormalX, reloadPolicyNormalY, reloadPolicyButtonWidth, 18, mouseX, mouseY));
        renderFlatButton(graphics, reloadPolicyFixedX, reloadPolicyFixedY, reloadPolicyButtonWidth, selectedPolicyLabel(reloadTypeLabel(1), type == 1),
                contains(reloadPolicyFixedX, reloadPolicyFixedY, reloadPolicyButtonWidth, 18, mouseX, mouseY));
        renderFlatButton(graphics, reloadPolicyRangeX, reloadPolicyRangeY, reloadPolicyButtonWidth, selectedPolicyLabel(reloadTypeLabel(2), type == 2),
                contains(reloadPolicyRangeX, reloadPolicyRangeY, reloadPolicyButtonWidth, 18, mouseX, mouseY));
        graphics.method_51448().method_22909();
    }

    /**
     * Draws a trimmed label on the left and a choice button at its cached position. The label gets
     * the space between the label start and the button, minus an 8-pixel gap, and never less than
     * 40. For example, with flyoutX 100 and buttonX 200, the label starts at 112 and gets 80
     * pixels.
     */
    private void renderPolicyChoiceRow(class_332 graphics, int flyoutX, int flyoutWidth, int y, String labelKey, String buttonLabel,
            int buttonX, int buttonY, int buttonWidth, int mouseX, int mouseY) {
        int labelX = flyoutX + 12;
        int labelWidth = Math.max(40, buttonX - labelX - 8);
        graphics.method_51433(this.field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 4, COLOR_TEXT, false);
        renderFlatButton(graphics, buttonX, buttonY, buttonWidth, 18, trimToWidth(buttonLabel, buttonWidth - 10),
                contains(buttonX, buttonY, buttonWidth, 18, mouseX, mouseY), true);
    }

    /**
     * Marks the current choice by wrapping it, so "X" becomes "[X]" when selected and stays "X"
     * otherwise.
     */
    private static String selectedPolicyLabel(String label, boolean selected) {
        return selected ? "[" + label + "]" : label;
    }

    private void renderTacticalMoveFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // This needs the AI category as well as the open flag, unlike the other flyouts.
        if (!tacticalMoveFlyoutOpen || activeCategory != Category.AI || tacticalMoveFlyoutWidth <= 0) {
            return;
        }
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0D, 0.0D, 1000.0D);
        TaczNpcFireUiTheme.drawPanel(graphics, tacticalMoveFlyoutX, tacticalMoveFlyoutY, tacticalMoveFlyoutWidth, tacticalMoveFlyoutHeight);
        // The title is trimmed to leave room for the close button plus 28 pixels of padding.
        graphics.method_51433(this.field_22793, trimToWidth(tr("screen.tacznpcfire.engagement_mode"), tacticalMoveFlyoutWidth - tacticalMoveCloseWidth - 28),
                tacticalMoveFlyoutX + 10, tacticalMoveFlyoutY + 8, COLOR_ACCENT, false);
        renderFlatButton(graphics, tacticalMoveCloseX, tacticalMoveCloseY, tacticalMoveCloseWidth, tr("screen.tacznpcfire.targets.close"),
                contains(tacticalMoveCloseX, tacticalMoveCloseY, tacticalMoveCloseWidth, 18, mouseX, mouseY));
        // Three engagement modes, 0 to 2, each drawn as one list row.
        for (int mode = 0; mode <= 2; ++mode) {
            int rowY = tacticalMoveModeListY + mode * tacticalMoveModeRowHeight;
            // The draft mode is normalized on every pass, so the row that matches the normalized
            // value is the one highlighted.
            boolean selected = TaczNpcFireMod.normalizeEngagementMode(draft.engagementMode, "engagement flyout render") == mode;
            // The hit height is one pixel less than the row pitch, matching the drawn row, so the
            // gap line between rows never registers hover.
            boolean hovered = contains(tacticalMoveModeListX, rowY, tacticalMoveModeListWidth, tacticalMoveModeRowHeight - 1, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, tacticalMoveModeListX, rowY, tacticalMoveModeListWidth,
                    tacticalMoveModeRowHeight - 1, selected, hovered);
            String label = engagementModeDisplay(mode);
            graphics.method_51433(this.field_22793, trimToWidth(label, tacticalMoveModeListWidth - 10), tacticalMoveModeListX + 5, rowY + 5,
                    selected ? COLOR_ACCENT : COLOR_TEXT, false);
        }
        // Five field rows follow at a 24-pixel pitch, from y + 94 to y + 190, below the mode list.
        renderFlyoutFieldRow(graphics, tacticalMoveFlyoutX, tacticalMoveFlyoutWidth, tacticalMoveFlyoutY + 94,
                "screen.tacznpcfire.ally_spacing", allySpacingBox, mouseX, mouseY, partialTick);
        renderFlyoutFieldRow(graphics, tacticalMoveFlyoutX, tacticalMoveFlyoutWidth, tacticalMoveFlyoutY + 118,
                "screen.tacznpcfire.approach_distance", approachDistanceBox, mouseX, mouseY, partialTick);
        renderFlyoutFieldRow(graphics, tacticalMoveFlyoutX, tacticalMoveFlyoutWidth, tacticalMoveFlyoutY + 142,
                "screen.tacznpcfire.retreat_distance", retreatDistanceBox, mouseX, mouseY, partialTick);
        renderFlyoutFieldRow(graphics, tacticalMoveFlyoutX, tacticalMoveFlyoutWidth, tacticalMoveFlyoutY + 166,
                "screen.tacznpcfire.tactical_step_distance", tacticalMoveStepBox, mouseX, mouseY, partialTick);
        renderFlyoutFieldRow(graphics, tacticalMoveFlyoutX, tacticalMoveFlyoutWidth, tacticalMoveFlyoutY + 190,
                "screen.tacznpcfire.tactical_step_speed", tacticalStepSpeedBox, mouseX, mouseY, partialTick);
        graphics.method_51448().method_22909();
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
                COLOR_ACCENT,
                false);
        graphics.method_51433(
                field_22793,
                trimToWidth(tr("screen.tacznpcfire.route_points.help"), routePointsFlyoutWidth - 20),
                routePointsFlyoutX + 10,
                routePointsFlyoutY + 24,
                COLOR_MUTED_TEXT,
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
                routePointsStatus.isBlank() ? COLOR_MUTED_TEXT : routePointsStatusColor,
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
        graphics.method_51433(field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 3, COLOR_TEXT, false);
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
                COLOR_TEXT,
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
                ? COLOR_ACCENT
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
                active ? COLOR_TEXT : COLOR_MUTED_TEXT,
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
        graphics.method_51433(field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 4, COLOR_TEXT, false);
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
        graphics.method_51433(field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 3, COLOR_MUTED_TEXT, false);
    }

    /**
     * Same indent and field position as the label-only form, but with the active label color and
     * the box drawn.
     */
    private void renderFireModeField(class_332 graphics, int y, String labelKey, class_342 box, int mouseX, int mouseY, float partialTick) {
        int labelX = fireModeFlyoutX + 28;
        int fieldX = fireModeFlyoutX + fireModeFlyoutWidth - 116;
        int labelWidth = Math.max(40, fieldX - labelX - 8);
        graphics.method_51433(field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 3, COLOR_TEXT, false);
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
                COLOR_ACCENT,
                false);

        // With no choices the panel shows a message and pops the pose before returning early, so
        // the push above stays balanced.
        if (choices.isEmpty()) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.grenade.no_throwables"), grenadeChoiceListX, grenadeChoiceListY + 5, COLOR_MUTED_TEXT, false);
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
                    selected ? COLOR_ACCENT : COLOR_TEXT,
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
                choiceFlyoutX + 8, choiceFlyoutY + 7, COLOR_ACCENT, false);

        // With no options only the message is drawn; the early return still calls method_22909,
        // which keeps it paired with method_22903 above.
        if (options.isEmpty()) {
            graphics.method_51433(field_22793, choiceFlyoutEmptyMessage(choiceFlyoutType),
                    choiceFlyoutListX + 5, choiceFlyoutListY + 5, COLOR_MUTED_TEXT, false);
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
                    textX, rowY + 5, isSelected ? COLOR_ACCENT : COLOR_TEXT, false);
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
                choiceFlyoutX + 8, choiceFlyoutY + 7, COLOR_ACCENT, false);
        // With no pending pick the header shows the note block pling id; Play uses the same
        // fallback.
        String selected = stringFrom(firstNonBlank(soundChoicePendingValue, "minecraft:block.note_block.pling"));
        graphics.method_51433(field_22793, trimToWidth(tr("screen.tacznpcfire.sound.selected") + ": " + selected,
                choiceFlyoutWidth - 16), choiceFlyoutX + 8, choiceFlyoutY + 22, COLOR_TEXT, false);

        int modButtonWidth = 92;
        // The Mod filter button is pinned 8 pixels from the panel's right edge, level with the
        // search box.
        int modX = choiceFlyoutX + choiceFlyoutWidth - modButtonWidth - 8;
        int searchX = choiceFlyoutX + 72;
        int searchY = choiceFlyoutY + 36;
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.search"), choiceFlyoutX + 8, searchY + 4,
                COLOR_TEXT, false);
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
                COLOR_TEXT, false);
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.pitch"), choiceFlyoutX + 76, controlsY - 10,
                COLOR_TEXT, false);
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.delay_ticks"), choiceFlyoutX + 144, controlsY - 10,
                COLOR_TEXT, false);
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.sound.range"), choiceFlyoutX + 212, controlsY - 10,
                COLOR_TEXT, false);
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
                    COLOR_MUTED_TEXT, false);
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
                int color = selectedRow ? COLOR_ACCENT : configured ? -3414344 : COLOR_TEXT;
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
            soundChoiceStatusColor = COLOR_MUTED_TEXT;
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

    /**
     * Numeric choices use decimal strings such as "0" to "4" as values, because applyChoice turns
     * them back with Integer.parseInt. Any type without a branch, including NONE, yields an empty
     * list.
     */
    private List<ChoiceOption> choiceOptions(ChoiceFlyoutType type) {
        List<ChoiceOption> options = new ArrayList<ChoiceOption>();
        if (type == ChoiceFlyoutType.STANCE_MODE) {
            options.add(new ChoiceOption("general", tr("screen.tacznpcfire.stance_mode.general")));
            options.add(new ChoiceOption("advanced", tr("screen.tacznpcfire.stance_mode.advanced")));
        } else if (type == ChoiceFlyoutType.ADVANCED_CONDITION) {
            // Five options, values "0" to "4", each labelled by a key ending in the same number.
            for (int i = 0; i <= 4; i++) {
                options.add(new ChoiceOption(Integer.toString(i), tr("screen.tacznpcfire.advanced_condition." + i)));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_DEFAULT_STANCE) {
            for (int i = 0; i <= 4; i++) {
                options.add(new ChoiceOption(Integer.toString(i), tr("screen.tacznpcfire.stance." + i)));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_STANCE) {
            for (int i = 0; i <= 4; i++) {
                options.add(new ChoiceOption(Integer.toString(i), tr("screen.tacznpcfire.stance." + i)));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_ENGAGEMENT_MODE) {
            for (int i = 0; i <= 2; i++) {
                options.add(new ChoiceOption(Integer.toString(i), engagementModeDisplay(i)));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_FACTION) {
            for (FactionChoice choice : this.factionChoices) {
                options.add(new ChoiceOption(choice.value, choice.label));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY) {
            for (String entityId : advancedTargetEntityChoiceValues()) {
                options.add(new ChoiceOption(entityId, entityId));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_TARGET_TAG) {
            for (String tag : advancedTargetTagChoiceValues()) {
                options.add(new ChoiceOption(tag, tag));
            }
        } else if (type == ChoiceFlyoutType.TARGET_TYPE) {
            for (TargetEntityTypeFilter filter : TargetEntityTypeFilter.values()) {
                // The enum name is used as the value so applyChoice can restore the filter with
                // TargetEntityTypeFilter.valueOf.
                options.add(new ChoiceOption(filter.name(), tr(filter.labelKey)));
            }
        } else if (type == ChoiceFlyoutType.ENGAGEMENT_MODE) {
            for (int i = 0; i <= 2; i++) {
                options.add(new ChoiceOption(Integer.toString(i), engagementModeDisplay(i)));
            }
        } else if (type == ChoiceFlyoutType.IDLE_MOVEMENT_MODE) {
            for (int i = 0; i <= 3; i++) {
                options.add(new ChoiceOption(Integer.toString(i), idleMovementModeDisplay(i)));
            }
        } else if (type == ChoiceFlyoutType.IDLE_SOUND_INVESTIGATION) {
            for (int i = 0; i <= 2; i++) {
                // Option 2 is left out while the draft stance normalizes to 0, matching
                // applyChoice, which demotes investigation 2 to 1 under stance 0.
                if (i == 2 && TaczNpcFireMod.normalizeStance(this.draft.stance, "sound investigation choices") == 0) {
                    continue;
                }
                options.add(new ChoiceOption(Integer.toString(i), idleSoundInvestigationDisplay(i)));
            }
        } else if (type == ChoiceFlyoutType.IDLE_WEAPON_POSE) {
            // Only the display order changes: options appear as 2, 0, 3, 1, 4, but each value is
            // still the pose number, so selection matching is unaffected.
            int[] poseOrder = new int[]{2, 0, 3, 1, 4};
            for (int pose : poseOrder) {
                options.add(new ChoiceOption(Integer.toString(pose), idleWeaponPoseDisplay(pose)));
            }
        } else if (type == ChoiceFlyoutType.STANCE) {
            for (int i = 0; i <= 4; i++) {
                options.add(new ChoiceOption(Integer.toString(i), tr("screen.tacznpcfire.stance." + i)));
            }
        } else if (isSoundChoiceFlyout(type)) {
            for (String soundId : soundChoiceValues()) {
                options.add(new ChoiceOption(soundId, soundId));
            }
        }
        return options;
    }

    /**
     * Draft numbers are normalized before being turned into text, so the result can be compared
     * with the option values listed by choiceOptions. Sound flyouts and NONE fall through to the
     * empty string; isChoiceSelected handles sounds separately.
     */
    private String selectedChoiceValue(ChoiceFlyoutType type) {
        if (type == ChoiceFlyoutType.STANCE_MODE) {
            return this.draft.advancedMode ? "advanced" : "general";
        }
        if (type == ChoiceFlyoutType.ADVANCED_CONDITION) {
            return Integer.toString(TaczNpcFireMod.normalizeAdvancedCondition(this.draft.advancedCondition));
        }
        if (type == ChoiceFlyoutType.ADVANCED_DEFAULT_STANCE) {
            return Integer.toString(TaczNpcFireMod.normalizeStance(this.draft.advancedDefaultStance,
                    "config screen advanced default stance"));
        }
        if (type == ChoiceFlyoutType.ADVANCED_STANCE) {
            return Integer.toString(TaczNpcFireMod.normalizeStance(this.draft.advancedStance,
                    "config screen advanced stance"));
        }
        if (type == ChoiceFlyoutType.ADVANCED_ENGAGEMENT_MODE) {
            return Integer.toString(TaczNpcFireMod.normalizeEngagementMode(this.draft.advancedEngagementMode,
                    "config screen advanced engagement mode"));
        }
        if (type == ChoiceFlyoutType.ADVANCED_FACTION) {
            // Returns the empty string when no faction choice is found, which matches no listed
            // option.
            FactionChoice choice = advancedFactionChoice();
            return choice == null ? "" : choice.value;
        }
        if (type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY) {
            return selectedAdvancedTargetEntityId();
        }
        if (type == ChoiceFlyoutType.ADVANCED_TARGET_TAG) {
            return selectedAdvancedTargetTag();
        }
        if (type == ChoiceFlyoutType.TARGET_TYPE) {
            return this.targetEntityTypeFilter.name();
        }
        if (type == ChoiceFlyoutType.ENGAGEMENT_MODE) {
            return Integer.toString(TaczNpcFireMod.normalizeEngagementMode(this.draft.engagementMode,
                    "config screen engagement mode"));
        }
        if (type == ChoiceFlyoutType.IDLE_MOVEMENT_MODE) {
            return Integer.toString(TaczNpcFireMod.normalizeIdleMovementMode(this.draft.idleMovementMode));
        }
        if (type == ChoiceFlyoutType.IDLE_SOUND_INVESTIGATION) {
            return Integer.toString(TaczNpcFireMod.normalizeIdleSoundInvestigation(this.draft.idleSoundInvestigation));
        }
        if (type == ChoiceFlyoutType.IDLE_WEAPON_POSE) {
            return Integer.toString(TaczNpcFireMod.normalizeIdleWeaponPose(this.draft.idleWeaponPose));
        }
        if (type == ChoiceFlyoutType.STANCE) {
            return Integer.toString(TaczNpcFireMod.normalizeStance(this.draft.stance, "config screen stance"));
        }
        return "";
    }

    /**
     * A null value is never selected. Multi-choice flyouts normalize the draft selections first
     * and then test list membership with exact, case-sensitive contains. Single choices compare
     * case-insensitively with selectedChoiceValue, so "ADVANCED" still matches "advanced".
     */
    private boolean isChoiceSelected(ChoiceFlyoutType type, String value) {
        if (value == null) {
            return false;
        }
        if (isSoundChoiceFlyout(type)) {
            return soundListContains(soundListForChoice(type), value);
        }
        if (type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY) {
            normalizeAdvancedTargetSelections(false);
            return this.draft.advancedTargetEntityIds != null && this.draft.advancedTargetEntityIds.contains(value);
        }
        if (type == ChoiceFlyoutType.ADVANCED_TARGET_TAG) {
            normalizeAdvancedTargetSelections(false);
            return this.draft.advancedTargetTags != null && this.draft.advancedTargetTags.contains(value);
        }
        if (type == ChoiceFlyoutType.ADVANCED_FACTION) {
            normalizeAdvancedFactionSelections();
            return this.draft.advancedTargetFactions != null && this.draft.advancedTargetFactions.contains(value);
        }
        return value.equalsIgnoreCase(selectedChoiceValue(type));
    }

    /**
     * These three flyouts toggle a value in or out of a list in the draft, where every other
     * flyout replaces one value.
     */
    private boolean isMultiChoiceFlyout(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.ADVANCED_FACTION || type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY
                || type == ChoiceFlyoutType.ADVANCED_TARGET_TAG;
    }

    /**
     * Several titles embed the current draft value. For example, with advancedCondition 3 the
     * ADVANCED_CONDITION title is built from the key ending ".3"; STANCE passes both the
     * normalized number and its label as arguments.
     */
    private String choiceFlyoutTitle(ChoiceFlyoutType type) {
        switch (type) {
            case STANCE_MODE:
                return tr("screen.tacznpcfire.section.stance_mode");
            case ADVANCED_CONDITION:
                return tr("screen.tacznpcfire.advanced_condition",
                        tr("screen.tacznpcfire.advanced_condition."
                                + TaczNpcFireMod.normalizeAdvancedCondition(this.draft.advancedCondition)));
            case ADVANCED_DEFAULT_STANCE:
                return tr("screen.tacznpcfire.advanced_default_stance",
                        tr("screen.tacznpcfire.stance." + TaczNpcFireMod.normalizeStance(this.draft.advancedDefaultStance,
                                "config screen advanced default stance")));
            case ADVANCED_STANCE:
                return advancedStanceMessage().getString();
            case ADVANCED_ENGAGEMENT_MODE:
                return advancedEngagementModeLabel();
            case ADVANCED_FACTION:
                return advancedFactionMessage().getString();
            case ADVANCED_TARGET_ENTITY:
                return tr("screen.tacznpcfire.advanced_target_entities");
            case ADVANCED_TARGET_TAG:
                return tr("screen.tacznpcfire.advanced_target_tags");
            case TARGET_TYPE:
                return targetTypeLabel();
            case ENGAGEMENT_MODE:
                return tacticalModeButtonLabel();
            case IDLE_MOVEMENT_MODE:
                return idleMovementModeLabel();
            case IDLE_SOUND_INVESTIGATION:
                return idleSoundInvestigationLabel();
            case IDLE_WEAPON_POSE:
                return idleWeaponPoseLabel();
            case STANCE:
                return tr("screen.tacznpcfire.stance",
                        TaczNpcFireMod.normalizeStance(this.draft.stance, "config screen stance"),
                        tr("screen.tacznpcfire.stance."
                                + TaczNpcFireMod.normalizeStance(this.draft.stance, "config screen stance")));
            case DETECTED_SOUND:
                return tr("screen.tacznpcfire.detected_sound_pick");
            case SHOOT_SOUND:
                return tr("screen.tacznpcfire.shoot_sound_pick");
            default:
                return "";
        }
    }

    /**
     * Only the faction, target entity, target tag and sound flyouts have their own keys; every
     * other type falls back to the faction key.
     */
    private String choiceFlyoutEmptyMessage(ChoiceFlyoutType type) {
        switch (type) {
            case ADVANCED_FACTION:
                return tr("screen.tacznpcfire.advanced_target_faction.none");
            case ADVANCED_TARGET_ENTITY:
                return tr("screen.tacznpcfire.advanced_target_entity.none");
            case ADVANCED_TARGET_TAG:
                return tr("screen.tacznpcfire.advanced_target_tag.none");
            case DETECTED_SOUND:
            case SHOOT_SOUND:
                return tr("screen.tacznpcfire.sound.none");
            default:
                return tr("screen.tacznpcfire.advanced_target_faction.none");
        }
    }

    /**
     * In each numeric branch the parse and the assignment sit inside the try, so a
     * NumberFormatException leaves the draft and the scroll offsets exactly as they were. Parsed
     * numbers go through the matching TaczNpcFireMod normalizer before they are stored.
     */
    private void applyChoice(ChoiceFlyoutType type, String value) {
        if (type == ChoiceFlyoutType.STANCE_MODE) {
            // Any value other than "advanced" (case-insensitive), including null, selects general
            // mode.
            this.draft.advancedMode = "advanced".equalsIgnoreCase(value);
            this.aiSubCategory = this.draft.advancedMode && this.activeCategory == Category.AI
                    ? AiSubCategory.ADVANCED : AiSubCategory.GENERAL;
            // Switching mode changes the rows shown, so both scroll offsets restart at the top.
            this.targetEntityScroll = 0;
            this.contentScrollOffset = 0;
        } else if (type == ChoiceFlyoutType.ADVANCED_CONDITION) {
            try {
                // A new condition changes the listed content, so both scroll offsets are reset,
                // but only after a successful parse.
                this.draft.advancedCondition = TaczNpcFireMod.normalizeAdvancedCondition(Integer.parseInt(value));
                this.targetEntityScroll = 0;
                this.contentScrollOffset = 0;
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_DEFAULT_STANCE) {
            try {
                this.draft.advancedDefaultStance = TaczNpcFireMod.normalizeStance(Integer.parseInt(value),
                        "config screen advanced default stance");
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_STANCE) {
            try {
                this.draft.advancedStance = TaczNpcFireMod.normalizeStance(Integer.parseInt(value),
                        "config screen advanced stance");
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_ENGAGEMENT_MODE) {
            try {
                this.draft.advancedEngagementMode = TaczNpcFireMod.normalizeEngagementMode(Integer.parseInt(value),
                        "config screen advanced engagement mode");
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_FACTION) {
            // Multi-choice flyouts toggle membership rather than replace; the toggle helpers
            // decide add or remove.
            toggleAdvancedFaction(value);
        } else if (type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY) {
            toggleAdvancedTargetEntity(value);
        } else if (type == ChoiceFlyoutType.ADVANCED_TARGET_TAG) {
            toggleAdvancedTargetTag(value);
        } else if (type == ChoiceFlyoutType.TARGET_TYPE) {
            try {
                // An unknown name throws IllegalArgumentException and leaves the filter and the
                // scroll offset unchanged.
                this.targetEntityTypeFilter = TargetEntityTypeFilter.valueOf(value);
                this.targetEntityScroll = 0;
            } catch (IllegalArgumentException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ENGAGEMENT_MODE) {
            try {
                // tacticalMode is rewritten every time the engagement mode changes, so the two
                // fields never drift apart. For example, picking "2" stores engagementMode 2 and
                // tacticalMode 4.
                this.draft.engagementMode = TaczNpcFireMod.normalizeEngagementMode(Integer.parseInt(value),
                        "config screen engagement mode");
                // Engagement mode 1 maps to tactical mode 3, 2 to 4, anything else to 0
                this.draft.tacticalMode = this.draft.engagementMode == 1
                        ? 3
                        : (this.draft.engagementMode == 2 ? 4 : 0);
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.IDLE_MOVEMENT_MODE) {
            try {
                this.draft.idleMovementMode = TaczNpcFireMod.normalizeIdleMovementMode(Integer.parseInt(value));
                // The route points flyout is closed when the new mode does not use route points,
                // so it is never left open for a mode without them.
                if (!idleMovementUsesRoutePoints(this.draft.idleMovementMode)) {
                    this.routePointsFlyoutOpen = false;
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.IDLE_SOUND_INVESTIGATION) {
            try {
                this.draft.idleSoundInvestigation = TaczNpcFireMod.normalizeIdleSoundInvestigation(Integer.parseInt(value));
                // Stance 0 does not allow investigation mode 2: picking "2" under stance 0 stores
                // 1.
                if (TaczNpcFireMod.normalizeStance(this.draft.stance, "sound investigation selection") == 0
                        && this.draft.idleSoundInvestigation == 2) {
                    this.draft.idleSoundInvestigation = 1;
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.IDLE_WEAPON_POSE) {
            try {
                this.draft.idleWeaponPose = TaczNpcFireMod.normalizeIdleWeaponPose(Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.STANCE) {
            try {
                this.draft.stance = TaczNpcFireMod.normalizeStance(Integer.parseInt(value), "config screen stance");
                // Enforces the same rule from the stance side: switching the stance to 0 while
                // investigation is 2 demotes it to 1.
                if (this.draft.stance == 0
                        && this.draft.idleSoundInvestigation == 2) {
                    this.draft.idleSoundInvestigation = 1;
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (isSoundChoiceFlyout(type)) {
            // Picking a sound replaces the whole list with one entry using volume "1", pitch "1",
            // delay "0", mode "target" and range "16".
            setSingleSoundChoice(type, value, "1", "1", "0", "target", "16");
        }
    }

    private boolean isSoundChoiceFlyout(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND || type == ChoiceFlyoutType.SHOOT_SOUND;
    }

    /**
     * Convenience overload that fills in mode "target" and range "16".
     */
    private void setSingleSoundChoice(ChoiceFlyoutType type, String soundId, String volume, String pitch, String delay) {
        setSingleSoundChoice(type, soundId, volume, pitch, delay, "target", "16");
    }

    /**
     * A sound id that is blank after cleaning returns before anything is written. Otherwise each
     * parameter is cleaned with a default and bounds (volume default 1 within 0 to 16, pitch
     * default 1 within 0.05 to 4, range default 16), and the cleaned text is written to the
     * per-type string fields, the list field and the draft.
     */
    private void setSingleSoundChoice(ChoiceFlyoutType type, String soundId, String volume, String pitch, String delay,
                                      String mode, String range) {
        String clean = cleanSoundId(soundId);
        if (clean.isBlank()) {
            return;
        }
        String cleanVolume = cleanSoundFloatText(volume, 1.0F, 0.0F, 16.0F);
        String cleanPitch = cleanSoundFloatText(pitch, 1.0F, 0.05F, 4.0F);
        String cleanDelay = cleanSoundDelayText(delay, 0);
        String cleanMode = soundModeValue(normalizeSoundMode(mode));
        String cleanRange = cleanSoundRangeText(range, 16.0F);
        // A JSON array with exactly one entry, so any sounds previously in the list are dropped.
        String next = "[" + soundEntryJson(clean, cleanVolume, cleanPitch, cleanDelay, cleanMode, cleanRange) + "]";
        setStringFieldValue(soundIdFieldId(type), clean);
        setStringFieldValue(soundVolumeFieldId(type), cleanVolume);
        setStringFieldValue(soundPitchFieldId(type), cleanPitch);
        setStringFieldValue(soundDelayFieldId(type), cleanDelay);
        setStringFieldValue(soundRangeFieldId(type), cleanRange);
        // The field id is picked by type; any type other than DETECTED_SOUND writes
        // shootSoundList.
        setStringFieldValue(type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundList" : "shootSoundList", next);
        // Choosing a sound also enables that sound in the draft, and in the toggle when one
        // exists, so the choice takes effect without a second click.
        if (type == ChoiceFlyoutType.DETECTED_SOUND) {
            this.draft.detectedSoundList = next;
            this.draft.detectedSoundEnabled = true;
            if (this.detectedSoundEnabled != null) {
                this.detectedSoundEnabled.value = true;
                // The toggle's button is given the toggle's fresh message() so its text matches
                // the new value.
                this.detectedSoundEnabled.button.method_25355(this.detectedSoundEnabled.message());
            }
        } else if (type == ChoiceFlyoutType.SHOOT_SOUND) {
            this.draft.shootSoundList = next;
            this.draft.shootSoundEnabled = true;
            if (this.shootSoundEnabled != null) {
                this.shootSoundEnabled.value = true;
                this.shootSoundEnabled.button.method_25355(this.shootSoundEnabled.message());
            }
        }
    }

    /**
     * Resets the per-type fields to the same defaults setSingleSoundChoice uses (volume 1, pitch
     * 1, delay 0, range 16), empties the draft list and disables the sound. The toggle is synced
     * only when it exists.
     */
    private void clearFxSoundChoice(ChoiceFlyoutType type) {
        setStringFieldValue(soundIdFieldId(type), "");
        setStringFieldValue(soundVolumeFieldId(type), "1");
        setStringFieldValue(soundPitchFieldId(type), "1");
        setStringFieldValue(soundDelayFieldId(type), "0");
        setStringFieldValue(soundRangeFieldId(type), "16");
        if (type == ChoiceFlyoutType.DETECTED_SOUND) {
            this.draft.detectedSoundList = "";
            this.draft.detectedSoundEnabled = false;
            if (this.detectedSoundEnabled != null) {
                this.detectedSoundEnabled.value = false;
                this.detectedSoundEnabled.button.method_25355(this.detectedSoundEnabled.message());
            }
        } else if (type == ChoiceFlyoutType.SHOOT_SOUND) {
            this.draft.shootSoundList = "";
            this.draft.shootSoundEnabled = false;
            if (this.shootSoundEnabled != null) {
                this.shootSoundEnabled.value = false;
                this.shootSoundEnabled.button.method_25355(this.shootSoundEnabled.message());
            }
        }
    }

    /**
     * Returns fallbackRaw unchanged when the screen has no id field for this type. Otherwise the
     * first entry of fallbackRaw supplies a default for every field, and a blank or invalid id
     * gives "", an empty list rather than "[]". Mode has no field of its own, so it always carries
     * over from the fallback entry or "target". The result is always a one-element array; e.g. a
     * volume field of "20" is written as "vol":16 by the clamp in soundEntryJson.
     */
    private String fxSoundListFromFields(ChoiceFlyoutType type, String fallbackRaw) {
        if (!fieldExists(soundIdFieldId(type))) {
            return fallbackRaw == null ? "" : fallbackRaw;
        }
        SoundEntryDraft fallback = firstSoundEntryDraft(fallbackRaw);
        String idFallback = fallback == null ? "" : fallback.id;
        String id = cleanSoundId(stringField(soundIdFieldId(type), idFallback));
        if (id.isBlank()) {
            return "";
        }
        String volumeFallback = fallback == null ? "1" : cleanSoundFloatText(fallback.volume, 1.0F, 0.0F, 16.0F);
        String pitchFallback = fallback == null ? "1" : cleanSoundFloatText(fallback.pitch, 1.0F, 0.05F, 4.0F);
        String delayFallback = fallback == null ? "0" : cleanSoundDelayText(fallback.delay, 0);
        String modeFallback = fallback == null ? "target" : soundModeValue(fallback.mode);
        String rangeFallback = fallback == null ? "16" : cleanSoundRangeText(fallback.range, 16.0F);
        return "[" + soundEntryJson(
                id,
                stringField(soundVolumeFieldId(type), volumeFallback),
                stringField(soundPitchFieldId(type), pitchFallback),
                stringField(soundDelayFieldId(type), delayFallback),
                modeFallback,
                stringField(soundRangeFieldId(type), rangeFallback)
        ) + "]";
    }

    private static String soundIdFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundId" : "shootSoundId";
    }

    private static String soundVolumeFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundVolume" : "shootSoundVolume";
    }

    private static String soundPitchFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundPitch" : "shootSoundPitch";
    }

    private static String soundDelayFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundDelay" : "shootSoundDelay";
    }

    private static String soundRangeFieldId(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundRange" : "shootSoundRange";
    }

    private static String tooltipKeyForSound(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND
                ? "tooltip.tacznpcfire.detected_sounds"
                : "tooltip.tacznpcfire.shoot_sounds";
    }

    /**
     * Uses the per-field rebuild only when the id field exists, so both the field-based layout and
     * the raw list layout are supported; types other than the two sound types give "".
     */
    private String soundListForChoice(ChoiceFlyoutType type) {
        if (type == ChoiceFlyoutType.DETECTED_SOUND) {
            if (fieldExists(soundIdFieldId(type))) {
                return fxSoundListFromFields(type, draft.detectedSoundList);
            }
            return stringField("detectedSoundList", draft.detectedSoundList);
        }
        if (type == ChoiceFlyoutType.SHOOT_SOUND) {
            if (fieldExists(soundIdFieldId(type))) {
                return fxSoundListFromFields(type, draft.shootSoundList);
            }
            return stringField("shootSoundList", draft.shootSoundList);
        }
        return "";
    }

    /**
     * Compares cleaned ids only, so an id that fails cleanSoundId is never reported as present
     * even if its raw text appears in the list.
     */
    private boolean soundListContains(String list, String soundId) {
        String clean = cleanSoundId(soundId);
        if (clean.isBlank()) {
            return false;
        }
        return soundListForContains(list).contains(clean);
    }

    private static List<String> soundListForContains(String list) {
        List<String> ids = new ArrayList<>();
        String value = list == null ? "" : list;
        // Splitting on commas, semicolons, newlines, brackets, braces and quotes turns
        // `[{"id":"a:b","vol":1}]` into parts such as "id", ":", "a:b", "vol", ":1"; only "a:b"
        // passes cleanSoundId and the colon check, so JSON keys and numbers never leak in.
        for (String part : value.split("[,;\\n\\[\\]\\{\\}\"]")) {
            String clean = cleanSoundId(part);
            // Duplicates are dropped while keeping first-seen order, so index 0 is the first id in
            // the text.
            if (!clean.isBlank() && clean.contains(":") && !ids.contains(clean)) {
                ids.add(clean);
            }
        }
        return ids;
    }

    private List<String> soundChoiceValues() {
        return soundChoiceCatalog.values();
    }

    private static String soundEntryJson(String soundId) {
        return soundEntryJson(soundId, "1", "1", "0", "target", "16");
    }

    private static String soundEntryJson(String soundId, String volume, String pitch, String delay) {
        return soundEntryJson(soundId, volume, pitch, delay, "target", "16");
    }

    /**
     * An id failing cleanSoundId is written as an empty "id" string, numbers are clamped to their
     * ranges, and mode text is mapped through normalizeSoundMode so aliases like "npc" are written
     * as "at" and anything unknown as "target".
     */
    private static String soundEntryJson(String soundId, String volume, String pitch, String delay, String mode, String range) {
        return "{\"id\":\"" + jsonEscape(cleanSoundId(soundId))
                + "\",\"vol\":" + cleanSoundFloatText(volume, 1.0F, 0.0F, 16.0F)
                + ",\"pitch\":" + cleanSoundFloatText(pitch, 1.0F, 0.05F, 4.0F)
                + ",\"delay\":" + cleanSoundDelayText(delay, 0)
                + ",\"mode\":\"" + soundModeValue(normalizeSoundMode(mode))
                + "\",\"range\":" + cleanSoundRangeText(range, 16.0F) + "}";
    }

    /**
     * Strips a leading "id:" and removes every "soundId:" before checking the lowercase
     * namespace:path pattern; e.g. " id: minecraft:block.note" gives "minecraft:block.note", while
     * uppercase letters or inner spaces give "".
     */
    private static String cleanSoundId(String soundId) {
        if (soundId == null) {
            return "";
        }
        String clean = soundId.trim();
        if (clean.startsWith("id:")) {
            clean = clean.substring(3).trim();
        }
        clean = clean.replace("soundId:", "").trim();
        return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? clean : "";
    }

    /**
     * Must run before reading the String mirrors for live values; playSoundPreview calls it first
     * so edited volume and pitch apply to the preview.
     */
    private void syncSoundChoiceFields() {
        if (soundChoiceSearchBox != null) {
            soundChoiceSearch = getBoxValue(soundChoiceSearchBox);
        }
        if (soundChoiceVolumeBox != null) {
            soundChoiceVolume = getBoxValue(soundChoiceVolumeBox);
        }
        if (soundChoicePitchBox != null) {
            soundChoicePitch = getBoxValue(soundChoicePitchBox);
        }
        if (soundChoiceDelayBox != null) {
            soundChoiceDelay = getBoxValue(soundChoiceDelayBox);
        }
        if (soundChoiceRangeBox != null) {
            soundChoiceRange = getBoxValue(soundChoiceRangeBox);
        }
    }

    private List<String> visibleSoundChoiceValues() {
        // Prefers the live box text so filtering follows typing even before syncSoundChoiceFields
        // runs.
        String query = soundChoiceSearchBox == null ? soundChoiceSearch : getBoxValue(soundChoiceSearchBox);
        String namespace = soundChoiceNamespaceFilter == null ? "" : soundChoiceNamespaceFilter.trim();
        List<String> visible = soundChoiceCatalog.filtered(query, namespace);
        // Keeps the last page of seven rows reachable; with 10 matches and scroll 9, maxScroll is
        // 3 and scroll becomes 3, and with 5 matches it becomes 0.
        int maxScroll = Math.max(0, visible.size() - 7);
        choiceFlyoutScroll = Math.max(0, Math.min(choiceFlyoutScroll, maxScroll));
        return visible;
    }

    private String soundNamespaceFilterLabel() {
        String clean = soundChoiceNamespaceFilter == null ? "" : soundChoiceNamespaceFilter.trim();
        return clean.isBlank() ? "all" : clean;
    }

    /**
     * Cycles "" (all), then each namespace in catalog order, wrapping back to "". With ["",
     * "minecraft", "tacz"], "tacz" at index 2 goes to 3 % 3 = 0, i.e. "". A filter no longer in
     * the list (index -1) also resets to "".
     */
    private void cycleSoundNamespaceFilter() {
        List<String> namespaces = new ArrayList<>();
        namespaces.add("");
        namespaces.addAll(soundChoiceNamespaces());
        int index = namespaces.indexOf(soundChoiceNamespaceFilter == null ? "" : soundChoiceNamespaceFilter);
        soundChoiceNamespaceFilter = namespaces.get((index < 0 ? 0 : index + 1) % namespaces.size());
    }

    private List<String> soundChoiceNamespaces() {
        return soundChoiceCatalog.namespaces();
    }

    /**
     * Previews are stopped before the type is cleared; the box references are nulled so
     * syncSoundChoiceFields stops reading them, while the mirrored String values remain for the
     * next opening.
     */
    private void closeSoundChoiceFlyout() {
        stopSoundPreview();
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        soundChoiceSearchBox = null;
        soundChoiceVolumeBox = null;
        soundChoicePitchBox = null;
        soundChoiceDelayBox = null;
        soundChoiceRangeBox = null;
    }

    /**
     * Reads the first balanced object and takes its "id" or "soundId"; if there is no object or
     * its id is invalid, it falls back to the first namespace:path token with default numbers.
     * Negative delays become 0. Returns null for blank text or when no valid id is found.
     */
    private static SoundEntryDraft firstSoundEntryDraft(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return null;
        }
        String object = firstJsonObjectText(value);
        if (!object.isBlank()) {
            String id = cleanSoundId(jsonStringProperty(object, "id", "soundId"));
            if (!id.isBlank()) {
                return new SoundEntryDraft(
                        id,
                        jsonFloatProperty(object, 1.0F, "vol", "volume"),
                        jsonFloatProperty(object, 1.0F, "pitch"),
                        Math.max(0, jsonIntProperty(object, 0, "delay", "delayTicks")),
                        parseSoundModeProperty(object),
                        jsonFloatProperty(object, 16.0F, "range", "radius")
                );
            }
        }
        List<String> ids = soundListForContains(value);
        return ids.isEmpty() ? null : new SoundEntryDraft(ids.get(0), 1.0F, 1.0F, 0, 0, 16.0F);
    }

    /**
     * Counts brace depth from the first '{', ignoring braces inside quoted strings and honoring
     * backslash escapes; e.g. `x {"a":"}"} y` gives `{"a":"}"}`. Unbalanced input gives "".
     */
    private static String firstJsonObjectText(String raw) {
        if (raw == null) {
            return "";
        }
        int start = raw.indexOf('{');
        if (start < 0) {
            return "";
        }
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        for (int i = start; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == '"') {
                    inString = false;
                }
                continue;
            }
            if (ch == '"') {
                inString = true;
                continue;
            }
            if (ch == '{') {
                depth++;
                continue;
            }
            if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return raw.substring(start, i + 1);
                }
            }
        }
        return "";
    }

    /**
     * Tries keys in order and looks only at the first match for each key; a blank value moves on
     * to the next key. The pattern accepts escaped characters inside the quoted value.
     */
    private static String jsonStringProperty(String object, String... keys) {
        if (object == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
                    .matcher(object);
            if (matcher.find()) {
                String value = unescapeJsonString(matcher.group(1));
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * Matches only a plain decimal with an optional minus sign and fraction, so a quoted number
     * such as "vol":"2" does not match and the next key or the fallback is used.
     */
    private static float jsonFloatProperty(String object, float fallback, String... keys) {
        if (object == null || keys == null) {
            return fallback;
        }
        for (String key : keys) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)")
                    .matcher(object);
            if (matcher.find()) {
                try {
                    return Float.parseFloat(matcher.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * A string mode ("mode" or "playMode") wins; otherwise a numeric "mode" is read, where only 1
     * means "at".
     */
    private static int parseSoundModeProperty(String object) {
        String value = jsonStringProperty(object, "mode", "playMode");
        if (!value.isBlank()) {
            return normalizeSoundMode(value);
        }
        return normalizeSoundMode(jsonIntProperty(object, 0, "mode"));
    }

    /**
     * A digit run too large for int, e.g. 99999999999, makes parseInt throw; it is ignored and the
     * next key or the fallback is used.
     */
    private static int jsonIntProperty(String object, int fallback, String... keys) {
        if (object == null || keys == null) {
            return fallback;
        }
        for (String key : keys) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)")
                    .matcher(object);
            if (matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * Returns raw unchanged when it holds no backslash. Known escapes become control characters,
     * any other escaped character is kept without its backslash, and a trailing lone backslash is
     * kept.
     */
    private static String unescapeJsonString(String raw) {
        if (raw == null || raw.indexOf('\\') < 0) {
            return raw == null ? "" : raw;
        }
        StringBuilder builder = new StringBuilder(raw.length());
        boolean escaped = false;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (escaped) {
                builder.append(switch (ch) {
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    case '"', '\\', '/' -> ch;
                    default -> ch;
                });
                escaped = false;
            } else if (ch == '\\') {
                escaped = true;
            } else {
                builder.append(ch);
            }
        }
        if (escaped) {
            builder.append('\\');
        }
        return builder.toString();
    }

    private static String cleanSoundFloatText(String value, float fallback, float min, float max) {
        return cleanSoundFloatText(parseFloatValue(value, fallback), fallback, min, max);
    }

    /**
     * Non-finite values (NaN, infinities) take the fallback before clamping; e.g. "20" with max 16
     * gives "16", and "abc" for pitch gives "1".
     */
    private static String cleanSoundFloatText(float value, float fallback, float min, float max) {
        float clean = Float.isFinite(value) ? value : fallback;
        clean = Math.max(min, Math.min(max, clean));
        return formatSoundNumber(clean);
    }

    private static String cleanSoundDelayText(String value, int fallback) {
        int parsed;
        try {
            // Any non-integer text, such as "1.5", throws and uses the fallback instead.
            parsed = Integer.parseInt(value == null ? "" : value.trim());
            return cleanSoundDelayText(parsed, fallback);
        } catch (NumberFormatException ignored) {
            return cleanSoundDelayText(fallback, fallback);
        }
    }

    // A delay of zero falls back to a positive fallback; values are clamped to 0..1200.
    private static String cleanSoundDelayText(int value, int fallback) {
        // e.g. -5 with fallback 0 gives "0", 0 with fallback 20 gives "20", and 5000 gives "1200".
        int clean = Math.max(0, Math.min(1200, value));
        if (clean == 0 && fallback > 0) {
            clean = Math.max(0, Math.min(1200, fallback));
        }
        return Integer.toString(clean);
    }

    private static String cleanSoundRangeText(String value, float fallback) {
        return cleanSoundRangeText(parseFloatValue(value, fallback), fallback);
    }

    private static String cleanSoundRangeText(float value, float fallback) {
        float clean = Float.isFinite(value) ? value : fallback;
        // Range is clamped to 1..128; e.g. "0" becomes "1" and "500" becomes "128".
        clean = Math.max(1.0F, Math.min(128.0F, clean));
        return formatSoundNumber(clean);
    }

    private static int normalizeSoundMode(String mode) {
        String clean = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            // These aliases all map to mode 1; everything else, including "target" and blank text,
            // is mode 0.
            case "at", "npc", "world", "position", "pos", "play_sound_at" -> 1;
            default -> 0;
        };
    }

    private static int normalizeSoundMode(int mode) {
        return mode == 1 ? 1 : 0;
    }

    private static String soundModeValue(int mode) {
        return normalizeSoundMode(mode) == 1 ? "at" : "target";
    }

    private static String soundModeLabel(int mode) {
        return tr(normalizeSoundMode(mode) == 1 ? "screen.tacznpcfire.sound.mode.at" : "screen.tacznpcfire.sound.mode.target");
    }

    private static String formatSoundNumber(float value) {
        // Three decimals with trailing zeros and a bare dot stripped: 0.05 gives "0.05", 2.0 gives
        // "2", and -0.0001 formats as "-0.000", then "-0", which is rewritten to "0".
        String text = String.format(Locale.ROOT, "%.3f", value);
        while (text.contains(".") && text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return "-0".equals(text) ? "0" : text;
    }

    private static float parseFloatValue(String value, float fallback) {
        try {
            return Float.parseFloat(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Sets a status text and color for every outcome instead of throwing. A preview needs non-null
     * field_1687 and field_1724 on the class_310 instance. The pending value and
     * lastPreviewSoundId are updated only when one of the two play paths reports success.
     */
    private void playSoundPreview(String soundId) {
        syncSoundChoiceFields();
        String clean = cleanSoundId(soundId);
        if (clean.isBlank()) {
            soundChoiceStatus = tr("screen.tacznpcfire.sound.no_selection");
            soundChoiceStatusColor = 0xFFCC66;
            return;
        }
        try {
            class_2960 soundLocation = class_2960.method_60654(clean);
            class_310 minecraft = class_310.method_1551();
            if (minecraft == null || minecraft.field_1687 == null || minecraft.field_1724 == null) {
                soundChoiceStatus = tr("screen.tacznpcfire.sound.preview_world_required");
                soundChoiceStatusColor = 0xFFCC66;
                return;
            }
            float volume = parseFloatValue(soundChoiceVolume, 1.0F);
            // Volume and pitch use the same bounds as soundEntryJson, so the preview matches what
            // would be saved.
            volume = Math.max(0.0F, Math.min(16.0F, volume));
            float pitch = parseFloatValue(soundChoicePitch, 1.0F);
            pitch = Math.max(0.05F, Math.min(4.0F, pitch));
            // The registry lookup result is used only by the invokeLocalSound fallback.
            class_3414 event = class_7923.field_41172.method_10223(soundLocation);
            // Earlier previews are stopped before the new one starts, so only the latest selection
            // is heard.
            stopSoundPreview();
            boolean played = invokeSoundManagerPreview(minecraft, soundLocation, volume, pitch);
            if (!played) {
                played = invokeLocalSound(minecraft, event, volume, pitch);
            }
            if (played) {
                soundChoicePendingValue = clean;
                lastPreviewSoundId = clean;
                soundChoiceStatus = tr("screen.tacznpcfire.sound.preview_playing");
                soundChoiceStatusColor = 0xFFA7FF70;
            } else {
                soundChoiceStatus = tr("screen.tacznpcfire.sound.preview_failed");
                soundChoiceStatusColor = 0xFFCC66;
            }
        } catch (RuntimeException ex) {
            soundChoiceStatus = tr("screen.tacznpcfire.sound.preview_failed");
            soundChoiceStatusColor = 0xFFCC66;
        }
    }

    /**
     * Takes the random source from field_1724 via method_59922; any linkage or runtime error
     * yields null, which makes the sound manager path report failure.
     */
    private class_5819 previewRandom(class_310 minecraft) {
        if (minecraft == null || minecraft.field_1724 == null) {
            return null;
        }
        try {
            return minecraft.field_1724.method_59922();
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns false unless the sound manager resolves the id through the reflective lookup,
     * letting playSoundPreview try invokeLocalSound instead. The class_1109 is built with category
     * field_15250, no repeat, zero delay, attenuation field_5478, position 0,0,0 and a final true
     * flag. lastPreviewSoundId is set before the play call.
     */
    private boolean invokeSoundManagerPreview(class_310 minecraft, class_2960 soundLocation, float volume, float pitch) {
        if (minecraft == null || soundLocation == null) {
            return false;
        }
        try {
            class_1144 soundManager = minecraft.method_1483();
            if (soundManager == null || invokeSoundManagerResourceLookup(soundManager, soundLocation) == null) {
                return false;
            }
            class_5819 random = previewRandom(minecraft);
            if (random == null) {
                return false;
            }
            class_1109 instance = new class_1109(
                    soundLocation,
                    class_3419.field_15250,
                    volume,
                    pitch,
                    random,
                    false,
                    0,
                    class_1113.class_1114.field_5478,
                    0.0D,
                    0.0D,
                    0.0D,
                    true
            );
            lastPreviewSoundId = soundLocation.toString();
            return playSoundManagerInstance(soundManager, instance);
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Searches the sound manager class hierarchy for either method name taking one class_2960; any
     * reflective or runtime failure returns null, which callers treat as not found.
     */
    private Object invokeSoundManagerResourceLookup(class_1144 soundManager, class_2960 soundLocation) {
        if (soundManager == null || soundLocation == null) {
            return null;
        }
        try {
            Method method = findMethodInHierarchy(soundManager.getClass(), "m_120384_",
                    "getSoundEvent", class_2960.class);
            method.setAccessible(true);
            return method.invoke(soundManager, soundLocation);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Exceptions thrown inside the invoked method arrive wrapped as a ReflectiveOperationException
     * and give false. The instance is added to activeSoundPreviews only after invoke returns, so
     * the list holds only instances handed to the sound manager.
     */
    private boolean playSoundManagerInstance(class_1144 soundManager, class_1113 instance) {
        if (soundManager == null || instance == null) {
            return false;
        }
        try {
            Method method = findMethodInHierarchy(soundManager.getClass(), "m_120367_",
                    "play", class_1113.class);
            method.setAccessible(true);
            method.invoke(soundManager, instance);
            activeSoundPreviews.add(instance);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns true once either play attempt completes without throwing. It first calls method_5783
     * on field_1724; on a LinkageError or RuntimeException it retries through
     * field_1687.method_8486 at field_1724's coordinates with category field_15250. It returns
     * false when minecraft, the event or field_1724 is null, when field_1687 is null at fallback
     * time, or when both calls fail.
     */
    private boolean invokeLocalSound(class_310 minecraft, class_3414 event, float volume, float pitch) {
        if (minecraft == null || event == null || minecraft.field_1724 == null) {
            return false;
        }
        try {
            minecraft.field_1724.method_5783(event, volume, pitch);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            try {
                if (minecraft.field_1687 == null) {
                    return false;
                }
                minecraft.field_1687.method_8486(
                        minecraft.field_1724.method_23317(),
                        minecraft.field_1724.method_23318(),
                        minecraft.field_1724.method_23321(),
                        event,
                        class_3419.field_15250,
                        volume,
                        pitch,
                        false
                );
                return true;
            } catch (LinkageError | RuntimeException ex2) {
                return false;
            }
        }
    }

    /**
     * Stops tracked instances first, then whatever still plays under the last preview id; every
     * failure is swallowed so stopping a preview never throws out of the screen.
     */
    private void stopSoundPreview() {
        try {
            class_310 minecraft = class_310.method_1551();
            if (minecraft == null) {
                return;
            }
            class_1144 soundManager = minecraft.method_1483();
            if (soundManager == null) {
                return;
            }
            stopTrackedSoundPreviews(soundManager);
            stopSoundByLastId(soundManager);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    private void stopTrackedSoundPreviews(class_1144 soundManager) {
        if (soundManager == null || activeSoundPreviews.isEmpty()) {
            return;
        }
        // Iterates over a snapshot copy and then clears the tracked list whether or not each
        // individual stop succeeded.
        for (class_1113 instance : new ArrayList<>(activeSoundPreviews)) {
            stopSoundManagerInstance(soundManager, instance);
        }
        activeSoundPreviews.clear();
    }

    /**
     * Tries the method found by findMethodInHierarchy under the two given names with a class_1113
     * parameter. If that throws, it scans the public methods instead. Returns true as soon as one
     * invocation completes.
     */
    private boolean stopSoundManagerInstance(class_1144 soundManager, class_1113 instance) {
        if (soundManager == null || instance == null) {
            return false;
        }
        try {
            Method method = findMethodInHierarchy(
                    soundManager.getClass(),
                    "m_120401_",
                    "stop",
                    class_1113.class
            );
            method.setAccessible(true);
            method.invoke(soundManager, instance);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            // Fall back to any single-argument void method taking a sound instance, except play
            for (Method method : soundManager.getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                // A candidate needs exactly one parameter whose type is class_1113 or a subtype,
                // and a void return. The two play-like names are excluded so the scan cannot
                // restart the sound. Invocation errors are caught and the scan moves to the next
                // method; the first success wins.
                if (parameters.length != 1
                        || !class_1113.class.isAssignableFrom(parameters[0])
                        || method.getReturnType() != Void.TYPE
                        || "m_120367_".equals(WarfareReflection.name(method))
                        || "play".equals(WarfareReflection.name(method))) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(soundManager, instance);
                    return true;
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Parses the stored id and invokes a two-argument method found by the given names, passing
     * category field_15250, the same category the fallback playback path uses. Any exception from
     * parsing, lookup or invocation is swallowed.
     */
    private void stopSoundByLastId(class_1144 soundManager) {
        if (soundManager == null || lastPreviewSoundId.isBlank()) {
            return;
        }
        try {
            class_2960 id = class_2960.method_60654(lastPreviewSoundId);
            Method method = findMethodInHierarchy(
                    soundManager.getClass(),
                    "m_120402_",
                    "stop",
                    class_2960.class,
                    class_3419.class
            );
            method.setAccessible(true);
            method.invoke(soundManager, id, class_3419.field_15250);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    private static String jsonEscape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; a"b\ becomes a\"b\\, and null becomes an empty string.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Resolves the input through factionChoiceFor and stores choice.value rather than the raw
     * string, so different spellings that resolve to one choice toggle the same entry. Unknown or
     * blank input leaves the draft unchanged.
     */
    private void toggleAdvancedFaction(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        FactionChoice choice = factionChoiceFor(value);
        if (choice == null) {
            return;
        }
        // LinkedHashSet removes duplicates from the current list while keeping its order, and a
        // null list counts as empty.
        Set<String> selected = new LinkedHashSet<>(
                draft.advancedTargetFactions == null ? Collections.emptyList() : draft.advancedTargetFactions
        );
        // remove returns false when the value was absent, so this single step both deselects and
        // selects.
        if (!selected.remove(choice.value)) {
            selected.add(choice.value);
        }
        draft.advancedTargetFactions = orderedAdvancedFactionSelection(selected);
        // The single-faction field mirrors the first entry of the rebuilt list, or an empty string
        // when nothing is selected.
        draft.advancedTargetFaction = draft.advancedTargetFactions.isEmpty() ? "" : draft.advancedTargetFactions.get(0);
    }

    /**
     * Only an exact member of the current choices can be toggled. The result is rebuilt in choice
     * order, so with choices [x, y, z] and [z] selected, toggling x gives [x, z], not [z, x].
     */
    private void toggleAdvancedTargetEntity(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        List<String> choices = advancedTargetEntityChoiceValues();
        if (!choices.contains(value)) {
            return;
        }
        Set<String> selected = new LinkedHashSet<>(
                draft.advancedTargetEntityIds == null ? Collections.emptyList() : draft.advancedTargetEntityIds
        );
        if (!selected.remove(value)) {
            selected.add(value);
        }
        draft.advancedTargetEntityIds = orderedAdvancedSelection(selected, choices);
    }

    /**
     * Same toggle-and-reorder rule as the entity toggle, applied to the draft's tag selection and
     * the tag choice list.
     */
    private void toggleAdvancedTargetTag(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        List<String> choices = advancedTargetTagChoiceValues();
        if (!choices.contains(value)) {
            return;
        }
        Set<String> selected = new LinkedHashSet<>(
                draft.advancedTargetTags == null ? Collections.emptyList() : draft.advancedTargetTags
        );
        if (!selected.remove(value)) {
            selected.add(value);
        }
        draft.advancedTargetTags = orderedAdvancedSelection(selected, choices);
    }

    /**
     * Walks the choices in order and keeps those present in the set. Selected values missing from
     * the choices are dropped, and a null set or null choices yields an empty list.
     */
    private List<String> orderedAdvancedSelection(Set<String> selected, List<String> choices) {
        List<String> result = new ArrayList<>();
        if (selected == null || choices == null) {
            return result;
        }
        for (String choice : choices) {
            if (selected.contains(choice)) {
                result.add(choice);
            }
        }
        return result;
    }

    /**
     * The divider starts 8 pixels after the label text at y + 6 and is drawn only when that start
     * still lies inside the width.
     */
    private void renderAiSubsectionHeader(class_332 graphics, int x, int y, int width, String labelKey) {
        String label = tr(labelKey);
        graphics.method_51433(this.field_22793, label, x, y, 0xFF9AA4B2, false);
        int lineX = x + this.field_22793.method_1727(label) + 8;
        if (lineX < x + width) {
            TaczNpcFireUiTheme.drawHorizontalDivider(graphics, lineX, y + 6, x + width - lineX, 1, 0x55434B57);
        }
    }

    private void renderSectionPanel(class_332 graphics, int x, int y, int width, int height, String labelKey) {
        renderSectionPanelLiteral(graphics, x, y, width, height, tr(labelKey));
    }

    /**
     * The label sits at y + 6 and the divider line at y + 16, which is drawn only for a positive
     * width and a height above 16.
     */
    private void renderSectionPanelLiteral(class_332 graphics, int x, int y, int width, int height, String label) {
        graphics.method_51433(this.field_22793, label, x, y + 6, 0xFF8DB7FF, false);
        int dividerOffset = 16;
        if (width > 0 && height > dividerOffset) {
            int dividerY = y + dividerOffset;
            graphics.method_25294(x, dividerY, x + width, dividerY + 1, 0xFF5F6B7A);
        }
    }

    private void renderTargetEntitySelector(class_332 graphics, int mouseX, int mouseY) {
        if (targetSearchBox != null) {
            targetEntitySearch = getBoxValue(targetSearchBox);
        }
        List<TargetEntityEntry> filtered = filteredTargetEntityEntries();
        // With 10 filtered entries the scroll is clamped to at most 4, so the last row fills the
        // sixth slot; with 3 or fewer entries it is clamped to 0.
        targetEntityScroll = Math.max(0, Math.min(targetEntityScroll, Math.max(0, filtered.size() - 6)));
        int selected = targetEntityIdSet().size();
        int textY = targetEntityListY - 14;
        // The status shows selected, filtered and total counts; the selected count comes from
        // targetEntityIdSet and may include ids hidden by the current filter.
        String status = tr("screen.tacznpcfire.targets.count", selected, filtered.size(), targetEntityEntries.size());
        graphics.method_51433(this.field_22793, trimToWidth(status, targetEntityListWidth), targetEntityListX, textY, 0xD8DDE8, false);

        int rowWidth = targetEntityRowWidth();
        Set<String> selectedIds = targetEntityIdSet();

        // All six row backgrounds are drawn even past the end of the filtered list, so the list
        // keeps a fixed height. Rows are 18 pixels apart with a 17-pixel hover area and fill,
        // leaving a 1-pixel gap.
        for (int row = 0; row < 6; row++) {
            int index = targetEntityScroll + row;
            int y = targetEntityListY + row * 18;
            boolean hovered = contains(targetEntityListX, y, rowWidth, 17, mouseX, mouseY);
            int fill = hovered ? 0x66323842 : 0x4420242C;
            graphics.method_25294(targetEntityListX, y, targetEntityListX + rowWidth, y + 18 - 1, fill);
            if (index >= filtered.size()) {
                continue;
            }
            TargetEntityEntry entry = filtered.get(index);
            boolean checked = selectedIds.contains(entry.id);
            // The disabled grey overrides the checked green whenever master controls are off.
            int color = !masterControlsEnabled() ? 0x777D88 : checked ? 0xA7FF70 : 0xD8DDE8;
            TaczNpcFireUiTheme.drawCheckbox(graphics, targetEntityListX + 5, y + 3, checked, masterControlsEnabled());
            graphics.method_51433(
                    this.field_22793,
                    trimToWidth(entry.id, rowWidth - 26),
                    targetEntityListX + 22,
                    y + 5,
                    color,
                    false
            );
        }
        renderTargetEntityScrollBar(graphics, filtered.size(), rowWidth);
    }

    /**
     * Draws nothing when six or fewer entries fit; the track and thumb geometry come from the
     * dedicated target-entity helpers.
     */
    private void renderTargetEntityScrollBar(class_332 graphics, int filteredSize, int rowWidth) {
        if (filteredSize <= 6) {
            return;
        }
        int listHeight = targetEntityListHeight();
        int trackX = targetEntityScrollTrackX();
        int trackY = targetEntityListY;
        int trackWidth = targetEntityScrollTrackWidth();
        int thumbHeight = targetEntityScrollThumbHeight(filteredSize);
        int thumbY = targetEntityScrollThumbY(filteredSize);
        TaczNpcFireUiTheme.drawScrollbar(graphics, trackX, trackY, trackWidth, listHeight, thumbY, thumbHeight, targetEntityScrollDragging);
    }

    private void renderScrollbar(class_332 graphics, int trackX, int trackY, int height, int totalRows, int visibleRows, int scroll) {
        if (totalRows <= visibleRows) {
            return;
        }
        int trackWidth = 13;
        // The thumb is proportional to visibleRows/totalRows with a 12-pixel minimum. With height
        // 108, 6 visible rows and 18 total, the thumb is 36 pixels tall; maxScroll is 12, and
        // scroll 6 puts the thumb at trackY + 72 * 6 / 12 = trackY + 36.
        int thumbHeight = Math.max(12, height * visibleRows / Math.max(visibleRows, totalRows));
        // The floor of 1 keeps the division below from dividing by zero.
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbY = trackY + (height - thumbHeight) * Math.max(0, Math.min(scroll, maxScroll)) / maxScroll;
        TaczNpcFireUiTheme.drawScrollbar(graphics, trackX, trackY, trackWidth, height, thumbY, thumbHeight, false);
    }

    private void renderTargetTagSummaryRows(class_332 graphics) {
        if (targetTagSummaryRows.isEmpty()) {
            return;
        }
        // Summary text is greyed out while master controls are disabled.
        int color = masterControlsEnabled() ? 0xD8DDE8 : 0x777D88;
        for (TargetTagSummaryRow row : targetTagSummaryRows) {
            String labelKey = row.include ? "screen.tacznpcfire.targets.include_tags" : "screen.tacznpcfire.targets.exclude_tags";
            // Label text is the translated key, then ": ", then the tag count for that side,
            // trimmed to the row's recorded label width.
            String label = tr(labelKey) + ": " + targetTagCount(row.include);
            graphics.method_51433(this.field_22793, trimToWidth(label, row.labelWidth), row.x, row.y, color, false);
        }
    }

    private void renderTargetTagFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (targetTagFlyoutMode == TargetTagFlyoutMode.NONE || targetTagFlyoutWidth <= 0) {
            return;
        }
        List<String> tags = activeTargetTags();
        int maxScroll = Math.max(0, tags.size() - 12);
        targetTagScroll = Math.max(0, Math.min(targetTagScroll, maxScroll));

        // Pushes the pose and moves drawing to z 1000 so the flyout covers the widgets beneath it.
        // The matching pop sits at the end of the method, after every draw.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1000.0);
        TaczNpcFireUiTheme.drawPanel(graphics, targetTagFlyoutX, targetTagFlyoutY, targetTagFlyoutWidth, targetTagFlyoutHeight);

        String titleKey = targetTagFlyoutMode == TargetTagFlyoutMode.INCLUDE
                ? "screen.tacznpcfire.targets.edit_require_tags"
                : "screen.tacznpcfire.targets.edit_reject_tags";
        graphics.method_51433(this.field_22793, tr(titleKey), targetTagFlyoutX + 8, targetTagFlyoutY + 7, 0xA7FF70, false);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.targets.new_tag"), targetTagFlyoutX + 8, targetTagFlyoutY + 25, 0xD8DDE8, false);
        if (targetTagEntryBox != null) {
            renderInputFrame(graphics, targetTagFlyoutX + 8, targetTagFlyoutY + 38, targetTagFlyoutWidth - 16, 18, isFocusedWidget(targetTagEntryBox), isInputFrameActive(targetTagEntryBox));
            targetTagEntryBox.method_25394(graphics, mouseX, mouseY, partialTick);
        }

        // The inset frame keeps a fixed height of 12 rows of 18 pixels (216 pixels) regardless of
        // how many tags exist.
        int listHeight = 12 * 18;

        TaczNpcFireUiTheme.drawInsetFrame(graphics, targetTagListX, targetTagListY, targetTagListWidth, listHeight);

        if (tags.isEmpty()) {
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.targets.no_tags"), targetTagListX + 5, targetTagListY + 6, 0x9FA7B3, false);
        } else {
            for (int row = 0; row < 12; row++) {
                int index = targetTagScroll + row;
                int rowY = targetTagListY + row * 18;
                // Unlike the entity list, empty slots past the last tag are not drawn at all.
                if (index >= tags.size()) {
                    break;
                }
                String tag = tags.get(index);
                boolean hovered = contains(targetTagListX, rowY, targetTagListWidth, 17, mouseX, mouseY);
                TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetTagListX, rowY, targetTagListWidth, 17, false, hovered);
                // Each row is prefixed with "x " and trimmed to leave 10 pixels of padding.
                graphics.method_51433(this.field_22793, trimToWidth("x " + tag, targetTagListWidth - 10), targetTagListX + 5, rowY + 5, 0xD8DDE8, false);
            }
        }

        // All three action buttons share one row and one width; each highlights while the mouse
        // lies in its 18-pixel-tall box.
        renderFlatButton(graphics, targetTagAddX, targetTagActionY, targetTagButtonWidth, tr("screen.tacznpcfire.targets.add_tag"), contains(targetTagAddX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY));
        renderFlatButton(graphics, targetTagClearX, targetTagActionY, targetTagButtonWidth, tr("screen.tacznpcfire.targets.clear_tags"), contains(targetTagClearX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY));
        renderFlatButton(graphics, targetTagCloseX, targetTagActionY, targetTagButtonWidth, tr("screen.tacznpcfire.targets.close"), contains(targetTagCloseX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY));
        graphics.method_51448().method_22909();
    }

    private void renderTargetJsonFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.NONE || targetJsonFlyoutWidth <= 0) {
            return;
        }
        // Export shows the save-as flyout. The highlighted name comes from the profile box when
        // one exists, otherwise from the stored profile name. Saving is enabled for any non-blank
        // cleaned name.
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT && targetJsonSaveAsLayout != null) {
            List<String> profiles = targetJsonProfileNames();
            targetJsonProfileScroll = TaczNpcFireSaveAsFlyout.clampScroll(targetJsonProfileScroll, profiles.size());
            String selected = cleanTargetJsonProfileName(targetJsonProfileBox == null ? targetJsonProfileName : getBoxValue(targetJsonProfileBox));
            TaczNpcFireSaveAsFlyout.render(
                    graphics,
                    this.field_22793,
                    targetJsonSaveAsLayout,
                    tr("screen.tacznpcfire.targets.flyout_export"),
                    tr("screen.tacznpcfire.targets.profile_path", targetJsonServerDisplayRoot),
                    targetJsonProfileBox,
                    profiles,
                    selected,
                    targetJsonProfileScroll,
                    tr("screen.tacznpcfire.targets.no_profiles"),
                    tr("screen.tacznpcfire.targets.close"),
                    tr("screen.tacznpcfire.targets.save_profile"),
                    !selected.isBlank(),
                    mouseX,
                    mouseY,
                    partialTick
            );
            return;
        }
        if (targetJsonLoadLayout == null) {
            return;
        }
        // Import lists only the filtered profiles and highlights the stored name, not the box
        // text, because the box here is labelled as a search field. Load is enabled only when that
        // stored name appears in the filtered list.
        List<String> profiles = filteredTargetJsonProfileNames();
        targetJsonProfileScroll = TaczNpcFireLoadFlyout.clampScroll(targetJsonProfileScroll, profiles.size(), targetJsonLoadLayout);
        TaczNpcFireLoadFlyout.render(
                graphics,
                this.field_22793,
                targetJsonLoadLayout,
                tr("screen.tacznpcfire.targets.flyout_import"),
                tr("screen.tacznpcfire.targets.profile_path", targetJsonServerDisplayRoot),
                tr("screen.tacznpcfire.targets.search_profiles"),
                targetJsonProfileBox,
                profiles,
                cleanTargetJsonProfileName(targetJsonProfileName),
                targetJsonProfileScroll,
                tr("screen.tacznpcfire.targets.no_profiles"),
                tr("screen.tacznpcfire.targets.close"),
                tr("screen.tacznpcfire.targets.load"),
                profiles.contains(cleanTargetJsonProfileName(targetJsonProfileName)),
                mouseX,
                mouseY,
                partialTick
        );
    }

    private void renderNpcCloneSaveAs(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!npcCloneSaveAsOpen || npcCloneSaveAsLayout == null) {
            return;
        }
        // Scroll is clamped against the clone name count before drawing so a shrunken list cannot
        // leave an out-of-range offset.
        npcCloneSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(npcCloneSaveScroll, npcCloneNames.size());
        // The highlighted name is passed through EntityCloneStorage.cleanName. The save button,
        // however, is enabled from the raw box text being non-blank.
        String selected = EntityCloneStorage.cleanName(npcCloneSaveNameBox == null ? npcCloneSaveName : getBoxValue(npcCloneSaveNameBox));
        TaczNpcFireSaveAsFlyout.render(
                graphics,
                this.field_22793,
                npcCloneSaveAsLayout,
                tr("screen.tacznpcfire.entity_clone.npc_clone_title"),
                npcCloneLibraryRoot,
                npcCloneSaveNameBox,
                npcCloneNames,
                selected,
                npcCloneSaveScroll,
                tr("screen.tacznpcfire.entity_clone.npc_empty"),
                tr("screen.tacznpcfire.cancel"),
                tr("screen.tacznpcfire.entity_clone.save"),
                npcCloneSaveNameBox != null && !getBoxValue(npcCloneSaveNameBox).isBlank(),
                mouseX,
                mouseY,
                partialTick
        );
    }

    private void renderTargetModFlyout(class_332 graphics, int mouseX, int mouseY) {
        if (!targetModFlyoutOpen || targetModFlyoutWidth <= 0) {
            return;
        }
        List<String> mods = targetEntityModIds();
        int maxScroll = Math.max(0, mods.size() - 12);
        targetModFilterScroll = Math.max(0, Math.min(targetModFilterScroll, maxScroll));
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1000.0);
        TaczNpcFireUiTheme.drawPanel(graphics, targetModFlyoutX, targetModFlyoutY, targetModFlyoutWidth, targetModFlyoutHeight);
        graphics.method_51433(
            field_22793,
            tr("screen.tacznpcfire.targets.mod_filter_title"),
            targetModFlyoutX + 8,
            targetModFlyoutY + 7,
            11009904,
            false
        );
        int listHeight = 216;
        TaczNpcFireUiTheme.drawInsetFrame(
            graphics,
            targetModListX,
            targetModListY,
            targetModListWidth,
            listHeight
        );
        if (mods.isEmpty()) {
            graphics.method_51433(
                field_22793,
                tr("screen.tacznpcfire.targets.no_mods"),
                targetModListX + 5,
                targetModListY + 6,
                10463155,
                false
            );
        } else {
            for (int row = 0; row < 12; row++) {
                int index = targetModFilterScroll + row;
                int rowY = targetModListY + row * 18;
                if (index >= mods.size()) {
                    break;
                }
                String modId = mods.get(index);
                boolean checked = !targetEntityModFilter.contains("\u0000none")
                    && (targetEntityModFilter.isEmpty() || targetEntityModFilter.contains(modId));
                boolean hovered = contains(
                    targetModListX,
                    rowY,
                    targetModListWidth,
                    17,
                    mouseX,
                    mouseY
                );
                TaczNpcFireUiTheme.drawSelectableListRow(
                    graphics,
                    targetModListX,
                    rowY,
                    targetModListWidth,
                    17,
                    false,
                    hovered
                );
                TaczNpcFireUiTheme.drawCheckbox(graphics, targetModListX + 5, rowY + 3, checked, true);
                graphics.method_51433(
                    field_22793,
                    trimToWidth(modId, targetModListWidth - 27),
                    targetModListX + 22,
                    rowY + 5,
                    checked ? 11009904 : 14212584,
                    false
                );
            }
        }
        renderFlatButton(
            graphics,
            targetModAllX,
            targetModActionY,
            targetModButtonWidth,
            tr("screen.tacznpcfire.targets.all_mods"),
            contains(targetModAllX, targetModActionY, targetModButtonWidth, 18, mouseX, mouseY)
        );
        renderFlatButton(
            graphics,
            targetModClearX,
            targetModActionY,
            targetModButtonWidth,
            tr("screen.tacznpcfire.targets.clear_mods"),
            contains(targetModClearX, targetModActionY, targetModButtonWidth, 18, mouseX, mouseY)
        );
        renderFlatButton(
            graphics,
            targetModCloseX,
            targetModActionY,
            targetModButtonWidth,
            tr("screen.tacznpcfire.targets.close"),
            contains(targetModCloseX, targetModActionY, targetModButtonWidth, 18, mouseX, mouseY)
        );
        graphics.method_51448().method_22909();
    }

    private void renderFlatButton(
        class_332 graphics,
        int x,
        int y,
        int width,
        String label,
        boolean hovered
    ) {
        renderFlatButton(graphics, x, y, width, 18, label, hovered, true);
    }

    private void renderFlatButton(
        class_332 graphics,
        int x,
        int y,
        int width,
        int height,
        String label,
        boolean hovered,
        boolean active
    ) {
        String cleanLabel = label == null ? "" : label;
        String onLabel = tr("screen.tacznpcfire.on");
        String offLabel = tr("screen.tacznpcfire.off");
        if (cleanLabel.equals(onLabel) || cleanLabel.equals(offLabel)) {
            TaczNpcFireUiTheme.drawSwitchButton(
                graphics,
                x,
                y,
                width,
                height,
                cleanLabel.equals(onLabel),
                hovered,
                active
            );
            return;
        }
        TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, x, y, width, height, cleanLabel, hovered, active);
    }

    private void renderCloseConfirm(class_332 graphics, int mouseX, int mouseY) {
        int width = 280;
        int height = 104;
        int x = (editorWidth() - width) / 2;
        int y = (editorHeight() - height) / 2;
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1600.0);
        graphics.method_25294(0, 0, editorWidth(), editorHeight(), -1342177280);
        TaczNpcFireUiTheme.drawPanel(graphics, x, y, width, height);
        graphics.method_51433(
            field_22793,
            tr("screen.tacznpcfire.close_unsaved_title"),
            x + 12,
            y + 12,
            COLOR_ACCENT,
            false
        );
        graphics.method_51433(
            field_22793,
            trimToWidth(tr("screen.tacznpcfire.close_unsaved_body"), width - 24),
            x + 12,
            y + 34,
            COLOR_TEXT,
            false
        );
        int buttonY = y + height - 30;
        int closeX = x + width - 154;
        int stayX = x + width - 76;
        renderFlatButton(
            graphics,
            closeX,
            buttonY,
            70,
            tr("screen.tacznpcfire.close_unsaved_yes"),
            contains(closeX, buttonY, 70, 18, mouseX, mouseY)
        );
        renderFlatButton(
            graphics,
            stayX,
            buttonY,
            64,
            tr("screen.tacznpcfire.close_unsaved_no"),
            contains(stayX, buttonY, 64, 18, mouseX, mouseY)
        );
        graphics.method_51448().method_22909();
    }

    private boolean handleCloseConfirmClick(double mouseX, double mouseY) {
        int width = 280;
        int height = 104;
        int x = (editorWidth() - width) / 2;
        int y = (editorHeight() - height) / 2;
        int buttonY = y + height - 30;
        int closeX = x + width - 154;
        int stayX = x + width - 76;
        if (contains(closeX, buttonY, 70, 18, mouseX, mouseY)) {
            forceClose = true;
            closeConfirmOpen = false;
            closeToParent();
            return true;
        }
        if (contains(stayX, buttonY, 64, 18, mouseX, mouseY)) {
            closeConfirmOpen = false;
            return true;
        }
        return true;
    }

    private void notifyCoreGuiClosed() {
        if (closeInitNotified) {
            return;
        }
        closeInitNotified = true;
        TaczNpcFireNetwork.notifyConfigClosed(entityId);
    }

    private void closeToParent() {
        stopSoundPreview();
        notifyCoreGuiClosed();
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (gunPicker != null) {
            gunPicker.method_25402(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
            return true;
        }
        return handleMouseClicked(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (closeConfirmOpen) {
            return button != 0 || handleCloseConfirmClick(mouseX, mouseY);
        }
        if (npcCloneSaveAsOpen) {
            return handleNpcCloneSaveAsClick(mouseX, mouseY, button);
        }
        if (button == 0 && isTourActive()) {
            return handleTourClick(mouseX, mouseY);
        }
        if (button == 0 && handlePoseFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleRolePresetFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && beginContentScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleTacticalMoveFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleRoutePointsFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleChoiceFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleFireModeFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleMovementSpeedFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleDamagePolicyFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleReloadPolicyFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleGrenadeChoiceFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleTargetTagFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleTargetModFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleTargetJsonFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && isAnyFlyoutOpen()) {
            closeOpenFlyouts();
            return true;
        }
        if (button == 0 && beginArmorPoolScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleAdvancedQuickNavClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && beginPreviewRotation(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleWeaponPoolPercentClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleArmorPoolPercentClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleSkinPoolPercentClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && !validActivePoolEdits()) {
            return true;
        }
        if (button == 0 && activeWeaponPoolPercentEdit != null) {
            commitWeaponPoolPercentEdit(false);
        }
        if (button == 0 && activeArmorPoolPercentEdit != null) {
            commitArmorPoolPercentEdit(false);
        }
        if (button == 0 && activeSkinPoolPercentEdit != null) {
            commitSkinPoolPercentEdit(false);
        }
        if (button == 0 && handleGunPresetClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleWeaponPoolControlClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleArmorPoolControlClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleSkinPoolControlClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && selectGunSlot(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && selectMeleeSlot(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && selectArmorSlot(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && beginTargetEntityScrollDrag(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && selectTargetEntity(mouseX, mouseY)) {
            return true;
        }
        // Custom-rendered widgets never take clicks; scroll-controlled widgets only take them when the
        // cursor is inside the content viewport and the widget is visible there.
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget && customRenderedWidgets.contains(widget)) {
                continue;
            }
            if (child instanceof class_339 widget && scrollControlledWidgets.contains(widget)) {
                if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)
                    || !isWidgetVisibleInContent(widget)) {
                    continue;
                }
            }
            if (invokeMouseClicked(child, mouseX, mouseY, button)) {
                invokeFocus(child);
                if (button == 0) {
                    invokeDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    private boolean handlePoseFlyoutClick(double mouseX, double mouseY) {
        if (!poseFlyoutOpen) {
            return false;
        }
        if (poseFlyoutSearchBox != null
            && contains(poseFlyoutX + 84, poseFlyoutY + 48, poseFlyoutWidth - 100, 18, mouseX, mouseY)) {
            invokeMouseClicked(poseFlyoutSearchBox, mouseX, mouseY, 0);
            invokeFocus(poseFlyoutSearchBox);
            return true;
        }
        if (contains(poseFlyoutListX, poseFlyoutListY, poseFlyoutListWidth, 220, mouseX, mouseY)) {
            int row = ((int) mouseY - poseFlyoutListY) / 20;
            List<String> profiles = filteredPoseProfiles();
            int index = poseFlyoutScroll + row;
            if (index >= 0 && index < profiles.size()) {
                poseFlyoutSelectedProfile = profiles.get(index);
            }
            return true;
        }
        if (contains(poseFlyoutApplyX, poseFlyoutActionY, poseFlyoutActionWidth, 18, mouseX, mouseY)) {
            applyPoseFinderSelection();
            return true;
        }
        if (contains(poseFlyoutCancelX, poseFlyoutActionY, poseFlyoutActionWidth, 18, mouseX, mouseY)) {
            poseFlyoutOpen = false;
            poseFlyoutContext = "";
            method_37067();
            method_25426();
            return true;
        }
        return true;
    }

    private boolean handleRolePresetFlyoutClick(double mouseX, double mouseY) {
        if (!rolePresetFlyoutOpen) {
            return false;
        }
        if (contains(rolePresetButtonX, rolePresetButtonY, rolePresetButtonWidth, 18, mouseX, mouseY)) {
            rolePresetFlyoutOpen = false;
            rolePresetScrollbarDragging = false;
            method_37067();
            method_25426();
            return true;
        }
        if (beginRolePresetScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        if (contains(rolePresetViewportX, rolePresetViewportY, rolePresetViewportWidth, rolePresetViewportHeight, mouseX, mouseY)) {
            TaczNpcFireRolePreset[] presets = TaczNpcFireRolePreset.values();
            int index = RolePresetGalleryLayout.cardIndexAt(
                mouseX,
                rolePresetViewportX,
                rolePresetScroll,
                presets.length,
                200,
                10
            );
            if (index >= 0) {
                applyRolePreset(presets[index]);
            }
            return true;
        }
        return contains(rolePresetFlyoutX, rolePresetFlyoutY, rolePresetFlyoutWidth, rolePresetFlyoutHeight, mouseX, mouseY);
    }

    private boolean beginRolePresetScrollbarDrag(double mouseX, double mouseY) {
        if (rolePresetFlyoutOpen && rolePresetMaxScroll() > 0
            && contains(rolePresetScrollbarX, rolePresetScrollbarY, rolePresetScrollbarWidth, 13, mouseX, mouseY)) {
            int thumbX = rolePresetScrollbarThumbX();
            int thumbWidth = rolePresetScrollbarThumbWidth();
            if (contains(thumbX, rolePresetScrollbarY, thumbWidth, 13, mouseX, mouseY)) {
                rolePresetScrollbarDragOffset = (int) Math.floor(mouseX) - thumbX;
            } else {
                rolePresetScrollbarDragOffset = thumbWidth / 2;
            }
            rolePresetScrollbarDragging = true;
            updateRolePresetScrollFromMouse(mouseX);
            return true;
        }
        return false;
    }

    private void updateRolePresetScrollFromMouse(double mouseX) {
        int thumbOffset = (int) Math.floor(mouseX) - rolePresetScrollbarDragOffset - rolePresetScrollbarX;
        rolePresetScroll = RolePresetGalleryLayout.scrollFromThumbOffset(
            thumbOffset,
            rolePresetScrollbarWidth,
            rolePresetViewportWidth,
            rolePresetContentWidth()
        );
    }

    private boolean scrollRolePresetGallery(double mouseX, double mouseY, double delta) {
        if (rolePresetFlyoutOpen
            && contains(rolePresetFlyoutX, rolePresetFlyoutY, rolePresetFlyoutWidth, rolePresetFlyoutHeight, mouseX, mouseY)) {
            rolePresetScroll = RolePresetGalleryLayout.scrollByWheel(
                rolePresetScroll,
                delta,
                64,
                rolePresetViewportWidth,
                rolePresetContentWidth()
            );
            return true;
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (gunPicker != null) {
            gunPicker.method_25406(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
            return true;
        }
        return handleMouseReleased(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        if (isTourActive()) {
            return true;
        }
        if (button == 0 && rolePresetScrollbarDragging) {
            rolePresetScrollbarDragging = false;
            return true;
        }
        if (button == 0 && targetEntityScrollDragging) {
            targetEntityScrollDragging = false;
            return true;
        }
        if (button == 0 && armorPoolScrollbarDragging) {
            armorPoolScrollbarDragging = false;
            return true;
        }
        if (button == 0 && contentScrollbarDragging) {
            contentScrollbarDragging = false;
            return true;
        }
        if (button == 0 && heldRotation != null) {
            updateHeldRotation();
            heldRotation = null;
            return true;
        }
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget && customRenderedWidgets.contains(widget)) {
                continue;
            }
            if (invokeMouseReleased(child, mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (gunPicker != null) {
            gunPicker.method_25403(
                toEditorMouse(mouseX),
                toEditorMouse(mouseY),
                button,
                toEditorMouse(dragX),
                toEditorMouse(dragY)
            );
            return true;
        }
        double scale = renderScale();
        double editorMouseX = mouseX / scale;
        double editorMouseY = mouseY / scale;
        double editorDragX = dragX / scale;
        double editorDragY = dragY / scale;
        if (handleMouseDragged(editorMouseX, editorMouseY, button, editorDragX, editorDragY)) {
            return true;
        }
        return super.method_25403(editorMouseX, editorMouseY, button, editorDragX, editorDragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && rolePresetScrollbarDragging) {
            updateRolePresetScrollFromMouse(mouseX);
            return true;
        }
        if (button == 0 && targetEntityScrollDragging) {
            updateTargetEntityScrollFromMouse(mouseY);
            return true;
        }
        if (button == 0 && armorPoolScrollbarDragging) {
            updateArmorPoolScrollFromMouse(mouseY);
            return true;
        }
        if (button == 0 && contentScrollbarDragging) {
            updateContentScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (gunPicker != null) {
            gunPicker.method_25401(toEditorMouse(mouseX), toEditorMouse(mouseY), scrollX, scrollY);
            return true;
        }
        double delta = scrollY;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (handleMouseScrolled(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        return super.method_25401(editorMouseX, editorMouseY, scrollX, scrollY);
    }

    /**
     * Claims the wheel in priority order and returns at the first handler that does. The save-as
     * and pose flyouts swallow every wheel event while open, even when the pointer is outside
     * their list. The pose list hit box is assumed to be 220 tall and moves one row per notch. Any
     * other open flyout also blocks scrolling of what lies beneath it. The armor list is tried
     * before the content area, so a nested list scrolls first and the page scrolls only when the
     * list declines.
     */
    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        if (npcCloneSaveAsOpen) {
            if (npcCloneSaveAsLayout != null && npcCloneSaveAsLayout.listContains(mouseX, mouseY)) {
                npcCloneSaveScroll = TaczNpcFireSaveAsFlyout.scroll(npcCloneSaveScroll, npcCloneNames.size(), delta);
            }
            return true;
        }
        if (poseFlyoutOpen) {
            if (contains(poseFlyoutListX, poseFlyoutListY, poseFlyoutListWidth, 220, mouseX, mouseY)) {
                // Positive delta (wheel up) moves one row toward the top, and
                // clampPoseFlyoutScroll keeps the index in range.
                poseFlyoutScroll = clampPoseFlyoutScroll(poseFlyoutScroll + (delta > 0 ? -1 : 1));
            }
            return true;
        }
        if (scrollRolePresetGallery(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollChoiceFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollGrenadeChoiceFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollTargetTagFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollTargetModFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollTargetJsonProfiles(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollRoutePointsFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollTargetEntityList(mouseX, mouseY, delta)) {
            return true;
        }
        if (isAnyFlyoutOpen()) {
            return true;
        }
        if (scrollArmorPoolList(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollContentArea(mouseX, mouseY, delta)) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors method_25404 for character input: while the gun picker is open, every character goes
     * to it.
     */
    public boolean method_25400(char codePoint, int modifiers) {
        if (gunPicker != null) {
            gunPicker.method_25400(codePoint, modifiers);
            return true;
        }
        return handleCharTyped(codePoint, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (gunPicker != null) {
            gunPicker.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Each inline percent edit gets first refusal on the character. Otherwise the character goes
     * to the focused child, but only if shouldRouteKeyboardToChild allows it.
     */
    private boolean handleCharTyped(char codePoint, int modifiers) {
        if (handleWeaponPoolPercentCharTyped(codePoint)) {
            return true;
        }
        if (handleArmorPoolPercentCharTyped(codePoint)) {
            return true;
        }
        if (handleSkinPoolPercentCharTyped(codePoint)) {
            return true;
        }
        class_364 focused = focusedWidget();
        return focused != null
                && shouldRouteKeyboardToChild(focused)
                && invokeCharTyped(focused, codePoint, modifiers);
    }

    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW escape key
        if (keyCode == 256
                && activeWeaponPoolPercentEdit == null
                && activeArmorPoolPercentEdit == null
                && activeSkinPoolPercentEdit == null) {
            // With a flyout open, Escape only closes it and rebuilds the widgets; the screen
            // itself stays open.
            if (isAnyFlyoutOpen()) {
                closeOpenFlyouts();
                method_37067();
                method_25426();
                return true;
            }
            // Without a flyout or an active percent edit, Escape leaves through method_25419.
            method_25419();
            return true;
        }
        if (handleWeaponPoolPercentKeyPressed(keyCode)) {
            return true;
        }
        if (handleArmorPoolPercentKeyPressed(keyCode)) {
            return true;
        }
        if (handleSkinPoolPercentKeyPressed(keyCode)) {
            return true;
        }
        // Keys that no percent edit consumed go to the focused child under the same routing rules
        // as typed characters.
        class_364 focused = focusedWidget();
        return focused != null
                && shouldRouteKeyboardToChild(focused)
                && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
    }

    /**
     * Blocks keyboard input to custom-rendered widgets unless they are real text inputs, and to
     * scroll-controlled widgets that are currently scrolled out of view. Any other child,
     * including non-class_339 children, always receives input.
     */
    private boolean shouldRouteKeyboardToChild(class_364 child) {
        if (child instanceof class_339 widget) {
            if (customRenderedWidgets.contains(widget) && !isDirectInputWidget(child)) {
                return false;
            }
            if (scrollControlledWidgets.contains(widget) && !isWidgetVisibleInContent(widget)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares by identity against every named text box and each dynamic skin pool row box. A box
     * that is null simply never matches a non-null child.
     */
    private boolean isDirectInputWidget(class_364 child) {
        if (child == npcCloneSaveNameBox
                || child == targetJsonProfileBox
                || child == targetTagEntryBox
                || child == soundChoiceSearchBox
                || child == soundChoiceVolumeBox
                || child == soundChoicePitchBox
                || child == soundChoiceDelayBox
                || child == soundChoiceRangeBox
                || child == movementDefaultSpeedBox
                || child == movementMoveFireSpeedBox
                || child == movementTacticalStepBox
                || child == movementRetreatFireSpeedBox
                || child == movementReloadMultiplierBox
                || child == allySpacingBox
                || child == approachDistanceBox
                || child == retreatDistanceBox
                || child == tacticalMoveStepBox
                || child == tacticalStepSpeedBox
                || child == routePointXBox
                || child == routePointYBox
                || child == routePointZBox
                || child == fireModeBurstCountBox
                || child == fireModeBurstPauseBox
                || child == skinTextureSearchBox
                || child == skinPlayerBox
                || child == skinUrlBox
                || child == newSkinPoolValueBox) {
            return true;
        }
        for (SkinPoolValueBox row : skinPoolValueBoxes) {
            if (row.box == child) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    /**
     * Falls back on anything that does not parse as a whole integer. For example "12.5" and a
     * missing id (read as "") both return fallback.
     */
    private int intField(String id, int fallback) {
        try {
            return Integer.parseInt(value(id).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Parses as a double and rounds, so "12.5" gives 13 and "-2.5" gives -2. "NaN" parses and
     * rounds to 0 rather than falling back, and "Infinity" becomes Long.MAX_VALUE.
     */
    private long longField(String id, long fallback) {
        try {
            return Math.round(Double.parseDouble(value(id).trim()));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Unlike intField, accepts "NaN" and "Infinity", so callers may receive non-finite values.
     */
    private double doubleField(String id, double fallback) {
        try {
            return Double.parseDouble(value(id).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Clamps to 1..256, and any non-finite value becomes 1. For example 0.5 gives 1, 300 gives
     * 256, and Infinity gives 1.
     */
    private static double boundedSoundRange(double value) {
        return Double.isFinite(value)
                ? Math.max(1.0, Math.min(256.0, value))
                : 1.0;
    }

    /**
     * The fallback applies only when no field has this id; an existing field returns its box value
     * even when that value is empty. A null fallback becomes "".
     */
    private String stringField(String id, String fallback) {
        for (Field field : fields) {
            if (field.id.equals(id)) {
                return getBoxValue(field.box);
            }
        }
        return fallback == null ? "" : fallback;
    }

    private boolean fieldExists(String id) {
        for (Field field : fields) {
            if (field.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when no field has this id, and writes "" in place of null.
     */
    private void setStringFieldValue(String id, String value) {
        for (Field field : fields) {
            if (field.id.equals(id)) {
                setBoxValue(field.box, value == null ? "" : value);
                return;
            }
        }
    }

    /**
     * Same lookup as stringField but with a fixed "" fallback, which the numeric parsers then turn
     * into their own fallbacks.
     */
    private String value(String id) {
        for (Field field : fields) {
            if (field.id.equals(id)) {
                return getBoxValue(field.box);
            }
        }
        return "";
    }

    /**
     * Mutates the given copy in place and returns the same object. enabled is forced true whenever
     * taczFireNpc is set. The basic and advanced fire-rate triples and accuracy ranges are each
     * normalized as pairs, so both tiers follow the same rules. Grenade ids are normalized only
     * when isLrtacticalLoaded reports true; an unrecognised throwable id is left unchanged.
     * Otherwise grenades are switched off.
     */
    private TaczNpcFirePolicySnapshot normalizeSnapshotForUi(TaczNpcFirePolicySnapshot copy) {
        copy.enabled = copy.taczFireNpc || copy.enabled;
        FireRateModePolicy.Values rpmValues = FireRateModePolicy.normalizePersisted(
                copy.rpmOverride,
                copy.rpmMin,
                copy.rpmMax);
        copy.rpmOverride = rpmValues.fixedRpm();
        copy.rpmMin = rpmValues.minRpm();
        copy.rpmMax = rpmValues.maxRpm();
        FireRateModePolicy.Values advancedRpmValues = FireRateModePolicy.normalizePersisted(
                copy.advancedRpmOverride,
                copy.advancedRpmMin,
                copy.advancedRpmMax);
        copy.advancedRpmOverride = advancedRpmValues.fixedRpm();
        copy.advancedRpmMin = advancedRpmValues.minRpm();
        copy.advancedRpmMax = advancedRpmValues.maxRpm();
        AccuracyRampPolicy.Range accuracyRange = AccuracyRampPolicy.normalizeRange(
                copy.accuracy,
                copy.accuracyRampMaxAccuracy,
                copy.accuracyRampEnabled);
        copy.accuracy = accuracyRange.startAccuracy();
        copy.accuracyRampMaxAccuracy = accuracyRange.maxAccuracy();
        AccuracyRampPolicy.Range advancedAccuracyRange = AccuracyRampPolicy.normalizeRange(
                copy.advancedAccuracy,
                copy.advancedAccuracyRampMaxAccuracy,
                copy.advancedAccuracyRampEnabled);
        copy.advancedAccuracy = advancedAccuracyRange.startAccuracy();
        copy.advancedAccuracyRampMaxAccuracy = advancedAccuracyRange.maxAccuracy();
        if (isLrtacticalLoaded()) {
            GrenadeChoice choice = grenadeChoiceFor(copy.grenadeThrowableId);
            if (choice != null) {
                copy.grenadeThrowableId = choice.throwableId;
                copy.grenadeItemId = choice.itemId;
            }
        } else {
            copy.grenadeEnabled = false;
        }
        return copy;
    }

    /**
     * Resolves the frame layout afresh on every call from field_22789 and field_22790, so its
     * result tracks the current values of those fields.
     */
    private double renderScale() {
        return TaczNpcFireEditorFrameLayout.resolve(field_22789, field_22790).scale();
    }

    /**
     * Converts to editor coordinates by dividing by the scale; with a scale of 2.0, a mouse value
     * of 300 becomes 150.
     */
    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    private int editorWidth() {
        return TaczNpcFireEditorFrameLayout.resolve(field_22789, field_22790).editorWidth();
    }

    private int editorHeight() {
        return TaczNpcFireEditorFrameLayout.resolve(field_22789, field_22790).editorHeight();
    }

    private int panelWidth() {
        return TaczNpcFireEditorFrameLayout.panelWidth(editorWidth());
    }

    private int panelLeft(int panelWidth) {
        return TaczNpcFireEditorFrameLayout.panelLeft(editorWidth(), panelWidth);
    }

    private int panelTop() {
        return TaczNpcFireEditorFrameLayout.panelTop(editorHeight());
    }

    /**
     * Content is inset 14 on each side, which is why contentWidth subtracts 28.
     */
    private int contentX(int left) {
        return left + 14;
    }

    private int contentWidth(int panelWidth) {
        return panelWidth - 28;
    }

    /**
     * Converts a screen Y into a content-space Y by undoing the scroll. For example screenY 250,
     * offset 100 and area top 50 record 300. Only ever increases contentHeight.
     */
    private void recordContentBottom(int screenY) {
        int bottom = screenY + contentScrollOffset - contentAreaY;
        contentHeight = Math.max(contentHeight, bottom);
    }

    /**
     * Makes the content tall enough for the last quick-view section to scroll up to 8 below the
     * area top. With bottom equal to panelTop plus areaHeight minus 8, the maximum scroll equals
     * that section's content Y minus 8.
     */
    private void recordAiContentBottom(TaczNpcFireAiLayout layout) {
        List<TaczNpcFireAiLayout.Section> sections = layout.quickViewSections();
        if (sections.isEmpty()) {
            return;
        }
        TaczNpcFireAiLayout.Section last = sections.get(sections.size() - 1);
        int naturalBottom = layout.contentBottomY() + 12;
        int quickViewAlignedBottom = last.panelTopY() + contentAreaHeight - 8;
        recordContentBottom(Math.max(naturalBottom, quickViewAlignedBottom));
    }

    private int maxContentScroll() {
        return Math.max(0, contentHeight - contentAreaHeight);
    }

    private int contentScrollbarX() {
        return contentAreaX + contentAreaWidth + 3;
    }

    /**
     * Thumb height is proportional to the visible fraction, with a minimum of 18. For an area of
     * 200 and content of 800, the thumb is 50. Content shorter than the area gives a full-height
     * thumb.
     */
    private int contentScrollbarThumbHeight() {
        return Math.max(18, contentAreaHeight * contentAreaHeight / Math.max(contentAreaHeight, contentHeight));
    }

    /**
     * Maps the offset onto the thumb's travel. With travel 150, offset 300 and maximum 600, the
     * thumb sits 75 below the area top. The Math.max(1, …) guards prevent division by zero.
     */
    private int contentScrollbarThumbY() {
        int travel = Math.max(1, contentAreaHeight - contentScrollbarThumbHeight());
        return contentAreaY + travel * contentScrollOffset / Math.max(1, maxContentScroll());
    }

    /**
     * The track is 13 wide, just right of the content area. A pending percent edit that fails
     * validation swallows the click without scrolling. Pressing on the thumb keeps the grab point.
     * Pressing elsewhere on the track centres the thumb under the pointer and jumps immediately.
     */
    private boolean beginContentScrollbarDrag(double mouseX, double mouseY) {
        if (maxContentScroll() > 0
                && contains(contentScrollbarX(), contentAreaY, 13, contentAreaHeight, mouseX, mouseY)) {
            if (!validActivePoolEdits()) {
                return true;
            }
            syncDraftFromWidgets();
            int thumbY = contentScrollbarThumbY();
            int thumbHeight = contentScrollbarThumbHeight();
            if (contains(contentScrollbarX(), thumbY, 13, thumbHeight, mouseX, mouseY)) {
                contentScrollbarDragging = true;
                contentScrollbarDragOffset = (int) mouseY - thumbY;
            } else {
                contentScrollbarDragging = true;
                contentScrollbarDragOffset = thumbHeight / 2;
                updateContentScrollFromMouse(mouseY);
            }
            return true;
        }
        return false;
    }

    /**
     * Inverse of contentScrollbarThumbY. For example a thumb top 75 below the area, with travel
     * 150 and maximum 600, gives offset 300. The thumb is clamped to the track before mapping, and
     * the offset is then clamped to 0..maximum.
     */
    private void updateContentScrollFromMouse(double mouseY) {
        int thumbHeight = contentScrollbarThumbHeight();
        int travel = Math.max(1, contentAreaHeight - thumbHeight);
        int thumbY = Math.max(
                contentAreaY,
                Math.min((int) mouseY - contentScrollbarDragOffset, contentAreaY + travel));
        contentScrollOffset = Math.max(0, Math.min(maxContentScroll(), (thumbY - contentAreaY) * maxContentScroll() / travel));
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        method_37067();
        method_25426();
    }

    /**
     * Consumes every wheel event over the area, even when nothing can scroll. Each delta unit
     * moves 22, rounded up, with a minimum of 1. A delta of 1 moves 22, and 0.3 moves 7; positive
     * delta scrolls toward the top.
     */
    private boolean scrollContentArea(double mouseX, double mouseY, double delta) {
        if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        if (!validActivePoolEdits()) {
            return true;
        }
        int maxScroll = maxContentScroll();
        if (maxScroll <= 0) {
            return true;
        }
        syncDraftFromWidgets();
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 22.0));
        int next = contentScrollOffset + (delta > 0.0 ? -step : step);
        contentScrollOffset = Math.max(0, Math.min(next, maxScroll));
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        method_37067();
        method_25426();
        return true;
    }

    /**
     * Active only on the armor category with the pointer inside both the content area and the
     * list. A pending armor percent edit is committed before scrolling. If scrollPool does not
     * consume the wheel, for instance at a list end, false lets the content area scroll instead.
     */
    private boolean scrollArmorPoolList(double mouseX, double mouseY, double delta) {
        if (activeCategory != Category.ARMOR || armorPoolListWidth <= 0 || armorPoolListHeight <= 0
                || !armorPoolListContains(mouseX, mouseY)) {
            return false;
        }
        if (!validActivePoolEdits()) {
            return true;
        }
        int poolSize = draft.armorPool == null ? 0 : draft.armorPool.size();
        commitArmorPoolPercentEdit(false);
        ArmorCategoryLayout.PoolScrollUpdate update = ArmorCategoryLayout.scrollPool(poolSize, armorPoolScroll, delta);
        if (!update.consumesWheel()) {
            return false;
        }
        if (update.scroll() != armorPoolScroll) {
            armorPoolScroll = update.scroll();
        }
        return true;
    }

    /**
     * Measures the pool with its scrollbar enabled and proceeds only if the list can scroll. The
     * track is the rightmost 13 of the list, and a press on the track outside the visible content
     * area is ignored. An invalid pending edit swallows the press.
     */
    private boolean beginArmorPoolScrollbarDrag(double mouseX, double mouseY) {
        int poolSize = draft.armorPool == null ? 0 : draft.armorPool.size();
        ArmorCategoryLayout.Metrics layout = ArmorCategoryLayout.measure(poolSize, true);
        if (activeCategory != Category.ARMOR
                || layout.maxPoolScroll() <= 0
                || armorPoolListWidth <= 0 || armorPoolListHeight <= 0
                || !contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        if (!validActivePoolEdits()) {
            return true;
        }
        int trackX = armorPoolScrollbarX();
        if (!contains(trackX, armorPoolListY, 13, armorPoolListHeight, mouseX, mouseY)) {
            return false;
        }
        commitArmorPoolPercentEdit(false);

        int thumbY = armorPoolListY + ArmorCategoryLayout.poolScrollbarThumbOffset(poolSize, armorPoolScroll);
        int thumbHeight = ArmorCategoryLayout.poolScrollbarThumbHeight(poolSize);
        if (contains(trackX, thumbY, 13, thumbHeight, mouseX, mouseY)) {
            // Rounds the mouse Y rather than truncating it, matching
            // updateArmorPoolScrollFromMouse so the thumb does not jump by one when dragging
            // starts.
            armorPoolScrollbarDragOffset = (int) Math.round(mouseY) - thumbY;
        } else {
            armorPoolScrollbarDragOffset = thumbHeight / 2;
            updateArmorPoolScrollFromMouse(mouseY);
        }
        armorPoolScrollbarDragging = true;
        return true;
    }

    /**
     * Converts the pointer into a thumb offset relative to the list top, minus the grab offset,
     * and lets ArmorCategoryLayout map that offset back to a scroll index.
     */
    private void updateArmorPoolScrollFromMouse(double mouseY) {
        int poolSize = draft.armorPool == null ? 0 : draft.armorPool.size();
        int thumbTop = (int) Math.round(mouseY) - armorPoolScrollbarDragOffset - armorPoolListY;
        armorPoolScroll = ArmorCategoryLayout.poolScrollFromThumbOffset(poolSize, thumbTop);
    }

    /**
     * The scrollbar track occupies the last 13 of the list width.
     */
    private int armorPoolScrollbarX() {
        return armorPoolListX + armorPoolListWidth - 13;
    }

    private boolean armorPoolListContains(double mouseX, double mouseY) {
        return contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)
                && contains(armorPoolListX, armorPoolListY, armorPoolListWidth, armorPoolListHeight, mouseX, mouseY);
    }

    /**
     * Works only in advanced quick-nav mode or on the VISUAL category. The first non-null region
     * under the pointer jumps the content to that region's target, clamped to the current scroll
     * range. The draft is synced first so the rebuild does not discard typed values.
     */
    private boolean handleAdvancedQuickNavClick(double mouseX, double mouseY) {
        if (!advancedQuickNavActive() && activeCategory != Category.VISUAL) {
            return false;
        }
        for (QuickNavRegion region : quickNavRegions) {
            if (region != null && contains(region.x, region.y, region.width, region.height, mouseX, mouseY)) {
                syncDraftFromWidgets();
                contentScrollOffset = Math.max(0, Math.min(region.targetScroll, maxContentScroll()));
                choiceFlyoutType = ChoiceFlyoutType.NONE;
                method_37067();
                method_25426();
                return true;
            }
        }
        return false;
    }

    private boolean isWidgetVisibleInContent(class_339 widget) {
        return widget != null && isRectVisibleInContent(widget.method_46426(), widget.method_46427(),
                widget.method_25368(), widget.method_25364());
    }

    /**
     * Strict overlap test, so touching edges do not count: with contentAreaX 100, a rect at x 80
     * and width 20 fails because 100 > 100 is false.
     */
    private boolean isRectVisibleInContent(int x, int y, int width, int height) {
        return x + width > contentAreaX && x < contentAreaX + contentAreaWidth
                && y + height > contentAreaY && y < contentAreaY + contentAreaHeight;
    }

    private void addScrollControlled(class_339 widget) {
        if (widget != null) scrollControlledWidgets.add(widget);
    }

    /**
     * A fixed toggle is taken out of the scroll-controlled set so it is no longer treated as
     * scrolling content.
     */
    private void markToggleFixed(Toggle toggle) {
        if (toggle == null) return;
        toggle.scrollContent = false;
        scrollControlledWidgets.remove(toggle.button);
    }

    /**
     * In DEFAULT mode it shows the current gun name and the weapon-pool rows for
     * currentGunPoolKind(); in any other mode it shows the preset list. Afterwards it may add a
     * dual-wield warning and always draws the preview.
     */
    private void renderGunSelector(class_332 context, int mouseX, int mouseY, int x, int cardY, int width) {
        WeaponPreviewLayout preview = weaponPreviewLayout(x, width, false);
        int boxW = preview.settingsWidth;

        int y = cardY + 24;
        int bodyY = y + gunBodyOffset();
        int bottomY = gunContentBottom(y, boxW);
        renderSectionPanel(context, x, cardY, boxW, bottomY - cardY, "screen.tacznpcfire.section.weapon_selection");
        DwGunLoadout.Pool pool = editedPresetPool();
        if (pool.mode == DwGunLoadout.Mode.DEFAULT) {
            WeaponPoolKind selectedKind = currentGunPoolKind();
            drawGunLines(context, loadoutGunName(gunPreviewStack(leftGunHand)), x + 32, bodyY + 116, boxW - 32, 0xD8DDE8);
            int poolY = currentGunDamageY(bodyY, boxW) + 59;
            renderSectionPanelLiteral(context, x, poolY - 6, boxW, bottomY - poolY + 6, weaponPoolLabel(selectedKind));
            renderWeaponPoolRows(context, mouseX, mouseY, x, poolY, boxW, selectedKind);
        } else {
            renderGunPresetList(context, mouseX, mouseY, x, bodyY + 110, boxW, pool);
        }

        class_1799 right = gunPreviewStack(false);
        class_1799 left = gunPreviewStack(true);
        // The warning applies only when dual wield is on and neither hand holds a native pair. The
        // right hand is checked first, so when both hands are ineligible only the right-hand
        // message appears.
        if (draft.dualWieldTacz && !DwGunLoadout.isNativePair(right) && !DwGunLoadout.isNativePair(left)) {
            String key = !DwGunLoadout.eligible(right, true) ? "screen.tacznpcfire.loadout.right_unavailable"
                    : !DwGunLoadout.eligible(left, true) ? "screen.tacznpcfire.loadout.left_unavailable" : "";
            if (!key.isEmpty()) drawGunLines(context, tr(key), x, bottomY + 4, boxW, 0xFFCC80);
        }
        // A side preview lines up with the card top. Otherwise the preview sits 44 px under the
        // panel, leaving room for the warning line drawn at bottomY + 4.
        int previewY = preview.sidePreview ? cardY + 6 : bottomY + 44;
        renderNpcPreview(context, preview.previewX, previewY, preview.previewWidth, mouseX, mouseY, right);
    }

    /**
     * An empty pool returns after the message, so no hit rectangles are recorded for it. Otherwise
     * it records a select-all hit with row -1, then one hit per visible row, then a footer naming
     * the cursor choice.
     */
    private void renderGunPresetList(class_332 context, int mouseX, int mouseY, int x, int y, int width, DwGunLoadout.Pool pool) {
        if (pool.choices.isEmpty()) {
            drawGunLines(context, tr("screen.tacznpcfire.loadout.empty"), x, y + 30, width, 0xFFC9DEFF);
            return;
        }

        DwEditorListSelection checked = gunPresetChecked[presetShelf()];
        int rowWidth = presetListWidth(width);
        boolean enabled = masterControlsEnabled();
        TaczNpcFireUiTheme.drawCheckbox(context, x + 4, y + 28, checked.all(pool.choices), enabled);
        String allLabel = tr("screen.tacznpcfire.editor.select_all");
        context.method_51433(field_22793, allLabel, x + 24, y + 30, 0xFFC9DEFF, false);
        // The select-all hit covers the checkbox plus the label width, 20 px tall.
        gunPresetHits.add(new GunPresetHit(-1, x, y + 24, 24 + field_22793.method_1727(allLabel), 20));

        int cursor = presetCursor(pool);
        boolean chance = pool.mode == DwGunLoadout.Mode.RANDOM;
        int rowY = y + 48;

        for (int index = 0; index < pool.choices.size(); index++) {
            DwGunLoadout.Choice choice = pool.choices.get(index);
            int rowHeight = presetRowHeight(pool, choice, width);
            // Hidden rows are neither drawn nor registered, but rowY still advances below, so
            // later rows keep stable positions while scrolling.
            if (isRectVisibleInContent(x, rowY, rowWidth, rowHeight - 2)) {
                // rowHeight - 2 leaves a 2 px gap between rows that belongs to no hit.
                boolean hovered = contains(x, rowY, rowWidth, rowHeight - 2, mouseX, mouseY);
                boolean current = index == cursor;
                TaczNpcFireUiTheme.drawSelectableListRow(context, x, rowY, rowWidth, rowHeight - 2, current, hovered);
                TaczNpcFireUiTheme.drawCheckbox(context, x + 4, rowY + 5, checked.contains(choice), enabled);
                class_1799 rightStack = editedGun(choice).stack();
                if (!rightStack.method_7960()) context.method_51427(rightStack, x + 22, rowY + 3);
                drawGunLines(context, presetRowLabel(choice), x + 42, rowY + 5, presetNameWidth(pool, width),
                        current ? 0xFFA7FF70 : 0xFFE8EEF8);
                // Spawn-chance boxes appear only in RANDOM mode.
                if (chance) {
                    int percent = presetSpawnChance(pool, index);
                    renderReadOnlyPercentBox(context, x + rowWidth - 70, rowY + 2, 66, 17, percent);
                }
                gunPresetHits.add(new GunPresetHit(index, x, rowY, rowWidth, rowHeight - 2));
            }
            rowY += rowHeight;
        }

        y = rowY + 10;
        class_1799 right = editedGun(pool.choices.get(cursor)).stack();
        renderSectionPanelLiteral(context, x, y, width, 36,
                tr("screen.tacznpcfire.loadout.position", cursor + 1, pool.choices.size()));
        drawGunLines(context, loadoutGunName(right), x + 32, y + 27, width - 32, 0xFFE8EEF8);
    }

    /**
     * Returns a share scaled so that 10000 is the whole, using the live weight field for the
     * cursor row. The typed value is clamped to 1..10000. Example: totalPresetWeight 10, cursor
     * saved weight 3 and typed 5 gives total 12, so the cursor row gets round(5 * 10000 / 12) =
     * 4167. An ineligible index returns 0.
     */
    private int presetSpawnChance(DwGunLoadout.Pool pool, int index) {
        if ((eligibleGunPresets & 1 << index) == 0) return 0;
        int cursor = presetCursor(pool);
        int savedWeight = pool.choices.get(cursor).weight();
        int cursorWeight = Math.max(1, Math.min(10000, intField("gunPresetWeight", savedWeight)));
        // The total is adjusted only when the cursor itself is eligible, because only then is its
        // saved weight part of totalPresetWeight.
        int total = totalPresetWeight + ((eligibleGunPresets & 1 << cursor) == 0 ? 0 : cursorWeight - savedWeight);
        int weight = index == cursor ? cursorWeight : pool.choices.get(index).weight();
        return (int) Math.round(weight * 10000D / total);
    }

    /**
     * Acts only on the first recorded hit under the mouse and returns true. It ignores clicks
     * outside the gun page, outside the content area, or while master controls are disabled.
     */
    private boolean handleGunPresetClick(double mouseX, double mouseY) {
        if (activeCategory != Category.GUN || !masterControlsEnabled()
                || !contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        DwGunLoadout.Pool pool = editedPresetPool();
        int shelf = presetShelf();
        DwEditorListSelection checked = gunPresetChecked[shelf];
        for (GunPresetHit hit : gunPresetHits) {
            if (!contains(hit.x, hit.y, hit.width, hit.height, mouseX, mouseY)) continue;
            // Widget values are copied into the draft before the selection or cursor changes, and
            // rebuildGunControls runs afterwards.
            syncDraftFromWidgets();
            if (hit.row < 0) {
                checked.toggleAll(pool.choices);
            } else if (mouseX < hit.x + 21) {
                checked.toggle(pool.choices.get(hit.row));
            } else {
                gunPresetCursor[shelf] = hit.row;
            }
            rebuildGunControls();
            return true;
        }
        return false;
    }

    private void drawGunLines(class_332 context, String text, int x, int y, int width, int color) {
        // Text wraps to at least 20 px, one line every 10 px.
        for (String line : DwEditorControlStyle.wrap(field_22793, text, Math.max(20, width))) {
            context.method_51433(field_22793, line, x, y, color, false);
            y += 10;
        }
    }

    /**
     * A shared loadout previews the pair pool for both hands. While a non-DEFAULT pool is the one
     * being edited, the preview follows the cursor choice. A native-pair right stack is shown in
     * both hands instead of the left stack.
     */
    private class_1799 gunPreviewStack(boolean offhand) {
        DwGunLoadout source = draft.gunLoadout;
        DwGunLoadout.Pool pool = source.shared ? source.pair
                : offhand ? source.left : source.right;
        if (pool == editedPresetPool() && pool.mode != DwGunLoadout.Mode.DEFAULT && !pool.choices.isEmpty()) {
            DwGunLoadout.Choice choice = pool.choices.get(presetCursor(pool));
            return offhand && !DwGunLoadout.isNativePair(choice.right().stack())
                    ? choice.left().stack()
                    : choice.right().stack();
        }
        // An unshared DEFAULT pool previews the off-hand weapon pool, passing the stored off-hand
        // weapon. Every other case shows the stored off-hand weapon itself.
        if (offhand) {
            return pool.mode == DwGunLoadout.Mode.DEFAULT && !source.shared
                    ? poolPreviewStack(weaponPool(WeaponPoolKind.OFFHAND), draft.storedOffhandWeapon)
                    : draft.storedOffhandWeapon;
        }
        if (pool.mode != DwGunLoadout.Mode.DEFAULT) return draft.storedRangedWeapon;
        return poolPreviewStack(draft.rangedWeaponPool, selectedGunStack);
    }

    /**
     * Stacks four areas in the settings column: the header, the player melee grid, the
     * selected-melee pool rows and the motion-set list. The melee slots are rebuilt on every
     * render, so their positions match the current layout.
     */
    private void renderMeleeSelector(class_332 context, int mouseX, int mouseY, int x, int cardY, int width) {
        WeaponPreviewLayout preview = weaponPreviewLayout(x, width, true);
        boolean verticalPreview = !preview.sidePreview;
        int boxW = preview.settingsWidth;
        int controlW = boxW;
        int previewX = preview.previewX;
        int previewW = preview.previewWidth;
        int y = cardY + 24 + 62 + weaponSelectorExtraOffset(true);
        int gridY = y + 18;
        int poolH = weaponPoolRowsHeight(draft.meleeWeaponPool, boxW);
        int selectedY = gridY + 112;
        // The pool rows start where the selected-melee panel starts; leftBottom is their bottom
        // plus 34 px of padding.
        int poolY = selectedY;
        int leftBottom = poolY + poolH + 34;
        renderSectionPanel(context, x, cardY, boxW, Math.max(36, y - cardY - 10), "screen.tacznpcfire.section.weapon_selection");
        renderSectionPanel(context, x, y - 6, boxW, Math.max(36, selectedY - y - 4), "screen.tacznpcfire.player_melee");
        addFrameHover(x, y - 1, Math.min(controlW, 190), 18, "tooltip.tacznpcfire.player_melee");
        rebuildMeleeSlots(x, gridY, controlW);
        if (meleeSlots.isEmpty()) {
            context.method_51433(field_22793, tr("screen.tacznpcfire.no_melee"), x, gridY + 4, 0xC8CDD8, false);
        } else {
            for (GunSlot entry : meleeSlots) {
                boolean selected = weaponPoolContains(draft.meleeWeaponPool, entry.stack);
                TaczNpcFireUiTheme.drawItemSlot(context, entry.x - 2, entry.y - 2, 22, 22, selected);
                renderItemStackIsolated(context, entry.stack, entry.x, entry.y);
            }
        }
        class_1799 displayed = poolPreviewStack(draft.meleeWeaponPool, selectedMeleeStack);
        String selectedLabel = selectedMeleeSlot == -2 ? tr("screen.tacznpcfire.selected_melee_clear")
                : weaponPoolLabel(WeaponPoolKind.MELEE);
        selectedLabel = trimToWidth(selectedLabel, Math.min(controlW + 120, width));
        renderSectionPanelLiteral(context, x, selectedY - 6, boxW, Math.max(36, leftBottom - selectedY + 6),
                selectedLabel);
        addFrameHover(x, selectedY - 1, Math.min(controlW + 120, width), 18, "tooltip.tacznpcfire.selected_melee");
        renderWeaponPoolRows(context, mouseX, mouseY, x, poolY, boxW, WeaponPoolKind.MELEE);
        class_1799 selectedStack = displayed;
        List<String> motionSet = meleeMotionSet(selectedStack);
        int motionH = motionSetHeight(motionSet);
        int previewBottom = cardY + 222;
        // With a side preview, the motion panel also drops below the preview's bottom (cardY +
        // 222), so it never overlaps the preview.
        int motionY = verticalPreview ? leftBottom + 16 : Math.max(leftBottom + 16, previewBottom + 16);
        int motionW = boxW;
        renderSectionPanel(context, x, motionY, motionW, motionH, "screen.tacznpcfire.motion_set");
        int motionTextY = motionY + 22;
        int textWidth = motionW - 24;
        for (String descriptor : motionSet) {
            context.method_51433(field_22793, trimToWidth(descriptor, textWidth), x + 12, motionTextY, 0xD8DDE8, false);
            motionTextY += 14;
        }
        addFrameHover(x, motionY, motionW, motionH, "tooltip.tacznpcfire.motion_set");
        int meleePreviewY = verticalPreview ? motionY + motionH + 16 : cardY + 6;
        renderNpcPreview(context, previewX, meleePreviewY, previewW, mouseX, mouseY, selectedStack);
    }

    /**
     * Draws a weapon pool and registers its controls by action code. The codes are 4 for the event
     * toggle, 2 for the equal button, 7 for select-all, 8 for deleting the selection, 9 for a row
     * body and 0 for a row's x button. Index -1 marks controls that apply to the whole pool.
     * Returns the block height.
     */
    private int renderWeaponPoolRows(class_332 context, int mouseX, int mouseY, int x, int y, int width, WeaponPoolKind kind) {
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(kind);
        DwEditorListSelection checked = weaponPoolSelection(kind);
        checked.retain(pool);
        // The list width is clamped to 220..520, so width 600 gives 520 and width 180 gives 220.
        int listWidth = Math.max(220, Math.min(width, 520));
        if (pool == null || pool.isEmpty()) {
            context.method_51433(field_22793, tr("screen.tacznpcfire.weapon_pool_empty"), x, y + 18, 0xFFC9DEFF, false);
            return weaponPoolRowsHeight(pool, listWidth);
        }

        int total = WeightedPoolEditorModel.totalWeaponPoolWeight(pool);
        context.method_51433(field_22793, poolChanceTotalMessage(total), x, y + 18, poolChanceTotalColor(total), false);

        int eventY = y + 34;
        boolean initEvent = weaponPoolInitEvent(kind);
        renderPoolEventToggleRow(context, mouseX, mouseY, x, eventY, x + 112, 52, initEvent);
        weaponPoolControls.add(new WeaponPoolControl(kind, -1, 4, x + 112, eventY, 52, 18));

        int controlY = y + 58;
        int averageX = x + listWidth - 146;
        weaponPoolControls.add(new WeaponPoolControl(kind, -1, 2, averageX, controlY, 58, 18));
        renderFlatButton(context, averageX, controlY, 58, 18, tr("screen.tacznpcfire.weapon_pool_equal"),
                contains(averageX, controlY, 58, 18, mouseX, mouseY), true);

        TaczNpcFireUiTheme.drawCheckbox(context, x + 4, controlY + 3, checked.all(pool), true);
        weaponPoolControls.add(new WeaponPoolControl(kind, -1, 7, x, controlY, 22, 18));
        context.method_51433(field_22793, tr("screen.tacznpcfire.editor.select_all"), x + 24, controlY + 5,
                0xFFC9DEFF, false);

        boolean selected = checked.any(pool);
        renderFlatButton(context, x + listWidth - 82, controlY, 82, 18,
                tr("screen.tacznpcfire.editor.delete"),
                contains(x + listWidth - 82, controlY, 82, 18, mouseX, mouseY), selected);
        // The delete-selection control is registered only while something is checked, so clicking
        // its disabled drawing does nothing.
        if (selected) weaponPoolControls.add(new WeaponPoolControl(kind, -1, 8, x + listWidth - 82, controlY, 82, 18));

        int rowStart = y + 82;
        int rowY = rowStart;
        for (int index = 0; index < pool.size(); index++) {
            TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(index);
            // Blank entries are skipped, but index still counts them, so a control's index always
            // matches its pool position.
            if (entry == null || entry.stack == null || entry.stack.method_7960()) continue;
            int rowHeight = weaponPoolRowHeight(entry, listWidth);
            boolean hovered = contains(x, rowY, listWidth, rowHeight - 2, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(context, x, rowY, listWidth, rowHeight - 2,
                    checked.contains(entry), hovered);
            TaczNpcFireUiTheme.drawCheckbox(context, x + 4, rowY + 6, checked.contains(entry), true);
            context.method_51427(entry.stack, x + 22, rowY + 3);
            context.method_51431(field_22793, entry.stack, x + 22, rowY + 3);
            int deleteX = x + listWidth - 18;
            int percentX = deleteX - 78;
            int textY = rowY + 6;
            for (String line : DwEditorControlStyle.wrap(field_22793, entry.stack.method_7954().getString(),
                    Math.max(20, listWidth - 144))) {
                context.method_51433(field_22793, line, x + 42, textY, 0xFFE8EEF8, false);
                textY += 10;
            }
            TaczNpcFireUiTheme.drawVerticalDivider(context, percentX - 4, rowY + 2, 1, rowHeight - 6, 0x44596570);
            // The row-body hit stops 5 px before the percent column, so it does not overlap the
            // percent box or the x button.
            weaponPoolControls.add(new WeaponPoolControl(kind, index, 9, x, rowY, Math.max(1, percentX - x - 5), rowHeight - 2));
            // Centres the 18 px controls in the row; a row height of 24 gives an offset of 2.
            int controlY2 = rowY + (rowHeight - 2 - 18) / 2;
            // A single entry holds all the weight, so its percent is shown read-only.
            if (pool.size() == 1) {
                renderReadOnlyPercentBox(context, percentX, controlY2, 72, 18, entry.weight);
            } else {
                renderWeaponPoolPercentBox(context, mouseX, mouseY, kind, index, percentX, controlY2, 72, 18, entry.weight);
            }
            weaponPoolControls.add(new WeaponPoolControl(kind, index, 0, deleteX, controlY2, 18, 18));
            renderFlatButton(context, deleteX, controlY2, 18, 18, "x",
                    contains(deleteX, controlY2, 18, 18, mouseX, mouseY), true);
            rowY += rowHeight;
        }
        return weaponPoolRowsHeight(pool, listWidth);
    }

    private void renderArmorSelector(class_332 graphics, int mouseX, int mouseY, int x, int top, int width) {
        final WeaponPreviewLayout layout = weaponPreviewLayout(x, width, true);
        final boolean compact = !layout.sidePreview;
        final int leftWidth = layout.settingsWidth;
        final int contentWidth = leftWidth;
        final int previewX = layout.previewX;
        final int previewWidth = layout.previewWidth;

        final int selectorCardTop = top + 60;
        final int poolCount = draft.armorPool == null ? 0 : draft.armorPool.size();
        // Clamped before measuring and drawing, so a pool that shrank since the last frame cannot
        // leave the scroll offset past its end.
        armorPoolScroll = ArmorCategoryLayout.clampPoolScroll(poolCount, armorPoolScroll);
        final ArmorCategoryLayout.Metrics armorLayout = ArmorCategoryLayout.measure(poolCount, layout.sidePreview);
        final int wearableCardTop = selectorCardTop + 18;
        // Offsets used below, relative to selectorCardTop (top + 60): wearable slots +18, draft
        // card +130, draft slots +150, draft buttons +202, pool helper +238, batch row and column
        // headers +298, rows +322.
        final int wearableCardBottom = selectorCardTop + armorLayout.leftBottomOffset();

        final int draftCardTop = selectorCardTop + 130;
        final int h2HelperTop = selectorCardTop + 238;

        final int wearableSelectorTop = top;
        // The height works out to (top + 190 - 6) - top - 4 = 180 regardless of top, so the
        // Math.max floor of 36 never applies here.
        renderSectionPanel(graphics, x, wearableSelectorTop, leftWidth,
                Math.max(36, draftCardTop - 6 - wearableSelectorTop - 4),
                "screen.tacznpcfire.player_armor");
        addFrameHover(x, selectorCardTop - 1, Math.min(contentWidth, 190), 18, "tooltip.tacznpcfire.player_armor");

        rebuildArmorSlots(x, wearableCardTop, contentWidth);
        if (armorSlots.isEmpty()) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.no_armor"), x,
                    wearableCardTop + 4, 13159896, false);
        } else {
            for (GunSlot slot : armorSlots) {
                final int selectedX = slot.x - 2;
                final int selectedY = slot.y - 2;
                // Hover is tested on the 22-pixel cell drawn two pixels up and left of the slot
                // origin, matching the cell passed to renderArmorSlotCell.
                final boolean hovered = contains(selectedX, selectedY, 22, 22, mouseX, mouseY);
                renderArmorSlotCell(graphics, slot.stack, armorSlotIndexForStack(slot.stack),
                        selectedX, selectedY, 22, false, hovered);
            }
        }

        // The edited index is shown 1-based, so editingArmorPoolIndex 0 reads as set 1; -1 means a
        // new set is being composed.
        final String editTitle = editingArmorPoolIndex >= 0
                ? tr("screen.tacznpcfire.armor_pool_editing", editingArmorPoolIndex + 1)
                : tr("screen.tacznpcfire.armor_pool_new_set");
        final String draftText = tr("screen.tacznpcfire.armor_draft_set") + " - " + editTitle;
        final String clippedDraftText = trimToWidth(draftText, Math.min(contentWidth, 260));
        renderSectionPanelLiteral(graphics, x, draftCardTop - 6,
                leftWidth, Math.max(36, h2HelperTop - draftCardTop - 4), clippedDraftText);

        final int draftSlotsTop = selectorCardTop + 150;
        final int draftSlotSize = 24;
        // Stride is (contentWidth - 24) / 3 clamped to 50..58; with contentWidth 200 it is 176 / 3
        // = 58, so the four cells span 24 + 174 = 198 and start at x + (200 - 198) / 2 = x + 1.
        final int draftSlotStride = Math.max(50, Math.min(58, Math.max(1, contentWidth - 24) / 3));
        final int draftSlotsWidth = draftSlotSize + draftSlotStride * 3;
        // With contentWidth 150 the stride floors at 50, the span becomes 174 and the negative
        // offset -12 is clamped to 0, so the cells run past the centering width instead of
        // shifting left.
        int draftSlotX = x + Math.max(0, (Math.min(contentWidth, 260) - draftSlotsWidth) / 2);
        for (int slot = 0; slot < 4; slot++) {
            final class_1799 stack = armorDraftSlot(slot);
            final int cellX = draftSlotX - 2;
            final int cellY = draftSlotsTop - 2;
            final boolean selected = selectedArmorDraftSlot == slot;
            final boolean hovered = contains(cellX, cellY, draftSlotSize, draftSlotSize, mouseX, mouseY);
            renderArmorSlotCell(graphics, stack, slot, cellX, cellY, draftSlotSize,
                    selected, hovered);
            graphics.method_51433(field_22793, trimToWidth(tr(armorSlotLabelKey(slot)), 54),
                    cellX, draftSlotsTop + draftSlotSize + 2,
                    selected ? COLOR_ACCENT : COLOR_MUTED_TEXT, false);
            // Draft slot cells register actions 10 to 13, one per slot index, with no pool index.
            armorPoolControls.add(new ArmorPoolControl(-1, 10 + slot, cellX, cellY,
                    draftSlotSize, draftSlotSize, false));
            // The tooltip area of 50 by 42 covers both the 24-pixel cell and the label beneath it.
            addFrameHover(cellX, cellY, 50, 42, "tooltip.tacznpcfire.armor_draft_slot");
            draftSlotX += draftSlotStride;
        }

        final int draftButtonsTop = selectorCardTop + 202;
        final int draftButtonWidth = 82;
        final String addArmorLabel = editingArmorPoolIndex >= 0
                ? tr("screen.tacznpcfire.armor_pool_save_set")
                : tr("screen.tacznpcfire.armor_pool_add_set");
        // Action codes 1, 2 and 3 belong to the three draft buttons; the first is labelled save
        // while a pool set is being edited and add otherwise.
        addArmorPoolControl(graphics, mouseX, mouseY, -1, 1,
                x, draftButtonsTop, draftButtonWidth, addArmorLabel);
        addArmorPoolControl(graphics, mouseX, mouseY, -1, 2,
                x + draftButtonWidth + 8, draftButtonsTop, draftButtonWidth,
                tr("screen.tacznpcfire.armor_pool_clear_slot"));
        addArmorPoolControl(graphics, mouseX, mouseY, -1, 3,
                x + (draftButtonWidth + 8) * 2, draftButtonsTop, draftButtonWidth,
                tr("screen.tacznpcfire.armor_pool_clear_set"));
        final String poolLabel = armorPoolLabel();
        final int listTextWidth = Math.max(1, Math.min(420, leftWidth));
        final int poolWeight = WeightedPoolEditorModel.totalArmorPoolWeight(draft.armorPool);

        final int poolPanelTop = h2HelperTop - 6;
        // The pool panel stretches from helper top - 6 down to the layout's left bottom, i.e.
        // leftBottomOffset - 232 pixels, but never shorter than 36.
        final int poolPanelHeight = Math.max(36, wearableCardBottom - poolPanelTop);
        renderSectionPanelLiteral(graphics, x, poolPanelTop, leftWidth, poolPanelHeight,
                trimToWidth(poolLabel, listTextWidth));
        // The chance total, the event toggle (action 6) and the divider are drawn only when the
        // pool has entries.
        if (poolCount > 0) {
            graphics.method_51433(field_22793, trimToWidth(poolChanceTotalMessage(poolWeight), listTextWidth), x,
                    h2HelperTop + 18, poolChanceTotalColor(poolWeight), false);
            final int eventRowY = h2HelperTop + 34;
            final int eventStateX = x + 112;
            final int eventStateWidth = 52;
            renderPoolEventToggleRow(graphics, mouseX, mouseY, x, eventRowY,
                    eventStateX, eventStateWidth, draft.armorPoolApplyOnInitEvent);
            armorPoolControls.add(new ArmorPoolControl(-1, 6, eventStateX, eventRowY, eventStateWidth, 18, false));

            final int equalW = 58;
            TaczNpcFireUiTheme.drawHorizontalDivider(graphics, x + 4, h2HelperTop + 56,
                    Math.max(1, listTextWidth - 8), 1, 1716804968);
        }
        addFrameHover(x, h2HelperTop, listTextWidth, 52, "tooltip.tacznpcfire.armor_pool");

        final List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> armorPool = draft.armorPool;
        final int tableHeaderY = selectorCardTop + 298;
        // Runs before the all and any queries below so both are evaluated against the current pool
        // contents.
        armorChecked.retain(draft.armorPool);
        final int batchY = h2HelperTop + 60;
        final int equalX = x + listTextWidth - 146;
        // The equal button is always drawn but only enabled and registered (action 4) when the
        // pool has entries.
        renderFlatButton(graphics, equalX, batchY, 58, 18,
                tr("screen.tacznpcfire.weapon_pool_equal"),
                contains(equalX, batchY, 58, 18, mouseX, mouseY), poolCount > 0);
        if (poolCount > 0) {
            armorPoolControls.add(new ArmorPoolControl(-1, 4, equalX, batchY, 58, 18, false));
        }
        final boolean selectAll = armorChecked.all(draft.armorPool);
        TaczNpcFireUiTheme.drawCheckbox(graphics, x + 5, batchY + 3, selectAll, poolCount > 0);
        // The select-all checkbox (action 7) is registered even when the pool is empty.
        armorPoolControls.add(new ArmorPoolControl(-1, 7, x, batchY, 24, 18, false));
        final boolean canBatchDelete = armorChecked.any(draft.armorPool);
        final int batchDeleteX = x + listTextWidth - 82;
        renderFlatButton(graphics, batchDeleteX, batchY, 82, 18,
                tr("screen.tacznpcfire.editor.delete"),
                contains(batchDeleteX, batchY, 82, 18, mouseX, mouseY), canBatchDelete);
        // Batch delete (action 8) becomes a hit region only while at least one entry is checked,
        // so a disabled button cannot be clicked.
        if (canBatchDelete) {
            armorPoolControls.add(new ArmorPoolControl(-1, 8, batchDeleteX, batchY, 82, 18, false));
        }

        final int rowsTop = selectorCardTop + 322;
        renderArmorPoolColumnHeaders(graphics, x, tableHeaderY);
        // The list rectangle is kept in fields that outlive this call; its height is the visible
        // row count times the 30-pixel row height.
        armorPoolListX = x;
        armorPoolListY = rowsTop;
        armorPoolListWidth = listTextWidth;
        armorPoolListHeight = armorLayout.visiblePoolRows() * 30;
        if (armorPool == null || armorPool.isEmpty()) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.armor_pool_empty"), x,
                    rowsTop + 6, COLOR_MUTED_TEXT, false);
        } else {
            for (int row = 0; row < armorLayout.visiblePoolRows(); row++) {
                // A negative index means the pool ran out before the visible rows did, so the loop
                // stops there.
                final int index = ArmorCategoryLayout.poolIndexAtVisibleRow(armorPool.size(), armorPoolScroll, row);
                if (index < 0) {
                    break;
                }
                final int rowY = rowsTop + row * 30;
                renderArmorPoolRow(graphics, mouseX, mouseY, x, rowY, listTextWidth,
                        index, armorPool.get(index), armorLayout.maxPoolScroll() > 0);
            }
            if (armorLayout.maxPoolScroll() > 0) {
                renderArmorPoolScrollbar(graphics, rowsTop, armorLayout, armorPool.size());
            }
        }

        // A stacked preview sits 16 below the wearable card; a side preview starts at
        // selectorCardTop - 54, which is top + 6.
        final int previewY = compact ? wearableCardBottom + 16 : selectorCardTop - 54;
        renderNpcPreview(graphics, previewX, previewY, previewWidth, mouseX, mouseY, class_1799.field_8037,
                previewSkinPoolEntry(), previewArmorEntry());
    }

    private void renderArmorPoolColumnHeaders(class_332 graphics, int editXRight, int editY) {
        final int cellSize = 24;
        final int gap = 4;
        // Header icons start 30 pixels in and step 28 (24 cell plus 4 gap), the same columns used
        // by renderArmorPoolRow for the stacks.
        int x = editXRight + 30;
        for (int slot = 0; slot < 4; slot++) {
            final int iconX = x + ArmorCategoryLayout.centeredItemOffset(cellSize);
            renderArmorSlotLogo(graphics, slot, iconX, editY + 2);
            addFrameHover(x, editY, cellSize, 20, armorSlotLabelKey(slot));
            x += cellSize + gap;
        }
    }

    private void renderArmorPoolRow(class_332 graphics, int mouseX, int mouseY, int editXRight, int rowY, int width,
                                    int index, TaczNpcFirePolicySnapshot.ArmorPoolEntry entry, boolean hasScrollbar) {
        final int cellSize = 24;
        final int gap = 4;
        final int rowBottom = rowY + 29;
        // The right edge reserves 15 pixels when a scrollbar is shown and 4 otherwise; the hover
        // test and the edit outline use the same reduced width.
        final int contentRight = editXRight + width - (hasScrollbar ? 15 : 4);
        final boolean hovered = contains(editXRight, rowY, width - (hasScrollbar ? 15 : 4), 30, mouseX, mouseY);
        if (hovered || armorChecked.contains(entry)) {
            graphics.method_25294(editXRight, rowY, contentRight, rowBottom, 858601538);
        }
        TaczNpcFireUiTheme.drawHorizontalDivider(graphics, editXRight, rowBottom, contentRight - editXRight, 1,
                1429881421);
        if (editingArmorPoolIndex == index) {
            graphics.method_49601(editXRight, rowY, width - (hasScrollbar ? 15 : 4), 29, COLOR_ACCENT);
        }
        final boolean checked = armorChecked.contains(entry);
        TaczNpcFireUiTheme.drawCheckbox(graphics, editXRight + 5, rowY + 9, checked, true);
        // The row checkbox is a 24 by 30 region at the row's left edge with action 9 and the row's
        // pool index.
        armorPoolControls.add(new ArmorPoolControl(index, 9, editXRight, rowY, 24, 30, true));

        // Stacks are listed in head, chest, legs, feet order so the loop index matches the slot
        // numbers used by renderArmorSlotLogo.
        final List<class_1799> stacks = List.of(entry.head, entry.chest, entry.legs, entry.feet);
        int armorX = editXRight + 30;
        for (int slot = 0; slot < 4; slot++) {
            renderArmorSlotCell(graphics, stacks.get(slot), slot,
                    armorX, rowY + 3, cellSize, false, contains(armorX, rowY + 3, cellSize, cellSize, mouseX, mouseY));
            armorX += cellSize + gap;
        }

        final int deleteW = 18;
        final int editW = 42;
        final int percentW = 72;
        // Controls are laid out right to left from contentRight: with editXRight 10, width 300 and
        // no scrollbar, contentRight is 306, delete at 288, edit at 240 and the percent box at
        // 162.
        final int deleteX = contentRight - deleteW;
        final int editSetX = deleteX - editW - 6;
        final int percentX = editSetX - percentW - 6;
        final int controlsY = rowY + 7;
        // A single-entry pool gets a read-only percent box; otherwise the weight is editable in
        // the row.
        if (draft.armorPool != null && draft.armorPool.size() == 1) {
            renderReadOnlyPercentBox(graphics, percentX, controlsY, percentW, 16, entry.weight);
        } else {
            renderArmorPoolListPercentBox(graphics, mouseX, mouseY, index, percentX, controlsY, percentW, 16, entry.weight);
        }
        // Edit set uses action 5 and the x button uses action 0, both tied to this row's index.
        addArmorPoolListControl(graphics, mouseX, mouseY, index, 5, editSetX, controlsY, editW,
                tr("screen.tacznpcfire.armor_pool_edit_set"));
        addArmorPoolListControl(graphics, mouseX, mouseY, index, 0, deleteX, controlsY, deleteW, "x");
    }

    private void renderArmorPoolScrollbar(class_332 graphics, int rowsTop,
                                          ArmorCategoryLayout.Metrics layout, int poolCount) {
        final int viewHeight = layout.visiblePoolRows() * 30;
        final int x = armorPoolScrollbarX();
        final int trackWidth = 13;
        final int thumbHeight = ArmorCategoryLayout.poolScrollbarThumbHeight(poolCount);
        // The thumb offset comes from the pool size and the clamped scroll value, so it stays
        // inside the track of visiblePoolRows * 30 pixels.
        final int thumbY = rowsTop + ArmorCategoryLayout.poolScrollbarThumbOffset(poolCount, armorPoolScroll);
        TaczNpcFireUiTheme.drawScrollbar(graphics, x, rowsTop, trackWidth, viewHeight,
                thumbY, thumbHeight, armorPoolScrollbarDragging);
    }

    private void renderArmorSlotCell(class_332 graphics, class_1799 stack, int slot, int x, int y,
                                     int size, boolean selected, boolean hovered) {
        TaczNpcFireUiTheme.drawItemSlot(graphics, x, y, size, size, selected);
        int iconInset = ArmorCategoryLayout.centeredItemOffset(size);
        int iconX = x + iconInset;
        int iconY = y + iconInset;
        // A non-null stack for which method_7960 returns false is drawn as an item; anything else
        // falls back to the slot's outline logo.
        if (stack != null && !stack.method_7960()) {
            renderItemStackIsolated(graphics, stack, iconX, iconY);
        } else {
            renderArmorSlotLogo(graphics, slot, iconX, iconY);
        }
    }

    /**
     * Forces a white shader color while drawing the stack and its decorations so a tint set by
     * surrounding UI does not color the icon, then restores the previous four components in
     * finally even if drawing throws.
     */
    private void renderItemStackIsolated(class_332 graphics, class_1799 stack, int x, int y) {
        final float[] shaderColor = RenderSystem.getShaderColor();
        final float red = shaderColor[0];
        final float green = shaderColor[1];
        final float blue = shaderColor[2];
        final float alpha = shaderColor[3];
        try {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.method_51427(stack, x, y);
            graphics.method_51431(field_22793, stack, x, y);
        } finally {
            RenderSystem.setShaderColor(red, green, blue, alpha);
        }
    }

    private void renderArmorSlotLogo(class_332 graphics, int slot, int x, int y) {
        // Slots 1 to 3 pick their own logo; slot 0 and any out-of-range value share the default.
        final class_2960 logo = switch (slot) {
            case 1 -> class_1723.field_21670;
            case 2 -> class_1723.field_21671;
            case 3 -> class_1723.field_21672;
            default -> class_1723.field_21669;
        };
        // The sprite is looked up through method_1549 with field_21668 and drawn at 16 by 16.
        graphics.method_25298(x, y, 0, 16, 16,
                class_310.method_1551().method_1549(class_1723.field_21668).apply(logo));
    }

    /**
     * The skin card grows with the number of pool entries, and every control is recorded into
     * skinPoolControls as it is drawn, so clickable areas match the current layout.
     */
    private void renderVisualSelector(class_332 graphics, int mouseX, int mouseY, int x, int y, int width) {
        int boxWidth = TaczNpcFireVisualLayout.bodyWidth(width);
        int skinCardHeight = TaczNpcFireVisualLayout.skinHeight(draft.skinPool == null ? 0 : draft.skinPool.size());
        int cardX = x - 8;
        TaczNpcFireVisualLayout.CardStack cards = TaczNpcFireVisualLayout.cardStack(cardX, y, boxWidth, skinCardHeight);
        int skinCardWidth = cards.skin().width();
        DwEditorControlStyle.panelSection(graphics, this.field_22793, cards.skin().x(), cards.skin().y(), skinCardWidth, skinCardHeight, tr("screen.tacznpcfire.visual_pool"));
        TaczNpcFireUiTheme.drawHorizontalDivider(graphics, cardX + 8, y + 112, Math.max(1, skinCardWidth - 16), 1, 1716804968);
        int statusY = y + 30;
        for (String line : DwEditorControlStyle.wrap(this.field_22793, tr("screen.tacznpcfire.visual_pool_status"), skinCardWidth - 20)) {
            graphics.method_51433(this.field_22793, line, cardX + 10, statusY, COLOR_MUTED_TEXT, false);
            statusY += 10;
        }
        addFrameHover(x, y, boxWidth, 46, "tooltip.tacznpcfire.visual_selection");
        // The row area is at least 338 wide. At that width chanceX is rowX+244, deleteX rowX+314,
        // valueX rowX+96, and modelToggleX is max(rowX+156, rowX+144) = rowX+156, so the model
        // button never overlaps the value column.
        int rowAreaWidth = Math.max(338, skinCardWidth - 20);
        int rowX = cardX + 10;
        int inputY = y + 58;
        // The label follows the new-entry source mode: URL mode (2) asks for a skin URL, any other
        // mode for a texture path.
        graphics.method_51433(this.field_22793, tr(visualSkinSourceMode == 2 ? "screen.tacznpcfire.visual_skin_url" : "screen.tacznpcfire.visual_texture_path"), rowX, inputY, COLOR_TEXT, false);
        int addX = rowX + rowAreaWidth - 20;
        addSkinPoolControl(graphics, mouseX, mouseY, -1, 1, addX, inputY + 16, 20, "+");
        int chanceWidth = 64;
        int deleteWidth = 18;
        int gap = 6;
        int sourceWidth = 66;
        int sourceX = rowX + 24;
        int valueX = sourceX + sourceWidth + gap;
        int chanceX = rowX + rowAreaWidth - chanceWidth - deleteWidth - gap * 2;
        int modelToggleX = Math.max(valueX + 52 + 8, chanceX - 94 - gap);
        addSkinPoolControl(graphics, mouseX, mouseY, -1, 21, sourceX, inputY + 16, sourceWidth, skinSourceLabel(visualSkinSourceMode));
        addFrameHover(sourceX, inputY + 15, sourceWidth, 18, "tooltip.tacznpcfire.visual_skin_source");
        int modelLineY = inputY + 40;
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.visual_model_type"), valueX, modelLineY + 6, COLOR_MUTED_TEXT, false);
        addSkinPoolControl(graphics, mouseX, mouseY, -1, 31, modelToggleX, modelLineY + 2, 94, skinModelButtonLabel(newSkinPoolModelMapping, newSkinPoolModelType));
        addFrameHover(valueX, modelLineY + 1, rowAreaWidth, 18, "tooltip.tacznpcfire.visual_model_type");
        String summary = visualPoolLabel();
        int summaryY = y + 122;
        int poolTotal = WeightedPoolEditorModel.totalSkinPoolWeight(draft.skinPool);
        boolean poolHasEntries = draft.skinPool != null && !draft.skinPool.isEmpty();
        // The summary is colored by the pool's weight total only when there are entries; an empty
        // pool always gets the plain text color.
        graphics.method_51433(this.field_22793, trimToWidth(summary, rowAreaWidth), rowX, summaryY, poolHasEntries ? poolChanceTotalColor(poolTotal) : COLOR_MUTED_TEXT, false);
        if (poolHasEntries) {
            graphics.method_51433(this.field_22793, trimToWidth(poolChanceTotalMessage(poolTotal), rowAreaWidth), rowX, summaryY + 18, poolChanceTotalColor(poolTotal), false);
            int initEventLabelY = summaryY + 34;
            int initEventButtonX = rowX + 112;
            int initEventButtonWidth = 52;
            // The init-event toggle is drawn and made clickable (action 3) only when the pool has
            // entries.
            renderPoolEventToggleRow(graphics, mouseX, mouseY, rowX, initEventLabelY, initEventButtonX, initEventButtonWidth, draft.skinPoolApplyOnInitEvent);
            skinPoolControls.add(new SkinPoolControl(-1, 3, initEventButtonX, initEventLabelY, initEventButtonWidth, 18));
        }
        addFrameHover(rowX, summaryY, rowAreaWidth, 52, "tooltip.tacznpcfire.visual_pool");
        // Runs before any checked state is read below, so select-all and delete-selected see the
        // selection against the current pool.
        skinChecked.retain(draft.skinPool);
        int checkY = summaryY + 60;
        int bulkWidth = 58;
        int bulkX = rowX + rowAreaWidth - 146;
        // The equal-weights button is always drawn, but greyed out and not clickable (no action 2
        // control) when the pool is empty.
        renderFlatButton(graphics, bulkX, checkY, bulkWidth, 18, tr("screen.tacznpcfire.weapon_pool_equal"), contains(bulkX, checkY, bulkWidth, 18, mouseX, mouseY), poolHasEntries);
        if (poolHasEntries) {
            skinPoolControls.add(new SkinPoolControl(-1, 2, bulkX, checkY, bulkWidth, 18));
        }
        TaczNpcFireUiTheme.drawCheckbox(graphics, rowX + 4, checkY + 3, skinChecked.all(draft.skinPool), poolHasEntries);
        // The select-all checkbox (action 7) is always registered, even for an empty pool, while
        // the delete-selected button (action 8) is only clickable once something is checked.
        skinPoolControls.add(new SkinPoolControl(-1, 7, rowX, checkY, 22, 18));
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.editor.select_all"), rowX + 24, checkY + 5, COLOR_MUTED_TEXT, false);
        boolean selectedAny = skinChecked.any(draft.skinPool);
        renderFlatButton(graphics, rowX + rowAreaWidth - 82, checkY, 82, 18, tr("screen.tacznpcfire.editor.delete"), contains(rowX + rowAreaWidth - 82, checkY, 82, 18, mouseX, mouseY), selectedAny);
        if (selectedAny) {
            skinPoolControls.add(new SkinPoolControl(-1, 8, rowX + rowAreaWidth - 82, checkY, 82, 18));
        }
        int rowY = summaryY + 84;
        int deleteX = chanceX + chanceWidth + gap;
        TaczNpcFirePolicySnapshot.SkinPoolEntry preview = previewSkinPoolEntry();
        renderNpcPreview(graphics, cards.preview().x(), cards.preview().y() + 6, cards.preview().width(), mouseX, mouseY, class_1799.field_8037, preview);
        List<TaczNpcFirePolicySnapshot.SkinPoolEntry> skins = draft.skinPool;
        int skinCount = skins == null ? 0 : skins.size();
        // Each row is 42 tall on a 46 step, and its Y comes from its index, so a null entry is
        // skipped but still leaves its gap.
        for (int index = 0; index < skinCount; index++) {
            TaczNpcFirePolicySnapshot.SkinPoolEntry entry = skins.get(index);
            if (entry == null) {
                continue;
            }
            int entryY = rowY + index * 46;
            boolean rowHovered = contains(rowX, entryY, rowAreaWidth, 42, mouseX, mouseY);
            boolean entryChecked = skinChecked.contains(entry);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, rowX, entryY, rowAreaWidth, 41, entryChecked, rowHovered);
            TaczNpcFireUiTheme.drawCheckbox(graphics, rowX + 4, entryY + 5, skinChecked.contains(entry), true);
            skinPoolControls.add(new SkinPoolControl(index, 9, rowX, entryY, 22, 42));
            // A single entry gets a read-only percent box, since there is no other entry to share
            // the weight with.
            if (skinCount == 1) {
                renderReadOnlyPercentBox(graphics, chanceX, entryY + 3, chanceWidth, 16, entry.weight);
            } else {
                renderSkinPoolPercentBox(graphics, mouseX, mouseY, index, chanceX, entryY + 3, chanceWidth, 16, entry.weight);
            }
            addSkinPoolControl(graphics, mouseX, mouseY, index, 20, sourceX, entryY + 3, sourceWidth, skinSourceLabel(entry.skinType));
            addSkinPoolControl(graphics, mouseX, mouseY, index, 0, deleteX, entryY + 3, deleteWidth, "x");
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.visual_model_type"), valueX, entryY + 28, COLOR_MUTED_TEXT, false);
            addSkinPoolControl(graphics, mouseX, mouseY, index, 31, modelToggleX, entryY + 24, 94, skinModelButtonLabel(entry.modelMappingEnabled, entry.model));
            addFrameHover(valueX, entryY + 23, rowAreaWidth, 18, "tooltip.tacznpcfire.visual_model_type");
            addFrameHover(rowX, entryY, rowAreaWidth, 42, "tooltip.tacznpcfire.visual_pool");
        }
        if (skinCount == 0) {
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.visual_pool_empty"), rowX, rowY + 6, COLOR_MUTED_TEXT, false);
        }
    }

    /**
     * Height of one weapon row, driven by how many lines the item name wraps into. Example: width
     * 300 gives a name width of 156; a one-line name gives 12+10=22, raised to the 24 minimum, and
     * three lines give 42. Widths under 220 are treated as 220 and widths above 520 as 520, and an
     * empty or missing stack adds nothing.
     */
    private int weaponPoolRowHeight(TaczNpcFirePolicySnapshot.WeaponPoolEntry entry, int width) {
        if (entry == null || entry.stack == null || entry.stack.method_7960()) {
            return 0;
        }
        int poolWidth = Math.max(220, width);
        int fullWidth = Math.min(520, poolWidth);
        int nameW = Math.max(20, fullWidth - 144);
        int lines = DwEditorControlStyle.wrap(this.field_22793, entry.stack.method_7954().getString(), nameW).size();
        return Math.max(24, 12 + lines * 10);
    }

    /**
     * An empty or missing pool takes 38; otherwise 86 of fixed space plus each row, so two
     * one-line rows give 86+24+24=134.
     */
    private int weaponPoolRowsHeight(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool, int width) {
        if (pool == null || pool.isEmpty()) {
            return 38;
        }
        int total = 86;
        for (TaczNpcFirePolicySnapshot.WeaponPoolEntry entry : pool) {
            total += weaponPoolRowHeight(entry, width);
        }
        return total;
    }

    private int armorCategoryContentHeight(int width) {
        int armorCount = draft.armorPool == null ? 0 : draft.armorPool.size();
        boolean sidePreview = weaponUsesSidePreview(width, true);
        return ArmorCategoryLayout.measure(armorCount, sidePreview).requiredContentHeightFromSectionTop(60);
    }

    /**
     * Lays the cards out at origin 0,0 so the stack's bottom equals its height, then adds 18
     * padding.
     */
    private int visualCategoryContentHeight(int width) {
        int skinCount = draft.skinPool == null ? 0 : draft.skinPool.size();
        TaczNpcFireVisualLayout.CardStack cards = TaczNpcFireVisualLayout.cardStack(0, 0, width, TaczNpcFireVisualLayout.skinHeight(skinCount));
        return cards.bottom() + 18;
    }

    private void renderManualSkinSource(class_332 graphics, int x, int y, int width) {
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.visual_texture_path"), x, y, COLOR_TEXT, false);
        graphics.method_51433(this.field_22793, trimToWidth(tr("tooltip.tacznpcfire.visual_pool_add_skin"), width), x, y + 20, COLOR_MUTED_TEXT, false);
    }

    /**
     * Copies typed text into the draft before any change to the pool. A bad URL is still stored,
     * and only a status message is raised, so with several bad rows the last one's message
     * remains.
     */
    private void syncSkinPoolValueRowsFromWidgets() {
        if (newSkinPoolValueBox != null) {
            newSkinPoolValueInput = getBoxValue(newSkinPoolValueBox).trim();
        }
        List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool = draft.skinPool;
        if (pool == null || pool.isEmpty()) {
            return;
        }
        for (SkinPoolValueBox row : skinPoolValueBoxes) {
            // Skips boxes whose index no longer fits the pool, for example after entries were
            // removed since the widgets were built.
            if (row == null || row.box == null || row.index < 0 || row.index >= pool.size()) {
                continue;
            }
            TaczNpcFirePolicySnapshot.SkinPoolEntry entry = pool.get(row.index);
            if (entry == null) {
                continue;
            }
            updateSkinPoolEntryValue(entry, getBoxValue(row.box));
            if (entry.skinType == 2 && !TaczNpcFirePolicySnapshot.isHttpSkinUrl(entry.url)) {
                targetJsonStatus = "Invalid skin URL in row " + (row.index + 1) + ": use http:// or https://.";
                targetJsonStatusColor = 16764006;
            }
        }
    }

    /**
     * Rewrites the entry for its normalized source type: the value goes into texture for type 0 or
     * url for type 2, the other field and player are cleared, model mapping is forced on and the
     * label is rebuilt.
     */
    private void updateSkinPoolEntryValue(TaczNpcFirePolicySnapshot.SkinPoolEntry entry, String rawValue) {
        if (entry == null) {
            return;
        }
        String value = rawValue == null ? "" : rawValue.trim();
        entry.skinType = normalizeSkinSource(entry.skinType);
        entry.texture = entry.skinType == 0 ? value : "";
        entry.url = entry.skinType == 2 ? value : "";
        entry.player = "";
        entry.model = TaczNpcFirePolicySnapshot.normalizeSkinModelType(entry.model);
        entry.modelMappingEnabled = true;
        entry.label = skinPoolEntryLabel(entry.texture, entry.url, "", entry.model);
    }

    /**
     * Returns null for blank input; otherwise builds an entry from the input row's source mode and
     * model with a starting weight of 10000, which addSkinPoolEntry then passes to
     * normalizeSkinPoolPercent together with the rest of the pool.
     */
    private TaczNpcFirePolicySnapshot.SkinPoolEntry newSkinPoolEntryFromInput() {
        String raw = newSkinPoolValueBox == null ? "" : getBoxValue(newSkinPoolValueBox).trim();
        if (raw.isBlank()) {
            return null;
        }
        String model = TaczNpcFirePolicySnapshot.normalizeSkinModelType(newSkinPoolModelType);
        int sourceType = normalizeSkinSource(visualSkinSourceMode);
        String texture = sourceType == 0 ? raw : "";
        String url = sourceType == 2 ? raw : "";
        return new TaczNpcFirePolicySnapshot.SkinPoolEntry(sourceType, texture, url, "", "", "", model, skinPoolEntryLabel(texture, url, "", model), 10000, true);
    }

    private void addNewSkinPoolEntryFromInput() {
        // Syncs first, so a URL error raised by the sync is kept: the generic prompt below is set
        // only when no status is pending.
        syncSkinPoolValueRowsFromWidgets();
        TaczNpcFirePolicySnapshot.SkinPoolEntry entry = newSkinPoolEntryFromInput();
        if (entry == null || !entry.isUsable()) {
            if (targetJsonStatus == null || targetJsonStatus.isBlank()) {
                targetJsonStatus = normalizeSkinSource(visualSkinSourceMode) == 2
                        ? "Enter a valid http:// or https:// skin URL."
                        : "Enter a skin texture path first.";
                targetJsonStatusColor = 16764006;
            }
            return;
        }
        // The path check runs before adding, but its message is applied afterwards so that it
        // replaces the "Skin added" status that addSkinPoolEntry sets.
        String entryTexturePathProblem = entry.skinType == 0
                ? CustomNpcSkinResource.persistentTexturePathProblem(entry.texture) : "";
        addSkinPoolEntry(entry);
        if (!entryTexturePathProblem.isBlank()) {
            targetJsonStatus = entryTexturePathProblem;
            targetJsonStatusColor = 16764006;
        }
    }

    private void cycleSkinPoolEntryType(int skinPoolIndex) {
        syncSkinPoolValueRowsFromWidgets();
        // A negative index means the new-entry row, so only the input mode flips and no pool entry
        // changes.
        if (skinPoolIndex < 0) {
            visualSkinSourceMode = nextSkinSource(visualSkinSourceMode);
            targetJsonStatus = "";
            method_37067();
            method_25426();
            return;
        }
        if (draft.skinPool == null || skinPoolIndex >= draft.skinPool.size()) {
            return;
        }
        TaczNpcFirePolicySnapshot.SkinPoolEntry entry = draft.skinPool.get(skinPoolIndex);
        if (entry == null) {
            return;
        }
        // Reads the value before the type changes, so typed text carries over: a texture path
        // becomes the URL when the type switches to 2, and back again.
        String previousValue = skinPoolEntryValue(entry);
        entry.skinType = nextSkinSource(entry.skinType);
        entry.texture = entry.skinType == 0 ? previousValue : "";
        entry.url = entry.skinType == 2 ? previousValue : "";
        entry.player = "";
        entry.label = skinPoolEntryLabel(entry.texture, entry.url, "", entry.model);
        targetJsonStatus = "";
        method_37067();
        method_25426();
    }

    /**
     * Prefers the entry chosen by visualPreviewSkinPoolIndex if it is usable, then the first
     * usable entry, and returns null when none exists or the pool is missing.
     */
    private TaczNpcFirePolicySnapshot.SkinPoolEntry previewSkinPoolEntry() {
        List<TaczNpcFirePolicySnapshot.SkinPoolEntry> skins = draft.skinPool;
        if (skins == null) {
            return null;
        }
        if (visualPreviewSkinPoolIndex >= 0 && visualPreviewSkinPoolIndex < skins.size()) {
            TaczNpcFirePolicySnapshot.SkinPoolEntry checked = skins.get(visualPreviewSkinPoolIndex);
            if (checked != null && checked.isUsable()) {
                return checked;
            }
        }
        for (TaczNpcFirePolicySnapshot.SkinPoolEntry entry : skins) {
            if (entry != null && entry.isUsable()) {
                return entry;
            }
        }
        return null;
    }

    // Toggles between texture (0) and URL (2) sources.
    private static int nextSkinSource(int currentValue) {
        int sourceType = normalizeSkinSource(currentValue);
        return sourceType == 0 ? 2 : 0;
    }

    private static int normalizeSkinSource(int rawValue) {
        return rawValue == 2 ? 2 : 0;
    }

    /**
     * Returns 512 whatever the type.
     */
    private static int skinSourceMaxLength(int skinType) {
        return 512;
    }

    private static String skinSourceLabel(int skinType) {
        return normalizeSkinSource(skinType) == 2 ? "URL" : "Texture";
    }

    private static String skinPoolEntryValue(TaczNpcFirePolicySnapshot.SkinPoolEntry entry) {
        if (entry == null) {
            return "";
        }
        return entry.sourceValue();
    }

    /**
     * The label depends only on the normalized model: "alex" gets the alex text, and every other
     * value the steve text.
     */
    private String skinModelButtonLabel(boolean enabled, String model) {
        return "alex".equals(TaczNpcFirePolicySnapshot.normalizeSkinModelType(model)) ? tr("screen.tacznpcfire.visual_model_alex") : tr("screen.tacznpcfire.visual_model_steve");
    }

    private void cycleNewSkinPoolModelType() {
        if ("steve".equals(TaczNpcFirePolicySnapshot.normalizeSkinModelType(newSkinPoolModelType))) {
            newSkinPoolModelType = "alex";
        } else {
            newSkinPoolModelType = "steve";
        }
    }

    /**
     * Switching the model also turns mapping on and rebuilds the label, since the label includes
     * the model.
     */
    private void cycleSkinPoolEntryModelType(TaczNpcFirePolicySnapshot.SkinPoolEntry entry) {
        if (entry == null) {
            return;
        }
        entry.modelMappingEnabled = true;
        if ("steve".equals(TaczNpcFirePolicySnapshot.normalizeSkinModelType(entry.model))) {
            entry.model = "alex";
        } else {
            entry.model = "steve";
        }
        entry.label = skinPoolEntryLabel(entry.texture, entry.url, "", entry.model);
    }

    /**
     * Reads the search box when it exists, else the stored skinTextureSearch. A non-blank value
     * becomes a texture-type entry with weight 10000, built through the constructor overload
     * without the mapping flag.
     */
    private TaczNpcFirePolicySnapshot.SkinPoolEntry selectedSkinPoolEntry() {
        String search = skinTextureSearchBox != null ? getBoxValue(skinTextureSearchBox) : skinTextureSearch;
        search = search == null ? "" : search.trim();
        if (search.isBlank()) {
            return null;
        }
        return new TaczNpcFirePolicySnapshot.SkinPoolEntry(0, search, "", "", "", "", "", skinPoolEntryLabel(search, "", "", ""), 10000);
    }

    private void addSelectedSkinToPool() {
        TaczNpcFirePolicySnapshot.SkinPoolEntry entry = selectedSkinPoolEntry();
        if (entry == null || !entry.isUsable()) {
            targetJsonStatus = "Enter a skin texture path first.";
            targetJsonStatusColor = 16764006;
            return;
        }
        addSkinPoolEntry(entry);
    }

    /**
     * Rejects an entry whose key() matches one already in the pool and only sets a status.
     * Otherwise it creates the list if missing, normalizes percentages across the pool and makes
     * the new entry the preview.
     */
    private void addSkinPoolEntry(TaczNpcFirePolicySnapshot.SkinPoolEntry entry) {
        if (draft.skinPool == null) {
            draft.skinPool = new ArrayList<>();
        }
        for (TaczNpcFirePolicySnapshot.SkinPoolEntry existing : draft.skinPool) {
            if (existing != null && existing.key().equals(entry.key())) {
                targetJsonStatus = "Skin is already in the pool.";
                targetJsonStatusColor = 16764006;
                return;
            }
        }
        draft.skinPool.add(entry);
        TaczNpcFirePolicySnapshot.normalizeSkinPoolPercent(draft.skinPool);
        visualPreviewSkinPoolIndex = draft.skinPool.size() - 1;
        // Resets the input row to its defaults (empty value, mapping on, steve), ready for the
        // next entry.
        if (newSkinPoolValueBox != null) {
            setBoxValue(newSkinPoolValueBox, "");
        }
        newSkinPoolValueInput = "";
        newSkinPoolModelMapping = true;
        newSkinPoolModelType = "steve";
        targetJsonStatus = "Skin added: " + entry.label;
        targetJsonStatusColor = COLOR_ACCENT;
        method_37067();
        method_25426();
    }

    /**
     * Fixed 40 plus 14 per motion line, counting a missing or empty set as one line: null gives 54
     * and three motions give 82.
     */
    private static int motionSetHeight(List<String> motionSet) {
        int lines = motionSet == null || motionSet.isEmpty() ? 1 : motionSet.size();
        return 40 + lines * 14;
    }

    /**
     * Ranged pools need at least 382, and melee pools at least 520 plus the motion list of the
     * stack picked from the melee pool. Example for a ranged pool with two one-line rows: max(382,
     * 266+134) = 400.
     */
    private int weaponCategoryContentHeight(int width, boolean melee) {
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = melee ? draft.meleeWeaponPool : draft.rangedWeaponPool;
        WeaponPreviewLayout layout = weaponPreviewLayout(0, width, melee);
        int poolHeight = weaponPoolRowsHeight(pool, layout.settingsWidth);
        if (!melee) {
            return Math.max(382, 266 + poolHeight);
        }
        class_1799 selectedStack = poolPreviewStack(draft.meleeWeaponPool, selectedMeleeStack);
        int motionHeight = motionSetHeight(meleeMotionSet(selectedStack));
        return Math.max(520, 330 + poolHeight + motionHeight);
    }

    /**
     * Every button made here is 16 tall, always enabled, and registered with the same bounds it is
     * drawn at.
     */
    private void addSkinPoolControl(class_332 graphics, int mouseX, int mouseY, int index, int action, int x, int y, int width, String label) {
        skinPoolControls.add(new SkinPoolControl(index, action, x, y, width, 16));
        renderFlatButton(graphics, x, y, width, 16, label, contains(x, y, width, 16, mouseX, mouseY), true);
    }

    private void addArmorPoolControl(class_332 graphics, int mouseX, int mouseY, int index, int action, int x, int y, int width, String label) {
        // The control is recorded with a fixed height of 16 and poolListClipped false, so a click
        // on it counts wherever the mouse is on screen.
        armorPoolControls.add(new ArmorPoolControl(index, action, x, y, width, 16, false));
        renderFlatButton(graphics, x, y, width, 16, label, contains(x, y, width, 16, mouseX, mouseY), true);
    }

    private void addArmorPoolListControl(class_332 graphics, int mouseX, int mouseY, int index, int action, int x, int y, int width, String label) {
        armorPoolControls.add(new ArmorPoolControl(index, action, x, y, width, 16, true));
        // A list row button is highlighted only while the mouse is inside both the list area and
        // the button, so a row drawn past the list edge does not react.
        boolean enabled = armorPoolListContains(mouseX, mouseY) && contains(x, y, width, 16, mouseX, mouseY);
        renderFlatButton(graphics, x, y, width, 16, label, enabled, true);
    }

    private void renderReadOnlyPercentBox(class_332 graphics, int x, int y, int width, int height, int pointWeight) {
        renderInputFrame(graphics, x, y, width, height, false, false);
        // Text is inset by 3 pixels and trimmed to width - 6. Vertical offset is (height - 8) / 2,
        // for example 3 for a height of 14. No region is recorded, so this box cannot receive
        // input.
        graphics.method_51433(field_22793, trimToWidth(WeightedPoolEditorModel.formatPoolPercent(pointWeight), width - 6),
                x + 3, y + (height - 8) / 2, COLOR_MUTED_TEXT, false);
    }

    private void renderWeaponPoolPercentBox(class_332 graphics, int mouseX, int mouseY, WeaponPoolKind kind, int index, int x, int y, int width, int height, int pointWeight) {
        // The box is in edit mode only when the active edit matches both the pool kind and the
        // index, because the three weapon kinds reuse the same indices.
        boolean active = activeWeaponPoolPercentEdit != null && activeWeaponPoolPercentEdit.kind == kind && activeWeaponPoolPercentEdit.index == index;
        boolean hovered = contains(x, y, width, height, mouseX, mouseY);
        renderInputFrame(graphics, x, y, width, height, active || hovered, true);
        String text = active ? percentEditDisplayText(activeWeaponPoolPercentEdit) : WeightedPoolEditorModel.formatPoolPercent(pointWeight);
        graphics.method_51433(field_22793, trimToWidth(text, width - 6), x + 3, y + (height - 8) / 2, COLOR_TEXT, false);
        // Recording the region after drawing lets a click in the next input event find this box by
        // kind and index.
        weaponPoolPercentRegions.add(new WeaponPoolPercentRegion(kind, index, x, y, width, height));
    }

    private void renderSkinPoolPercentBox(class_332 graphics, int mouseX, int mouseY, int index, int x, int y, int width, int height, int pointWeight) {
        boolean active = activeSkinPoolPercentEdit != null && activeSkinPoolPercentEdit.index == index;
        boolean hovered = contains(x, y, width, height, mouseX, mouseY);
        renderInputFrame(graphics, x, y, width, height, active || hovered, true);
        String text = active ? percentEditDisplayText(activeSkinPoolPercentEdit) : WeightedPoolEditorModel.formatPoolPercent(pointWeight);
        graphics.method_51433(field_22793, trimToWidth(text, width - 6), x + 3, y + (height - 8) / 2, COLOR_TEXT, false);
        skinPoolPercentRegions.add(new SkinPoolPercentRegion(index, x, y, width, height));
    }

    private void renderArmorPoolListPercentBox(class_332 graphics, int mouseX, int mouseY, int index, int x, int y, int width, int height, int pointWeight) {
        renderArmorPoolPercentBox(graphics, mouseX, mouseY, index, x, y, width, height, pointWeight, true);
    }

    private void renderArmorPoolPercentBox(class_332 graphics, int mouseX, int mouseY, int index, int x, int y, int width, int height, int pointWeight, boolean poolListClipped) {
        boolean active = activeArmorPoolPercentEdit != null && activeArmorPoolPercentEdit.index == index;
        // For clipped boxes, hover also needs armorPoolListContains, so a row outside the list
        // area is not highlighted even if the mouse is over its rectangle.
        boolean hovered = (!poolListClipped || armorPoolListContains(mouseX, mouseY))
                && contains(x, y, width, height, mouseX, mouseY);
        renderInputFrame(graphics, x, y, width, height, active || hovered, true);
        String text = active ? percentEditDisplayText(activeArmorPoolPercentEdit) : WeightedPoolEditorModel.formatPoolPercent(pointWeight);
        graphics.method_51433(field_22793, trimToWidth(text, width - 6), x + 3, y + (height - 8) / 2, COLOR_TEXT, false);
        armorPoolPercentRegions.add(new ArmorPoolPercentRegion(index, x, y, width, height, poolListClipped));
    }

    private String percentEditDisplayText(WeaponPoolPercentEdit edit) {
        if (edit == null) {
            return "";
        }
        String value = edit.text == null ? "" : edit.text;
        // The cursor is clamped again because the edit's text and cursor fields can change after
        // construction.
        int cursor = clampCursor(edit.cursor, value);
        // Inserts "_" at the cursor: text "25" with cursor 1 shows as "2_5", and an empty text
        // shows as "_".
        return value.substring(0, cursor) + "_" + value.substring(cursor);
    }

    private String percentEditDisplayText(SkinPoolPercentEdit edit) {
        if (edit == null) {
            return "";
        }
        String value = edit.text == null ? "" : edit.text;
        int cursor = clampCursor(edit.cursor, value);
        return value.substring(0, cursor) + "_" + value.substring(cursor);
    }

    private String percentEditDisplayText(ArmorPoolPercentEdit edit) {
        if (edit == null) {
            return "";
        }
        String value = edit.text == null ? "" : edit.text;
        int cursor = clampCursor(edit.cursor, value);
        return value.substring(0, cursor) + "_" + value.substring(cursor);
    }

    private void renderNpcPreview(class_332 graphics, int x, int y, int width, int mouseX, int mouseY, class_1799 statusOffhand) {
        // Shortest form: the given stack goes to the main hand, previewSkinPoolEntry supplies the
        // skin, and no armor entry is applied.
        renderNpcPreview(graphics, x, y, width, mouseX, mouseY, statusOffhand, previewSkinPoolEntry(), null);
    }

    private void renderNpcPreview(class_332 graphics, int x, int y, int width, int mouseX, int mouseY,
            class_1799 mainHandPreview, TaczNpcFirePolicySnapshot.SkinPoolEntry previewSkin) {
        renderNpcPreview(graphics, x, y, width, mouseX, mouseY, mainHandPreview, previewSkin, null);
    }

    private void renderNpcPreview(class_332 graphics, int x, int y, int width, int mouseX, int mouseY,
            class_1799 mainHandPreview, TaczNpcFirePolicySnapshot.SkinPoolEntry previewSkin,
            TaczNpcFirePolicySnapshot.ArmorPoolEntry previewArmorEntry) {
        // When previewNpc yields nothing, only a notice and the tooltip hover area are drawn.
        class_1309 npc = previewNpc();
        if (npc == null) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.preview_unavailable"), x, y, 13159896, false);
            addFrameHover(x, y - 1, Math.min(width, 170), 18, "tooltip.tacznpcfire.npc_preview");
            return;
        }
        // The card is at least 120 wide and a fixed 222 tall, and the scissor below keeps the
        // entity inside it.
        int cardWidth = Math.max(120, width);
        TaczNpcFireUiTheme.drawSection(graphics, field_22793, x, y - 6, cardWidth, 222,
                tr("screen.tacznpcfire.npc_preview"));
        addFrameHover(x, y - 1, Math.min(width, 170), 18, "tooltip.tacznpcfire.npc_preview");
        class_1799 previewMainHand = mainHandPreview == null ? class_1799.field_8037 : mainHandPreview.method_46651(1);
        // An offhand candidate exists only on the GUN category with dual wield on in the draft.
        class_1799 previewLeftHand = activeCategory == Category.GUN && draft.dualWieldTacz
                ? gunPreviewStack(true) : class_1799.field_8037;
        // If the left-hand candidate is a native pair, it replaces the main-hand stack. That main
        // hand is then a native pair, which forces the offhand empty below, so a pair is shown
        // once and not in both hands.
        if (DwGunLoadout.isNativePair(previewLeftHand)) {
            previewMainHand = previewLeftHand.method_46651(1);
        }
        // The offhand gets the left candidate only when the main hand is not a native pair and
        // DwGunLoadout.eligible accepts the candidate for the offhand; otherwise it stays empty.
        class_1799 previewOffhand = DwGunLoadout.isNativePair(previewMainHand)
                ? class_1799.field_8037
                : DwGunLoadout.eligible(previewLeftHand, true)
                ? previewLeftHand.method_46651(1)
                : class_1799.field_8037;
        class_1309 previewNpc = createPreviewModelEntity(npc, previewSkin);
        // Drawing stops unless the safety check accepts the preview as detached from the source
        // NPC, so the equipment and skin changes below are only made on the separate preview
        // entity.
        if (!CustomNpcPreviewSafety.isDetached(npc, previewNpc)) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.preview_failed"), x + 10, y + 18, 16740464, false);
            return;
        }
        Object previewDisplay = findCustomNpcDisplay(previewNpc);
        // For example, width 200 gives cardWidth 200, previewX = x + 100 and previewSize =
        // clamp(200 / 4 + 8, 32, 64) = 58. A width of 400 caps the size at 64.
        int previewX = x + Math.max(34, cardWidth / 2);
        int previewY = y + 120;
        int previewSize = Math.max(32, Math.min(64, width / 4 + 8));
        // When following the mouse, the angles are the offsets from the preview anchor, with pitch
        // measured from 68 pixels above previewY. Otherwise the stored offsets are used.
        float yaw = previewFollowsMouse ? previewX - mouseX : previewYawOffset;
        float pitch = previewFollowsMouse ? previewY - 68 - mouseY : previewPitchOffset;
        boolean pointBlankPreviewActive = false;
        boolean superbPreviewActive = false;
        try {
            // The scissor is opened inside the try so the finally block always closes it, even if
            // a later call throws.
            enableEditorScissor(graphics, x + 1, y - 5, x + cardWidth - 1, y + 215);
            TaczNpcClientAnimation.beginConfigPreview(previewNpc);
            DwEditorPreviewContext.begin(previewNpc);
            previewNpc.method_6122(class_1268.field_5808, previewMainHand);
            previewNpc.method_6122(class_1268.field_5810, previewOffhand);
            // Dual-wield visuals are turned on only when an offhand stack is actually present, and
            // they are turned off again in finally.
            NpcDualWieldVisuals.setActive(previewNpc, !previewOffhand.method_7960());
            applyPreviewArmor(previewNpc, previewArmorEntry);
            applyPreviewSkin(previewNpc, previewDisplay, previewSkin);
            suppressPreviewName(previewDisplay);
            ManagedGunAdapter pointBlankPreviewAdapter = PointBlankCompatBootstrap.adapter();
            // The PointBlank render context starts only when the adapter is available, reports
            // exactly the "pointblank-2.1.0" ABI string and recognizes the main-hand stack as a
            // gun. The flag records this so finally ends only a context that was begun.
            if (pointBlankPreviewAdapter.available()
                    && "pointblank-2.1.0".equals(pointBlankPreviewAdapter.abiVersion())
                    && pointBlankPreviewAdapter.isGun(previewMainHand)) {
                PointBlankNpcGunRenderContext.begin(previewNpc, previewMainHand);
                pointBlankPreviewActive = true;
            }
            if (SuperbWarfareCompatBootstrap.available()
                    && SuperbWarfareCompatBootstrap.isGun(previewMainHand)) {
                SuperbNpcGunRenderContext.begin(previewNpc, previewMainHand);
                superbPreviewActive = true;
            }
            if (previewFollowsMouse) {
                NpcPreviewRenderer.renderHeadOnly(graphics, previewX, previewY, previewSize, yaw, pitch, previewNpc);
            } else {
                NpcPreviewRenderer.renderFollowsMouse(graphics, previewX, previewY, previewSize, yaw, pitch, previewNpc);
            }
        } catch (RuntimeException exception) {
            // Only the first failure is logged, with the source, preview and model key. Later
            // frames just draw the failure text.
            if (!previewRenderFailureLogged) {
                previewRenderFailureLogged = true;
                LOGGER.error("Failed to render detached CustomNPC preview (source={}, preview={}, model={})",
                        npc.method_5864(), previewNpc.method_5864(), detachedPreviewModelKey, exception);
            }
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.preview_failed"), x, y + 18, 16740464, false);
        } finally {
            // Contexts are ended in the reverse order they were begun, and the animation and
            // editor contexts are closed last.
            if (superbPreviewActive) {
                SuperbNpcGunRenderContext.end();
            }
            if (pointBlankPreviewActive) {
                PointBlankNpcGunRenderContext.end();
            }
            NpcDualWieldVisuals.setActive(previewNpc, false);
            DwEditorPreviewContext.end(previewNpc);
            TaczNpcClientAnimation.endConfigPreview(previewNpc);
            graphics.method_44380();
        }
        if (!previewFollowsMouse) {
            renderRotationControls(graphics, previewX - 31, y + 184);
        }
    }

    private class_1309 createPreviewModelEntity(class_1309 npc, TaczNpcFirePolicySnapshot.SkinPoolEntry previewSkin) {
        // Returns null when there is no NPC or the NPC has no level, which makes the caller draw
        // the failure notice.
        if (npc == null || npc.method_37908() == null) {
            return null;
        }
        // Lorvifen NPCs use a pose editor key for the cache, and the cached entity goes through
        // DnpcSkinPoolCompat.preview together with the chosen skin.
        if (DwNpcActorApi.isLorvifenNpc(npc)) {
            String poseKey = MercenaryNpcPreviewFactory.poseEditorModelKey(npc);
            if (detachedPreviewNpc == null || detachedPreviewSource != npc
                    || !poseKey.equals(detachedPreviewModelKey)) {
                detachedPreviewNpc = MercenaryNpcPreviewFactory.createPoseEditorDetached(npc);
                detachedPreviewSource = npc;
                detachedPreviewModelKey = poseKey;
            }
            return DnpcSkinPoolCompat.preview(npc, detachedPreviewNpc, previewSkin);
        }
        Object previewSourceDisplay = findCustomNpcDisplay(npc);
        String currentModel = stringFrom(readMember(previewSourceDisplay, "model"));
        // For other NPCs, the cache key is an entity id taken from the skin's model when a skin is
        // previewed, or else from the source display's "model" member read by reflection.
        String previewType = previewSkin == null
                ? CustomNpcPlayerModelProfile.previewEntityIdFromDisplayModel(currentModel)
                : CustomNpcPlayerModelProfile.previewEntityId(previewSkin.model);
        if (detachedPreviewNpc == null || detachedPreviewSource != npc || !previewType.equals(detachedPreviewModelKey)) {
            // The key is resolved through the registry. A missing type or an entity that is not a
            // class_1309 clears the whole cache, so the next frame tries again.
            class_1299<?> previewEntityType = (class_1299<?>) class_7923.field_41177.method_10223(class_2960.method_60654(previewType));
            class_1297 previewEntity = previewEntityType == null ? null : previewEntityType.method_5883(npc.method_37908());
            if (!(previewEntity instanceof class_1309 previewLiving)) {
                detachedPreviewNpc = null;
                detachedPreviewSource = null;
                detachedPreviewModelKey = "";
                return null;
            }
            detachedPreviewNpc = previewLiving;
            detachedPreviewSource = npc;
            detachedPreviewModelKey = previewType;
            // Source state is copied only when the cache is rebuilt, not on every frame.
            copyPreviewEntityState(npc, detachedPreviewNpc);
        }
        Object previewDisplay = findCustomNpcDisplay(detachedPreviewNpc);
        // setModel is called with null on the preview's display on every call, including cache
        // hits.
        callStringArg(previewDisplay, "setModel", null);
        return detachedPreviewNpc;
    }

    private static void copyPreviewEntityState(class_1309 source, class_1309 preview) {
        // When CustomNpcsCompat.copySpawnData reports success, that copy is used alone. Otherwise
        // visuals are copied through DnpcCompat, and every equipment slot is copied through
        // method_46651(1).
        if (CustomNpcsCompat.copySpawnData(source, preview)) {
            return;
        }
        DnpcCompat.copyPreviewVisuals(source, preview);
        for (class_1304 slot : class_1304.values()) {
            preview.method_5673(slot, source.method_6118(slot).method_46651(1));
        }
    }

    private TaczNpcFirePolicySnapshot.ArmorPoolEntry previewArmorEntry() {
        // Priority order: the draft set if it has any piece, then the entry being edited if its
        // index is in range, then entry 0. An empty or null pool gives null, so no armor is
        // applied.
        if (armorDraftSet != null && armorDraftSet.hasAny()) {
            return armorDraftSet;
        }
        if (draft.armorPool == null || draft.armorPool.isEmpty()) {
            return null;
        }
        if (editingArmorPoolIndex >= 0 && editingArmorPoolIndex < draft.armorPool.size()) {
            return draft.armorPool.get(editingArmorPoolIndex);
        }
        return draft.armorPool.get(0);
    }

    private static void applyPreviewArmor(class_1309 preview, TaczNpcFirePolicySnapshot.ArmorPoolEntry armor) {
        if (preview == null || armor == null) {
            return;
        }
        // All four armor slots are overwritten, and null or empty pieces become the empty stack,
        // so a piece left from an earlier preview entry does not remain.
        preview.method_5673(class_1304.field_6169, copyPreviewStack(armor.head));
        preview.method_5673(class_1304.field_6174, copyPreviewStack(armor.chest));
        preview.method_5673(class_1304.field_6172, copyPreviewStack(armor.legs));
        preview.method_5673(class_1304.field_6166, copyPreviewStack(armor.feet));
    }

    private static class_1799 copyPreviewStack(class_1799 stack) {
        return stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1);
    }

    private static void suppressPreviewName(Object display) {
        if (display == null) {
            return;
        }
        // The name display is changed through reflective calls on the display object: setShowName
        // gets 2 and setTitle gets an empty string.
        callIntArg(display, "setShowName", 2);
        callStringArg(display, "setTitle", "");
    }

    private static void applyPreviewSkin(class_1309 preview, Object display, TaczNpcFirePolicySnapshot.SkinPoolEntry entry) {
        // Nothing is changed for a null or unusable entry, or for a type 0 skin whose texture
        // CustomNpcSkinResource marks as a transient runtime cache.
        if (preview == null || display == null || entry == null || !entry.isUsable()
                || entry.skinType == 0 && CustomNpcSkinResource.isTransientRuntimeCache(entry.texture)) {
            return;
        }
        // Only skinType 2 uses the URL. Every other usable type is applied as a texture and
        // written back as skinType 0, so a type 1 entry ends up as type 0.
        if (entry.skinType == 2) {
            callStringArg(display, "setSkinUrl", entry.url);
            writeMember(display, "skinType", 2);
        } else {
            callStringArg(display, "setSkinTexture", entry.texture);
            writeMember(display, "skinType", 0);
        }
        // Overlay and cape are set only when non-blank, so a blank value leaves the display's
        // current overlay or cape unchanged.
        if (entry.overlay != null && !entry.overlay.isBlank()) {
            callStringArg(display, "setOverlayTexture", entry.overlay);
        }
        if (entry.cape != null && !entry.cape.isBlank()) {
            callStringArg(display, "setCapeTexture", entry.cape);
        }
        // The three texture location members on the preview entity are cleared after every applied
        // skin, whether or not an overlay or cape was set.
        clearMember(preview, "textureLocation");
        clearMember(preview, "textureGlowLocation");
        clearMember(preview, "textureCloakLocation");
    }

    /**
     * Lays out five 18-pixel buttons in a cross on a 22-pixel grid, leaving a 4-pixel gap between
     * them. The whole group covers 62 by 58 pixels, with reset in the centre.
     */
    private void renderRotationControls(class_332 graphics, int x, int y) {
        this.renderRotateButton(graphics, x + 22, y, "^", RotateDirection.UP, "tooltip.tacznpcfire.preview_rotate_up");
        this.renderRotateButton(graphics, x, y + 20, "<", RotateDirection.LEFT, "tooltip.tacznpcfire.preview_rotate_left");
        this.renderRotateButton(graphics, x + 22, y + 20, "0", RotateDirection.RESET, "tooltip.tacznpcfire.preview_rotate_reset");
        this.renderRotateButton(graphics, x + 44, y + 20, ">", RotateDirection.RIGHT, "tooltip.tacznpcfire.preview_rotate_right");
        this.renderRotateButton(graphics, x + 22, y + 40, "v", RotateDirection.DOWN, "tooltip.tacznpcfire.preview_rotate_down");
    }

    /**
     * Each call records a rotate region and a hover frame for this frame's layout. A button is
     * drawn as pressed while its direction is the one held.
     */
    private void renderRotateButton(class_332 graphics, int x, int y, String label, RotateDirection direction, String tooltipKey) {
        boolean active = this.heldRotation == direction;
        TaczNpcFireUiSkinRenderer.ArrowDirection direction1;
        switch (direction) {
            case LEFT:  direction1 = TaczNpcFireUiSkinRenderer.ArrowDirection.LEFT;  break;
            case RIGHT: direction1 = TaczNpcFireUiSkinRenderer.ArrowDirection.RIGHT; break;
            case UP:    direction1 = TaczNpcFireUiSkinRenderer.ArrowDirection.UP;    break;
            case DOWN:  direction1 = TaczNpcFireUiSkinRenderer.ArrowDirection.DOWN;  break;
            // RESET has no arrow, so the null value below selects the flat button with the "0"
            // label.
            case RESET: direction1 = null; break;
            default: throw new MatchException(null, null);
        }
        TaczNpcFireUiSkinRenderer.ArrowDirection arrow = direction1;
        if (arrow == null) {
            TaczNpcFireUiTheme.drawFlatButton(graphics, this.field_22793, x, y, 18, 18, label, active,
                    true, active);
        } else {
            TaczNpcFireUiTheme.drawArrowButton(graphics, this.field_22793, x, y, 18, 18, label, arrow, active, true);
        }
        this.rotateRegions.add(new RotateRegion(x, y, 18, 18, direction));
        this.addFrameHover(x, y, 18, 18, tooltipKey);
    }

    /**
     * Rotation works only in manual mode (when the preview does not follow the mouse) and only on
     * the GUN or MELEE tabs. The method returns true when a click hit a rotate button, so the
     * caller can treat it as handled.
     */
    private boolean beginPreviewRotation(double mouseX, double mouseY) {
        if (this.previewFollowsMouse || (this.activeCategory != Category.GUN && this.activeCategory != Category.MELEE)) {
            return false;
        }
        for (RotateRegion region : this.rotateRegions) {
            if (!region.contains(mouseX, mouseY)) {
                continue;
            }
            if (region.direction == RotateDirection.RESET) {
                this.previewYawOffset = 0.0F;
                this.previewPitchOffset = 0.0F;
                this.heldRotation = null;
            } else {
                this.heldRotation = region.direction;
                this.lastRotateMs = System.currentTimeMillis();
                // Applying one 70 ms step at once makes a single click move the preview by 23.8
                // units, even before any frame update runs.
                this.applyRotation(region.direction, 70L);
            }
            return true;
        }
        return false;
    }

    /**
     * This runs every frame and turns the time passed since the last tick into rotation.
     */
    private void updateHeldRotation() {
        if (this.heldRotation == null) {
            this.lastRotateMs = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        // The step is limited to between 1 and 80 ms, so a frame stall cannot make the preview
        // jump. For example, a gap of 200 ms counts as 80 ms, which is 27.2 units. The first tick,
        // when lastRotateMs is 0, assumes 16 ms.
        long elapsed = this.lastRotateMs <= 0L ? 16L : Math.min(80L, Math.max(1L, now - this.lastRotateMs));
        this.lastRotateMs = now;
        this.applyRotation(this.heldRotation, elapsed);
    }

    private void applyRotation(RotateDirection direction, long elapsedMs) {
        if (direction == RotateDirection.RESET) {
            this.previewYawOffset = 0.0F;
            this.previewPitchOffset = 0.0F;
            return;
        }
        // The speed is 0.34 units per ms, with at least 1 unit per step. For example, 16 ms gives
        // 5.44 units. Yaw is then limited to ±240 and pitch to ±170.
        float amount = Math.max(1.0F, elapsedMs * 0.34F);
        this.previewYawOffset = clamp(this.previewYawOffset + direction.x * amount, -240.0F, 240.0F);
        this.previewPitchOffset = clamp(this.previewPitchOffset + direction.y * amount, -170.0F, 170.0F);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns null when the client instance or its field_1687 is missing, or when the entity with
     * this id is not a class_1309.
     */
    private class_1309 previewNpc() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) {
            return null;
        }
        class_1297 entity = minecraft.field_1687.method_8469(this.entityId);
        return entity instanceof class_1309 livingEntity ? livingEntity : null;
    }

    /**
     * Draws one line when the stack is not supported, or two lines, 14 pixels apart, when it is.
     * The hover frame is at least 190 or 220 pixels wide but never wider than the given width.
     */
    private void renderGunSpecs(class_332 graphics, int x, int y, int width) {
        GunSpecSource source = this.gunSpecSource();
        class_1799 stack = source.stack;
        ManagedGunInfo gun = ManagedWeaponClassifier.inspect(stack);
        if (!gun.supported()) {
            String label = tr("screen.tacznpcfire.gun_specs_none");
            graphics.method_51433(this.field_22793, this.trimToWidth(label, width), x, y, 0xC8CDD8, false);
            this.addFrameHover(x, y - 1, Math.min(width, Math.max(190, this.field_22793.method_1727(label))), 18, "tooltip.tacznpcfire.gun_specs");
            return;
        }
        String title = stack.method_7954().getString();
        String headline = source.selected
                ? tr("screen.tacznpcfire.gun_specs_selected", title)
                : tr("screen.tacznpcfire.gun_specs_current", title);
        // The rate shown is always at least 1, even when the gun reports zero or less.
        String details = tr("screen.tacznpcfire.gun_specs_values", Math.max(1, gun.nativeRpm()));
        String visibleHeadline = this.trimToWidth(headline, width);
        String visibleDetails = this.trimToWidth(details, width);
        graphics.method_51433(this.field_22793, visibleHeadline, x, y, 0xD8DDE8, false);
        graphics.method_51433(this.field_22793, visibleDetails, x, y + 14, 0xD8DDE8, false);
        int hoverWidth = Math.min(width, Math.max(220, Math.max(this.field_22793.method_1727(visibleHeadline), this.field_22793.method_1727(visibleDetails))));
        this.addFrameHover(x, y - 1, hoverWidth, 32, "tooltip.tacznpcfire.gun_specs");
    }

    /**
     * Picks the stack to describe, in this order: the -2 marker, then a matching stack in the
     * draft's ranged pool, then the selected slot, then the stored selected stack, and finally the
     * NPC's held stack. Only the last choice is marked as not selected, so its headline uses the
     * "current" text.
     */
    private GunSpecSource gunSpecSource() {
        if (this.selectedGunSlot == -2) {
            return new GunSpecSource(class_1799.field_8037, true);
        }
        class_1799 pooled = poolPreviewStack(this.draft.rangedWeaponPool, this.selectedGunStack);
        if (!pooled.method_7960()) {
            return new GunSpecSource(pooled, true);
        }

        GunSlot selected = this.selectedGun();
        if (selected != null && !selected.stack.method_7960()) {
            return new GunSpecSource(selected.stack, true);
        }
        if (this.selectedGunSlot >= 0 && !this.selectedGunStack.method_7960()) {
            return new GunSpecSource(this.selectedGunStack, true);
        }
        // Fall back to whatever the NPC currently holds.
        class_1309 npc = previewNpc();
        return new GunSpecSource(npc == null ? class_1799.field_8037 : npc.method_6047(), false);
    }

    /**
     * Returns "none" for a missing or empty stack. It returns "vanilla" when there are no attacks
     * or none has an animation, and "unavailable" when any step of the reflective lookup fails.
     * For example, attacks with the animations "mod:slash" and "" give ["slash"].
     */
    private static List<String> meleeMotionSet(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return List.of("none");
        }
        try {
            Class<?> registry = WarfareReflection.forName("net.bettercombat.logic.WeaponRegistry");
            Method getAttributes = WarfareReflection.getMethod(registry, "getAttributes", class_1799.class);
            getAttributes.setAccessible(true);
            // getAttributes is called as a static method. If it returns null, callNoArg also gives
            // null, and the method reports "vanilla".
            Object attributes = getAttributes.invoke(null, stack);
            Object attacks = callNoArg(attributes, "attacks");
            int length = attacks == null ? 0 : Array.getLength(attacks);
            if (length <= 0) {
                return List.of("vanilla");
            }
            List<String> names = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                Object attack = Array.get(attacks, i);
                Object animation = callNoArg(attack, "animation");
                if (animation == null || String.valueOf(animation).isBlank()) {
                    continue;
                }
                names.add(shortAnimationName(String.valueOf(animation)));
            }
            return names.isEmpty() ? List.of("vanilla") : names;
        } catch (Throwable ignored) {
            return List.of("unavailable");
        }
    }

    /**
     * Any failure, including an exception thrown by the called method, comes back as null. So null
     * cannot tell a failed call apart from a call that really returned null.
     */
    private static Object callNoArg(Object target, String name) {
        if (target == null) return null;
        try {
            Method method = WarfareReflection.getMethod(target.getClass(), name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object callStringArg(Object target, String name, String value) {
        if (target == null) return null;
        try {
            Method method = WarfareReflection.getMethod(target.getClass(), name, String.class);
            method.setAccessible(true);
            return method.invoke(target, value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object callIntArg(Object target, String name, int value) {
        if (target == null) return null;
        try {
            Method method = WarfareReflection.getMethod(target.getClass(), name, int.class);
            return method.invoke(target, value);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static boolean isCustomNpc(class_1309 entity) {
        return DwNpcActorApi.isNpc(entity);
    }

    // Looks up the CustomNPCs AI data object by the field's type name.
    private static Object findCustomNpcAi(class_1309 entity) throws IllegalAccessException {
        if (entity == null) return null;
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (!"noppes.npcs.entity.data.DataAI".equals(field.getType().getName())) {
                    continue;
                }
                field.setAccessible(true);
                return field.get(entity);
            }
        }
        return null;
    }

    /**
     * Tries a field first, then a getter named from it, so "range" becomes getRange. A field that
     * exists but holds null also falls through to the getter.
     */
    private static Object readMember(Object target, String name) {
        if (target == null || name == null || name.isBlank()) return null;
        Object fieldValue = readField(target, name);
        if (fieldValue != null) return fieldValue;
        return callNoArg(target, "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    /**
     * Searches from the runtime class upward. A field that is missing or a value that fails to
     * convert (for example, a NumberFormatException) is ignored, and the search moves on to the
     * superclass. The method returns false only when no class accepts the write.
     */
    private static boolean writeMember(Object target, String name, Object value) {
        if (target == null || name == null || name.isBlank()) return false;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = WarfareReflection.getDeclaredField(type, name);
                field.setAccessible(true);
                Object clean = coerceMemberValue(value, field.getType());
                field.set(target, clean);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static boolean clearMember(Object target, String name) {
        if (target == null || name == null || name.isBlank()) return false;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = WarfareReflection.getDeclaredField(type, name);
                // A primitive field cannot hold null, so the method stops at once and does not try
                // superclasses.
                if (field.getType().isPrimitive()) return false;
                field.setAccessible(true);
                field.set(target, null);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * The first class up the hierarchy that declares the name wins, so a subclass field hides a
     * superclass field with the same name.
     */
    private static Object readField(Object target, String name) {
        if (target == null || name == null || name.isBlank()) return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = WarfareReflection.getDeclaredField(type, name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    // Converts the value through its text form to the field's type; null becomes an empty string.
    private static Object coerceMemberValue(Object value, Class<?> type) {
        // A boxed Integer aimed at an int field fails the isInstance check and goes through text
        // form: 5 becomes "5" and then 5. Types with no case here, such as long, get the original
        // value back.
        if (value != null && type.isInstance(value)) return value;
        String text = String.valueOf(value == null ? "" : value);
        if (type == String.class || type == Object.class) return text;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == byte.class || type == Byte.class) return Byte.parseByte(text);
        if (type == short.class || type == Short.class) return Short.parseShort(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        return value;
    }

    /**
     * For example, "mod:swing" becomes "swing". A colon at the very end, as in "swing:", leaves
     * the string unchanged.
     */
    private static String shortAnimationName(String animation) {
        String clean = animation == null ? "" : animation.trim();
        int colon = clean.indexOf(':');
        return colon >= 0 && colon + 1 < clean.length() ? clean.substring(colon + 1) : clean;
    }

    /**
     * Removes one character at a time until the text plus "..." fits. If no prefix fits, the
     * result is just "...", which can still be wider than maxWidth.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (this.field_22793.method_1727(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int suffixWidth = this.field_22793.method_1727(suffix);
        String trimmed = text;
        while (!trimmed.isEmpty() && this.field_22793.method_1727(trimmed) + suffixWidth > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + suffix;
    }

    /**
     * Each slot's hit box is 20 by 20 pixels, and the list tested depends on the active tab. The
     * method returns true as soon as one slot is hovered, whether its tooltip is drawn now or
     * queued.
     */
    private boolean renderGunTooltip(class_332 graphics, int mouseX, int mouseY) {
        if (this.activeCategory != Category.GUN && this.activeCategory != Category.MELEE) {
            return false;
        }
        List<GunSlot> slots = this.activeCategory == Category.MELEE ? this.meleeSlots : this.gunSlots;
        for (GunSlot slot : slots) {
            if (contains(slot.x, slot.y, 20, 20, mouseX, mouseY)) {
                if (this.queueScaledItemTooltip) {
                    this.queuedTooltipStack = slot.stack;
                } else {
                    graphics.method_51446(this.field_22793, slot.stack, mouseX, mouseY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Hover frames take priority over slot tooltips. Turning off hoverTooltipsEnabled hides both
     * kinds.
     */
    private void renderHoverTooltip(class_332 graphics, int mouseX, int mouseY) {
        if (!this.hoverTooltipsEnabled) {
            return;
        }
        HoverRegion hover = this.hovered(mouseX, mouseY);
        if (hover != null) {
            this.renderTextTooltip(graphics, mouseX, mouseY, hover.tooltipKey, hover.isConfigLocked());
            return;
        }
        this.renderGunTooltip(graphics, mouseX, mouseY);
    }

    /**
     * A locked control shows an alert tooltip, with the lock notice as its title above the normal
     * text. Both kinds of tooltip are kept inside the editor's width and height.
     */
    private void renderTextTooltip(class_332 graphics, int mouseX, int mouseY, String tooltipKey, boolean configLocked) {
        if (configLocked) {
            TaczNpcFireUiTheme.drawAlertTextTooltip(graphics, this.field_22793, tr("tooltip.tacznpcfire.config_lock"),
                    tr(tooltipKey), mouseX, mouseY, this.editorWidth(), this.editorHeight());
            return;
        }
        TaczNpcFireUiTheme.drawTextTooltip(graphics, this.field_22793, tr(tooltipKey), mouseX, mouseY, this.editorWidth(), this.editorHeight());
    }

    /**
     * An index at or past the number of steps also counts as inactive, as well as -1.
     */
    private boolean isTourActive() {
        return this.activeTourIndex >= 0 && this.activeTourIndex < this.tourSteps.size();
    }

    // While the tour is active every click is consumed.
    private boolean handleTourClick(double mouseX, double mouseY) {
        if (!this.isTourActive()) {
            return false;
        }
        // Skip is checked before Next, so where the two boxes overlap, the click ends the tour.
        if (contains(this.tourSkipX, this.tourSkipY, this.tourSkipWidth, 18, mouseX, mouseY)) {
            this.activeTourIndex = -1;
            return true;
        }
        if (contains(this.tourNextX, this.tourNextY, this.tourNextWidth, 18, mouseX, mouseY)) {
            // On the last step, Next ends the tour. For example, with 3 steps at index 2, 3 ≥ 3
            // sets the index to -1.
            if (this.activeTourIndex + 1 >= this.tourSteps.size()) {
                this.activeTourIndex = -1;
            } else {
                this.showTourStep(this.activeTourIndex + 1);
            }
            return true;
        }
        // A click outside both buttons still returns true, so the screen underneath never receives
        // it.
        return true;
    }

    /**
     * Draws the current tour step: dims everything outside a padded highlight, outlines it, then
     * places a text box with step counter, title, wrapped body and Skip/Next buttons beside it.
     */
    private void renderTourOverlay(class_332 graphics) {
        if (!isTourActive()) {
            return;
        }
        TourStep step = tourSteps.get(activeTourIndex);
        int pad = 5;
        // The highlight is the step rectangle grown by 5 on each side and clamped to the editor;
        // for a step at x=3 with width 100, hx=0 and hw=min(editorWidth, 110).
        int hx = Math.max(0, step.x - pad);
        int hy = Math.max(0, step.y - pad);
        int hw = Math.min(editorWidth() - hx, step.width + pad * 2);
        int hh = Math.min(editorHeight() - hy, step.height + pad * 2);
        // Pushes the pose and lifts it 1300 along z so the overlay draws over the editor content;
        // the matching pop is the last statement.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1300.0);
        // Four fills (above, left, right, below) cover the whole editor except the highlight
        // rectangle.
        graphics.method_25294(0, 0, editorWidth(), hy, 0x99000000);
        graphics.method_25294(0, hy, hx, hy + hh, 0x99000000);
        graphics.method_25294(hx + hw, hy, editorWidth(), hy + hh, 0x99000000);
        graphics.method_25294(0, hy + hh, editorWidth(), editorHeight(), 0x99000000);
        graphics.method_49601(hx, hy, hw, hh, 0xFFA7FF70);
        // A second border one pixel outside the first gives the highlight a dark outer edge.
        graphics.method_49601(hx - 1, hy - 1, hw + 2, hh + 2, 0xFF101218);

        String title = step.title;
        // On the last step the primary button reads Done instead of Next.
        String nextLabel = tr(activeTourIndex + 1 >= tourSteps.size() ? "screen.tacznpcfire.help.done" : "screen.tacznpcfire.help.next");
        String skipLabel = tr("screen.tacznpcfire.help.skip");
        // Each button is its label width plus 18, but never narrower than 56.
        tourNextWidth = Math.max(56, field_22793.method_1727(nextLabel) + 18);
        tourSkipWidth = Math.max(56, field_22793.method_1727(skipLabel) + 18);
        String stepLabel = tr("screen.tacznpcfire.help.step", activeTourIndex + 1, tourSteps.size());
        // The box may grow to at most 360 and never drops below 220 here; with editorWidth 300 the
        // limit is 276.
        int maxBoxWidth = Math.min(360, Math.max(220, editorWidth() - 24));
        // Body lines are wrapped to the box width less 18, which matches the 9-pixel text inset on
        // each side.
        List<String> lines = wrappedTooltipLines(step.tooltipKey, maxBoxWidth - 18);
        int width = Math.max(field_22793.method_1727(title), field_22793.method_1727(stepLabel));
        for (String line : lines) {
            width = Math.max(width, field_22793.method_1727(line));
        }
        // Keeps the box wide enough for both buttons and the gaps between them.
        width = Math.max(width, tourNextWidth + tourSkipWidth + 20);
        int boxWidth = Math.min(Math.max(220, width + 18), maxBoxWidth);
        int lineHeight = 11;
        int header1Y = 7; // step label
        int header2Y = 19; // title
        int bodyY = 38; // first body line
        // 70 pixels cover the header, the footer and the spacing; with 3 body lines the box is 70
        // + 33 = 103 tall.
        int boxHeight = 70 + lines.size() * lineHeight;
        // Prefer the right of the highlight, then the left, then below or above it
        int ox = hx + hw + 14;
        int oy = hy - 4;
        if (ox + boxWidth > editorWidth() - 8) {
            ox = hx - boxWidth - 14;
        }
        // Neither side fits: align the box with the highlight's left edge (kept on screen) and
        // move it below, or above if below would overflow.
        if (ox < 8) {
            ox = Math.max(8, Math.min(hx, editorWidth() - boxWidth - 8));
            oy = hy + hh + 14;
            if (oy + boxHeight > editorHeight() - 8) {
                oy = hy - boxHeight - 14;
            }
        }
        // Final clamps keep an 8-pixel margin; the top clamp runs last, so a box taller than the
        // editor is pinned to the top and overflows at the bottom.
        if (ox < 8) {
            ox = 8;
        }
        if (oy + boxHeight > editorHeight() - 8) {
            oy = editorHeight() - boxHeight - 8;
        }
        if (oy < 8) {
            oy = 8;
        }
        graphics.method_25294(ox, oy, ox + boxWidth, oy + boxHeight, 0xF0101218);
        graphics.method_49601(ox, oy, boxWidth, boxHeight, 0xFFA7FF70);
        graphics.method_51433(field_22793, stepLabel, ox + 9, oy + header1Y, 0x9FA7B3, false);
        graphics.method_51433(field_22793, trimToWidth(title, boxWidth - 18), ox + 9, oy + header2Y, 0xA7FF70, false);
        for (int i = 0; i < lines.size(); i++) {
            graphics.method_51433(field_22793, trimToWidth(lines.get(i), boxWidth - 18), ox + 9, oy + bodyY + i * lineHeight, 0xE8EEF8, false);
        }

        // Footer row with a hairline above, right-aligned Next/Done and Skip buttons
        int footerY = oy + boxHeight - 25; // row 18px tall
        // Next sits flush right with an 8-pixel inset, and Skip sits 6 pixels to its left.
        tourNextX = ox + boxWidth - tourNextWidth - 8;
        tourNextY = footerY;
        tourSkipX = tourNextX - tourSkipWidth - 6;
        tourSkipY = footerY;
        // A one-pixel hairline drawn 8 pixels above the button row.
        graphics.method_25294(ox + 8, footerY - 8, ox + boxWidth - 8, footerY - 7, 0xFF3A404A);
        renderTourButton(graphics, tourSkipX, tourSkipY, tourSkipWidth, skipLabel, false);
        renderTourButton(graphics, tourNextX, tourNextY, tourNextWidth, nextLabel, true);
        graphics.method_51448().method_22909();
    }

    /**
     * A '|' in the translated text forces a line break; each piece is trimmed and wrapped. An
     * empty result becomes one blank line, so callers always get at least one line.
     */
    private List<String> wrappedTooltipLines(String tooltipKey, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String raw : tr(tooltipKey).split("\\|")) {
            appendWrappedLine(lines, raw.trim(), maxWidth);
        }
        return lines.isEmpty() ? List.of("") : lines;
    }

    /**
     * Greedy word wrap: a blank or fitting line is added whole; otherwise words are packed onto
     * each line while the measured width stays within maxWidth.
     */
    private void appendWrappedLine(List<String> lines, String text, int maxWidth) {
        if (text.isBlank() || field_22793.method_1727(text) <= maxWidth) {
            lines.add(text);
            return;
        }
        String[] words = text.split(" ");
        String current = "";
        for (String word : words) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (field_22793.method_1727(candidate) <= maxWidth) {
                current = candidate;
            } else {
                if (!current.isEmpty()) {
                    lines.add(current);
                }
                // A single word wider than maxWidth is cut by trimToWidth, and the cut-off part is
                // not shown.
                current = field_22793.method_1727(word) <= maxWidth ? word : trimToWidth(word, maxWidth);
            }
        }
        if (!current.isEmpty()) {
            lines.add(current);
        }
    }

    /**
     * Draws an 18-pixel-high button with its label centred horizontally; primary picks the accent
     * fill and border.
     */
    private void renderTourButton(class_332 graphics, int x, int y, int width, String label, boolean primary) {
        int fill = primary ? 0xDD5F7F3A : 0xDD3A404A;
        int border = primary ? 0xFFA7FF70 : 0xFF8A9099;
        graphics.method_25294(x, y, x + width, y + 18, fill);
        graphics.method_49601(x, y, width, 18, border);
        int labelX = x + (width - field_22793.method_1727(label)) / 2;
        graphics.method_51433(field_22793, label, labelX, y + 5, 0xFFFFFF, false);
    }

    private HoverRegion hovered(double mouseX, double mouseY) {
        for (HoverRegion region : frameHoverRegions) {
            if (region.contains(mouseX, mouseY)) {
                return region;
            }
        }
        for (HoverRegion region : widgetHoverRegions) {
            if (region.contains(mouseX, mouseY)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Reverse walk so the last-registered control under the pointer handles the click; once a
     * control matches, the click counts as handled even if nothing changes.
     */
    private boolean handleWeaponPoolControlClick(double mouseX, double mouseY) {
        if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        for (int i = weaponPoolControls.size() - 1; i >= 0; i--) {
            WeaponPoolControl control = weaponPoolControls.get(i);
            if (!control.contains(mouseX, mouseY)) {
                continue;
            }
            List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(control.kind);
            // A kind with no pool still consumes the click.
            if (pool == null) {
                return true;
            }
            DwEditorListSelection weaponChecked = weaponPoolSelection(control.kind);
            // Selection actions only change weaponChecked and return without rebuilding.
            if (control.action == 7) {
                weaponChecked.toggleAll(pool);
                return true;
            } else if (control.action == 9) {
                if (control.index < 0 || control.index >= pool.size()) {
                    return true;
                }
                weaponChecked.toggle(pool.get(control.index));
                return true;
            } else if (control.action == 8) {
                // Remove-checked alters the pool, so the stored weapon is refreshed from it before
                // the rebuild.
                weaponChecked.removeFrom(pool);
                refreshStoredWeaponFromPool(control.kind);
                method_37067();
                method_25426();
                return true;
            }
            // Action 4 only flips the init-event flag for this kind; it neither touches the pool
            // nor rebuilds.
            if (control.action == 4) {
                toggleWeaponPoolInitEvent(control.kind);
            } else if (control.action == 2) {
                WeightedPoolEditorModel.equalizeWeaponPool(pool);
                targetJsonStatus = tr("screen.tacznpcfire.weapon_pool_equalized");
                targetJsonStatusColor = 0xFFA7FF70;
                method_37067();
                method_25426();
            } else if (control.index >= 0 && control.index < pool.size()) {
                if (control.action == 0) {
                    pool.remove(control.index);
                }
                refreshStoredWeaponFromPool(control.kind);
                method_37067();
                method_25426();
            }
            return true;
        }
        return false;
    }

    /**
     * Active only on the VISUAL category; same reverse hit-test and action-code routing as the
     * weapon handler, against draft.skinPool.
     */
    private boolean handleSkinPoolControlClick(double mouseX, double mouseY) {
        if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        if (activeCategory != Category.VISUAL) {
            return false;
        }
        for (int i = skinPoolControls.size() - 1; i >= 0; i--) {
            SkinPoolControl control = skinPoolControls.get(i);
            if (!control.contains(mouseX, mouseY)) {
                continue;
            }
            if (control.action == 7) {
                skinChecked.toggleAll(draft.skinPool);
                return true;
            } else if (control.action == 9) {
                if (draft.skinPool == null || control.index < 0 || control.index >= draft.skinPool.size()) {
                    return true;
                }
                skinChecked.toggle(draft.skinPool.get(control.index));
                return true;
            } else if (control.action == 8) {
                // Value rows are synced from the widgets before the list is changed and the screen
                // rebuilt.
                syncSkinPoolValueRowsFromWidgets();
                skinChecked.removeFrom(draft.skinPool);
                // Percentages are renormalised after removal, so the remaining entries are
                // rescaled together.
                TaczNpcFirePolicySnapshot.normalizeSkinPoolPercent(draft.skinPool);
                // Keeps the preview index within the shortened list; e.g. preview 4 with 3 entries
                // left becomes 2.
                visualPreviewSkinPoolIndex = Math.min(visualPreviewSkinPoolIndex, draft.skinPool.size() - 1);
                method_37067();
                method_25426();
                return true;
            }
            if (control.action == 1) {
                addNewSkinPoolEntryFromInput();
            } else if (control.action == 2) {
                WeightedPoolEditorModel.equalizeSkinPool(draft.skinPool);
                targetJsonStatus = tr("screen.tacznpcfire.visual_chance_equalized");
                targetJsonStatusColor = 0xFFA7FF70;
                method_37067();
                method_25426();
            } else if (control.action == 3) {
                draft.skinPoolApplyOnInitEvent = !draft.skinPoolApplyOnInitEvent;
            } else if (control.action == 20 || control.action == 21) {
                // Action 21 passes -1 rather than the row index; action 20 passes the control's
                // own index.
                cycleSkinPoolEntryType(control.action == 21 ? -1 : control.index);
            } else if (control.action == 10 || control.action == 11 || control.action == 12) {
                // Action 10 sets mode 0; actions 11 and 12 both set mode 2.
                visualSkinSourceMode = control.action == 10 ? 0 : 2;
                targetJsonStatus = "";
                method_37067();
                method_25426();
            } else if (control.action == 31) {
                syncSkinPoolValueRowsFromWidgets();
                // A negative index means the new-entry input row, so its model type cycles instead
                // of a pool entry's.
                if (control.index < 0) {
                    cycleNewSkinPoolModelType();
                } else if (draft.skinPool != null && control.index < draft.skinPool.size()) {
                    cycleSkinPoolEntryModelType(draft.skinPool.get(control.index));
                }
                targetJsonStatus = "";
                method_37067();
                method_25426();
            } else if (control.action == 0) {
                if (draft.skinPool != null && control.index >= 0 && control.index < draft.skinPool.size()) {
                    draft.skinPool.remove(control.index);
                    TaczNpcFirePolicySnapshot.normalizeSkinPoolPercent(draft.skinPool);
                    if (visualPreviewSkinPoolIndex >= draft.skinPool.size()) {
                        visualPreviewSkinPoolIndex = draft.skinPool.size() - 1;
                    }
                    targetJsonStatus = tr("screen.tacznpcfire.visual_pool_removed");
                    targetJsonStatusColor = 0xFFA7FF70;
                    method_37067();
                    method_25426();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Active only on the ARMOR category; handles the checkbox actions, draft slot selection,
     * saving, clearing, equalising, editing and removal of armor sets.
     */
    private boolean handleArmorPoolControlClick(double mouseX, double mouseY) {
        if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        if (activeCategory != Category.ARMOR) {
            return false;
        }
        for (int i = armorPoolControls.size() - 1; i >= 0; i--) {
            ArmorPoolControl control = armorPoolControls.get(i);
            // Clipped controls belong to scrollable rows, so rows outside the list viewport cannot
            // catch clicks.
            if (control.poolListClipped && !armorPoolListContains(mouseX, mouseY)) {
                continue;
            }
            if (!control.contains(mouseX, mouseY)) {
                continue;
            }
            if (control.action == 7) {
                armorChecked.toggleAll(draft.armorPool);
                return true;
            } else if (control.action == 9) {
                if (draft.armorPool == null || control.index < 0 || control.index >= draft.armorPool.size()) {
                    return true;
                }
                armorChecked.toggle(draft.armorPool.get(control.index));
                return true;
            } else if (control.action == 8) {
                // The entry being edited is captured before removal so it can be found again by
                // indexOf; if it was removed, the draft is reset.
                TaczNpcFirePolicySnapshot.ArmorPoolEntry editing =
                        draft.armorPool != null && editingArmorPoolIndex >= 0 && editingArmorPoolIndex < draft.armorPool.size()
                                ? draft.armorPool.get(editingArmorPoolIndex)
                                : null;
                armorChecked.removeFrom(draft.armorPool);
                TaczNpcFirePolicySnapshot.normalizeArmorPoolPercent(draft.armorPool);
                editingArmorPoolIndex = editing == null ? -1 : draft.armorPool.indexOf(editing);
                if (editingArmorPoolIndex < 0) {
                    resetArmorDraftSet();
                }
                // Scroll is clamped to the new size so the list cannot stay scrolled past its end.
                armorPoolScroll = ArmorCategoryLayout.clampPoolScroll(draft.armorPool.size(), armorPoolScroll);
                method_37067();
                method_25426();
                return true;
            }
            // Actions 10–13 select draft slots 0–3.
            if (control.action >= 10 && control.action <= 13) {
                selectedArmorDraftSlot = control.action - 10;
                method_37067();
                method_25426();
            } else if (control.action == 1) {
                saveArmorDraftToPool();
            } else if (control.action == 2) {
                clearArmorDraftSlot();
            } else if (control.action == 3) {
                clearArmorDraftSet();
            } else if (control.action == 4) {
                WeightedPoolEditorModel.equalizeArmorPool(draft.armorPool);
                targetJsonStatus = tr("screen.tacznpcfire.armor_chance_equalized");
                targetJsonStatusColor = 0xFFA7FF70;
                method_37067();
                method_25426();
            } else if (control.action == 6) {
                draft.armorPoolApplyOnInitEvent = !draft.armorPoolApplyOnInitEvent;
            } else if (control.action == 5) {
                beginArmorPoolEdit(control.index);
            } else if (control.action == 0) {
                if (draft.armorPool != null && control.index >= 0 && control.index < draft.armorPool.size()) {
                    draft.armorPool.remove(control.index);
                    TaczNpcFirePolicySnapshot.normalizeArmorPoolPercent(draft.armorPool);
                    armorPoolScroll = ArmorCategoryLayout.clampPoolScroll(draft.armorPool.size(), armorPoolScroll);
                    // Keeps the edit index pointing at the same set: editing index 4 and removing
                    // index 2 leaves 3; removing the edited row itself resets the draft.
                    if (editingArmorPoolIndex == control.index) {
                        resetArmorDraftSet();
                    } else if (editingArmorPoolIndex > control.index) {
                        editingArmorPoolIndex--;
                    }
                    targetJsonStatus = tr("screen.tacznpcfire.armor_pool_removed");
                    targetJsonStatusColor = 0xFFA7FF70;
                    method_37067();
                    method_25426();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds the draft set to the armor pool, or overwrites the row being edited. It refuses an
     * empty draft and any set whose key matches another row's.
     */
    private void saveArmorDraftToPool() {
        if (armorDraftSet == null || !armorDraftSet.hasAny()) {
            targetJsonStatus = tr("screen.tacznpcfire.armor_pool_no_set");
            targetJsonStatusColor = 0xFFCC66;
            return;
        }
        if (draft.armorPool == null) {
            draft.armorPool = new ArrayList<>();
        }
        // The stored candidate is the result of armorDraftSet.copy(), not the draft object itself.
        TaczNpcFirePolicySnapshot.ArmorPoolEntry candidate = armorDraftSet.copy();
        String key = candidate.key();
        int editIndex = editingArmorPoolIndex;
        for (int i = 0; i < draft.armorPool.size(); i++) {
            // The row being edited is skipped, so saving an unchanged set back onto itself is not
            // reported as a duplicate.
            if (i == editIndex) {
                continue;
            }
            TaczNpcFirePolicySnapshot.ArmorPoolEntry existing = draft.armorPool.get(i);
            if (existing != null && existing.key().equals(key)) {
                targetJsonStatus = tr("screen.tacznpcfire.armor_pool_duplicate");
                targetJsonStatusColor = 0xFFCC66;
                return;
            }
        }
        boolean editing = editIndex >= 0 && editIndex < draft.armorPool.size();
        if (editing) {
            // Moves the checked state from the old entry to its replacement before the list slot
            // is overwritten.
            armorChecked.replace(draft.armorPool.get(editIndex), candidate);
            draft.armorPool.set(editIndex, candidate);
        } else {
            draft.armorPool.add(candidate);
        }
        TaczNpcFirePolicySnapshot.normalizeArmorPoolPercent(draft.armorPool);
        if (!editing) {
            // A newly added set asks clampPoolScroll for the largest allowed scroll.
            armorPoolScroll = ArmorCategoryLayout.clampPoolScroll(draft.armorPool.size(), Integer.MAX_VALUE);
        }
        resetArmorDraftSet();
        targetJsonStatus = editing
                ? tr("screen.tacznpcfire.armor_pool_saved")
                : tr("screen.tacznpcfire.armor_pool_added");
        targetJsonStatusColor = 0xFFA7FF70;
        method_37067();
        method_25426();
    }

    /**
     * Loads a pool row into the armor draft for editing and selects slot 0; indexes out of range
     * and null rows are ignored.
     */
    private void beginArmorPoolEdit(int index) {
        if (draft.armorPool == null || index < 0 || index >= draft.armorPool.size()) {
            return;
        }
        TaczNpcFirePolicySnapshot.ArmorPoolEntry entry = draft.armorPool.get(index);
        if (entry == null) {
            return;
        }
        armorDraftSet = entry.copy();
        editingArmorPoolIndex = index;
        selectedArmorDraftSlot = 0;
        // The status message shows the row number counting from 1.
        targetJsonStatus = tr("screen.tacznpcfire.armor_pool_editing", index + 1);
        targetJsonStatusColor = 0xFFA7FF70;
        method_37067();
        method_25426();
    }

    /**
     * Sets the currently selected draft slot to an empty stack and rebuilds.
     */
    private void clearArmorDraftSlot() {
        setArmorDraftSlot(selectedArmorDraftSlot, class_1799.field_8037);
        method_37067();
        method_25426();
    }

    /**
     * Resets the draft set, then calls method_37067 followed by method_25426, the same pair every
     * committed change in this screen ends with.
     */
    private void clearArmorDraftSet() {
        resetArmorDraftSet();
        method_37067();
        method_25426();
    }

    /**
     * Besides the piece values, this drops the link to an edited pool entry and returns the slot
     * selection to 0.
     */
    private void resetArmorDraftSet() {
        armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, 10_000);
        editingArmorPoolIndex = -1;
        selectedArmorDraftSlot = 0;
    }

    /**
     * On failure only the status text and color change and the method returns early; only the
     * success path normalizes the pool and calls method_37067 and method_25426.
     */
    private void addCurrentSkinToPool() {
        TaczNpcFirePolicySnapshot.SkinPoolEntry current = currentNpcSkinPoolEntry();
        if (current == null || !current.isUsable()) {
            targetJsonStatus = tr("screen.tacznpcfire.visual_pool_no_current");
            targetJsonStatusColor = 0xFFCC66;
            return;
        }
        // Creates the list lazily, so a draft with no skin pool gains one on its first add.
        if (draft.skinPool == null) {
            draft.skinPool = new ArrayList<>();
        }
        // Duplicates are found by equal key(); null entries are skipped rather than compared.
        for (TaczNpcFirePolicySnapshot.SkinPoolEntry entry : draft.skinPool) {
            if (entry != null && entry.key().equals(current.key())) {
                targetJsonStatus = tr("screen.tacznpcfire.visual_pool_duplicate");
                targetJsonStatusColor = 0xFFCC66;
                return;
            }
        }
        draft.skinPool.add(current);
        // Runs after the add so the new entry is counted when the whole list's percents are
        // normalized.
        TaczNpcFirePolicySnapshot.normalizeSkinPoolPercent(draft.skinPool);
        targetJsonStatus = tr("screen.tacznpcfire.visual_pool_added", current.label);
        targetJsonStatusColor = 0xFFA7FF70;
        method_37067();
        method_25426();
    }

    /**
     * Returns true when the click is consumed, including the cases where nothing changes. A hit on
     * the box already open only moves the caret. A hit on another box stops if
     * validActivePoolEdits fails; otherwise it commits the current weapon edit and opens a new one
     * seeded from the entry's weight.
     */
    private boolean handleWeaponPoolPercentClick(double mouseX, double mouseY) {
        if (!TaczNpcFireConfigScreen.contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) return false;
        for (WeaponPoolPercentRegion region : weaponPoolPercentRegions) {
            if (!region.contains(mouseX, mouseY)) continue;
            if (activeWeaponPoolPercentEdit != null && activeWeaponPoolPercentEdit.kind == region.kind && activeWeaponPoolPercentEdit.index == region.index) {
                activeWeaponPoolPercentEdit.cursor = percentCursorFromMouseX(activeWeaponPoolPercentEdit.text, region.x, mouseX);
                return true;
            }
            if (!validActivePoolEdits()) return true;
            // Passes false so that no method_37067 or method_25426 call happens while this loop is
            // still walking weaponPoolPercentRegions.
            commitWeaponPoolPercentEdit(false);
            List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(region.kind);
            // A stale or out-of-range index still consumes the click, but no new edit is opened.
            if (pool == null || region.index < 0 || region.index >= pool.size()) return true;
            TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(region.index);
            if (entry == null) return true;
            String text = WeightedPoolEditorModel.formatPoolPercentInput(entry.weight);
            activeWeaponPoolPercentEdit = new WeaponPoolPercentEdit(region.kind, region.index, text, percentCursorFromMouseX(text, region.x, mouseX));
            return true;
        }
        return false;
    }

    /**
     * Rejected characters still return true, so they are swallowed while an edit is open; a comma
     * is accepted as a decimal point.
     */
    private boolean handleWeaponPoolPercentCharTyped(char codePoint) {
        if (activeWeaponPoolPercentEdit == null) return false;
        char chr = codePoint == ',' ? '.' : codePoint;
        if (!Character.isDigit(chr) && chr != '.' && chr != '%') return true;
        String text = activeWeaponPoolPercentEdit.text == null ? "" : activeWeaponPoolPercentEdit.text;
        // At most one point and one percent sign are allowed, and the sign may land at any caret
        // position; the text is only read when parsePoolPercent runs.
        if (chr == '.' && text.contains(".")) return true;
        if (chr == '%' && text.contains("%")) return true;
        // Inserting is refused once the text holds 8 characters. Example: with text "12.5" and the
        // caret at 2, typing '7' gives "127.5" with the caret at 3.
        if (text.length() < 8) {
            int cursor = clampCursor(activeWeaponPoolPercentEdit.cursor, text);
            activeWeaponPoolPercentEdit.text = text.substring(0, cursor) + chr + text.substring(cursor);
            activeWeaponPoolPercentEdit.cursor = cursor + 1;
        }
        return true;
    }

    /**
     * Returns false for keys it does not handle, so they can reach other handlers.
     */
    private boolean handleWeaponPoolPercentKeyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // The validity check runs before the null check, so Enter is consumed when
            // validActivePoolEdits fails even if no weapon edit is open.
            if (!validActivePoolEdits()) return true;
            if (activeWeaponPoolPercentEdit == null) return false;
            commitWeaponPoolPercentEdit(true);
            return true;
        }
        if (activeWeaponPoolPercentEdit == null) return false;
        // Escape discards the text without writing anything to the pool.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            activeWeaponPoolPercentEdit = null;
            return true;
        }
        String text = activeWeaponPoolPercentEdit.text == null ? "" : activeWeaponPoolPercentEdit.text;
        // Backspace and Delete work from the clamped caret, so a stale caret cannot make substring
        // go out of range.
        int cursor = clampCursor(activeWeaponPoolPercentEdit.cursor, text);
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (cursor > 0) {
                activeWeaponPoolPercentEdit.text = text.substring(0, cursor - 1) + text.substring(cursor);
                activeWeaponPoolPercentEdit.cursor = cursor - 1;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (cursor < text.length()) {
                activeWeaponPoolPercentEdit.text = text.substring(0, cursor) + text.substring(cursor + 1);
            }
            return true;
        }
        // Left and Right clamp their own result to [0, length] instead of going through
        // clampCursor.
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            activeWeaponPoolPercentEdit.cursor = Math.max(0, activeWeaponPoolPercentEdit.cursor - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            activeWeaponPoolPercentEdit.cursor = Math.min(text.length(), activeWeaponPoolPercentEdit.cursor + 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            activeWeaponPoolPercentEdit.cursor = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            activeWeaponPoolPercentEdit.cursor = text.length();
            return true;
        }
        return false;
    }

    /**
     * Mirrors the weapon click handler against draft.skinPool, and also records the hit index for
     * preview before any validity check.
     */
    private boolean handleSkinPoolPercentClick(double mouseX, double mouseY) {
        if (!TaczNpcFireConfigScreen.contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) return false;
        for (SkinPoolPercentRegion region : skinPoolPercentRegions) {
            if (!region.contains(mouseX, mouseY)) continue;
            visualPreviewSkinPoolIndex = region.index;
            if (activeSkinPoolPercentEdit != null && activeSkinPoolPercentEdit.index == region.index) {
                activeSkinPoolPercentEdit.cursor = percentCursorFromMouseX(activeSkinPoolPercentEdit.text, region.x, mouseX);
                return true;
            }
            if (!validActivePoolEdits()) return true;
            // As with the weapon pool, the commit passes false because the region loop is still
            // running.
            commitSkinPoolPercentEdit(false);
            List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool = draft.skinPool;
            if (pool == null || region.index < 0 || region.index >= pool.size()) return true;
            TaczNpcFirePolicySnapshot.SkinPoolEntry entry = pool.get(region.index);
            if (entry == null) return true;
            String text = WeightedPoolEditorModel.formatPoolPercentInput(entry.weight);
            activeSkinPoolPercentEdit = new SkinPoolPercentEdit(region.index, text, percentCursorFromMouseX(text, region.x, mouseX));
            return true;
        }
        return false;
    }

    /**
     * Same filtering and 8-character limit as the weapon box, applied to the open skin edit.
     */
    private boolean handleSkinPoolPercentCharTyped(char codePoint) {
        if (activeSkinPoolPercentEdit == null) return false;
        char chr = codePoint == ',' ? '.' : codePoint;
        if (!Character.isDigit(chr) && chr != '.' && chr != '%') return true;
        String text = activeSkinPoolPercentEdit.text == null ? "" : activeSkinPoolPercentEdit.text;
        if (chr == '.' && text.contains(".")) return true;
        if (chr == '%' && text.contains("%")) return true;
        if (text.length() < 8) {
            int cursor = clampCursor(activeSkinPoolPercentEdit.cursor, text);
            activeSkinPoolPercentEdit.text = text.substring(0, cursor) + chr + text.substring(cursor);
            activeSkinPoolPercentEdit.cursor = cursor + 1;
        }
        return true;
    }

    /**
     * Same key handling as the weapon box; Enter still commits only the skin edit.
     */
    private boolean handleSkinPoolPercentKeyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (!validActivePoolEdits()) return true;
            if (activeSkinPoolPercentEdit == null) return false;
            commitSkinPoolPercentEdit(true);
            return true;
        }
        if (activeSkinPoolPercentEdit == null) return false;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            activeSkinPoolPercentEdit = null;
            return true;
        }
        String text = activeSkinPoolPercentEdit.text == null ? "" : activeSkinPoolPercentEdit.text;
        int cursor = clampCursor(activeSkinPoolPercentEdit.cursor, text);
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (cursor > 0) {
                activeSkinPoolPercentEdit.text = text.substring(0, cursor - 1) + text.substring(cursor);
                activeSkinPoolPercentEdit.cursor = cursor - 1;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (cursor < text.length()) {
                activeSkinPoolPercentEdit.text = text.substring(0, cursor) + text.substring(cursor + 1);
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            activeSkinPoolPercentEdit.cursor = Math.max(0, activeSkinPoolPercentEdit.cursor - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            activeSkinPoolPercentEdit.cursor = Math.min(text.length(), activeSkinPoolPercentEdit.cursor + 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            activeSkinPoolPercentEdit.cursor = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            activeSkinPoolPercentEdit.cursor = text.length();
            return true;
        }
        return false;
    }

    // Picks the caret position whose text width lies closest to the mouse, past the box's 3px inset.
    private int percentCursorFromMouseX(String text, int boxX, double mouseX) {
        String safe = text == null ? "" : text;
        // The 3px inset is subtracted, and points left of the text are treated as position 0.
        int localX = (int) Math.round(mouseX - boxX - 3);
        if (localX < 0) localX = 0;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        // Measures every prefix from empty to the full text with field_22793.method_1727. The
        // strict less-than sends ties to the left caret: with prefix widths 0, 6 and 12 and localX
        // 9, the distances are 9, 3 and 3, so the result is 1.
        for (int offset = 0; offset <= safe.length(); offset++) {
            int width = this.field_22793.method_1727(safe.substring(0, offset));
            int distance = Math.abs(width - localX);
            if (distance < bestDistance) {
                best = offset;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * A null text counts as length 0, so any caret collapses to 0.
     */
    private static int clampCursor(int cursor, String text) {
        int len = text == null ? 0 : text.length();
        if (cursor < 0) return 0;
        if (cursor > len) return len;
        return cursor;
    }

    /**
     * Clears the active edit before any checks, so the edit is dropped even when its index no
     * longer fits the pool.
     */
    private void commitWeaponPoolPercentEdit(boolean rebuild) {
        WeaponPoolPercentEdit edit = activeWeaponPoolPercentEdit;
        if (edit == null) return;
        activeWeaponPoolPercentEdit = null;
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(edit.kind);
        if (pool == null || edit.index < 0 || edit.index >= pool.size()) return;
        TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(edit.index);
        if (entry == null) return;
        // The entry's current weight is passed along with the text, and the result goes to
        // setWeaponPoolPercent with the same pool and index.
        int percent = WeightedPoolEditorModel.parsePoolPercent(edit.text, entry.weight);
        WeightedPoolEditorModel.setWeaponPoolPercent(pool, edit.index, percent);
        // Only the Enter path passes true; commits triggered from a click pass false.
        if (rebuild) {
            method_37067();
            method_25426();
        }
    }

    /**
     * Same steps as the weapon commit, applied to draft.skinPool through setSkinPoolPercent.
     */
    private void commitSkinPoolPercentEdit(boolean rebuild) {
        SkinPoolPercentEdit edit = activeSkinPoolPercentEdit;
        if (edit == null) return;
        activeSkinPoolPercentEdit = null;
        List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool = draft.skinPool;
        if (pool == null || edit.index < 0 || edit.index >= pool.size()) return;
        TaczNpcFirePolicySnapshot.SkinPoolEntry entry = pool.get(edit.index);
        if (entry == null) return;
        int percent = WeightedPoolEditorModel.parsePoolPercent(edit.text, entry.weight);
        WeightedPoolEditorModel.setSkinPoolPercent(pool, edit.index, percent);
        if (rebuild) {
            method_37067();
            method_25426();
        }
    }

    /**
     * Same flow as the weapon click handler against draft.armorPool, with an extra clip test for
     * regions flagged poolListClipped.
     */
    private boolean handleArmorPoolPercentClick(double mouseX, double mouseY) {
        if (!TaczNpcFireConfigScreen.contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) return false;
        for (ArmorPoolPercentRegion region : armorPoolPercentRegions) {
            // The clip test comes before the box test, so a clipped box whose visible part is
            // missed is skipped without affecting later regions.
            if (region.poolListClipped && !armorPoolListContains(mouseX, mouseY)) continue;
            if (!region.contains(mouseX, mouseY)) continue;
            if (activeArmorPoolPercentEdit != null && activeArmorPoolPercentEdit.index == region.index) {
                activeArmorPoolPercentEdit.cursor = percentCursorFromMouseX(activeArmorPoolPercentEdit.text, region.x, mouseX);
                return true;
            }
            if (!validActivePoolEdits()) return true;
            // Only the armor edit is committed here before a new armor edit is opened.
            commitArmorPoolPercentEdit(false);
            List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> pool = draft.armorPool;
            if (pool == null || region.index < 0 || region.index >= pool.size()) return true;
            TaczNpcFirePolicySnapshot.ArmorPoolEntry entry = pool.get(region.index);
            if (entry == null) return true;
            String text = WeightedPoolEditorModel.formatPoolPercentInput(entry.weight);
            activeArmorPoolPercentEdit = new ArmorPoolPercentEdit(region.index, text, percentCursorFromMouseX(text, region.x, mouseX));
            return true;
        }
        return false;
    }

    /**
     * Same filtering and 8-character limit as the weapon box, applied to the open armor edit.
     */
    private boolean handleArmorPoolPercentCharTyped(char codePoint) {
        if (activeArmorPoolPercentEdit == null) return false;
        char chr = codePoint == ',' ? '.' : codePoint;
        if (!Character.isDigit(chr) && chr != '.' && chr != '%') return true;
        String text = activeArmorPoolPercentEdit.text == null ? "" : activeArmorPoolPercentEdit.text;
        if (chr == '.' && text.contains(".")) return true;
        if (chr == '%' && text.contains("%")) return true;
        if (text.length() < 8) {
            int cursor = clampCursor(activeArmorPoolPercentEdit.cursor, text);
            activeArmorPoolPercentEdit.text = text.substring(0, cursor) + chr + text.substring(cursor);
            activeArmorPoolPercentEdit.cursor = cursor + 1;
        }
        return true;
    }

    /**
     * Same key handling as the weapon box; Escape drops the armor edit without touching
     * draft.armorPool.
     */
    private boolean handleArmorPoolPercentKeyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (!validActivePoolEdits()) return true;
            if (activeArmorPoolPercentEdit == null) return false;
            // Passing true calls method_37067 and method_25426 once the new percent is stored.
            commitArmorPoolPercentEdit(true);
            return true;
        }
        if (activeArmorPoolPercentEdit == null) return false;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            activeArmorPoolPercentEdit = null;
            return true;
        }
        String text = activeArmorPoolPercentEdit.text == null ? "" : activeArmorPoolPercentEdit.text;
        int cursor = clampCursor(activeArmorPoolPercentEdit.cursor, text);
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (cursor > 0) {
                activeArmorPoolPercentEdit.text = text.substring(0, cursor - 1) + text.substring(cursor);
                activeArmorPoolPercentEdit.cursor = cursor - 1;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (cursor < text.length()) {
                activeArmorPoolPercentEdit.text = text.substring(0, cursor) + text.substring(cursor + 1);
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            activeArmorPoolPercentEdit.cursor = Math.max(0, activeArmorPoolPercentEdit.cursor - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            activeArmorPoolPercentEdit.cursor = Math.min(text.length(), activeArmorPoolPercentEdit.cursor + 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            activeArmorPoolPercentEdit.cursor = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            activeArmorPoolPercentEdit.cursor = text.length();
            return true;
        }
        return false;
    }

    /**
     * Ends any active edit first and then applies it only if index still points at a non-null
     * entry. A stale index drops the typed text silently.
     */
    private void commitArmorPoolPercentEdit(boolean rebuild) {
        ArmorPoolPercentEdit edit = activeArmorPoolPercentEdit;
        if (edit == null) {
            return;
        }
        // Cleared before validation, so the edit ends even when the row has since disappeared.
        activeArmorPoolPercentEdit = null;
        List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> pool = draft.armorPool;
        if (pool == null || edit.index < 0 || edit.index >= pool.size()) {
            return;
        }
        TaczNpcFirePolicySnapshot.ArmorPoolEntry entry = pool.get(edit.index);
        if (entry == null) {
            return;
        }
        // The entry's current weight is passed along with the text; the parsed value is written
        // back through setArmorPoolPercent by index.
        int parsed = WeightedPoolEditorModel.parsePoolPercent(edit.text, entry.weight);
        WeightedPoolEditorModel.setArmorPoolPercent(pool, edit.index, parsed);
        // With rebuild false the caller gets the draft updated but no method_37067/method_25426
        // pass.
        if (rebuild) {
            method_37067();
            method_25426();
        }
    }

    /**
     * Returns null unless the preview NPC is a custom NPC with a readable display object.
     * Runtime-cached textures of type 0 also return null.
     */
    private TaczNpcFirePolicySnapshot.SkinPoolEntry currentNpcSkinPoolEntry() {
        class_1309 npc = previewNpc();
        if (!isCustomNpc(npc)) {
            return null;
        }
        Object display = findCustomNpcDisplay(npc);
        if (display == null) {
            return null;
        }
        // A missing or unparsable skinType reads as 0 before normalizeSkinSource runs.
        int skinType = normalizeSkinSource(intFrom(readMember(display, "skinType"), 0));
        // Field names are tried in order; firstNonBlank skips blank values and the text "null".
        String texture = stringFrom(firstNonBlank(readMember(display, "texture"), readMember(display, "skinTexture")));
        // Only URL skins (type 2) carry a URL.
        String url = skinType == 2
                ? stringFrom(firstNonBlank(readMember(display, "url"), readMember(display, "skinUrl"),
                readMember(display, "skinURL")))
                : "";
        // Textures from the transient runtime cache are not stored.
        if (skinType == 0 && CustomNpcSkinResource.isTransientRuntimeCache(texture)) {
            return null;
        }
        String overlay = stringFrom(firstNonBlank(readMember(display, "glowTexture"),
                readMember(display, "overlayTexture")));
        String cape = stringFrom(firstNonBlank(readMember(display, "cloakTexture"), readMember(display, "capeTexture")));
        // The model is normalized once here; the label and the entry both use this normalized
        // value.
        String model = TaczNpcFirePolicySnapshot.normalizeSkinModelType(stringFrom(readMember(display, "model")));
        String label = skinPoolEntryLabel(texture, url, "", model);
        // The player slot is always "", so the label comes from the texture or URL basename. The
        // weight is a fixed 10000, and the last flag is true only when a model was resolved.
        return new TaczNpcFirePolicySnapshot.SkinPoolEntry(skinType, texture, url, "", overlay, cape, model, label,
                10000, !model.isBlank());
    }

    // Tries the known display field names first, then the getter.
    private static Object findCustomNpcDisplay(class_1309 entity) {
        if (entity == null) {
            return null;
        }
        Object direct = readField(entity, "display");
        if (direct != null) {
            return direct;
        }
        direct = readField(entity, "displayData");
        if (direct != null) {
            return direct;
        }
        // Reached only when neither field is non-null; the getter's result, possibly null, is
        // returned as is.
        return callNoArg(entity, "getDisplay");
    }

    // Returns the first value whose text is neither blank nor "null".
    private static Object firstNonBlank(Object... values) {
        // Returns the original object, not its trimmed text. For example ("", " null ",
        // "skin.png") returns "skin.png". A null varargs array returns null.
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value != null) {
                String text = String.valueOf(value).trim();
                if (!text.isBlank() && !"null".equalsIgnoreCase(text)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * A Number is truncated through intValue, so 2.7 gives 2. Other values are trimmed and parsed,
     * so " 2 " gives 2, and "abc" gives fallback.
     */
    private static int intFrom(Object value, int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Null becomes "", so callers never get null back.
     */
    private static String stringFrom(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Priority is player, then texture basename (plus " + " and the model name when a model is
     * set), then URL basename, then "Skin". For example, texture "skins/bob.png" with a model
     * normalizing to "alex" gives "bob.png + Alex".
     */
    private static String skinPoolEntryLabel(String texture, String url, String player, String model) {
        if (player != null && !player.isBlank()) {
            return player;
        }
        if (texture != null && !texture.isBlank()) {
            String base = lastPath(texture);
            if (model != null && !model.isBlank()) {
                return base + " + " + skinModelDisplayName(model);
            }
            return base;
        }
        if (url != null && !url.isBlank()) {
            return lastPath(url);
        }
        return "Skin";
    }

    /**
     * Accepts either separator. A trailing separator returns the whole trimmed string, so "a/b/"
     * stays "a/b/" while "a\\b.png" gives "b.png".
     */
    private static String lastPath(String value) {
        String clean = value == null ? "" : value.trim();
        int slash = Math.max(clean.lastIndexOf('/'), clean.lastIndexOf('\\'));
        return slash >= 0 && slash + 1 < clean.length() ? clean.substring(slash + 1) : clean;
    }

    /**
     * Anything that does not normalize to "alex", including blank or unknown models, shows as
     * Steve.
     */
    private static String skinModelDisplayName(String model) {
        return "alex".equals(TaczNpcFirePolicySnapshot.normalizeSkinModelType(model))
                ? "Alex"
                : "Steve";
    }

    /**
     * Returns true only when a slot was hit, which tells the caller the click was consumed.
     */
    private boolean selectGunSlot(double mouseX, double mouseY) {
        if (activeCategory != Category.GUN || !contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        for (GunSlot slot : gunSlots) {
            if (contains(slot.x, slot.y, 20, 20, mouseX, mouseY)) {
                toggleWeaponPoolSlot(false, slot.stack);
                return true;
            }
        }
        return false;
    }

    private boolean selectMeleeSlot(double mouseX, double mouseY) {
        if (activeCategory != Category.MELEE || !contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        for (GunSlot slot : meleeSlots) {
            if (contains(slot.x, slot.y, 20, 20, mouseX, mouseY)) {
                toggleWeaponPoolSlot(true, slot.stack);
                return true;
            }
        }
        return false;
    }

    /**
     * The pool is created and stored in the draft on first use. A stack already present, matched
     * by pool key, is removed; otherwise it is added with weight 10000, and only this add path
     * calls normalizeWeaponPoolPercent here. Stacks for which method_7960 is true are ignored.
     */
    private void toggleWeaponPoolSlot(boolean melee, class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return;
        }
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = melee ? draft.meleeWeaponPool : draft.rangedWeaponPool;
        if (pool == null) {
            pool = new ArrayList<>();
            if (melee) {
                draft.meleeWeaponPool = pool;
            } else {
                draft.rangedWeaponPool = pool;
            }
        }
        int index = weaponPoolIndex(pool, stack);
        if (index >= 0) {
            pool.remove(index);
        } else {
            pool.add(new TaczNpcFirePolicySnapshot.WeaponPoolEntry(stack, 10000));
            TaczNpcFirePolicySnapshot.normalizeWeaponPoolPercent(pool);
        }
        // The selection moves to the toggled stack even when it was just removed.
        // refreshStoredWeaponFromPool then falls back to the first entry because the pool no
        // longer contains it.
        if (melee) {
            selectedMeleeSlot = -1;
            selectedMeleeStack = stack.method_46651(1);
        } else {
            selectedGunSlot = -1;
            selectedGunStack = stack.method_46651(1);
        }
        // This must run before method_37067/method_25426 so that the rebuild sees the cleaned pool
        // and the updated stored weapon.
        refreshStoredWeaponFromPool(melee ? WeaponPoolKind.MELEE : WeaponPoolKind.RANGED);
        method_37067();
        method_25426();
    }

    private List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> weaponPool(WeaponPoolKind kind) {
        return switch (kind) {
            case RANGED -> draft.rangedWeaponPool;
            case OFFHAND -> draft.gunLoadout.currentLeftWeapons;
            case MELEE -> draft.meleeWeaponPool;
        };
    }

    private DwEditorListSelection weaponPoolSelection(WeaponPoolKind kind) {
        return switch (kind) {
            case RANGED -> rangedChecked;
            case OFFHAND -> offhandChecked;
            case MELEE -> meleeChecked;
        };
    }

    private boolean weaponPoolInitEvent(WeaponPoolKind kind) {
        return switch (kind) {
            case RANGED -> draft.rangedWeaponPoolApplyOnInitEvent;
            case OFFHAND -> draft.gunLoadout.currentLeftInitEvent;
            case MELEE -> draft.meleeWeaponPoolApplyOnInitEvent;
        };
    }

    private void toggleWeaponPoolInitEvent(WeaponPoolKind kind) {
        switch (kind) {
            case RANGED -> draft.rangedWeaponPoolApplyOnInitEvent = !draft.rangedWeaponPoolApplyOnInitEvent;
            case OFFHAND -> draft.gunLoadout.currentLeftInitEvent = !draft.gunLoadout.currentLeftInitEvent;
            case MELEE -> draft.meleeWeaponPoolApplyOnInitEvent = !draft.meleeWeaponPoolApplyOnInitEvent;
        }
    }

    /**
     * Replaces the draft list with the cleaned copy from cleanWeaponPool. For ranged and melee,
     * the selected stack is kept if the clean pool still contains it, otherwise the first entry is
     * used. For example, pool [A, B] with B just removed stores A, and an empty pool stores
     * field_8037. Offhand has no selection field and keeps its previous stored stack through
     * poolPreviewStack.
     */
    private void refreshStoredWeaponFromPool(WeaponPoolKind kind) {
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> clean = TaczNpcFirePolicySnapshot.cleanWeaponPool(weaponPool(kind), class_1799.field_8037);
        class_1799 first = firstWeaponPoolStack(clean);
        if (kind == WeaponPoolKind.OFFHAND) {
            draft.gunLoadout.currentLeftWeapons = clean;
            draft.storedOffhandWeapon = poolPreviewStack(clean, draft.storedOffhandWeapon);
        } else if (kind == WeaponPoolKind.MELEE) {
            draft.meleeWeaponPool = clean;
            selectedMeleeSlot = -1;
            if (selectedMeleeStack.method_7960() || !weaponPoolContains(clean, selectedMeleeStack)) {
                selectedMeleeStack = first;
            }
            draft.storedMeleeWeapon = selectedMeleeStack.method_7960() ? first : selectedMeleeStack.method_46651(1);
        } else {
            draft.rangedWeaponPool = clean;
            selectedGunSlot = -1;
            if (selectedGunStack.method_7960() || !weaponPoolContains(clean, selectedGunStack)) {
                selectedGunStack = first;
            }
            draft.storedRangedWeapon = selectedGunStack.method_7960() ? first : selectedGunStack.method_46651(1);
        }
    }

    /**
     * Looks only at index 0, so a null first entry yields field_8037 even when later entries
     * exist.
     */
    private static class_1799 firstWeaponPoolStack(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool) {
        if (pool == null || pool.isEmpty()) {
            return class_1799.field_8037;
        }
        TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(0);
        return entry == null || entry.stack == null ? class_1799.field_8037 : entry.stack.method_46651(1);
    }

    /**
     * Returns selected itself, not a method_46651 copy, when the pool still contains it.
     */
    private static class_1799 poolPreviewStack(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool, class_1799 selected) {
        if (selected != null && !selected.method_7960() && weaponPoolContains(pool, selected)) {
            return selected;
        }
        return firstWeaponPoolStack(pool);
    }

    /**
     * Empty and single-entry pools use kind-specific keys. Larger pools share one summary key with
     * the count and the formatted total weight.
     */
    private String weaponPoolLabel(WeaponPoolKind kind) {
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(kind);
        if (pool == null || pool.isEmpty()) {
            return tr(kind == WeaponPoolKind.MELEE
                    ? "screen.tacznpcfire.selected_melee_none"
                    : "screen.tacznpcfire.selected_none");
        }
        if (pool.size() == 1) {
            class_1799 stack = firstWeaponPoolStack(pool);
            return tr(kind == WeaponPoolKind.MELEE
                    ? "screen.tacznpcfire.selected_melee_stored"
                    : "screen.tacznpcfire.selected_gun_stored", stack.method_7954().getString());
        }
        return tr("screen.tacznpcfire.weapon_pool_summary", pool.size(),
                WeightedPoolEditorModel.formatPoolPercent(WeightedPoolEditorModel.totalWeaponPoolWeight(pool)));
    }

    /**
     * Shows the count and formatted total weight, or the empty-pool key when the list is null or
     * empty.
     */
    private String visualPoolLabel() {
        List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool = draft.skinPool;
        if (pool == null || pool.isEmpty()) {
            return tr("screen.tacznpcfire.visual_pool_summary_empty");
        }
        return tr("screen.tacznpcfire.visual_pool_summary", pool.size(),
                WeightedPoolEditorModel.formatPoolPercent(WeightedPoolEditorModel.totalSkinPoolWeight(pool)));
    }

    private String armorPoolLabel() {
        List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> pool = draft.armorPool;
        if (pool == null || pool.isEmpty()) {
            return tr("screen.tacznpcfire.armor_pool_summary_empty");
        }
        return tr("screen.tacznpcfire.armor_pool_summary", pool.size(),
                WeightedPoolEditorModel.formatPoolPercent(WeightedPoolEditorModel.totalArmorPoolWeight(pool)));
    }

    private static boolean weaponPoolContains(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool, class_1799 stack) {
        return weaponPoolIndex(pool, stack) >= 0;
    }

    /**
     * Both sides are keyed through weaponPoolCompareKey, so entries match by key rather than by
     * identity. With duplicate keys the first index is returned. Null and method_7960 entries are
     * skipped.
     */
    private static int weaponPoolIndex(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool, class_1799 stack) {
        if (pool == null || stack == null || stack.method_7960()) {
            return -1;
        }
        String key = weaponPoolCompareKey(stack);
        for (int i = 0; i < pool.size(); i++) {
            TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(i);
            if (entry != null && entry.stack != null && !entry.stack.method_7960()
                    && key.equals(weaponPoolCompareKey(entry.stack))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keys a method_46651(1) copy, so the stack passed in is not changed. The "" key never reaches
     * a comparison because weaponPoolIndex filters those stacks first.
     */
    private static String weaponPoolCompareKey(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        return TaczNpcFirePolicyStore.stackPoolKey(stack.method_46651(1));
    }

    /**
     * Returns false for clicks outside the flyout so other handlers can take them. Inside, every
     * click is consumed, even one that hits nothing. Controls are tested in order: entry box, Add,
     * Clear, Close, then the tag list.
     */
    private boolean handleTargetTagFlyoutClick(double mouseX, double mouseY) {
        if (targetTagFlyoutMode == TargetTagFlyoutMode.NONE || targetTagFlyoutWidth <= 0) {
            return false;
        }
        if (!contains(targetTagFlyoutX, targetTagFlyoutY, targetTagFlyoutWidth, targetTagFlyoutHeight, mouseX, mouseY)) {
            return false;
        }
        // The entry box sits 8 px in from each side and 38 px below the flyout top, 16 px tall.
        if (targetTagEntryBox != null && contains(targetTagFlyoutX + 8, targetTagFlyoutY + 38, targetTagFlyoutWidth - 16, 16, mouseX, mouseY)) {
            invokeMouseClicked(targetTagEntryBox, mouseX, mouseY, 0);
            invokeFocus(targetTagEntryBox);
            invokeDragging(true);
            return true;
        }
        if (contains(targetTagAddX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY)) {
            addTargetTagFromBox();
            return true;
        }
        if (contains(targetTagClearX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY)) {
            // Clearing also resets scroll to 0, since no rows remain.
            setActiveTargetTags(List.of());
            targetTagScroll = 0;
            refreshAdvancedTagButton();
            return true;
        }
        if (contains(targetTagCloseX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY)) {
            closeTargetTagFlyout();
            return true;
        }
        // 12 visible rows of 18px each
        int listHeight = 216;
        if (contains(targetTagListX, targetTagListY, targetTagListWidth, listHeight, mouseX, mouseY)) {
            // Example: list top 100 and mouseY 145 give row 2; with scroll 3 the tag at index 5 is
            // removed. Then with 13 tags left, scroll is clamped to at most 1.
            int row = ((int) mouseY - targetTagListY) / 18;
            int index = targetTagScroll + row;
            List<String> tags = new ArrayList<>(activeTargetTags());
            if (index >= 0 && index < tags.size()) {
                tags.remove(index);
                setActiveTargetTags(tags);
                targetTagScroll = Math.max(0, Math.min(targetTagScroll, Math.max(0, activeTargetTags().size() - 12)));
                refreshAdvancedTagButton();
            }
            return true;
        }
        return true;
    }

    /**
     * In export mode the save-as layout handles the click entirely. In import mode only clicks
     * inside the load panel are consumed.
     */
    private boolean handleTargetJsonFlyoutClick(double mouseX, double mouseY) {
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.NONE || targetJsonFlyoutWidth <= 0) {
            return false;
        }
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT && targetJsonSaveAsLayout != null) {
            return handleTargetJsonSaveAsClick(mouseX, mouseY);
        }
        if (targetJsonLoadLayout == null || !targetJsonLoadLayout.panelContains(mouseX, mouseY)) {
            return false;
        }
        if (targetJsonProfileBox != null && targetJsonLoadLayout.searchContains(mouseX, mouseY)) {
            invokeMouseClicked(targetJsonProfileBox, mouseX, mouseY, 0);
            invokeFocus(targetJsonProfileBox);
            invokeDragging(true);
            return true;
        }
        if (targetJsonLoadLayout.cancelContains(mouseX, mouseY)) {
            closeTargetJsonFlyout();
            return true;
        }
        if (targetJsonLoadLayout.actionContains(mouseX, mouseY)) {
            importTargetJsonProfile();
            return true;
        }
        // The index refers to the filtered list, so the name is looked up there. Clicking a row
        // only selects it; the import runs from the action button.
        List<String> profiles = filteredTargetJsonProfileNames();
        int index = TaczNpcFireLoadFlyout.profileIndexAt(targetJsonLoadLayout, mouseX, mouseY,
                targetJsonProfileScroll, profiles.size());
        if (index >= 0) {
            targetJsonProfileName = profiles.get(index);
        }
        return true;
    }

    /**
     * Any non-left click, or a click while there is no layout, is still consumed. Controls are
     * tested as input box, cancel, action, then the name list.
     */
    private boolean handleNpcCloneSaveAsClick(double mouseX, double mouseY, int button) {
        if (button != 0 || npcCloneSaveAsLayout == null) {
            return true;
        }
        if (npcCloneSaveAsLayout.inputContains(mouseX, mouseY) && npcCloneSaveNameBox != null) {
            TaczNpcFireScreenInput.mouseClicked(this, List.of(npcCloneSaveNameBox), mouseX, mouseY, button);
            focusNpcCloneSaveNameBox();
            return true;
        }
        if (npcCloneSaveAsLayout.cancelContains(mouseX, mouseY)) {
            closeNpcCloneSaveAs();
            return true;
        }
        if (npcCloneSaveAsLayout.actionContains(mouseX, mouseY)) {
            saveNpcEntityCloneAs();
            return true;
        }
        int index = TaczNpcFireSaveAsFlyout.profileIndexAt(npcCloneSaveAsLayout, mouseX, mouseY,
                npcCloneSaveScroll, npcCloneNames.size());
        // Picking an existing name copies it into the box and disarms overwrite, so saving over
        // that name needs a fresh confirmation.
        if (index >= 0) {
            npcCloneSaveName = npcCloneNames.get(index);
            setBoxValue(npcCloneSaveNameBox, npcCloneSaveName);
            npcCloneOverwriteArmed = false;
            focusNpcCloneSaveNameBox();
        }
        return true;
    }

    /**
     * Always returns true, so while this handler is consulted it takes every click. The input box
     * is checked first, then cancel, then the action button, and last the profile list. A click
     * outside the panel closes it.
     */
    private boolean handleTargetJsonSaveAsClick(double mouseX, double mouseY) {
        if (targetJsonSaveAsLayout == null) {
            return true;
        }
        if (!targetJsonSaveAsLayout.panelContains(mouseX, mouseY)) {
            closeTargetJsonFlyout();
            return true;
        }
        if (targetJsonProfileBox != null && targetJsonSaveAsLayout.inputContains(mouseX, mouseY)) {
            invokeMouseClicked(targetJsonProfileBox, mouseX, mouseY, 0);
            invokeFocus(targetJsonProfileBox);
            // Focusing the box and starting a drag lets the box keep receiving the mouse after
            // this click.
            invokeDragging(true);
            return true;
        }
        if (targetJsonSaveAsLayout.cancelContains(mouseX, mouseY)) {
            closeTargetJsonFlyout();
            return true;
        }
        if (targetJsonSaveAsLayout.actionContains(mouseX, mouseY)) {
            exportTargetJsonProfile();
            return true;
        }

        List<String> profiles = targetJsonProfileNames();
        // Maps the click to a profile index using the list scroll; a negative result means no row
        // was hit.
        int index = TaczNpcFireSaveAsFlyout.profileIndexAt(
                targetJsonSaveAsLayout, mouseX, mouseY, targetJsonProfileScroll, profiles.size());
        if (index >= 0) {
            // Picking a row copies the name into both the field and the input box, so exporting
            // uses the chosen profile.
            targetJsonProfileName = profiles.get(index);
            setBoxValue(targetJsonProfileBox, targetJsonProfileName);
            targetJsonOverwriteName = "";
        }
        return true;
    }

    /**
     * Filter actions reset targetEntityScroll to 0, because the filtered entity list can shrink
     * below the old scroll position.
     */
    private boolean handleTargetModFlyoutClick(double mouseX, double mouseY) {
        if (!targetModFlyoutOpen || targetModFlyoutWidth <= 0) return false;
        if (!contains(targetModFlyoutX, targetModFlyoutY, targetModFlyoutWidth, targetModFlyoutHeight, mouseX, mouseY)) return false;
        syncDraftFromWidgets();
        if (contains(targetModAllX, targetModActionY, targetModButtonWidth, 18, mouseX, mouseY)) {
            // An empty filter selects every mod.
            targetEntityModFilter.clear();
            targetEntityScroll = 0;
            updateTargetModFilterButton();
            return true;
        }
        if (contains(targetModClearX, targetModActionY, targetModButtonWidth, 18, mouseX, mouseY)) {
            // The "\0none" sentinel marks a filter with no mod selected.
            targetEntityModFilter.clear();
            targetEntityModFilter.add(TARGET_MOD_FILTER_NONE);
            targetEntityScroll = 0;
            updateTargetModFilterButton();
            return true;
        }
        if (contains(targetModCloseX, targetModActionY, targetModButtonWidth, 18, mouseX, mouseY)) {
            targetModFlyoutOpen = false;
            return true;
        }
        // The list covers 12 rows of 18 pixels, 216 pixels in all.
        int listHeight = 12 * 18;
        if (contains(targetModListX, targetModListY, targetModListWidth, listHeight, mouseX, mouseY)) {
            // Example: with targetModListY 100 and mouseY 140.5, the cast gives 140, so row is
            // 40/18 = 2; with targetModFilterScroll 5 the mod at index 7 is toggled.
            int row = ((int) mouseY - targetModListY) / 18;
            int index = targetModFilterScroll + row;
            List<String> mods = targetEntityModIds();
            if (index >= 0 && index < mods.size()) {
                String modId = mods.get(index);
                // The first pick after "all" or "none" replaces that state with just the clicked
                // mod instead of adding to it.
                if (targetEntityModFilter.isEmpty() || targetEntityModFilter.contains(TARGET_MOD_FILTER_NONE)) {
                    targetEntityModFilter.clear();
                    targetEntityModFilter.add(modId);
                } else if (targetEntityModFilter.contains(modId)) {
                    targetEntityModFilter.remove(modId);
                } else {
                    targetEntityModFilter.add(modId);
                }
                // Removing the last selected mod leaves the sentinel rather than an empty set, so
                // deselecting never silently turns into "all mods".
                if (targetEntityModFilter.isEmpty()) targetEntityModFilter.add(TARGET_MOD_FILTER_NONE);
                targetEntityScroll = 0;
                updateTargetModFilterButton();
            }
            return true;
        }
        // Clicks inside the panel that hit no control are still consumed, so they never reach
        // widgets under the flyout.
        return true;
    }

    /**
     * Acts only while the FIRE category is active; otherwise the click falls through.
     */
    private boolean handleFireModeFlyoutClick(double mouseX, double mouseY) {
        if (!fireModeFlyoutOpen || activeCategory != Category.FIRE || fireModeFlyoutWidth <= 0) return false;
        if (!contains(fireModeFlyoutX, fireModeFlyoutY, fireModeFlyoutWidth, fireModeFlyoutHeight, mouseX, mouseY)) return false;
        syncDraftFromWidgets();
        if (contains(fireModeCloseX, fireModeCloseY, fireModeCloseWidth, 18, mouseX, mouseY)) {
            fireModeFlyoutOpen = false;
            method_37067();
            method_25426();
            return true;
        }
        // The close button is tested before this check, so the flyout can still be closed when
        // master controls are off; every other click is swallowed without changing the draft.
        if (!masterControlsEnabled()) return true;
        if (contains(fireModeTacticalButtonX, fireModeTacticalButtonY, fireModeTacticalButtonWidth, 18, mouseX, mouseY)) {
            // Cycles the engagement mode 0 -> 1 -> 2 -> 0 and derives the matching tactical mode.
            draft.engagementMode = draft.engagementMode >= 2 ? 0 : draft.engagementMode + 1;
            // Engagement 1 maps to tactical 3, 2 to 4, and anything else to 0. Example: engagement
            // 2 wraps to 0, giving tactical 0. handleTacticalMoveFlyoutClick uses the same table,
            // so the two must change together.
            draft.tacticalMode = switch (draft.engagementMode) {
                case 1 -> 3;
                case 2 -> 4;
                default -> 0;
            };
            fireModeStatus = engagementModeDisplay(draft.engagementMode);
            updateFireModesButtonLabel();
            return true;
        }
        // Each toggle's hit area is 38 by 18 pixels at its stored corner.
        if (contains(fireModeMoveToggleX, fireModeMoveToggleY, 38, 18, mouseX, mouseY)) {
            draft.moveWhileFiring = !draft.moveWhileFiring;
            fireModeStatus = "";
            updateFireModesButtonLabel();
            return true;
        }
        if (contains(fireModeRetreatToggleX, fireModeRetreatToggleY, 38, 18, mouseX, mouseY)) {
            draft.retreatFire = !draft.retreatFire;
            fireModeStatus = "";
            updateFireModesButtonLabel();
            return true;
        }
        if (contains(fireModeBurstToggleX, fireModeBurstToggleY, 38, 18, mouseX, mouseY)) {
            draft.burstFireEnabled = !draft.burstFireEnabled;
            fireModeStatus = "";
            updateFireModesButtonLabel();
            return true;
        }
        // The first box whose own click handler accepts the click takes focus; later boxes are not
        // tried.
        class_342[] boxes = {fireModeBurstCountBox, fireModeBurstPauseBox};
        for (class_342 box : boxes) {
            if (box != null && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                invokeDragging(true);
                return true;
            }
        }
        return true;
    }

    /**
     * Unlike the fire and tactical flyouts, this one does not depend on the active category.
     */
    private boolean handleMovementSpeedFlyoutClick(double mouseX, double mouseY) {
        if (!movementSpeedFlyoutOpen || movementSpeedFlyoutWidth <= 0) return false;
        if (!contains(movementSpeedFlyoutX, movementSpeedFlyoutY, movementSpeedFlyoutWidth, movementSpeedFlyoutHeight, mouseX, mouseY)) return false;
        syncDraftFromWidgets();
        if (contains(movementSpeedCloseX, movementSpeedCloseY, movementSpeedCloseWidth, 18, mouseX, mouseY)) {
            movementSpeedFlyoutOpen = false;
            method_37067();
            method_25426();
            return true;
        }
        if (!masterControlsEnabled()) return true;
        class_342[] boxes = {movementDefaultSpeedBox, movementMoveFireSpeedBox, movementTacticalStepBox, movementRetreatFireSpeedBox, movementReloadMultiplierBox};
        for (class_342 box : boxes) {
            if (box != null && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                invokeDragging(true);
                return true;
            }
        }
        return true;
    }

    /**
     * The spec and custom buttons write 0 or 1 into the melee or ranged mode and leave the flyout
     * open. Only the close button closes it.
     */
    private boolean handleDamagePolicyFlyoutClick(double mouseX, double mouseY) {
        if (damagePolicyFlyout == DamagePolicyFlyout.NONE || damagePolicyFlyoutWidth <= 0) return false;
        if (!contains(damagePolicyFlyoutX, damagePolicyFlyoutY, damagePolicyFlyoutWidth, damagePolicyFlyoutHeight, mouseX, mouseY)) return false;
        syncDraftFromWidgets();
        if (contains(damagePolicyCloseX, damagePolicyCloseY, damagePolicyCloseWidth, 18, mouseX, mouseY)) {
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            method_37067();
            method_25426();
            return true;
        }
        if (!masterControlsEnabled()) return true;

        // The open flyout decides whether meleeDamageMode or rangedDamageMode is written and which
        // button label is refreshed.
        boolean melee = damagePolicyFlyout == DamagePolicyFlyout.MELEE;
        if (contains(damagePolicySpecX, damagePolicySpecY, damagePolicyButtonWidth, 18, mouseX, mouseY)) {
            if (melee) {
                draft.meleeDamageMode = 0;
            } else {
                draft.rangedDamageMode = 0;
            }
            updateDamagePolicyButtonLabel(melee);
            return true;
        }
        if (contains(damagePolicyCustomX, damagePolicyCustomY, damagePolicyButtonWidth, 18, mouseX, mouseY)) {
            if (melee) {
                draft.meleeDamageMode = 1;
            } else {
                draft.rangedDamageMode = 1;
            }
            updateDamagePolicyButtonLabel(melee);
            return true;
        }
        // The custom value box is shared by both flyouts and gets the click only after the two
        // mode buttons miss.
        if (damagePolicyCustomBox != null && invokeMouseClicked(damagePolicyCustomBox, mouseX, mouseY, 0)) {
            invokeFocus(damagePolicyCustomBox);
            invokeDragging(true);
            return true;
        }
        return true;
    }

    /**
     * Choosing normal, fixed or range sets reloadType to 0, 1 or 2. It then closes the flyout and
     * calls method_37067 and method_25426, just as the close button does.
     */
    private boolean handleReloadPolicyFlyoutClick(double mouseX, double mouseY) {
        if (!reloadPolicyFlyoutOpen || reloadPolicyFlyoutWidth <= 0) return false;
        if (!contains(reloadPolicyFlyoutX, reloadPolicyFlyoutY, reloadPolicyFlyoutWidth, reloadPolicyFlyoutHeight, mouseX, mouseY)) return false;
        syncDraftFromWidgets();
        if (contains(reloadPolicyCloseX, reloadPolicyCloseY, reloadPolicyCloseWidth, 18, mouseX, mouseY)) {
            reloadPolicyFlyoutOpen = false;
            method_37067();
            method_25426();
            return true;
        }
        if (!masterControlsEnabled()) return true;

        if (contains(reloadPolicyNormalX, reloadPolicyNormalY, reloadPolicyButtonWidth, 18, mouseX, mouseY)) {
            draft.reloadType = 0;
            reloadPolicyFlyoutOpen = false;
            updateReloadPolicyButtonLabel();
            method_37067();
            method_25426();
            return true;
        }
        if (contains(reloadPolicyFixedX, reloadPolicyFixedY, reloadPolicyButtonWidth, 18, mouseX, mouseY)) {
            draft.reloadType = 1;
            reloadPolicyFlyoutOpen = false;
            updateReloadPolicyButtonLabel();
            method_37067();
            method_25426();
            return true;
        }
        if (contains(reloadPolicyRangeX, reloadPolicyRangeY, reloadPolicyButtonWidth, 18, mouseX, mouseY)) {
            draft.reloadType = 2;
            reloadPolicyFlyoutOpen = false;
            updateReloadPolicyButtonLabel();
            method_37067();
            method_25426();
            return true;
        }
        return true;
    }

    /**
     * Requires the AI category. Unlike the other flyouts, the draft is synced only on close or on
     * a mode-list click, not before a box takes focus.
     */
    private boolean handleTacticalMoveFlyoutClick(double mouseX, double mouseY) {
        if (!tacticalMoveFlyoutOpen || activeCategory != Category.AI || tacticalMoveFlyoutWidth <= 0) return false;
        if (!contains(tacticalMoveFlyoutX, tacticalMoveFlyoutY, tacticalMoveFlyoutWidth, tacticalMoveFlyoutHeight, mouseX, mouseY)) return false;
        if (contains(tacticalMoveCloseX, tacticalMoveCloseY, tacticalMoveCloseWidth, 18, mouseX, mouseY)) {
            syncDraftFromWidgets();
            tacticalMoveFlyoutOpen = false;
            method_37067();
            method_25426();
            return true;
        }
        if (!masterControlsEnabled()) return true;
        // Example: with a row height of 20 and mouseY 45 pixels below the list top, row is 2,
        // engagement becomes 2 after normalizeEngagementMode, and tactical becomes 4.
        int listHeight = 3 * tacticalMoveModeRowHeight;
        if (contains(tacticalMoveModeListX, tacticalMoveModeListY, tacticalMoveModeListWidth, listHeight, mouseX, mouseY)) {
            syncDraftFromWidgets();
            int row = ((int) mouseY - tacticalMoveModeListY) / tacticalMoveModeRowHeight;
            if (row >= 0 && row <= 2) {
                draft.engagementMode = TaczNpcFireMod.normalizeEngagementMode(row, "engagement flyout click");
                draft.tacticalMode = switch (draft.engagementMode) {
                    case 1 -> 3;
                    case 2 -> 4;
                    default -> 0;
                };
                // The button may not exist, so its label is refreshed only when present; the
                // fire-modes label is always refreshed.
                if (tacticalModeButton != null) {
                    tacticalModeButton.method_25355(TaczNpcFireText.literal(tacticalModeButtonLabel()));
                }
                updateFireModesButtonLabel();
            }
            return true;
        }
        class_342[] boxes = {allySpacingBox, approachDistanceBox, retreatDistanceBox, tacticalMoveStepBox, tacticalStepSpeedBox};
        for (class_342 box : boxes) {
            if (box != null && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                invokeDragging(true);
                return true;
            }
        }
        return true;
    }

    /**
     * Clears the old status first, and reports a full editor before trying the input, so a full
     * list gives the limit message even when the input is also invalid.
     */
    private void addRoutePointFromInputs() {
        routePointsStatus = "";
        if (routeEditor.isFull()) {
            routePointsStatus = tr("screen.tacznpcfire.route_points.limit");
            routePointsStatusColor = 0xFFFFC76E;
            return;
        }
        if (!routeEditor.addInput()) {
            routePointsStatus = tr("screen.tacznpcfire.route_points.invalid");
            routePointsStatusColor = 0xFFFFC76E;
            return;
        }
        // Scrolls so the newly added last point is visible, using 7 rows when no layout exists
        // yet.
        routeEditor.scrollToEnd(routeEditorLayout == null ? 7 : routeEditorLayout.visibleRows());
        syncNpcRouteDraft();
        // The status shows the new point count taken from the editor after the add.
        routePointsStatus = tr("screen.tacznpcfire.route_points.added", routeEditor.size());
        routePointsStatusColor = 0xFFA7FF70;
        syncRouteInputBoxes();
        updateRoutePointsButtonLabel();
    }

    /**
     * On failure only the status changes; the draft and the boxes keep their current values.
     */
    private void updateRoutePointFromInputs() {
        if (!routeEditor.updateInput()) {
            routePointsStatus = tr("screen.tacznpcfire.route_points.invalid");
            routePointsStatusColor = 0xFFFFC76E;
            return;
        }
        syncNpcRouteDraft();
        // editIndex is zero-based, so editing index 0 reports point 1.
        routePointsStatus = tr("screen.tacznpcfire.route_points.updated", routeEditor.editIndex() + 1);
        routePointsStatusColor = 0xFFA7FF70;
        syncRouteInputBoxes();
        updateRoutePointsButtonLabel();
    }

    private void deleteCheckedRoutePoints() {
        // Read before deleting, because the checked count would no longer match once the points
        // are gone.
        int deleted = routeEditor.checkedCount();
        // When nothing is deleted the method returns without touching the status, the draft or the
        // boxes.
        if (!routeEditor.deleteChecked()) return;
        // Pulls the scroll back into range for the shorter list.
        routeEditor.clampScroll(routeEditorLayout == null ? 7 : routeEditorLayout.visibleRows());
        syncNpcRouteDraft();
        routePointsStatus = tr("screen.tacznpcfire.route_points.deleted", deleted);
        routePointsStatusColor = 0xFFC9DEFF;
        syncRouteInputBoxes();
        updateRoutePointsButtonLabel();
    }

    private void syncNpcRouteDraft() {
        // The draft stores route points as text built from the editor's current points, so this
        // must run after every edit for the change to reach the policy.
        draft.idleRoutePoints = routePointsToText(routeEditor.points());
    }

    /**
     * Each box is null-checked because the boxes may not have been created yet.
     */
    private void syncRouteInputBoxes() {
        if (routePointXBox != null) setBoxValue(routePointXBox, routeEditor.inputX());
        if (routePointYBox != null) setBoxValue(routePointYBox, routeEditor.inputY());
        if (routePointZBox != null) setBoxValue(routePointZBox, routeEditor.inputZ());
    }

    /**
     * The checks run in a fixed order. Closed or unlaid-out state and clicks outside the panel
     * return false. Next come the close button (18 pixels high), then the three coordinate boxes,
     * which can gain focus even when master controls are off. After that the add, update and
     * delete buttons are checked, and finally the point rows. Any click inside the panel is
     * consumed.
     */
    private boolean handleRoutePointsFlyoutClick(double mouseX, double mouseY) {
        if (!routePointsFlyoutOpen || activeCategory != Category.AI || routePointsFlyoutWidth <= 0 || routeEditorLayout == null) {
            return false;
        }
        if (!contains(routePointsFlyoutX, routePointsFlyoutY, routePointsFlyoutWidth, routePointsFlyoutHeight, mouseX, mouseY)) {
            return false;
        }

        if (contains(routePointsCloseX, routePointsCloseY, routePointsCloseWidth, 18, mouseX, mouseY)) {
            // The route draft is synced before the flag is cleared, so points edited in the flyout
            // are kept when it closes.
            syncNpcRouteDraft();
            routePointsFlyoutOpen = false;
            method_37067();
            method_25426();
            return true;
        }

        class_342[] boxes = {routePointXBox, routePointYBox, routePointZBox};
        for (class_342 box : boxes) {
            if (box != null && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                invokeDragging(true);
                return true;
            }
        }

        // With master controls disabled the click is swallowed without effect, so it cannot reach
        // widgets drawn beneath the panel.
        if (!masterControlsEnabled()) {
            return true;
        }
        if (routeEditorLayout.add().contains(mouseX, mouseY)) {
            addRoutePointFromInputs();
            return true;
        }
        if (routeEditorLayout.update().contains(mouseX, mouseY)) {
            // Update acts only when a point is selected for editing; otherwise the click is
            // consumed and nothing changes.
            if (routeEditor.hasEditSelection()) {
                updateRoutePointFromInputs();
            }
            return true;
        }
        if (routeEditorLayout.delete().contains(mouseX, mouseY)) {
            deleteCheckedRoutePoints();
            return true;
        }
        // pointIndex returns a negative value when the cursor is over no row. In that case the
        // method falls through and still returns true.
        int index = PatrolRouteEditorUi.pointIndex(routeEditorLayout, routeEditor, mouseX, mouseY);
        if (index >= 0) {
            if (PatrolRouteEditorUi.checkboxContains(routeEditorLayout, routeEditor, mouseX, mouseY)) {
                routeEditor.toggleChecked(index);
            } else {
                routeEditor.selectForEdit(index);
                // The status shows a 1-based number: clicking index 0 reports point 1.
                routePointsStatus = tr("screen.tacznpcfire.route_points.editing", index + 1);
                routePointsStatusColor = 0xFFC9DEFF;
                syncRouteInputBoxes();
            }
            return true;
        }
        return true;
    }

    /**
     * The draft is synced from the widgets before any choice is applied. A row click applies the
     * choice and then closes the flyout through method_37067 and method_25426. Clicks elsewhere in
     * the panel are consumed without effect.
     */
    private boolean handleGrenadeChoiceFlyoutClick(double mouseX, double mouseY) {
        if (!grenadeChoiceFlyoutOpen || activeCategory != Category.GRENADE || grenadeChoiceFlyoutWidth <= 0) {
            return false;
        }
        if (!contains(grenadeChoiceFlyoutX, grenadeChoiceFlyoutY, grenadeChoiceFlyoutWidth, grenadeChoiceFlyoutHeight,
            mouseX, mouseY)) {
            return false;
        }
        syncDraftFromWidgets();
        if (!masterControlsEnabled()) {
            return true;
        }
        List<GrenadeChoice> choices = visibleGrenadeChoices();
        int listHeight = 12 * 18;
        if (contains(grenadeChoiceListX, grenadeChoiceListY, grenadeChoiceListWidth, listHeight, mouseX, mouseY)) {
            // Row index example: with grenadeChoiceListY 100 and mouseY 145, the row is (145 -
            // 100) / 18 = 2; with grenadeChoiceScroll 3 the choice index is 5.
            int row = ((int) mouseY - grenadeChoiceListY) / 18;
            int index = grenadeChoiceScroll + row;
            // Clicks below the last visible choice, when fewer than 12 exist, fail this bounds
            // check and do nothing, but they are still consumed.
            if (index >= 0 && index < choices.size()) {
                applyGrenadeChoice(choices.get(index));
                grenadeChoiceFlyoutOpen = false;
                method_37067();
                method_25426();
            }
            return true;
        }
        return true;
    }

    private void updateFireModesButtonLabel() {
        if (fireModesButton != null) {
            fireModesButton.method_25355(TaczNpcFireText.literal(fireModesLabel()));
        }
    }

    private void updateDamagePolicyButtonLabel(boolean melee) {
        class_4185 button = melee ? meleeDamagePolicyButton : rangedDamagePolicyButton;
        if (button != null) {
            button.method_25355(TaczNpcFireText.literal(damagePolicyButtonLabel(melee)));
        }
    }

    private void updateReloadPolicyButtonLabel() {
        if (reloadPolicyButton != null) {
            reloadPolicyButton.method_25355(TaczNpcFireText.literal(reloadPolicyButtonLabel()));
        }
    }

    /**
     * gunPicker counts as an open flyout here, yet clearOpenFlyoutState does not reset it, so
     * closing flyouts leaves that state untouched.
     */
    private boolean isAnyFlyoutOpen() {
        return gunPicker != null || poseFlyoutOpen || rolePresetFlyoutOpen || choiceFlyoutType != ChoiceFlyoutType.NONE
            || fireModeFlyoutOpen || movementSpeedFlyoutOpen || damagePolicyFlyout != DamagePolicyFlyout.NONE || reloadPolicyFlyoutOpen
            || tacticalMoveFlyoutOpen || routePointsFlyoutOpen || grenadeChoiceFlyoutOpen || targetModFlyoutOpen
            || targetJsonFlyoutMode != TargetJsonFlyoutMode.NONE || targetTagFlyoutMode != TargetTagFlyoutMode.NONE || npcCloneSaveAsOpen;
    }

    private void clearOpenFlyoutState() {
        // The save-as name is copied out before npcCloneSaveAsOpen is cleared below, because the
        // check needs the flag still set.
        if (npcCloneSaveAsOpen && npcCloneSaveNameBox != null) {
            npcCloneSaveName = getBoxValue(npcCloneSaveNameBox);
        }
        stopSoundPreview();
        rolePresetFlyoutOpen = false;
        rolePresetScrollbarDragging = false;
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        fireModeFlyoutOpen = false;
        movementSpeedFlyoutOpen = false;
        damagePolicyFlyout = DamagePolicyFlyout.NONE;
        reloadPolicyFlyoutOpen = false;
        tacticalMoveFlyoutOpen = false;
        routePointsFlyoutOpen = false;
        activeWeaponPoolPercentEdit = null;
        activeArmorPoolPercentEdit = null;
        activeSkinPoolPercentEdit = null;
        grenadeChoiceFlyoutOpen = false;
        targetModFlyoutOpen = false;
        targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        npcCloneSaveAsOpen = false;
        npcCloneOverwriteArmed = false;
        poseFlyoutOpen = false;
        poseFlyoutContext = "";
    }

    /**
     * Resets every flyout flag, then calls method_37067 and method_25426, the same pair used when
     * an individual flyout closes.
     */
    private void closeOpenFlyouts() {
        clearOpenFlyoutState();
        method_37067();
        method_25426();
    }

    /**
     * Toggles one entity id in the draft. The hit area is the row width, which leaves out the
     * scrollbar, over 6 rows of 18 pixels. The row maps through targetEntityScroll into the
     * filtered list. Returns false, leaving the event unconsumed, when the selector is inactive,
     * master controls are off, or the row is empty.
     */
    private boolean selectTargetEntity(double mouseX, double mouseY) {
        if (!targetEntitySelectorActive() || !masterControlsEnabled()) {
            return false;
        }
        int rowWidth = targetEntityRowWidth();
        int listHeight = 6 * 18;
        if (!contains(targetEntityListX, targetEntityListY, rowWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        // Example: with targetEntityListY 50 and mouseY 95, row = 45 / 18 = 2; with scroll 4 the
        // filtered index is 6.
        int row = ((int) mouseY - targetEntityListY) / 18;
        List<TargetEntityEntry> filtered = filteredTargetEntityEntries();
        int index = targetEntityScroll + row;
        if (index < 0 || index >= filtered.size()) {
            return false;
        }
        Set<String> selected = targetEntityIdSet();
        String id = filtered.get(index).id;
        if (selected.contains(id)) {
            selected.remove(id);
        } else {
            selected.add(id);
        }
        // The draft list is rebuilt from the set, so an id present twice in the old list becomes a
        // single entry.
        draft.targetEntityIds = new ArrayList<>(selected);
        return true;
    }

    /**
     * Starts a scrollbar drag only when more than 6 entries are filtered, since otherwise there is
     * nothing to scroll. The track hit area is widened by 2 pixels on each side. Pressing on the
     * thumb keeps the grab offset; pressing elsewhere on the track centres the thumb on the cursor
     * and jumps the scroll at once.
     */
    private boolean beginTargetEntityScrollDrag(double mouseX, double mouseY) {
        if (!targetEntitySelectorActive() || targetEntityListWidth <= 0) {
            return false;
        }
        int filteredSize = filteredTargetEntityEntries().size();
        if (filteredSize <= 6) {
            return false;
        }
        int trackX = targetEntityScrollTrackX() - 2;
        int trackWidth = targetEntityScrollTrackWidth() + 4;
        if (!contains(trackX, targetEntityListY, trackWidth, targetEntityListHeight(), mouseX, mouseY)) {
            return false;
        }
        int thumbY = targetEntityScrollThumbY(filteredSize);
        int thumbHeight = targetEntityScrollThumbHeight(filteredSize);
        if (contains(trackX, thumbY, trackWidth, thumbHeight, mouseX, mouseY)) {
            targetEntityScrollDragOffset = (int) mouseY - thumbY;
        } else {
            targetEntityScrollDragOffset = thumbHeight / 2;
            updateTargetEntityScrollFromMouse(mouseY);
        }
        targetEntityScrollDragging = true;
        return true;
    }

    private boolean scrollTargetEntityList(double mouseX, double mouseY, double delta) {
        if (!targetEntitySelectorActive() || targetEntityListWidth <= 0) {
            return false;
        }
        int listHeight = targetEntityListHeight();
        if (!contains(targetEntityListX, targetEntityListY, targetEntityListWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        int maxScroll = Math.max(0, filteredTargetEntityEntries().size() - 6);
        // A short list still consumes the wheel event so nothing behind it scrolls.
        if (maxScroll <= 0) {
            return true;
        }
        // The wheel delta maps to rows as ceil(|delta| * 3), at least 1: a delta of 1.0 moves 3
        // rows and 0.2 moves 1. A positive delta scrolls up by lowering the offset.
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 3.0));
        targetEntityScroll += delta > 0.0 ? -step : step;
        targetEntityScroll = Math.max(0, Math.min(targetEntityScroll, maxScroll));
        return true;
    }

    /**
     * Same scheme as the target entity list but with 12 visible rows and a factor of 2: a delta of
     * -1.5 moves down ceil(3.0) = 3 rows, capped at size - 12.
     */
    private boolean scrollGrenadeChoiceFlyout(double mouseX, double mouseY, double delta) {
        if (!grenadeChoiceFlyoutOpen || activeCategory != Category.GRENADE || grenadeChoiceListWidth <= 0) {
            return false;
        }
        int visibleRows = 12;
        int listHeight = visibleRows * 18;
        if (!contains(grenadeChoiceListX, grenadeChoiceListY, grenadeChoiceListWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        int maxScroll = Math.max(0, visibleGrenadeChoices().size() - visibleRows);
        if (maxScroll <= 0) {
            return true;
        }
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0));
        grenadeChoiceScroll += delta > 0.0 ? -step : step;
        grenadeChoiceScroll = Math.max(0, Math.min(grenadeChoiceScroll, maxScroll));
        return true;
    }

    /**
     * Export mode bounds the scroll by the full profile name count and uses the save-as layout's
     * list area. Import uses the filtered names and the load layout. Both share
     * targetJsonProfileScroll, and the flyout helpers do the clamping.
     */
    private boolean scrollTargetJsonProfiles(double mouseX, double mouseY, double delta) {
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.NONE || targetJsonProfileListWidth <= 0) {
            return false;
        }
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT && targetJsonSaveAsLayout != null) {
            if (!targetJsonSaveAsLayout.listContains(mouseX, mouseY)) {
                return false;
            }
            targetJsonProfileScroll = TaczNpcFireSaveAsFlyout.scroll(
                targetJsonProfileScroll,
                targetJsonProfileNames().size(),
                delta
            );
            return true;
        }
        if (targetJsonLoadLayout == null || !targetJsonLoadLayout.listContains(mouseX, mouseY)) {
            return false;
        }
        List<String> profiles = filteredTargetJsonProfileNames();
        targetJsonProfileScroll = TaczNpcFireLoadFlyout.scroll(
            targetJsonProfileScroll,
            profiles.size(),
            targetJsonLoadLayout,
            delta
        );
        return true;
    }

    /**
     * Uses the same 12-row, factor-2 wheel stepping as the grenade list, bounded by the active tag
     * list's size.
     */
    private boolean scrollTargetTagFlyout(double mouseX, double mouseY, double delta) {
        if (targetTagFlyoutMode == TargetTagFlyoutMode.NONE || targetTagListWidth <= 0) {
            return false;
        }
        int visibleRows = 12;
        int listHeight = visibleRows * 18;
        if (!contains(targetTagListX, targetTagListY, targetTagListWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        int maxScroll = Math.max(0, activeTargetTags().size() - visibleRows);
        if (maxScroll <= 0) {
            return true;
        }
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0));
        targetTagScroll += delta > 0.0 ? -step : step;
        targetTagScroll = Math.max(0, Math.min(targetTagScroll, maxScroll));
        return true;
    }

    /**
     * Scrolling and clamping are left to routeEditor, using the layout's visible row count.
     */
    private boolean scrollRoutePointsFlyout(double mouseX, double mouseY, double delta) {
        if (!routePointsFlyoutOpen || routeEditorLayout == null) {
            return false;
        }
        if (!routeEditorLayout.list().contains(mouseX, mouseY)) {
            return false;
        }
        routeEditor.scrollBy(delta, routeEditorLayout.visibleRows());
        return true;
    }

    /**
     * Bounded by the number of mod ids, not by the filtered entities, and stored in
     * targetModFilterScroll.
     */
    private boolean scrollTargetModFlyout(double mouseX, double mouseY, double delta) {
        if (!targetModFlyoutOpen || targetModListWidth <= 0) {
            return false;
        }
        int visibleRows = 12;
        int listHeight = visibleRows * 18;
        if (!contains(targetModListX, targetModListY, targetModListWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        int maxScroll = Math.max(0, targetEntityModIds().size() - visibleRows);
        if (maxScroll <= 0) {
            return true;
        }
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0));
        targetModFilterScroll += delta > 0.0 ? -step : step;
        targetModFilterScroll = Math.max(0, Math.min(targetModFilterScroll, maxScroll));
        return true;
    }

    /**
     * Row width is the list width minus the 13-pixel scrollbar and a 2-pixel gap, clamped to [80,
     * 552]. For example, a list 300 wide gives 285, one 700 wide gives 552, and one 50 wide gives
     * 80.
     */
    private int targetEntityRowWidth() {
        final int entityScrollbarWidth = 13;
        return Math.max(80, Math.min(targetEntityListWidth - entityScrollbarWidth - 2, 552));
    }

    private int targetEntityListHeight() {
        return 6 * 18;
    }

    private int targetEntityScrollTrackX() {
        return targetEntityListX + targetEntityRowWidth() + 2;
    }

    private int targetEntityScrollTrackWidth() {
        return 13;
    }

    /**
     * Thumb height is proportional to the visible fraction, 108 * 6 / size, but at least 14. For
     * example, 12 entries give 54 and 100 entries give 14.
     */
    private int targetEntityScrollThumbHeight(int filteredSize) {
        if (filteredSize <= 0) return targetEntityListHeight();
        return Math.max(14, targetEntityListHeight() * 6 / filteredSize);
    }

    /**
     * Maps the scroll offset linearly onto the free track. With 12 entries and scroll 3: maxScroll
     * 6, thumb 54, travel 54, so the thumb top is listY + 54 * 3 / 6 = listY + 27. The Math.max(1,
     * ...) guards keep the division defined.
     */
    private int targetEntityScrollThumbY(int filteredSize) {
        int maxScroll = Math.max(1, filteredSize - 6);
        int thumbHeight = targetEntityScrollThumbHeight(filteredSize);
        int thumbTravel = Math.max(1, targetEntityListHeight() - thumbHeight);
        return targetEntityListY + thumbTravel * targetEntityScroll / maxScroll;
    }

    /**
     * Inverse of targetEntityScrollThumbY: the cursor minus the grab offset gives a thumb top,
     * which is clamped to the track and scaled back to a row offset with rounding. For example,
     * with 12 entries, offset 27 and mouseY at listY + 54, the thumb top is 27, giving scroll 27 *
     * 6 / 54 = 3.
     */
    private void updateTargetEntityScrollFromMouse(double mouseY) {
        int filteredSize = filteredTargetEntityEntries().size();
        int maxScroll = Math.max(0, filteredSize - 6);
        if (maxScroll <= 0) {
            targetEntityScroll = 0;
            return;
        }
        int thumbHeight = targetEntityScrollThumbHeight(filteredSize);
        int thumbTravel = Math.max(1, targetEntityListHeight() - thumbHeight);
        int thumbTop = (int) Math.round(mouseY) - targetEntityScrollDragOffset - targetEntityListY;
        thumbTop = Math.max(0, Math.min(thumbTop, thumbTravel));
        targetEntityScroll = Math.max(0, Math.min(maxScroll, Math.round((float) thumbTop * maxScroll / thumbTravel)));
    }

    private String targetSortLabel() {
        String key = targetEntitySortMode == TargetEntitySortMode.MOD
            ? "screen.tacznpcfire.targets.sort_mod"
            : "screen.tacznpcfire.targets.sort_id";
        return tr(key);
    }

    private String targetTypeLabel() {
        return tr(targetEntityTypeFilter.labelKey);
    }

    /**
     * CHECKED and UNCHECKED get their own keys; every other view mode falls back to the "all"
     * label.
     */
    private String targetViewLabel() {
        String key;
        switch (targetEntityViewMode) {
            case CHECKED -> key = "screen.tacznpcfire.targets.view_checked";
            case UNCHECKED -> key = "screen.tacznpcfire.targets.view_unchecked";
            default -> key = "screen.tacznpcfire.targets.view_all";
        }
        return tr(key);
    }

    /**
     * An empty filter reads as all mods, and a filter holding the sentinel reports a count of 0
     * rather than its size.
     */
    private String targetModFilterLabel() {
        if (targetEntityModFilter.isEmpty()) {
            return tr("screen.tacznpcfire.targets.mods_all");
        }
        // Sentinel entry: a filter that matches no mod at all
        if (targetEntityModFilter.contains(TARGET_MOD_FILTER_NONE)) {
            return tr("screen.tacznpcfire.targets.mods_count", 0);
        }
        return tr("screen.tacznpcfire.targets.mods_count", targetEntityModFilter.size());
    }

    private void updateTargetModFilterButton() {
        if (targetModFilterButton != null) {
            targetModFilterButton.method_25355(TaczNpcFireText.literal(targetModFilterLabel()));
        }
    }

    private void selectAllFilteredTargetEntities() {
        setFilteredTargetEntitySelection(true);
    }

    private void clearFilteredTargetEntities() {
        setFilteredTargetEntitySelection(false);
    }

    /**
     * Only the currently filtered entries are added or removed, and ids outside the filter keep
     * their state. Afterwards the scroll returns to the top and method_37067 and method_25426 are
     * called. Nothing happens while master controls are disabled.
     */
    private void setFilteredTargetEntitySelection(boolean selectedValue) {
        if (!masterControlsEnabled()) {
            return;
        }
        syncDraftFromWidgets();
        Set<String> selected = targetEntityIdSet();
        for (TargetEntityEntry entry : filteredTargetEntityEntries()) {
            if (selectedValue) {
                selected.add(entry.id);
            } else {
                selected.remove(entry.id);
            }
        }
        draft.targetEntityIds = new ArrayList<>(selected);
        targetEntityScroll = 0;
        method_37067();
        method_25426();
    }

    private void layoutTargetModFlyout(int x, int y) {
        TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        targetModFlyoutWidth = panel.width();
        targetModFlyoutHeight = panel.height();
        targetModFlyoutX = panel.x();
        targetModFlyoutY = panel.y();
        targetModListX = targetModFlyoutX + 8;
        targetModListY = targetModFlyoutY + 26;
        targetModListWidth = targetModFlyoutWidth - 16;
        targetModButtonWidth = 58;
        targetModActionY = targetModFlyoutY + targetModFlyoutHeight - 25;
        targetModAllX = targetModFlyoutX + 8;
        targetModClearX = targetModAllX + targetModButtonWidth + 6;
        targetModCloseX = targetModClearX + targetModButtonWidth + 6;
    }

    private List<String> targetEntityModIds() {
        Set<String> mods = new LinkedHashSet<>();
        for (TargetEntityEntry entry : targetEntityEntries) {
            String modId = namespace(entry.id);
            if (!modId.isBlank()) {
                mods.add(modId);
            }
        }
        List<String> sorted = new ArrayList<>(mods);
        sorted.sort(Comparator.naturalOrder());
        return sorted;
    }

    private List<TargetEntityEntry> filteredTargetEntityEntries() {
        String needle = targetSearchBox == null ? targetEntitySearch : getBoxValue(targetSearchBox);
        needle = needle == null ? "" : needle.trim().toLowerCase(Locale.ROOT);
        Set<String> selected = targetEntityIdSet();
        List<TargetEntityEntry> filtered = new ArrayList<>();
        for (TargetEntityEntry entry : targetEntityEntries) {
            boolean checked = selected.contains(entry.id);
            if (!needle.isEmpty() && !entry.id.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            // A "\0none" entry in the mod filter hides every entity.
            if ((targetEntityModFilter.contains("\u0000none") || !targetEntityModFilter.isEmpty() && !targetEntityModFilter.contains(namespace(entry.id))) || !targetEntityTypeFilter.matches(entry.typeFilter) || (targetEntityViewMode == TargetEntityViewMode.CHECKED && !checked) || (targetEntityViewMode == TargetEntityViewMode.UNCHECKED && checked)) {
                continue;
            }
            filtered.add(entry);
        }
        filtered.sort(targetEntityComparator());
        return filtered;
    }

    private Comparator<TargetEntityEntry> targetEntityComparator() {
        if (targetEntitySortMode == TargetEntitySortMode.MOD) {
            return Comparator.comparing((TargetEntityEntry entry) -> namespace(entry.id)).thenComparing(entry -> pathPart(entry.id)).thenComparing(entry -> entry.id);
        }
        return Comparator.comparing(entry -> entry.id);
    }

    private boolean targetEntitySelectorActive() {
        return activeCategory == Category.TARGETS;
    }

    private void openNpcCloneSaveAs() {
        syncDraftFromWidgets();
        this.clearOpenFlyoutState();
        this.npcCloneSaveAsOpen = true;
        this.npcCloneOverwriteArmed = false;
        this.npcCloneSaveScroll = 0;
        this.npcCloneStatus = "";
        TaczNpcFireNetwork.requestEntityCloneLibrary();
        this.method_37067();
        this.method_25426();
        this.focusNpcCloneSaveNameBox();
    }

    private void closeNpcCloneSaveAs() {
        if (npcCloneSaveNameBox != null) {
            npcCloneSaveName = getBoxValue(npcCloneSaveNameBox);
        }
        npcCloneSaveAsOpen = false;
        npcCloneOverwriteArmed = false;
        method_37067();
        method_25426();
    }

    private void focusNpcCloneSaveNameBox() {
        if (npcCloneSaveNameBox != null) {
            TaczNpcFireScreenInput.focus(this, npcCloneSaveNameBox);
        }
    }

    boolean isCloneSaveAsOpen() {
        return npcCloneSaveAsOpen;
    }

    void receiveEntityCloneLibrary(List<EntityCloneSummary> entries, String displayRoot) {
        npcCloneNames.clear();
        npcCloneNames.addAll(TaczNpcFireSaveAsFlyout.cloneNames(entries, EntityCloneKind.NPC));
        if (displayRoot != null && !displayRoot.isBlank()) {
            npcCloneLibraryRoot = displayRoot + "/npc";
        }
        npcCloneSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(npcCloneSaveScroll, npcCloneNames.size());
        if (npcCloneSaveAsOpen) {
            method_37067();
            method_25426();
            focusNpcCloneSaveNameBox();
        }
    }

    private void saveNpcEntityCloneAs() {
        String raw = npcCloneSaveNameBox == null ? npcCloneSaveName : getBoxValue(npcCloneSaveNameBox);
        if (raw == null || raw.isBlank()) {
            return;
        }
        String target = EntityCloneStorage.cleanName(raw);
        if (npcCloneNames.contains(target) && !npcCloneOverwriteArmed) {
            npcCloneOverwriteArmed = true;
            npcCloneStatus = tr("screen.tacznpcfire.entity_clone.overwrite_confirm");
            npcCloneStatusColor = 0xFFFFC76E;
            return;
        }
        npcCloneSaveName = target;
        setBoxValue(npcCloneSaveNameBox, target);
        if (!saveConfig()) {
            return;
        }
        TaczNpcFireNetwork.saveEntityClone(entityId, target);
    }

    void receiveEntityCloneResult(boolean success, String messageKey, String detail) {
        npcCloneStatus = detail != null && !detail.isBlank() ? tr(messageKey, detail) : tr(messageKey);
        npcCloneStatusColor = success ? 0xFFA7FF70 : 0xFFFFC76E;
        if (!success) {
            return;
        }
        String target = EntityCloneStorage.cleanName(npcCloneSaveNameBox == null ? npcCloneSaveName : getBoxValue(npcCloneSaveNameBox));
        if (!npcCloneNames.contains(target)) {
            npcCloneNames.add(target);
            npcCloneNames.sort(String.CASE_INSENSITIVE_ORDER);
        }
        npcCloneOverwriteArmed = false;
    }

    private static String namespace(String id) {
        int colon = id == null ? -1 : id.indexOf(':');
        return colon <= 0 ? "" : id.substring(0, colon);
    }

    private static String pathPart(String id) {
        int colon = id == null ? -1 : id.indexOf(':');
        return colon >= 0 && colon + 1 < id.length() ? id.substring(colon + 1) : id == null ? "" : id;
    }

    private void openTargetJsonFlyout(TargetJsonFlyoutMode mode) {
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT && targetJsonProfileBox != null) {
            targetJsonProfileName = cleanTargetJsonProfileName(getBoxValue(targetJsonProfileBox));
        }
        syncDraftFromWidgets();
        rolePresetStatus = "";
        rolePresetFlyoutOpen = false;
        rolePresetScrollbarDragging = false;
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        fireModeFlyoutOpen = false;
        movementSpeedFlyoutOpen = false;
        tacticalMoveFlyoutOpen = false;
        routePointsFlyoutOpen = false;
        targetModFlyoutOpen = false;
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        targetJsonFlyoutMode = targetJsonFlyoutMode == mode ? TargetJsonFlyoutMode.NONE : mode;
        targetJsonProfileName = cleanTargetJsonProfileName(targetJsonProfileName);
        targetJsonSearch = "";
        targetJsonProfileScroll = 0;
        targetJsonOverwriteName = "";
        if (targetJsonFlyoutMode != TargetJsonFlyoutMode.NONE) {
            TaczNpcFireNetwork.requestTargetJsonProfiles();
        }
        method_37067();
        method_25426();
    }

    private void closeTargetJsonFlyout() {
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT && targetJsonProfileBox != null) {
            targetJsonProfileName = cleanTargetJsonProfileName(getBoxValue(targetJsonProfileBox));
        }
        targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
        targetJsonOverwriteName = "";
        method_37067();
        method_25426();
    }

    private void openTargetTagFlyout(TargetTagFlyoutMode mode) {
        syncDraftFromWidgets();
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        fireModeFlyoutOpen = false;
        movementSpeedFlyoutOpen = false;
        tacticalMoveFlyoutOpen = false;
        routePointsFlyoutOpen = false;
        targetModFlyoutOpen = false;
        targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
        targetTagFlyoutMode = targetTagFlyoutMode == mode ? TargetTagFlyoutMode.NONE : mode;
        targetTagScroll = 0;
        method_37067();
        method_25426();
    }

    private void closeTargetTagFlyout() {
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        method_37067();
        method_25426();
    }

    private int targetTagCount(boolean include) {
        return TaczNpcFirePolicySnapshot.cleanTagList(include ? draft.targetIncludeTags : draft.targetExcludeTags).size();
    }

    private List<String> activeTargetTags() {
        return TaczNpcFirePolicySnapshot.cleanTagList(targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE ? draft.targetExcludeTags : draft.targetIncludeTags);
    }

    private void setActiveTargetTags(List<String> tags) {
        List<String> cleaned = TaczNpcFirePolicySnapshot.cleanTagList(tags);
        if (targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE) {
            draft.targetExcludeTags = cleaned;
        } else {
            draft.targetIncludeTags = cleaned;
        }
    }

    private void addTargetTagFromBox() {
        if (targetTagEntryBox == null) {
            return;
        }
        List<String> tags = new ArrayList<>(activeTargetTags());
        tags.addAll(splitTargetTags(getBoxValue(targetTagEntryBox)));
        setActiveTargetTags(tags);
        setBoxValue(targetTagEntryBox, "");
        targetTagScroll = Math.max(0, activeTargetTags().size() - 12);
        refreshAdvancedTagButton();
    }

    private List<TargetJsonProfileEntry> targetJsonProfiles() {
        List<TargetJsonProfileEntry> profiles = new ArrayList<>(targetJsonServerProfiles);
        profiles.sort(Comparator.comparing(entry -> entry.name));
        return profiles;
    }

    private List<String> targetJsonProfileNames() {
        return targetJsonProfiles().stream().map(entry -> entry.name).toList();
    }

    private List<String> filteredTargetJsonProfileNames() {
        String query = targetJsonProfileBox == null ? targetJsonSearch : getBoxValue(targetJsonProfileBox);
        targetJsonSearch = query == null ? "" : query;
        return TaczNpcFireLoadFlyout.filter(targetJsonProfileNames(), targetJsonSearch);
    }

    private void importTargetJsonProfile() {
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT && targetJsonProfileBox != null) {
            targetJsonProfileName = cleanTargetJsonProfileName(getBoxValue(targetJsonProfileBox));
        }
        targetJsonStatus = tr("screen.tacznpcfire.targets.profile_path", targetJsonProfileName + ".json");
        targetJsonStatusColor = 0xD8DDE8;
        TaczNpcFireNetwork.requestTargetJsonProfile(targetJsonProfileName);
    }

    void receiveTargetJsonProfiles(List<String> profiles, String displayRoot) {
        targetJsonServerProfiles.clear();
        if (profiles != null) {
            for (String profile : profiles) {
                targetJsonServerProfiles.add(new TargetJsonProfileEntry(cleanTargetJsonProfileName(profile), null));
            }
        }
        targetJsonServerProfiles.sort(Comparator.comparing(entry -> entry.name));
        if (displayRoot != null && !displayRoot.isBlank()) {
            targetJsonServerDisplayRoot = displayRoot;
        }
        int maxScroll = Math.max(0, targetJsonServerProfiles.size() - 5);
        targetJsonProfileScroll = Math.max(0, Math.min(targetJsonProfileScroll, maxScroll));
        this.method_37067();
        this.method_25426();
    }

    void receiveTargetJsonProfileData(String profileName, boolean success, String displayPath, String json) {
        targetJsonProfileName = cleanTargetJsonProfileName(profileName);
        if (targetJsonProfileBox != null) {
            setBoxValue(targetJsonProfileBox, targetJsonProfileName);
        }
        if (!success) {
            targetJsonStatus = tr("screen.tacznpcfire.targets.import_missing", displayPath == null ? targetJsonProfileName : displayPath);
            targetJsonStatusColor = 0xFFCC66;
            return;
        }
        importTargetJsonProfileJson(json, displayPath == null || displayPath.isBlank() ? targetJsonProfileName : displayPath);
    }

    void receiveTargetJsonSaveResult(String profileName, boolean success, String displayPath, List<String> profiles) {
        targetJsonProfileName = cleanTargetJsonProfileName(profileName);
        if (targetJsonProfileBox != null) {
            setBoxValue(targetJsonProfileBox, targetJsonProfileName);
        }
        receiveTargetJsonProfiles(profiles, null);
        String path = displayPath == null || displayPath.isBlank() ? targetJsonProfileName : displayPath;
        if (success) {
            targetJsonStatus = tr("screen.tacznpcfire.targets.exported", path);
            targetJsonStatusColor = 0xA7FF70;
            targetJsonProfileScroll = 0;
            targetJsonOverwriteName = "";
            this.method_37067();
            this.method_25426();
        } else {
            targetJsonStatus = tr("screen.tacznpcfire.targets.export_failed", path);
            targetJsonStatusColor = 0xFF7070;
        }
    }

    private void importTargetJsonProfileJson(String json, String displayPath) {
        try {
            if (viewModel.isFullProfile(json)) {
                importFullJsonProfile(json);
            } else {
                draft.targetEntityIds = filterTargetEntityIds(TaczNpcFirePolicySnapshot.parseTargetEntityIdsJson(json));
                draft.targetIncludeTags = TaczNpcFirePolicySnapshot.parseTargetIncludeTagsJson(json);
                draft.targetExcludeTags = TaczNpcFirePolicySnapshot.parseTargetExcludeTagsJson(json);
                boolean hasTags = !draft.targetIncludeTags.isEmpty() || !draft.targetExcludeTags.isEmpty();
                draft.targetTagRulesEnabled = TaczNpcFirePolicySnapshot.parseTargetTagRulesEnabledJson(json, hasTags);
                draft.targetTagsAttackSameFaction = TaczNpcFirePolicySnapshot.parseTargetTagsAttackSameFactionJson(json, false);
            }
            if (targetTagRulesEnabled != null) {
                targetTagRulesEnabled.value = draft.targetTagRulesEnabled;
                targetTagRulesEnabled.button.method_25355(targetTagRulesEnabled.message());
            }
            if (targetTagsAttackSameFaction != null) {
                targetTagsAttackSameFaction.value = draft.targetTagsAttackSameFaction;
                targetTagsAttackSameFaction.button.method_25355(targetTagsAttackSameFaction.message());
            }
            targetEntityScroll = 0;
            targetJsonStatus = tr("screen.tacznpcfire.targets.imported", displayPath);
            targetJsonStatusColor = 0xA7FF70;
            method_37067();
            method_25426();
        } catch (Exception exception) {
            targetJsonStatus = tr("screen.tacznpcfire.targets.import_failed", displayPath);
            targetJsonStatusColor = 0xFF7070;
        }
    }

    private void exportTargetJsonProfile() {
        if (targetJsonProfileBox != null) {
            targetJsonProfileName = cleanTargetJsonProfileName(getBoxValue(targetJsonProfileBox));
        }
        if (targetJsonProfileNames().contains(targetJsonProfileName) && !targetJsonProfileName.equals(targetJsonOverwriteName)) {
            targetJsonOverwriteName = targetJsonProfileName;
            targetJsonStatus = tr("screen.tacznpcfire.save_as.overwrite_confirm");
            targetJsonStatusColor = 0xFFFFC76E;
            return;
        }
        try {
            syncDraftFromWidgets();
            draft.targetEntityIds = filterTargetEntityIds(draft.targetEntityIds);
            TaczNpcFireNetwork.saveTargetJsonProfile(targetJsonProfileName, viewModel.exportFullProfile());
            targetJsonStatus = tr("screen.tacznpcfire.targets.profile_path", targetJsonProfileName + ".json");
            targetJsonStatusColor = 0xD8DDE8;
        } catch (Exception exception) {
            targetJsonStatus = tr("screen.tacznpcfire.targets.export_failed", targetJsonProfileName);
            targetJsonStatusColor = 0xFF7070;
        }
    }

    /**
     * Runs the import first and only then reads the draft's stored weapons, so the selected stacks
     * reflect the imported profile. Both slot selections become -1 because the imported weapons
     * are not tied to inventory slots.
     */
    private void importFullJsonProfile(String json) {
        this.viewModel.importFullProfile(json);
        this.selectedGunSlot = -1;
        this.selectedMeleeSlot = -1;
        this.selectedGunStack = this.draft.storedRangedWeapon == null ? class_1799.field_8037 : this.draft.storedRangedWeapon.method_46651(1);
        this.selectedMeleeStack = this.draft.storedMeleeWeapon == null ? class_1799.field_8037 : this.draft.storedMeleeWeapon.method_46651(1);
        this.editingArmorPoolIndex = -1;
        this.armorPoolScroll = 0;
        // Armor pool editing, scroll position and flyouts are reset too, so no stale index points
        // into the replaced pool.
        this.closeOpenFlyouts();
    }

    /**
     * Builds a file-name stem. For example, "My Targets..json" loses its suffix to become "My
     * Targets.", the space becomes an underscore, and the trailing dot is stripped, giving
     * My_Targets. Input that ends up empty yields target_entities.
     */
    private static String cleanTargetJsonProfileName(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value.substring(0, value.length() - 5);
        }
        value = value.replaceAll("[^A-Za-z0-9_.-]", "_");
        // Repeated dots are collapsed before the leading and trailing ones are stripped. For
        // example, "../x" becomes ".._x", then "._x", then "_x".
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replaceAll("^\\.+", "").replaceAll("\\.+$", "");
        return value.isBlank() ? TARGET_JSON_DEFAULT_PROFILE : value;
    }

    /**
     * Keeps only ids that appear among the loaded target entries, in the order of the cleaned
     * input list. An id with no matching registered entry is silently dropped.
     */
    private List<String> filterTargetEntityIds(List<String> ids) {
        Set<String> available = new LinkedHashSet<>();
        for (TargetEntityEntry entry : this.targetEntityEntries) {
            available.add(entry.id);
        }
        List<String> filtered = new ArrayList<String>();
        for (String id : TaczNpcFirePolicySnapshot.cleanResourceLocationList(ids)) {
            if (available.contains(id)) {
                filtered.add(id);
            }
        }
        return filtered;
    }

    /**
     * Splits on any run of commas or whitespace, so "a, b  c" gives a, b and c. The blank check
     * drops the empty first piece produced by leading separators.
     */
    private static List<String> splitTargetTags(String text) {
        List<String> values = new ArrayList<String>();
        if (text != null) {
            for (String part : text.split("[,\\s]+")) {
                if (!part.isBlank()) {
                    values.add(part);
                }
            }
        }
        return TaczNpcFirePolicySnapshot.cleanTagList(values);
    }

    private static String joinTargetTags(List<String> tags) {
        return String.join(", ", TaczNpcFirePolicySnapshot.cleanTagList(tags));
    }

    private Set<String> targetEntityIdSet() {
        return new LinkedHashSet<String>(this.filterTargetEntityIds(this.draft.targetEntityIds));
    }

    /**
     * The player entry is always present, even if the registry walk fails or no level is loaded.
     * Without a client level, isLivingEntityType rejects every other type, so only the player
     * remains.
     */
    private static List<TargetEntityEntry> loadTargetEntityEntries() {
        Map<String, TargetEntityTypeFilter> entriesById = new LinkedHashMap<>();
        entriesById.put("minecraft:player", TargetEntityTypeFilter.PLAYER);
        class_310 minecraft = class_310.method_1551();
        class_1937 level = minecraft == null ? null : minecraft.field_1687;
        try {
            for (class_2960 id : class_7923.field_41177.method_10235()) {
                class_1299<?> type = id == null ? null : class_7923.field_41177.method_10223(id);
                // customnpcs ids are skipped, and each remaining type must survive the
                // living-entity probe.
                if (id == null || id.toString().startsWith("customnpcs:") || !TaczNpcFireConfigScreen.isLivingEntityType(type, level)) continue;
                String key = id.toString();
                entriesById.put(key, TaczNpcFireConfigScreen.targetEntityTypeFilter(type, key));
            }
        }
        catch (RuntimeException ignored) {
            // keep the entries collected so far
        }
        List<TargetEntityEntry> entries = new ArrayList<TargetEntityEntry>();
        // The entries are sorted by id string, so the list order is alphabetical rather than
        // registry order.
        entriesById.keySet().stream()
                .sorted(Comparator.naturalOrder())
                .forEach(entryId -> entries.add(new TargetEntityEntry(entryId, entriesById.getOrDefault(entryId, TargetEntityTypeFilter.MISC))));
        return entries;
    }

    /**
     * The player id is checked before the null test, so the player is PLAYER even without a type.
     * Any category that is not listed, and any error reading it, falls to MISC.
     */
    private static TargetEntityTypeFilter targetEntityTypeFilter(class_1299<?> type, String id) {
        if ("minecraft:player".equals(id)) {
            return TargetEntityTypeFilter.PLAYER;
        }
        if (type == null) {
            return TargetEntityTypeFilter.MISC;
        }
        try {
            class_1311 category = type.method_5891();
            if (category == class_1311.field_6302) {
                return TargetEntityTypeFilter.HOSTILE;
            }
            if (category == class_1311.field_6294) {
                return TargetEntityTypeFilter.CREATURE;
            }
            if (category == class_1311.field_6303) {
                return TargetEntityTypeFilter.AMBIENT;
            }
            // All three of these categories are grouped under WATER.
            if (category == class_1311.field_6300 || category == class_1311.field_24460 || category == class_1311.field_30092) {
                return TargetEntityTypeFilter.WATER;
            }
        }
        catch (Throwable ignored) {
            // unknown category falls through to MISC
        }
        return TargetEntityTypeFilter.MISC;
    }

    /**
     * Answers by creating a real probe entity in the given level and testing it against
     * class_1309. Any exception counts as not living.
     */
    private static boolean isLivingEntityType(class_1299<?> type, class_1937 level) {
        if (type == null || level == null) {
            return false;
        }
        class_1297 entity = null;
        try {
            entity = type.method_5883(level);
            return entity instanceof class_1309;
        }
        catch (Throwable ignored) {
            return false;
        }
        finally {
            // The finally block calls method_31472 on the probe whatever the outcome, including
            // after an instanceof failure.
            if (entity != null) {
                try {
                    entity.method_31472();
                }
                catch (Throwable ignored) {
                    // the probe entity is discarded on a best-effort basis
                }
            }
        }
    }

    /**
     * Returns an empty list when customnpcs is absent. Any throwable discards every collected
     * choice and also returns an empty list.
     */
    private static List<FactionChoice> loadFactionChoices() {
        if (!ModList.get().isLoaded("customnpcs")) {
            return List.of();
        }
        List<FactionChoice> choices = new ArrayList<FactionChoice>();
        Set<String> seen = new LinkedHashSet<String>();
        try {
            Class<?> controllerClass = WarfareReflection.forName("noppes.npcs.controllers.FactionController");
            Object controller = TaczNpcFireConfigScreen.readStaticField(controllerClass, "instance");
            // Both factionsSync and factions are merged. Duplicates are removed by lowercase
            // value, so the first source wins when both hold the same id.
            TaczNpcFireConfigScreen.addFactionChoicesFromValue(TaczNpcFireConfigScreen.readField(controller, "factionsSync"), choices, seen);
            TaczNpcFireConfigScreen.addFactionChoicesFromValue(TaczNpcFireConfigScreen.readField(controller, "factions"), choices, seen);
            // The list() result is consulted only when the two fields gave nothing.
            if (choices.isEmpty()) {
                TaczNpcFireConfigScreen.addFactionChoicesFromValue(TaczNpcFireConfigScreen.callNoArg(controller, "list"), choices, seen);
            }
            if (choices.isEmpty()) {
                Object names = TaczNpcFireConfigScreen.callNoArg(controller, "getNames");
                if (names != null && names.getClass().isArray()) {
                    int length = Array.getLength(names);
                    for (int i = 0; i < length; ++i) {
                        Object name = Array.get(names, i);
                        if (name == null || String.valueOf(name).isBlank()) continue;
                        TaczNpcFireConfigScreen.addFactionChoice(new FactionChoice("", String.valueOf(name), String.valueOf(name)), choices, seen);
                    }
                }
            }
        }
        catch (Throwable ignored) {
            return List.of();
        }
        // Sorted by lowercase label, then by value, so equal labels keep a stable order.
        choices.sort(Comparator.comparing((FactionChoice choice) -> choice.label.toLowerCase(Locale.ROOT)).thenComparing(choice -> choice.value));
        return choices;
    }

    /**
     * Returns null for bad arguments and for any reflection failure, which the callers' null
     * checks absorb.
     */
    private static Object readStaticField(Class<?> type, String name) {
        if (type == null || name == null || name.isBlank()) {
            return null;
        }
        try {
            java.lang.reflect.Field field = WarfareReflection.getDeclaredField(type, name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A Map contributes its values and ignores its keys. An Iterable or an array contributes its
     * elements. Any other type adds nothing.
     */
    private static void addFactionChoicesFromValue(Object value, List<FactionChoice> choices, Set<String> seen) {
        if (value == null) {
            return;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>)value;
            for (Object faction : map.values()) {
                TaczNpcFireConfigScreen.addFactionChoice(TaczNpcFireConfigScreen.factionChoiceFromObject(faction), choices, seen);
            }
            return;
        }
        if (value instanceof Iterable) {
            Iterable<?> iterable = (Iterable<?>)value;
            for (Object faction : iterable) {
                TaczNpcFireConfigScreen.addFactionChoice(TaczNpcFireConfigScreen.factionChoiceFromObject(faction), choices, seen);
            }
            return;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; ++i) {
                TaczNpcFireConfigScreen.addFactionChoice(TaczNpcFireConfigScreen.factionChoiceFromObject(Array.get(value, i)), choices, seen);
            }
        }
    }

    /**
     * The value prefers the id over the name. For id 3 and name Bandits the result is value 3,
     * label "Bandits #3". With only a name, both become that name. With only an id, both become
     * that id. With neither, null is returned.
     */
    private static FactionChoice factionChoiceFromObject(Object faction) {
        if (faction == null) {
            return null;
        }
        Object idObject = TaczNpcFireConfigScreen.readMember(faction, "id");
        Object nameObject = TaczNpcFireConfigScreen.readMember(faction, "name");
        String id = idObject == null ? "" : String.valueOf(idObject).trim();
        String name = nameObject == null ? "" : String.valueOf(nameObject).trim();
        if (id.isEmpty() && name.isEmpty()) {
            return null;
        }
        String value = id.isEmpty() ? name : id;
        String label = name.isEmpty() ? value : (id.isEmpty() ? name : name + " #" + id);
        return new FactionChoice(value, name, label);
    }

    /**
     * Null choices and choices with a blank value are dropped. Otherwise the first choice for a
     * given lowercase value is kept.
     */
    private static void addFactionChoice(FactionChoice choice, List<FactionChoice> choices, Set<String> seen) {
        if (choice == null || choice.value.isBlank()) {
            return;
        }
        String key = choice.value.toLowerCase(Locale.ROOT);
        if (seen.add(key)) {
            choices.add(choice);
        }
    }

    /**
     * The grid has at most 10 columns and at least 1, and stops after 4 rows. For example, a width
     * of 130 gives 130/24 = 5 columns, and the seventh gun (rendered 6) lands at column 1, row 1,
     * which is x+26, y+26.
     */
    private void rebuildGunSlots(int x, int y, int width) {
        PlayerInventoryCatalog.Snapshot inventory = this.inventoryCatalog.snapshot();
        if (this.gunSlotLayout.matches(inventory.revision(), x, y, width)) {
            return;
        }
        this.gunSlotLayout.update(inventory.revision(), x, y, width);
        this.gunSlots.clear();
        int cell = 24;
        int columns = Math.max(1, Math.min(10, width / cell));
        int rendered = 0;
        for (PlayerInventoryCatalog.SlotEntry entry : inventory.guns()) {
            int col = rendered % columns;
            int row = rendered / columns;
            if (row >= 4) break;
            this.gunSlots.add(new GunSlot(entry.slot(), entry.stack(), x + col * cell + 2, y + row * cell + 2));
            ++rendered;
        }
        // The selection is checked after the rebuild, so a gun that left the inventory, or was
        // pushed past the fourth row, clears the selection.
        if (this.selectedGunSlot >= 0 && this.selectedGun() == null) {
            this.selectedGunSlot = -1;
            this.selectedGunStack = class_1799.field_8037;
        }
    }

    private void rebuildMeleeSlots(int x, int y, int width) {
        PlayerInventoryCatalog.Snapshot inventory = this.inventoryCatalog.snapshot();
        if (this.meleeSlotLayout.matches(inventory.revision(), x, y, width)) {
            return;
        }
        this.meleeSlotLayout.update(inventory.revision(), x, y, width);
        this.meleeSlots.clear();
        int cell = 24;
        int columns = Math.max(1, Math.min(10, width / cell));
        int rendered = 0;
        for (PlayerInventoryCatalog.SlotEntry entry : inventory.melee()) {
            int col = rendered % columns;
            int row = rendered / columns;
            if (row >= 4) break;
            this.meleeSlots.add(new GunSlot(entry.slot(), entry.stack(), x + col * cell + 2, y + row * cell + 2));
            ++rendered;
        }
        if (this.selectedMeleeSlot >= 0 && this.selectedMelee() == null) {
            this.selectedMeleeSlot = -1;
            this.selectedMeleeStack = class_1799.field_8037;
        }
    }

    /**
     * Works like the gun grid, but clears no selection, because armor picks go straight into the
     * draft set.
     */
    private void rebuildArmorSlots(int x, int y, int width) {
        PlayerInventoryCatalog.Snapshot inventory = this.inventoryCatalog.snapshot();
        if (this.armorSlotLayout.matches(inventory.revision(), x, y, width)) {
            return;
        }
        this.armorSlotLayout.update(inventory.revision(), x, y, width);
        this.armorSlots.clear();
        int cell = 24;
        int columns = Math.max(1, Math.min(10, width / cell));
        int rendered = 0;
        for (PlayerInventoryCatalog.SlotEntry entry : inventory.armor()) {
            int col = rendered % columns;
            int row = rendered / columns;
            if (row >= 4) break;
            this.armorSlots.add(new GunSlot(entry.slot(), entry.stack(), x + col * cell + 2, y + row * cell + 2));
            ++rendered;
        }
    }

    /**
     * Handles clicks only while the ARMOR category is active and the pointer is inside the content
     * area. The 22-pixel hit box starts 2 pixels before each stored slot position, covering its
     * cell.
     */
    private boolean selectArmorSlot(double mouseX, double mouseY) {
        if (this.activeCategory != Category.ARMOR || !TaczNpcFireConfigScreen.contains(this.contentAreaX, this.contentAreaY, this.contentAreaWidth, this.contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        for (GunSlot slot : this.armorSlots) {
            if (!TaczNpcFireConfigScreen.contains(slot.x - 2, slot.y - 2, 22, 22, mouseX, mouseY)) continue;
            // The clicked stack goes into the draft piece matching its equipment slot. It then
            // calls method_37067 and method_25426 before reporting the click as handled.
            this.setArmorDraftSlot(this.armorSlotIndexForStack(slot.stack), slot.stack);
            this.method_37067();
            this.method_25426();
            return true;
        }
        return false;
    }

    /**
     * Indexes 0 to 3 map to head, chest, legs and feet. A null piece or an out-of-range index
     * returns the class_1799.field_8037 fallback.
     */
    private class_1799 armorDraftSlot(int index) {
        return switch (index) {
            case 0 -> this.armorDraftSet.head == null ? class_1799.field_8037 : this.armorDraftSet.head;
            case 1 -> this.armorDraftSet.chest == null ? class_1799.field_8037 : this.armorDraftSet.chest;
            case 2 -> this.armorDraftSet.legs == null ? class_1799.field_8037 : this.armorDraftSet.legs;
            case 3 -> this.armorDraftSet.feet == null ? class_1799.field_8037 : this.armorDraftSet.feet;
            default -> class_1799.field_8037;
        };
    }

    /**
     * The index is clamped into 0 to 3, so -1 writes the head and 7 writes the feet. A new entry
     * is built each time, holding the other three pieces as they were.
     */
    private void setArmorDraftSlot(int index, class_1799 stack) {
        int slot = Math.max(0, Math.min(3, index));
        class_1799 head = this.armorDraftSet.head;
        class_1799 chest = this.armorDraftSet.chest;
        class_1799 legs = this.armorDraftSet.legs;
        class_1799 feet = this.armorDraftSet.feet;
        // A null stack, or one that method_7960 flags, is stored as the class_1799.field_8037
        // fallback. Any other stack is stored as the method_46651(1) result.
        class_1799 copy = stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1);
        if (slot == 0) {
            head = copy;
        } else if (slot == 1) {
            chest = copy;
        } else if (slot == 2) {
            legs = copy;
        } else {
            feet = copy;
        }
        this.armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(head, chest, legs, feet, 10000);
        this.selectedArmorDraftSlot = slot;
    }

    /**
     * A stack that is not a class_1738, or whose getEquipmentSlot result is missing or
     * unrecognised, keeps the current draft slot. That means the click overwrites whichever piece
     * is selected.
     */
    private int armorSlotIndexForStack(class_1799 stack) {
        if (stack == null || stack.method_7960() || !((Object)stack.method_7909() instanceof class_1738)) {
            return this.selectedArmorDraftSlot;
        }
        class_1738 armor = (class_1738)(Object)stack.method_7909();
        Object slot = TaczNpcFireConfigScreen.callNoArg(armor, "getEquipmentSlot");
        if (slot instanceof class_1304) {
            class_1304 equipmentSlot = (class_1304)slot;
            if (equipmentSlot == class_1304.field_6169) {
                return 0;
            }
            if (equipmentSlot == class_1304.field_6174) {
                return 1;
            }
            if (equipmentSlot == class_1304.field_6172) {
                return 2;
            }
            if (equipmentSlot == class_1304.field_6166) {
                return 3;
            }
        }
        return this.selectedArmorDraftSlot;
    }

    /**
     * Unknown indexes reuse the head key, matching setArmorDraftSlot's clamp at the low end.
     */
    private String armorSlotLabelKey(int index) {
        return switch (index) {
            case 0 -> "screen.tacznpcfire.armor_slot.head";
            case 1 -> "screen.tacznpcfire.armor_slot.chest";
            case 2 -> "screen.tacznpcfire.armor_slot.legs";
            case 3 -> "screen.tacznpcfire.armor_slot.feet";
            default -> "screen.tacznpcfire.armor_slot.head";
        };
    }

    /**
     * Looks up by inventory slot number rather than list position, so the selection survives
     * reordering in a rebuild.
     */
    private GunSlot selectedGun() {
        for (GunSlot slot : this.gunSlots) {
            if (slot.slot != this.selectedGunSlot) continue;
            return slot;
        }
        return null;
    }

    private GunSlot selectedMelee() {
        for (GunSlot slot : this.meleeSlots) {
            if (slot.slot != this.selectedMeleeSlot) continue;
            return slot;
        }
        return null;
    }

    /**
     * Writes both the throwable id and the item id into the draft together, then refreshes the
     * button label from the new draft.
     */
    private void applyGrenadeChoice(GrenadeChoice choice) {
        if (choice == null) {
            return;
        }
        this.draft.grenadeThrowableId = choice.throwableId;
        this.draft.grenadeItemId = choice.itemId;
        if (this.grenadeChoiceButton != null) {
            this.grenadeChoiceButton.method_25355(TaczNpcFireText.literal(this.grenadeChoiceButtonLabel()));
        }
    }

    /**
     * Replaces an unmatched throwable id in the draft with the first choice's ids. When there are
     * no choices, the draft is left as it is.
     */
    private void normalizeGrenadeChoice() {
        GrenadeChoice choice = this.selectedGrenadeChoice();
        if (choice != null) {
            this.applyGrenadeChoice(choice);
        } else if (!this.grenadeChoices.isEmpty()) {
            this.applyGrenadeChoice(this.grenadeChoices.get(0));
        }
    }

    /**
     * Falls back to the first choice when the draft's id matches none. Null is returned only when
     * the choice list is empty.
     */
    private GrenadeChoice selectedGrenadeChoice() {
        GrenadeChoice choice = this.grenadeChoiceFor(this.draft.grenadeThrowableId);
        if (choice != null) {
            return choice;
        }
        return this.grenadeChoices.isEmpty() ? null : this.grenadeChoices.get(0);
    }

    private GrenadeChoice grenadeChoiceFor(String throwableId) {
        int index = this.grenadeChoiceIndex(throwableId);
        return index < 0 ? null : this.grenadeChoices.get(index);
    }

    /**
     * The argument is trimmed but the stored ids are not, and the comparison ignores case.
     */
    private int grenadeChoiceIndex(String throwableId) {
        if (throwableId == null) {
            return -1;
        }
        for (int i = 0; i < this.grenadeChoices.size(); ++i) {
            if (!this.grenadeChoices.get(i).throwableId.equalsIgnoreCase(throwableId.trim())) continue;
            return i;
        }
        return -1;
    }

    private String grenadeChoiceButtonLabel() {
        GrenadeChoice choice = this.selectedGrenadeChoice();
        if (choice == null) {
            return TaczNpcFireConfigScreen.tr("screen.tacznpcfire.grenade.no_throwables");
        }
        return this.grenadeChoiceLabel(choice);
    }

    private String grenadeChoiceLabel(GrenadeChoice choice) {
        if (choice == null) {
            return "";
        }
        // A translation equal to its key is treated as missing, and the label falls back to the
        // id's path.
        String translated = TaczNpcFireConfigScreen.tr(choice.labelKey);
        if (!translated.equals(choice.labelKey)) {
            return translated;
        }
        return TaczNpcFireConfigScreen.displayThrowableId(choice.throwableId);
    }

    /**
     * Looks the item up in the registry by id and writes ThrowableId into the new stack through
     * class_9279.method_57452. A blank id, an unknown item or any failure returns the
     * class_1799.field_8037 fallback.
     */
    private static class_1799 grenadeChoiceStack(GrenadeChoice choice) {
        if (choice == null || choice.itemId == null || choice.itemId.isBlank()) {
            return class_1799.field_8037;
        }
        try {
            class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60654(choice.itemId));
            if (item == null) {
                return class_1799.field_8037;
            }
            class_1799 stack = new class_1799(item);
            class_9279.method_57452(class_9334.field_49628, stack, tag -> tag.method_10582("ThrowableId", choice.throwableId));
            return stack;
        }
        catch (Throwable ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * Returns the live field, not a copy, so callers must not modify it.
     */
    private List<GrenadeChoice> visibleGrenadeChoices() {
        return this.grenadeChoices;
    }

    /**
     * Shows the part after the first colon, so tacz:frag becomes frag. An id without a colon, or
     * one ending in a colon, is returned trimmed and whole.
     */
    private static String displayThrowableId(String throwableId) {
        if (throwableId == null || throwableId.isBlank()) {
            return "";
        }
        String text = throwableId.trim();
        int colon = text.indexOf(58);
        return colon < 0 || colon >= text.length() - 1 ? text : text.substring(colon + 1);
    }

    /**
     * Data files are scanned first and asset files second, and later duplicates are dropped, so an
     * entry from data wins over one from assets with the same id. Any failure while locating the
     * mod file is swallowed, leaving whatever was collected. If nothing was found, a single M67
     * entry is added. The result is then sorted by throwableId ignoring case, so "lrtactical:Frag"
     * comes before "lrtactical:m67".
     */
    private static List<GrenadeChoice> loadGrenadeChoices() {
        // Without the mod the list is empty and no reflection is attempted.
        if (!isLrtacticalLoaded()) {
            return List.of();
        }

        List<GrenadeChoice> choices = new ArrayList<>();
        try {
            Object modFileInfo = callStringArg(ModList.get(), "getModFileById", LRT_MOD_ID);
            Object modFile = callNoArg(modFileInfo, "getFile");
            scanGrenadeChoicesAt(choices, modFile, "data", "lrtactical", "index", "throwable");
            scanGrenadeChoicesAt(choices, modFile, "assets", "lrtactical", "display", "throwable");
        } catch (Throwable ignored) {
        }

        if (choices.isEmpty()) {
            choices.add(new GrenadeChoice("M67", "lrtactical:m67", LRT_THROWABLE_ITEM_ID));
        }
        choices.sort(Comparator.comparing(choice -> choice.throwableId, String.CASE_INSENSITIVE_ORDER));
        return choices;
    }

    /**
     * Collects every regular file ending in ".json" under the resolved folder, at any depth. A
     * missing folder adds nothing.
     */
    private static void scanGrenadeChoicesAt(List<GrenadeChoice> choices, Object modFile, String... parts) {
        Path root = findModResourcePath(modFile, parts);
        if (root == null || !Files.exists(root)) {
            return;
        }

        // try-with-resources closes the walk stream. An error part way through ends the scan but
        // keeps the entries already added.
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(path -> Files.isRegularFile(path) && path.getFileName() != null && path.getFileName().toString().endsWith(".json"))
                    .forEach(path -> addGrenadeChoiceFromDataPath(choices, path));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resolves a path inside the mod file by calling its findResource method with the path
     * segments. Returns null if the file is null, the call fails, or the result is not a Path.
     */
    private static Path findModResourcePath(Object modFile, String... parts) {
        if (modFile == null) {
            return null;
        }
        try {
            java.lang.reflect.Method method = WarfareReflection.getMethod(modFile.getClass(), "findResource", String[].class);
            method.setAccessible(true);
            // The segment array is wrapped in an Object[] so that invoke passes it as the single
            // String[] argument instead of spreading it into separate arguments.
            Object result = method.invoke(modFile, new Object[]{parts});
            return result instanceof Path path ? path : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds an entry from the file name. For example, "m67.json" gives the id "lrtactical:m67"
     * and the label "item.lrtactical.m67". A non-blank "name" string in the file replaces the
     * label.
     */
    private static void addGrenadeChoiceFromDataPath(List<GrenadeChoice> choices, Path path) {
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
        if (!fileName.endsWith(".json")) {
            return;
        }
        String name = fileName.substring(0, fileName.length() - ".json".length());
        String throwableId = "lrtactical:" + name;
        String labelKey = "item.lrtactical." + name;
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            String parsedName = parseJsonStringValue(json, "name");
            if (!parsedName.isBlank()) {
                labelKey = parsedName;
            }
        } catch (Throwable ignored) {
        }
        // Duplicate check ignores case, so "M67.json" and "m67.json" produce one entry, and the
        // first one seen keeps its label.
        for (GrenadeChoice choice : choices) {
            if (choice.throwableId.equalsIgnoreCase(throwableId)) {
                return;
            }
        }
        choices.add(new GrenadeChoice(labelKey, throwableId, LRT_THROWABLE_ITEM_ID));
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[1024];
        int read;
        while ((read = reader.read(buffer)) >= 0) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    /**
     * Returns the first string value for the key anywhere in the text, nested objects included, or
     * "" when absent or when any argument is null or the key is blank. Only quoted string values
     * match, so a numeric value yields "".
     */
    private static String parseJsonStringValue(String json, String key) {
        if (json == null || key == null || key.isBlank()) {
            return "";
        }
        // The value group accepts either an escaped character or any character other than a quote.
        // As a result, an escaped quote does not end the match.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"").matcher(json);
        if (!matcher.find()) {
            return "";
        }
        // Only \" and \\ are unescaped, in that order, and the result is trimmed. For example, the
        // raw text Frag \"X\" becomes Frag "X". Other escapes such as \n stay as written.
        return matcher.group(1)
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
                .trim();
    }

    /**
     * FIRE is never offered. GRENADE is offered only when the "lrtactical" mod is loaded, and
     * every other category is always available.
     */
    private static boolean isCategoryAvailable(Category category) {
        if (category == Category.FIRE) {
            return false;
        }
        return category != Category.GRENADE || isLrtacticalLoaded();
    }

    /**
     * If the mod list throws a runtime exception, the mod is treated as absent, which also hides
     * the grenade tab and empties the grenade list.
     */
    private static boolean isLrtacticalLoaded() {
        try {
            return ModList.get().isLoaded(LRT_MOD_ID);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Widget regions carry the control key derived from their tooltip key, which is what lets
     * isConfigLocked report a lock for them.
     */
    private void addWidgetHover(int x, int y, int width, int height, String tooltipKey) {
        widgetHoverRegions.add(new HoverRegion(x, y, width, height, tooltipKey, serverAiControlKey(tooltipKey)));
    }

    private void addFrameHover(int x, int y, int width, int height, String tooltipKey) {
        frameHoverRegions.add(new HoverRegion(x, y, width, height, tooltipKey, null));
    }

    /**
     * The rectangle includes its left and top edges and excludes its right and bottom edges. With
     * x=10 and width=20, mouseX 10 is inside and 30 is outside.
     */
    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Parses rows separated by ";", each holding x,y,z separated by commas. Rows that do not split
     * into exactly three parts, or that do not parse, are skipped, so "1,2,3; 4,5" gives one
     * point. Null or blank text gives an empty list.
     */
    private static List<PatrolRouteEditorModel.Point> routePointsFromText(String text) {
        List<PatrolRouteEditorModel.Point> points = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return points;
        }
        for (String row : text.split(";")) {
            if (row == null || row.isBlank()) {
                continue;
            }
            String[] parts = row.split(",");
            if (parts.length != 3) {
                continue;
            }
            try {
                double x = Double.parseDouble(parts[0].trim());
                double y = Double.parseDouble(parts[1].trim());
                double z = Double.parseDouble(parts[2].trim());
                // parseDouble accepts "NaN" and "Infinity", so this check is what keeps such rows
                // out.
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                    points.add(new PatrolRouteEditorModel.Point(x, y, z));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return points;
    }

    /**
     * Writes the format routePointsFromText reads, joining rows with "; " and skipping null
     * points. Because the parser trims each part, the space after the separator round-trips. Null
     * or empty input gives "".
     */
    private static String routePointsToText(List<PatrolRouteEditorModel.Point> points) {
        if (points == null || points.isEmpty()) {
            return "";
        }
        List<String> rows = new ArrayList<>();
        for (PatrolRouteEditorModel.Point point : points) {
            if (point == null) {
                continue;
            }
            rows.add(PatrolRouteEditorModel.storageCoordinate(point.x())
                    + ","
                    + PatrolRouteEditorModel.storageCoordinate(point.y())
                    + ","
                    + PatrolRouteEditorModel.storageCoordinate(point.z()));
        }
        return String.join("; ", rows);
    }

    /**
     * Looks up display text for a key through a reflected static call. If the lookup fails, the
     * key itself is returned, so labels show raw keys instead of failing.
     */
    private static String tr(String key, Object... args) {
        try {
            java.lang.reflect.Method method = findMethod(class_1074.class, "m_118938_", "get", String.class, Object[].class);
            return (String) method.invoke(null, key, args);
        } catch (ReflectiveOperationException ignored) {
            return key;
        }
    }

    /**
     * The text-box setters below route through invokeBox, which throws when the method cannot be
     * called. Bordering is the exception and is optional.
     */
    private static void setBoxMaxLength(class_342 box, int maxLength) {
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[]{int.class}, maxLength);
    }

    private static void setBoxBordered(class_342 box, boolean bordered) {
        invokeBoxOptional(box, "m_94182_", "setBordered", new Class<?>[]{boolean.class}, bordered);
    }

    private static void setBoxValue(class_342 box, String value) {
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value);
    }

    private static void setBoxResponder(class_342 box, Consumer<String> responder) {
        invokeBox(box, "m_94151_", "setResponder", new Class<?>[]{Consumer.class}, responder);
    }

    private static void setBoxEditable(class_342 box, boolean editable) {
        invokeBox(box, "m_94186_", "setEditable", new Class<?>[]{boolean.class}, editable);
    }

    /**
     * A null result from the reflected getter is returned as "", so callers never see null.
     */
    private static String getBoxValue(class_342 box) {
        Object value = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
        return value == null ? "" : value.toString();
    }

    /**
     * Tries the first method name, then the second, with the given parameter types. Any reflection
     * failure becomes an IllegalStateException that names the second method.
     */
    static Object invokeBox(class_342 box, String runtimeName, String mappedName, Class<?>[] parameterTypes, Object... args) {
        try {
            java.lang.reflect.Method method = findBoxMethod(runtimeName, mappedName, parameterTypes);
            return method.invoke(box, args);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not call EditBox method " + mappedName, error);
        }
    }

    /**
     * Same lookup as invokeBox, but failures are ignored and the return value is discarded.
     */
    private static void invokeBoxOptional(class_342 box, String runtimeName, String mappedName, Class<?>[] parameterTypes, Object... args) {
        try {
            java.lang.reflect.Method method = findBoxMethod(runtimeName, mappedName, parameterTypes);
            method.invoke(box, args);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Searches this class and its superclasses for the focus getter. It returns null when the
     * lookup fails or when the focused object is not a class_364.
     */
    private class_364 focusedWidget() {
        try {
            java.lang.reflect.Method method = findMethodInHierarchy(getClass(), "m_7222_", "getFocused");
            method.setAccessible(true);
            Object focused = method.invoke(this);
            return focused instanceof class_364 listener ? listener : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Identity comparison. Passing null returns true when nothing is focused or when the focus
     * lookup failed.
     */
    private boolean isFocusedWidget(class_364 listener) {
        return focusedWidget() == listener;
    }

    /**
     * Writes the flag field found by walking the widget's class hierarchy. A failed lookup leaves
     * the widget unchanged.
     */
    private static void setWidgetActive(class_339 widget, boolean active) {
        try {
            java.lang.reflect.Field field = findField(widget.getClass(), "f_93623_", "active");
            field.setBoolean(widget, active);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void setWidgetAlpha(class_339 widget, float alpha) {
        try {
            java.lang.reflect.Method method = findMethod(widget.getClass(), "m_93650_", "setAlpha", float.class);
            method.invoke(widget, alpha);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * The event forwarders below report true only when the reflected call returns Boolean.TRUE.
     * Lookup or invocation failures report false, meaning the event was not handled.
     */
    private static boolean invokeMouseClicked(class_364 listener,
                                              double mouseX,
                                              double mouseY,
                                              int button) {
        try {
            java.lang.reflect.Method method = findMethod(listener.getClass(), "m_6375_", "mouseClicked", double.class, double.class, int.class);
            Object value = method.invoke(listener, mouseX, mouseY, button);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static boolean invokeMouseReleased(class_364 listener,
                                               double mouseX,
                                               double mouseY,
                                               int button) {
        try {
            java.lang.reflect.Method method = findMethod(listener.getClass(), "m_6348_", "mouseReleased", double.class, double.class, int.class);
            Object value = method.invoke(listener, mouseX, mouseY, button);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static boolean invokeCharTyped(class_364 listener,
                                           char codePoint,
                                           int modifiers) {
        try {
            java.lang.reflect.Method method = findMethod(listener.getClass(), "m_5534_", "charTyped", char.class, int.class);
            Object value = method.invoke(listener, codePoint, modifiers);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static boolean invokeKeyPressed(class_364 listener,
                                            int keyCode,
                                            int scanCode,
                                            int modifiers) {
        try {
            java.lang.reflect.Method method = findMethod(listener.getClass(), "m_7933_", "keyPressed", int.class, int.class, int.class);
            Object value = method.invoke(listener, keyCode, scanCode, modifiers);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Sets focus and the dragging flag on this screen through reflection, and silently does
     * nothing when the method cannot be found.
     */
    private void invokeFocus(class_364 listener) {
        try {
            java.lang.reflect.Method method = findMethod(getClass(), "m_7522_", "setFocused", class_364.class);
            method.invoke(this, listener);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private void invokeDragging(boolean dragging) {
        try {
            java.lang.reflect.Method method = findMethod(getClass(), "m_7897_", "setDragging", boolean.class);
            method.invoke(this, dragging);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static java.lang.reflect.Method findBoxMethod(String runtimeName, String mappedName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        return findMethod(class_342.class, runtimeName, mappedName, parameterTypes);
    }

    /**
     * Asks WarfareReflection for the first name and falls back to the second. If both are missing,
     * the second lookup's NoSuchMethodException propagates.
     */
    private static java.lang.reflect.Method findMethod(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        try {
            return WarfareReflection.getMethod(type, runtimeName, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return WarfareReflection.getMethod(type, mappedName, parameterTypes);
        }
    }

    /**
     * At each class level both names are tried before moving to the superclass, so a match in a
     * subclass wins over one in a parent. After Object, it throws with both names joined by "/".
     */
    private static java.lang.reflect.Method findMethodInHierarchy(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                return WarfareReflection.getDeclaredMethod(current, runtimeName, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                try {
                    return WarfareReflection.getDeclaredMethod(current, mappedName, parameterTypes);
                } catch (NoSuchMethodException alsoIgnored) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName + "/" + mappedName);
    }

    /**
     * Walks the hierarchy the same way as findMethodInHierarchy and makes the found field
     * accessible before returning it.
     */
    private static java.lang.reflect.Field findField(Class<?> type, String runtimeName, String mappedName)
            throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                java.lang.reflect.Field field = WarfareReflection.getDeclaredField(current, runtimeName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                try {
                    java.lang.reflect.Field field = WarfareReflection.getDeclaredField(current, mappedName);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException alsoIgnored) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName + "/" + mappedName);
    }
}
