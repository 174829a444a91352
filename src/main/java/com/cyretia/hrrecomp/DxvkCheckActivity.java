/*
 * Hosts the native engine on top of SDLActivity and adds the Android side around it: a touch
 * overlay panel, gamepad handling, a startup video and per-level movies. onCreate builds the panel
 * (touch pad, menu cursor, menu keys, lighting button). It shows the panel as its own window, or
 * inline if that fails, and then starts the refresh Runnable. Every 50 ms that Runnable reads the
 * native scene state, opens and closes level movies, queues level continuations and recomputes
 * which controls are visible. The dispatch methods route touch, key and motion input by the same
 * shared state: startupVideo, movie, sceneState and padInUse. getArguments writes the environment
 * variables and dxvk.conf that the engine reads before it starts.
 */
package com.cyretia.hrrecomp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.libsdl.app.SDLActivity;

public final class DxvkCheckActivity extends SDLActivity {
    /**
     * Intent extra; when true, and no saved state marks the clips as done, onCreate plays the
     * startup video before showing the game surface.
     */
    static final String SHOW_STARTUP_VIDEO =
            "com.cyretia.hrrecomp.SHOW_STARTUP_VIDEO";

    /**
     * Bundle key written in onSaveInstanceState as true once the startup video is gone, so a
     * recreated activity does not play it again.
     */
    private static final String STARTUP_VIDEO_FINISHED = "startupVideoFinished";

    /**
     * Stays null when onCreate returns early, with no layout or no game directory extra; the pad
     * != null checks elsewhere skip all control handling in that case.
     */
    private TouchPad pad;
    private MenuCursor menuCursor;
    private MenuKeys menuKeys;
    private TextView lightingButton;
    private RelativeLayout panel;
    private PadLegend legend;
    private ControllerHints hints;
    private GamepadInput controller;
    private MenuInput pointer;
    private LevelVideo movie;
    private StartupVideo startupVideo;
    /**
     * True only when the panel was added as its own window; touches must then be forwarded by hand
     * in dispatchTouchEvent, and onDestroy must remove that window.
     */
    private boolean separatePanel;
    private boolean resumed;
    /**
     * Set while a gamepad is the active input; resumePointer clears it on touch, mouse or keyboard
     * input.
     */
    private boolean padInUse;
    private boolean autoHide;
    /**
     * Negative means no gamepad; controllerUsed compares against it so that repeated reports for
     * the same device change nothing.
     */
    private int activeDevice = -1;
    private Toast skipMessage;
    private String fixedScene;
    /**
     * Index into Launcher.LIGHT_OPTIONS, kept in 0..length-1 by attachLighting and the button's
     * modulo.
     */
    private int lighting;
    /**
     * Key code currently held down by press; zero means none, and release sends its key-up and
     * zeroes it.
     */
    private int pulse;
    /**
     * Last size passed to setFixedSize, so fitSurface resizes the buffer only when the mode
     * changes.
     */
    private int bufferW;
    private int bufferH;
    private int targetFps = 60;
    /**
     * Last capture value sent to native, used by requestMouseCapture to skip repeat calls.
     */
    private boolean mouseCaptureRequested;
    private boolean captureMouse;
    private boolean fillDisplay;
    private boolean touchEnabled;

    /**
     * Callback from GamepadInput with the device id, negative for none. A repeat of the same
     * negative id still destroys the hints. A newly active gamepad resets the pad when auto-hide
     * is on and drops any pending menu click and cursor, so touch state does not linger under the
     * controller.
     */
    private void controllerUsed(int device) {
        if (activeDevice == device) {
            if (device < 0) hints.destroy();
            return;
        }
        activeDevice = device;
        padInUse = device >= 0;
        if (padInUse) {
            if (autoHide) pad.reset();
            pad.removeCallbacks(menuClick);
            menuCursor.clearPointer();
        }
        hints.active(device);
        updateControls();
    }

