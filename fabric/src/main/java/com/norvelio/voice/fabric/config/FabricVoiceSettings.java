/*
 * Keeps client settings in a properties file in the Fabric loader config directory, with one
 * in-memory Properties table as the state every getter reads and every setter writes. Call load
 * first: it merges the file with defaults and writes the full set back. Each setter updates the
 * table and saves at once, rewriting the whole file. Getters parse the stored strings and fall
 * back to fixed defaults when a key is missing or unparseable.
 */
package com.norvelio.voice.fabric.config;

import com.norvelio.voice.api.model.InputMode;
import com.norvelio.voice.client.audio.MicrophoneProcessingSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricVoiceSettings {
    /**
     * Resolved when the object is constructed, so the Fabric loader must already be available at
     * that point.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("glowpirevoice.properties");
    private final Properties properties = new Properties();

    public void load() {
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException exception) {
                // A read failure is only logged; defaults and a save still follow, so a damaged
                // file is rewritten with whatever was read plus the defaults.
                System.err.println("[NorvelioVoice] Could not load client settings: " + exception.getMessage());
            }
        }
        // putIfAbsent keeps every value the file supplied, so defaults only fill gaps, and the
        // save after it leaves every key in the file.
        applyDefaults();
        save();
    }

    private void applyDefaults() {
        properties.putIfAbsent("input-mode", InputMode.PTT.name());
        properties.putIfAbsent("quick-muted", "false");
        properties.putIfAbsent("hud-enabled", "true");
        properties.putIfAbsent("microphone-mixer", "");
        properties.putIfAbsent("mic.auto-sensitivity", "true");
        properties.putIfAbsent("mic.manual-gate-dbfs", "-42.0");
        properties.putIfAbsent("mic.auto-gain", "true");
        properties.putIfAbsent("mic.manual-gain-db", "0.0");
        properties.putIfAbsent("mic.target-speech-dbfs", "-20.0");
        properties.putIfAbsent("mic.limiter-enabled", "true");
        properties.putIfAbsent("mic.limiter-ceiling-dbfs", "-1.0");
        properties.putIfAbsent("mic.hangover-ms", "200");
    }

    public void save() {
        try {
            // createDirectories does nothing when the directory already exists; newOutputStream
            // truncates, so each save replaces the whole file.
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "NorvelioVoice client settings");
            }
        } catch (IOException exception) {
            System.err.println("[NorvelioVoice] Could not save client settings: " + exception.getMessage());
        }
    }

    /**
     * valueOf is case-sensitive, so a lowercase ptt or any unknown name falls back to PTT instead
     * of throwing.
     */
    public InputMode inputMode() { try { return InputMode.valueOf(properties.getProperty("input-mode", InputMode.PTT.name())); } catch (IllegalArgumentException ignored) { return InputMode.PTT; } }
    public void setInputMode(InputMode mode) { properties.setProperty("input-mode", mode.name()); save(); }
    public boolean quickMuted() { return Boolean.parseBoolean(properties.getProperty("quick-muted", "false")); }
    public void setQuickMuted(boolean muted) { properties.setProperty("quick-muted", Boolean.toString(muted)); save(); }
    public boolean hudEnabled() { return Boolean.parseBoolean(properties.getProperty("hud-enabled", "true")); }
    public void setHudEnabled(boolean enabled) { properties.setProperty("hud-enabled", Boolean.toString(enabled)); save(); }
    public String microphoneMixer() { return properties.getProperty("microphone-mixer", ""); }
    /**
     * Null becomes an empty string because Properties rejects null values.
     */
    public void setMicrophoneMixer(String value) { properties.setProperty("microphone-mixer", value == null ? "" : value); save(); }
    public void setMicrophoneProcessing(MicrophoneProcessingSettings value) {
        // Null means defaults(); Float.toString writes -42f as -42.0, the same form as the default
        // strings.
        MicrophoneProcessingSettings settings = value == null ? MicrophoneProcessingSettings.defaults() : value;
        properties.setProperty("mic.auto-sensitivity", Boolean.toString(settings.automaticSensitivity()));
        properties.setProperty("mic.manual-gate-dbfs", Float.toString(settings.manualGateDbFs()));
        properties.setProperty("mic.auto-gain", Boolean.toString(settings.automaticGain()));
        properties.setProperty("mic.manual-gain-db", Float.toString(settings.manualGainDb()));
        properties.setProperty("mic.target-speech-dbfs", Float.toString(settings.targetSpeechDbFs()));
        properties.setProperty("mic.limiter-enabled", Boolean.toString(settings.limiterEnabled()));
        properties.setProperty("mic.limiter-ceiling-dbfs", Float.toString(settings.limiterCeilingDbFs()));
        properties.setProperty("mic.hangover-ms", Integer.toString(settings.hangoverMillis()));
        save();
    }
    /**
     * Each helper's fallback matches the value applyDefaults writes for the same key.
     */
    public MicrophoneProcessingSettings microphoneProcessing() {
        return new MicrophoneProcessingSettings(
                bool("mic.auto-sensitivity", true), number("mic.manual-gate-dbfs", -42f), bool("mic.auto-gain", true), number("mic.manual-gain-db", 0f),
                number("mic.target-speech-dbfs", -20f), bool("mic.limiter-enabled", true), number("mic.limiter-ceiling-dbfs", -1f), integer("mic.hangover-ms", 200));
    }
    /**
     * parseBoolean accepts only true, in any case, so a stray yes reads as false even where the
     * fallback is true.
     */
    private boolean bool(String key, boolean fallback) { return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(fallback))); }
    /**
     * Unparseable text such as abc yields the fallback instead of throwing.
     */
    private float number(String key, float fallback) { try { return Float.parseFloat(properties.getProperty(key, Float.toString(fallback))); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Decimal text such as 150.5 fails parseInt and yields the fallback.
     */
    private int integer(String key, int fallback) { try { return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback))); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Names come in AudioSystem's order, unfiltered and not deduplicated.
     */
    public List<String> microphoneMixers() { return Arrays.stream(AudioSystem.getMixerInfo()).map(Mixer.Info::getName).toList(); }
}
