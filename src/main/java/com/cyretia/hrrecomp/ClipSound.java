/*
 * Plays a movie clip's soundtrack on its own thread, kept in step with the video. The constructor
 * starts stream, which looks up and verifies the encoded track through ClipBank and hands it to
 * native render along with its rate and frame count. write receives interleaved 16-bit stereo
 * blocks. On its first block it builds the AudioTrack and waits for the video's start time. It
 * then drops the audio that has already elapsed and writes the rest; its boolean result tells
 * whether to keep going. close, cancellation or the background flag stop playback, and stream
 * releases the track when it ends.
 */
package com.cyretia.hrrecomp;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class ClipSound implements AutoCloseable {
    private final String name;
    private final File gameData;
    private final BooleanSupplier cancelled;
    /**
     * Counted down once, by start (the video's first frame) or by close; write blocks on it before
     * playing.
     */
    private final CountDownLatch videoClock = new CountDownLatch(1);
    /**
     * Written on the video thread and read on the audio thread.
     */
    private volatile long videoStart;
    /**
     * skipFrames, rate and track are touched only on the audio thread; rate is set before render
     * runs.
     */
    private int skipFrames, rate;
    private AudioTrack track;
    private volatile boolean closed;
    /**
     * Static, so the flag applies to every instance; while it is set, write returns false.
     */
    private static volatile boolean background;

    static void setBackground(boolean value) {
        background = value;
    }

    ClipSound(File gameData, String basePath, BooleanSupplier cancelled) {
        name = basePath;
        this.gameData = gameData;
        this.cancelled = cancelled;
        // The thread starts before the video decoder is configured, so reading and verifying the
        // track overlaps with video setup.
        new Thread(this::stream, "HR movie soundtrack").start();
    }

    void start(long elapsedRealtime) {
        videoStart = elapsedRealtime;
        videoClock.countDown();
    }

    @Override
    public void close() {
        // closed is set before the count-down, so a write released from its wait sees stopping()
        // and returns.
        closed = true;
        videoClock.countDown();
    }

    private boolean stopping() {
        return closed || cancelled.getAsBoolean();
    }

    private void stream() {
        try {
            ClipBank bank = ClipBank.find(name);
            // An unknown clip or an early stop just leaves the video silent.
            if (bank == null || stopping()) return;
            byte[] encoded = bank.read(gameData);
            if (stopping()) return;
            rate = bank.rate;
            Log.i("HRClipAudio", name + " stereo frames " + render(encoded, rate, bank.frames));
        } catch (IOException | RuntimeException | UnsatisfiedLinkError e) {
            Log.w("HRClipAudio", "Movie soundtrack unavailable for " + name, e);
        } finally {
            // The track is created lazily in write and is null if no block arrived. pause and
            // flush can throw IllegalStateException on an uninitialized track, so release still
            // runs after that case.
            if (track != null) {
                try { track.pause(); track.flush(); }
                catch (IllegalStateException ignored) {}
                track.release();
            }
        }
    }

    private boolean write(short[] samples, int count) {
        if (stopping()) return false;
        if (track == null) {
            int min = AudioTrack.getMinBufferSize(
                    rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for an unsupported configuration, and
            // streaming then stops.
            if (min <= 0) return false;
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate).build())
                    .setBufferSizeInBytes(Math.max(min, 16384))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.setVolume(0.707f);
            try {
                // Polling every 100 ms lets cancellation end the wait even when neither start nor
                // close is called.
                while (!stopping() && !videoClock.await(100, TimeUnit.MILLISECONDS)) {}
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            if (stopping()) return false;
            // The trim is the number of audio frames elapsed since the video's first frame: 250 ms
            // late at 44,100 Hz gives 11,025 frames. It is capped to keep the multiplication
            // result within int.
            skipFrames = (int) Math.min(10_000_000L,
                    Math.max(0, SystemClock.elapsedRealtime() - videoStart) * rate / 1000);
            track.play();
            Log.i("HRClipAudio", "Playing " + name + " " + rate + " Hz, trim " + skipFrames);
        }
        if (background || stopping()) return false;
        // count is in samples, two per stereo frame. With count 4096 and skipFrames 3000, all 4096
        // samples are dropped and 952 frames are left to skip.
        int skip = Math.min(count / 2, skipFrames) * 2;
        skipFrames -= skip / 2;
        int offset = skip;
        while (offset < count && !stopping()) {
            // A blocking write can still accept fewer samples than offered, so the loop continues
            // from the new offset; zero or an error code ends the stream.
            int written = track.write(samples, offset, count - offset, AudioTrack.WRITE_BLOCKING);
            if (written <= 0) return false;
            offset += written;
        }
        return !stopping();
    }

    private native int render(byte[] movie, int rate, int frames);
}
