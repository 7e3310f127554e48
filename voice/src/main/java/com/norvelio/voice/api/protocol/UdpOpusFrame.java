package com.norvelio.voice.api.protocol;

import java.util.UUID;

/**
 * One 20 ms Opus voice frame, with the spatial values the listener applies.
 */
public record UdpOpusFrame(UUID sessionId, int sequence, long timestampMs, KingdomVoiceRoute route,
                           byte[] opusData, float pan, float gain, float muffling,
                           VoiceFilter voiceFilter) {
    /**
     * A speaker's own frame: centred, full gain, no muffling and no filter.
     */
    public static UdpOpusFrame source(UUID sessionId, int sequence, long timestampMs,
                                      KingdomVoiceRoute route, byte[] opusData) {
        // VoiceFilter.NONE has ordinal 0, so a source frame always carries a filter byte of 0 on
        // the wire.
        return new UdpOpusFrame(sessionId, sequence, timestampMs, route, opusData, 0f, 1f, 0f, VoiceFilter.NONE);
    }
}
