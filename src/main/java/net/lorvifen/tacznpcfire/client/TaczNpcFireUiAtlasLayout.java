/*
 * Declares source rectangles as (x, y, width, height) within a 256-pixel square atlas, together
 * with the records that group them into nine-slices, cards and scrollbar skins. Frame edges come
 * from one left-edge sprite that is rotated or flipped per side. Surface roles map to background
 * tiles. Interactive states such as icons and list rows repeat the same shape at a fixed offset.
 */
package net.lorvifen.tacznpcfire.client;

/**
 * Source rectangles of the GUI component atlas, kept in one non-rendering declaration.
 */
public final class TaczNpcFireUiAtlasLayout {
    /**
     * Every rectangle here fits inside this size; the widest right edge is 230 (the buttons) and
     * the lowest bottom edge is 190 (the list rows).
     */
    public static final int ATLAS_SIZE = 256;

    public static final Sprite FRAME_CORNER_TOP_LEFT = new Sprite(1, 1, 9, 9);
    public static final Sprite FRAME_CORNER_TOP_RIGHT = new Sprite(11, 1, 9, 9);
    public static final Sprite FRAME_CORNER_BOTTOM_LEFT = new Sprite(1, 11, 9, 9);
    public static final Sprite FRAME_CORNER_BOTTOM_RIGHT = new Sprite(11, 11, 9, 9);
    /**
     * The only edge sprite; the other sides reuse it through frameTransform.
     */
    public static final Sprite FRAME_LEFT_EDGE = new Sprite(21, 1, 5, 19);
    public static final Sprite BACKGROUND_TILE = new Sprite(1, 21, 23, 10);
    public static final Sprite SECTION_BACKGROUND_TILE = new Sprite(1, 46, 23, 6);
    public static final Sprite LIST_FIELD_BACKGROUND_TILE = new Sprite(1, 53, 23, 6);

    /**
     * Rotation and optional horizontal flip used to draw the frame edge on the given side.
     */
    public static FrameTransform frameTransform(FrameSide side) {
        // The switch has no default, so adding a FrameSide constant fails to compile until a
        // transform is given here.
        return switch (side) {
            case LEFT -> new FrameTransform(0, false);
            case RIGHT -> new FrameTransform(0, true);
            case TOP -> new FrameTransform(90, false);
            case BOTTOM -> new FrameTransform(270, false);
        };
    }

    public static final CardSkin LIST_CARD = new CardSkin(
        new Sprite(1, 32, 6, 6),
        new Sprite(8, 32, 6, 6),
        new Sprite(1, 39, 6, 6),
        new Sprite(8, 39, 6, 6),
        new Sprite(3, 32, 3, 1),
        new Sprite(1, 35, 1, 3),
        new Sprite(3, 44, 3, 1),
        new Sprite(13, 35, 1, 3)
    );

    public static final Sprite DEFAULT_DIVIDER = new Sprite(15, 32, 9, 1);

    /**
     * The three row states share one layout shifted 8 pixels apart on x. For the default row:
     * centerX 75, rightX 77, centerY 186, bottomY 188.
     */
    public static final NineSlice LIST_ROW_DEFAULT = separatedNineSlice(72, 182, 2, 1, 2, 3, 1, 2, 1, 1);
    public static final NineSlice LIST_ROW_HOVERED = separatedNineSlice(80, 182, 2, 1, 2, 3, 1, 2, 1, 1);
    public static final NineSlice LIST_ROW_SELECTED = separatedNineSlice(88, 182, 2, 1, 2, 3, 1, 2, 1, 1);

    public static final Sprite ITEM_SLOT = new Sprite(1, 60, 19, 18);

    /**
     * Three 200x19 button states stacked directly on top of each other at y 0, 19 and 38.
     */
    public static final Sprite BUTTON_DISABLED = new Sprite(30, 0, 200, 19);
    public static final Sprite BUTTON_DEFAULT = new Sprite(30, 19, 200, 19);
    public static final Sprite BUTTON_ACTIVE = new Sprite(30, 38, 200, 19);

    /**
     * Multi-part scrollbar sprites. The handle is an explicit nine-slice with a separate grip sprite.
     */
    public static final ScrollbarSkin SCROLLBAR = new ScrollbarSkin(
        new Sprite(30, 58, 13, 5),
        new Sprite(31, 64, 11, 45),
        new Sprite(30, 110, 13, 5),
        new ScrollbarHandleSkin(
            new NineSlice(
                new Sprite(44, 58, 3, 3), new Sprite(48, 58, 6, 3), new Sprite(55, 58, 3, 3),
                new Sprite(44, 62, 3, 11), new Sprite(48, 62, 6, 11), new Sprite(55, 62, 3, 11),
                new Sprite(44, 80, 3, 3), new Sprite(48, 80, 6, 3), new Sprite(55, 80, 3, 3)
            ),
            new Sprite(48, 74, 6, 5)
        )
    );
    /**
     * Equals the 13-pixel width of the up and down button sprites; the 11-pixel track is inset by
     * one pixel at x 31.
     */
    public static final int SCROLLBAR_NATIVE_WIDTH = 13;

    /**
     * Cells at centerX 65, rightX 132, centerY 63 and bottomY 73, so the inactive field ends at y
     * 76, just above the active one at 78.
     */
    public static final NineSlice TEXT_FIELD_INACTIVE = separatedNineSlice(60, 58, 4, 66, 4, 4, 9, 4, 1, 1);
    public static final NineSlice TEXT_FIELD_ACTIVE = separatedNineSlice(60, 78, 4, 66, 4, 4, 9, 4, 1, 1);
    public static final NineSlice BUTTON_FIELD = separatedNineSlice(139, 58, 4, 31, 4, 4, 10, 4, 1, 1);

