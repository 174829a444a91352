/*
 * Feeds Android gamepad and joystick events into a Gamepad and keeps track of which controller is
 * in use. key maps button key codes to Gamepad.Button and motion reads the sticks, hat and
 * triggers; both report a newly active device through onDevice and return true when the event is
 * taken, so other input still reaches SDL. While the Gamepad is ticking, tick runs every 16 ms on
 * the touch pad's handler. scan picks up controllers that are already connected, and a listener
 * on the InputManager reports -1 when the active one is removed.
 */
package com.cyretia.hrrecomp;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.function.IntConsumer;

final class GamepadInput implements InputManager.InputDeviceListener {
    private static final int TICK_MS = 16;

    private final TouchPad pad;
    private final Gamepad gamepad;
    private final IntConsumer onDevice;
    private final boolean enabled;
    private final InputManager manager;
    /**
     * Active device id, -1 for none; mode mirrors what was last handed to Gamepad.mode.
     */
    private int device = -1;
    private int mode = Gamepad.OFF;
    private boolean ticking;

    /**
     * Reposts itself while the Gamepad has a held direction or a right stick velocity.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            gamepad.tick(SystemClock.uptimeMillis());
            ticking = gamepad.ticking();
            if (ticking) pad.postDelayed(this, TICK_MS);
        }
    };

    GamepadInput(TouchPad pad, Gamepad gamepad, IntConsumer onDevice, boolean enabled) {
        this.pad = pad;
        this.gamepad = gamepad;
        this.onDevice = onDevice;
        this.enabled = enabled;
        manager = pad.getContext().getSystemService(InputManager.class);
        if (enabled && manager != null) manager.registerInputDeviceListener(this, null);
    }

    private static boolean isPad(int sources) {
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * The first connected gamepad or joystick becomes the active device.
     */
    void scan() {
        if (!enabled || device >= 0) return;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev != null && !dev.isVirtual() && isPad(dev.getSources())) {
                use(id);
                return;
            }
        }
    }

    private void use(int id) {
        if (device == id) return;
        device = id;
        onDevice.accept(id);
    }

    void mode(int next) {
        mode = next;
        gamepad.mode(next);
        follow();
    }

    private static Gamepad.Button button(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return Gamepad.Button.A;
            case KeyEvent.KEYCODE_BUTTON_B: return Gamepad.Button.B;
            case KeyEvent.KEYCODE_BUTTON_X: return Gamepad.Button.X;
            case KeyEvent.KEYCODE_BUTTON_Y: return Gamepad.Button.Y;
            case KeyEvent.KEYCODE_BUTTON_L1: return Gamepad.Button.LB;
            case KeyEvent.KEYCODE_BUTTON_R1: return Gamepad.Button.RB;
            case KeyEvent.KEYCODE_BUTTON_L2: return Gamepad.Button.LT;
            case KeyEvent.KEYCODE_BUTTON_R2: return Gamepad.Button.RT;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return Gamepad.Button.L3;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return Gamepad.Button.R3;
            case KeyEvent.KEYCODE_DPAD_UP: return Gamepad.Button.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return Gamepad.Button.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return Gamepad.Button.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return Gamepad.Button.RIGHT;
            case KeyEvent.KEYCODE_BUTTON_START: return Gamepad.Button.START;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return Gamepad.Button.SELECT;
            default: return null;
        }
    }

    /**
     * Key repeats are taken without effect, since Gamepad repeats menu directions itself. In OFF
     * nothing is taken, so the event goes on to SDL.
     */
    boolean key(KeyEvent event) {
        Gamepad.Button button = button(event.getKeyCode());
        if (!enabled || mode == Gamepad.OFF || button == null || !isPad(event.getSource())) {
            return false;
        }
        if (event.getRepeatCount() > 0) return true;
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return true;
        if (action == KeyEvent.ACTION_DOWN) use(event.getDeviceId());
        gamepad.key(button, action == KeyEvent.ACTION_DOWN, event.getEventTime());
        follow();
        return true;
    }

    /**
     * Triggers are read from LTRIGGER/RTRIGGER, or from BRAKE/GAS on pads that use those axes.
     * Motion that leaves every stick and trigger at rest does not take over the active device.
     */
    boolean motion(MotionEvent event) {
        if (!enabled || mode == Gamepad.OFF || !isPad(event.getSource())
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        boolean active = gamepad.axes(
                event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
                event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ),
                event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                        event.getAxisValue(MotionEvent.AXIS_BRAKE)),
                Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                        event.getAxisValue(MotionEvent.AXIS_GAS)),
                event.getEventTime());
        if (active) use(event.getDeviceId());
        follow();
        return true;
    }

    /**
     * Starts the tick loop when the Gamepad has work for it; the loop stops itself.
     */
    private void follow() {
        if (ticking || !gamepad.ticking()) return;
        ticking = true;
        pad.postDelayed(tick, TICK_MS);
    }

    void reset() {
        pad.removeCallbacks(tick);
        ticking = false;
        gamepad.reset();
    }

    /**
     * Drops held state and forgets the active device, so the pad's next input reports it again.
     */
    void idle() {
        gamepad.reset();
        device = -1;
    }

    int device() { return device; }

    void destroy() {
        reset();
        if (enabled && manager != null) manager.unregisterInputDeviceListener(this);
    }

    @Override public void onInputDeviceAdded(int id) {}

    @Override public void onInputDeviceChanged(int id) {}

    @Override public void onInputDeviceRemoved(int id) {
        if (id != device) return;
        reset();
        device = -1;
        onDevice.accept(-1);
    }
}
