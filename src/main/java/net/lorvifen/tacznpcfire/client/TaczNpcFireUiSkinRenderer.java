package net.lorvifen.tacznpcfire.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Low-level dw_ui.png quad renderer.
 */
public final class TaczNpcFireUiSkinRenderer {
    /**
     * Every blit and batched quad samples this atlas, and both paths assume it is 256x256 when
     * converting pixel rectangles to UVs.
     */
    public static final class_2960 DEFAULT_ATLAS = class_2960.method_60655("lorvifen_warfare", "textures/gui/dw_ui.png");
    /**
     * These sizes are read from the atlas layout rather than hard-coded, so the frame, slot,
     * arrow, checkbox and icon geometry follows any change to the sprite rectangles.
     */
    private static final int FRAME_CORNER_SIZE = TaczNpcFireUiAtlasLayout.FRAME_CORNER_TOP_LEFT.width();
    private static final int FRAME_EDGE_SIZE = TaczNpcFireUiAtlasLayout.FRAME_LEFT_EDGE.width();
    /**
     * Source width in atlas pixels of each fixed end cap on a button sprite. The sprite's middle
     * strip is whatever lies between the two caps.
     */
    private static final int BUTTON_CAP = 8;
    private static final int ITEM_SLOT_WIDTH = TaczNpcFireUiAtlasLayout.ITEM_SLOT.width();
    private static final int ITEM_SLOT_HEIGHT = TaczNpcFireUiAtlasLayout.ITEM_SLOT.height();
    /**
     * Horizontal gap between the button-field border and the switch knob, taken from the width of
     * the field's top-left corner.
     */
    private static final int SWITCH_FIELD_INSET = TaczNpcFireUiAtlasLayout.BUTTON_FIELD.topLeft().width();
    private static final int ARROW_NATIVE_SIZE = TaczNpcFireUiAtlasLayout.ARROW_UP.width();
    private static final int CHECKBOX_NATIVE_SIZE = TaczNpcFireUiAtlasLayout.CHECKBOX_OFF.width();
    private static final int TOOLBAR_ICON_WIDTH = TaczNpcFireUiAtlasLayout.SAVE_AS_ICON.width();
    private static final int TOOLBAR_ICON_HEIGHT = TaczNpcFireUiAtlasLayout.SAVE_AS_ICON.height();

    private TaczNpcFireUiSkinRenderer() {
    }

    /**
     * DOWN and LEFT have no sprites of their own; drawArrowButton draws them by rotating the UP
     * and RIGHT sprites by 180 degrees.
     */
    public enum ArrowDirection {
        UP,
        RIGHT,
        DOWN,
        LEFT
    }

    /**
     * BACK, FORWARD, EDITORS and CLOSE have no atlas icon sprites and are drawn by a separate
     * branch of drawToolbarIcon.
     */
    public enum ToolbarIcon {
        SAVE_AS,
        SAVE,
        LOAD,
        CREATE_NEW,
        HELP,
        RESET,
        LOCK,
        TOOLTIP,
        CLONE,
        BACK,
        FORWARD,
        EDITORS,
        CLOSE
    }

    /**
     * Draws a framed panel with the default surface fill. Returns false, drawing nothing, when
     * textures are off or the box is smaller than two frame corners in either direction.
     */
    public static boolean drawPanel(class_332 graphics, int x, int y, int width, int height) {
        return drawFramedSurface(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.SurfaceRole.DEFAULT);
    }

    /**
     * Same as drawPanel, but the interior is tiled with the SECTION surface sprite instead of the
     * default one.
     */
    public static boolean drawSectionPanel(class_332 graphics, int x, int y, int width, int height) {
        return drawFramedSurface(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.SurfaceRole.SECTION);
    }

    /**
     * Tiles the surface first and then draws the frame over it, so the frame's edges cover the
     * fill's outer pixels.
     */
    private static boolean drawFramedSurface(class_332 graphics, int x, int y, int width, int height,
                                             TaczNpcFireUiAtlasLayout.SurfaceRole role) {
        // The size check runs after prepareTextureRendering, so blending may already be enabled
        // even when the box is too small and nothing is drawn.
        if (!prepareTextureRendering(graphics, width, height) || width < FRAME_CORNER_SIZE * 2 || height < FRAME_CORNER_SIZE * 2) {
            return false;
        }
        // The fill reaches one pixel under each frame edge, so no gap shows between the fill and
        // the border.
        int overlap = 1;
        int innerX = x + FRAME_EDGE_SIZE - overlap;
        int innerY = y + FRAME_EDGE_SIZE - overlap;
        // With a 4-pixel edge and a width of 100, the fill starts at x + 3 and is 100 - 8 + 2 = 94
        // pixels wide. Math.max keeps it at least 1 pixel wide.
        int innerWidth = Math.max(1, width - FRAME_EDGE_SIZE * 2 + overlap * 2);
        int innerHeight = Math.max(1, height - FRAME_EDGE_SIZE * 2 + overlap * 2);
        // drawTiled repeats the surface sprite at its native size; it does not stretch it, so any
        // surface size works.
        drawTiled(graphics, innerX, innerY, innerWidth, innerHeight, TaczNpcFireUiAtlasLayout.surfaceTile(role));
        drawFrameUnchecked(graphics, x, y, width, height);
        return true;
    }

    /**
     * Draws only the border, leaving whatever is already under the interior visible, and uses the
     * same minimum-size rule as the panels.
     */
    public static boolean drawFrame(class_332 graphics, int x, int y, int width, int height) {
        if (!prepareTextureRendering(graphics, width, height) || width < FRAME_CORNER_SIZE * 2 || height < FRAME_CORNER_SIZE * 2) {
            return false;
        }
        drawFrameUnchecked(graphics, x, y, width, height);
        return true;
    }

    /**
     * Cards need at least 12 pixels each way. The interior is tiled with the LIST_FIELD surface,
     * and the card edges and corners come from the LIST_CARD skin.
     */
    public static boolean drawListCard(class_332 graphics, int x, int y, int width, int height) {
        if (!prepareTextureRendering(graphics, width, height) || width < 12 || height < 12) {
            return false;
        }
        drawCardUnchecked(graphics, x, y, width, height,
                TaczNpcFireUiAtlasLayout.LIST_CARD,
                TaczNpcFireUiAtlasLayout.surfaceTile(TaczNpcFireUiAtlasLayout.SurfaceRole.LIST_FIELD));
        return true;
    }

    /**
     * There is no minimum size here, because drawNineSlice shrinks the corners to fit small boxes.
     */
    public static boolean drawSelectableListRow(class_332 graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
        if (!prepareTextureRendering(graphics, width, height)) {
            return false;
        }
        // Selected wins over hovered. A row that is both selected and hovered uses the selected
        // skin.
        TaczNpcFireUiAtlasLayout.NineSlice skin = selected
                ? TaczNpcFireUiAtlasLayout.LIST_ROW_SELECTED
                : hovered
                ? TaczNpcFireUiAtlasLayout.LIST_ROW_HOVERED
                : TaczNpcFireUiAtlasLayout.LIST_ROW_DEFAULT;
        drawNineSlice(graphics, x, y, width, height, skin);
        return true;
    }

