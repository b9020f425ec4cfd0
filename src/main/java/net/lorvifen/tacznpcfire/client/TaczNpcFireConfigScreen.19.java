/*
 * Draws the config screen's modal flyouts over a policy draft: the role preset picker, the
 * movement speed editor, the melee and ranged damage policy choosers, the reload policy chooser
 * and the engagement-mode editor. Each render method returns at once unless its open flag (or
 * flyout enum) is set and its cached width is positive, so the layout fields must be filled before
 * these methods draw anything. Each flyout pushes the pose stack, lifts its drawing by a z offset
 * so it sits above the main editor, draws, then pops. The role preset flyout uses 1100 and the
 * others use 1000. Which choice is selected is read from the draft through the TaczNpcFireMod
 * normalize helpers. Hover tests use the same cached coordinates as the buttons, with a fixed
 * button height of 18.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.List;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireRolePreset;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Each flyout has an open flag (or enum) and a set of cached geometry fields. Geometry left at
 * zero counts as not laid out, which is why every render method also checks that its width is
 * greater than zero.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Policy values the flyouts show. The render methods here only read from it.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * The engagement flyout draws only while this is AI, so changing category hides it even though
     * its open flag stays set.
     */
    private Category activeCategory = Category.OVERVIEW;
    private boolean movementSpeedFlyoutOpen;
    private boolean tacticalMoveFlyoutOpen;
    /**
     * Input boxes drawn inside the flyout rows. They must be non-null before a flyout that uses
     * them is rendered.
     */
    private class_342 allySpacingBox;
    private class_342 approachDistanceBox;
    private class_342 retreatDistanceBox;
    private class_342 tacticalMoveStepBox;
    private class_342 tacticalStepSpeedBox;
    private class_342 movementDefaultSpeedBox;
    private class_342 movementMoveFireSpeedBox;
    private class_342 movementTacticalStepBox;
    private class_342 movementRetreatFireSpeedBox;
    private class_342 movementReloadMultiplierBox;
    /**
     * Movement speed flyout geometry. The close button's height is always 18, so only its x, y and
     * width are stored.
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
     * Mode rows sit at listY + mode * rowHeight and are drawn one pixel shorter than the pitch,
     * which leaves a gap line between rows.
     */
    private int tacticalMoveModeListX;
    private int tacticalMoveModeListY;
    private int tacticalMoveModeListWidth;
    private int tacticalMoveModeRowHeight;
    /**
     * NONE means closed. MELEE or RANGED chooses which draft damage mode and which title the
     * flyout shows.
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
     * The Normal, Fixed and Range buttons share reloadPolicyButtonWidth and the fixed height of
     * 18.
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
     * Horizontal offset in pixels that is subtracted from every card's x. For example, a scroll of
     * 105 with the 210-pixel card pitch puts card 1 at viewportX + 105.
     */
    private int rolePresetScroll;
    /**
     * Passed to the scrollbar drawer so the thumb is styled as being dragged.
     */
    private boolean rolePresetScrollbarDragging;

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
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.presets.title"), rolePresetFlyoutX + 10, rolePresetFlyoutY + 9, -5767312, false);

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
                    graphics.method_51433(this.field_22793, line, cardX + 9, textY, -3547393, false);
                }
                textY += 11;
            }
            String hint = trimToWidth(tr("screen.tacznpcfire.presets.apply_hint"), cardWidth - 18);
            // Centres the hint in the card, but never closer than 9 pixels to the left edge. A
            // 150-pixel hint starts at cardX + 25, while a 190-pixel hint starts at cardX + 9.
            int hintX = cardX + Math.max(9, (cardWidth - this.field_22793.method_1727(hint)) / 2);
            graphics.method_51433(this.field_22793, hint, hintX, bodyY + bodyHeight - 17, hovered ? -5767312 : -1511688, false);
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
        graphics.method_51433(this.field_22793, trimToWidth(tr("screen.tacznpcfire.presets.preserve_note"), rolePresetFlyoutWidth - 20), rolePresetFlyoutX + 10, rolePresetFlyoutY + rolePresetFlyoutHeight - 16, -3547393, false);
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
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.movement_speeds"), movementSpeedFlyoutX + 10, movementSpeedFlyoutY + 8, -5767312, false);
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
                damagePolicyFlyoutX + 10, damagePolicyFlyoutY + 8, -5767312, false);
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
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.reload_policy"), reloadPolicyFlyoutX + 10, reloadPolicyFlyoutY + 8, -5767312, false);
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
        graphics.method_51433(this.field_22793, trimToWidth(tr(labelKey) + ":", labelWidth), labelX, y + 4, -1511688, false);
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
                tacticalMoveFlyoutX + 10, tacticalMoveFlyoutY + 8, -5767312, false);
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
                    selected ? -5767312 : -1511688, false);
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
     * Which damage flyout is open, if any. Only one can be open at a time because this single
     * value holds the choice.
     */
    private static enum DamagePolicyFlyout {
        NONE,
        MELEE,
        RANGED;

    }
}
