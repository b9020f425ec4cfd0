/*
 * Builds the editor screen where an NPC skin pool is set up: each entry is a texture path or an
 * http(s) URL, with a steve/alex model and a weight, and the screen also sizes the weapon, armor
 * and visual sections. Rendering draws each button and records it as a SkinPoolControl with an
 * entry index and an action code, so input handling can map a click back to an entry and
 * operation. Text typed into the row boxes lives in widgets until syncSkinPoolValueRowsFromWidgets
 * copies it into draft.skinPool, so every change to the pool runs that sync first. Edits go
 * straight into the shared draft snapshot, and results and errors are reported through
 * targetJsonStatus and its color.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.CustomNpcSkinResource;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Policy being edited; every add, cycle and sync below changes its skinPool entries in place.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private final DwEditorListSelection skinChecked = new DwEditorListSelection();
    private final List<SkinPoolControl> skinPoolControls = new ArrayList<>();
    private final List<SkinPoolValueBox> skinPoolValueBoxes = new ArrayList<>();
    /**
     * Starts empty; weaponCategoryContentHeight uses it as the fallback when picking the melee
     * stack whose motion set sets the section height.
     */
    private class_1799 selectedMeleeStack = class_1799.field_8037;
    private class_342 skinTextureSearchBox;
    private class_342 newSkinPoolValueBox;

    /**
     * Source type for the new-entry input row: 0 is a texture path and 2 is a URL, and
     * normalizeSkinSource maps any other value to 0.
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
    private String newSkinPoolValueInput = "";

    /**
     * One status line shared by every error and success message here; 16764006 is the color every
     * error uses and -5767312 the one used after a skin is added.
     */
    private String targetJsonStatus = "";
    private int targetJsonStatusColor = 14212584;

    /**
     * Hit box of one clickable control. index is the pool row it acts on, or -1 for controls on
     * the new-entry row or the whole pool, and action picks the operation (for example 0 is a
     * row's "x", 1 the "+" add button, 9 a row checkbox).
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
     * Ties a row's text widget to its pool index so syncSkinPoolValueRowsFromWidgets knows which
     * entry the typed value belongs to.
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
            graphics.method_51433(this.field_22793, line, cardX + 10, statusY, -3547393, false);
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
        graphics.method_51433(this.field_22793, tr(visualSkinSourceMode == 2 ? "screen.tacznpcfire.visual_skin_url" : "screen.tacznpcfire.visual_texture_path"), rowX, inputY, -1511688, false);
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
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.visual_model_type"), valueX, modelLineY + 6, -3547393, false);
        addSkinPoolControl(graphics, mouseX, mouseY, -1, 31, modelToggleX, modelLineY + 2, 94, skinModelButtonLabel(newSkinPoolModelMapping, newSkinPoolModelType));
        addFrameHover(valueX, modelLineY + 1, rowAreaWidth, 18, "tooltip.tacznpcfire.visual_model_type");
        String summary = visualPoolLabel();
        int summaryY = y + 122;
        int poolTotal = WeightedPoolEditorModel.totalSkinPoolWeight(draft.skinPool);
        boolean poolHasEntries = draft.skinPool != null && !draft.skinPool.isEmpty();
        // The summary is colored by the pool's weight total only when there are entries; an empty
        // pool always gets the plain text color.
        graphics.method_51433(this.field_22793, trimToWidth(summary, rowAreaWidth), rowX, summaryY, poolHasEntries ? poolChanceTotalColor(poolTotal) : -3547393, false);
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
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.editor.select_all"), rowX + 24, checkY + 5, -3547393, false);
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
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.visual_model_type"), valueX, entryY + 28, -3547393, false);
            addSkinPoolControl(graphics, mouseX, mouseY, index, 31, modelToggleX, entryY + 24, 94, skinModelButtonLabel(entry.modelMappingEnabled, entry.model));
            addFrameHover(valueX, entryY + 23, rowAreaWidth, 18, "tooltip.tacznpcfire.visual_model_type");
            addFrameHover(rowX, entryY, rowAreaWidth, 42, "tooltip.tacznpcfire.visual_pool");
        }
        if (skinCount == 0) {
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.visual_pool_empty"), rowX, rowY + 6, -3547393, false);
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
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.visual_texture_path"), x, y, -1511688, false);
        graphics.method_51433(this.field_22793, trimToWidth(tr("tooltip.tacznpcfire.visual_pool_add_skin"), width), x, y + 20, -3547393, false);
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
        targetJsonStatusColor = -5767312;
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
}
