/*
 * Turns voice UDP packets into big-endian bytes and back with DataOutputStream and
 * DataInputStream. Every packet starts with the magic int and a type byte. Audio and Opus frames
 * then share one field block, written by writeFrameFields and read by readFrameFields, while
 * keepalives carry only a session id and a nonce. Each decoder runs checked (size and magic) and
 * open (type), so a receiver can call packetType first to choose the decoder. Short packets, a
 * wrong magic or type, and unknown enum indexes all surface as IllegalArgumentException.
 */
package com.norvelio.voice.api.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Binary encoding of voice UDP packets: a 4-byte magic, one type byte, then the fields.
 */
public final class UdpVoicePacketCodec {
    private UdpVoicePacketCodec() {
    }

    /**
     * Field order: session id, sequence, timestamp, route, pan, gain, muffling, filter, then
     * exactly one frame of 16-bit samples.
     */
    public static byte[] encodeAudio(UdpAudioFrame frame) {
        // Callers must pass exactly PCM_SAMPLES_PER_FRAME samples: nothing records the count, and
        // decodeAudio reads that fixed number. The packet is 5 header bytes plus 42 field bytes
        // plus two bytes per sample.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = header(bytes, ProtocolConstants.UDP_AUDIO);
            writeFrameFields(out, frame.sessionId(), frame.sequence(), frame.timestampMs(), frame.route(),
                    frame.pan(), frame.gain(), frame.muffling(), frame.voiceFilter());
            for (short sample : frame.pcmSamples()) {
                out.writeShort(sample);
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode audio packet", exception);
        }
    }

