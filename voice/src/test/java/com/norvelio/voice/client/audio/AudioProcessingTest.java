/*
 * Checks the client audio chain: the microphone gate and its hangover, the limiter, each voice
 * filter, and the carry-over of spatial filter state between frames. Every test feeds synthetic 20
 * ms frames and asserts on the shape of the output rather than on exact sample values.
 */
package com.norvelio.voice.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvelio.voice.api.protocol.KingdomVoiceRoute;
import com.norvelio.voice.api.protocol.UdpAudioFrame;
import com.norvelio.voice.api.protocol.VoiceFilter;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AudioProcessingTest {
    /**
     * 320 samples of a 440 Hz sine at 16 kHz make one 20 ms frame; the amplitude is a fraction of
     * full scale, so 0.5 peaks near 16_384.
     */
    private static short[] tone(double amplitude) {
        short[] samples = new short[320];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * 440 * i / 16_000.0));
        }
        return samples;
    }

    @Test
    void gateOpensOnSpeechHoldsForHangoverAndClosesOnSilence() {
        MicrophoneProcessor processor = new MicrophoneProcessor();
        short[] silence = new short[320];
        // With voice activation on (true), 20 silent frames never open the gate.
        for (int i = 0; i < 20; i++) assertFalse(processor.process(silence, true).shouldTransmit());
        MicrophoneProcessor.ProcessedFrame speech = processor.process(tone(0.1), true);
        assertTrue(speech.shouldTransmit());
        assertTrue(speech.telemetry().voiceActive());
        // The default 200 ms hangover keeps ten silent frames open.
        for (int i = 0; i < 10; i++) assertTrue(processor.process(silence, true).shouldTransmit(), "hangover frame " + i);
        // The eleventh silent frame, 220 ms after the speech, closes the gate.
        MicrophoneProcessor.ProcessedFrame closed = processor.process(silence, true);
        assertFalse(closed.shouldTransmit());
        assertFalse(closed.telemetry().gateOpen());
        // Push-to-talk does not gate.
        assertTrue(processor.process(silence, false).shouldTransmit());
    }

    @Test
    void limiterBoundsTheOutput() {
        MicrophoneProcessor processor = new MicrophoneProcessor();
        // Only the sixth argument differs between the two processors, so it switches the limiter,
        // and -6f is the ceiling in dB used below.
        processor.setSettings(new MicrophoneProcessingSettings(true, -42f, false, 24f, -20f, true, -6f, 200));
        short[] out = processor.process(tone(0.5), false).samples();
        int peak = 0;
        for (short s : out) peak = Math.max(peak, Math.abs(s));
        // 10^(-6/20) ≈ 0.501, so the ceiling is about 16_422; the limited peak must land between
        // 0.95 and 1.08 times that, plus one.
        float ceiling = (float) Math.pow(10, -6 / 20.0) * Short.MAX_VALUE;
        assertTrue(peak > ceiling * 0.95f, "gain applied");
        assertTrue(peak <= ceiling * 1.08f + 1, "peak " + peak + " above ceiling " + ceiling);

        MicrophoneProcessor unlimited = new MicrophoneProcessor();
        unlimited.setSettings(new MicrophoneProcessingSettings(true, -42f, false, 24f, -20f, false, -6f, 200));
        int unlimitedPeak = 0;
        for (short s : unlimited.process(tone(0.5), false).samples()) unlimitedPeak = Math.max(unlimitedPeak, Math.abs(s));
        // Without the limiter, the same gain pushes the peak past 1.15 × ceiling, about 18_885,
        // which shows the bound comes from the limiter.
        assertTrue(unlimitedPeak > ceiling * 1.15f, "without the limiter the peak passes the ceiling");
    }

    @Test
    void voiceFiltersChangeTheSignalAndNonePassesThrough() {
        short[] input = tone(0.3);
        for (VoiceFilter filter : VoiceFilter.values()) {
            // A fresh State for each filter keeps one filter's history out of the next.
            VoiceFilterProcessor.State state = new VoiceFilterProcessor.State();
            boolean changed = false;
            for (short sample : input) {
                float out = VoiceFilterProcessor.apply(sample, filter, state);
                if (filter == VoiceFilter.NONE) assertEquals(sample, out);
                changed |= Math.abs(out - sample) > 1f;
            }
            assertEquals(filter != VoiceFilter.NONE, changed, filter.name());
        }
        // A null filter passes the sample through unchanged, just like NONE.
        assertEquals(1234f, VoiceFilterProcessor.apply(1234f, null, new VoiceFilterProcessor.State()));
    }

    @Test
    void spatialFiltersCarryTheirStateFromFrameToFrame() {
        short[] level = new short[320];
        Arrays.fill(level, (short) 10_000);
        UdpAudioFrame frame = new UdpAudioFrame(UUID.randomUUID(), 0, 0L, KingdomVoiceRoute.PROXIMITY, level,
                0f, 1f, 1f, VoiceFilter.MUFFLED);
        SpatialPcmProcessor.State state = new SpatialPcmProcessor.State();
        // Both calls share one State, as consecutive frames from one speaker would.
        byte[] first = SpatialPcmProcessor.toStereoLittleEndian(frame, state);
        byte[] second = SpatialPcmProcessor.toStereoLittleEndian(frame, state);
        // A muffled step rises smoothly: the second frame starts where the first ended.
        short lastLeft = (short) ((first[first.length - 4] & 0xFF) | (first[first.length - 3] << 8));
        short nextLeft = (short) ((second[0] & 0xFF) | (second[1] << 8));
        assertTrue(nextLeft >= lastLeft, nextLeft + " after " + lastLeft);
    }
}
