/*
 * Keeps the input state that is polled later: one bit per virtual-key code, the last reported
 * mouse button mask, and summed relative mouse motion. onKey and onCapturedPointer write this
 * state, while isDown and consumeMouseDelta read it. In isDown, codes 1, 2 and 4 map to mouse
 * buttons and 0x10 means either Shift.
 */
package com.cyretia.hrrecomp;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.BitSet;

/**
 * Translates Android key and captured mouse events into Windows virtual-key state.
 * Mouse deltas are accumulated until they are consumed.
 */
final class PcInput {

    /**
     * 256 bits cover every code virtualKey can return; the largest is 0xa1.
     */
    private final BitSet held = new BitSet(256);
    private float deltaX, deltaY;
    private int mouseButtons;

    /**
     * Returns false for unmapped keys and ACTION_MULTIPLE so the caller can pass them on. Any
     * action other than DOWN clears the bit, and auto-repeat DOWNs just set it again.
     */
    boolean onKey(KeyEvent event) {
        int vk = virtualKey(event.getKeyCode());
        if (vk == 0 || event.getAction() == KeyEvent.ACTION_MULTIPLE) return false;
        held.set(vk, event.getAction() == KeyEvent.ACTION_DOWN);
        return true;
    }

    boolean onCapturedPointer(MotionEvent motion) {
        if (!motion.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)
                && !motion.isFromSource(InputDevice.SOURCE_MOUSE)) return false;
        // Cancel drops the buttons but keeps unread motion.
        if (motion.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mouseButtons = 0;
            return true;
        }
        // Relative-source events already carry deltas in x and y. Plain mouse events carry them on
        // the relative axes.
        if (motion.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) {
            // Deltas add up between polls: moves of 3 and then -1 read back as 2.
            deltaX += motion.getX();
            deltaY += motion.getY();
        } else {
            deltaX += motion.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
            deltaY += motion.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
        }
        // The whole mask is replaced, so a release shows up with the next event.
        mouseButtons = motion.getButtonState();
        return true;
    }

    boolean isDown(int code) {
        return switch (code) {
            case 0x01 -> (mouseButtons & MotionEvent.BUTTON_PRIMARY) != 0;
            case 0x02 -> (mouseButtons & MotionEvent.BUTTON_SECONDARY) != 0;
            case 0x04 -> (mouseButtons & MotionEvent.BUTTON_TERTIARY) != 0;
            case 0x10 -> held.get(0xa0) || held.get(0xa1);
            default -> held.get(code);
        };
    }

    /**
     * Reads and clears the motion, so each movement is returned to exactly one caller.
     */
    float[] consumeMouseDelta() {
        float[] result = {deltaX, deltaY};
        clearMouse();
        return result;
    }

    void clearMouse() {
        deltaX = deltaY = 0f;
    }

    void reset() {
        held.clear();
        mouseButtons = 0;
        clearMouse();
    }

    /**
     * Letters and digits map to their ASCII codes: KEYCODE_C gives 'A' + 2 = 67. Keys not listed
     * return 0, which onKey treats as unmapped.
     */
    static int virtualKey(int android) {
        if (android >= KeyEvent.KEYCODE_A && android <= KeyEvent.KEYCODE_Z) {
            return 'A' + android - KeyEvent.KEYCODE_A;
        }
        if (android >= KeyEvent.KEYCODE_0 && android <= KeyEvent.KEYCODE_9) {
            return '0' + android - KeyEvent.KEYCODE_0;
        }
        return switch (android) {
            case KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> 13;
            case KeyEvent.KEYCODE_SPACE -> 32;
            case KeyEvent.KEYCODE_ESCAPE -> 27;
            case KeyEvent.KEYCODE_MOVE_HOME -> 36;
            case KeyEvent.KEYCODE_MOVE_END -> 35;
            case KeyEvent.KEYCODE_DEL -> 8;
            case KeyEvent.KEYCODE_FORWARD_DEL -> 46;
            case KeyEvent.KEYCODE_SHIFT_LEFT -> 0xa0;
            case KeyEvent.KEYCODE_SHIFT_RIGHT -> 0xa1;
            case KeyEvent.KEYCODE_DPAD_LEFT -> 37;
            case KeyEvent.KEYCODE_DPAD_UP -> 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> 39;
            case KeyEvent.KEYCODE_DPAD_DOWN -> 40;
            default -> 0;
        };
    }
}
