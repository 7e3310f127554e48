/*
 * Ties one transport, one microphone capture loop and one jitter-buffer playback loop into a
 * single voice client. acceptBootstrap decodes a bootstrap payload, has the transport connect with
 * it, and then makes playback the receiver of incoming Opus frames; startAudio opens the speaker
 * and microphone lines after that. Input preferences (mode, mute, push-to-talk, mixer, processing
 * settings) are kept in volatile fields here as well as pushed to the live microphone, so they
 * carry over when the components are torn down and rebuilt for a new bootstrap. Most other methods
 * forward to whichever transport, microphone or playback instance is current.
 */
package com.norvelio.voice.client;

import com.norvelio.voice.api.model.InputMode;
import com.norvelio.voice.api.protocol.KingdomVoiceRoute;
import com.norvelio.voice.api.protocol.PluginMessageCodec;
import com.norvelio.voice.api.protocol.ProtocolConstants;
import com.norvelio.voice.api.protocol.VoiceServerBootstrap;
import com.norvelio.voice.client.audio.JitterMixPlaybackLoop;
import com.norvelio.voice.client.audio.MicrophoneCaptureLoop;
import com.norvelio.voice.client.audio.MicrophoneProcessingSettings;
import com.norvelio.voice.client.audio.MicrophoneTelemetry;
import com.norvelio.voice.client.net.AudioFrameListener;
import com.norvelio.voice.client.net.HandshakeSession;
import com.norvelio.voice.client.net.OpusFrameListener;
import com.norvelio.voice.client.net.StandaloneVoiceTransportClient;

import java.util.List;

import javax.sound.sampled.LineUnavailableException;

public final class NorvelioVoiceClient implements AutoCloseable {
    private StandaloneVoiceTransportClient transport;
    private MicrophoneCaptureLoop microphone;
    private JitterMixPlaybackLoop playback;
    /**
     * Null until acceptBootstrap connects, and set back to null by shutdownComponents;
     * createMinecraftAckPayload refuses to run while it is null.
     */
    private volatile HandshakeSession session;
    /**
     * This field and the four below are remembered copies of the input state, so that components
     * rebuilt by resetComponents receive the same settings through applyInputState.
     */
    private volatile InputMode inputMode = InputMode.PTT;
    private volatile boolean locallyMuted;
    private volatile boolean pttPressed;
    private volatile String microphoneMixer = "";
    private volatile MicrophoneProcessingSettings processingSettings = MicrophoneProcessingSettings.defaults();
    /**
     * Set by shutdownComponents so that the next acceptBootstrap builds new components even when
     * no session or running transport is left.
     */
    private volatile boolean componentsClosed;

    public NorvelioVoiceClient() {
        resetComponents();
    }

    /**
     * The microphone is built after the transport because it is handed that transport to send
     * through. Old instances are not closed here, so callers shut them down first.
     */
    private void resetComponents() {
        this.transport = new StandaloneVoiceTransportClient();
        this.microphone = new MicrophoneCaptureLoop(transport);
        this.playback = new JitterMixPlaybackLoop();
        applyInputState();
        this.componentsClosed = false;
    }

    /**
     * Pushes every remembered setting onto the current microphone; used after a rebuild and before
     * a microphone restart.
     */
    private void applyInputState() {
        microphone.setInputMode(inputMode);
        microphone.setLocallyMuted(locallyMuted);
        microphone.setPttPressed(pttPressed);
        microphone.setPreferredMixerName(microphoneMixer);
        microphone.setProcessingSettings(processingSettings);
    }

    public String protocolName() {
        return "glowpirevoice-standalone";
    }

    public int protocolVersion() {
        return ProtocolConstants.PROTOCOL_VERSION;
    }

    /**
     * A live session or running transport causes a full shutdown and rebuild so the new connection
     * starts on fresh components; closed components are only rebuilt. If decoding or connecting
     * throws, session stays null.
     */
    public synchronized HandshakeSession acceptBootstrap(byte[] pluginMessagePayload) throws Exception {
        if (session != null || transport.isRunning()) {
            shutdownComponents();
            resetComponents();
        } else if (componentsClosed) {
            resetComponents();
        }

        VoiceServerBootstrap bootstrap = PluginMessageCodec.decodeBootstrap(pluginMessagePayload);
        this.session = transport.connect(bootstrap);
        // Playback becomes the Opus receiver of the transport now in use, replacing any listener
        // set through setOpusListener before this call.
        transport.setOpusListener(playback);
        return session;
    }

