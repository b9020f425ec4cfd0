/*
 * Keeps rectangular help regions registered by an editor screen and uses them for two features: a
 * hover tooltip for the topmost region under the cursor, and a step-by-step tour through the
 * regions flagged for it. Tour progress is one index into the filtered tour list. renderTour lays
 * out and stores the Skip and Next button rectangles, and handleTourClick hit-tests against them,
 * so clicks only land after at least one tour render. Hover tooltips are suppressed while a tour
 * runs.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_327;
import net.minecraft.class_332;

public final class EditorHelpController {
    /**
     * Depth offset pushed onto the pose stack before drawing the tour, so the overlay sits above
     * screen content drawn at lower depth.
     */
    private static final int HELP_Z = 1300;
    private final List<Region> regions = new ArrayList<>();
    private boolean hoverEnabled = true;
    /**
     * Index into tourRegions(), not into regions; -1 means no tour is running.
     */
    private int activeTourIndex = -1;
    /**
     * Button rectangles from the latest renderTour call, all 18 pixels tall; they stay zero until
     * the first render, so earlier clicks hit nothing.
     */
    private int skipX, skipY, skipWidth;
    private int nextX, nextY, nextWidth;

    public void clearRegions() {
        this.regions.clear();
        this.activeTourIndex = -1;
    }

    public void addRegion(int x, int y, int width, int height, Supplier<String> title, Supplier<String> body, boolean includeInTour) {
        // Zero or negative sizes are dropped, since contains could never match them and they would
        // become invisible tour steps.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Null suppliers become empty-text suppliers, so later reads only need to guard against a
        // supplier returning null.
        this.regions.add(new Region(
                x,
                y,
                width,
                height,
                title == null ? () -> "" : title,
                body == null ? () -> "" : body,
                includeInTour
        ));
    }

    public boolean hoverEnabled() {
        return this.hoverEnabled;
    }

    public void toggleHover() {
        this.hoverEnabled = !this.hoverEnabled;
    }

    public String hoverGlyph() {
        return this.hoverEnabled ? "◉" : "○";
    }

    public void startTour() {
        List<Region> steps = tourRegions();
        // With no tour regions the index stays -1, so isTourActive stays false.
        this.activeTourIndex = steps.isEmpty() ? -1 : 0;
    }

    public boolean isTourActive() {
        // Re-checks the bound because regions can be cleared or re-added after the tour starts; a
        // now out-of-range index simply reads as inactive.
        return this.activeTourIndex >= 0 && this.activeTourIndex < tourRegions().size();
    }

    public void cancelTour() {
        this.activeTourIndex = -1;
    }

    public boolean handleTourClick(double mouseX, double mouseY, int button) {
        if (!isTourActive()) {
            return false;
        }
        if (button == 0 && contains(this.skipX, this.skipY, this.skipWidth, 18, mouseX, mouseY)) {
            this.activeTourIndex = -1;
            return true;
        }
        if (button == 0 && contains(this.nextX, this.nextY, this.nextWidth, 18, mouseX, mouseY)) {
            // On the last step Next acts as Done: with 3 steps at index 2, 2 + 1 >= 3 ends the
            // tour.
            if (this.activeTourIndex + 1 >= tourRegions().size()) {
                this.activeTourIndex = -1;
            } else {
                this.activeTourIndex++;
            }
            return true;
        }
        // Every other click during a tour, including right clicks, is consumed so widgets beneath
        // the overlay do not react.
        return true;
    }

    public void renderHover(class_332 graphics, class_327 font, int mouseX, int mouseY, int viewportWidth, int viewportHeight) {
        if (!this.hoverEnabled || isTourActive()) {
            return;
        }
        Region hovered = hovered(mouseX, mouseY);
        if (hovered == null) {
            return;
        }
        String text = joinedText(hovered);
        if (text.isBlank()) {
            return;
        }
        TaczNpcFireUiTheme.drawTextTooltip(graphics, font, text, mouseX, mouseY, viewportWidth, viewportHeight);
    }

    public void renderTour(
            class_332 graphics,
            class_327 font,
            int viewportWidth,
            int viewportHeight,
            String stepFormat,
            String skipLabel,
            String nextLabel,
            String doneLabel
    ) {
        List<Region> steps = tourRegions();
        if (this.activeTourIndex < 0 || this.activeTourIndex >= steps.size()) {
            return;
        }
        Region step = steps.get(this.activeTourIndex);
        int pad = 5;
        // The highlight is padded by 5 and clamped to the viewport: a region at x=3 gives
        // highlightX 0, and the width is cut at the right edge.
        int highlightX = Math.max(0, step.x - pad);
        int highlightY = Math.max(0, step.y - pad);
        int highlightWidth = Math.min(viewportWidth - highlightX, step.width + pad * 2);
        int highlightHeight = Math.min(viewportHeight - highlightY, step.height + pad * 2);
        var pose = graphics.method_51448();
        pose.method_22903();
        pose.method_22904(0.0, 0.0, HELP_Z);
        // Dim everything outside the highlighted region
        graphics.method_25294(0, 0, viewportWidth, highlightY, 0x99000000);
        graphics.method_25294(0, highlightY, highlightX, highlightY + highlightHeight, 0x99000000);
        graphics.method_25294(highlightX + highlightWidth, highlightY, viewportWidth, highlightY + highlightHeight, 0x99000000);
        graphics.method_25294(0, highlightY + highlightHeight, viewportWidth, viewportHeight, 0x99000000);
        TaczNpcFireUiTheme.drawFrame(graphics, highlightX, highlightY, highlightWidth, highlightHeight);
        String title = safeGet(step.title);
        String body = safeGet(step.body);
        String stepLabel = formatStep(stepFormat, this.activeTourIndex + 1, steps.size());
        String actualNext = this.activeTourIndex + 1 >= steps.size() ? doneLabel : nextLabel;
        // Box width limit stays between 220 and 360; a 200-wide viewport still gets 220.
        int maxBoxWidth = Math.min(360, Math.max(220, viewportWidth - 24));
        List<String> bodyLines = wrapManual(font, body, maxBoxWidth - 18);
        int contentWidth = Math.max(font.method_1727(title), font.method_1727(stepLabel));
        for (String line : bodyLines) {
            contentWidth = Math.max(contentWidth, font.method_1727(line));
        }
        this.nextWidth = Math.max(56, font.method_1727(actualNext) + 18);
        this.skipWidth = Math.max(56, font.method_1727(skipLabel) + 18);
        // Fits content plus 18 padding and both buttons plus 30 gap, at least 220: content 150 and
        // two 56 buttons give max(168, 142, 220) = 220.
        int boxWidth = Math.min(maxBoxWidth, Math.max(220, Math.max(contentWidth + 18, this.nextWidth + this.skipWidth + 30)));
        // 70 pixels cover step label, title and button row; each body line adds 11.
        int boxHeight = 70 + bodyLines.size() * 11;
        // Prefers the right of the highlight, then the left, and if both overflow clamps near
        // highlightX inside an 8-pixel margin.
        int boxX = highlightX + highlightWidth + 14;
        if (boxX + boxWidth > viewportWidth - 8) {
            boxX = highlightX - boxWidth - 14;
        }
        if (boxX < 8) {
            boxX = Math.max(8, Math.min(highlightX, viewportWidth - boxWidth - 8));
        }
        // Aligns with the highlight top, flips above it on bottom overflow, then clamps into the
        // 8-pixel margins.
        int boxY = highlightY - 4;
        if (boxY + boxHeight > viewportHeight - 8) {
            boxY = highlightY - boxHeight - 14;
        }
        boxY = Math.max(8, Math.min(boxY, viewportHeight - boxHeight - 8));
        TaczNpcFireUiTheme.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
        TaczNpcFireUiTheme.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
        graphics.method_51433(font, stepLabel, boxX + 9, boxY + 7, 0xFFC9DEFF, false);
        graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, title, boxWidth - 18), boxX + 9, boxY + 19, 0xFFA7FF70, false);
        for (int i = 0; i < bodyLines.size(); i++) {
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, bodyLines.get(i), boxWidth - 18), boxX + 9, boxY + 38 + i * 11, 0xFFE8EEF8, false);
        }
        // Next sits in the bottom-right corner and Skip 6 pixels to its left; these stored
        // positions are what handleTourClick tests.
        this.nextX = boxX + boxWidth - this.nextWidth - 8;
        this.nextY = boxY + boxHeight - 25;
        this.skipX = this.nextX - this.skipWidth - 6;
        this.skipY = this.nextY;
        drawTourButton(graphics, font, this.skipX, this.skipY, this.skipWidth, skipLabel, false);
        drawTourButton(graphics, font, this.nextX, this.nextY, this.nextWidth, actualNext, true);
        pose.method_22909();
    }

    private Region hovered(double mouseX, double mouseY) {
        // Walks backwards so the most recently added overlapping region wins.
        for (int i = this.regions.size() - 1; i >= 0; i--) {
            Region region = this.regions.get(i);
            if (contains(region.x, region.y, region.width, region.height, mouseX, mouseY)) {
                return region;
            }
        }
        return null;
    }

    private List<Region> tourRegions() {
        // Rebuilt on every call, so the tour always reflects the current regions.
        return this.regions.stream().filter(Region::includeInTour).toList();
    }

    // "|" marks a manual line break inside help text
    private static List<String> wrapManual(class_327 font, String text, int maxWidth) {
        List<String> result = new ArrayList<>();
        // The -1 limit keeps trailing empty segments, so "a|" yields an extra blank line; wrap
        // width never drops below 40.
        for (String manual : (text == null ? "" : text).split("\\|", -1)) {
            result.addAll(TaczNpcFireUiTheme.wrap(font, manual, Math.max(40, maxWidth), Integer.MAX_VALUE));
        }
        // Guarantees at least one line so box height and drawing loops have something to lay out.
        return result.isEmpty() ? List.of("") : result;
    }

    private static String joinedText(Region region) {
        String title = safeGet(region.title);
        String body = safeGet(region.body);
        if (title.isBlank()) {
            return body;
        }
        // Title and body are separated by "|", the same marker wrapManual treats as a line break.
        return body.isBlank() ? title : title + "|" + body;
    }

    private static String safeGet(Supplier<String> supplier) {
        String value = supplier == null ? "" : supplier.get();
        return value == null ? "" : value;
    }

    private static String formatStep(String format, int current, int total) {
        String value = format == null ? "" : format;
        try {
            // Receives the 1-based step and the total: "%d of %d" at index 1 of 5 gives "2 of 5";
            // a malformed format falls back to "2 / 5".
            return String.format(value, current, total);
        } catch (RuntimeException ignored) {
            return current + " / " + total;
        }
    }

    private static void drawTourButton(class_332 graphics, class_327 font, int x, int y, int width, String label, boolean primary) {
        // Trims the label to leave 4 pixels of padding on each side.
        String visible = TaczNpcFireUiTheme.trim(font, label, width - 8);
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, x, y, width, 18, visible, false, true, primary);
    }

    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) {
        // Half-open test: a point on the right or bottom edge is outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Text is held as suppliers and read at draw time, so it can change after the region is
     * registered.
     */
    private record Region(int x, int y, int width, int height, Supplier<String> title, Supplier<String> body, boolean includeInTour) {
    }
}
