/*
 * Builds the whole launcher screen in code: a home layer over a full-screen background picture,
 * and a settings layer whose scroll view shows one of four option pages at a time. build() creates
 * pages 1 to 4 and calls front() for the home layer and the settings shell. It then fills each
 * page with cards of switches, chip rows and labels, shows page 0 and installs the root view. Each
 * switch, chip row and the extra-arguments field writes to the private "renderer"
 * SharedPreferences as soon as it changes, and the same keys are read back when the controls are
 * built. show() swaps the layers and refreshes the summary, driver or status text from prefs, app
 * files and a bundled asset.
 */
package com.cyretia.hrrecomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

final class Launcher {
    /**
     * Opaque ARGB palette shared by every builder method; BG also colours the window bars, the
     * root and the text on the cut-corner buttons.
     */
    static final int BG = 0xff0a1018;
    static final int PANEL = 0xff111e2a;
    static final int LINE = 0xff294255;
    static final int ORANGE = 0xffff9a43;
    static final int CYAN = 0xff61e7fc;
    static final int INK = 0xffedf6ff;
    static final int MUTED = 0xff9db6c7;
    /**
     * Labels for the dynamic-light chip row in graphics(), matched by position to the stored
     * values "0", "1" and "2".
     */
    static final String[] LIGHT_OPTIONS = {
        "\u0418\u0441\u0445\u043e\u0434\u043d\u044b\u0439", "\u0421\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u044b\u0439",
        "\u041c\u044f\u0433\u043a\u0438\u0439"};
    /**
     * prefs is the private "renderer" file that every control reads and writes; credits runs from
     * two buttons, one on the home layer and one on page 4.
     */
    final Activity activity; final Runnable credits; final SharedPreferences prefs;
    /**
     * home, settings, heading and mods stay null until front() runs, so show() must not be called
     * before it; scroll is made once here and reused for every settings page.
     */
    ModMenu mods; final int gap; FrameLayout home; LinearLayout settings; final ScrollView scroll; TextView heading;
    /**
     * Slot 0 is never filled because the home layer stands in for page 0; only slots 1 to 4 are
     * built, by build(). current records the index last passed to show().
     */
    final LinearLayout[] pages = new LinearLayout[5]; int current;
    /**
     * Titles share indexes with pages; the home layer never uses slot 0's title, while the section
     * buttons and the settings heading use slots 1 to 4.
     */
    final String[] sections = {"\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e", "\u0424\u0430\u0439\u043b\u044b", "\u0413\u0440\u0430\u0444\u0438\u043a\u0430", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435", "\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430"};
    /**
     * Drawable names are resolved at run time in setArt(); the scene button label hard-codes a
     * total of four, matching this length.
     */
    final String[] images = {"city_02_0", "city_03_1", "city_11_7", "city_04_6"};
    ImageView art; Button scene; Button launch; Button locate; TextView report;
    TextView selected; TextView summary;

    /**
     * Only stores its inputs and opens prefs; no views exist until build() is called.
     */
    Launcher(Activity activity, Runnable credits) {
        this.activity = activity; this.credits = credits;
        prefs = activity.getSharedPreferences("renderer", Activity.MODE_PRIVATE);
        gap = dp(12); scroll = new ScrollView(activity);
    }

    /**
     * Converts density-independent pixels to rounded device pixels, e.g. at density 2.75, dp(12) =
     * round(33.0) = 33.
     */
    int dp(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }

    LinearLayout box(boolean horizontal) {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); return l;
    }

    /**
     * Flat fill with a 1dp border and 2dp corner radius, used behind cards and ordinary buttons.
     */
    GradientDrawable panel(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setStroke(dp(1), stroke); d.setCornerRadius(dp(2)); return d;
    }

    /**
     * Text size is in sp; the 6dp top and bottom padding spaces out labels stacked in a card.
     */
    TextView label(String text, int sp, int color) {
        TextView v = new TextView(activity); v.setText(text);
        v.setTextColor(color); v.setTextSize(sp);
        v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        v.setPadding(0, dp(6), 0, dp(6)); return v;
    }