    /**
     * Focus only changes which nine-slice skin is used; both skins share the same geometry rules.
     */
    public static boolean drawTextField(class_332 graphics, int x, int y, int width, int height, boolean focused) {
        if (!prepareTextureRendering(graphics, width, height) || width < 8 || height < 8) {
            return false;
        }
        drawNineSlice(graphics, x, y, width, height, focused ? TaczNpcFireUiAtlasLayout.TEXT_FIELD_ACTIVE : TaczNpcFireUiAtlasLayout.TEXT_FIELD_INACTIVE);
        return true;
    }

    public static boolean drawButtonField(class_332 graphics, int x, int y, int width, int height) {
        if (!prepareTextureRendering(graphics, width, height) || width < 8 || height < 8) {
            return false;
        }
        drawNineSlice(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.BUTTON_FIELD);
        return true;
    }

    /**
     * Draws a button-field track with an on or off knob. It does not consult the texture render
     * style, so it draws whenever graphics is non-null and the box fits.
     */
    public static boolean drawSwitch(class_332 graphics, int x, int y, int width, int height, boolean on, boolean enabled) {
        TaczNpcFireUiAtlasLayout.Sprite sprite = on ? TaczNpcFireUiAtlasLayout.SWITCH_ON : TaczNpcFireUiAtlasLayout.SWITCH_OFF;
        // The track must fit the knob plus the inset on both sides, and be at least as tall as the
        // knob. Otherwise the method returns false.
        if (graphics == null || width < sprite.width() + SWITCH_FIELD_INSET * 2 || height < sprite.height()) {
            return false;
        }
        prepareAtlasRendering();
        drawNineSlice(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.BUTTON_FIELD);
        int drawX = switchKnobX(x, width, on);
        // The knob is centred vertically; integer division puts any odd leftover pixel below the
        // knob.
        int drawY = y + (height - sprite.height()) / 2;
        drawStateSprite(graphics, drawX, drawY, sprite.width(), sprite.height(), sprite, enabled);
        return true;
    }

    /**
     * Returns the knob's left edge: the inset for off, and flush against the right inset for on.
     * With x = 0, width 40, a 12-pixel knob and a 3-pixel inset, the knob sits at 3 when off and
     * at 40 - 12 - 3 = 25 when on.
     */
    public static int switchKnobX(int x, int width, boolean on) {
        TaczNpcFireUiAtlasLayout.Sprite sprite = on ? TaczNpcFireUiAtlasLayout.SWITCH_ON : TaczNpcFireUiAtlasLayout.SWITCH_OFF;
        int left = x + SWITCH_FIELD_INSET;
        // When the box is too narrow, right is clamped to left, so the on knob never lands left of
        // the off position.
        int right = Math.max(left, x + width - sprite.width() - SWITCH_FIELD_INSET);
        return on ? right : left;
    }

    /**
     * The checkbox is always drawn at the sprite's native size, so only the position is taken from
     * the caller.
     */
    public static boolean drawCheckbox(class_332 graphics, int x, int y, boolean checked, boolean enabled) {
        if (!prepareTextureRendering(graphics, CHECKBOX_NATIVE_SIZE, CHECKBOX_NATIVE_SIZE)) {
            return false;
        }
        drawStateSprite(graphics, x, y, CHECKBOX_NATIVE_SIZE, CHECKBOX_NATIVE_SIZE,
                checked ? TaczNpcFireUiAtlasLayout.CHECKBOX_ON : TaczNpcFireUiAtlasLayout.CHECKBOX_OFF, enabled);
        return true;
    }

    /**
     * The arrow is drawn at its native size, centred in the box. A null direction, disabled
     * textures or a box smaller than the arrow returns false.
     */
    public static boolean drawArrowButton(class_332 graphics, int x, int y, int width, int height,
            ArrowDirection direction, boolean enabled) {
        if (direction == null || !prepareTextureRendering(graphics, width, height) || width < ARROW_NATIVE_SIZE || height < ARROW_NATIVE_SIZE) {
            return false;
        }
        int drawX = x + (width - ARROW_NATIVE_SIZE) / 2;
        int drawY = y + (height - ARROW_NATIVE_SIZE) / 2;
        // Only two arrow sprites are used. Vertical directions start from ARROW_UP and horizontal
        // ones from ARROW_RIGHT.
        TaczNpcFireUiAtlasLayout.Sprite sprite = switch (direction) {
            case UP, DOWN -> TaczNpcFireUiAtlasLayout.ARROW_UP;
            case RIGHT, LEFT -> TaczNpcFireUiAtlasLayout.ARROW_RIGHT;
        };
        // DOWN and LEFT are the UP and RIGHT sprites turned by 180 degrees, which points them the
        // opposite way.
        int rotation = switch (direction) {
            case UP, RIGHT -> 0;
            case DOWN -> 180;
            case LEFT -> 180;
        };
        drawStateSpriteRotated(graphics, drawX, drawY, ARROW_NATIVE_SIZE, ARROW_NATIVE_SIZE, sprite, rotation, enabled);
        return true;
    }

