/*
 * Sends two server-to-client effect messages: an alert-icon state for an NPC, and a positional
 * event sound for one player. register stores the channel in a static field and gives the
 * registrar each record's encode, decode and handle, so it must run before either send method uses
 * that channel. On receipt, each handle schedules a call into TaczNpcFireNetworkClientBridge with
 * the decoded fields. Value ranges are enforced in two places: sendAlertIcon clamps its state
 * before sending, and the EventSoundPacket constructor clamps its values each time a packet is
 * built.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public final class TaczNpcFireFxPackets {
    /**
     * The same limit is passed to the string write in encode and the string read in decode, so
     * both sides agree on the maximum sound id length.
     */
    private static final int MAX_SOUND_ID_CHARS = 256;
    private static SimpleChannel channel;

    private TaczNpcFireFxPackets() {
    }

    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel networkChannel) {
        channel = networkChannel;
        // The registrar numbers messages in call order, so this order fixes the ids of these two
        // packets. Reordering the calls changes which id each packet gets.
        registrar.register(
            AlertIconStatePacket.class,
            AlertIconStatePacket::encode,
            AlertIconStatePacket::decode,
            AlertIconStatePacket::handle,
            NetworkDirection.PLAY_TO_CLIENT
        );
        registrar.register(
            EventSoundPacket.class,
            EventSoundPacket::encode,
            EventSoundPacket::decode,
            EventSoundPacket::handle,
            NetworkDirection.PLAY_TO_CLIENT
        );
    }

    public static void sendAlertIcon(class_1309 npc, int alertState) {
        if (npc == null) {
            return;
        }
        // Clamps the state to 0..4: 7 becomes 4, and -2 becomes 0. The decoded value is not
        // clamped again on the receiving side.
        int clean = Math.max(0, Math.min(4, alertState));
        channel.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> npc),
            new AlertIconStatePacket(npc.method_5628(), clean)
        );
    }

    public static void sendEventSound(class_3222 player, String soundId, float volume, float pitch, int mode,
        double x, double y, double z, float range) {
        // Null or blank ids are dropped here, so the empty-string fallback in the record
        // constructor is not reached from this path.
        if (player == null || soundId == null || soundId.isBlank()) {
            return;
        }
        channel.send(
            PacketDistributor.PLAYER.with(() -> player),
            new EventSoundPacket(soundId, volume, pitch, mode, x, y, z, range)
        );
    }

    private record AlertIconStatePacket(int entityId, int alertState) {
        /**
         * Writes entityId then alertState, the same order in which decode reads its two ints.
         * Changing one side without the other swaps the fields.
         */
        static void encode(AlertIconStatePacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            buffer.method_53002(packet.alertState);
        }

        static AlertIconStatePacket decode(class_9129 buffer) {
            return new AlertIconStatePacket(buffer.readInt(), buffer.readInt());
        }

        static void handle(AlertIconStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The bridge call goes through the context's work queue instead of running directly in
            // this handler.
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.alertIcon(packet.entityId, packet.alertState));
            context.setPacketHandled(true);
        }
    }

    private record EventSoundPacket(
        String soundId,
        float volume,
        float pitch,
        int mode,
        double x,
        double y,
        double z,
        float range
    ) {
        /**
         * Runs on every construction, including inside decode, so values arriving from the network
         * are clamped again. Volume 20 becomes 16, pitch 0 becomes 0.05, mode 2 becomes 0, and
         * range 200 becomes 128.
         */
        private EventSoundPacket {
            soundId = soundId == null ? "" : soundId;
            volume = Math.max(0.0f, Math.min(16.0f, volume));
            pitch = Math.max(0.05f, Math.min(4.0f, pitch));
            mode = mode == 1 ? 1 : 0;
            range = Math.max(0.0f, Math.min(128.0f, range));
        }

        /**
         * The write order must match the argument order in decode: id, volume, pitch, mode, x, y,
         * z, range.
         */
        static void encode(EventSoundPacket packet, class_9129 buffer) {
            buffer.method_10788(packet.soundId, MAX_SOUND_ID_CHARS);
            buffer.method_52941(packet.volume);
            buffer.method_52941(packet.pitch);
            buffer.method_53002(packet.mode);
            buffer.method_52940(packet.x);
            buffer.method_52940(packet.y);
            buffer.method_52940(packet.z);
            buffer.method_52941(packet.range);
        }

        static EventSoundPacket decode(class_9129 buffer) {
            return new EventSoundPacket(
                buffer.method_10800(MAX_SOUND_ID_CHARS),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readInt(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat()
            );
        }

        static void handle(EventSoundPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.eventSound(
                packet.soundId,
                packet.volume,
                packet.pitch,
                packet.mode,
                packet.x,
                packet.y,
                packet.z,
                packet.range
            ));
            context.setPacketHandled(true);
        }
    }
}
