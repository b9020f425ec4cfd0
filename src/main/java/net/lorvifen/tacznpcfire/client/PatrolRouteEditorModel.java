/*
 * Holds the editable state behind a patrol route screen: a capped list of points, a set of checked
 * row indices, the row being edited, a scroll offset and three coordinate text fields. Text set
 * through the inputX, inputY and inputZ setters is parsed by parsedInput, whose result addInput
 * appends and updateInput writes into the edited row. replacePoints, addInput and deleteChecked
 * change which rows exist, so each one resets or shifts the checked set and the edit index to keep
 * them pointing at real rows. The scroll methods take the caller's visible row count and keep the
 * offset between zero and the size minus that count.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Editor state for the patrol route GUI, kept separate from the screen itself.
 */
public final class PatrolRouteEditorModel {
    /**
     * Capacity is at least 1. Only replacePoints and addInput enforce it.
     */
    private final int maximumPoints;
    private final List<Point> points = new ArrayList<>();
    /**
     * Holds positions in points, not the points themselves, so any removal or reordering of points
     * must update this set.
     */
    private final Set<Integer> checkedIndices = new LinkedHashSet<>();

    /**
     * A value of -1 means no row is being edited. hasEditSelection also bounds-checks the value
     * against the current size.
     */
    private int editIndex = -1;
    private int scroll;
    // Empty means "no value"; the inputs are never null.
    private String inputX = "";
    private String inputY = "";
    private String inputZ = "";

    public PatrolRouteEditorModel(int maximumPoints) {
        // Clamped so a zero or negative capacity still allows one point.
        this.maximumPoints = Math.max(1, maximumPoints);
    }

    /** Replaces the route, skipping null points and anything beyond the capacity. */
    public void replacePoints(Collection<Point> values) {
        points.clear();
        if (values != null) {
            for (Point value : values) {
                if (value != null && points.size() < maximumPoints) {
                    points.add(value);
                }
            }
        }
        // Old checks and the old edit row refer to the previous list, so they are dropped and the
        // view scrolls back to the top.
        checkedIndices.clear();
        editIndex = -1;
        scroll = 0;
    }

    public List<Point> points() {
        return Collections.unmodifiableList(points);
    }

    public Point point(int index) {
        return index >= 0 && index < points.size() ? points.get(index) : null;
    }

