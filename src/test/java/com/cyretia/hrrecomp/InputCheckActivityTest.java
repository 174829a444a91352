/*
 * Checks the keyboard and mouse test screen and the PcInput rules under it. Synthetic key events
 * and mouse MotionEvents are dispatched through the activity's window, and the test reads the
 * status text that lists held keys, held buttons and motion. A second test calls PcInput directly
 * for key mapping, ignored key actions and a cancelled capture.
 */
package com.cyretia.hrrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The keyboard and mouse check shows held keys and buttons and sums the motion. */
@RunWith(RobolectricTestRunner.class)
public class InputCheckActivityTest {
    /**
     * Builds a one-pointer mouse event. A relative-mouse source also carries the motion in x and
     * y, while other sources sit at 100, 100; both carry the motion on the relative axes.
     */
    private static MotionEvent mouse(int source, int action, int buttons, float dx, float dy) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        boolean relative = source == InputDevice.SOURCE_MOUSE_RELATIVE;
        coords.x = relative ? dx : 100;
        coords.y = relative ? dy : 100;
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_X, dx);
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_Y, dy);
        // The arguments after the coordinates are meta state 0, the given button state, x and y
        // precision 1, device id 0, edge flags 0, the source and flags 0.
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, buttons, 1, 1, 0, 0, source, 0);
    }

    @Test public void pressesShowAsHeldAndMotionAddsUp() {
        // The window gains focus after the screen shows, as on a device.
        InputCheckActivity activity = Robolectric.buildActivity(InputCheckActivity.class)
                .setup().windowFocusChanged(true).get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        // The status text is the second child of the first column in the content root.
        TextView status = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        // The screen must report the key as handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_RIGHT));
        // virtualKey maps C to 0x43. Right Shift adds both 0x10 and 0xA1, and the list is in
        // ascending code order, not the order of the presses.
        assertTrue(status.getText().toString().startsWith("Клавиши: 0x10 0x43 0xA1\n"));
        // Robolectric never grants the capture requested on focus, so the grant is played here;
        // captured motion then goes from the window root to the focused view.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(),
                "handlePointerCaptureChanged", ClassParameter.from(boolean.class, true));
        assertTrue(activity.getWindow().getDecorView().dispatchCapturedPointerEvent(mouse(
                InputDevice.SOURCE_MOUSE_RELATIVE, MotionEvent.ACTION_BUTTON_PRESS,
                MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_TERTIARY, 3, -2)));
        assertTrue(status.getText().toString().contains(
                "Мышь: левая нажата, правая —, средняя нажата\nСдвиг: 3, -2 · всего 3, -2"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT));
        // A hovering absolute mouse still reports motion through its relative axes, here -1, 5.
        assertTrue(activity.dispatchGenericMotionEvent(mouse(InputDevice.SOURCE_MOUSE,
                MotionEvent.ACTION_HOVER_MOVE, 0, -1, 5)));
        // The totals add both moves: 3 + -1 = 2 and -2 + 5 = 3. The key-ups and the hover's empty
        // button state clear every held key and button.
        assertEquals("Клавиши: —\nМышь: левая —, правая —, средняя —\nСдвиг: -1, 5 · всего 2, 3",
                status.getText().toString());
    }

    /** virtualKey's mapping, and unmapped keys pass on, so Back still finishes the screen. */
    @Test public void unmappedKeysPassAndCancelKeepsMotion() {
        // Letter keys map to their upper-case code (C to 67) and digits to their character; TAB is
        // unmapped and gives 0.
        assertEquals(67, PcInput.virtualKey(KeyEvent.KEYCODE_C));
        assertEquals('7', PcInput.virtualKey(KeyEvent.KEYCODE_7));
        assertEquals(0, PcInput.virtualKey(KeyEvent.KEYCODE_TAB));
        PcInput input = new PcInput();
        // ACTION_MULTIPLE with a repeat count of 2 is not handled and marks no key down.
        assertFalse(input.onKey(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 2)));
        assertFalse(input.isDown('A'));
        input.onCapturedPointer(mouse(InputDevice.SOURCE_MOUSE_RELATIVE, MotionEvent.ACTION_MOVE,
                MotionEvent.BUTTON_SECONDARY, 4, 1));
        // The cancel must release the secondary button and drop its own 9, 9 motion, so only the
        // earlier move's x of 4 remains to be consumed.
        input.onCapturedPointer(mouse(InputDevice.SOURCE_MOUSE_RELATIVE, MotionEvent.ACTION_CANCEL,
                MotionEvent.BUTTON_SECONDARY, 9, 9));
        assertFalse(input.isDown(2));
        assertEquals(4f, input.consumeMouseDelta()[0], 0f);
        InputCheckActivity activity = Robolectric.buildActivity(InputCheckActivity.class)
                .setup().get();
        // Back has no mapping, so the screen passes it on and the activity finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
