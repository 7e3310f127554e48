/*
 * The TCP auth validates the ticket, maps a new random session id to the ticket's player and
 * replies with that id. The client must then send a UDP hello carrying the id, which binds the
 * session to the hello's source address and is answered with WELCOME. Keepalives and frames count
 * only when they name a known session and come from its bound address. Frames are re-encoded with
 * the player id in the session field and go to every other bound session, keeping the sender's
 * pan, gain, muffling and filter as sent. Sessions are never removed while the server runs.
 */
package standin;

import com.norvelio.voice.api.protocol.ProtocolConstants;
import com.norvelio.voice.api.protocol.SessionTicket;
import com.norvelio.voice.api.protocol.SessionTicketCodec;
import com.norvelio.voice.api.protocol.UdpAudioFrame;
import com.norvelio.voice.api.protocol.UdpKeepAlive;
import com.norvelio.voice.api.protocol.UdpOpusFrame;
import com.norvelio.voice.api.protocol.UdpVoicePacketCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the standalone voice server, which is not part of this code. It speaks the
 * client's protocol with the project's own codecs: TCP ticket auth, UDP hello, keepalive pongs,
 * and every voice frame relayed to every other session under the speaker's player id. No
 * positions, routing rules or occlusion: that is the real server's work.
 */
public final class StandInVoiceServer implements AutoCloseable {
    private static final String PREFIX = ProtocolConstants.CONTROL_PREFIX + " ";

    private final String secret;
    private final ServerSocket control;
    private final DatagramSocket udp;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final Thread udpThread;
    private volatile boolean running = true;

    private static final class Session {
        final UUID playerId;
        volatile SocketAddress address;

        Session(UUID playerId) {
            this.playerId = playerId;
        }
    }

