/*
 * Ticket fields; isExpired treats the exact expiry instant as expired, so now equal to expiresAt
 * fails.
 */
package com.norvelio.voice.api.protocol;

import java.util.UUID;

/**
 * Decoded contents of an HMAC-signed session ticket.
 */
public record SessionTicket(
        int protocolVersion,
        UUID playerId,
        long issuedAtEpochMs,
        long expiresAtEpochMs,
        String nonce
) {
    public boolean isExpired(long nowEpochMs) {
        return nowEpochMs >= expiresAtEpochMs;
    }
}
