/*
 * Plays received audio frames on a stereo speaker line. onAudioFrame only puts frames into a
 * bounded queue; one playback thread takes them, spatializes them and writes the bytes to the
 * line. start must run before any frames are accepted, and close stops intake, drains the line and
 * interrupts the thread.
 */
package com.norvelio.voice.client.audio;

import com.norvelio.voice.api.protocol.UdpAudioFrame;
import com.norvelio.voice.client.net.AudioFrameListener;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class SpeakerPlaybackLoop implements AudioFrameListener, AutoCloseable {
    private final BlockingQueue<UdpAudioFrame> queue = new ArrayBlockingQueue<>(160);
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * One filter state serves every frame, so frames from different senders pass through the same
     * filter memory.
     */
    private final SpatialPcmProcessor.State filterState = new SpatialPcmProcessor.State();
    private volatile SourceDataLine line;
    private Thread thread;

    public synchronized void start() throws LineUnavailableException {
        if (running.get()) {
            return;
        }
        AudioFormat format = PcmAudioFormat.playbackStereo();
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine source = (SourceDataLine) AudioSystem.getLine(info);
        // The line buffer holds 16 stereo 20 ms frames: 16 × 1280 = 20480 bytes.
        source.open(format, PcmAudioFormat.stereoBytesPerFrame20ms() * 16);
        source.start();
        this.line = source;
        running.set(true);
        this.thread = Thread.ofPlatform()
                .name("glowpirevoice-playback")
                .daemon(true)
                .start(this::loop);
    }

    @Override
    public void onAudioFrame(UdpAudioFrame frame) {
        if (!running.get()) {
            return;
        }
        // Drop the oldest frame when the queue is full.
        if (!queue.offer(frame)) {
            queue.poll();
            queue.offer(frame);
        }
    }

    private void loop() {
        while (running.get()) {
            try {
                // take blocks until a frame arrives, and close interrupts the thread to end this
                // wait.
                UdpAudioFrame frame = queue.take();
                byte[] bytes = SpatialPcmProcessor.toStereoLittleEndian(frame, filterState);
                // write blocks until the line has room, which paces the loop to playback speed.
                line.write(bytes, 0, bytes.length);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (RuntimeException e) {
                if (running.get()) {
                    System.err.println("[NorvelioVoice Client] Playback failed: " + e.getMessage());
                }
            }
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    @Override
    public synchronized void close() {
        // running is cleared first, so onAudioFrame ignores new frames and the loop exits after
        // its current pass.
        running.set(false);
        queue.clear();
        SourceDataLine current = line;
        if (current != null) {
            current.drain();
            current.stop();
            current.close();
        }
        if (thread != null) {
            thread.interrupt();
        }
        line = null;
    }
}
