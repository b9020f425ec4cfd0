/*
 * A tabbed client-side editor for one booby trap: it keeps a working BoobyTrapSnapshot, builds
 * input widgets for it, and sends it through TaczNpcFireNetwork when saved. Each structural change
 * follows the same path: captureFields copies every live text box into the snapshot, the snapshot
 * is changed, and buildWidgets throws away all widgets and field references and rebuilds them from
 * the snapshot. Because of this, the snapshot and a few scroll, selection and flyout fields are
 * the only state that lasts across rebuilds. Overlays (the help tour, profile load, profile
 * save-as and the choice flyout) are checked in a fixed order before any ordinary widget gets
 * input. Every mouse position is divided by the render scale before hit tests, and drawing is
 * scaled up by the same factor. Server replies come back through receiveSaveResult,
 * receiveProfiles, receiveProfileSaveResult and receiveProfile.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.BoobyTrapEffectSnapshot;
import net.lorvifen.tacznpcfire.BoobyTrapProfileCodec;
import net.lorvifen.tacznpcfire.BoobyTrapProfileStorage;
import net.lorvifen.tacznpcfire.BoobyTrapSnapshot;
import net.lorvifen.tacznpcfire.BoobyTrapTypePolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.client.DwEditorNavigation;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_1291;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Package-private and final. Other classes in this package create it with a snapshot and a parent,
 * and call back into it through the receive methods, exportProfileJson and applyProfileJson.
 */
final class BoobyTrapEditorScreen extends class_437 {
    private static final int PANEL_WIDTH = 760;
    private static final int PANEL_HEIGHT = 478;
    /**
     * Used as the fixed height of the result-tab viewport. Content taller than this scrolls
     * instead of growing the panel.
     */
    private static final int TALLEST_CONTENT_HEIGHT = 296;
    private static final int PANEL_PADDING = 14;
    private static final int TAB_WIDTH = 160;
    private static final int TAB_HEIGHT = 22;
    private static final int TAB_GAP = 6;
    private static final int CONTENT_GAP = 10;
    private static final int LABEL_WIDTH = 112;
    private static final int CONTROL_HEIGHT = 18;
    private static final int SWITCH_WIDTH = 42;
    private static final int CHOICE_FLYOUT_ROW_HEIGHT = 22;
    /**
     * Upper bound on rows shown at once in a choice flyout. Longer lists get a scrollbar and keep
     * this height.
     */
    private static final int CHOICE_FLYOUT_VISIBLE_ROWS = 12;
    private static final int EFFECT_LIST_ROW_HEIGHT = 22;
    /**
     * The potion list shows three rows. A fourth effect makes the list scrollable and narrows each
     * row by 15 pixels for the scrollbar.
     */
    private static final int EFFECT_LIST_VISIBLE_ROWS = 3;
    private static final int RESULT_SECTION_GAP = 8;
    private static final int RESULT_QUICK_VIEW_WIDTH = 140;
    /**
     * Subtracted from the result viewport width, so the scrollbar drawn at the viewport's right
     * edge never covers section widgets.
     */
    private static final int RESULT_SCROLLBAR_GUTTER = 17;
    /**
     * Pixels moved per mouse-wheel notch on the result page. Only the sign of the wheel amount is
     * used, never its size.
     */
    private static final int RESULT_SCROLL_STEP = 24;

    /**
     * Null when the screen was opened from another BoobyTrapEditorScreen, so closing never leads
     * back into a second editor instance.
     */
    private final class_437 parent;
    /**
     * Tab navigation history, starting at tab 0. switchTab records each visit unless
     * restoringTabHistory is set during a back or forward replay.
     */
    private final DwEditorNavigation<Integer> tabHistory =
            new DwEditorNavigation<>(0);
    private boolean restoringTabHistory;
    private final BoobyTrapPasswordEditorState passwordEditorState;
    /**
     * The following lists are cleared at the start of every build and refilled by the builder
     * methods. renderScreen only draws what the latest build recorded.
     */
    private final List<SectionFrame> sections = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<DynamicTextLabel> dynamicLabels = new ArrayList<>();
    private final List<InputFrame> inputFrames = new ArrayList<>();
    /**
     * Widgets created while registeringResultScrollWidget is true. On the result tab they are
     * drawn clipped to the viewport and only get clicks when visible inside it.
     */
    private final Set<class_364> resultScrollWidgets = new HashSet<>();
    private final List<ResultQuickRegion> resultQuickRegions = new ArrayList<>();
    private final EditorHelpController helpController = new EditorHelpController();

    /**
     * The working copy being edited. It is replaced by the server's copy after a successful save
     * and by the decoded profile after a profile load.
     */
    private BoobyTrapSnapshot snapshot;
    private int tab;
    private boolean saving;
    /**
     * Once the user flips the armed switch, or the trap was already persisted, passwordChanged
     * stops arming the trap on its own when a usable password is typed.
     */
    private boolean armedManuallyChanged;
    /**
     * Set by the constructor so the first build focuses the password box. Cleared after that build
     * so later rebuilds do not steal focus.
     */
    private boolean focusPasswordAfterBuild;
    /**
     * Shown in the footer instead of the block location whenever it is not blank.
     */
    private String status = "";
    private String currentProfileName;
    /**
     * State of the profile load flyout. Its search box and layout are recreated on every build
     * while the flyout is open.
     */
    private boolean profileLoadOpen;
    private boolean profileLoadBusy;
    private String profileLoadSearch = "";
    private String profileLoadSelected = "";
    private int profileLoadScroll;
    private boolean profileLoadDragging;
    private int profileLoadDragOffset;
    private class_342 profileLoadSearchBox;
    private TaczNpcFireLoadFlyout.Layout profileLoadLayout;
    /**
     * Cleaned, de-duplicated and sorted profile names from the last receiveProfiles. The save-as
     * list shows them directly and the load flyout filters them by its search text.
     */
    private final List<String> profileSaveProfiles = new ArrayList<>();
    /**
     * Path text shown in both profile flyouts. Replaced only when receiveProfiles gets a non-blank
     * root.
     */
    private String profileSaveDisplayRoot = "config/lorvifen_warfare/booby_traps/profiles";
    private String profileSaveName = "";
    private boolean profileSaveAsOpen;
    private boolean profileSaveBusy;
    /**
     * Set by the first save-as press on a name that already exists. A second press with the same
     * name then sends the save. Editing the name or picking a list entry clears it.
     */
    private boolean profileSaveOverwriteArmed;
    private int profileSaveScroll;
    private class_342 profileSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout profileSaveLayout;
    /**
     * Not kept in range when effects are added or removed elsewhere. selectedEffect and
     * ensureSelectedEffectVisible clamp it lazily before it is used.
     */
    private int selectedEffectIndex;
    /**
     * Indices of ticked rows in the potion list. Out-of-range entries are pruned before every
     * removal and on each scroll clamp.
     */
    private final Set<Integer> checkedEffectIndices = new HashSet<>();
    /**
     * True only while buildResultBehavior builds its sections. registerResultScrollWidget reads it
     * to decide which widgets scroll with the result viewport.
     */
    private boolean registeringResultScrollWidget;
    /**
     * Result viewport geometry and content height, set by buildResultBehavior. The scrollbar,
     * quick-view panel and input filtering read these values, so they are only meaningful after
     * the result tab has been built.
     */
    private int resultViewportX;
    private int resultViewportY;
    private int resultViewportWidth;
    private int resultViewportHeight;
    private int resultContentHeight;
    private int resultScroll;
    private boolean resultScrollbarDragging;
    private int resultScrollbarDragOffset;
    /**
     * Which choice list is open. Its bounds are computed once in openChoiceFlyout and zeroed by
     * closeChoiceFlyout, and render and click code treat a zero width as closed.
     */
    private ChoiceFlyout choiceFlyout = ChoiceFlyout.NONE;
    private int choiceFlyoutX;
    private int choiceFlyoutY;
    private int choiceFlyoutWidth;
    private int choiceFlyoutHeight;
    private int choiceFlyoutListX;
    private int choiceFlyoutListY;
    private int choiceFlyoutListWidth;
    private int choiceFlyoutScroll;
    private boolean choiceFlyoutDragging;
    private int choiceFlyoutDragOffset;
    private class_342 choiceSearchBox;
    /**
     * Potion list bounds and scroll position, set while the potion section is built and read by
     * the list scrollbar and wheel handling.
     */
    private int effectListX;
    private int effectListY;
    private int effectListWidth;
    private int effectListHeight;
    private int effectListScroll;
    private boolean effectListDragging;
    private int effectListDragOffset;

    /**
     * References to the input boxes on the page currently shown. Boxes for other pages stay null,
     * and captureFields reads only non-null boxes, so hidden values are never overwritten.
     */
    private class_342 nameBox;
    private class_342 passwordBox;
    private class_342 closeSecondsBox;
    private class_342 attemptsBox;
    private class_342 windowBox;
    private class_342 lockoutBox;
    private class_342 failureValueBox;
    private class_342 explosionPowerBox;
    private class_342 cooldownBox;
    private class_342 delaySecondsBox;
    private class_342 knockbackHorizontalBox;
    private class_342 knockbackVerticalBox;
    private class_342 effectRadiusBox;
    private class_342 effectDurationBox;
    private class_342 effectAmplifierBox;
    private class_342 grenadeFuseBox;
    private class_342 grenadePowerBox;
    private class_342 grenadeAngleBox;
    private class_342 grenadeYawBox;
    private class_342 grenadePitchBox;
    private class_342 grenadeCountBox;

    /**
     * Created by addProfileToolbar on each build. updateSaveState enables it only when no save is
     * in flight and the snapshot passes BoobyTrapTypePolicy.requirementError.
     */
    private class_4185 saveButton;
    private class_4185 hoverHelpButton;

    /**
     * Works on snapshot.copy(), or defaults for a null snapshot, so edits only reach the caller's
     * object through an explicit save.
     */
    BoobyTrapEditorScreen(BoobyTrapSnapshot snapshot, class_437 parent) {
        super(TaczNpcFireText.literal(tr(
                "screen.tacznpcfire.booby_trap.editor.title")));
        this.snapshot = snapshot == null ? BoobyTrapSnapshot.defaults() : snapshot.copy();
        this.passwordEditorState = new BoobyTrapPasswordEditorState(this.snapshot.passwordChange);
        // Refuses another editor as parent, so back navigation from this screen never lands in a
        // second BoobyTrapEditorScreen.
        this.parent = parent instanceof BoobyTrapEditorScreen ? null : parent;
        this.currentProfileName = BoobyTrapProfileStorage.cleanProfileName(this.snapshot.displayName);
        // A persisted trap counts as manually armed, so typing a password does not flip its stored
        // armed state.
        this.armedManuallyChanged = this.snapshot.persisted;
        // A new trap of a password type opens on tab 1, where the password box is, and asks the
        // first build to focus that box.
        if (!this.snapshot.persisted
                && BoobyTrapSnapshot.isPasswordType(this.snapshot.type)) {
            this.tab = 1;
            this.focusPasswordAfterBuild = true;
        }
    }

    /**
     * Override hook that builds the whole widget tree through buildWidgets.
     */
    @Override
    protected void method_25426() {
        buildWidgets();
    }

    /**
     * Rebuilds the whole screen from the snapshot. Callers run captureFields first, because the
     * old boxes and their unsaved text are dropped here.
     */
    private void buildWidgets() {
        // The flyout boxes are about to be discarded, so their text is saved first.
        // addProfileLoadWidget and addProfileSaveAsWidget restore it when they run again below.
        if (profileLoadSearchBox != null) {
            profileLoadSearch = getBoxValue(profileLoadSearchBox);
        }
        if (profileSaveNameBox != null) {
            profileSaveName = getBoxValue(profileSaveNameBox);
        }
        this.method_37067();
        // Resets everything recorded by the previous build, so a page switch leaves no stale
        // labels, frames, help regions or quick-view hit areas behind.
        this.sections.clear();
        this.labels.clear();
        this.dynamicLabels.clear();
        this.inputFrames.clear();
        this.resultScrollWidgets.clear();
        this.resultQuickRegions.clear();
        this.helpController.clearRegions();
        clearFieldReferences();
        // Any rebuild closes an open choice flyout. applyChoice relies on this after it reads the
        // flyout kind.
        closeChoiceFlyout();
        int x = left();
        int y = top();
        int contentY = y + contentTopOffset();
        int tabY = y + 16;
        int contentX = contentX();
        int contentWidth = contentWidth();
        // The tab column sits to the left of the main panel, TAB_WIDTH plus an 8-pixel gap away
        // from it.
        int navigationX = x - TAB_WIDTH - 8;
        addTab(navigationX, tabY, 0,
                tr("screen.tacznpcfire.booby_trap.tab.basic"));
        // The second tab is named after the trap's behaviour for password types and is the trigger
        // tab for the other types. The third tab is security or result.
        addTab(navigationX, tabY + TAB_HEIGHT + TAB_GAP, 1,
                BoobyTrapSnapshot.isPasswordType(snapshot.type)
                        ? behaviorTabName()
                        : tr("screen.tacznpcfire.booby_trap.tab.trigger"));
        if (BoobyTrapSnapshot.isPasswordType(snapshot.type)) {
            addTab(navigationX, tabY + 56, 2,
                    tr("screen.tacznpcfire.booby_trap.tab.security"));
            // Keeps tab inside 0 to 2 after a type change. A stray higher value falls back to the
            // behaviour tab for password types and to the result tab for the other types.
            if (tab > 2) {
                tab = 1;
            }
        } else {
            addTab(navigationX, tabY + 56, 2,
                    tr("screen.tacznpcfire.booby_trap.tab.result"));
            if (tab > 2) {
                tab = 2;
            }
        }
        // Each tab index maps to exactly one builder, picked by tab and by whether the type is a
        // password type.
        if (tab == 0) {
            buildBasic(contentX, contentY, contentWidth);
        } else if (tab == 1 && BoobyTrapSnapshot.isPasswordType(snapshot.type)) {
            buildBehavior(contentX, contentY, contentWidth);
        } else if (tab == 1) {
            buildTriggerBehavior(contentX, contentY, contentWidth);
        } else if (tab == 2 && BoobyTrapSnapshot.isPasswordType(snapshot.type)) {
            buildSecurity(contentX, contentY, contentWidth);
        } else if (tab == 2) {
            buildResultBehavior(contentX, contentY, contentWidth);
        }
        // Toolbars are added after the page widgets and the flyout boxes are added after the
        // toolbars. saveButton must exist before updateSaveState runs below.
        addProfileToolbar(x, y);
        addHelpToolbar(x, y);
        if (profileLoadOpen) {
            addProfileLoadWidget();
        }
        if (profileSaveAsOpen) {
            addProfileSaveAsWidget();
        }
        updateSaveState();
        // The password box only exists on the password behaviour page. If the first build lands
        // elsewhere, the focus request waits for a build where the box exists.
        if (focusPasswordAfterBuild && passwordBox != null) {
            setBoxFocused(passwordBox, true);
            setFocusedWidget(passwordBox);
            focusPasswordAfterBuild = false;
        }
    }

    /**
     * Nulls every box and toolbar reference. Without this, captureFields would read boxes left
     * over from a page that is no longer shown.
     */
    private void clearFieldReferences() {
        nameBox = null;
        passwordBox = null;
        closeSecondsBox = null;
        attemptsBox = null;
        windowBox = null;
        lockoutBox = null;
        failureValueBox = null;
        explosionPowerBox = null;
        cooldownBox = null;
        delaySecondsBox = null;
        knockbackHorizontalBox = null;
        knockbackVerticalBox = null;
        effectRadiusBox = null;
        effectDurationBox = null;
        effectAmplifierBox = null;
        grenadeFuseBox = null;
        grenadePowerBox = null;
        grenadeAngleBox = null;
        grenadeYawBox = null;
        grenadePitchBox = null;
        grenadeCountBox = null;
        profileSaveNameBox = null;
        profileSaveLayout = null;
        profileLoadSearchBox = null;
        profileLoadLayout = null;
        saveButton = null;
        hoverHelpButton = null;
    }

    /**
     * General and access sections. The name responder writes to the snapshot on each keystroke,
     * and the access switches use rebuild false, so only updateSaveState runs after a toggle.
     */
    private void buildBasic(int x, int y, int width) {
        addSection(x, y, width, 90,
                "screen.tacznpcfire.booby_trap.section.general");
        int fieldWidth = basicControlWidth(width - 20);
        nameBox = addFieldRow(x + 10, y + 26, width - 20,
                "screen.tacznpcfire.booby_trap.name",
                snapshot.displayName, 64, LABEL_WIDTH, fieldWidth);
        setBoxResponder(nameBox, value -> snapshot.displayName = value);
        addTypeRow(x + 10, y + 52, width - 20);

        int accessY = y + 98;
        addSection(x, accessY, width, 100,
                "screen.tacznpcfire.booby_trap.section.access");
        int innerX = x + 10;
        int split = 18;
        // Splits the access row into two switch columns with an 18-pixel gap. For a width of 700:
        // (700 − 38 − 18) / 2 = 322 per column, and the second column starts 340 pixels after the
        // first.
        int half = (width - 38 - split) / 2;
        int secondX = innerX + half + split;
        addSwitchRow(innerX, accessY + 27, half,
                "screen.tacznpcfire.booby_trap.option.enabled",
                () -> snapshot.enabled,
                value -> snapshot.enabled = value, false);
        addSwitchRow(secondX, accessY + 27, half,
                "screen.tacznpcfire.booby_trap.option.armed",
                () -> snapshot.armed,
                value -> {
                    snapshot.armed = value;
                    armedManuallyChanged = true;
                }, false);
        addSwitchRow(innerX, accessY + 51, half,
                "screen.tacznpcfire.booby_trap.option.owner",
                () -> snapshot.ownerBypass,
                value -> snapshot.ownerBypass = value, false);
        addSwitchRow(secondX, accessY + 51, half,
                "screen.tacznpcfire.booby_trap.option.protect",
                () -> snapshot.breakProtection,
                value -> snapshot.breakProtection = value, false);
        addSwitchRow(innerX, accessY + 75, half,
                "screen.tacznpcfire.booby_trap.option.redstone",
                () -> snapshot.redstoneBypass,
                value -> snapshot.redstoneBypass = value, false);
        // The help body joins the readiness text and the flow text with a "|" and is evaluated
        // when shown, so it follows the current switch states.
        addHelpRegion(x, accessY, width, 100,
                "screen.tacznpcfire.booby_trap.section.access",
                () -> readinessText() + "|" + flowText(), true);
    }

    /**
     * Type selector row. The button opens the compact TYPE flyout anchored under itself, passing
     * its own x, y and width to openChoiceFlyout.
     */
    private void addTypeRow(int x, int y, int width) {
        labels.add(new TextLabel(tr(
                "screen.tacznpcfire.booby_trap.type"),
                x, y + 5, LABEL_WIDTH - 8, 0xFFE8EEF8, false));
        int controlX = x + LABEL_WIDTH;
        int controlWidth = basicControlWidth(width);
        method_37063(TaczNpcFireUiTheme.choiceButton(controlX, y, controlWidth, CONTROL_HEIGHT,
                typeName(snapshot.type),
                ignored -> openChoiceFlyout(ChoiceFlyout.TYPE, controlX, y, controlWidth)));
    }

    private void buildBehavior(int x, int y, int width) {
        if (BoobyTrapSnapshot.isPasswordType(snapshot.type)) {
            buildPasswordBehavior(x, y, width);
        } else {
            buildActionBehavior(x, y, width);
        }
    }

