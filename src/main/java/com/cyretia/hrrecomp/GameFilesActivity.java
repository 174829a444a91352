/*
 * Lets the user choose where the game's data lives, checks it on worker threads, and starts the
 * game through the renderer-check activity. A folder can come from the system tree picker, from
 * preset or imported locations, or from a typed absolute path, and the choice is stored in shared
 * preferences. Every scan and the pre-launch verification run off the UI thread and post back,
 * where the scanNumber counter and the verifying flag discard results that are out of date. Picked
 * trees are used in place or copied into app storage. After a launch, onResume looks in the game
 * log for a fatal line to report.
 */
package com.cyretia.hrrecomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AtomicFile;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Locates the user-owned HRR data, scans SAF imported trees on request, and opens the renderer check. */
public final class GameFilesActivity extends Activity {
    /**
     * Shared-preferences key holding the absolute path of the chosen folder; an empty string means
     * no choice has been made yet.
     */
    private static final String DIRECTORY_KEY = "gameDir";
    /**
     * Request code for the system folder picker, matched in onActivityResult.
     */
    private static final int PICK_FOLDER = 2;
    private SharedPreferences preferences;
    /**
     * Holds the absolute path of the last launched directory, written atomically just before the
     * game starts.
     */
    private AtomicFile activeDirectory;
    /**
     * appDirectory may be null; sharedStorage is always set and is the root for preset folders and
     * the default folder.
     */
    private File appDirectory, sharedStorage, gameDirectory, executableDirectory;

    private TextView status; private EditText path;
    private Button play, checkRuntime, showRuntimeLog, probeLog, gameLog;
    private Launcher launcher;
    /**
     * launchLogTime is the game log's modification time taken just before launch, so a later
     * change shows the game wrote to it. awaitingGame asks onResume to report the exit once.
     * resumed gates dialogs, verifying blocks scans during launch checks, and scanNumber
     * identifies the newest scan.
     */
    private long launchLogTime; private boolean awaitingGame, resumed, verifying; private int scanNumber;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used as the fallback root.
        appDirectory = getExternalFilesDir(null); sharedStorage = appDirectory != null ? appDirectory : getFilesDir();
        preferences = getSharedPreferences("hrrecomp", MODE_PRIVATE);
        // Lives in internal storage, apart from the preferences, and is only ever written by
        // writeActiveDirectory.
        activeDirectory = new AtomicFile(new File(getFilesDir(), "gamedir.txt"));

        TextView intro = new TextView(this);
        intro.setText("Скопируй hr.Win32.exe и восемь архивов pc_arch_*.bin из своей Steam-версии Hard Reset Redux 1.1.3.0 в одну папку на устройстве. DLC необязательны. Выбери папку ниже. Ранее импортированные файлы повторно копировать не нужно.\n\nДля прямого чтения через USB можно скопировать файлы в " + GameFiles.defaultDirectory(sharedStorage));
        intro.setTextIsSelectable(true);

