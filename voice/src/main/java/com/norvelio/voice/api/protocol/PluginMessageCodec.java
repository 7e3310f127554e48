/*
 * Builds and parses three binary plugin messages, each a 4-byte magic number, a 1-byte type and a
 * type-specific body, written big-endian by DataOutputStream. Bootstrap carries connection details
 * and a session ticket, client ack carries a session UUID, and reconnect request has no body.
 * Strings share a length-prefixed UTF-8 format from writeString and readString, and each decoder
 * must read fields in the exact order its encoder wrote them.
 */
package com.norvelio.voice.api.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Binary encoding of plugin-message payloads.
 */
public final class PluginMessageCodec {
    /**
     * The type byte follows the magic; decoders compare it against these values to reject other
     * messages.
     */
    public static final byte TYPE_BOOTSTRAP = 1;
    public static final byte TYPE_CLIENT_ACK = 2;
    public static final byte TYPE_RECONNECT_REQUEST = 3;

    private PluginMessageCodec() {
    }

    public static byte[] encodeBootstrap(VoiceServerBootstrap bootstrap) {
        try {
            // ByteArrayOutputStream does not itself throw IOException, so the catch below only
            // satisfies the checked signature of the DataOutputStream calls.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(ProtocolConstants.PLUGIN_MESSAGE_MAGIC);
            out.writeByte(TYPE_BOOTSTRAP);
            out.writeInt(bootstrap.protocolVersion());
            // A host or ticket over 16,384 UTF-8 bytes makes writeString throw
            // IllegalArgumentException, which passes through uncaught.
            writeString(out, bootstrap.advertisedHost());
            out.writeInt(bootstrap.controlPort());
            out.writeInt(bootstrap.udpPort());
            writeString(out, bootstrap.sessionTicket());
            out.writeLong(bootstrap.ticketExpiresAtEpochMs());
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode bootstrap payload", exception);
        }
    }

    public static VoiceServerBootstrap decodeBootstrap(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            requireMagic(in.readInt());
            if (in.readByte() != TYPE_BOOTSTRAP) {
                throw new IllegalArgumentException("Not a bootstrap packet");
            }
            // Constructor arguments are evaluated left to right, so the reads happen in the order
            // encodeBootstrap wrote the fields.
            return new VoiceServerBootstrap(in.readInt(), readString(in), in.readInt(), in.readInt(),
                    readString(in), in.readLong());
        } catch (IOException exception) {
            // Only IOException, such as running out of bytes, reaches here; a wrong magic or type
            // surfaces as its own IllegalArgumentException.
            throw new IllegalArgumentException("Malformed bootstrap payload", exception);
        }
    }

    public static byte[] encodeClientAck(UUID sessionId) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(ProtocolConstants.PLUGIN_MESSAGE_MAGIC);
            out.writeByte(TYPE_CLIENT_ACK);
            // A UUID string is 36 characters, so an ack is 4 + 1 + 2 + 36 = 43 bytes.
            writeString(out, sessionId.toString());
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode client ack", exception);
        }
    }

    public static UUID decodeClientAck(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            requireMagic(in.readInt());
            if (in.readByte() != TYPE_CLIENT_ACK) {
                throw new IllegalArgumentException("Not a client ack packet");
            }
            return UUID.fromString(readString(in));
        } catch (IOException | IllegalArgumentException exception) {
            // Also catches IllegalArgumentException, so a wrong magic, a wrong type or an
            // unparseable UUID all surface under this one message.
            throw new IllegalArgumentException("Malformed client ack payload", exception);
        }
    }

    public static byte[] encodeReconnectRequest() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(ProtocolConstants.PLUGIN_MESSAGE_MAGIC);
            out.writeByte(TYPE_RECONNECT_REQUEST);
            // The result is just the 5-byte header.
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode reconnect request", exception);
        }
    }

    public static boolean isReconnectRequest(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            requireMagic(in.readInt());
            // Bytes after the type are ignored, and any read or magic failure yields false instead
            // of throwing.
            return in.readByte() == TYPE_RECONNECT_REQUEST;
        } catch (IOException | IllegalArgumentException exception) {
            return false;
        }
    }

    private static void requireMagic(int magic) {
        if (magic != ProtocolConstants.PLUGIN_MESSAGE_MAGIC) {
            throw new IllegalArgumentException("Invalid NorvelioVoice plugin-message magic");
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Keeps the length within the unsigned 16-bit prefix's 65,535 limit, and matches the limit
        // readString enforces.
        if (bytes.length > 16_384) {
            throw new IllegalArgumentException("String too long");
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort();
        if (length > 16_384) {
            throw new IOException("String too long");
        }
        // readNBytes returns fewer bytes when the stream ends early, so the length check below
        // detects truncation.
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new IOException("Unexpected end of packet");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
