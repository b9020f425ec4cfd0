// Stand-in for Minecraft (intermediary names): FriendlyByteBuf (class_2540), a netty ByteBuf over
// another buffer's bytes, with the game's var-int, string, UUID and NBT encodings.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    private static final int DEFAULT_MAX_STRING_CHARS = 32767;
    private static final int MAX_VAR_INT_BYTES = 5;
    private static final int MAX_NBT_CHARS = 2 * 1024 * 1024;

    public class_2540(ByteBuf source) {
        super(source);
    }

    public class_2540 method_52964(boolean value) {
        writeBoolean(value);
        return this;
    }

    public class_2540 method_52997(int value) {
        writeByte(value);
        return this;
    }

    public class_2540 method_53002(int value) {
        writeInt(value);
        return this;
    }

    public class_2540 method_52974(long value) {
        writeLong(value);
        return this;
    }

    public class_2540 method_52941(float value) {
        writeFloat(value);
        return this;
    }

    public class_2540 method_52940(double value) {
        writeDouble(value);
        return this;
    }

    public class_2540 method_52977(ByteBuf source, int sourceIndex, int length) {
        writeBytes(source, sourceIndex, length);
        return this;
    }

    public class_2540 method_52952(int index, byte[] destination) {
        getBytes(index, destination);
        return this;
    }

    /** Seven bits a byte, low groups first, the high bit marking that another byte follows. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int index = 0; index < MAX_VAR_INT_BYTES; index++) {
            byte part = readByte();
            value |= (part & 0x7F) << (7 * index);
            if ((part & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public class_2540 method_10797(UUID value) {
        writeLong(value.getMostSignificantBits());
        writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    /** UTF-8 bytes after their var-int count; more than maxChars characters is refused. */
    public class_2540 method_10788(String value, int maxChars) {
        // Throws IllegalArgumentException, where Minecraft's FriendlyByteBuf throws netty's
        // EncoderException for a string over the limit.
        if (value.length() > maxChars) {
            throw new IllegalArgumentException("String too big (was " + value.length()
                    + " characters, max " + maxChars + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxUtf8Bytes(maxChars)) {
            throw new IllegalArgumentException("String too big (was " + bytes.length
                    + " bytes encoded, max " + maxUtf8Bytes(maxChars) + ")");
        }
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public class_2540 method_10814(String value) {
        return method_10788(value, DEFAULT_MAX_STRING_CHARS);
    }

    public String method_10800(int maxChars) {
        int length = method_10816();
        // Refusals in this method throw IllegalArgumentException, where the game throws netty's
        // DecoderException.
        if (length < 0 || length > maxUtf8Bytes(maxChars)) {
            throw new IllegalArgumentException("Received string of " + length
                    + " bytes, max " + maxUtf8Bytes(maxChars));
        }
        if (length > readableBytes()) {
            throw new IllegalArgumentException("Received string of " + length
                    + " bytes, only " + readableBytes() + " left");
        }
        String value = toString(readerIndex(), length, StandardCharsets.UTF_8);
        skipBytes(length);
        if (value.length() > maxChars) {
            throw new IllegalArgumentException("Received string of " + value.length()
                    + " characters, max " + maxChars);
        }
        return value;
    }

    /** A presence flag, then the tag as SNBT text (the stand-in's NBT wire form). */
    public class_2540 method_10794(class_2520 tag) {
        // Minecraft writes binary NBT instead, with a single zero byte for a null tag, so the game
        // cannot read this form.
        writeBoolean(tag != null);
        if (tag != null) {
            method_10788(tag.toString(), MAX_NBT_CHARS);
        }
        return this;
    }

    public class_2487 method_10798() {
        return readBoolean() ? class_2522.method_10718(method_10800(MAX_NBT_CHARS)) : null;
    }

    private static int maxUtf8Bytes(int maxChars) {
        return (int) Math.min(Integer.MAX_VALUE, maxChars * 3L);
    }
}
