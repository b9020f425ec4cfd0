/*
 * Measures how fast rifle-armed NPCs move while firing under different walk speeds from their
 * policy, then checks that a script's speed overrides the policy, that clearing the policy
 * restores the policy speed, and that the speed attribute read into ownSpeed is back to its
 * starting value once the foes are gone. Each NPC has its own lane, 40.5 blocks apart on z, and
 * its foe is held in place during every measurement so only the shooter moves.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_5134;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** The policy's fixed walk speeds (5.0 is the NPC's own) set the pace of an NPC firing on the move. */
class CombatWalkSpeedTest {
    @Test
    void walkSpeedsSetThePaceOfFiringNpcsAndScriptsOverrideThem() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc[] foes = new EntityCustomNpc[5];
            EntityCustomNpc slow = fighter(area, foes, 0, 40.5D, s -> s.moveFireWalkSpeed = 2.0D);
            EntityCustomNpc fast = fighter(area, foes, 1, 40.5D, s -> s.moveFireWalkSpeed = 10.0D);
            EntityCustomNpc own = fighter(area, foes, 2, 40.5D, s -> s.moveFireWalkSpeed = 0.0D);
            EntityCustomNpc slowRetreat = fighter(area, foes, 3, 3.5D, s -> retreat(s, 2.0D));
            EntityCustomNpc fastRetreat = fighter(area, foes, 4, 3.5D, s -> retreat(s, 10.0D));
            double ownSpeed = slow.method_26825(class_5134.field_23719);
            // Five warm-up ticks before the first measurement, with every foe held in place.
            area.tickUntil(5, () -> false, foes);

            double[] paces = paces(area, foes, slow, fast, own, slowRetreat, fastRetreat);

            // Ratios rather than raw paces: 10 against 2 should give about 5, and 0, meaning the
            // NPC's own 5.0, about 2.5 against 2.
            assertEquals(5.0D, paces[1] / paces[0], 1.0D, "moveFireWalkSpeed 10 against 2");
            assertEquals(2.5D, paces[2] / paces[0], 0.5D, "moveFireWalkSpeed 0 against 2");
            assertEquals(5.0D, paces[4] / paces[3], 1.0D, "retreatFireWalkSpeed 10 against 2");
            assertTrue(TaczNpcFireBridge.setMoveFireWalkSpeed(slow, 10.0D));
            area.tickUntil(1, () -> false, foes);
            // After the script call, the slow NPC's pace must come within 20% of the fast NPC's
            // earlier pace at 10.
            assertEquals(paces[1], paces(area, foes, slow)[0], paces[1] * 0.2D, "the script speed");
            assertTrue(TaczNpcFireBridge.clearPolicy(slow));
            area.tickUntil(1, () -> false, foes);
            assertEquals(paces[0], paces(area, foes, slow)[0], paces[0] * 0.2D, "the policy speed after clearPolicy");
            for (EntityCustomNpc foe : foes) {
                foe.method_31472();
            }
            area.tickUntil(3, () -> false);
            // With every foe removed and three ticks run, the attribute must equal the value read
            // before the fight to within 1e-9.
            assertEquals(ownSpeed, slow.method_26825(class_5134.field_23719), 1.0E-9D, "the speed stayed after the fight");
        }
    }

    /** A rifleman firing while it advances on its foe (or retreats from it), in a lane of its own. */
    private static EntityCustomNpc fighter(CombatFixture area, EntityCustomNpc[] foes, int lane, double foeX,
                                           Consumer<TaczNpcFirePolicySnapshot> settings) {
        EntityCustomNpc npc = area.npc(false, 0.5D, lane * 40.5D);
        foes[lane] = area.npc(true, foeX, lane * 40.5D);
        area.manage(npc, area.rifle(30), class_1799.field_8037, s -> {
            s.moveWhileFiring = true;
            s.engagementMode = 1;
            s.approachDistance = 4.0D;
            s.rangedDamageMode = 1;
            s.rangedCustomDamage = 0.01D;
            settings.accept(s);
        });
        return npc;
    }

    /**
     * The foe starts 3 blocks away, well inside the 40-block retreatDistance, so these NPCs back
     * away while firing.
     */
    private static void retreat(TaczNpcFirePolicySnapshot s, double walkSpeed) {
        s.engagementMode = 2;
        s.retreatDistance = 40.0D;
        s.retreatFire = true;
        s.retreatFireWalkSpeed = walkSpeed;
    }

    /** Blocks each NPC covers a tick over ten ticks. */
    private static double[] paces(CombatFixture area, EntityCustomNpc[] foes, EntityCustomNpc... npcs) {
        double[][] start = new double[npcs.length][];
        for (int i = 0; i < npcs.length; i++) {
            start[i] = new double[] {npcs[i].method_23317(), npcs[i].method_23321()};
        }
        area.tickUntil(10, () -> false, foes);
        double[] paces = new double[npcs.length];
        for (int i = 0; i < npcs.length; i++) {
            // Straight-line distance over x and z divided by the ten ticks, so any change in
            // height is ignored.
            paces[i] = Math.hypot(npcs[i].method_23317() - start[i][0], npcs[i].method_23321() - start[i][1]) / 10.0D;
        }
        return paces;
    }
}
