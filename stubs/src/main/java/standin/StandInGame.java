/*
 * Plays Minecraft, Fabric Loader and the server's voice plug-in for the mod under test. Each
 * standard-input command runs as a task on the tick thread while main waits for it, so a command
 * never overlaps a tick or another command. Unlike Minecraft, there is no world and no network:
 * payloads pass through the registered codecs in memory, HUD callbacks get a null tick counter,
 * and disconnect listeners get a null network handler.
 */
package standin;

import com.norvelio.voice.api.model.VoiceMode;
import com.norvelio.voice.api.protocol.HudStatusCodec;
import com.norvelio.voice.api.protocol.HudStatusSnapshot;
import com.norvelio.voice.api.protocol.PluginMessageCodec;
import com.norvelio.voice.api.protocol.ProtocolConstants;
import com.norvelio.voice.api.protocol.SessionTicketCodec;
import com.norvelio.voice.api.protocol.VoiceIdentityCodec;
import com.norvelio.voice.api.protocol.VoiceIdentityEntry;
import com.norvelio.voice.api.protocol.VoiceIdentitySnapshot;
import com.norvelio.voice.api.protocol.VoiceServerBootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Stand-in for Minecraft with Fabric Loader, and for the Minecraft server's voice plug-in. It
 * loads the client entrypoints named in fabric.mod.json, runs the client thread at 20 ticks a
 * second, and plays the host's part from commands typed on standard input, one a line:
 * join, hud, identity, press, release, click, render, disconnect, quit.
 */
public final class StandInGame {
    private static final long TICKET_TTL_MS = 10 * 60_000L;
    private static final Pattern CLIENT_ENTRYPOINTS = Pattern.compile(
            "\"entrypoints\"\\s*:\\s*\\{[^}]*?\"client\"\\s*:\\s*\\[([^\\]]*)\\]", Pattern.DOTALL);
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");

    private final class_310 client = class_310.method_1551();
    private final String secret;
    private volatile boolean running = true;
    private UUID playerId;
    private String voiceHost;
    private int controlPort;
    private int udpPort;

    private StandInGame(String secret) {
        this.secret = secret;
    }

    public static void main(String[] args) throws Exception {
        StandInGame game = new StandInGame(System.getenv("NORVELIO_VOICE_SECRET"));
        game.loadMods();
        Thread ticks = Thread.ofPlatform().name("Render thread").start(game::tickLoop);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.running && (line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            String command = line.trim();
            CountDownLatch done = new CountDownLatch(1);
            game.client.execute(() -> {
                try {
                    game.run(command.split("\\s+"));
                } catch (RuntimeException exception) {
                    System.out.println("error: " + exception.getMessage());
                } finally {
                    done.countDown();
                }
            });
            done.await();
        }
        game.running = false;
        ticks.join();
        System.exit(0);
    }

