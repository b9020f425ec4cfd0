/*
 * Wraps one SimpleChannel and registers message types on it, giving them ids from 0 upward in call
 * order.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_9129;

/**
 * Registers payload codecs and handlers on one channel.
 *
 * <p>Packet ids are assigned in registration order.
 */
public final class TaczNpcFirePacketRegistrar {
    private final SimpleChannel channel;
    /**
     * The id for the next registration, which also equals the number of registrations so far.
     */
    private int nextId;

    public TaczNpcFirePacketRegistrar(SimpleChannel channel) {
        this.channel = channel;
    }

    public <T> void register(
        Class<T> type,
        BiConsumer<T, class_9129> encoder,
        Function<class_9129, T> decoder,
        BiConsumer<T, Supplier<NetworkEvent.Context>> handler,
        NetworkDirection direction
    ) {
        // The id is read, then incremented. The direction is wrapped with Optional.of, so a null
        // direction throws here instead of registering the message.
        this.channel.registerMessage(this.nextId++, type, encoder, decoder, handler, Optional.of(direction));
    }

    /**
     * After n register calls this returns n, which is also the id the next message would receive.
     */
    public int packetCount() {
        return this.nextId;
    }
}
