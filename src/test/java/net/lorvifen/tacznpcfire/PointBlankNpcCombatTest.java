/*
 * Three fight checks on NPCs given PointBlank guns, each built in a fresh CombatFixture area that
 * try-with-resources closes at the end. Each places NPCs by offsets from the area's origin and
 * hands the shooter a gun through area.manage with a settings lambda. It then ticks the area until
 * a condition holds or the tick budget runs out, and asserts on the foe's health or on the
 * recorded hit and knockback ticks.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import mod.pbj.PointBlankMod;
import mod.pbj.item.GunItem;

import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** With the PointBlank stand-in the start loads (2.x), an NPC given one of its guns fights. */
class PointBlankNpcCombatTest {
    /**
     * Loads the rounds into the first fire mode the gun lists, so the stack is handed to manage
     * already armed.
     */
    private static class_1799 loaded(GunItem item, int rounds) {
        class_1799 gun = new class_1799(item);
        GunItem.setAmmo(gun, GunItem.getFireModes(gun).get(0), rounds);
        return gun;
    }

    @Test
    void npcWithThePointBlankRifleHurtsItsTarget() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 8.5D, 0.5D);
            // The empty lambda keeps every default setting; the assertion below expects the first
            // hit to cost exactly 5 health.
            area.manage(shooter, loaded(PointBlankMod.RIFLE, 30), class_1799.field_8037, s -> { });

            // Stops on the first tick the foe is below full health, so the health read next is the
            // one right after the first damaging tick; 200 ticks is the budget if no shot lands.
            area.tickUntil(200, () -> foe.method_6032() < foe.method_6063(), foe);

            assertEquals(foe.method_6063() - 5.0F, foe.method_6032(), 0.001F);
        }
    }

    /** Custom ranged damage replaces what the launcher's projectile deals. */
    @Test
    void customRangedDamageReplacesTheProjectilesDamage() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 8.5D, 0.5D);
            // Custom ranged damage mode 1 with 3.0 makes a hit cost 3 health, so the foe ends at
            // its maximum minus 3 whatever the launcher's projectile would deal.
            area.manage(shooter, loaded(PointBlankMod.LAUNCHER, 1), class_1799.field_8037, s -> {
                s.rangedDamageMode = 1;
                s.rangedCustomDamage = 3.0D;
            });

            area.tickUntil(200, () -> foe.method_6032() < foe.method_6063(), foe);

            assertEquals(foe.method_6063() - 3.0F, foe.method_6032(), 0.001F);
        }
    }

    /** Hits on a player keep landing, but knock back at most once per configured interval. */
    @Test
    void repeatedHitsOnAPlayerKnockBackOncePerInterval() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc guard = area.npc(false, 0.5D, 0.5D);
            area.manage(guard, loaded(PointBlankMod.RIFLE, 30), class_1799.field_8037,
                    s -> s.targetEntityIds = List.of("minecraft:player"));
            // A server player whose name carries the area origin, so areas at other origins get
            // distinct names; it is put in survival mode before the guard targets players.
            class_3222 target = area.server.addPlayer("PbTarget" + area.originX);
            target.field_13974.method_30118(class_1934.field_9215);
            List<Long> hits = new ArrayList<>();
            List<Long> knockbacks = new ArrayList<>();

            // Runs each tick: a drop below max health records a hit and heals the player back, so
            // each later hit shows as a fresh drop, and any non-zero velocity is logged as a
            // knockback on that tick.
            area.tickUntil(300, () -> {
                long tick = area.level.method_8510();
                if (target.method_6032() < target.method_6063()) {
                    hits.add(tick);
                    target.method_6033(target.method_6063());
                }
                if (!target.method_18798().equals(class_243.field_1353)) {
                    knockbacks.add(tick);
                }
                // Teleporting back and zeroing velocity every tick means a velocity seen on the
                // next check came from that tick's hit, and the target stays 8 blocks from the
                // guard.
                target.method_5808(area.originX + 8.5D, 0.0D, 0.5D, 90.0F, 0.0F);
                target.method_18799(class_243.field_1353);
                return hits.size() >= 4;
            }, guard);

            assertTrue(hits.size() >= 4, "hits " + hits);
            // At least one hit must have come without knockback.
            assertTrue(knockbacks.size() < hits.size(), "every hit knocked back: " + knockbacks);
            for (int i = 1; i < knockbacks.size(); i++) {
                // Consecutive knockback ticks must lie at least the configured interval apart;
                // with an interval of 20, knockbacks at ticks 100 and 115 would fail.
                assertTrue(knockbacks.get(i) - knockbacks.get(i - 1) >= TaczNpcFireConfig.pointBlankKnockbackIntervalTicks(),
                        "knockbacks " + knockbacks + " inside the interval");
            }
        }
    }
}
