/*
 * Timestamped record of a player's relay connection state for a kingdom, world and component.
 */
package com.norvelio.voice.api.protocol;

import java.util.UUID;

public record RelayAccessSnapshot(UUID playerId, int kingdomId, String world,
                                  String componentId, boolean connected,
                                  long updatedAtEpochMs) {
}
