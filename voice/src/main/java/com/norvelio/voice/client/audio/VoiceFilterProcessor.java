/*
 * Applies one per-sample voice effect chosen by VoiceFilter and keeps the effect's memory in a
 * State owned by the caller. Null and NONE pass the sample through.
 */
package com.norvelio.voice.client.audio;

import com.norvelio.voice.api.protocol.VoiceFilter;

public final class VoiceFilterProcessor {
    private VoiceFilterProcessor() {
    }

    public static final class State {
        float previous;
        /**
         * A ring buffer of 48 past samples for METALLIC; MUFFLED and WHISPER both use previous, so
         * its value carries over when the filter switches between them.
         */
        final float[] metallicDelay = new float[48];
        int metallicIndex;
    }

    public static float apply(float sample, VoiceFilter filter, State state) {
        if (filter == null || filter == VoiceFilter.NONE) {
            return sample;
        }
        return switch (filter) {
            case DISTORTED -> {
                float driven = sample * 1.85f;
                // The input is amplified by 1.85, clipped at ±14000 and scaled by 0.88, so the
                // output never goes past ±12320.
                float clipped = Math.max(-14000.0f, Math.min(14000.0f, driven));
                yield clipped * 0.88f;
            }
            case METALLIC -> {
                float delayed = state.metallicDelay[state.metallicIndex];
                state.metallicDelay[state.metallicIndex] = sample;
                state.metallicIndex = (state.metallicIndex + 1) % state.metallicDelay.length;
                yield sample * 0.72f + delayed * 0.28f;
            }
            case MUFFLED -> {
                state.previous += (sample - state.previous) * 0.14f;
                yield state.previous * 0.92f;
            }
            case WHISPER -> {
                // high is the sample minus the smoothed value from before this step's update, a
                // simple high-pass that is mixed back with the quieter sample.
                float high = sample - state.previous;
                state.previous += (sample - state.previous) * 0.32f;
                yield sample * 0.45f + high * 0.70f;
            }
            case NONE -> sample;
        };
    }
}
