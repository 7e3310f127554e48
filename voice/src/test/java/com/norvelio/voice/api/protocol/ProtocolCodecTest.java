/*
 * Exercises the control-plane codecs: HMAC-signed session tickets with their expiry, clock-skew
 * and version checks, the binary plugin messages, the text HUD status line, signed relay access
 * lines with a time window, and the voice identity payload. Each test builds a value, round-trips
 * it, then feeds in tampered, truncated, stale or foreign input to confirm it is rejected rather
 * than decoded wrongly.
 */
package com.norvelio.voice.api.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvelio.voice.api.model.VoiceMode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ProtocolCodecTest {
    /**
     * Long enough to be accepted as a signing key, unlike the "too-short" secret used below.
     */
    private static final String SECRET = "0123456789abcdef0123456789abcdef";
    /**
     * A fixed clock in epoch milliseconds keeps every expiry check deterministic.
     */
    private static final long NOW = 1_800_000_000_000L;

    @Test
    void sessionTicketRoundTrip() {
        UUID player = UUID.randomUUID();
        // A ticket issued with a 60 s TTL still validates one second later and carries NOW +
        // 60_000 as its expiry.
        SessionTicket ticket = SessionTicketCodec.validate(SessionTicketCodec.issue(player, NOW, 60_000, SECRET), SECRET, NOW + 1_000);
        assertEquals(player, ticket.playerId());
        assertEquals(ProtocolConstants.PROTOCOL_VERSION, ticket.protocolVersion());
        assertEquals(NOW + 60_000, ticket.expiresAtEpochMs());
    }

    @Test
    void sessionTicketRejections() {
        UUID player = UUID.randomUUID();
        String token = SessionTicketCodec.issue(player, NOW, 60_000, SECRET);
        assertThrows(IllegalArgumentException.class, () -> SessionTicketCodec.validate(token, SECRET.replace('0', 'x'), NOW));
        // Replacing the '.' merges payload and signature into a single part, which validate
        // rejects.
        assertThrows(IllegalArgumentException.class, () -> SessionTicketCodec.validate(token.replace('.', 'A'), SECRET, NOW));
        // Expiry is exclusive, so a ticket is already invalid at exactly its expiry instant.
        assertThrows(IllegalArgumentException.class, () -> SessionTicketCodec.validate(token, SECRET, NOW + 60_000));
        // The TTL is floored at 5 s.
        String shortLived = SessionTicketCodec.issue(player, NOW, 1, SECRET);
        // A 1 ms TTL is raised to 5_000 ms, so the ticket passes at NOW + 4_999 and fails at NOW +
        // 5_000.
        SessionTicketCodec.validate(shortLived, SECRET, NOW + 4_999);
        assertThrows(IllegalArgumentException.class, () -> SessionTicketCodec.validate(shortLived, SECRET, NOW + 5_000));
        // A ticket issued 31 s ahead of the validating clock is refused, so the tolerated clock
        // skew is below 31 s.
        String future = SessionTicketCodec.issue(player, NOW + 31_000, 60_000, SECRET);
        assertThrows(IllegalArgumentException.class, () -> SessionTicketCodec.validate(future, SECRET, NOW));
        assertThrows(IllegalArgumentException.class, () -> SessionTicketCodec.issue(player, NOW, 60_000, "too-short"));
        // Hand-built payloads use the field order version|player|issued|expires|nonce; version 3
        // fails despite a valid signature, while the current version passes.
        String oldVersion = signed("3|" + player + "|" + NOW + "|" + (NOW + 60_000) + "|nonce");
        assertThrows(IllegalArgumentException.class, () -> SessionTicketCodec.validate(oldVersion, SECRET, NOW));
        String current = signed(ProtocolConstants.PROTOCOL_VERSION + "|" + player + "|" + NOW + "|" + (NOW + 60_000) + "|nonce");
        assertEquals("nonce", SessionTicketCodec.validate(current, SECRET, NOW).nonce());
    }

    /**
     * Mirrors the ticket format: the payload in URL-safe Base64 without padding, a '.', then the
     * HMAC-SHA256 of that encoded text, not of the raw payload, encoded the same way.
     */
    private static String signed(String payload) {
        try {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String encoded = encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return encoded + "." + encoder.encodeToString(mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Test
    void pluginMessages() {
        // Every field must survive the round trip, and cutting 3 bytes must fail rather than
        // produce a partial record.
        VoiceServerBootstrap bootstrap = new VoiceServerBootstrap(4, "voice.example", 24454, 24455, "ticket.sig", NOW);
        byte[] encoded = PluginMessageCodec.encodeBootstrap(bootstrap);
        assertEquals(bootstrap, PluginMessageCodec.decodeBootstrap(encoded));
        assertThrows(IllegalArgumentException.class, () -> PluginMessageCodec.decodeBootstrap(Arrays.copyOf(encoded, encoded.length - 3)));

        UUID session = UUID.randomUUID();
        byte[] ack = PluginMessageCodec.encodeClientAck(session);
        assertEquals(session, PluginMessageCodec.decodeClientAck(ack));
        // Ack and bootstrap payloads are told apart, so decoding either one as the other throws.
        assertThrows(IllegalArgumentException.class, () -> PluginMessageCodec.decodeBootstrap(ack));
        assertThrows(IllegalArgumentException.class, () -> PluginMessageCodec.decodeClientAck(encoded));

        byte[] reconnect = PluginMessageCodec.encodeReconnectRequest();
        assertTrue(PluginMessageCodec.isReconnectRequest(reconnect));
        assertFalse(PluginMessageCodec.isReconnectRequest(ack));
        // isReconnectRequest returns false instead of throwing on short or foreign input.
        assertFalse(PluginMessageCodec.isReconnectRequest(new byte[2]));
        // A HUD status line arriving on the same channel must pass as neither a reconnect request
        // nor a bootstrap.
        byte[] foreign = "GVH4|NORMAL|16|1|false|LIVING".getBytes(StandardCharsets.UTF_8);
        assertFalse(PluginMessageCodec.isReconnectRequest(foreign));
        assertThrows(IllegalArgumentException.class, () -> PluginMessageCodec.decodeBootstrap(foreign));
    }

    @Test
    void hudStatus() {
        HudStatusSnapshot status = new HudStatusSnapshot(VoiceMode.SHOUT, 48, 0b11, true, "GAGGED");
        // The HUD line holds six pipe-separated fields after a version tag; a blank life state
        // decodes as "LIVING", and a wrong tag, a missing field or an unknown voice mode are
        // rejected.
        assertEquals(status, HudStatusCodec.decode(HudStatusCodec.encode(status)));
        HudStatusSnapshot blank = HudStatusCodec.decode(HudStatusCodec.encode(new HudStatusSnapshot(VoiceMode.NORMAL, 16, 1, false, "")));
        assertEquals("LIVING", blank.lifeState());
        assertThrows(IllegalArgumentException.class, () -> HudStatusCodec.decode("GVH3|NORMAL|16|1|false|LIVING".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IllegalArgumentException.class, () -> HudStatusCodec.decode("GVH4|NORMAL|16|1|false".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IllegalArgumentException.class, () -> HudStatusCodec.decode("GVH4|LOUD|16|1|false|LIVING".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void relayAccessLines() {
        // The line is signed with the secret and stamped with NOW; with a 1_000 ms window, NOW +
        // 500 passes, and both NOW + 1_001 and NOW - 1_001 fail.
        RelayAccessSnapshot relay = new RelayAccessSnapshot(UUID.randomUUID(), 7, "world nether", "", true, NOW);
        String line = RelayAccessSyncCodec.encode(relay, SECRET);
        assertEquals(relay, RelayAccessSyncCodec.decodeAndValidate(line, SECRET, NOW + 500, 1_000));
        assertThrows(IllegalArgumentException.class, () -> RelayAccessSyncCodec.decodeAndValidate(line, SECRET + "x", NOW, 1_000));
        // The encoded line holds the flag as the token " true ", and flipping it must break the
        // signature check.
        assertThrows(IllegalArgumentException.class, () -> RelayAccessSyncCodec.decodeAndValidate(line.replace(" true ", " false "), SECRET, NOW, 1_000));
        assertThrows(IllegalArgumentException.class, () -> RelayAccessSyncCodec.decodeAndValidate(line, SECRET, NOW + 1_001, 1_000));
        assertThrows(IllegalArgumentException.class, () -> RelayAccessSyncCodec.decodeAndValidate(line, SECRET, NOW - 1_001, 1_000));
        // Dropping the first three characters corrupts the start of the line, which must be
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> RelayAccessSyncCodec.decodeAndValidate(line.substring(3), SECRET, NOW, 1_000));
    }

    @Test
    void voiceIdentity() {
        // The non-ASCII label confirms that label lengths are counted in UTF-8 bytes.
        VoiceIdentitySnapshot snapshot = new VoiceIdentitySnapshot(List.of(
                new VoiceIdentityEntry(UUID.randomUUID(), "Ser Aldric"),
                new VoiceIdentityEntry(UUID.randomUUID(), "Hooded Stranger ☾")));
        byte[] encoded = VoiceIdentityCodec.encode(snapshot);
        assertEquals(snapshot, VoiceIdentityCodec.decode(encoded));
        assertEquals(List.of(), VoiceIdentityCodec.decode(VoiceIdentityCodec.encode(new VoiceIdentitySnapshot(List.of()))).entries());
        // Cutting one byte shortens the last label, and neither a reconnect request nor a HUD text
        // line is accepted as an identity payload.
        assertThrows(IllegalArgumentException.class, () -> VoiceIdentityCodec.decode(Arrays.copyOf(encoded, encoded.length - 1)));
        assertThrows(IllegalArgumentException.class, () -> VoiceIdentityCodec.decode(PluginMessageCodec.encodeReconnectRequest()));
        assertThrows(IllegalArgumentException.class, () -> VoiceIdentityCodec.decode("GVH4|NORMAL".getBytes(StandardCharsets.UTF_8)));
    }
}
