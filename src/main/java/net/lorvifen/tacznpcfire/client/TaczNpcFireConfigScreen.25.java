package net.lorvifen.tacznpcfire.client;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireRolePreset;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    private TaczGunPickerScreen gunPicker;
    private final int entityId;
    private boolean closeConfirmOpen;
    private boolean forceClose;
    private boolean closeInitNotified;
    private final Set<class_339> scrollControlledWidgets = new HashSet<>();
    private final Set<class_339> customRenderedWidgets = new HashSet<>();
    private WeaponPoolPercentEdit activeWeaponPoolPercentEdit;
    private ArmorPoolPercentEdit activeArmorPoolPercentEdit;
    private SkinPoolPercentEdit activeSkinPoolPercentEdit;
    private boolean armorPoolScrollbarDragging;
    private RotateDirection heldRotation;
    private boolean poseFlyoutOpen;
    private String poseFlyoutContext = "";
    private String poseFlyoutSelectedProfile = "";
    private class_342 poseFlyoutSearchBox;
    private int poseFlyoutX;
    private int poseFlyoutY;
    private int poseFlyoutWidth;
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
    private int contentAreaHeight;
    private boolean contentScrollbarDragging;
    private boolean targetEntityScrollDragging;
    private final Set<String> targetEntityModFilter = new LinkedHashSet<>();
    private boolean targetModFlyoutOpen;
    private int targetModFlyoutX;
    private int targetModFlyoutY;
    private int targetModFlyoutWidth;
    private int targetModFlyoutHeight;
    private int targetModListX;
    private int targetModListY;
    private int targetModListWidth;
    private int targetModFilterScroll;
    private int targetModAllX;
    private int targetModClearX;
    private int targetModCloseX;
    private int targetModActionY;
    private int targetModButtonWidth;
    private boolean npcCloneSaveAsOpen;
    private boolean rolePresetFlyoutOpen;
    private int rolePresetButtonX;
    private int rolePresetButtonY;
    private int rolePresetButtonWidth;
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
    private boolean rolePresetScrollbarDragging;
    private int rolePresetScrollbarDragOffset;
    private final class_437 parent;

    private void renderTargetModFlyout(class_332 graphics, int mouseX, int mouseY) {
        if (!targetModFlyoutOpen || targetModFlyoutWidth <= 0) {
            return;
        }
        List<String> mods = targetEntityModIds();
        int maxScroll = Math.max(0, mods.size() - 12);
        targetModFilterScroll = Math.max(0, Math.min(targetModFilterScroll, maxScroll));
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1000.0);
        TaczNpcFireUiTheme.drawPanel(graphics, targetModFlyoutX, targetModFlyoutY, targetModFlyoutWidth, targetModFlyoutHeight);
        graphics.method_51433(
            field_22793,
            tr("screen.tacznpcfire.targets.mod_filter_title"),
            targetModFlyoutX + 8,
            targetModFlyoutY + 7,
            11009904,
            false
        );
        int listHeight = 216;
        TaczNpcFireUiTheme.drawInsetFrame(
            graphics,
            targetModListX,
            targetModListY,
            targetModListWidth,
            listHeight
        );
        if (mods.isEmpty()) {
            graphics.method_51433(
                field_22793,
                tr("screen.tacznpcfire.targets.no_mods"),
                targetModListX + 5,
                targetModListY + 6,
                10463155,
                false
            );
        } else {
            for (int row = 0; row < 12; row++) {
                int index = targetModFilterScroll + row;
                int rowY = targetModListY + row * 18;
                if (index >= mods.size()) {
                    break;
                }
                String modId = mods.get(index);
                boolean checked = !targetEntityModFilter.contains("\u0000none")
                    && (targetEntityModFilter.isEmpty() || targetEntityModFilter.contains(modId));
                boolean hovered = contains(
                    targetModListX,
                    rowY,
                    targetModListWidth,
                    17,
                    mouseX,
                    mouseY
                );
                TaczNpcFireUiTheme.drawSelectableListRow(
                    graphics,
                    targetModListX,
                    rowY,
                    targetModListWidth,
                    17,
                    false,
                    hovered
                );
                TaczNpcFireUiTheme.drawCheckbox(graphics, targetModListX + 5, rowY + 3, checked, true);
                graphics.method_51433(
                    field_22793,
                    trimToWidth(modId, targetModListWidth - 27),
                    targetModListX + 22,
                    rowY + 5,
                    checked ? 11009904 : 14212584,
                    false
                );
            }
        }
        renderFlatButton(
            graphics,
            targetModAllX,
            targetModActionY,
            targetModButtonWidth,
            tr("screen.tacznpcfire.targets.all_mods"),
            contains(targetModAllX, targetModActionY, targetModButtonWidth, 18, mouseX, mouseY)
        );
        renderFlatButton(
            graphics,
            targetModClearX,
            targetModActionY,
            targetModButtonWidth,
            tr("screen.tacznpcfire.targets.clear_mods"),
            contains(targetModClearX, targetModActionY, targetModButtonWidth, 18, mouseX, mouseY)
        );
        renderFlatButton(
            graphics,
            targetModCloseX,
            targetModActionY,
            targetModButtonWidth,
            tr("screen.tacznpcfire.targets.close"),
            contains(targetModCloseX, targetModActionY, targetModButtonWidth, 18, mouseX, mouseY)
        );
        graphics.method_51448().method_22909();
    }

    private void renderFlatButton(
        class_332 graphics,
        int x,
        int y,
        int width,
        String label,
        boolean hovered
    ) {
        renderFlatButton(graphics, x, y, width, 18, label, hovered, true);
    }

    private void renderFlatButton(
        class_332 graphics,
        int x,
        int y,
        int width,
        int height,
        String label,
        boolean hovered,
        boolean active
    ) {
        String cleanLabel = label == null ? "" : label;
        String onLabel = tr("screen.tacznpcfire.on");
        String offLabel = tr("screen.tacznpcfire.off");
        if (cleanLabel.equals(onLabel) || cleanLabel.equals(offLabel)) {
            TaczNpcFireUiTheme.drawSwitchButton(
                graphics,
                x,
                y,
                width,
                height,
                cleanLabel.equals(onLabel),
                hovered,
                active
            );
            return;
        }
        TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, x, y, width, height, cleanLabel, hovered, active);
    }

    private void renderCloseConfirm(class_332 graphics, int mouseX, int mouseY) {
        int width = 280;
        int height = 104;
        int x = (editorWidth() - width) / 2;
        int y = (editorHeight() - height) / 2;
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1600.0);
        graphics.method_25294(0, 0, editorWidth(), editorHeight(), -1342177280);
        TaczNpcFireUiTheme.drawPanel(graphics, x, y, width, height);
        graphics.method_51433(
            field_22793,
            tr("screen.tacznpcfire.close_unsaved_title"),
            x + 12,
            y + 12,
            -5767312,
            false
        );
        graphics.method_51433(
            field_22793,
            trimToWidth(tr("screen.tacznpcfire.close_unsaved_body"), width - 24),
            x + 12,
            y + 34,
            -1511688,
            false
        );
        int buttonY = y + height - 30;
        int closeX = x + width - 154;
        int stayX = x + width - 76;
        renderFlatButton(
            graphics,
            closeX,
            buttonY,
            70,
            tr("screen.tacznpcfire.close_unsaved_yes"),
            contains(closeX, buttonY, 70, 18, mouseX, mouseY)
        );
        renderFlatButton(
            graphics,
            stayX,
            buttonY,
            64,
            tr("screen.tacznpcfire.close_unsaved_no"),
            contains(stayX, buttonY, 64, 18, mouseX, mouseY)
        );
        graphics.method_51448().method_22909();
    }

    private boolean handleCloseConfirmClick(double mouseX, double mouseY) {
        int width = 280;
        int height = 104;
        int x = (editorWidth() - width) / 2;
        int y = (editorHeight() - height) / 2;
        int buttonY = y + height - 30;
        int closeX = x + width - 154;
        int stayX = x + width - 76;
        if (contains(closeX, buttonY, 70, 18, mouseX, mouseY)) {
            forceClose = true;
            closeConfirmOpen = false;
            closeToParent();
            return true;
        }
        if (contains(stayX, buttonY, 64, 18, mouseX, mouseY)) {
            closeConfirmOpen = false;
            return true;
        }
        return true;
    }

    private void notifyCoreGuiClosed() {
        if (closeInitNotified) {
            return;
        }
        closeInitNotified = true;
        TaczNpcFireNetwork.notifyConfigClosed(entityId);
    }

    private void closeToParent() {
        stopSoundPreview();
        notifyCoreGuiClosed();
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (gunPicker != null) {
            gunPicker.method_25402(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
            return true;
        }
        return handleMouseClicked(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (closeConfirmOpen) {
            return button != 0 || handleCloseConfirmClick(mouseX, mouseY);
        }
        if (npcCloneSaveAsOpen) {
            return handleNpcCloneSaveAsClick(mouseX, mouseY, button);
        }
        if (button == 0 && isTourActive()) {
            return handleTourClick(mouseX, mouseY);
        }
        if (button == 0 && handlePoseFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleRolePresetFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && beginContentScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleTacticalMoveFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleRoutePointsFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleChoiceFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleFireModeFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleMovementSpeedFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleDamagePolicyFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleReloadPolicyFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleGrenadeChoiceFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleTargetTagFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleTargetModFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleTargetJsonFlyoutClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && isAnyFlyoutOpen()) {
            closeOpenFlyouts();
            return true;
        }
        if (button == 0 && beginArmorPoolScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleAdvancedQuickNavClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && beginPreviewRotation(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleWeaponPoolPercentClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleArmorPoolPercentClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleSkinPoolPercentClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && !validActivePoolEdits()) {
            return true;
        }
        if (button == 0 && activeWeaponPoolPercentEdit != null) {
            commitWeaponPoolPercentEdit(false);
        }
        if (button == 0 && activeArmorPoolPercentEdit != null) {
            commitArmorPoolPercentEdit(false);
        }
        if (button == 0 && activeSkinPoolPercentEdit != null) {
            commitSkinPoolPercentEdit(false);
        }
        if (button == 0 && handleGunPresetClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleWeaponPoolControlClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleArmorPoolControlClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleSkinPoolControlClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && selectGunSlot(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && selectMeleeSlot(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && selectArmorSlot(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && beginTargetEntityScrollDrag(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && selectTargetEntity(mouseX, mouseY)) {
            return true;
        }
        // Custom-rendered widgets never take clicks; scroll-controlled widgets only take them when the
        // cursor is inside the content viewport and the widget is visible there.
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget && customRenderedWidgets.contains(widget)) {
                continue;
            }
            if (child instanceof class_339 widget && scrollControlledWidgets.contains(widget)) {
                if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)
                    || !isWidgetVisibleInContent(widget)) {
                    continue;
                }
            }
            if (invokeMouseClicked(child, mouseX, mouseY, button)) {
                invokeFocus(child);
                if (button == 0) {
                    invokeDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    private boolean handlePoseFlyoutClick(double mouseX, double mouseY) {
        if (!poseFlyoutOpen) {
            return false;
        }
        if (poseFlyoutSearchBox != null
            && contains(poseFlyoutX + 84, poseFlyoutY + 48, poseFlyoutWidth - 100, 18, mouseX, mouseY)) {
            invokeMouseClicked(poseFlyoutSearchBox, mouseX, mouseY, 0);
            invokeFocus(poseFlyoutSearchBox);
            return true;
        }
        if (contains(poseFlyoutListX, poseFlyoutListY, poseFlyoutListWidth, 220, mouseX, mouseY)) {
            int row = ((int) mouseY - poseFlyoutListY) / 20;
            List<String> profiles = filteredPoseProfiles();
            int index = poseFlyoutScroll + row;
            if (index >= 0 && index < profiles.size()) {
                poseFlyoutSelectedProfile = profiles.get(index);
            }
            return true;
        }
        if (contains(poseFlyoutApplyX, poseFlyoutActionY, poseFlyoutActionWidth, 18, mouseX, mouseY)) {
            applyPoseFinderSelection();
            return true;
        }
        if (contains(poseFlyoutCancelX, poseFlyoutActionY, poseFlyoutActionWidth, 18, mouseX, mouseY)) {
            poseFlyoutOpen = false;
            poseFlyoutContext = "";
            method_37067();
            method_25426();
            return true;
        }
        return true;
    }

    private boolean handleRolePresetFlyoutClick(double mouseX, double mouseY) {
        if (!rolePresetFlyoutOpen) {
            return false;
        }
        if (contains(rolePresetButtonX, rolePresetButtonY, rolePresetButtonWidth, 18, mouseX, mouseY)) {
            rolePresetFlyoutOpen = false;
            rolePresetScrollbarDragging = false;
            method_37067();
            method_25426();
            return true;
        }
        if (beginRolePresetScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        if (contains(rolePresetViewportX, rolePresetViewportY, rolePresetViewportWidth, rolePresetViewportHeight, mouseX, mouseY)) {
            TaczNpcFireRolePreset[] presets = TaczNpcFireRolePreset.values();
            int index = RolePresetGalleryLayout.cardIndexAt(
                mouseX,
                rolePresetViewportX,
                rolePresetScroll,
                presets.length,
                200,
                10
            );
            if (index >= 0) {
                applyRolePreset(presets[index]);
            }
            return true;
        }
        return contains(rolePresetFlyoutX, rolePresetFlyoutY, rolePresetFlyoutWidth, rolePresetFlyoutHeight, mouseX, mouseY);
    }

    private boolean beginRolePresetScrollbarDrag(double mouseX, double mouseY) {
        if (rolePresetFlyoutOpen && rolePresetMaxScroll() > 0
            && contains(rolePresetScrollbarX, rolePresetScrollbarY, rolePresetScrollbarWidth, 13, mouseX, mouseY)) {
            int thumbX = rolePresetScrollbarThumbX();
            int thumbWidth = rolePresetScrollbarThumbWidth();
            if (contains(thumbX, rolePresetScrollbarY, thumbWidth, 13, mouseX, mouseY)) {
                rolePresetScrollbarDragOffset = (int) Math.floor(mouseX) - thumbX;
            } else {
                rolePresetScrollbarDragOffset = thumbWidth / 2;
            }
            rolePresetScrollbarDragging = true;
            updateRolePresetScrollFromMouse(mouseX);
            return true;
        }
        return false;
    }

    private void updateRolePresetScrollFromMouse(double mouseX) {
        int thumbOffset = (int) Math.floor(mouseX) - rolePresetScrollbarDragOffset - rolePresetScrollbarX;
        rolePresetScroll = RolePresetGalleryLayout.scrollFromThumbOffset(
            thumbOffset,
            rolePresetScrollbarWidth,
            rolePresetViewportWidth,
            rolePresetContentWidth()
        );
    }

    private boolean scrollRolePresetGallery(double mouseX, double mouseY, double delta) {
        if (rolePresetFlyoutOpen
            && contains(rolePresetFlyoutX, rolePresetFlyoutY, rolePresetFlyoutWidth, rolePresetFlyoutHeight, mouseX, mouseY)) {
            rolePresetScroll = RolePresetGalleryLayout.scrollByWheel(
                rolePresetScroll,
                delta,
                64,
                rolePresetViewportWidth,
                rolePresetContentWidth()
            );
            return true;
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (gunPicker != null) {
            gunPicker.method_25406(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
            return true;
        }
        return handleMouseReleased(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        if (isTourActive()) {
            return true;
        }
        if (button == 0 && rolePresetScrollbarDragging) {
            rolePresetScrollbarDragging = false;
            return true;
        }
        if (button == 0 && targetEntityScrollDragging) {
            targetEntityScrollDragging = false;
            return true;
        }
        if (button == 0 && armorPoolScrollbarDragging) {
            armorPoolScrollbarDragging = false;
            return true;
        }
        if (button == 0 && contentScrollbarDragging) {
            contentScrollbarDragging = false;
            return true;
        }
        if (button == 0 && heldRotation != null) {
            updateHeldRotation();
            heldRotation = null;
            return true;
        }
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget && customRenderedWidgets.contains(widget)) {
                continue;
            }
            if (invokeMouseReleased(child, mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (gunPicker != null) {
            gunPicker.method_25403(
                toEditorMouse(mouseX),
                toEditorMouse(mouseY),
                button,
                toEditorMouse(dragX),
                toEditorMouse(dragY)
            );
            return true;
        }
        double scale = renderScale();
        double editorMouseX = mouseX / scale;
        double editorMouseY = mouseY / scale;
        double editorDragX = dragX / scale;
        double editorDragY = dragY / scale;
        if (handleMouseDragged(editorMouseX, editorMouseY, button, editorDragX, editorDragY)) {
            return true;
        }
        return super.method_25403(editorMouseX, editorMouseY, button, editorDragX, editorDragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && rolePresetScrollbarDragging) {
            updateRolePresetScrollFromMouse(mouseX);
            return true;
        }
        if (button == 0 && targetEntityScrollDragging) {
            updateTargetEntityScrollFromMouse(mouseY);
            return true;
        }
        if (button == 0 && armorPoolScrollbarDragging) {
            updateArmorPoolScrollFromMouse(mouseY);
            return true;
        }
        if (button == 0 && contentScrollbarDragging) {
            updateContentScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (gunPicker != null) {
            gunPicker.method_25401(toEditorMouse(mouseX), toEditorMouse(mouseY), scrollX, scrollY);
            return true;
        }
        double delta = scrollY;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (handleMouseScrolled(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        return super.method_25401(editorMouseX, editorMouseY, scrollX, scrollY);
    }

}
