/*
 * Implements a client-side editor screen for one vehicle's AI settings, split into Overview, AI,
 * Targets, Weapons and Crew categories. Typed values live in EditBox widgets and are copied into
 * plain fields and per-weapon drafts only by the sync methods, which run before any scroll change,
 * category switch or widget rebuild so that edits survive. Mouse, character and key input pass
 * through a fixed order of layers: the server lock, then open flyouts, then the close confirmation
 * and the picker, then the handlers for the active category. Crew data is fetched from the server
 * on entering the Crew category, accepted only for this screen's entity id, and marked as timed
 * out after five seconds without a reply.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleNpcSourceOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleSeatSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/**
 * Editor state is held as plain fields next to the widgets that edit them; the fields are the
 * committed values, and each box's text is read back into them by syncNumericValues,
 * syncTargetPriorityValues or syncWeaponRuleValues.
 */
final class SuperbVehicleAiConfigScreen extends Screen {
    /**
     * While this is not NONE, all scroll and key input goes to the profile flyout, and Enter
     * either saves (SAVE_AS) or loads (LOAD).
     */
    private enum VehicleProfileFlyoutMode { NONE, LOAD, SAVE_AS }

    /**
     * Each constant derives three translation keys from its short key; for example AI yields
     * "screen.tacznpcfire.vehicle_ai.category.ai", the same key plus ".title", and the same key
     * plus ".subtitle".
     */
    private enum Category { OVERVIEW("overview"), AI("ai"), TARGETS("targets"), WEAPONS("weapons"), CREW("crew");
        private final String labelKey;
        private final String titleKey;
        private final String subtitleKey;
        Category(String key) {
            this.labelKey = "screen.tacznpcfire.vehicle_ai.category." + key;
            this.titleKey = labelKey + ".title";
            this.subtitleKey = labelKey + ".subtitle";
        }
    }

    /**
     * While any picker other than NONE is open, every key except Escape is swallowed, and Escape
     * closes the picker.
     */
    private enum Picker { NONE, IDLE_MODE, COMBAT_MODE, FACTION, TARGET_TYPE, TARGET_MOD }

    private enum TargetTagFlyoutMode { NONE, INCLUDE, EXCLUDE }

    /**
     * When locked, scroll and typed characters are consumed without effect, and Escape is the only
     * key that acts, closing to the parent screen.
     */
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(ServerAiPolicy.Feature.VEHICLE_AI);
    private final int entityId;
    private final SuperbVehicleAiEditorContext editorContext;
    private Category activeCategory = Category.OVERVIEW;
    /**
     * The value "OFF" disables AI-category scrolling and the AI scrollbar; showsRouteEditor(mode)
     * also decides whether route-point scrolling applies.
     */
    private String mode;
    /**
     * Kept within 1 to 64 by syncNumericValues.
     */
    private int weaponsPerAttack;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    /**
     * Committed value per numeric field; it is also the fallback when a box's text cannot be read
     * as a number.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, Double> numericValues =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private boolean closeConfirmOpen;
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    private Picker picker = Picker.NONE;
    private int overviewScroll;
    private int aiScroll;
    private boolean aiScrollbarDragging;
    /**
     * Pixel distance from the thumb's top to the grab point, kept so that dragging does not make
     * the thumb jump under the cursor.
     */
    private int aiScrollbarGrabOffset;
    private int weaponRuleScroll;
    private String selectedWeaponKey = "";
    private final Map<SuperbVehicleAiModeProfile.Field, EditBox> numericBoxes =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private EditBox weaponsPerAttackBox;
    private EditBox weaponPreferenceBox;
    private EditBox weaponAccuracyBox;
    private EditBox weaponFireWaitTicksBox;
    /**
     * The three target priorities are always clamped to 0 to 100 by priorityValue.
     */
    private int personnelPriority;
    private int groundVehiclePriority;
    private int airVehiclePriority;
    private EditBox personnelPriorityBox;
    private EditBox groundVehiclePriorityBox;
    private EditBox airVehiclePriorityBox;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private boolean cloneSaveAsOpen;
    private EditBox cloneSaveNameBox;
    private final List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private EditBox vehicleProfileBox;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final List<String> vehicleProfileNames = new ArrayList<>();
    private int vehicleProfileScroll;
    /**
     * Never null: a null snapshot from the server is replaced with the empty one.
     */
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind =
            SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    /**
     * A value of -1 means no seat is selected; it is reset when a new snapshot no longer contains
     * the selected seat index.
     */
    private int selectedCrewSeat = -1;
    private double crewMapZoom = 1D;
    private boolean crewLoading;
    /**
     * A value of 0 means no crew request is pending; otherwise it holds the send time used by the
     * five-second timeout.
     */
    private long crewRequestStartedAtMs;
    private boolean crewSourceFlyoutOpen;
    private String crewSourceSearch = "";
    private int crewSourceScroll;
    private EditBox crewSourceSearchBox;
    private String crewStatus = "";
    private int crewStatusColor = 0xFFC9DEFF;