    /**
     * Draws a toolbar icon centred in the box. Like drawSwitch it skips the texture-style check,
     * so it needs only a non-null graphics and a positive size.
     */
    public static boolean drawToolbarIcon(class_332 graphics, int x, int y, int width, int height,
                                          ToolbarIcon icon, boolean enabled, boolean active) {
        if (icon == null || graphics == null || width <= 0 || height <= 0) {
            return false;
        }
        prepareAtlasRendering();
        // These four icons are handled before toolbarSprite is called, because toolbarSprite
        // returns null for them.
        if (icon == ToolbarIcon.BACK || icon == ToolbarIcon.FORWARD || icon == ToolbarIcon.CLOSE || icon == ToolbarIcon.EDITORS) {
            // The colours are ARGB: a dim grey when disabled, white when active, and a pale
            // blue-grey otherwise. Disabled takes precedence over active.
            int color = !enabled ? 0xFF687080 : active ? 0xFFFFFFFF : 0xFFCAD3E2;
            int cx = x + width / 2;
            int cy = y + height / 2;
            if (icon == ToolbarIcon.EDITORS) {
                // Four 4x4 squares at offsets -5 and 2 from the centre form a 2x2 grid with a
                // 3-pixel gap, since the first square ends at -1 and the second starts at 2.
                for (int ix : new int[] {-5, 2}) {
                    for (int iy : new int[] {-5, 2}) {
                        graphics.method_25294(cx + ix, cy + iy, cx + ix + 4, cy + iy + 4, color);
                    }
                }
            } else if (icon == ToolbarIcon.CLOSE) {
                // Each step fills one pixel on each diagonal through the centre. Nine steps (from
                // -4 to 4) give an X nine pixels across.
                for (int i = -4; i <= 4; i++) {
                    graphics.method_25294(cx + i, cy + i, cx + i + 1, cy + i + 1, color);
                    graphics.method_25294(cx + i, cy - i, cx + i + 1, cy - i + 1, color);
                }
            } else {
                // BACK and FORWARD reuse the RIGHT arrow sprite, with BACK turned 180 degrees, and
                // dim it through the same disabled tint as atlas icons.
                drawStateSpriteRotated(graphics, x + (width - ARROW_NATIVE_SIZE) / 2,
                        y + (height - ARROW_NATIVE_SIZE) / 2, ARROW_NATIVE_SIZE, ARROW_NATIVE_SIZE,
                        TaczNpcFireUiAtlasLayout.ARROW_RIGHT, icon == ToolbarIcon.BACK ? 180 : 0, enabled);
            }
            return true;
        }
        // Icons never grow past their atlas size. A smaller box shrinks the icon to fit, and a
        // larger one leaves it centred at native size.
        int iconWidth = Math.min(width, TOOLBAR_ICON_WIDTH);
        int iconHeight = Math.min(height, TOOLBAR_ICON_HEIGHT);
        int drawX = x + (width - iconWidth) / 2;
        int drawY = y + (height - iconHeight) / 2;
        // The active sprite is used only when the icon is also enabled. A disabled but active icon
        // shows the inactive sprite, dimmed.
        TaczNpcFireUiAtlasLayout.Sprite sprite = toolbarSprite(icon, enabled && active);
        drawStateSprite(graphics, drawX, drawY, iconWidth, iconHeight, sprite, enabled);
        return true;
    }

    /**
     * Stretches the button sprite horizontally with fixed caps. Disabled wins over active when
     * choosing the sprite.
     */
    public static boolean drawButton(class_332 graphics, int x, int y, int width, int height, boolean enabled, boolean active) {
        if (!prepareTextureRendering(graphics, width, height)) {
            return false;
        }
        TaczNpcFireUiAtlasLayout.Sprite sprite = !enabled
                ? TaczNpcFireUiAtlasLayout.BUTTON_DISABLED
                : active
                ? TaczNpcFireUiAtlasLayout.BUTTON_ACTIVE
                : TaczNpcFireUiAtlasLayout.BUTTON_DEFAULT;
        drawThreeSliceHorizontal(graphics, x, y, width, height, sprite, BUTTON_CAP);
        return true;
    }

    /**
     * Draws the slot at its native size, centred, and refuses boxes smaller than that size.
     */
    public static boolean drawItemSlot(class_332 graphics, int x, int y, int width, int height) {
        if (!prepareTextureRendering(graphics, width, height) || width < ITEM_SLOT_WIDTH || height < ITEM_SLOT_HEIGHT) {
            return false;
        }
        int drawX = x + (width - ITEM_SLOT_WIDTH) / 2;
        int drawY = y + (height - ITEM_SLOT_HEIGHT) / 2;
        blit(graphics, drawX, drawY, ITEM_SLOT_WIDTH, ITEM_SLOT_HEIGHT, TaczNpcFireUiAtlasLayout.ITEM_SLOT);
        return true;
    }

    /**
     * Unlike drawItemSlot, this stretches the whole slot sprite to the given box, whatever its
     * size.
     */
    public static boolean drawScaledItemSlot(class_332 graphics, int x, int y, int width, int height) {
        if (!prepareTextureRendering(graphics, width, height)) {
            return false;
        }
        blit(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.ITEM_SLOT);
        return true;
    }

    /**
     * Draws the bar in a fixed 13-pixel column at the right edge of the box, then the handle over
     * it. A handle height of 0 or less draws the bar alone.
     */
    public static boolean drawScrollbar(class_332 graphics, int x, int y, int width, int height, int handleY, int handleHeight, boolean dragging) {
        if (!prepareTextureRendering(graphics, width, height)) {
            return false;
        }
        int visualWidth = 13;
        int visualX = x + width - visualWidth;
        drawScrollbarBar(graphics, visualX, y, height, TaczNpcFireUiAtlasLayout.SCROLLBAR);
        if (handleHeight <= 0) {
            return true;
        }
        // The handle's top is clamped into the bar, and its height is clamped to what remains.
        // With y = 10, height 100, handleY 105 and handleHeight 20, the top stays at 105 and the
        // height becomes min(20, 110 - 105) = 5.
        int cleanHandleY = Math.max(y, Math.min(y + height - 1, handleY));
        int cleanHandleHeight = Math.max(1, Math.min(handleHeight, y + height - cleanHandleY));
        TaczNpcFireUiAtlasLayout.ScrollbarHandleSkin handle = TaczNpcFireUiAtlasLayout.SCROLLBAR.handle();
        drawScrollbarHandle(graphics, visualX, cleanHandleY, visualWidth, cleanHandleHeight, handle.frame());
        TaczNpcFireUiAtlasLayout.Sprite grip = handle.grip();
        // The grip is cropped, not scaled, when the handle is smaller than it: the sprite keeps
        // its atlas origin and only its width and height shrink.
        int gripWidth = Math.min(grip.width(), visualWidth);
        int gripHeight = Math.min(grip.height(), cleanHandleHeight);
        if (gripWidth > 0 && gripHeight > 0) {
            // The cropped Sprite covers the same number of source and target pixels, so the grip
            // is drawn 1:1.
            blit(graphics, scrollbarGripX(visualX, visualWidth, gripWidth),
                    scrollbarGripY(cleanHandleY, cleanHandleHeight, gripHeight),
                    gripWidth, gripHeight,
                    new TaczNpcFireUiAtlasLayout.Sprite(grip.x(), grip.y(), gripWidth, gripHeight));
        }
        return true;
    }

    /**
     * Centres the grip in the handle. When the grip is wider than the handle, the offset is
     * clamped to 0 so the grip starts at the handle's edge.
     */
    public static int scrollbarGripX(int handleX, int handleWidth, int gripWidth) {
        return handleX + Math.max(0, handleWidth - gripWidth) / 2;
    }

    /**
     * Vertical counterpart of scrollbarGripX, with the same clamp to 0 for grips taller than the
     * handle.
     */
    public static int scrollbarGripY(int handleY, int handleHeight, int gripHeight) {
        return handleY + Math.max(0, handleHeight - gripHeight) / 2;
    }

    /**
     * There is only one divider sprite. The vertical divider is that sprite turned 90 degrees into
     * the target box.
     */
    public static boolean drawVerticalDivider(class_332 graphics, int x, int y, int width, int height) {
        if (!prepareTextureRendering(graphics, width, height)) {
            return false;
        }
        // drawRotated swaps the local width and height for 90 degrees, so the sprite is stretched
        // along the box's height and across its width.
        drawRotated(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.DEFAULT_DIVIDER, 90);
        return true;
    }

