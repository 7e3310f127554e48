/*
 * Result of a handshake: the session id, the UDP endpoint and the expiry sent by the server.
 */
package com.norvelio.voice.client.net;

import java.net.InetSocketAddress;
import java.util.UUID;

public record HandshakeSession(UUID sessionId, InetSocketAddress udpEndpoint, long expiresAtEpochMs) {}
