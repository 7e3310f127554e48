/*
 * Fills a null voice filter with NONE and adds helpers for the distance between two players,
 * kingdom membership and route permission by mask bit.
 */
package com.norvelio.voice.api.protocol;

import com.norvelio.voice.api.model.VoiceMode;

import java.util.UUID;

/**
 * Per-player position, voice and kingdom state.
 */
public record PlayerStateSnapshot(UUID playerId, String world, double x, double y, double z, float yaw,
                                  VoiceMode voiceMode, double range, String lifeState, boolean canTransmit,
                                  int kingdomId, int rankId, int rankLevel, int routeMask,
                                  VoiceFilter voiceFilter, long updatedAtEpochMs) {
    public PlayerStateSnapshot {
        if (voiceFilter == null) {
            voiceFilter = VoiceFilter.NONE;
        }
    }

    /**
     * Uses x, y and z only, not world or yaw: (0,0,0) to (3,4,0) gives 25, which can be compared
     * to a squared range without a square root.
     */
    public double distanceSquared(PlayerStateSnapshot other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return (dx * dx) + (dy * dy) + (dz * dz);
    }

    /**
     * Any negative ID means no kingdom; zero counts as a kingdom.
     */
    public boolean hasKingdom() {
        return kingdomId >= 0;
    }

    public boolean canUseRoute(KingdomVoiceRoute route) {
        return route != null && (routeMask & route.bit()) != 0;
    }
}
