/*
 * Implements the mouse side of the vehicle AI editor screen, which is split into categories
 * (overview, AI, targets, weapons, crew) and layers several flyouts and pickers over them. Clicks,
 * releases and drags are first converted into editor coordinates, then routed through a fixed
 * priority: the server lock, the help tour, whichever flyout or picker is open, and finally the
 * lists and controls of the active category. Hit-testing recomputes each layout on demand or reads
 * bounds and scroll offsets kept in fields. Selections are written into the selector and editor
 * models, and crew assignments are sent with TaczNpcFireNetwork. Each open overlay swallows input
 * so nothing underneath reacts.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleNpcSourceOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleTargetEntityOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

final class SuperbVehicleAiConfigScreen extends Screen {
    /**
     * Each constant builds its translation keys from one id; for example AI gives label
     * "screen.tacznpcfire.vehicle_ai.category.ai", title "...category.ai.title" and subtitle
     * "...category.ai.subtitle".
     */
    private enum Category {
        OVERVIEW("overview"), AI("ai"), TARGETS("targets"), WEAPONS("weapons"), CREW("crew");
        private final String labelKey;
        private final String titleKey;
        private final String subtitleKey;
        Category(String id) {
            labelKey = "screen.tacznpcfire.vehicle_ai.category." + id;
            titleKey = labelKey + ".title";
            subtitleKey = labelKey + ".subtitle";
        }
    }

    private enum Picker { NONE, IDLE_MODE, COMBAT_MODE, FACTION, TARGET_TYPE, TARGET_MOD }
    private enum TargetTagFlyoutMode { NONE, INCLUDE, EXCLUDE }
    private enum VehicleProfileFlyoutMode { NONE, LOAD, SAVE_AS }

    /**
     * While this lock reports locked, every mouse handler below returns true at once, so the
     * editor takes no input.
     */
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(ServerAiPolicy.Feature.VEHICLE_AI);
    private final int entityId;
    private final SuperbVehicleAiEditorContext editorContext;
    private final CombatTargetSelectorModel targetSelector;
    private final EditorHelpController helpController = new EditorHelpController();
    private Category activeCategory = Category.OVERVIEW;
    private String mode;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private String routeEditorStatus = "";
    /**
     * Color reset to this value whenever a route point is picked for editing.
     */
    private int routeEditorStatusColor = 0xFFC9DEFF;
    private boolean closeConfirmOpen;
    private Picker picker = Picker.NONE;
    private boolean aiScrollbarDragging;
    private int aiScrollbarGrabOffset;
    private int weaponRuleScroll;
    /**
     * Position and width of the target entity list, read by click and scroll hit-tests; its height
     * is the fixed 132 used in those tests.
     */
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    private int targetEntityScroll;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private EditBox targetTagEntryBox;
    /**
     * Bounds of the open tag flyout; the bottom buttons and the entry box are placed relative to
     * these values.
     */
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
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;
    private String cloneSaveName = "";
    private final List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    /**
     * Set while an overwrite of an existing clone name awaits confirmation; picking a name from
     * the list clears it, so a new confirmation is needed.
     */
    private boolean cloneSaveOverwriteArmed;
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private EditBox vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final List<String> vehicleProfileNames = new ArrayList<>();
    private String vehicleProfileName = "vehicle_ai";
    private int vehicleProfileScroll;
    private boolean vehicleProfileOverwriteArmed;
    private boolean vehicleProfileScrollbarDragging;
    private int vehicleProfileScrollbarGrabOffset;
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    /**
     * -1 means no seat is selected; a source chosen from the crew flyout is only assigned when
     * this is 0 or more.
     */
    private int selectedCrewSeat = -1;
    private double crewMapZoom = 1.0D;
    private boolean crewSourceFlyoutOpen;
    private int crewSourceScroll;
    /**
     * Entry point for clicks; converts both coordinates with toEditorMouse so that all hit-tests
     * below work in editor space.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) { return handleMouseClicked(toEditorMouse(mouseX), toEditorMouse(mouseY), button); }

    /**
     * Order matters: modal overlays are checked before category content, and each one returns, so
     * a click never reaches controls hidden behind an open flyout, picker or confirmation.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (aiLock.locked()) return true;
        if (helpController.handleTourClick(mouseX, mouseY, button)) return true;
        if (cloneSaveAsOpen) return handleCloneSaveAsClick(mouseX, mouseY, button);
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) return handleVehicleProfileFlyoutClick(mouseX, mouseY, button);
        if (crewSourceFlyoutOpen) return handleCrewSourceFlyoutClick(mouseX, mouseY, button);
        // Non-left buttons are swallowed while the close confirmation is shown; only a left click
        // is tested against its buttons.
        if (closeConfirmOpen) return button != 0 || handleCloseConfirmClick(mouseX, mouseY);
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            // The entry box is a normal child widget, so clicks on its strip go to the generic
            // widget handler to focus it instead of to the flyout's own hit-tests.
            if (targetTagEntryBox != null && contains(targetTagFlyoutX + 10, targetTagFlyoutY + 38, targetTagFlyoutWidth - 20, 18, mouseX, mouseY))
                return TaczNpcFireScreenInput.mouseClicked(this, m_6702_(), mouseX, mouseY, button);
            return handleTargetTagFlyoutClick(mouseX, mouseY, button);
        }
        if (picker != Picker.NONE) return handlePickerClick(mouseX, mouseY, button);
        // The AI scrollbar gets any button first; the list, route and seat handlers only react to
        // left clicks and return false when not hit, letting the click fall through to the
        // widgets.
        if (handleAiScrollbarClick(mouseX, mouseY, button)) return true;
        if (button == 0 && handleWeaponListClick(mouseX, mouseY)) return true;
        if (button == 0 && handleTargetEntityListClick(mouseX, mouseY)) return true;
        if (button == 0 && handleRouteEditorClick(mouseX, mouseY)) return true;
        if (button == 0 && handleCrewSeatClick(mouseX, mouseY)) return true;
        return TaczNpcFireScreenInput.mouseClicked(this, m_6702_(), mouseX, mouseY, button);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (aiLock.locked()) return true;
        // A release that ends an AI scrollbar drag is consumed.
        boolean aiScrollbarDragWasActive = button == 0 && aiScrollbarDragging;
        // Drag state is cleared on every left release, even while an overlay is open, so no drag
        // survives into the next interaction.
        if (button == 0) {
            aiScrollbarDragging = false;
            aiScrollbarGrabOffset = 0;
            vehicleProfileScrollbarDragging = false;
            vehicleProfileScrollbarGrabOffset = 0;
        }
        if (closeConfirmOpen || picker != Picker.NONE || cloneSaveAsOpen || vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE || targetTagFlyoutMode != TargetTagFlyoutMode.NONE || crewSourceFlyoutOpen) return true;
        // Coordinates are converted here only, since the steps above use none of them.
        return aiScrollbarDragWasActive || TaczNpcFireScreenInput.mouseReleased(this, m_6702_(), toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) { return mouseReleased(mouseX, mouseY, button); }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (aiLock.locked()) return true;
        // Drag coordinates and deltas are divided by the render scale to match the editor space
        // used elsewhere.
        double scale = renderScale();
        // With the profile flyout open, only its scrollbar can be dragged; the event is consumed
        // either way.
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            handleVehicleProfileScrollbarDrag(mouseY / scale, button);
            return true;
        }
        if (closeConfirmOpen || picker != Picker.NONE || cloneSaveAsOpen || targetTagFlyoutMode != TargetTagFlyoutMode.NONE || crewSourceFlyoutOpen) return true;
        if (handleAiScrollbarDrag(mouseY / scale, button)) return true;
        return TaczNpcFireScreenInput.mouseDragged(this, mouseX / scale, mouseY / scale, button, deltaX / scale, deltaY / scale);
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    private boolean handleTargetEntityListClick(double mouseX, double mouseY) {
        if (activeCategory != Category.TARGETS
                || !contains(targetEntityListX, targetEntityListY, targetEntityListWidth, 132, mouseX, mouseY)) return false;
        // Rows are 22 pixels tall, so the 132-pixel list shows six rows; for example a click 50
        // pixels below the top is row 2, and with scroll 3 it toggles the sixth filtered option
        // (index 5).
        int row = ((int) mouseY - targetEntityListY) / 22;
        int index = targetEntityScroll + row;
        List<SuperbVehicleTargetEntityOption> options = targetSelector.filtered();
        // A click on an empty row past the end is still consumed, so it does nothing rather than
        // falling through.
        if (index >= 0 && index < options.size()) {
            targetSelector.toggle(options.get(index).id());
            refreshSelectionButtons();
        }
        return true;
    }

    private boolean handleCrewSeatClick(double mouseX, double mouseY) {
        if (activeCategory != Category.CREW) return false;
        SuperbVehicleCrewUiLayout.Layout layout = crewLayout();
        if (!layout.map().contains(mouseX, mouseY)) return false;
        // Seat points are resolved fresh on each click, so markers match the current snapshot and
        // zoom.
        List points = SuperbVehiclePreviewRenderer.resolveSeatPoints(entityId, crewSnapshot);
        for (Object entry : SuperbVehicleCrewUiLayout.markers(SuperbVehicleCrewUiLayout.projection(layout.map(),
                crewSnapshot, points, crewMapZoom), crewSnapshot, points)) {
            SuperbVehicleCrewUiLayout.Marker marker = (SuperbVehicleCrewUiLayout.Marker) entry;
            if (!marker.contains(mouseX, mouseY)) continue;
            // After a seat is chosen, m_169413_ and m_7856_ are called in the same order used
            // after an assignment.
            selectedCrewSeat = marker.seatIndex(); m_169413_(); m_7856_(); return true;
        }
        // A click inside the map that misses every marker is consumed and leaves the selection
        // unchanged.
        return true;
    }

    private boolean handleCrewSourceFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        // The flyout layout is derived from the editor size on each click, so its bounds follow
        // the current screen dimensions.
        SuperbVehicleCrewUiLayout.SourceFlyout flyout = SuperbVehicleCrewUiLayout.sourceFlyout(editorWidth(), editorHeight());
        if (flyout.search().contains(mouseX, mouseY)) return TaczNpcFireScreenInput.mouseClicked(this, m_6702_(), mouseX, mouseY, button);
        // Switching the source filter resets the scroll, because the old offset may lie beyond the
        // end of the other list.
        if (flyout.cloneFilter().contains(mouseX, mouseY)) { crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE; crewSourceScroll = 0; return true; }
        if (flyout.soulstoneFilter().contains(mouseX, mouseY)) { crewSourceKind = SuperbVehicleNpcSourceOption.Kind.SOULSTONE; crewSourceScroll = 0; return true; }
        // Clicking outside the panel closes it as well as the close button does.
        if (flyout.close().contains(mouseX, mouseY) || !flyout.panel().contains(mouseX, mouseY)) { closeCrewSourceFlyout(); return true; }
        if (!flyout.list().contains(mouseX, mouseY)) return true;
        int row = ((int) mouseY - flyout.list().y()) / 22;
        List<SuperbVehicleNpcSourceOption> sources = filteredCrewSources();
        int index = crewSourceScroll + row;
        // Nothing is sent unless a seat is selected and the row holds a source; beginCrewOperation
        // runs and the flyout closes before the request goes out.
        if (index >= 0 && index < sources.size() && selectedCrewSeat >= 0) {
            SuperbVehicleNpcSourceOption source = sources.get(index);
            beginCrewOperation(); crewSourceFlyoutOpen = false;
            TaczNpcFireNetwork.assignVehicleCrew(entityId, selectedCrewSeat, source); m_169413_(); m_7856_();
        }
        return true;
    }

    private boolean scrollCrewSources(double mouseX, double mouseY, double amount) {
        SuperbVehicleCrewUiLayout.SourceFlyout flyout = SuperbVehicleCrewUiLayout.sourceFlyout(editorWidth(), editorHeight());
        if (!flyout.list().contains(mouseX, mouseY)) return true;
        // At least one row is assumed so the limit stays sane for a very short list; for example
        // 10 sources in a 110-pixel list give 5 rows and a maximum scroll of 5.
        int rows = Math.max(1, flyout.list().height() / 22);
        int maxScroll = Math.max(0, filteredCrewSources().size() - rows);
        // Only the sign of the wheel amount is used, so each step moves one row whatever its size;
        // a positive amount scrolls toward the top.
        if (amount != 0.0D) crewSourceScroll = Math.max(0, Math.min(maxScroll, crewSourceScroll - (int) Math.signum(amount)));
        return true;
    }

    private boolean handleTargetTagFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        // A left click outside the flyout closes it; other buttons are swallowed above without
        // effect.
        if (!contains(targetTagFlyoutX, targetTagFlyoutY, targetTagFlyoutWidth, targetTagFlyoutHeight, mouseX, mouseY)) {
            closeTargetTagFlyout();
            return true;
        }
        // The three action buttons sit on one row 28 pixels above the flyout's bottom edge: add on
        // the left, clear next to it, close at the right.
        int buttonY = targetTagFlyoutY + targetTagFlyoutHeight - 28;
        if (contains(targetTagFlyoutX + 10, buttonY, 62, 18, mouseX, mouseY)) {
            addTargetTagsFromBox();
            return true;
        }
        if (contains(targetTagFlyoutX + 78, buttonY, 62, 18, mouseX, mouseY)) {
            // Clearing also resets the scroll, since no rows remain to offset.
            setActiveTargetTags(List.of());
            targetTagScroll = 0;
            return true;
        }
        if (contains(targetTagFlyoutX + targetTagFlyoutWidth - 72, buttonY, 62, 18, mouseX, mouseY)) {
            closeTargetTagFlyout();
            return true;
        }
        if (contains(targetTagListX, targetTagListY, targetTagListWidth, 240, mouseX, mouseY)) {
            // The tag list uses 20-pixel rows, so its 240-pixel height holds twelve rows, the same
            // twelve used for the scroll limit.
            int row = ((int) mouseY - targetTagListY) / 20;
            int index = targetTagScroll + row;
            // The tags are copied so the removal works on a list owned here before being handed
            // back through setActiveTargetTags.
            List<String> tags = new ArrayList<>(activeTargetTags());
            if (index >= 0 && index < tags.size()) {
                tags.remove(index);
                setActiveTargetTags(tags);
                // The scroll is re-clamped after removal; for example with 14 tags and scroll 2,
                // removing one leaves 13 tags, a limit of 1, and a scroll of 1.
                targetTagScroll = Math.max(0, Math.min(targetTagScroll, Math.max(0, tags.size() - 12)));
            }
        }
        return true;
    }

    private boolean scrollTargetEntities(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.TARGETS
                || !contains(targetEntityListX, targetEntityListY, targetEntityListWidth, 132, mouseX, mouseY)) return false;
        // The limit keeps the last six filtered options filling the visible rows; with six or
        // fewer it stays at 0.
        targetEntityScroll = Math.max(0, Math.min(Math.max(0, targetSelector.filtered().size() - 6),
                targetEntityScroll - (int) Math.signum(amount)));
        return true;
    }

    private boolean scrollTargetTagFlyout(double mouseX, double mouseY, double amount) {
        if (targetTagFlyoutMode == TargetTagFlyoutMode.NONE) return false;
        int maxScroll = Math.max(0, activeTargetTags().size() - 12);
        if (contains(targetTagListX, targetTagListY, targetTagListWidth, 240, mouseX, mouseY))
            targetTagScroll = Math.max(0, Math.min(maxScroll, targetTagScroll - (int) Math.signum(amount)));
        // While the flyout is open the wheel is always consumed, even outside the list, so the
        // page underneath never scrolls.
        return true;
    }

    private boolean handleWeaponListClick(double mouseX, double mouseY) {
        if (activeCategory != Category.WEAPONS) return false;
        List<SuperbVehicleWeaponOption> weapons = editorContext.weaponOptions();
        // An empty weapon list returns false so the click can still reach other controls.
        if (weapons.isEmpty()) return false;
        // The row geometry is rebuilt from the same panel origin, offset and width used to lay out
        // the weapon rules area, so hit-tests line up with the drawn rows.
        int py = panelTop() + 56 + 24;
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.weaponListViewport(SuperbVehicleAiEditorLayout
                .weaponList(weaponRulesArea(panelLeft() + 16, py, 820)));
        int visibleRows = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport);
        // The stored scroll is clamped first, in case the weapon count shrank since it was last
        // set.
        weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(weaponRuleScroll, weapons.size(), visibleRows);
        int rowCount = Math.min(weapons.size(), weaponRuleScroll + visibleRows);
        for (int index = weaponRuleScroll; index < rowCount; index++) {
            SuperbVehicleAiEditorLayout.Bounds row = SuperbVehicleAiEditorLayout.weaponListRow(viewport, index - weaponRuleScroll);
            if (contains(row.x(), row.y(), row.width(), row.height(), mouseX, mouseY)) {
                selectWeapon(weapons.get(index).key());
                return true;
            }
        }
        return false;
    }

    private boolean handleRouteEditorClick(double mouseX, double mouseY) {
        // Route points are only hit-tested inside the AI viewport, so points scrolled out of view
        // cannot be clicked; all conditions must hold or the click falls through.
        if (activeCategory != Category.AI || !SuperbVehicleAiModeProfile.showsRouteEditor(mode) || routeEditorLayout == null || !contains(aiViewport().x(), aiViewport().y(), aiViewport().width(), aiViewport().height(), mouseX, mouseY)) return false;
        if (routeEditorLayout.add().contains(mouseX, mouseY)) { addRoutePoint(); return true; }
        // Update with no point being edited is still consumed and does nothing.
        if (routeEditorLayout.update().contains(mouseX, mouseY)) { if (routeEditor.hasEditSelection()) updateRoutePoint(); return true; }
        if (routeEditorLayout.delete().contains(mouseX, mouseY)) { deleteCheckedRoutePoints(); return true; }
        int index = PatrolRouteEditorUi.pointIndex(routeEditorLayout, routeEditor, mouseX, mouseY);
        // A click that misses every point returns false so later handlers and widgets still get
        // it.
        if (index < 0) return false;
        if (PatrolRouteEditorUi.checkboxContains(routeEditorLayout, routeEditor, mouseX, mouseY)) routeEditor.toggleChecked(index);
        else { routeEditor.selectForEdit(index); routeEditorStatus = tr("screen.tacznpcfire.route_points.editing", index + 1); routeEditorStatusColor = 0xFFC9DEFF; syncRouteInputBoxes(); }
        return true;
    }

    private boolean handleCloneSaveAsClick(double mouseX, double mouseY, int button) {
        if (button == 0 && cloneSaveAsLayout != null) {
            // Only the name box receives the forwarded click, so the screen's other widgets cannot
            // react behind the flyout.
            if (cloneSaveAsLayout.inputContains(mouseX, mouseY) && cloneSaveNameBox != null) {
                TaczNpcFireScreenInput.mouseClicked(this, List.of(cloneSaveNameBox), mouseX, mouseY, button);
                focusCloneSaveNameBox();
            } else if (cloneSaveAsLayout.cancelContains(mouseX, mouseY)) closeCloneSaveAs();
            else if (cloneSaveAsLayout.actionContains(mouseX, mouseY)) saveEntityCloneAs();
            else {
                // A click on a listed existing name copies it into the box; any other miss is
                // swallowed.
                int profile = TaczNpcFireSaveAsFlyout.profileIndexAt(cloneSaveAsLayout, mouseX, mouseY, cloneSaveScroll, vehicleCloneNames.size());
                if (profile >= 0) { cloneSaveName = vehicleCloneNames.get(profile); setBoxValue(cloneSaveNameBox, cloneSaveName); cloneSaveOverwriteArmed = false; }
            }
        }
        return true;
    }

    private boolean handleVehicleProfileFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        // Save-as and load share vehicleProfileBox: it holds the new name in one mode and the
        // search text in the other.
        if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
            if (vehicleProfileSaveAsLayout == null) return true;
            if (vehicleProfileSaveAsLayout.inputContains(mouseX, mouseY)) { TaczNpcFireScreenInput.mouseClicked(this, List.of(vehicleProfileBox), mouseX, mouseY, button); focusVehicleProfileBox(); return true; }
            if (vehicleProfileSaveAsLayout.cancelContains(mouseX, mouseY)) { closeVehicleProfileFlyout(); return true; }
            if (vehicleProfileSaveAsLayout.actionContains(mouseX, mouseY)) { saveVehicleProfileAs(); return true; }
            int index = TaczNpcFireSaveAsFlyout.profileIndexAt(vehicleProfileSaveAsLayout, mouseX, mouseY, vehicleProfileScroll, vehicleProfileNames.size());
            if (index >= 0) { vehicleProfileName = vehicleProfileNames.get(index); setBoxValue(vehicleProfileBox, vehicleProfileName); vehicleProfileOverwriteArmed = false; }
            return true;
        }
        if (vehicleProfileLoadLayout == null) return true;
        if (vehicleProfileLoadLayout.searchContains(mouseX, mouseY)) { TaczNpcFireScreenInput.mouseClicked(this, List.of(vehicleProfileBox), mouseX, mouseY, button); focusVehicleProfileBox(); return true; }
        if (vehicleProfileLoadLayout.cancelContains(mouseX, mouseY)) { closeVehicleProfileFlyout(); return true; }
        if (vehicleProfileLoadLayout.actionContains(mouseX, mouseY)) { loadSelectedVehicleProfile(); return true; }
        List<String> names = filteredVehicleProfileNames();
        if (vehicleProfileLoadLayout.scrollbarHitContains(mouseX, mouseY)) {
            TaczNpcFireLoadFlyout.Scrollbar scrollbar = TaczNpcFireLoadFlyout.scrollbar(vehicleProfileLoadLayout, names.size(), vehicleProfileScroll);
            if (scrollbar.visible()) {
                // Grabbing the thumb keeps the cursor's offset inside it so the thumb does not
                // jump; clicking the track instead centres the thumb on the cursor and scrolls
                // there at once.
                if (scrollbar.thumbContains(mouseX, mouseY)) vehicleProfileScrollbarGrabOffset = Math.max(0, (int) mouseY - scrollbar.thumbY());
                else {
                    vehicleProfileScrollbarGrabOffset = scrollbar.thumbHeight() / 2;
                    vehicleProfileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(vehicleProfileLoadLayout, names.size(), mouseY - vehicleProfileScrollbarGrabOffset, scrollbar.thumbHeight());
                }
                // Dragging only starts when the list is long enough to show a scrollbar.
                vehicleProfileScrollbarDragging = true;
            }
            return true;
        }
        int selectedIndex = TaczNpcFireLoadFlyout.profileIndexAt(vehicleProfileLoadLayout, mouseX, mouseY, vehicleProfileScroll, names.size());
        // Picking a row only selects the name; loading waits for the action button.
        if (selectedIndex >= 0) vehicleProfileName = names.get(selectedIndex);
        return true;
    }

    private boolean handleVehicleProfileScrollbarDrag(double mouseY, int button) {
        if (!vehicleProfileScrollbarDragging || button != 0 || vehicleProfileLoadLayout == null) return false;
        List<String> names = filteredVehicleProfileNames();
        TaczNpcFireLoadFlyout.Scrollbar scrollbar = TaczNpcFireLoadFlyout.scrollbar(vehicleProfileLoadLayout, names.size(), vehicleProfileScroll);
        // The thumb height is taken from the current scroll, then the new scroll is derived from
        // where the thumb top now sits, the cursor minus the grab offset.
        vehicleProfileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(vehicleProfileLoadLayout, names.size(), mouseY - vehicleProfileScrollbarGrabOffset, scrollbar.thumbHeight());
        return true;
    }

}
