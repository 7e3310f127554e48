/*
 * Checks a bootstrap's protocol version and ticket expiry, then authenticates over a TCP control
 * connection and confirms the UDP endpoint with a hello and welcome exchange. Both sockets are
 * closed before the method returns, so the HandshakeSession holds only the ids, the endpoint and
 * the expiry, not an open connection. Any mismatch, timeout or parse error ends the call with an
 * exception.
 */
package com.norvelio.voice.client.net;

import com.norvelio.voice.api.protocol.ProtocolConstants;
import com.norvelio.voice.api.protocol.VoiceServerBootstrap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Performs the TCP auth and UDP hello handshake with a standalone voice server. */
public final class StandaloneHandshakeClient {
    public HandshakeSession connect(VoiceServerBootstrap bootstrap) throws Exception {
        if (bootstrap.protocolVersion() != ProtocolConstants.PROTOCOL_VERSION) {
            throw new IllegalStateException("Unsupported NorvelioVoice protocol version " + bootstrap.protocolVersion());
        }
        // A ticket whose expiry is now or earlier is refused before any network traffic.
        if (bootstrap.ticketExpiresAtEpochMs() <= System.currentTimeMillis()) {
            throw new IllegalStateException("NorvelioVoice bootstrap ticket expired");
        }

        UUID sessionId;
        int udpPort;
        long expiresAt;
        try (Socket socket = new Socket()) {
            // The connect and each read wait at most 5 seconds, so a silent server makes readLine
            // throw SocketTimeoutException instead of hanging.
            socket.connect(new InetSocketAddress(bootstrap.advertisedHost(), bootstrap.controlPort()), 5_000);
            socket.setSoTimeout(5_000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
                writer.write("GV1 AUTH " + bootstrap.sessionTicket() + "\n");
                writer.flush();
                String response = reader.readLine();
                // A null line means the server closed the connection without replying.
                if (response == null || !response.startsWith("GV1 OK ")) {
                    throw new IllegalStateException("Voice server authentication failed: " + response);
                }
                // The reply must split on single spaces into at least five tokens: tag, OK,
                // session id, UDP port and expiry in epoch milliseconds. For example, a fourth
                // token of 24454 becomes the UDP port. Bad values throw from UUID.fromString or
                // the number parsers.
                String[] values = response.split(" ");
                if (values.length < 5) {
                    throw new IllegalStateException("Malformed voice server response");
                }
                sessionId = UUID.fromString(values[2]);
                udpPort = Integer.parseInt(values[3]);
                expiresAt = Long.parseLong(values[4]);
            }
        }

        InetAddress address = InetAddress.getByName(bootstrap.advertisedHost());
        InetSocketAddress udpEndpoint = new InetSocketAddress(address, udpPort);
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(5_000);
            byte[] hello = ("GV1 UDP " + sessionId).getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(hello, hello.length, udpEndpoint));
            byte[] buffer = new byte[1024];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            udp.receive(response);
            // Only the received length is decoded, and trim drops trailing whitespace such as a
            // newline before the exact comparison with the expected welcome.
            String text = new String(response.getData(), response.getOffset(), response.getLength(), StandardCharsets.UTF_8).trim();
            if (!text.equals("GV1 WELCOME " + sessionId)) {
                throw new IllegalStateException("Unexpected UDP handshake response: " + text);
            }
        }
        return new HandshakeSession(sessionId, udpEndpoint, expiresAt);
    }
}
