/*
 * Draws the player's mercenaries as scrollable cards next to a command panel, and turns mouse
 * input on them into selection changes and batch commands sent through TaczNpcFireNetwork. All
 * state lives in static fields that every method shares. tick opens and closes the overlay through
 * the input policy and asks for a new snapshot every 20 visible ticks. receiveEntries swaps in the
 * snapshot and prunes the selection and preview entities, render rebuilds the hit boxes each
 * frame, and the mouse handlers test input against those hit boxes. A command or release stores a
 * pending target list, which blocks further actions until the matching receive*Result call empties
 * it.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.tacznpcfire.MercenaryContractTime;
import net.lorvifen.tacznpcfire.MercenaryHudEntry;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.warfare.fabric.event.InputEvent;
import net.lorvifen.warfare.fabric.event.RegisterGuiLayersEvent;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1041;
import net.minecraft.class_1074;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_9779;

final class MercenaryHudOverlay {
    /**
     * Vertical stride between cards; each card is drawn 4 pixels shorter than this, so a gap shows
     * between rows.
     */
    private static final int CARD_HEIGHT = 96;
    /**
     * Fits every control row: the toggles start at +50 and step 21, regroup lands at +155 and
     * release at +177, and the 20-tall release button ends at +197.
     */
    private static final int COMMAND_SECTION_HEIGHT = 207;
    /**
     * Used both as the horizontal indent of a card's text and item row and as the vertical offset
     * of that item row; hoveredEquipmentTooltip repeats the same geometry, so hover hits line up
     * with the drawn slots.
     */
    private static final int EQUIPMENT_OFFSET = 72;
    /**
     * Caps the card rows at any height and also appears as the limit in the header count text.
     */
    private static final int MAX_VISIBLE_CARDS = 5;
    /**
     * Packed ARGB colours written as signed ints.
     */
    private static final int CARD_FILL = -1256644825;
    private static final int CARD_BORDER = -12959926;
    private static final int MUTED = -3547393;
    private static final int HEALTH_BG = -13427423;
    private static final int HEALTH = -11155350;
    /**
     * Z translation pushed before the overlay and before its tooltip is drawn; other classes read
     * it through hudLayerDepth.
     */
    private static final float HUD_LAYER_DEPTH = 300.0F;
    /**
     * Cursor mode passed to the reflected cursor placement call in placeHudCursor.
     */
    private static final int GLFW_CURSOR_NORMAL = 0x00034001;
    /**
     * How long the first release press stays armed; tick clears the armed state once the window
     * passes.
     */
    private static final long CONFIRM_WINDOW_MS = 3_000L;
    /**
     * One letter per equipment slot, in the same order as equipment(); it is drawn only when that
     * slot is empty, so its length must match that array.
     */
    private static final String[] EQUIPMENT_MARKS = {"W", "H", "C", "L", "F"};

    /**
     * Rebuilt during every render and read by onMouseButton; the coordinates are logical HUD units
     * before scaling.
     */
    private static final List<HitBox> HIT_BOXES = new ArrayList<>();
    /**
     * Covers only each card's selection marker, not the whole card.
     */
    private static final List<CardHitBox> CARD_HIT_BOXES = new ArrayList<>();
    /**
     * Holds the chosen npc UUIDs; target lists are still built in snapshot order through
     * selectedEntries, not in the order of this set.
     */
    private static final LinkedHashSet<UUID> SELECTED_MERCENARIES = new LinkedHashSet<>();
    /**
     * Detached preview entities keyed by npc UUID; they are valid only for previewLevel and are
     * cleared when that level changes or disappears.
     */
    private static final Map<UUID, class_1309> PREVIEW_ENTITIES = new HashMap<>();
    private static class_1937 previewLevel;

    /**
     * Latest immutable snapshot from the server; the empty default keeps render and the counters
     * working before the first reply.
     */
    private static List<MercenaryHudEntry> entries = List.of();
    /**
     * Timestamp used to count contract and owner-hit timers down locally between snapshots, at 50
     * ms per tick.
     */
    private static long snapshotReceivedAtMs = System.currentTimeMillis();
    private static MercenaryHudInputPolicy.State inputState = MercenaryHudInputPolicy.State.CLOSED;
    private static boolean visible;
    /**
     * Last cursor position in logical HUD coordinates; NaN means none yet, so placeHudCursor falls
     * back to the command panel centre.
     */
    private static double rememberedCursorGuiX = Double.NaN;
    private static double rememberedCursorGuiY = Double.NaN;
    /**
     * Set to 2 on open, so the next two visible ticks skip rememberCursor and keep the position
     * placeHudCursor just stored.
     */
    private static int cursorMemoryDelayTicks;
    /**
     * Index of the first card shown, kept within 0..maxScroll by receiveEntries and onMouseScroll.
     */
    private static int scrollIndex;
    private static int refreshTicks;
    /**
     * Release targets armed by the first press, valid until confirmUntilMs; an empty list means
     * nothing is armed.
     */
    private static List<UUID> confirmReleaseTargets = List.of();
    private static long confirmUntilMs;
    /**
     * Non-empty while a release or command request is in flight; hasPendingOperation reads both
     * lists to disable the controls.
     */
    private static List<UUID> pendingReleaseTargets = List.of();
    private static List<UUID> pendingCommandTargets = List.of();
    /**
     * Footer message that replaces the hold-key hint while it is non-blank; feedbackSuccess picks
     * its colour.
     */
    private static String feedback = "";
    private static boolean feedbackSuccess;

    private MercenaryHudOverlay() {}

    /**
     * Registers render as a layer above all others; it runs every frame and returns at once while
     * the overlay is hidden.
     */
    static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(class_2960.method_60655(
                "lorvifen_warfare", "mercenary_status"), MercenaryHudOverlay::render);
    }

    static float hudLayerDepth() {
        return HUD_LAYER_DEPTH;
    }

    /**
     * A null list counts as empty; List.copyOf makes an unmodifiable copy, so later changes to the
     * caller's list do not reach the overlay.
     */
    static void receiveEntries(List<MercenaryHudEntry> updated) {
        entries = updated == null ? List.of() : List.copyOf(updated);
        // Runs after entries is assigned, because it prunes and rebuilds previews from the new
        // list.
        refreshPreviewEntities();
        snapshotReceivedAtMs = System.currentTimeMillis();
        // Clamps the scroll again because the list may have shrunk: with 7 entries and 5 slots the
        // maximum is 2, and if the list drops to 4 the index becomes 0.
        scrollIndex = Math.max(0, Math.min(scrollIndex, maxScroll(
                hudEditorHeight(class_310.method_1551()))));
        // Selected UUIDs that left the snapshot are dropped; an armed release is cleared only if
        // this actually removed something, because the armed list no longer matches.
        int previousSelectionSize = SELECTED_MERCENARIES.size();
        SELECTED_MERCENARIES.removeIf(npcUuid -> entries.stream().noneMatch(
                entry -> npcUuid.equals(entry.npcUuid())));
        if (previousSelectionSize != SELECTED_MERCENARIES.size()) clearReleaseConfirmation();
    }

    /**
     * Emptying the pending list re-enables the controls; a blank or missing key falls back to the
     * generic release failure text.
     */
    static void receiveReleaseResult(boolean success, String messageKey) {
        pendingReleaseTargets = List.of();
        clearReleaseConfirmation();
        feedbackSuccess = success;
        feedback = tr(messageKey == null || messageKey.isBlank()
                ? "screen.tacznpcfire.mercenary_hud.release_failed" : messageKey);
    }

    /**
     * Leaves any armed release alone; only the pending command state and the feedback change.
     */
    static void receiveCommandResult(boolean success, String messageKey) {
        pendingCommandTargets = List.of();
        feedbackSuccess = success;
        feedback = tr(messageKey == null || messageKey.isBlank()
                ? "screen.tacznpcfire.mercenary_hud.command_failed" : messageKey);
    }

    /**
     * The applied and skipped counts are passed as format arguments to the translated message.
     */
    static void receiveBatchCommandResult(boolean success, int appliedCount, int skippedCount, String messageKey) {
        pendingCommandTargets = List.of();
        feedbackSuccess = success;
        String key = messageKey == null || messageKey.isBlank()
                ? "screen.tacznpcfire.mercenary_hud.command_selected_failed" : messageKey;
        feedback = tr(key, appliedCount, skippedCount);
    }

    /**
     * Same as receiveBatchReleaseResult's single form, but the released and skipped counts are
     * formatted into the message.
     */
    static void receiveBatchReleaseResult(boolean success, int releasedCount, int skippedCount, String messageKey) {
        pendingReleaseTargets = List.of();
        clearReleaseConfirmation();
        feedbackSuccess = success;
        String key = messageKey == null || messageKey.isBlank()
                ? "screen.tacznpcfire.mercenary_hud.release_selected_failed" : messageKey;
        feedback = tr(key, releasedCount, skippedCount);
    }

    /**
     * Called every client tick with the status key state; with no field_1687 the previews are
     * dropped, because they belong to a level.
     */
    static void tick(class_310 minecraft, boolean statusKeyDown) {
        if (minecraft == null) return;
        if (minecraft.field_1687 == null) { PREVIEW_ENTITIES.clear(); previewLevel = null; }
        // The policy takes the previous state, the key and whether field_1755 is set, and open()
        // decides whether the overlay should be showing.
        MercenaryHudInputPolicy.State next = MercenaryHudInputPolicy.next(
                inputState, statusKeyDown, minecraft.field_1755 != null);
        inputState = next;
        if (next.open() && !visible) open(minecraft);
        else if (!next.open() && visible) close(minecraft);
        if (!visible) return;
        // While visible, the cursor is remembered every tick once the post-open delay has run out.
        if (cursorMemoryDelayTicks > 0) cursorMemoryDelayTicks--; else rememberCursor(minecraft);
        if (!confirmReleaseTargets.isEmpty() && System.currentTimeMillis() > confirmUntilMs)
            clearReleaseConfirmation();
        // Every 20 visible ticks a new snapshot is requested, but not while a request is pending;
        // the counter resets anyway, so the next try comes 20 ticks later.
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            if (!hasPendingOperation()) TaczNpcFireNetwork.requestMercenaryHud();
        }
    }

    /**
     * While visible and with no field_1755, every mouse button event is cancelled, releases and
     * other buttons included, so none reach the game underneath.
     */
    static void onMouseButton(InputEvent.MouseButton.Pre event) {
        class_310 minecraft = class_310.method_1551();
        if (!visible || minecraft == null || minecraft.field_1755 != null) return;
        event.setCanceled(true);
        // Only react to presses (GLFW action 1).
        if (event.getAction() != 1) return;
        // Logical HUD coordinates, the same space the hit boxes were recorded in during render.
        double[] mouse = hudMouse(minecraft);
        if (MercenaryHudInputPolicy.togglesSelection(event.getButton())) {
            // Iterates a copy so an action that changes the list cannot break the loop; buttons
            // are tested before cards, the first active hit wins, and inactive boxes let the click
            // fall through.
            for (HitBox hitBox : List.copyOf(HIT_BOXES)) {
                if (hitBox.active && hitBox.contains(mouse[0], mouse[1])) {
                    hitBox.action.run();
                    return;
                }
            }
            // A press on a card's marker toggles that mercenary's selection.
            for (CardHitBox card : List.copyOf(CARD_HIT_BOXES)) {
                if (card.contains(mouse[0], mouse[1])) {
                    toggleSelection(card.npcUuid);
                    return;
                }
            }
        }
    }

    /**
     * Every non-zero scroll is consumed and moves exactly one card, whatever its size; a positive
     * delta scrolls up. With 8 entries and 5 slots the index stays within 0..3.
     */
    static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        class_310 minecraft = class_310.method_1551();
        if (!visible || minecraft == null || minecraft.field_1755 != null
                || event.getScrollDeltaY() == 0.0) return;
        event.setCanceled(true);
        int max = maxScroll(hudEditorHeight(minecraft));
        scrollIndex = Math.max(0, Math.min(max, scrollIndex
                + (event.getScrollDeltaY() > 0.0 ? -1 : 1)));
    }

    /**
     * refreshTicks is reset, so after the immediate request below the next periodic one comes 20
     * ticks later.
     */
    private static void open(class_310 minecraft) {
        visible = true;
        refreshTicks = 0;
        // When field_1729.method_1613() reports true, method_1610 is called before the cursor is
        // placed.
        if (minecraft.field_1729.method_1613()) minecraft.field_1729.method_1610();
        placeHudCursor(minecraft); cursorMemoryDelayTicks = 2;
        TaczNpcFireNetwork.requestMercenaryHud();
    }

    /**
     * rememberCursor must run before visible is cleared, because it returns early once hidden; the
     * hit boxes are cleared so stale boxes cannot match a later click.
     */
    private static void close(class_310 minecraft) {
        rememberCursor(minecraft); visible = false;
        HIT_BOXES.clear(); CARD_HIT_BOXES.clear(); clearReleaseConfirmation();
        // method_1612 is called only when no field_1755 is set and method_1613 reports false.
        if (minecraft != null && minecraft.field_1755 == null && !minecraft.field_1729.method_1613())
            minecraft.field_1729.method_1612();
    }

    /**
     * Draws the whole overlay under a scale transform. The physical mouse position is kept
     * unscaled for the tooltip, which is drawn after the scale is popped, while hit testing and
     * hover use the mouse divided by scale.
     */
    private static void render(class_332 graphics, class_9779 deltaTracker) {
        if (!visible) return;
        int screenWidth = graphics.method_51421();
        int screenHeight = graphics.method_51443();
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1724 == null || minecraft.field_1772 == null) return;
        class_327 font = minecraft.field_1772;
        double[] physicalMouse = guiMouse(minecraft);
        int tooltipMouseX = (int) physicalMouse[0];
        int tooltipMouseY = (int) physicalMouse[1];
        double scale = hudRenderScale(screenWidth, screenHeight);
        // From here on, width and height are the logical editor size that the layout works in.
        screenWidth = hudEditorWidth(screenWidth, scale);
        screenHeight = hudEditorHeight(screenHeight, scale);
        int mouseX = (int) Math.round(physicalMouse[0] / scale);
        int mouseY = (int) Math.round(physicalMouse[1] / scale);
        class_1799 hoveredTooltip = class_1799.field_8037;

        // Flushes pending draws, then pushes a pose with the z offset and uniform scale; the
        // finally block pops it so the pose stack stays balanced even if drawing throws.
        graphics.method_51452();
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0.0F, 0.0F, HUD_LAYER_DEPTH);
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        try {
            int top = 12;
            int visibleSlots = maxVisibleForHeight(screenHeight);
            int visibleCards = Math.min(visibleSlots, entries.size());
            var layout = MercenaryUiLayout.hudLayout(
                    screenWidth, top, visibleSlots, CARD_HEIGHT, COMMAND_SECTION_HEIGHT);
            // Hit boxes are rebuilt from scratch each frame, so only the controls drawn in this
            // frame can be clicked.
            HIT_BOXES.clear();
            CARD_HIT_BOXES.clear();
            TaczNpcFireUiTheme.drawPanel(graphics, layout.cardPanelX(), layout.cardPanelY(),
                    layout.cardPanelWidth(), layout.cardPanelHeight());
            String titleText = tr("screen.tacznpcfire.mercenary_hud.title");
            // Mercenaries in deployment states 2 and 3 both count as deployed in the header.
            long deployed = entries.stream().filter(entry ->
                    entry.deploymentState() == 2 || entry.deploymentState() == 3).count();
            String countText = tr("screen.tacznpcfire.mercenary_hud.count",
                    entries.size(), MAX_VISIBLE_CARDS, deployed);
            // The title gets whatever width the count text and 30 pixels of margin leave, but
            // never less than 20.
            int titleMaxWidth = Math.max(20,
                    layout.cardPanelWidth() - font.method_1727(countText) - 30);
            graphics.method_51433(font, trim(font, titleText, titleMaxWidth),
                    layout.cardPanelX() + 10, layout.cardPanelY() + 8,
                    -5767312, false);
            graphics.method_51433(font, countText, layout.cardPanelX()
                            + layout.cardPanelWidth() - font.method_1727(countText) - 10,
                    layout.cardPanelY() + 8, MUTED, false);

            TaczNpcFireUiTheme.drawPanel(graphics, layout.commandPanelX(), layout.commandPanelY(),
                    layout.commandPanelWidth(), layout.commandPanelHeight());
            renderCommandSection(graphics, font, layout.commandPanelX() + 6,
                    layout.commandPanelY() + 6, layout.commandPanelWidth() - 12,
                    mouseX, mouseY);

            if (!entries.isEmpty()) {
                // Draws at most visibleSlots cards starting at scrollIndex, stopping early at the
                // end of the list.
                for (int row = 0; row < visibleSlots; row++) {
                    int index = scrollIndex + row;
                    if (index >= entries.size()) break;
                    renderEntry(graphics, font, entries.get(index),
                            layout.cardListX(), layout.cardListY() + row * CARD_HEIGHT,
                            layout.cardWidth());
                }
                // The range label appears only when entries overflow the slots: 8 entries,
                // scrollIndex 2 and 5 visible give "3-7 / 8".
                if (maxScroll(screenHeight) > 0) {
                    String scroll = (scrollIndex + 1) + "-" + Math.min(entries.size(), scrollIndex + visibleCards)
                            + " / " + entries.size();
                    graphics.method_51433(font, scroll, layout.cardPanelX()
                                    + layout.cardPanelWidth() - font.method_1727(scroll) - 10,
                            layout.cardPanelY() + layout.cardPanelHeight() - 13, MUTED, false);
                }
            } else {
                graphics.method_51433(font, tr("screen.tacznpcfire.mercenary_hud.empty"),
                        layout.cardListX() + 6, layout.cardListY() + 13, MUTED, false);
            }
            String footer = tr("screen.tacznpcfire.mercenary_hud.hold_key_hint");
            String footerText = feedback.isBlank() ? footer : feedback;
            int footerColor = feedback.isBlank() ? MUTED
                    : feedbackSuccess ? -8519794 : -14482;
            int footerMaxWidth = layout.cardPanelWidth() - 20;
            // When the range label is shown, the footer's width shrinks by that label's width plus
            // a 12-pixel gap, so they do not overlap.
            if (maxScroll(screenHeight) > 0) {
                String scroll = (scrollIndex + 1) + "-"
                        + Math.min(entries.size(), scrollIndex + visibleCards) + " / " + entries.size();
                footerMaxWidth = Math.max(20, footerMaxWidth - font.method_1727(scroll) - 12);
            }
            graphics.method_51433(font, trim(font, footerText, footerMaxWidth),
                    layout.cardPanelX() + 10,
                    layout.cardPanelY() + layout.cardPanelHeight() - 13, footerColor, false);
            // The tooltip stack is found with logical mouse coordinates while the layout values
            // are still in scope, and drawn later.
            hoveredTooltip = hoveredEquipmentTooltip(mouseX, mouseY, layout.cardListX(),
                    layout.cardListY(), visibleSlots);
        } finally {
            graphics.method_51452();
            graphics.method_51448().method_22909();
        }
        // The tooltip gets its own push with only the z offset and no scale, so it shows at normal
        // size at the physical cursor position.
        if (!hoveredTooltip.method_7960()) {
            graphics.method_51448().method_22903();
            graphics.method_51448().method_46416(0.0F, 0.0F, HUD_LAYER_DEPTH);
            try {
                graphics.method_51446(font, hoveredTooltip, tooltipMouseX, tooltipMouseY);
            } finally {
                graphics.method_51452();
                graphics.method_51448().method_22909();
            }
        }
    }

    /**
     * Lays out the selection line, the select/clear pair and the command rows from top to bottom
     * inside the section, registering a hit box for each button.
     */
    private static void renderCommandSection(class_332 graphics, class_327 font,
                                              int x, int y, int width, int mouseX, int mouseY) {
        TaczNpcFireUiTheme.drawSection(graphics, font, x, y, width, COMMAND_SECTION_HEIGHT,
                tr("screen.tacznpcfire.mercenary_hud.command_section"));
        String selectionText = tr("screen.tacznpcfire.mercenary_hud.selection_count",
                SELECTED_MERCENARIES.size(), entries.size());
        graphics.method_51433(font, trim(font, selectionText, width - 16),
                x + 8, y + 17, MUTED, false);

        int gap = 3;
        int controlX = x + 8;
        int controlWidth = Math.max(1, width - 16);
        // Splits the width into two buttons with a 3-pixel gap: a width of 100 gives 48 on the
        // left and 100-48-3=49 on the right.
        int halfWidth = Math.max(1, (controlWidth - gap) / 2);
        int controlY = y + 29;
        // Select all is enabled only when at least one entry is still unselected.
        addButton(graphics, font, controlX, controlY, halfWidth, 18,
                tr("screen.tacznpcfire.mercenary_hud.select_all"), false,
                !entries.isEmpty() && SELECTED_MERCENARIES.size() < entries.size(),
                MercenaryHudOverlay::selectAll, mouseX, mouseY);
        addButton(graphics, font, controlX + halfWidth + gap, controlY,
                controlWidth - halfWidth - gap, 18,
                tr("screen.tacznpcfire.mercenary_hud.clear_selection"), false,
                !SELECTED_MERCENARIES.isEmpty(), MercenaryHudOverlay::clearSelection,
                mouseX, mouseY);

        List<MercenaryHudEntry> selected = selectedEntries();
        int selectedCount = selected.size();
        // Each Decision gives the command id shown on that row; the first pair passes 0 and 2,
        // which commandLabelKey maps to follow and hold.
        var followHold = MercenaryHudTogglePolicy.paired(selectedCount,
                countMovement(selected, 0), 0, 2);
        var formation = MercenaryHudTogglePolicy.paired(selectedCount,
                countMovement(selected, 1), 1, 8);
        var posture = MercenaryHudTogglePolicy.paired(selectedCount,
                countPosture(selected, 0), 9, 10);
        var fire = MercenaryHudTogglePolicy.paired(selectedCount,
                countFireState(selected, false), 5, 4);
        // Built from the counts of stored (0) and deployed (2) selections, choosing between summon
        // (7) and recall (6).
        var deployment = MercenaryHudTogglePolicy.deployment(
                countDeploymentState(selected, 0), countDeploymentState(selected, 2), 7, 6);

        int rowY = y + 50;
        addSelectedToggleButton(graphics, font, controlX, rowY, controlWidth, followHold, mouseX, mouseY);
        rowY += 21;
        addSelectedToggleButton(graphics, font, controlX, rowY, controlWidth, formation, mouseX, mouseY);
        rowY += 21;
        addSelectedToggleButton(graphics, font, controlX, rowY, controlWidth, posture, mouseX, mouseY);
        rowY += 21;
        addSelectedToggleButton(graphics, font, controlX, rowY, controlWidth, fire, mouseX, mouseY);
        rowY += 21;
        addSelectedToggleButton(graphics, font, controlX, rowY, controlWidth, deployment, mouseX, mouseY);
        rowY += 21;
        // Regroup (command 3) is enabled only when some selected mercenary is deployed (state 2).
        addSelectedCommandButton(graphics, font, controlX, rowY, controlWidth,
                "screen.tacznpcfire.mercenary_hud.regroup",
                3, false, hasSelectedDeployed(), mouseX, mouseY);
        // The release row steps 22 instead of 21 because that button is 20 tall.
        rowY += 22;
        addButton(graphics, font, controlX, rowY, controlWidth, 20,
                releaseSelectedLabel(), false, hasSelectedReleaseable(),
                MercenaryHudOverlay::onSelectedReleasePressed, mouseX, mouseY);
    }

    /**
     * A toggle row is enabled only when the policy marks it available and at least one selected
     * entry fits its command under hasSelectedCommandTarget.
     */
    private static void addSelectedToggleButton(class_332 graphics, class_327 font,
                                                int x, int y, int width,
                                                MercenaryHudTogglePolicy.Decision decision,
                                                int mouseX, int mouseY) {
        int command = decision.command();
        addSelectedCommandButton(graphics, font, x, y, width, commandLabelKey(command),
                command, false, decision.available() && hasSelectedCommandTarget(command),
                mouseX, mouseY);
    }

    /**
     * Maps a command id to its label key; 0 and any unlisted id fall through to follow.
     */
    private static String commandLabelKey(int command) {
        return switch (command) {
            case 1 -> "screen.tacznpcfire.mercenary_hud.formation_rear";
            case 2 -> "screen.tacznpcfire.mercenary_hud.hold";
            case 4 -> "screen.tacznpcfire.mercenary_hud.hold_fire";
            case 5 -> "screen.tacznpcfire.mercenary_hud.fire_at_will";
            case 6 -> "screen.tacznpcfire.mercenary_hud.recall";
            case 7 -> "screen.tacznpcfire.mercenary_hud.summon";
            case 8 -> "screen.tacznpcfire.mercenary_hud.formation_front";
            case 9 -> "screen.tacznpcfire.mercenary_hud.defensive_posture";
            case 10 -> "screen.tacznpcfire.mercenary_hud.aggressive_posture";
            default -> "screen.tacznpcfire.mercenary_hud.follow";
        };
    }

    /**
     * Every command button is 18 tall, and its click sends the captured command id to the selected
     * mercenaries.
     */
    private static void addSelectedCommandButton(class_332 graphics, class_327 font, int x, int y,
                                                  int width, String key, int command,
                                                  boolean selected, boolean available,
                                                  int mouseX, int mouseY) {
        addButton(graphics, font, x, y, width, 18, tr(key), selected, available,
                () -> onSelectedCommandPressed(command), mouseX, mouseY);
    }

    /**
     * Draws one card: preview, selection marker, timer, name, status and distance, command state,
     * owner hits, health bar and equipment slots, all placed relative to the card's top-left
     * corner.
     */
    private static void renderEntry(class_332 graphics, class_327 font, MercenaryHudEntry entry,
                                    int x, int y, int width) {
        boolean selected = SELECTED_MERCENARIES.contains(entry.npcUuid());
        int cardFill = selected ? -651545552 : CARD_FILL;
        int cardBorder = selected ? -8135020 : CARD_BORDER;
        // The card is CARD_HEIGHT-4 tall, which leaves the 4-pixel gap to the next row.
        graphics.method_25294(x, y, x + width, y + CARD_HEIGHT - 4, cardFill);
        graphics.method_49601(x, y, width, CARD_HEIGHT - 4, cardBorder);
        renderMercenaryPreview(graphics, entry, x + 38, y + 74);

        int markerX = x + width - 20;
        int markerY = y + 6;
        // The clickable area reaches 2 pixels past the 12-pixel marker on every side, making a
        // 16x16 box.
        CARD_HIT_BOXES.add(new CardHitBox(entry.npcUuid(), markerX - 2, markerY - 2, 16, 16));
        graphics.method_25294(markerX, markerY, markerX + 12, markerY + 12,
                selected ? -9878 : 1728045194);
        graphics.method_49601(markerX, markerY, 12, 12,
                selected ? -1 : -9878);
        if (selected) graphics.method_51433(font, "X", markerX + 3, markerY + 2, -14933205, false);

        String time = formatRemainingTime(entry);
        // The timer is right-aligned just left of the marker, and the name gets the room between
        // the content column and the timer, at least 20 pixels.
        int timeX = markerX - font.method_1727(time) - 6;
        graphics.method_51433(font, time, timeX, y + 7, -9358, false);
        int contentX = x + EQUIPMENT_OFFSET;
        String displayName = entry.displayName().isBlank()
                ? tr("screen.tacznpcfire.mercenary_hire.unnamed") : entry.displayName();
        graphics.method_51433(font, trim(font, displayName, Math.max(20,
                timeX - contentX - 6)), contentX, y + 7, -1511688, false);
        String status = statusText(entry.status());
        int statusColor = switch (entry.status()) {
            case 1 -> -34190;
            case 5 -> -8210177;
            case 6 -> -2709505;
            case 2 -> -3758081;
            case 8 -> -18325;
            default -> -8198502;
        };
        graphics.method_51433(font, status, contentX, y + 21, statusColor, false);
        // A negative distance hides the distance label.
        if (entry.distance() >= 0.0) {
            String distance = String.format(Locale.ROOT, "%.1fm", entry.distance());
            graphics.method_51433(font, distance, x + width - font.method_1727(distance) - 8,
                    y + 21, MUTED, false);
        }
        String commandState = movementText(entry) + " / "
                + fireText(entry.holdFire()) + " / "
                + postureText(entry.combatPosture());
        graphics.method_51433(font, trim(font, commandState, width - 80),
                contentX, y + 33, MUTED, false);
        String ownerHitState = ownerHitStateText(entry);
        int ownerHitColor = ownerHitStateColor(entry);
        graphics.method_51433(font, trim(font, ownerHitState, width - 80),
                contentX, y + 45, ownerHitColor, false);

        int healthX = contentX;
        int healthY = y + 58;
        int healthWidth = width - 80;
        // The fill ratio is clamped to 0..1: health 15 of 20 on a 120-pixel bar fills 90 pixels.
        float ratio = Math.max(0.0F, Math.min(1.0F, entry.health() / entry.maxHealth()));
        graphics.method_25294(healthX, healthY, healthX + healthWidth, healthY + 9, HEALTH_BG);
        graphics.method_25294(healthX, healthY, healthX + Math.round(healthWidth * ratio),
                healthY + 9, HEALTH);
        String healthText = String.format(Locale.ROOT, "%.1f / %.1f",
                entry.health(), entry.maxHealth());
        graphics.method_51433(font, healthText, healthX + 3, healthY, -1, false);

        class_1799[] equipment = equipment(entry);
        int itemY = y + EQUIPMENT_OFFSET;
        // Slots are 20 pixels apart and 18 wide; empty slots show their letter mark, and items are
        // drawn in a separate pass afterwards.
        for (int index = 0; index < equipment.length; index++) {
            int slotX = contentX + index * 20;
            graphics.method_25294(slotX, itemY, slotX + 18, itemY + 18, -1341123816);
            graphics.method_49601(slotX, itemY, 18, 18, -11905712);
            if (equipment[index].method_7960()) {
                String mark = EQUIPMENT_MARKS[index];
                graphics.method_51433(font, mark, slotX + (18 - font.method_1727(mark)) / 2,
                        itemY + 5, -10129302, false);
            }
        }
        renderEquipmentItems(graphics, font, equipment, contentX, itemY);
    }

    /**
     * Draws the detached preview entity for this card; if none exists, an empty 38x52 frame stands
     * in its place.
     */
    private static void renderMercenaryPreview(class_332 graphics, MercenaryHudEntry entry,
                                               int centerX, int baseY) {
        class_1309 preview = entry == null
                ? null : PREVIEW_ENTITIES.get(entry.npcUuid());
        if (preview == null) {
            // Placeholder frame when no preview entity is available.
            graphics.method_25294(centerX - 19, baseY - 52, centerX + 19, baseY, 1880102168);
            graphics.method_49601(centerX - 19, baseY - 52, 38, 52, -11905712);
            return;
        }
        try {
            NpcPreviewRenderer.renderFollowsMouse(graphics, centerX, baseY, 27, 0.0F, 0.0F, preview);
        } catch (RuntimeException ignored) {
            PREVIEW_ENTITIES.remove(entry.npcUuid());
        }
    }

    /**
     * Previews whose UUID left the snapshot are removed first; then, if field_1687 is not the
     * level the cache belongs to, the whole cache is reset.
     */
    private static void refreshPreviewEntities() {
        class_310 minecraft = class_310.method_1551();
        PREVIEW_ENTITIES.keySet().removeIf(uuid -> entries.stream()
                .noneMatch(entry -> uuid.equals(entry.npcUuid())));
        if (minecraft == null || minecraft.field_1687 == null) return;
        if (previewLevel != minecraft.field_1687) {
            PREVIEW_ENTITIES.clear();
            previewLevel = minecraft.field_1687;
        }
        for (MercenaryHudEntry entry : entries) {
            // A negative entity id means no entity to look up, and ids that do not resolve to a
            // class_1309 are skipped, so such cards keep any earlier preview or none.
            if (entry.entityId() < 0) continue;
            class_1297 entity = minecraft.field_1687.method_8469(entry.entityId());
            if (!(entity instanceof class_1309 source)) continue;
            class_1309 preview = PREVIEW_ENTITIES.get(entry.npcUuid());
            // A new preview is made when none exists or when method_5864() differs by reference
            // from the source's; a fresh preview skips copyState until the next refresh.
            if (preview == null || preview.method_5864() != source.method_5864()) {
                preview = MercenaryNpcPreviewFactory.createDetached(source);
                if (preview != null) PREVIEW_ENTITIES.put(entry.npcUuid(), preview);
                continue;
            }
            MercenaryNpcPreviewFactory.copyState(source, preview);
        }
    }

    /**
     * Draws the item stacks over the slot boxes after they are all drawn; the finally block
     * flushes even if an item fails to draw.
     */
    private static void renderEquipmentItems(class_332 graphics, class_327 font,
                                             class_1799[] equipment, int startX, int itemY) {
        graphics.method_51452();
        try {
            for (int index = 0; index < equipment.length; index++) {
                class_1799 stack = equipment[index];
                if (stack.method_7960()) continue;
                int slotX = startX + index * 20;
                graphics.method_51427(stack, slotX + 1, itemY + 1);
                graphics.method_51431(font, stack, slotX + 1, itemY + 1);
            }
        } finally {
            graphics.method_51452();
        }
    }

    /**
     * Registers the button's hit box while drawing it; the policy combines availability with the
     * pending state, and hover is shown only when the button looks active.
     */
    private static void addButton(class_332 graphics, class_327 font, int x, int y,
                                  int width, int height, String label, boolean selected,
                                  boolean available, Runnable action, int mouseX, int mouseY) {
        MercenaryHudButtonPolicy.State state = MercenaryHudButtonPolicy.state(
                available, hasPendingOperation());
        HitBox box = new HitBox(x, y, Math.max(1, width), height, state.interactive(), action);
        HIT_BOXES.add(box);
        boolean hovered = state.visuallyActive() && box.contains(mouseX, mouseY);
        String visibleLabel = selected ? "[" + label + "]" : label;
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, x, y, width, height,
                visibleLabel, hovered, state.visuallyActive());
    }

    /**
     * Ignored while a request is pending; remove returns false when the UUID was absent, which
     * turns the call into an add, and any change clears an armed release.
     */
    private static void toggleSelection(UUID npcUuid) {
        if (npcUuid == null || hasPendingOperation()) return;
        if (!SELECTED_MERCENARIES.remove(npcUuid)) SELECTED_MERCENARIES.add(npcUuid);
        clearReleaseConfirmation();
    }

    /**
     * Replaces the selection with every entry in snapshot order.
     */
    private static void selectAll() {
        if (hasPendingOperation()) return;
        SELECTED_MERCENARIES.clear();
        for (MercenaryHudEntry entry : entries) SELECTED_MERCENARIES.add(entry.npcUuid());
        clearReleaseConfirmation();
    }

    private static void clearSelection() {
        if (hasPendingOperation()) return;
        SELECTED_MERCENARIES.clear();
        clearReleaseConfirmation();
    }

    /**
     * The pending list is set before sending, so all actions stay disabled and the footer shows
     * the sending message until receiveCommandResult or receiveBatchCommandResult arrives.
     */
    private static void onSelectedCommandPressed(int command) {
        List<UUID> targets = selectedTargetIds();
        if (hasPendingOperation() || targets.isEmpty()) return;
        pendingCommandTargets = targets;
        clearReleaseConfirmation();
        feedback = tr("screen.tacznpcfire.mercenary_hud.command_sending_selected",
                targets.size());
        feedbackSuccess = false;
        TaczNpcFireNetwork.commandSelectedMercenaries(targets, command);
    }

    /**
     * The first press arms the current selection for CONFIRM_WINDOW_MS; a second press with an
     * equal list before it expires sends the release. Armed at t=1000 ms, a press at 3500 sends,
     * while a press at 4200 arms again.
     */
    private static void onSelectedReleasePressed() {
        List<UUID> targets = selectedTargetIds();
        if (hasPendingOperation() || targets.isEmpty()) return;
        long now = System.currentTimeMillis();
        // List equality depends on order; targets always come in snapshot order, so the same
        // selection compares equal as long as that order holds.
        if (targets.equals(confirmReleaseTargets) && now <= confirmUntilMs) {
            pendingReleaseTargets = targets;
            confirmReleaseTargets = List.of();
            feedback = tr("screen.tacznpcfire.mercenary_hud.releasing_selected",
                    targets.size());
            feedbackSuccess = false;
            TaczNpcFireNetwork.releaseSelectedMercenaries(targets);
            return;
        }
        confirmReleaseTargets = targets;
        confirmUntilMs = now + CONFIRM_WINDOW_MS;
        feedback = tr("screen.tacznpcfire.mercenary_hud.confirm_selected_hint",
                targets.size());
        feedbackSuccess = false;
    }

    /**
     * The footer is blanked only when it was showing the confirmation hint, that is when something
     * was armed and no release is in flight; other feedback stays.
     */
    private static void clearReleaseConfirmation() {
        boolean wasConfirming = !confirmReleaseTargets.isEmpty();
        confirmReleaseTargets = List.of();
        confirmUntilMs = 0L;
        if (wasConfirming && pendingReleaseTargets.isEmpty()) feedback = "";
    }

    private static boolean hasPendingOperation() {
        return !pendingReleaseTargets.isEmpty() || !pendingCommandTargets.isEmpty();
    }

    /**
     * Filtering entries rather than the set drops stale UUIDs and gives a stable snapshot order.
     */
    private static List<MercenaryHudEntry> selectedEntries() {
        return entries.stream()
                .filter(entry -> SELECTED_MERCENARIES.contains(entry.npcUuid()))
                .toList();
    }

    private static List<UUID> selectedTargetIds() {
        return selectedEntries().stream().map(MercenaryHudEntry::npcUuid).toList();
    }

    /**
     * Deployment states 1 and 3 cannot take commands or be released; any other state can.
     */
    private static boolean hasSelectedCommandable() {
        return selectedEntries().stream().anyMatch(entry ->
                entry.deploymentState() != 1 && entry.deploymentState() != 3);
    }

    private static boolean hasSelectedStored() {
        return selectedEntries().stream().anyMatch(entry -> entry.deploymentState() == 0);
    }

    private static boolean hasSelectedDeployed() {
        return selectedEntries().stream().anyMatch(entry -> entry.deploymentState() == 2);
    }

    private static boolean hasSelectedReleaseable() {
        return hasSelectedCommandable();
    }

    /**
     * Summon (7) needs a stored selection, hold, regroup and recall (2, 3, 6) need a deployed one,
     * and every other command needs one that can take commands.
     */
    private static boolean hasSelectedCommandTarget(int command) {
        return switch (command) {
            case 7 -> hasSelectedStored();
            case 2, 3, 6 -> hasSelectedDeployed();
            default -> hasSelectedCommandable();
        };
    }

    /**
     * Counts selected entries with the given movement command; the toggle policy compares this
     * with the selection size.
     */
    private static int countMovement(List<MercenaryHudEntry> selected, int movementCommand) {
        return (int) selected.stream()
                .filter(entry -> entry.movementCommand() == movementCommand)
                .count();
    }

    private static int countFireState(List<MercenaryHudEntry> selected, boolean holdFire) {
        return (int) selected.stream()
                .filter(entry -> entry.holdFire() == holdFire)
                .count();
    }

    private static int countPosture(List<MercenaryHudEntry> selected, int combatPosture) {
        return (int) selected.stream()
                .filter(entry -> entry.combatPosture() == combatPosture)
                .count();
    }

    private static int countDeploymentState(List<MercenaryHudEntry> selected, int deploymentState) {
        return (int) selected.stream()
                .filter(entry -> entry.deploymentState() == deploymentState)
                .count();
    }

    /**
     * While a release is in flight the label shows the pending count in its confirm form; while
     * armed with the same selection it shows the confirm form with the selection size; otherwise
     * it shows the plain release label.
     */
    private static String releaseSelectedLabel() {
        int count = SELECTED_MERCENARIES.size();
        if (!pendingReleaseTargets.isEmpty()) {
            return tr("screen.tacznpcfire.mercenary_hud.confirm_release_selected",
                    pendingReleaseTargets.size());
        }
        if (!confirmReleaseTargets.isEmpty() && System.currentTimeMillis() <= confirmUntilMs
                && confirmReleaseTargets.equals(selectedTargetIds())) {
            return tr("screen.tacznpcfire.mercenary_hud.confirm_release_selected", count);
        }
        return tr("screen.tacznpcfire.mercenary_hud.release_selected", count);
    }

    /**
     * Repeats renderEntry's slot geometry: with cardListX 10, slot 0 spans x 82..99 and slot 1
     * spans 102..119, so mouse x 104 hits the head slot. An empty slot or no hit returns the empty
     * stack.
     */
    private static class_1799 hoveredEquipmentTooltip(int mouseX, int mouseY, int cardListX,
                                                      int cardListY, int visibleSlots) {
        for (int row = 0; row < visibleSlots; row++) {
            int index = scrollIndex + row;
            if (index >= entries.size()) return class_1799.field_8037;
            int slotY = cardListY + row * CARD_HEIGHT + EQUIPMENT_OFFSET;
            class_1799[] equipment = equipment(entries.get(index));
            for (int slot = 0; slot < equipment.length; slot++) {
                int slotX = cardListX + EQUIPMENT_OFFSET + slot * 20;
                if (mouseX >= slotX && mouseX < slotX + 18
                        && mouseY >= slotY && mouseY < slotY + 18) {
                    return equipment[slot].method_7960() ? class_1799.field_8037 : equipment[slot];
                }
            }
        }
        return class_1799.field_8037;
    }

    /**
     * Unlisted status codes, 0 included, show as following.
     */
    private static String statusText(int status) {
        return switch (status) {
            case 1 ->
                    tr("screen.tacznpcfire.mercenary_hud.status_combat");
            case 2 ->
                    tr("screen.tacznpcfire.mercenary_hud.status_other_dimension");
            case 3 ->
                    tr("screen.tacznpcfire.mercenary_hud.status_formation");
            case 4 ->
                    tr("screen.tacznpcfire.mercenary_hud.status_holding");
            case 5 ->
                    tr("screen.tacznpcfire.mercenary_hud.status_stored");
            case 6 ->
                    tr("screen.tacznpcfire.mercenary_hud.status_summoning");
            case 7 ->
                    tr("screen.tacznpcfire.mercenary_hud.status_unloaded");
            case 8 ->
                    tr("screen.tacznpcfire.mercenary_hud.status_recalling");
            default -> tr("screen.tacznpcfire.mercenary_hud.status_following");
        };
    }

    /**
     * Formation slots are stored 0-based and shown 1-based.
     */
    private static String movementText(MercenaryHudEntry entry) {
        return switch (entry.movementCommand()) {
            case 1 -> tr("screen.tacznpcfire.mercenary_hud.mode_formation_rear", entry.formationSlot() + 1);
            case 2 -> tr("screen.tacznpcfire.mercenary_hud.mode_hold");
            case 3 -> tr("screen.tacznpcfire.mercenary_hud.mode_formation_front", entry.formationSlot() + 1);
            default -> tr("screen.tacznpcfire.mercenary_hud.mode_follow");
        };
    }

    private static String fireText(boolean holdFire) {
        return tr(holdFire ? "screen.tacznpcfire.mercenary_hud.mode_hold_fire"
                : "screen.tacznpcfire.mercenary_hud.mode_fire_at_will");
    }

    private static String postureText(int combatPosture) {
        return tr(combatPosture == 1 ? "screen.tacznpcfire.mercenary_hud.mode_aggressive"
                : "screen.tacznpcfire.mercenary_hud.mode_defensive");
    }

    /**
     * The reset countdown is aged locally: 130 remaining ticks with 1000 ms since the snapshot
     * becomes 130-20=110 ticks, shown as "5.5". It appears only while hits are above zero and time
     * is left.
     */
    private static String ownerHitStateText(MercenaryHudEntry entry) {
        String factionThreshold = responseThresholdText(
                entry.factionRetaliationEnabled(), entry.factionRetaliationHitThreshold());
        String contractBreakThreshold = responseThresholdText(
                entry.contractBreakEnabled(), entry.contractBreakHitThreshold());
        String text = tr("screen.tacznpcfire.mercenary_hud.owner_hits",
                entry.ownerHitCount(), factionThreshold, contractBreakThreshold);
        long elapsedTicks = Math.max(0L, (System.currentTimeMillis() - snapshotReceivedAtMs) / 50L);
        long remainingTicks = Math.max(0L, entry.ownerHitWindowRemainingTicks() - elapsedTicks);
        if (entry.ownerHitCount() > 0 && remainingTicks > 0L) {
            String seconds = String.format(Locale.ROOT, "%.1f", remainingTicks / 20.0);
            text += " · " + tr("screen.tacznpcfire.mercenary_hud.owner_hits_reset_in", seconds);
        }
        return text;
    }

    /**
     * A disabled response shows the disabled text in place of its threshold number.
     */
    private static String responseThresholdText(boolean enabled, int threshold) {
        return enabled ? Integer.toString(threshold)
                : tr("screen.tacznpcfire.mercenary_hud.owner_response_disabled");
    }

    /**
     * Reaching the faction retaliation threshold while it is enabled picks the warning colour;
     * otherwise any hits pick a second colour, and none stay muted. The contract break threshold
     * plays no part in the colour.
     */
    private static int ownerHitStateColor(MercenaryHudEntry entry) {
        if (entry.factionRetaliationEnabled()
                && entry.ownerHitCount() >= entry.factionRetaliationHitThreshold()) {
            return -34190;
        }
        return entry.ownerHitCount() > 0 ? -14482 : MUTED;
    }

    /**
     * Order is main hand, head, chest, legs, feet, matching EQUIPMENT_MARKS.
     */
    private static class_1799[] equipment(MercenaryHudEntry entry) {
        return new class_1799[]{entry.mainHand(), entry.head(), entry.chest(), entry.legs(), entry.feet()};
    }

    private static int visibleCount(int screenHeight) {
        return Math.min(maxVisibleForHeight(screenHeight), entries.size());
    }

    /**
     * 8 entries with 5 visible slots give a maximum scroll of 3; fewer entries than slots give 0.
     */
    private static int maxScroll(int screenHeight) {
        return Math.max(0, entries.size() - maxVisibleForHeight(screenHeight));
    }

    /**
     * 72 pixels are reserved for headers and footer, and the rest is divided into cards between 1
     * and 5: height 552 gives 480/96=5, height 300 gives 228/96=2, and a height of zero or less
     * uses the cap.
     */
    private static int maxVisibleForHeight(int screenHeight) {
        if (screenHeight <= 0) return MAX_VISIBLE_CARDS;
        int reservedHeight = 72;
        return Math.max(1, Math.min(MAX_VISIBLE_CARDS,
                (screenHeight - reservedHeight) / CARD_HEIGHT));
    }

    /**
     * Converts the cursor from window pixels to GUI units; Math.max(1, ...) avoids dividing by
     * zero on a zero-sized window. A cursor at 800 on a 1600-pixel window with GUI width 400 gives
     * 200.
     */
    private static double[] guiMouse(class_310 minecraft) {
        class_1041 window = minecraft.method_22683();
        double width = Math.max(1, window.method_4480());
        double height = Math.max(1, window.method_4507());
        return new double[]{minecraft.field_1729.method_1603() * window.method_4486() / width,
                minecraft.field_1729.method_1604() * window.method_4502() / height};
    }

    /** Converts the physical cursor into logical HUD coordinates used by explicit hit boxes. */
    private static double[] hudMouse(class_310 minecraft) {
        // Divides the GUI position by the HUD scale, the inverse of the scale render applies.
        double[] mouse = guiMouse(minecraft);
        class_1041 window = minecraft.method_22683();
        double scale = hudRenderScale(window.method_4486(), window.method_4502());
        return new double[]{mouse[0] / scale, mouse[1] / scale};
    }

    /** Scale that fits the HUD's 592x552 logical layout into the current GUI size. */
    private static double hudRenderScale(int guiWidth, int guiHeight) {
        return TaczNpcFireGuiScale.renderScale(guiWidth, guiHeight, 592, 552);
    }

    /**
     * render, rememberCursor and placeHudCursor all pass the same scale here, so their logical
     * coordinates agree.
     */
    private static int hudEditorWidth(int guiWidth, double scale) {
        return TaczNpcFireGuiScale.editorWidth(guiWidth, scale, 592);
    }

    private static int hudEditorHeight(int guiHeight, double scale) {
        return TaczNpcFireGuiScale.editorHeight(guiHeight, scale, 552);
    }

    /**
     * Without a minecraft instance this returns 0, which makes maxVisibleForHeight fall back to
     * the 5-card cap.
     */
    private static int hudEditorHeight(class_310 minecraft) {
        if (minecraft == null) return 0;
        class_1041 window = minecraft.method_22683();
        double scale = hudRenderScale(window.method_4486(), window.method_4502());
        return hudEditorHeight(window.method_4502(), scale);
    }

    /**
     * Only positions inside the logical editor area are stored; a cursor outside keeps the
     * previous memory.
     */
    private static void rememberCursor(class_310 minecraft) {
        if (minecraft == null || !visible) return;
        class_1041 window = minecraft.method_22683();
        int guiWidth = window.method_4486();
        int guiHeight = window.method_4502();
        double scale = hudRenderScale(guiWidth, guiHeight);
        int editorWidth = hudEditorWidth(guiWidth, scale);
        int editorHeight = hudEditorHeight(guiHeight, scale);
        double[] mouse = hudMouse(minecraft);
        if (mouse[0] >= 0.0 && mouse[0] < editorWidth
                && mouse[1] >= 0.0 && mouse[1] < editorHeight) {
            rememberedCursorGuiX = mouse[0];
            rememberedCursorGuiY = mouse[1];
        }
    }

    /**
     * Puts the cursor back at the remembered logical position, or at the command panel centre,
     * clamped to the panels' area with the top held at least 20 from the edge.
     */
    private static void placeHudCursor(class_310 minecraft) {
        // Treat scoped GUI coordinates as logical editor coordinates, then convert to Minecraft's
        // actual GUI size and physical cursor pixels.
        class_1041 window = minecraft.method_22683();
        int guiWidth = Math.max(1, window.method_4486());
        int guiHeight = Math.max(1, window.method_4502());
        double scale = hudRenderScale(guiWidth, guiHeight);
        int editorWidth = hudEditorWidth(guiWidth, scale);
        int editorHeight = hudEditorHeight(guiHeight, scale);
        int visibleSlots = maxVisibleForHeight(editorHeight);
        var layout = MercenaryUiLayout.hudLayout(editorWidth, 12, visibleSlots, CARD_HEIGHT,
                COMMAND_SECTION_HEIGHT);
        double defaultX = layout.commandPanelX() + layout.commandPanelWidth() / 2.0;
        double defaultY = layout.commandPanelY() + layout.commandPanelHeight() / 2.0;
        double targetX = Double.isFinite(rememberedCursorGuiX) ? rememberedCursorGuiX : defaultX;
        double targetY = Double.isFinite(rememberedCursorGuiY) ? rememberedCursorGuiY : defaultY;
        targetX = clamp(targetX, layout.cardPanelX() + 8.0,
                Math.min(editorWidth - 8.0, layout.rightEdge() - 8.0));
        targetY = clamp(targetY, 20.0,
                Math.min(editorHeight - 8.0, layout.cardPanelY() + layout.cardPanelHeight() - 8.0));
        // Undo the temporary scoped HUD scale so the normal cursor lands on the same logical pixel.
        double screenX = targetX * scale * Math.max(1, window.method_4480()) / guiWidth;
        double screenY = targetY * scale * Math.max(1, window.method_4507()) / guiHeight;
        // Look up the cursor placement method by its SRG name first, then by its mapped name.
        for (String methodName : new String[]{"m_84833_", "grabOrReleaseMouse"}) {
            try {
                Method method = WarfareReflection.getMethod(
                        class_3675.class, methodName,
                        long.class, int.class, double.class, double.class);
                // On success the clamped target becomes the remembered position; if both lookups
                // fail, the cursor is not moved and the memory stays unchanged.
                method.invoke(null, window.method_4490(), GLFW_CURSOR_NORMAL, screenX, screenY);
                rememberedCursorGuiX = targetX;
                rememberedCursorGuiY = targetY;
                return;
            } catch (ReflectiveOperationException ignored) {
                // Try the next method name.
            }
        }
    }

    /**
     * If the range is inverted the minimum wins: min 20 and max 10 return 20.
     */
    private static double clamp(double value, double min, double max) {
        if (max < min) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps text that fits; otherwise adds characters while the prefix fits in the width minus the
     * ellipsis, so a very narrow width yields just "...". Each step measures the whole prefix
     * again.
     */
    private static String trim(class_327 font, String value, int width) {
        if (font.method_1727(value) <= width) return value;
        String ellipsis = "...";
        int limit = Math.max(0, width - font.method_1727(ellipsis));
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            String candidate = result.toString() + value.charAt(index);
            if (font.method_1727(candidate) > limit) break;
            result.append(value.charAt(index));
        }
        return result + ellipsis;
    }

    /**
     * Tries one lookup name and falls back to the other only on NoSuchMethodException; any other
     * reflective failure returns the raw key, so the overlay shows keys rather than failing.
     */
    private static String tr(String key, Object... args) {
        try {
            try {
                Method method = WarfareReflection.getMethod(
                        class_1074.class, "m_118938_", String.class, Object[].class);
                return (String) method.invoke(null, key, args);
            } catch (NoSuchMethodException ignored) {
                Method method = WarfareReflection.getMethod(
                        class_1074.class, "get", String.class, Object[].class);
                return (String) method.invoke(null, key, args);
            }
        } catch (ReflectiveOperationException ignored) { return key; }
    }

    /**
     * Only deployment states 2 and 3 count down between snapshots; seconds round up, so 21 ticks
     * show as 00:02. Minutes widen beyond two digits when needed.
     */
    private static String formatRemainingTime(MercenaryHudEntry entry) {
        if (MercenaryContractTime.permanent(entry.remainingTicks())) {
            return tr("screen.tacznpcfire.mercenary_contract.permanent");
        }
        long elapsedTicks = entry.deploymentState() == 2 || entry.deploymentState() == 3
                ? Math.max(0L, (System.currentTimeMillis() - snapshotReceivedAtMs) / 50L) : 0L;
        long ticks = Math.max(0L, entry.remainingTicks() - elapsedTicks);
        long seconds = (ticks + 19L) / 20L;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Half-open bounds, so neighbouring boxes never both claim a pixel; an inactive box stays in
     * the list but onMouseButton skips it.
     */
    private record HitBox(int x, int y, int width, int height, boolean active, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * Selection marker area of one card; onMouseButton tests it only after no button box matched.
     */
    private record CardHitBox(UUID npcUuid, int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
