/*
 * Builds a row of two buttons: one opens the system document picker for a mod ZIP, the other lists
 * the installed mods so one can be chosen for the next launch. The label on the second button
 * follows the store's active mod through refresh. The Uri the picker returns for request code PICK
 * has to be passed to imported. imported runs ModStore.install on a background thread, then back
 * on the UI thread offers to enable the new mod. Choosing a mod, from the list or after an import,
 * goes through enable. In every path an empty id means "no mod".
 */
package com.cyretia.hrrecomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.SortedMap;

final class ModMenu {
    /**
     * Request code given to startActivityForResult; the activity's result handling tells the
     * picker's reply apart by this value.
     */
    static final int PICK = 137;

    private final Activity activity;
    private final ModStore store;
    private final Button select;

    ModMenu(Launcher launcher, LinearLayout content) {
        activity = launcher.activity;
        // Installed mods and the active selection are kept under the app's private files
        // directory.
        store = new ModStore(activity.getFilesDir());

        LinearLayout row = launcher.box(true);
        Button add = launcher.action("Импортировать мод", this::pick);
        select = launcher.action("Моды", this::choose);
        // Zero width with weights 1.35 and 1 splits the row about 57% to 43% (1.35 / 2.35) between
        // import and mods; -2 is WRAP_CONTENT height.
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1.35f);
        left.rightMargin = launcher.dp(7f);
        row.addView(add, left);
        row.addView(select, new LinearLayout.LayoutParams(0, -2, 1f));
        launcher.add(content, row);
        refresh();
    }

    /**
     * A store that can't be read sets a "!" label instead of throwing, so the constructor and the
     * callbacks never fail here.
     */
    private void refresh() {
        try {
            String active = store.active();
            select.setText(active.isEmpty() ? "Моды" : "Мод · " + active);
        } catch (IOException e) {
            select.setText("Моды · !");
        }
    }

    private void pick() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/zip", "application/x-zip-compressed",
                            "application/octet-stream"});
            activity.startActivityForResult(intent, PICK);
        } catch (ActivityNotFoundException e) {
            alert("Системный выбор файлов недоступен.");
        }
    }

    private void alert(String text) {
        new AlertDialog.Builder(activity).setTitle("Моды для оригинальной игры")
                .setMessage(text)
                .setPositiveButton("Закрыть", null).show();
    }

    /**
     * store.select runs before refresh, so the label reads the new value; an empty id gives the
     * "mods off" toast. I/O failures show their message in a dialog.
     */
    private void enable(String id) {
        try {
            store.select(id);
            refresh();
            Toast.makeText(activity, id.isEmpty() ? "Моды отключены"
                    : "Включён мод " + id, Toast.LENGTH_SHORT).show();
        } catch (IOException e) { alert(e.getMessage()); }
    }

    /**
     * Rebuilds the list from the store each time it opens. With no mods installed it offers only
     * an import.
     */
    private void choose() {
        try {
            String active = store.active();
            SortedMap<String, String> mods = store.installed();
            if (mods.isEmpty()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Установленных модов нет")
                        .setMessage("Выбери ZIP с mod.ini и папкой data. Поддерживаются текстовые .nut, .inc и "
                                + "текстуры .dds. Включай только моды из доверенных источников.")
                        .setPositiveButton("Импортировать мод", (dialog, which) -> pick())
                        .setNegativeButton("Отмена", null).show();
                return;
            }
            // Parallel lists: index 0 is the "no mods" row with the empty id, and the rest follow
            // the SortedMap's key order, so ids.get(i) matches names[i].
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            ids.add("");
            names.add("Без модов");
            for (String id : mods.keySet()) {
                ids.add(id);
                names.add(mods.get(id) + "  ·  " + id);
            }
            // indexOf returns -1 for an active id no longer installed, and max turns that into row
            // 0. If "x" sits at index 2 it is preselected. The one-element array lets the click
            // lambda update the choice that Apply reads.
            int[] selected = {Math.max(0, ids.indexOf(active))};
            new AlertDialog.Builder(activity).setTitle("Мод для следующего запуска")
                    .setSingleChoiceItems(names.toArray(new String[0]), selected[0],
                            (dialog, which) -> selected[0] = which)
                    .setPositiveButton("Применить", (dialog, which) -> enable(ids.get(selected[0])))
                    .setNegativeButton("Отмена", null).show();
        } catch (IOException e) { alert(e.getMessage()); }
    }

    /**
     * Returns the provider's display name, or "" when the cursor is null, has no rows or a null
     * column, or the query throws.
     */
    private String name(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        } catch (RuntimeException ignored) {}
        return "";
    }

    void imported(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            alert("Выберите ZIP в системном проводнике.");
            return;
        }
        // The dialog cannot be cancelled, so it stays up until the worker posts its result.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Проверка ZIP")
                .setMessage("Распаковка во временную папку…").setCancelable(false).show();
        new Thread(() -> {
            String installed = null, error = null;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                // openInputStream can return null; turning that into an IOException routes it
                // through the same error message.
                if (in == null) throw new IOException("Не удалось прочитать ZIP");
                installed = store.install(in, name(uri), activity.getCacheDir());
            } catch (Exception e) {
                // Any exception without a message falls back to a generic "damaged or unsupported
                // archive" text.
                error = e.getMessage() == null ? "Повреждённый или неподдерживаемый архив."
                        : e.getMessage();
            }
            // Effectively final copies for the UI-thread lambda. Exactly one of them is non-null.
            String result = error, modId = installed;
            activity.runOnUiThread(() -> {
                // The activity may be finishing or destroyed by the time unpacking ends; returning
                // here keeps dialogs off a dead window.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                dialog.dismiss();
                if (result != null) {
                    alert(result);
                    return;
                }
                refresh();
                new AlertDialog.Builder(activity).setTitle("Установлен мод " + modId)
                        .setMessage("Подключить его вместо текущего мода при следующем запуске? "
                                + "Включайте только проверенные моды.")
                        .setPositiveButton("Включить", (d, w) -> enable(modId))
                        .setNegativeButton("Оставить выключенным", null).show();
            });
        }, "Mod ZIP").start();
    }
}
