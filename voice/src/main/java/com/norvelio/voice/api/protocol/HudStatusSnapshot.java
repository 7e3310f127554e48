/*
 * HUD view of a player's voice mode, range, route bits and relay link; a null or blank life state
 * becomes LIVING.
 */
package com.norvelio.voice.api.protocol;

import com.norvelio.voice.api.model.VoiceMode;

public record HudStatusSnapshot(VoiceMode voiceMode, int rangeBlocks,
                                int routeMask, boolean relayConnected,
                                String lifeState) {
    public HudStatusSnapshot {
        if (lifeState == null || lifeState.isBlank()) {
            lifeState = "LIVING";
        }
    }
}
