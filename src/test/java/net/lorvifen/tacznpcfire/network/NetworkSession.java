package net.lorvifen.tacznpcfire.network;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.fabric.client.FabricClientPackets;
import net.lorvifen.warfare.fabric.event.RegisterPayloadHandlersEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The mod's items and channel joined the way the mod's start joins them (packet groups, payload
 * handlers on RegisterPayloadHandlersEvent, client packets), a stand-in server, and the in-JVM
 * client playing as one of its players. Each message the client receives is recorded before the channel hands it
 * to its handler.
 */
final class NetworkSession {
    private static final List<Object> RECEIVED = new CopyOnWriteArrayList<>();
    private static MinecraftServer server;

    private NetworkSession() {
    }

    /** Connects the client as the named player (added on first use) and forgets earlier messages. */
    static synchronized class_3222 connect(String name) {
        if (server == null) {
            start();
        }
        class_3222 player = server.method_3760().method_14566(name);
        if (player == null) {
            player = server.addPlayer(name);
        }
        ClientPlayNetworking.connect(player);
        RECEIVED.clear();
        return player;
    }

    static MinecraftServer server() {
        return server;
    }

    @SuppressWarnings("unchecked")
    private static void start() {
        WarfareEventBus modBus = new WarfareEventBus();
        try {
            TaczNpcFireItems.BOOBY_TRAP_CORE.get();
        } catch (IllegalStateException notRegisteredYet) {
            TaczNpcFireItems.register(modBus);
        }
        TaczNpcFireNetwork.register(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        FabricClientPackets.initialize();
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
        server = new MinecraftServer(null);
        server.start();
    }

    /** The messages of the named packet type the client received since connect, oldest first. */
    static List<Object> received(String packetName) {
        return RECEIVED.stream().filter(message -> message.getClass().getSimpleName().equals(packetName)).toList();
    }

    /** The one message of the named packet type the client received since connect. */
    static Object receivedOnce(String packetName) {
        List<Object> messages = received(packetName);
        if (messages.size() != 1) {
            throw new AssertionError("expected one " + packetName + ", got " + messages.size() + " of " + RECEIVED);
        }
        return messages.get(0);
    }

    /** A field of a received message, read through its record accessor. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object message, String name) {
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
