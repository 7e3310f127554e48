package com.norvelio.voice.api;

import com.norvelio.voice.api.model.PlayerVoiceState;

import java.util.Optional;
import java.util.UUID;

/**
 * Read-only access to player voice state.
 */
public interface NorvelioVoiceAPI {
    /**
     * Returns empty rather than throwing when no state is known for the player.
     */
    Optional<PlayerVoiceState> getPlayerVoiceState(UUID playerId);
}
