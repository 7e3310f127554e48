package com.norvelio.voice.api.protocol;

import java.util.UUID;

/**
 * Keepalive ping or pong; the pong echoes the ping's session id and nonce.
 */
public record UdpKeepAlive(UUID sessionId, long nonce) {
}
