/*
 * Shows a TouchPad for trying or rearranging the touch controls, with a toolbar built from
 * Launcher helpers. The pad's callback reports a key code, a value and a position, and the status
 * label describes each event. Code 256 shows look values and 259 shows weapon direction. Any other
 * code is named from TouchPad.OPTIONS at the index of the matching TouchPad.CODES entry. The edit
 * button flips pad.editing, reset asks before calling resetLayout, and pad.reset runs on every
 * mode switch and on pause.
 */
package com.cyretia.hrrecomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Screen for testing and editing the touch controls. */
public final class TouchPreview extends Activity {
	private TouchPad pad;

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		getWindow().setStatusBarColor(Launcher.BG);
		getWindow().setNavigationBarColor(Launcher.BG);
		// Created only for its box, label, action and gap styling helpers, with a no-op callback.
		Launcher style = new Launcher(this, () -> {});
		LinearLayout root = style.box(false);
		root.setBackgroundColor(Launcher.BG);
		LinearLayout tools = style.box(true);
		TextView status = style.label("Коснись кнопки или проведи по экрану", 13, Launcher.CYAN);
		status.setPadding(style.gap, 0, style.gap, 0);
		pad = new TouchPad(this, (vk, value, position) -> {
			// 256: look movement
			if (vk == 256) {
				status.setText("Обзор   " + value + " / " + position);
				return;
			}
			// 259: weapon scroll
			if (vk == 259) {
				status.setText(value > 0 ? "Предыдущее оружие" : "Следующее оружие");
				return;
			}
			// Codes missing from CODES show as "VK n"; if a code repeats in CODES, the first match
			// supplies the name.
			String name = "VK " + vk;
			for (int i = 0; i < TouchPad.CODES.length; i++) {
				if (vk == TouchPad.CODES[i]) {
					name = TouchPad.OPTIONS[i];
					break;
				}
			}
			// A value of 0 is shown as released and any other value as pressed.
			status.setText(name + (value == 0 ? "   •   отпущено" : "   •   нажато"));
		});
		// A one-element array lets the click lambda refer to the button it belongs to; the no-op
		// action is then replaced by the real listener.
		Button[] edit = new Button[1];
		edit[0] = style.action("Изменить", () -> {});
		edit[0].setOnClickListener(click -> {
			// pad.reset runs before the mode flips, and invalidate redraws the pad for the new
			// mode.
			pad.reset();
			pad.editing = !pad.editing;
			pad.invalidate();
			edit[0].setText(pad.editing ? "Проверить" : "Изменить");
			status.setText(pad.editing
					? "Перетащи кнопку или нажми для настройки"
					: "Проверка управления");
		});
		tools.addView(status , new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		tools.addView(edit[0]);
		tools.addView(style.action("Сброс", () -> new AlertDialog.Builder(this)
				.setMessage("Вернуть исходную раскладку?")
				.setPositiveButton("Сбросить", (dialog, which) -> pad.resetLayout())
				.setNegativeButton("Отмена", null).show()));
		tools.addView(style.action("Готово", this::finish));
		root.addView(tools);
		root.addView(pad, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	/**
	 * Calls pad.reset whenever the screen pauses, the same as on a mode switch.
	 */
	@Override protected void onPause() { pad.reset(); super.onPause(); }
}
