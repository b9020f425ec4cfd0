package net.lorvifen.warfare.api.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1311;

import noppes.npcs.controllers.FactionController;
import noppes.npcs.controllers.data.Faction;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DwFactionApi answering from the CustomNPCs stand-in's factions. */
class DwFactionApiTest {
    private static final class_1299<EntityCustomNpc> NPC =
            class_1299.class_1300.<EntityCustomNpc>method_5903(EntityCustomNpc::new, class_1311.field_6294).method_5905("customnpc");

    private Faction guards;
    private Faction raiders;

    @BeforeEach
    void twoFactions() {
        FactionController.instance = new FactionController();
        guards = new Faction(3, "Guards", 0x3060FF);
        raiders = new Faction(7, "raiders", 0xC02020);
        FactionController.instance.factions.put(raiders.id, raiders);
        FactionController.instance.factions.put(guards.id, guards);
    }

    @Test
    void optionsListTheFactionsByName() {
        assertEquals(List.of(new FactionOption("3", "Guards", 0x3060FF), new FactionOption("7", "raiders", 0xC02020)),
                DwFactionApi.options());
    }

    @Test
    void npcJoinsByNameAndOnlyTheGivenFactionsHostilityCounts() {
        raiders.hostileIds.add(guards.id);
        EntityCustomNpc npc = NPC.method_5883(null);

        assertTrue(DwFactionApi.assignNpcFaction(npc, "GUARDS"));
        assertEquals("3", DwFactionApi.npcFaction(npc).id());
        assertEquals(DwFactionApi.Relation.HOSTILE, DwFactionApi.relationNpc("Raiders", npc));
        // Guards are not hostile to raiders, and the reverse direction is not consulted.
        npc.setFaction(raiders.id);
        assertEquals(DwFactionApi.Relation.FRIENDLY, DwFactionApi.relationNpc("3", npc));
    }
}
