package net.lorvifen.tacznpcfire.network;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * The program as the loader starts it with its client half (ModStart), its stand-in server, and
 * the in-JVM client playing as one of its players. Each message the client receives is recorded
 * before the channel hands it to the client's receiver.
 */
public final class NetworkSession {
    private static final List<Object> RECEIVED = new CopyOnWriteArrayList<>();
    private static boolean recording;

    private NetworkSession() {
    }

    /** Connects the client as the named player (added on first use) and forgets earlier messages. */
    public static synchronized class_3222 connect(String name) {
        record();
        class_3222 player = ModStart.server().method_3760().method_14566(name);
        return connect(player == null ? ModStart.server().addPlayer(name) : player);
    }

    /** Connects the client as this player and forgets earlier messages. */
    public static synchronized class_3222 connect(class_3222 player) {
        record();
        ClientPlayNetworking.connect(player);
        RECEIVED.clear();
        return player;
    }

    @SuppressWarnings("unchecked")
    private static void record() {
        if (recording) {
            return;
        }
        recording = true;
        ModStart.client();
        class_2960 clientbound = class_2960.method_60655("lorvifen_warfare", "main_clientbound");
        SimpleChannel channel = SimpleChannel.channels().stream()
                .filter(candidate -> candidate.clientboundType().comp_2242().equals(clientbound))
                .findFirst().orElseThrow();
        var delivery = (ClientPlayNetworking.PlayPayloadHandler<SimpleChannel.Packet>)
                ClientPlayNetworking.unregisterGlobalReceiver(channel.clientboundType());
        ClientPlayNetworking.registerGlobalReceiver(channel.clientboundType(), (packet, context) -> {
            RECEIVED.add(packet.message());
            delivery.receive(packet, context);
        });
    }

    /** The messages of the named packet type the client received since connect, oldest first. */
    public static List<Object> received(String packetName) {
        return RECEIVED.stream().filter(message -> message.getClass().getSimpleName().equals(packetName)).toList();
    }

    /** The one message of the named packet type the client received since connect. */
    public static Object receivedOnce(String packetName) {
        List<Object> messages = received(packetName);
        if (messages.size() != 1) {
            throw new AssertionError("expected one " + packetName + ", got " + messages.size() + " of " + RECEIVED);
        }
        return messages.get(0);
    }

    /** The last chat message the server sent the player. */
    public static String lastChat(class_3222 player) {
        return player.receivedMessages().get(player.receivedMessages().size() - 1).getString();
    }

    /** A field of a received message, read through its record accessor. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object message, String name) {
        for (RecordComponent component : message.getClass().getRecordComponents()) {
            if (component.getName().equals(name)) {
                try {
                    Method accessor = component.getAccessor();
                    accessor.setAccessible(true);
                    return (T) accessor.invoke(message);
                } catch (ReflectiveOperationException exception) {
                    throw new AssertionError(exception);
                }
            }
        }
        throw new AssertionError(message.getClass().getSimpleName() + " has no field " + name);
    }
}
