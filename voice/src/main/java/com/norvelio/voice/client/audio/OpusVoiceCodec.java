/*
 * Wraps the Concentus Opus library. One shared encoder turns fixed-size PCM frames into compressed
 * packets. Each DecoderState owns its own decoder, because an Opus decoder carries history from
 * one packet to the next and so needs one instance per incoming stream. The encode and decode
 * methods are synchronized, so one instance can be called from several threads.
 */
package com.norvelio.voice.client.audio;

import com.norvelio.voice.api.protocol.ProtocolConstants;

import java.util.Arrays;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

public final class OpusVoiceCodec {
    private final OpusEncoder encoder;

    public OpusVoiceCodec() {
        try {
            // Any setup error is rethrown unchecked, so the constructor either returns a ready
            // encoder or fails outright.
            this.encoder = new OpusEncoder(ProtocolConstants.PCM_SAMPLE_RATE, ProtocolConstants.PCM_CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP);
            this.encoder.setBitrate(ProtocolConstants.OPUS_TARGET_BITRATE);
            this.encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
            this.encoder.setComplexity(5);
        } catch (OpusException e) {
            throw new IllegalStateException("Failed to initialize Opus encoder", e);
        }
    }

    public synchronized byte[] encode(short[] pcm) {
        // Only input of exactly one frame is accepted, and it is checked before the encoder is
        // touched.
        if (pcm.length != ProtocolConstants.PCM_SAMPLES_PER_FRAME) {
            throw new IllegalArgumentException("Expected 20ms PCM frame");
        }
        // The buffer is sized to the protocol's largest packet, and the copy below trims it to the
        // n bytes the encoder wrote.
        byte[] out = new byte[ProtocolConstants.OPUS_MAX_PACKET_BYTES];
        try {
            int n = encoder.encode(pcm, 0, pcm.length, out, 0, out.length);
            return Arrays.copyOf(out, n);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus encode failed", e);
        }
    }

    public static final class DecoderState {
        private final OpusDecoder decoder;

        public DecoderState() {
            try {
                this.decoder = new OpusDecoder(ProtocolConstants.PCM_SAMPLE_RATE, ProtocolConstants.PCM_CHANNELS);
            } catch (OpusException e) {
                throw new IllegalStateException("Failed to initialize Opus decoder", e);
            }
        }

        public synchronized short[] decode(byte[] opus) {
            short[] pcm = new short[ProtocolConstants.PCM_SAMPLES_PER_FRAME];
            try {
                int samples = decoder.decode(opus, 0, opus.length, pcm, 0, pcm.length, false);
                // A packet that decodes to fewer samples than a full frame comes back trimmed, not
                // padded.
                return samples == pcm.length ? pcm : Arrays.copyOf(pcm, samples);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus decode failed", e);
            }
        }

        public synchronized short[] concealLostFrame() {
            short[] pcm = new short[ProtocolConstants.PCM_SAMPLES_PER_FRAME];
            try {
                // A null packet asks Opus to conceal a lost frame from the decoder's history; if
                // that fails, the zero-filled array is returned as silence.
                int samples = decoder.decode(null, 0, 0, pcm, 0, pcm.length, false);
                return samples == pcm.length ? pcm : Arrays.copyOf(pcm, samples);
            } catch (OpusException ignored) {
                return pcm;
            }
        }
    }
}
