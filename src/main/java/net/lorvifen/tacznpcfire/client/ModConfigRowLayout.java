/*
 * Lays out rows of a config list: the control sits flush right inside RIGHT_PADDING, the label
 * takes the space to its left minus 18 px, and row height grows by LINE_HEIGHT per label and
 * description line.
 */
package net.lorvifen.tacznpcfire.client;

final class ModConfigRowLayout {
    static final int MIN_WIDTH = 960;
    static final int MIN_HEIGHT = 540;
    static final int LINE_HEIGHT = 10;
    static final int RIGHT_PADDING = 24;

    private ModConfigRowLayout() {
    }

    static int controlOffset(int contentWidth, int controlWidth) {
        return Math.max(0, contentWidth - RIGHT_PADDING - controlWidth);
    }

    static int labelWidth(int contentWidth, int controlWidth) {
        return Math.max(1, controlOffset(contentWidth, controlWidth) - 18);
    }

    static int descriptionOffset(int labelLines) {
        // Never below 22: one label line gives 15, raised to 22; three give 35. rowStep for one
        // label line and two description lines is 22 + 20 + 12 = 54.
        return Math.max(22, 2 + Math.max(1, labelLines) * LINE_HEIGHT + 3);
    }

    static int rowStep(int labelLines, int descriptionLines) {
        return descriptionOffset(labelLines) + Math.max(1, descriptionLines) * LINE_HEIGHT + 12;
    }
}