    public static boolean drawHorizontalDivider(class_332 graphics, int x, int y, int width, int height) {
        if (!prepareTextureRendering(graphics, width, height)) {
            return false;
        }
        blit(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.DEFAULT_DIVIDER);
        return true;
    }

    /**
     * Every public draw path calls this before drawing, so that atlas pixels with partial alpha
     * blend with what is already on screen.
     */
    private static void prepareAtlasRendering() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Returns false, and leaves blend state untouched, when graphics is null, either size is zero
     * or negative, or the current TaczNpcFireUiRenderStyle has textures off. A false result means
     * nothing was drawn.
     */
    private static boolean prepareTextureRendering(class_332 graphics, int width, int height) {
        boolean enabled = graphics != null
                && width > 0
                && height > 0
                && TaczNpcFireUiRenderStyle.current().texture();
        if (enabled) {
            prepareAtlasRendering();
        }
        return enabled;
    }

    /**
     * Draws the four edges first and the four corners last, so the corners cover the ends of the
     * edges. Each edge runs one pixel under both of its corners.
     */
    private static void drawFrameUnchecked(class_332 graphics, int x, int y, int width, int height) {
        int overlap = 1;
        // With a corner size of 6 and a height of 50, each side edge is 50 - 12 + 2 = 40 pixels
        // long and starts at y + 5.
        int verticalLength = Math.max(1, height - FRAME_CORNER_SIZE * 2 + overlap * 2);
        int horizontalLength = Math.max(1, width - FRAME_CORNER_SIZE * 2 + overlap * 2);
        // Some edges are mirrored or rotated. Mirroring by -1 reverses the quad's winding, which
        // face culling would otherwise discard, so culling is off for the edges and turned back on
        // in finally.
        RenderSystem.disableCull();
        try {
            drawFrameEdge(graphics, x, y + FRAME_CORNER_SIZE - overlap, FRAME_EDGE_SIZE, verticalLength,
                    TaczNpcFireUiAtlasLayout.FrameSide.LEFT);
            drawFrameEdge(graphics, x + width - FRAME_EDGE_SIZE, y + FRAME_CORNER_SIZE - overlap,
                    FRAME_EDGE_SIZE, verticalLength, TaczNpcFireUiAtlasLayout.FrameSide.RIGHT);
            drawFrameEdge(graphics, x + FRAME_CORNER_SIZE - overlap, y, horizontalLength, FRAME_EDGE_SIZE,
                    TaczNpcFireUiAtlasLayout.FrameSide.TOP);
            drawFrameEdge(graphics, x + FRAME_CORNER_SIZE - overlap, y + height - FRAME_EDGE_SIZE,
                    horizontalLength, FRAME_EDGE_SIZE, TaczNpcFireUiAtlasLayout.FrameSide.BOTTOM);
            // Each corner has its own sprite, so the corners are drawn unrotated at their native
            // size.
            blit(graphics, x, y, FRAME_CORNER_SIZE, FRAME_CORNER_SIZE, TaczNpcFireUiAtlasLayout.FRAME_CORNER_TOP_LEFT);
            blit(graphics, x + width - FRAME_CORNER_SIZE, y, FRAME_CORNER_SIZE, FRAME_CORNER_SIZE, TaczNpcFireUiAtlasLayout.FRAME_CORNER_TOP_RIGHT);
            blit(graphics, x, y + height - FRAME_CORNER_SIZE, FRAME_CORNER_SIZE, FRAME_CORNER_SIZE, TaczNpcFireUiAtlasLayout.FRAME_CORNER_BOTTOM_LEFT);
            blit(graphics, x + width - FRAME_CORNER_SIZE, y + height - FRAME_CORNER_SIZE, FRAME_CORNER_SIZE, FRAME_CORNER_SIZE, TaczNpcFireUiAtlasLayout.FRAME_CORNER_BOTTOM_RIGHT);
        } finally {
            RenderSystem.enableCull();
        }
    }

    /**
     * All four sides reuse the left-edge sprite. The transform for each side chooses between a
     * horizontal mirror, a rotation, or a plain stretched blit, checked in that order.
     */
    private static void drawFrameEdge(class_332 graphics, int x, int y, int width, int height,
                                      TaczNpcFireUiAtlasLayout.FrameSide side) {
        // A transform that asks for both a flip and a rotation only gets the flip, because the
        // flip is checked first.
        TaczNpcFireUiAtlasLayout.FrameTransform transform = TaczNpcFireUiAtlasLayout.frameTransform(side);
        if (transform.horizontalFlip()) {
            drawFlippedHorizontally(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.FRAME_LEFT_EDGE);
        } else if (transform.rotation() != 0) {
            drawRotated(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.FRAME_LEFT_EDGE, transform.rotation());
        } else {
            blit(graphics, x, y, width, height, TaczNpcFireUiAtlasLayout.FRAME_LEFT_EDGE);
        }
    }

    /**
     * Tiles the background one pixel inside the outer border, stretches the four edges, and draws
     * the corners last so they cover the edge ends.
     */
    private static void drawCardUnchecked(class_332 graphics, int x, int y, int width, int height,
                                          TaczNpcFireUiAtlasLayout.CardSkin skin,
                                          TaczNpcFireUiAtlasLayout.Sprite background) {
        int cornerWidth = skin.topLeft().width();
        int cornerHeight = skin.topLeft().height();
        // The edges start one pixel inside each corner and run one pixel past the far corner. With
        // a 6-pixel corner and width 40, the top edge starts at x + 5 and is 40 - 12 + 2 = 30
        // wide.
        int horizontalLength = Math.max(1, width - cornerWidth * 2 + 2);
        int verticalLength = Math.max(1, height - cornerHeight * 2 + 2);
        // The 1-pixel inset keeps the tiled background under the card's border instead of over its
        // outer pixels.
        drawTiled(graphics, x + 1, y + 1, Math.max(1, width - 2), Math.max(1, height - 2), background);
        blit(graphics, x + cornerWidth - 1, y, horizontalLength, skin.topEdge().height(), skin.topEdge());
        blit(graphics, x, y + cornerHeight - 1, skin.leftEdge().width(), verticalLength, skin.leftEdge());
        blit(graphics, x + cornerWidth - 1, y + height - skin.bottomEdge().height(), horizontalLength, skin.bottomEdge().height(), skin.bottomEdge());
        blit(graphics, x + width - skin.rightEdge().width(), y + cornerHeight - 1, skin.rightEdge().width(), verticalLength, skin.rightEdge());
        // Each corner uses its own sprite's size, so the skin's corners need not all match. Only
        // the top-left corner decides where the edges start.
        blit(graphics, x, y, cornerWidth, cornerHeight, skin.topLeft());
        blit(graphics, x + width - skin.topRight().width(), y, skin.topRight().width(), skin.topRight().height(), skin.topRight());
        blit(graphics, x, y + height - skin.bottomLeft().height(), skin.bottomLeft().width(), skin.bottomLeft().height(), skin.bottomLeft());
        blit(graphics, x + width - skin.bottomRight().width(), y + height - skin.bottomRight().height(),
                skin.bottomRight().width(), skin.bottomRight().height(), skin.bottomRight());
    }

