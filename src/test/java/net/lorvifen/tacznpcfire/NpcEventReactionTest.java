/*
 * Checks that a guard's detection and shooting reactions reach a player: the "Halt!" and
 * "Contact!" say lines in the player's chat, and the two named sounds as EventSoundPacket
 * messages, in that order. The sound ids are read back from captured packets through sounds.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvifen.tacznpcfire.network.NetworkSession;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** The say lines and sounds an NPC's policy names when it detects a player and when it fires. */
class NpcEventReactionTest {
    @Test
    void detectedAndShootReactionsReachTheTargetPlayer() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc guard = area.npc(false, 0.5D, 0.5D);
            // The 0.1 damage per hit keeps the intruder alive while both reactions fire.
            area.manage(guard, area.rifle(30), class_1799.field_8037, s -> {
                s.targetEntityIds = List.of("minecraft:player");
                s.detectedSayText = "Halt!";
                s.detectedSoundEnabled = true;
                s.detectedSoundList = "minecraft:entity.villager.no";
                s.shootSayText = "Contact!";
                s.shootSoundEnabled = true;
                // The shoot sound is given as a JSON list whose entry adds a delay of 2.
                s.shootSoundList = "[{\"id\":\"minecraft:entity.generic.explode\",\"delay\":2}]";
                s.rangedDamageMode = 1;
                s.rangedCustomDamage = 0.1D;
            });
            // Adding the origin to the name gives each fixture's player a different name.
            class_3222 intruder = NetworkSession.connect(area.server.addPlayer("Intruder" + area.originX));
            intruder.method_5808(area.originX + 8.5D, 0.0D, 0.5D, 90.0F, 0.0F);

            // Waits until both sounds have been sent, at most 100 ticks.
            area.tickUntil(100, () -> sounds().size() >= 2, guard);

            // Detection comes first, then the shot's sound.
            assertEquals(List.of("minecraft:entity.villager.no", "minecraft:entity.generic.explode"), sounds());
            List<String> chat = intruder.receivedMessages().stream().map(class_2561::getString).toList();
            // Matched by the end of each line, since the speaker's name comes before the colon.
            assertTrue(chat.stream().anyMatch(line -> line.endsWith(": Halt!")), chat::toString);
            assertTrue(chat.stream().anyMatch(line -> line.endsWith(": Contact!")), chat::toString);
        }
    }

    private static List<String> sounds() {
        // Reads the soundId field of every captured EventSoundPacket, in the order received.
        return NetworkSession.received("EventSoundPacket").stream()
                .map(packet -> NetworkSession.<String>field(packet, "soundId")).toList();
    }
}
