/*
 * Parses a player's microphone input setting from text, accepting several spellings per mode, and
 * gives each mode a display label.
 */
package com.norvelio.voice.api.model;

public enum InputMode {
    PTT,
    OPEN_MIC;

    public static InputMode parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Input mode cannot be null");
        }
        // Trimmed and lower-cased first, so " Open-Mic " maps to OPEN_MIC, and any unlisted
        // spelling throws.
        return switch (value.trim().toLowerCase()) {
            case "ptt", "push-to-talk", "pushtotalk" -> PTT;
            case "openmic", "open-mic", "open", "voice-activation", "voiceactivation" -> OPEN_MIC;
            default -> throw new IllegalArgumentException("Unknown input mode: " + value);
        };
    }

    public String displayName() {
        return this == PTT ? "Push-to-Talk" : "Open Mic";
    }
}
