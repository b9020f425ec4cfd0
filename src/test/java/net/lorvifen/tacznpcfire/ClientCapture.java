package net.lorvifen.tacznpcfire;

import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * The in-JVM client playing as one server player, recording each message of the mod's channel it
 * receives (after handing it to the receiver it had, if any). Closing puts that receiver back.
 */
final class ClientCapture implements AutoCloseable {
    private final List<Object> received = new CopyOnWriteArrayList<>();
    private final SimpleChannel channel;
    private final ClientPlayNetworking.PlayPayloadHandler<SimpleChannel.Packet> previous;

    @SuppressWarnings("unchecked")
    ClientCapture(class_3222 player) {
        class_2960 clientbound = class_2960.method_60655("lorvifen_warfare", "main_clientbound");
        channel = SimpleChannel.channels().stream()
                .filter(candidate -> candidate.clientboundType().comp_2242().equals(clientbound))
                .findFirst().orElseThrow();
        SimpleChannel.installClientSender(ClientPlayNetworking::send);
        previous = (ClientPlayNetworking.PlayPayloadHandler<SimpleChannel.Packet>)
                ClientPlayNetworking.unregisterGlobalReceiver(channel.clientboundType());
        ClientPlayNetworking.registerGlobalReceiver(channel.clientboundType(), (packet, context) -> received.add(packet.message()));
        ClientPlayNetworking.connect(player);
    }

    List<Object> received(String messageName) {
        return received.stream().filter(message -> message.getClass().getSimpleName().equals(messageName)).toList();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object message, String name) {
        try {
            for (RecordComponent component : message.getClass().getRecordComponents()) {
                if (component.getName().equals(name)) {
                    component.getAccessor().setAccessible(true);
                    return (T) component.getAccessor().invoke(message);
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
        throw new AssertionError(message.getClass().getSimpleName() + " has no field " + name);
    }

    @Override
    public void close() {
        ClientPlayNetworking.disconnect();
        ClientPlayNetworking.unregisterGlobalReceiver(channel.clientboundType());
        if (previous != null) {
            ClientPlayNetworking.registerGlobalReceiver(channel.clientboundType(), previous);
        }
    }
}
