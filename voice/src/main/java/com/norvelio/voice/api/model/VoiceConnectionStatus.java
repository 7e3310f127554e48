/*
 * Lists the connection states a player's voice link can report.
 */
package com.norvelio.voice.api.model;

public enum VoiceConnectionStatus {
    CONNECTED,
    DISCONNECTED,
    VOICE_SERVER_UNAVAILABLE
}
