/*
 * Drives the home screen in Robolectric against temporary folders that never hold the real game
 * files. Each test builds a fresh activity and waits out its background file scan. The tests then
 * find views by their visible text and click them, and check the preferences, dialogs and started
 * activities that result. The last test calls the GameFiles rules directly, without the screen.
 */
package com.cyretia.hrrecomp;

import static com.cyretia.hrrecomp.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's jobs: GameFilesActivity with its Launcher and ModMenu, without game files. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesActivityTest {
    /** Launcher's section titles, as its sections array writes them. */
    private static final String[] SECTIONS = {"", "\u0424\u0430\u0439\u043b\u044b",
        "\u0413\u0440\u0430\u0444\u0438\u043a\u0430", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435",
        "\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430"};
    /**
     * Each test gets its own empty folder to stand in as the chosen game folder.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private GameFilesActivity activity;

    @Before public void start() throws Exception {
        // setup() runs the activity through create, start and resume; the scan it starts may still
        // be running, so the test waits for it before touching any view.
        activity = Robolectric.buildActivity(GameFilesActivity.class).setup().get();
        settle();
    }

    /** Lets the file scan's worker thread post its result. */
    private void settle() throws Exception {
        // The scan runs on a worker thread, so the loop sleeps in real time to let it finish and
        // then idles the main looper to run what it posted. It stops once no text starts with
        // "Проверяю", or after 100 rounds of about 20 ms each.
        for (int i = 0; i < 100 && find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Проверяю")) != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Runs even when no scan was pending, so clicks that only post work to the main looper
        // also settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The view showing this text on screen (it and all its parents visible). */
    private View shown(String text) {
        // isShown is false when any parent is hidden, so titles on pages that are not open never
        // match.
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * Fails with the text as the message when no visible view shows it, so a missing button is
     * reported by name.
     */
    private void press(String text) throws Exception {
        View view = shown(text);
        assertNotNull(text, view);
        view.performClick();
        settle();
    }

    @Test public void backgroundArtShowsAndButtonCyclesIt() throws Exception {
        // Takes the first ImageView in depth-first order, which on this screen is the background
        // art.
        ImageView art = (ImageView) find(activity.getWindow().getDecorView(), v -> v instanceof ImageView);
        assertNotNull(art.getDrawable());
        // The counter on this button moves from 01 to 02 of 04 with one press.
        press("\u0424\u043e\u043d   01  /  04    \u203a");
        assertNotNull(shown("\u0424\u043e\u043d   02  /  04    \u203a"));
        // After one press the art must come from drawable "city_03_1", checked by the resource id
        // the drawable was made from.
        assertEquals(activity.getResources().getIdentifier("city_03_1", "drawable", activity.getPackageName()),
                shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test public void sectionButtonsOpenPagesAndBackReturnsHome() throws Exception {
        // Index 0 of SECTIONS is empty, so only titles 1 to 4 are pressed.
        for (int i = 1; i <= 4; i++) {
            press(SECTIONS[i]);
            // Page header for section 2, for example, is "02    /    " followed by the title in
            // upper case.
            assertNotNull(shown("0" + i + "    /    " + SECTIONS[i].toUpperCase(Locale.ROOT)));
            assertNull(shown(SECTIONS[i]));
            activity.onBackPressed();
            assertNotNull(shown(SECTIONS[i]));
        }
        // With no page open, Back leaves the home screen and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void savedFolderIsStoredAndMissingFilesReported() throws Exception {
        press(SECTIONS[1]);
        EditText path = activity.findViewById(android.R.id.edit);
        assertTrue(path.isShown());
        path.setText(folder.getRoot().getPath());
        press("Сохранить папку");
        // The folder goes to the "hrrecomp" preferences under "gameDir".
        assertEquals(folder.getRoot().getPath(),
                activity.getSharedPreferences("hrrecomp", Context.MODE_PRIVATE).getString("gameDir", ""));
        String status = ((TextView) find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith(GameFiles.NEED_EXE))).getText().toString();
        // The status lists the saved path, then each missing core file name on its own line; with
        // an empty folder every core name is missing.
        assertTrue(status, status.contains(folder.getRoot().getPath() + "\n" + String.join("\n",
                GameFiles.missingCoreNames(Collections.emptySet()))));
        activity.onBackPressed();
        // Without a verified folder the play button is not visible once back on the home screen.
        assertNull(shown("Запустить игру"));
    }

    @Test public void launchDoesNothingWithoutVerifiedFolder() throws Exception {
        View play = find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && "Запустить игру".contentEquals(((TextView) v).getText()));
        assertFalse(play.isEnabled());
        // performClick calls the click listener even on a disabled view, so this also checks that
        // the listener itself starts nothing.
        play.performClick();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void settingsSwitchWritesRendererPreference() throws Exception {
        press(SECTIONS[3]);
        press("\u0422\u0430\u0447\u043f\u0430\u0434 \u0432 \u043c\u0435\u043d\u044e");
        // The switch's title is pressed as a plain text view and must store true under
        // "menuTouchpad".
        assertTrue(activity.getSharedPreferences("renderer", Context.MODE_PRIVATE)
                .getBoolean("menuTouchpad", false));
    }

    @Test public void diagnosticsButtonsStartTheirChecks() throws Exception {
        // The expected report reads the asset file through a path relative to the working
        // directory, so the test needs that directory to hold src/main/assets.
        press(SECTIONS[4]);
        // The report: the bundled build note, the mod state and the closing line.
        assertNotNull(shown(String.join("\n", Files.readAllLines(Paths.get("src/main/assets/arm64-build.txt")))
                + "\nБез модов   /   установлено 0\nЖурналы доступны после запуска."));
        press("Проверить DXVK и Vulkan");
        // getNextStartedActivity removes the intent it returns, so the null check below sees only
        // what the runtime button might start.
        assertEquals(DxvkCheckActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // RuntimeCheckActivity needs an EXE that passed SHA-256; without one its button stays off.
        View runtime = shown("Проверить загрузку оригинального EXE");
        assertFalse(runtime.isEnabled());
        runtime.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // The keyboard and mouse check sits under section 3, not under diagnostics.
        press(SECTIONS[3]);
        press("Проверить клавиатуру и мышь");
        assertEquals(InputCheckActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void frameReportSummarisesTheLastGameLog() throws Exception {
        File log = new File(activity.getFilesDir(), "game-data/hrredux-recomp.log");
        assertTrue(log.getParentFile().mkdirs());
        // Three samples of 60, 30 and 30 frames, 1 s each, give 120 frames in 3.0 s, so 40.0 FPS
        // on average. Slow frames add up to 0 + 10 + 10 = 20, which is 16.7 % of 120. The two
        // 30-frame samples are the run below 48 FPS, 2.0 s long. Their cpu_us of 30000 against
        // native_us of 1000 picks the frame-preparation line.
        java.nio.file.Files.write(log.toPath(), ("[frames] n=60 target=60 elapsed_us=1000000 over20=0\n"
                + "[frames] n=30 target=60 elapsed_us=1000000 over20=10 cpu_us=30000 native_us=1000\n"
                + "[frames] n=30 target=60 elapsed_us=1000000 over20=10 cpu_us=30000 native_us=1000\n")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        press(SECTIONS[4]);
        press("FPS последней игры");
        // The report is built off the main thread, so the loop keeps settling until the dialog
        // appears, for at most 100 rounds.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            settle();
        }
        String report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Numbers use a comma as the decimal mark, as the expected text spells them out.
        assertTrue(report, report.startsWith("За 3,0 с игры в среднем 40,0 FPS. Лимит 60 FPS.\n"
                + "Дольше 20 мс — 16,7 % из 120 кадров.\nСамая долгая серия замеров ниже 48 FPS длилась 2,0 с.\n"
                + "Больше времени уходило на подготовку кадров."));
    }

    @Test public void creditsDialogOpens() throws Exception {
        // The credits button opens an "О порте" dialog whose text must name Flying Wild Hog.
        press("DIMOBOX   \u2197");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("О порте", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Flying Wild Hog"));
    }

    @Test public void modsListOffersImportAndRefusesNonDocumentFile() throws Exception {
        press("Моды");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Установленных модов нет", shadowOf(dialog).getTitle().toString());
        // The empty mod list's positive button asks the system picker for a document.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, GameFilesActivity.RESULT_OK,
                new Intent().setData(Uri.fromFile(folder.newFile("mod.zip"))));
        settle();
        assertEquals("Выберите ZIP в системном проводнике.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Моды", ((TextView) shown("Моды")).getText().toString());
    }

    @Test public void gameFileRulesRefuseWrongFiles() throws Exception {
        // With one of the level archives present, seven core names are still reported missing.
        assertEquals(7, GameFiles.missingCoreNames(Collections.singleton("pc_arch_level2.bin")).size());
        assertTrue(GameFiles.importable("pc_arch_mid1.bin"));
        // The rules refuse an archive name with nothing after "pc_arch_" and any name that carries
        // a path.
        assertFalse(GameFiles.importable("pc_arch_.bin"));
        assertFalse(GameFiles.importable("x/pc_arch_mid1.bin"));
        assertEquals(GameFiles.NEED_EXE, GameFiles.verifyExe(folder.getRoot()));
        try (RandomAccessFile exe = new RandomAccessFile(new File(folder.getRoot(), GameFiles.EXE), "rw")) {
            // A zero-filled file of exactly EXE_SIZE gets past the size check, so the hash check
            // fails and names the expected SHA256 at the end of its message.
            exe.setLength(GameFiles.EXE_SIZE);
        }
        String problem = GameFiles.verifyExe(folder.getRoot());
        assertTrue(problem, problem.startsWith("SHA-256 hr.Win32.exe не совпадает")
                && problem.endsWith(GameFiles.SHA256));
        // A refused copy leaves no file behind, so the retry gets as far as the hash check.
        File fresh = folder.newFolder();
        // The one-byte-too-long stream is refused on size and the exact-size zero stream on hash.
        // Neither leaves hr.Win32.exe behind, and the last refusal's message is the one checked
        // after the loop.
        for (long size : new long[] {GameFiles.EXE_SIZE + 1, GameFiles.EXE_SIZE}) {
            try {
                GameFiles.copyExecutable(new ByteArrayInputStream(new byte[(int) size]), fresh);
                fail();
            } catch (IOException refused) {
                assertFalse(new File(fresh, GameFiles.EXE).exists());
                problem = refused.getMessage();
            }
        }
        assertTrue(problem, problem.startsWith("SHA-256 hr.Win32.exe не совпадает"));
    }
}
