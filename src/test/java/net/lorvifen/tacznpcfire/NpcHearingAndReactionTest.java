/*
 * Checks how an idle managed NPC reacts to gunfire it hears and to being hit. In the first test
 * one NPC shoots at a foe while a listener stands 21 blocks away. The listener has no targets of
 * its own, so it can only react to the sound. An alert packet for the listener with state 1 counts
 * as "suspicious". In the second test the NPC has no targets, is hit with damage owned by the
 * player, and must then take the player as its target.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvifen.tacznpcfire.network.NetworkSession;
import net.minecraft.class_1282;
import net.minecraft.class_1799;
import net.minecraft.class_1934;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** What an idle managed NPC does when it hears a shot or is hit. */
class NpcHearingAndReactionTest {
    /** An idle NPC with sound detection turns "suspicious" when a gun is fired nearby. */
    @Test
    void gunshotMakesAnIdleNpcInvestigate() {
        try (CombatFixture area = new CombatFixture()) {
            NetworkSession.connect(area.player);
            EntityCustomNpc shooter = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc foe = area.npc(true, 8.5D, 0.5D);
            // The listener has no targets of its own, so the only thing it can react to is the
            // shooter's gunfire 21 blocks away.
            EntityCustomNpc listener = area.npc(false, -20.5D, 0.5D);
            area.manage(shooter, area.rifle(30), class_1799.field_8037, s -> { });
            area.manage(listener, area.rifle(30), class_1799.field_8037, s -> {
                s.targetEntityIds = List.of();
                s.soundDetectionEnabled = true;
                s.idleSoundInvestigation = 2;
            });

            // The foe and the listener are passed to every tick.
            area.tickUntil(100, () -> suspicious(listener), foe, listener);

            assertTrue(suspicious(listener), "the listener never investigated");
        }
    }

    /**
     * True once any captured alert packet carries the listener's entity id with alert state 1.
     */
    private static boolean suspicious(EntityCustomNpc listener) {
        return NetworkSession.received("AlertIconStatePacket").stream()
                .anyMatch(message -> (int) NetworkSession.field(message, "entityId") == listener.method_5628()
                        && (int) NetworkSession.field(message, "alertState") == 1);
    }

    /** A player who hits an NPC that has no quarrel with players becomes its target. */
    @Test
    void hitNpcTurnsOnItsAttacker() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc npc = area.npc(false, 0.5D, 0.5D);
            area.manage(npc, area.rifle(30), class_1799.field_8037, s -> s.targetEntityIds = List.of());
            area.player.field_13974.method_30118(class_1934.field_9215);
            area.player.method_5808(area.originX + 6.5D, 0.0D, 0.5D, 90.0F, 0.0F);

            // Five idle ticks show that the NPC picks no target with an empty list, even with the
            // player 6 blocks away.
            area.tickUntil(5, () -> false);
            assertTrue(npc.method_5968() == null);
            // The damage source names the player as both the direct and the indirect cause of the
            // hit.
            npc.method_5643(new class_1282("player", area.player, area.player), 1.0F);
            // Up to 40 ticks for the NPC to turn on its attacker.
            area.tickUntil(40, () -> npc.method_5968() == area.player);

            assertSame(area.player, npc.method_5968());
        }
    }
}
