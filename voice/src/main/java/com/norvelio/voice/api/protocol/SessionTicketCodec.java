/*
 * Issues and validates signed session tokens of the form base64url(payload) + '.' +
 * base64url(HMAC-SHA256). issue builds a pipe-separated payload of protocol version, player, issue
 * time, expiry and a random nonce. validate checks the signature first, then decodes the payload
 * and enforces version, expiry and a future-issue limit. Both sides must use the same shared
 * secret, and the HMAC covers the encoded payload text rather than its raw bytes.
 */
package com.norvelio.voice.api.protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SessionTicketCodec {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

    private SessionTicketCodec() {
    }

    public static String issue(UUID playerId, long nowEpochMs, long ttlMs, String sharedSecret) {
        // validate does not repeat this length check.
        if (sharedSecret == null || sharedSecret.length() < 32) {
            throw new IllegalArgumentException("NorvelioVoice shared secret must be at least 32 characters");
        }

        // 18 random bytes encode to exactly 24 base64url characters with no padding, and the nonce
        // cannot contain '|'.
        byte[] nonceBytes = new byte[18];
        RANDOM.nextBytes(nonceBytes);
        String nonce = ENCODER.encodeToString(nonceBytes);
        // The TTL has a 5,000 ms floor: with ttlMs 1,000 the ticket still lasts 5 seconds.
        long expires = nowEpochMs + Math.max(5_000L, ttlMs);
        String payload = ProtocolConstants.PROTOCOL_VERSION + "|" + playerId + "|" + nowEpochMs + "|" + expires + "|" + nonce;
        String payloadEncoded = ENCODER.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        String signatureEncoded = ENCODER.encodeToString(hmac(payloadEncoded, sharedSecret));
        return payloadEncoded + "." + signatureEncoded;
    }

    public static SessionTicket validate(String token, String sharedSecret, long nowEpochMs) {
        if (token == null || sharedSecret == null) {
            throw new IllegalArgumentException("Missing token or secret");
        }
        // Base64url has no '.', so the first dot cleanly separates payload from signature.
        String[] parts = token.split("\\.", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Malformed session ticket");
        }

        final byte[] suppliedSignature;
        try {
            suppliedSignature = DECODER.decode(parts[1]);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Malformed session ticket signature", exception);
        }
        byte[] expected = hmac(parts[0], sharedSecret);
        // MessageDigest.isEqual compares without stopping at the first mismatching byte; the
        // payload is not decoded until the signature matches.
        if (!MessageDigest.isEqual(expected, suppliedSignature)) {
            throw new IllegalArgumentException("Invalid session ticket signature");
        }

        final String payload;
        try {
            payload = new String(DECODER.decode(parts[0]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Malformed session ticket payload", exception);
        }
        // Limit 5 keeps the nonce as one field; fewer than five parts is rejected.
        String[] values = payload.split("\\|", 5);
        if (values.length != 5) {
            throw new IllegalArgumentException("Malformed session ticket payload fields");
        }

        try {
            SessionTicket ticket = new SessionTicket(
                    Integer.parseInt(values[0]),
                    UUID.fromString(values[1]),
                    Long.parseLong(values[2]),
                    Long.parseLong(values[3]),
                    values[4]
            );
            if (ticket.protocolVersion() != ProtocolConstants.PROTOCOL_VERSION) {
                throw new IllegalArgumentException("Unsupported protocol version " + ticket.protocolVersion());
            }
            if (ticket.isExpired(nowEpochMs)) {
                throw new IllegalArgumentException("Session ticket expired");
            }
            // Allows up to 30 seconds of clock skew for tickets issued by a server whose clock
            // runs ahead.
            if (ticket.issuedAtEpochMs() > nowEpochMs + 30_000L) {
                throw new IllegalArgumentException("Session ticket issued in the future");
            }
            return ticket;
        } catch (NumberFormatException exception) {
            // UUID.fromString failures are already IllegalArgumentException and pass through with
            // their own message.
            throw new IllegalArgumentException("Malformed session ticket numbers", exception);
        }
    }

    private static byte[] hmac(String payloadEncoded, String sharedSecret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(payloadEncoded.getBytes(StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to calculate session HMAC", exception);
        }
    }
}
