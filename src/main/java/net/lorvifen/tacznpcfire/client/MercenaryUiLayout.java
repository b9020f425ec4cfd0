/*
 * Computes pixel geometry for the mercenary screens: panel widths kept inside the screen margins,
 * a two-column HUD with a card panel and a command panel pushed against the right edge, a two-way
 * column split, and label/input rows for settings. Every method is a pure static function of its
 * int arguments and floors the widths it returns at 1, so callers never receive zero or negative
 * sizes. Results come back as small records whose helpers report right edges and whether the HUD
 * columns overlap.
 */
package net.lorvifen.tacznpcfire.client;

final class MercenaryUiLayout {
    static final int SCREEN_MARGIN = 12;
    static final int COLUMN_GAP = 12;
    static final int HUD_CARD_PANEL_WIDTH = 400;
    static final int HUD_COMMAND_PANEL_WIDTH = 156;
    static final int HUD_HEADER_HEIGHT = 30;
    static final int HUD_FOOTER_HEIGHT = 18;

    private MercenaryUiLayout() {
    }

    static int settingsPanelWidth(int screenWidth) {
        return boundedPanelWidth(screenWidth, 460, 296);
    }

    static int hirePanelWidth(int screenWidth) {
        return boundedPanelWidth(screenWidth, 500, 320);
    }

    static int hudPanelWidth(int screenWidth) {
        return boundedPanelWidth(screenWidth, HUD_CARD_PANEL_WIDTH, 296);
    }

    /**
     * The command column shrinks before the card column. Screen 854: available 830, commandWidth
     * min(156, max(120, 578)) = 156, cardWidth min(400, max(240, 662)) = 400, combined 568, left
     * 274. Screen 400: commandWidth 124, cardWidth 240, combined 376, left 12. Below that the
     * minimums of 120 and 240 make the pair wider than the screen, and left stays at the margin.
     */
    static HudLayout hudLayout(int screenWidth, int top, int visibleSlots, int cardHeight, int commandSectionHeight) {
        int available = Math.max(1, screenWidth - SCREEN_MARGIN * 2);
        int commandWidth = Math.min(HUD_COMMAND_PANEL_WIDTH, Math.max(120, available - COLUMN_GAP - 240));
        int cardWidth = Math.min(HUD_CARD_PANEL_WIDTH, Math.max(240, available - COLUMN_GAP - commandWidth));
        int combinedWidth = cardWidth + COLUMN_GAP + commandWidth;
        int left = Math.max(SCREEN_MARGIN, screenWidth - SCREEN_MARGIN - combinedWidth);
        // Slots and card height are floored at 1, so the panel is never shorter than header plus
        // footer plus one pixel; 4 slots of 40 give 30 + 160 + 18 = 208.
        int cardPanelHeight = HUD_HEADER_HEIGHT + Math.max(1, visibleSlots) * Math.max(1, cardHeight) + HUD_FOOTER_HEIGHT;
        int commandPanelHeight = Math.max(1, commandSectionHeight + 12);
        // The card list starts 10 px inside the card panel and just below its header, and each
        // card leaves 10 px on both sides.
        return new HudLayout(left, top, cardWidth, cardPanelHeight, left + cardWidth + COLUMN_GAP, top, commandWidth,
                commandPanelHeight, left + 10, top + HUD_HEADER_HEIGHT, Math.max(1, cardWidth - 20));
    }

    static Columns columns(int x, int width, int gap) {
        int safeGap = Math.max(0, gap);
        // Integer division gives any odd pixel to the right column: width 201 with gap 10 gives
        // left 95, right starting at x + 105 with width 96.
        int leftWidth = Math.max(1, (Math.max(2, width) - safeGap) / 2);
        int rightX = x + leftWidth + safeGap;
        int rightWidth = Math.max(1, x + width - rightX);
        return new Columns(x, leftWidth, rightX, rightWidth, safeGap);
    }

    static SettingsRows settingsRows(int innerX, int innerWidth, int rowInset, int inputGap) {
        int inset = Math.max(0, rowInset);
        int rowX = innerX + inset;
        int rowWidth = Math.max(1, innerWidth - inset * 2);
        // The label takes 40% of the row, held between 126 and 168 (row 360 gives 144), and the
        // input gets the rest; the compact width is that rest capped at 110.
        int labelWidth = Math.min(168, Math.max(126, rowWidth * 2 / 5));
        int gap = Math.max(0, inputGap);
        int inputX = rowX + labelWidth + gap;
        int inputWidth = Math.max(1, rowWidth - labelWidth - gap);
        return new SettingsRows(rowX, rowWidth, labelWidth, inputX, inputWidth, Math.min(110, inputWidth));
    }

    /**
     * The minimum is itself capped by the available space, so a narrow screen wins over the
     * minimum. On screen 300 the hire panel gets available 276, not its 320 minimum.
     */
    static int boundedPanelWidth(int screenWidth, int preferredWidth, int minimumWidth) {
        int available = Math.max(1, screenWidth - SCREEN_MARGIN * 2);
        int preferred = Math.max(1, preferredWidth);
        int minimum = Math.max(1, Math.min(minimumWidth, available));
        return Math.max(minimum, Math.min(preferred, available));
    }

    record Columns(int leftX, int leftWidth, int rightX, int rightWidth, int gap) {
        int rightEdge() {
            return rightX + rightWidth;
        }
    }

    record SettingsRows(int rowX, int rowWidth, int labelWidth, int inputX, int inputWidth, int compactInputWidth) {
        int rightEdge() {
            return inputX + inputWidth;
        }
    }

    record HudLayout(int cardPanelX, int cardPanelY, int cardPanelWidth, int cardPanelHeight, int commandPanelX,
                     int commandPanelY, int commandPanelWidth, int commandPanelHeight, int cardListX, int cardListY,
                     int cardWidth) {
        int rightEdge() {
            return commandPanelX + commandPanelWidth;
        }

        boolean columnsOverlap() {
            // hudLayout places the command panel COLUMN_GAP past the card panel, so this is false
            // for its results and can only be true for records built with other values.
            return cardPanelX + cardPanelWidth > commandPanelX;
        }
    }
}
