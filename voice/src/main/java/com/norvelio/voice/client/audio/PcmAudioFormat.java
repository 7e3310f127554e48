/*
 * Builds the Java Sound formats for 16-bit signed little-endian PCM: mono for the microphone,
 * stereo for playback.
 */
package com.norvelio.voice.client.audio;

import com.norvelio.voice.api.protocol.ProtocolConstants;

import javax.sound.sampled.AudioFormat;

public final class PcmAudioFormat {
    private PcmAudioFormat() {
    }

    public static AudioFormat microphone() {
        return new AudioFormat(
                ProtocolConstants.PCM_SAMPLE_RATE,
                16,
                ProtocolConstants.PCM_CHANNELS,
                true,
                false
        );
    }

    public static AudioFormat playbackStereo() {
        return new AudioFormat(
                ProtocolConstants.PCM_SAMPLE_RATE,
                16,
                2,
                true,
                false
        );
    }

    /** Microphone format only; not for speaker lines. */
    public static AudioFormat javaSound() {
        return microphone();
    }

    /**
     * 640 bytes is 320 two-byte mono samples, and the stereo size of 1280 doubles that for two
     * channels.
     */
    public static int bytesPerFrame20ms() {
        return 640;
    }

    public static int stereoBytesPerFrame20ms() {
        return 1280;
    }
}