    public int size() {
        return points.size();
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public boolean isFull() {
        return points.size() >= maximumPoints;
    }

    public int editIndex() {
        return editIndex;
    }

    public boolean hasEditSelection() {
        return editIndex >= 0 && editIndex < points.size();
    }

    public void selectForEdit(int index) {
        Point point = point(index);
        if (point == null) {
            clearEditSelection();
            return;
        }
        editIndex = index;
        // Selecting a row overwrites whatever text was typed into the three fields.
        setInputPoint(point);
    }

    public void clearEditSelection() {
        editIndex = -1;
    }

    /** Copies a point into the three coordinate fields. */
    public void setInputPoint(Point point) {
        if (point == null) {
            clearInputs();
            return;
        }
        inputX = displayCoordinate(point.x());
        inputY = displayCoordinate(point.y());
        inputZ = displayCoordinate(point.z());
    }

    public void clearInputs() {
        inputX = "";
        inputY = "";
        inputZ = "";
    }

    public String inputX() {
        return inputX;
    }

    public String inputY() {
        return inputY;
    }

    public String inputZ() {
        return inputZ;
    }

    public void inputX(String value) {
        inputX = cleanInput(value);
    }

    public void inputY(String value) {
        inputY = cleanInput(value);
    }

    public void inputZ(String value) {
        inputZ = cleanInput(value);
    }

    /** Returns a valid point only when all three fields are finite numeric inputs. */
    public Point parsedInput() {
        Double x = parseCoordinate(inputX);
        Double y = parseCoordinate(inputY);
        Double z = parseCoordinate(inputZ);
        return x != null && y != null && z != null ? new Point(x, y, z) : null;
    }

    public boolean addInput() {
        Point point = parsedInput();
        if (point == null || isFull()) {
            return false;
        }
        points.add(point);
        // After a successful add, the edit selection, the checks and the fields are all reset.
        editIndex = -1;
        checkedIndices.clear();
        clearInputs();
        return true;
    }

    /** Replaces only the selected list row. */
    public boolean updateInput() {
        Point point = parsedInput();
        if (point == null || !hasEditSelection()) {
            return false;
        }
        points.set(editIndex, point);
        // Re-displays the stored point in rounded form: typing 1.26 stores 1.26 but the field then
        // shows "1.3".
        setInputPoint(point);
        return true;
    }

    public boolean isChecked(int index) {
        return checkedIndices.contains(index);
    }

    public void toggleChecked(int index) {
        if (point(index) == null) {
            return;
        }
        // Set.add returns false when the index is already present, so a second call on the same
        // row unchecks it.
        if (!checkedIndices.add(index)) {
            checkedIndices.remove(index);
        }
    }

    public int checkedCount() {
        return checkedIndices.size();
    }

    /**
     * Removes every checked point in one edit. Deletion starts from the highest index so removing one
     * row never invalidates any remaining checked index. If the edited point was deleted the selection
     * is cleared; otherwise its index is shifted to follow the point.
     *
     * @return true when any point was checked.
     */
    public boolean deleteChecked() {
        if (checkedIndices.isEmpty()) {
            return false;
        }
        // The shift counts the checked rows above the edited row. For example, editing row 5 with
        // {1, 3, 7} checked gives a shift of 2, so the edited point moves to row 3.
        boolean editingDeleted = checkedIndices.contains(editIndex);
        int shift = 0;
        for (int index : checkedIndices) {
            if (index < editIndex) {
                shift++;
            }
        }
        List<Integer> descending = new ArrayList<>(checkedIndices);
        descending.sort(Collections.reverseOrder());
        for (int index : descending) {
            // Skips indices that no longer fit the list instead of throwing.
            if (index >= 0 && index < points.size()) {
                points.remove(index);
            }
        }
        checkedIndices.clear();
        if (editingDeleted || points.isEmpty()) {
            editIndex = -1;
            clearInputs();
        } else if (editIndex >= 0) {
            editIndex = Math.max(0, editIndex - shift);
            setInputPoint(points.get(editIndex));
        }
        return true;
    }

    public int scroll() {
        return scroll;
    }

    public void scrollToEnd(int visibleRows) {
        scroll = maximumScroll(visibleRows);
    }

    public void scrollBy(double delta, int visibleRows) {
        if (delta == 0.0D) {
            return;
        }
        // Each wheel unit moves two rows, and there is always at least one. A delta of 1.0 gives 2
        // rows, and 0.2 gives ceil(0.4) = 1. A positive delta moves toward the top.
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0D));
        scroll += delta > 0.0D ? -step : step;
        clampScroll(visibleRows);
    }

    public void clampScroll(int visibleRows) {
        scroll = Math.max(0, Math.min(scroll, maximumScroll(visibleRows)));
    }

    public int maximumScroll(int visibleRows) {
        // With 10 points and 4 visible rows, the offset can reach 6. A visibleRows value of 0 or
        // less counts as 1.
        return Math.max(0, points.size() - Math.max(1, visibleRows));
    }

    /** Formats a coordinate with one decimal; non-finite and near-zero values show as 0.0. */
    public static String displayCoordinate(double value) {
        double clean = Double.isFinite(value) ? value : 0.0D;
        // Without this check, -0.04 would format as "-0.0".
        if (Math.abs(clean) < 0.05D) {
            clean = 0.0D;
        }
        return String.format(Locale.ROOT, "%.1f", clean);
    }

    /**
     * Formats a coordinate with up to three decimals, dropping trailing zeros; non-finite values and
     * negative zero become "0".
     */
    public static String storageCoordinate(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        // Trailing zeros and then a bare dot are stripped: 1.500 gives "1.5", and 2.000 gives "2."
        // and then "2". A value such as -0.0001 ends up as "-0", which is returned as "0".
        String text = String.format(Locale.ROOT, "%.3f", value);
        if (text.contains(".")) {
            while (text.endsWith("0")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return "-0".equals(text) ? "0" : text;
    }

    private static Double parseCoordinate(String value) {
        // Surrounding spaces are allowed. A blank field counts as missing, not as zero.
        String clean = cleanInput(value).trim();
        if (clean.isEmpty()) {
            return null;
        }
        try {
            double parsed = Double.parseDouble(clean);
            // Double.parseDouble accepts "NaN" and "Infinity", so those inputs are rejected here.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String cleanInput(String value) {
        return value == null ? "" : value;
    }

    public record Point(double x, double y, double z) {
        public Point {
            // Non-finite coordinates are stored as 0, so every Point holds finite values whatever
            // the caller passes.
            x = Double.isFinite(x) ? x : 0.0D;
            y = Double.isFinite(y) ? y : 0.0D;
            z = Double.isFinite(z) ? z : 0.0D;
        }

        String display() {
            return displayCoordinate(x) + ", " + displayCoordinate(y) + ", " + displayCoordinate(z);
        }
    }
}
