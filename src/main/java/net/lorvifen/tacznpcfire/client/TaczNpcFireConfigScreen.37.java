package net.lorvifen.tacznpcfire.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    private final int entityId;
    private final TaczNpcFireConfigViewModel viewModel;

    private final TaczNpcFirePolicySnapshot draft;
    private final List<TargetEntityEntry> targetEntityEntries = loadTargetEntityEntries();
    private Category activeCategory = Category.OVERVIEW;
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    private class_342 targetSearchBox;

    private Toggle targetTagRulesEnabled;
    private Toggle targetTagsAttackSameFaction;

    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    private int targetTagScroll;
    private String targetEntitySearch = "";
    private TargetEntityTypeFilter targetEntityTypeFilter = TargetEntityTypeFilter.ALL;
    private TargetEntitySortMode targetEntitySortMode = TargetEntitySortMode.ID;
    private TargetEntityViewMode targetEntityViewMode = TargetEntityViewMode.ALL;
    private final Set<String> targetEntityModFilter = new LinkedHashSet<>();
    private boolean targetModFlyoutOpen;
    private int targetModFlyoutX;
    private int targetModFlyoutY;
    private int targetModFlyoutWidth;
    private int targetModFlyoutHeight;

    private int targetModListX;
    private int targetModListY;

    private int targetModListWidth;
    private int targetModAllX;
    private int targetModClearX;
    private int targetModCloseX;
    private int targetModActionY;
    private int targetModButtonWidth;
    private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;

    private class_342 targetJsonProfileBox;
    private String targetJsonSearch = "";
    private String targetJsonProfileName = "target_entities";
    private int targetJsonProfileScroll;
    private final List<TargetJsonProfileEntry> targetJsonServerProfiles = new ArrayList<>();
    private String targetJsonServerDisplayRoot = "config/lorvifen_warfare/target_entities";
    private String targetJsonOverwriteName = "";
    private String targetJsonStatus = "";
    private int targetJsonStatusColor = 0xD8DDE8;

    private boolean npcCloneSaveAsOpen;
    private class_342 npcCloneSaveNameBox;
    private String npcCloneSaveName = "";
    private final List<String> npcCloneNames = new ArrayList<>();
    private String npcCloneLibraryRoot = "config/lorvifen_warfare/entity_clones/npc";
    private int npcCloneSaveScroll;
    private boolean npcCloneOverwriteArmed;
    private String npcCloneStatus = "";
    private int npcCloneStatusColor = 0xFFC9DEFF;
    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;
    private boolean tacticalMoveFlyoutOpen;
    private boolean routePointsFlyoutOpen;
    private boolean rolePresetFlyoutOpen;
    private boolean rolePresetScrollbarDragging;
    private String rolePresetStatus = "";

    private enum TargetEntitySortMode {
        ID,
        MOD
    }

    private enum TargetEntityViewMode {
        ALL,
        CHECKED,
        UNCHECKED;

        TargetEntityViewMode next() {
            return switch (this) {
                case ALL -> CHECKED;
                case CHECKED -> UNCHECKED;
                case UNCHECKED -> ALL;
            };
        }
    }

    private static final class TargetEntityEntry {
        final String id;
        final TargetEntityTypeFilter typeFilter;

        TargetEntityEntry(String id, TargetEntityTypeFilter typeFilter) {
            this.id = id;
            this.typeFilter = typeFilter == null ? TargetEntityTypeFilter.MISC : typeFilter;
        }
    }

    private static final class TargetJsonProfileEntry {
        final String name;
        final Path path;

        TargetJsonProfileEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    private enum TargetJsonFlyoutMode {
        NONE,
        IMPORT,
        EXPORT
    }

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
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
}