    /**
     * Must run after pad and panel exist, because the legend attaches to the panel and
     * GamepadInput receives the pad. padSens is a percent string, for example "150" becomes a
     * factor of 1.5; a non-numeric value makes parseInt throw.
     */
    private void setupGamepad(SharedPreferences prefs) {
        autoHide = prefs.getBoolean("hideTouchForPad", true);
        legend = new PadLegend(panel);
        hints = new ControllerHints(prefs);
        controller = new GamepadInput(pad, new Gamepad(new Gamepad.Sink() {
            @Override public void input(int key, int mode, int utf16) {
                DxvkCheckActivity.input(key, mode, utf16);
            }

            @Override public void navigate(int key) {
                navigationKey(key);
            }

            @Override public void pause() {
                press(MenuInput.ESCAPE);
            }

            // A skip ends the startup video first; otherwise continueLevel acts only when a movie
            // is open or the scene is loading.
            @Override public void skip() {
                if (startupVideo != null) finishStartupVideo();
                else continueLevel();
            }

            // Passes the analog snapshot, with the current device id, to the hints; the result
            // goes back to Gamepad.
            @Override public boolean report(
                    int snapshot, float lx, float ly, float rx,
                    float ry, float lt, float rt) {
                return hints.report(
                        controller.device(), snapshot, lx, ly, rx, ry, lt, rt);
            }
        }, Integer.parseInt(prefs.getString("padSens", "100")) / 100f,
                prefs.getBoolean("padLamp", true)), this::controllerUsed,
                prefs.getBoolean("controller", true));
        // Picks up controllers that are already connected, before any input arrives from them.
        controller.scan();
    }

    /**
     * Without resume and window focus the mode stays 0. Video or loading is checked first, so a
     * loading scene counts as 1 even if it also tests as playing or menu.
     */
    private void controllerMode() {
        if (controller == null) return;
        // 0 idle, 1 video or loading, 2 menu, 3 gameplay
        int state = 0;
        if (resumed && hasWindowFocus()) {
            if (startupVideo != null || movie != null
                    || LevelSkip.loading(sceneState))
                state = 1;
            else if (MenuInput.playing(sceneState))
                state = 3;
            else if (MenuInput.menu(sceneState))
                state = 2;
        }
        controller.mode(state);
    }

