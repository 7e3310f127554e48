/*
 * Connects the voice client to the game client. At startup it loads stored settings into the voice
 * client, registers the custom payload types and their receivers, binds seven keys, hands the HUD
 * suppliers of live state and hooks teardown to disconnect. A control payload from the server
 * starts an asynchronous handshake, and its result is applied back on the client thread. HUD
 * status and identity payloads only update volatile fields and a label map that the HUD reads. The
 * end-of-tick handler polls keys and watches transport health, and a disconnect counter lets a
 * late handshake see that it belongs to an older connection.
 */
package com.norvelio.voice.fabric;

import com.norvelio.voice.api.model.InputMode;
import com.norvelio.voice.api.model.VoiceMode;
import com.norvelio.voice.api.protocol.HudStatusCodec;
import com.norvelio.voice.api.protocol.HudStatusSnapshot;
import com.norvelio.voice.api.protocol.KingdomVoiceRoute;
import com.norvelio.voice.api.protocol.PluginMessageCodec;
import com.norvelio.voice.api.protocol.VoiceIdentityCodec;
import com.norvelio.voice.api.protocol.VoiceIdentityEntry;
import com.norvelio.voice.api.protocol.VoiceIdentitySnapshot;
import com.norvelio.voice.client.NorvelioVoiceClient;
import com.norvelio.voice.client.net.HandshakeSession;
import com.norvelio.voice.fabric.config.FabricVoiceSettings;
import com.norvelio.voice.fabric.hud.VoiceHud;
import com.norvelio.voice.fabric.net.ControlPayload;
import com.norvelio.voice.fabric.net.HudStatusPayload;
import com.norvelio.voice.fabric.net.VoiceIdentityPayload;
import com.norvelio.voice.fabric.screen.VoiceSettingsScreen;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Its state is touched from payload receivers, the async handshake task and the tick handler, so
 * the mutable fields are volatile or held in a concurrent map.
 */
