package com.norvelio.voice.client.audio;

/**
 * Conversion between 16-bit little-endian PCM bytes and samples.
 */
public final class PcmCodec {
    private PcmCodec() {
    }

    /**
     * Reads length / 2 samples from the start of bytes; an odd last byte is ignored.
     */
    public static short[] littleEndianBytesToShorts(byte[] bytes, int length) {
        // length must not exceed bytes.length, or the loop throws ArrayIndexOutOfBoundsException.
        short[] samples = new short[length / 2];
        for (int i = 0; i < samples.length; i++) {
            // The low byte is masked to stop sign extension, and the high byte keeps its sign. For
            // example, bytes 0x34, 0x12 give 0x1234.
            samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return samples;
    }
}