    /**
     * Authentication section and, for type 0, the door behaviour section. Password mode 0 allows
     * at most 12 characters that must all be digits, and mode 1 allows 32 characters of any kind.
     */
    private void buildPasswordBehavior(int x, int y, int width) {
        addSection(x, y, width, 104,
                "screen.tacznpcfire.booby_trap.section.authentication");
        passwordBox = addFieldRow(x + 10, y + 27, width - 110,
                "screen.tacznpcfire.booby_trap.password",
                passwordEditorState.visibleValue(),
                snapshot.passwordMode == 0 ? 12 : 32);
        if (snapshot.passwordMode == 0) {
            // allMatch on an empty stream is true, so the digits-only filter still lets the box be
            // emptied.
            setBoxFilter(passwordBox, value -> value.chars().allMatch(Character::isDigit));
        }
        // Each keystroke goes through passwordChanged, which updates the outgoing change and the
        // armed state right away instead of waiting for captureFields.
        setBoxResponder(passwordBox, this::passwordChanged);
        // Toggles a pending password clear. The label shows the cancel text while a clear is
        // pending.
        addButton(x + width - 92, y + 27, 82, CONTROL_HEIGHT,
                snapshot.clearPassword
                        ? tr("screen.tacznpcfire.booby_trap.clear_password.cancel")
                        : tr("screen.tacznpcfire.booby_trap.clear_password"),
                ignored -> togglePasswordClear());

        labels.add(new TextLabel(tr(
                "screen.tacznpcfire.booby_trap.password_mode"),
                x + 10, y + 57, LABEL_WIDTH - 8, 0xFFE8EEF8, false));
        int modeX = x + 10 + LABEL_WIDTH;
        int modeWidth = 104;
        // Two mode buttons. selectedLabel wraps the active one in brackets, and pressing the
        // active one is ignored by selectPasswordMode.
        addButton(modeX, y + 52, modeWidth, CONTROL_HEIGHT,
                selectedLabel(snapshot.passwordMode == 0,
                        tr("screen.tacznpcfire.booby_trap.password.keypad")),
                ignored -> selectPasswordMode(0));
        addButton(modeX + modeWidth + 5, y + 52, modeWidth, CONTROL_HEIGHT,
                selectedLabel(snapshot.passwordMode == 1,
                        tr("screen.tacznpcfire.booby_trap.password.keyboard")),
                ignored -> selectPasswordMode(1));
        // Case sensitivity is only offered in mode 1. Changing it throws away the configured
        // password and the pending change and disarms the trap, because the old password no longer
        // matches the new rule, and it rebuilds so the status label updates.
        if (snapshot.passwordMode == 1) {
            addSwitchRow(x + width - 126, y + 52, 116,
                    "screen.tacznpcfire.booby_trap.option.case",
                    () -> snapshot.caseSensitive,
                    value -> {
                        snapshot.caseSensitive = value;
                        snapshot.passwordConfigured = false;
                        passwordEditorState.resetForPolicyChange();
                        snapshot.passwordChange = "";
                        snapshot.armed = false;
                    }, true);
        }
        // Text and colour are suppliers read on every frame, so the password status follows
        // keystrokes without a rebuild.
        dynamicLabels.add(new DynamicTextLabel(
                this::passwordConfigurationText,
                this::passwordConfigurationColor,
                x + 10, y + 80, width - 20, false));
        // Only type 0 gets entrance, exit and close rows. The other password types attach the flow
        // help to the authentication section.
        if (snapshot.type == 0) {
            int behaviorY = y + 112;
            addSection(x, behaviorY, width, 130,
                    "screen.tacznpcfire.booby_trap.section.door_behavior");
            addChoiceRow(x + 10, behaviorY + 27, width - 20,
                    "screen.tacznpcfire.booby_trap.entrance", entranceName(snapshot.entranceMode),
                    ChoiceFlyout.DOOR_ENTRANCE);
            addChoiceRow(x + 10, behaviorY + 53, width - 20,
                    "screen.tacznpcfire.booby_trap.exit_policy", exitName(snapshot.exitPolicy),
                    ChoiceFlyout.DOOR_EXIT);
            addChoiceRow(x + 10, behaviorY + 79, width - 20,
                    "screen.tacznpcfire.booby_trap.close_policy", closeName(snapshot.closeMode),
                    ChoiceFlyout.DOOR_CLOSE);
            // closeName labels mode 0 as the timer option, so the seconds field exists only then,
            // and captureFields skips autoCloseSeconds for the other modes.
            if (snapshot.closeMode == 0) {
                closeSecondsBox = addFieldRow(x + 10, behaviorY + 105, width - 20,
                        "screen.tacznpcfire.booby_trap.close_seconds",
                        Integer.toString(snapshot.autoCloseSeconds), 3);
                setNumericFilter(closeSecondsBox);
            }
            addHelpRegion(x, behaviorY, width, 130,
                    "screen.tacznpcfire.booby_trap.section.door_behavior", this::flowText, true);
        } else {
            addHelpRegion(x, y, width, 104,
                    "screen.tacznpcfire.booby_trap.section.authentication", this::flowText, true);
        }
    }

    /**
     * Timing and lifecycle sections for types without a password. Type 3 adds a delay field and
     * two warning switches, which is why its timing section is 116 tall instead of 66.
     */
    private void buildTriggerBehavior(int x, int y, int width) {
        int timingHeight = snapshot.type == 3 ? 116 : 66;
        addSection(x, y, width, timingHeight,
                "screen.tacznpcfire.booby_trap.section.timing");
        addCycleRow(x + 10, y + 27, width - 20,
                "screen.tacznpcfire.booby_trap.trigger_event",
                triggerModeName(snapshot.triggerMode),
                () -> snapshot.triggerMode = snapshot.triggerMode == 0 ? 1 : 0);
        if (snapshot.type == 3) {
            delaySecondsBox = addFieldRow(x + 10, y + 53, width - 20,
                    "screen.tacznpcfire.booby_trap.delay_seconds",
                    number(snapshot.delayTicks / 20F), 6);
            setDecimalFilter(delaySecondsBox);
            int half = (width - 38) / 2;
            addSwitchRow(x + 10, y + 81, half,
                    "screen.tacznpcfire.booby_trap.warning_sound",
                    () -> snapshot.warningSound,
                    value -> snapshot.warningSound = value, false);
            addSwitchRow(x + 20 + half, y + 81, half,
                    "screen.tacznpcfire.booby_trap.warning_particles",
                    () -> snapshot.warningParticles,
                    value -> snapshot.warningParticles = value, false);
        }
        addHelpRegion(x, y, width, timingHeight,
                "screen.tacznpcfire.booby_trap.section.timing",
                () -> snapshot.type == 3
                        ? flowText()
                        : tr(snapshot.type == 4
                                ? "screen.tacznpcfire.booby_trap.timing.grenade"
                                : "screen.tacznpcfire.booby_trap.timing.instant"), true);
        // The lifecycle section follows the timing section with an 8-pixel gap. It is 88 tall when
        // single use, with no cooldown row, and 114 tall otherwise.
        int lifecycleY = y + timingHeight + 8;
        int lifecycleHeight = snapshot.oneShot ? 88 : 114;
        addSection(x, lifecycleY, width, lifecycleHeight,
                "screen.tacznpcfire.booby_trap.section.lifecycle");
        // Single use rebuilds on toggle so the cooldown field appears or disappears with it.
        addSwitchRow(x + 10, lifecycleY + 27, width - 20,
                "screen.tacznpcfire.booby_trap.option.single_use",
                () -> snapshot.oneShot,
                value -> snapshot.oneShot = value, true);
        addSwitchRow(x + 10, lifecycleY + 53, width - 20,
                "screen.tacznpcfire.booby_trap.option.remove_block",
                () -> snapshot.removeBlockAfterTrigger,
                value -> snapshot.removeBlockAfterTrigger = value, false);
        if (!snapshot.oneShot) {
            cooldownBox = addFieldRow(x + 10, lifecycleY + 79, width - 20,
                    "screen.tacznpcfire.booby_trap.cooldown",
                    Integer.toString(snapshot.cooldownSeconds), 4);
            setNumericFilter(cooldownBox);
        }
        addHelpRegion(x, lifecycleY, width, lifecycleHeight,
                "screen.tacznpcfire.booby_trap.section.lifecycle", this::flowText, true);
    }

    /**
     * Type 4 gets the grenade controls and every other type gets the explosion controls. Both
     * appear as the first section of the result tab.
     */
    private void buildActionBehavior(int x, int y, int width) {
        if (snapshot.type == 4) {
            buildGrenadeBehavior(x, y, width);
        } else {
            buildExplosionAction(x, y, width);
        }
    }

    /**
     * Height 112 must match resultActionSectionHeight for types other than 4, or the next result
     * section would overlap this one or leave a gap.
     */
    private void buildExplosionAction(int x, int y, int width) {
        addSection(x, y, width, 112,
                "screen.tacznpcfire.booby_trap.section.explosion");
        explosionPowerBox = addFieldRow(x + 10, y + 27, width - 20,
                "screen.tacznpcfire.booby_trap.explosion_power",
                number(snapshot.explosionPower), 5);
        setDecimalFilter(explosionPowerBox);
        addSwitchRow(x + 10, y + 55, width - 20,
                "screen.tacznpcfire.booby_trap.option.break_blocks",
                () -> snapshot.explosionBlockDamage,
                value -> snapshot.explosionBlockDamage = value, false);
        addSwitchRow(x + 10, y + 81, width - 20,
                "screen.tacznpcfire.booby_trap.option.create_fire",
                () -> snapshot.explosionFire,
                value -> snapshot.explosionFire = value, false);
        addHelpRegion(x, y, width, 112,
                "screen.tacznpcfire.booby_trap.section.explosion", this::flowText, true);
    }

    /**
     * Launch mode 2 adds yaw and pitch rows, growing the section from 218 to 270.
     * resultActionSectionHeight repeats these numbers for the result-tab offsets.
     */
    private void buildGrenadeBehavior(int x, int y, int width) {
        boolean fixed = snapshot.grenadeLaunchMode == 2;
        int height = fixed ? 270 : 218;
        addSection(x, y, width, height,
                "screen.tacznpcfire.booby_trap.section.grenade");
        // cycleThrowable runs between captureFields and buildWidgets through addCycleRow, so typed
        // grenade values survive the change.
        addCycleRow(x + 10, y + 27, width - 20,
                "screen.tacznpcfire.booby_trap.grenade_type",
                snapshot.grenadeThrowableId, this::cycleThrowable);
        grenadeFuseBox = addFieldRow(x + 10, y + 53, width - 20,
                "screen.tacznpcfire.booby_trap.grenade_fuse_seconds",
                number(snapshot.grenadeFuseTicks / 20F), 6);
        grenadePowerBox = addFieldRow(x + 10, y + 79, width - 20,
                "screen.tacznpcfire.booby_trap.grenade_power",
                number(snapshot.grenadePower), 5);
        grenadeAngleBox = addFieldRow(x + 10, y + 105, width - 20,
                "screen.tacznpcfire.booby_trap.grenade_angle",
                number(snapshot.grenadeAngle), 5);
        setDecimalFilter(grenadeFuseBox);
        setDecimalFilter(grenadePowerBox);
        setDecimalFilter(grenadeAngleBox);
        // The launch mode cycles 0, 1, 2, 0. Reaching or leaving 2 adds or removes the yaw and
        // pitch rows on the rebuild.
        addCycleRow(x + 10, y + 131, width - 20,
                "screen.tacznpcfire.booby_trap.grenade_direction",
                grenadeModeName(snapshot.grenadeLaunchMode),
                () -> snapshot.grenadeLaunchMode =
                        (snapshot.grenadeLaunchMode + 1) % 3);
        // Max length 1 with the digit filter limits the count box to a single digit from 0 to 9.
        grenadeCountBox = addFieldRow(x + 10, y + 157, width - 20,
                "screen.tacznpcfire.booby_trap.grenade_count",
                Integer.toString(snapshot.grenadeCount), 1);
        setNumericFilter(grenadeCountBox);
        addSwitchRow(x + 10, y + 183, width - 20,
                "screen.tacznpcfire.booby_trap.option.break_blocks",
                () -> snapshot.explosionBlockDamage,
                value -> snapshot.explosionBlockDamage = value, false);
        if (fixed) {
            grenadeYawBox = addFieldRow(x + 10, y + 209, width - 20,
                    "screen.tacznpcfire.booby_trap.grenade_yaw",
                    number(snapshot.grenadeYaw), 7);
            grenadePitchBox = addFieldRow(x + 10, y + 235, width - 20,
                    "screen.tacznpcfire.booby_trap.grenade_pitch",
                    number(snapshot.grenadePitch), 7);
            // Yaw and pitch are the only fields that accept a leading minus sign.
            setSignedDecimalFilter(grenadeYawBox);
            setSignedDecimalFilter(grenadePitchBox);
        }
    }

    /**
     * Stacks the action, launch and potion sections in one scrolling column. With the 112-tall
     * explosion section, launch starts at 120 and potion at 120 + 164 + 8 = 292, so the content is
     * 562 tall. Against the 296-pixel viewport the maximum scroll is 266.
     */
    private void buildResultBehavior(int x, int y, int width) {
        resultViewportX = x;
        resultViewportY = y;
        // The viewport leaves room for the quick-view panel on the right but is never narrower
        // than 220.
        resultViewportWidth = Math.max(
                220,
                width - RESULT_QUICK_VIEW_WIDTH - 8);
        resultViewportHeight = TALLEST_CONTENT_HEIGHT;
        int actionWidth = resultViewportWidth - RESULT_SCROLLBAR_GUTTER;
        int launchOffset = resultActionSectionHeight() + RESULT_SECTION_GAP;
        int potionOffset = launchOffset + 164 + RESULT_SECTION_GAP;
        resultContentHeight = potionOffset + potionSectionHeight(selectedEffect() != null);
        // Clamped before any section is placed. A shorter layout after a type or launch-mode
        // change cannot then leave the view scrolled past the end.
        resultScroll = Math.max(0, Math.min(resultScroll, maxResultScroll()));
        // Every widget created inside this block is tagged as scrolling content. The finally block
        // clears the flag even if building throws, so toolbar widgets added later are never
        // clipped.
        registeringResultScrollWidget = true;
        try {
            buildActionBehavior(x, y - resultScroll, actionWidth);
            buildKnockbackEffects(x, y + launchOffset - resultScroll, actionWidth);
            buildPotionEffects(x, y + potionOffset - resultScroll, actionWidth);
        } finally {
            registeringResultScrollWidget = false;
        }
    }

    /**
     * Height of the first result section. It must stay in step with buildExplosionAction (112) and
     * buildGrenadeBehavior (218, or 270 when fixed).
     */
    private int resultActionSectionHeight() {
        if (snapshot.type != 4) {
            return 112;
        }
        return snapshot.grenadeLaunchMode == 2 ? 270 : 218;
    }

    /**
     * Scroll offset where a result section starts, with the index clamped to 0–2. For a non-fixed
     * grenade: section 0 is at 0, section 1 at 226, and section 2 at 226 + 164 + 8 = 398.
     */
    private int resultSectionOffset(int section) {
        int launchOffset = resultActionSectionHeight() + RESULT_SECTION_GAP;
        return switch (Math.max(0, Math.min(resultSectionCount() - 1, section))) {
            case 1 -> launchOffset;
            case 2 -> launchOffset + 164 + RESULT_SECTION_GAP;
            default -> 0;
        };
    }

    /**
     * Zero when everything fits, which turns off the result scrollbar, its clicks and wheel
     * scrolling.
     */
    private int maxResultScroll() {
        return Math.max(0, resultContentHeight - resultViewportHeight);
    }

    /**
     * Launch section, 164 tall with rows from 27 to 131. resultSectionOffset and
     * buildResultBehavior use the same 164 to place the potion section.
     */
    private void buildKnockbackEffects(int x, int y, int width) {
        addSection(x, y, width, 164,
                "screen.tacznpcfire.booby_trap.section.launch");
        addSwitchRow(x + 10, y + 27, width - 20,
                "screen.tacznpcfire.booby_trap.knockback_enabled",
                () -> snapshot.knockbackEnabled,
                value -> snapshot.knockbackEnabled = value, false);
        addCycleRow(x + 10, y + 53, width - 20,
                "screen.tacznpcfire.booby_trap.effect_targets",
                targetName(snapshot.knockbackTarget),
                () -> snapshot.knockbackTarget =
                        (snapshot.knockbackTarget + 1) % 3);
        knockbackHorizontalBox = addFieldRow(x + 10, y + 79, width - 20,
                "screen.tacznpcfire.booby_trap.knockback_horizontal",
                number(snapshot.knockbackHorizontal), 5);
        knockbackVerticalBox = addFieldRow(x + 10, y + 105, width - 20,
                "screen.tacznpcfire.booby_trap.knockback_vertical",
                number(snapshot.knockbackVertical), 5);
        effectRadiusBox = addFieldRow(x + 10, y + 131, width - 20,
                "screen.tacznpcfire.booby_trap.effect_radius",
                number(snapshot.effectRadius), 5);
        setDecimalFilter(knockbackHorizontalBox);
        setDecimalFilter(knockbackVerticalBox);
        setDecimalFilter(effectRadiusBox);
    }

    /**
     * Potion section: target and particle rows, a three-row list with add and remove buttons, and
     * an editor for the selected effect. With no effects only a placeholder is shown, so the
     * duration and level boxes stay null and captureFields skips them.
     */
    private void buildPotionEffects(int x, int y, int width) {
        BoobyTrapEffectSnapshot effect = selectedEffect();
        addSection(x, y, width,
                potionSectionHeight(effect != null),
                "screen.tacznpcfire.booby_trap.section.potion_effects");
        addCycleRow(x + 10, y + 27, width - 20,
                "screen.tacznpcfire.booby_trap.effect_targets",
                targetName(snapshot.effectTarget),
                () -> snapshot.effectTarget = (snapshot.effectTarget + 1) % 3);
        addSwitchRow(x + 10, y + 53, width - 20,
                "screen.tacznpcfire.booby_trap.effect_particles",
                () -> snapshot.effectParticles,
                value -> snapshot.effectParticles = value, false);

        String listLabel = tr("screen.tacznpcfire.booby_trap.effect.list")
                + "  " + effectCounter();
        effectListX = x + 10;
        effectListY = y + 102;
        effectListWidth = width - 20;
        effectListHeight = EFFECT_LIST_ROW_HEIGHT * EFFECT_LIST_VISIBLE_ROWS;
        int detailX = x + 10;
        int detailWidth = width - 20;
        // The add and remove buttons go after the list caption, but never so far right that the
        // pair spills past the list.
        int actionX = effectActionStart(
                effectListX,
                effectListWidth,
                field_22793.method_1727(listLabel));
        labels.add(new TextLabel(
                listLabel,
                effectListX,
                y + 82,
                Math.max(20, actionX - effectListX - 4),
                0xFFE8EEF8,
                false));
        addButton(actionX, y + 77, 32, CONTROL_HEIGHT, "+",
                ignored -> addEffect());
        addButton(actionX + 34, y + 77, 32, CONTROL_HEIGHT, "-",
                ignored -> removeEffect());

        labels.add(new TextLabel(
                tr("screen.tacznpcfire.booby_trap.effect.editor"),
                detailX,
                y + 177,
                detailWidth,
                0xFFE8EEF8,
                false));
        // Clamped here as well as after removals, because the list may have shrunk since the
        // scroll position was last set.
        clampEffectListScroll();
        boolean scrollable = snapshot.potionEffects.size() > EFFECT_LIST_VISIBLE_ROWS;
        // With more than three effects, rows give up 15 pixels so the list scrollbar does not
        // overlap them.
        int rowWidth = effectListWidth - (scrollable ? 15 : 0);
        for (int row = 0; row < EFFECT_LIST_VISIBLE_ROWS; row++) {
            // Only the rows in view get widgets. The lambdas capture this loop's index, so each
            // checkbox and select button keeps acting on its own effect until the next rebuild.
            int index = effectListScroll + row;
            if (index >= snapshot.potionEffects.size()) {
                break;
            }
            int rowY = effectListY + row * EFFECT_LIST_ROW_HEIGHT;
            // The tick box shows its state through a supplier reading checkedEffectIndices, so
            // toggling it needs no rebuild.
            class_4185 checkBox = TaczNpcFireUiTheme.checkboxButton(
                    effectListX,
                    rowY,
                    20,
                    20,
                    effectListRowLabel(snapshot.potionEffects.get(index), index),
                    () -> checkedEffectIndices.contains(index),
                    ignored -> toggleEffectChecked(index));
            method_37063(checkBox);
            registerResultScrollWidget(checkBox);
            addSelectedButton(effectListX + 22, rowY,
                    Math.max(20, rowWidth - 22), 20,
                    effectListRowLabel(snapshot.potionEffects.get(index), index),
                    () -> index == selectedEffectIndex,
                    ignored -> selectEffectIndex(index));
        }

        if (effect == null) {
            labels.add(new TextLabel(
                    tr("screen.tacznpcfire.booby_trap.effect.empty"),
                    detailX,
                    y + 194,
                    detailWidth,
                    0xFFC9DEFF,
                    true));
            return;
        }
        addEffectChoiceRow(detailX, y + 190, detailWidth, effect);
        effectDurationBox = addFieldRow(detailX, y + 216, detailWidth,
                "screen.tacznpcfire.booby_trap.effect.duration_seconds",
                number(effect.durationTicks / 20F), 7);
        effectAmplifierBox = addFieldRow(detailX, y + 242, detailWidth,
                "screen.tacznpcfire.booby_trap.effect.level",
                Integer.toString(effect.amplifier + 1), 3);
        setDecimalFilter(effectDurationBox);
        setNumericFilter(effectAmplifierBox);
    }

