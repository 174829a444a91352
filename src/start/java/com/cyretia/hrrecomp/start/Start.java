/*
 * The app's start outside the tests: Robolectric hosts GameFilesActivity, and each argument is a
 * step a user takes. "press:TEXT" clicks the view or dialog button showing TEXT, "type:TEXT" types
 * into the focused text field (or the first one), and "back" presses Back. After the start and
 * after each step it prints what shows: the top activity's texts, or an open dialog's title,
 * message and buttons. Activities that a step starts are started in turn. Host only: the app's
 * logic stays in the app.
 */
package com.cyretia.hrrecomp.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyretia.hrrecomp.GameFilesActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs Host through JUnitCore instead of a test task, prints each failure's trace, and exits with
 * 0 only when the run passed, or 1 otherwise.
 */
public final class Start {
    public static void main(String[] args) {
        // Robolectric loads Host in its own class loader, so the steps travel as a property.
        System.setProperty("start.steps", String.join("\n", args));
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        /**
         * Activities in start order with the shown one on top; settle pushes activities that a
         * step starts and pops those that are finishing.
         */
        private final Deque<Activity> stack = new ArrayDeque<>();

        @Test public void run() throws Exception {
            // setup() takes the activity through create, start and resume, so its views exist
            // before the first show.
            stack.push(Robolectric.buildActivity(GameFilesActivity.class).setup().get());
            show("start");
            // Splitting on "\n" undoes the join in main. With no arguments the property is an
            // empty string, which splits to one empty step and is skipped, so only the "start"
            // state prints. An argument that holds a newline becomes several steps.
            for (String step : System.getProperty("start.steps", "").split("\n")) {
                if (step.isEmpty()) continue;
                // Looked up afresh for each step, so press and type search an open dialog's window
                // in place of the activity behind it.
                Dialog dialog = dialog();
                View root = dialog != null ? dialog.getWindow().getDecorView()
                        : stack.peek().getWindow().getDecorView();
                if (step.equals("back")) {
                    // Back goes to an open dialog first, and reaches the activity only when no
                    // dialog shows.
                    if (dialog != null) dialog.onBackPressed();
                    else stack.peek().onBackPressed();
                } else if (step.startsWith("press:")) {
                    // "press:" is six characters, so "press:OK" looks for a view showing exactly
                    // "OK".
                    View target = find(root, step.substring(6));
                    // A failed step only prints a line starting with "!"; the run goes on, and
                    // settle and show still follow.
                    if (target == null) System.out.println("! nothing shows \"" + step.substring(6) + "\"");
                    else target.performClick();
                } else if (step.startsWith("type:")) {
                    List<View> fields = new ArrayList<>();
                    collect(root, fields);
                    // The focused view wins when it is a text field; otherwise the first EditText
                    // in depth-first order of the visible tree is used.
                    View field = root.findFocus() instanceof EditText ? root.findFocus()
                            : fields.stream().filter(v -> v instanceof EditText).findFirst().orElse(null);
                    if (field == null) System.out.println("! no text field");
                    else ((EditText) field).setText(step.substring(5));
                } else System.out.println("! unknown step " + step);
                settle();
                show(step);
            }
        }

        /** Lets posted work and worker threads run, then follows started and finished activities. */
        private void settle() throws Exception {
            // Twenty rounds of a real 100 ms sleep, which gives worker threads time, plus 100 ms
            // of looper time, which runs main-thread work due by then: about 2 s on the wall clock
            // and 2 s on the looper clock per settle.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            while (!stack.isEmpty() && stack.peek().isFinishing()) stack.pop();
            if (stack.isEmpty()) return;
            // Takes the next intent that the top activity started. Intents without a component are
            // skipped, and only this one is followed at this level.
            Intent next = shadowOf(stack.peek()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // Built from the intent itself so its extras reach the new activity; the nested
                // settle runs its posted work and follows any activity it starts in turn.
                stack.push(Robolectric.buildActivity(type, next).setup().get());
                settle();
            }
        }

        private Dialog dialog() {
            // Only the newest dialog is checked; once it is dismissed, steps and output fall back
            // to the top activity.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        private void show(String step) {
            System.out.println("== after " + step + ": " + (stack.isEmpty() ? "app closed"
                    : stack.peek().getClass().getSimpleName()));
            if (stack.isEmpty()) return;
            Dialog dialog = dialog();
            List<View> views = new ArrayList<>();
            collect(dialog != null ? dialog.getWindow().getDecorView()
                    : stack.peek().getWindow().getDecorView(), views);
            if (dialog != null) System.out.println("[dialog]");
            for (View view : views) {
                if (!(view instanceof TextView)) continue;
                TextView text = (TextView) view;
                // EditText is tested before Button because both are TextViews.
                String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
                // An empty field is listed by its hint in parentheses, so fields still show up
                // before anything is typed.
                CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText)
                        ? text.getText() : "(" + text.getHint() + ")";
                if (shown.length() > 0) System.out.println(kind + ": " + shown);
            }
        }

        private static void collect(View view, List<View> into) {
            // Views that are invisible or gone are skipped with their whole subtree, so show, find
            // and type never reach them.
            if (view.getVisibility() != View.VISIBLE) return;
            into.add(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
            }
        }

        /**
         * Returns the first enabled TextView, buttons included, whose whole text equals the given
         * text in depth-first order; disabled views never match.
         */
        private static View find(View root, String text) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View view : views) {
                if (view instanceof TextView && view.isEnabled()
                        && text.contentEquals(((TextView) view).getText())) return view;
            }
            return null;
        }
    }
}