    /**
     * Playback starts before the microphone; each start returns at once if already running, and if
     * the microphone throws, playback is left running.
     */
    public void startAudio() throws LineUnavailableException {
        playback.start();
        microphone.start();
    }

    /**
     * Closing first is required because the microphone's start returns early while running, and
     * the preferred mixer name is only read when the line is opened.
     */
    public synchronized void restartMicrophone() throws LineUnavailableException {
        microphone.close();
        applyInputState();
        microphone.start();
    }

    public void setActiveRoute(KingdomVoiceRoute route) {
        transport.setActiveRoute(route);
    }

    public KingdomVoiceRoute activeRoute() {
        return transport.activeRoute();
    }

    public void setInputMode(InputMode mode) {
        // Null falls back to push-to-talk, the same default MicrophoneCaptureLoop uses.
        this.inputMode = mode == null ? InputMode.PTT : mode;
        microphone.setInputMode(inputMode);
    }

    public void setPttPressed(boolean pressed) {
        this.pttPressed = pressed;
        microphone.setPttPressed(pressed);
    }

    public void setLocallyMuted(boolean muted) {
        this.locallyMuted = muted;
        microphone.setLocallyMuted(muted);
    }

    public void setMicrophoneMixer(String mixerName) {
        // Null becomes an empty string, which the capture loop treats as "use the default line".
        this.microphoneMixer = mixerName == null ? "" : mixerName;
        microphone.setPreferredMixerName(microphoneMixer);
    }

    public String microphoneMixer() {
        return microphoneMixer;
    }

    public void setMicrophoneProcessingSettings(MicrophoneProcessingSettings settings) {
        this.processingSettings = settings == null ? MicrophoneProcessingSettings.defaults() : settings;
        microphone.setProcessingSettings(processingSettings);
    }

    public MicrophoneProcessingSettings microphoneProcessingSettings() {
        return processingSettings;
    }

    public MicrophoneTelemetry microphoneTelemetry() {
        return microphone.telemetry();
    }

    public List<String> availableMicrophones() {
        return MicrophoneCaptureLoop.availableMixerNames();
    }

    public boolean isMicrophoneRunning() {
        return microphone.isRunning();
    }

    public boolean isPlaybackRunning() {
        return playback.isRunning();
    }

    public List<JitterMixPlaybackLoop.SpeakerActivity> recentSpeakers() {
        return playback.recentSpeakers();
    }

    public float estimatedPacketLoss() {
        return playback.estimatedPacketLoss();
    }

    public long lastPongEpochMs() {
        return transport.lastPongEpochMs();
    }

    /**
     * The acknowledgement carries the session id from the completed handshake.
     */
    public byte[] createMinecraftAckPayload() {
        if (session == null) throw new IllegalStateException("No authenticated session");
        return PluginMessageCodec.encodeClientAck(session.sessionId());
    }

    /**
     * Directly send a 20ms PCM frame through the transport.
     */
    public void sendPcmFrame(short[] pcm20ms) throws Exception {
        transport.sendPcmFrame(pcm20ms);
    }

    public void setAudioListener(AudioFrameListener listener) {
        transport.setAudioListener(listener);
    }

    public void setOpusListener(OpusFrameListener listener) {
        // Null restores playback as the receiver instead of leaving incoming Opus frames
        // unhandled.
        transport.setOpusListener(listener == null ? playback : listener);
    }

    public boolean isTransportHealthy() {
        return transport.isHealthy();
    }

    public HandshakeSession currentSession() {
        return session;
    }

    /**
     * The microphone closes before the transport it sends through; componentsClosed tells
     * acceptBootstrap to rebuild before the next connect.
     */
    private void shutdownComponents() {
        microphone.close();
        playback.close();
        transport.close();
        session = null;
        componentsClosed = true;
    }

    @Override
    public synchronized void close() {
        shutdownComponents();
    }
}
