package com.norvelio.voice.api.protocol;

/**
 * Where and how to reach the voice server, as sent to the client in the bootstrap payload.
 */
public record VoiceServerBootstrap(int protocolVersion, String advertisedHost, int controlPort,
                                   int udpPort, String sessionTicket, long ticketExpiresAtEpochMs) {
}