    /**
     * Same fields as encodeAudio, then the Opus data behind an unsigned 16-bit length.
     */
    public static byte[] encodeOpus(UdpOpusFrame frame) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = header(bytes, ProtocolConstants.UDP_OPUS_AUDIO);
            writeFrameFields(out, frame.sessionId(), frame.sequence(), frame.timestampMs(), frame.route(),
                    frame.pan(), frame.gain(), frame.muffling(), frame.voiceFilter());
            // The length goes out as 16 bits and is read back unsigned, from 0 to 65535. For
            // example, 60 bytes of Opus give a packet of 47 + 2 + 60 = 109 bytes.
            out.writeShort(frame.opusData().length);
            out.write(frame.opusData());
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode Opus packet", exception);
        }
    }

    /**
     * The type is UDP_KEEPALIVE for a ping or UDP_KEEPALIVE_ACK for its pong.
     */
    public static byte[] encodeKeepAlive(byte type, UdpKeepAlive keepAlive) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = header(bytes, type);
            writeUuid(out, keepAlive.sessionId());
            // A keepalive is always 29 bytes: 5 for the header, 16 for the session id and 8 for
            // the nonce.
            out.writeLong(keepAlive.nonce());
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode keepalive", exception);
        }
    }

    public static UdpAudioFrame decodeAudio(byte[] data, int offset, int length) {
        try {
            DataInputStream in = open(data, offset, length, ProtocolConstants.UDP_AUDIO);
            FrameFields f = readFrameFields(in);
            // A packet that is too short ends in an EOFException, which becomes the malformed
            // error. Bytes after the last sample are never read, so a longer packet still decodes.
            short[] samples = new short[ProtocolConstants.PCM_SAMPLES_PER_FRAME];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = in.readShort();
            }
            return new UdpAudioFrame(f.sessionId(), f.sequence(), f.timestampMs(), f.route(), samples,
                    f.pan(), f.gain(), f.muffling(), f.voiceFilter());
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed audio packet", exception);
        }
    }

    public static UdpOpusFrame decodeOpus(byte[] data, int offset, int length) {
        try {
            DataInputStream in = open(data, offset, length, ProtocolConstants.UDP_OPUS_AUDIO);
            FrameFields f = readFrameFields(in);
            int size = in.readUnsignedShort();
            // The size is checked before any bytes are read, so a claimed length above
            // OPUS_MAX_PACKET_BYTES is refused without allocating the array.
            if (size > ProtocolConstants.OPUS_MAX_PACKET_BYTES) {
                throw new IllegalArgumentException("Opus frame too large");
            }
            byte[] opus = in.readNBytes(size);
            // readNBytes returns fewer bytes only when the packet ends early, and this is turned
            // into the "Malformed Opus packet" error.
            if (opus.length != size) {
                throw new IOException("Unexpected end of packet");
            }
            return new UdpOpusFrame(f.sessionId(), f.sequence(), f.timestampMs(), f.route(), opus,
                    f.pan(), f.gain(), f.muffling(), f.voiceFilter());
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed Opus packet", exception);
        }
    }

    /**
     * Ping and pong share one layout, so the caller passes the type it expects, usually the one
     * packetType returned.
     */
    public static UdpKeepAlive decodeKeepAlive(byte[] data, int offset, int length, byte expectedType) {
        try {
            DataInputStream in = open(data, offset, length, expectedType);
            return new UdpKeepAlive(readUuid(in), in.readLong());
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed keepalive packet", exception);
        }
    }

    /**
     * Checks the size and magic and returns the type byte without decoding the rest.
     */
    public static byte packetType(byte[] data, int offset, int length) {
        try {
            DataInputStream in = checked(data, offset, length);
            // checked has already consumed the four magic bytes, so the next byte is the type.
            return in.readByte();
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed voice packet", exception);
        }
    }

    private static DataOutputStream header(ByteArrayOutputStream bytes, byte type) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ProtocolConstants.UDP_PACKET_MAGIC);
        out.writeByte(type);
        return out;
    }

    private static void writeFrameFields(DataOutputStream out, UUID sessionId, int sequence, long timestamp,
                                         KingdomVoiceRoute route, float pan, float gain, float muffling,
                                         VoiceFilter filter) throws IOException {
        writeUuid(out, sessionId);
        out.writeInt(sequence);
        out.writeLong(timestamp);
        // Enums are sent by ordinal, so reordering or inserting constants in KingdomVoiceRoute or
        // VoiceFilter changes what existing packets mean. readRoute and readFilter reject indexes
        // past the end.
        out.writeByte(route.ordinal());
        out.writeFloat(pan);
        out.writeFloat(gain);
        out.writeFloat(muffling);
        out.writeByte(filter.ordinal());
    }

    /**
     * Holds the fields that audio and Opus frames share, so that readFrameFields can return them
     * together before the payload is read.
     */
    private record FrameFields(UUID sessionId, int sequence, long timestampMs, KingdomVoiceRoute route,
                               float pan, float gain, float muffling, VoiceFilter voiceFilter) {
    }

    /**
     * Arguments are evaluated left to right, which reads the fields in the order
     * writeFrameFields wrote them.
     */
    private static FrameFields readFrameFields(DataInputStream in) throws IOException {
        return new FrameFields(readUuid(in), in.readInt(), in.readLong(), readRoute(in),
                in.readFloat(), in.readFloat(), in.readFloat(), readFilter(in));
    }

    private static DataInputStream checked(byte[] data, int offset, int length) throws IOException {
        // This check throws directly rather than through IOException, so an oversize packet is
        // refused before any byte is parsed.
        if (length > ProtocolConstants.MAX_UDP_PACKET_BYTES) {
            throw new IllegalArgumentException("Voice packet too large");
        }
        // The stream sees only the window from offset to offset plus length, so a decoder can
        // never read into neighbouring buffer bytes. Reading past the window raises EOFException.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
        if (in.readInt() != ProtocolConstants.UDP_PACKET_MAGIC) {
            throw new IllegalArgumentException("Invalid NorvelioVoice UDP magic");
        }
        return in;
    }

    private static DataInputStream open(byte[] data, int offset, int length, byte expectedType) throws IOException {
        DataInputStream in = checked(data, offset, length);
        byte type = in.readByte();
        if (type != expectedType) {
            throw new IllegalArgumentException("Unexpected voice packet type " + type);
        }
        return in;
    }

    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        // A UUID takes 16 bytes on the wire: the most significant long first, then the least,
        // matching the order readUuid uses.
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static KingdomVoiceRoute readRoute(DataInputStream in) throws IOException {
        // readUnsignedByte returns 0 to 255, so an index can never be negative and only the upper
        // bound needs checking.
        int index = in.readUnsignedByte();
        KingdomVoiceRoute[] routes = KingdomVoiceRoute.values();
        if (index >= routes.length) {
            throw new IllegalArgumentException("Unknown voice route " + index);
        }
        return routes[index];
    }

    private static VoiceFilter readFilter(DataInputStream in) throws IOException {
        int index = in.readUnsignedByte();
        VoiceFilter[] filters = VoiceFilter.values();
        if (index >= filters.length) {
            throw new IllegalArgumentException("Unknown voice filter " + index);
        }
        return filters[index];
    }
}
