/*
 * Exercises the patrol route editor model without a game. Text typed for x, y and z yields a
 * parsed point, which can be added or can replace the selected row. Checked rows can be deleted
 * while the edit selection is kept in step. Wheel input scrolls the list, and coordinates are
 * formatted separately for display and for storage. The capacity is fixed by the constructor, and
 * replacePoints loads a whole route at once.
 */
package net.lorvifen.tacznpcfire.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PatrolRouteEditorModelTest {
    /**
     * Point i is (i, 64, -i), so a row's x equals its original index; the deletion test uses this
     * to tell which row is being edited.
     */
    private static PatrolRouteEditorModel routeOf(int capacity, int points) {
        PatrolRouteEditorModel model = new PatrolRouteEditorModel(capacity);
        List<PatrolRouteEditorModel.Point> values = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            values.add(new PatrolRouteEditorModel.Point(i, 64, -i));
        }
        model.replacePoints(values);
        return model;
    }

    @Test
    void aPointIsAddedOnlyFromThreeFiniteCoordinatesAndWhileThereIsRoom() {
        PatrolRouteEditorModel model = new PatrolRouteEditorModel(2);
        model.inputX("1");
        model.inputY("NaN");
        model.inputZ("3");
        // A NaN y leaves no parsed point, so adding fails and the typed fields are kept.
        assertNull(model.parsedInput());
        assertFalse(model.addInput());
        assertEquals("1", model.inputX());

        model.inputY("2.25");
        assertTrue(model.addInput());
        assertEquals(new PatrolRouteEditorModel.Point(1, 2.25, 3), model.point(0));
        // A successful add clears the input fields.
        assertEquals("", model.inputX());

        // With capacity 2, three points plus a null leave two rows, so the route is full and a
        // further add is refused.
        model.replacePoints(Arrays.asList(new PatrolRouteEditorModel.Point(0, 0, 0), null,
                new PatrolRouteEditorModel.Point(1, 1, 1), new PatrolRouteEditorModel.Point(2, 2, 2)));
        assertEquals(2, model.size());
        model.inputX("5");
        model.inputY("5");
        model.inputZ("5");
        assertFalse(model.addInput());
    }

    @Test
    void deletingCheckedRowsShiftsTheEditedRowOrClearsItWhenItWasDeleted() {
        PatrolRouteEditorModel model = routeOf(16, 8);
        // Row 5 is being edited and rows 1, 3 and 7 are checked. Two of the deleted rows lie
        // before it, so it moves to index 3 and its x, 5.0, stays in the input.
        model.selectForEdit(5);
        model.toggleChecked(1);
        model.toggleChecked(3);
        model.toggleChecked(7);
        assertTrue(model.deleteChecked());
        assertEquals(5, model.size());
        assertEquals(3, model.editIndex());
        assertEquals("5.0", model.inputX());

        // Index 3 is now the edited row itself, so deleting it clears the selection and the
        // inputs. With nothing checked, the next delete returns false.
        model.toggleChecked(3);
        assertTrue(model.deleteChecked());
        assertFalse(model.hasEditSelection());
        assertEquals("", model.inputX());
        assertFalse(model.deleteChecked());
    }

    @Test
    void updateReplacesOnlyTheSelectedRow() {
        PatrolRouteEditorModel model = routeOf(16, 3);
        model.inputX("9");
        model.inputY("9");
        model.inputZ("9");
        // With no row selected, update does nothing and returns false.
        assertFalse(model.updateInput());
        model.selectForEdit(1);
        model.inputX("7.04");
        assertTrue(model.updateInput());
        assertEquals(7.04, model.point(1).x());
        // The point keeps 7.04, while the input shows it at one decimal as 7.0; row 0 is
        // untouched.
        assertEquals("7.0", model.inputX());
        assertEquals(0.0, model.point(0).x());
    }

    @Test
    void wheelScrollingMovesTwoRowsPerUnitWithinTheRoute() {
        PatrolRouteEditorModel model = routeOf(16, 10);
        // Each wheel unit moves two rows, against the wheel's sign, and the result is clamped.
        // -1.5 scrolls to 3, -20 stops at 6 (10 points minus the 4 passed), and 0.2 still moves
        // back one row to 5.
        model.scrollBy(-1.5, 4);
        assertEquals(3, model.scroll());
        model.scrollBy(-20, 4);
        assertEquals(6, model.scroll());
        model.scrollBy(0.2, 4);
        assertEquals(5, model.scroll());
    }

    @Test
    void coordinatesAreFormattedWithoutNegativeZero() {
        // Display uses one decimal and shows -0.04 and NaN as 0.0. Storage drops trailing zeros,
        // writes whole numbers with no decimal point, and gives -0.0001 as 0. A Point built with
        // an infinite x stores 0.0.
        assertEquals("0.0", PatrolRouteEditorModel.displayCoordinate(-0.04));
        assertEquals("0.0", PatrolRouteEditorModel.displayCoordinate(Double.NaN));
        assertEquals("1.5", PatrolRouteEditorModel.storageCoordinate(1.500));
        assertEquals("100", PatrolRouteEditorModel.storageCoordinate(100));
        assertEquals("0", PatrolRouteEditorModel.storageCoordinate(-0.0001));
        assertEquals(0.0, new PatrolRouteEditorModel.Point(Double.POSITIVE_INFINITY, 1, 1).x());
    }
}
