/*
 * Encodes relay access snapshots as one signed text line and checks them on receipt. The line is a
 * fixed prefix, six space-separated fields, then a hex HMAC-SHA256 of those fields computed with a
 * shared secret. Decoding verifies the signature before parsing any field, then rejects timestamps
 * outside the allowed skew.
 */
package com.norvelio.voice.api.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RelayAccessSyncCodec {
    private static final String PREFIX = "GV1 RELAY ";

    private RelayAccessSyncCodec() {
    }

    public static String encode(RelayAccessSnapshot s, String secret) {
        // Base64url text has no spaces, so world and component names cannot break the
        // space-separated layout; a null component travels as empty and decodes to an empty
        // string.
        String world = b64(s.world());
        String component = b64(s.componentId() == null ? "" : s.componentId());
        String payload = s.playerId() + " " + s.kingdomId() + " " + world + " "
                + component + " " + s.connected() + " " + s.updatedAtEpochMs();
        return PREFIX + payload + " " + hmac(payload, secret);
    }

    public static RelayAccessSnapshot decodeAndValidate(String line, String secret,
                                                        long now, long maxSkew) {
        if (line == null || !line.startsWith(PREFIX)) {
            throw new IllegalArgumentException("BAD_RELAY_PREFIX");
        }
        // trim drops a trailing newline or padding before the split on single spaces.
        String[] p = line.substring(PREFIX.length()).trim().split(" ");
        if (p.length != 7) {
            throw new IllegalArgumentException("BAD_RELAY_FIELDS");
        }
        // Rejoining the first six tokens with single spaces rebuilds exactly the string that
        // encode signed.
        String payload = String.join(" ", Arrays.copyOf(p, 6));
        if (!ct(hmac(payload, secret), p[6])) {
            throw new IllegalArgumentException("BAD_RELAY_SIGNATURE");
        }
        UUID id = UUID.fromString(p[0]);
        int kingdom = Integer.parseInt(p[1]);
        String world = ub64(p[2]);
        String component = ub64(p[3]);
        boolean connected = Boolean.parseBoolean(p[4]);
        long updated = Long.parseLong(p[5]);
        // Skew is checked in both directions: with now 10,000 and maxSkew 5,000, an updated value
        // of 4,000 or 16,000 is rejected.
        if (Math.abs(now - updated) > maxSkew) {
            throw new IllegalArgumentException("STALE_RELAY");
        }
        return new RelayAccessSnapshot(id, kingdom, world, component, connected, updated);
    }

    private static String b64(String v) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(v.getBytes(StandardCharsets.UTF_8));
    }

    private static String ub64(String v) {
        return new String(Base64.getUrlDecoder().decode(v), StandardCharsets.UTF_8);
    }

    private static String hmac(String payload, String secret) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(m.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Constant-time comparison of two signatures
    private static boolean ct(String a, String b) {
        byte[] x = a.getBytes(StandardCharsets.US_ASCII);
        byte[] y = b.getBytes(StandardCharsets.US_ASCII);
        if (x.length != y.length) {
            return false;
        }
        int d = 0;
        // OR-ing every byte's XOR over the full length keeps the running time independent of where
        // the first difference occurs.
        for (int i = 0; i < x.length; i++) {
            d |= x[i] ^ y[i];
        }
        return d == 0;
    }
}
