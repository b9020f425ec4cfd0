/*
 * Lays out a vertical column of page buttons and tooltips, with all data and widget creation
 * delegated to a Host. Each available tab takes one row, and a tab whose showSubTabs holds is
 * followed by indented rows for the Host's one shared sub-tab list.
 */
package net.lorvifen.tacznpcfire.client;

public final class TaczNpcFireConfigTabPanel<T, S> {
    private static final int TAB_HEIGHT = 21;
    private static final int TAB_GAP = 5;
    private static final int ACTIVE_TAB_OFFSET = 5;
    private static final int SUB_TAB_X_OFFSET = 12;
    private static final int SUB_TAB_HEIGHT = 19;

    public void rebuild(Host<T, S> host, int x, int y, int width) {
        int index = 0;
        for (T tab : host.tabs()) {
            if (!host.isAvailable(tab)) {
                continue;
            }
            boolean active = host.isActive(tab);
            // Every row, tab or sub-tab, advances by 26 pixels; after a tab with three sub-tabs,
            // the next tab's top is y + 4 * 26 = y + 104.
            int top = y + index * (TAB_HEIGHT + TAB_GAP);
            int height = TAB_HEIGHT;
            host.addPageButton(x, top, width, height, host.label(tab), active, () -> host.select(tab));
            host.addTooltip(x, top, width, height, host.tooltip(tab));
            index++;

            if (!host.showSubTabs(tab)) {
                continue;
            }

            int subX = x + SUB_TAB_X_OFFSET;
            // Clamped so a width at or below the 12-pixel indent still yields a 1-pixel button
            // rather than a zero or negative width.
            int subWidth = Math.max(1, width - SUB_TAB_X_OFFSET);
            for (S subTab : host.subTabs()) {
                // Sub-tabs use the main 26-pixel pitch, so each 19-pixel button leaves a 7-pixel
                // gap.
                int subTop = y + index * (TAB_HEIGHT + TAB_GAP);
                host.addPageButton(subX, subTop, subWidth, SUB_TAB_HEIGHT, host.subLabel(subTab), host.isSubActive(subTab), () -> host.selectSubTab(subTab));
                host.addTooltip(subX, subTop, subWidth, SUB_TAB_HEIGHT, host.subTooltip(subTab));
                index++;
            }
        }
    }

    public interface Host<T, S> {
        Iterable<T> tabs();

        boolean isAvailable(T tab);

        boolean isActive(T tab);

        String label(T tab);

        String tooltip(T tab);

        void select(T tab);

        boolean showSubTabs(T tab);

        Iterable<S> subTabs();

        String subLabel(S subTab);

        String subTooltip(S subTab);

        void selectSubTab(S subTab);

        void addButton(int x, int y, int width, int height, String label, Runnable action);

        default boolean isSubActive(S subTab) {
            return false;
        }

        /**
         * By default the active flag is dropped; a Host must override this to draw the selected
         * page differently.
         */
        default void addPageButton(int x, int y, int width, int height, String label, boolean active, Runnable action) {
            addButton(x, y, width, height, label, action);
        }

        void addTooltip(int x, int y, int width, int height, String tooltip);
    }
}
