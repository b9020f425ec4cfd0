/*
 * Runs managed NPCs through fights after area.manage gives them a gun, a melee item and policy
 * changes. Each test spawns NPCs in a CombatFixture, ticks until a condition holds or time runs
 * out, and then checks the result: health, the target, what is held, and gun info from
 * TaczNpcFireBridge. Tests that check signals first connect the player with NetworkSession, so
 * that the packets the server sends can be read back by name.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.tacznpcfire.client.TaczNpcClientAnimation;
import net.lorvifen.tacznpcfire.network.NetworkSession;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** An NPC given a gun and a target through the editor's save fights on its own. */
class ManagedNpcCombatTest {
    @Test
    void npcAcquiresFiresReloadsAndKills() {
        try (CombatFixture area = new CombatFixture()) {
            // Connecting first lets the aim and reload packets be captured.
            NetworkSession.connect(area.player);
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 8.5D, 0.5D);
            // A 3-round magazine with 6 in stock forces at least one reload before the foe falls.
            area.manage(shooter, area.rifle(3), class_1799.field_8037, s -> s.ammoStock = 6);

            area.tickUntil(200, () -> !foe.method_5805(), foe);

            assertFalse(foe.method_5805(), "the target survived");
            assertFalse(NetworkSession.received("AimSignalPacket").isEmpty(), "no aim signal");
            assertFalse(NetworkSession.received("ReloadSignalPacket").isEmpty(), "no reload signal");
            // The stock is read back with 6 as its default, so a value below 6 means the reload
            // took rounds from it.
            assertTrue(TaczNpcFirePolicyStore.readInt(shooter, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, 6) < 6,
                    "the reload took nothing from the stock");
        }
    }

    /** When the target falls the NPC takes the next hostile in range. */
    @Test
    void nextTargetIsTakenWhenTheFirstFalls() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc first = area.npc(true, 6.5D, 0.5D);
            // The second hostile is farther off, about 14.6 blocks, so it is not chosen while the
            // first lives.
            EntityCustomNpc second = area.npc(true, 14.5D, 4.5D);
            area.manage(shooter, area.rifle(30), class_1799.field_8037, s -> { });

            area.tickUntil(200, () -> !first.method_5805(), first, second);
            assertFalse(first.method_5805(), "the first target survived");
            // Up to 40 ticks to switch targets once the first has fallen.
            area.tickUntil(40, () -> shooter.method_5968() == second, second);

            assertSame(second, shooter.method_5968());
        }
    }

    /** Retreat engagement without retreat fire opens the distance and does not shoot. */
    @Test
    void retreatWithoutRetreatFireOpensDistanceWithoutShooting() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc npc = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 5.5D, 0.5D);
            area.manage(npc, area.rifle(30), class_1799.field_8037, s -> {
                // Engagement mode 2 is retreat; with retreat fire off, the NPC should only back
                // away.
                s.engagementMode = 2;
                s.retreatDistance = 16.0D;
                s.retreatFire = false;
            });
            // Starting distance, 5 blocks.
            double start = Math.sqrt(npc.method_5858(foe));

            area.tickUntil(60, () -> false, foe);

            assertTrue(Math.sqrt(npc.method_5858(foe)) > start + 2.0D, "the NPC did not back away");
            // A full magazine of 30 shows that not a single round was fired.
            assertEquals(30, TaczNpcFireBridge.getGunInfo(npc).get("loadedRounds"));
        }
    }

    /** Ranged damage mode 1 replaces the gun's damage (and its headshot bonus) per hit. */
    @Test
    void customRangedDamageReplacesTheGunsDamage() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 8.5D, 0.5D);
            area.manage(shooter, area.rifle(30), class_1799.field_8037, s -> {
                s.rangedDamageMode = 1;
                s.rangedCustomDamage = 3.0D;
            });

            // Stops at the first damage, so exactly one hit is measured.
            area.tickUntil(200, () -> foe.method_6032() < foe.method_6063(), foe);

            // A hit of exactly 3, with no headshot increase, shows the gun's own damage was
            // replaced.
            assertEquals(foe.method_6063() - 3.0F, foe.method_6032(), 0.001F);
        }
    }

    /** In auto stance a target inside the melee switch range is struck with the melee weapon. */
    @Test
    void targetInsideMeleeSwitchRangeIsStruckInMelee() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc fighter = area.npc(false, 0.5D, 0.5D);
            // The foe stands 1.5 blocks away, inside the 4-block melee switch range.
            EntityCustomNpc foe = area.npc(true, 2.0D, 0.5D);
            class_1799 club = new class_1799(class_1802.field_8687);
            area.manage(fighter, area.rifle(30), club, s -> {
                // Stance 3 is the auto stance.
                s.stance = 3;
                s.meleeSwitchRange = 4.0D;
                s.meleeDamageMode = 1;
                s.meleeCustomDamage = 4.0D;
            });

            area.tickUntil(100, () -> foe.method_6032() < foe.method_6063(), foe, fighter);

            // The club in the main hand shows the NPC switched from the rifle to melee.
            assertSame(class_1802.field_8687, fighter.method_6047().method_7909());
            assertEquals(foe.method_6063() - 4.0F, foe.method_6032(), 0.001F);
        }
    }

    /** Without a melee weapon the NPC puts its gun away and strikes unarmed; no client shows the gun still. */
    @Test
    void anUnarmedStrikeShowsNoGunInTheEmptyHand() {
        try (CombatFixture area = new CombatFixture()) {
            NetworkSession.connect(area.player);
            EntityCustomNpc fighter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 2.0D, 0.5D);
            // The melee item is empty, so the strike is unarmed.
            area.manage(fighter, area.rifle(30), class_1799.field_8037, s -> {
                s.stance = 3;
                s.meleeSwitchRange = 4.0D;
                s.meleeDamageMode = 1;
            });

            area.tickUntil(100, () -> foe.method_6032() < foe.method_6063(), foe, fighter);

            assertTrue(fighter.method_6047().method_7960());
            // The client-side visual stack must also be empty, so no rendered gun lingers in the
            // hand.
            assertTrue(TaczNpcClientAnimation.visualMainHandStack(fighter, fighter.method_6047()).method_7960());
        }
    }

    /** With no stock and no fallback the NPC fires what is loaded and then holds, reloading nothing. */
    @Test
    void emptyStockStopsFireAfterTheLoadedRounds() {
        try (CombatFixture area = new CombatFixture()) {
            NetworkSession.connect(area.player);
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            // A hostile 30 blocks away gives the NPC something to shoot at.
            area.npc(true, 30.5D, 0.5D);
            area.manage(shooter, area.rifle(2), class_1799.field_8037, s -> {
                s.ammoStock = 0;
                s.fallbackToMelee = false;
                s.fallbackToUnarmed = false;
            });

            // The condition is never true, so all 60 ticks run.
            area.tickUntil(60, () -> false);

            assertEquals(0, TaczNpcFireBridge.getGunInfo(shooter).get("loadedRounds"));
            // The last fire attempt ended with "NO_AMMO".
            assertEquals("NO_AMMO", TaczNpcFireBridge.getGunInfo(shooter).get("lastResult"));
            assertTrue(NetworkSession.received("ReloadSignalPacket").isEmpty());
        }
    }
}
