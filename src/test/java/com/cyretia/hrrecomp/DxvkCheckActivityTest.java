/*
 * Drives DxvkCheckActivity under Robolectric with a temporary folder as the game directory.
 * Gamepad keys, joystick motion and touches go in through the activity's dispatch methods, and the
 * main looper is advanced after each. Results are read from HRControls log lines that report the
 * scene, from view visibility, from the latest toast, and from private fields read by reflection.
 * The cursor test reads the circles recorded on a canvas.
 */
package com.cyretia.hrrecomp;

import static com.cyretia.hrrecomp.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The in-game jobs, through DxvkCheckActivity and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DxvkCheckActivityTest {
    /**
     * Device id given to every synthetic key and stick event, so GamepadInput.device() can be
     * compared with it.
     */
    private static final int PAD = 7;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DxvkCheckActivity activity;

    @Before public void start() {
        // Every test starts without the startup clips; the clip test builds a second activity with
        // start(true).
        start(false);
    }

    private void start(boolean intro) {
        Intent intent = new Intent().putExtra("com.cyretia.hrrecomp.GAME_DIR",
                folder.getRoot().getAbsolutePath()).putExtra(DxvkCheckActivity.SHOW_STARTUP_VIDEO, intro);
        intent.setClassName("com.cyretia.hrrecomp", DxvkCheckActivity.class.getName());
        // setup does not deliver window focus, so the activity is given focus here, as it would
        // get after a launch.
        activity = Robolectric.buildActivity(DxvkCheckActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        idle();
    }

    /** The startup clips hide the game until a tap ends them; only then does the menu run. */
    @Test public void tapEndsStartupVideoAndRevealsTheGame() throws Exception {
        // The activity from the @Before start has already logged scene=8; without clearing, the
        // assertFalse below would fail.
        ShadowLog.clear();
        start(true);
        View surface = find(activity.getWindow().getDecorView(), v -> v instanceof android.view.SurfaceView);
        assertEquals(View.INVISIBLE, surface.getVisibility());
        assertFalse(logged("scene=8"));
        touch(null, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertNull(find(activity.getWindow().getDecorView(), v -> v instanceof StartupVideo));
        assertTrue(logged("scene=8"));
    }

    private static void idle() {
        // 120 ms of looper time covers several 16 ms gamepad ticks and any posted work due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    }

    private static boolean logged(String text) {
        // Messages must match exactly, so "scene=16" does not match "Queued level continuation,
        // scene=16".
        return ShadowLog.getLogsForTag("HRControls").stream().anyMatch(l -> l.msg.equals(text));
    }

    private Object field(String name) throws Exception {
        // Fields are found by name at run time, so a renamed field in DxvkCheckActivity breaks
        // these tests only when they run.
        Field field = DxvkCheckActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private void button(int code) {
        // Each press is a down and then an up with repeat count 0, device PAD and SOURCE_GAMEPAD,
        // so GamepadInput.key takes both, and both must be consumed.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, PAD,
                    0, 0, InputDevice.SOURCE_GAMEPAD)));
        }
        idle();
    }

    private boolean stick(float x, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
        long now = SystemClock.uptimeMillis();
        // One pointer, ACTION_MOVE and SOURCE_JOYSTICK pass motion's checks; the result says
        // whether the activity consumed the event.
        return activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, PAD, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
    }

    private void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Marked as a touchscreen event so it is not read as gamepad input.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // A null target sends the event through the activity's whole dispatch; a view target gets
        // it directly, skipping the activity.
        if (target == null) activity.dispatchTouchEvent(event);
        else target.dispatchTouchEvent(event);
        idle();
    }

    /** Gamepad A in the main menu loads a level; its movie opens, a tap skips it, and the queued
     * continuation starts play once the level is ready. */
    @Test public void levelMovieOpensAndSkipContinuesTheLevel() throws Exception {
        assertTrue(logged("scene=8"));
        button(KeyEvent.KEYCODE_BUTTON_A);
        View layout = activity.getWindow().getDecorView();
        assertNotNull(find(layout, v -> v instanceof TextureView));
        assertTrue(logged("scene=16"));

        // An ACTION_UP alone is enough to end the movie.
        touch(null, MotionEvent.ACTION_UP, 10, 10);
        assertNull(find(layout, v -> v instanceof TextureView));
        assertEquals("Ролик пропущен. Загружается уровень…", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("Queued level continuation, scene=16"));
        // The extra idle lets the queued continuation fire once the level reports ready.
        idle();
        assertTrue(logged("Continuing level load, scene=48"));
        assertTrue(logged("scene=33"));
    }

    /** Start pauses play and B resumes it; a stick takes over the device, which hides the touch
     * pad and reaches the hints' legend in the pause menu. */
    @Test public void gamepadReachesTheEngineInPlayAndMenus() throws Exception {
        button(KeyEvent.KEYCODE_BUTTON_A);
        // A tap, as in the movie test, ends the level movie before the pad is checked.
        touch(null, MotionEvent.ACTION_DOWN, 10, 10);
        touch(null, MotionEvent.ACTION_UP, 10, 10);
        idle();
        View pad = (View) field("pad");
        assertEquals(View.VISIBLE, pad.getVisibility());

        // 0.9 on X leaves the stick off rest, so motion makes PAD the active device, which hides
        // the touch pad.
        assertTrue(stick(0.9f, 0f));
        idle();
        assertEquals(View.INVISIBLE, pad.getVisibility());
        button(KeyEvent.KEYCODE_BUTTON_START);
        assertTrue(logged("scene=36"));
        View legend = find((View) field("panel"), v -> v instanceof PadLegend);
        assertEquals(View.VISIBLE, legend.getVisibility());
        button(KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(logged("scene=33"));
        // A keyboard key without a gamepad source is not consumed here, so it passes on.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W)));
    }

    /** Removing the active pad hands input back to touch; a pad event with no gamepad source
     * and a second key repeat are no controller's business or are swallowed. */
    @Test public void removedPadReturnsToTouchAndOtherSourcesPass() throws Exception {
        // Start on ACTION_DOWN makes PAD the active device through use.
        button(KeyEvent.KEYCODE_BUTTON_START);
        GamepadInput controller = (GamepadInput) field("controller");
        assertEquals(PAD, controller.device());
        View legend = find((View) field("panel"), v -> v instanceof PadLegend);
        assertEquals(View.VISIBLE, legend.getVisibility());
        // Called directly, as the InputManager listener would be on removal.
        controller.onInputDeviceRemoved(PAD);
        idle();
        assertEquals(-1, controller.device());
        assertEquals(View.GONE, legend.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A mapped button from a keyboard source fails isPad, so it is passed on.
        assertFalse(controller.key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BUTTON_A, 0, 0, PAD, 0, 0, InputDevice.SOURCE_KEYBOARD)));
        // Repeat count 1 is taken before use is reached, so the device stays -1.
        assertTrue(controller.key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BUTTON_A, 1, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD)));
        assertEquals(-1, controller.device());
    }

    /** A menu touch draws the cursor where it points; a key press hides it again. */
    @Test public void menuCursorFollowsTouchAndHidesOnKey() throws Exception {
        MenuCursor cursor = (MenuCursor) field("menuCursor");
        // With a 400 by 200 view, a touch at (100, 50) becomes menu point (2500, 2500), which
        // onDraw maps back to (100, 50); the 1 px tolerance absorbs integer rounding.
        cursor.layout(0, 0, 400, 200);
        touch(cursor, MotionEvent.ACTION_DOWN, 100, 50);
        ShadowLegacyCanvas shown = drawn(cursor);
        assertTrue(shown.getCirclePaintHistoryCount() > 0);
        // Circle 0 is the dark rim, drawn first with the same centre as the dot.
        assertEquals(100, shown.getDrawnCircle(0).centerX, 1);
        assertEquals(50, shown.getDrawnCircle(0).centerY, 1);

        // A key press clears the pointer, so the next draw records no circle.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertFalse(drawn(cursor).hasDrawnCircle());
    }

    private static ShadowLegacyCanvas drawn(View view) {
        // A fresh canvas per call gives a draw history that holds only this draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }
}
