/*
 * Shows where a menu touch points, over the game and only while a menu is up. pointAt takes the
 * same 0..9999 menu coordinates that go to the engine as input(WARP, x, y) and maps them to this
 * view's size; clearPointer hides the cursor until the next pointAt. The cursor is a plain solid
 * shape: a filled circle, outlined in trackpad mode, where it moves by finger deltas rather than
 * sitting under the finger.
 */
package com.cyretia.hrrecomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class MenuCursor extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last point in menu coordinates; shown is false until pointAt and after clearPointer.
     */
    private int pointX;
    private int pointY;
    private boolean relative;
    private boolean shown;

    /**
     * gameDir names the game's files; the cursor is drawn, not read from them.
     */
    MenuCursor(Context context, String gameDir) {
        super(context);
        // Only painted pixels, so the cursor stays out of the accessibility tree like PadLegend.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void pointAt(int x, int y, boolean relative) {
        pointX = x;
        pointY = y;
        this.relative = relative;
        shown = true;
        invalidate();
    }

    void clearPointer() {
        if (!shown) return;
        shown = false;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (!shown) return;
        // 9999 maps to just inside the right or bottom edge: x / 10000 of the width.
        float x = getWidth() * (pointX / 10000f);
        float y = getHeight() * (pointY / 10000f);
        float radius = Math.max(6f, Math.min(getWidth(), getHeight()) / 40f);
        // Dark rim first, so the light dot shows over bright and dark scenes alike.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xC0000000);
        canvas.drawCircle(x, y, radius * 1.25f, paint);
        paint.setColor(Launcher.CYAN);
        if (relative) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius / 3f);
        }
        canvas.drawCircle(x, y, relative ? radius * 0.8f : radius, paint);
    }
}
