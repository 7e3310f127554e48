package com.norvelio.voice.api.protocol;

import java.util.UUID;

/**
 * Display label for one player's voice.
 */
public record VoiceIdentityEntry(UUID playerId, String label) {
}
