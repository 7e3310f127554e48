package net.minecraft;

/**
 * Stand-in for Minecraft's packet codec: reads a value from a buffer and writes it to one.
 */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
