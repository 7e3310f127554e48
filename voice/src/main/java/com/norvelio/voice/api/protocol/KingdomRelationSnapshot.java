/*
 * Timestamped relation label between two players, keyed by their IDs.
 */
package com.norvelio.voice.api.protocol;

import java.util.UUID;

public record KingdomRelationSnapshot(UUID firstPlayerId, UUID secondPlayerId,
                                      String relation, long updatedAtEpochMs) {
}
