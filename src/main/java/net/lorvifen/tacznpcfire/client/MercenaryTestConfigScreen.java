/*
 * Builds a client editor screen for one entity's mercenary settings and sends the edited values to
 * the server. The constructor turns a snapshot, or defaults when it is null, into toggle flags and
 * initial strings. Init places switches and text boxes around a centered panel, and renderScreen
 * redraws the panel, labels and input frames at the same offsets. Save reads the boxes back,
 * parses them with fallbacks and sends a new snapshot. A shared server-AI lock, refreshed on every
 * frame and click, disables editing and saving, and all mouse input is divided by the render scale
 * so it matches the scaled drawing.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.tacznpcfire.MercenaryTestConfigSnapshot;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Keeps both the initial values as strings and the live widgets; the widget fields stay null until
 * init runs, which is why the lock and save code check each one for null.
 */
final class MercenaryTestConfigScreen extends class_437 {
    /**
     * Used both to center the panel vertically and as the drawn panel height; the save and cancel
     * row at top + 394 fits inside it.
     */
    private static final int PANEL_HEIGHT = 430;
    private static final int PANEL_PADDING = 16;
    private static final int INPUT_GAP = 10;

    /**
     * Sent with every saved snapshot so the server knows which entity the settings belong to.
     */
    private final int entityId;
    /**
     * Screen restored on close; a parent that is itself this editor is dropped to null, so closing
     * never returns into a nested copy of the editor.
     */
    private final class_437 parent;
    /**
     * Tied to the mercenary AI feature and refreshed with the current widget list and cancel
     * button before each frame and each click.
     */
    private final ServerAiEditorLock aiLock =
            new ServerAiEditorLock(ServerAiPolicy.Feature.MERCENARY_AI);
    private class_4185 cancelButton;
    /**
     * Null means the lock state has not been applied to the boxes yet, which forces
     * refreshInputLock to push editability once after each init.
     */
    private Boolean inputsLocked;
    private boolean hireable;
    private class_342 costItemBox;
    private class_342 costCountBox;
    private class_342 durationBox;
    private class_342 recallWindupBox;
    private class_342 summonWindupBox;
    private class_342 betrayalHitBox;
    private class_342 ownerHitResetWindowBox;
    private class_342 contractBreakHitBox;
    private class_4185 hireableButton;
    private class_4185 betrayalButton;
    private class_4185 contractBreakButton;
    private boolean betrayalEnabled;
    private boolean contractBreakEnabled;
    /**
     * These strings seed the boxes at init and also stand in for a box that is still null when
     * save runs.
     */
    private final String initialCostItem;
    private final String initialCostCount;
    private final String initialDuration;
    private final String initialRecallWindup;
    private final String initialSummonWindup;
    private final String initialBetrayalHits;
    private final String initialOwnerHitResetWindow;
    private final String initialContractBreakHits;
    /**
     * True when the snapshot duration was 0; save then sends 0 no matter what the duration box
     * holds.
     */
    private boolean permanentContract;

