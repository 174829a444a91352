/*
 * Plays one level movie named by the engine, a sibling of StartupVideo. start adds a full-screen
 * black view with a 16:9 TextureView to the parent. When its surface becomes available, a worker
 * thread finds the clip's AVI through the directory of pc_arch_level2.bin and hands it to
 * AviVideo.play with a cancel check, which brings the clip's sound from ClipBank with it. A clip
 * that isn't in the archive, or any failure, ends the movie and is logged. finished turns true
 * when playback ends or fails, completedNormally only when it played to the end. stop cancels the
 * worker and removes the view.
 */
package com.cyretia.hrrecomp;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Plays a level movie read out of the level archive. */
final class LevelVideo implements TextureView.SurfaceTextureListener {
	private final ViewGroup parent;
	private final File archive;
	private final String clip;
	private final FrameLayout frame;
	private final TextureView video;
	/**
	 * started is touched only in surface callbacks; the other flags are shared with the worker.
	 */
	private boolean started;
	private volatile boolean cancelled, finished, completed;

	LevelVideo(Activity activity, ViewGroup parent, String gameDir, String clip) {
		this.parent = parent;
		this.clip = clip;
		archive = new File(gameDir, "pc_arch_level2.bin");
		video = new TextureView(activity);
		video.setSurfaceTextureListener(this);
		frame = new FrameLayout(activity) {
			@Override protected void onSizeChanged(int w, int h, int ow, int oh) {
				super.onSizeChanged(w, h, ow, oh);
				// Fits 16:9 inside the view, as StartupVideo does.
				int width = Math.min(w, h * 16 / 9);
				if (width > 0) video.setLayoutParams(new LayoutParams(width, width * 9 / 16, Gravity.CENTER));
			}
		};
		frame.setBackgroundColor(0xff000000);
		frame.addView(video, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
	}

	void start() {
		parent.addView(frame, new ViewGroup.LayoutParams(-1, -1));
		Log.i("HRMovie", "Opening clip " + clip);
	}

	void stop() {
		cancelled = true;
		parent.removeView(frame);
	}

	boolean finished() { return finished; }

	boolean completedNormally() { return completed; }

	@Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
		if (started || cancelled) return;
		started = true;
		Surface surface = new Surface(texture);
		new Thread(() -> {
			try {
				AviVideo.play(ByteBuffer.wrap(read(archive, clip)), surface, clip, archive, () -> cancelled);
				completed = !cancelled;
			} catch (Exception e) {
				if (!cancelled) Log.w("HRMovie", "Level movie " + clip + " failed", e);
			} finally {
				surface.release();
				finished = true;
			}
		}, "HR level movie").start();
	}

	/**
	 * Looks the clip up in the archive's directory: a 4-byte entry count, then per entry a 4-byte
	 * name length, the name and a 24-byte record whose int at +4 is the size and long at +8 the
	 * offset from the header's end, which lies 4 bytes after the last record. The entry whose last
	 * path segment is the clip's name with ".avi" is read whole.
	 */
	static byte[] read(File archive, String clip) throws IOException {
		String wanted = clip.substring(clip.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT) + ".avi";
		long header = 4, offset = -1;
		int size = 0;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
			byte[] record = new byte[24];
			int count = Integer.reverseBytes(in.readInt());
			for (int index = 0; index < count; index++) {
				int length = Integer.reverseBytes(in.readInt());
				if (length < 1 || length > 4096) throw new IOException("Level archive directory");
				byte[] name = new byte[length];
				in.readFully(name);
				in.readFully(record);
				header += 4 + length + 24;
				String entry = new String(name, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT);
				if (offset < 0 && entry.substring(entry.lastIndexOf('/') + 1).equals(wanted)) {
					ByteBuffer fields = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
					size = fields.getInt(4);
					offset = fields.getLong(8);
				}
			}
		}
		if (offset < 0) throw new IOException("No clip " + clip + " in " + archive.getName());
		header += 4;
		try (RandomAccessFile data = new RandomAccessFile(archive, "r")) {
			if (size <= 0 || offset > data.length() - header - size) throw new IOException("Level clip range");
			byte[] bytes = new byte[size];
			data.seek(header + offset);
			data.readFully(bytes);
			return bytes;
		}
	}

	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		cancelled = true;
		// Without a worker nothing else would end the movie.
		if (!started) finished = true;
		return true;
	}
	@Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {}
	@Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