    public StandInVoiceServer(int controlPort, int udpPort, String secret) throws IOException {
        this.secret = secret;
        this.control = new ServerSocket(controlPort);
        this.udp = new DatagramSocket(udpPort);
        Thread.ofPlatform().name("standin-voice-control").daemon(true).start(this::acceptLoop);
        udpThread = Thread.ofPlatform().name("standin-voice-udp").daemon(true).start(this::udpLoop);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: StandInVoiceServer <control-port> <udp-port>  (secret in NORVELIO_VOICE_SECRET)");
            System.exit(2);
        }
        String secret = System.getenv("NORVELIO_VOICE_SECRET");
        if (secret == null || secret.length() < 32) {
            System.err.println("NORVELIO_VOICE_SECRET must hold at least 32 characters");
            System.exit(2);
        }
        StandInVoiceServer server = new StandInVoiceServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), secret);
        System.out.println("Stand-in voice server: control port " + server.controlPort() + ", UDP port " + server.udpPort());
        Thread.currentThread().join();
    }

    public int controlPort() {
        return control.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = control.accept();
                Thread.ofVirtual().start(() -> authenticate(socket));
            } catch (IOException exception) {
                if (running) System.err.println("Control accept failed: " + exception.getMessage());
            }
        }
    }

    /**
     * Reads "GV1 AUTH <ticket>" and answers "GV1 OK <sessionId> <udpPort> <expiresAt>" or
     * "GV1 ERR <reason>".
     */
    private void authenticate(Socket socket) {
        try (socket) {
            socket.setSoTimeout(5_000);
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String answer;
            try {
                if (line == null || !line.startsWith(PREFIX + "AUTH ")) {
                    throw new IllegalArgumentException("Expected AUTH");
                }
                SessionTicket ticket = SessionTicketCodec.validate(line.substring((PREFIX + "AUTH ").length()), secret, System.currentTimeMillis());
                UUID sessionId = UUID.randomUUID();
                sessions.put(sessionId, new Session(ticket.playerId()));
                answer = PREFIX + "OK " + sessionId + " " + udpPort() + " " + ticket.expiresAtEpochMs();
                System.out.println("auth ok: player " + ticket.playerId() + ", session " + sessionId);
            } catch (IllegalArgumentException exception) {
                answer = PREFIX + "ERR " + exception.getMessage();
                System.out.println("auth refused: " + exception.getMessage());
            }
            OutputStream out = socket.getOutputStream();
            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException exception) {
            System.err.println("Control connection failed: " + exception.getMessage());
        }
    }

    private void udpLoop() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                handle(packet);
            } catch (IOException exception) {
                if (running) System.err.println("UDP receive failed: " + exception.getMessage());
            } catch (RuntimeException exception) {
                // Malformed or foreign packets are dropped, as the client does.
            }
        }
    }

    private void handle(DatagramPacket packet) throws IOException {
        byte[] data = packet.getData();
        int offset = packet.getOffset();
        int length = packet.getLength();
        String hello = PREFIX + "UDP ";
        if (length > hello.length() && new String(data, offset, hello.length(), StandardCharsets.UTF_8).equals(hello)) {
            UUID sessionId = UUID.fromString(new String(data, offset + hello.length(), length - hello.length(), StandardCharsets.UTF_8).trim());
            Session session = sessions.get(sessionId);
            if (session == null) {
                System.out.println("udp hello from " + packet.getSocketAddress() + " for unknown session " + sessionId);
                return;
            }
            session.address = packet.getSocketAddress();
            System.out.println("udp hello: session " + sessionId + " from " + session.address);
            send(packet.getSocketAddress(), (PREFIX + "WELCOME " + sessionId).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte type = UdpVoicePacketCodec.packetType(data, offset, length);
        if (type == ProtocolConstants.UDP_KEEPALIVE) {
            UdpKeepAlive ping = UdpVoicePacketCodec.decodeKeepAlive(data, offset, length, type);
            if (sender(ping.sessionId(), packet) != null) {
                send(packet.getSocketAddress(), UdpVoicePacketCodec.encodeKeepAlive(ProtocolConstants.UDP_KEEPALIVE_ACK, ping));
            }
        } else if (type == ProtocolConstants.UDP_OPUS_AUDIO) {
            UdpOpusFrame f = UdpVoicePacketCodec.decodeOpus(data, offset, length);
            Session speaker = sender(f.sessionId(), packet);
            if (speaker != null) {
                relay(speaker, UdpVoicePacketCodec.encodeOpus(new UdpOpusFrame(speaker.playerId, f.sequence(), f.timestampMs(),
                        f.route(), f.opusData(), f.pan(), f.gain(), f.muffling(), f.voiceFilter())));
            }
        } else if (type == ProtocolConstants.UDP_AUDIO) {
            UdpAudioFrame f = UdpVoicePacketCodec.decodeAudio(data, offset, length);
            Session speaker = sender(f.sessionId(), packet);
            if (speaker != null) {
                relay(speaker, UdpVoicePacketCodec.encodeAudio(new UdpAudioFrame(speaker.playerId, f.sequence(), f.timestampMs(),
                        f.route(), f.pcmSamples(), f.pan(), f.gain(), f.muffling(), f.voiceFilter())));
            }
        }
    }

    /**
     * The session a packet claims, when it came from that session's greeted address.
     */
    private Session sender(UUID sessionId, DatagramPacket packet) {
        Session session = sessions.get(sessionId);
        return session != null && packet.getSocketAddress().equals(session.address) ? session : null;
    }

    private void relay(Session speaker, byte[] bytes) throws IOException {
        for (Session listener : sessions.values()) {
            if (listener != speaker && listener.address != null) send(listener.address, bytes);
        }
    }

    private void send(SocketAddress address, byte[] bytes) throws IOException {
        udp.send(new DatagramPacket(bytes, bytes.length, address));
    }

    @Override
    public void close() throws IOException, InterruptedException {
        running = false;
        control.close();
        udp.close();
        // The UDP port is released once the receiving thread has left receive.
        udpThread.join(5_000);
    }
}
