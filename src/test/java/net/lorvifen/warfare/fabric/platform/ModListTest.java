package net.lorvifen.warfare.fabric.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The loader stand-in reads the mods from the fabric.mod.json files on the class path. */
class ModListTest {
    @Test
    void reportsLoadedModsWithTheirVersionAndNothingForOthers() {
        ModList mods = ModList.get();

        assertTrue(mods.isLoaded("lorvifen_warfare"));
        assertEquals("0.3.4", mods.getModContainerById("lorvifen_warfare").orElseThrow().getModInfo().getVersion());
        assertFalse(mods.isLoaded("no_such_mod"));
        assertTrue(mods.getModContainerById("no_such_mod").isEmpty());
    }
}
