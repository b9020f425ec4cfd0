/*
 * Edits a draft policy snapshot for one NPC entity and manages the screen's overlay flyouts: a
 * pose finder fed by a pose library requested over the network, a role preset gallery, and an
 * entry into the easy builder child screen. Opening or closing a flyout first clears the other
 * flyout flags, then calls method_37067 followed by method_25426 so the widgets are rebuilt around
 * the new state. Presets, the builder and the top-bar mode toggle all write straight into the same
 * draft. Actions that rebuild call syncDraftFromWidgets first, so values typed into widgets are
 * kept.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.lorvifen.tacznpcfire.TaczNpcFireEasyBuilder;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireRolePreset;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.TaczNpcPoseBindingSet;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {

    /**
     * Entity whose settings are being edited; also sent with the pose library request.
     */
    private final int entityId;
    /**
     * Shared working copy that toggles, role presets and the easy builder all mutate in place.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private final TaczNpcFireConfigTabPanel<Category, AiSubCategory> categoryTabPanel = new TaczNpcFireConfigTabPanel<>();

    private final CategoryTabHost categoryTabHost = new CategoryTabHost();

    /**
     * Raised only around widget and tour step registration inside try/finally, so it is always
     * reset even if registration throws.
     */
    private boolean registeringFixedTourStep;

    private Category activeCategory = Category.OVERVIEW;

    private Toggle taczFireNpcMode;

    /**
     * Profiles known to the library; a pose is only applied when its name is in this list.
     */
    private final List<String> poseLibraryProfiles = new ArrayList<>();
    private boolean poseLibraryRequested;

    /**
     * Pose finder geometry is recomputed by addPoseFlyoutWidgets on every rebuild rather than
     * cached across layouts.
     */
    private boolean poseFlyoutOpen;
    private String poseFlyoutContext = "";
    private String poseFlyoutSelectedProfile = "";
    private String poseFlyoutSearch = "";
    private class_342 poseFlyoutSearchBox;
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
    private int contentAreaX;
    private int contentAreaY;
    private int contentAreaWidth;

    private String targetJsonStatus = "";

    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;
    private boolean tacticalMoveFlyoutOpen;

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
    private int rolePresetScroll;
    private String rolePresetStatus = "";

    /**
     * Set just before handing control to the easy builder screen.
     */
    private boolean childScreenTransition;

    private void addQuickNavTourStep() {
        // No tour step unless the content scrolls and a quick nav is actually shown: the advanced
        // nav, or the visual category's own view.
        if (maxContentScroll() <= 0 || !advancedQuickNavActive() && activeCategory != Category.VISUAL) {
            return;
        }
        if (activeCategory == Category.VISUAL) {
            int w = quickNavWidth();
            registeringFixedTourStep = true;
            try {
                // The visual category spans two nav widths right-aligned with a 14 px inset, for
                // example w = 40 gives a box 86 wide starting 94 px left of the content's right
                // edge.
                addTourStep(contentAreaX + contentAreaWidth - w * 2 - 14, contentAreaY + 6, w * 2 + 6, 20,
                        tr("screen.tacznpcfire.quick_view"), "tooltip.tacznpcfire.quick_view");
            } finally {
                registeringFixedTourStep = false;
            }
            return;
        }
        int navWidth = quickNavWidth();
        // Right-aligns the nav 8 px from the content edge, but never left of a 4 px inset when the
        // area is narrow.
        int navX = Math.max(contentAreaX + 4, contentAreaX + contentAreaWidth - navWidth - 8);
        int navY = contentAreaY + 8;
        int count = activeCategory == Category.VISUAL ? 2 : advancedQuickNavCount();
        // One 20 px header row plus 20 px per entry, so 3 entries give 80; the box starts 20 above
        // navY to cover that header.
        int height = 20 + count * 20;
        registeringFixedTourStep = true;
        try {
            addTourStep(navX - 4, navY - 20, navWidth + 8, height, tr("screen.tacznpcfire.quick_view"),
                    "tooltip.tacznpcfire.quick_view");
        } finally {
            registeringFixedTourStep = false;
        }
    }

    private void addPoseFlyoutWidgets() {
        // Caps the flyout at 640x360 and keeps an 8 px margin on each side. An editor 500 wide
        // gives width 484 at x = 8.
        poseFlyoutWidth = Math.min(640, editorWidth() - 16);
        poseFlyoutHeight = Math.min(360, editorHeight() - 16);
        poseFlyoutX = Math.max(8, (editorWidth() - poseFlyoutWidth) / 2);
        poseFlyoutY = Math.max(8, (editorHeight() - poseFlyoutHeight) / 2);
        int searchFrameX = poseFlyoutX + 84;
        int searchFrameY = poseFlyoutY + 48;
        int searchFrameWidth = poseFlyoutWidth - 100;
        poseFlyoutSearchBox = new DwEditorTextField(field_22793, searchFrameX, searchFrameY, searchFrameWidth, 18,
                TaczNpcFireText.literal(tr("screen.tacznpcfire.pose.search")));
        setBoxMaxLength(poseFlyoutSearchBox, 96);
        setBoxBordered(poseFlyoutSearchBox, false);
        // Restores the previous search text so a rebuild does not wipe what the user typed.
        setBoxValue(poseFlyoutSearchBox, poseFlyoutSearch);
        method_37063(poseFlyoutSearchBox);
        poseFlyoutListX = poseFlyoutX + 12;
        poseFlyoutListY = poseFlyoutY + 76;
        poseFlyoutListWidth = poseFlyoutWidth - 24;
        poseFlyoutActionWidth = 92;
        poseFlyoutActionY = poseFlyoutY + poseFlyoutHeight - 30;
        // Cancel is right-aligned 12 px from the edge, with Apply 8 px to its left. For x = 8 and
        // width 484, cancel sits at 388 and apply at 288.
        poseFlyoutCancelX = poseFlyoutX + poseFlyoutWidth - 12 - poseFlyoutActionWidth;
        poseFlyoutApplyX = poseFlyoutCancelX - 8 - poseFlyoutActionWidth;
    }

    private void openPoseFinder(String context) {
        TaczNpcPoseBindingSet.Binding current = poseBindings().binding(context);
        clearOpenFlyoutState();
        poseFlyoutOpen = true;
        poseFlyoutContext = context;
        // Only a binding in custom mode preselects its profile; any other mode starts with nothing
        // selected.
        poseFlyoutSelectedProfile = current != null && "custom".equals(current.mode) ? current.profile : "";
        poseFlyoutScroll = 0;
        poseLibraryRequested = true;
        TaczNpcFireNetwork.requestPoseLibrary(entityId);
        method_37067();
        method_25426();
    }

    private java.util.List<String> filteredPoseProfiles() {
        // Reads the live box when it exists and writes the text back into poseFlyoutSearch, so the
        // query survives the box being recreated.
        String query = poseFlyoutSearchBox == null ? poseFlyoutSearch : getBoxValue(poseFlyoutSearchBox);
        poseFlyoutSearch = query == null ? "" : query;
        String normalized = poseFlyoutSearch.trim().toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        // A selected profile missing from the library is listed first, when it matches the query.
        // This keeps the current binding visible before the library arrives, though it cannot be
        // applied.
        if (!poseFlyoutSelectedProfile.isBlank()
                && !poseLibraryProfiles.contains(poseFlyoutSelectedProfile)
                && (normalized.isBlank()
                || poseFlyoutSelectedProfile.toLowerCase(Locale.ROOT).contains(normalized))) {
            result.add(poseFlyoutSelectedProfile);
        }
        for (String profile : poseLibraryProfiles) {
            // Matching is a case-insensitive substring test on the trimmed query; a blank query
            // keeps every profile.
            if (normalized.isBlank() || profile.toLowerCase(Locale.ROOT).contains(normalized)) {
                result.add(profile);
            }
        }
        return result;
    }

    private int clampPoseFlyoutScroll(int value) {
        // Limits scrolling so the last 11 entries fill the list. For 15 matches the range is 0 to
        // 4, and for fewer than 11 it is always 0.
        return Math.max(0, Math.min(value, Math.max(0, filteredPoseProfiles().size() - 11)));
    }

    private void applyPoseFinderSelection() {
        // Requires a context and a selection that exists in the loaded library, so the prepended
        // unknown profile is rejected.
        if (poseFlyoutContext.isBlank() || poseFlyoutSelectedProfile.isBlank()
                || !poseLibraryProfiles.contains(poseFlyoutSelectedProfile)) {
            return;
        }
        TaczNpcPoseBindingSet set = poseBindings();
        set.setBinding(poseFlyoutContext,
                TaczNpcPoseBindingSet.Binding.custom(poseFlyoutSelectedProfile));
        // The binding set is written back explicitly after the change, then the flyout closes and
        // the pose category refreshes.
        storePoseBindings(set);
        poseFlyoutOpen = false;
        poseFlyoutContext = "";
        refreshPoseCategory();
    }

    private void addCategoryButtons(int x, int y, int width) {
        categoryTabPanel.rebuild(categoryTabHost, x, y, width);
    }

    private void addTopbarTaczFireNpcMode(int y, int modeX, int modeWidth) {
        registeringFixedTourStep = true;
        try {
            taczFireNpcMode = addToggle(modeX, y, modeWidth, "screen.tacznpcfire.tacz_fire_npc_mode",
                    "tooltip.tacznpcfire.tacz_fire_npc_mode", draft.taczFireNpc,
                    v -> {
                        // One toggle drives both the NPC fire flag and the overall enabled flag.
                        draft.taczFireNpc = v;
                        draft.enabled = v;
                        // Switching off while the fire mode flyout is open closes all three
                        // related flyouts and rebuilds instead of calling applyMasterEnabledState.
                        if (!v && fireModeFlyoutOpen) {
                            fireModeFlyoutOpen = false;
                            movementSpeedFlyoutOpen = false;
                            tacticalMoveFlyoutOpen = false;
                            method_37067();
                            method_25426();
                            return;
                        }
                        applyMasterEnabledState();
                    });
        } finally {
            registeringFixedTourStep = false;
        }
        markToggleFixed(taczFireNpcMode);
    }

    private void layoutRolePresetFlyout() {
        rolePresetFlyoutWidth = Math.min(640, editorWidth() - 24);
        int lines = 1;
        for (TaczNpcFireRolePreset preset : TaczNpcFireRolePreset.values()) {
            // Height follows the preset whose description wraps to the most lines at 182 px.
            lines = Math.max(lines, rolePresetDescriptionLines(preset, 182).size());
        }
        // The 220 floor wins over the editor bound. For example, 10 lines give 20 + 110 + 48 =
        // 178, which becomes 220.
        rolePresetViewportHeight = Math.max(220, Math.min(editorHeight() - 114, 20 + lines * 11 + 48));
        // Total height is a 30 px title, the viewport, an 8 px gap, a 13 px scrollbar and a 26 px
        // footer.
        rolePresetFlyoutHeight = 30 + rolePresetViewportHeight + 8 + 13 + 26;
        rolePresetFlyoutX = (editorWidth() - rolePresetFlyoutWidth) / 2;
        rolePresetFlyoutY = (editorHeight() - rolePresetFlyoutHeight) / 2;
        rolePresetViewportX = rolePresetFlyoutX + 12;
        rolePresetViewportY = rolePresetFlyoutY + 30;
        rolePresetViewportWidth = rolePresetFlyoutWidth - 24;
        rolePresetScrollbarX = rolePresetViewportX;
        rolePresetScrollbarY = rolePresetViewportY + rolePresetViewportHeight + 8;
        rolePresetScrollbarWidth = rolePresetViewportWidth;
        // Scroll is clamped again because a resize can change the viewport width and shrink the
        // allowed range.
        rolePresetScroll = RolePresetGalleryLayout.clampScroll(rolePresetScroll,
                rolePresetViewportWidth, rolePresetContentWidth());
    }

    private void toggleRolePresetFlyout() {
        // Widget values are copied into the draft before the rebuild, which would otherwise
        // discard them.
        syncDraftFromWidgets();
        // The new state is taken before clearOpenFlyoutState, since that call may reset this flag.
        boolean open = !rolePresetFlyoutOpen;
        clearOpenFlyoutState();
        rolePresetFlyoutOpen = open;
        method_37067();
        method_25426();
    }

    private void openEasyNpcBuilder() {
        syncDraftFromWidgets();
        clearOpenFlyoutState();
        childScreenTransition = true;
        // Passes this screen as the parent and applyEasyBuilder as the callback that receives the
        // result.
        class_310.method_1551().method_1507(new TaczNpcFireEasyBuilderScreen(this, this::applyEasyBuilder));
    }

    private void applyEasyBuilder(TaczNpcFireEasyBuilder.Build build) {
        // A null build, such as one from a cancelled builder, leaves the draft and status
        // untouched.
        if (build == null) {
            return;
        }
        build.applyTo(draft);
        targetJsonStatus = "";
        rolePresetStatus = tr("screen.tacznpcfire.easy_builder.applied",
                tr("screen.tacznpcfire.easy_builder.level." + build.level().id()));
    }

    private void applyRolePreset(TaczNpcFireRolePreset preset) {
        if (preset == null) {
            return;
        }
        // Current edits are synced first so the preset applies on top of them instead of being
        // lost on rebuild.
        syncDraftFromWidgets();
        preset.applyTo(draft);
        clearOpenFlyoutState();
        targetJsonStatus = "";
        rolePresetStatus = tr("screen.tacznpcfire.presets.applied", rolePresetName(preset));
        method_37067();
        method_25426();
    }

    private String rolePresetName(TaczNpcFireRolePreset preset) {
        return tr("screen.tacznpcfire.presets." + preset.id());
    }

    private String rolePresetDescription(TaczNpcFireRolePreset preset) {
        return tr("screen.tacznpcfire.presets." + preset.id() + ".description");
    }

    private java.util.List<String> rolePresetDescriptionLines(TaczNpcFireRolePreset preset, int maxWidth) {
        java.util.List<String> lines = new ArrayList<>();
        // A '|' in the translated text starts a new section, with a blank line between sections.
        // "A | B" yields A, "", B before wrapping.
        String[] sections = rolePresetDescription(preset).split("\\|");
        for (int i = 0; i < sections.length; i++) {
            appendRolePresetWrappedLine(lines, sections[i].trim(), maxWidth);
            if (i + 1 < sections.length) {
                lines.add("");
            }
        }
        return lines;
    }

    private void appendRolePresetWrappedLine(java.util.List<String> lines, String text, int maxWidth) {
        String remaining = text == null ? "" : text.trim();
        // Width is floored at 8 px so a tiny or negative maxWidth still makes progress.
        int cleanWidth = Math.max(8, maxWidth);
        if (remaining.isEmpty()) {
            lines.add("");
            return;
        }
        // Greedy wrap: while the text is too wide, it finds the longest prefix that fits as
        // measured by method_1727.
        while (field_22793.method_1727(remaining) > cleanWidth) {
            int fittingEnd = 1;
            int lastWhitespace = -1;
            for (int i = 1; i <= remaining.length()
                    && field_22793.method_1727(remaining.substring(0, i)) <= cleanWidth; i++) {
                fittingEnd = i;
                if (Character.isWhitespace(remaining.charAt(i - 1))) {
                    lastWhitespace = i - 1;
                }
            }
            // Breaks at the last whitespace when one lies past index 0; otherwise it hard-breaks
            // inside the word.
            int splitAt = lastWhitespace > 0 ? lastWhitespace : fittingEnd;
            String line = remaining.substring(0, Math.max(1, splitAt)).trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
            // At least one character is consumed per pass, so a single glyph wider than the limit
            // cannot loop forever.
            remaining = remaining.substring(Math.max(1, splitAt)).trim();
            if (remaining.isEmpty()) {
                return;
            }
        }
        lines.add(remaining);
    }

    private int rolePresetContentWidth() {
        // Gallery width for all presets laid out as 200 px cards with 10 px gaps.
        return RolePresetGalleryLayout.contentWidth(TaczNpcFireRolePreset.values().length, 200, 10);
    }

    private int rolePresetMaxScroll() {
        return RolePresetGalleryLayout.maxScroll(rolePresetViewportWidth, rolePresetContentWidth());
    }

    private int rolePresetScrollbarThumbWidth() {
        return RolePresetGalleryLayout.thumbWidth(rolePresetScrollbarWidth,
                rolePresetViewportWidth, rolePresetContentWidth());
    }

    private int rolePresetScrollbarThumbX() {
        // The thumb offset maps the current scroll onto the scrollbar track, starting from the
        // track's left edge.
        return rolePresetScrollbarX + RolePresetGalleryLayout.thumbOffset(
                rolePresetScroll, rolePresetScrollbarWidth, rolePresetViewportWidth, rolePresetContentWidth());
    }
}
