/*
 * Client screen for editing a vehicle's AI setup. It loads a profile snapshot into mutable fields,
 * then lets the user change modes, per-page AI fields, weapon rules, target filters and a patrol
 * route. Whenever a change alters which fields are visible, it rebuilds its widgets. Before a
 * rebuild, typed input is copied out of the boxes through syncNumericValues and
 * syncWeaponRuleValues so edits survive. Mouse positions are divided by a render scale computed
 * against a 960 by 540 reference. Escape closes the topmost open overlay first and asks to close
 * the screen only when nothing else is open.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiProfileSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleMovementSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponUseMode;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

final class SuperbVehicleAiConfigScreen extends Screen {
  /**
   * Lock for the VEHICLE_AI feature; while it reports locked, Escape returns straight to the
   * parent instead of walking the overlay chain.
   */
  private final ServerAiEditorLock aiLock =
      new ServerAiEditorLock(ServerAiPolicy.Feature.VEHICLE_AI);
  /**
   * Accepted idle modes; normalizeMode returns "OFF" for any value that is not in this list after
   * alias mapping.
   */
  private static final String[] MODES = {
    "OFF", "STATIONARY", "AREA_PATROL", "RETURN_ONLY", "ROUTE_PATROL"
  };
  /**
   * Accepted combat modes; normalizeCombatMode turns null or unknown values into "ADVANCE".
   */
  private static final String[] COMBAT_MODES = {"HOLD", "ADVANCE", "RETREAT"};
  private final SuperbVehicleAiEditorContext editorContext;
  private final SuperbVehicleAiRuntimeStatus runtimeStatus;
  private final CombatTargetSelectorModel targetSelector;
  private boolean enabled;
  private String mode;
  private String selectedFactionId;
  private String doctrineId;
  private boolean debug;
  private SuperbVehicleWeaponUseMode weaponUseMode;
  private int weaponsPerAttack;
  private String combatMode;
  private String homeDimension;
  private boolean homeDefined;
  private double homeX;
  private double homeY;
  private double homeZ;
  private double vehicleYaw;
  private boolean applyVehicleYaw;
  /**
   * Vehicle position is fixed for the screen's lifetime; it seeds the route input point and is
   * copied into home by useVehiclePositionAsHome.
   */
  private final double vehicleX;
  private final double vehicleY;
  private final double vehicleZ;
  private boolean useCurrentVehicleAsHome;
  /**
   * Holds the patrol route; addRoutePoint refuses new points once isFull reports true.
   */
  private final PatrolRouteEditorModel routeEditor =
      new PatrolRouteEditorModel(64);
  private PatrolRouteEditorUi.Layout routeEditorLayout;
  private String routeEditorStatus = "";
  private int routeEditorStatusColor = -3547393;
  /**
   * Fields missing from this map read as 0.0 through numeric, and integer rounds that value.
   */
  private final Map<SuperbVehicleAiModeProfile.Field, Double> numericValues =
      new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
  private final Map<SuperbVehicleAiModeProfile.Field, Boolean> toggleValues =
      new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
  private boolean closeConfirmOpen;
  private String cloneStatus = "";
  private int cloneStatusColor = -3547393;
  /**
   * Insertion order of weapon keys is kept, so rules are listed in the order they were added.
   */
  private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
  private Picker picker = Picker.NONE;
  private int overviewScroll;
  private int aiScroll;
  private int weaponRuleScroll;
  private String selectedWeaponKey = "";
  private EditBox routeXBox;
  private EditBox routeYBox;
  private EditBox routeZBox;
  private int targetEntityScroll;
  private boolean targetTagRulesEnabled;
  private boolean targetTagsAttackSameFaction;
  /**
   * Tag lists are replaced wholesale rather than changed in place; addTargetTagsFromBox copies
   * into a new list before adding.
   */
  private List<String> targetIncludeTags = List.of();
  private List<String> targetExcludeTags = List.of();
  private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
  private EditBox targetTagEntryBox;
  private int targetTagFlyoutX;
  private int targetTagFlyoutY;
  private int targetTagFlyoutWidth;
  private int targetTagFlyoutHeight;
  private int targetTagListX;
  private int targetTagListY;
  private int targetTagListWidth;
  private int targetTagScroll;
  private boolean cloneSaveAsOpen;
  private EditBox cloneSaveNameBox;
  private String cloneSaveName = "";
  private final List<String> vehicleCloneNames = new ArrayList<>();
  private boolean cloneSaveOverwriteArmed;
  private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
  private boolean crewSourceFlyoutOpen;

  private enum VehicleProfileFlyoutMode {
    NONE,
    LOAD,
    SAVE_AS
  }

  /**
   * offset is the section's top inside the scrolling AI list, and height is its drawn height;
   * visibleAiSections stacks them with a 6 pixel gap.
   */
  private record AiSection(
      SuperbVehicleAiModeProfile.Page page,
      List<SuperbVehicleAiModeProfile.Field> fields,
      int offset,
      int height) {}

  private enum Picker {
    NONE,
    IDLE_MODE,
    COMBAT_MODE,
    FACTION,
    TARGET_TYPE,
    TARGET_MOD
  }

  private enum TargetTagFlyoutMode {
    NONE,
    INCLUDE,
    EXCLUDE
  }

  /**
   * Rebuilds all editor state from a snapshot, using the defaults snapshot when source is null.
   * Because the content is replaced, every scroll position is reset and the route input point goes
   * back to the vehicle's position.
   */
  private void applyVehicleProfile(SuperbVehicleAiProfileSnapshot source) {
    SuperbVehicleAiProfileSnapshot snapshot =
        source == null ? SuperbVehicleAiProfileSnapshot.defaults() : source;
    SuperbVehicleAiPolicySnapshot vehicleAi = snapshot.policy();
    SuperbVehicleMovementSnapshot movement = snapshot.movement();
    enabled = vehicleAi.enabled();
    mode = normalizeMode(vehicleAi.mode());
    // A disabled policy always shows as OFF; for example, disabled with stored mode "PATROL" first
    // normalizes to ROUTE_PATROL and then becomes OFF.
    if (!enabled) {
      mode = "OFF";
    }
    selectedFactionId = vehicleAi.factionId();
    doctrineId = vehicleAi.doctrineId();
    debug = vehicleAi.debug();
    weaponUseMode = SuperbVehicleWeaponUseMode.parse(vehicleAi.weaponUseMode());
    weaponsPerAttack = vehicleAi.weaponsPerAttack();
    initializeFieldValues(vehicleAi);
    CombatTargetPolicy targetPolicy = vehicleAi.targetPolicy();
    targetSelector.replaceSelected(targetPolicy.entityIds());
    targetTagRulesEnabled = targetPolicy.tagRulesEnabled();
    targetTagsAttackSameFaction = targetPolicy.tagsAttackSameFaction();
    targetIncludeTags = targetPolicy.includeTags();
    targetExcludeTags = targetPolicy.excludeTags();
    replaceWeaponRules(vehicleAi);
    replaceWeaponAmmoPolicies(vehicleAi);
    combatMode = normalizeCombatMode(movement.combatMode());
    homeDimension = movement.homeDimension();
    homeDefined = movement.homeDefined();
    homeX = movement.homeX();
    homeY = movement.homeY();
    homeZ = movement.homeZ();
    vehicleYaw = movement.vehicleYaw();
    applyVehicleYaw = movement.applyVehicleYaw();
    useCurrentVehicleAsHome = movement.useCurrentVehicleAsHome();
    // Snapshot route points are copied into editor points with only their x, y and z kept.
    routeEditor.replacePoints(movement.routePoints().stream()
        .map(item -> new PatrolRouteEditorModel.Point(item.x(), item.y(), item.z()))
        .toList());
    routeEditor.setInputPoint(new PatrolRouteEditorModel.Point(vehicleX, vehicleY, vehicleZ));
    targetEntityScroll = 0;
    overviewScroll = 0;
    aiScroll = 0;
    weaponRuleScroll = 0;
  }

  /**
   * Shows the clone result message, adding value as an argument only when it is non-blank. On
   * success the saved name, taken from the name box or cloneSaveName and cleaned by
   * EntityCloneStorage.cleanName, is added once to the list, which is kept sorted
   * case-insensitively. The overwrite prompt is then disarmed.
   */
  void receiveEntityCloneResult(boolean success, String key, String value) {
    cloneStatus = value == null || value.isBlank()
        ? tr(key)
        : tr(key, value);
    cloneStatusColor = success ? -8519794 : -14482;
    if (success) {
      String name = EntityCloneStorage.cleanName(value(cloneSaveNameBox, cloneSaveName));
      if (!vehicleCloneNames.contains(name)) {
        vehicleCloneNames.add(name);
        vehicleCloneNames.sort(String.CASE_INSENSITIVE_ORDER);
      }
      cloneSaveOverwriteArmed = false;
    }
  }

  /**
   * A null box yields the fallback, or "" when that is null too; otherwise the box is read through
   * invokeBox and a null result becomes "".
   */
  private static String value(EditBox box, String fallback) {
    if (box == null) return fallback == null ? "" : fallback;
    Object value = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
    return value == null ? "" : value.toString();
  }

  /**
   * Parses the trimmed box text; text such as "abc" returns fallback, and a null box parses
   * Double.toString(fallback) back to the same value.
   */
  private static double decimal(EditBox box, double fallback) {
    try {
      return Double.parseDouble(value(box, Double.toString(fallback)).trim());
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  /**
   * Drops the fractional part only for whole values: 5.0 gives "5", while 2.5 stays "2.5".
   */
  private static String number(double value) {
    if (value == Math.rint(value)) {
      return Long.toString((long) value);
    }
    return Double.toString(value);
  }

  private double numeric(SuperbVehicleAiModeProfile.Field field) {
    return numericValues.getOrDefault(field, 0.0);
  }

  /**
   * Math.round rounds halves upward, so a stored 2.5 gives 3 and -2.5 gives -2.
   */
  private int integer(SuperbVehicleAiModeProfile.Field field) {
    return (int) Math.round(numeric(field));
  }

  private boolean toggle(SuperbVehicleAiModeProfile.Field field) {
    return toggleValues.getOrDefault(field, false);
  }

  /**
   * OFF shows no sections. Otherwise pages are walked in enum order, and pages with no fields for
   * the mode and current toggles are skipped. The movement page gets extra height from
   * movementFieldOffset(mode). Example: heights 100 and 80 give offsets 0 and 106.
   */
  private List<AiSection> visibleAiSections() {
    if ("OFF".equals(mode)) return List.of();
    List<AiSection> sections = new ArrayList<>();
    int offset = 0;
    for (SuperbVehicleAiModeProfile.Page page : SuperbVehicleAiModeProfile.Page.values()) {
      // Field lists depend on current toggle values, which is why some toggles need a full
      // rebuild.
      List<SuperbVehicleAiModeProfile.Field> fields = SuperbVehicleAiModeProfile.fields(mode, page, this::toggle);
      if (fields.isEmpty()) continue;
      int height = SuperbVehicleAiEditorLayout.aiSectionHeight(fields.size());
      if (page == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
        height += movementFieldOffset(mode);
      }
      sections.add(new AiSection(page, fields, offset, height));
      offset += height + 6;
    }
    return List.copyOf(sections);
  }

  /**
   * Typed numbers are synced first so they are not lost. The listed toggles show or hide dependent
   * fields and so rebuild the widgets; any other toggle only refreshes button states.
   */
  private void toggleAiField(SuperbVehicleAiModeProfile.Field field) {
    syncNumericValues();
    toggleValues.put(field, !toggle(field));
    if (field == SuperbVehicleAiModeProfile.Field.CLOSE_DETECTION
        || field == SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE
        || field == SuperbVehicleAiModeProfile.Field.SOUND_DETECTION
        || field == SuperbVehicleAiModeProfile.Field.BURST_FIRE
        || field == SuperbVehicleAiModeProfile.Field.WEAPON_MINIMUM_RANGE_REPOSITION) {
      rebuildForConditionalFields();
    } else refreshStateButtons();
  }

  /**
   * Null, already-selected or unknown keys are ignored; the current weapon's edits are saved
   * before the selection moves.
   */
  private void selectWeapon(String key) {
    if (key == null || key.equals(selectedWeaponKey) || !weaponRules.containsKey(key)) return;
    syncWeaponRuleValues();
    selectedWeaponKey = key;
    rebuildForConditionalFields();
  }

  /**
   * Keeps the selection when it names a known rule; otherwise it falls back to the first weapon
   * option's key, or "" when there are no options.
   */
  private void ensureSelectedWeapon() {
    if (weaponRules.containsKey(selectedWeaponKey)) return;
    selectedWeaponKey = editorContext.weaponOptions().isEmpty()
        ? ""
        : editorContext.weaponOptions().get(0).key();
  }

  private SuperbVehicleWeaponOption selectedWeaponOption() {
    ensureSelectedWeapon();
    for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
      if (option.key().equals(selectedWeaponKey)) return option;
    }
    return null;
  }

  /**
   * The limit is the last section's offset, so scrolling can bring the final section to the top of
   * the viewport.
   */
  private int aiMaxScroll(
      SuperbVehicleAiEditorLayout.Bounds viewport, List<AiSection> sections) {
    if (viewport == null || sections == null || sections.isEmpty()) return 0;
    return Math.max(0, sections.get(sections.size() - 1).offset());
  }

  private SuperbVehicleAiModeProfile.Page activeAiQuickViewPage() {
    List<AiSection> sections = visibleAiSections();
    if (sections.isEmpty()) return SuperbVehicleAiModeProfile.Page.AWARENESS;
    int reference = aiScroll + 16;
    SuperbVehicleAiModeProfile.Page active = sections.get(0).page();
    for (AiSection section : sections) {
      if (section.offset() <= reference) active = section.page();
    }
    return active;
  }

  /**
   * Uses the same viewport geometry as the AI page, 820 by 420 placed 16 pixels right and 80
   * pixels down from the panel corner. The target scroll is clamped between 0 and the maximum.
   * Unknown pages leave the scroll unchanged, but a rebuild still follows.
   */
  private void jumpToAiSection(SuperbVehicleAiModeProfile.Page page) {
    if (page == null || "OFF".equals(mode)) return;
    syncNumericValues();
    int aiTop = panelTop() + 56 + 24;
    SuperbVehicleAiEditorLayout.Bounds viewport =
        SuperbVehicleAiEditorLayout.aiScrollViewport(panelLeft() + 16, aiTop, 820, 420);
    List<AiSection> sections = visibleAiSections();
    int max = aiMaxScroll(viewport, sections);
    for (AiSection section : sections) {
      if (section.page() == page) {
        aiScroll = Math.max(0, Math.min(section.offset(), max));
        break;
      }
    }
    rebuildForConditionalFields();
  }

  /**
   * Pending numeric and weapon-rule edits are copied out of the current boxes before m_169413_ and
   * m_7856_ run, so typed values carry over into the rebuilt widgets.
   */
  private void rebuildForConditionalFields() {
    syncNumericValues();
    syncWeaponRuleValues();
    m_169413_();
    m_7856_();
  }

  private String aiPageLabel(SuperbVehicleAiModeProfile.Page page) {
    return tr("screen.tacznpcfire.vehicle_ai.page." + page.suffix);
  }

  private String weaponHeader(SuperbVehicleWeaponOption option) {
    if (option == null) return "";
    return tr(
        "screen.tacznpcfire.vehicle_ai.weapon_header",
        weaponRoleLabel(option),
        weaponDisplayName(option));
  }

  /**
   * The key suffix is the filter's enum name lowercased with the ROOT locale, so the result does
   * not vary with the user's locale.
   */
  private String targetTypeLabel() {
    return tr("screen.tacznpcfire.vehicle_ai.targets.type."
        + targetSelector.typeFilter().name().toLowerCase(java.util.Locale.ROOT));
  }

  private String targetViewLabel() {
    return tr("screen.tacznpcfire.vehicle_ai.targets.view."
        + targetSelector.viewMode().name().toLowerCase(java.util.Locale.ROOT));
  }

  /**
   * Three states are shown: no mods at all, an empty selection meaning every mod, or the count of
   * selected mods.
   */
  private String targetModLabel() {
    if (targetSelector.noMods())
      return tr("screen.tacznpcfire.vehicle_ai.targets.mods_none");
    int count = targetSelector.selectedMods().size();
    return count == 0
        ? tr("screen.tacznpcfire.vehicle_ai.targets.mods_all")
        : tr("screen.tacznpcfire.vehicle_ai.targets.mods_count", count);
  }

  private String targetTagButtonLabel(boolean include) {
    int count = (include ? targetIncludeTags : targetExcludeTags).size();
    return tr("screen.tacznpcfire.vehicle_ai.targets.tags_count", count);
  }

  /**
   * Opens only while tag rules are enabled. It closes the picker and the clone and profile flyouts
   * so that one overlay is open at a time, rebuilds, and then focuses the new entry box.
   */
  private void openTargetTagFlyout(TargetTagFlyoutMode mode) {
    if (!targetTagRulesEnabled || mode == null || mode == TargetTagFlyoutMode.NONE) return;
    closePicker();
    cloneSaveAsOpen = false;
    vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    targetTagFlyoutMode = mode;
    targetTagScroll = 0;
    m_169413_();
    m_7856_();
    setBoxFocused(targetTagEntryBox, true);
  }

  private void closeTargetTagFlyout() {
    targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    targetTagScroll = 0;
    m_169413_();
    m_7856_();
  }

  /**
   * Geometry comes from the shared flyout metrics; the tag list is inset 10 pixels on each side
   * and starts 64 pixels below the flyout's top.
   */
  private void layoutTargetTagFlyout() {
    TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
    targetTagFlyoutWidth = panel.width();
    targetTagFlyoutHeight = panel.height();
    targetTagFlyoutX = panel.x();
    targetTagFlyoutY = panel.y();
    targetTagListX = targetTagFlyoutX + 10;
    targetTagListY = targetTagFlyoutY + 64;
    targetTagListWidth = targetTagFlyoutWidth - 20;
  }

  /**
   * Both INCLUDE and NONE resolve to the include list.
   */
  private List<String> activeTargetTags() {
    return targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE
        ? targetExcludeTags
        : targetIncludeTags;
  }

  /**
   * Input is passed through CombatTargetPolicy.cleanTags before it is stored in the list for the
   * current mode.
   */
  private void setActiveTargetTags(List<String> values) {
    List<String> cleaned = CombatTargetPolicy.cleanTags(values);
    if (targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE) {
      targetExcludeTags = cleaned;
    } else {
      targetIncludeTags = cleaned;
    }
    refreshSelectionButtons();
  }

  /**
   * Splits the entry on any run of commas and whitespace, so "a, b  c" adds a, b and c. The box is
   * then cleared and the list scrolls to show its last 12 rows; for example, 15 tags give a scroll
   * of 3.
   */
  private void addTargetTagsFromBox() {
    List<String> values = new ArrayList<>(activeTargetTags());
    String raw = value(targetTagEntryBox, "");
    if (raw != null) {
      for (String part : raw.split("[,\\s]+")) {
        if (!part.isBlank()) values.add(part);
      }
    }
    setActiveTargetTags(values);
    setBoxValue(targetTagEntryBox, "");
    targetTagScroll = Math.max(0, activeTargetTags().size() - 12);
  }

  private String weaponRoleLabel(SuperbVehicleWeaponOption option) {
    final String key =
        switch (option.role()) {
          case PRIMARY -> "primary";
          case SECONDARY -> "secondary";
          case PASSENGER -> "passenger";
        };
    return tr(
        "screen.tacznpcfire.vehicle_ai.weapon_role." + key);
  }

  /**
   * A translation is used only when it is non-blank and differs from the key itself. Otherwise the
   * snapshot label is used, and when that is null or blank, the raw weapon key.
   */
  private String weaponDisplayName(SuperbVehicleWeaponOption option) {
    String translationKey = option.translationKey();
    if (translationKey != null && !translationKey.isBlank()) {
      String translated = tr(translationKey, "").trim();
      if (!translated.isBlank() && !translated.equals(translationKey)) return translated;
    }
    String snapshotLabel = option.label();
    return snapshotLabel == null || snapshotLabel.isBlank() ? option.key() : snapshotLabel;
  }

  /**
   * Built from the current edited policy rather than the loaded snapshot, so the overview reflects
   * unsaved changes.
   */
  private List<SuperbVehicleAiOverviewModel.Section> overviewSections() {
    SuperbVehicleAiPolicySnapshot policy = currentPolicy();
    return SuperbVehicleAiOverviewModel.build(
        policy,
        modeLabel(),
        factionLabel(),
        weaponRulesSummary(),
        runtimeStatus.patrolPointCount(),
        vehicleYaw,
        SuperbVehicleAiConfigScreen::tr);
  }

  /**
   * Trims and uppercases the value, then maps alias names onto current modes; for example, "
   * patrol " becomes ROUTE_PATROL, and both MOVE_TO and RETURN_HOME become RETURN_ONLY. Null or
   * unknown values give "OFF".
   */
  private static String normalizeMode(String value) {
    String mode =
        value == null ? "OFF" : value.trim().toUpperCase(java.util.Locale.ROOT);
    mode = switch (mode) {
      case "WANDER" -> "AREA_PATROL";
      case "GUARD" -> "STATIONARY";
      case "ENGAGE" -> "RETURN_ONLY";
      case "MOVE_TO", "RETURN_HOME" -> "RETURN_ONLY";
      case "PATROL" -> "ROUTE_PATROL";
      default -> mode;
    };
    for (String candidate : MODES) if (candidate.equals(mode)) return mode;
    return "OFF";
  }

  private static String normalizeCombatMode(String value) {
    String mode =
        value == null ? "ADVANCE" : value.trim().toUpperCase(java.util.Locale.ROOT);
    for (String candidate : COMBAT_MODES) if (candidate.equals(mode)) return mode;
    return "ADVANCE";
  }

  /**
   * Copies the fixed vehicle position and also sets useCurrentVehicleAsHome.
   */
  private void useVehiclePositionAsHome() {
    homeDefined = true;
    homeX = vehicleX;
    homeY = vehicleY;
    homeZ = vehicleZ;
    useCurrentVehicleAsHome = true;
  }

  /**
   * Fails with an error status when the route is full or the input is rejected. On success it
   * scrolls to the end, using 7 visible rows when no layout exists yet, reports the new point
   * count and syncs the boxes.
   */
  private void addRoutePoint() {
    routeEditorStatus = "";
    if (routeEditor.isFull()) {
      routeEditorStatus = tr("screen.tacznpcfire.route_points.limit");
      routeEditorStatusColor = -14482;
      return;
    }
    if (!routeEditor.addInput()) {
      routeEditorStatus = tr("screen.tacznpcfire.route_points.invalid");
      routeEditorStatusColor = -14482;
      return;
    }
    routeEditor.scrollToEnd(routeEditorLayout == null ? 7 : routeEditorLayout.visibleRows());
    routeEditorStatus = tr("screen.tacznpcfire.route_points.added", routeEditor.size());
    routeEditorStatusColor = -5767312;
    syncRouteInputBoxes();
  }

  /**
   * The status shows the edited index one-based, so editIndex 0 reads as point 1.
   */
  private void updateRoutePoint() {
    if (!routeEditor.updateInput()) {
      routeEditorStatus = tr("screen.tacznpcfire.route_points.invalid");
      routeEditorStatusColor = -14482;
      return;
    }
    routeEditorStatus = tr(
        "screen.tacznpcfire.route_points.updated", routeEditor.editIndex() + 1);
    routeEditorStatusColor = -5767312;
    syncRouteInputBoxes();
  }

  /**
   * The count is taken before deleteChecked runs so the message can report it. A false result
   * leaves the status and scroll unchanged.
   */
  private void deleteCheckedRoutePoints() {
    int count = routeEditor.checkedCount();
    if (!routeEditor.deleteChecked()) return;
    routeEditor.clampScroll(routeEditorLayout == null ? 7 : routeEditorLayout.visibleRows());
    routeEditorStatus = tr("screen.tacznpcfire.route_points.deleted", count);
    routeEditorStatusColor = -3547393;
    syncRouteInputBoxes();
  }

  private void syncRouteInputBoxes() {
    setBoxValue(routeXBox, routeEditor.inputX());
    setBoxValue(routeYBox, routeEditor.inputY());
    setBoxValue(routeZBox, routeEditor.inputZ());
  }

  private int panelLeft() {
    return SuperbVehicleAiEditorLayout.panelLeft(editorWidth());
  }

  private int panelTop() {
    return SuperbVehicleAiEditorLayout.panelTop(editorHeight());
  }

  /**
   * Scale is computed from f_96543_ and f_96544_ against the 960 by 540 reference; editorWidth,
   * editorHeight and the mouse conversion all depend on it.
   */
  private double renderScale() {
    return TaczNpcFireGuiScale.renderScale(
        this.f_96543_,
        this.f_96544_,
        960,
        540);
  }

  /**
   * Screen coordinates are divided by the scale to land in editor layout space.
   */
  private double toEditorMouse(double real) {
    return real / renderScale();
  }

  private int editorWidth() {
    return TaczNpcFireGuiScale.editorWidth(
        this.f_96543_,
        renderScale(),
        960);
  }

  private int editorHeight() {
    return TaczNpcFireGuiScale.editorHeight(
        this.f_96544_,
        renderScale(),
        540);
  }
  /**
   * Escape works through one layer per press, in this order: lock, crew-source flyout, save-as,
   * profile flyout, picker, tag flyout, close confirmation. Only when none of these is open does
   * it request a close.
   */
  @Override
  public void m_7379_() {
    if (aiLock.locked()) {
      closeToParent();
    } else if (crewSourceFlyoutOpen) {
      closeCrewSourceFlyout();
    } else if (cloneSaveAsOpen) {
      closeCloneSaveAs();
    } else if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
      closeVehicleProfileFlyout();
    } else if (picker != Picker.NONE) {
      closePicker();
    } else if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
      closeTargetTagFlyout();
    } else if (closeConfirmOpen) {
      closeConfirmOpen = false;
    } else requestClose();
  }

  /**
   * Delegates directly to super.m_6702_.
   */
  public List<? extends GuiEventListener> children() {
    return super.m_6702_();
  }

  /**
   * Both coordinates are converted into editor space before handleMouseClicked sees them; the
   * button is passed unchanged.
   */
  public boolean mouseClicked(double x, double y, int button) {
    return handleMouseClicked(toEditorMouse(x), toEditorMouse(y), button);
  }

}
