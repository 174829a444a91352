/*
 * Lays out the touch pad at a fixed size, draws it once, then sends a touch down and up at one
 * point and checks that the status text ends with "нажато" and then "отпущено".
 */
package com.cyretia.hrrecomp;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The touch controls screen names what a finger presses and releases. */
@RunWith(RobolectricTestRunner.class)
public class TouchPreviewTest {
    @Test public void pressingAPadKeyShowsItPressedThenReleased() {
        TouchPreview activity = Robolectric.buildActivity(TouchPreview.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        View pad = root.getChildAt(1);
        // The pad gets a 740 by 360 frame, so the touch point at 664, 312 lies near its lower
        // right corner.
        pad.layout(0, 0, 740, 360);
        // The pad is drawn into an off-screen bitmap once before the first touch.
        pad.draw(new Canvas(Bitmap.createBitmap(740, 360, Bitmap.Config.ARGB_8888)));
        touch(pad, MotionEvent.ACTION_DOWN, 664, 312);
        assertTrue(status.getText().toString(), status.getText().toString().endsWith("нажато"));
        touch(pad, MotionEvent.ACTION_UP, 664, 312);
        assertTrue(status.getText().toString().endsWith("отпущено"));
    }

    private static void touch(View pad, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is made at the current uptime, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The source is set to touchscreen, because MotionEvent.obtain leaves it unset.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        pad.dispatchTouchEvent(event);
    }
}
