/*
 * Checks the protocol-version header of the mod's clientbound channel. A real Snapshot reply,
 * obtained by connecting and requesting the server AI packets, is encoded through the channel's
 * codec and decoded back unchanged. The frame opens with the version string "88-fabric1". A frame
 * carrying "87-fabric1" in front of the same body must be refused with an IllegalArgumentException
 * naming the foreign version.
 */
package net.lorvifen.tacznpcfire.network.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import net.lorvifen.tacznpcfire.network.NetworkSession;
import net.lorvifen.tacznpcfire.network.ServerAiPackets;
import net.minecraft.class_2960;
import net.minecraft.class_9129;

import org.junit.jupiter.api.Test;

class SimpleChannelTest {
    /** The mod's own channel: the client refuses a message from a server of another protocol version. */
    @Test
    void messageFromServerOfAnotherProtocolVersionIsRefused() {
        NetworkSession.connect("ProtocolProbe");
        ServerAiPackets.request();
        Object snapshot = NetworkSession.receivedOnce("Snapshot");
        // The channel is picked by its clientbound id, lorvifen_warfare:main_clientbound;
        // orElseThrow fails the test if no registered channel has that id.
        SimpleChannel channel = SimpleChannel.channels().stream()
                .filter(candidate -> candidate.clientboundType().comp_2242()
                        .equals(class_2960.method_60655("lorvifen_warfare", "main_clientbound")))
                .findFirst().orElseThrow();
        class_9129 wire = new class_9129(Unpooled.buffer(), null);
        channel.clientboundStreamCodec().encode(wire, new SimpleChannel.Packet(channel.clientboundType(), snapshot));
        // Decodes a copy so that wire's reader index stays at the start, letting the next line
        // read the header from it.
        assertEquals(snapshot, channel.clientboundStreamCodec().decode(new class_9129(wire.copy(), null)).message());
        // Reading the header (at most 32 characters) moves wire's reader index past it.
        assertEquals("88-fabric1", wire.method_10800(32));

        // The same message as a server of version 87 writes it.
        class_9129 fromOlderServer = new class_9129(Unpooled.buffer(), null);
        fromOlderServer.method_10788("87-fabric1", 32);
        // Appends only wire's remaining readable bytes, which are the body without its header, so
        // this frame differs from a real one only in the version.
        fromOlderServer.writeBytes(wire);
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> channel.clientboundStreamCodec().decode(fromOlderServer));
        assertEquals("Warfare protocol mismatch: 87-fabric1", refused.getMessage());
    }
}