public final class NorvelioVoiceFabricClient implements ClientModInitializer {
    private final NorvelioVoiceClient voice = new NorvelioVoiceClient();
    private final FabricVoiceSettings settings = new FabricVoiceSettings();
    /**
     * Built once and passed by register to every binding, so all seven keys share one category.
     */
    private final class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("glowpirevoice", "voice"));
    private class_304 pttKey;
    private class_304 toggleInputKey;
    private class_304 muteKey;
    private class_304 hudKey;
    private class_304 microphoneKey;
    private class_304 settingsKey;
    private class_304 routeKey;
    /**
     * Last push-to-talk state sent to the voice client, so setPttPressed is called only on a
     * change.
     */
    private volatile boolean pttPressed;
    /**
     * Set only when a handshake completes; cleared by a failed handshake, a reconnect request or a
     * disconnect.
     */
    private volatile boolean connected;
    private volatile boolean connecting;
    private volatile VoiceMode hudVoiceMode = VoiceMode.NORMAL;
    /**
     * These HUD values are defaults that stay in use until the first HUD status payload decodes.
     */
    private volatile int hudVoiceRange = 16;
    private volatile int hudRouteMask = KingdomVoiceRoute.PROXIMITY.bit();
    private volatile boolean hudRelayConnected;
    private volatile String hudLifeState = "LIVING";
    /**
     * Kept within hudRouteMask: a status whose mask excludes it resets it to PROXIMITY.
     */
    private volatile KingdomVoiceRoute activeRoute = KingdomVoiceRoute.PROXIMITY;
    /**
     * Zero means no unhealthy period is being timed; otherwise it holds the millisecond time
     * unhealthiness was first seen.
     */
    private volatile long unhealthySince;
    private volatile long lastReconnectRequest;
    /**
     * Bumped on every disconnect; handshake tasks compare it to a snapshot taken when they start.
     */
    private volatile int disconnects;
    /**
     * Replaced by each identity snapshot and emptied on disconnect.
     */
    private final Map<UUID, String> voiceLabels = new ConcurrentHashMap<>();

    @Override
    public void onInitializeClient() {
        // Loaded first so the voice client holds the stored mode, mute, mixer and processing
        // before any handshake.
        settings.load();
        voice.setInputMode(settings.inputMode());
        voice.setLocallyMuted(settings.quickMuted());
        voice.setMicrophoneMixer(settings.microphoneMixer());
        voice.setMicrophoneProcessingSettings(settings.microphoneProcessing());
        registerNetworking();
        registerKeys();
        registerHud();
        registerLifecycle();
        System.out.println("[NorvelioVoice] Fabric client initialized.");
    }

    private void registerNetworking() {
        // Control payloads go both ways: bootstrap from the server, and the ack and reconnect
        // request from this client.
        PayloadTypeRegistry.playS2C().register(ControlPayload.TYPE, ControlPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ControlPayload.TYPE, ControlPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HudStatusPayload.TYPE, HudStatusPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(VoiceIdentityPayload.TYPE, VoiceIdentityPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ControlPayload.TYPE, (payload, context) -> {
            // A bootstrap that arrives while a handshake runs is dropped, not queued.
            if (connecting) return;
            connecting = true;
            byte[] bootstrap = payload.data().clone(); // defensive copy of the payload bytes
            int disconnectsAtStart = disconnects;
            // Keep voice socket work off both the networking thread and Minecraft render thread.
            CompletableFuture.supplyAsync(() -> {
                try {
                    HandshakeSession session = voice.acceptBootstrap(bootstrap);
                    // A disconnect while the handshake ran has closed, or is closing, the voice
                    // client: the session this attempt opened is closed and no audio starts.
                    if (disconnects != disconnectsAtStart) { voice.close(); return session; }
                    // Settings are read again here, so changes made by keys or the screen during
                    // the handshake apply before audio starts.
                    voice.setInputMode(settings.inputMode());
                    voice.setLocallyMuted(settings.quickMuted());
                    voice.setMicrophoneMixer(settings.microphoneMixer());
                    voice.setMicrophoneProcessingSettings(settings.microphoneProcessing());
                    voice.startAudio();
                    return session;
                } catch (Exception exception) {
                    // Wrapping makes the future complete exceptionally; rootMessage later unwraps
                    // the chain to report the original cause.
                    throw new RuntimeException(exception);
                }
            }).whenComplete((session, error) -> context.client().execute(() -> {
                // After a disconnect nothing of this attempt is acknowledged or shown, and the
                // connecting flag may already belong to a newer attempt.
                if (disconnects != disconnectsAtStart) return;
                connecting = false;
                if (error != null) {
                    connected = false;
                    show("Voice connection failed");
                    System.err.println("[NorvelioVoice] Handshake failed: " + rootMessage(error));
                    return;
                }
                // The ack is sent before connected turns true, so the health check cannot request
                // a reconnect for a session the server has not yet seen acknowledged.
                ClientPlayNetworking.send(new ControlPayload(voice.createMinecraftAckPayload()));
                connected = true;
                show("Voice connected");
                System.out.println("[NorvelioVoice] Connected session " + session.sessionId());
            }));
        });
        ClientPlayNetworking.registerGlobalReceiver(VoiceIdentityPayload.TYPE, (payload, context) -> {
            try {
                // Decoding runs before clear, so a malformed snapshot throws, is ignored, and
                // leaves the previous labels in place.
                VoiceIdentitySnapshot snapshot = VoiceIdentityCodec.decode(payload.data());
                voiceLabels.clear();
                for (VoiceIdentityEntry entry : snapshot.entries()) {
                    voiceLabels.put(entry.playerId(), entry.label());
                }
            } catch (RuntimeException ignored) {}
        });
        ClientPlayNetworking.registerGlobalReceiver(HudStatusPayload.TYPE, (payload, context) -> {
            try {
                HudStatusSnapshot status = HudStatusCodec.decode(payload.data());
                hudVoiceMode = status.voiceMode();
                hudVoiceRange = status.rangeBlocks();
                hudRouteMask = status.routeMask();
                hudRelayConnected = status.relayConnected();
                hudLifeState = status.lifeState();
                // setRoute also pushes the route to the voice client and shows a message, so the
                // player sees the forced fallback.
                if (!KingdomVoiceRoute.included(hudRouteMask, activeRoute)) setRoute(KingdomVoiceRoute.PROXIMITY);
            } catch (RuntimeException ignored) {}
        });
    }

    private void registerKeys() {
        pttKey = register("key.glowpirevoice.ptt", GLFW.GLFW_KEY_V);
        toggleInputKey = register("key.glowpirevoice.toggle_input", GLFW.GLFW_KEY_G);
        muteKey = register("key.glowpirevoice.quick_mute", GLFW.GLFW_KEY_B);
        hudKey = register("key.glowpirevoice.hud", GLFW.GLFW_KEY_H);
        microphoneKey = register("key.glowpirevoice.microphone", GLFW.GLFW_KEY_M);
        settingsKey = register("key.glowpirevoice.settings", GLFW.GLFW_KEY_K);
        routeKey = register("key.glowpirevoice.route", GLFW.GLFW_KEY_R);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The held state is compared on every tick: holding the key for three ticks gives one
            // true call, and releasing it gives one false call.
            boolean nowPressed = pttKey.method_1434();
            if (nowPressed != pttPressed) {
                pttPressed = nowPressed;
                voice.setPttPressed(nowPressed);
            }
            // The loop runs until method_1436 returns false, so each true it returns flips the
            // mode once. Any mode other than PTT switches to PTT.
            while (toggleInputKey.method_1436()) {
                InputMode next = settings.inputMode() == InputMode.PTT ? InputMode.OPEN_MIC : InputMode.PTT;
                settings.setInputMode(next);
                voice.setInputMode(next);
                show("Voice input: " + (next == InputMode.PTT ? "Push-to-Talk" : "Open Mic"));
            }
            while (muteKey.method_1436()) {
                boolean next = !settings.quickMuted();
                settings.setQuickMuted(next);
                voice.setLocallyMuted(next);
                show(next ? "Microphone muted" : "Microphone unmuted");
            }
            while (hudKey.method_1436()) settings.setHudEnabled(!settings.hudEnabled());
            while (microphoneKey.method_1436()) cycleMicrophone();
            while (routeKey.method_1436()) cycleRoute();
            while (settingsKey.method_1436()) {
                // Opens only when field_1755 is null; otherwise the press is consumed with no
                // effect.
                if (client.field_1755 == null) client.method_1507(new VoiceSettingsScreen(null, voice, settings));
            }
            // Ask the server for a fresh bootstrap when the transport stays unhealthy.
            if (connected && !voice.isTransportHealthy()) {
                long now = System.currentTimeMillis();
                if (unhealthySince == 0L) unhealthySince = now;
                // Timing example: unhealthy first seen at t=0 gives a request at t=5000. If a new
                // session turns unhealthy at t=7000, five seconds pass at 12000, but the
                // ten-second gap holds the next request until t=15000.
                if (now - unhealthySince >= 5_000L && now - lastReconnectRequest >= 10_000L && !connecting) {
                    lastReconnectRequest = now;
                    // Clearing connected pauses this check, and the else branch resets the timer
                    // until the next handshake completes.
                    connected = false;
                    ClientPlayNetworking.send(new ControlPayload(PluginMessageCodec.encodeReconnectRequest()));
                    show("Voice reconnecting...");
                }
            } else {
                unhealthySince = 0L;
            }
        });
    }

    /**
     * Every binding is created with field_1668 as its type and the shared category.
     */
    private class_304 register(String translationKey, int key) {
        return KeyBindingHelper.registerKeyBinding(new class_304(
                translationKey, class_3675.class_307.field_1668, key, category));
    }

    private void cycleMicrophone() {
        List<String> devices = voice.availableMicrophones();
        if (devices.isEmpty()) { show("No compatible microphone found"); return; }
        String current = settings.microphoneMixer();
        // indexOf gives -1 when the stored mixer is not in the list, so index 0 is chosen. With
        // [A, B, C], current C yields A, and a missing current also yields A.
        int index = devices.indexOf(current);
        String next = devices.get((index + 1) % devices.size());
        settings.setMicrophoneMixer(next);
        voice.setMicrophoneMixer(next);
        try {
            // When not connected, the new mixer only takes effect at the next handshake. If the
            // restart fails, the setting still keeps the new device.
            if (connected) voice.restartMicrophone();
            show("Microphone: " + next);
        } catch (Exception exception) {
            show("Could not open microphone: " + next);
        }
    }

    private void registerHud() {
        // Each supplier reads live state on every call. The HUD shows connected only when the
        // handshake is done and the transport is healthy, and unknown speakers are labelled
        // "Unknown Voice".
        VoiceHud.register(
                settings::hudEnabled,
                () -> connected && voice.isTransportHealthy(),
                settings::quickMuted,
                () -> pttPressed,
                settings::inputMode,
                voice::microphoneTelemetry,
                () -> hudVoiceMode,
                () -> hudVoiceRange,
                voice::recentSpeakers,
                voice::estimatedPacketLoss,
                id -> voiceLabels.getOrDefault(id, "Unknown Voice"),
                () -> activeRoute,
                () -> hudRelayConnected,
                () -> hudLifeState);
    }

    private void cycleRoute() {
        KingdomVoiceRoute[] values = KingdomVoiceRoute.values();
        int start = activeRoute.ordinal();
        // The search starts after the current route and wraps around, checking the current route
        // last. With four routes and ordinal 1, it tests 2, 3, 0, then 1.
        for (int i = 1; i <= values.length; i++) {
            KingdomVoiceRoute candidate = values[(start + i) % values.length];
            if (KingdomVoiceRoute.included(hudRouteMask, candidate)) { setRoute(candidate); return; }
        }
        // Reached only when the mask includes no route at all.
        setRoute(KingdomVoiceRoute.PROXIMITY);
    }

    private void setRoute(KingdomVoiceRoute route) {
        // Null becomes PROXIMITY; the shown name has underscores turned into spaces.
        activeRoute = route == null ? KingdomVoiceRoute.PROXIMITY : route;
        voice.setActiveRoute(activeRoute);
        show("Voice route: " + activeRoute.name().replace('_', ' '));
    }

    private void registerLifecycle() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Incrementing first makes any in-flight handshake see a mismatch, close its session
            // and skip the ack.
            disconnects++;
            connected = false;
            // Clearing connecting lets the next server's bootstrap start a handshake even if the
            // old one never completes.
            connecting = false;
            pttPressed = false;
            unhealthySince = 0L;
            // Resetting the request time lets a new connection request a reconnect without waiting
            // out the old ten-second gap.
            lastReconnectRequest = 0L;
            voice.setPttPressed(false);
            voice.close();
            voiceLabels.clear();
        });
    }

    private static void show(String message) {
        class_310 client = class_310.method_1551();
        // Nothing is shown while field_1724 is null.
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470("[NorvelioVoice] " + message), true);
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
