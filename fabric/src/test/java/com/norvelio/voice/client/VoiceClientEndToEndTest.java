/*
 * Drives NorvelioVoiceClient instances and the standalone handshake client against one
 * StandInVoiceServer, which is started before all tests and closed after all of them. Each test
 * builds a bootstrap with a freshly issued session ticket, encodes it as a plugin message and
 * passes it to acceptBootstrap. It then checks the ack payload, transport health, the audio heard
 * or the refusal message. The timing checks rely on fixed sleeps and on the polling await helper.
 */
package com.norvelio.voice.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvelio.voice.api.protocol.PluginMessageCodec;
import com.norvelio.voice.api.protocol.SessionTicketCodec;
import com.norvelio.voice.api.protocol.UdpAudioFrame;
import com.norvelio.voice.api.protocol.VoiceServerBootstrap;
import com.norvelio.voice.client.audio.SpeakerPlaybackLoop;
import com.norvelio.voice.client.net.HandshakeSession;
import com.norvelio.voice.client.net.StandaloneHandshakeClient;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInVoiceServer;

/**
 * The voice client against the stand-in voice server and the PulseAudio null devices.
 */
class VoiceClientEndToEndTest {
    /**
     * The server starts with this secret, so a ticket signed with any other secret is refused, as
     * ticketFromAnotherSecretIsRefused checks.
     */
    static final String SECRET = "end-to-end-secret-0123456789abcdef";
    static StandInVoiceServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Both ports are passed as zero, and the tests never assume a port: they read the real
        // ones back through controlPort() and udpPort().
        server = new StandInVoiceServer(0, 0, SECRET);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    /**
     * Issues a ticket valid for ttlMs from now and gives the bootstrap the same expiry. With
     * 60_000, both end one minute after the call. Every test passes the leading 4 through
     * unchanged.
     */
    static VoiceServerBootstrap bootstrap(UUID player, String secret, long ttlMs) {
        long now = System.currentTimeMillis();
        return new VoiceServerBootstrap(4, "localhost", server.controlPort(), server.udpPort(),
                SessionTicketCodec.issue(player, now, ttlMs, secret), now + ttlMs);
    }