    /**
     * Maps an icon to its normal or highlighted atlas sprite. The switch covers every constant, so
     * adding a ToolbarIcon without a branch here will not compile.
     */
    private static TaczNpcFireUiAtlasLayout.Sprite toolbarSprite(ToolbarIcon icon, boolean active) {
        return switch (icon) {
            case SAVE_AS -> active ? TaczNpcFireUiAtlasLayout.SAVE_AS_ICON_ACTIVE : TaczNpcFireUiAtlasLayout.SAVE_AS_ICON;
            case SAVE -> active ? TaczNpcFireUiAtlasLayout.SAVE_ICON_ACTIVE : TaczNpcFireUiAtlasLayout.SAVE_ICON;
            case LOAD -> active ? TaczNpcFireUiAtlasLayout.LOAD_ICON_ACTIVE : TaczNpcFireUiAtlasLayout.LOAD_ICON;
            case CREATE_NEW -> active ? TaczNpcFireUiAtlasLayout.CREATE_NEW_ICON_ACTIVE : TaczNpcFireUiAtlasLayout.CREATE_NEW_ICON;
            case HELP -> active ? TaczNpcFireUiAtlasLayout.HELP_ICON_ACTIVE : TaczNpcFireUiAtlasLayout.HELP_ICON;
            case RESET -> active ? TaczNpcFireUiAtlasLayout.RESET_ICON_ACTIVE : TaczNpcFireUiAtlasLayout.RESET_ICON;
            case LOCK -> active ? TaczNpcFireUiAtlasLayout.LOCK_ICON_ACTIVE : TaczNpcFireUiAtlasLayout.LOCK_ICON;
            case TOOLTIP -> active ? TaczNpcFireUiAtlasLayout.TOOLTIP_ICON_ACTIVE : TaczNpcFireUiAtlasLayout.TOOLTIP_ICON;
            case CLONE -> active ? TaczNpcFireUiAtlasLayout.CLONE_ICON_ACTIVE : TaczNpcFireUiAtlasLayout.CLONE_ICON;
            // These four are drawn by drawToolbarIcon without sprites; a null here would reach
            // blit if that branch were ever skipped.
            case BACK, FORWARD, EDITORS, CLOSE -> null;
        };
    }

    /**
     * Blits the sprite as-is when enabled. When disabled, it scales the current shader colour to
     * 62% RGB and 72% alpha for the draw, so white at full alpha becomes (0.62, 0.62, 0.62, 0.72).
     */
    private static void drawStateSprite(class_332 graphics, int x, int y, int width, int height,
                                        TaczNpcFireUiAtlasLayout.Sprite sprite, boolean enabled) {
        // The components are copied into locals before the tint is set, so the restore in finally
        // uses the earlier values whatever getShaderColor returned.
        float[] previous = RenderSystem.getShaderColor();
        float red = previous[0];
        float green = previous[1];
        float blue = previous[2];
        float alpha = previous[3];
        // The colour is only changed and restored when disabled, so enabled draws leave shader
        // state exactly as found.
        if (!enabled) {
            RenderSystem.setShaderColor(red * 0.62f, green * 0.62f, blue * 0.62f, alpha * 0.72f);
        }
        try {
            blit(graphics, x, y, width, height, sprite);
        } finally {
            if (!enabled) {
                RenderSystem.setShaderColor(red, green, blue, alpha);
            }
        }
    }

    /**
     * Same tint and restore as drawStateSprite, but draws through drawRotated so rotated arrows
     * dim the same way.
     */
    private static void drawStateSpriteRotated(class_332 graphics, int x, int y, int width, int height,
                                               TaczNpcFireUiAtlasLayout.Sprite sprite, int rotation, boolean enabled) {
        float[] previous = RenderSystem.getShaderColor();
        float red = previous[0];
        float green = previous[1];
        float blue = previous[2];
        float alpha = previous[3];
        if (!enabled) {
            RenderSystem.setShaderColor(red * 0.62f, green * 0.62f, blue * 0.62f, alpha * 0.72f);
        }
        try {
            drawRotated(graphics, x, y, width, height, sprite, rotation);
        } finally {
            if (!enabled) {
                RenderSystem.setShaderColor(red, green, blue, alpha);
            }
        }
    }

    /**
     * Repeats the tile at its native size across the area, cropping the last row and column. With
     * width 20 and an 8-pixel tile, the columns are 8, 8 and 4 pixels wide.
     */
    private static void drawTiled(class_332 graphics, int x, int y, int width, int height,
                                  TaczNpcFireUiAtlasLayout.Sprite tile) {
        // Empty areas and null or zero-sized tiles draw nothing; a zero tile size would otherwise
        // make the loops never end.
        if (width <= 0 || height <= 0 || tile == null || tile.width() <= 0 || tile.height() <= 0) {
            return;
        }
        class_287 buffer = ImmediateTileBatch.builder();
        // Without a batch builder, the same tiling is done with one blit per tile.
        if (buffer == null) {
            drawTiledLegacy(graphics, x, y, width, height, tile);
            return;
        }
        RenderSystem.setShaderTexture(0, DEFAULT_ATLAS);
        RenderSystem.setShader(class_757::method_34542);
        Matrix4f pose = graphics.method_51448().method_23760().method_23761();
        // Each quad's source size equals its target size, so partial tiles show the tile's
        // top-left part instead of a squeezed copy.
        for (int offsetY = 0; offsetY < height; offsetY += tile.height()) {
            int tileHeight = Math.min(tile.height(), height - offsetY);
            for (int offsetX = 0; offsetX < width; offsetX += tile.width()) {
                int tileWidth = Math.min(tile.width(), width - offsetX);
                appendTexturedQuad(buffer, pose, x + offsetX, y + offsetY, tileWidth, tileHeight, tile.x(), tile.y());
            }
        }
        // If the upload fails, the built data is closed before the per-tile fallback redraws the
        // whole area, so the fill is not left half drawn.
        class_9801 rendered = buffer.method_60800();
        if (!ImmediateTileBatch.upload(rendered)) {
            rendered.close();
            drawTiledLegacy(graphics, x, y, width, height, tile);
        }
    }

    // Appends one quad with explicit UVs on the 256x256 atlas.
    private static void appendTexturedQuad(class_287 buffer, Matrix4f pose,
                                           int x, int y, int width, int height, int sourceX, int sourceY) {
        appendTexturedQuad(buffer, pose, x, y, width, height, sourceX, sourceY, width, height);
    }

