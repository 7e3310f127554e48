/*
 * Shared protocol values: version, magic numbers, UDP packet types, audio format, packet size
 * limits and plugin channel names.
 */
package com.norvelio.voice.api.protocol;

public final class ProtocolConstants {
    public static final int PROTOCOL_VERSION = 4;
    public static final int PLUGIN_MESSAGE_MAGIC = 0x47565631; // GVV1
    public static final String CONTROL_PREFIX = "GV1";
    public static final int UDP_PACKET_MAGIC = 0x47565531; // GVU1

    public static final byte UDP_AUDIO = 0x10;
    public static final byte UDP_KEEPALIVE = 0x11;
    public static final byte UDP_KEEPALIVE_ACK = 0x12;
    public static final byte UDP_OPUS_AUDIO = 0x13;

    public static final int PCM_SAMPLE_RATE = 16_000;
    public static final int PCM_CHANNELS = 1;
    public static final int PCM_FRAME_MILLIS = 20;
    /**
     * 16,000 samples per second times 20 ms, divided by 1000, gives 320 mono samples per frame.
     */
    public static final int PCM_SAMPLES_PER_FRAME = (PCM_SAMPLE_RATE * PCM_FRAME_MILLIS) / 1000;
    /**
     * With 20 ms frames, 24,000 bits per second averages 60 bytes per Opus packet, below the
     * 400-byte cap.
     */
    public static final int OPUS_TARGET_BITRATE = 24_000;
    public static final int OPUS_MAX_PACKET_BYTES = 400;
    /**
     * Three 20 ms frames buffer about 60 ms of audio.
     */
    public static final int JITTER_TARGET_FRAMES = 3;

    /** Upper bound on the size of a voice UDP packet. */
    public static final int MAX_UDP_PACKET_BYTES = 1_200;

    public static final String PLUGIN_CHANNEL = "glowpirevoice:control";
    public static final String HUD_CHANNEL = "glowpirevoice:hud";
    public static final String IDENTITY_CHANNEL = "glowpirevoice:identity";

    private ProtocolConstants() {
    }
}
