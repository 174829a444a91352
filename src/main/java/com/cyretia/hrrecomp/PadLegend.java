/*
 * Draws a full-screen overlay with a small hint panel in the bottom-right corner: a "select"
 * prompt and a "back" prompt. show sets the family: 0 hides the view, and any other value shows
 * it. onDraw works in a 960×600 reference space scaled by the smaller axis ratio. Family 2 draws
 * cross and circle symbols, and every other nonzero family draws A and B letters.
 */
package com.cyretia.hrrecomp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

final class PadLegend extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface type = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    /**
     * Starts at 0, matching the GONE visibility set in the constructor.
     */
    private int family;

    PadLegend(RelativeLayout root) {
        super(root.getContext());
        setVisibility(GONE);
        // The panel is only painted pixels, so it is kept out of the accessibility tree.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(this, new RelativeLayout.LayoutParams(-1, -1));
    }

    void show(int newFamily) {
        // A repeated value returns early, so calling this every frame causes no redraws.
        if (family == newFamily) return;
        family = newFamily;
        setVisibility(family == 0 ? GONE : VISIBLE);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (family == 0) return;
        // On 1920×1080, scale = min(2.0, 1.8) = 1.8. The 222×38 panel placed 245 and 58 units from
        // the far edges leaves margins of 23 units on the right and 20 at the bottom, both
        // multiplied by 1.8.
        float scale = Math.min(getWidth() / 960f, getHeight() / 600f);
        canvas.save();
        canvas.translate(getWidth() - 245f * scale, getHeight() - 58f * scale);
        canvas.scale(scale, scale);

        paint.setStyle(Paint.Style.FILL); paint.setColor(0xDB0A1B21);
        canvas.drawRoundRect(0, 0, 222, 38, 3, 3, paint);
        paint.setColor(0xB360D4DC); canvas.drawRect(0, 0, 222, 1, paint);
        paint.setTypeface(type);
        // Prompt centres sit at x = 20 and x = 137, inside the 222-unit panel.
        prompt(canvas, 20, false);
        prompt(canvas, 137, true);
        canvas.restore();
    }

    private void prompt(Canvas canvas, int x, boolean back) {
        // Family 2 draws cross / circle symbols, other families draw A / B letters
        paint.setColor(0xFF020A10); canvas.drawCircle(x, 19, 12, paint);
        // The paint is shared and changed step by step, so each branch sets its own color and
        // stroke.
        paint.setStrokeWidth(2); paint.setStyle(Paint.Style.STROKE);
        if (family == 2) {
            paint.setColor(back ? 0xFFFF686B : 0xFF81B1FF);
            if (back) canvas.drawCircle(x, 19, 6.8f, paint);
            else { canvas.drawLine(x - 5.5f, 13.5f, x + 5.5f, 24.5f, paint);
                canvas.drawLine(x + 5.5f, 13.5f, x - 5.5f, 24.5f, paint); }
        } else {
            paint.setColor(back ? 0xFFFF5750 : 0xFF74E55C); paint.setStrokeWidth(1.3f);
            canvas.drawCircle(x, 19, 10.7f, paint);
            paint.setStyle(Paint.Style.FILL); paint.setTextSize(17);
            paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(back ? "B" : "A", x, 25, paint);
        }
        // Resetting to FILL and LEFT here lets the next prompt's background circle fill and keeps
        // the label left-aligned.
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(16); paint.setColor(0xFFE0FCFC);
        // The label starts 18 units right of the centre, just past the 12-unit background circle.
        canvas.drawText(back ? "Назад" : "Выбрать", x + 18, 24.5f, paint);
    }
}