    /**
     * Starts a drag only for the left button, in the AI category, with mode not "OFF", and only
     * when the content overflows. A press on the thumb keeps the offset into the thumb; for
     * example, a thumb at y 100 with height 40 and mouseY 112.7 gives offset 12. A press on the
     * track instead centres the thumb on the pointer and scrolls at once.
     */
    private boolean handleAiScrollbarClick(double mouseX, double mouseY, int button) {
        if (button != 0
                || activeCategory != Category.AI
                || "OFF".equals(mode)) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = aiViewport();
        int maxScroll = aiMaxScroll(viewport, visibleAiSections());
        if (maxScroll <= 0) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds hitbox =
                SuperbVehicleAiEditorLayout.aiScrollbarHitbox(viewport);
        if (!contains(hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height(),
                mouseX, mouseY)) {
            return false;
        }
        // The full content height is passed as maxScroll plus the viewport height, and the visible
        // height as the viewport height, so thumb size reflects the visible share.
        SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
                SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport),
                aiScroll, maxScroll + viewport.height(), viewport.height());
        if (contains(thumb.x(), thumb.y(), thumb.width(), thumb.height(), mouseX, mouseY)) {
            aiScrollbarGrabOffset = Math.max(0, Math.min(thumb.height() - 1,
                    (int) Math.floor(mouseY) - thumb.y()));
        } else {
            aiScrollbarGrabOffset = thumb.height() / 2;
            updateAiScrollFromScrollbar(mouseY, viewport, maxScroll);
        }
        aiScrollbarDragging = true;
        return true;
    }

    /**
     * Continues only a drag begun by handleAiScrollbarClick, and recomputes maxScroll on every
     * move because the visible sections can change.
     */
    private boolean handleAiScrollbarDrag(double mouseY, int button) {
        if (!aiScrollbarDragging || button != 0) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = aiViewport();
        updateAiScrollFromScrollbar(mouseY, viewport, aiMaxScroll(viewport, visibleAiSections()));
        return true;
    }

    /**
     * The numeric boxes are synced before aiScroll changes and the fields are rebuilt, so text
     * typed into the current boxes is stored first; an unchanged position skips both steps.
     */
    private void updateAiScrollFromScrollbar(
            double mouseY,
            SuperbVehicleAiEditorLayout.Bounds viewport,
            int maxScroll
    ) {
        if (maxScroll <= 0) {
            return;
        }
        int next = SuperbVehicleAiEditorLayout.scrollbarScrollForMouse(
                SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport),
                mouseY,
                aiScrollbarGrabOffset,
                maxScroll + viewport.height(),
                viewport.height()
        );
        if (next == aiScroll) {
            return;
        }
        syncNumericValues();
        aiScroll = next;
        rebuildForConditionalFields();
    }

    /**
     * The AI viewport is a fixed 820 by 420 area that starts 16 px in from the panel's left and 80
     * px (56 + 24) below its top. scrollAi repeats this calculation, so both must change together.
     */
    private SuperbVehicleAiEditorLayout.Bounds aiViewport() {
        int top = panelTop() + 56 + 24;
        return SuperbVehicleAiEditorLayout.aiScrollViewport(
                panelLeft() + 16, top, 820, 420
        );
    }

    /**
     * Layers are tried in priority order, and the first one that claims the scroll ends the
     * search. Open flyouts and the close confirmation consume scroll even when nothing moves.
     * After them come the category handlers, and anything left falls through to the generic input
     * helper. Positions are converted by toEditorMouse before any hit test.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (aiLock.locked()) {
            return true;
        }
        if (cloneSaveAsOpen) {
            cloneSaveScroll = TaczNpcFireSaveAsFlyout.scroll(
                    cloneSaveScroll, vehicleCloneNames.size(), amount);
            return true;
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
                vehicleProfileScroll = TaczNpcFireSaveAsFlyout.scroll(
                        vehicleProfileScroll, vehicleProfileNames.size(), amount);
            } else if (vehicleProfileLoadLayout != null) {
                vehicleProfileScroll = TaczNpcFireLoadFlyout.scroll(
                        vehicleProfileScroll, filteredVehicleProfileNames().size(),
                        vehicleProfileLoadLayout, amount);
            }
            return true;
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            return scrollTargetTagFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), amount);
        }
        if (crewSourceFlyoutOpen) {
            return scrollCrewSources(toEditorMouse(mouseX), toEditorMouse(mouseY), amount);
        }
        if (closeConfirmOpen) {
            return true;
        }
        if (scrollCrewMap(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollPicker(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollRoutePoints(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollAi(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollOverview(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollWeaponRules(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollTargetEntities(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        return TaczNpcFireScreenInput.mouseScrolled(
                m_6702_(), toEditorMouse(mouseX), toEditorMouse(mouseY), amount);
    }

    /**
     * Zooms only when the Crew category is active and the pointer is over the seat map.
     */
    private boolean scrollCrewMap(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.CREW
                || !crewLayout().map().contains(mouseX, mouseY)) {
            return false;
        }
        crewMapZoom = SuperbVehicleCrewUiLayout.zoomAfterScroll(crewMapZoom, amount);
        return true;
    }

    /**
     * Each notch moves exactly 32 px in the direction of amount's sign, whatever its size, clamped
     * to 0..maxScroll; for example, aiScroll 20 with amount +1 gives max(0, -12) = 0. It returns
     * true whenever the pointer is inside the viewport, even at a limit, so later handlers never
     * receive that scroll.
     */
    private boolean scrollAi(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.AI || "OFF".equals(mode)) {
            return false;
        }
        int top = panelTop() + 56 + 24;
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.aiScrollViewport(
                panelLeft() + 16, top, 820, 420
        );
        if (!contains(viewport.x(), viewport.y(), viewport.width(), viewport.height(), mouseX, mouseY)) {
            return false;
        }
        int maxScroll = aiMaxScroll(viewport, visibleAiSections());
        int next = aiScroll;
        if (amount != 0D) {
            next = Math.max(0, Math.min(maxScroll, aiScroll - (int) Math.signum(amount) * 32));
        }
        if (next != aiScroll) {
            syncNumericValues();
            aiScroll = next;
            rebuildForConditionalFields();
        }
        return true;
    }

    /**
     * Scrolls by whole sections rather than pixels; with four sections, overviewScroll stays
     * within 0 to 3.
     */
    private boolean scrollOverview(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.OVERVIEW) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport =
                SuperbVehicleAiEditorLayout.contentBounds(panelLeft(), panelTop());
        if (!contains(viewport.x(), viewport.y(), viewport.width(), viewport.height(), mouseX, mouseY)) {
            return false;
        }
        int maxSection = Math.max(0, overviewSections().size() - 1);
        if (amount != 0D) {
            overviewScroll = Math.max(0, Math.min(maxSection, overviewScroll - (int) Math.signum(amount)));
        }
        return true;
    }

    /**
     * Moves one row per notch, and weaponListScroll clamps the result using the option count and
     * the number of visible rows. The selected weapon's box values are synced before the rows
     * change and the fields are rebuilt.
     */
    private boolean scrollWeaponRules(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.WEAPONS) {
            return false;
        }
        int top = panelTop() + 56 + 24;
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.weaponListViewport(
                SuperbVehicleAiEditorLayout.weaponList(
                        weaponRulesArea(panelLeft() + 16, top, 820)));
        if (!contains(viewport.x(), viewport.y(), viewport.width(), viewport.height(), mouseX, mouseY)) {
            return false;
        }
        int count = editorContext.weaponOptions().size();
        int visible = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport);
        int next = weaponRuleScroll;
        if (amount != 0D) {
            next = SuperbVehicleAiEditorLayout.weaponListScroll(
                    weaponRuleScroll - (int) Math.signum(amount), count, visible);
        }
        if (next != weaponRuleScroll) {
            syncWeaponRuleValues();
            weaponRuleScroll = next;
            rebuildForConditionalFields();
        }
        return true;
    }

    /**
     * Needs a route layout recorded earlier; when it is still null the scroll passes on to the
     * next handler.
     */
    private boolean scrollRoutePoints(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.AI
                || !SuperbVehicleAiModeProfile.showsRouteEditor(mode)
                || routeEditorLayout == null) {
            return false;
        }
        if (!routeEditorLayout.list().contains(mouseX, mouseY)) {
            return false;
        }
        routeEditor.scrollBy(amount, routeEditorLayout.visibleRows());
        return true;
    }

    /**
     * Sends this entry point into mouseScrolled, so both names share one handler.
     */
    public boolean m_6050_(double mouseX, double mouseY, double amount) { return mouseScrolled(mouseX, mouseY, amount); }

    public boolean charTyped(char codePoint, int modifiers) {
        return handleCharTyped(codePoint, modifiers);
    }

    public boolean m_5534_(char codePoint, int modifiers) { return handleCharTyped(codePoint, modifiers); }

    /**
     * Typed characters go to the search or name box of whichever flyout is open, checked in the
     * order crew source, clone save-as, then vehicle profile; otherwise they go to the screen's
     * normal input.
     */
    private boolean handleCharTyped(char codePoint, int modifiers) {
        if (aiLock.locked()) {
            return true;
        }
        if (crewSourceFlyoutOpen) {
            return TaczNpcFireScreenInput.charTyped(crewSourceSearchBox, codePoint, modifiers);
        }
        if (cloneSaveAsOpen) {
            return TaczNpcFireScreenInput.charTyped(cloneSaveNameBox, codePoint, modifiers);
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            return TaczNpcFireScreenInput.charTyped(vehicleProfileBox, codePoint, modifiers);
        }
        return TaczNpcFireScreenInput.charTyped(this, codePoint, modifiers);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return handleKeyPressed(keyCode, scanCode, modifiers); }

    /**
     * Escape closes only the topmost open layer, which is why the order of checks matters. Each
     * flyout consumes every key, except that the target-tag flyout passes non-Escape, non-Enter
     * keys to the base screen so its own widgets still get input.
     */
    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (aiLock.locked()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeToParent();
            }
            return true;
        }
        if (crewSourceFlyoutOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeCrewSourceFlyout();
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(crewSourceSearchBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (cloneSaveAsOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeCloneSaveAs();
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(cloneSaveNameBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeVehicleProfileFlyout();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
                    saveVehicleProfileAs();
                } else {
                    loadSelectedVehicleProfile();
                }
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(vehicleProfileBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeTargetTagFlyout();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                addTargetTagsFromBox();
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        if (closeConfirmOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Only Escape dismisses the close confirmation; every other key is consumed.
                closeConfirmOpen = false;
            }
            return true;
        }
        if (picker != Picker.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closePicker();
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Both numeric and weapon edits are committed before leaving, since the widgets for the new
     * category are rebuilt afterwards. Transient overlays and any scrollbar drag are reset.
     * Entering Crew sends a fresh snapshot request every time.
     */
    private void switchCategory(Category category) {
        if (category == null || category == activeCategory) {
            return;
        }
        syncNumericValues();
        syncWeaponRuleValues();
        closePicker();
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        aiScrollbarDragging = false;
        aiScrollbarGrabOffset = 0;
        activeCategory = category;
        crewSourceFlyoutOpen = false;
        if (category == Category.CREW) {
            requestCrewSnapshot();
        }
        m_169413_();
        m_7856_();
    }

    /**
     * Replies for other entity ids are ignored. A non-blank message is shown with a color that
     * depends on success. A failure without a message shows the unavailable text, and a success
     * without one clears the status. A reply that arrives after the timeout is still applied.
     */
    void receiveVehicleCrewSnapshot(
            int vehicleEntityId,
            boolean success,
            String message,
            SuperbVehicleCrewSnapshot snapshot
    ) {
        if (vehicleEntityId != entityId) {
            return;
        }
        crewLoading = false;
        crewRequestStartedAtMs = 0L;
        crewSnapshot = snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
        // Keeps the seat selection only if the new snapshot still contains that seat index.
        if (selectedCrewSeat >= 0
                && crewSnapshot.seats().stream()
                .noneMatch(seat -> seat.seatIndex() == selectedCrewSeat)) {
            selectedCrewSeat = -1;
        }
        if (message != null && !message.isBlank()) {
            crewStatus = tr(message);
            crewStatusColor = success ? 0xFF7DFF8E : 0xFFFF8C7E;
        } else if (!success) {
            crewStatus = tr("message.tacznpcfire.vehicle_crew.unavailable");
            crewStatusColor = 0xFFFF8C7E;
        } else {
            crewStatus = "";
        }
        m_169413_();
        m_7856_();
    }

    private void requestCrewSnapshot() {
        beginCrewOperation();
        TaczNpcFireNetwork.requestVehicleCrew(entityId);
    }

    /**
     * Records the start time that updateCrewRequestTimeout compares against.
     */
    private void beginCrewOperation() {
        crewLoading = true;
        crewRequestStartedAtMs = System.currentTimeMillis();
        crewStatus = tr("screen.tacznpcfire.vehicle_crew.loading");
        crewStatusColor = 0xFFC9DEFF;
    }

    /**
     * Fires once a pending request is at least 5000 ms old; for example, a request started at t is
     * marked timed out on the first check at or after t + 5000, and clearing the start time stops
     * it from firing again.
     */
    private void updateCrewRequestTimeout() {
        if (!crewLoading || crewRequestStartedAtMs <= 0L
                || System.currentTimeMillis() - crewRequestStartedAtMs < 5000L) {
            return;
        }
        crewLoading = false;
        crewRequestStartedAtMs = 0L;
        crewStatus = tr("message.tacznpcfire.vehicle_crew.snapshot_timeout");
        crewStatusColor = 0xFFFF8C7E;
    }

    /**
     * Opens only when the selected seat exists, is unoccupied and no crew request is pending;
     * scroll and search are reset on each open.
     */
    private void openCrewSourceFlyout() {
        SuperbVehicleSeatSnapshot seat = selectedCrewSeat();
        if (crewLoading || seat == null || seat.occupied()) {
            return;
        }
        crewSourceFlyoutOpen = true;
        crewSourceScroll = 0;
        crewSourceSearch = "";
        m_169413_();
        m_7856_();
    }

    private void closeCrewSourceFlyout() {
        crewSourceFlyoutOpen = false;
        // Takes the box's current text into crewSourceSearch before the widgets are rebuilt.
        crewSourceSearch = value(crewSourceSearchBox, crewSourceSearch);
        m_169413_();
        m_7856_();
    }

    private SuperbVehicleCrewUiLayout.Layout crewLayout() {
        return SuperbVehicleCrewUiLayout.editor(panelLeft(), panelTop());
    }

    private SuperbVehicleSeatSnapshot selectedCrewSeat() {
        return crewSeat(selectedCrewSeat);
    }

    /**
     * Seats are matched by seatIndex, not by list position; the result is null when no seat has
     * that index.
     */
    private SuperbVehicleSeatSnapshot crewSeat(int seatIndex) {
        for (SuperbVehicleSeatSnapshot seat : crewSnapshot.seats()) {
            if (seat.seatIndex() == seatIndex) {
                return seat;
            }
        }
        return null;
    }

    /**
     * Only sources of the current crewSourceKind are kept. A blank query keeps them all; otherwise
     * the match is a case-insensitive substring test on display name, entity type or reference.
     * For example, "  Tank " becomes the needle "tank".
     */
    private List<SuperbVehicleNpcSourceOption> filteredCrewSources() {
        String query = value(crewSourceSearchBox, crewSourceSearch);
        String needle = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        return crewSnapshot.sources().stream()
                .filter(source -> source.kind() == crewSourceKind)
                .filter(source -> needle.isBlank()
                        || source.displayName().toLowerCase(java.util.Locale.ROOT).contains(needle)
                        || source.entityType().toLowerCase(java.util.Locale.ROOT).contains(needle)
                        || source.reference().toLowerCase(java.util.Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Flags are combined in the fixed order driver, turret, passenger weapon, joined by " / ". A
     * seat with no flag is labelled passenger.
     */
    private String crewSeatRole(SuperbVehicleSeatSnapshot seat) {
        List<String> roles = new ArrayList<>();
        if (seat.driver()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.driver"));
        }
        if (seat.turretController()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.turret"));
        }
        if (seat.passengerWeaponController()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.passenger_weapon"));
        }
        if (roles.isEmpty()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.passenger"));
        }
        return String.join(" / ", roles);
    }

    /**
     * Each box falls back to the value already stored when its text is unusable. weaponsPerAttack
     * is rounded and then clamped; for example, 70.4 becomes 64 and 0.4 rounds to 0, then becomes
     * 1.
     */
    private void syncNumericValues() {
        for (Map.Entry<SuperbVehicleAiModeProfile.Field, EditBox> entry : numericBoxes.entrySet()) {
            numericValues.put(entry.getKey(), decimal(entry.getValue(), numeric(entry.getKey())));
        }
        weaponsPerAttack = Math.max(1, Math.min(64,
                (int) Math.round(decimal(weaponsPerAttackBox, weaponsPerAttack))));
        syncTargetPriorityValues();
    }

    private void syncTargetPriorityValues() {
        personnelPriority = priorityValue(personnelPriorityBox, personnelPriority);
        groundVehiclePriority = priorityValue(groundVehiclePriorityBox, groundVehiclePriority);
        airVehiclePriority = priorityValue(airVehiclePriorityBox, airVehiclePriority);
    }

    /**
     * Rounds first and then clamps to 0 to 100; for example, 101.6 rounds to 102 and is stored as
     * 100.
     */
    private int priorityValue(EditBox box, int fallback) {
        return Math.max(0, Math.min(100, (int) Math.round(decimal(box, fallback))));
    }

    /**
     * Only the draft for the selected weapon is updated. An enabled weapon's weight is raised to
     * at least 1 and a disabled one is forced to 0. Fire-wait ticks never drop below the weapon's
     * native value (0 with no selection); for example, native 10 and typed 4 stores 10. The ammo
     * policy sync runs even when there is no draft.
     */
    private void syncWeaponRuleValues() {
        WeaponRuleDraft draft = weaponRules.get(selectedWeaponKey);
        if (draft != null && weaponPreferenceBox != null) {
            int requestedWeight = priorityValue(weaponPreferenceBox, draft.preferenceWeight);
            draft.setPreferenceWeight(draft.enabled ? Math.max(1, requestedWeight) : 0);
        }
        if (draft != null && weaponAccuracyBox != null) {
            draft.setAccuracy(decimal(weaponAccuracyBox, draft.accuracy));
        }
        SuperbVehicleWeaponOption selectedWeapon = selectedWeaponOption();
        if (draft != null && weaponFireWaitTicksBox != null) {
            draft.setFireWaitTicks(Math.max(
                    selectedWeapon == null ? 0 : selectedWeapon.nativeFireWaitTicks(),
                    (int) Math.round(decimal(
                            weaponFireWaitTicksBox,
                            draft.fireWaitTicks
                    ))
            ));
        }
        syncAmmoPolicyValues();
    }

}
