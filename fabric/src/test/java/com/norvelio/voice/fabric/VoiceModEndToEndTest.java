package com.norvelio.voice.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInVoiceServer;

/**
 * The mod as the stand-in game loads it, against the stand-in voice server and the PulseAudio
 * null devices.
 */
class VoiceModEndToEndTest {
    static final String SECRET = "mod-end-to-end-secret-0123456789abcdef";
    /**
     * Matches 36 characters of hex digits and hyphens, the length of a UUID's text form. Group 1
     * is the session id.
     */
    static final String UUID_PATTERN = "([0-9a-f-]{36})";
    static StandInVoiceServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        server = new StandInVoiceServer(0, 0, SECRET);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    /**
     * Creating an existing directory again is harmless, so a second start with the same name
     * reuses the first start's config.
     */
    StandInGameProcess game(String name, String secret) throws Exception {
        return new StandInGameProcess(Files.createDirectories(dir.resolve(name)), secret);
    }

    /**
     * Extra arguments follow the ports as the player part of the join command. Returns the
     * acknowledged session id after waiting for the connected action-bar message.
     */
    static String join(StandInGameProcess game, StandInVoiceServer voice, String... player) throws Exception {
        game.send("join localhost " + voice.controlPort() + " " + voice.udpPort() + " " + String.join(" ", player));
        String ack = game.expect("server: ack for session " + UUID_PATTERN).group(1);
        game.expect("\\[action bar\\] \\[NorvelioVoice\\] Voice connected");
        return ack;
    }

