/*
 * Builds the flyout panels of a settings editor screen that edits a TaczNpcFirePolicySnapshot
 * draft: fire modes, movement speeds, melee or ranged damage policy, reload policy, tactical
 * movement and patrol route points. Each add...FlyoutWidgets method returns at once unless its
 * open flag, and for some the active category, allows it. When it runs, it takes the one shared
 * panel rectangle from TaczNpcFireFlyoutMetrics, derives its control positions from that rectangle
 * and stores them in the screen's coordinate fields. Text boxes come from addSpeedFlyoutField,
 * which seeds them from the draft and records a Field entry, or from addRoutePointBox, which links
 * them to the PatrolRouteEditorModel. The label helpers turn normalized draft modes into button
 * text.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Keeps one mutable draft and a large set of layout fields. A flyout's coordinate fields stay at
 * zero until its add...FlyoutWidgets method has run with that flyout open, so they have to be
 * filled before anything reads them.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Policy values being edited; every flyout text box takes its starting text from a field of
     * this snapshot at the moment the flyout is built.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Gets one Field entry for each box made by addSpeedFlyoutField, with an id that matches the
     * draft member it was seeded from; route point boxes never go into this list.
     */
    private final List<Field> fields = new ArrayList<>();
    /**
     * Each box made by either box factory is added both here and through method_37063.
     */
    private final Set<class_339> customRenderedWidgets = new HashSet<>();
    /**
     * Starts on OVERVIEW. The fire mode flyout builds only under FIRE, and the tactical move and
     * route point flyouts build only under AI.
     */
    private Category activeCategory = Category.OVERVIEW;
    /**
     * Open flags that gate addFireModeFlyoutWidgets, addMovementSpeedFlyoutWidgets,
     * addTacticalMoveFlyoutWidgets and addRoutePointsFlyoutWidgets.
     */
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
     * Route point model constructed with 64. The X, Y and Z boxes read their starting text from it
     * and push typed text back through method references.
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
    private int routePointsFlyoutX;
    private int routePointsFlyoutY;
    private int routePointsFlyoutWidth;
    private int routePointsFlyoutHeight;
    /**
     * Sub-layout that places the route list, its buttons and the X, Y and Z fields; it is assigned
     * only while the route points flyout is built.
     */
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private int routePointsCloseX;
    private int routePointsCloseY;
    private int routePointsCloseWidth;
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
     * One value covers both damage flyouts, so at most one can be open. NONE means closed, and
     * MELEE or RANGED decides which draft members the shared controls show.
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
     * NONE is the closed state that addDamagePolicyFlyoutWidgets tests before it builds anything.
     */
    private enum DamagePolicyFlyout {
        NONE,
        MELEE,
        RANGED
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
}
