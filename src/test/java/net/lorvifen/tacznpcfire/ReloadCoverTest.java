/*
 * Lays a stone floor and a short two-high wall, then gives a managed NPC a two-round rifle in the
 * foe's open sight and ticks until the foe can no longer see it. The NPC must end out of sight
 * with an empty magazine, read through the bridge's loadedRounds entry.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** An NPC whose magazine runs dry walks behind nearby cover for the reload. */
class ReloadCoverTest {
    @Test
    void reloadIsSpentBehindCoverOutOfTheTargetsSight() {
        try (CombatFixture area = new CombatFixture()) {
            int x0 = (int) area.originX;
            // Ground to stand on, and a wall two blocks high a little towards the target.
            for (int x = x0 - 4; x <= x0 + 16; x++) {
                for (int z = -8; z <= 8; z++) {
                    area.level.method_8501(new class_2338(x, -1, z), class_2246.field_10340.method_9564());
                }
            }
            // The wall at x0+3 covers only z 2 to 4, beside the straight line between the NPCs at
            // z 0.5, so the NPC has to move sideways to get behind it.
            for (int z = 2; z <= 4; z++) {
                for (int y = 0; y <= 1; y++) {
                    area.level.method_8501(new class_2338(x0 + 3, y, z), class_2246.field_10340.method_9564());
                }
            }
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 14.5D, 0.5D);
            // Two rounds run the magazine dry quickly, 0.1 custom damage keeps the foe alive, and
            // the 4000 ms reload keeps the magazine empty while the NPC moves.
            area.manage(shooter, area.rifle(2), class_1799.field_8037, s -> {
                s.coverEnabled = true;
                s.ammoStock = 30;
                s.reloadDurationMs = 4000L;
                s.rangedDamageMode = 1;
                s.rangedCustomDamage = 0.1D;
            });
            // Starting in plain sight means any later loss of sight comes from the NPC moving.
            assertTrue(foe.method_6057(shooter));

            area.tickUntil(100, () -> !foe.method_6057(shooter), foe);

            assertFalse(foe.method_6057(shooter), "the NPC stayed in the open");
            assertEquals(0, TaczNpcFireBridge.getGunInfo(shooter).get("loadedRounds"), "it hid only after the reload");
        }
    }
}
