/*
 * Captures microphone audio on a daemon thread, runs each frame through MicrophoneProcessor, and
 * sends frames that pass the transmit checks to the transport as Opus. start opens a Java Sound
 * capture line, preferring a mixer chosen by name; the loop reads exactly one frame's bytes at a
 * time, converts them to samples, processes and encodes them. Push-to-talk, mute and input mode
 * are volatile fields read on every frame, so changes apply from the next frame without a restart,
 * while the mixer name is read only when start opens the line.
 */
package com.norvelio.voice.client.audio;

import com.norvelio.voice.api.model.InputMode;
import com.norvelio.voice.api.protocol.ProtocolConstants;
import com.norvelio.voice.client.net.StandaloneVoiceTransportClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public final class MicrophoneCaptureLoop implements AutoCloseable {
    private final StandaloneVoiceTransportClient transport;
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Both keep state from frame to frame; the processor tracks noise floor, gain and gate
     * hangover.
     */
    private final OpusVoiceCodec opus = new OpusVoiceCodec();
    private final MicrophoneProcessor processor = new MicrophoneProcessor();
    private volatile boolean pttPressed;
    private volatile boolean locallyMuted;
    private volatile InputMode inputMode = InputMode.PTT;
    private volatile String preferredMixerName = "";
    private volatile TargetDataLine line;
    private Thread thread;

    public MicrophoneCaptureLoop(StandaloneVoiceTransportClient transport) {
        this.transport = transport;
    }

    /**
     * Returns at once if already running, so a changed mixer needs close then start. running is
     * set only after the line has started, and the line buffer holds eight frames.
     */
    public synchronized void start() throws LineUnavailableException {
        if (running.get()) return;
        AudioFormat format = PcmAudioFormat.javaSound();
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        TargetDataLine target = openTargetLine(info);
        target.open(format, PcmAudioFormat.bytesPerFrame20ms() * 8);
        target.start();
        this.line = target;
        running.set(true);
        thread = Thread.ofPlatform().name("glowpirevoice-microphone").daemon(true).start(this::loop);
    }

    /**
     * Names must match exactly; the first mixer with that name that supports the line is used,
     * otherwise a warning is printed and the default line is opened. A blank name skips the
     * search.
     */
    private TargetDataLine openTargetLine(DataLine.Info info) throws LineUnavailableException {
        String selected = preferredMixerName;
        if (selected != null && !selected.isBlank()) {
            for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
                if (!mixerInfo.getName().equals(selected)) continue;
                Mixer mixer = AudioSystem.getMixer(mixerInfo);
                if (mixer.isLineSupported(info)) return (TargetDataLine) mixer.getLine(info);
            }
            System.err.println("[NorvelioVoice Client] Preferred microphone mixer not found/supported: " + selected + "; falling back to default.");
        }
        return (TargetDataLine) AudioSystem.getLine(info);
    }

    private void loop() {
        byte[] frame = new byte[PcmAudioFormat.bytesPerFrame20ms()];
        while (running.get()) {
            try {
                int read = 0;
                // Accumulates short reads until a whole frame is filled, stopping early only when
                // close clears running.
                while (read < frame.length && running.get()) {
                    int n = line.read(frame, read, frame.length - read);
                    if (n > 0) read += n;
                }
                // A partial frame left by shutdown is discarded.
                if (read != frame.length) continue;
                short[] samples = PcmCodec.littleEndianBytesToShorts(frame, read);
                if (samples.length != ProtocolConstants.PCM_SAMPLES_PER_FRAME) continue;

                // The level gate applies only in open-mic mode; in push-to-talk the key alone
                // decides. Processing runs even when nothing will be sent, keeping telemetry and
                // the noise floor current.
                boolean gateRequired = inputMode == InputMode.OPEN_MIC;
                MicrophoneProcessor.ProcessedFrame processed = processor.process(samples, gateRequired);
                if (!baseTransmitAllowed() || !processed.shouldTransmit()) continue;
                transport.sendOpusFrame(opus.encode(processed.samples()));
            } catch (Exception e) {
                if (running.get()) System.err.println("[NorvelioVoice Client] Microphone loop failed: " + e.getMessage());
            }
        }
    }

    /**
     * Mute overrides both modes; otherwise open mic always allows, push-to-talk only while the key
     * is held.
     */
    private boolean baseTransmitAllowed() {
        if (locallyMuted) return false;
        return inputMode == InputMode.OPEN_MIC || pttPressed;
    }

    public void setPttPressed(boolean value) { this.pttPressed = value; }
    public void setLocallyMuted(boolean value) { this.locallyMuted = value; }
    public void setInputMode(InputMode inputMode) { this.inputMode = inputMode == null ? InputMode.PTT : inputMode; }
    public void setPreferredMixerName(String name) { this.preferredMixerName = name == null ? "" : name; }
    public String preferredMixerName() { return preferredMixerName; }
    public boolean isRunning() { return running.get(); }

    public void setProcessingSettings(MicrophoneProcessingSettings settings) { processor.setSettings(settings); }
    public MicrophoneProcessingSettings processingSettings() { return processor.settings(); }
    public MicrophoneTelemetry telemetry() { return processor.telemetry(); }

    /**
     * Names of mixers able to supply a capture line in the capture format, the same names
     * openTargetLine matches against.
     */
    public static List<String> availableMixerNames() {
        AudioFormat format = PcmAudioFormat.javaSound();
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        return Arrays.stream(AudioSystem.getMixerInfo())
                .filter(i -> AudioSystem.getMixer(i).isLineSupported(info))
                .map(Mixer.Info::getName)
                .toList();
    }

    @Override
    public synchronized void close() {
        running.set(false);
        TargetDataLine current = line;
        if (current != null) {
            current.stop();
            current.close();
        }
        if (thread != null) thread.interrupt();
        line = null;
        thread = null;
    }
}
