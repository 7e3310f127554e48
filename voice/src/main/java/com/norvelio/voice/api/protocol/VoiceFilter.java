package com.norvelio.voice.api.protocol;

/**
 * Voice effect the listener applies to a speaker's audio.
 */
public enum VoiceFilter {
    /**
     * The wire value is the ordinal, so reordering constants changes what peers decode.
     */
    NONE,
    DISTORTED,
    METALLIC,
    MUFFLED,
    WHISPER
}
