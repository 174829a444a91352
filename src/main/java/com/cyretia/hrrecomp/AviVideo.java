/*
 * Decodes an H.264 stream stored as AVI chunks onto a Surface with MediaCodec, showing one frame
 * every 40 ms while a ClipSound plays the matching soundtrack. Each loop pass feeds at most one
 * chunk into an input buffer and then drains at most one output buffer. The time of the first
 * non-empty output frame starts the sound's clock. The loop ends on end-of-stream or cancellation,
 * and throws if 3.5 s pass without a rendered frame; the decoder is released on every exit.
 */
package com.cyretia.hrrecomp;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

final class AviVideo {
    private static final String TAG = "HRIntro";

    private AviVideo() {}

    static void play(
            ByteBuffer avi,
            Surface surface,
            String clipName,
            File gameData,
            BooleanSupplier cancelled) throws Exception {
        // The absolute getInt reads below are little-endian and ignore the buffer's position.
        avi.order(ByteOrder.LITTLE_ENDIAN);
        int i = 0;
        // Skip to the first chunk after the "movi" list tag.
        while (i + 4 < avi.limit() && avi.getInt(i) != 0x69766F6D) i++;
        // Step past the 4-byte tag so i points at the first chunk header: a 4-byte id, then a
        // 4-byte size.
        i += 4;
        MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // ClipSound starts its audio thread on construction; closing it here also frees that
        // thread if it is still waiting for the first frame.
        try (ClipSound sound = new ClipSound(gameData, clipName, cancelled)) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512 * 1024);
            decoder.configure(format, surface, null, 0);
            decoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long frame = 0;
            long started = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            boolean extracted = false;
            boolean eos = false;
            int rendered = 0;
            while (!cancelled.getAsBoolean()) {
                // lastProgress is reset only after a non-empty frame, so this timeout also covers
                // a decoder that never produces its first frame.
                if (SystemClock.elapsedRealtime() - lastProgress > 3500) {
                    throw new IOException("Video timeout");
                }
                // Once end-of-stream has been queued, no more input is requested; -1 skips the
                // feeding step.
                int input = extracted ? -1 : decoder.dequeueInputBuffer(1500);
                if (input >= 0) {
                    // Each video access unit is stored in a "00dc" chunk.
                    if (i + 8 > avi.limit() || avi.getInt(i) != 0x63643030) {
                        decoder.queueInputBuffer(
                                input, 0, 0, frame * 40_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        extracted = true;
                    } else {
                        int size = avi.getInt(i + 4);
                        // The payload must fit after the 8-byte header; for example, with a limit
                        // of 1000 and i at 900, size may be at most 92.
                        if (size < 1 || size > avi.limit() - i - 8) {
                            throw new IOException("Invalid AVI access unit");
                        }
                        // A duplicate lets the slice position and limit change without disturbing
                        // avi.
                        ByteBuffer source = avi.duplicate();
                        ((Buffer) source).position(i + 8).limit(i + 8 + size);
                        decoder.getInputBuffer(input).put(source);
                        decoder.queueInputBuffer(input, 0, size, frame * 40_000, 0);
                        // Chunks are padded to an even length: a size of 5 advances i by 8 + 5 + 1
                        // = 14.
                        i += 8 + size + (size & 1);
                        frame++;
                    }
                }
                int output = decoder.dequeueOutputBuffer(info, 3_000);
                // Negative results (try again later, format or buffers changed) are just retried
                // on the next pass.
                if (output < 0) continue;
                if (info.size > 0) {
                    if (rendered == 0) {
                        started = SystemClock.elapsedRealtime();
                        sound.start(started);
                        Log.i(TAG, "Playing clip " + clipName);
                    }
                    // Frame n is due at started + 40·n ms. A late frame gets a wait of zero or
                    // less and is shown at once, with no catch-up.
                    long wait = started + (long) rendered * 40 - SystemClock.elapsedRealtime();
                    if (wait > 0) Thread.sleep(wait);
                    rendered++;
                    lastProgress = SystemClock.elapsedRealtime();
                }
                // Only non-empty buffers are drawn, and not after cancellation; the buffer is
                // released either way.
                decoder.releaseOutputBuffer(output, info.size > 0 && !cancelled.getAsBoolean());
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
            Log.i(TAG, "Clip " + clipName + " frames " + rendered);
        } finally {
            decoder.release();
        }
    }
}