    /**
     * Loads any existing file first so earlier keys survive, then stores the whole set back.
     */
    static void write(Path file, String key, String value) throws Exception {
        Properties properties = new Properties();
        if (Files.exists(file)) try (var in = Files.newInputStream(file)) { properties.load(in); }
        properties.setProperty(key, value);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) { properties.store(out, null); }
    }

    @Test
    void firstStartWritesDefaultsAndLaterStartReadsSavedValues() throws Exception {
        try (StandInGameProcess game = game("game", SECRET)) {
            Properties saved = game.settings();
            assertEquals("PTT", saved.getProperty("input-mode"));
            assertEquals("true", saved.getProperty("hud-enabled"));
            assertEquals("-42.0", saved.getProperty("mic.manual-gate-dbfs"));
            assertEquals("200", saved.getProperty("mic.hangover-ms"));
            assertEquals(12, saved.size());
        }
        Path file = dir.resolve("game/config/glowpirevoice.properties");
        // Edited between the two starts, so the second start must show these values instead of the
        // defaults.
        write(file, "input-mode", "OPEN_MIC");
        write(file, "mic.hangover-ms", "450");
        try (StandInGameProcess game = game("game", SECRET)) {
            game.tap("settings");
            String frame = game.render();
            assertTrue(frame.contains("Input mode: Open Mic"), frame);
            assertTrue(frame.contains("VAD hangover: 450 ms"), frame);
            // Opening the settings screen must not write the defaults back over the edited value.
            assertEquals("450", game.settings().getProperty("mic.hangover-ms"));
        }
    }

    @Test
    void joinConnectsWithAnAckAndAForeignTicketFails() throws Exception {
        // The forged game gets a different secret in its environment, so its ticket does not match
        // the server's.
        try (StandInGameProcess game = game("good", SECRET); StandInGameProcess forged = game("forged", SECRET.replace('e', 'x'))) {
            game.send("join localhost " + server.controlPort() + " " + server.udpPort());
            String ack = game.expect("server: ack for session " + UUID_PATTERN).group(1);
            game.expect("Voice connected");
            // The session id the server acknowledged must be the one the game reports as
            // connected.
            assertEquals(ack, game.expect("Connected session " + UUID_PATTERN).group(1));
            assertTrue(game.render().contains("GV • CONNECTED"));

            forged.send("join localhost " + server.controlPort() + " " + server.udpPort());
            forged.expect("joined as");
            forged.expect("\\[action bar\\] \\[NorvelioVoice\\] Voice connection failed");
            String frame = forged.render();
            // render also collects unread earlier lines, so this checks that no ack line was
            // printed since the join.
            assertFalse(frame.contains("server: ack"), frame);
            assertTrue(frame.contains("GV • DISCONNECTED"), frame);
        }
    }

    @Test
    void hudStatusChangesTheHudAndANarrowerMaskFallsBackToProximity() throws Exception {
        try (StandInGameProcess game = game("game", SECRET)) {
            join(game, server);
            // The route tap after the HUD command prints the chosen route, which also appears on
            // the first row. Rows sit 12 units apart starting at y 20.
            game.send("hud SHOUT 48 3 true GAGGED");
            game.tap("route");
            game.expect("Voice route: KINGDOM");
            String frame = game.render();
            assertTrue(frame.contains("8,20 #FFD0D0D0 SHOUT • 48m • PTT • KINGDOM"), frame);
            // Relay, life state and meter each have a row of their own.
            assertTrue(frame.contains("8,32 #FFAA66FF RELAY CONNECTED"), frame);
            assertTrue(frame.contains("8,44 #FFFFAA55 GAGGED • MUFFLED"), frame);
            assertTrue(frame.contains("8,56 #FFBBBBBB MIC ["), frame);

            // With mask 1 the route falls back to PROXIMITY without a tap, the first row loses its
            // route suffix, and the life-state and meter rows sit at 32 and 44.
            game.send("hud WHISPER 4 1 false UNCONSCIOUS");
            game.expect("Voice route: PROXIMITY");
            frame = game.render();
            assertTrue(frame.contains("8,20 #FFD0D0D0 WHISPER • 4m • PTT\n"), frame);
            assertTrue(frame.contains("8,32 #FFFF5555 UNCONSCIOUS • VOICE BLOCKED"), frame);
            assertTrue(frame.contains("8,44 #FFBBBBBB MIC ["), frame);
        }
    }

    @Test
    void routeKeyCyclesWithinTheMask() throws Exception {
        try (StandInGameProcess game = game("game", SECRET)) {
            join(game, server);
            game.tap("route");
            game.expect("Voice route: PROXIMITY");
            // The mask 0b11010, which is 26, has three bits set. The taps cycle through three
            // routes without PROXIMITY and wrap back to KINGDOM.
            game.send("hud NORMAL 16 " + 0b11010 + " false");
            for (String route : new String[] {"KINGDOM", "COMMAND", "WAR COMMAND", "KINGDOM"}) {
                game.tap("route");
                game.expect("Voice route: " + route + "$");
            }
        }
    }

    @Test
    void keysChangeAndSaveTheirSettings() throws Exception {
        try (StandInGameProcess game = game("game", SECRET)) {
            join(game, server);
            game.tap("toggle_input");
            game.expect("Voice input: Open Mic");
            // Each key's setting is already saved by the time its message is printed, so the file
            // is read without waiting.
            assertEquals("OPEN_MIC", game.settings().getProperty("input-mode"));
            game.tap("quick_mute");
            game.expect("Microphone muted");
            assertEquals("true", game.settings().getProperty("quick-muted"));
            assertTrue(game.render().contains("GV • MUTED"));
            game.tap("quick_mute");
            game.expect("Microphone unmuted");
            game.tap("microphone");
            game.expect("Microphone: ");
            // Some mixer name is saved; which one depends on the audio devices present.
            assertNotEquals("", game.settings().getProperty("microphone-mixer"));

            game.tap("hud");
            assertFalse(game.render().contains("[draw]"));
            assertEquals("false", game.settings().getProperty("hud-enabled"));
            game.tap("hud");
            assertTrue(game.render().contains("GV • "));
        }
    }

    @Test
    void settingsScreenClampsAndApplySavesAndPushesToTheClient() throws Exception {
        // Stored before the first start, so the saved manual gain is 12 dB while the screen is
        // open.
        write(dir.resolve("game/config/glowpirevoice.properties"), "mic.manual-gain-db", "12.0");
        try (StandInGameProcess game = game("game", SECRET)) {
            join(game, server);
            game.tap("settings");
            // Forty steps up push the manual gate past its top, and the screen clamps it to -5
            // dBFS.
            for (int i = 0; i < 40; i++) game.send("click +");
            game.send("click Automatic gain");
            // Waits until a frame shows the meter text. The screen shows Automatic gain OFF while
            // the file still holds true, so edits stay pending until Apply.
            String frame = game.renderUntil("Mic -96 dBFS", 10_000);
            assertTrue(frame.contains("NorvelioVoice Settings"), frame);
            assertTrue(frame.contains("Manual gate: -5 dBFS"), frame);
            assertTrue(frame.contains("Automatic gain: OFF"), frame);
            assertTrue(frame.contains("Gain 0 dB"), frame);
            assertEquals("true", game.settings().getProperty("mic.auto-gain"));

            game.send("click Apply");
            // After Apply, the client uses the saved 12 dB manual gain, and the file holds the
            // clamped gate with automatic gain off.
            game.renderUntil("Gain +12 dB", 10_000);
            assertEquals("false", game.settings().getProperty("mic.auto-gain"));
            assertEquals("-5.0", game.settings().getProperty("mic.manual-gate-dbfs"));
            game.send("click Done");
            assertFalse(game.render().contains("Manual gate"));
        }
    }

    @Test
    void identityNamesTheSpeakerUntilDisconnect() throws Exception {
        String speaker = UUID.randomUUID().toString();
        try (StandInGameProcess a = game("a", SECRET); StandInGameProcess b = game("b", SECRET)) {
            // A joins with the speaker's UUID as its player, so B receives frames under that id.
            join(a, server, speaker);
            String first = join(b, server);
            b.send("identity " + speaker + "=Aldric");
            // Push-to-talk is never released, so A keeps sending for the rest of the test.
            a.send("press ptt");
            b.renderUntil("^ Aldric", 15_000);

            b.send("disconnect");
            b.expect("left the world");
            // Rejoining gives a new session, and the name learned before is gone, so the speaker
            // shows as Unknown Voice.
            assertNotEquals(first, join(b, server));
            b.renderUntil("^ Unknown Voice", 15_000);
        }
    }

    @Test
    void disconnectDuringTheHandshakeAcknowledgesNothing() throws Exception {
        try (ServerSocket slow = new ServerSocket(0); StandInGameProcess game = game("game", SECRET)) {
            // A control port that passes the auth on to the voice server a second late.
            Thread.ofPlatform().daemon(true).start(() -> {
                try (Socket in = slow.accept(); Socket out = new Socket("localhost", server.controlPort())) {
                    String auth = new BufferedReader(new InputStreamReader(in.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    // The one-second delay leaves time for the disconnect to arrive while the
                    // handshake is still waiting for a reply.
                    Thread.sleep(1_000);
                    out.getOutputStream().write((auth + "\n").getBytes(StandardCharsets.UTF_8));
                    // After forwarding, copies the server's replies back to the game until the
                    // server closes.
                    out.getInputStream().transferTo(in.getOutputStream());
                } catch (IOException | InterruptedException ignored) {
                }
            });
            game.send("join localhost " + slow.getLocalPort() + " " + server.udpPort());
            // Sent right after join, so it arrives while the proxy is still holding the auth line.
            game.send("disconnect");
            game.expect("left the world");
            String frame = game.render();
            assertFalse(frame.contains("server: ack"), frame);
            join(game, server);
        }
    }

    @Test
    void transportWithoutPongsAsksForAFreshBootstrap() throws Exception {
        // A server of its own, because this test closes it and reuses its ports.
        StandInVoiceServer voice = new StandInVoiceServer(0, 0, SECRET);
        int controlPort = voice.controlPort();
        int udpPort = voice.udpPort();
        try (StandInGameProcess game = game("game", SECRET)) {
            String first = join(game, voice);
            // A new server on the same ports knows no session, so pongs stop.
            voice.close();
            voice = new StandInVoiceServer(controlPort, udpPort, SECRET);
            game.expect("server: reconnect request", 30_000);
            game.expect("Voice reconnecting");
            // Within 30 s the game asks for a fresh bootstrap and gets a new session id.
            assertNotEquals(first, game.expect("server: ack for session " + UUID_PATTERN).group(1));
            game.expect("Voice connected");
        } finally {
            // voice now refers to the second server, the one still open.
            voice.close();
        }
    }
}