        status = new TextView(this);
        status.setTextIsSelectable(true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        Button selectFolder = new Button(this);
        selectFolder.setText("Выбрать папку на устройстве");
        selectFolder.setOnClickListener(view -> {
            try {
                // Read permission on the picked tree is requested so its documents can be opened
                // later from the worker thread.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PICK_FOLDER);
            } catch (ActivityNotFoundException noPicker) {
                notice("Системный выбор папки недоступен. Выбери готовый путь или введи свой.");
            }
        });

        Button choose = new Button(this);
        choose.setText("Готовые пути и импортированные файлы");
        choose.setOnClickListener(view -> choosePath());

        path = new EditText(this);
        path.setId(android.R.id.edit); path.setSingleLine(true);
        path.setHint("Полный путь к папке");
        // A saved choice is shown if there is one, otherwise the default folder under
        // sharedStorage.
        File saved = preferredDirectory();
        showDirectory(saved != null ? saved : GameFiles.defaultDirectory(sharedStorage));

        Button save = new Button(this);
        save.setText("Сохранить папку");
        save.setOnClickListener(view -> saveDirectory());

        Button recheck = new Button(this);
        recheck.setText("Проверить снова");
        recheck.setOnClickListener(view -> checkFiles());

        play = new Button(this);
        play.setText("Запустить игру");
        play.setOnClickListener(view -> {
            File selected = gameDirectory;
            // Ignores taps while no verified game directory exists or while a launch check is
            // already running. The directory is captured now, so a rescan during the dialog does
            // not change what gets launched.
            if (selected == null || verifying) return;
            new AlertDialog.Builder(this).setTitle("Запуск игры")
                    .setMessage(label(selected) + "\n\nСборка 1.3 ARM64 экспериментальная. Перед запуском проверим SHA-256 исходного EXE. Если игра закроется, открой «Диагностика» и журнал игры.")
                    .setPositiveButton("Запустить", (dialog, button) -> launch(selected))
                    .setNegativeButton("Отмена", null).show();
        });
        Button frameReport = new Button(this);
        frameReport.setText("FPS последней игры");
        frameReport.setOnClickListener(view -> {
            // The button stays disabled while the log is parsed on a worker thread, which keeps
            // taps from starting parallel reads.
            frameReport.setEnabled(false);
            File log = gameLogFile();
            new Thread(() -> {
                String report = FrameReport.read(log);
                runOnUiThread(() -> {
                    frameReport.setEnabled(true);
                    // The button is re-enabled in every case, but the report dialog only appears
                    // while the activity is still in the foreground.
                    if (isFinishing() || isDestroyed() || !resumed) return;
                    TextView message = new AlertDialog.Builder(this)
                            .setTitle("FPS последней игры").setMessage(report)
                            .setPositiveButton("Закрыть", null).show().findViewById(android.R.id.message);
                    if (message != null) message.setTextIsSelectable(true);
                });
            }, "HR frame report").start();
        });
        gameLog = new Button(this);
        gameLog.setText("Журнал игры");
        gameLog.setOnClickListener(view -> showLog(gameLogFile(), "Журнал игры"));
        probeLog = new Button(this);
        probeLog.setText("Журнал пробы EXE");
        probeLog.setOnClickListener(view -> showLog(probeLogFile(), "Проба старта EXE"));
        Button inputCheck = new Button(this);
        inputCheck.setText("Проверить клавиатуру и мышь");
        inputCheck.setOnClickListener(view -> startActivity(new Intent(this, InputCheckActivity.class)));
        Button rendererCheck = new Button(this);
        rendererCheck.setText("Проверить DXVK и Vulkan");
        rendererCheck.setOnClickListener(view -> startActivity(new Intent(this, DxvkCheckActivity.class)));
        checkRuntime = new Button(this);
        checkRuntime.setText("Проверить загрузку оригинального EXE");
        checkRuntime.setOnClickListener(view -> {
            if (executableDirectory == null) return;
            Intent diagnostic = new Intent(this, RuntimeCheckActivity.class);
            diagnostic.putExtra(RuntimeCheckActivity.GAME_DIR, executableDirectory.getAbsolutePath());
            startActivity(diagnostic);
        });
        showRuntimeLog = new Button(this);
        showRuntimeLog.setText("Журнал загрузчика");
        showRuntimeLog.setOnClickListener(view -> showLog(runtimeLog(), "Журнал загрузчика"));
        Button requirements = new Button(this);
        requirements.setText("Какие файлы нужны?");
        requirements.setOnClickListener(view -> notice("Steam 1.1.3.0 · файлы в одной папке\n\nhr.Win32.exe\n" + TextUtils.join("\n", GameFiles.missingCoreNames(Collections.emptySet())) + "\n\nSHA-256 hr.Win32.exe\ncffb6ec191d1bee8bcc68936f2559c9598b4be50e3eea3dc663a104a8d00250c\n\nhr.x64.exe и версия GOG несовместимы с этой сборкой."));
        // The launcher lays out the controls and calls showCredits on request. The trailing array
        // groups the folder-setup views it receives separately.
        launcher = new Launcher(this, this::showCredits);
        launcher.build(status, play, rendererCheck, checkRuntime, inputCheck, frameReport,
                gameLog, probeLog, showRuntimeLog, new View[]{intro, selectFolder,
                choose, path, save, recheck, requirements});
    }

