/*
 * Receives Opus frames from the network, buffers them per sender session, and mixes all senders
 * into one stereo 16-bit stream written to a Java Sound output line once per frame period.
 * onOpusFrame runs on the caller's thread and only queues frames into a StreamState keyed by
 * session id; the mixer thread started by start takes at most one frame per stream each tick,
 * decodes it or conceals a gap, applies the voice filter, a muffling low-pass and pan and gain,
 * and sums into int buffers before clipping. Each StreamState is shared by both threads and guards
 * its queue with its own monitor. Streams silent for over three seconds are dropped, and
 * recentSpeakers and estimatedPacketLoss read the same per-stream fields.
 */
package com.norvelio.voice.client.audio;

import com.norvelio.voice.api.protocol.ProtocolConstants;
import com.norvelio.voice.api.protocol.UdpOpusFrame;
import com.norvelio.voice.client.net.OpusFrameListener;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class JitterMixPlaybackLoop implements OpusFrameListener, AutoCloseable {
    /**
     * One entry per sender session, created on its first frame and removed by the mixer loop after
     * three seconds without frames, or all at once by close.
     */
    private final ConcurrentMap<UUID, StreamState> streams = new ConcurrentHashMap<>();
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile SourceDataLine line;
    private Thread thread;

    public synchronized void start() throws LineUnavailableException {
        if (running.get()) return;
        AudioFormat format = PcmAudioFormat.playbackStereo();
        SourceDataLine source = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
        source.open(format, PcmAudioFormat.stereoBytesPerFrame20ms() * 12);
        source.start();
        this.line = source;
        // Set only after the line is open and started, so frames are ignored until they can be
        // played; if getLine or open throws, nothing changes.
        running.set(true);
        thread = Thread.ofPlatform().name("glowpirevoice-jitter-mixer").daemon(true).start(this::loop);
    }

    @Override
    public void onOpusFrame(UdpOpusFrame frame) {
        // Frames arriving before start or after close are dropped without creating a stream.
        if (!running.get()) return;
        streams.computeIfAbsent(frame.sessionId(), id -> new StreamState()).offer(frame);
    }

    private void loop() {
        // Fixed-rate clock: next advances one frame period per tick regardless of how long mixing
        // took.
        long frameNs = TimeUnit.MILLISECONDS.toNanos(ProtocolConstants.PCM_FRAME_MILLIS);
        long next = System.nanoTime();
        while (running.get()) {
            next += frameNs;
            // Int buffers let several speakers sum beyond the 16-bit range; clipping happens once
            // in stereoBytes.
            int[] left = new int[ProtocolConstants.PCM_SAMPLES_PER_FRAME];
            int[] right = new int[ProtocolConstants.PCM_SAMPLES_PER_FRAME];
            long nowMs = System.currentTimeMillis();
            var it = streams.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                var state = entry.getValue();
                // Null while the stream is still buffering, at a sequence gap, or when its queue
                // has run empty.
                UdpOpusFrame frame = state.pollReady();
                if (frame != null) {
                    short[] pcm = state.decoder.decode(frame.opusData());
                    mix(pcm, frame, state, left, right);
                    state.lastSeen = nowMs;
                } else if (state.started && nowMs - state.lastSeen < 500) {
                    short[] pcm = state.decoder.concealLostFrame();
                    mix(pcm, state.lastFrame, state, left, right);
                }
                // offer refreshes lastSeen on every arrival, so removal needs three seconds with
                // nothing offered or played; the two-argument remove only deletes the entry if it
                // still maps to this state.
                if (nowMs - state.lastSeen > 3_000) streams.remove(entry.getKey(), state);
            }

            byte[] out = stereoBytes(left, right);
            // Read once into a local because close can set the field to null from another thread.
            SourceDataLine current = line;
            if (current != null) current.write(out, 0, out.length);

            // After an overrun the clock restarts from now instead of running extra ticks to catch
            // up.
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                LockSupport.parkNanos(sleep);
            } else {
                next = System.nanoTime();
            }
        }
    }

    /**
     * Constant-power pan: pan in -1..1 maps to an angle of 0..π/2; pan 0 gives π/4 so both sides
     * get about 0.707 × gain, pan -1 gives left = gain and right = 0. lastGain and lastPan feed
     * recentSpeakers.
     */
    private static void mix(short[] pcm, UdpOpusFrame frame, StreamState state, int[] left, int[] right) {
        if (frame == null) return;
        float pan = clamp(frame.pan());
        state.lastGain = frame.gain();
        state.lastPan = pan;
        double angle = (pan + 1.0) * Math.PI / 4.0;
        float lg = (float) Math.cos(angle) * frame.gain();
        float rg = (float) Math.sin(angle) * frame.gain();

        // One-pole low-pass coefficient: muffling 0 gives alpha 1, so output follows the sample;
        // muffling 1 gives 0.12, smoothing out highs.
        float alpha = 1f - 0.88f * frame.muffling();
        // The filter value lives in StreamState so the low-pass runs on without a jump across
        // frame boundaries.
        float filtered = state.filter;
        // Only as many samples as both the decoded frame and the mix buffer hold are mixed.
        int n = Math.min(pcm.length, left.length);
        for (int i = 0; i < n; i++) {
            float voiceFiltered = VoiceFilterProcessor.apply(pcm[i], frame.voiceFilter(), state.voiceFilterState);
            filtered += alpha * (voiceFiltered - filtered);
            left[i] += Math.round(filtered * lg);
            right[i] += Math.round(filtered * rg);
        }
        state.filter = filtered;
    }

    private static float clamp(float v) { return Math.max(-1f, Math.min(1f, v)); }

    /**
     * Interleaves little-endian 16-bit samples, left then right, four bytes per sample pair, each
     * sum first clipped to the short range.
     */
    private static byte[] stereoBytes(int[] left, int[] right) {
        byte[] out = new byte[left.length * 4];
        int j = 0;
        for (int i = 0; i < left.length; i++) {
            short l = clamp(left[i]);
            short r = clamp(right[i]);
            out[j++] = (byte) (l & 0xff);
            out[j++] = (byte) ((l >>> 8) & 0xff);
            out[j++] = (byte) (r & 0xff);
            out[j++] = (byte) ((r >>> 8) & 0xff);
        }
        return out;
    }

    private static short clamp(int v) { return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)); }

    public boolean isRunning() { return running.get(); }

    /**
     * Up to three streams heard in the last 750 ms, most recent first, with each age measured from
     * the same now.
     */
    public List<SpeakerActivity> recentSpeakers() {
        long now = System.currentTimeMillis();
        return streams.entrySet().stream()
                .filter(e -> now - e.getValue().lastSeen < 750)
                .sorted((a, b) -> Long.compare(b.getValue().lastSeen, a.getValue().lastSeen))
                .limit(3)
                .map(e -> new SpeakerActivity(e.getKey(), e.getValue().lastGain, e.getValue().lastPan, now - e.getValue().lastSeen))
                .toList();
    }

    /**
     * Gaps counted by pollReady over gaps plus received frames, across streams still present; e.g.
     * 95 received and 5 missing gives 0.05. Returns 0 when nothing has been counted.
     */
    public float estimatedPacketLoss() {
        long received = 0;
        long missing = 0;
        for (var state : streams.values()) {
            received += state.receivedFrames;
            missing += state.missingFrames;
        }
        long total = received + missing;
        return total <= 0 ? 0f : (float) missing / total;
    }

    public record SpeakerActivity(UUID sessionId, float gain, float pan, long ageMs) {}

    @Override
    public synchronized void close() {
        running.set(false);
        streams.clear();
        if (line != null) {
            line.stop();
            line.close();
        }
        if (thread != null) thread.interrupt();
        line = null;
    }

    /**
     * Per-sender jitter buffer plus decoder and filter state; queue, expected, started and
     * lastFrame change only inside the synchronized offer and pollReady.
     */
    private static final class StreamState {
        /**
         * Ordered by sequence so out-of-order packets come out in order.
         */
        final PriorityQueue<UdpOpusFrame> queue = new PriorityQueue<>(Comparator.comparingInt(UdpOpusFrame::sequence));
        final OpusVoiceCodec.DecoderState decoder = new OpusVoiceCodec.DecoderState();
        /**
         * Starting at the minimum int means the first offer can never reset started; pollReady
         * replaces it with the queue head once buffering is done.
         */
        int expected = Integer.MIN_VALUE;
        boolean started;
        /**
         * Initialised to creation time so a new stream is not expired before its first frame
         * plays.
         */
        long lastSeen = System.currentTimeMillis();
        float filter;
        UdpOpusFrame lastFrame;
        long receivedFrames;
        long missingFrames;
        float lastGain;
        float lastPan;
        final VoiceFilterProcessor.State voiceFilterState = new VoiceFilterProcessor.State();

        synchronized void offer(UdpOpusFrame f) {
            lastSeen = System.currentTimeMillis();
            receivedFrames++;
            // When more than 12 frames wait, the lowest sequence is dropped before adding, so the
            // queue never exceeds 13.
            if (queue.size() > 12) queue.poll(); // bound memory if stream otherwise stalls
            // A frame behind the expected sequence while nothing is queued means the speaker
            // paused, or the stream ran dry; playback buffers again from it instead of dropping
            // every resumed frame as late.
            if (queue.isEmpty() && f.sequence() < expected) started = false;
            queue.offer(f);
        }

        /**
         * Returns null until JITTER_TARGET_FRAMES are queued, then fixes expected at the lowest
         * queued sequence. Each later call advances expected by one, whether it plays a frame or
         * counts a gap; e.g. expected 10 with 11 and 12 queued returns null, counts one missing,
         * and the next call returns 11.
         */
        synchronized UdpOpusFrame pollReady() {
            if (!started) {
                if (queue.size() < ProtocolConstants.JITTER_TARGET_FRAMES) return null;
                started = true;
                expected = queue.peek().sequence();
            }
            while (!queue.isEmpty() && queue.peek().sequence() < expected) queue.poll();
            // An empty queue after start counts as a lost frame and still advances, so concealment
            // fills that slot.
            if (queue.isEmpty()) {
                expected++;
                missingFrames++;
                return null;
            }
            UdpOpusFrame f = queue.peek();
            if (f.sequence() > expected) {
                // This playback path uses a short, capped reorder window instead of waiting forever.
                expected++;
                missingFrames++;
                return null;
            }
            queue.poll();
            expected++;
            lastFrame = f;
            return f;
        }
    }
}