    /**
     * Adds four vertices (bottom-left, bottom-right, top-right, top-left), each given the pose,
     * its screen position and its atlas UV. A source rectangle that differs from the target size
     * stretches the sprite.
     */
    private static void appendTexturedQuad(class_287 buffer, Matrix4f pose,
                                           int x, int y, int width, int height,
                                           int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        // UVs are pixel coordinates divided by the 256-pixel atlas size, so x = 64 maps to u =
        // 0.25.
        float u0 = sourceX / 256.0f;
        float u1 = (sourceX + sourceWidth) / 256.0f;
        float v0 = sourceY / 256.0f;
        float v1 = (sourceY + sourceHeight) / 256.0f;
        buffer.method_22918(pose, x, y + height, 0.0f).method_22913(u0, v1);
        buffer.method_22918(pose, x + width, y + height, 0.0f).method_22913(u1, v1);
        buffer.method_22918(pose, x + width, y, 0.0f).method_22913(u1, v0);
        buffer.method_22918(pose, x, y, 0.0f).method_22913(u0, v0);
    }

    /**
     * Blit-per-tile version of drawTiled. It crops partial tiles by building a smaller Sprite at
     * the same atlas origin, so its output matches the batched path.
     */
    private static void drawTiledLegacy(class_332 graphics, int x, int y, int width, int height,
                                        TaczNpcFireUiAtlasLayout.Sprite tile) {
        for (int offsetY = 0; offsetY < height; offsetY += tile.height()) {
            int tileHeight = Math.min(tile.height(), height - offsetY);
            for (int offsetX = 0; offsetX < width; offsetX += tile.width()) {
                int tileWidth = Math.min(tile.width(), width - offsetX);
                blit(graphics, x + offsetX, y + offsetY, tileWidth, tileHeight,
                        new TaczNpcFireUiAtlasLayout.Sprite(tile.x(), tile.y(), tileWidth, tileHeight));
            }
        }
    }

    /**
     * Stacks the up-button image at the top, the down-button image at the bottom and a tiled track
     * between them. When the bar is short, the buttons are cut down before any track is drawn.
     */
    private static void drawScrollbarBar(class_332 graphics, int x, int y, int height,
                                         TaczNpcFireUiAtlasLayout.ScrollbarSkin skin) {
        // The top piece gets up to its full height first, and the bottom piece gets only what is
        // left. With height 20 and 15-pixel buttons, the top is 15, the bottom 5 and the track 0.
        int topHeight = Math.min(skin.upButton().height(), Math.max(0, height));
        int bottomHeight = Math.min(skin.downButton().height(), Math.max(0, height - topHeight));
        int trackHeight = Math.max(0, height - topHeight - bottomHeight);
        if (trackHeight > 0) {
            // The track is centred in the fixed 13-pixel scrollbar column used by drawScrollbar.
            int trackX = x + Math.max(0, (13 - skin.track().width()) / 2);
            drawTiled(graphics, trackX, y + topHeight, skin.track().width(), trackHeight, skin.track());
        }
        if (topHeight > 0) {
            blit(graphics, x, y, skin.upButton().width(), topHeight,
                    new TaczNpcFireUiAtlasLayout.Sprite(skin.upButton().x(), skin.upButton().y(), skin.upButton().width(), topHeight));
        }
        if (bottomHeight > 0) {
            // A shortened bottom piece samples the lowest rows of its sprite. In the 5-pixel
            // example it reads from 10 rows below the sprite's top, keeping the bottom border
            // visible.
            int sourceY = skin.downButton().y() + skin.downButton().height() - bottomHeight;
            blit(graphics, x, y + height - bottomHeight, skin.downButton().width(), bottomHeight,
                    new TaczNpcFireUiAtlasLayout.Sprite(skin.downButton().x(), sourceY, skin.downButton().width(), bottomHeight));
        }
    }

    /**
     * Draws the handle with tiled edges and centre at native size, instead of stretching them.
     * Handles too small for both corners use drawNineSlice, which shrinks the corners.
     */
    private static void drawScrollbarHandle(class_332 graphics, int x, int y, int width, int height,
                                            TaczNpcFireUiAtlasLayout.NineSlice slices) {
        int minimumWidth = slices.topLeft().width() + slices.topRight().width();
        int minimumHeight = slices.topLeft().height() + slices.bottomLeft().height();
        // The minimum takes the left and top sizes from the top-left corner and the right and
        // bottom sizes from the top-right and bottom-left corners, matching the offsets used
        // below.
        if (width < minimumWidth || height < minimumHeight) {
            drawNineSlice(graphics, x, y, width, height, slices);
            return;
        }
        int left = slices.topLeft().width();
        int right = slices.topRight().width();
        int top = slices.topLeft().height();
        int bottom = slices.bottomLeft().height();
        int middleWidth = width - left - right;
        int middleHeight = height - top - bottom;
        // Each middle piece is only tiled when it has a positive size, so a handle exactly two
        // corners wide or tall gets corners only.
        if (middleWidth > 0 && middleHeight > 0) {
            drawTiled(graphics, x + left, y + top, middleWidth, middleHeight, slices.center());
        }
        if (middleWidth > 0) {
            drawTiled(graphics, x + left, y, middleWidth, top, slices.top());
            drawTiled(graphics, x + left, y + height - bottom, middleWidth, bottom, slices.bottom());
        }
        if (middleHeight > 0) {
            drawTiled(graphics, x, y + top, left, middleHeight, slices.left());
            drawTiled(graphics, x + width - right, y + top, right, middleHeight, slices.right());
        }
        // Corners are drawn last so they sit on top of the ends of the tiled edges.
        blit(graphics, x, y, left, top, slices.topLeft());
        blit(graphics, x + width - right, y, right, top, slices.topRight());
        blit(graphics, x, y + height - bottom, left, bottom, slices.bottomLeft());
        blit(graphics, x + width - right, y + height - bottom, right, bottom, slices.bottomRight());
    }

