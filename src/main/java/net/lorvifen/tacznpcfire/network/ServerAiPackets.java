/*
 * Keeps clients in step with a server-wide AI policy bitmask. A client Request either asks for the
 * current mask or, with save set, proposes a new one. The server handler answers with a Snapshot
 * that holds the current mask and whether that recipient may edit it. After a successful save,
 * every player in the server's player list gets a fresh Snapshot. register must run first, since
 * the send methods use the stored channel.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public final class ServerAiPackets {
    private static SimpleChannel channel;

    private ServerAiPackets() {
    }

    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel networkChannel) {
        channel = networkChannel;
        registrar.register(Request.class, Request::encode, Request::decode, Request::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(Snapshot.class, Snapshot::encode, Snapshot::decode, Snapshot::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    public static void request() {
        // With save false the mask is ignored, so 0 is only filler.
        channel.sendToServer(new Request(false, 0));
    }
    public static void save(ServerAiPolicy value) {
        channel.sendToServer(new Request(true, value.allowedMask()));
    }
    /**
     * Each Snapshot's editable flag comes from that recipient's own method_5687(2) check, so
     * players in the same broadcast can get different flags.
     */
    public static void send(class_3222 player) {
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new Snapshot(ServerAiSettings.current().allowedMask(),
                        player.method_5687(2)));
    }

    private record Request(boolean save, int mask) {
        static void encode(Request packet, class_9129 buffer) {
            buffer.method_52964(packet.save);
            buffer.method_53002(packet.mask);
        }
        static Request decode(class_9129 buffer) {
            return new Request(buffer.readBoolean(), buffer.readInt());
        }
        static void handle(Request packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) return;
                if (packet.save) {
                    // A save is refused if the sender fails method_5687(2), or if the mask has any
                    // bit set that ALL_MASK lacks. The sender then gets a notice and a fresh
                    // Snapshot, so the client falls back to the stored mask.
                    if (!player.method_5687(2)
                            || (packet.mask & ~ServerAiPolicy.ALL_MASK) != 0) {
                        player.method_7353(TaczNpcFireText.translatable(
                                "screen.tacznpcfire.server_ai.read_only"), false);
                        send(player);
                        return;
                    }
                    boolean saved = ServerAiSettings.save(new ServerAiPolicy(packet.mask),
                            player.method_5682());
                    // The sender is told whether the save succeeded. A failed save falls through
                    // to the single send below, so only the sender is refreshed.
                    player.method_7353(TaczNpcFireText.translatable(saved
                            ? "screen.tacznpcfire.server_ai.saved"
                            : "screen.tacznpcfire.server_ai.save_failed"), false);
                    if (saved) {
                        // After a successful save, every player in this list gets a Snapshot. The
                        // return then skips the extra send to the sender below.
                        for (class_3222 recipient : player.method_5682().method_3760().method_14571()) {
                            send(recipient);
                        }
                        return;
                    }
                }
                send(player);
            });
            context.setPacketHandled(true);
        }
    }

    private record Snapshot(int mask, boolean editable) {
        static void encode(Snapshot packet, class_9129 buffer) {
            buffer.method_53002(packet.mask);
            buffer.method_52964(packet.editable);
        }
        static Snapshot decode(class_9129 buffer) {
            return new Snapshot(buffer.readInt(), buffer.readBoolean());
        }
        /**
         * Runs on the client and passes the mask and the editable flag to the client bridge.
         */
        static void handle(Snapshot packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.serverAiPolicy(packet.mask, packet.editable));
            context.setPacketHandled(true);
        }
    }
}
