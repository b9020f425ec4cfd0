/*
 * Turns a screen size into the editor's frame geometry: the scale and editor size come from
 * TaczNpcFireGuiScale, the panel is right-aligned inside the editor area, content is inset within
 * the panel and the tabs sit to its left. Nothing is stored, so each resolve call recomputes
 * everything.
 */
package net.lorvifen.tacznpcfire.client;

final class TaczNpcFireEditorFrameLayout {
    static final int MIN_WIDTH = 960;
    static final int MIN_HEIGHT = 540;
    static final int PANEL_WIDTH = 760;
    static final int PANEL_HEIGHT = 478;
    static final int TAB_WIDTH = 160;
    static final int TAB_TOP_OFFSET = 16;
    static final int CONTENT_TOP_OFFSET = 42;
    static final int CONTENT_SIDE_PADDING = 14;

    private TaczNpcFireEditorFrameLayout() {
    }

    static Frame resolve(int screenWidth, int screenHeight) {
        return resolve(screenWidth, screenHeight, PANEL_HEIGHT);
    }

    static Frame resolve(int screenWidth, int screenHeight, int requestedPanelHeight) {
        double scale = TaczNpcFireGuiScale.renderScale(screenWidth, screenHeight, MIN_WIDTH, MIN_HEIGHT);
        int editorWidth = TaczNpcFireGuiScale.editorWidth(screenWidth, scale, MIN_WIDTH);
        int editorHeight = TaczNpcFireGuiScale.editorHeight(screenHeight, scale, MIN_HEIGHT);
        int panelWidth = panelWidth(editorWidth);
        int panelLeft = panelLeft(editorWidth, panelWidth);
        // Panel height is the editor height less 62, floored at 300; with the fixed top of 50, an
        // editor height of 540 gives 478 and leaves a 12-pixel bottom margin.
        int panelHeight = Math.max(300, editorHeight - 62);
        int panelTop = panelTop(editorHeight, panelHeight);
        return new Frame(scale, editorWidth, editorHeight, panelLeft, panelTop, panelWidth, panelHeight,
                panelLeft + CONTENT_SIDE_PADDING, panelTop + CONTENT_TOP_OFFSET,
                Math.max(1, panelWidth - CONTENT_SIDE_PADDING * 2));
    }

    static int panelWidth(int editorWidth) {
        return Math.max(520, editorWidth - 200);
    }

    /**
     * Right-aligns the panel 12 pixels from the editor's right edge; an editor width of 1000 gives
     * panelWidth 800 and a left edge of 188.
     */
    static int panelLeft(int editorWidth, int panelWidth) {
        return editorWidth - panelWidth - 12;
    }

    static int panelTop(int editorHeight) {
        return panelTop(editorHeight, PANEL_HEIGHT);
    }

    static int panelTop(int editorHeight, int panelHeight) {
        return 50;
    }

    record Frame(
            double scale,
            int editorWidth,
            int editorHeight,
            int panelLeft,
            int panelTop,
            int panelWidth,
            int panelHeight,
            int contentX,
            int contentY,
            int contentWidth
    ) {
        /**
         * Tabs end 8 pixels left of the panel, so panelLeft 188 puts them at x 20.
         */
        int tabX() {
            return panelLeft - TAB_WIDTH - 8;
        }

        int tabY() {
            return panelTop + TAB_TOP_OFFSET;
        }
    }
}