    /**
     * Attempt limits and the failure response. All three attempt rows share one label width, sized
     * to the longest translated label.
     */
    private void buildSecurity(int x, int y, int width) {
        addSection(x, y, width, 104,
                "screen.tacznpcfire.booby_trap.section.attempts");
        int rowWidth = width - 20;
        int labelWidth = securityLabelWidth(rowWidth,
                field_22793.method_1727(tr("screen.tacznpcfire.booby_trap.max_attempts")),
                field_22793.method_1727(tr("screen.tacznpcfire.booby_trap.attempt_window")),
                field_22793.method_1727(tr("screen.tacznpcfire.booby_trap.lockout")));
        attemptsBox = addFieldRow(x + 10, y + 27, width - 20,
                "screen.tacznpcfire.booby_trap.max_attempts",
                Integer.toString(snapshot.maxAttempts), 2, labelWidth);
        windowBox = addFieldRow(x + 10, y + 53, width - 20,
                "screen.tacznpcfire.booby_trap.attempt_window",
                Integer.toString(snapshot.attemptWindowSeconds), 3, labelWidth);
        lockoutBox = addFieldRow(x + 10, y + 79, width - 20,
                "screen.tacznpcfire.booby_trap.lockout",
                Integer.toString(snapshot.lockoutSeconds), 4, labelWidth);
        setNumericFilter(attemptsBox);
        setNumericFilter(windowBox);
        setNumericFilter(lockoutBox);

        int failureY = y + 112;
        // The explosion failure action (2) adds a row of three switches, which grows the section
        // from 88 to 130.
        int failureHeight = snapshot.failureAction == 2 ? 130 : 88;
        addSection(x, failureY, width, failureHeight,
                "screen.tacznpcfire.booby_trap.section.failure");
        addCycleRow(x + 10, failureY + 27, width - 20,
                "screen.tacznpcfire.booby_trap.failure_action",
                failureName(snapshot.failureAction),
                () -> snapshot.failureAction = (snapshot.failureAction + 1) % 3);
        // Damage (1) and explosion power (2) share failureValueBox. captureFields checks
        // failureAction to decide which snapshot field gets the value.
        if (snapshot.failureAction == 1) {
            failureValueBox = addFieldRow(x + 10, failureY + 53, width - 20,
                    "screen.tacznpcfire.booby_trap.failure_damage",
                    number(snapshot.failureDamage), 5);
            setDecimalFilter(failureValueBox);
        } else if (snapshot.failureAction == 2) {
            failureValueBox = addFieldRow(x + 10, failureY + 53, width - 20,
                    "screen.tacznpcfire.booby_trap.failure_power",
                    number(snapshot.failureExplosionPower), 5);
            setDecimalFilter(failureValueBox);
            int innerWidth = width - 20;
            int gap = 8;
            // Three equal switches with two 8-pixel gaps. For an inner width of 680 each switch
            // gets (680 − 16) / 3 = 221.
            int switchWidth = (innerWidth - gap * 2) / 3;
            addSwitchRow(x + 10, failureY + 81, switchWidth,
                    "screen.tacznpcfire.booby_trap.option.blocks",
                    () -> snapshot.failureBlockDamage,
                    value -> snapshot.failureBlockDamage = value, false);
            addSwitchRow(x + 10 + switchWidth + gap, failureY + 81, switchWidth,
                    "screen.tacznpcfire.booby_trap.option.fire",
                    () -> snapshot.failureFire,
                    value -> snapshot.failureFire = value, false);
            addSwitchRow(x + 10 + (switchWidth + gap) * 2, failureY + 81, switchWidth,
                    "screen.tacznpcfire.booby_trap.option.remove",
                    () -> snapshot.failureRemovesTrap,
                    value -> snapshot.failureRemovesTrap = value, false);
        }
        addHelpRegion(x, failureY, width, failureHeight,
                "screen.tacznpcfire.booby_trap.section.failure",
                () -> tr("screen.tacznpcfire.booby_trap.failure.summary"), true);
    }

    /**
     * Switches the trap type using the policy's preset. Unsupported types and the current type are
     * ignored.
     */
    private void selectType(int type) {
        if (!BoobyTrapTypePolicy.supports(snapshot.availableTypes, type)
                || snapshot.type == type) {
            return;
        }
        // Typed values are captured before applyPreset, so the preset starts from current values
        // and not from the last rebuild.
        captureFields();
        BoobyTrapTypePolicy.applyPreset(snapshot, type);
        passwordEditorState.resetForPolicyChange();
        snapshot.passwordChange = "";
        // Clearing the manual flag lets a password typed after the type change arm the trap again.
        // The password state is reset so no old change is sent.
        armedManuallyChanged = false;
        focusPasswordAfterBuild = false;
        status = tr("message.tacznpcfire.booby_trap.preset_applied");
        buildWidgets();
    }

    /**
     * Advances to the next throwable id, wrapping at the end. An id not in the list has indexOf −1
     * and moves to the first entry: (−1 + 1 + 3) % 3 = 0 for three choices. With no choices the id
     * is set to a fixed default.
     */
    private void cycleThrowable() {
        List<String> choices = snapshot.availableThrowableIds;
        if (choices.isEmpty()) {
            snapshot.grenadeThrowableId = "lrtactical:m67";
            return;
        }
        int index = choices.indexOf(snapshot.grenadeThrowableId);
        snapshot.grenadeThrowableId = choices.get(
                (index + 1 + choices.size()) % choices.size());
    }

    /**
     * Opens one choice list. TYPE uses a compact dropdown sized to its button, and the other kinds
     * use the centred panel from TaczNpcFireFlyoutMetrics. Fields are captured first, because
     * applying a choice rebuilds.
     */
    private void openChoiceFlyout(ChoiceFlyout kind,
                                  int buttonX,
                                  int buttonY,
                                  int buttonWidth) {
        if (kind == null || kind == ChoiceFlyout.NONE) {
            closeChoiceFlyout();
            return;
        }
        captureFields();
        choiceFlyout = kind;
        List<ChoiceOption> choices = choiceOptions(kind);
        // Between 1 and 12 rows are shown, so an empty list still has room for the "no results"
        // text.
        int visibleRows = Math.max(
                1,
                Math.min(CHOICE_FLYOUT_VISIBLE_ROWS, Math.max(1, choices.size())));
        if (kind == ChoiceFlyout.TYPE) {
            CompactChoiceFlyout surface = compactChoiceFlyout(
                    editorWidth(),
                    editorHeight(),
                    buttonX,
                    buttonY,
                    buttonWidth,
                    visibleRows);
            choiceFlyoutX = surface.x();
            choiceFlyoutY = surface.y();
            choiceFlyoutWidth = surface.width();
            choiceFlyoutHeight = surface.height();
            choiceFlyoutListX = choiceFlyoutX + 2;
            choiceFlyoutListY = choiceFlyoutY + 2;
            choiceFlyoutListWidth = Math.max(1, choiceFlyoutWidth - 4);
        } else {
            TaczNpcFireFlyoutMetrics.Panel frame =
                    TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
            choiceFlyoutWidth = frame.width();
            choiceFlyoutHeight = frame.height();
            choiceFlyoutX = frame.x();
            choiceFlyoutY = frame.y();
            choiceFlyoutListX = choiceFlyoutX + 8;
            // The title takes the first 22 pixels. The potion list starts 26 pixels lower to leave
            // room for its search box.
            choiceFlyoutListY = choiceFlyoutY + 22
                    + (kind == ChoiceFlyout.POTION_EFFECT ? 26 : 0);
            choiceFlyoutListWidth = choiceFlyoutWidth - 16;
        }
        if (kind == ChoiceFlyout.POTION_EFFECT) {
            // The search box lives only while the flyout is open. Any edit resets the scroll,
            // since the filtered list changes, and closeChoiceFlyout drops it.
            choiceSearchBox = new DwEditorTextField(
                    field_22793, choiceFlyoutX + 8, choiceFlyoutY + 24,
                    choiceFlyoutWidth - 16, 18,
                    TaczNpcFireText.literal(tr(
                            "screen.tacznpcfire.booby_trap.search")));
            setBoxMaxLength(choiceSearchBox, 96);
            setBoxBordered(choiceSearchBox, false);
            setBoxResponder(choiceSearchBox, ignored -> choiceFlyoutScroll = 0);
            method_37063(choiceSearchBox);
            setBoxFocused(choiceSearchBox, true);
            setFocusedWidget(choiceSearchBox);
        }
        // Opens scrolled so the current choice sits near the middle. For 30 choices, 12 rows and
        // the current choice at 20: min(18, 20 − 6) = 14.
        int selected = selectedChoiceIndex(kind, choices);
        int maximum = Math.max(0, choices.size() - visibleRows);
        choiceFlyoutScroll = Math.max(
                0,
                Math.min(maximum, selected - visibleRows / 2));
    }

    /**
     * Zeroes every flyout field, because render and click code treat a zero width as closed. The
     * search box has field_22764 and field_22763 cleared and is unfocused before the reference is
     * dropped.
     */
    private void closeChoiceFlyout() {
        if (choiceSearchBox != null) {
            setBoxFocused(choiceSearchBox, false);
            choiceSearchBox.field_22764 = false;
            choiceSearchBox.field_22763 = false;
            choiceSearchBox = null;
        }
        choiceFlyout = ChoiceFlyout.NONE;
        choiceFlyoutX = 0;
        choiceFlyoutY = 0;
        choiceFlyoutWidth = 0;
        choiceFlyoutHeight = 0;
        choiceFlyoutListX = 0;
        choiceFlyoutListY = 0;
        choiceFlyoutListWidth = 0;
        choiceFlyoutScroll = 0;
        choiceFlyoutDragging = false;
        choiceFlyoutDragOffset = 0;
    }

    /**
     * Builds a fresh option list on every call, including each frame and each click, so the potion
     * list always reflects the registry contents and the current search text.
     */
    private List<ChoiceOption> choiceOptions(ChoiceFlyout kind) {
        List<ChoiceOption> choices = new ArrayList<>();
        if (kind == ChoiceFlyout.TYPE) {
            // Types are listed in the order 0, 2, 1, 3, 4, skipping any the target does not
            // support.
            int[] order = {0, 2, 1, 3, 4};
            for (int value : order) {
                if (!BoobyTrapTypePolicy.supports(snapshot.availableTypes, value)) {
                    continue;
                }
                choices.add(new ChoiceOption(value, "", typeName(value)));
            }
            return choices;
        }
        if (kind == ChoiceFlyout.DOOR_ENTRANCE) {
            choices.add(new ChoiceOption(0, "", entranceName(0)));
            choices.add(new ChoiceOption(1, "", entranceName(1)));
            choices.add(new ChoiceOption(2, "", entranceName(2)));
            return choices;
        }
        if (kind == ChoiceFlyout.DOOR_EXIT) {
            choices.add(new ChoiceOption(0, "", exitName(0)));
            choices.add(new ChoiceOption(1, "", exitName(1)));
            choices.add(new ChoiceOption(2, "", exitName(2)));
            return choices;
        }
        if (kind == ChoiceFlyout.DOOR_CLOSE) {
            // The close options list mode 1 first, then 0, then 2.
            choices.add(new ChoiceOption(1, "", closeName(1)));
            choices.add(new ChoiceOption(0, "", closeName(0)));
            choices.add(new ChoiceOption(2, "", closeName(2)));
            return choices;
        }
        if (kind == ChoiceFlyout.POTION_EFFECT) {
            // Uses the translated name with the id in brackets when a translation exists, and the
            // bare id when the lookup returns the key unchanged. Options keep type −1 and store
            // the id in value.
            for (class_2960 id : class_7923.field_41174.method_10235()) {
                class_1291 effect = class_7923.field_41174.method_10223(id);
                if (id == null || effect == null) {
                    continue;
                }
                String translated = tr(effect.method_5567());
                String label = translated.equals(effect.method_5567())
                        ? id.toString()
                        : translated + "  [" + id + "]";
                choices.add(new ChoiceOption(-1, id.toString(), label));
            }
            // Sorted before filtering, so search results keep alphabetical order ignoring case.
            choices.sort(Comparator.comparing(
                    ChoiceOption::label,
                    String.CASE_INSENSITIVE_ORDER));
            String query = choiceSearchBox == null ? "" : getBoxValue(choiceSearchBox);
            choices.removeIf(choice -> !matchesChoiceSearch(
                    choice.label,
                    choice.value,
                    query));
        }
        return choices;
    }

    /**
     * Case-insensitive substring search over the label and the value. The query is trimmed, and a
     * blank or null query matches everything. "SPEED " matches an option whose value is
     * "minecraft:speed".
     */
    static boolean matchesChoiceSearch(String label, String value, String query) {
        String normalizedQuery = query == null
                ? ""
                : query.trim().toLowerCase(Locale.ROOT);
        if (normalizedQuery.isEmpty()) {
            return true;
        }
        String normalizedLabel = label == null
                ? ""
                : label.toLowerCase(Locale.ROOT);
        String normalizedValue = value == null
                ? ""
                : value.toLowerCase(Locale.ROOT);
        return normalizedLabel.contains(normalizedQuery)
                || normalizedValue.contains(normalizedQuery);
    }

