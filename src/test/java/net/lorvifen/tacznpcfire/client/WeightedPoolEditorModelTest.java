/*
 * Tests the static helpers for weapon pool weights, kept in basis points where 10,000 means 100
 * percent. They equalize a pool, set one entry's percent, validate and parse percent text, and
 * format weights back to text. Null entries in a pool are skipped.
 */
package net.lorvifen.tacznpcfire.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot.WeaponPoolEntry;
import net.minecraft.class_1799;
import org.junit.jupiter.api.Test;

class WeightedPoolEditorModelTest {
    private static WeaponPoolEntry entry(int weight) {
        // Every entry holds the same stack constant; only the weight is checked.
        return new WeaponPoolEntry(class_1799.field_8037, weight);
    }

    @Test
    void equalizingSplitsTenThousandBasisPointsAndGivesTheRemainderToTheLastEntry() {
        WeaponPoolEntry a = entry(1);
        WeaponPoolEntry b = entry(1);
        WeaponPoolEntry c = entry(1);
        List<WeaponPoolEntry> pool = new ArrayList<>(Arrays.asList(a, null, b, c));
        // Three non-null entries: 10,000 / 3 gives 3333 each with 1 left over, which goes to c as
        // 3334.
        WeightedPoolEditorModel.equalizeWeaponPool(pool);
        assertEquals(3333, a.weight);
        assertEquals(3333, b.weight);
        assertEquals(3334, c.weight);
        assertEquals(10_000, WeightedPoolEditorModel.totalWeaponPoolWeight(pool));
    }

    @Test
    void aSingleEntryStaysAtOneHundredPercentAndOthersAreClamped() {
        WeaponPoolEntry only = entry(5000);
        // A single entry is forced to 10,000, whatever percent is asked.
        WeightedPoolEditorModel.setWeaponPoolPercent(new ArrayList<>(List.of(only)), 0, 20);
        assertEquals(10_000, only.weight);

        WeaponPoolEntry first = entry(5000);
        WeaponPoolEntry second = entry(5000);
        List<WeaponPoolEntry> pool = new ArrayList<>(List.of(first, second));
        // With two entries, 0 is raised to the minimum weight 1 and 25,000 is capped at 10,000.
        // Index 2 is outside the pool and changes nothing, and neither entry is rebalanced against
        // the other.
        WeightedPoolEditorModel.setWeaponPoolPercent(pool, 0, 0);
        WeightedPoolEditorModel.setWeaponPoolPercent(pool, 1, 25_000);
        WeightedPoolEditorModel.setWeaponPoolPercent(pool, 2, 300);
        assertEquals(1, first.weight);
        assertEquals(10_000, second.weight);
        second.weight = 0;
        // With second at 0, the total is 2, so a weight below 1 counts as 1.
        assertEquals(2, WeightedPoolEditorModel.totalWeaponPoolWeight(pool));
    }

    @Test
    void percentInputAcceptsCommaAndPercentSignAndIsRefusedOutsideTheRange() {
        // Input may have surrounding spaces, a comma as the decimal mark and a trailing percent
        // sign; only values above 0 and up to 100 are valid.
        assertTrue(WeightedPoolEditorModel.validPoolPercentInput(" 12,5% "));
        assertFalse(WeightedPoolEditorModel.validPoolPercentInput("0"));
        assertFalse(WeightedPoolEditorModel.validPoolPercentInput("100.01"));
        assertFalse(WeightedPoolEditorModel.validPoolPercentInput("ten"));
        // Parsing gives 12.5% as 1250 and caps 150 at 10,000. Empty text returns the fallback
        // 4000, and bad text with a fallback of -7 returns 1.
        assertEquals(1250, WeightedPoolEditorModel.parsePoolPercent("12,5%", 4000));
        assertEquals(10_000, WeightedPoolEditorModel.parsePoolPercent("150", 4000));
        assertEquals(4000, WeightedPoolEditorModel.parsePoolPercent("", 4000));
        assertEquals(1, WeightedPoolEditorModel.parsePoolPercent("ten", -7));
        // 1250 shows as 12.50%; the input form caps 20,000 at 100.00 with no sign, and the loose
        // form shows 0 as 0.00%.
        assertEquals("12.50%", WeightedPoolEditorModel.formatPoolPercent(1250));
        assertEquals("100.00", WeightedPoolEditorModel.formatPoolPercentInput(20_000));
        assertEquals("0.00%", WeightedPoolEditorModel.formatPoolPercentLoose(0));
    }
}