    /**
     * Posted from onCreate because the decor view's window token exists only once the window is
     * attached. The early return keeps the panel from being added twice. The panel window is not
     * focusable and not touchable, so it gets touches only through the forwarding in
     * dispatchTouchEvent.
     */
    private void attachControls() {
        if (isFinishing() || isDestroyed() || panel.getParent() != null) return;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        params.token = getWindow().getDecorView().getWindowToken();
        params.gravity = Gravity.START | Gravity.TOP;
        params.setTitle(getPackageName() + ".Controls");
        // On API 28 and later the panel extends into short-edge cutouts, so it covers the same
        // area as the full-screen surface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        try {
            getWindowManager().addView(panel, params);
            separatePanel = true;
        } catch (WindowManager.BadTokenException | IllegalArgumentException error) {
            Log.w("HRControls", "Using inline controls", error);
            if (panel.getParent() == null) {
                mLayout.addView(panel, new ViewGroup.LayoutParams(-1, -1));
            }
        }
        // The pad and cursor now have a parent, so their viewport size can be applied.
        fitSurface();
    }

    /**
     * Pushes the current index to native and relabels the button with the matching option name.
     */
    private void updateLighting() {
        setLighting(lighting);
        lightingButton.setText("Свет  ·  " + Launcher.LIGHT_OPTIONS[lighting]);
    }

    /**
     * Smooth mode forces index 2. Otherwise the saved string "0", "1" or "2" maps to its index,
     * and any other value gives -1, which falls back to 2. Each click cycles the index; with three
     * options, 2 goes to 0. The button starts GONE, and updateControls shows it.
     */
    private void attachLighting(SharedPreferences prefs) {
        int saved = GameRefresh.smooth(prefs) ? 2 : Arrays.asList(
                "0", "1", "2").indexOf(prefs.getString("lighting", "2"));
        lighting = saved >= 0 ? saved : 2;
        lightingButton = new TextView(this);
        lightingButton.setTextColor(Launcher.CYAN);
        lightingButton.setBackgroundColor(0xE509111B);
        lightingButton.setTextSize(15);
        // Padding of 14 dp, at least 1 px; for example, density 2.75 gives 38.5, rounded to 39 px.
        int padding = Math.max(1, Math.round(
                getResources().getDisplayMetrics().density * 14));
        lightingButton.setPadding(padding, padding, padding, padding);
        lightingButton.setVisibility(View.GONE);
        lightingButton.setOnClickListener(view -> {
            lighting = (lighting + 1) % Launcher.LIGHT_OPTIONS.length;
            updateLighting();
        });
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setMargins(padding, padding, padding, padding);
        panel.addView(lightingButton, layout);
        updateLighting();
    }

    /**
     * Immersive sticky mode hides both bars; if a swipe reveals them, they hide again. It is
     * applied in onCreate and on every focus gain, since the system can clear these flags while
     * the window is unfocused.
     */
    static void enterFullscreen(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) enterFullscreen(getWindow());
        if (pad != null) {
            // On focus loss, held keys, touches and pending skip state are dropped, so nothing
            // stays pressed while another window is in front.
            if (!focused) {
                skip.lostFocus();
                hideSkipMessage();
                resetInput();
            }
            updateControls();
        }
    }

    /**
     * Runs on every 50 ms refresh tick and on input changes, so each step only sets state and
     * changes visibility when it differs. The pad shows during gameplay with touch enabled, unless
     * a gamepad is in use with auto-hide on. INVISIBLE rather than GONE keeps its layout size.
     */
    private void updateControls() {
        boolean inGame = MenuInput.playing(sceneState)
                && movie == null && startupVideo == null;
        controllerMode();
        boolean showPad = inGame && touchEnabled
                && (!padInUse || !autoHide);
        if (showPad != (pad.getVisibility() == View.VISIBLE)) {
            pad.setVisibility(showPad ? View.VISIBLE : View.INVISIBLE);
            // Posted so the logged size is read after the next layout pass.
            if (showPad) pad.post(() -> Log.i("HRControls", "pad "
                    + pad.getWidth() + "x" + pad.getHeight()
                    + " separate=" + separatePanel
                    + " shown=" + pad.isShown()));
        }
        // The mouse is captured only during gameplay with window focus; requestMouseCapture sends
        // only changes.
        requestMouseCapture(
                captureMouse && inGame && hasWindowFocus());
        boolean showMenu = movie == null && startupVideo == null
                && MenuInput.menu(sceneState);
        menuCursor.setVisibility(
                showMenu ? View.VISIBLE : View.INVISIBLE);
        menuKeys.showForMenu(showMenu && (!padInUse || !autoHide));
        // The legend gets the hint family only in a menu while a gamepad is used and no key entry
        // is expected; otherwise it gets 0.
        if (legend != null) legend.show(showMenu && padInUse
                && !pointer.expectsKey(sceneState) ? hints.family()
                : 0);
        // The lighting button appears only in menus whose scene state has LEVEL_READY set.
        lightingButton.setVisibility(showMenu
                && (sceneState & MenuInput.LEVEL_READY) != 0 ? View.VISIBLE : View.GONE);
    }

    private void requestMouseCapture(boolean wanted) {
        if (mouseCaptureRequested == wanted) return;
        mouseCaptureRequested = wanted;
        setMouseCapture(wanted);
    }

    /**
     * The field is cleared before stop, so the same LevelVideo is stopped at most once even if
     * this runs again.
     */
    private void closeMovie() {
        LevelVideo closing = movie;
        movie = null;
        if (closing != null) closing.stop();
    }

    /**
     * May be called with no toast showing; it then does nothing.
     */
    private void hideSkipMessage() {
        if (skipMessage == null) return;
        skipMessage.cancel();
        skipMessage = null;
    }

    /**
     * The delayed release is removed and then run right away, so any held key gets its key-up now
     * rather than HOLD_MS later. Pending menu clicks and the touch pointer are dropped too.
     */
    private void resetInput() {
        if (controller != null) controller.reset();
        pad.reset();
        pad.removeCallbacks(release);
        pad.removeCallbacks(menuClick);
        release.run();
        pointer.cancel();
        menuCursor.clearPointer();
    }

    /**
     * A synthetic tap: any earlier held key is released first, so only one pulse is active. Then
     * key-down is sent with mode 1, and key-up follows HOLD_MS later through release. For example,
     * press(13) sends input(13,1,0) and later input(13,0,0).
     */
    private void press(int key) {
        pad.removeCallbacks(menuClick);
        pad.removeCallbacks(release);
        release.run();
        pulse = key;
        input(key, 1, 0);
        pad.postDelayed(release, MenuInput.HOLD_MS);
    }

    /**
     * Reads the scene fresh from native and drops the key if the menu changed since the last tick.
     * It also drops the key while a video plays or focus is lost. The touch pointer is cancelled
     * so key navigation and the cursor do not fight.
     */
    private void navigationKey(int key) {
        int targetScene = scene();
        if (movie != null || startupVideo != null || !hasWindowFocus()
                || !MenuInput.sameMenu(sceneState, targetScene)) return;
        pointer.cancel();
        menuCursor.clearPointer();
        press(key);
    }

    /**
     * Switches from gamepad to pointer input. activeDevice goes back to -1, so the next controller
     * input counts as a change in controllerUsed.
     */
    private void resumePointer() {
        if (!padInUse) return;
        controller.idle();
        hints.idle();
        activeDevice = -1;
        padInUse = false;
        updateControls();
    }

    /**
     * Order matters. A touch-down first leaves gamepad mode. The startup video and level movies
     * consume every touch and act on the lift. Scenes that are neither menu nor gameplay also
     * consume every touch; a lift there continues the level only if sceneState is non-negative
     * with LOADING set. Only then are touches forwarded to a separate panel.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (padInUse && isTouch(event)
                && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            resumePointer();
        }
        if (startupVideo != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                finishStartupVideo();
            }
            return true;
        }
        if (movie != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                continueLevel();
            }
            return true;
        }
        if (pad != null && isTouch(event)
                && !MenuInput.playing(sceneState)
                && !MenuInput.menu(sceneState)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && sceneState >= 0 && (sceneState & MenuInput.LOADING) != 0) {
                continueLevel();
            }
            return true;
        }
        if (separatePanel && isTouch(event)
                && (MenuInput.menu(sceneState)
                || MenuInput.playing(sceneState) && touchEnabled)) {
            // Moves the copy into panel coordinates. rawX minus x is the activity window's screen
            // offset, so the new x is rawX minus the panel origin; for example, raw 500 with the
            // panel at 80 gives 420.
            MotionEvent panelEvent = MotionEvent.obtain(event);
            try {
                panel.getLocationOnScreen(panelOrigin);
                panelEvent.offsetLocation(
                        event.getRawX() - event.getX() - panelOrigin[0],
                        event.getRawY() - event.getY() - panelOrigin[1]);
                // If the panel does not consume the copy, the original event goes to SDL. The copy
                // is recycled in finally on either path.
                if (panel.dispatchTouchEvent(panelEvent)) return true;
            } finally {
                panelEvent.recycle();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private static boolean isTouch(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
                || event.isFromSource(InputDevice.SOURCE_STYLUS);
    }

    /**
     * Reused buffer for the panel's screen position, filled on each forwarded touch.
     */
    private final int[] panelOrigin = new int[2];

    /**
     * Touch listener on the menu cursor that tracks one finger. A second finger or a cancel aborts
     * the gesture. On down, a pending click is dropped, and a held LEFT pulse is released at once
     * so taps don't overlap. CONTINUE sends ENTER through navigationKey. MOVE and CLICK send the
     * pointer position as input(WARP, x, y), and CLICK queues menuClick HOVER_MS after it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean menuTouch(View view, MotionEvent event) {
        if (!isTouch(event)) return false;
        MenuInput.Action action;
        int source = event.getActionMasked();
        int width = view.getWidth();
        int height = view.getHeight();
        if (source == MotionEvent.ACTION_DOWN) {
            pad.removeCallbacks(menuClick);
            if (pulse == MenuInput.LEFT) release.run();
            action = pointer.begin(sceneState, event.getPointerId(0),
                    event.getX(), event.getY(), width, height);
        } else if (source == MotionEvent.ACTION_MOVE
                || source == MotionEvent.ACTION_UP) {
            int index = event.findPointerIndex(pointer.finger());
            // The tracked finger is not in this event, so the gesture is abandoned but still
            // consumed.
            if (index < 0) {
                pointer.cancel();
                return true;
            }
            action = pointer.update(sceneState, event.getPointerId(index),
                    event.getX(index), event.getY(index), width, height,
                    source == MotionEvent.ACTION_UP);
        } else if (source == MotionEvent.ACTION_CANCEL
                || source == MotionEvent.ACTION_POINTER_DOWN) {
            pointer.cancel();
            return true;
        } else return true;
        if (action == MenuInput.Action.CONTINUE) {
            navigationKey(MenuInput.ENTER);
        } else if (action == MenuInput.Action.MOVE
                || action == MenuInput.Action.CLICK) {
            // Checks that native is still in the same menu, so a position meant for the old menu
            // is not sent to a new one.
            if (!MenuInput.sameMenu(sceneState, scene())) {
                pointer.cancel();
                return true;
            }
            int x = pointer.x();
            int y = pointer.y();
            menuCursor.pointAt(x, y, pointer.relative());
            input(MenuInput.WARP, x, y);
            if (action == MenuInput.Action.CLICK) {
                Log.i("HRControls", "menu " + x + "," + y
                        + " on " + width + "x" + height);
                pad.postDelayed(menuClick, MenuInput.HOVER_MS);
            }
        }
        return true;
    }

    /**
     * Needs resume and focus. An open movie is always closed. A skip is requested and the loading
     * movie skipped only when native reports a loading scene. The toast appears only when a movie
     * was actually cut short.
     */
    private void continueLevel() {
        if (!resumed || !hasWindowFocus()) return;
        int targetScene = scene();
        boolean hadMovie = movie != null;
        if (hadMovie) closeMovie();
        if (!LevelSkip.loading(targetScene)) return;
        skip.request(targetScene);
        skipLoadingMovie();
        if (hadMovie) {
            hideSkipMessage();
            skipMessage = Toast.makeText(this,
                    "Ролик пропущен. Загружается уровень…",
                    Toast.LENGTH_SHORT);
            skipMessage.show();
        }
        Log.i("HRControls", "Queued level continuation, scene="
                + targetScene);
    }

    /**
     * The controller mode is refreshed first, so GamepadInput judges the event by the current
     * scene. Mouse motion that the controller does not take switches back from gamepad mode.
     */
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        controllerMode();
        if (controller != null && controller.motion(event)) return true;
        if (padInUse && event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            resumePointer();
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * The controller gets the first chance, and then a real keyboard press leaves gamepad mode.
     * During the startup video, volume keys pass through, any other key ends the video on an
     * uncancelled release, and all keys are consumed.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        controllerMode();
        if (controller != null && controller.key(event)) return true;
        if (padInUse && event.getAction() == KeyEvent.ACTION_DOWN
                && !event.isSystem()
                && event.isFromSource(InputDevice.SOURCE_KEYBOARD)) {
            resumePointer();
        }
        if (startupVideo != null) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_VOLUME_UP
                    || key == KeyEvent.KEYCODE_VOLUME_DOWN
                    || key == KeyEvent.KEYCODE_VOLUME_MUTE) {
                return super.dispatchKeyEvent(event);
            }
            if (event.getAction() == KeyEvent.ACTION_UP
                    && !event.isCanceled()) {
                finishStartupVideo();
            }
            return true;
        }
        // Both down and up of Back are consumed, so the system never finishes the activity from
        // it. Only the first down acts: it continues during a movie or loading and otherwise sends
        // the ESCAPE pulse.
        if (pad != null
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                if (movie != null || LevelSkip.loading(sceneState)) {
                    continueLevel();
                } else press(MenuInput.ESCAPE);
            }
            return true;
        }
        // A key press in a menu cancels a pending touch click and hides the cursor, so keyboard
        // navigation takes over.
        if (pad != null && event.getAction() == KeyEvent.ACTION_DOWN
                && MenuInput.menu(sceneState) && !event.isSystem()
                && movie == null) {
            pad.removeCallbacks(menuClick);
            menuCursor.clearPointer();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected String[] getLibraries() {
        return EngineLaunch.libraries();
    }

    /**
     * Runs on every layout change and returns until the layout has a size. In fixed-scene mode the
     * surface buffer is set to the mode's size and scaled to the view; this happens only when the
     * size changes. The surface, pad and cursor are centred at the viewport size, and their params
     * are replaced only when they differ, so the layout listener does not loop.
     */
    private void fitSurface() {
        if (mLayout == null || mSurface == null) return;
        int width = mLayout.getWidth();
        int height = mLayout.getHeight();
        if (width <= 0 || height <= 0) return;
        int viewWidth = MenuInput.viewportWidth(width, height, fillDisplay);
        int viewHeight = MenuInput.viewportHeight(width, height, fillDisplay);
        if (fixedScene != null) {
            EngineLaunch.Mode mode = EngineLaunch.mode(
                    viewWidth, viewHeight, fixedScene);
            if (bufferW != mode.width || bufferH != mode.height) {
                bufferW = mode.width;
                bufferH = mode.height;
                mSurface.getHolder().setFixedSize(bufferW, bufferH);
                Log.i("HRControls", "smooth60 surface "
                        + bufferW + "x" + bufferH + " scene "
                        + mode.sceneWidth() + "x" + mode.sceneHeight());
            }
        }
        View[] views = {mSurface, pad, menuCursor};
        for (View view : views) {
            ViewGroup.LayoutParams current = view.getLayoutParams();
            if (current == null || current.width != viewWidth
                    || current.height != viewHeight) {
                RelativeLayout.LayoutParams layout
                        = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                layout.addRule(RelativeLayout.CENTER_IN_PARENT);
                view.setLayoutParams(layout);
            }
        }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        enterFullscreen(getWindow());
        // Without a game directory extra, setup stops here; pad stays null and most handlers skip
        // their work.
        if (mLayout == null || !getIntent().hasExtra(RuntimeCheckActivity.GAME_DIR)) return;
        mLayout.setBackgroundColor(Color.BLACK);
        SharedPreferences renderer = getSharedPreferences("renderer", MODE_PRIVATE);
        targetFps = GameRefresh.limit(this, renderer);
        if (GameRefresh.smooth(renderer)) {
            fixedScene = GameRefresh.height(renderer);
        }
        touchEnabled = renderer.getBoolean("touch", true);
        captureMouse = renderer.getBoolean("captureMouse", true);
        fillDisplay = renderer.getBoolean("fillDisplay", true);
        pad = new TouchPad(this, DxvkCheckActivity::input);
        pad.setVisibility(View.INVISIBLE);
        panel = new RelativeLayout(this);
        // A second finger is not split off to another child; it goes with the first finger's view,
        // which lets menuTouch treat it as a cancel.
        panel.setMotionEventSplittingEnabled(false);
        panel.addView(pad, new ViewGroup.LayoutParams(-1, -1));
        pointer = new MenuInput(renderer.getBoolean("menuTouchpad", false),
                ViewConfiguration.get(this).getScaledTouchSlop());
        menuCursor = new MenuCursor(this,
                getIntent().getStringExtra(RuntimeCheckActivity.GAME_DIR));
        menuCursor.setVisibility(View.INVISIBLE);
        menuCursor.setOnTouchListener(this::menuTouch);
        panel.addView(menuCursor, new ViewGroup.LayoutParams(-1, -1));
        menuKeys = new MenuKeys(this, this::navigationKey);
        menuKeys.showForMenu(false);
        menuKeys.attach(panel);
        attachLighting(renderer);
        // Runs after the pad, panel and lighting button exist, since the gamepad code uses them.
        setupGamepad(renderer);
        mSurface.getHolder().addCallback(surfaceGate);
        mLayout.post(this::attachControls);
        fitSurface();
        mLayout.addOnLayoutChangeListener((view, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight,
                                           oldBottom) -> fitSurface());
        boolean showIntro = getIntent().getBooleanExtra(
                SHOW_STARTUP_VIDEO, false)
                && (state == null
                || !state.getBoolean(STARTUP_VIDEO_FINISHED));
        // During the intro, the screen stays on and the game surface is hidden. The refresh loop
        // starts only when the intro ends; without an intro it starts at once.
        if (showIntro) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mSurface.setVisibility(View.INVISIBLE);
            startupVideo = new StartupVideo(this,
                    getIntent().getStringExtra(RuntimeCheckActivity.GAME_DIR),
                    this::finishStartupVideo);
            mLayout.addView(startupVideo,
                    new ViewGroup.LayoutParams(-1, -1));
            Log.i("HRIntro", "Startup clips in game activity");
        } else pad.post(refresh);
    }

    /**
     * Touch, key and the video's own completion can all call this; the null check makes only the
     * first call act. It reveals the surface and starts the refresh loop.
     */
    private void finishStartupVideo() {
        if (startupVideo == null || isFinishing() || isDestroyed()) return;
        removeStartupVideo();
        mSurface.setVisibility(View.VISIBLE);
        pad.post(refresh);
        Log.i("HRIntro", "Startup clips finished, revealing game surface");
    }

    /**
     * Clears the field first, then cancels and detaches the view.
     */
    private void removeStartupVideo() {
        StartupVideo closing = startupVideo;
        startupVideo = null;
        if (closing == null) return;
        closing.cancel();
        mLayout.removeView(closing);
    }

    /**
     * Stores whether the startup video has already finished, so a recreated activity skips it.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean(STARTUP_VIDEO_FINISHED, startupVideo == null);
        super.onSaveInstanceState(state);
    }

    /**
     * Overwrites last-driver.txt in the files directory with the message; write errors are
     * ignored.
     */
    private void note(String message) {
        try {
            Files.write(new File(getFilesDir(), "last-driver.txt").toPath(),
                    message.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * Called by SDL for the arguments passed to the native main. The environment variables and
     * dxvk.conf must be in place by then, since the engine reads them at start. Without a game
     * directory, gamma is 100, the frame limit is 0, and the hud and extra args are empty.
     */
    @Override protected String[] getArguments() {
        String gameDir = getIntent().getStringExtra(RuntimeCheckActivity.GAME_DIR);
        SharedPreferences renderer = getSharedPreferences("renderer", MODE_PRIVATE);
        File files = getFilesDir();
        try {
            Os.setenv("HR_DISTORTION",
                    renderer.getBoolean("mobileFx", true) ? "1" : "0", true);
            Os.setenv("HR_WINDOW_GAMMA",
                    gameDir == null ? "100"
                            : renderer.getString("gamma", "160"), true);
            Os.setenv("HR_FRAME_LIMIT",
                    gameDir == null ? "0" : Integer.toString(targetFps), true);
            boolean smooth = gameDir != null
                    && GameRefresh.smooth(renderer);
            // Smooth mode fixes sync 0, latency 2, anisotropy 2 and no MSAA. Otherwise the saved
            // values are used; with defaults that gives syncInterval -1, maxFrameLatency 0,
            // samplerAnisotropy -1 and disableMsaa True.
            Files.write(new File(files, "dxvk.conf").toPath(),
                    ("dxgi.maxFrameRate = 0\ndxgi.syncInterval = " + (smooth
                            ? "0" : renderer.getString("sync", "-1"))
                            + "\ndxgi.maxFrameLatency = " + (smooth
                            ? "2" : renderer.getString("latency", "0"))
                            + "\nd3d11.samplerAnisotropy = " + (smooth
                            ? "2" : renderer.getString("af", "-1"))
                            + "\nd3d11.disableMsaa = " + (smooth
                            || renderer.getBoolean("noaa", true)
                            ? "True" : "False")
                            + "\nd3d11.constantBufferRangeCheck = True\n")
                            .getBytes(StandardCharsets.UTF_8));
            // The surface may not be laid out yet and can report 0, so the real display size is
            // used instead.
            int displayWidth = mSurface != null ? mSurface.getWidth() : 0;
            int displayHeight = mSurface != null ? mSurface.getHeight() : 0;
            if (displayWidth <= 0 || displayHeight <= 0) {
                Point display = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(display);
                displayWidth = display.x;
                displayHeight = display.y;
            }
            boolean fill = renderer.getBoolean("fillDisplay", true);
            int viewWidth = MenuInput.viewportWidth(
                    displayWidth, displayHeight, fill);
            int viewHeight = MenuInput.viewportHeight(
                    displayWidth, displayHeight, fill);
            Log.i("HRControls", "window " + displayWidth + "x"
                    + displayHeight + " viewport "
                    + viewWidth + "x" + viewHeight);
            for (Map.Entry<String, String> entry
                    : EngineLaunch.environment(files,
                    gameDir == null ? "" : renderer.getString("hud", "fps"),
                    gameDir != null ? renderer.getString("args", "") : "",
                    smooth ? GameRefresh.height(renderer)
                            : renderer.getString("height", "720"),
                    viewWidth, viewHeight).entrySet()) {
                Os.setenv(entry.getKey(), entry.getValue(), true);
            }
            note("Системный Vulkan · " + EngineLaunch.VERSION);
        } catch (Exception driverError) {
            String message = "Системный Vulkan · "
                    + driverError.getMessage();
            note(message);
            runOnUiThread(()
                    -> Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show());
        }
        return EngineLaunch.arguments(gameDir, files,
                getIntent().getBooleanExtra("probe", false));
    }

    /**
     * If the surface is already valid, the frame rate is requested and the surface resumed here;
     * otherwise surfaceChanged does it once the surface has a size.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (pad != null
                && mSurface.getHolder().getSurface().isValid()) {
            GameRefresh.request(this,
                    mSurface.getHolder().getSurface(), targetFps);
            suspendSurface(false);
        }
        ClipSound.setBackground(false);
    }

    /**
     * Suspends the surface and releases capture and held input before the base pause, so nothing
     * stays pressed in the background.
     */
    @Override protected void onPause() {
        ClipSound.setBackground(true);
        resumed = false;
        if (pad != null) suspendSurface(true);
        skip.lostFocus();
        hideSkipMessage();
        requestMouseCapture(false);
        if (pad != null) resetInput();
        super.onPause();
    }

    /**
     * Tears down in reverse: controller, hints, skip state, input, videos, then the separate panel
     * window. removeViewImmediate detaches that window before the activity goes. A finishing
     * activity also kills its own process after super.onDestroy.
     */
    @Override protected void onDestroy() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        if (hints != null) {
            hints.destroy();
            hints = null;
        }
        skip.clear();
        hideSkipMessage();
        requestMouseCapture(false);
        if (pad != null) {
            mSurface.getHolder().removeCallback(surfaceGate);
            pad.removeCallbacks(refresh);
            resetInput();
        }
        removeStartupVideo();
        closeMovie();
        if (separatePanel) {
            getWindowManager().removeViewImmediate(panel);
            separatePanel = false;
        }
        super.onDestroy();
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Tracks queued level continuations across refresh ticks.
     */
    private final LevelSkip skip = new LevelSkip();
    /**
     * Cached native scene, -1 until the first refresh tick; that value fails the non-negative
     * check in dispatchTouchEvent.
     */
    private int sceneState = -1;

    /**
     * Sends key-up for the held pulse, if any, and clears it; running it twice does nothing more.
     */
    private final Runnable release = () -> {
        if (pulse != 0) input(pulse, 0, 0);
        pulse = 0;
    };

    /**
     * Runs HOVER_MS after a menu CLICK. It rechecks focus, videos and the menu against a fresh
     * scene, so a click aimed at a menu that has since changed is dropped, as is one where a key
     * entry is expected.
     */
    private final Runnable menuClick = () -> {
        int targetScene = scene();
        if (hasWindowFocus() && startupVideo == null
                && movie == null && MenuInput.sameMenu(sceneState,
                targetScene) && !pointer.expectsKey(targetScene)) {
            press(MenuInput.LEFT);
        }
    };

    /**
     * Resumes the surface and re-requests the frame rate only while the activity is resumed and
     * the surface has a size; a destroyed surface is suspended. surfaceCreated does nothing, since
     * surfaceChanged follows it.
     */
    private final SurfaceHolder.Callback surfaceGate
            = new SurfaceHolder.Callback() {
        @Override public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override public void surfaceChanged(SurfaceHolder holder,
                                             int format, int width, int height) {
            if (resumed && width > 0 && height > 0) {
                GameRefresh.request(DxvkCheckActivity.this,
                        holder.getSurface(), targetFps);
                suspendSurface(false);
            }
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            suspendSurface(true);
        }
    };

    /**
     * The 50 ms loop on the pad's handler. A clip name from takeMovie is played when ClipBank
     * knows it and no skip is pending. A movie ends when the scene has MAIN_MENU set and LOADING
     * clear, or when playback finishes. For example, scene 8 ends it, while scene 24 does not
     * unless the movie has finished.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (pad == null || isFinishing() || isDestroyed()) return;
            String finished = takeMovie();
            int targetScene = scene();
            if (finished != null) {
                closeMovie();
                if (!skip.pending() && ClipBank.find(finished) != null) {
                    movie = new LevelVideo(DxvkCheckActivity.this, mLayout,
                            getIntent().getStringExtra(RuntimeCheckActivity.GAME_DIR), finished);
                    movie.start();
                }
            }
            if (movie != null) {
                boolean ended = (targetScene & MenuInput.MAIN_MENU) != 0
                        && (targetScene & MenuInput.LOADING) == 0
                        || movie.finished();
                if (ended) {
                    // Only a movie that played to completion during loading queues a continuation.
                    if (movie.completedNormally()
                            && LevelSkip.loading(targetScene)) {
                        skip.request(targetScene);
                    }
                    closeMovie();
                }
            }
            if (targetScene != sceneState) {
                // Input is reset only when the menu changed, so moving within one menu keeps the
                // pointer.
                if (!MenuInput.sameMenu(sceneState, targetScene)) resetInput();
                sceneState = targetScene;
                if (MenuInput.playing(targetScene) && targetFps >= 60 && resumed) {
                    GameRefresh.request(DxvkCheckActivity.this,
                            mSurface.getHolder().getSurface(), targetFps);
                }
                Log.i("HRControls", "scene=" + targetScene);
            }
            if (!LevelSkip.loading(targetScene)) hideSkipMessage();
            // skip.tick decides, from the scene and the uptime, when to continue; that is allowed
            // only with resume and focus and no video. The ENTER pulse is sent only if native is
            // still in the scene seen at the start of this tick.
            boolean continuation = skip.tick(targetScene,
                    SystemClock.uptimeMillis(), resumed && hasWindowFocus()
                            && movie == null && startupVideo == null);
            if (continuation && scene() == targetScene) {
                Log.i("HRControls",
                        "Continuing level load, scene=" + targetScene);
                press(MenuInput.ENTER);
            }
            updateControls();
            // Reschedules itself; onDestroy removes it from the pad's queue.
            pad.postDelayed(this, 50);
        }
    };

    /**
     * Entry points into the native engine; all are static and take no activity reference.
     */
    private static native void input(int key, int down, int utf16);
    private static native int scene();
    private static native void setMouseCapture(boolean enabled);
    private static native void skipLoadingMovie();
    private static native String takeMovie();
    private static native void suspendSurface(boolean suspended);
    private static native void setLighting(int mode);
}
