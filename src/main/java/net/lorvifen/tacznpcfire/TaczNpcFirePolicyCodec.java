/*
 * Serializes a policy snapshot into a frame and turns that frame into Base64 text. The frame is a
 * header of magic, version and body length, followed by the snapshot bytes. Decoding checks the
 * header, caps sizes, and rejects unread bytes both inside the frame and after it. So a snapshot
 * whose read consumes a different byte count than its write fails with an exception. The same
 * round trip backs copy, copyInto and signature, and registry access comes from the running server
 * when there is one.
 */
package net.lorvifen.tacznpcfire;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Base64;

import net.lorvifen.warfare.fabric.platform.ServerLifecycleHooks;
import net.minecraft.class_5455;
import net.minecraft.class_7923;
import net.minecraft.class_9129;
import net.minecraft.server.MinecraftServer;

public final class TaczNpcFirePolicyCodec {
    /** Frame magic: ASCII "TNPF". */
    private static final int FRAME_MAGIC = 0x544E5046;

    /** Current policy frame format version. */
    public static final int FRAME_VERSION = 2;

    /** Upper bound for a policy frame or payload, guarding against corrupted data. */
    private static final int MAX_FRAME_BYTES = 4 * 1024 * 1024;

    private TaczNpcFirePolicyCodec() {}

    public static void writeFramed(class_9129 target, TaczNpcFirePolicySnapshot source) {
        if (target == null || source == null) {
            throw new IllegalArgumentException("Policy target and snapshot are required");
        }
        // The body is written to a scratch buffer first, so its length is known before the header
        // is written. The scratch buffer shares the target's method_56349() value and is released
        // in finally.
        class_9129 body = new class_9129(Unpooled.buffer(), target.method_56349());
        try {
            source.write(body);
            int length = body.readableBytes();
            // This check runs before any header byte is written, so a rejected snapshot leaves
            // target untouched.
            if (length <= 0 || length > MAX_FRAME_BYTES) {
                throw new IllegalArgumentException("Policy frame size is invalid: " + length);
            }
            target.method_53002(FRAME_MAGIC);
            target.method_53002(FRAME_VERSION);
            target.method_53002(length);
            target.method_52977(body, body.readerIndex(), length);
        } finally {
            body.release();
        }
    }

    public static TaczNpcFirePolicySnapshot readFramed(class_9129 source) {
        // Integer.BYTES * 3 is the 12-byte header, so a shorter buffer fails before anything is
        // read.
        if (source == null || source.readableBytes() < Integer.BYTES * 3) {
            throw new IllegalArgumentException("Policy frame header is missing");
        }
        int magic = source.readInt();
        if (magic != FRAME_MAGIC) {
            throw new IllegalArgumentException("Unsupported policy frame magic");
        }
        int version = source.readInt();
        if (version != FRAME_VERSION) {
            throw new IllegalArgumentException("Unsupported policy frame version: " + version);
        }
        int length = source.readInt();
        // length is also checked against the bytes left. For example, a header claiming 100 bytes
        // with only 40 remaining is rejected instead of being over-read.
        if (length <= 0 || length > MAX_FRAME_BYTES || length > source.readableBytes()) {
            throw new IllegalArgumentException("Policy frame length is invalid: " + length);
        }
        // The retained slice shares source's bytes and moves source's reader past the frame.
        // Releasing body in finally drops only the extra retain that the slice took.
        ByteBuf slice = source.readRetainedSlice(length);
        class_9129 body = new class_9129(slice, source.method_56349());
        try {
            TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicySnapshot.read(body);
            // Bytes left inside the frame mean read and write disagree on layout, so they are an
            // error. Bytes after the frame are left for the caller.
            if (body.isReadable()) {
                throw new IllegalArgumentException("Policy frame contains " + body.readableBytes()
                        + " trailing bytes");
            }
            return snapshot;
        } finally {
            body.release();
        }
    }

    public static String encodePayload(TaczNpcFirePolicySnapshot source) {
        class_9129 buffer = new class_9129(Unpooled.buffer(), standaloneRegistryAccess());
        try {
            writeFramed(buffer, source);
            return Base64.getEncoder().encodeToString(readBytes(buffer));
        } finally {
            buffer.release();
        }
    }

    public static TaczNpcFirePolicySnapshot decodePayload(String encoded) {
        return decodePayloadBytes(decodeBase64(encoded), true);
    }

    /** Reads a policy payload that was stored without the frame header. */
    public static TaczNpcFirePolicySnapshot decodeLegacyPayload(String encoded) {
        return decodePayloadBytes(decodeBase64(encoded), false);
    }

    /** Creates an independent policy DTO by performing an encode/decode round-trip. */
    public static TaczNpcFirePolicySnapshot copy(TaczNpcFirePolicySnapshot source) {
        if (source == null) {
            throw new IllegalArgumentException("Policy source is required");
        }
        return decodePayload(encodePayload(source));
    }

    /** Copies source public fields into destination while preserving destination identity. */
    public static void copyInto(TaczNpcFirePolicySnapshot source, TaczNpcFirePolicySnapshot destination) {
        if (destination == null) {
            throw new IllegalArgumentException("Policy destination is required");
        }
        // destination receives the field values of a freshly decoded copy rather than values read
        // from source directly.
        TaczNpcFirePolicySnapshot copied = copy(source);
        try {
            // getFields returns only public fields, including inherited ones. Static and final
            // fields are skipped, so anything else on destination keeps its old value.
            for (Field field : TaczNpcFirePolicySnapshot.class.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                field.set(destination, field.get(copied));
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not copy policy DTO", exception);
        }
    }

    /** Content signature of a policy: its encoded payload. */
    public static String signature(TaczNpcFirePolicySnapshot source) {
        return encodePayload(source);
    }

    private static TaczNpcFirePolicySnapshot decodePayloadBytes(byte[] bytes, boolean framed) {
        // A null or blank string decodes to zero bytes and fails here, as does anything over
        // MAX_FRAME_BYTES.
        if (bytes.length <= 0 || bytes.length > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("Policy payload size is invalid: " + bytes.length);
        }
        class_9129 buffer = new class_9129(Unpooled.wrappedBuffer(bytes), standaloneRegistryAccess());
        try {
            TaczNpcFirePolicySnapshot snapshot = framed
                    ? readFramed(buffer)
                    : TaczNpcFirePolicySnapshot.read(buffer);
            // This check applies in both modes. For framed input it catches bytes after the frame,
            // and for legacy input it catches bytes the unframed read left over.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Policy payload contains "
                        + buffer.readableBytes() + " trailing bytes");
            }
            return snapshot;
        } finally {
            buffer.release();
        }
    }

    private static byte[] decodeBase64(String encoded) {
        try {
            // Only leading and trailing whitespace is trimmed, and invalid Base64 is rethrown with
            // a policy-specific message.
            return Base64.getDecoder().decode(encoded == null ? "" : encoded.trim());
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Policy payload is not valid Base64", exception);
        }
    }

    /**
     * When no server is running, this falls back to class_5455.method_40302 over
     * class_7923.field_41167, so encode and decode still have a registry access to use.
     */
    private static class_5455 standaloneRegistryAccess() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            return server.method_30611();
        }
        return class_5455.method_40302(class_7923.field_41167);
    }

    /**
     * Copies the readable bytes, starting at readerIndex, into a new array. For encodePayload
     * these are exactly the header and body that writeFramed wrote.
     */
    private static byte[] readBytes(class_9129 buffer) {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.method_52952(buffer.readerIndex(), bytes);
        return bytes;
    }
}
