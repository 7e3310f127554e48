/*
 * Runs a live UDP voice session. connect repeats the TCP auth and UDP hello of the handshake but
 * keeps the UDP socket open, then starts a receiver thread and a keepalive task every 5 seconds.
 * Outgoing PCM and Opus frames share one sequence counter and carry the current route. The
 * receiver accepts only datagrams from the session endpoint, records keepalive acknowledgements
 * for isHealthy and hands audio to the listeners. connect must succeed before any send, and close
 * stops the work and releases the socket.
 */
package com.norvelio.voice.client.net;

import com.norvelio.voice.api.protocol.KingdomVoiceRoute;
import com.norvelio.voice.api.protocol.ProtocolConstants;
import com.norvelio.voice.api.protocol.UdpAudioFrame;
import com.norvelio.voice.api.protocol.UdpKeepAlive;
import com.norvelio.voice.api.protocol.UdpOpusFrame;
import com.norvelio.voice.api.protocol.UdpVoicePacketCodec;
import com.norvelio.voice.api.protocol.VoiceServerBootstrap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Keeps a UDP voice session with a standalone voice server, with keepalives and packet dispatch. */
public final class StandaloneVoiceTransportClient implements AutoCloseable {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "glowpirevoice-keepalive");
        t.setDaemon(true);
        return t;
    });
    /**
     * Both send methods share this counter, so PCM and Opus frames draw from one running sequence,
     * and connect does not reset it.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    private volatile DatagramSocket udp;
    private volatile HandshakeSession session;
    private volatile boolean running;
    private volatile long lastPongEpochMs;
    /**
     * Listeners start as no-ops and the setters replace null with a no-op, so the receiver can
     * call them without null checks.
     */
    private volatile AudioFrameListener audioListener = frame -> {};
    private volatile OpusFrameListener opusListener = frame -> {};
    /**
     * The route stamped on each outgoing frame; it stays PROXIMITY until setActiveRoute picks
     * another.
     */
    private volatile KingdomVoiceRoute activeRoute = KingdomVoiceRoute.PROXIMITY;
    private Thread receiver;

    public HandshakeSession connect(VoiceServerBootstrap bootstrap) throws Exception {
        if (bootstrap.protocolVersion() != ProtocolConstants.PROTOCOL_VERSION) {
            throw new IllegalStateException("Unsupported protocol " + bootstrap.protocolVersion());
        }
        UUID sessionId;
        int udpPort;
        long expiresAt;
        try (Socket control = new Socket()) {
            // This is the same auth exchange as the handshake client: 5 second timeouts, and reply
            // tokens 2, 3 and 4 give the session id, UDP port and expiry.
            control.connect(new InetSocketAddress(bootstrap.advertisedHost(), bootstrap.controlPort()), 5_000);
            control.setSoTimeout(5_000);

            try (BufferedReader r = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
                 BufferedWriter w = new BufferedWriter(new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8))) {
                w.write("GV1 AUTH " + bootstrap.sessionTicket() + "\n");
                w.flush();
                String response = r.readLine();
                if (response == null || !response.startsWith("GV1 OK ")) {
                    throw new IllegalStateException("Authentication failed: " + response);
                }
                String[] v = response.split(" ");
                if (v.length < 5) {
                    throw new IllegalStateException("Malformed auth response");
                }
                sessionId = UUID.fromString(v[2]);
                udpPort = Integer.parseInt(v[3]);
                expiresAt = Long.parseLong(v[4]);
            }
        }

        InetSocketAddress endpoint = new InetSocketAddress(InetAddress.getByName(bootstrap.advertisedHost()), udpPort);
        // The socket is made outside try-with-resources because on success it becomes the session
        // socket, so every failure path below closes it explicitly.
        DatagramSocket socket = new DatagramSocket();
        String welcome;
        try {
            socket.setSoTimeout(5_000);
            byte[] hello = ("GV1 UDP " + sessionId).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(hello, hello.length, endpoint));
            byte[] buf = new byte[1024];
            DatagramPacket response = new DatagramPacket(buf, buf.length);
            socket.receive(response);
            welcome = new String(response.getData(), response.getOffset(), response.getLength(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // A hello that fails or gets no answer closes the socket, which was not handed on.
            socket.close();
            throw e;
        }
        // A wrong welcome also closes the socket before throwing, so no field ever points to it.
        if (!welcome.equals("GV1 WELCOME " + sessionId)) {
            socket.close();
            throw new IllegalStateException("Unexpected UDP welcome: " + welcome);
        }
        // A timeout of 0 lets receive block indefinitely in the receiver thread; close ends that
        // wait by closing the socket.
        socket.setSoTimeout(0);
        this.udp = socket;
        this.session = new HandshakeSession(sessionId, endpoint, expiresAt);
        // These fields are set before the threads start, so the first keepalive sees a live
        // session. The fresh lastPong gives 15 seconds of health before any acknowledgement
        // arrives.
        this.running = true;
        this.lastPongEpochMs = System.currentTimeMillis();
        this.receiver = Thread.ofPlatform().name("glowpirevoice-udp-receiver").start(this::receiveLoop);
        this.scheduler.scheduleAtFixedRate(this::sendKeepAliveSafe, 5, 5, TimeUnit.SECONDS);
        return session;
    }

    public void setAudioListener(AudioFrameListener listener) {
        this.audioListener = listener == null ? frame -> {} : listener;
    }

    public void setOpusListener(OpusFrameListener listener) {
        this.opusListener = listener == null ? frame -> {} : listener;
    }

    public void sendPcmFrame(short[] samples) throws IOException {
        HandshakeSession s = requireSession();
        if (samples.length != ProtocolConstants.PCM_SAMPLES_PER_FRAME) {
            throw new IllegalArgumentException("Expected exactly 320 samples (20ms @ 16kHz mono)");
        }
        // getAndIncrement hands each frame the next number atomically, even when sends come from
        // different threads.
        UdpAudioFrame frame = UdpAudioFrame.source(s.sessionId(), sequence.getAndIncrement(), System.currentTimeMillis(), activeRoute, samples);
        send(UdpVoicePacketCodec.encodeAudio(frame));
    }

    public void sendOpusFrame(byte[] opusData) throws IOException {
        HandshakeSession s = requireSession();
        UdpOpusFrame frame = UdpOpusFrame.source(s.sessionId(), sequence.getAndIncrement(), System.currentTimeMillis(), activeRoute, opusData);
        send(UdpVoicePacketCodec.encodeOpus(frame));
    }

    public void setActiveRoute(KingdomVoiceRoute route) {
        this.activeRoute = route == null ? KingdomVoiceRoute.PROXIMITY : route;
    }

    public KingdomVoiceRoute activeRoute() {
        return activeRoute;
    }

    public boolean isHealthy() {
        // With a pong at 10000 ms, the session is still healthy at 24999 ms and not at 25000 ms,
        // because the difference must stay below 15000.
        return running && session != null && System.currentTimeMillis() - lastPongEpochMs < 15000L;
    }

    public long lastPongEpochMs() {
        return lastPongEpochMs;
    }

    private void receiveLoop() {
        // One buffer is reused for every packet, and DatagramSocket truncates any datagram longer
        // than 4096 bytes.
        byte[] buf = new byte[4096];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                // Datagrams from any other address are ignored, as are all datagrams once close
                // has cleared the session.
                if (session == null || !p.getSocketAddress().equals(session.udpEndpoint())) {
                    continue;
                }
                // Types other than the three handled here are dropped without notice.
                byte type = UdpVoicePacketCodec.packetType(p.getData(), p.getOffset(), p.getLength());
                if (type == ProtocolConstants.UDP_KEEPALIVE_ACK) {
                    UdpKeepAlive pong = UdpVoicePacketCodec.decodeKeepAlive(p.getData(), p.getOffset(), p.getLength(), ProtocolConstants.UDP_KEEPALIVE_ACK);
                    // Only an acknowledgement that carries this session's id refreshes the health
                    // timestamp.
                    if (session != null && pong.sessionId().equals(session.sessionId())) {
                        lastPongEpochMs = System.currentTimeMillis();
                    }
                } else if (type == ProtocolConstants.UDP_OPUS_AUDIO) {
                    UdpOpusFrame frame = UdpVoicePacketCodec.decodeOpus(p.getData(), p.getOffset(), p.getLength());
                    if (session != null) {
                        // Listeners run on the receiver thread, so a slow listener delays the read
                        // of the next datagram.
                        opusListener.onOpusFrame(frame);
                    }
                } else if (type == ProtocolConstants.UDP_AUDIO) {
                    UdpAudioFrame frame = UdpVoicePacketCodec.decodeAudio(p.getData(), p.getOffset(), p.getLength());
                    if (session != null) {
                        audioListener.onAudioFrame(frame);
                    }
                }
            } catch (IOException e) {
                // After close, receive fails on the closed socket; running is already false by
                // then, so nothing is logged and the loop ends.
                if (running) {
                    System.err.println("[NorvelioVoice Client] UDP receive failed: " + e.getMessage());
                }
            } catch (RuntimeException e) {
                // A decode error counts as one bad packet: it is logged and receiving goes on.
                System.err.println("[NorvelioVoice Client] Dropped malformed UDP packet: " + e.getMessage());
            }
        }
    }

    /**
     * Every exception is caught here, because an exception that escapes a scheduleAtFixedRate task
     * would stop all later runs of it.
     */
    private void sendKeepAliveSafe() {
        try {
            HandshakeSession s = requireSession();
            send(UdpVoicePacketCodec.encodeKeepAlive(ProtocolConstants.UDP_KEEPALIVE, new UdpKeepAlive(s.sessionId(), ThreadLocalRandom.current().nextLong())));
        } catch (Exception e) {
            if (running) {
                System.err.println("[NorvelioVoice Client] Keepalive failed: " + e.getMessage());
            }
        }
    }

    private void send(byte[] bytes) throws IOException {
        HandshakeSession s = requireSession();
        udp.send(new DatagramPacket(bytes, bytes.length, s.udpEndpoint()));
    }

    private HandshakeSession requireSession() {
        // All three must hold, and close clears running and session, so any send after close fails
        // here.
        if (!running || session == null || udp == null) {
            throw new IllegalStateException("No active NorvelioVoice UDP session");
        }
        return session;
    }

    @Override
    public void close() {
        // running goes false first, so the receiver and the keepalive treat the socket errors that
        // follow as shutdown and stay quiet.
        running = false;
        // shutdownNow cancels the keepalive schedule and interrupts any run that is in progress.
        scheduler.shutdownNow();
        if (udp != null) {
            udp.close();
        }
        if (receiver != null) {
            receiver.interrupt();
        }
        session = null;
    }

    public boolean isRunning() {
        return running;
    }
}
