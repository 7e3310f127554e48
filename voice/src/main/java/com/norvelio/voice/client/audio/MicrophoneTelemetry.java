/*
 * Holds one snapshot of microphone level and gate readings, with a silent idle default and a 0..1
 * meter value.
 */
package com.norvelio.voice.client.audio;

/** Live microphone levels and gate state. */
public record MicrophoneTelemetry(
        float rmsDbFs,
        float peakDbFs,
        float noiseFloorDbFs,
        float appliedGainDb,
        boolean voiceActive,
        boolean gateOpen
) {
    public static MicrophoneTelemetry idle() {
        return new MicrophoneTelemetry(-96.0f, -96.0f, -60.0f, 0.0f, false, false);
    }

    /**
     * Maps -60..-6 dBFS linearly onto 0..1 and clamps it, so -33 dBFS gives 27/54 = 0.5 and idle's
     * -96 gives 0.
     */
    public float normalizedMeter() {
        float minDb = -60.0f;
        float maxDb = -6.0f;
        return Math.max(0.0f, Math.min(1.0f, (rmsDbFs - minDb) / (maxDb - minDb)));
    }
}
