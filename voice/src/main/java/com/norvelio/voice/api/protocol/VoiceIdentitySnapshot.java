package com.norvelio.voice.api.protocol;

import java.util.List;

/**
 * Every voice label the server currently sends to a client.
 */
public record VoiceIdentitySnapshot(List<VoiceIdentityEntry> entries) {
}