    /**
     * Like Fabric Loader: every fabric.mod.json on the class path, each class under
     * entrypoints.client created and initialized.
     */
    private void loadMods() throws Exception {
        ClientPlayNetworking.connectServer(this::serverReceive);
        for (URL url : Collections.list(StandInGame.class.getClassLoader().getResources("fabric.mod.json"))) {
            String json;
            try (InputStream in = url.openStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher entrypoints = CLIENT_ENTRYPOINTS.matcher(json);
            if (!entrypoints.find()) continue;
            Matcher name = QUOTED.matcher(entrypoints.group(1));
            while (name.find()) {
                // Only plain class-name strings in the client array are read, and each class is
                // built through its no-argument constructor; Fabric Loader also accepts object
                // entries naming a language adapter, which this pattern-based reading does not
                // handle.
                Class<?> type = Class.forName(name.group(1));
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            client.runTasks();
            for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
                listener.onEndTick(client);
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException exception) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
        client.runTasks();
    }

    private void run(String[] args) {
        switch (args[0]) {
            case "join" -> join(args);
            case "hud" -> sendToClient(ProtocolConstants.HUD_CHANNEL, HudStatusCodec.encode(new HudStatusSnapshot(
                    VoiceMode.parse(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                    Boolean.parseBoolean(args[4]), args.length > 5 ? args[5] : null)));
            case "identity" -> {
                List<VoiceIdentityEntry> entries = new ArrayList<>();
                for (String pair : Arrays.copyOfRange(args, 1, args.length)) {
                    String[] parts = pair.split("=", 2);
                    entries.add(new VoiceIdentityEntry(UUID.fromString(parts[0]), parts[1]));
                }
                sendToClient(ProtocolConstants.IDENTITY_CHANNEL, VoiceIdentityCodec.encode(new VoiceIdentitySnapshot(entries)));
            }
            case "press", "release" -> keyBinding(args[1]).setPressed(args[0].equals("press"));
            case "click" -> click(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            case "render" -> render();
            case "disconnect" -> disconnect();
            case "quit" -> {
                disconnect();
                running = false;
            }
            default -> System.out.println("unknown command: " + args[0]);
        }
    }

    private void join(String[] args) {
        voiceHost = args[1];
        controlPort = Integer.parseInt(args[2]);
        udpPort = Integer.parseInt(args[3]);
        playerId = args.length > 4 ? UUID.fromString(args[4]) : UUID.randomUUID();
        client.field_1724 = new class_746();
        System.out.println("joined as " + playerId);
        sendBootstrap();
    }

    /**
     * The server plug-in's part: a session ticket for the player, sent in a bootstrap.
     */
    private void sendBootstrap() {
        long now = System.currentTimeMillis();
        String ticket = SessionTicketCodec.issue(playerId, now, TICKET_TTL_MS, secret);
        sendToClient(ProtocolConstants.PLUGIN_CHANNEL, PluginMessageCodec.encodeBootstrap(new VoiceServerBootstrap(
                ProtocolConstants.PROTOCOL_VERSION, voiceHost, controlPort, udpPort, ticket, now + TICKET_TTL_MS)));
    }

    /**
     * The payload's bytes are written to a buffer and read back through the codec the mod
     * registered, then handed to the mod's receiver.
     */
    private void sendToClient(String channel, byte[] data) {
        class_2540 buffer = new class_2540();
        buffer.method_52983(data);
        String[] id = channel.split(":", 2);
        class_9139<? super class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(class_2960.method_60655(id[0], id[1]));
        if (codec == null || !ClientPlayNetworking.receive(codec.decode(buffer), client)) {
            System.out.println("no receiver for " + channel);
        }
    }

    /**
     * The server plug-in's part for what the mod sends: an ack, or a reconnect request answered
     * with a fresh bootstrap for the same player.
     */
    private void serverReceive(class_8710 payload) {
        class_2540 buffer = new class_2540();
        PayloadTypeRegistry.playC2S().codec(payload.method_56479().id()).encode(buffer, payload);
        byte[] data = new byte[buffer.readableBytes()];
        buffer.method_52979(data);
        if (PluginMessageCodec.isReconnectRequest(data)) {
            System.out.println("server: reconnect request from " + playerId);
            client.execute(this::sendBootstrap);
        } else {
            System.out.println("server: ack for session " + PluginMessageCodec.decodeClientAck(data));
        }
    }

    private class_304 keyBinding(String name) {
        return KeyBindingHelper.bindings().stream()
                .filter(binding -> binding.translationKey().endsWith("." + name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key binding " + name));
    }

    private void click(String label) {
        class_437 screen = client.field_1755;
        if (screen == null) throw new IllegalStateException("no screen is open");
        class_4185 button = screen.buttons().stream()
                .filter(b -> b.message().getString().startsWith(label))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no button " + label));
        button.press();
    }

    private void render() {
        class_332 graphics = new class_332();
        for (HudRenderCallback callback : HudRenderCallback.EVENT.listeners()) {
            callback.onHudRender(graphics, null);
        }
        if (client.field_1755 != null) client.field_1755.method_25394(graphics, 0, 0, 0f);
        System.out.println("[frame end]");
    }

    private void disconnect() {
        if (client.field_1724 == null) return;
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(null, client);
        }
        client.field_1724 = null;
        System.out.println("left the world");
    }
}
