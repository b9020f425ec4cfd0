/*
 * Four checks of tactical settings on managed NPCs, each in its own CombatFixture area:
 * suppression fire after a wall blocks sight, two allies spreading apart, side steps while
 * holding, and an offhand pistol firing and reloading. Round counts are read through
 * TaczNpcFireBridge and ManagedWeaponClassifier. The offhand check also reads the dual-hand
 * packets the network session records, so it connects the player before anything ticks.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.tacznpcfire.network.NetworkSession;
import net.lorvifen.tacznpcfire.network.TaczNpcFireCombatPackets;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** The tactical settings the editor stores (suppression, squad spacing, side steps, a second gun). */
class TacticalCombatTest {
    /** Suppression fire: after sight is lost the NPC keeps firing at the spot it last saw the target. */
    @Test
    void suppressionFireKeepsShootingWhereTheTargetWasLastSeen() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 8.5D, 0.5D);
            area.manage(shooter, area.rifle(30), class_1799.field_8037, s -> {
                s.suppressionFireEnabled = true;
                s.suppressionFireDurationMs = 3000L;
                s.rangedDamageMode = 1;
                s.rangedCustomDamage = 0.1D;
            });
            // Waits for the first shot, so the NPC has engaged the foe in plain sight before the
            // wall goes up.
            area.tickUntil(100, () -> loadedRounds(shooter) < 30, foe, shooter);
            // A three-high stone column at x+4, z 0 sits across the line between the NPCs at z
            // 0.5.
            for (int y = 0; y < 3; y++) {
                area.level.method_8501(new class_2338((int) area.originX + 4, y, 0), class_2246.field_10340.method_9564());
            }
            area.tickUntil(2, () -> false, foe, shooter);
            // The count after the wall has had two ticks to stand; the next 20 ticks must lower it
            // further.
            int hidden = loadedRounds(shooter);

            area.tickUntil(20, () -> false, foe, shooter);

            assertFalse(shooter.method_6057(foe), "the wall does not hide the target");
            // Fewer rounds than at hidden means shots were fired while the foe was out of sight.
            assertTrue(loadedRounds(shooter) < hidden, "no shot after sight was lost");
        }
    }

    /** Ally spacing: managed NPCs fighting side by side step apart to the configured distance. */
    @Test
    void alliesStepApartToTheirSpacing() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc first = area.npc(false, 0.5D, 0.5D);
            // The two NPCs start one block apart on z, well inside the spacing of 4.
            EntityCustomNpc second = area.npc(false, 0.5D, 1.5D);
            EntityCustomNpc foe = area.npc(true, 12.5D, 1.0D);
            for (EntityCustomNpc npc : new EntityCustomNpc[] {first, second}) {
                area.manage(npc, area.rifle(30), class_1799.field_8037, s -> {
                    s.allySpacing = 4.0D;
                    s.maxDistance = 2.0D;
                });
            }

            area.tickUntil(60, () -> false, foe);

            // method_5858 gives the squared distance, so its root is compared: the pair must end
            // more than 2.5 blocks apart after 60 ticks, up from 1.
            assertTrue(Math.sqrt(first.method_5858(second)) > 2.5D, "the two NPCs stayed side by side");
        }
    }

    /** Holding with moving fire: the NPC side-steps across the line to its target at the reposition interval. */
    @Test
    void holdingWithMovingFireStepsSideways() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc npc = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 12.5D, 0.5D);
            // Equal minimum and maximum reposition times fix the interval at 250 ms, and a step of
            // 3 asks for three-block moves.
            area.manage(npc, area.rifle(30), class_1799.field_8037, s -> {
                s.moveWhileFiring = true;
                s.tacticalMoveStep = 3.0D;
                s.tacticalRepositionMinMs = 250L;
                s.tacticalRepositionMaxMs = 250L;
                s.maxDistance = 2.0D;
            });

            // method_23321 is the z coordinate; the loop stops once the NPC is more than one block
            // off its starting z of 0.5.
            area.tickUntil(40, () -> Math.abs(npc.method_23321() - 0.5D) > 1.0D, foe);

            assertTrue(Math.abs(npc.method_23321() - 0.5D) > 1.0D, "no side step");
            // x must stay within one block of the start, so the move crossed the line to the foe,
            // which runs along x.
            assertEquals(area.originX + 0.5D, npc.method_23317(), 1.0D, "the step was not sideways");
        }
    }

    /** Dual wield: the stored offhand pistol is held, fired in turn with the main gun and reloaded on its own. */
    @Test
    void offhandGunFiresInTurnAndReloadsFromTheStock() {
        try (CombatFixture area = new CombatFixture()) {
            // Connecting the player makes the session record the packets that dualSignal reads.
            NetworkSession.connect(area.player);
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 8.5D, 0.5D);
            // The offhand pistol holds one round, so its first shot empties it and forces a
            // reload, and the stock of 50 lets the check see that reload draw from it.
            area.manage(shooter, area.rifle(30), class_1799.field_8037, s -> {
                s.dualWieldTacz = true;
                s.storedOffhandWeapon = area.pistol(1);
                s.ammoStock = 50;
                s.rangedDamageMode = 1;
                s.rangedCustomDamage = 0.1D;
            });

            // Stops only once an offhand reload signal has arrived, the stock has fallen below 50
            // and the offhand holds rounds again.
            area.tickUntil(150, () -> dualSignal(TaczNpcFireCombatPackets.DualHandAction.RELOAD)
                    && TaczNpcFireBridge.getAmmoStock(shooter) < 50 && offhandRounds(shooter) > 0, foe, shooter);

            assertTrue(TaczNpcFirePolicyStore.ownsOffhandStack(shooter.method_6079()), "no managed offhand gun");
            assertTrue(dualSignal(TaczNpcFireCombatPackets.DualHandAction.SHOT), "the offhand never fired");
            assertTrue(dualSignal(TaczNpcFireCombatPackets.DualHandAction.RELOAD), "the offhand never reloaded");
            assertTrue(offhandRounds(shooter) > 0, "the offhand reload loaded nothing");
            assertTrue(TaczNpcFireBridge.getAmmoStock(shooter) < 50, "the offhand reload took nothing from the stock");
        }
    }

    /**
     * getGunInfo returns a map of objects, so the loadedRounds entry is cast to int.
     */
    private static int loadedRounds(EntityCustomNpc npc) {
        return (int) TaczNpcFireBridge.getGunInfo(npc).get("loadedRounds");
    }

    /**
     * Reads the offhand stack's rounds straight from the item, not through the bridge.
     */
    private static int offhandRounds(EntityCustomNpc npc) {
        return ManagedWeaponClassifier.inspect(npc.method_6079()).loadedRounds();
    }

    /** An offhand (flag true) dual-hand signal of the given action reached the client. */
    private static boolean dualSignal(TaczNpcFireCombatPackets.DualHandAction action) {
        // Matches captured packets by their action and flag fields; a true flag marks the offhand
        // hand.
        return NetworkSession.received("DualHandSignalPacket").stream()
                .anyMatch(message -> NetworkSession.field(message, "action") == action
                        && (boolean) NetworkSession.field(message, "flag"));
    }
}
