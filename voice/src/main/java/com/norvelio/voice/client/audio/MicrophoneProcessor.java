/*
 * Turns each captured frame into a gain-adjusted, optionally limited frame plus a transmit
 * decision and telemetry. process measures the frame's RMS level in dBFS, compares it with a gate
 * threshold that is fixed or follows an adaptive noise floor, holds the gate open for a hangover
 * after speech, and moves a smoothed gain toward its target before applying it. Noise floor,
 * smoothed gain, hangover count and gate state are plain fields updated by each call, so each
 * frame's result depends on earlier frames; settings and telemetry are volatile for reading
 * elsewhere.
 */
package com.norvelio.voice.client.audio;

import com.norvelio.voice.api.protocol.ProtocolConstants;

public final class MicrophoneProcessor {
    private static final float MIN_DB = -96f;

    private volatile MicrophoneProcessingSettings settings = MicrophoneProcessingSettings.defaults();
    private volatile MicrophoneTelemetry telemetry = MicrophoneTelemetry.idle();
    /**
     * Starting at -58 dBFS gives an automatic threshold of -48 on the first frame.
     */
    private float noiseFloorDb = -58f;
    private float smoothedGainDb = 0f;
    private int hangoverFrames = 0;
    private boolean gateOpen = false;

    public ProcessedFrame process(short[] input, boolean gateRequired) {
        if (input.length != ProtocolConstants.PCM_SAMPLES_PER_FRAME) {
            throw new IllegalArgumentException("Expected exactly one 20ms microphone frame");
        }
        // Read once so a concurrent setSettings cannot change the settings partway through a
        // frame.
        MicrophoneProcessingSettings cfg = settings;
        float rmsDb = rmsDbFs(input);
        peakDbFs(input);

        // Automatic threshold sits 10 dB above the noise floor, kept within -52..-28; e.g. floor
        // -58 gives -48, floor -30 gives -20, clamped to -28.
        float threshold = cfg.automaticSensitivity()
                ? clamp(noiseFloorDb + 10f, -52f, -28f)
                : cfg.manualGateDbFs();

        boolean instantaneousVoice = rmsDb >= threshold;
        // The floor learns only from frames below the threshold, falling quickly (0.08) toward
        // quieter frames and rising slowly (0.015), with input clamped to -80..-25.
        if (!instantaneousVoice) {
            float alpha = rmsDb < noiseFloorDb ? 0.08f : 0.015f;
            noiseFloorDb += alpha * (clamp(rmsDb, -80f, -25f) - noiseFloorDb);
        }

        if (instantaneousVoice) {
            // Hangover in frames, at least one; with 20 ms frames, 200 ms gives 10, so the gate
            // stays open ten frames after speech ends.
            hangoverFrames = Math.max(1, cfg.hangoverMillis() / ProtocolConstants.PCM_FRAME_MILLIS);
            gateOpen = true;
        } else if (hangoverFrames > 0) {
            hangoverFrames--;
            gateOpen = true;
        } else {
            gateOpen = false;
        }

        // Automatic gain aims the RMS at the target within -6..+18 dB; e.g. target -20 and level
        // -32 give +12 dB.
        float desiredGainDb = cfg.automaticGain()
                ? clamp(cfg.targetSpeechDbFs() - rmsDb, -6f, 18f)
                : cfg.manualGainDb();
        // In automatic mode the gain adapts only on speech frames, so silence does not pump it up;
        // it falls fast (0.35) and rises slowly (0.08).
        if (!cfg.automaticGain() || instantaneousVoice) {
            float attack = desiredGainDb < smoothedGainDb ? 0.35f : 0.08f;
            smoothedGainDb += attack * (desiredGainDb - smoothedGainDb);
        }

        short[] output = applyGainAndLimiter(input, smoothedGainDb, cfg);
        float processedPeak = peakDbFs(output);
        // When no gate is required every frame is marked for transmit.
        boolean shouldTransmit = !gateRequired || gateOpen;
        telemetry = new MicrophoneTelemetry(rmsDb, processedPeak, noiseFloorDb, smoothedGainDb, instantaneousVoice, gateOpen);
        return new ProcessedFrame(output, shouldTransmit, telemetry);
    }

    /**
     * Above the ceiling the excess is squeezed by tanh, so output stays under ceiling plus 8%: at
     * -1 dBFS the ceiling is about 29205, capping near 31541. The final clamp still applies with
     * the limiter off.
     */
    private static short[] applyGainAndLimiter(short[] input, float gainDb, MicrophoneProcessingSettings cfg) {
        float gain = (float) Math.pow(10.0, gainDb / 20.0);
        float ceiling = dbToAmplitude(cfg.limiterCeilingDbFs()) * Short.MAX_VALUE;
        short[] out = new short[input.length];
        for (int i = 0; i < input.length; i++) {
            float value = input[i] * gain;
            if (cfg.limiterEnabled() && Math.abs(value) > ceiling) {
                float sign = Math.signum(value);
                float over = Math.abs(value) - ceiling;
                value = sign * (ceiling + (float) Math.tanh(over / Math.max(1f, ceiling * 0.15f)) * ceiling * 0.08f);
            }
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        }
        return out;
    }

    /**
     * Normalised to full scale 32768; max(1, length) keeps an empty array from dividing by zero.
     */
    private static float rmsDbFs(short[] input) {
        double sum = 0.0;
        for (short sample : input) {
            double normalized = sample / 32768.0;
            sum += normalized * normalized;
        }
        double rms = Math.sqrt(sum / Math.max(1, input.length));
        return amplitudeToDb(rms);
    }

    private static float peakDbFs(short[] input) {
        int max = 0;
        for (short sample : input) max = Math.max(max, Math.abs(sample));
        return amplitudeToDb(max / 32768.0);
    }

    private static float amplitudeToDb(double amplitude) {
        // Amplitudes at or below 1.58e-05, about -96 dB, return MIN_DB, which also keeps silence
        // out of log10(0).
        if (amplitude <= 1.58e-05) return MIN_DB;
        return (float) (20.0 * Math.log10(amplitude));
    }

    private static float dbToAmplitude(float db) {
        return (float) Math.pow(10.0, db / 20.0);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public void setSettings(MicrophoneProcessingSettings settings) {
        this.settings = settings == null ? MicrophoneProcessingSettings.defaults() : settings;
    }

    public MicrophoneProcessingSettings settings() {
        return settings;
    }

    public MicrophoneTelemetry telemetry() {
        return telemetry;
    }

    public record ProcessedFrame(short[] samples, boolean shouldTransmit, MicrophoneTelemetry telemetry) {
    }
}
