/*
 * Plays up to three clips cut from pc_arch_level2.bin onto a TextureView fitted to 16:9. When the
 * surface becomes available, a worker thread reads each clip by offset and length and compares its
 * SHA-256 hex with the expected value. It then hands the bytes to AviVideo.play along with a
 * cancel check. A mismatch or any exception skips the remaining clips. The volatile cancelled flag
 * is shared by the UI thread and the worker, and finished is posted from either the worker's end
 * or surface destruction, but only while not cancelled.
 */
package com.cyretia.hrrecomp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;

/** Plays the startup clips stored in the archive after checking their hashes. */
final class StartupVideo extends FrameLayout implements TextureView.SurfaceTextureListener {
	/**
	 * OFF, SIZE and SHA are parallel arrays indexed by clip number: byte offset into the archive,
	 * clip length in bytes, and expected SHA-256 as lowercase hex.
	 */
	private static final int[] OFF = {513566540, 168277083, 516366664};
	private static final int[] SIZE = {2800124, 1468584, 1082702};
	private static final String[] SHA = {
		"b75f880ee3cdb806331104048056eb4f1fd5426e5fa75b1ac7201a7d5d6382ea",
		"e7b5453f790d9eb635a489da17098db2dd4f5f47af133621708440d5b14e32b0",
		"58bc5ccc056bf759e12e30654ec67e87b096ae83de480e455a7ceae8c222f2e3"
	};
	private final File archive;
	private final TextureView video;
	private final Runnable finished;
	/**
	 * started is touched only in surface callbacks and stops a second available surface from
	 * starting another worker; cancelled is volatile because the worker polls it.
	 */
	private boolean started;
	private volatile boolean cancelled;

	StartupVideo(Context context, String dataDir, Runnable finished) {
		super(context);
		archive = new File(dataDir, "pc_arch_level2.bin");
		this.finished = finished;
		setBackgroundColor(Color.BLACK);
		video = new TextureView(context);
		video.setSurfaceTextureListener(this);
		// Starts at zero size until onSizeChanged knows the frame.
		addView(video, new LayoutParams(0, 0, Gravity.CENTER));
	}

	@Override protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// Fits 16:9 inside the view: 1080x2000 gives width min(1080, 3555) = 1080 and height 607,
		// while 2400x1080 gives min(2400, 1920) = 1920 and height 1080.
		int width = Math.min(w, h * 16 / 9);
		if (width > 0) video.setLayoutParams(new LayoutParams(width, width * 9 / 16, Gravity.CENTER));
	}

	/**
	 * Only sets the flag; the worker checks it before each clip, AviVideo.play gets it through the
	 * lambda, and neither exit path then posts finished.
	 */
	void cancel() { cancelled = true; }

	@Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
		if (started || cancelled) return;
		started = true;
		Surface surface = new Surface(texture);
		new Thread(() -> {
			try (RandomAccessFile input = new RandomAccessFile(archive, "r")) {
				// One digest is reused, since digest(bytes) resets it after each clip.
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				for (int i = 0; i < OFF.length && !cancelled; i++) {
					byte[] bytes = new byte[SIZE[i]];
					input.seek(OFF[i]);
					input.readFully(bytes);
					// BigInteger(1, …) treats the hash as positive, and %064x pads to 64 digits so
					// hashes starting with zero bytes still match.
					String value = String.format(Locale.ROOT, "%064x",
							new BigInteger(1, digest.digest(bytes)));
					if (!SHA[i].equals(value)) {
						throw new IOException("Unexpected startup clip " + i);
					}
					AviVideo.play(ByteBuffer.wrap(bytes), surface, Integer.toString(i),
							archive, () -> cancelled);
				}
			} catch (Exception e) {
				// Failures after cancellation are not logged.
				if (!cancelled) Log.w("HRIntro", "Skipping remaining startup clips", e);
			} finally {
				// The surface is released on every exit path.
				surface.release();
				if (!cancelled) post(finished);
			}
		}, "HR startup video").start();
	}

	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		if (!cancelled) {
			cancelled = true;
			post(finished);
		}
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}
	@Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {}
	@Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
