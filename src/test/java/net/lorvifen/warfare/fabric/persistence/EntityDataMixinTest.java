/*
 * Tests the per-entity warfare data compound, read through WarfareEntityData.get, across the
 * entity's save and load methods. Marker is a bare class_1297 subclass with its own registered
 * type, so test entities need no other behaviour. The tests fix three rules. Saving captures the
 * data as it is at that moment. Data with nothing in it writes no "lorvifen_warfare:entity_data"
 * key. Loading without that key falls back to a "ForgeData" compound, or else leaves the data
 * empty.
 */
package net.lorvifen.warfare.fabric.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_2487;

import org.junit.jupiter.api.Test;

/**
 * The data EntityDataMixin gives every class_1297 (the loader agent applies it). The test lives here
 * because Mixin refuses to load any class of a mixin package other than the mixins themselves.
 */
class EntityDataMixinTest {
    private static final class Marker extends class_1297 {
        Marker(class_1299<?> type, class_1937 level) {
            super(type, level);
        }
    }

    private static final class_1299<Marker> TYPE =
            class_1299.class_1300.<Marker>method_5903(Marker::new, class_1311.field_17715).method_5905("marker");

    @Test
    void dataSurvivesSaveAndLoad() {
        class_1297 entity = TYPE.method_5883(null);
        WarfareEntityData.get(entity).method_10582("policy", "aggressive");
        class_2487 saved = entity.method_5647(new class_2487());
        // Changing the live data after the save must not reach the saved compound, which the
        // assertion below checks.
        WarfareEntityData.get(entity).method_10582("policy", "changed after the save");

        class_1297 loaded = TYPE.method_5883(null);
        loaded.method_5651(saved);

        assertEquals("aggressive", WarfareEntityData.get(loaded).method_10558("policy"));
    }

    @Test
    void loadFallsBackToForgeDataElseStartsEmpty() {
        class_2487 saved = TYPE.method_5883(null).method_5647(new class_2487());
        // An entity with no data writes no key, and that absence is what lets the ForgeData
        // fallback apply on load.
        assertFalse(saved.method_10545("lorvifen_warfare:entity_data"));
        class_2487 forgeData = new class_2487();
        forgeData.method_10569("ammo", 7);
        saved.method_10566("ForgeData", forgeData);

        class_1297 entity = TYPE.method_5883(null);
        entity.method_5651(saved);
        assertEquals(7, WarfareEntityData.get(entity).method_10550("ammo"));

        saved.method_10551("ForgeData");
        // Loads again into the same entity, now with neither key, so the earlier ammo value must
        // be replaced by empty data rather than kept.
        entity.method_5651(saved);
        assertTrue(WarfareEntityData.get(entity).method_33133());
    }
}
