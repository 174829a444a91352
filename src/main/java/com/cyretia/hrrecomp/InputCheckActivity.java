/*
 * Shows what PcInput makes of the keyboard and mouse. Key events go to PcInput.onKey, and keys it
 * does not map pass on as usual, so Back still leaves. Mouse events go to onCapturedPointer, both
 * through pointer capture, requested while the window has focus, and as generic motion. After
 * each event the status lists the held virtual-key codes, the three mouse buttons and the motion
 * read with consumeMouseDelta, with its running total. Losing focus resets the state.
 */
package com.cyretia.hrrecomp;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class InputCheckActivity extends Activity {
	private final PcInput input = new PcInput();
	private TextView status;
	/**
	 * Sum of every delta read so far, so motion that arrives in several events adds up on screen.
	 */
	private float totalX, totalY;

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = Math.round(20 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		Button back = new Button(this);
		back.setText("Вернуться к файлам");
		back.setOnClickListener(v -> finish());
		layout.addView(back);
		status = new TextView(this);
		status.setTextIsSelectable(true);
		layout.addView(status);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
		// Captured events go to the focused view, and the selectable status can take focus even in
		// touch mode.
		status.setOnCapturedPointerListener((view, event) -> mouse(event));
		refresh(0, 0);
	}

	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (focused) {
			status.requestFocus();
			status.requestPointerCapture();
		} else {
			input.reset();
			refresh(0, 0);
		}
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		if (!input.onKey(event)) return super.dispatchKeyEvent(event);
		refresh(0, 0);
		return true;
	}

	@Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return mouse(event) || super.dispatchGenericMotionEvent(event);
	}

	private boolean mouse(MotionEvent event) {
		if (!input.onCapturedPointer(event)) return false;
		float[] delta = input.consumeMouseDelta();
		refresh(delta[0], delta[1]);
		return true;
	}

	/**
	 * Codes are those PcInput.virtualKey can give, with Shift also as 0x10; mouse buttons are the
	 * codes 1, 2 and 4.
	 */
	private void refresh(float dx, float dy) {
		totalX += dx;
		totalY += dy;
		StringBuilder keys = new StringBuilder();
		for (int code = 5; code < 256; code++) {
			if (input.isDown(code)) keys.append(String.format(Locale.ROOT, " 0x%02X", code));
		}
		status.setText(String.format(Locale.ROOT,
				"Клавиши:%s\nМышь: левая %s, правая %s, средняя %s\nСдвиг: %.0f, %.0f · всего %.0f, %.0f",
				keys.length() == 0 ? " —" : keys, state(1), state(2), state(4), dx, dy, totalX, totalY));
	}

	private String state(int code) { return input.isDown(code) ? "нажата" : "—"; }
}
