// Stand-in for Fabric API: PayloadTypeRegistry, the codec of each play payload type, one registry
// for each direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;
import net.minecraft.class_2540;
import net.minecraft.class_5455;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>("serverbound");
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>("clientbound");

    private final String direction;
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ? extends class_8710>> codecs =
            new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Payload type " + id.comp_2242() + " is already registered " + direction);
        }
    }

    /**
     * Stand-in for the wire: writes the payload with its registered codec, then reads those bytes
     * back into the payload the other side receives. Bytes left unread are refused, as the game
     * refuses a packet larger than its codec reads.
     */
    @SuppressWarnings("unchecked")
    public class_8710 transfer(class_8710 payload, class_5455 registries) {
        var codec = (class_9139<class_9129, class_8710>) codecs.get(payload.method_56479());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.method_56479().comp_2242()
                    + " is not registered " + direction);
        }
        byte[] bytes;
        class_9129 out = new class_9129(Unpooled.buffer(), registries);
        try {
            codec.encode(out, payload);
            bytes = new byte[out.readableBytes()];
            out.readBytes(bytes);
        } finally {
            out.release();
        }
        class_9129 in = new class_9129(Unpooled.wrappedBuffer(bytes), registries);
        try {
            class_8710 received = codec.decode(in);
            if (in.isReadable()) {
                throw new IllegalArgumentException("Payload " + payload.method_56479().comp_2242()
                        + " was larger than expected, found " + in.readableBytes() + " bytes extra");
            }
            return received;
        } finally {
            in.release();
        }
    }
}
