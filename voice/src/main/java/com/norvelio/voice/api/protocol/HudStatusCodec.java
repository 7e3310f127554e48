/*
 * Converts a HUD status snapshot to and from a UTF-8 text payload of six '|'-separated fields, the
 * first a fixed prefix.
 */
package com.norvelio.voice.api.protocol;

import com.norvelio.voice.api.model.VoiceMode;

import java.nio.charset.StandardCharsets;

public final class HudStatusCodec {
    private static final String PREFIX = "GVH4";

    private HudStatusCodec() {
    }

    public static byte[] encode(HudStatusSnapshot s) {
        return (PREFIX + "|" + s.voiceMode().name() + "|" + s.rangeBlocks()
                + "|" + s.routeMask() + "|" + s.relayConnected() + "|" + s.lifeState())
                .getBytes(StandardCharsets.UTF_8);
    }

    public static HudStatusSnapshot decode(byte[] data) {
        // The -1 limit keeps trailing empty fields, so an empty life state still counts as the
        // sixth field and becomes LIVING; a '|' inside it gives seven fields and is rejected.
        String[] p = new String(data, StandardCharsets.UTF_8).split("\\|", -1);
        if (p.length != 6 || !PREFIX.equals(p[0])) {
            throw new IllegalArgumentException("Malformed HUD status payload");
        }
        return new HudStatusSnapshot(VoiceMode.valueOf(p[1]), Integer.parseInt(p[2]),
                Integer.parseInt(p[3]), Boolean.parseBoolean(p[4]), p[5]);
    }
}
