/*
 * Builds a scrollable check screen for the game's hr.Win32.exe and unlocks a probe launch only
 * after the check succeeds. onCreate reads the game folder from the GAME_DIR intent extra. A
 * worker thread then runs GameFiles.verifyExe and, if that accepts the file, check. check loads
 * the native library, calls nativeCheck with UTF-8 paths, turns its exit code into a message and
 * appends the tail of the diagnostic log. Back on the UI thread, the start button is enabled only
 * when that text holds the CRT PASS line, and onDestroy ends the process once the activity
 * finishes.
 */
package com.cyretia.hrrecomp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class RuntimeCheckActivity extends Activity {
	/**
	 * GAME_DIR is the intent extra key for the game folder, also forwarded to DxvkCheckActivity;
	 * DATA_DIR is a subfolder of the app files directory where the native check writes LOG_NAME.
	 */
	static final String DATA_DIR = "runtime-check", GAME_DIR = "com.cyretia.hrrecomp.GAME_DIR",
			LOG_NAME = "hrredux-recomp.log";
	/**
	 * 24 * 1024 = 24576 bytes, the most that readLog returns.
	 */
	private static final int LOG_TAIL_BYTES = 24 * 1024;
	private TextView status;

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = Math.round(20 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		Button back = new Button(this);
		back.setText("Вернуться к файлам");
		back.setOnClickListener(v -> finish());
		root.addView(back);
		String gameDir = getIntent().getStringExtra(GAME_DIR);
		Button start = new Button(this);
		start.setText("Проба старта EXE");
		// Stays disabled unless the worker thread reports a pass.
		start.setEnabled(false);
		start.setOnClickListener(v -> {
			Intent launch = new Intent(this, DxvkCheckActivity.class);
			launch.putExtra(GAME_DIR, gameDir);
			launch.putExtra("probe", true);
			startActivity(launch);
		});
		root.addView(start);
		status = new TextView(this);
		status.setTextIsSelectable(true);
		status.setText("Проверяю загрузчик оригинального hr.Win32.exe…");
		root.addView(status);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(root);
		setContentView(scroll);
		// A missing or relative path stops here, so no worker thread starts and the start button
		// stays disabled.
		if (gameDir == null || !new File(gameDir).isAbsolute()) {
			status.setText("Укажи папку оригинальной игры.");
			return;
		}
		File dataDir = new File(getFilesDir(), DATA_DIR);
		// Verification reads files and runs native code, so it stays off the UI thread; results
		// come back through runOnUiThread.
		new Thread(() -> {
			String text;
			boolean valid;
			try {
				text = GameFiles.verifyExe(new File(gameDir));
				// verifyExe returns null when it accepts the file, and otherwise a message that is
				// shown as is without running the native check.
				valid = text == null;
				if (valid) text = check(gameDir, dataDir);
			} catch (IOException | SecurityException e) {
				text = "Ошибка проверки EXE. " + e.getMessage();
				valid = false;
			}
			// The exit code alone does not decide a pass: the text must also contain this exact
			// line, which can only come from the log tail that check appends.
			boolean pass = valid && text.contains("CRT records=3475 missing=0 version=1 PASS");
			String rendered = text;
			runOnUiThread(() -> {
				// The thread can finish after the user has left, so views of a finishing or
				// destroyed activity are not touched.
				if (isFinishing() || isDestroyed()) return;
				start.setEnabled(pass);
				status.setText(rendered + (pass ? "\n\nПроба вызывает точку входа игры. Без архивов загрузка уровня невозможна. Журнал пробы доступен на экране файлов." : ""));
			});
		}, "HR PE loader").start();
	}

	/**
	 * Runs on the worker thread; library load failures and I/O errors become a message instead of
	 * escaping the thread.
	 */
	private static String check(String gameDir, File dataDir) {
		File log = new File(dataDir, LOG_NAME);
		try {
			// The old log is deleted first so the tail read afterwards belongs to this run; if no
			// log appears, only the code message is returned.
			Files.deleteIfExists(log.toPath());
			System.loadLibrary("hr_runtime_check");
			int code = nativeCheck(gameDir.getBytes(StandardCharsets.UTF_8),
					dataDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
			// Known codes 0, 65, 66, 67 and 71 get their own messages; any other code, for example
			// 3, yields "…завершилась с кодом 3."
			String result = switch (code) {
			case 0 -> "Проверены EXE версии 1.1.3.0, гостевая память и 3475 стартовых адресов. Нереализованные импорты перечислены в журнале.";
			case 65 -> "Не удалось выделить адресное пространство для x86.";
			case 66 -> "Не удалось открыть папку игры или создать каталог диагностики.";
			case 67 -> "Не удалось загрузить hr.Win32.exe. Проверь версию файла по журналу.";
			case 71 -> "Не прошла проверка стартовых функций или версии 1.1.3.0.";
			default -> "Проверка загрузчика завершилась с кодом " + code + ".";
			};
			if (!log.isFile()) return result;
			return result + "\n\n" + readLog(log);
		} catch (IOException | UnsatisfiedLinkError e) {
			return "Проверка загрузчика недоступна: " + e.getLocalizedMessage();
		}
	}

	/**
	 * Reads only the end of the log: a 100000-byte file gives count 24576 and a seek to 75424,
	 * while a 1000-byte file is read whole from offset 0.
	 */
	static String readLog(File log) throws IOException {
		try (RandomAccessFile input = new RandomAccessFile(log, "r")) {
			long size = input.length();
			int count = (int) Math.min(size, LOG_TAIL_BYTES);
			byte[] bytes = new byte[count];
			input.seek(size - count);
			input.readFully(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Only a real finish, not a recreate for a configuration change, kills the process, which
		// also drops everything the native library loaded.
		if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Takes both paths as UTF-8 bytes and returns the exit code that check maps to a message.
	 */
	private static native int nativeCheck(byte[] gameDir, byte[] dataDir);
}
