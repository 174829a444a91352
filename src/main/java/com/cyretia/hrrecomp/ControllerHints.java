/*
 * Keeps track of the active input device, takes its controller family from Gamepad.family using
 * the style preference and the device's vendor and name, and pushes state to native code. report
 * sends scaled buttons, triggers and sticks. destroy sends family 0 and idle sends the negated
 * family, each with zeroed inputs.
 */
package com.cyretia.hrrecomp;

import android.content.SharedPreferences;
import android.view.InputDevice;

/** Per-device controller family selection plus stick sensitivity preference. */
final class ControllerHints {
    private final String preference;
    private final float sensitivity;
    private int family;
    private int current = -1;

    ControllerHints(SharedPreferences prefs) {
        preference = prefs.getString("controllerStyle", "auto");
        // padSens is a percentage string, so "150" gives 1.5; it scales only the right stick, and
        // a non-numeric value throws NumberFormatException.
        sensitivity = Integer.parseInt(prefs.getString("padSens", "100")) / 100f;
    }

    private void select(int deviceId) {
        // The family is looked up only when the device id changes. A device that no longer exists
        // gets vendor 0 and an empty name.
        if (current == deviceId) return;
        current = deviceId;
        InputDevice dev = InputDevice.getDevice(current);
        family = Gamepad.family(
                preference,
                dev == null ? 0 : dev.getVendorId(),
                dev == null ? "" : dev.getName());
    }

    void active(int deviceId) {
        // A negative id is treated as no device, and the native state is cleared.
        if (current == deviceId) return;
        if (deviceId < 0) { destroy(); return; }
        select(deviceId);
        nativeState(family, 0, 0, 0, 0, 0, 0, 0);
    }

    int family() { return family; }

    void idle() {
        if (current >= 0) nativeState(-family, 0, 0, 0, 0, 0, 0, 0);
    }

    void destroy() {
        if (current >= 0) nativeState(0, 0, 0, 0, 0, 0, 0, 0);
        current = -1;
    }

    boolean report(
            int deviceId, int buttons,
            float leftX, float leftY, float rightX, float rightY,
            float leftTrigger, float rightTrigger) {
        if (deviceId < 0) return false;
        select(deviceId);
        // Triggers in 0..1 become 0..255; 0.5 rounds to 128. The Y axes are negated, because
        // Android reports down as positive.
        return nativeState(
                family, buttons,
                Math.round(leftTrigger * 255.0f), Math.round(rightTrigger * 255.0f),
                Gamepad.axis(leftX), Gamepad.axis(-leftY),
                Gamepad.axis(rightX * sensitivity), Gamepad.axis(-rightY * sensitivity));
    }

    private static native boolean nativeState(
            int family, int buttons, int leftTrigger, int rightTrigger,
            int leftX, int leftY, int rightX, int rightY);
}
