/*
 * Turns one received mono frame into little-endian interleaved stereo bytes. Each sample passes
 * through the frame's voice filter, then a one-pole low-pass set by muffling, then left and right
 * gains taken from pan and gain. State keeps both filters' memory from one frame to the next.
 */
package com.norvelio.voice.client.audio;

import com.norvelio.voice.api.protocol.UdpAudioFrame;

public final class SpatialPcmProcessor {
    private SpatialPcmProcessor() {
    }

    /**
     * Filter memory of one output stream, carried from each frame to the next.
     */
    public static final class State {
        float filtered;
        final VoiceFilterProcessor.State voiceFilter = new VoiceFilterProcessor.State();
    }

    /** Converts mono PCM into interleaved stereo PCM (L,R) with constant-power panning. */
    public static byte[] toStereoLittleEndian(UdpAudioFrame frame, State state) {
        short[] input = frame.pcmSamples();
        byte[] out = new byte[input.length * 4];
        float pan = Math.max(-1.0f, Math.min(1.0f, frame.pan()));
        // Pan -1..1 maps to an angle of 0..π/2, so pan 0 gives cos = sin ≈ 0.707 on both sides and
        // pan -1 sends all of the signal left.
        double angle = (pan + 1.0) * Math.PI / 4.0;
        float leftGain = (float) Math.cos(angle) * frame.gain();
        float rightGain = (float) Math.sin(angle) * frame.gain();
        // Muffling 0 gives alpha 1, which passes samples unchanged; muffling 1 gives alpha 0.12,
        // which smooths heavily.
        float alpha = 1.0f - 0.88f * frame.muffling();
        float filtered = state.filtered;
        VoiceFilterProcessor.State voiceFilterState = state.voiceFilter;

        int j = 0;
        for (short sample : input) {
            float voiceFiltered = VoiceFilterProcessor.apply(sample, frame.voiceFilter(), voiceFilterState);
            filtered += alpha * (voiceFiltered - filtered);
            short left = clamp16(Math.round(filtered * leftGain));
            short right = clamp16(Math.round(filtered * rightGain));
            out[j++] = (byte) (left & 0xFF);
            out[j++] = (byte) ((left >>> 8) & 0xFF);
            out[j++] = (byte) (right & 0xFF);
            out[j++] = (byte) ((right >>> 8) & 0xFF);
        }
        state.filtered = filtered;
        return out;
    }

    /**
     * The rounded product can go past 16 bits when gain is above 1, so it is clamped instead of
     * wrapping.
     */
    private static short clamp16(int value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }
}