    /**
     * Index of the option that matches the current snapshot value, or 0 when none does, for
     * example an effect id missing from a filtered list.
     */
    private int selectedChoiceIndex(ChoiceFlyout kind, List<ChoiceOption> choices) {
        for (int i = 0; i < choices.size(); i++) {
            if (isChoiceSelected(kind, choices.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Integer kinds compare ChoiceOption.type with the matching snapshot field. Potion effects
     * compare the selected effect's id with the option value, ignoring case.
     */
    private boolean isChoiceSelected(ChoiceFlyout kind, ChoiceOption choice) {
        if (kind == ChoiceFlyout.TYPE) {
            return choice.type == snapshot.type;
        }
        if (kind == ChoiceFlyout.DOOR_ENTRANCE) {
            return choice.type == snapshot.entranceMode;
        }
        if (kind == ChoiceFlyout.DOOR_EXIT) {
            return choice.type == snapshot.exitPolicy;
        }
        if (kind == ChoiceFlyout.DOOR_CLOSE) {
            return choice.type == snapshot.closeMode;
        }
        BoobyTrapEffectSnapshot effect = selectedEffect();
        return kind == ChoiceFlyout.POTION_EFFECT
                && effect != null
                && effect.effectId.equalsIgnoreCase(choice.value);
    }

    /**
     * Reads the kind before closing, because closeChoiceFlyout resets it to NONE. The door kinds
     * set their field and rebuild without capturing again, since openChoiceFlyout already
     * captured.
     */
    private void applyChoice(ChoiceOption choice) {
        ChoiceFlyout kind = choiceFlyout;
        closeChoiceFlyout();
        if (kind == ChoiceFlyout.TYPE) {
            selectType(choice.type);
            return;
        }
        if (kind == ChoiceFlyout.DOOR_ENTRANCE) {
            snapshot.entranceMode = choice.type;
            buildWidgets();
            return;
        }
        if (kind == ChoiceFlyout.DOOR_EXIT) {
            snapshot.exitPolicy = choice.type;
            buildWidgets();
            return;
        }
        if (kind == ChoiceFlyout.DOOR_CLOSE) {
            snapshot.closeMode = choice.type;
            buildWidgets();
            return;
        }
        // Effect fields are captured again before the id changes, so typed duration or level
        // values stay on the selected effect. normalize then runs on the updated effect.
        if (kind == ChoiceFlyout.POTION_EFFECT) {
            captureFields();
            BoobyTrapEffectSnapshot effect = selectedEffect();
            if (effect != null) {
                effect.effectId = choice.value;
                effect.normalize();
            }
            buildWidgets();
        }
    }

    /**
     * Display text for an effect id, built the same way as the flyout labels. An unparsable id
     * makes the parse throw and the raw text is returned, or "" for null. An id with no registered
     * effect is also returned unchanged.
     */
    private String effectChoiceLabel(String value) {
        try {
            class_2960 id = class_2960.method_60654(value);
            class_1291 effect = class_7923.field_41174.method_10223(id);
            if (effect == null) {
                return value;
            }
            String translated = tr(effect.method_5567());
            return translated.equals(effect.method_5567())
                    ? id.toString()
                    : translated + "  [" + id + "]";
        } catch (RuntimeException ignored) {
            return value == null ? "" : value;
        }
    }

    private String choiceFlyoutTitle(ChoiceFlyout kind) {
        return switch (kind) {
            case TYPE -> tr("screen.tacznpcfire.booby_trap.type");
            case POTION_EFFECT -> tr("screen.tacznpcfire.booby_trap.effect.id");
            case DOOR_ENTRANCE ->
                    tr("screen.tacznpcfire.booby_trap.entrance");
            case DOOR_EXIT ->
                    tr("screen.tacznpcfire.booby_trap.exit_policy");
            case DOOR_CLOSE ->
                    tr("screen.tacznpcfire.booby_trap.close_policy");
            default -> "";
        };
    }

    /**
     * Draws the open choice flyout over everything else, with the list rebuilt each frame. The
     * scroll is clamped first, because a search can shrink the list below the stored offset.
     */
    private void renderChoiceFlyout(class_332 graphics, int mouseX, int mouseY) {
        if (choiceFlyout == ChoiceFlyout.NONE || choiceFlyoutWidth <= 0) {
            return;
        }
        List<ChoiceOption> choices = choiceOptions(choiceFlyout);
        int visibleRows = Math.max(
                1,
                Math.min(CHOICE_FLYOUT_VISIBLE_ROWS, Math.max(1, choices.size())));
        int maximumScroll = Math.max(0, choices.size() - visibleRows);
        choiceFlyoutScroll = Math.max(0, Math.min(choiceFlyoutScroll, maximumScroll));
        int listHeight = visibleRows * CHOICE_FLYOUT_ROW_HEIGHT;
        boolean showScrollbar = choices.size() > visibleRows;
        // Rows give up 15 pixels when the scrollbar is shown. Each row is drawn 21 pixels tall on
        // a 22-pixel stride, leaving a 1-pixel gap.
        int rowWidth = choiceFlyoutListWidth - (showScrollbar ? 15 : 0);
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0D, 0D, 1100D);
        graphics.method_25294(choiceFlyoutX, choiceFlyoutY, choiceFlyoutX + choiceFlyoutWidth,
                choiceFlyoutY + choiceFlyoutHeight, 0xE61F2228);
        graphics.method_49601(choiceFlyoutX, choiceFlyoutY, choiceFlyoutWidth,
                choiceFlyoutHeight, 0xFF9DC5FF);
        // The compact type dropdown has no title. The other kinds show theirs in the header band.
        if (choiceFlyout != ChoiceFlyout.TYPE) {
            graphics.method_51433(field_22793, choiceFlyoutTitle(choiceFlyout),
                    choiceFlyoutX + 8, choiceFlyoutY + 7, 0xFFA7FF70, false);
        }
        if (choiceSearchBox != null) {
            TaczNpcFireUiTheme.drawInputFrame(graphics,
                    choiceFlyoutX + 8, choiceFlyoutY + 24,
                    choiceFlyoutWidth - 16, 18,
                    isBoxFocused(choiceSearchBox), true);
            choiceSearchBox.method_25394(graphics, mouseX, mouseY, 0F);
            // The placeholder text is drawn only while the search box is empty and unfocused.
            if (getBoxValue(choiceSearchBox).isBlank() && !isBoxFocused(choiceSearchBox)) {
                graphics.method_51433(field_22793, tr("screen.tacznpcfire.booby_trap.search"),
                        choiceFlyoutX + 14, choiceFlyoutY + 29, 0xFFC9DEFF, false);
            }
        }
        TaczNpcFireUiTheme.drawInsetFrame(graphics,
                choiceFlyoutListX, choiceFlyoutListY, choiceFlyoutListWidth, listHeight);
        if (choices.isEmpty()) {
            graphics.method_51433(field_22793,
                    tr("screen.tacznpcfire.booby_trap.effect.search_empty"),
                    choiceFlyoutListX + 5, choiceFlyoutListY + 6,
                    0xFFC9DEFF, false);
        }
        for (int row = 0; row < visibleRows; row++) {
            int index = choiceFlyoutScroll + row;
            if (index >= choices.size()) {
                break;
            }
            ChoiceOption choice = choices.get(index);
            int rowY = choiceFlyoutListY + row * CHOICE_FLYOUT_ROW_HEIGHT;
            boolean selected = isChoiceSelected(choiceFlyout, choice);
            boolean hovered = contains(choiceFlyoutListX, rowY, rowWidth, 21, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics,
                    choiceFlyoutListX, rowY, rowWidth, 21, selected, hovered);
            String label = choice.label;
            graphics.method_51433(field_22793,
                    TaczNpcFireUiTheme.trim(field_22793, label, Math.max(1, rowWidth - 10)),
                    choiceFlyoutListX + 5, rowY + 6,
                    selected ? 0xFFA7FF70 : 0xFFE8EEF8, false);
        }
        if (showScrollbar) {
            int scrollbarX = choiceFlyoutListX + choiceFlyoutListWidth - 13 - 1;
            // The thumb is proportional to the visible share and at least 12 pixels. For 40
            // options in 12 rows: the list is 264 tall, the thumb 264 × 12 / 40 = 79, the travel
            // 185, and scroll 14 of 28 puts the thumb 92 pixels down.
            int thumbHeight = Math.max(
                    12,
                    listHeight * visibleRows / choices.size());
            int travel = Math.max(0, listHeight - thumbHeight);
            int thumbY = choiceFlyoutListY + (maximumScroll == 0
                    ? 0
                    : travel * choiceFlyoutScroll / maximumScroll);
            TaczNpcFireUiTheme.drawScrollbar(graphics, scrollbarX,
                    choiceFlyoutListY, 13, listHeight,
                    thumbY,
                    thumbHeight, choiceFlyoutDragging);
        }
        graphics.method_51448().method_22909();
    }

    /**
     * Handles every click while a flyout is open. A click outside closes it and is consumed, and
     * clicks inside never reach the widgets underneath.
     */
    private boolean handleChoiceFlyoutClick(double mouseX, double mouseY, int button) {
        if (choiceFlyout == ChoiceFlyout.NONE || choiceFlyoutWidth <= 0) {
            return false;
        }
        if (!contains(choiceFlyoutX, choiceFlyoutY, choiceFlyoutWidth,
                choiceFlyoutHeight, mouseX, mouseY)) {
            closeChoiceFlyout();
            return true;
        }
        if (choiceSearchBox != null && TaczNpcFireScreenInput.mouseClicked(this,
                List.of(choiceSearchBox), mouseX, mouseY, button)) {
            return true;
        }
        List<ChoiceOption> choices = choiceOptions(choiceFlyout);
        int visibleRows = Math.max(
                1,
                Math.min(CHOICE_FLYOUT_VISIBLE_ROWS, Math.max(1, choices.size())));
        int listHeight = visibleRows * CHOICE_FLYOUT_ROW_HEIGHT;
        int maximumScroll = Math.max(0, choices.size() - visibleRows);
        if (maximumScroll > 0) {
            int scrollbarX = choiceFlyoutListX + choiceFlyoutListWidth - 13 - 1;
            if (contains(scrollbarX, choiceFlyoutListY,
                    13, listHeight, mouseX, mouseY)) {
                // The thumb height comes from scrollThumbHeight here, while rendering uses its own
                // inline formula. Both give the same result for the same counts.
                int thumbHeight = scrollThumbHeight(choices.size(), visibleRows, listHeight);
                int travel = Math.max(0, listHeight - thumbHeight);
                int thumbY = choiceFlyoutListY + (travel == 0
                        ? 0
                        : travel * choiceFlyoutScroll / maximumScroll);
                // Pressing on the thumb starts a drag and remembers where on the thumb it was
                // grabbed. Pressing the track jumps so the thumb centres on the pointer.
                if (button == 0 && mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                    choiceFlyoutDragging = true;
                    choiceFlyoutDragOffset = (int) mouseY - thumbY;
                } else if (button == 0) {
                    updateChoiceFlyoutScrollFromThumb(mouseY - thumbHeight / 2D,
                            thumbHeight, maximumScroll);
                }
                return true;
            }
        }
        if (contains(choiceFlyoutListX, choiceFlyoutListY,
                choiceFlyoutListWidth, listHeight, mouseX, mouseY)) {
            // Converts the pointer to a row on the 22-pixel stride and applies that option. Clicks
            // below the last option fall outside the list and do nothing.
            int row = ((int) mouseY - choiceFlyoutListY) / CHOICE_FLYOUT_ROW_HEIGHT;
            int index = choiceFlyoutScroll + row;
            if (index >= 0 && index < choices.size()) {
                applyChoice(choices.get(index));
            }
        }
        return true;
    }

    /**
     * Converts a dragged thumb position to a row offset. The track length is the flyout height
     * minus the 24-pixel header and the 26-pixel search band for potions, with at least one row.
     */
    private void updateChoiceFlyoutScrollFromThumb(double thumbTop,
                                                   int thumbHeight,
                                                   int maximumScroll) {
        int listHeight = Math.max(
                CHOICE_FLYOUT_ROW_HEIGHT,
                choiceFlyoutHeight - 24
                        - (choiceFlyout == ChoiceFlyout.POTION_EFFECT ? 26 : 0));
        int travel = Math.max(1, listHeight - thumbHeight);
        choiceFlyoutScroll = scrollIndexForThumbTop(
                thumbTop,
                choiceFlyoutListY,
                travel,
                maximumScroll);
    }

    /**
     * Handles the wheel while a flyout is open. It moves one row per notch whatever the amount,
     * and a wheel outside the flyout is consumed but ignored.
     */
    private boolean scrollChoiceFlyout(double mouseX, double mouseY, double delta) {
        if (choiceFlyout == ChoiceFlyout.NONE || choiceFlyoutWidth <= 0) {
            return false;
        }
        if (!contains(choiceFlyoutX, choiceFlyoutY, choiceFlyoutWidth,
                choiceFlyoutHeight, mouseX, mouseY)) {
            return true;
        }
        List<ChoiceOption> choices = choiceOptions(choiceFlyout);
        int visibleRows = Math.max(
                1,
                Math.min(CHOICE_FLYOUT_VISIBLE_ROWS, Math.max(1, choices.size())));
        int maximumScroll = Math.max(0, choices.size() - visibleRows);
        if (delta != 0D && maximumScroll > 0) {
            choiceFlyoutScroll = Math.max(
                    0,
                    Math.min(
                            maximumScroll,
                            choiceFlyoutScroll - (int) Math.signum(delta)));
        }
        return true;
    }

    /**
     * Returns the selected effect and clamps selectedEffectIndex as a side effect. Callers can
     * rely on the index being valid, or 0 when there are no effects, afterwards.
     */
    private BoobyTrapEffectSnapshot selectedEffect() {
        if (snapshot.potionEffects.isEmpty()) {
            selectedEffectIndex = 0;
            return null;
        }
        selectedEffectIndex = Math.max(
                0,
                Math.min(selectedEffectIndex, snapshot.potionEffects.size() - 1));
        return snapshot.potionEffects.get(selectedEffectIndex);
    }

    /**
     * Selects an effect, scrolls it into view and rebuilds, so the detail rows show the newly
     * chosen effect.
     */
    private void selectEffectIndex(int index) {
        captureFields();
        if (!snapshot.potionEffects.isEmpty()) {
            selectedEffectIndex = Math.max(
                    0,
                    Math.min(index, snapshot.potionEffects.size() - 1));
            ensureSelectedEffectVisible();
        }
        buildWidgets();
    }

    private void selectEffect(int delta) {
        captureFields();
        if (!snapshot.potionEffects.isEmpty()) {
            selectedEffectIndex = Math.floorMod(
                    selectedEffectIndex + delta,
                    snapshot.potionEffects.size());
            ensureSelectedEffectVisible();
        }
        buildWidgets();
    }

    /**
     * Adds a default effect and selects it, up to 8 in total. At the limit only the status changes
     * and nothing is rebuilt.
     */
    private void addEffect() {
        captureFields();
        if (snapshot.potionEffects.size() >= 8) {
            status = tr("screen.tacznpcfire.booby_trap.effect.limit");
            return;
        }
        snapshot.potionEffects.add(new BoobyTrapEffectSnapshot());
        selectedEffectIndex = snapshot.potionEffects.size() - 1;
        ensureSelectedEffectVisible();
        buildWidgets();
    }

    /**
     * Flips a row's tick. Set.add returns false when the index is already present, and then it is
     * removed. No rebuild is needed because the checkbox reads the set when drawn.
     */
    private void toggleEffectChecked(int index) {
        if (index < 0 || index >= snapshot.potionEffects.size()) {
            return;
        }
        if (!checkedEffectIndices.add(index)) {
            checkedEffectIndices.remove(index);
        }
    }

    /**
     * Removes every ticked effect, or only the selected one when none is ticked. Indices are
     * removed in descending order so earlier removals do not shift later ones. With five effects
     * and {1, 3} ticked, 3 and then 1 go, and the selection becomes min(1, 2) = 1.
     */
    private void removeEffect() {
        captureFields();
        if (snapshot.potionEffects.isEmpty()) {
            return;
        }
        checkedEffectIndices.removeIf(value -> value == null
                || value < 0
                || value >= snapshot.potionEffects.size());
        List<Integer> removals = new ArrayList<>(checkedEffectIndices);
        if (removals.isEmpty()) {
            removals.add(selectedEffectIndex);
        }
        removals.sort(Comparator.reverseOrder());
        // After the descending sort the last entry is the smallest index removed. The effect that
        // slides into that slot becomes the new selection.
        int nextSelection = removals.get(removals.size() - 1);
        for (int index : removals) {
            snapshot.potionEffects.remove(index);
        }
        checkedEffectIndices.clear();
        selectedEffectIndex = snapshot.potionEffects.isEmpty()
                ? 0
                : Math.min(nextSelection, snapshot.potionEffects.size() - 1);
        clampEffectListScroll();
        ensureSelectedEffectVisible();
        buildWidgets();
    }

    /**
     * Shows the selected position over the count, for example "2 / 5", and "0 / 8" for an empty
     * list, where 8 is the cap enforced by addEffect.
     */
    private String effectCounter() {
        return snapshot.potionEffects.isEmpty()
                ? "0 / 8"
                : (selectedEffectIndex + 1) + " / " + snapshot.potionEffects.size();
    }

    /**
     * For example "1. <effect name>  Lv.2  3s" for amplifier 1 and 60 ticks. The level is shifted
     * by one, as in the editor rows.
     */
    private String effectListRowLabel(BoobyTrapEffectSnapshot effect, int index) {
        if (effect == null) {
            return Integer.toString(index + 1);
        }
        return (index + 1)
                + ". "
                + effectChoiceLabel(effect.effectId)
                + "  Lv."
                + (effect.amplifier + 1)
                + "  "
                + number(effect.durationTicks / 20F)
                + "s";
    }

    /**
     * Also drops ticks whose effect no longer exists, so removeEffect never gets a stale index.
     */
    private void clampEffectListScroll() {
        checkedEffectIndices.removeIf(index -> index == null
                || index < 0
                || index >= snapshot.potionEffects.size());
        effectListScroll = clampScroll(
                effectListScroll,
                snapshot.potionEffects.size(),
                EFFECT_LIST_VISIBLE_ROWS);
    }

    /**
     * Keeps the selection in range and scrolls the list just far enough to show it. An empty list
     * resets both values to 0.
     */
    private void ensureSelectedEffectVisible() {
        if (snapshot.potionEffects.isEmpty()) {
            selectedEffectIndex = 0;
            effectListScroll = 0;
            return;
        }
        selectedEffectIndex = Math.max(
                0,
                Math.min(selectedEffectIndex, snapshot.potionEffects.size() - 1));
        effectListScroll = scrollToRevealSelection(
                effectListScroll,
                selectedEffectIndex,
                snapshot.potionEffects.size(),
                EFFECT_LIST_VISIBLE_ROWS);
    }

    /**
     * Drawn only on the result tab and only with more than three effects, at the same 13-pixel
     * strip that the click handler tests.
     */
    private void renderEffectListScrollbar(class_332 graphics) {
        int totalRows = snapshot.potionEffects.size();
        int maximumScroll = maxScroll(totalRows, EFFECT_LIST_VISIBLE_ROWS);
        if (!isPotionResultActive() || maximumScroll <= 0 || effectListHeight <= 0) {
            return;
        }
        int scrollbarX = effectListX + effectListWidth - 13 - 1;
        int thumbHeight = scrollThumbHeight(totalRows, EFFECT_LIST_VISIBLE_ROWS, effectListHeight);
        int travel = Math.max(0, effectListHeight - thumbHeight);
        int thumbY = effectListY + travel * effectListScroll / maximumScroll;
        TaczNpcFireUiTheme.drawScrollbar(graphics, scrollbarX,
                effectListY, 13, effectListHeight,
                thumbY,
                thumbHeight, effectListDragging);
    }

    /**
     * Starts a thumb drag or jumps along the track. Left button only, and only when the effect
     * list can scroll.
     */
    private boolean handleEffectListScrollbarClick(double mouseX,
                                                   double mouseY,
                                                   int button) {
        int maximumScroll = maxScroll(
                snapshot.potionEffects.size(),
                EFFECT_LIST_VISIBLE_ROWS);
        if (button != 0 || !isPotionResultActive() || maximumScroll <= 0
                || effectListHeight <= 0) {
            return false;
        }
        int scrollbarX = effectListX + effectListWidth - 13 - 1;
        if (!contains(scrollbarX, effectListY, 13, effectListHeight,
                mouseX, mouseY)) {
            return false;
        }
        int thumbHeight = scrollThumbHeight(
                snapshot.potionEffects.size(),
                EFFECT_LIST_VISIBLE_ROWS,
                effectListHeight);
        int travel = Math.max(0, effectListHeight - thumbHeight);
        int thumbY = effectListY + (travel == 0
                ? 0
                : travel * effectListScroll / maximumScroll);
        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
            effectListDragging = true;
            effectListDragOffset = (int) mouseY - thumbY;
        } else {
            updateEffectListScrollFromThumb(mouseY - thumbHeight / 2D, thumbHeight);
        }
        return true;
    }

    /**
     * Rebuilds only when the top row actually changes, because list rows are real widgets placed
     * at build time.
     */
    private void updateEffectListScrollFromThumb(double thumbTop, int thumbHeight) {
        int maximumScroll = maxScroll(
                snapshot.potionEffects.size(),
                EFFECT_LIST_VISIBLE_ROWS);
        if (maximumScroll <= 0) {
            effectListScroll = 0;
            return;
        }
        int travel = Math.max(1, effectListHeight - thumbHeight);
        int nextScroll = scrollIndexForThumbTop(
                thumbTop,
                effectListY,
                travel,
                maximumScroll);
        if (nextScroll == effectListScroll) {
            return;
        }
        captureFields();
        effectListScroll = nextScroll;
        buildWidgets();
    }

    /**
     * Maximum top-row index. Five rows with three visible gives 2, and visibleRows below 1 is
     * treated as 1.
     */
    static int maxScroll(int totalRows, int visibleRows) {
        return Math.max(0, totalRows - Math.max(1, visibleRows));
    }

    static int clampScroll(int currentScroll, int totalRows, int visibleRows) {
        return Math.max(0, Math.min(currentScroll, maxScroll(totalRows, visibleRows)));
    }

    /**
     * Moves the scroll the least amount that shows the selection. From scroll 0 with six rows,
     * three visible and selection 4, the result is 4 − 3 + 1 = 2. A selection already in view
     * leaves the scroll unchanged.
     */
    static int scrollToRevealSelection(int currentScroll,
                                       int selectedIndex,
                                       int totalRows,
                                       int visibleRows) {
        if (totalRows <= 0) {
            return 0;
        }
        int visible = Math.max(1, visibleRows);
        int selection = Math.max(0, Math.min(selectedIndex, totalRows - 1));
        int scroll = clampScroll(currentScroll, totalRows, visible);
        if (selection < scroll) {
            scroll = selection;
        } else if (selection >= scroll + visible) {
            scroll = selection - visible + 1;
        }
        return clampScroll(scroll, totalRows, visible);
    }

    /**
     * The full track when everything fits. Otherwise the visible share of the track, at least 12
     * pixels: five rows, three visible and a 66-pixel track give 66 × 3 / 5 = 39.
     */
    static int scrollThumbHeight(int totalRows,
                                 int visibleRows,
                                 int trackHeight) {
        if (totalRows <= 0 || totalRows <= visibleRows) {
            return Math.max(0, trackHeight);
        }
        return Math.max(12, trackHeight * Math.max(1, visibleRows) / totalRows);
    }

    /**
     * Maps a thumb top to a row offset, rounding to the nearest row. With travel 27, maximum 2 and
     * the thumb 14 pixels down: round(14 × 2 / 27) = 1. Positions above or below the track clamp
     * to 0 and the maximum.
     */
    static int scrollIndexForThumbTop(double thumbTop,
                                      int trackY,
                                      int travel,
                                      int maximumScroll) {
        if (travel <= 0 || maximumScroll <= 0) {
            return 0;
        }
        double clamped = Math.max(
                0D,
                Math.min((double) travel, thumbTop - trackY));
        return Math.max(
                0,
                Math.min(
                        maximumScroll,
                        (int) Math.round(clamped * maximumScroll / travel)));
    }

    /**
     * Changing the password mode invalidates the stored password: it is marked unconfigured, the
     * pending change is dropped and the trap is disarmed. Choosing the current mode does nothing.
     */
    private void selectPasswordMode(int mode) {
        if (snapshot.passwordMode == mode) {
            return;
        }
        captureFields();
        snapshot.passwordMode = mode;
        passwordEditorState.resetForPolicyChange();
        snapshot.passwordChange = "";
        snapshot.passwordConfigured = false;
        snapshot.armed = false;
        buildWidgets();
    }

    /**
     * Turning a clear on also drops any typed change and disarms. Turning it off only flips the
     * flag.
     */
    private void togglePasswordClear() {
        captureFields();
        snapshot.clearPassword = !snapshot.clearPassword;
        if (snapshot.clearPassword) {
            passwordEditorState.resetForPolicyChange();
            snapshot.passwordChange = "";
            snapshot.armed = false;
        }
        buildWidgets();
    }

    /**
     * Runs on each keystroke in the password box. A non-empty outgoing change cancels a pending
     * clear. An unusable password disarms, and a usable one arms the trap unless armed was set by
     * hand.
     */
    private void passwordChanged(String value) {
        passwordEditorState.edit(value);
        snapshot.passwordChange = passwordEditorState.outgoingChange();
        if (!snapshot.passwordChange.isEmpty()) {
            snapshot.clearPassword = false;
        }
        if (!BoobyTrapTypePolicy.hasUsablePassword(snapshot)) {
            snapshot.armed = false;
        } else if (!armedManuallyChanged) {
            snapshot.armed = true;
        }
        updateSaveState();
    }

    /**
     * Captures first so typed values survive the page switch. The visit is recorded unless a
     * history button is replaying a tab.
     */
    private void switchTab(int next) {
        captureFields();
        if (!restoringTabHistory) {
            tabHistory.visit(next);
        }
        tab = next;
        buildWidgets();
    }

    /**
     * Copies every live box into the snapshot. Blank or unparsable text keeps the previous value,
     * because integer and decimal fall back to it. Seconds become ticks by ×20 and rounding, so
     * "1.25" gives 25 ticks.
     */
    private void captureFields() {
        if (nameBox != null) {
            snapshot.displayName = getBoxValue(nameBox);
        }
        if (passwordBox != null) {
            // captureVisible is used here while the responder uses edit. Both are followed by
            // reading outgoingChange into the snapshot.
            passwordEditorState.captureVisible(getBoxValue(passwordBox));
            snapshot.passwordChange = passwordEditorState.outgoingChange();
        }
        if (closeSecondsBox != null) {
            snapshot.autoCloseSeconds = integer(closeSecondsBox,
                    snapshot.autoCloseSeconds);
        }
        if (attemptsBox != null) {
            snapshot.maxAttempts = integer(attemptsBox,
                    snapshot.maxAttempts);
        }
        if (windowBox != null) {
            snapshot.attemptWindowSeconds = integer(windowBox,
                    snapshot.attemptWindowSeconds);
        }
        if (lockoutBox != null) {
            snapshot.lockoutSeconds = integer(lockoutBox,
                    snapshot.lockoutSeconds);
        }
        if (failureValueBox != null) {
            if (snapshot.failureAction == 1) {
                snapshot.failureDamage = decimal(failureValueBox,
                        snapshot.failureDamage);
            } else if (snapshot.failureAction == 2) {
                snapshot.failureExplosionPower = decimal(failureValueBox,
                        snapshot.failureExplosionPower);
            }
        }
        if (explosionPowerBox != null) {
            snapshot.explosionPower = decimal(explosionPowerBox,
                    snapshot.explosionPower);
        }
        if (cooldownBox != null) {
            snapshot.cooldownSeconds = integer(cooldownBox,
                    snapshot.cooldownSeconds);
        }
        if (delaySecondsBox != null) {
            snapshot.delayTicks = Math.round(
                    decimal(delaySecondsBox, snapshot.delayTicks / 20F) * 20F);
        }
        if (knockbackHorizontalBox != null) {
            snapshot.knockbackHorizontal = decimal(knockbackHorizontalBox,
                    snapshot.knockbackHorizontal);
        }
        if (knockbackVerticalBox != null) {
            snapshot.knockbackVertical = decimal(knockbackVerticalBox,
                    snapshot.knockbackVertical);
        }
        if (effectRadiusBox != null) {
            snapshot.effectRadius = decimal(effectRadiusBox,
                    snapshot.effectRadius);
        }
        BoobyTrapEffectSnapshot effect = selectedEffect();
        if (effect != null) {
            if (effectDurationBox != null) {
                effect.durationTicks = Math.round(
                        decimal(effectDurationBox,
                                effect.durationTicks / 20F) * 20F);
            }
            if (effectAmplifierBox != null) {
                // The level box holds amplifier + 1. "3" stores 2, and "0" or an unparsable value
                // stores at least 0.
                effect.amplifier = Math.max(
                        0,
                        integer(effectAmplifierBox,
                                effect.amplifier + 1) - 1);
            }
            effect.normalize();
        }
        if (grenadeFuseBox != null) {
            snapshot.grenadeFuseTicks = Math.round(
                    decimal(grenadeFuseBox,
                            snapshot.grenadeFuseTicks / 20F) * 20F);
        }
        if (grenadePowerBox != null) {
            snapshot.grenadePower = decimal(grenadePowerBox,
                    snapshot.grenadePower);
        }
        if (grenadeAngleBox != null) {
            snapshot.grenadeAngle = decimal(grenadeAngleBox,
                    snapshot.grenadeAngle);
        }
        if (grenadeYawBox != null) {
            snapshot.grenadeYaw = decimal(grenadeYawBox,
                    snapshot.grenadeYaw);
        }
        if (grenadePitchBox != null) {
            snapshot.grenadePitch = decimal(grenadePitchBox,
                    snapshot.grenadePitch);
        }
        if (grenadeCountBox != null) {
            snapshot.grenadeCount = integer(grenadeCountBox,
                    snapshot.grenadeCount);
        }
        // Runs after all boxes are read, so normalize sees the whole edit. Password types without
        // a usable password are then forced off, whatever the armed switch says.
        snapshot.normalize();
        if (BoobyTrapSnapshot.isPasswordType(snapshot.type)
                && !BoobyTrapTypePolicy.hasUsablePassword(snapshot)) {
            snapshot.armed = false;
        }
    }

    /**
     * Validates, then sends the snapshot. saving blocks further presses and disables the save
     * button until receiveSaveResult arrives. A requirement error only shows its translated
     * message.
     */
    private void save() {
        if (saving) {
            return;
        }
        captureFields();
        String error = BoobyTrapTypePolicy.requirementError(snapshot);
        if (!error.isEmpty()) {
            status = tr(error);
            updateSaveState();
            return;
        }
        saving = true;
        status = tr("screen.tacznpcfire.booby_trap.saving");
        updateSaveState();
        TaczNpcFireNetwork.saveBoobyTrap(snapshot);
    }

    /**
     * Clears the saving flag in every case. On success the server's snapshot replaces the working
     * copy, the password state records the accepted change, and the page is rebuilt. On failure
     * the local edits stay as they are.
     */
    void receiveSaveResult(boolean success,
                           String messageKey,
                           BoobyTrapSnapshot saved) {
        saving = false;
        status = tr(messageKey);
        if (success && saved != null) {
            passwordEditorState.acceptSaved();
            snapshot = saved.copy();
            snapshot.passwordChange = passwordEditorState.outgoingChange();
            snapshot.clearPassword = false;
            ensureSelectedEffectVisible();
            status = tr(messageKey);
            buildWidgets();
            return;
        }
        updateSaveState();
    }

    /**
     * Captures first, so the JSON includes values typed but not yet committed.
     */
    String exportProfileJson() {
        captureFields();
        return BoobyTrapProfileCodec.toJson(snapshot);
    }

    /**
     * Decodes a profile onto the current snapshot. A type the target does not support is rejected
     * with a type-specific message, and any RuntimeException from decoding is shown as an invalid
     * profile.
     */
    boolean applyProfileJson(String displayName, String json) {
        try {
            captureFields();
            BoobyTrapSnapshot loaded =
                    BoobyTrapProfileCodec.apply(json, snapshot);
            if (!BoobyTrapTypePolicy.supports(
                    snapshot.availableTypes, loaded.type)) {
                status = tr(loaded.type == 4
                        ? "message.tacznpcfire.booby_trap.lrt_missing"
                        : "message.tacznpcfire.booby_trap.invalid_target");
                return false;
            }
            // The available types, the throwable ids and pending are carried over from the current
            // snapshot instead of coming from the profile.
            loaded.availableTypes = snapshot.availableTypes;
            loaded.availableThrowableIds.clear();
            loaded.availableThrowableIds.addAll(snapshot.availableThrowableIds);
            loaded.pending = snapshot.pending;
            snapshot = loaded;
            // A loaded profile never brings a password change. Selection, ticks and scroll are
            // reset and the editor returns to tab 0.
            passwordEditorState.resetForPolicyChange();
            snapshot.passwordChange = "";
            currentProfileName = BoobyTrapProfileStorage.cleanProfileName(
                    displayName);
            selectedEffectIndex = 0;
            checkedEffectIndices.clear();
            effectListScroll = 0;
            tab = 0;
            status = tr(
                    "screen.tacznpcfire.booby_trap.profile.applied",
                    currentProfileName);
            buildWidgets();
            return true;
        } catch (RuntimeException ignored) {
            status = tr(
                    "screen.tacznpcfire.booby_trap.profile.invalid");
            return false;
        }
    }

    /**
     * Refreshes the name list in both cases, passing null so the display root stays. Only a
     * successful save updates the current profile name and rebuilds.
     */
    void receiveProfileSaveResult(String displayName,
                                  boolean success,
                                  String displayPath,
                                  List<String> profiles) {
        profileSaveBusy = false;
        receiveProfiles(profiles, null);
        if (success) {
            currentProfileName = BoobyTrapProfileStorage.cleanProfileName(
                    displayName);
            profileSaveName = currentProfileName;
            profileSaveOverwriteArmed = false;
            status = tr(
                    "screen.tacznpcfire.booby_trap.profile.saved",
                    displayPath);
            buildWidgets();
            return;
        }
        status = tr(
                "screen.tacznpcfire.booby_trap.profile.save_failed",
                displayPath);
        updateSaveState();
    }

    /**
     * Keeps each cleaned, non-blank name once, sorted ignoring case, then clamps both flyout
     * scrolls to the new lengths. The load scroll is clamped only when the load layout exists.
     */
    void receiveProfiles(List<String> profiles, String displayRoot) {
        profileSaveProfiles.clear();
        if (profiles != null) {
            for (String profile : profiles) {
                String cleaned =
                        BoobyTrapProfileStorage.cleanProfileName(profile);
                if (!cleaned.isBlank()
                        && !profileSaveProfiles.contains(cleaned)) {
                    profileSaveProfiles.add(cleaned);
                }
            }
        }
        profileSaveProfiles.sort(String.CASE_INSENSITIVE_ORDER);
        if (displayRoot != null && !displayRoot.isBlank()) {
            profileSaveDisplayRoot = displayRoot;
        }
        profileSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(
                profileSaveScroll, profileSaveProfiles.size());
        if (profileLoadLayout != null) {
            profileLoadScroll = TaczNpcFireLoadFlyout.clampScroll(
                    profileLoadScroll, filteredLoadProfiles().size(), profileLoadLayout);
        }
    }

    /**
     * Opening load closes save-as and the choice flyout. The search box exists only after
     * buildWidgets, so focus is set after the rebuild.
     */
    private void openProfileLoad() {
        captureFields();
        closeChoiceFlyout();
        profileSaveAsOpen = false;
        profileLoadOpen = true;
        profileLoadBusy = false;
        profileLoadSearch = "";
        profileLoadSelected = currentProfileName;
        profileLoadScroll = 0;
        profileLoadDragging = false;
        TaczNpcFireNetwork.requestBoobyTrapProfiles();
        buildWidgets();
        setBoxFocused(profileLoadSearchBox, true);
        setFocusedWidget(profileLoadSearchBox);
    }

    /**
     * Every search edit scrolls back to the top and clears the selection if the selected name no
     * longer matches, so the load button cannot act on a hidden entry.
     */
    private void addProfileLoadWidget() {
        profileLoadLayout = TaczNpcFireLoadFlyout.layout(editorWidth(), editorHeight());
        profileLoadSearchBox = new DwEditorTextField(field_22793,
                profileLoadLayout.searchX(), profileLoadLayout.searchY(),
                profileLoadLayout.searchWidth(), CONTROL_HEIGHT,
                TaczNpcFireText.literal(tr("screen.tacznpcfire.booby_trap.profile.search")));
        setBoxMaxLength(profileLoadSearchBox, 64);
        setBoxBordered(profileLoadSearchBox, false);
        setBoxValue(profileLoadSearchBox, profileLoadSearch);
        setBoxResponder(profileLoadSearchBox, value -> {
            profileLoadSearch = value;
            profileLoadScroll = 0;
            if (!filteredLoadProfiles().contains(profileLoadSelected)) {
                profileLoadSelected = "";
            }
        });
        method_37063(profileLoadSearchBox);
    }

    /**
     * Filters with the live search box when it exists, and with the saved search text while it is
     * being rebuilt.
     */
    private List<String> filteredLoadProfiles() {
        String query = profileLoadSearchBox == null
                ? profileLoadSearch
                : getBoxValue(profileLoadSearchBox);
        return TaczNpcFireLoadFlyout.filter(profileSaveProfiles, query);
    }

    private void closeProfileLoad() {
        if (profileLoadSearchBox != null) {
            setBoxFocused(profileLoadSearchBox, false);
        }
        profileLoadOpen = false;
        profileLoadBusy = false;
        profileLoadDragging = false;
        buildWidgets();
    }

    /**
     * Sends a load request for the selected name. profileLoadBusy blocks repeats until
     * receiveProfile clears it.
     */
    private void loadSelectedProfile() {
        if (profileLoadBusy || profileLoadSelected.isBlank()) {
            return;
        }
        profileLoadBusy = true;
        status = tr("screen.tacznpcfire.booby_trap.profile.loading");
        TaczNpcFireNetwork.requestBoobyTrapProfile(profileLoadSelected);
    }

    /**
     * A failed read leaves the flyout open with an error. On success the flyout is closed before
     * applyProfileJson rebuilds. If the profile is rejected the flyout is reopened so another can
     * be picked.
     */
    void receiveProfile(String displayName,
                        boolean success,
                        String displayPath,
                        String json) {
        profileLoadBusy = false;
        if (!success) {
            status = tr(
                    "screen.tacznpcfire.booby_trap.profile.load_failed",
                    displayPath);
            return;
        }
        profileLoadOpen = false;
        if (!applyProfileJson(displayName, json)) {
            profileLoadOpen = true;
            buildWidgets();
        }
    }

    /**
     * Starts from the current profile name, cleaned, and asks the server for the existing names so
     * overwrites can be detected.
     */
    private void openProfileSaveAs() {
        captureFields();
        closeChoiceFlyout();
        profileLoadOpen = false;
        profileSaveName = BoobyTrapProfileStorage.cleanProfileName(
                currentProfileName);
        profileSaveAsOpen = true;
        profileSaveBusy = false;
        profileSaveOverwriteArmed = false;
        profileSaveScroll = 0;
        TaczNpcFireNetwork.requestBoobyTrapProfiles();
        buildWidgets();
        setBoxFocused(profileSaveNameBox, true);
        setFocusedWidget(profileSaveNameBox);
    }

    /**
     * Editing the name disarms a pending overwrite confirmation.
     */
    private void addProfileSaveAsWidget() {
        profileSaveLayout = TaczNpcFireSaveAsFlyout.layout(editorWidth(), editorHeight());
        profileSaveNameBox = new DwEditorTextField(field_22793,
                profileSaveLayout.inputX(), profileSaveLayout.inputY(),
                profileSaveLayout.inputWidth(), CONTROL_HEIGHT,
                TaczNpcFireText.literal(tr("screen.tacznpcfire.booby_trap.profile.name")));
        setBoxMaxLength(profileSaveNameBox, 64);
        setBoxBordered(profileSaveNameBox, false);
        setBoxValue(profileSaveNameBox, profileSaveName);
        setBoxResponder(profileSaveNameBox, value -> {
            profileSaveName = value;
            profileSaveOverwriteArmed = false;
        });
        method_37063(profileSaveNameBox);
    }

    /**
     * Saves the typed name before closing, so reopening through a rebuild would restore it.
     */
    private void closeProfileSaveAs() {
        if (profileSaveNameBox != null) {
            profileSaveName = getBoxValue(profileSaveNameBox);
            setBoxFocused(profileSaveNameBox, false);
        }
        profileSaveAsOpen = false;
        profileSaveBusy = false;
        profileSaveOverwriteArmed = false;
        buildWidgets();
    }

    /**
     * Saves the current editor state as a named profile. The name is cleaned and written back into
     * the box, and a blank name is ignored. Saving over an existing name needs two presses: the
     * first shows a confirmation, the second sends.
     */
    private void saveProfileAs() {
        if (profileSaveBusy || profileSaveNameBox == null) {
            return;
        }
        String displayName = BoobyTrapProfileStorage.cleanProfileName(
                getBoxValue(profileSaveNameBox));
        if (displayName.isBlank()) {
            return;
        }
        profileSaveName = displayName;
        if (!displayName.equals(getBoxValue(profileSaveNameBox))) {
            setBoxValue(profileSaveNameBox, displayName);
        }
        if (profileSaveProfiles.contains(displayName)
                && !profileSaveOverwriteArmed) {
            profileSaveOverwriteArmed = true;
            status = tr("screen.tacznpcfire.save_as.overwrite_confirm");
            return;
        }
        profileSaveBusy = true;
        status = tr("screen.tacznpcfire.booby_trap.profile.saving");
        TaczNpcFireNetwork.saveBoobyTrapProfile(
                displayName,
                exportProfileJson());
    }

    /**
     * Enables the toolbar save button only when idle and valid. A null button, before the toolbar
     * is built, is skipped.
     */
    private void updateSaveState() {
        if (saveButton != null) {
            saveButton.field_22763 = !saving
                    && BoobyTrapTypePolicy.requirementError(snapshot).isEmpty();
        }
    }

    @Override
    public void method_25394(class_332 graphics,
                             int mouseX,
                             int mouseY,
                             float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Divides the pointer by the scale once, so all drawing and hit tests below use editor
     * coordinates. method_25420 gets the raw screen coordinates before scaling, and a scale within
     * 0.01 of 1 skips the scaled pass.
     */
    private void renderScaled(class_332 graphics,
                              int mouseX,
                              int mouseY,
                              float partialTick) {
        double scale = renderScale();
        int logicalMouseX = (int) Math.round(toEditorMouse(mouseX));
        int logicalMouseY = (int) Math.round(toEditorMouse(mouseY));
        method_25420(graphics, mouseX, mouseY, partialTick);
        if (Math.abs(scale - 1D) < 0.01D) {
            renderScreen(graphics, logicalMouseX, logicalMouseY, partialTick);
            return;
        }
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1F);
        renderScreen(graphics, logicalMouseX, logicalMouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    /**
     * Draws the frame, the footer, the page contents, and then the overlays in a fixed order, so
     * flyouts and the tour sit above the widgets.
     */
    private void renderScreen(class_332 graphics,
                              int mouseX,
                              int mouseY,
                              float partialTick) {
        int x = left();
        int y = top();
        int height = panelHeight();
        DwEditorControlStyle.topbar(graphics, editorWidth());
        TaczNpcFireUiTheme.drawMainPanel(graphics, 12, 50,
                editorWidth() - 24, editorHeight() - 62);
        TaczNpcFireUiTheme.drawPanel(graphics, x - TAB_WIDTH - 8, y + 8, TAB_WIDTH, height - 16);
        TaczNpcFireUiTheme.drawPanel(graphics, x, y, panelWidth(), height);
        TaczNpcFireUiTheme.drawHorizontalDivider(graphics, 16, 44, editorWidth() - 32, 1, 0xFF3A3F4A);

        graphics.method_51433(field_22793, tr("screen.tacznpcfire.booby_trap.editor.title"),
                contentX(), y + 10, 0xFFA7FF70, false);
        // Shows the block name, dimension and position unless there is a status message. The
        // message is drawn in the highlight colour, except while a save is in flight.
        String footer = status.isBlank()
                ? snapshot.blockName + "  " + snapshot.dimensionId + "  "
                + posText(snapshot.primaryPos)
                : status;
        graphics.method_51433(field_22793,
                TaczNpcFireUiTheme.trim(field_22793, footer, panelWidth() - 44), x + 14, y + 26,
                !status.isBlank() && !saving ? 0xFFA7FF70 : 0xFFC9DEFF, false);
        boolean resultPage = isResultTab(
                BoobyTrapSnapshot.isPasswordType(snapshot.type), tab);
        // While any overlay is open, the page widgets get a pointer position passed through
        // backgroundPointer instead of the real one.
        boolean activeUtilityFlyout = choiceFlyout != ChoiceFlyout.NONE
                || profileSaveAsOpen
                || profileLoadOpen
                || helpController.isTourActive();
        int foregroundMouseX = TaczNpcFireScreenInput.backgroundPointer(
                mouseX, activeUtilityFlyout);
        int foregroundMouseY = TaczNpcFireScreenInput.backgroundPointer(
                mouseY, activeUtilityFlyout);

        // On the result page, sections, frames and labels are clipped to the viewport too, since
        // they move with resultScroll like the widgets.
        if (resultPage) {
            enableEditorScissor(graphics,
                    resultViewportX,
                    resultViewportY,
                    resultViewportX + resultViewportWidth,
                    resultViewportY + resultViewportHeight);
        }
        for (SectionFrame section : sections) {
            DwEditorControlStyle.panelSection(graphics, field_22793, section.x, section.y,
                    section.width, section.height, tr(section.titleKey));
        }
        for (InputFrame frame : inputFrames) {
            if (frame.box instanceof DwEditorTextField) {
                continue;
            }
            TaczNpcFireUiTheme.drawInputFrame(graphics, frame.x, frame.y,
                    frame.width, frame.height, isBoxFocused(frame.box), frame.active);
        }
        for (TextLabel label : labels) {
            if (label.wrapped) {
                TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793,
                        label.text, label.x, label.y, label.width,
                        label.color, 2);
            } else {
                graphics.method_51433(field_22793,
                        TaczNpcFireUiTheme.trim(field_22793, label.text, label.width),
                        label.x, label.y, label.color, false);
            }
        }
        for (DynamicTextLabel label : dynamicLabels) {
            String text = label.text.get();
            int color = label.color.getAsInt();
            if (label.wrapped) {
                TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793,
                        text, label.x, label.y, label.width,
                        color, 2);
            } else {
                graphics.method_51433(field_22793,
                        TaczNpcFireUiTheme.trim(field_22793, text, label.width),
                        label.x, label.y, color, false);
            }
        }
        renderEffectListScrollbar(graphics);
        // Scrolling widgets are drawn while clipping is on. After method_44380 the remaining
        // widgets, such as tabs and toolbar buttons, are drawn, and then the scrollbar and
        // quick-view panel.
        if (resultPage) {
            renderResultChildren(graphics, foregroundMouseX,
                    foregroundMouseY, partialTick, true);
            graphics.method_44380();
            renderResultChildren(graphics, foregroundMouseX,
                    foregroundMouseY, partialTick, false);
            renderResultNavigator(graphics, mouseX, mouseY);
        } else {
            TaczNpcFireScreenRender.renderWidgets(this, graphics, foregroundMouseX, foregroundMouseY,
                    partialTick);
        }
        renderChoiceFlyout(graphics, mouseX, mouseY);
        renderProfileSaveAs(graphics, mouseX, mouseY, partialTick);
        renderProfileLoad(graphics, mouseX, mouseY, partialTick);
        // Hover help is suppressed while any flyout is open, while the tour is always drawn last.
        if (choiceFlyout == ChoiceFlyout.NONE && !profileSaveAsOpen && !profileLoadOpen) {
            helpController.renderHover(
                    graphics, field_22793, mouseX, mouseY, editorWidth(), editorHeight());
        }
        helpController.renderTour(
                graphics, field_22793, editorWidth(), editorHeight(),
                tr("screen.tacznpcfire.help.step", "%s", "%s"),
                tr("screen.tacznpcfire.help.skip"),
                tr("screen.tacznpcfire.help.next"),
                tr("screen.tacznpcfire.help.done"));
    }

    /**
     * Clipping works in screen pixels, so editor coordinates are scaled, flooring the left and top
     * edges and ceiling the right and bottom. At scale 1.5, left 101 becomes 151 and right 333
     * becomes 500.
     */
    private void enableEditorScissor(class_332 graphics,
                                     int left,
                                     int top,
                                     int right,
                                     int bottom) {
        double scale = renderScale();
        graphics.method_44379(
                (int) Math.floor(left * scale),
                (int) Math.floor(top * scale),
                (int) Math.ceil(right * scale),
                (int) Math.ceil(bottom * scale));
    }

    /**
     * Draws either the scrolling widgets or the fixed ones. Scrolling widgets wholly outside the
     * viewport are skipped.
     */
    private void renderResultChildren(class_332 graphics,
                                      int mouseX,
                                      int mouseY,
                                      float partialTick,
                                      boolean renderInsideViewport) {
        for (class_364 child : this.method_25396()) {
            if (!(child instanceof class_339 widget)) {
                continue;
            }
            boolean insideViewport = resultScrollWidgets.contains(child);
            if (insideViewport != renderInsideViewport) {
                continue;
            }
            if (insideViewport && !resultWidgetIntersectsViewport(widget)) {
                continue;
            }
            widget.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * True when any part of the widget overlaps the viewport. Edges that only touch do not count.
     */
    private boolean resultWidgetIntersectsViewport(class_339 widget) {
        return widget != null
                && widget.method_46426() < resultViewportX + resultViewportWidth
                && widget.method_46426() + widget.method_25368() > resultViewportX
                && widget.method_46427() < resultViewportY + resultViewportHeight
                && widget.method_46427() + widget.method_25364() > resultViewportY;
    }

    /**
     * Draws the quick-view panel beside the viewport and records a hit region for each section.
     * The regions are rebuilt every frame, so clicks always match the last drawn layout.
     */
    private void renderResultNavigator(class_332 graphics,
                                       int mouseX,
                                       int mouseY) {
        resultQuickRegions.clear();
        renderResultScrollbar(graphics);
        int panelX = resultViewportX + resultViewportWidth + 8;
        int panelY = resultViewportY;
        int panelHeight = 24 + resultSectionCount() * 22;
        graphics.method_25294(panelX, panelY, panelX + RESULT_QUICK_VIEW_WIDTH,
                panelY + panelHeight, 0xAA171C24);
        graphics.method_49601(panelX, panelY,
                RESULT_QUICK_VIEW_WIDTH, panelHeight, 0xFF3A3F4A);
        graphics.method_51433(field_22793, TaczNpcFireUiTheme.trim(
                        field_22793, tr("screen.tacznpcfire.quick_view"),
                        RESULT_QUICK_VIEW_WIDTH - 10),
                panelX + 5, panelY + 7, 0xFFA7FF70, false);
        int activeSection = activeResultSection();
        for (int section = 0; section < resultSectionCount(); section++) {
            int buttonY = panelY + 24 + section * 22;
            boolean active = section == activeSection;
            boolean hovered = contains(panelX + 4, buttonY,
                    RESULT_QUICK_VIEW_WIDTH - 8, 18, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(
                    graphics,
                    panelX + 4,
                    buttonY,
                    RESULT_QUICK_VIEW_WIDTH - 8,
                    18,
                    active,
                    hovered);
            String label = switch (section) {
                case 1 -> tr("screen.tacznpcfire.booby_trap.section.launch");
                case 2 -> tr("screen.tacznpcfire.booby_trap.section.potion_effects");
                default -> behaviorTabName();
            };
            graphics.method_51433(field_22793, TaczNpcFireUiTheme.trim(
                            field_22793, label, RESULT_QUICK_VIEW_WIDTH - 16),
                    panelX + 8, buttonY + 5,
                    active ? 0xFFA7FF70 : 0xFFE8EEF8, false);
            resultQuickRegions.add(new ResultQuickRegion(
                    panelX + 4, buttonY, RESULT_QUICK_VIEW_WIDTH - 8, 18,
                    Math.min(maxResultScroll(), resultSectionOffset(section))));
        }
    }

    private void renderResultScrollbar(class_332 graphics) {
        int maximumScroll = maxResultScroll();
        if (maximumScroll <= 0) {
            return;
        }
        int scrollbarX = resultScrollbarX();
        int scrollbarY = resultViewportY;
        int scrollbarHeight = resultViewportHeight;
        int thumbHeight = resultScrollbarThumbHeight();
        int travel = Math.max(1, scrollbarHeight - thumbHeight);
        int thumbY = scrollbarY + travel * resultScroll / maximumScroll;
        TaczNpcFireUiTheme.drawScrollbar(
                graphics,
                scrollbarX,
                scrollbarY,
                13,
                scrollbarHeight,
                thumbY,
                thumbHeight,
                resultScrollbarDragging);
    }

    private int resultScrollbarX() {
        return resultViewportX + resultViewportWidth - 13 - 1;
    }

    /**
     * The thumb shows the visible share of the content, at least 18 pixels. With a 296-pixel
     * viewport and 562 of content: 296 × 296 / 562 = 155.
     */
    private int resultScrollbarThumbHeight() {
        return Math.max(
                18,
                resultViewportHeight * resultViewportHeight
                        / Math.max(resultViewportHeight, resultContentHeight));
    }

    /**
     * The last section whose start is at most 24 pixels below the top of the view. With offsets 0,
     * 120 and 292 and a scroll of 100, the anchor is 124, so section 1 is active.
     */
    private int activeResultSection() {
        int active = 0;
        int anchor = resultScroll + 24;
        for (int section = 1; section < resultSectionCount(); section++) {
            if (resultSectionOffset(section) <= anchor) {
                active = section;
            }
        }
        return active;
    }

    /**
     * Clamps the scroll each frame, because the filtered list can shrink between frames as the
     * search text changes.
     */
    private void renderProfileLoad(class_332 graphics,
                                   int mouseX,
                                   int mouseY,
                                   float partialTick) {
        if (!profileLoadOpen || profileLoadLayout == null) {
            return;
        }
        List<String> filtered = filteredLoadProfiles();
        profileLoadScroll = TaczNpcFireLoadFlyout.clampScroll(
                profileLoadScroll, filtered.size(), profileLoadLayout);
        TaczNpcFireLoadFlyout.render(graphics, field_22793, profileLoadLayout,
                tr("screen.tacznpcfire.booby_trap.profile.load_title"),
                profileSaveDisplayRoot,
                tr("screen.tacznpcfire.booby_trap.profile.search"),
                profileLoadSearchBox, filtered, profileLoadSelected, profileLoadScroll,
                tr("screen.tacznpcfire.booby_trap.profile.empty"),
                tr("screen.tacznpcfire.booby_trap.close"),
                tr("screen.tacznpcfire.booby_trap.profile.load"),
                !profileLoadBusy && !profileLoadSelected.isBlank(),
                mouseX, mouseY, partialTick);
    }

    private void renderProfileSaveAs(class_332 graphics,
                                     int mouseX,
                                     int mouseY,
                                     float partialTick) {
        if (!profileSaveAsOpen || profileSaveLayout == null) {
            return;
        }
        profileSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(
                profileSaveScroll, profileSaveProfiles.size());
        // The save action is offered only when the cleaned name is not blank and no save is in
        // flight. This matches the checks in saveProfileAs.
        String value = BoobyTrapProfileStorage.cleanProfileName(
                profileSaveNameBox == null
                        ? profileSaveName
                        : getBoxValue(profileSaveNameBox));
        TaczNpcFireSaveAsFlyout.render(graphics, field_22793, profileSaveLayout,
                tr("screen.tacznpcfire.booby_trap.profile.save_as_title"),
                profileSaveDisplayRoot, profileSaveNameBox, profileSaveProfiles,
                value, profileSaveScroll,
                tr("screen.tacznpcfire.booby_trap.profile.empty"),
                tr("screen.tacznpcfire.booby_trap.close"),
                tr("screen.tacznpcfire.booby_trap.profile.save_as"),
                !profileSaveBusy && !value.isBlank(), mouseX, mouseY, partialTick);
    }

    private void addSection(int x, int y, int width, int height, String titleKey) {
        sections.add(new SectionFrame(x, y, width, height, titleKey));
    }

    /**
     * The field width defaults from the maximum length through preferredFieldWidth, and the label
     * width defaults to LABEL_WIDTH.
     */
    private class_342 addFieldRow(int x,
                                  int y,
                                  int width,
                                  String labelKey,
                                  String value,
                                  int maxLength) {
        return addFieldRow(x, y, width, labelKey, value, maxLength, LABEL_WIDTH);
    }

    private class_342 addFieldRow(int x,
                                  int y,
                                  int width,
                                  String labelKey,
                                  String value,
                                  int maxLength,
                                  int labelWidth) {
        return addFieldRow(x, y, width, labelKey, value, maxLength, labelWidth,
                preferredFieldWidth(maxLength));
    }

    /**
     * The label gets at least 40 pixels and leaves at least 48 for the field. With width 600,
     * label 112 and max length 5, the field is max(60, 53) = 60 wide, 112 pixels from the left.
     */
    private class_342 addFieldRow(int x,
                                  int y,
                                  int width,
                                  String labelKey,
                                  String value,
                                  int maxLength,
                                  int labelWidth,
                                  int preferredFieldWidth) {
        int safeLabelWidth = Math.max(
                40,
                Math.min(labelWidth, Math.max(40, width - 48)));
        labels.add(new TextLabel(tr(labelKey), x, y + 5,
                safeLabelWidth - 8, 0xFFE8EEF8, false));
        int fieldX = x + safeLabelWidth;
        int available = Math.max(48, width - safeLabelWidth);
        int fieldWidth = Math.min(available, Math.max(48, preferredFieldWidth));
        class_342 box = new DwEditorTextField(field_22793, fieldX, y, fieldWidth, CONTROL_HEIGHT,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value == null ? "" : value);
        method_37063(box);
        // Registered as scrolling content only while the result tab is being built. Elsewhere the
        // call does nothing.
        registerResultScrollWidget(box);
        inputFrames.add(new InputFrame(box, fieldX, y, fieldWidth,
                CONTROL_HEIGHT, true));
        return box;
    }

    /**
     * Fits the longest measured label plus 12, never below LABEL_WIDTH, and always leaves at least
     * 60 pixels for the field (the cap never drops below 40). Labels measuring 130 give 142 in a
     * 680-pixel row.
     */
    static int securityLabelWidth(int rowWidth,
                                  int... measuredLabelWidths) {
        int measured = 0;
        if (measuredLabelWidths != null) {
            for (int labelWidth : measuredLabelWidths) {
                measured = Math.max(measured, Math.max(0, labelWidth));
            }
        }
        int preferred = Math.max(LABEL_WIDTH, measured + 12);
        return Math.min(
                preferred,
                Math.max(40, rowWidth - 60));
    }

    private void addEffectChoiceRow(int x, int y, int width, BoobyTrapEffectSnapshot effect) {
        labels.add(new TextLabel(tr("screen.tacznpcfire.booby_trap.effect.id"),
                x, y + 5, LABEL_WIDTH - 8, 0xFFE8EEF8, false));
        int controlX = x + LABEL_WIDTH;
        // The effect button is at most 330 wide and opens the centred potion flyout, not a
        // dropdown.
        int controlWidth = Math.min(330, width - LABEL_WIDTH);
        addButton(
                controlX,
                y,
                controlWidth,
                CONTROL_HEIGHT,
                effectChoiceLabel(effect.effectId) + "  \u25be",
                ignored -> openChoiceFlyout(ChoiceFlyout.POTION_EFFECT, controlX, y, controlWidth));
    }

    /**
     * Clamps the length to 4–32 characters at 7 pixels each plus 18 of padding, never below 60. A
     * length of 64 gives 242, and a length of 1 gives 60.
     */
    private static int preferredFieldWidth(int maxLength) {
        int characters = Math.max(4, Math.min(Math.max(1, maxLength), 32));
        return Math.max(60, characters * 7 + 18);
    }

    /**
     * Space after the label, between 48 and 280. A 700-pixel row gives 280.
     */
    static int basicControlWidth(int rowWidth) {
        return Math.min(280, Math.max(48, rowWidth - LABEL_WIDTH));
    }

    /**
     * Keeps the dropdown 8 pixels from the screen edges and places it 2 pixels below its button
     * when it fits, otherwise above. On a 480-tall screen with a button at y 400 and five rows,
     * the height is 114, which does not fit below, so y = 400 − 114 − 2 = 284.
     */
    static CompactChoiceFlyout compactChoiceFlyout(int screenWidth,
                                                   int screenHeight,
                                                   int anchorX,
                                                   int anchorY,
                                                   int anchorWidth,
                                                   int visibleRows) {
        int width = Math.min(
                Math.max(1, anchorWidth),
                Math.max(1, screenWidth - 16));
        int height = Math.max(1, visibleRows) * CHOICE_FLYOUT_ROW_HEIGHT + 4;
        int x = Math.max(8, Math.min(anchorX, screenWidth - 8 - width));
        int belowY = anchorY + CONTROL_HEIGHT + 2;
        int y = belowY + height <= screenHeight - 8
                ? belowY
                : Math.max(8, anchorY - height - 2);
        return new CompactChoiceFlyout(x, y, width, height);
    }

    /**
     * A button that runs an action in place and rebuilds. Fields are captured first so the action
     * and the rebuild see the current text.
     */
    private void addCycleRow(int x, int y, int width, String labelKey, String value, Runnable action) {
        labels.add(new TextLabel(tr(labelKey), x, y + 5, LABEL_WIDTH - 8, 0xFFE8EEF8, false));
        String resolved = value == null ? "" : value;
        int available = Math.max(1, width - LABEL_WIDTH);
        int controlWidth = compactControlWidth(
                field_22793.method_1727(resolved), 110, 280, available);
        method_37063(TaczNpcFireUiTheme.choiceButton(
                x + LABEL_WIDTH,
                y,
                controlWidth,
                CONTROL_HEIGHT,
                resolved,
                ignored -> {
                    captureFields();
                    action.run();
                    buildWidgets();
                }));
    }

    /**
     * Like addCycleRow, but the button opens a choice flyout. Its width starts from the text width
     * plus 12 before compactControlWidth adds its own 24.
     */
    private void addChoiceRow(int x,
                              int y,
                              int width,
                              String labelKey,
                              String value,
                              ChoiceFlyout kind) {
        labels.add(new TextLabel(tr(labelKey), x, y + 5,
                LABEL_WIDTH - 8, 0xFFE8EEF8, false));
        String text = value == null ? "" : value;
        int textWidth = field_22793.method_1727(text);
        int controlWidth = compactControlWidth(
                textWidth + 12, 110, 280, Math.max(1, width - LABEL_WIDTH));
        int controlX = x + LABEL_WIDTH;
        method_37063(TaczNpcFireUiTheme.choiceButton(
                controlX, y, controlWidth, CONTROL_HEIGHT, text,
                ignored -> openChoiceFlyout(kind, controlX, y, controlWidth)));
    }

    /**
     * A label plus an on/off switch. The setter gets the negation of the getter. rebuild true is
     * for switches that change the layout, and the others only refresh the save button.
     */
    private void addSwitchRow(int x,
                              int y,
                              int width,
                              String labelKey,
                              BooleanSupplier getter,
                              Consumer<Boolean> setter,
                              boolean rebuild) {
        String labelText = tr(labelKey);
        int switchX = x + switchControlOffset(width, field_22793.method_1727(labelText));
        labels.add(new TextLabel(labelText, x, y + 5,
                Math.max(20, switchX - x - 6), 0xFFE8EEF8, false));
        class_4185 button = TaczNpcFireUiTheme.switchButton(
                switchX,
                y,
                SWITCH_WIDTH,
                CONTROL_HEIGHT,
                tr(labelKey),
                getter,
                ignored -> {
                    captureFields();
                    setter.accept(!getter.getAsBoolean());
                    if (rebuild) {
                        buildWidgets();
                    } else {
                        updateSaveState();
                    }
                });
        method_37063(button);
        registerResultScrollWidget(button);
    }

    static int switchControlOffset(int rowWidth) {
        return switchControlOffset(rowWidth, 0);
    }

    /**
     * Places the switch after the label, at least LABEL_WIDTH in, but never so far that the switch
     * leaves the row. A 338-pixel row with a 150-pixel label gives 160.
     */
    static int switchControlOffset(int rowWidth, int labelTextWidth) {
        int preferredOffset = Math.max(
                LABEL_WIDTH,
                Math.max(0, labelTextWidth) + 10);
        return Math.min(
                preferredOffset,
                Math.max(0, rowWidth - SWITCH_WIDTH));
    }

    /**
     * Every potion section is laid out 270 tall. Its tallest content, the level row at 242 plus
     * its 18-pixel height, fits inside.
     */
    static int potionSectionHeight(boolean hasSelection) {
        return 270;
    }

    /**
     * Start of the add/remove pair, which is 66 pixels wide. With the list at 100, width 300 and a
     * 300-pixel label, the pair is held at 332 so it ends two pixels inside the list. A short
     * label lets it sit 8 pixels after the text.
     */
    static int effectActionStart(int listX,
                                 int listWidth,
                                 int listLabelTextWidth) {
        int afterLabel = listX + Math.max(0, listLabelTextWidth) + 8;
        int leftmostPreservingList = listX + Math.max(66, listWidth) - 68;
        return Math.max(listX, Math.min(afterLabel, leftmostPreservingList));
    }

    static int topLevelTabCount(boolean password) {
        return 3;
    }

    /**
     * Must agree with the three cases in resultSectionOffset and the quick-view labels.
     */
    static int resultSectionCount() {
        return 3;
    }

    /**
     * Only types without a password have a result tab, and it is always index 2.
     */
    static boolean isResultTab(boolean password, int tab) {
        return !password && tab == 2;
    }

    private boolean isPotionResultActive() {
        return isResultTab(
                BoobyTrapSnapshot.isPasswordType(snapshot.type), tab);
    }

    /**
     * Tab buttons show as selected through a supplier, and each gets a help region that is left
     * out of the tour.
     */
    private void addTab(int x,
                        int y,
                        int index,
                        String label) {
        class_4185 button = TaczNpcFireUiTheme.selectedCategoryButton(
                x,
                y,
                TAB_WIDTH,
                TAB_HEIGHT,
                label,
                () -> tab == index,
                ignored -> switchTab(index));
        method_37063(button);
        registerResultScrollWidget(button);
        helpController.addRegion(x, y, TAB_WIDTH, TAB_HEIGHT,
                () -> label,
                () -> tr("tooltip.tacznpcfire.editor_help"),
                false);
    }

    private class_4185 addButton(int x,
                                 int y,
                                 int width,
                                 int height,
                                 String label,
                                 class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.flatButton(
                x, y, width, height, label, onPress);
        method_37063(button);
        registerResultScrollWidget(button);
        return button;
    }

    private class_4185 addToolbarButton(int x,
                                        int y,
                                        String label,
                                        TaczNpcFireUiSkinRenderer.ToolbarIcon icon,
                                        boolean drawTooltip,
                                        class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.toolbarButton(
                x, y, 20, 21, label, icon, drawTooltip, onPress);
        method_37063(button);
        registerResultScrollWidget(button);
        return button;
    }

    private class_4185 addToolbarButton(int x,
                                        int y,
                                        String label,
                                        TaczNpcFireUiSkinRenderer.ToolbarIcon icon,
                                        BooleanSupplier selected,
                                        boolean drawTooltip,
                                        class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.toolbarButton(
                x, y, 20, 21, label, icon, selected, drawTooltip, onPress);
        method_37063(button);
        registerResultScrollWidget(button);
        return button;
    }

    private class_4185 addSelectedButton(int x,
                                         int y,
                                         int width,
                                         int height,
                                         String label,
                                         BooleanSupplier selected,
                                         class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.selectedFlatButton(
                x, y, width, height, label, selected, onPress);
        method_37063(button);
        registerResultScrollWidget(button);
        return button;
    }

    /**
     * Tags a widget for viewport clipping and click filtering while buildResultBehavior is
     * running. Null widgets are ignored.
     */
    private void registerResultScrollWidget(class_364 widget) {
        if (registeringResultScrollWidget && widget != null) {
            resultScrollWidgets.add(widget);
        }
    }

    /**
     * The toolbar positions are fixed editor coordinates. After toggling, the hover button's label
     * is replaced with the controller's current glyph.
     */
    private void addHelpToolbar(int x, int y) {
        int toolY = 16;
        int hoverX = 254;
        int helpX = 228;
        addToolbarButton(helpX, toolY,
                tr("tooltip.tacznpcfire.editor_help"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.HELP,
                false,
                ignored -> helpController.startTour());
        hoverHelpButton = addToolbarButton(hoverX, toolY,
                tr("tooltip.tacznpcfire.hover_tooltips"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.TOOLTIP,
                helpController::hoverEnabled,
                false,
                button -> {
            helpController.toggleHover();
            button.method_25355(TaczNpcFireText.literal(
                    helpController.hoverGlyph()));
        });
        helpController.addRegion(helpX, toolY, 20, 21,
                () -> tr("screen.tacznpcfire.booby_trap.editor.title"),
                () -> tr("tooltip.tacznpcfire.editor_help"), false);
        helpController.addRegion(hoverX, toolY, 20, 21,
                () -> tr("tooltip.tacznpcfire.hover_tooltips"),
                () -> tr("tooltip.tacznpcfire.hover_tooltips"), false);
    }

    private void addHelpRegion(int x,
                               int y,
                               int width,
                               int height,
                               String titleKey,
                               Supplier<String> body,
                               boolean includeInTour) {
        helpController.addRegion(x, y, width, height,
                () -> tr(titleKey), body, includeInTour);
    }

    /**
     * Back and forward buttons from tabHistory are enabled only while no overlay or tour is
     * active. A replay sets restoringTabHistory so switchTab does not record the replayed tab as a
     * new visit.
     */
    private void addProfileToolbar(int x, int y) {
        int toolY = 16;
        tabHistory.addLocalButtons(
                (buttonX, buttonY, forward, label, action) ->
                        method_37063(TaczNpcFireUiTheme.toolbarButton(
                                buttonX,
                                buttonY,
                                20,
                                20,
                                label,
                                forward
                                        ? TaczNpcFireUiSkinRenderer.ToolbarIcon.FORWARD
                                        : TaczNpcFireUiSkinRenderer.ToolbarIcon.BACK,
                                action)),
                () -> choiceFlyout == ChoiceFlyout.NONE
                        && !profileLoadOpen && !profileSaveAsOpen
                        && !helpController.isTourActive(),
                value -> {
                    restoringTabHistory = true;
                    try {
                        switchTab(value);
                    } finally {
                        restoringTabHistory = false;
                    }
                });
        addToolbarButton(68, toolY,
                tr("screen.tacznpcfire.editor.editors"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.EDITORS,
                true,
                ignored -> {
            // Captures before leaving, so this screen keeps its edits when DwEditorHubScreen
            // returns to it as parent.
            captureFields();
            class_310.method_1551().method_1507(
                    new DwEditorHubScreen(this, -1, null));
        });
        class_4185 newButton = addToolbarButton(94, toolY,
                tr("screen.tacznpcfire.editor.new"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CREATE_NEW,
                true,
                ignored -> {});
        newButton.field_22763 = false;
        addToolbarButton(120, toolY,
                tr("screen.tacznpcfire.booby_trap.profile.load"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.LOAD,
                true,
                ignored -> openProfileLoad());
        saveButton = addToolbarButton(146, toolY,
                tr("screen.tacznpcfire.booby_trap.profile.save"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE,
                true,
                ignored -> save());
        addToolbarButton(172, toolY,
                tr("screen.tacznpcfire.booby_trap.profile.save_as"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE_AS,
                true,
                ignored -> openProfileSaveAs());
        class_4185 resetButton = addToolbarButton(198, toolY,
                tr("screen.tacznpcfire.editor.reset"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.RESET,
                true,
                ignored -> {});
        resetButton.field_22763 = false;
    }

    /**
     * Pads the preferred width by 24 and keeps it within the minimum, maximum and available space,
     * with the available space winning. A 60-pixel text with bounds 110–280 gives 110, and with
     * only 90 available it gives 90.
     */
    static int compactControlWidth(int preferredWidth,
                                   int minimumWidth,
                                   int maximumWidth,
                                   int available) {
        int safeAvailable = Math.max(1, available);
        int safeMinimum = Math.min(safeAvailable, Math.max(1, minimumWidth));
        int safeMaximum = Math.min(safeAvailable, Math.max(safeMinimum, maximumWidth));
        return Math.max(safeMinimum, Math.min(safeMaximum, Math.max(0, preferredWidth) + 24));
    }

    /**
     * The name of the behaviour page or result section by type. Type 1, type 3 and unknown types
     * fall to the explosion name.
     */
    private String behaviorTabName() {
        return switch (snapshot.type) {
            case 0 -> tr("screen.tacznpcfire.booby_trap.tab.door_behavior");
            case 2 -> tr("screen.tacznpcfire.booby_trap.tab.container_auth");
            case 4 -> tr("screen.tacznpcfire.booby_trap.tab.grenade");
            default -> tr("screen.tacznpcfire.booby_trap.tab.explosion");
        };
    }

    /**
     * A policy error wins. Otherwise the trap reads as ready only when it is both enabled and
     * armed.
     */
    private String readinessText() {
        String error = BoobyTrapTypePolicy.requirementError(snapshot);
        if (!error.isEmpty()) {
            return tr(error);
        }
        if (snapshot.enabled && snapshot.armed) {
            return tr("screen.tacznpcfire.booby_trap.state.ready");
        }
        return tr("screen.tacznpcfire.booby_trap.state.inactive");
    }

    private int readinessColor() {
        return BoobyTrapTypePolicy.requirementError(snapshot).isEmpty()
                && snapshot.enabled && snapshot.armed
                ? 0xFF7DFF8E : 0xFFFFC76E;
    }

    /**
     * In priority order: a pending clear, then whether a newly typed password is usable, then
     * whether one is already configured.
     */
    private String passwordConfigurationText() {
        if (snapshot.clearPassword) {
            return tr("screen.tacznpcfire.booby_trap.password.clear_pending");
        }
        if (snapshot.passwordChange != null
                && !snapshot.passwordChange.isEmpty()) {
            return BoobyTrapTypePolicy.hasUsablePassword(snapshot)
                    ? tr("screen.tacznpcfire.booby_trap.password.ready")
                    : tr("message.tacznpcfire.booby_trap.invalid_password");
        }
        return snapshot.passwordConfigured
                ? tr("screen.tacznpcfire.booby_trap.password.configured")
                : tr("screen.tacznpcfire.booby_trap.password.not_configured");
    }

    private int passwordConfigurationColor() {
        return BoobyTrapTypePolicy.hasUsablePassword(snapshot)
                ? 0xFF7DFF8E
                : 0xFFFFC76E;
    }

    /**
     * Help text for the type, filled with current values such as the delay in seconds and the
     * cooldown, so it follows the edits live.
     */
    private String flowText() {
        return switch (snapshot.type) {
            case 0 -> tr("screen.tacznpcfire.booby_trap.flow.door",
                    entranceName(snapshot.entranceMode),
                    closeName(snapshot.closeMode));
            case 2 -> tr("screen.tacznpcfire.booby_trap.flow.container");
            case 3 -> tr(snapshot.oneShot
                            ? "screen.tacznpcfire.booby_trap.flow.delayed_once"
                            : "screen.tacznpcfire.booby_trap.flow.delayed_reusable",
                    number(snapshot.delayTicks / 20F),
                    snapshot.cooldownSeconds);
            case 4 -> tr(snapshot.oneShot
                            ? "screen.tacznpcfire.booby_trap.flow.grenade_once"
                            : "screen.tacznpcfire.booby_trap.flow.grenade_reusable",
                    snapshot.grenadeThrowableId,
                    snapshot.cooldownSeconds);
            default -> tr(snapshot.oneShot
                            ? "screen.tacznpcfire.booby_trap.flow.explosion_once"
                            : "screen.tacznpcfire.booby_trap.flow.explosion_reusable",
                    snapshot.cooldownSeconds);
        };
    }

    private int left() {
        return TaczNpcFireEditorFrameLayout.panelLeft(
                editorWidth(),
                panelWidth());
    }

    private int panelWidth() {
        return TaczNpcFireEditorFrameLayout.panelWidth(
                editorWidth());
    }

    private int top() {
        return TaczNpcFireEditorFrameLayout.panelTop(editorHeight());
    }

    private int panelHeight() {
        return panelHeightFor(editorHeight());
    }

    /**
     * At least 540 minus the 62-pixel frame. A 480-tall screen gives 478, and a 700-tall screen
     * gives 638.
     */
    static int panelHeightFor(int screenHeight) {
        return Math.max(540, screenHeight) - 62;
    }

    private int contentTopOffset() {
        return contentTopOffsetFor(panelHeight());
    }

    static int contentTopOffsetFor(int contentHeight) {
        return 42;
    }

    private int contentX() {
        return left() + PANEL_PADDING;
    }

    private int contentWidth() {
        return panelWidth() - PANEL_PADDING * 2;
    }

    /**
     * The scale and editor size are resolved from the current screen size on every call, so a
     * resize takes effect without cached values.
     */
    private double renderScale() {
        return TaczNpcFireEditorFrameLayout.resolve(
                this.field_22789,
                this.field_22790).scale();
    }

    private double toEditorMouse(double screenValue) {
        return screenValue / renderScale();
    }

    private int editorWidth() {
        return TaczNpcFireEditorFrameLayout.resolve(
                this.field_22789,
                this.field_22790).editorWidth();
    }

    private int editorHeight() {
        return TaczNpcFireEditorFrameLayout.resolve(
                this.field_22789,
                this.field_22790).editorHeight();
    }

    /**
     * Converts to editor coordinates first, so every hit test below uses the same space as the
     * drawn layout.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return handleMouseClicked(
                toEditorMouse(mouseX),
                toEditorMouse(mouseY),
                button);
    }

    /**
     * Routes a click by priority: tour, load flyout, save-as flyout, choice flyout, effect
     * scrollbar, quick view, result scrollbar, and only then the widgets. An open overlay consumes
     * the click even when nothing in it was hit.
     */
    private boolean handleMouseClicked(double mouseX,
                                       double mouseY,
                                       int button) {
        if (helpController.handleTourClick(mouseX, mouseY, button)) {
            return true;
        }
        if (profileLoadOpen) {
            return handleProfileLoadClick(mouseX, mouseY, button);
        }
        if (profileSaveAsOpen) {
            return handleProfileSaveAsClick(mouseX, mouseY, button);
        }
        if (choiceFlyout != ChoiceFlyout.NONE) {
            return handleChoiceFlyoutClick(mouseX, mouseY, button);
        }
        if (handleEffectListScrollbarClick(mouseX, mouseY, button)) {
            return true;
        }
        if (handleResultNavigatorClick(mouseX, mouseY, button)) {
            return true;
        }
        if (handleResultScrollbarClick(mouseX, mouseY, button)) {
            return true;
        }
        return TaczNpcFireScreenInput.mouseClicked(
                this,
                interactiveChildren(mouseX, mouseY),
                mouseX,
                mouseY,
                button);
    }

    /**
     * On the result page, scrolling widgets take clicks only when the pointer is inside the
     * viewport and the widget overlaps it. Widgets scrolled out of view or hidden under the clip
     * cannot be pressed.
     */
    private List<? extends class_364> interactiveChildren(
            double mouseX,
            double mouseY) {
        if (!isResultTab(
                BoobyTrapSnapshot.isPasswordType(snapshot.type), tab)) {
            return this.method_25396();
        }
        boolean insideViewport = resultViewportContains(mouseX, mouseY);
        List<class_364> interactive =
                new ArrayList<>();
        for (class_364 child : this.method_25396()) {
            if (!resultScrollWidgets.contains(child)) {
                interactive.add(child);
            } else if (insideViewport
                    && child instanceof class_339 widget
                    && resultWidgetIntersectsViewport(widget)) {
                interactive.add(child);
            }
        }
        return interactive;
    }

    private boolean resultViewportContains(double mouseX, double mouseY) {
        return contains(resultViewportX, resultViewportY, resultViewportWidth,
                resultViewportHeight, mouseX, mouseY);
    }

    /**
     * Jumps to the target scroll of the clicked quick-view row. Typed values are captured first,
     * because the jump rebuilds the page.
     */
    private boolean handleResultNavigatorClick(double mouseX,
                                               double mouseY,
                                               int button) {
        if (button != 0 || !isResultTab(
                BoobyTrapSnapshot.isPasswordType(snapshot.type), tab)) {
            return false;
        }
        for (ResultQuickRegion region : resultQuickRegions) {
            if (!contains(region.x, region.y, region.width, region.height,
                    mouseX, mouseY)) {
                continue;
            }
            captureFields();
            resultScroll = region.targetScroll;
            buildWidgets();
            return true;
        }
        return false;
    }

    /**
     * Both pressing the thumb and pressing the track start a drag. A track press first centres the
     * thumb on the pointer, so the same drag continues from there.
     */
    private boolean handleResultScrollbarClick(double mouseX,
                                               double mouseY,
                                               int button) {
        int maximumScroll = maxResultScroll();
        if (button != 0 || maximumScroll <= 0 || !isResultTab(
                BoobyTrapSnapshot.isPasswordType(snapshot.type), tab)) {
            return false;
        }
        int scrollbarX = resultScrollbarX();
        if (!contains(scrollbarX, resultViewportY,
                13, resultViewportHeight, mouseX, mouseY)) {
            return false;
        }
        int thumbHeight = resultScrollbarThumbHeight();
        int travel = Math.max(1, resultViewportHeight - thumbHeight);
        int thumbY = resultViewportY + travel * resultScroll / maximumScroll;
        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
            resultScrollbarDragOffset = (int) mouseY - thumbY;
        } else {
            resultScrollbarDragOffset = thumbHeight / 2;
            updateResultScrollFromThumb(
                    mouseY - resultScrollbarDragOffset, thumbHeight);
        }
        resultScrollbarDragging = true;
        return true;
    }

    /**
     * Clamps the thumb to its travel and converts it to pixels of scroll. Rebuilding happens only
     * when the value changes, because every result widget is positioned at build time.
     */
    private void updateResultScrollFromThumb(double thumbTop,
                                             int thumbHeight) {
        int maximumScroll = maxResultScroll();
        if (maximumScroll <= 0) {
            resultScroll = 0;
            return;
        }
        int travel = Math.max(1, resultViewportHeight - thumbHeight);
        thumbTop = Math.max(
                resultViewportY, Math.min(resultViewportY + travel, thumbTop));
        int newScroll = (int) Math.round(
                (thumbTop - resultViewportY) * maximumScroll / travel);
        if (newScroll == resultScroll) {
            return;
        }
        captureFields();
        resultScroll = newScroll;
        buildWidgets();
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return handleMouseReleased(
                toEditorMouse(mouseX),
                toEditorMouse(mouseY),
                button);
    }

    private double toEditorMouseY(double screenY) {
        return screenY / renderScale();
    }

    /**
     * Clears every drag on any release. Open overlays consume the release, and the end of a result
     * scrollbar drag counts as handled even when no widget responds.
     */
    private boolean handleMouseReleased(double mouseX,
                                        double mouseY,
                                        int button) {
        boolean scrollbarReleased = resultScrollbarDragging;
        resultScrollbarDragging = false;
        effectListDragging = false;
        choiceFlyoutDragging = false;
        profileLoadDragging = false;
        if (profileLoadOpen) {
            return true;
        }
        if (profileSaveAsOpen) {
            return true;
        }
        if (choiceFlyout != ChoiceFlyout.NONE) {
            return true;
        }
        return scrollbarReleased || TaczNpcFireScreenInput.mouseReleased(
                this, this.method_25396(), mouseX, mouseY, button);
    }

    /**
     * Drags go to whichever scrollbar was grabbed, with the overlays taking priority. Widgets get
     * the drag with both position and delta divided by the render scale.
     */
    @Override
    public boolean method_25403(double mouseX,
                                double mouseY,
                                int button,
                                double dragX,
                                double dragY) {
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouseY(mouseY);
        if (profileLoadOpen) {
            if (profileLoadDragging && button == 0 && profileLoadLayout != null) {
                List<String> filtered = filteredLoadProfiles();
                TaczNpcFireLoadFlyout.Scrollbar bar =
                        TaczNpcFireLoadFlyout.scrollbar(
                                profileLoadLayout, filtered.size(), profileLoadScroll);
                profileLoadScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(
                        profileLoadLayout,
                        filtered.size(),
                        editorMouseY - profileLoadDragOffset,
                        bar.thumbHeight());
            }
            return true;
        }
        if (choiceFlyoutDragging && button == 0
                && choiceFlyout != ChoiceFlyout.NONE) {
            List<ChoiceOption> choices = choiceOptions(choiceFlyout);
            int visibleRows = Math.max(
                    1,
                    Math.min(
                            CHOICE_FLYOUT_VISIBLE_ROWS,
                            Math.max(1, choices.size())));
            int maximumScroll = Math.max(0, choices.size() - visibleRows);
            int listHeight = visibleRows * CHOICE_FLYOUT_ROW_HEIGHT;
            int thumbHeight = scrollThumbHeight(
                    choices.size(),
                    visibleRows,
                    listHeight);
            updateChoiceFlyoutScrollFromThumb(
                    editorMouseY - choiceFlyoutDragOffset,
                    thumbHeight,
                    maximumScroll);
            return true;
        }
        if (profileSaveAsOpen) {
            return true;
        }
        if (resultScrollbarDragging && button == 0) {
            updateResultScrollFromThumb(
                    editorMouseY - resultScrollbarDragOffset,
                    resultScrollbarThumbHeight());
            return true;
        }
        if (effectListDragging && button == 0) {
            int thumbHeight = scrollThumbHeight(
                    snapshot.potionEffects.size(),
                    EFFECT_LIST_VISIBLE_ROWS,
                    effectListHeight);
            updateEffectListScrollFromThumb(
                    editorMouseY - effectListDragOffset,
                    thumbHeight);
            return true;
        }
        if (choiceFlyout != ChoiceFlyout.NONE) {
            return true;
        }
        return TaczNpcFireScreenInput.mouseDragged(
                this, editorMouseX, editorMouseY, button,
                dragX / renderScale(), dragY / renderScale());
    }

    /**
     * Wheel priority: the load list, the save-as list, the choice flyout, the potion list (one row
     * per notch), then the result viewport (24 pixels per notch). A notch up from scroll 100 gives
     * 76.
     */
    @Override
    public boolean method_25401(double mouseX,
                                double mouseY,
                                double horizontalAmount,
                                double verticalAmount) {
        double amount = verticalAmount;
        mouseX = toEditorMouse(mouseX);
        mouseY = toEditorMouse(mouseY);
        if (profileLoadOpen) {
            if (profileLoadLayout != null
                    && profileLoadLayout.listContains(mouseX, mouseY)) {
                List<String> filtered = filteredLoadProfiles();
                profileLoadScroll = TaczNpcFireLoadFlyout.scroll(profileLoadScroll,
                        filtered.size(), profileLoadLayout, amount);
            }
            return true;
        }
        if (profileSaveAsOpen) {
            if (profileSaveLayout != null
                    && profileSaveLayout.listContains(mouseX, mouseY)) {
                profileSaveScroll = TaczNpcFireSaveAsFlyout.scroll(
                        profileSaveScroll, profileSaveProfiles.size(), amount);
            }
            return true;
        }
        if (scrollChoiceFlyout(mouseX, mouseY, amount)) {
            return true;
        }
        if (isPotionResultActive()
                && contains(effectListX, effectListY, effectListWidth,
                effectListHeight, mouseX, mouseY)
                && maxScroll(
                snapshot.potionEffects.size(), EFFECT_LIST_VISIBLE_ROWS) > 0) {
            captureFields();
            effectListScroll = Math.max(0, Math.min(
                    maxScroll(
                            snapshot.potionEffects.size(),
                            EFFECT_LIST_VISIBLE_ROWS),
                    effectListScroll - (int) Math.signum(amount)));
            buildWidgets();
            return true;
        }
        if (isResultTab(BoobyTrapSnapshot.isPasswordType(snapshot.type), tab)
                && resultViewportContains(mouseX, mouseY) && maxResultScroll() > 0) {
            captureFields();
            resultScroll = Math.max(0, Math.min(
                    maxResultScroll(),
                    resultScroll - (int) Math.signum(amount) * RESULT_SCROLL_STEP));
            buildWidgets();
            return true;
        }
        return TaczNpcFireScreenInput.mouseScrolled(this.method_25396(), mouseX, mouseY, amount);
    }

    /**
     * The save shortcut is checked before any flyout handling, so it works even while an overlay
     * is open.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (DwEditorSaveShortcut.handle(this, keyCode, scanCode, modifiers)) {
            return true;
        }
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * With an overlay open, key code 256 closes it, and in the load flyout 257 or 335 loads the
     * selection. Other keys go to the focused box but are always consumed, so they never reach the
     * page underneath.
     */
    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (profileLoadOpen) {
            if (keyCode == 256) {
                closeProfileLoad();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                loadSelectedProfile();
                return true;
            }
            super.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        if (profileSaveAsOpen) {
            if (keyCode == 256) {
                closeProfileSaveAs();
                return true;
            }
            super.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        if (choiceFlyout != ChoiceFlyout.NONE) {
            if (keyCode == 256) {
                closeChoiceFlyout();
                return true;
            }
            if (choiceSearchBox != null) {
                super.method_25404(keyCode, scanCode, modifiers);
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Clicks outside the load panel are consumed and leave it open. Inside, the search box,
     * cancel, load, scrollbar and list rows are tested in that order.
     */
    private boolean handleProfileLoadClick(double mouseX, double mouseY, int button) {
        if (button != 0 || profileLoadLayout == null) {
            return true;
        }
        if (!profileLoadLayout.panelContains(mouseX, mouseY)) {
            return true;
        }
        if (profileLoadSearchBox != null && profileLoadLayout.searchContains(mouseX, mouseY)) {
            profileLoadSearchBox.method_25402(mouseX, mouseY, button);
            setBoxFocused(profileLoadSearchBox, true);
            setFocusedWidget(profileLoadSearchBox);
            return true;
        }
        if (profileLoadLayout.cancelContains(mouseX, mouseY)) {
            closeProfileLoad();
            return true;
        }
        if (profileLoadLayout.actionContains(mouseX, mouseY)) {
            loadSelectedProfile();
            return true;
        }
        List<String> filtered = filteredLoadProfiles();
        if (profileLoadLayout.scrollbarHitContains(mouseX, mouseY)) {
            TaczNpcFireLoadFlyout.Scrollbar bar = TaczNpcFireLoadFlyout.scrollbar(
                    profileLoadLayout, filtered.size(), profileLoadScroll);
            if (bar.visible()) {
                if (bar.thumbContains(mouseX, mouseY)) {
                    profileLoadDragging = true;
                    profileLoadDragOffset = (int) mouseY - bar.thumbY();
                } else {
                    profileLoadScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(
                            profileLoadLayout,
                            filtered.size(),
                            mouseY - bar.thumbHeight() / 2D,
                            bar.thumbHeight());
                }
            }
            return true;
        }
        int index = TaczNpcFireLoadFlyout.profileIndexAt(profileLoadLayout, mouseX, mouseY,
                profileLoadScroll, filtered.size());
        if (index >= 0) {
            profileLoadSelected = filtered.get(index);
        }
        return true;
    }

    /**
     * Unlike the load flyout, a click outside the save-as panel closes it. Picking a listed name
     * fills the box and disarms any overwrite confirmation.
     */
    private boolean handleProfileSaveAsClick(double mouseX, double mouseY, int button) {
        if (button != 0 || profileSaveLayout == null) {
            return true;
        }
        if (!profileSaveLayout.panelContains(mouseX, mouseY)) {
            closeProfileSaveAs();
            return true;
        }
        if (profileSaveNameBox != null && profileSaveLayout.inputContains(mouseX, mouseY)) {
            profileSaveNameBox.method_25402(mouseX, mouseY, button);
            setBoxFocused(profileSaveNameBox, true);
            setFocusedWidget(profileSaveNameBox);
            return true;
        }
        if (profileSaveLayout.cancelContains(mouseX, mouseY)) {
            closeProfileSaveAs();
            return true;
        }
        if (profileSaveLayout.actionContains(mouseX, mouseY)) {
            saveProfileAs();
            return true;
        }
        int index = TaczNpcFireSaveAsFlyout.profileIndexAt(profileSaveLayout, mouseX, mouseY,
                profileSaveScroll, profileSaveProfiles.size());
        if (index >= 0) {
            profileSaveName = profileSaveProfiles.get(index);
            setBoxValue(profileSaveNameBox, profileSaveName);
            profileSaveOverwriteArmed = false;
        }
        return true;
    }

    @Override
    public void method_25419() {
        closeToParent();
    }

    /**
     * Returns to the stored parent, which is null when this editor was opened from another one. A
     * BoobyTrapManagerScreen parent is asked to refresh from the server.
     */
    private void closeToParent() {
        class_310.method_1551().method_1507(parent);
        if (parent instanceof BoobyTrapManagerScreen manager) {
            manager.refreshFromServer();
        }
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    /**
     * Brackets mark the active option on buttons that have no separate selected state.
     */
    private static String selectedLabel(boolean selected, String value) {
        return selected ? "[" + value + "]" : value;
    }

    /**
     * Types 0, 2, 3 and 4 have their own names. Type 1 and any unknown value use the plain
     * explosion name.
     */
    private static String typeName(int type) {
        return switch (type) {
            case 0 -> tr("screen.tacznpcfire.booby_trap.type.password_door");
            case 2 -> tr("screen.tacznpcfire.booby_trap.type.password_container");
            case 3 -> tr("screen.tacznpcfire.booby_trap.type.delayed_explosion");
            case 4 -> tr("screen.tacznpcfire.booby_trap.type.lrt_grenade");
            default -> tr("screen.tacznpcfire.booby_trap.type.explosion");
        };
    }

    private static String targetName(int target) {
        return switch (target) {
            case 1 -> tr("screen.tacznpcfire.booby_trap.target.all_players");
            case 2 -> tr("screen.tacznpcfire.booby_trap.target.all_living");
            default -> tr("screen.tacznpcfire.booby_trap.target.triggering_player");
        };
    }

    private static String triggerModeName(int mode) {
        return tr(mode == 1
                ? "screen.tacznpcfire.booby_trap.trigger.step_on"
                : "screen.tacznpcfire.booby_trap.trigger.interact");
    }

    private static String grenadeModeName(int mode) {
        return switch (mode) {
            case 1 -> tr("screen.tacznpcfire.booby_trap.grenade_direction.face");
            case 2 -> tr("screen.tacznpcfire.booby_trap.grenade_direction.fixed");
            default -> tr("screen.tacznpcfire.booby_trap.grenade_direction.player");
        };
    }

    private static String entranceName(int mode) {
        return switch (mode) {
            case 1 -> tr("screen.tacznpcfire.booby_trap.entrance.back");
            case 2 -> tr("screen.tacznpcfire.booby_trap.entrance.both");
            default -> tr("screen.tacznpcfire.booby_trap.entrance.front");
        };
    }

    private static String exitName(int mode) {
        return switch (mode) {
            case 1 -> tr("screen.tacznpcfire.booby_trap.exit.password");
            case 2 -> tr("screen.tacznpcfire.booby_trap.exit.deny");
            default -> tr("screen.tacznpcfire.booby_trap.exit.free");
        };
    }

    private static String closeName(int mode) {
        return switch (mode) {
            case 0 -> tr("screen.tacznpcfire.booby_trap.close.timer");
            case 2 -> tr("screen.tacznpcfire.booby_trap.close.manual");
            default -> tr("screen.tacznpcfire.booby_trap.close.passage");
        };
    }

    private static String failureName(int mode) {
        return switch (mode) {
            case 1 -> tr("screen.tacznpcfire.booby_trap.failure.damage");
            case 2 -> tr("screen.tacznpcfire.booby_trap.failure.explosion");
            default -> tr("screen.tacznpcfire.booby_trap.failure.message");
        };
    }

    /**
     * Trims and parses the box text, and returns the fallback on any RuntimeException: empty text,
     * a number too big for int, or a failed reflective read surfaced by invokeBox.
     */
    private static int integer(class_342 box, int fallback) {
        try {
            return Integer.parseInt(getBoxValue(box).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float decimal(class_342 box, float fallback) {
        try {
            return Float.parseFloat(getBoxValue(box).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Whole values print without a decimal point ("3" rather than "3.0"), so they round-trip
     * through the decimal filters. Fractions use Float.toString.
     */
    private static String number(float value) {
        return value == Math.rint(value)
                ? Integer.toString((int) value)
                : Float.toString(value);
    }

    /**
     * Unpacks a packed block position with arithmetic shifts: x from the top 26 bits, z from the
     * next 26, and y from the low 12, each sign-extended.
     */
    private static String posText(long packed) {
        int x = (int) (packed >> 38);
        int y = (int) (packed << 52 >> 52);
        int z = (int) (packed << 26 >> 38);
        return x + ", " + y + ", " + z;
    }

    /**
     * Half-open bounds: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean contains(
            int x, int y, int width, int height,
            double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;
    }

    private static void setNumericFilter(class_342 box) {
        setBoxFilter(box, value -> value.isEmpty()
                || value.chars().allMatch(Character::isDigit));
    }

    /**
     * Allows at most two digits before and two after the point, so "12.5" is accepted and "123" is
     * rejected, whatever the box's max length allows.
     */
    private static void setDecimalFilter(class_342 box) {
        setBoxFilter(box, value -> value.isEmpty()
                || value.matches("[0-9]{0,2}(\\.[0-9]{0,2})?"));
    }

    /**
     * Like the decimal filter, with an optional leading minus and up to three integer digits, so
     * "-180.25" is accepted.
     */
    private static void setSignedDecimalFilter(class_342 box) {
        setBoxFilter(box, value -> value.isEmpty()
                || value.matches("-?[0-9]{0,3}(\\.[0-9]{0,2})?"));
    }

    private static void setBoxMaxLength(class_342 box, int maxLength) {
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[]{int.class}, maxLength);
    }

    private static void setBoxBordered(class_342 box, boolean bordered) {
        invokeBox(box, "m_94182_", "setBordered", new Class<?>[]{boolean.class}, bordered);
    }

    private static void setBoxValue(class_342 box, String value) {
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value);
    }

    private static void setBoxFilter(class_342 box, Predicate<String> filter) {
        invokeBox(box, "m_94153_", "setFilter", new Class<?>[]{Predicate.class}, filter);
    }

    private static void setBoxResponder(class_342 box, Consumer<String> responder) {
        invokeBox(box, "m_94151_", "setResponder", new Class<?>[]{Consumer.class}, responder);
    }

    /**
     * Anything other than Boolean.TRUE from the reflective call, including null, counts as
     * unfocused.
     */
    private static boolean isBoxFocused(class_342 box) {
        Object value = invokeBox(box, "m_93696_", "isFocused", new Class<?>[0]);
        return value instanceof Boolean focused && focused;
    }

    // Failures are ignored; the widget simply stays unfocused.
    private void setFocusedWidget(class_342 box) {
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_437.class, "m_7522_", class_364.class);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_437.class, "setFocused", class_364.class);
            }
            method.invoke(this, box);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void setBoxFocused(class_342 box, boolean focused) {
        if (box != null) {
            invokeBox(box, "m_93692_", "setFocused",
                    new Class<?>[]{boolean.class}, focused);
        }
    }

    /**
     * A null result becomes "", so callers can trim and compare without null checks.
     */
    private static String getBoxValue(class_342 box) {
        Object value = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
        return value == null ? "" : value.toString();
    }

    /**
     * Looks up a method on class_342 under the first name, then the second, and calls it on the
     * box. Unlike tr and setFocusedWidget, a failure here is thrown as an IllegalStateException.
     */
    private static Object invokeBox(class_342 box,
                                    String obfuscatedName,
                                    String deobfuscatedName,
                                    Class<?>[] parameterTypes,
                                    Object... arguments) {
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_342.class,
                        obfuscatedName, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_342.class,
                        deobfuscatedName, parameterTypes);
            }
            return method.invoke(box, arguments);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Could not access EditBox " + deobfuscatedName, exception);
        }
    }

    /**
     * Translates through class_1074, trying two method names like invokeBox. If both fail, it
     * returns the key itself, so the screen still shows something readable.
     */
    private static String tr(String key, Object... args) {
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_1074.class, "m_118938_",
                        String.class, Object[].class);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_1074.class, "get",
                        String.class, Object[].class);
            }
            return (String) method.invoke(null, key, args);
        } catch (ReflectiveOperationException ignored) {
            return key;
        }
    }

    /**
     * NONE means closed. Every other value selects the option source, the title and how a picked
     * option is applied.
     */
    private enum ChoiceFlyout {
        NONE,
        TYPE,
        POTION_EFFECT,
        DOOR_ENTRANCE,
        DOOR_EXIT,
        DOOR_CLOSE
    }

    private record SectionFrame(
            int x,
            int y,
            int width,
            int height,
            String titleKey) {
    }

    private record TextLabel(
            String text,
            int x,
            int y,
            int width,
            int color,
            boolean wrapped) {
    }

    /**
     * Text and colour are computed on every frame, unlike TextLabel, which is fixed at build time.
     */
    private record DynamicTextLabel(
            Supplier<String> text,
            IntSupplier color,
            int x,
            int y,
            int width,
            boolean wrapped) {
    }

    private record InputFrame(
            class_342 box,
            int x,
            int y,
            int width,
            int height,
            boolean active) {
    }

    /**
     * A quick-view hit area and the result scroll offset to jump to, rebuilt each frame by
     * renderResultNavigator.
     */
    private record ResultQuickRegion(
            int x,
            int y,
            int width,
            int height,
            int targetScroll) {
    }

    /**
     * Package-visible so the static dropdown placement in compactChoiceFlyout can be used on its
     * own.
     */
    record CompactChoiceFlyout(
            int x,
            int y,
            int width,
            int height) {
    }

    /**
     * Integer choices use type with an empty value. Potion effects use type −1 and put the effect
     * id in value.
     */
    private record ChoiceOption(
            int type,
            String value,
            String label) {
    }
}