    /**
     * Registering the button through method_37063 makes it both drawn and able to receive input.
     */
    private class_4185 addButton(int x, int y, int width, int height, String label,
                                 class_4185.class_4241 press) {
        class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, height, label, press);
        method_37063(button);
        return button;
    }

    /**
     * Boxes are 18 pixels high and drawn without their own border, because renderScreen draws a
     * frame around each one; a null value becomes an empty box.
     */
    private class_342 addTextBox(int x, int y, int width, String value, int maxLength,
                                 String labelKey) {
        class_342 box = new DwEditorTextField(field_22793, x, y, width, 18,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value == null ? "" : value);
        method_37063(box);
        return box;
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Both the lock and the box editability are refreshed before drawing, so each frame shows the
     * current server policy.
     */
    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        aiLock.refresh(method_25396(), cancelButton);
        refreshInputLock();
        double scale = renderScale();
        // Mouse positions are divided by the scale so hover checks work in the same coordinate
        // space as the scaled widgets.
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // The background is drawn before any scaling, so it still covers the whole unscaled
        // screen.
        method_25420(graphics, mouseX, mouseY, partialTick);
        // A scale within 0.01 of 1 draws directly and skips the matrix save, scale and restore.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }

        // The scale is applied only between the calls before and after renderScreen, so it does
        // not leak into later drawing.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    private void drawLabel(class_332 graphics, int x, int y, String key) {
        graphics.method_51433(field_22793, tr(key), x, y, 0xFFE8EEF8, false);
    }

    private int panelWidth() {
        return MercenaryUiLayout.settingsPanelWidth(editorWidth());
    }

    private int panelTop() {
        // Centers the 430-pixel panel but never above y = 6; for example an editor height of 442
        // gives (442 - 430) / 2 = 6, and a height of 400 gives -15, which is raised to 6.
        return Math.max(6, (editorHeight() - PANEL_HEIGHT) / 2);
    }

    private double renderScale() {
        // Scale comes from the real screen size measured against a 484 by 442 design size.
        return TaczNpcFireGuiScale.renderScale(field_22789, field_22790, 484, 442);
    }

    private double toEditorMouse(double value) {
        // For example, with a scale of 0.5 a screen position of 100 maps to editor position 200.
        return value / renderScale();
    }

    private int editorWidth() {
        // Widths and heights here are in scaled editor space, not raw screen pixels.
        return TaczNpcFireGuiScale.editorWidth(field_22789, renderScale(), 484);
    }

    private int editorHeight() {
        return TaczNpcFireGuiScale.editorHeight(field_22790, renderScale(), 442);
    }

    private String hireableLabel() {
        return tr(hireable ? "screen.tacznpcfire.mercenary_test.enabled"
                : "screen.tacznpcfire.mercenary_test.disabled");
    }

    private String betrayalLabel() {
        return tr(betrayalEnabled ? "screen.tacznpcfire.mercenary_test.enabled"
                : "screen.tacznpcfire.mercenary_test.disabled");
    }

    private String contractBreakLabel() {
        return tr(contractBreakEnabled ? "screen.tacznpcfire.mercenary_test.enabled"
                : "screen.tacznpcfire.mercenary_test.disabled");
    }

    /**
     * Each threshold box is editable only while unlocked and its own switch is on, and the shared
     * reset window stays editable while either switch is on; the null checks allow calls before
     * init has created the boxes.
     */
    private void updateOwnerResponseControls() {
        boolean allowed = !aiLock.locked();
        if (betrayalHitBox != null) {
            setBoxEditable(betrayalHitBox, allowed && betrayalEnabled);
        }
        if (contractBreakHitBox != null) {
            setBoxEditable(contractBreakHitBox, allowed && contractBreakEnabled);
        }
        if (ownerHitResetWindowBox != null) {
            setBoxEditable(ownerHitResetWindowBox,
                    allowed && (betrayalEnabled || contractBreakEnabled));
        }
    }

    /**
     * Trims before parsing and treats null as empty, which fails to parse; for example " 12 "
     * gives 12, while "abc", "" or a number beyond int range gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // The save shortcut is checked before the lock, and the lock itself blocks saving inside
        // save().
        if (DwEditorSaveShortcut.handle(this, key, scan, modifiers)) {
            return true;
        }
        // While locked every key is consumed, so no box or widget gets key input; only key code
        // 256 does anything, closing to the parent.
        if (aiLock.locked()) {
            if (key == 256) {
                closeToParent();
            }
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    public boolean method_25400(char codePoint, int modifiers) {
        // Returning true while locked consumes the typed character so no text box receives it.
        return aiLock.locked() || TaczNpcFireScreenInput.charTyped(this, codePoint, modifiers);
    }

    /**
     * Closing always goes through closeToParent, so the parent screen is restored.
     */
    public void method_25419() {
        closeToParent();
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Clicks are converted to editor space before dispatch, matching the scaled widget
        // positions.
        return handleMouseClicked(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // The lock is refreshed before dispatch so a click cannot reach a box whose editability is
        // stale from the last frame.
        aiLock.refresh(method_25396(), cancelButton);
        refreshInputLock();
        return TaczNpcFireScreenInput.mouseClicked(
                this, method_25396(), mouseX, mouseY, button);
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        return handleMouseReleased(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        return TaczNpcFireScreenInput.mouseReleased(
                this, method_25396(), mouseX, mouseY, button);
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double dragX,
                                double dragY) {
        // The drag deltas are divided by the scale as well as the position, so drag distances
        // match editor space.
        double scale = renderScale();
        return handleMouseDragged(mouseX / scale, mouseY / scale, button,
                dragX / scale, dragY / scale);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX,
                                       double dragY) {
        return TaczNpcFireScreenInput.mouseDragged(
                this, mouseX, mouseY, button, dragX, dragY);
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only vertical scroll is passed on; horizontal scroll is dropped.
        return handleMouseScrolled(toEditorMouse(mouseX), toEditorMouse(mouseY), scrollY);
    }

    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        return TaczNpcFireScreenInput.mouseScrolled(
                method_25396(), mouseX, mouseY, delta);
    }

    private void closeToParent() {
        // With a null parent this switches to no screen.
        class_310.method_1551().method_1507(parent);
    }

    private static void setBoxMaxLength(class_342 box, int maxLength) {
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[]{int.class}, maxLength);
    }

    private static void setBoxBordered(class_342 box, boolean bordered) {
        invokeBox(box, "m_94182_", "setBordered", new Class<?>[]{boolean.class}, bordered);
    }

    private static void setBoxEditable(class_342 box, boolean editable) {
        invokeBox(box, "m_94186_", "setEditable", new Class<?>[]{boolean.class}, editable);
    }

    private static void setBoxValue(class_342 box, String value) {
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value);
    }

    private static String getBoxValue(class_342 box) {
        // A null result from the getter is turned into an empty string, so parseInt receives ""
        // and falls back.
        Object value = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
        return value == null ? "" : value.toString();
    }

    /**
     * Looks up the method by runtimeName first and by mappedName only if that name is missing; any
     * reflective failure, including an exception thrown by the invoked method, becomes an
     * IllegalStateException naming mappedName.
     */
    private static Object invokeBox(class_342 box, String runtimeName, String mappedName,
                                    Class<?>[] parameterTypes, Object... args) {
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(
                        class_342.class, runtimeName, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(
                        class_342.class, mappedName, parameterTypes);
            }
            return method.invoke(box, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not access EditBox method " + mappedName, e);
        }
    }

    /**
     * Resolves the static translation method the same two-name way; if both lookups or the call
     * fail, the raw key is returned, so text still shows as its key instead of throwing.
     */
    private static String tr(String key, Object... args) {
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(
                        class_1074.class, "m_118938_",
                        String.class, Object[].class);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(
                        class_1074.class, "get",
                        String.class, Object[].class);
            }
            return (String) method.invoke(null, key, args);
        } catch (ReflectiveOperationException ignored) {
            return key;
        }
    }

    MercenaryTestConfigScreen(int entityId, MercenaryTestConfigSnapshot snapshot,
                              class_437 parent) {
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.mercenary_test.title")));
        // A null snapshot is replaced by defaults, so every later read of safe is non-null.
        MercenaryTestConfigSnapshot safe = snapshot == null ? MercenaryTestConfigSnapshot.defaults() : snapshot;
        this.entityId = entityId;
        this.parent = parent instanceof MercenaryTestConfigScreen ? null : parent;
        this.hireable = safe.hireable();
        this.initialCostItem = safe.costItemId();
        this.initialCostCount = Integer.toString(safe.costCount());
        // A duration of 0 marks a permanent contract; for example 0 gives permanentContract true
        // and a box value of "600", while 120 gives false and "120".
        this.permanentContract = safe.durationSeconds() == 0;
        this.initialDuration = Integer.toString(this.permanentContract ? 600 : safe.durationSeconds());
        this.initialRecallWindup = Integer.toString(safe.recallWindupSeconds());
        this.initialSummonWindup = Integer.toString(safe.summonWindupSeconds());
        this.betrayalEnabled = safe.betrayalEnabled();
        this.initialBetrayalHits = Integer.toString(safe.betrayalHitThreshold());
        this.initialOwnerHitResetWindow = Integer.toString(safe.ownerHitResetWindowSeconds());
        this.contractBreakEnabled = safe.contractBreakEnabled();
        this.initialContractBreakHits = Integer.toString(safe.contractBreakHitThreshold());
    }

    @Override
    protected void method_25426() {
        // Init runs again when the screen is rebuilt, so the lock and inputsLocked are reset and
        // the next frame reapplies editability to the new boxes.
        aiLock.reset();
        inputsLocked = null;
        int panelWidth = panelWidth();
        int left = (editorWidth() - panelWidth) / 2;
        int top = panelTop();
        int innerX = left + PANEL_PADDING;
        int innerWidth = panelWidth - PANEL_PADDING * 2;
        MercenaryUiLayout.SettingsRows rows = MercenaryUiLayout.settingsRows(
                innerX, innerWidth, INPUT_GAP, INPUT_GAP);
        int inputX = rows.inputX();
        int inputWidth = rows.inputWidth();
        int smallInputWidth = rows.compactInputWidth();
        // Timing boxes are at most 70 wide; response count boxes use inputWidth - 48 clamped to 36
        // through 62, so an input width of 120 gives 62 and 70 gives 36.
        int timingInputWidth = Math.min(70, inputWidth);
        int responseCountWidth = Math.min(62, Math.max(36, inputWidth - 48));

        // The getter lambda reports the current flag to the switch, and the press callback flips
        // the flag and relabels the button.
        this.hireableButton = TaczNpcFireUiTheme.switchButton(
                inputX, top + 68, 40, 18, hireableLabel(),
                () -> hireable,
                button -> {
                    hireable = !hireable;
                    button.method_25355(TaczNpcFireText.literal(hireableLabel()));
                });
        method_37063(this.hireableButton);

        this.costItemBox = addTextBox(inputX, top + 120, smallInputWidth,
                initialCostItem, 128, "screen.tacznpcfire.mercenary_test.cost_item");
        this.costCountBox = addTextBox(inputX, top + 142, smallInputWidth,
                initialCostCount, 3, "screen.tacznpcfire.mercenary_test.cost_count");
        this.durationBox = addTextBox(inputX, top + 188, timingInputWidth,
                initialDuration, 6,
                "screen.tacznpcfire.mercenary_test.duration_seconds");
        // Sits 8 pixels right of the duration box; toggling it re-evaluates duration editability
        // against both the lock and the new permanent flag.
        method_37063(TaczNpcFireUiTheme.switchButton(
                inputX + timingInputWidth + 8, top + 188, 40, 18, permanentLabel(),
                () -> permanentContract,
                button -> {
                    permanentContract = !permanentContract;
                    button.method_25355(TaczNpcFireText.literal(permanentLabel()));
                    setBoxEditable(durationBox, !aiLock.locked() && !permanentContract);
                }));
        // Permanent contracts start with the duration box read-only, and refreshInputLock later
        // combines this with the lock.
        setBoxEditable(this.durationBox, !permanentContract);
        this.recallWindupBox = addTextBox(inputX, top + 210, timingInputWidth,
                initialRecallWindup, 2, "screen.tacznpcfire.mercenary_test.recall_windup_seconds");
        this.summonWindupBox = addTextBox(inputX, top + 232, timingInputWidth,
                initialSummonWindup, 2, "screen.tacznpcfire.mercenary_test.summon_windup_seconds");

        this.betrayalButton = TaczNpcFireUiTheme.switchButton(
                inputX, top + 278, 40, 18, betrayalLabel(),
                () -> betrayalEnabled,
                button -> {
                    betrayalEnabled = !betrayalEnabled;
                    button.method_25355(TaczNpcFireText.literal(betrayalLabel()));
                    updateOwnerResponseControls();
                });
        method_37063(this.betrayalButton);
        // Offset 48 places the count box after the 40-wide switch plus an 8-pixel gap.
        this.betrayalHitBox = addTextBox(inputX + 48, top + 278, responseCountWidth,
                initialBetrayalHits, 3,
                "screen.tacznpcfire.mercenary_test.betrayal_hit_threshold");
        this.contractBreakButton = TaczNpcFireUiTheme.switchButton(
                inputX, top + 300, 40, 18, contractBreakLabel(),
                () -> contractBreakEnabled,
                button -> {
                    contractBreakEnabled = !contractBreakEnabled;
                    button.method_25355(TaczNpcFireText.literal(contractBreakLabel()));
                    updateOwnerResponseControls();
                });
        method_37063(this.contractBreakButton);
        this.contractBreakHitBox = addTextBox(inputX + 48, top + 300, responseCountWidth,
                initialContractBreakHits, 3,
                "screen.tacznpcfire.mercenary_test.contract_break_hit_threshold");
        this.ownerHitResetWindowBox = addTextBox(inputX, top + 322, timingInputWidth,
                initialOwnerHitResetWindow, 2,
                "screen.tacznpcfire.mercenary_test.owner_hit_reset_window_seconds");
        // Applied once all three owner-response boxes exist, so their initial editability matches
        // the loaded switches.
        updateOwnerResponseControls();

        // Cancel is right-aligned inside the padding and save sits 90 pixels to its left, an
        // 82-pixel button plus an 8-pixel gap.
        int cancelX = left + panelWidth - PANEL_PADDING - 82;
        addButton(cancelX - 90, top + 394, 82, 20,
                tr("screen.tacznpcfire.mercenary_test.save"), button -> save());
        // Kept in a field because aiLock.refresh receives the cancel button on each frame and
        // click.
        this.cancelButton = addButton(cancelX, top + 394, 82, 20,
                tr("screen.tacznpcfire.mercenary_test.cancel"), button -> closeToParent());
    }

    /**
     * Repeats the layout math from init, so frames and labels line up with the widgets; any offset
     * changed in one method must be changed in the other.
     */
    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = panelWidth();
        int left = (editorWidth() - panelWidth) / 2;
        int top = panelTop();
        int innerX = left + PANEL_PADDING;
        int innerWidth = panelWidth - PANEL_PADDING * 2;
        MercenaryUiLayout.SettingsRows rows = MercenaryUiLayout.settingsRows(
                innerX, innerWidth, INPUT_GAP, INPUT_GAP);
        int inputX = rows.inputX();
        int inputWidth = rows.inputWidth();
        int smallInputWidth = rows.compactInputWidth();
        int timingInputWidth = Math.min(70, inputWidth);
        int responseCountWidth = Math.min(62, Math.max(36, inputWidth - 48));
        TaczNpcFireUiTheme.drawPanel(graphics, left, top, panelWidth, PANEL_HEIGHT);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.mercenary_test.title"),
                innerX, top + 13, 0xFFA7FF70, false);
        // When locked, the subtitle is replaced by the disabled message, wrapped to at most two
        // lines.
        TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793,
                tr(aiLock.locked()
                        ? "screen.tacznpcfire.server_ai.mercenary_disabled"
                        : "screen.tacznpcfire.mercenary_test.subtitle"),
                innerX, top + 29, innerWidth, 0xFFC9DEFF, 2);
        // The four sections span y offsets 48 to 94, 100 to 162, 168 to 252 and 258 to 354 within
        // the panel.
        DwEditorControlStyle.panelSection(graphics, this.field_22793, innerX, top + 48, innerWidth, 46,
                tr("screen.tacznpcfire.mercenary_test.section_availability"));
        DwEditorControlStyle.panelSection(graphics, this.field_22793, innerX, top + 100, innerWidth, 62,
                tr("screen.tacznpcfire.mercenary_test.section_payment"));
        DwEditorControlStyle.panelSection(graphics, this.field_22793, innerX, top + 168, innerWidth, 84,
                tr("screen.tacznpcfire.mercenary_test.section_timing"));
        DwEditorControlStyle.panelSection(graphics, this.field_22793, innerX, top + 258, innerWidth, 96,
                tr("screen.tacznpcfire.mercenary_test.section_betrayal"));

        // Each label sits 5 pixels below its row's widget top so the text lines up with the
        // 18-pixel controls.
        drawLabel(graphics, innerX + 10, top + 73,
                "screen.tacznpcfire.mercenary_test.hireable");
        drawLabel(graphics, innerX + 10, top + 125,
                "screen.tacznpcfire.mercenary_test.cost_item");
        drawLabel(graphics, innerX + 10, top + 147,
                "screen.tacznpcfire.mercenary_test.cost_count");
        drawLabel(graphics, innerX + 10, top + 193,
                "screen.tacznpcfire.mercenary_test.duration_seconds");
        drawLabel(graphics, innerX + 10, top + 215,
                "screen.tacznpcfire.mercenary_test.recall_windup_seconds");
        drawLabel(graphics, innerX + 10, top + 237,
                "screen.tacznpcfire.mercenary_test.summon_windup_seconds");
        drawLabel(graphics, innerX + 10, top + 283,
                "screen.tacznpcfire.mercenary_test.betrayal_enabled");
        drawLabel(graphics, innerX + 10, top + 305,
                "screen.tacznpcfire.mercenary_test.contract_break_enabled");
        drawLabel(graphics, innerX + 10, top + 327,
                "screen.tacznpcfire.mercenary_test.owner_hit_reset_window_seconds");

        // The final argument marks the frame as active; duration turns inactive when permanent,
        // and each owner-response frame follows its switch state.
        TaczNpcFireUiTheme.drawInputFrame(graphics, inputX, top + 120,
                smallInputWidth, 18, false, true);
        TaczNpcFireUiTheme.drawInputFrame(graphics, inputX, top + 142,
                smallInputWidth, 18, false, true);
        TaczNpcFireUiTheme.drawInputFrame(graphics, inputX, top + 188,
                timingInputWidth, 18, false, !permanentContract);
        // Drawn 54 pixels past the duration box, which is the 8-pixel gap, the 40-wide switch and
        // 6 more pixels.
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.mercenary_contract.permanent"),
                inputX + timingInputWidth + 54, top + 193, 0xFFE8EEF8, false);
        TaczNpcFireUiTheme.drawInputFrame(graphics, inputX, top + 210,
                timingInputWidth, 18, false, true);
        TaczNpcFireUiTheme.drawInputFrame(graphics, inputX, top + 232,
                timingInputWidth, 18, false, true);
        TaczNpcFireUiTheme.drawInputFrame(graphics, inputX + 48, top + 278,
                responseCountWidth, 18, false, betrayalEnabled);
        TaczNpcFireUiTheme.drawInputFrame(graphics, inputX + 48, top + 300,
                responseCountWidth, 18, false, contractBreakEnabled);
        TaczNpcFireUiTheme.drawInputFrame(graphics, inputX, top + 322,
                timingInputWidth, 18, false, betrayalEnabled || contractBreakEnabled);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.mercenary_test.recall_windup_range"),
                inputX + timingInputWidth + 8, top + 215, 0xFFD7E9FF, false);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.mercenary_test.summon_windup_range"),
                inputX + timingInputWidth + 8, top + 237, 0xFFD7E9FF, false);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.mercenary_test.owner_hit_reset_window_range"),
                inputX + timingInputWidth + 8, top + 327, 0xFFD7E9FF, false);

        TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793,
                tr("screen.tacznpcfire.mercenary_test.hint"), innerX, top + 360, innerWidth,
                0xFFD7E9FF, 3);
        // Widgets are drawn last, so they appear on top of the panel, sections and frames.
        TaczNpcFireScreenRender.renderWidgets(
                this, graphics, mouseX, mouseY, partialTick);
    }

    private String permanentLabel() {
        return tr(permanentContract
                ? "screen.tacznpcfire.mercenary_test.enabled"
                : "screen.tacznpcfire.mercenary_test.disabled");
    }

    /**
     * Does nothing unless the lock state changed or inputsLocked was reset to null, so editability
     * is not pushed through reflection on every frame.
     */
    private void refreshInputLock() {
        boolean locked = aiLock.locked();
        if (inputsLocked != null && inputsLocked == locked) {
            return;
        }
        inputsLocked = locked;
        for (class_342 box : new class_342[]{
                costItemBox, costCountBox, durationBox,
                recallWindupBox, summonWindupBox}) {
            if (box != null) {
                setBoxEditable(box, !locked);
            }
        }
        // Duration is set a second time because a permanent contract keeps it read-only even when
        // unlocked.
        if (durationBox != null) {
            setBoxEditable(durationBox, !locked && !permanentContract);
        }
        updateOwnerResponseControls();
    }

    /**
     * Each value comes from its box, or from its initial string if the box is null, and is parsed
     * with its own fallback: count 1, duration 600, windups 1, betrayal hits 3, reset window 5,
     * contract break hits 6.
     */
    private void save() {
        if (aiLock.locked()) {
            return;
        }
        MercenaryTestConfigSnapshot snapshot = new MercenaryTestConfigSnapshot(
                hireable,
                costItemBox == null ? initialCostItem : getBoxValue(costItemBox),
                parseInt(costCountBox == null ? initialCostCount : getBoxValue(costCountBox), 1),
                permanentContract ? 0 : Math.max(1, parseInt(durationBox == null
                        ? initialDuration : getBoxValue(durationBox), 600)),
                parseInt(recallWindupBox == null
                        ? initialRecallWindup : getBoxValue(recallWindupBox), 1),
                parseInt(summonWindupBox == null
                        ? initialSummonWindup : getBoxValue(summonWindupBox), 1),
                betrayalEnabled,
                parseInt(betrayalHitBox == null
                        ? initialBetrayalHits : getBoxValue(betrayalHitBox), 3),
                parseInt(ownerHitResetWindowBox == null
                        ? initialOwnerHitResetWindow : getBoxValue(ownerHitResetWindowBox), 5),
                contractBreakEnabled,
                parseInt(contractBreakHitBox == null
                        ? initialContractBreakHits
                        : getBoxValue(contractBreakHitBox), 6));
        // Sending does not close the screen; only cancel, the close action or key 256 while locked
        // return to the parent.
        TaczNpcFireNetwork.saveMercenaryTestConfig(entityId, snapshot);
    }
}
