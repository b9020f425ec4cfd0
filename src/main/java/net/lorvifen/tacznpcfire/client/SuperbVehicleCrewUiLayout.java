/*
 * Computes pixel geometry for the vehicle crew-seat editor: a fixed panel split into map and
 * detail areas, a centered source-picker flyout, a top-down projection of vehicle-local seat
 * coordinates onto the map, and seat markers kept apart from each other. `projection` fits the
 * combined extent of the snapshot bounds and seat points into an inset viewport, scaled by a fit
 * factor and a clamped zoom. `markers` then anchors each seat through that projection and pushes
 * its marker outward until it clears markers placed earlier. Everything here is stateless: callers
 * hold the zoom and update it through `zoomAfterScroll`.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleSeatSnapshot;

final class SuperbVehicleCrewUiLayout {
    /**
     * Also sets the flyout list height cap (9 rows × 22 = 198 px) and MARKER_STEP (22 + 7 = 29
     * px).
     */
    static final int SOURCE_ROW_HEIGHT = 22;
    static final int SOURCE_VISIBLE_ROWS = 9;
    static final int MARKER_SIZE = 24;
    static final double DEFAULT_ZOOM = 1.0D;
    static final double MIN_ZOOM = 0.35D;
    static final double MAX_ZOOM = 1.5D;
    private static final double RENDER_MODEL_FIT_SCALE = 0.68D;

    private static final int VIEWPORT_HORIZONTAL_INSET = 14;
    private static final int VIEWPORT_TOP_INSET = 30;
    private static final int VIEWPORT_BOTTOM_INSET = 14;
    private static final int GEOMETRY_MARGIN = 20;
    private static final double ZOOM_STEP = 0.10D;
    private static final int MARKER_GAP = 3;
    private static final int MARKER_STEP = SOURCE_ROW_HEIGHT + 7;

    private SuperbVehicleCrewUiLayout() {
    }

    /**
     * The panel is a fixed 820×420, offset 16 px right and 80 px down. The map starts at x+8 and
     * is 820−292−8−16 = 504 px wide. The detail area is 292 px wide at x+520. Both start 28 px
     * below the top and are 382 px tall.
     */
    static Layout editor(int left, int top) {
        int x = left + 16;
        int y = top + 56 + 24;
        int width = 820;
        int height = 420;
        int rightWidth = 292;
        Bounds outer = new Bounds(x, y, width, height);
        return new Layout(
                outer,
                new Bounds(x + 8, y + 28, width - rightWidth - 8 - 16, height - 38),
                new Bounds(x + width - rightWidth - 8, y + 28, rightWidth, height - 38));
    }

    /**
     * Width is screenWidth−40 clamped to 420..640, and height is screenHeight−40 clamped to
     * 300..360, centered on screen. For example, a 500 px wide screen gives a 460 px panel at x =
     * 20, while a 1920 px screen gives 640 px.
     */
    static SourceFlyout sourceFlyout(int screenWidth, int screenHeight) {
        int width = Math.min(640, Math.max(420, screenWidth - 40));
        int height = Math.min(360, Math.max(300, screenHeight - 40));
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        int search = y + 62;
        int list = search + 28;
        // List height is capped at nine rows, or at the space left above a 42 px footer. With
        // height 360, the space is 360−42−90 = 228, so the 198 px row cap wins.
        int listHeight = Math.min(SOURCE_VISIBLE_ROWS * SOURCE_ROW_HEIGHT, y + height - 42 - list);
        return new SourceFlyout(
                new Bounds(x, y, width, height),
                new Bounds(x + 14, search, width - 28, 18),
                new Bounds(x + 14, list, width - 28, listHeight),
                new Bounds(x + 14, y + 34, 104, 18),
                new Bounds(x + 124, y + 34, 126, 18),
                new Bounds(x + width - 80, y + height - 30, 66, 18));
    }

    static Projection projection(Bounds map, SuperbVehicleCrewSnapshot snapshot, List<SeatPoint> points) {
        return projection(map, snapshot, points, DEFAULT_ZOOM);
    }

    static Projection projection(Bounds map, SuperbVehicleCrewSnapshot snapshot, List<SeatPoint> points, double zoom) {
        // Extents start from the snapshot and widen to cover the seat points, so seats moved
        // outside the vehicle's bounds stay in view.
        double minX = snapshot.minX();
        double maxX = snapshot.maxX();
        double minZ = snapshot.minZ();
        double maxZ = snapshot.maxZ();
        for (SeatPoint point : points) {
            minX = Math.min(minX, point.localX());
            maxX = Math.max(maxX, point.localX());
            minZ = Math.min(minZ, point.localZ());
            maxZ = Math.max(maxZ, point.localZ());
        }

        Bounds viewport = new Bounds(
                map.x() + VIEWPORT_HORIZONTAL_INSET,
                map.y() + VIEWPORT_TOP_INSET,
                Math.max(1, map.width() - VIEWPORT_HORIZONTAL_INSET * 2),
                Math.max(1, map.height() - VIEWPORT_TOP_INSET - VIEWPORT_BOTTOM_INSET));
        // The 0.10 floor prevents division by zero when every point lies on a line or at one spot.
        double width = Math.max(0.10D, maxX - minX);
        double depth = Math.max(0.10D, maxZ - minZ);
        // For the 504×382 editor map, the viewport is 476×338 and shrinks to 436×298 after
        // margins. A vehicle 4 wide and 8 deep then gives min(109, 37.25) × 0.68 ≈ 25.33 px per
        // block at zoom 1.
        double scale = Math.min(
                Math.max(1.0D, viewport.width() - GEOMETRY_MARGIN * 2.0D) / width,
                Math.max(1.0D, viewport.height() - GEOMETRY_MARGIN * 2.0D) / depth)
                * RENDER_MODEL_FIT_SCALE
                * clampZoom(zoom);
        scale = Math.max(0.01D, scale);
        // The midpoint of the extents maps to the viewport's center.
        return new Projection(viewport, scale, (minX + maxX) * 0.5D, (minZ + maxZ) * 0.5D,
                viewport.x() + viewport.width() * 0.5D, viewport.y() + viewport.height() * 0.5D);
    }

    /**
     * Each scroll event moves the zoom by exactly ±0.10, whatever the wheel magnitude. For
     * example, 1.45 scrolled up clamps to 1.5, and a delta of −3 still subtracts only 0.10.
     */
    static double zoomAfterScroll(double currentZoom, double wheelDelta) {
        double clamped = clampZoom(currentZoom);
        if (!Double.isFinite(wheelDelta) || wheelDelta == 0.0D) {
            return clamped;
        }
        return clampZoom(clamped + Math.signum(wheelDelta) * ZOOM_STEP);
    }

    /**
     * A non-finite zoom resets to 1.0 rather than snapping to either bound.
     */
    static double clampZoom(double zoom) {
        if (!Double.isFinite(zoom)) {
            return DEFAULT_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * Iterates the snapshot's seats, not the points. Points without a matching seat are ignored,
     * and seats without a point use their snapshot position. Because `out` doubles as the placed
     * list, earlier seats keep the spot closest to their anchor and later ones move around them.
     */
    static List<Marker> markers(Projection projection, SuperbVehicleCrewSnapshot snapshot, List<SeatPoint> points) {
        List<Marker> out = new ArrayList<>();
        for (SuperbVehicleSeatSnapshot seat : snapshot.seats()) {
            SeatPoint point = seatPoint(points, seat);
            // The localY argument does not affect either screen coordinate; the view is top-down.
            int anchorX = (int) Math.round(projection.screenX(point.localX(), point.localY(), point.localZ()));
            int anchorY = (int) Math.round(projection.screenY(point.localX(), point.localY(), point.localZ()));
            out.add(placeMarker(seat.seatIndex(), anchorX, anchorY, projection.viewport(), out));
        }
        return List.copyOf(out);
    }

    static List<SeatPoint> snapshotSeatPoints(SuperbVehicleCrewSnapshot snapshot) {
        List<SeatPoint> out = new ArrayList<>();
        for (SuperbVehicleSeatSnapshot seat : snapshot.seats()) {
            out.add(new SeatPoint(seat.seatIndex(), seat.localX(), seat.localY(), seat.localZ()));
        }
        return List.copyOf(out);
    }

    /**
     * Returns the first point whose seatIndex matches. Otherwise it falls back to the seat's own
     * snapshot coordinates.
     */
    private static SeatPoint seatPoint(List<SeatPoint> points, SuperbVehicleSeatSnapshot seat) {
        for (SeatPoint point : points) {
            if (point.seatIndex() == seat.seatIndex()) {
                return point;
            }
        }
        return new SeatPoint(seat.seatIndex(), seat.localX(), seat.localY(), seat.localZ());
    }

    /** Tries square rings of offsets around the anchor until a spot clear of already placed markers is found. */
    private static Marker placeMarker(int seatIndex, int anchorX, int anchorY, Bounds viewport, List<Marker> placed) {
        int baseX = anchorX - MARKER_SIZE / 2;
        int baseY = anchorY - MARKER_SIZE / 2;
        // Ring 0 is the anchor spot itself. Ring r walks the border cells of a (2r+1)-wide square
        // row by row from the top-left, giving 17×17 = 289 candidates in total. The 29 px step is
        // at least the 24 px size plus the 3 px gap, so two neighboring cells never collide with
        // each other.
        for (int ring = 0; ring <= 8; ring++) {
            for (int dy = -ring; dy <= ring; dy++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // Interior cells were already tried on smaller rings, so only this ring's
                    // border is tested.
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != ring) {
                        continue;
                    }
                    // Clamping keeps candidates inside the viewport, but near an edge several
                    // offsets can collapse onto the same position.
                    int x = clamp(baseX + dx * MARKER_STEP, viewport.x(), viewport.right() - MARKER_SIZE);
                    int y = clamp(baseY + dy * MARKER_STEP, viewport.y(), viewport.bottom() - MARKER_SIZE);
                    Marker candidate = new Marker(seatIndex, x, y, MARKER_SIZE, anchorX, anchorY);
                    if (!overlapsAny(candidate, placed)) {
                        return candidate;
                    }
                }
            }
        }
        // If all 289 candidates collide, the marker goes at its clamped anchor spot even though it
        // overlaps another marker.
        return new Marker(seatIndex, clamp(baseX, viewport.x(), viewport.right() - MARKER_SIZE),
                clamp(baseY, viewport.y(), viewport.bottom() - MARKER_SIZE), MARKER_SIZE, anchorX, anchorY);
    }

    private static boolean overlapsAny(Marker candidate, List<Marker> placed) {
        for (Marker other : placed) {
            // Markers count as overlapping unless at least MARKER_GAP px apart. For example,
            // against another marker at x=100, a candidate is clear horizontally only at x ≤ 73 or
            // x ≥ 127.
            if (candidate.x() < other.x() + other.size() + MARKER_GAP
                    && candidate.x() + candidate.size() + MARKER_GAP > other.x()
                    && candidate.y() < other.y() + other.size() + MARKER_GAP
                    && candidate.y() + candidate.size() + MARKER_GAP > other.y()) {
                return true;
            }
        }
        return false;
    }

    private static int clamp(int value, int min, int max) {
        // When the viewport is smaller than a marker the range is inverted, so the value pins to
        // the left or top edge.
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    record Bounds(int x, int y, int width, int height) {
        /**
         * Half-open test: the right and bottom edges are outside.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
        }

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }
    }

    record Layout(Bounds section, Bounds map, Bounds detail) {
    }

    record SourceFlyout(
            Bounds panel,
            Bounds search,
            Bounds list,
            Bounds cloneFilter,
            Bounds soulstoneFilter,
            Bounds close
    ) {
    }

    /**
     * Maps local X to screen X and local Z to screen Y, with larger Z drawn higher on screen.
     * Local Y is never used.
     */
    record Projection(
            Bounds viewport,
            double pixelsPerBlock,
            double centerHorizontal,
            double centerVertical,
            double centerScreenX,
            double centerScreenY
    ) {
        double screenX(double localX, double localY, double localZ) {
            return centerScreenX + (localX - centerHorizontal) * pixelsPerBlock;
        }

        double screenY(double localX, double localY, double localZ) {
            double depthFromCenter = (localZ - centerVertical) * pixelsPerBlock;
            return centerScreenY - depthFromCenter;
        }

        /**
         * The screen position of the vehicle's local origin, where a rendered model would be
         * anchored.
         */
        double renderOriginX() {
            return screenX(0.0D, 0.0D, 0.0D);
        }

        double renderOriginY() {
            return screenY(0.0D, 0.0D, 0.0D);
        }
    }

    record SeatPoint(int seatIndex, double localX, double localY, double localZ) {
    }

    record Marker(int seatIndex, int x, int y, int size, int anchorX, int anchorY) {
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointY >= y && pointX < x + size && pointY < y + size;
        }

        int centerX() {
            return x + size / 2;
        }

        int centerY() {
            return y + size / 2;
        }

        /**
         * True when clamping or ring search moved the marker's center more than 2 px from its
         * anchor. An unclamped ring-0 marker centers exactly on the anchor, since baseX is anchor
         * − 12 and the center is x + 12.
         */
        boolean displaced() {
            return Math.abs(centerX() - anchorX) > 2 || Math.abs(centerY() - anchorY) > 2;
        }
    }

}
