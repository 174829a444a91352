/*
 * Builds a vertical column of on-screen menu keys that pass key codes to a supplied IntConsumer.
 * The first child is a tab that shows or hides the other buttons, and the column starts collapsed.
 * attach pins the column to the right edge of a RelativeLayout, centred vertically. When the
 * column is expanded, onMeasure shrinks the buttons so they fit, and showForMenu hides the column
 * and collapses it when the menu goes away.
 */
package com.cyretia.hrrecomp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class MenuKeys extends LinearLayout {
    /**
     * Receives the key code of every pressed button except the tab.
     */
    private final IntConsumer send;
    private final float density;
    private final TextView tab;

    MenuKeys(Context context, IntConsumer send) {
        super(context);
        this.send = send;
        density = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        // With splitting disabled, a second finger is not sent to a different button from the
        // first.
        setMotionEventSplittingEnabled(false);
        tab = button("\u2261",
                "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u043c\u0435\u043d\u044e",
                0);
        // Child 1's visibility serves as the expanded state, so a tap on a collapsed column
        // expands it and vice versa.
        tab.setOnClickListener(view -> expand(getChildAt(1).getVisibility() == View.GONE));
        button("\u2191", "\u0412\u0432\u0435\u0440\u0445", 38);
        button("\u2193", "\u0412\u043d\u0438\u0437", 40);
        button("\u2190", "\u0412\u043b\u0435\u0432\u043e", 37);
        button("\u2192", "\u0412\u043f\u0440\u0430\u0432\u043e", 39);
        button("Enter", "\u0412\u044b\u0431\u0440\u0430\u0442\u044c", MenuInput.ENTER);
        button("Esc", "\u041d\u0430\u0437\u0430\u0434", MenuInput.ESCAPE);
        // Starts collapsed, with only the tab showing.
        expand(false);
    }

    void attach(ViewGroup group) {
        // These are RelativeLayout params, so the alignment rules only take effect in a
        // RelativeLayout parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp(54),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = dp(8);
        group.addView(this, params);
    }

    private int dp(int value) {
        // Example: density 2.75 turns 54 into 148.5, which rounds to 149.
        return Math.round(density * value);
    }

    // A key code of 0 marks the toggle tab, which sends nothing.
    private TextView button(String label, String description, int key) {
        TextView view = new TextView(getContext());
        view.setText(label);
        view.setContentDescription(description);
        // ENTER and the tab share one text color, and the other keys use another.
        view.setTextColor(key != MenuInput.ENTER && key != 0 ? Launcher.INK : Launcher.CYAN);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setPadding(dp(3), 0, dp(3), 0);
        // Single-glyph labels may grow to 24 and longer labels to 15; both can shrink to 9 in
        // steps of 1 dp.
        view.setAutoSizeTextTypeUniformWithConfiguration(9, label.length() == 1 ? 24 : 15, 1,
                TypedValue.COMPLEX_UNIT_DIP);
        GradientDrawable background = new GradientDrawable();
        background.setColor(key == 0 ? 0x9909111b : 0xe50a131e);
        background.setStroke(dp(1), 0x9961e7fc);
        background.setCornerRadius(dp(7));
        // The ripple over the rounded background shows press feedback.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x665ac9ee), background, null));
        // Only real keys get a listener; the tab's listener is set by the constructor.
        if (key != 0)
            view.setOnClickListener(clicked -> send.accept(key));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.topMargin = dp(2);
        addView(view, params);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = View.MeasureSpec.getSize(heightMeasureSpec);
        // Example at density 2.5 with 7 children and 400 px available: min(120, 400 / 7 - 5) = 52;
        // the height never drops below 1.
        int height = dp(48);
        // Shrink the buttons so the expanded column fits the available height.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED
                && getChildAt(1).getVisibility() == View.VISIBLE)
            height = Math.max(1, Math.min(height, available / getChildCount() - dp(2)));
        // Every child, the tab included, gets the same height, set before super.onMeasure reads
        // the layout params.
        for (int index = 0; index < getChildCount(); index++)
            getChildAt(index).getLayoutParams().height = height;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void expand(boolean expanded) {
        tab.setText(expanded ? "\u00d7" : "\u2261");
        tab.setContentDescription(expanded
                ? "\u0421\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u043c\u0435\u043d\u044e"
                : "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u043c\u0435\u043d\u044e");
        // Index 0 is the tab, which always stays visible.
        for (int index = 1; index < getChildCount(); index++)
            getChildAt(index).setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    void showForMenu(boolean show) {
        // Collapsing only when a visible column is hidden means it reappears collapsed.
        if (!show && getVisibility() == View.VISIBLE)
            expand(false);
        // INVISIBLE rather than GONE keeps the column's space in the layout.
        setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
