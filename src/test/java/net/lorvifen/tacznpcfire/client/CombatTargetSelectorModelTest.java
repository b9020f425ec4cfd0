/*
 * Checks how the target selector model cleans its options and selection, and how search, mod, type
 * and view filters combine, with bulk selection touching only what is visible.
 */
package net.lorvifen.tacznpcfire.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.lorvifen.warfare.api.combat.TargetEntityOption.Type;
import org.junit.jupiter.api.Test;

class CombatTargetSelectorModelTest {
    private static CombatTargetSelectorModel model(List<String> selected) {
        // Of seven entries, the null and the blank id are dropped and the two zombie ids differ
        // only in case, leaving four options.
        return new CombatTargetSelectorModel(Arrays.asList(
                new TargetEntityOption("minecraft:zombie", Type.HOSTILE),
                null,
                new TargetEntityOption("Minecraft:Zombie", Type.MISC),
                new TargetEntityOption("ModA:tank", Type.VEHICLE),
                new TargetEntityOption("minecraft:cow", Type.CREATURE),
                new TargetEntityOption(" ", Type.MISC),
                new TargetEntityOption("player", Type.PLAYER)), selected);
    }

    @Test
    void optionsAreDeduplicatedSortedAndOnlyKnownIdsCanBeSelected() {
        // minecraft:creeper is not an option, so only the zombie stays selected and toggling the
        // creeper changes nothing.
        CombatTargetSelectorModel model = model(List.of("minecraft:zombie", "minecraft:creeper"));
        assertEquals(4, model.totalCount());
        assertEquals(List.of("minecraft:cow", "minecraft:zombie", "moda:tank", "player"),
                model.filtered().stream().map(TargetEntityOption::id).toList());
        assertEquals(List.of("minecraft:zombie"), model.selectedIds());
        model.toggle("minecraft:creeper");
        assertFalse(model.isSelected("minecraft:creeper"));
        model.toggle("minecraft:zombie");
        assertEquals(0, model.selectedCount());
    }

    @Test
    void searchModTypeAndViewFiltersCombineAndBulkSelectionTouchesOnlyVisibleOptions() {
        CombatTargetSelectorModel model = model(List.of("minecraft:cow"));
        assertEquals(List.of("minecraft", "moda"), model.modIds());
        // player has no mod prefix and still passes the minecraft filter.
        model.toggleMod("minecraft");
        assertEquals(List.of("minecraft:cow", "minecraft:zombie", "player"),
                model.filtered().stream().map(TargetEntityOption::id).toList());
        model.typeFilter(CombatTargetSelectorModel.TypeFilter.HOSTILE);
        // Only the hostile zombie is visible, so it joins the already selected cow while the tank
        // and player stay unselected.
        model.selectFiltered(true);
        assertEquals(List.of("minecraft:cow", "minecraft:zombie"), model.selectedIds());
        model.typeFilter(null);
        // The search is trimmed and ignores case: " ZOM" matches only the zombie.
        model.search(" ZOM");
        assertEquals(1, model.filtered().size());
        model.search("");
        model.nextViewMode();
        // After two view steps only player remains, the one option here not selected.
        model.nextViewMode();
        assertEquals(List.of("player"), model.filtered().stream().map(TargetEntityOption::id).toList());
        model.showNoMods();
        assertTrue(model.filtered().isEmpty());
    }
}
