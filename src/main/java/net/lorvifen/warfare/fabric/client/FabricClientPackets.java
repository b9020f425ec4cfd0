/*
 * Connects every SimpleChannel to Fabric client networking: outgoing sends go through
 * ClientPlayNetworking.send, and each channel's clientbound type gets a global receiver that
 * passes the packet and client to that channel.
 */
package net.lorvifen.warfare.fabric.client;

import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class FabricClientPackets {
    public static void initialize() {
        SimpleChannel.installClientSender(ClientPlayNetworking::send);

        // Only channels returned by channels() when initialize runs get a receiver here.
        for (SimpleChannel channel : SimpleChannel.channels()) {
            ClientPlayNetworking.registerGlobalReceiver(
                    channel.clientboundType(),
                    (packet, context) -> channel.receiveClient(packet, context.client())
            );
        }
    }
}