    // Batches up to nine pieces into one vertex buffer; falls back to separate blit calls
    // when the batch cannot be created or uploaded.
    private static void drawNineSlice(class_332 graphics, int x, int y, int width, int height,
                                      TaczNpcFireUiAtlasLayout.NineSlice slices) {
        // Everything is one batch, so the uploaded buffer and the fallback must draw the same
        // pieces.
        class_287 buffer = ImmediateTileBatch.builder();
        if (buffer == null) {
            drawNineSliceLegacy(graphics, x, y, width, height, slices);
            return;
        }
        // Corners shrink to half the box when it is too small. With 8-pixel corners and width 10,
        // left and right are both 5 and the middle width is 0.
        int left = Math.min(slices.topLeft().width(), width / 2);
        int right = Math.min(slices.topRight().width(), Math.max(0, width - left));
        int top = Math.min(slices.topLeft().height(), height / 2);
        int bottom = Math.min(slices.bottomLeft().height(), Math.max(0, height - top));
        int middleWidth = Math.max(0, width - left - right);
        int middleHeight = Math.max(0, height - top - bottom);
        // One-pixel overlap into the neighbouring pieces.
        int overlapX = middleWidth > 0 ? 1 : 0;
        int overlapY = middleHeight > 0 ? 1 : 0;
        // The atlas and shader are set before upload so that the batched quads sample the atlas.
        // The fallback blits pass the atlas on their own.
        RenderSystem.setShaderTexture(0, DEFAULT_ATLAS);
        RenderSystem.setShader(class_757::method_34542);
        Matrix4f pose = graphics.method_51448().method_23760().method_23761();
        // Edges and centre use their full source rectangles, so they are stretched to fit rather
        // than tiled, unlike drawScrollbarHandle. Pieces with a zero-sized side are skipped.
        if (middleWidth > 0 && middleHeight > 0) {
            appendTexturedQuad(buffer, pose, x + left - overlapX, y + top - overlapY,
                    middleWidth + overlapX * 2, middleHeight + overlapY * 2,
                    slices.center().x(), slices.center().y(), slices.center().width(), slices.center().height());
        }
        if (middleWidth > 0 && top > 0) {
            appendTexturedQuad(buffer, pose, x + left - overlapX, y, middleWidth + overlapX * 2, top,
                    slices.top().x(), slices.top().y(), slices.top().width(), slices.top().height());
        }
        if (middleWidth > 0 && bottom > 0) {
            appendTexturedQuad(buffer, pose, x + left - overlapX, y + height - bottom, middleWidth + overlapX * 2, bottom,
                    slices.bottom().x(), slices.bottom().y(), slices.bottom().width(), slices.bottom().height());
        }
        if (left > 0 && middleHeight > 0) {
            appendTexturedQuad(buffer, pose, x, y + top - overlapY, left, middleHeight + overlapY * 2,
                    slices.left().x(), slices.left().y(), slices.left().width(), slices.left().height());
        }
        if (right > 0 && middleHeight > 0) {
            appendTexturedQuad(buffer, pose, x + width - right, y + top - overlapY, right, middleHeight + overlapY * 2,
                    slices.right().x(), slices.right().y(), slices.right().width(), slices.right().height());
        }
        // Corners are appended last so they draw over the overlapping ends of the edges and
        // centre.
        if (left > 0 && top > 0) {
            appendTexturedQuad(buffer, pose, x, y, left, top,
                    slices.topLeft().x(), slices.topLeft().y(), slices.topLeft().width(), slices.topLeft().height());
        }
        if (right > 0 && top > 0) {
            appendTexturedQuad(buffer, pose, x + width - right, y, right, top,
                    slices.topRight().x(), slices.topRight().y(), slices.topRight().width(), slices.topRight().height());
        }
        if (left > 0 && bottom > 0) {
            appendTexturedQuad(buffer, pose, x, y + height - bottom, left, bottom,
                    slices.bottomLeft().x(), slices.bottomLeft().y(), slices.bottomLeft().width(), slices.bottomLeft().height());
        }
        if (right > 0 && bottom > 0) {
            appendTexturedQuad(buffer, pose, x + width - right, y + height - bottom, right, bottom,
                    slices.bottomRight().x(), slices.bottomRight().y(), slices.bottomRight().width(), slices.bottomRight().height());
        }
        // A failed upload closes the built data and redraws the whole nine-slice with blits, so
        // the widget is not left partly drawn.
        class_9801 rendered = buffer.method_60800();
        if (!ImmediateTileBatch.upload(rendered)) {
            rendered.close();
            drawNineSliceLegacy(graphics, x, y, width, height, slices);
        }
    }

    /**
     * Blit-by-blit twin of drawNineSlice, with the same size clamps, overlaps, skipped pieces and
     * draw order, so both paths look alike.
     */
    private static void drawNineSliceLegacy(class_332 graphics, int x, int y, int width, int height,
                                            TaczNpcFireUiAtlasLayout.NineSlice slices) {
        int left = Math.min(slices.topLeft().width(), width / 2);
        int right = Math.min(slices.topRight().width(), Math.max(0, width - left));
        int top = Math.min(slices.topLeft().height(), height / 2);
        int bottom = Math.min(slices.bottomLeft().height(), Math.max(0, height - top));
        int middleWidth = Math.max(0, width - left - right);
        int middleHeight = Math.max(0, height - top - bottom);
        int overlapX = middleWidth > 0 ? 1 : 0;
        int overlapY = middleHeight > 0 ? 1 : 0;

        if (middleWidth > 0 && middleHeight > 0) {
            blit(graphics, x + left - overlapX, y + top - overlapY,
                    middleWidth + overlapX * 2, middleHeight + overlapY * 2, slices.center());
        }
        if (middleWidth > 0 && top > 0) {
            blit(graphics, x + left - overlapX, y, middleWidth + overlapX * 2, top, slices.top());
        }
        if (middleWidth > 0 && bottom > 0) {
            blit(graphics, x + left - overlapX, y + height - bottom, middleWidth + overlapX * 2, bottom, slices.bottom());
        }
        if (left > 0 && middleHeight > 0) {
            blit(graphics, x, y + top - overlapY, left, middleHeight + overlapY * 2, slices.left());
        }
        if (right > 0 && middleHeight > 0) {
            blit(graphics, x + width - right, y + top - overlapY, right, middleHeight + overlapY * 2, slices.right());
        }
        if (left > 0 && top > 0) {
            blit(graphics, x, y, left, top, slices.topLeft());
        }
        if (right > 0 && top > 0) {
            blit(graphics, x + width - right, y, right, top, slices.topRight());
        }
        if (left > 0 && bottom > 0) {
            blit(graphics, x, y + height - bottom, left, bottom, slices.bottomLeft());
        }
        if (right > 0 && bottom > 0) {
            blit(graphics, x + width - right, y + height - bottom, right, bottom, slices.bottomRight());
        }
    }

