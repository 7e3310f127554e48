package com.norvelio.voice.api.protocol;

import java.util.UUID;

/**
 * One 20 ms PCM voice frame, with the spatial values the listener applies.
 */
public record UdpAudioFrame(UUID sessionId, int sequence, long timestampMs, KingdomVoiceRoute route,
                            short[] pcmSamples, float pan, float gain, float muffling,
                            VoiceFilter voiceFilter) {
    /**
     * A speaker's own frame: centred, full gain, no muffling and no filter.
     */
    public static UdpAudioFrame source(UUID sessionId, int sequence, long timestampMs,
                                       KingdomVoiceRoute route, short[] pcmSamples) {
        // The samples array is kept as given, not copied, and record equality compares it by
        // reference, not by content.
        return new UdpAudioFrame(sessionId, sequence, timestampMs, route, pcmSamples, 0f, 1f, 0f, VoiceFilter.NONE);
    }
}
