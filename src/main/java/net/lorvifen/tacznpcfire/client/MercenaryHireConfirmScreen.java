/*
 * Confirmation dialog for hiring a mercenary from a MercenaryHireOfferSnapshot, or for reviewing
 * an active contract when the offer reports one. The layout is built on a fixed 524 by 302 editor
 * canvas: renderScale fits that canvas to the window, drawing is scaled by it, and every mouse
 * event is divided by it before it reaches the widgets. Confirm sends the offer id through
 * TaczNpcFireNetwork and locks the dialog. receiveResult later either closes the dialog on success
 * or leaves the returned message on screen. A detached copy of the NPC is cached for the preview
 * and rebuilt only when the source entity changes.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.tacznpcfire.MercenaryHireOfferSnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class MercenaryHireConfirmScreen extends class_437 {
    /**
     * Panel height in editor pixels; panelTop centres the panel vertically, and BUTTON_Y places
     * the 20-pixel buttons 34 pixels above its bottom edge.
     */
    private static final int PANEL_HEIGHT = 278;
    private static final int PANEL_PADDING = 16;
    /**
     * Horizontal gap between a label and its value column, and also the width of the close or
     * cancel button.
     */
    private static final int VALUE_OFFSET = 92;
    private static final int BUTTON_Y = 244;

    private final MercenaryHireOfferSnapshot offer;
    private class_4185 confirmButton;
    /**
     * Set by the first submit and never cleared here, so each screen calls confirmMercenaryHire at
     * most once.
     */
    private boolean submitted;
    private String resultKey = "";
    private boolean resultSuccess;
    private class_1309 previewSource;
    private class_1309 previewEntity;
    /**
     * True only while renderScaled draws inside a scaled matrix; drawCost then stores its hover
     * stack in queuedTooltipStack instead of drawing the tooltip at once.
     */
    private boolean queueScaledItemTooltip;
    private class_1799 queuedTooltipStack = class_1799.field_8037;
    private int queuedTooltipMouseX;
    private int queuedTooltipMouseY;

    MercenaryHireConfirmScreen(MercenaryHireOfferSnapshot offer) {
        super(TaczNpcFireText.literal(MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.title")));
        this.offer = offer;
    }

    protected void method_25426() {
        int panelWidth = this.panelWidth();
        int left = (this.editorWidth() - panelWidth) / 2;
        int top = this.panelTop();
        // closeX puts the 92-wide close or cancel button flush with the right padding. For
        // example, left 22 and panel width 480 give 22 + 480 - 16 - 92 = 394.
        int closeX = left + panelWidth - PANEL_PADDING - VALUE_OFFSET;
        // An active contract only gets a close button, so confirmButton stays null and submit has
        // nothing to disable.
        if (this.offer != null && this.offer.activeContract()) {
            this.addButton(closeX, top + BUTTON_Y, 92, 20, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.close"), button -> this.closeScreen());
            return;
        }
        // Confirm starts 112 pixels left of closeX and is 104 wide, leaving an 8-pixel gap before
        // the cancel button.
        this.confirmButton = this.addButton(closeX - 112, top + BUTTON_Y, 104, 20, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.confirm"), button -> this.submit());
        this.addButton(closeX, top + BUTTON_Y, 92, 20, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.cancel"), button -> this.closeScreen());
    }

    private class_4185 addButton(int x, int y, int width, int height, String label, class_4185.class_4241 press) {
        class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, height, label, press);
        this.method_37063(button);
        return button;
    }

    private void submit() {
        // Ignores repeat clicks and offers without an id.
        if (this.submitted || this.offer == null || this.offer.offerId() == null) {
            return;
        }
        this.submitted = true;
        // The processing key is drawn under the terms until receiveResult replaces it.
        this.resultKey = "screen.tacznpcfire.mercenary_hire.processing";
        if (this.confirmButton != null) {
            this.confirmButton.field_22763 = false;
        }
        TaczNpcFireNetwork.confirmMercenaryHire(this.offer.offerId());
    }

    /**
     * A null key becomes empty so the isBlank checks here and in renderScreen hold. On failure the
     * dialog stays open with the key drawn in the failure colour, and because submitted stays
     * true, confirm cannot be sent again.
     */
    void receiveResult(boolean success, String messageKey) {
        this.resultSuccess = success;
        this.resultKey = messageKey == null ? "" : messageKey;
        if (success) {
            class_310 minecraft = class_310.method_1551();
            // The chat message is skipped when there is no field_1724 or no key, but the dialog
            // still closes.
            if (minecraft.field_1724 != null && !this.resultKey.isBlank()) {
                minecraft.field_1724.method_7353(TaczNpcFireText.translatable(this.resultKey), false);
            }
            this.closeScreen();
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Mouse positions are converted to editor coordinates once here; at scale 0.5 a mouse at (400,
     * 300) becomes (800, 600). The background is drawn before any scaling so it covers the whole
     * window.
     */
    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        double scale = this.renderScale();
        int editorMouseX = (int)Math.round(this.toEditorMouse(mouseX));
        int editorMouseY = (int)Math.round(this.toEditorMouse(mouseY));
        this.method_25420(graphics, mouseX, mouseY, partialTick);
        // Scales within 0.01 of 1 are drawn without a matrix push, and tooltips are drawn
        // immediately.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            this.queueScaledItemTooltip = false;
            this.renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        this.queueScaledItemTooltip = true;
        // The queue is reset each frame, so a tooltip shows only while drawCost finds the mouse
        // over the item in this frame.
        this.queuedTooltipStack = class_1799.field_8037;
        this.queuedTooltipMouseX = mouseX;
        this.queuedTooltipMouseY = mouseY;
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float)scale, (float)scale, 1.0F);
        this.renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        // The pop comes after renderScreen and before the tooltip, so the tooltip is drawn with
        // the unscaled matrix at the raw window mouse position.
        graphics.method_51448().method_22909();
        this.queueScaledItemTooltip = false;
        if (!this.queuedTooltipStack.method_7960()) {
            graphics.method_51446(this.field_22793, this.queuedTooltipStack, this.queuedTooltipMouseX, this.queuedTooltipMouseY);
            this.queuedTooltipStack = class_1799.field_8037;
        }
    }

    /**
     * Lays out a preview column on the left and a detail column beside it. For a panel 480 wide in
     * the 524 canvas: left 22, innerX 38, previewWidth 112, detailX 164, detailWidth 322.
     */
    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = this.panelWidth();
        int left = (this.editorWidth() - panelWidth) / 2;
        int top = this.panelTop();
        int innerX = left + PANEL_PADDING;
        int innerWidth = panelWidth - 32;
        // Panels at least 430 wide get the 112 preview, and renderNpcPreview then uses the larger
        // model size because 112 is at least 108.
        int previewWidth = panelWidth >= 430 ? 112 : 92;
        int detailX = innerX + previewWidth + 14;
        int detailWidth = left + panelWidth - PANEL_PADDING - detailX;

        TaczNpcFireUiTheme.drawPanel(graphics, left, top, panelWidth, PANEL_HEIGHT);
        graphics.method_51433(this.field_22793, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.title"), innerX, top + 13, -5767312, false);
        String subtitleKey = this.offer != null && this.offer.activeContract()
                ? "screen.tacznpcfire.mercenary_hire.active_subtitle"
                : "screen.tacznpcfire.mercenary_hire.subtitle";
        TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793, MercenaryHireConfirmScreen.tr(subtitleKey), innerX, top + 29, innerWidth, -3547393, 2);
        this.renderNpcPreview(graphics, innerX, top + 55, previewWidth, mouseX, mouseY);
        this.drawLine(graphics, detailX, top + 59, detailWidth, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.npc"), this.safeNpcName());

        // The active-contract view shows remaining time in place of cost and duration, and returns
        // before the result text is drawn.
        if (this.offer != null && this.offer.activeContract()) {
            this.drawLine(graphics, detailX, top + 89, detailWidth, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.remaining"), this.formatTime(this.offer.remainingSeconds()));
            this.drawLine(graphics, detailX, top + 119, detailWidth, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.slots"), MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.slots_value", this.offer.hiredCount(), this.offer.maxMercenaries()));
            TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793, this.ownerResponseTerms(), detailX, top + 145, detailWidth, -14482, 3);
            TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.active_hint"), detailX, top + 183, detailWidth, -8519794, 3);
            TaczNpcFireScreenRender.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
            return;
        }

        this.drawCost(graphics, detailX, top + 82, detailWidth, mouseX, mouseY);
        this.drawLine(graphics, detailX, top + 120, detailWidth, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.duration"), this.formatDuration());
        this.drawLine(graphics, detailX, top + 144, detailWidth, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.slots"), MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.slots_value", this.offer.hiredCount(), this.offer.maxMercenaries()));
        TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793, this.ownerResponseTerms(), detailX, top + 162, detailWidth, -14482, 3);
        TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.warning"), detailX, top + 195, detailWidth, -14482, 2);

        // The result area stays empty until submit or receiveResult sets a key.
        if (!this.resultKey.isBlank()) {
            TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793, MercenaryHireConfirmScreen.tr(this.resultKey), detailX, top + 218, detailWidth, this.resultSuccess ? -8519794 : -29570, 2);
        }
        TaczNpcFireScreenRender.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Labels start at x. Values start VALUE_OFFSET to the right and are trimmed to the remaining
     * width, so long names stay inside the column.
     */
    private void drawLine(class_332 graphics, int x, int y, int width, String label, String value) {
        graphics.method_51433(this.field_22793, label, x, y, -3547393, false);
        graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793, value, width - VALUE_OFFSET), x + VALUE_OFFSET, y, -1511688, false);
    }

    private void drawCost(class_332 graphics, int x, int y, int width, int mouseX, int mouseY) {
        // The label sits 5 pixels below y, beside the item drawn at y.
        graphics.method_51433(this.field_22793, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.cost"), x, y + 5, -3547393, false);
        class_1799 stack = this.offer.costStack();
        int itemX = x + VALUE_OFFSET;
        graphics.method_51427(stack, itemX, y);
        graphics.method_51431(this.field_22793, stack, itemX, y);
        String costText = MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.cost_value", stack.method_7947(), stack.method_7954().getString());
        // The cost text starts 22 pixels after the item, so its trim width subtracts those 22
        // pixels as well as VALUE_OFFSET.
        graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793, costText, width - VALUE_OFFSET - 22), itemX + 22, y + 2, -1511688, false);
        if (this.offer.costWaived()) {
            graphics.method_51433(this.field_22793, MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.cost_waived"), x, y + 20, -8519794, false);
        }
        // The hover test covers an 18-pixel square from the item's corner, in editor coordinates.
        if (mouseX >= itemX && mouseX < itemX + 18 && mouseY >= y && mouseY < y + 18) {
            if (this.queueScaledItemTooltip) {
                // While scaled, the stack is only stored here, and renderScaled draws it after
                // popping the matrix.
                this.queuedTooltipStack = stack;
            } else {
                graphics.method_51446(this.field_22793, stack, mouseX, mouseY);
            }
        }
    }

    private String safeNpcName() {
        String name = this.offer == null ? "" : this.offer.npcName();
        return name.isBlank() ? MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.unnamed") : name;
    }

    /**
     * Draws a 144-pixel-tall frame, then either the NPC or a trimmed unavailable message. The
     * model's feet are placed at y + 136, centred horizontally, and it turns toward the mouse
     * relative to the point 70 pixels below the top.
     */
    private void renderNpcPreview(class_332 graphics, int x, int y, int width, int mouseX, int mouseY) {
        graphics.method_25294(x, y, x + width, y + 144, -1256644825);
        graphics.method_49601(x, y, width, 144, -12959926);
        class_1309 preview = this.previewEntity();
        if (preview == null) {
            String unavailable = MercenaryHireConfirmScreen.tr("screen.tacznpcfire.preview_unavailable");
            graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793, unavailable, width - 10), x + 5, y + 65, -3547393, false);
            return;
        }
        try {
            NpcPreviewRenderer.renderFollowsMouse(graphics, x + width / 2, y + 136, width >= 108 ? 43 : 36, x + width / 2 - mouseX, y + 70 - mouseY, preview);
        } catch (RuntimeException ignored) {
            // A failed render clears the cached copy, and previewEntity builds a fresh one on the
            // next frame if the source can still be found.
            this.previewEntity = null;
        }
    }

    /**
     * Finds the NPC by its entity id in the client world, field_1687. If the id is negative, there
     * is no world, or the lookup returns nothing that is a class_1309, the last cached preview is
     * kept, even when it is null. A new detached copy is created only when none is cached or the
     * source differs from the one it was made from.
     */
    private class_1309 previewEntity() {
        if (this.offer == null || this.offer.npcEntityId() < 0) {
            return this.previewEntity;
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) {
            return this.previewEntity;
        }
        class_1297 entity = minecraft.field_1687.method_8469(this.offer.npcEntityId());
        if (!(entity instanceof class_1309)) {
            return this.previewEntity;
        }
        class_1309 source = (class_1309)entity;
        if (this.previewEntity == null || this.previewSource != source) {
            this.previewSource = source;
            this.previewEntity = MercenaryNpcPreviewFactory.createDetached(source);
        }
        return this.previewEntity;
    }

    /**
     * Fills owner_response_terms with the faction retaliation text, the contract break text and
     * the hit reset window in seconds. Each threshold reads as a hit count when enabled, or as the
     * disabled text otherwise.
     */
    private String ownerResponseTerms() {
        if (this.offer == null) {
            return "";
        }
        String factionRetaliation = MercenaryHireConfirmScreen.responseThresholdText(this.offer.factionRetaliationEnabled(), this.offer.factionRetaliationHitThreshold());
        String contractBreak = MercenaryHireConfirmScreen.responseThresholdText(this.offer.contractBreakEnabled(), this.offer.contractBreakHitThreshold());
        return MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.owner_response_terms", factionRetaliation, contractBreak, this.offer.ownerHitResetWindowSeconds());
    }

    private static String responseThresholdText(boolean enabled, int threshold) {
        return enabled
                ? MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.owner_response_hits", threshold)
                : MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.owner_response_disabled");
    }

    private int panelWidth() {
        return MercenaryUiLayout.hirePanelWidth(this.editorWidth());
    }

    /**
     * Centres the panel vertically, but never less than 6 pixels from the top; an editor 302 tall
     * gives (302 - 278) / 2 = 12.
     */
    private int panelTop() {
        return Math.max(6, (this.editorHeight() - PANEL_HEIGHT) / 2);
    }

    /**
     * 524 by 302 is the editor canvas the layout assumes; TaczNpcFireGuiScale works out the factor
     * from it and the window size.
     */
    private double renderScale() {
        return TaczNpcFireGuiScale.renderScale(this.field_22789, this.field_22790, 524, 302);
    }

    private double toEditorMouse(double value) {
        return value / this.renderScale();
    }

    /**
     * editorWidth and editorHeight give the canvas size as seen through the current scale, and all
     * layout centring uses them.
     */
    private int editorWidth() {
        return TaczNpcFireGuiScale.editorWidth(this.field_22789, this.renderScale(), 524);
    }

    private int editorHeight() {
        return TaczNpcFireGuiScale.editorHeight(this.field_22790, this.renderScale(), 302);
    }

    public boolean method_25422() {
        return true;
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return this.handleMouseClicked(this.toEditorMouse(mouseX), this.toEditorMouse(mouseY), button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        return TaczNpcFireScreenInput.mouseClicked(this, this.method_25396(), mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return this.handleMouseReleased(this.toEditorMouse(mouseX), this.toEditorMouse(mouseY), button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        return TaczNpcFireScreenInput.mouseReleased(this, this.method_25396(), mouseX, mouseY, button);
    }

    /**
     * Unlike the other handlers, this one also divides the drag deltas by the scale, so drags move
     * the same distance in editor space as the cursor.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double scale = this.renderScale();
        return this.handleMouseDragged(mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return TaczNpcFireScreenInput.mouseDragged(this, mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return this.handleMouseScrolled(this.toEditorMouse(mouseX), this.toEditorMouse(mouseY), scrollY);
    }

    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        return TaczNpcFireScreenInput.mouseScrolled(this.method_25396(), mouseX, mouseY, delta);
    }

    /**
     * The close key takes the same path as the buttons: closeScreen, which calls method_1507 with
     * null.
     */
    public void method_25419() {
        this.closeScreen();
    }

    private void closeScreen() {
        class_310.method_1551().method_1507(null);
    }

    /**
     * Looks up a static String, Object[] method on class_1074, first as m_118938_ and then as get.
     * Any reflective failure, including an exception thrown by the call itself, returns the key
     * unchanged, so the screen shows raw keys.
     */
    private static String tr(String key, Object ... args) {
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_1074.class, "m_118938_", String.class, Object[].class);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_1074.class, "get", String.class, Object[].class);
            }
            return (String)method.invoke(null, key, args);
        } catch (ReflectiveOperationException ignored) {
            return key;
        }
    }

    private String formatDuration() {
        // A duration of zero counts as permanent here, while formatTime treats only Long.MAX_VALUE
        // as permanent.
        if (this.offer.durationSeconds() == 0) {
            return MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_contract.permanent");
        }
        return this.formatTime(this.offer.durationSeconds());
    }

    private String formatTime(long secondsValue) {
        if (secondsValue == Long.MAX_VALUE) {
            return MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_contract.permanent");
        }
        // Negative values clamp to 0 and large ones to Integer.MAX_VALUE before splitting. For
        // 3725 seconds this gives hours 1, minutes 2 and seconds 5 with the hms key; 125 seconds
        // gives 2 minutes 5 seconds with the ms key.
        int totalSeconds = (int)Math.min(Integer.MAX_VALUE, Math.max(0L, secondsValue));
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds % 3600 / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.duration_hms", hours, minutes, seconds);
        }
        return MercenaryHireConfirmScreen.tr("screen.tacznpcfire.mercenary_hire.duration_ms", minutes, seconds);
    }
}
