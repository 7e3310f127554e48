package com.norvelio.voice.api.model;

import java.util.UUID;

/**
 * Snapshot of a player's voice state.
 */
public record PlayerVoiceState(
        UUID playerId,
        InputMode inputMode,
        VoiceMode voiceMode,
        boolean quickMuted,
        VoiceConnectionStatus connectionStatus
) {
}
