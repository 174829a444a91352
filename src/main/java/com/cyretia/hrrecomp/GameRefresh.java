/*
 * Chooses the frame-rate cap and asks the display for a matching refresh rate. limit uses the
 * saved "fps" preference, forces 60 when the smooth60 preference is on, and otherwise falls back
 * to 120 or 60 depending on what the display offers. request takes the highest supported rate at
 * the current resolution that does not exceed the cap. It sets that rate as the window's preferred
 * mode and rate, and on newer Android versions also hints the surface.
 */
package com.cyretia.hrrecomp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

final class GameRefresh {
    /**
     * Returns the highest refresh rate at the current physical resolution that exceeds target by
     * no more than 0.5 Hz, or 0 if none does; with modes of 60 and 120 and a target of 90, it
     * returns 60.
     */
    private static float supported(Activity activity, int target) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        float best = 0f;
        for (Display.Mode candidate : display.getSupportedModes()) {
            if (candidate.getPhysicalWidth() != current.getPhysicalWidth()
                    || candidate.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            float rate = candidate.getRefreshRate();
            if (rate <= target + 0.5f && rate > best) best = rate;
        }
        return best;
    }

    /**
     * SOC_MODEL exists only from Android 12, so older devices pass an empty string.
     */
    static boolean smoothDefault() {
        return EngineLaunch.preferSmooth60(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "",
                Build.MODEL);
    }

    static boolean smooth(SharedPreferences preferences) {
        return preferences.getBoolean("smooth60", smoothDefault());
    }

    static String height(SharedPreferences preferences) {
        return EngineLaunch.scenePreset(smooth(preferences),
                preferences.getString("height", "720"));
    }

    /**
     * Gives "120" only when the display has a mode of at least 119.5 Hz at the current resolution.
     */
    static String defaultLimit(Activity activity) {
        return supported(activity, 120) >= 119.5f ? "120" : "60";
    }

    /**
     * smooth60 pins the cap at 60, and any saved value outside the listed ones also gives 60; "0"
     * returns 0, which request ignores.
     */
    static int limit(Activity activity, SharedPreferences preferences) {
        if (smooth(preferences)) return 60;
        String saved = preferences.getString("fps", null);
        if (saved == null) saved = defaultLimit(activity);
        switch (saved) {
            case "0":
            case "30":
            case "45":
            case "60":
            case "90":
            case "120":
                return Integer.parseInt(saved);
            default:
                return 60;
        }
    }

    static void request(Activity activity, Surface surface, int limit) {
        // Caps under 60, including 0, leave the display untouched.
        if (limit < 60 || surface == null || !surface.isValid()) return;
        float target = supported(activity, limit);
        // The rate found must be near the cap: at least 59.5 for a cap of 60, otherwise at least
        // 89.5. A cap of 120 on a 60/90 display gets 90 and continues, while a cap of 90 on a
        // 60-only display gets 60 and returns.
        if (target < (limit == 60 ? 59.5f : 89.5f)) return;

        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        int switchMode = 0;
        // Stops early when the current mode already matches, so no mode switch is requested;
        // otherwise the last matching mode wins, and 0 stays when none matches.
        for (Display.Mode candidate : display.getSupportedModes()) {
            if (candidate.getPhysicalWidth() == current.getPhysicalWidth()
                    && candidate.getPhysicalHeight() == current.getPhysicalHeight()
                    && Math.abs(candidate.getRefreshRate() - target) < 0.1f) {
                switchMode = candidate.getModeId();
                if (switchMode == current.getModeId()) break;
            }
        }
        // Window attributes are reapplied only when the preferred mode or rate actually changes.
        if (Math.abs(params.preferredRefreshRate - target) > 0.1f
                || params.preferredDisplayModeId != switchMode) {
            params.preferredDisplayModeId = switchMode;
            params.preferredRefreshRate = target;
            window.setAttributes(params);
        }
        // Surface.setFrameRate exists from Android 11; a rejected request is logged rather than
        // thrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                surface.setFrameRate(target, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            } catch (IllegalArgumentException | IllegalStateException error) {
                Log.w("HRControls", "Display did not accept refresh request", error);
            }
        }
        Log.i("HRControls", "fps cap=" + limit + " refresh request=" + target
                + " display=" + activity.getWindowManager().getDefaultDisplay().getRefreshRate());
    }
}
