package net.lorvifen.tacznpcfire.network.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;

import io.netty.buffer.Unpooled;
import net.minecraft.class_2960;
import net.minecraft.class_9129;

import org.junit.jupiter.api.Test;

class SimpleChannelTest {
    private record Ping(String text) {
    }

    /** A channel built as TaczNpcFireNetwork builds its own, for one protocol version. */
    private static SimpleChannel channel(String version) {
        SimpleChannel channel = NetworkRegistry.newSimpleChannel(
                class_2960.method_60655("lorvifen_warfare", "version_probe"),
                () -> version, version::equals, version::equals);
        channel.registerMessage(0, Ping.class,
                (ping, buffer) -> buffer.method_10788(ping.text(), 32),
                buffer -> new Ping(buffer.method_10800(32)),
                (ping, context) -> { },
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        return channel;
    }

    private static class_9129 sent(SimpleChannel sender, Ping ping) {
        class_9129 wire = new class_9129(Unpooled.buffer(), null);
        sender.clientboundStreamCodec().encode(wire, new SimpleChannel.Packet(sender.clientboundType(), ping));
        return wire;
    }

    @Test
    void messageFromPeerOfAnotherProtocolVersionIsRefused() {
        SimpleChannel local = channel("88");

        SimpleChannel.Packet same = local.clientboundStreamCodec().decode(sent(channel("88"), new Ping("hello")));
        assertEquals(new Ping("hello"), same.message());

        class_9129 fromOlderPeer = sent(channel("87"), new Ping("hello"));
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> local.clientboundStreamCodec().decode(fromOlderPeer));
        assertEquals("Warfare protocol mismatch: 87-fabric1", refused.getMessage());
    }
}
