/*
 * Edits one NPC's firing policy as a draft and renders a live preview of that NPC. During each
 * draw, the percent boxes for the weighted weapon, armor and skin pools record their screen
 * rectangles in region lists so later mouse input can be matched to a pool entry. At most one
 * percent edit per pool family holds the in-progress text and cursor. The preview reuses a cached
 * detached entity built from the source NPC, then dresses it with the preview weapon, armor and
 * skin. Render contexts opened for that draw are closed in a finally block, so a failed draw does
 * not leave them open.
 */
package net.lorvifen.tacznpcfire.client;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.CustomNpcPlayerModelProfile;
import net.lorvifen.tacznpcfire.CustomNpcSkinResource;
import net.lorvifen.tacznpcfire.DwGunLoadout;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.compat.customnpcs.CustomNpcsCompat;
import net.lorvifen.tacznpcfire.compat.dnpc.DnpcCompat;
import net.lorvifen.tacznpcfire.compat.dnpc.DnpcSkinPoolCompat;
import net.lorvifen.tacznpcfire.compat.pointblank.PointBlankCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.pointblank.client.PointBlankNpcGunRenderContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.superbwarfare.client.SuperbNpcGunRenderContext;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7923;

import org.slf4j.Logger;

/**
 * Screen state is per instance: the draft, the hit regions gathered while drawing, the active
 * percent edits and the cached detached preview entity all live here and are read back by the
 * input and draw code.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Id of the NPC whose policy is being edited.
     */
    private final int entityId;
    /**
     * Working copy of the policy; the pool lists and dualWieldTacz flag are read from it when the
     * preview is built.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Filled by renderWeaponPoolPercentBox on every draw; each entry pairs a pool kind and index
     * with the rectangle drawn for it.
     */
    private final List<WeaponPoolPercentRegion> weaponPoolPercentRegions = new ArrayList<>();
    /**
     * Button rectangles added by the armor control helpers, each tagged with the entry index and
     * an integer action code.
     */
    private final List<ArmorPoolControl> armorPoolControls = new ArrayList<>();
    private final List<ArmorPoolPercentRegion> armorPoolPercentRegions = new ArrayList<>();
    private final List<SkinPoolPercentRegion> skinPoolPercentRegions = new ArrayList<>();
    /**
     * When non-null, the weapon percent box with the same kind and index draws this edit's text
     * with a cursor marker instead of the stored weight.
     */
    private WeaponPoolPercentEdit activeWeaponPoolPercentEdit;
    private ArmorPoolPercentEdit activeArmorPoolPercentEdit;
    private SkinPoolPercentEdit activeSkinPoolPercentEdit;
    /**
     * Armor set being assembled before it joins the pool: four empty stacks and a weight of
     * 10_000. previewArmorEntry prefers it over pool entries once hasAny reports a piece.
     */
    private TaczNpcFirePolicySnapshot.ArmorPoolEntry armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(
            class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, 10_000);
    /**
     * Pool index of the armor entry being edited; -1 means none, and previewArmorEntry ignores any
     * value outside the pool's range.
     */
    private int editingArmorPoolIndex = -1;
    /**
     * Chooses whether yaw and pitch come from the mouse position or from the stored offsets, and
     * whether rotation controls are drawn under the preview.
     */
    private boolean previewFollowsMouse = true;
    private float previewYawOffset;
    private float previewPitchOffset;
    /**
     * Cached preview entity; it is rebuilt only when the source NPC or the model key changes, so
     * other per-frame changes are applied to the same instance.
     */
    private class_1309 detachedPreviewNpc;
    /**
     * Source NPC the cached preview was built from, compared by identity.
     */
    private class_1309 detachedPreviewSource;
    /**
     * Model or pose key of the cached preview; it is reset to the empty string whenever the cache
     * is cleared.
     */
    private String detachedPreviewModelKey = "";
    /**
     * Makes sure a preview render failure is logged once per screen instance instead of once per
     * frame.
     */
    private boolean previewRenderFailureLogged;
    private Category activeCategory = Category.OVERVIEW;

    private enum WeaponPoolKind {
        RANGED,
        OFFHAND,
        MELEE
    }

    private static final class WeaponPoolPercentRegion {
        final WeaponPoolKind kind;
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;

        WeaponPoolPercentRegion(WeaponPoolKind kind, int index, int x, int y, int width, int height) {
            this.kind = kind;
            this.index = index;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Delegates to the screen's shared rectangle test so all region types hit-test the same
         * way.
         */
        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    private static final class WeaponPoolPercentEdit {
        final WeaponPoolKind kind;
        final int index;
        String text;
        int cursor;

        WeaponPoolPercentEdit(WeaponPoolKind kind, int index, String text, int cursor) {
            this.kind = kind;
            this.index = index;
            this.text = text == null ? "" : text;
            // The cursor is clamped into 0..text length, so text "25" with cursor 9 starts at 2,
            // and a null text becomes "" with cursor 0.
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }

    private static final class ArmorPoolPercentRegion {
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;
        /**
         * True for boxes inside the scrollable armor pool list; hover and hit handling then also
         * require the mouse to be inside the list area.
         */
        final boolean poolListClipped;

        ArmorPoolPercentRegion(int index, int x, int y, int width, int height, boolean poolListClipped) {
            this.index = index;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.poolListClipped = poolListClipped;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    private static final class ArmorPoolPercentEdit {
        final int index;
        String text;
        int cursor;

        ArmorPoolPercentEdit(int index, String text, int cursor) {
            this.index = index;
            this.text = text == null ? "" : text;
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }

    private static final class SkinPoolPercentRegion {
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;

        SkinPoolPercentRegion(int index, int x, int y, int width, int height) {
            this.index = index;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    private static final class SkinPoolPercentEdit {
        final int index;
        String text;
        int cursor;

        SkinPoolPercentEdit(int index, String text, int cursor) {
            this.index = index;
            this.text = text == null ? "" : text;
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }

    /**
     * Clickable armor pool button; action is an integer code that tells the input handler which
     * operation to run for the entry at index.
     */
    private static final class ArmorPoolControl {
        final int index;
        final int action;
        final int x;
        final int y;
        final int width;
        final int height;
        final boolean poolListClipped;

        ArmorPoolControl(int index, int action, int x, int y, int width, int height, boolean poolListClipped) {
            this.index = index;
            this.action = action;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.poolListClipped = poolListClipped;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    private void addArmorPoolControl(class_332 graphics, int mouseX, int mouseY, int index, int action, int x, int y, int width, String label) {
        // The control is recorded with a fixed height of 16 and poolListClipped false, so a click
        // on it counts wherever the mouse is on screen.
        armorPoolControls.add(new ArmorPoolControl(index, action, x, y, width, 16, false));
        renderFlatButton(graphics, x, y, width, 16, label, contains(x, y, width, 16, mouseX, mouseY), true);
    }

    private void addArmorPoolListControl(class_332 graphics, int mouseX, int mouseY, int index, int action, int x, int y, int width, String label) {
        armorPoolControls.add(new ArmorPoolControl(index, action, x, y, width, 16, true));
        // A list row button is highlighted only while the mouse is inside both the list area and
        // the button, so a row drawn past the list edge does not react.
        boolean enabled = armorPoolListContains(mouseX, mouseY) && contains(x, y, width, 16, mouseX, mouseY);
        renderFlatButton(graphics, x, y, width, 16, label, enabled, true);
    }

    private void renderReadOnlyPercentBox(class_332 graphics, int x, int y, int width, int height, int pointWeight) {
        renderInputFrame(graphics, x, y, width, height, false, false);
        // Text is inset by 3 pixels and trimmed to width - 6. Vertical offset is (height - 8) / 2,
        // for example 3 for a height of 14. No region is recorded, so this box cannot receive
        // input.
        graphics.method_51433(field_22793, trimToWidth(WeightedPoolEditorModel.formatPoolPercent(pointWeight), width - 6),
                x + 3, y + (height - 8) / 2, -3547393, false);
    }

    private void renderWeaponPoolPercentBox(class_332 graphics, int mouseX, int mouseY, WeaponPoolKind kind, int index, int x, int y, int width, int height, int pointWeight) {
        // The box is in edit mode only when the active edit matches both the pool kind and the
        // index, because the three weapon kinds reuse the same indices.
        boolean active = activeWeaponPoolPercentEdit != null && activeWeaponPoolPercentEdit.kind == kind && activeWeaponPoolPercentEdit.index == index;
        boolean hovered = contains(x, y, width, height, mouseX, mouseY);
        renderInputFrame(graphics, x, y, width, height, active || hovered, true);
        String text = active ? percentEditDisplayText(activeWeaponPoolPercentEdit) : WeightedPoolEditorModel.formatPoolPercent(pointWeight);
        graphics.method_51433(field_22793, trimToWidth(text, width - 6), x + 3, y + (height - 8) / 2, -1511688, false);
        // Recording the region after drawing lets a click in the next input event find this box by
        // kind and index.
        weaponPoolPercentRegions.add(new WeaponPoolPercentRegion(kind, index, x, y, width, height));
    }

    private void renderSkinPoolPercentBox(class_332 graphics, int mouseX, int mouseY, int index, int x, int y, int width, int height, int pointWeight) {
        boolean active = activeSkinPoolPercentEdit != null && activeSkinPoolPercentEdit.index == index;
        boolean hovered = contains(x, y, width, height, mouseX, mouseY);
        renderInputFrame(graphics, x, y, width, height, active || hovered, true);
        String text = active ? percentEditDisplayText(activeSkinPoolPercentEdit) : WeightedPoolEditorModel.formatPoolPercent(pointWeight);
        graphics.method_51433(field_22793, trimToWidth(text, width - 6), x + 3, y + (height - 8) / 2, -1511688, false);
        skinPoolPercentRegions.add(new SkinPoolPercentRegion(index, x, y, width, height));
    }

    private void renderArmorPoolListPercentBox(class_332 graphics, int mouseX, int mouseY, int index, int x, int y, int width, int height, int pointWeight) {
        renderArmorPoolPercentBox(graphics, mouseX, mouseY, index, x, y, width, height, pointWeight, true);
    }

    private void renderArmorPoolPercentBox(class_332 graphics, int mouseX, int mouseY, int index, int x, int y, int width, int height, int pointWeight, boolean poolListClipped) {
        boolean active = activeArmorPoolPercentEdit != null && activeArmorPoolPercentEdit.index == index;
        // For clipped boxes, hover also needs armorPoolListContains, so a row outside the list
        // area is not highlighted even if the mouse is over its rectangle.
        boolean hovered = (!poolListClipped || armorPoolListContains(mouseX, mouseY))
                && contains(x, y, width, height, mouseX, mouseY);
        renderInputFrame(graphics, x, y, width, height, active || hovered, true);
        String text = active ? percentEditDisplayText(activeArmorPoolPercentEdit) : WeightedPoolEditorModel.formatPoolPercent(pointWeight);
        graphics.method_51433(field_22793, trimToWidth(text, width - 6), x + 3, y + (height - 8) / 2, -1511688, false);
        armorPoolPercentRegions.add(new ArmorPoolPercentRegion(index, x, y, width, height, poolListClipped));
    }

    private String percentEditDisplayText(WeaponPoolPercentEdit edit) {
        if (edit == null) {
            return "";
        }
        String value = edit.text == null ? "" : edit.text;
        // The cursor is clamped again because the edit's text and cursor fields can change after
        // construction.
        int cursor = clampCursor(edit.cursor, value);
        // Inserts "_" at the cursor: text "25" with cursor 1 shows as "2_5", and an empty text
        // shows as "_".
        return value.substring(0, cursor) + "_" + value.substring(cursor);
    }

    private String percentEditDisplayText(SkinPoolPercentEdit edit) {
        if (edit == null) {
            return "";
        }
        String value = edit.text == null ? "" : edit.text;
        int cursor = clampCursor(edit.cursor, value);
        return value.substring(0, cursor) + "_" + value.substring(cursor);
    }

    private String percentEditDisplayText(ArmorPoolPercentEdit edit) {
        if (edit == null) {
            return "";
        }
        String value = edit.text == null ? "" : edit.text;
        int cursor = clampCursor(edit.cursor, value);
        return value.substring(0, cursor) + "_" + value.substring(cursor);
    }

    private void renderNpcPreview(class_332 graphics, int x, int y, int width, int mouseX, int mouseY, class_1799 statusOffhand) {
        // Shortest form: the given stack goes to the main hand, previewSkinPoolEntry supplies the
        // skin, and no armor entry is applied.
        renderNpcPreview(graphics, x, y, width, mouseX, mouseY, statusOffhand, previewSkinPoolEntry(), null);
    }

    private void renderNpcPreview(class_332 graphics, int x, int y, int width, int mouseX, int mouseY,
            class_1799 mainHandPreview, TaczNpcFirePolicySnapshot.SkinPoolEntry previewSkin) {
        renderNpcPreview(graphics, x, y, width, mouseX, mouseY, mainHandPreview, previewSkin, null);
    }

    private void renderNpcPreview(class_332 graphics, int x, int y, int width, int mouseX, int mouseY,
            class_1799 mainHandPreview, TaczNpcFirePolicySnapshot.SkinPoolEntry previewSkin,
            TaczNpcFirePolicySnapshot.ArmorPoolEntry previewArmorEntry) {
        // When previewNpc yields nothing, only a notice and the tooltip hover area are drawn.
        class_1309 npc = previewNpc();
        if (npc == null) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.preview_unavailable"), x, y, 13159896, false);
            addFrameHover(x, y - 1, Math.min(width, 170), 18, "tooltip.tacznpcfire.npc_preview");
            return;
        }
        // The card is at least 120 wide and a fixed 222 tall, and the scissor below keeps the
        // entity inside it.
        int cardWidth = Math.max(120, width);
        TaczNpcFireUiTheme.drawSection(graphics, field_22793, x, y - 6, cardWidth, 222,
                tr("screen.tacznpcfire.npc_preview"));
        addFrameHover(x, y - 1, Math.min(width, 170), 18, "tooltip.tacznpcfire.npc_preview");
        class_1799 previewMainHand = mainHandPreview == null ? class_1799.field_8037 : mainHandPreview.method_46651(1);
        // An offhand candidate exists only on the GUN category with dual wield on in the draft.
        class_1799 previewLeftHand = activeCategory == Category.GUN && draft.dualWieldTacz
                ? gunPreviewStack(true) : class_1799.field_8037;
        // If the left-hand candidate is a native pair, it replaces the main-hand stack. That main
        // hand is then a native pair, which forces the offhand empty below, so a pair is shown
        // once and not in both hands.
        if (DwGunLoadout.isNativePair(previewLeftHand)) {
            previewMainHand = previewLeftHand.method_46651(1);
        }
        // The offhand gets the left candidate only when the main hand is not a native pair and
        // DwGunLoadout.eligible accepts the candidate for the offhand; otherwise it stays empty.
        class_1799 previewOffhand = DwGunLoadout.isNativePair(previewMainHand)
                ? class_1799.field_8037
                : DwGunLoadout.eligible(previewLeftHand, true)
                ? previewLeftHand.method_46651(1)
                : class_1799.field_8037;
        class_1309 previewNpc = createPreviewModelEntity(npc, previewSkin);
        // Drawing stops unless the safety check accepts the preview as detached from the source
        // NPC, so the equipment and skin changes below are only made on the separate preview
        // entity.
        if (!CustomNpcPreviewSafety.isDetached(npc, previewNpc)) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.preview_failed"), x + 10, y + 18, 16740464, false);
            return;
        }
        Object previewDisplay = findCustomNpcDisplay(previewNpc);
        // For example, width 200 gives cardWidth 200, previewX = x + 100 and previewSize =
        // clamp(200 / 4 + 8, 32, 64) = 58. A width of 400 caps the size at 64.
        int previewX = x + Math.max(34, cardWidth / 2);
        int previewY = y + 120;
        int previewSize = Math.max(32, Math.min(64, width / 4 + 8));
        // When following the mouse, the angles are the offsets from the preview anchor, with pitch
        // measured from 68 pixels above previewY. Otherwise the stored offsets are used.
        float yaw = previewFollowsMouse ? previewX - mouseX : previewYawOffset;
        float pitch = previewFollowsMouse ? previewY - 68 - mouseY : previewPitchOffset;
        boolean pointBlankPreviewActive = false;
        boolean superbPreviewActive = false;
        try {
            // The scissor is opened inside the try so the finally block always closes it, even if
            // a later call throws.
            enableEditorScissor(graphics, x + 1, y - 5, x + cardWidth - 1, y + 215);
            TaczNpcClientAnimation.beginConfigPreview(previewNpc);
            DwEditorPreviewContext.begin(previewNpc);
            previewNpc.method_6122(class_1268.field_5808, previewMainHand);
            previewNpc.method_6122(class_1268.field_5810, previewOffhand);
            // Dual-wield visuals are turned on only when an offhand stack is actually present, and
            // they are turned off again in finally.
            NpcDualWieldVisuals.setActive(previewNpc, !previewOffhand.method_7960());
            applyPreviewArmor(previewNpc, previewArmorEntry);
            applyPreviewSkin(previewNpc, previewDisplay, previewSkin);
            suppressPreviewName(previewDisplay);
            ManagedGunAdapter pointBlankPreviewAdapter = PointBlankCompatBootstrap.adapter();
            // The PointBlank render context starts only when the adapter is available, reports
            // exactly the "pointblank-2.1.0" ABI string and recognizes the main-hand stack as a
            // gun. The flag records this so finally ends only a context that was begun.
            if (pointBlankPreviewAdapter.available()
                    && "pointblank-2.1.0".equals(pointBlankPreviewAdapter.abiVersion())
                    && pointBlankPreviewAdapter.isGun(previewMainHand)) {
                PointBlankNpcGunRenderContext.begin(previewNpc, previewMainHand);
                pointBlankPreviewActive = true;
            }
            if (SuperbWarfareCompatBootstrap.available()
                    && SuperbWarfareCompatBootstrap.isGun(previewMainHand)) {
                SuperbNpcGunRenderContext.begin(previewNpc, previewMainHand);
                superbPreviewActive = true;
            }
            if (previewFollowsMouse) {
                NpcPreviewRenderer.renderHeadOnly(graphics, previewX, previewY, previewSize, yaw, pitch, previewNpc);
            } else {
                NpcPreviewRenderer.renderFollowsMouse(graphics, previewX, previewY, previewSize, yaw, pitch, previewNpc);
            }
        } catch (RuntimeException exception) {
            // Only the first failure is logged, with the source, preview and model key. Later
            // frames just draw the failure text.
            if (!previewRenderFailureLogged) {
                previewRenderFailureLogged = true;
                LOGGER.error("Failed to render detached CustomNPC preview (source={}, preview={}, model={})",
                        npc.method_5864(), previewNpc.method_5864(), detachedPreviewModelKey, exception);
            }
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.preview_failed"), x, y + 18, 16740464, false);
        } finally {
            // Contexts are ended in the reverse order they were begun, and the animation and
            // editor contexts are closed last.
            if (superbPreviewActive) {
                SuperbNpcGunRenderContext.end();
            }
            if (pointBlankPreviewActive) {
                PointBlankNpcGunRenderContext.end();
            }
            NpcDualWieldVisuals.setActive(previewNpc, false);
            DwEditorPreviewContext.end(previewNpc);
            TaczNpcClientAnimation.endConfigPreview(previewNpc);
            graphics.method_44380();
        }
        if (!previewFollowsMouse) {
            renderRotationControls(graphics, previewX - 31, y + 184);
        }
    }

    private class_1309 createPreviewModelEntity(class_1309 npc, TaczNpcFirePolicySnapshot.SkinPoolEntry previewSkin) {
        // Returns null when there is no NPC or the NPC has no level, which makes the caller draw
        // the failure notice.
        if (npc == null || npc.method_37908() == null) {
            return null;
        }
        // Lorvifen NPCs use a pose editor key for the cache, and the cached entity goes through
        // DnpcSkinPoolCompat.preview together with the chosen skin.
        if (DwNpcActorApi.isLorvifenNpc(npc)) {
            String poseKey = MercenaryNpcPreviewFactory.poseEditorModelKey(npc);
            if (detachedPreviewNpc == null || detachedPreviewSource != npc
                    || !poseKey.equals(detachedPreviewModelKey)) {
                detachedPreviewNpc = MercenaryNpcPreviewFactory.createPoseEditorDetached(npc);
                detachedPreviewSource = npc;
                detachedPreviewModelKey = poseKey;
            }
            return DnpcSkinPoolCompat.preview(npc, detachedPreviewNpc, previewSkin);
        }
        Object previewSourceDisplay = findCustomNpcDisplay(npc);
        String currentModel = stringFrom(readMember(previewSourceDisplay, "model"));
        // For other NPCs, the cache key is an entity id taken from the skin's model when a skin is
        // previewed, or else from the source display's "model" member read by reflection.
        String previewType = previewSkin == null
                ? CustomNpcPlayerModelProfile.previewEntityIdFromDisplayModel(currentModel)
                : CustomNpcPlayerModelProfile.previewEntityId(previewSkin.model);
        if (detachedPreviewNpc == null || detachedPreviewSource != npc || !previewType.equals(detachedPreviewModelKey)) {
            // The key is resolved through the registry. A missing type or an entity that is not a
            // class_1309 clears the whole cache, so the next frame tries again.
            class_1299<?> previewEntityType = (class_1299<?>) class_7923.field_41177.method_10223(class_2960.method_60654(previewType));
            class_1297 previewEntity = previewEntityType == null ? null : previewEntityType.method_5883(npc.method_37908());
            if (!(previewEntity instanceof class_1309 previewLiving)) {
                detachedPreviewNpc = null;
                detachedPreviewSource = null;
                detachedPreviewModelKey = "";
                return null;
            }
            detachedPreviewNpc = previewLiving;
            detachedPreviewSource = npc;
            detachedPreviewModelKey = previewType;
            // Source state is copied only when the cache is rebuilt, not on every frame.
            copyPreviewEntityState(npc, detachedPreviewNpc);
        }
        Object previewDisplay = findCustomNpcDisplay(detachedPreviewNpc);
        // setModel is called with null on the preview's display on every call, including cache
        // hits.
        callStringArg(previewDisplay, "setModel", null);
        return detachedPreviewNpc;
    }

    private static void copyPreviewEntityState(class_1309 source, class_1309 preview) {
        // When CustomNpcsCompat.copySpawnData reports success, that copy is used alone. Otherwise
        // visuals are copied through DnpcCompat, and every equipment slot is copied through
        // method_46651(1).
        if (CustomNpcsCompat.copySpawnData(source, preview)) {
            return;
        }
        DnpcCompat.copyPreviewVisuals(source, preview);
        for (class_1304 slot : class_1304.values()) {
            preview.method_5673(slot, source.method_6118(slot).method_46651(1));
        }
    }

    private TaczNpcFirePolicySnapshot.ArmorPoolEntry previewArmorEntry() {
        // Priority order: the draft set if it has any piece, then the entry being edited if its
        // index is in range, then entry 0. An empty or null pool gives null, so no armor is
        // applied.
        if (armorDraftSet != null && armorDraftSet.hasAny()) {
            return armorDraftSet;
        }
        if (draft.armorPool == null || draft.armorPool.isEmpty()) {
            return null;
        }
        if (editingArmorPoolIndex >= 0 && editingArmorPoolIndex < draft.armorPool.size()) {
            return draft.armorPool.get(editingArmorPoolIndex);
        }
        return draft.armorPool.get(0);
    }

    private static void applyPreviewArmor(class_1309 preview, TaczNpcFirePolicySnapshot.ArmorPoolEntry armor) {
        if (preview == null || armor == null) {
            return;
        }
        // All four armor slots are overwritten, and null or empty pieces become the empty stack,
        // so a piece left from an earlier preview entry does not remain.
        preview.method_5673(class_1304.field_6169, copyPreviewStack(armor.head));
        preview.method_5673(class_1304.field_6174, copyPreviewStack(armor.chest));
        preview.method_5673(class_1304.field_6172, copyPreviewStack(armor.legs));
        preview.method_5673(class_1304.field_6166, copyPreviewStack(armor.feet));
    }

    private static class_1799 copyPreviewStack(class_1799 stack) {
        return stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1);
    }

    private static void suppressPreviewName(Object display) {
        if (display == null) {
            return;
        }
        // The name display is changed through reflective calls on the display object: setShowName
        // gets 2 and setTitle gets an empty string.
        callIntArg(display, "setShowName", 2);
        callStringArg(display, "setTitle", "");
    }

    private static void applyPreviewSkin(class_1309 preview, Object display, TaczNpcFirePolicySnapshot.SkinPoolEntry entry) {
        // Nothing is changed for a null or unusable entry, or for a type 0 skin whose texture
        // CustomNpcSkinResource marks as a transient runtime cache.
        if (preview == null || display == null || entry == null || !entry.isUsable()
                || entry.skinType == 0 && CustomNpcSkinResource.isTransientRuntimeCache(entry.texture)) {
            return;
        }
        // Only skinType 2 uses the URL. Every other usable type is applied as a texture and
        // written back as skinType 0, so a type 1 entry ends up as type 0.
        if (entry.skinType == 2) {
            callStringArg(display, "setSkinUrl", entry.url);
            writeMember(display, "skinType", 2);
        } else {
            callStringArg(display, "setSkinTexture", entry.texture);
            writeMember(display, "skinType", 0);
        }
        // Overlay and cape are set only when non-blank, so a blank value leaves the display's
        // current overlay or cape unchanged.
        if (entry.overlay != null && !entry.overlay.isBlank()) {
            callStringArg(display, "setOverlayTexture", entry.overlay);
        }
        if (entry.cape != null && !entry.cape.isBlank()) {
            callStringArg(display, "setCapeTexture", entry.cape);
        }
        // The three texture location members on the preview entity are cleared after every applied
        // skin, whether or not an overlay or cape was set.
        clearMember(preview, "textureLocation");
        clearMember(preview, "textureGlowLocation");
        clearMember(preview, "textureCloakLocation");
    }

}
