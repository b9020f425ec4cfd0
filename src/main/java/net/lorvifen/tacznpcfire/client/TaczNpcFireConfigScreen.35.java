/*
 * Handles mouse clicks for the flyout panels of a configuration screen and for its patrol route
 * point editor, and writes the results into a draft policy snapshot. Each flyout handler returns
 * false when its flyout is closed, not laid out (width zero or less) or missed by the click, so
 * the caller can pass the click on to something else. Once a click lands inside a panel it is
 * consumed. Most handlers call syncDraftFromWidgets before changing the draft, so values typed
 * into boxes are kept. Route edits go through routeEditor first, then are copied into the draft as
 * text and echoed back into the X/Y/Z input boxes.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Keeps the draft being edited and the screen-space rectangles of each flyout, which the click
 * handlers hit-test against.
 */
final class TaczNpcFireConfigScreen extends class_437 {

    /**
     * Starting value of targetJsonProfileName.
     */
    private static final String PROFILE_PREFIX = "target_entities";
    /**
     * The snapshot every handler writes into; fields such as engagementMode, tacticalMode,
     * reloadType and idleRoutePoints change only on this copy.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private Category activeCategory = Category.OVERVIEW;
    private class_4185 tacticalModeButton;
    private int targetEntityScroll;
    /**
     * Insertion-ordered set of mod ids; empty means all mods and the "\0none" sentinel means none.
     * After the handlers here run, the sentinel never shares the set with a mod id.
     */
    private final Set<String> targetEntityModFilter = new LinkedHashSet<>();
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
    private class_342 targetJsonProfileBox;
    private String targetJsonProfileName = PROFILE_PREFIX;
    private int targetJsonProfileScroll;
    /**
     * Null when the save-as panel has no layout, in which case its click handler consumes the
     * click and does nothing.
     */
    private TaczNpcFireSaveAsFlyout.Layout targetJsonSaveAsLayout;
    /**
     * Reset to empty whenever a profile is picked from the save-as list.
     */
    private String targetJsonOverwriteName = "";
    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;
    private boolean tacticalMoveFlyoutOpen;
    private class_342 allySpacingBox;
    private class_342 approachDistanceBox;
    private class_342 retreatDistanceBox;
    private class_342 tacticalMoveStepBox;
    private class_342 tacticalStepSpeedBox;
    private class_342 routePointXBox;
    private class_342 routePointYBox;
    private class_342 routePointZBox;
    /**
     * Built with 64; addRoutePointFromInputs stops adding once isFull reports true.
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
    /**
     * May be null, so route code falls back to 7 visible rows.
     */
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private String routePointsStatus = "";
    /**
     * Colour paired with routePointsStatus; every route action sets both together.
     */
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
    /**
     * Set to the engagement mode's display text when the mode is cycled, and cleared by any toggle
     * in the fire flyout.
     */
    private String fireModeStatus = "";
    /**
     * Melee and ranged share one set of flyout geometry fields, so this single value records which
     * one is open; NONE means closed.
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

    /**
     * Which damage policy flyout is open; handleDamagePolicyFlyoutClick picks the draft field to
     * edit from it.
     */
    private enum DamagePolicyFlyout {
        NONE,
        MELEE,
        RANGED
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
            targetEntityModFilter.add("\0none");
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
                if (targetEntityModFilter.isEmpty() || targetEntityModFilter.contains("\0none")) {
                    targetEntityModFilter.clear();
                    targetEntityModFilter.add(modId);
                } else if (targetEntityModFilter.contains(modId)) {
                    targetEntityModFilter.remove(modId);
                } else {
                    targetEntityModFilter.add(modId);
                }
                // Removing the last selected mod leaves the sentinel rather than an empty set, so
                // deselecting never silently turns into "all mods".
                if (targetEntityModFilter.isEmpty()) targetEntityModFilter.add("\0none");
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

}