    @Override public void onBackPressed() {
        // Back leaves the activity only when no launcher exists or it is on page 0; from any other
        // page it returns to page 0.
        if (launcher == null || launcher.current == 0) super.onBackPressed();
        else launcher.show(0);
    }

    private void showCredits() {
        // Each phrase linked below must appear verbatim in this text, because addLink finds it by
        // string search.
        SpannableString text = new SpannableString("Автор порта — Example Author\nGitHub проекта · Telegram · YouTube\n\nОригинальная игра — Flying Wild Hog\nHard Reset Redux в Steam");
        addLink(text, "GitHub проекта", "https://code.example/example-author/hr-port");
        addLink(text, "Telegram", "https://chat.example/example-author");
        addLink(text, "YouTube", "https://video.example/example-author");
        addLink(text, "Hard Reset Redux в Steam", "https://store.steampowered.com/app/407810/Hard_Reset_Redux/");
        TextView message = new AlertDialog.Builder(this)
            .setTitle("О порте").setMessage(text)
            .setPositiveButton("Закрыть", null).show().findViewById(android.R.id.message);
        // Without LinkMovementMethod the URL spans would be drawn but taps on them would do
        // nothing.
        if (message != null) message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The three log files sit in separate subfolders of internal storage, one each for the runtime
     * check, the entry probe and the game itself.
     */
    private File runtimeLog() { return new File(new File(getFilesDir(), RuntimeCheckActivity.DATA_DIR), RuntimeCheckActivity.LOG_NAME); }

    private File probeLogFile() { return new File(new File(getFilesDir(), "entry-probe"), RuntimeCheckActivity.LOG_NAME); }

    private File gameLogFile() { return new File(new File(getFilesDir(), "game-data"), RuntimeCheckActivity.LOG_NAME); }

    /**
     * Verifies the executable and campaign archives and writes the display settings on a worker
     * thread. Back on the UI thread it starts the renderer check with the game directory, unless
     * something failed or the chosen folder changed meanwhile.
     */
    private void launch(File directory) {
        // The preferred folder is captured before verification, so a change made during the check
        // can be detected afterwards.
        File chosen = preferredDirectory();
        // Raising the counter makes any scan still in flight discard its result, because its
        // request number no longer matches.
        scanNumber++;
        // While verifying is true, checkFiles returns at once, so no new scan can re-enable the
        // play button mid-check.
        verifying = true; play.setEnabled(false); play.setText("Проверяю версию EXE…");
        new Thread(() -> {
            String problem;
            try {
                problem = GameFiles.verifyExe(directory);
                // Archives are checked only after the EXE passes, so the first problem found is
                // the one reported.
                if (problem == null && !GameFiles.missingCoreArchives(directory).isEmpty())
                    problem = "Не удалось прочитать все архивы кампании. Выбери папку ещё раз.";
            } catch (IOException | SecurityException failure) {
                problem = "Не удалось прочитать hr.Win32.exe. Выбери папку заново или импортируй её.\n" + failure.getMessage();
            }
            if (problem == null) try {
                // The display config goes next to the game log. Offline defaults to true, and the
                // video profile is "smooth60" when GameRefresh.smooth says so, otherwise the
                // stored profile with a default of "fast". Lamp binding defaults to true.
                GameFiles.configureDisplay(gameLogFile().getParentFile(),
                        getSharedPreferences("renderer", MODE_PRIVATE).getBoolean("offline", true),
                        GameRefresh.smooth(getSharedPreferences("renderer", MODE_PRIVATE))
                        ? "smooth60" : getSharedPreferences("renderer", MODE_PRIVATE).getString("videoProfile", "fast"),
                        getSharedPreferences("renderer", MODE_PRIVATE).getBoolean("lampBind", true));
                try {
                    // The menu overlay is optional: its failure is only logged and does not set
                    // problem, so the launch continues.
                    Log.i("HRMenu", "Menu glass " + MenuGlass.prepare(directory, gameLogFile().getParentFile(), getSharedPreferences("renderer", MODE_PRIVATE).getBoolean("menuGlassFix", true)));
                } catch (IOException | SecurityException optional) { Log.w("HRMenu", "Could not prepare optional menu overlay", optional); }
            } catch (IOException | SecurityException failure) {
                problem = "Не удалось подготовить настройки запуска. " + failure.getMessage();
            }
            // Copied into a final local so the UI lambda can capture it.
            String result = problem;
            runOnUiThread(() -> {
                // Leaves verifying set if the activity is going away, which is harmless because
                // this instance is not reused.
                if (isDestroyed() || isFinishing()) return;
                verifying = false; play.setText("Запустить игру");
                // Objects.equals handles a null preference on either side. A change of folder
                // during verification is treated like a failure: rescan, switch to page 1, and
                // show why.
                if (result != null || !Objects.equals(chosen, preferredDirectory())) {
                    checkFiles();
                    String message = (result != null ? result :
                                "Папка игры изменилась или архивы стали недоступны.") + "\n" + directory;
                    launcher.show(1);
                    status.setText(message); if (resumed) notice(message);
                    return;
                }
                // A launch finished in the background is dropped silently; verifying is already
                // cleared, so the user can start it again.
                if (!resumed) return;
                // The active directory is recorded before the game starts. If that write fails the
                // launch is abandoned and the folder is rescanned.
                try { writeActiveDirectory(directory); }
                catch (IOException cannotRemember) {
                    checkFiles(); notice("Не удалось сохранить путь к игре. " + cannotRemember.getLocalizedMessage()); return;
                }
                SharedPreferences renderer = getSharedPreferences("renderer", MODE_PRIVATE);
                // The startup video is skipped when disabled in settings or when the custom
                // arguments already contain -nostartupmovies.
                boolean intro = renderer.getBoolean("intro", true)
                        && !renderer.getString("args", "").contains("-nostartupmovies");
                Intent diagnostic = new Intent(this, DxvkCheckActivity.class);
                diagnostic.putExtra(DxvkCheckActivity.SHOW_STARTUP_VIDEO, intro);
                diagnostic.putExtra(RuntimeCheckActivity.GAME_DIR, directory.getAbsolutePath());
                // lastModified gives 0 when the log does not exist yet, so any log created by the
                // game counts as new in reportExit.
                launchLogTime = gameLogFile().lastModified(); awaitingGame = true;
                startActivity(diagnostic);
            });
        }, "HR SHA-256").start();
    }

    private void showLog(File file, String title) {
        String message;
        try { message = RuntimeCheckActivity.readLog(file); }
        catch (IOException noLog) { message = "Журнал пока недоступен."; }
        TextView view = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setPositiveButton("Закрыть", null).show().findViewById(android.R.id.message);
        if (view != null) view.setTextIsSelectable(true);
    }
    /**
     * Puts a URL span over the first occurrence of label in text.
     */
    private static void addLink(SpannableString text, String label, String url) {
        int start = text.toString().indexOf(label);
        text.setSpan(new URLSpan(url), start, start + label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Runs once after returning from a launch. It reads the game log only if it changed since
     * launchLogTime and shows the reason from the last fatal line. For example, a final line
     * "[void] FATAL: steam_api.dll!X" yields reason "steam_api.dll!X" and the Steam API heading.
     */
    private void reportExit() {
        File log = gameLogFile();
        // An unchanged timestamp means the game did not write to the log, so there is nothing new
        // to report.
        if (!log.isFile() || log.lastModified() == launchLogTime) return;
        try {
            // lastIndexOf picks the most recent fatal line when the log holds several.
            String text = RuntimeCheckActivity.readLog(log), marker = "[void] FATAL:";
            int start = text.lastIndexOf(marker);
            if (start < 0) return;
            int end = text.indexOf('\n', start);
            // With no newline after the marker, the reason runs to the end of the text; trim
            // removes the space after the colon.
            String reason = text.substring(start + marker.length(), end < 0 ? text.length() : end).trim();
            String heading = reason.contains("steam_api.dll!")
                    ? "Проверка EXE пройдена. Запуск остановлен на вызове Steam API, который пока не поддерживается портом."
                    : "Проверка EXE пройдена. Ошибка при выполнении кода игры.";
            new AlertDialog.Builder(this).setTitle("Игра остановлена")
                    .setMessage(heading + "\n\n" + reason)
                    .setPositiveButton("Закрыть", null)
                    .setNeutralButton("Журнал игры", (dialog, button) -> showLog(log, "Журнал игры"))
                    .show();
        } catch (IOException unreadable) {}
    }

    @Override protected void onResume() {
        super.onResume();
        // Every return to the foreground rescans, since files may have changed while the app was
        // away.
        resumed = true; checkFiles();
        // The flag is cleared before reporting, so the exit dialog appears only once per launch.
        if (awaitingGame) { awaitingGame = false; reportExit(); }
    }
    /**
     * resumed is cleared before the superclass call, so worker callbacks that arrive during
     * pausing already see it as false.
     */
    @Override protected void onPause() { resumed = false; super.onPause(); }

    private File preferredDirectory() {
        String value = preferences.getString(DIRECTORY_KEY, "");
        // An empty stored value is mapped to null, which the rest of the code reads as "no folder
        // chosen".
        return value.isEmpty() ? null : new File(value);
    }

    private void notice(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("ОК", null).show();
    }

    /**
     * Counts a folder as imported only if it is a direct child of the internal files directory,
     * its name starts with hr-import-, and it holds a .ready marker file.
     */
    private boolean imported(File directory) {
        return directory != null && getFilesDir().equals(directory.getParentFile())
                && directory.getName().startsWith("hr-import-") && new File(directory, ".ready").isFile();
    }

    /**
     * Imported folders are labelled by their modification time, and the app folder by a fixed
     * name; any other folder shows its full path.
     */
    private String label(File directory) {
        if (imported(directory)) return "Импорт · " + DateFormat.format("dd.MM.yyyy HH:mm", directory.lastModified());
        if (directory.equals(appDirectory)) return "Папка приложения";
        return directory.getAbsolutePath();
    }

    /**
     * For an imported folder the text box is left empty with its label as the hint. saveDirectory
     * relies on this and does not treat the empty text as a path.
     */
    private void showDirectory(File directory) {
        boolean importedFiles = imported(directory);
        path.setHint(importedFiles ? label(directory) : "Полный путь к папке");
        path.setText(importedFiles ? "" : directory.getAbsolutePath());
    }

    /**
     * Stores the choice, updates the path box, and starts a new scan of it.
     */
    private void select(File directory) {
        preferences.edit().putString(DIRECTORY_KEY, directory.getAbsolutePath()).apply();
        showDirectory(directory);
        checkFiles();
    }

    /**
     * Lists preset folders under sharedStorage first, then completed imports. sharedCount marks
     * where the second group begins, so each entry gets the right kind of label.
     */
    private void choosePath() {
        List<File> roots = GameFiles.sharedDirectories(sharedStorage);
        int sharedCount = roots.size();
        roots.addAll(GameFiles.completedImports(getFilesDir()));
        String[] labels = new String[roots.size()];
        for (int index = 0; index < roots.size(); index++) {
            File root = roots.get(index);
            // Preset folders are shown relative to sharedStorage; the +1 drops the separator. For
            // example, root "/s/a/hr" under "/s/a" becomes "hr".
            labels[index] = index < sharedCount
                    ? root.getPath().substring(sharedStorage.getPath().length() + 1)
                    : "Импорт · " + DateFormat.format("dd.MM.yyyy HH:mm", root.lastModified());
        }
        new AlertDialog.Builder(this).setTitle("Папки игры")
                .setItems(labels, (dialog, which) -> select(roots.get(which)))
                .setNegativeButton("Отмена", null).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for request code ModMenu.PICK go to the launcher's mods handler and never reach the
        // folder logic below.
        if (request == ModMenu.PICK) { if (result == RESULT_OK && data != null && data.getData() != null) launcher.mods.imported(data.getData()); return; }
        // Cancelled picks and results without a tree URI are ignored.
        if (request != PICK_FOLDER || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri folder = data.getData();
        new Thread(() -> {
            try {
                // Opening the tree reads document metadata, which is why this runs on a worker
                // thread.
                GameTree tree = GameTree.open(this, folder, Environment.getExternalStorageDirectory());
                // A picked tree without the executable is still accepted if a scan finds an
                // executable directory elsewhere; that hr.Win32.exe is then reused. Otherwise the
                // pick fails with an explanation.
                if (tree.executable == null) {
                    File existing = GameFiles.scan(preferredDirectory(), appDirectory, sharedStorage, getFilesDir()).executable;
                    if (existing != null) tree.previousExe = new File(existing, GameFiles.EXE);
                    else throw new IOException(GameFiles.NEED_EXE);
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // When the tree resolves to a directly readable folder, it is selected in
                    // place and nothing is copied.
                    if (tree.direct != null) { select(tree.direct); return; }
                    String folderSize = Formatter.formatFileSize(this, tree.bytes);
                    String freeSpace = Formatter.formatFileSize(this, getFilesDir().getUsableSpace());
                    String reuse = tree.previousExe != null
                            ? "Будет использован проверенный hr.Win32.exe из предыдущей папки игры.\n\n"
                            : "Сначала проверим SHA-256 hr.Win32.exe, затем скопируем архивы в хранилище приложения.\n\n";
                    // The size is prefixed with "at least" when the tree reports some sizes as
                    // unknown. Free space is measured on the internal files directory, where the
                    // copy will land.
                    new AlertDialog.Builder(this).setTitle("Импорт папки")
                            .setMessage(reuse + "Файлов — " + (tree.files.size() + 1) + "\nРазмер — "
                                    + (tree.unknown ? "не менее " : "") + folderSize
                                    + "\nСвободно — " + freeSpace + "\n\nИсходные файлы останутся на месте.")
                            .setPositiveButton("Импортировать", (dialog, which) -> importTree(tree))
                            .setNegativeButton("Отмена", null).show();
                });
            } catch (IOException | RuntimeException cannotUse) {
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed())
                    notice("Не удалось выбрать папку. " + cannotUse.getLocalizedMessage()); });
            }
        }, "HR folder").start();
    }

