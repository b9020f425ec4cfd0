/*
 * Draws the NPC fire-policy editor as one scaled frame: a side panel, a main panel, a topbar
 * status line, the active category's scrolled content, then flyouts, the gun picker, the tour or
 * hover tooltip, and the close confirmation, in that stacking order. Every frame, rendering clears
 * and rebuilds the hover, rotate, weapon, armor and skin hit-region lists, so input handlers only
 * see the regions from the last drawn frame. Edits go to a draft policy snapshot that the category
 * controls read, such as advanced mode or target tag rules. Layout positions computed while
 * drawing, such as the pose flyout bounds, are kept in fields for later input handling.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Set while the gun picker is open; rendering then draws it above everything except the tour,
     * tooltip and close confirmation.
     */
    private TaczGunPickerScreen gunPicker;
    /**
     * This list and the other pool control and region lists below are cleared on every frame in
     * renderScreen and refilled by the selectors that draw them.
     */
    private final List<GunPresetHit> gunPresetHits = new ArrayList<>();
    /**
     * The policy being edited; category layouts branch on its advancedMode and
     * targetTagRulesEnabled flags.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private final List<WeaponPoolControl> weaponPoolControls = new ArrayList<>();
    private final List<WeaponPoolPercentRegion> weaponPoolPercentRegions = new ArrayList<>();
    private final List<ArmorPoolControl> armorPoolControls = new ArrayList<>();
    private final List<ArmorPoolPercentRegion> armorPoolPercentRegions = new ArrayList<>();
    private final List<SkinPoolControl> skinPoolControls = new ArrayList<>();
    private final List<SkinPoolPercentRegion> skinPoolPercentRegions = new ArrayList<>();
    /**
     * Tooltip hover rectangles gathered during the frame; cleared before drawing so stale
     * rectangles from another category never stay active.
     */
    private final List<HoverRegion> frameHoverRegions = new ArrayList<>();
    private final List<RotateRegion> rotateRegions = new ArrayList<>();
    /**
     * While true, background input is blocked, the hover tooltip is suppressed and the
     * confirmation is drawn on top of everything.
     */
    private boolean closeConfirmOpen;
    private Category activeCategory = Category.OVERVIEW;
    /**
     * Profiles known to the library; a filtered pose profile missing from this list is drawn as
     * missing in the pose flyout.
     */
    private final List<String> poseLibraryProfiles = new ArrayList<>();
    private String poseLibraryDisplayRoot = "config/lorvifen_warfare/poses";
    private boolean poseFlyoutOpen;
    private String poseFlyoutSelectedProfile = "";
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
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;
    /**
     * Pixels the content has been scrolled; subtracted from the panel top to move every category
     * layout up.
     */
    private int contentScrollOffset;
    private String targetJsonStatus = "";
    private int targetJsonStatusColor = 14212584;
    private String npcCloneStatus = "";
    private int npcCloneStatusColor = -3547393;
    private String rolePresetStatus = "";
    /**
     * Starts at -1 so renderTopbarSection draws nothing until a real section position has been
     * stored.
     */
    private int topbarSectionY = -1;
    private int topbarSectionHeight;
    /**
     * True only while the scaled pass draws, signalling that an item tooltip should be stored in
     * queuedTooltipStack rather than drawn in scaled space.
     */
    private boolean queueScaledItemTooltip;
    /**
     * Holds the item tooltip deferred from the scaled pass; reset to the empty stack after it is
     * drawn so it never repeats on a later frame.
     */
    private class_1799 queuedTooltipStack = class_1799.field_8037;
    private int queuedTooltipMouseX;
    private int queuedTooltipMouseY;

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
            topbarStatusColor = -5767312;
        }
        // Only when no other status is shown, the lock notice appears if the server policy is
        // unknown or its allowed mask differs from ALL_MASK.
        if ((topbarStatus == null || topbarStatus.isBlank())
                && (!ServerAiClientState.known || ServerAiClientState.policy.allowedMask() != ServerAiPolicy.ALL_MASK)) {
            topbarStatus = tr("screen.tacznpcfire.server_ai.locked");
            topbarStatusColor = -3547393;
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
                poseFlyoutX + 12, poseFlyoutY + 10, -5767312, false);
        graphics.method_51433(this.field_22793, trimToWidth(poseLibraryDisplayRoot, poseFlyoutWidth - 24),
                poseFlyoutX + 12, poseFlyoutY + 27, -3547393, false);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.pose.search"),
                poseFlyoutX + 12, poseFlyoutY + 53, -1511688, false);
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
                    poseFlyoutListX + 8, poseFlyoutListY + 8, -3547393, false);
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
                    missing ? -38551 : selected ? -5767312 : -1511688, false);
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
}