    /**
     * Restyles a button in place, so calling it again on the same button toggles its highlight;
     * chips() relies on this. Removing the state list animator stops the default press elevation
     * change.
     */
    void style(Button b, boolean primary) {
        b.setStateListAnimator(null);
        GradientDrawable base = panel(primary ? CYAN : 0xe111202e, primary ? CYAN : LINE);
        // The cyan ripple at 0x44 alpha draws over the base panel and has no mask, so the ripple
        // is not clipped to the panel.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4461e7fc), base, null));
        // A ColorStateList picks the first matching state set, so the disabled entry must come
        // first; the empty set after it matches every other state. Primary buttons get BG text on
        // the cyan fill, others INK text.
        b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[0]},
            new int[]{0xff688091, primary ? BG : INK}));
        // Both the TextView and the View minimum width are cleared so short chip buttons can
        // shrink to their text.
        b.setAllCaps(false); b.setTextSize(14); b.setMinWidth(0); b.setMinimumWidth(0);
        // The 48dp minimum height is kept on both TextView and View so every button stays a
        // comfortable touch size.
        b.setPadding(dp(9), dp(7), dp(9), dp(7)); b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48));
    }

    /**
     * The runnable runs on the UI thread on each click; the button starts with the ordinary,
     * non-highlighted style.
     */
    Button action(String text, Runnable r) {
        Button b = new Button(activity); b.setText(text); b.setOnClickListener(v -> r.run());
        style(b, false); return b;
    }

    void add(LinearLayout parent, View child) {
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT, so the child spans the parent width with a 7dp
        // gap below.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(7);
        parent.addView(child, p);
    }

    /**
     * The card is added to the page at once, before the caller fills it, so the card's slot in the
     * page is fixed by creation order even when items are added later. With gap = 12dp the card
     * gets 12dp side padding and 6dp top and bottom padding.
     */
    LinearLayout card(LinearLayout page, String title) {
        LinearLayout c = box(false); c.setBackground(panel(0xe5101b26, LINE));
        c.setPadding(gap, gap / 2, gap, gap / 2); add(c, label(title, 15, CYAN));
        add(page, c); return c;
    }

    /**
     * Builds a single-choice row from two parallel arrays: values are the button labels and saved
     * are the strings stored under key. The loop runs over saved.length, so values must be at
     * least as long. For example, with padSens stored as "150", the third button starts
     * highlighted.
     */
    void chips(LinearLayout card, String title, String key, String[] values, String[] saved, String def) {
        card.addView(label(title, 13, MUTED)); HorizontalScrollView sv = new HorizontalScrollView(activity);
        sv.setHorizontalScrollBarEnabled(false); LinearLayout row = box(true);
        for (int i = 0; i < saved.length; i++) {
            // v and index are copied into finals so each click handler keeps its own value and
            // position.
            final String v = saved[i]; final int index = i; Button b = action(values[i], () -> {
                prefs.edit().putString(key, v).apply();
                // Every child of row is a Button added by this loop, so the cast holds; only the
                // clicked position is restyled as primary, and the rest go back to normal.
                for (int j = 0; j < row.getChildCount(); j++)
                    style((Button) row.getChildAt(j), index == j);
            }); style(b, v.equals(prefs.getString(key, def)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.rightMargin = dp(6);
            row.addView(b, p);
        }
        // The horizontal scroll lets long rows such as the six height options extend past the card
        // instead of squeezing the buttons.
        sv.addView(row); add(card, sv);
    }

    /**
     * The switch starts from the stored boolean or def and writes each change at once with
     * apply(), so there is no save step.
     */
    void toggle(LinearLayout card, String text, String key, boolean def) {
        Switch s = new Switch(activity); s.setText(text); s.setTextColor(INK); s.setTextSize(15);
        s.setMinHeight(dp(44)); s.setChecked(prefs.getBoolean(key, def));
        s.setOnCheckedChangeListener((v, c) -> prefs.edit().putBoolean(key, c).apply()); add(card, s);
    }

    /**
     * Switches between the home layer (index 0) and the settings layer (1 to 4); front() must have
     * run first. Each call also fades the visible layer in.
     */
    void show(int index) {
        current = index; home.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        settings.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        if (index == 0) {
            // Summary example: height "0" shows the localized native label and "720" shows "720p";
            // a limit of 0 shows the no-limit label and 60 shows "60 FPS".
            String h = GameRefresh.height(prefs);
            String limit = Integer.toString(GameRefresh.limit(activity, prefs));
            String resolution = "0".equals(h) ? "\u041d\u0430\u0442\u0438\u0432\u043d\u043e\u0435" : h + "p";
            String fps = "0".equals(limit) ? "\u0411\u0435\u0437 \u043b\u0438\u043c\u0438\u0442\u0430" : limit + " FPS";
            summary.setText("Vulkan   /   DXVK    /    " + resolution + "    /    " + fps);
            // Hides any open keyboard, for example one left open from the extra-arguments field on
            // page 1, when returning home.
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(home.getWindowToken(), 0);
        } else {
            // "0" + index gives "01" to "04" because index never exceeds 4 here.
            heading.setText("0" + index + "    /    " +
                sections[index].toUpperCase(Locale.ROOT));
            // A ScrollView holds only one child, so the old page is removed before the new one is
            // added; scrollTo resets the position to the top of the new page.
            scroll.removeAllViews(); scroll.addView(pages[index]); scroll.scrollTo(0, 0);
            // The driver line on page 2 and the status report on page 4 are re-read on each visit,
            // so they reflect files written since the last visit.
            if (index == 2) {
                refreshDriver();
            }
            if (index == 4) refreshStatus();
        }
        View page = index == 0 ? home : settings;
        // The layer starts at 45% opacity and animates to full over 160 ms.
        page.setAlpha(0.45f); page.animate().alpha(1).setDuration(160).start();
    }

    /**
     * Exactly one of the two large home buttons is visible: launch when found is true, otherwise
     * the folder picker.
     */
    void ready(boolean found) {
        launch.setVisibility(found ? View.VISIBLE : View.GONE);
        locate.setVisibility(found ? View.GONE : View.VISIBLE);
    }

    /**
     * Resolves the picture by name at run time, labels the scene button with the one-based
     * position and stores the index so the next start and the next tap continue from it.
     */
    void setArt(int index) {
        int id = activity.getResources().getIdentifier(images[index], "drawable", activity.getPackageName());
        art.setImageResource(id); scene.setText("\u0424\u043e\u043d   0" + (index + 1) + "  /  04    \u203a");
        scene.setContentDescription("\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0444\u043e\u043d. \u0418\u043b\u043b\u044e\u0441\u0442\u0440\u0430\u0446\u0438\u044f " + (index + 1) + " \u0438\u0437 4");
        prefs.edit().putInt("art", index).apply();
    }

    /**
     * The same margin is put on both sides and on both top and bottom; the gravity decides which
     * of those edges actually matter.
     */
    FrameLayout.LayoutParams anchor(int w, int h, int g, int side, int bottom) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h, g);
        p.setMargins(side, bottom, side, bottom); return p;
    }

    /** Button background with a cut lower-right corner and an accent stripe on the left. */
    final class CutPanel extends Drawable {
        /**
         * Paint and path are reused across draws; the path is reset at the start of each draw.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final Path path = new Path();
        final boolean hot; CutPanel(boolean hot) { this.hot = hot; }
        @Override public void draw(Canvas canvas) {
            // The bounds are translated to the origin so the path can use local coordinates; cut
            // is the 10dp size of the bevel.
            Rect r = getBounds(); float w = r.width(), h = r.height(), cut = dp(10);
            canvas.save(); canvas.translate(r.left, r.top); path.reset();
            // Five-point outline, e.g. w = 300, h = 120, cut = 30: the right edge stops at (300,
            // 90), the bevel runs to (270, 120) and the bottom edge returns to (0, 120).
            path.moveTo(0, 0); path.lineTo(w, 0); path.lineTo(w, h - cut); path.lineTo(w - cut, h); path.lineTo(0, h); path.close();
            paint.setStyle(Paint.Style.FILL); paint.setColor(hot ? ORANGE : 0xe60b202c); canvas.drawPath(path, paint);
            // The 3dp stripe is dark brown on the orange panel and cyan on the dark one.
            paint.setColor(hot ? 0xff542e17 : CYAN); canvas.drawRect(0, 0, dp(3), h, paint);
            if (hot) {
                // Three slanted strokes 3dp wide at x = w-21dp, w-27dp and w-33dp, each running
                // from 34% to 66% of the height and 6dp to the left, in the stripe colour.
                for (int i = 0; i < 3; i++) { paint.setStrokeWidth(dp(3)); float x = w - dp(21 + i * 6);
                    canvas.drawLine(x, h * 0.34f, x - dp(6), h * 0.66f, paint); }
            } else { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0x88457488); canvas.drawPath(path, paint); }
            // Undoes the translate so the canvas is unchanged for whatever draws next.
            canvas.restore();
        }
        @Override public void setAlpha(int i) { paint.setAlpha(i); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
        /**
         * Reported as translucent because the dark fill and the outline colour carry alpha.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * style() runs first for padding and minimum sizes, then the background, colour and type are
     * replaced with the orange cut-corner look.
     */
    void primary(Button b) { style(b, false); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55ffffff), new CutPanel(true), null)); b.setTextColor(BG); b.setTextSize(17); b.setTypeface(Typeface.DEFAULT_BOLD); b.setLetterSpacing(0.055f); b.setAllCaps(true); }

    /**
     * Builds the home layer (background, shade, menu column, corner buttons) and the settings
     * shell (back button, heading and the shared scroll). tap becomes the launch button, and the
     * folder button forwards its clicks to games.
     */
    void front(FrameLayout root, Button tap, View games) {
        art = new ImageView(activity); art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(art, -1, -1); View shade = new View(activity);
        // The horizontal gradient is nearly opaque at the left and almost clear at the right,
        // darkening the picture behind the menu column.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xfa030910, 0xd809121b, 0x4804111a, 0x0804131b}));
        root.addView(shade, -1, -1); home = new FrameLayout(activity); root.addView(home, -1, -1);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Side margin is the larger of 14dp and 1/22 of the width; e.g. 2400px at density 3 gives
        // max(42, 109) = 109px.
        int side = Math.max(dp(14), width / 22);
        // Screens narrower than 570dp use a full-width column; wider ones clamp 42.5% of the width
        // between 292dp and 404dp. E.g. 2400px at density 3: 1020px lies between 876 and 1212, so
        // 1020px is used.
        boolean portrait = width < dp(570); int panelWidth = portrait ? -1 :
            Math.min(dp(404), Math.max(dp(292), Math.round(width * 0.425f)));
        LinearLayout column = box(false); ScrollView columnScroll = new ScrollView(activity);
        // fillViewport lets the vertically centred column fill the screen when short and scroll
        // when its content is taller.
        columnScroll.setVerticalScrollBarEnabled(false); columnScroll.setFillViewport(true);
        columnScroll.addView(column); home.addView(columnScroll,
                anchor(panelWidth, -1, Gravity.START, side, 0)); column.setGravity(Gravity.CENTER_VERTICAL);
        // In portrait the credits and scene buttons both sit at the bottom, so the extra 55dp
        // keeps the column's last rows clear of them.
        column.setPadding(0, dp(6), 0, portrait ? dp(55) : dp(6));

        TextView eyebrow = label("ANDROID    /    1.3.12 ARM64    /    \u0422\u0415\u0421\u0422", 11, CYAN);
        eyebrow.setLetterSpacing(0.14f); column.addView(eyebrow);
        LinearLayout headline = box(true); headline.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        // The logo is looked up by resource name, like the background pictures.
        int logoId = activity.getResources().getIdentifier("hr_icon", "drawable", activity.getPackageName());
        logo.setImageResource(logoId); headline.addView(logo, dp(56), dp(56));
        LinearLayout titles = box(false); titles.setPadding(dp(8), 0, 0, 0);
        TextView title = label("HARD RESET", 44, INK);
        title.setTypeface(Typeface.create("sans-serif-black", Typeface.ITALIC));
        title.setSingleLine(); title.setIncludeFontPadding(false);
        title.setPadding(0, 0, dp(4), 0);
        // Auto-size keeps the single-line title between 20 and 50 dip in 1-dip steps so it fits
        // the 53dp row and the width left beside the logo.
        title.setAutoSizeTextTypeUniformWithConfiguration(20, 50, 1,
            android.util.TypedValue.COMPLEX_UNIT_DIP);
        titles.addView(title, -1, dp(53));
        TextView spacedTitle = label("R E D U X", 14, CYAN); spacedTitle.setLetterSpacing(0.45f);
        spacedTitle.setPadding(dp(3), 0, 0, dp(3)); titles.addView(spacedTitle);
        // Zero width with weight 1 gives the title block all the width after the 56dp logo.
        headline.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        add(column, headline);

        // The caller's button is reused as the launch button, so its click listener stays the
        // caller's; only its look changes here.
        launch = tap; primary(launch); add(column, launch);
        locate = action("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043f\u0430\u043f\u043a\u0443", () -> games.performClick());
        // Both buttons are added, but ready(false) shows only the folder button until the caller
        // reports that the game was found.
        primary(locate); add(column, locate); ready(false);
        // r takes 1 then 3, giving rows with sections 1 and 2, then 3 and 4.
        for (int r = 1; r <= 3; r += 2) {
            LinearLayout row = box(true);
            for (int i = r; i <= r + 1; i++) {
                final int page = i; Button b = action(sections[i], () -> show(page));
                b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x665ae5fa),
                    new CutPanel(false), null)); b.setTextSize(14); b.setLetterSpacing(0.025f);
                // Each button gets an equal share of the row, with a 7dp gap only after the first.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); if (i == r) p.rightMargin = dp(7);
                row.addView(b, p);
            }
            add(column, row);
        }
        // ModMenu receives the launcher and the column while the column is still being filled, so
        // anything it adds falls between the section rows and the summary.
        mods = new ModMenu(this, column);

        // Empty until show(0) writes the renderer, resolution and FPS line.
        summary = label("", 12, MUTED); summary.setLetterSpacing(0.08f); column.addView(summary);
        Button about = action("DIMOBOX   \u2197", credits);
        about.setLetterSpacing(0.12f); about.setTextSize(12); about.setTextColor(CYAN);
        about.setContentDescription("Cyretia \u00b7 \u041e\u0431 \u0430\u0432\u0442\u043e\u0440\u0435 \u0438 \u043f\u0440\u043e\u0435\u043a\u0442\u0435");
        // The credits button sits bottom-left in portrait and top-right in landscape.
        home.addView(about, anchor(-2, -2, portrait ? (Gravity.START | Gravity.BOTTOM)
            : (Gravity.END | Gravity.TOP), side, dp(7)));
        // Each tap advances the stored index modulo the image count, so index 3 wraps back to 0.
        scene = action("", () -> setArt((prefs.getInt("art", 0) + 1) % images.length));
        scene.setTextSize(13); scene.setTypeface(Typeface.MONOSPACE);
        home.addView(scene, anchor(-2, -2, Gravity.END | Gravity.BOTTOM, side, dp(7)));
        // The modulo keeps the stored index in range, and Math.max clamps a negative stored value
        // to 0, since e.g. -1 % 4 is -1.
        setArt(Math.max(0, prefs.getInt("art", 0) % images.length));

        // The settings layer is a translucent dark sheet over the home layer, holding a back
        // button, a heading and the page scroll.
        settings = box(false); settings.setBackgroundColor(0xb3040d16);
        settings.setPadding(side, dp(6), side, 0);
        LinearLayout nav = box(true); nav.setGravity(Gravity.CENTER_VERTICAL);
        Button back = action("\u2039   \u041c\u0435\u043d\u044e", () -> show(0));
        // The heading text is written by show() for each page.
        nav.addView(back, dp(100), -2); heading = label("", 16, CYAN); heading.setLetterSpacing(0.08f); heading.setPadding(gap, 0, 0, 0); nav.addView(heading);
        add(settings, nav);
        // Zero height with weight 1 lets the scroll take all the height below the navigation row.
        settings.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Added after the home layer, so it draws on top; show() hides it whenever page 0 is
        // shown.
        root.addView(settings, -1, -1);
    }

    /**
     * Entry point: lays out the screen around views supplied by the caller, which keep their own
     * listeners. views[1] must exist because the folder button forwards to it, and every entry of
     * views is also placed on the files page.
     */
    void build(TextView path, Button launch, Button photos, Button checks, Button testTouch, Button files,
               Button videos, Button logs, Button exportLogs, View[] views) {
        activity.getWindow().setStatusBarColor(BG); activity.getWindow().setNavigationBarColor(BG);
        // Fullscreen hides the status bar; the bar colours still apply wherever the bars show.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(activity); root.setBackgroundColor(BG);
        // Pages must exist before any card() call below adds to them; slot 0 is skipped.
        for (int i = 1; i < pages.length; i++) pages[i] = box(false);
        front(root, launch, views[1]);

        // Page 4 (diagnostics): report is filled by refreshStatus() each time the page is shown.
        LinearLayout diagnostics = card(pages[4], "01    /    HARD RESET ARM64");
        report = label("", 14, INK); report.setTextIsSelectable(true); add(diagnostics, report);
        add(diagnostics, label("\u042d\u043a\u0441\u043f\u0435\u0440\u0438\u043c\u0435\u043d\u0442\u0430\u043b\u044c\u043d\u0430\u044f \u0441\u0431\u043e\u0440\u043a\u0430. " +
            "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u0447\u0438\u043a\u0430 \u043d\u0435 " +
            "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u0442 \u0437\u0430\u043f\u0443\u0441\u043a " +
            "\u0443\u0440\u043e\u0432\u043d\u044f \u0438\u043b\u0438 \u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u043e\u0441\u0442\u044c.", 13, ORANGE));
        LinearLayout toolCard = card(pages[4], "02    /    \u041f\u0420\u041e\u0412\u0415\u0420\u041a\u0418 \u0418 \u0416\u0423\u0420\u041d\u0410\u041b\u042b");
        // The caller's tool buttons are restyled and stacked in this fixed order.
        for (Button b : new Button[]{files, checks, photos, videos, logs, exportLogs}) { style(b, false); add(toolCard, b); }
        add(toolCard, label("\u0422\u0435\u0441\u0442 DXVK \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f \u0431\u0435\u0437 HUD " +
            "\u0438 \u043b\u0438\u043c\u0438\u0442\u0430 FPS. \u0414\u043b\u044f \u0432\u044b\u0445\u043e\u0434\u0430 " +
            "\u043a\u043e\u0441\u043d\u0438\u0441\u044c \u044d\u043a\u0440\u0430\u043d\u0430.", 13, MUTED));
        add(toolCard, label("\u0416\u0443\u0440\u043d\u0430\u043b\u044b \u043f\u043e\u044f\u0432\u044f\u0442\u0441\u044f " +
            "\u043f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0432\u043e\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0438\u043b\u0438 " +
            "\u043f\u043e\u043f\u044b\u0442\u043a\u0438 \u0437\u0430\u043f\u0443\u0441\u043a\u0430.", 13, MUTED));
        add(pages[4], action("\u041e\u0431 \u0430\u0432\u0442\u043e\u0440\u0435 \u0438 \u043f\u0440\u043e\u0435\u043a\u0442\u0435", credits));

        LinearLayout gameCard = card(pages[1], "01    /    \u041f\u0410\u041f\u041a\u0410 \u0418\u0413\u0420\u042b");
        path.setTextColor(MUTED); path.setTextSize(14); path.setMaxLines(4);
        // Tapping the path switches between four lines and unlimited lines; with four lines,
        // longer text ends in an ellipsis.
        path.setOnClickListener(v -> path.setMaxLines(path.getMaxLines() == 4 ? Integer.MAX_VALUE : 4));
        path.setEllipsize(TextUtils.TruncateAt.END); add(gameCard, path);
        // The Button check must come first because a Button is also a TextView; other views are
        // added unstyled.
        for (View v : views) {
            if (v instanceof Button) style((Button) v, false); else if (v instanceof TextView) ((TextView)v).setTextColor(INK);
            add(gameCard, v);
        }
        // Returns to the home layer from the files page.
        add(gameCard, action("\u041a \u0437\u0430\u043f\u0443\u0441\u043a\u0443", () -> show(0)));

        LinearLayout startup = card(pages[1], "02    /    \u041f\u0410\u0420\u0410\u041c\u0415\u0422\u0420\u042b \u0417\u0410\u041f\u0423\u0421\u041a\u0410");
        toggle(startup, "\u0412\u0441\u0442\u0443\u043f\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0440\u043e\u043b\u0438\u043a\u0438 \u00b7 \u043a\u043e\u0441\u043d\u0438\u0441\u044c \u0434\u043b\u044f \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0430", "intro", true);
        toggle(startup, "\u0410\u0432\u0442\u043e\u043d\u043e\u043c\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c \u00b7 \u0431\u0435\u0437 \u0441\u0435\u0440\u0432\u0438\u0441\u043e\u0432 Steam", "offline", true);
        add(startup, label("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0437\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f " +
            "\u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u043f\u0430\u043f\u043a\u0443 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f. " +
            "\u0412\u0441\u0442\u0443\u043f\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0440\u043e\u043b\u0438\u043a\u0438 " +
            "\u043c\u043e\u0436\u043d\u043e \u043f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c " +
            "\u043a\u0430\u0441\u0430\u043d\u0438\u0435\u043c.", 13, MUTED));
        // Free-form launch arguments, at most 256 characters on one line, stored under "args".
        EditText extraArgs = new EditText(activity);
        extraArgs.setSingleLine(true); extraArgs.setTextColor(INK);
        extraArgs.setHint("\u041d\u0430\u043f\u0440\u0438\u043c\u0435\u0440, -nostartupmovies");
        extraArgs.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        extraArgs.setText(prefs.getString("args", ""));
        extraArgs.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Saves on every edit rather than on leaving the field, so the value is current
            // whenever the game starts.
            @Override public void afterTextChanged(Editable s) {
                prefs.edit().putString("args", s.toString()).apply();
            }
        });
        add(startup, extraArgs);
        // Fills page 2; it has to run after the pages exist and before show(0).
        graphics();

        // Page 3 (controls): switches and chip rows for touch, gamepad and mouse input.
        LinearLayout controlCard = card(pages[3], "01    /    \u0423\u041f\u0420\u0410\u0412\u041b\u0415\u041d\u0418\u0415");
        toggle(controlCard, "\u0421\u0435\u043d\u0441\u043e\u0440\u043d\u044b\u0435 \u043a\u043d\u043e\u043f\u043a\u0438 \u043d\u0430 \u0443\u0440\u043e\u0432\u043d\u0435", "touch", true);
        toggle(controlCard, "\u0413\u0435\u0439\u043c\u043f\u0430\u0434 DualShock 4 \u0438\u043b\u0438 Xbox " +
            "\u00b7 USB \u0438 Bluetooth", "controller", true);
        toggle(controlCard, "\u0421\u043a\u0440\u044b\u0432\u0430\u0442\u044c \u0441\u0435\u043d\u0441\u043e\u0440\u043d\u044b\u0435 \u043a\u043d\u043e\u043f\u043a\u0438 \u043f\u0440\u0438 \u0438\u0433\u0440\u0435 \u0441 \u0433\u0435\u0439\u043c\u043f\u0430\u0434\u043e\u043c", "hideTouchForPad", true);
        // Stores "auto", "xbox" or "ps4" under controllerStyle, with "auto" as the default.
        chips(controlCard, "\u0417\u043d\u0430\u0447\u043a\u0438 \u0433\u0435\u0439\u043c\u043f\u0430\u0434\u0430", "controllerStyle",
            new String[]{"\u0410\u0432\u0442\u043e", "Xbox", "DualShock 4"}, new String[]{"auto", "xbox", "ps4"}, "auto");
        chips(controlCard, "\u0427\u0443\u0432\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c " +
            "\u043f\u0440\u0430\u0432\u043e\u0433\u043e \u0441\u0442\u0438\u043a\u0430", "padSens",
            new String[]{"0.5\u00d7", "1\u00d7", "1.5\u00d7", "2\u00d7"}, new String[]{"50", "100", "150", "200"}, "100");
        add(controlCard, label("\u0412 \u043c\u0435\u043d\u044e \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439 " +
            "\u043a\u0440\u0435\u0441\u0442\u043e\u0432\u0438\u043d\u0443 \u0438\u043b\u0438 \u043b\u0435\u0432\u044b\u0439 \u0441\u0442\u0438\u043a. " +
            "A / \u00d7 \u0432\u044b\u0431\u0438\u0440\u0430\u0435\u0442, B / \u25cb \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0435\u0442 " +
            "\u043d\u0430\u0437\u0430\u0434. Start / Options \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442 " +
            "\u043f\u0430\u0443\u0437\u0443. \u041a\u043e\u0441\u043d\u0438\u0441\u044c \u044d\u043a\u0440\u0430\u043d\u0430, " +
            "\u0447\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0441\u0435\u043d\u0441\u043e\u0440\u043d\u044b\u0435 \u043a\u043d\u043e\u043f\u043a\u0438.", 14, MUTED));
        toggle(controlCard, "\u0424\u043e\u043d\u0430\u0440\u044c \u0447\u0435\u0440\u0435\u0437 \u043a\u043e\u043c\u0430\u043d\u0434\u0443 \u0438\u0433\u0440\u044b", "padLamp", true);
        toggle(controlCard, "\u041d\u0430\u0437\u043d\u0430\u0447\u0430\u0442\u044c \u0444\u043e\u043d\u0430\u0440\u044c \u043d\u0430 F \u043f\u0440\u0438 \u0437\u0430\u043f\u0443\u0441\u043a\u0435", "lampBind", true);
        toggle(controlCard, "\u0417\u0430\u0445\u0432\u0430\u0442 \u0444\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u043e\u0439 \u043c\u044b\u0448\u0438 \u0432 \u0438\u0433\u0440\u0435", "captureMouse", true);
        toggle(controlCard, "\u0422\u0430\u0447\u043f\u0430\u0434 \u0432 \u043c\u0435\u043d\u044e", "menuTouchpad", false);
        add(controlCard, label("\u041f\u043e\u0441\u043b\u0435 \u0432\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u044f \u043c\u0435\u043d\u044e " +
            "\u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438. " +
            "\u041d\u0430\u0436\u0438\u043c\u0430\u0439 \u043f\u0440\u044f\u043c\u043e \u043d\u0430 \u043f\u0443\u043d\u043a\u0442\u044b. " +
            "\u0415\u0441\u043b\u0438 \u0432\u043a\u043b\u044e\u0447\u0451\u043d \u0442\u0430\u0447\u043f\u0430\u0434, " +
            "\u0432\u0435\u0434\u0438 \u043f\u0430\u043b\u044c\u0446\u0435\u043c \u0434\u043b\u044f " +
            "\u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u044f \u043a\u0443\u0440\u0441\u043e\u0440\u0430 " +
            "\u0438 \u043a\u043e\u0441\u043d\u0438\u0441\u044c \u044d\u043a\u0440\u0430\u043d\u0430 \u0434\u043b\u044f \u0432\u044b\u0431\u043e\u0440\u0430.", 14, MUTED));
        add(controlCard, label("\u041a\u043d\u043e\u043f\u043a\u0430 \u2261 \u0441\u043f\u0440\u0430\u0432\u0430 " +
            "\u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442 \u0441\u0442\u0440\u0435\u043b\u043a\u0438, " +
            "Enter \u0438 Esc. \u041d\u0430\u0436\u043c\u0438 \u00d7, \u0447\u0442\u043e\u0431\u044b " +
            "\u0441\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u043f\u0430\u043d\u0435\u043b\u044c.", 14, MUTED));
        chips(controlCard, "\u0420\u0430\u0437\u043c\u0435\u0440 \u043a\u043d\u043e\u043f\u043e\u043a", "size", new String[]{"80%", "100%", "120%"}, new String[]{"80", "100", "120"}, "100");
        // The stored value is 100 minus the shown percentage: "20%" stores "80", "40%" stores "60"
        // and "60%" stores "40".
        chips(controlCard, "\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c \u043f\u0430\u043d\u0435\u043b\u0438", "alpha", new String[]{"20%", "40%", "60%"}, new String[]{"80", "60", "40"}, "80");
        chips(controlCard, "\u0427\u0443\u0432\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c \u043e\u0431\u0437\u043e\u0440\u0430", "sens", new String[]{"0.5\u00d7", "1\u00d7", "1.5\u00d7", "2\u00d7"}, new String[]{"50", "100", "150", "200"}, "100");
        add(controlCard, label("\u0421\u043b\u0435\u0432\u0430 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435, " +
            "\u0441\u043f\u0440\u0430\u0432\u0430 \u043e\u0431\u0437\u043e\u0440. " +
            "\u0412\u0435\u0440\u0445\u043d\u044f\u044f \u043f\u0430\u043d\u0435\u043b\u044c \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442 " +
            "\u043a\u043e\u043d\u0441\u043e\u043b\u044c \u0438 \u0432\u044b\u0431\u043e\u0440 \u043e\u0440\u0443\u0436\u0438\u044f. " +
            "\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0437\u0430\u0432\u0438\u0441\u044f\u0442 \u043e\u0442 " +
            "\u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a \u0438\u0433\u0440\u044b.", 14, MUTED));
        // The caller's touch-test button is restyled and placed under the control notes.
        style(testTouch, false); add(controlCard, testTouch);
        // Opens the TouchPreview activity for editing the on-screen layout.
        add(controlCard, action("\u041d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0440\u0430\u0441\u043a\u043b\u0430\u0434\u043a\u0443 \u0438 \u043a\u043d\u043e\u043f\u043a\u0438",
            () -> activity.startActivity(new Intent(activity, TouchPreview.class))));
        // show(0) runs before setContentView so the summary is filled and the settings layer
        // hidden before the first frame.
        show(0); activity.setContentView(root);
    }

    /**
     * Builds page 2 as three cards: the driver line with the smooth mode, manual options shown
     * only when smooth mode is off, and appearance options.
     */
    void graphics() {
        LinearLayout card = card(pages[2], "01    /    \u0413\u0420\u0410\u0424\u0418\u041a\u0410");
        // selected must exist before refreshDriver(), which writes into it.
        selected = label("", 15, INK); add(card, selected); refreshDriver();
        Switch smooth = new Switch(activity); smooth.setText("\u041f\u043b\u0430\u0432\u043d\u043e\u0441\u0442\u044c 60 FPS");
        smooth.setTextSize(16); smooth.setTextColor(INK); smooth.setMinHeight(dp(48));
        // The start state comes from GameRefresh.smooth(prefs), while changes are saved under
        // "smooth60" in the listener below.
        smooth.setChecked(GameRefresh.smooth(prefs)); add(card, smooth);
        add(card, label("\u0426\u0435\u043b\u044c 60 FPS. \u0421\u0446\u0435\u043d\u0430 \u0434\u043e 540p, " +
            "\u043c\u044f\u0433\u043a\u0438\u0439 \u0441\u0432\u0435\u0442 \u0438 \u0444\u0438\u043b\u044c\u0442\u0440\u0430\u0446\u0438\u044f 2\u00d7. " +
            "\u0412 \u0430\u0432\u0442\u043e\u043d\u043e\u043c\u043d\u043e\u043c \u0440\u0435\u0436\u0438\u043c\u0435 " +
            "\u0441\u043d\u0438\u0436\u0430\u0435\u0442\u0441\u044f \u0434\u0435\u0442\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u044f " +
            "\u0442\u0435\u043a\u0441\u0442\u0443\u0440 \u0438 \u0434\u0430\u043b\u044c\u043d\u0438\u0445 \u043e\u0431\u044a\u0435\u043a\u0442\u043e\u0432. " +
            "\u0412\u044b\u043a\u043b\u044e\u0447\u0438, \u0447\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c " +
            "\u0441\u0432\u043e\u0438 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b.", 13, MUTED));
        toggle(card, "\u041f\u0440\u043e\u043f\u043e\u0440\u0446\u0438\u0438 \u044d\u043a\u0440\u0430\u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430", "fillDisplay", true);
        add(card, label("\u0428\u0438\u0440\u0438\u043d\u0430 \u0441\u0446\u0435\u043d\u044b \u043f\u043e\u0434\u0431\u0438\u0440\u0430\u0435\u0442\u0441\u044f " +
            "\u043f\u043e\u0434 \u0434\u0438\u0441\u043f\u043b\u0435\u0439 \u043f\u0440\u0438 \u0437\u0430\u043f\u0443\u0441\u043a\u0435. " +
            "\u0412\u044b\u043a\u043b\u044e\u0447\u0438 \u0434\u043b\u044f \u0440\u0435\u0436\u0438\u043c\u0430 16\u22369 " +
            "\u0441 \u043f\u043e\u043b\u044f\u043c\u0438. \u0420\u043e\u043b\u0438\u043a\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u044e\u0442 " +
            "\u0438\u0441\u0445\u043e\u0434\u043d\u044b\u0435 \u043f\u0440\u043e\u043f\u043e\u0440\u0446\u0438\u0438.", 13, MUTED));
        LinearLayout manual = card(pages[2], "02    /    \u0420\u0423\u0427\u041d\u042b\u0415 \u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418");
        // The manual card is hidden while smooth mode is on and shown again when it is turned off.
        manual.setVisibility(smooth.isChecked() ? View.GONE : View.VISIBLE);
        smooth.setOnCheckedChangeListener((v, c) -> {
            prefs.edit().putBoolean("smooth60", c).apply(); manual.setVisibility(c ? View.GONE : View.VISIBLE); });
        // Stores a scene height in lines, "0" for the first option, with 720 as the default.
        chips(manual, "\u0412\u044b\u0441\u043e\u0442\u0430 \u0438\u0433\u0440\u043e\u0432\u043e\u0439 \u0441\u0446\u0435\u043d\u044b", "height",
            new String[]{"\u0418\u0441\u0445\u043e\u0434\u043d\u043e\u0435", "480p", "540p", "720p", "900p", "1080p"},
            new String[]{"0", "480", "540", "720", "900", "1080"}, "720");
        chips(manual, "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u043e\u0442\u0440\u0438\u0441\u043e\u0432\u043a\u0438", "videoProfile",
            new String[]{"\u0418\u0433\u0440\u0430", "\u0421\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0441\u0432\u0435\u0442", "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c"},
            new String[]{"stock", "stable", "fast"}, "fast");
        add(manual, label("\u0421\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0441\u0432\u0435\u0442 \u043e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u0442 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e\u0435 \u0437\u0430\u0442\u0435\u043d\u0435\u043d\u0438\u0435, \u0437\u0435\u0440\u043d\u043e \u0438 \u0446\u0432\u0435\u0442\u043e\u043a\u043e\u0440\u0440\u0435\u043a\u0446\u0438\u044e. " +
            "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0443\u043f\u0440\u043e\u0449\u0430\u0435\u0442 \u0442\u0435\u043d\u0438 \u0438 \u043f\u043e\u0441\u0442\u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0443, \u0440\u0430\u043d\u044c\u0448\u0435 \u0441\u043a\u0440\u044b\u0432\u0430\u0435\u0442 \u043c\u0435\u043b\u043a\u0438\u0435 \u0434\u0435\u0442\u0430\u043b\u0438 \u0432\u0434\u0430\u043b\u0438. " +
            "\u041f\u0440\u043e\u0444\u0438\u043b\u0438 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0442 \u0432 \u0430\u0432\u0442\u043e\u043d\u043e\u043c\u043d\u043e\u043c \u0440\u0435\u0436\u0438\u043c\u0435.", 13, MUTED));
        chips(manual, "\u0414\u0438\u043d\u0430\u043c\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0441\u0432\u0435\u0442", "lighting",
            LIGHT_OPTIONS, new String[]{"0", "1", "2"}, "2");
        add(manual, label("\u0421\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c " +
            "\u0444\u0438\u043a\u0441\u0438\u0440\u0443\u0435\u0442 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0443 " +
            "\u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u0441\u0432\u0435\u0442\u0430 \u043f\u0440\u0438 " +
            "\u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430\u0445. \u041c\u044f\u0433\u043a\u0438\u0439 " +
            "\u043e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u0442 \u0442\u043e\u0447\u0435\u0447\u043d\u044b\u0435 " +
            "\u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0438, \u043f\u0440\u043e\u0436\u0435\u043a\u0442\u043e\u0440\u044b " +
            "\u0438 \u0434\u0438\u043d\u0430\u043c\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u0442\u0435\u043d\u0438, " +
            "\u0434\u043e\u0431\u0430\u0432\u043b\u044f\u0435\u0442 \u0440\u0430\u0441\u0441\u0435\u044f\u043d\u043d\u044b\u0439 " +
            "\u0441\u0432\u0435\u0442. \u041d\u0430 \u043f\u0430\u0443\u0437\u0435 " +
            "\u043c\u043e\u0436\u043d\u043e \u0441\u043c\u0435\u043d\u0438\u0442\u044c \u0440\u0435\u0436\u0438\u043c \u0434\u043e " +
            "\u0432\u044b\u0445\u043e\u0434\u0430 \u0438\u0437 \u0438\u0433\u0440\u044b.", 13, MUTED));

        // The appearance card is placed on the page here, yet later chips still go into manual;
        // because each card already holds its slot, they show inside card 02 above card 03.
        LinearLayout appearance = card(pages[2], "03    /    \u0418\u0417\u041e\u0411\u0420\u0410\u0416\u0415\u041d\u0418\u0415");
        toggle(appearance, "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0435 \u0448\u0435\u0439\u0434\u0435\u0440\u044b \u043f\u0440\u0435\u043b\u043e\u043c\u043b\u0435\u043d\u0438\u044f", "mobileFx", true);
        chips(appearance, "\u042f\u0440\u043a\u043e\u0441\u0442\u044c  /  \u0433\u0430\u043c\u043c\u0430", "gamma",
            new String[]{"1.0", "1.2", "1.4", "1.6", "1.8"}, new String[]{"100", "120", "140", "160", "180"}, "160");
        chips(manual, "\u041e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u0435 FPS", "fps",
            new String[]{"\u041d\u0435\u0442", "30", "45", "60", "90", "120"},
            new String[]{"0", "30", "45", "60", "90", "120"}, GameRefresh.defaultLimit(activity));
        add(manual, label("\u0414\u043b\u044f 90 \u0438\u043b\u0438 " +
            "120 FPS \u0438\u0433\u0440\u0430 \u0437\u0430\u043f\u0440\u0430\u0448\u0438\u0432\u0430\u0435\u0442 " +
            "\u043f\u043e\u0432\u044b\u0448\u0435\u043d\u043d\u0443\u044e \u0447\u0430\u0441\u0442\u043e\u0442\u0443 " +
            "\u044d\u043a\u0440\u0430\u043d\u0430. \u0418\u0442\u043e\u0433\u043e\u0432\u044b\u0439 FPS " +
            "\u0437\u0430\u0432\u0438\u0441\u0438\u0442 \u043e\u0442 \u0441\u0446\u0435\u043d\u044b, " +
            "\u043d\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0438 \u0440\u0435\u0436\u0438\u043c\u0430 " +
            "\u0434\u0438\u0441\u043f\u043b\u0435\u044f.", 13, MUTED));
        chips(manual, "\u0412\u0435\u0440\u0442\u0438\u043a\u0430\u043b\u044c\u043d\u0430\u044f " +
            "\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f", "sync",
            new String[]{"\u0418\u0433\u0440\u0430", "\u0412\u044b\u043a\u043b", "\u0412\u043a\u043b"},
            new String[]{"-1", "0", "1"}, "-1");
        // Each option stores a comma-separated list of HUD items, from "fps" alone up to six
        // entries.
        chips(appearance, "\u0421\u0447\u0451\u0442\u0447\u0438\u043a\u0438 DXVK", "hud",
            new String[]{"\u041d\u0435\u0442", "FPS", "GPU + FPS", "\u041f\u043e\u0434\u0440\u043e\u0431\u043d\u043e"},
            new String[]{"", "fps", "devinfo,fps", "devinfo,fps,frametimes,memory,drawcalls,compiler"}, "fps");
        // As with sync, "-1" is stored for the first option and numeric factors for the rest.
        chips(manual, "\u0410\u043d\u0438\u0437\u043e\u0442\u0440\u043e\u043f\u043d\u0430\u044f \u0444\u0438\u043b\u044c\u0442\u0440\u0430\u0446\u0438\u044f", "af",
            new String[]{"\u0418\u0433\u0440\u0430", "2\u00d7", "4\u00d7", "8\u00d7", "16\u00d7"},
            new String[]{"-1", "2", "4", "8", "16"}, "-1");
        chips(manual, "\u041a\u0430\u0434\u0440\u044b \u0432 \u043e\u0447\u0435\u0440\u0435\u0434\u0438", "latency",
            new String[]{"\u0410\u0432\u0442\u043e", "1", "2", "3"}, new String[]{"0", "1", "2", "3"}, "0");
        toggle(manual, "\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c MSAA", "noaa", true);
        toggle(appearance, "\u0423\u0431\u0440\u0430\u0442\u044c \u0442\u0451\u043c\u043d\u044b\u0435 \u043f\u0440\u044f\u043c\u043e\u0443\u0433\u043e\u043b\u044c\u043d\u0438\u043a\u0438 " +
            "\u0432 \u043c\u0435\u043d\u044e", "menuGlassFix", true);
        add(appearance, label("\u041e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u0442 \u0442\u0440\u0438 " +
            "\u044d\u0444\u0444\u0435\u043a\u0442\u0430 \u043f\u0440\u0435\u043b\u043e\u043c\u043b\u0435\u043d\u0438\u044F " +
            "\u0432 \u0433\u043b\u0430\u0432\u043d\u043e\u043c \u043c\u0435\u043d\u044e. " +
            "\u0414\u043b\u044F \u043a\u043e\u043f\u0438\u0438 \u0441\u043a\u0440\u0438\u043f\u0442\u043e\u0432 \u043d\u0443\u0436\u043d\u043e 29 \u041c\u0411.", 13, MUTED));
        // Opens DxvkCheckActivity from the appearance card.
        add(appearance, action("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c DXVK",
            () -> activity.startActivity(new Intent(activity, DxvkCheckActivity.class))));
        add(appearance, label("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043f\u0440\u0438\u043c\u0435\u043d\u044f\u0442\u0441\u044f " +
            "\u043f\u0440\u0438 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u0437\u0430\u043f\u0443\u0441\u043a\u0435.", 13, MUTED));
    }

    /**
     * Builds the three-line diagnostics report: build info from the app assets, mod state and a
     * closing note.
     */
    void refreshStatus() {
        String modStatus = "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0430\u043f\u043a\u0443 \u043c\u043e\u0434\u043e\u0432";
        // Any exception from ModStore keeps the fallback text, so a missing or unreadable mod
        // folder does not stop the page.
        try { ModStore store = new ModStore(activity.getFilesDir());
            String active = store.active();
            // An empty active name shows the no-mods label, otherwise the name; the installed
            // count is appended in either case.
            modStatus = (active.isEmpty() ? "\u0411\u0435\u0437 \u043c\u043e\u0434\u043e\u0432" : "\u041c\u043e\u0434 \u00b7 " + active)
                + "   /   \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e " + store.installed().size();
        } catch (Exception ignored) {}
        String build = "\u041d\u0435\u0442 \u0441\u0432\u0435\u0434\u0435\u043d\u0438\u0439 \u043e \u0431\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0430\u0445";
        // Reads the bundled arm64-build.txt as UTF-8, joins its lines with newlines and trims the
        // ends; if the asset cannot be opened or read, the fallback text stays.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(activity.getAssets().open("arm64-build.txt"), StandardCharsets.UTF_8))) {
            StringBuilder b = new StringBuilder(); for (String l; (l = r.readLine()) != null;) b.append(l).append('\n');
            build = b.toString().trim();
        } catch (IOException ignored) {}
        // report is created in build(), so this must not run before it.
        report.setText(build + "\n" + modStatus + "\n\u0416\u0443\u0440\u043d\u0430\u043b\u044b \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430.");
    }

    /**
     * Shows the system Vulkan line, plus the text of last-driver.txt from app storage when that
     * file exists.
     */
    void refreshDriver() {
        String status = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0439 Vulkan.";
        try {
            File last = new File(activity.getFilesDir(), "last-driver.txt");
            // The file's bytes are appended as UTF-8 text without trimming; if the file is missing
            // or a read fails, only the base line shows.
            if (last.isFile()) status = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f " +
                "\u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0439 Vulkan.\n\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 " +
                "\u0437\u0430\u043f\u0443\u0441\u043a \u00b7 " + new String(Files.readAllBytes(last.toPath()), "UTF-8");
        } catch (IOException ignored) {}
        selected.setText(status);
    }
}
