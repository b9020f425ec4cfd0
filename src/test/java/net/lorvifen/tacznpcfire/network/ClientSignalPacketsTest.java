/*
 * Captures two server-to-client sends on the connected client. The first is an event sound whose
 * out-of-range values must arrive clamped and whose in-range values must arrive unchanged. The
 * second is a weapon-switch signal about a player the connected client can see.
 */
package net.lorvifen.tacznpcfire.network;

import static net.lorvifen.tacznpcfire.network.NetworkSession.field;
import static net.lorvifen.tacznpcfire.network.NetworkSession.receivedOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** The server-to-client signals of the combat and effect groups. */
class ClientSignalPacketsTest {
    @Test
    void eventSoundArrivesWithItsValuesClampedToTheWireRanges() {
        class_3222 listener = NetworkSession.connect("SoundListener");
        // 256 characters, the wire limit of a sound id.
        String soundId = "lorvifen_warfare:" + "e".repeat(239);

        TaczNpcFireNetwork.sendEventSound(listener, soundId, 20.0F, 0.5F, TaczNpcFireNetwork.EVENT_SOUND_MODE_AT,
                1.5D, -2.25D, 3.125D, 200.0F);

        Object sound = receivedOnce("EventSoundPacket");
        assertEquals(soundId, field(sound, "soundId"));
        // Volume 20.0 arrives as 16.0 and range 200.0 as 128.0, the clamp bounds, while pitch 0.5
        // and the three coordinates pass unchanged.
        assertEquals(16.0F, (float) field(sound, "volume"));
        assertEquals(0.5F, (float) field(sound, "pitch"));
        assertEquals(TaczNpcFireNetwork.EVENT_SOUND_MODE_AT, (int) field(sound, "mode"));
        assertEquals(1.5D, (double) field(sound, "x"));
        assertEquals(-2.25D, (double) field(sound, "y"));
        assertEquals(3.125D, (double) field(sound, "z"));
        assertEquals(128.0F, (float) field(sound, "range"));
    }

    @Test
    void weaponSwitchReachesPlayersWhoSeeTheEntity() {
        NetworkSession.connect("Spectator");
        // The shooter is added to the server but never connected, so the signal reaches the
        // Spectator client only because that client sees the shooter's entity.
        class_3222 shooter = ModStart.server().addPlayer("Switcher");

        TaczNpcFireNetwork.sendWeaponSwitchSignal(shooter, 1, 2, 350L, 120L, new class_1799(class_1802.field_8687, 5));

        Object signal = receivedOnce("WeaponSwitchSignalPacket");
        assertEquals(shooter.method_5628(), (int) field(signal, "entityId"));
        assertEquals(1, (int) field(signal, "fromMode"));
        assertEquals(2, (int) field(signal, "toMode"));
        assertEquals(350L, (long) field(signal, "durationMs"));
        assertEquals(120L, (long) field(signal, "swapDelayMs"));
        class_1799 stack = field(signal, "visualStack");
        assertEquals(class_1802.field_8687, stack.method_7909());
        // The stack was sent with a count of 5, but the visual stack arrives with a count of 1.
        assertEquals(1, stack.method_7947());
    }
}