    /**
     * Polls every 50 ms. The condition is checked before the deadline, so one that turns true just
     * in time still passes. A timeout fails the test through assertTrue rather than returning.
     */
    static void await(BooleanSupplier condition, long timeoutMs, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    @Test
    void bootstrapGivesAnAcknowledgedSession() throws Exception {
        try (NorvelioVoiceClient client = new NorvelioVoiceClient()) {
            HandshakeSession session = client.acceptBootstrap(PluginMessageCodec.encodeBootstrap(bootstrap(UUID.randomUUID(), SECRET, 60_000)));
            // The ack payload the client would send over Minecraft must decode to the same session
            // id that the handshake returned.
            assertEquals(session.sessionId(), PluginMessageCodec.decodeClientAck(client.createMinecraftAckPayload()));
            assertTrue(client.isTransportHealthy());
        }
    }

    @Test
    void ticketFromAnotherSecretIsRefused() {
        try (NorvelioVoiceClient client = new NorvelioVoiceClient()) {
            // Replacing every 'e' changes the secret but keeps its length, so only the signature
            // is wrong.
            byte[] forged = PluginMessageCodec.encodeBootstrap(bootstrap(UUID.randomUUID(), SECRET.replace('e', 'x'), 60_000));
            Exception error = assertThrows(IllegalStateException.class, () -> client.acceptBootstrap(forged));
            assertTrue(error.getMessage().contains("GV1 ERR"), error.getMessage());
            // A refused handshake leaves no session, so there is nothing to acknowledge.
            assertThrows(IllegalStateException.class, client::createMinecraftAckPayload);
        }
    }

    @Test
    void pushToTalkIsHeardUntilQuickMute() throws Exception {
        UUID speakerId = UUID.randomUUID();
        try (NorvelioVoiceClient a = new NorvelioVoiceClient(); NorvelioVoiceClient b = new NorvelioVoiceClient()) {
            a.acceptBootstrap(PluginMessageCodec.encodeBootstrap(bootstrap(speakerId, SECRET, 60_000)));
            b.acceptBootstrap(PluginMessageCodec.encodeBootstrap(bootstrap(UUID.randomUUID(), SECRET, 60_000)));
            a.startAudio();
            b.startAudio();
            Thread.sleep(1_000);
            assertTrue(b.recentSpeakers().isEmpty(), "nothing is sent before push-to-talk");
            a.setPttPressed(true);
            await(() -> b.recentSpeakers().stream().anyMatch(s -> s.sessionId().equals(speakerId)), 10_000, "A to be heard");
            // After a pause A's next frames play on and are not counted as lost.
            Thread.sleep(1_000);
            a.setPttPressed(false);
            // The 300 ms release opens a gap in A's stream. If the gap were counted as lost
            // frames, the estimate checked 1.5 s after pressing again would reach 0.25 or more.
            Thread.sleep(300);
            a.setPttPressed(true);
            Thread.sleep(1_500);
            assertTrue(b.estimatedPacketLoss() < 0.25f, "loss " + b.estimatedPacketLoss());
            a.setLocallyMuted(true);
            Thread.sleep(1_500);
            // This is checked at 1.5 s and again at 2 s after muting, so the speaker list must
            // empty and then stay empty while push-to-talk is still held.
            assertTrue(b.recentSpeakers().isEmpty(), "quick mute stops sending");
            Thread.sleep(500);
            assertTrue(b.recentSpeakers().isEmpty(), "quick mute stops sending");
        }
    }

    @Test
    void pcmFramesReachSpeakerPlayback() throws Exception {
        UUID speakerId = UUID.randomUUID();
        BlockingQueue<UdpAudioFrame> heard = new LinkedBlockingQueue<>();
        try (NorvelioVoiceClient a = new NorvelioVoiceClient(); NorvelioVoiceClient b = new NorvelioVoiceClient();
             SpeakerPlaybackLoop playback = new SpeakerPlaybackLoop()) {
            a.acceptBootstrap(PluginMessageCodec.encodeBootstrap(bootstrap(speakerId, SECRET, 60_000)));
            b.acceptBootstrap(PluginMessageCodec.encodeBootstrap(bootstrap(UUID.randomUUID(), SECRET, 60_000)));
            playback.start();
            b.setAudioListener(frame -> {
                heard.add(frame);
                playback.onAudioFrame(frame);
            });
            // Fills 320 samples of a sine with amplitude 8000, well inside the short range. The
            // angle grows by 0.2 per sample, so one cycle spans about 31 samples.
            short[] pcm = new short[320];
            for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8_000 * Math.sin(i / 5.0));
            // No startAudio here: the frame is sent directly, and B's listener both queues it and
            // passes it to playback.
            a.sendPcmFrame(pcm);
            UdpAudioFrame frame = heard.poll(5, TimeUnit.SECONDS);
            assertEquals(speakerId, frame.sessionId());
            // The samples must arrive bit for bit, and the frame carries A's player UUID as its
            // session id.
            assertArrayEquals(pcm, frame.pcmSamples());
            assertTrue(playback.isRunning());
        }
    }

    @Test
    void handshakeClientCompletesAndRefusesAnExpiredBootstrap() throws Exception {
        StandaloneHandshakeClient handshake = new StandaloneHandshakeClient();
        HandshakeSession session = handshake.connect(bootstrap(UUID.randomUUID(), SECRET, 60_000));
        assertEquals(server.udpPort(), session.udpEndpoint().getPort());
        VoiceServerBootstrap fresh = bootstrap(UUID.randomUUID(), SECRET, 60_000);
        // Uses the same ticket as a fresh bootstrap but an expiry one millisecond in the past, so
        // the refusal must come from the bootstrap's own expiry field.
        VoiceServerBootstrap expired = new VoiceServerBootstrap(4, fresh.advertisedHost(), fresh.controlPort(),
                fresh.udpPort(), fresh.sessionTicket(), System.currentTimeMillis() - 1);
        Exception error = assertThrows(IllegalStateException.class, () -> handshake.connect(expired));
        assertTrue(error.getMessage().contains("expired"), error.getMessage());
    }

    @Test
    void transportStaysHealthyWhilePongsCome() throws Exception {
        try (NorvelioVoiceClient client = new NorvelioVoiceClient()) {
            client.acceptBootstrap(PluginMessageCodec.encodeBootstrap(bootstrap(UUID.randomUUID(), SECRET, 60_000)));
            // Waits up to 8 seconds for a pong later than the one seen at connect, then checks
            // health again.
            long connectedAt = client.lastPongEpochMs();
            await(() -> client.lastPongEpochMs() > connectedAt, 8_000, "a pong");
            assertTrue(client.isTransportHealthy());
        }
    }
}
