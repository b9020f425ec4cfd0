package net.lorvifen.warfare.api.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvifen.tacznpcfire.ModStart;
import net.minecraft.class_3218;

import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** DwFactionApi answering from the factions the CustomNPCs stand-in sets up at the start. */
class DwFactionApiTest {
    @Test
    void optionsListTheFactionsByName() {
        ModStart.mod();
        assertEquals(List.of(new FactionOption("2", "Guards", 0x3060FF), new FactionOption("1", "Raiders", 0xC02020)),
                DwFactionApi.options());
    }

    @Test
    void npcJoinsByNameAndOnlyTheGivenFactionsHostilityCounts() {
        class_3218 level = ModStart.server().method_30002();
        EntityCustomNpc npc = CustomNpcs.CUSTOM_NPC.method_5883(level);

        assertTrue(DwFactionApi.assignNpcFaction(npc, "GUARDS"));
        assertEquals("2", DwFactionApi.npcFaction(npc).id());
        assertEquals(DwFactionApi.Relation.HOSTILE, DwFactionApi.relationNpc("raiders", npc));
        // Guards are not hostile to raiders, and the reverse direction is not consulted.
        assertTrue(DwFactionApi.assignNpcFaction(npc, "Raiders"));
        assertEquals(DwFactionApi.Relation.FRIENDLY, DwFactionApi.relationNpc("2", npc));
    }
}
