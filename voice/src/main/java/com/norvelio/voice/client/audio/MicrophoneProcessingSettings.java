/*
 * Immutable microphone processing options; the compact constructor clamps every numeric field into
 * a fixed range, so each instance is in bounds, e.g. hangoverMillis 5000 becomes 1000 and
 * manualGainDb 30 becomes 24.
 */
package com.norvelio.voice.client.audio;

public record MicrophoneProcessingSettings(
        boolean automaticSensitivity,
        float manualGateDbFs,
        boolean automaticGain,
        float manualGainDb,
        float targetSpeechDbFs,
        boolean limiterEnabled,
        float limiterCeilingDbFs,
        int hangoverMillis
) {
    public MicrophoneProcessingSettings {
        manualGateDbFs = clamp(manualGateDbFs, -80f, -5f);
        manualGainDb = clamp(manualGainDb, -18f, 24f);
        targetSpeechDbFs = clamp(targetSpeechDbFs, -35f, -8f);
        limiterCeilingDbFs = clamp(limiterCeilingDbFs, -12f, -0.1f);
        hangoverMillis = Math.max(0, Math.min(1000, hangoverMillis));
    }

    /**
     * Automatic sensitivity and gain, a -20 dBFS speech target, limiter at -1 dBFS and 200 ms
     * hangover.
     */
    public static MicrophoneProcessingSettings defaults() {
        return new MicrophoneProcessingSettings(true, -42f, true, 0f, -20f, true, -1f, 200);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
