/*
 * Serializes a VoiceIdentitySnapshot into the big-endian layout that decode reads back, and parses
 * such bytes into an unmodifiable snapshot. Both methods walk the same field order, so a change on
 * one side must be mirrored on the other. Encode failures surface as IllegalStateException, and
 * decode failures as IllegalArgumentException.
 */
package com.norvelio.voice.api.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Binary encoding of the identity payload: a 4-byte magic, an entry count, then each player id
 * and its UTF-8 label.
 */
public final class VoiceIdentityCodec {
    private VoiceIdentityCodec() {
    }

    /**
     * Writes the magic, the count, then each entry; one entry labelled "Ser Aldric" takes 4 + 2 +
     * 16 + 2 + 10 = 34 bytes, and an empty snapshot takes 6.
     */
    public static byte[] encode(VoiceIdentitySnapshot snapshot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(ProtocolConstants.PLUGIN_MESSAGE_MAGIC);
            out.writeShort(snapshot.entries().size());
            for (VoiceIdentityEntry entry : snapshot.entries()) {
                out.writeLong(entry.playerId().getMostSignificantBits());
                out.writeLong(entry.playerId().getLeastSignificantBits());
                // The length prefix counts UTF-8 bytes, not characters, because a non-ASCII label
                // uses several bytes per character.
                byte[] label = entry.label().getBytes(StandardCharsets.UTF_8);
                out.writeShort(label.length);
                out.write(label);
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode identity payload", exception);
        }
    }

    public static VoiceIdentitySnapshot decode(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Input shorter than four bytes makes readInt throw an IOException, which the catch
            // below rethrows as IllegalArgumentException.
            if (in.readInt() != ProtocolConstants.PLUGIN_MESSAGE_MAGIC) {
                throw new IllegalArgumentException("Invalid NorvelioVoice identity magic");
            }
            int count = in.readUnsignedShort();
            List<VoiceIdentityEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                UUID playerId = new UUID(in.readLong(), in.readLong());
                int length = in.readUnsignedShort();
                // readNBytes returns fewer bytes at end of stream instead of throwing, so this
                // length check turns a truncated label into an error.
                byte[] label = in.readNBytes(length);
                if (label.length != length) {
                    throw new IOException("Unexpected end of packet");
                }
                entries.add(new VoiceIdentityEntry(playerId, new String(label, StandardCharsets.UTF_8)));
            }
            // List.copyOf leaves the decoded entries unmodifiable.
            return new VoiceIdentitySnapshot(List.copyOf(entries));
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed identity payload", exception);
        }
    }
}