    /**
     * The off and on switch sprites differ in width (14 versus 13).
     */
    public static final Sprite SWITCH_OFF = new Sprite(139, 82, 14, 12);
    public static final Sprite SWITCH_ON = new Sprite(153, 82, 13, 12);
    public static final Sprite ARROW_UP = new Sprite(29, 117, 16, 16);
    public static final Sprite ARROW_RIGHT = new Sprite(46, 117, 16, 16);
    public static final Sprite CHECKBOX_OFF = new Sprite(63, 117, 12, 12);
    public static final Sprite CHECKBOX_ON = new Sprite(76, 117, 12, 12);

    /**
     * Icons sit in 21-pixel columns starting at x 29; each is 20 wide, leaving one pixel between
     * them.
     */
    public static final Sprite SAVE_AS_ICON = new Sprite(29, 134, 20, 21);
    public static final Sprite SAVE_ICON = new Sprite(50, 134, 20, 21);
    public static final Sprite LOAD_ICON = new Sprite(71, 134, 20, 21);
    public static final Sprite CREATE_NEW_ICON = new Sprite(92, 134, 20, 21);
    public static final Sprite HELP_ICON = new Sprite(113, 134, 20, 21);
    public static final Sprite RESET_ICON = new Sprite(134, 134, 20, 21);
    public static final Sprite LOCK_ICON = new Sprite(155, 134, 20, 21);
    public static final Sprite TOOLTIP_ICON = new Sprite(176, 134, 20, 21);
    public static final Sprite CLONE_ICON = new Sprite(197, 134, 20, 21);

    /**
     * Active icons repeat the normal row's columns 22 pixels lower (y 156 instead of 134).
     */
    public static final Sprite SAVE_AS_ICON_ACTIVE = new Sprite(29, 156, 20, 21);
    public static final Sprite SAVE_ICON_ACTIVE = new Sprite(50, 156, 20, 21);
    public static final Sprite LOAD_ICON_ACTIVE = new Sprite(71, 156, 20, 21);
    public static final Sprite CREATE_NEW_ICON_ACTIVE = new Sprite(92, 156, 20, 21);
    public static final Sprite HELP_ICON_ACTIVE = new Sprite(113, 156, 20, 21);
    public static final Sprite RESET_ICON_ACTIVE = new Sprite(134, 156, 20, 21);
    public static final Sprite LOCK_ICON_ACTIVE = new Sprite(155, 156, 20, 21);
    public static final Sprite TOOLTIP_ICON_ACTIVE = new Sprite(176, 156, 20, 21);
    public static final Sprite CLONE_ICON_ACTIVE = new Sprite(197, 156, 20, 21);

    public enum SurfaceRole {
        DEFAULT,
        SECTION,
        LIST_FIELD
    }

    public enum FrameSide {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * A canvas rotation plus optional horizontal flip applied to a frame slice.
     */
    public record FrameTransform(int rotation, boolean horizontalFlip) {
    }

    private TaczNpcFireUiAtlasLayout() {
    }

    /**
     * Builds a nine-slice whose cells are separated in the atlas by the given horizontal and vertical gaps.
     */
    private static NineSlice separatedNineSlice(
        int x,
        int y,
        int leftWidth,
        int centerWidth,
        int rightWidth,
        int topHeight,
        int centerHeight,
        int bottomHeight,
        int horizontalGap,
        int verticalGap
    ) {
        // Each gap is added after a cell, so a gap of 1 leaves a one-pixel separator between
        // cells. For example, x 60 with widths 4 and 66 puts the center at 65 and the right cell
        // at 132.
        int centerX = x + leftWidth + horizontalGap;
        int rightX = centerX + centerWidth + horizontalGap;
        int centerY = y + topHeight + verticalGap;
        int bottomY = centerY + centerHeight + verticalGap;
        return new NineSlice(
            new Sprite(x, y, leftWidth, topHeight),
            new Sprite(centerX, y, centerWidth, topHeight),
            new Sprite(rightX, y, rightWidth, topHeight),
            new Sprite(x, centerY, leftWidth, centerHeight),
            new Sprite(centerX, centerY, centerWidth, centerHeight),
            new Sprite(rightX, centerY, rightWidth, centerHeight),
            new Sprite(x, bottomY, leftWidth, bottomHeight),
            new Sprite(centerX, bottomY, centerWidth, bottomHeight),
            new Sprite(rightX, bottomY, rightWidth, bottomHeight)
        );
    }

    /**
     * Background tile used for the given surface role.
     */
    public static Sprite surfaceTile(SurfaceRole role) {
        // Like frameTransform, there is no default branch, so a new SurfaceRole must be mapped
        // here.
        return switch (role) {
            case DEFAULT -> BACKGROUND_TILE;
            case SECTION -> SECTION_BACKGROUND_TILE;
            case LIST_FIELD -> LIST_FIELD_BACKGROUND_TILE;
        };
    }

    public record Sprite(int x, int y, int width, int height) {
    }

    public record NineSlice(
        Sprite topLeft,
        Sprite top,
        Sprite topRight,
        Sprite left,
        Sprite center,
        Sprite right,
        Sprite bottomLeft,
        Sprite bottom,
        Sprite bottomRight
    ) {
    }

    public record ScrollbarSkin(
        Sprite upButton,
        Sprite track,
        Sprite downButton,
        ScrollbarHandleSkin handle
    ) {
    }

    public record ScrollbarHandleSkin(NineSlice frame, Sprite grip) {
    }

    public record CardSkin(
        Sprite topLeft,
        Sprite topRight,
        Sprite bottomLeft,
        Sprite bottomRight,
        Sprite topEdge,
        Sprite leftEdge,
        Sprite bottomEdge,
        Sprite rightEdge
    ) {
    }
}
