// Stand-in for Fabric API: ClientPlayNetworking, the client's payload receivers and sends to the
// server. The in-JVM client plays as one server player: connect(player) joins it to the server
// (client level and local player, then JOIN), after which payloads travel both ways through their
// registered codecs; disconnect() leaves (both DISCONNECT events).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static class_3244 connection;

    /** False when the type already has a receiver. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                      PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The receiver the type had, now removed; null when it had none. */
    public static PlayPayloadHandler<?> unregisterGlobalReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.remove(type);
    }

    public static void send(class_8710 payload) {
        class_3244 current = connection;
        if (current == null) {
            throw new IllegalStateException("Cannot send payloads when not in game");
        }
        class_3222 player = current.field_14140;
        ServerPlayNetworking.receive(player,
                PayloadTypeRegistry.playC2S().transfer(payload, player.method_5682().method_30611()));
    }

    /**
     * Stand-in: the in-JVM client joins the server as this player (a disconnect comes first): the
     * client gets its level and local player, then the server's JOIN fires.
     */
    public static void connect(class_3222 player) {
        disconnect();
        class_310 client = class_310.method_1551();
        client.field_1687 = new class_638(player.method_37908());
        client.field_1724 = new class_746(client.field_1687, new class_634(), player);
        connection = new class_3244(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection,
                payload -> ServerPlayNetworking.send(player, payload), player.method_5682());
    }

    /** Stand-in: the in-JVM client leaves; does nothing when it is not connected. */
    public static void disconnect() {
        class_3244 current = connection;
        if (current == null) {
            return;
        }
        connection = null;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(current, current.field_14140.method_5682());
        class_310 client = class_310.method_1551();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        client.field_1724 = null;
        client.field_1687 = null;
    }

    /** Stand-in: whether the in-JVM client plays as this server player. */
    public static boolean isPlayingAs(class_3222 player) {
        class_3244 current = connection;
        return current != null && current.field_14140 == player;
    }

    /** Stand-in: hands a payload that arrived from the server to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload) {
        var handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler != null) {
            handler.receive(payload, new Context(class_310.method_1551()));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client) {
    }
}
