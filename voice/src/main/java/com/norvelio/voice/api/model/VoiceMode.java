/*
 * Voice loudness levels, each carrying a fixed default range, with text parsing and display
 * labels.
 */
package com.norvelio.voice.api.model;

public enum VoiceMode {
    WHISPER(4.0D),
    NORMAL(16.0D),
    RAISED(28.0D),
    SHOUT(48.0D);

    private final double defaultRange;

    VoiceMode(double defaultRange) {
        this.defaultRange = defaultRange;
    }

    public double defaultRange() {
        return defaultRange;
    }

    public static VoiceMode parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Voice mode cannot be null");
        }
        // Matches the exact constant name after trimming and upper-casing, so "shout" gives SHOUT;
        // an unknown name makes valueOf throw IllegalArgumentException.
        return VoiceMode.valueOf(value.trim().toUpperCase());
    }

    public String displayName() {
        return switch (this) {
            case WHISPER -> "Whisper";
            case NORMAL -> "Normal";
            case RAISED -> "Raised";
            case SHOUT -> "Shout";
        };
    }
}
