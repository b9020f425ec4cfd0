/*
 * Holds the state of the target entity picker: the available options, the set of checked ids and
 * the active filters. The constructor removes duplicate and blank options and sorts them by id,
 * ignoring case, and that sorted list sets the order for everything the model returns. Search
 * text, mod filter, type filter and view mode are stored independently and are only applied when
 * filtered() runs, and selectFiltered uses that same view. Selected ids are always limited to ids
 * present in the options, whether they come from the constructor, toggle or replaceSelected.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.warfare.api.combat.TargetEntityOption;

/** Pure filtering/selection state for the combat target picker. */
public final class CombatTargetSelectorModel {
    public enum TypeFilter {
        ALL,
        PLAYER,
        HOSTILE,
        CREATURE,
        WATER,
        AMBIENT,
        VEHICLE,
        MISC;

        boolean matches(TargetEntityOption.Type type) {
            // ALL accepts any option, even one with a null type. Any other filter matches only
            // when the enum names are equal.
            return this == ALL || type != null && name().equals(type.name());
        }
    }

    private final List<TargetEntityOption> options;
    /**
     * Insertion order is kept, but selectedIds reports ids in option order instead.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private final LinkedHashSet<String> modFilter = new LinkedHashSet<>();
    /**
     * Stored as entered. Trimming and lower-casing happen in filtered().
     */
    private String search = "";
    private TypeFilter typeFilter = TypeFilter.ALL;

    public enum ViewMode {
        ALL,
        CHECKED,
        UNCHECKED;

        ViewMode next() {
            return switch (this) {
                case ALL -> CHECKED;
                case CHECKED -> UNCHECKED;
                case UNCHECKED -> ALL;
            };
        }
    }

    private ViewMode viewMode = ViewMode.ALL;
    /**
     * When true, filtered() hides every option, whatever modFilter holds.
     */
    private boolean noMods;

    public CombatTargetSelectorModel(List<TargetEntityOption> options, List<String> selectedIds) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<TargetEntityOption> clean = new ArrayList<>();
        if (options != null) {
            for (TargetEntityOption option : options) {
                // When an id repeats, the first option with that id is kept and the later ones are
                // dropped.
                if (option != null && !option.id().isBlank() && seen.add(option.id())) {
                    clean.add(option);
                }
            }
        }
        clean.sort(Comparator.comparing(TargetEntityOption::id, String.CASE_INSENSITIVE_ORDER));
        this.options = List.copyOf(clean);
        // Requested ids that no option provides are not selected.
        Set<String> available = Set.copyOf(seen);
        for (String id : CombatTargetPolicy.cleanEntityIds(selectedIds)) {
            if (available.contains(id)) selected.add(id);
        }
    }

    public List<TargetEntityOption> filtered() {
        // The search is a case-insensitive substring match on the id. For example, " Zom " matches
        // "minecraft:zombie".
        String needle = search.trim().toLowerCase(Locale.ROOT);
        List<TargetEntityOption> result = new ArrayList<>();
        for (TargetEntityOption option : options) {
            boolean checked = selected.contains(option.id());
            if (!needle.isEmpty()
                    && !option.id().toLowerCase(Locale.ROOT).contains(needle)) continue;
            // An empty modFilter lets every namespace through. Otherwise the option's namespace
            // must be one of the chosen mods.
            if (noMods || !modFilter.isEmpty() && !modFilter.contains(namespace(option.id()))) continue;
            if (!typeFilter.matches(option.type())) continue;
            if (viewMode == ViewMode.CHECKED && !checked) continue;
            if (viewMode == ViewMode.UNCHECKED && checked) continue;
            result.add(option);
        }
        // A fresh immutable list is returned, so a caller such as selectFiltered can change the
        // selection while iterating over it.
        return List.copyOf(result);
    }

    public List<String> selectedIds() {
        List<String> result = new ArrayList<>();
        for (TargetEntityOption option : options) {
            if (selected.contains(option.id())) result.add(option.id());
        }
        return List.copyOf(result);
    }

    public boolean isSelected(String id) {
        return id != null && selected.contains(id);
    }

    /**
     * Removing a selected id always works, but an id is added only if some option has it.
     */
    public void toggle(String id) {
        if (id == null || id.isBlank()) return;
        if (!selected.remove(id)) {
            for (TargetEntityOption option : options) {
                if (option.id().equals(id)) {
                    selected.add(id);
                    return;
                }
            }
        }
    }

    /**
     * Only options visible under the current search, mod, type and view filters are changed.
     */
    public void selectFiltered(boolean value) {
        for (TargetEntityOption option : filtered()) {
            if (value) selected.add(option.id());
            else selected.remove(option.id());
        }
    }

    /**
     * The current selection is cleared first. Requested ids are then kept only when they match an
     * option, in option order.
     */
    public void replaceSelected(List<String> selectedIds) {
        selected.clear();
        Set<String> requested = new LinkedHashSet<>(CombatTargetPolicy.cleanEntityIds(selectedIds));
        for (TargetEntityOption option : options) {
            if (requested.contains(option.id())) selected.add(option.id());
        }
    }

    public void search(String value) { search = value == null ? "" : value; }
    public String search() { return search; }
    public TypeFilter typeFilter() { return typeFilter; }
    public void typeFilter(TypeFilter value) { typeFilter = value == null ? TypeFilter.ALL : value; }
    public ViewMode viewMode() { return viewMode; }
    public void nextViewMode() { viewMode = viewMode.next(); }

    public List<String> modIds() {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (TargetEntityOption option : options) values.add(namespace(option.id()));
        List<String> result = new ArrayList<>(values);
        // Namespaces that are blank, such as one made only of spaces before the colon, are not
        // offered as mods.
        result.removeIf(String::isBlank);
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(result);
    }

    public Set<String> selectedMods() { return Set.copyOf(modFilter); }
    public boolean noMods() { return noMods; }
    public void showAllMods() { modFilter.clear(); noMods = false; }
    public void showNoMods() { modFilter.clear(); noMods = true; }

    /**
     * Choosing a mod leaves the no-mods state, so choosing one after showNoMods shows only that
     * mod.
     */
    public void toggleMod(String modId) {
        if (modId == null || modId.isBlank()) return;
        noMods = false;
        if (!modFilter.remove(modId)) modFilter.add(modId);
    }

    public int totalCount() { return options.size(); }
    public int selectedCount() { return selected.size(); }
    /**
     * Ids with no colon, or with a colon at the start, count as "minecraft". For example, "zombie"
     * gives "minecraft" and "foo:bar" gives "foo".
     */
    private static String namespace(String id) {
        int separator = id == null ? -1 : id.indexOf(':');
        return separator <= 0 ? "minecraft" : id.substring(0, separator);
    }
}
