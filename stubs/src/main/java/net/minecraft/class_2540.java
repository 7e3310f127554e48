/*
 * Keeps a plain byte array that doubles when full, instead of Minecraft's Netty-backed buffer.
 */
package net.minecraft;

import java.util.Arrays;

/**
 * Stand-in for Minecraft's packet byte buffer: bytes are written at the end and read from the
 * front.
 */
public class class_2540 {
    private byte[] bytes = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public class_2540 method_52979(byte[] target) {
        if (target.length > readableBytes()) {
            throw new IndexOutOfBoundsException("Not enough readable bytes: " + target.length + " > " + readableBytes());
        }
        System.arraycopy(bytes, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }

    public class_2540 method_52983(byte[] source) {
        if (writerIndex + source.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + source.length));
        }
        System.arraycopy(source, 0, bytes, writerIndex, source.length);
        writerIndex += source.length;
        return this;
    }
}
