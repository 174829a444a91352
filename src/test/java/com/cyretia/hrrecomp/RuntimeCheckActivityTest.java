/*
 * Feeds RuntimeCheckActivity a game folder holding a two-byte hr.Win32.exe, waits for its
 * background check, and checks that the size check refuses the file, the second column button
 * stays disabled and no runtime-check log is written.
 */
package com.cyretia.hrrecomp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The EXE loader check stops at the game file checks without the user's files. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeCheckActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void wrongExecutableIsRefusedBeforeTheLoaderRuns() throws Exception {
        // The file holds only the two bytes "MZ", far short of the expected size.
        Files.write(new File(folder.getRoot(), "hr.Win32.exe").toPath(), new byte[] {'M', 'Z'});
        Intent intent = new Intent().putExtra(RuntimeCheckActivity.GAME_DIR,
                folder.getRoot().getAbsolutePath());
        intent.setClassName("com.cyretia.hrrecomp", RuntimeCheckActivity.class.getName());
        // The folder reaches the activity through the GAME_DIR extra of the starting intent.
        RuntimeCheckActivity activity = Robolectric.buildActivity(RuntimeCheckActivity.class, intent)
                .setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        ViewGroup column = (ViewGroup) root.getChildAt(0);
        // The status is the third child of the first column, and the button checked below is the
        // second.
        TextView status = (TextView) column.getChildAt(2);
        // The check finishes on another thread, so the loop waits up to 100 rounds of 50 ms while
        // the status still starts with "Проверяю".
        for (int i = 0; i < 100 && status.getText().toString().startsWith("Проверяю"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(status.getText().toString().startsWith("Неверный размер hr.Win32.exe (2 байт"));
        assertFalse(column.getChildAt(1).isEnabled());
        // With no log file under runtime-check, the loader never ran.
        assertFalse(new File(activity.getFilesDir(), "runtime-check/hrredux-recomp.log").exists());
    }
}
