/*
 * Tracks which rows are checked by object identity, not equals, so equal but distinct rows are
 * tracked separately. An edited row must be moved over with `replace`. `any` first prunes rows
 * missing from the list, so it changes state; `toggleAll` clears everything when every row is
 * checked, and otherwise adds them all.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class DwEditorListSelection {
    private final Set<Object> checked = Collections.newSetFromMap(new IdentityHashMap<>());

    boolean contains(Object row) {
        return checked.contains(row);
    }

    void toggle(Object row) {
        if (!checked.remove(row)) checked.add(row);
    }

    void retain(List<?> rows) {
        checked.removeIf(row -> rows == null || rows.stream().noneMatch(current -> current == row));
    }

    boolean any(List<?> rows) {
        retain(rows);
        return !checked.isEmpty();
    }

    boolean all(List<?> rows) {
        return rows != null && !rows.isEmpty() && rows.stream().allMatch(checked::contains);
    }

    void toggleAll(List<?> rows) {
        if (all(rows)) checked.clear();
        else if (rows != null) checked.addAll(rows);
    }

    void replace(Object before, Object after) {
        if (checked.remove(before)) checked.add(after);
    }

    void removeFrom(List<?> rows) {
        if (rows != null) rows.removeIf(checked::contains);
        checked.clear();
    }
}
