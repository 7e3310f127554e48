/*
 * Timestamped result for one speaker-listener pair: occlusion factor, effective range and whether
 * the listener hears.
 */
package com.norvelio.voice.api.protocol;

import java.util.UUID;

public record OcclusionPairSnapshot(UUID speakerId, UUID listenerId,
                                    double occlusionFactor,
                                    double effectiveRange,
                                    boolean audible,
                                    long updatedAtEpochMs) {
}