    /**
     * Copies the picked tree into internal storage while a progress dialog shows each step, then
     * selects the copy. Cancelling interrupts the copy thread; the dialog stays open until the
     * thread reports its outcome.
     */
    private void importTree(GameTree tree) {
        AlertDialog progress = new AlertDialog.Builder(this).setTitle("Копирование файлов")
                .setMessage("Подготовка…").setCancelable(false)
                .setNegativeButton("Отмена", null).show();
        Thread copy = new Thread(() -> {
            try {
                // Progress callbacks come from the copy thread and are posted to the UI thread.
                // They are dropped once the dialog has closed.
                File imported = tree.copy(this, getFilesDir(), (message, bytes) ->
                        runOnUiThread(() -> {
                            if (progress.isShowing()) progress.setMessage(message + "\n"
                                    + Formatter.formatFileSize(this, bytes));
                        }));
                // The new path is stored from the worker thread as well, so the choice is kept
                // even if the activity is gone when the UI callback runs.
                getSharedPreferences("hrrecomp", MODE_PRIVATE).edit()
                        .putString(DIRECTORY_KEY, imported.getPath()).apply();
                runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) { progress.dismiss(); select(imported); } });
            } catch (IOException | RuntimeException cannotUse) {
                runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) {
                    progress.dismiss(); notice("Импорт не завершён. " + cannotUse.getLocalizedMessage()); } });
            }
        }, "HR import");
        // This listener is set after show(), which replaces the default dismiss-on-click. The
        // dialog stays up and the button is disabled, so interrupt is sent only once.
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(button -> {
            copy.interrupt(); button.setEnabled(false);
        });
        copy.start();
    }

    private void saveDirectory() {
        // An empty box while an imported folder is chosen means "keep the import", so only a
        // recheck runs.
        if (path.getText().toString().trim().isEmpty() && imported(preferredDirectory())) { checkFiles(); return; }
        File file = new File(path.getText().toString().trim());
        // Relative paths are refused because File would resolve them against the process's working
        // directory.
        if (!file.isAbsolute()) { path.setError("Укажи полный путь, начиная с /"); return; }
        select(file);
    }

    /**
     * Resets the play and runtime controls, then scans the preferred folder and known locations on
     * a worker thread. The outcome sets gameDirectory, executableDirectory and the status text.
     */
    private void checkFiles() {
        // Skipped during launch verification, because a finished scan would re-enable the play
        // button mid-check.
        if (verifying) return;
        File preferred = preferredDirectory();
        // Each scan takes a new number; a result is applied only if no later scan or launch has
        // raised the counter. For example, a scan holding 5 is discarded once a second tap has
        // made it 6.
        int request = ++scanNumber;
        // Both directories are cleared at once, so play and runtime check cannot act on stale
        // paths while the scan runs.
        executableDirectory = null; gameDirectory = null;
        play.setEnabled(false); play.setText("Проверяю файлы…"); launcher.ready(true);
        checkRuntime.setEnabled(false);
        status.setText("Проверяю архивы и SHA-256 hr.Win32.exe…");
        // Each log button is shown only when its file exists, checked on the UI thread before the
        // scan starts.
        probeLog.setVisibility(probeLogFile().isFile() ? View.VISIBLE : View.GONE);
        gameLog.setVisibility(gameLogFile().isFile() ? View.VISIBLE : View.GONE);
        showRuntimeLog.setVisibility(runtimeLog().isFile() ? View.VISIBLE : View.GONE);
        new Thread(() -> {
            GameFiles.Selection selection = GameFiles.scan(preferred, appDirectory, sharedStorage, getFilesDir());
            runOnUiThread(() -> {
                // A stale result or a finishing activity leaves the UI as it is.
                if (request != scanNumber || isFinishing() || isDestroyed()) return;
                gameDirectory = selection.game; executableDirectory = selection.executable;
                play.setText("Запустить игру"); play.setEnabled(gameDirectory != null); launcher.ready(gameDirectory != null);
                checkRuntime.setEnabled(executableDirectory != null);
                String message;
                if (gameDirectory != null) {
                    message = "Готово · Steam 1.1.3.0 · SHA-256 проверен\n" + label(gameDirectory);
                    // The scan can fall back to another verified copy when the chosen folder is
                    // incomplete; the user is told when that happens.
                    if (preferred != null && !gameDirectory.equals(preferred))
                        message += "\nВ выбранной папке нет полного совместимого комплекта. Используется другая проверенная копия.";
                    List<?> dlcPacks = GameFiles.missingDlcArchives(gameDirectory);
                    // Missing DLC archives do not block play; their count is reported against the
                    // fixed total of nine.
                    if (!dlcPacks.isEmpty()) message += "\nОтсутствуют архивы DLC ("
                            + dlcPacks.size() + " из 9). Кампания доступна.";
                } else {
                    // With nothing launchable, the message names the preferred folder, or the
                    // default folder when none is set.
                    File shown = preferred != null ? preferred : GameFiles.defaultDirectory(sharedStorage);
                    String lead = selection.problem != null ? selection.problem
                            : executableDirectory == null
                            ? GameFiles.NEED_EXE
                            : "Проверен hr.Win32.exe · Steam 1.1.3.0.";
                    // If archives were found, the message says what is still needed; otherwise it
                    // lists the campaign archives missing from the shown folder.
                    if (selection.archives != null) message = lead + (executableDirectory == null
                            ? "\nАрхивы кампании найдены." : "\nВыбери папку с архивами через проводник, чтобы использовать проверенный EXE.");
                    else message = lead + "\nНет доступа к архивам в папке " + label(shown)
                            + "\n" + TextUtils.join("\n", GameFiles.missingCoreArchives(shown));
                }
                status.setText(message);
            });
        }, "HR data check").start();
    }

    /**
     * Replaces the stored active directory with its absolute path in UTF-8.
     */
    private void writeActiveDirectory(File directory) throws IOException {
        // AtomicFile writes to a new file and swaps it in only at finishWrite, so readers never
        // see a half-written path.
        FileOutputStream output = activeDirectory.startWrite();
        try {
            output.write(directory.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            activeDirectory.finishWrite(output);
        } catch (IOException failure) { activeDirectory.failWrite(output); throw failure; }
    }
}
