/*
 * Computes the horizontal positions of a grid row's label, source, value and reset columns, laid
 * out left to right from x, with the value column taking whatever width remains.
 */
package net.lorvifen.tacznpcfire.client;

final class TaczNpcFirePoseGridLayout {
    static final int MAX_PANEL_WIDTH = 700;
    static final int SOURCE_WIDTH = 104;
    static final int RESET_WIDTH = 24;
    static final int VALUE_RESET_GAP = 15;

    private TaczNpcFirePoseGridLayout() {
    }

    static Columns measure(int x, int availableWidth) {
        // Width is clamped to 1..700, so a zero or negative width still gives a one-pixel panel.
        int panelWidth = Math.min(Math.max(1, availableWidth), MAX_PANEL_WIDTH);
        // The label column takes a quarter of the panel, held between 124 and 172; for example,
        // width 500 gives 125.
        int labelWidth = Math.min(172, Math.max(124, panelWidth / 4));
        int firstDividerX = x + labelWidth;
        int sourceX = firstDividerX + 8;
        int secondDividerX = sourceX + SOURCE_WIDTH + 6;
        int valueX = secondDividerX + 8;
        int resetX = x + panelWidth - RESET_WIDTH;
        // With x=0 and width 500, valueX is 251 and resetX is 476, so valueWidth is 210; it floors
        // at 1 when the panel is too narrow.
        int valueWidth = Math.max(1, resetX - VALUE_RESET_GAP - valueX);
        return new Columns(
                panelWidth,
                labelWidth,
                sourceX,
                SOURCE_WIDTH,
                valueX,
                valueWidth,
                resetX,
                RESET_WIDTH,
                firstDividerX,
                secondDividerX);
    }

    record Columns(
            int panelWidth,
            int labelWidth,
            int sourceX,
            int sourceWidth,
            int valueX,
            int valueWidth,
            int resetX,
            int resetWidth,
            int firstDividerX,
            int secondDividerX) {
    }
}
