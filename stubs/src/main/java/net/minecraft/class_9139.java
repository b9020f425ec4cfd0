// Stand-in for Minecraft (intermediary names): StreamCodec (class_9139), writes a value to a buffer
// and reads it back.
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
