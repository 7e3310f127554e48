/*
 * Round-trips raw PCM audio, Opus audio and keep-alive packets through UdpVoicePacketCodec,
 * reading them at an offset and length inside a larger buffer. It also checks that bad magic, a
 * wrong type, truncation, oversize and an unknown route byte are each rejected with
 * IllegalArgumentException.
 */
package com.norvelio.voice.api.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class UdpVoicePacketCodecTest {
    private static final UUID SESSION = UUID.randomUUID();

    @Test
    void audioRoundTripAtAnOffset() {
        short[] samples = new short[320];
        // i * 97 - 15_000 runs from -15_000 to 15_943 over the 320 samples, covering both signs
        // within the short range.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i * 97 - 15_000);
        UdpAudioFrame frame = new UdpAudioFrame(SESSION, 41, 123L, KingdomVoiceRoute.ALLIED, samples, -0.5f, 0.8f, 0.3f, VoiceFilter.METALLIC);
        byte[] encoded = UdpVoicePacketCodec.encodeAudio(frame);
        // Three junk bytes before the packet and four after check that the codec honours the
        // offset and length instead of reading from index 0 or to the end of the array.
        byte[] padded = new byte[encoded.length + 7];
        System.arraycopy(encoded, 0, padded, 3, encoded.length);
        assertEquals(ProtocolConstants.UDP_AUDIO, UdpVoicePacketCodec.packetType(padded, 3, encoded.length));
        UdpAudioFrame decoded = UdpVoicePacketCodec.decodeAudio(padded, 3, encoded.length);
        assertArrayEquals(samples, decoded.pcmSamples());
        assertEquals(SESSION, decoded.sessionId());
        assertEquals(41, decoded.sequence());
        assertEquals(123L, decoded.timestampMs());
        assertEquals(KingdomVoiceRoute.ALLIED, decoded.route());
        assertEquals(-0.5f, decoded.pan());
        assertEquals(0.8f, decoded.gain());
        assertEquals(0.3f, decoded.muffling());
        assertEquals(VoiceFilter.METALLIC, decoded.voiceFilter());
    }

    @Test
    void opusRoundTrip() {
        byte[] opus = {1, 2, 3, 4, 5};
        // The Opus bytes must come back unchanged, along with session, sequence and route.
        UdpOpusFrame frame = UdpOpusFrame.source(SESSION, 7, 99L, KingdomVoiceRoute.WAR_COMMAND, opus);
        byte[] encoded = UdpVoicePacketCodec.encodeOpus(frame);
        assertEquals(ProtocolConstants.UDP_OPUS_AUDIO, UdpVoicePacketCodec.packetType(encoded, 0, encoded.length));
        UdpOpusFrame decoded = UdpVoicePacketCodec.decodeOpus(encoded, 0, encoded.length);
        assertArrayEquals(opus, decoded.opusData());
        assertEquals(SESSION, decoded.sessionId());
        assertEquals(7, decoded.sequence());
        assertEquals(KingdomVoiceRoute.WAR_COMMAND, decoded.route());
    }

    @Test
    void keepAliveRoundTrip() {
        UdpKeepAlive ping = new UdpKeepAlive(SESSION, -42L);
        // The packet type is part of the encoding, so an ACK decoded as a plain keep-alive throws.
        byte[] encoded = UdpVoicePacketCodec.encodeKeepAlive(ProtocolConstants.UDP_KEEPALIVE_ACK, ping);
        assertEquals(ping, UdpVoicePacketCodec.decodeKeepAlive(encoded, 0, encoded.length, ProtocolConstants.UDP_KEEPALIVE_ACK));
        assertThrows(IllegalArgumentException.class, () -> UdpVoicePacketCodec.decodeKeepAlive(encoded, 0, encoded.length, ProtocolConstants.UDP_KEEPALIVE));
    }

    @Test
    void malformedPacketsAreRejected() {
        byte[] opus = UdpVoicePacketCodec.encodeOpus(UdpOpusFrame.source(SESSION, 1, 1L, KingdomVoiceRoute.PROXIMITY, new byte[40]));
        byte[] badMagic = opus.clone();
        // Flipping one bit of the first byte breaks the magic.
        badMagic[0] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> UdpVoicePacketCodec.packetType(badMagic, 0, badMagic.length));
        assertThrows(IllegalArgumentException.class, () -> UdpVoicePacketCodec.decodeOpus(badMagic, 0, badMagic.length));
        // A valid Opus packet is refused by decodeAudio because its type byte differs.
        assertThrows(IllegalArgumentException.class, () -> UdpVoicePacketCodec.decodeAudio(opus, 0, opus.length));
        // A packet one byte short fails, and four bytes are too few to read a type.
        assertThrows(IllegalArgumentException.class, () -> UdpVoicePacketCodec.decodeOpus(opus, 0, opus.length - 1));
        assertThrows(IllegalArgumentException.class, () -> UdpVoicePacketCodec.packetType(opus, 0, 4));
        byte[] hello = "GV1 UDP 1234".getBytes();
        assertThrows(IllegalArgumentException.class, () -> UdpVoicePacketCodec.packetType(hello, 0, hello.length));
        // Arrays.copyOf pads with zeros to one byte past MAX_UDP_PACKET_BYTES; the size limit
        // rejects this even though a valid packet sits at the start.
        byte[] oversized = Arrays.copyOf(opus, ProtocolConstants.MAX_UDP_PACKET_BYTES + 1);
        assertThrows(IllegalArgumentException.class, () -> UdpVoicePacketCodec.decodeOpus(oversized, 0, oversized.length));
        byte[] badRoute = opus.clone();
        // 4 + 1 + 16 + 4 + 8 = 33 skips the magic, type, session id, sequence and timestamp to
        // reach the route byte, and 9 names no route.
        badRoute[4 + 1 + 16 + 4 + 8] = 9;
        assertThrows(IllegalArgumentException.class, () -> UdpVoicePacketCodec.decodeOpus(badRoute, 0, badRoute.length));
    }
}