    // Fixed-width caps and a stretched, slightly overlapping middle, drawn as one batch;
    // too narrow targets get the whole sprite stretched instead.
    private static void drawThreeSliceHorizontal(class_332 graphics, int x, int y, int width, int height,
                                                 TaczNpcFireUiAtlasLayout.Sprite sprite, int sourceCap) {
        // The target cap is at most half the width. With width 15 and an 8-pixel source cap, each
        // cap is drawn 7 pixels wide from 8 source pixels.
        int targetCap = Math.min(sourceCap, width / 2);
        // At width 16 or less with 8-pixel caps there is no room for a middle strip, so the whole
        // sprite is stretched over the box.
        if (targetCap <= 0 || width <= targetCap * 2) {
            blit(graphics, x, y, width, height, sprite);
            return;
        }
        class_287 buffer = ImmediateTileBatch.builder();
        if (buffer == null) {
            drawThreeSliceHorizontalLegacy(graphics, x, y, width, height, sprite, sourceCap);
            return;
        }
        // The source middle is at least 1 pixel wide, so a sprite no wider than its two caps still
        // gives the middle something to stretch.
        int sourceMiddleWidth = Math.max(1, sprite.width() - sourceCap * 2);
        RenderSystem.setShaderTexture(0, DEFAULT_ATLAS);
        RenderSystem.setShader(class_757::method_34542);
        Matrix4f pose = graphics.method_51448().method_23760().method_23761();
        // The middle runs one pixel under each cap and is appended first, so the caps drawn after
        // it cover the overlap.
        appendTexturedQuad(buffer, pose, x + targetCap - 1, y, width - targetCap * 2 + 2, height,
                sprite.x() + sourceCap, sprite.y(), sourceMiddleWidth, sprite.height());
        appendTexturedQuad(buffer, pose, x, y, targetCap, height,
                sprite.x(), sprite.y(), sourceCap, sprite.height());
        appendTexturedQuad(buffer, pose, x + width - targetCap, y, targetCap, height,
                sprite.x() + sprite.width() - sourceCap, sprite.y(), sourceCap, sprite.height());
        class_9801 rendered = buffer.method_60800();
        if (!ImmediateTileBatch.upload(rendered)) {
            rendered.close();
            drawThreeSliceHorizontalLegacy(graphics, x, y, width, height, sprite, sourceCap);
        }
    }

    /**
     * Blit version of the batched three-slice. It is only reached after drawThreeSliceHorizontal
     * has ruled out boxes too narrow for a middle strip.
     */
    private static void drawThreeSliceHorizontalLegacy(class_332 graphics, int x, int y, int width, int height,
                                                       TaczNpcFireUiAtlasLayout.Sprite sprite, int sourceCap) {
        int targetCap = Math.min(sourceCap, width / 2);
        int sourceMiddleWidth = Math.max(1, sprite.width() - sourceCap * 2);
        // Each piece is a new Sprite cut from the button sprite: the middle strip between the
        // caps, then the left cap, then the right cap.
        blit(graphics, x + targetCap - 1, y, width - targetCap * 2 + 2, height,
                new TaczNpcFireUiAtlasLayout.Sprite(sprite.x() + sourceCap, sprite.y(), sourceMiddleWidth, sprite.height()));
        blit(graphics, x, y, targetCap, height,
                new TaczNpcFireUiAtlasLayout.Sprite(sprite.x(), sprite.y(), sourceCap, sprite.height()));
        blit(graphics, x + width - targetCap, y, targetCap, height,
                new TaczNpcFireUiAtlasLayout.Sprite(sprite.x() + sprite.width() - sourceCap, sprite.y(), sourceCap, sprite.height()));
    }

    /**
     * Stretches the sprite's atlas rectangle over the target rectangle, with the 256x256 atlas
     * size passed so the source coordinates are read as pixels.
     */
    private static void blit(class_332 graphics, int x, int y, int width, int height,
                             TaczNpcFireUiAtlasLayout.Sprite sprite) {
        graphics.method_25293(DEFAULT_ATLAS, x, y, width, height,
                sprite.x(), sprite.y(), sprite.width(), sprite.height(),
                256, 256);
    }

    /**
     * Mirrors the sprite left-to-right inside its box. The origin moves to the box's right edge
     * and x is scaled by -1, so local x from 0 to width covers the box from right to left.
     */
    private static void drawFlippedHorizontally(class_332 graphics, int x, int y, int width, int height,
                                                TaczNpcFireUiAtlasLayout.Sprite sprite) {
        graphics.method_51448().method_22903();
        RenderSystem.disableCull();
        try {
            // The transform is applied between the paired matrix calls, and the closing call is in
            // finally, so the mirror never leaks into later draws.
            graphics.method_51448().method_22904(x + width, y, 0.0d);
            graphics.method_51448().method_22905(-1.0f, 1.0f, 1.0f);
            blit(graphics, 0, 0, width, height, sprite);
        } finally {
            graphics.method_51448().method_22909();
            RenderSystem.enableCull();
        }
    }

    /**
     * Draws the sprite turned by a multiple of 90 degrees so that it fills the target box. Any
     * other angle, after reducing to 0 to 359, is drawn unrotated.
     */
    private static void drawRotated(class_332 graphics, int x, int y, int targetWidth, int targetHeight,
                                    TaczNpcFireUiAtlasLayout.Sprite sprite, int rotation) {
        // floorMod makes negative angles positive, so -90 is treated as 270 and 450 as 90.
        int cleanRotation = Math.floorMod(rotation, 360);
        // For quarter turns the local quad has the box's dimensions swapped, so after rotation it
        // covers exactly targetWidth by targetHeight.
        int localWidth = cleanRotation == 90 || cleanRotation == 270 ? targetHeight : targetWidth;
        int localHeight = cleanRotation == 90 || cleanRotation == 270 ? targetWidth : targetHeight;
        graphics.method_51448().method_22903();
        try {
            // Each case moves the origin to the box corner where the sprite's top-left lands after
            // the turn. For 90 degrees that is the top-right corner, so the sprite's top runs down
            // the box's right side.
            switch (cleanRotation) {
                case 90 -> {
                    graphics.method_51448().method_22904(x + targetWidth, y, 0.0d);
                    graphics.method_51448().method_22907(new Quaternionf().rotateZ((float) Math.toRadians(90.0d)));
                }
                case 180 -> {
                    graphics.method_51448().method_22904(x + targetWidth, y + targetHeight, 0.0d);
                    graphics.method_51448().method_22907(new Quaternionf().rotateZ((float) Math.toRadians(180.0d)));
                }
                case 270 -> {
                    graphics.method_51448().method_22904(x, y + targetHeight, 0.0d);
                    graphics.method_51448().method_22907(new Quaternionf().rotateZ((float) Math.toRadians(-90.0d)));
                }
                // Angles that are not quarter turns reach this branch and draw unrotated at (x,
                // y).
                default -> graphics.method_51448().method_22904(x, y, 0.0d);
            }
            // The sprite is drawn at the local origin with the swapped sizes, and the transform
            // set above places it in the target box.
            graphics.method_25293(DEFAULT_ATLAS, 0, 0, localWidth, localHeight,
                    sprite.x(), sprite.y(), sprite.width(), sprite.height(),
                    256, 256);
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    /**
     * Wraps the batch builder and upload so that failures come back as null or false instead of
     * exceptions. Callers then redraw the same pieces with separate blits.
     */
    private static final class ImmediateTileBatch {
        // Returns null / false when the immediate batch cannot be created or uploaded,
        // so callers can fall back to separate blit calls.
        static class_287 builder() {
            try {
                // Linkage errors are caught as well as runtime exceptions, so a missing method in
                // the render API also leads to the blit fallback.
                return class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
            } catch (RuntimeException | LinkageError ignored) {
                return null;
            }
        }

        /**
         * Returns true once the data has been handed off. On false, the caller still owns the
         * built data and closes it before redrawing.
         */
        static boolean upload(class_9801 rendered) {
            try {
                class_286.method_43433(rendered);
                return true;
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }
    }
}
