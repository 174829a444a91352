/*
 * Builds what the game runtime is launched with: the native library names, an argument vector,
 * environment variables, and a render size with a scene scale. mode picks the resolution from the
 * screen size and a height preset, and environment publishes it alongside the log and config
 * paths. preferSmooth60 and scenePreset together lower the preset to 540 on the matching devices.
 */
package com.cyretia.hrrecomp;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class EngineLaunch {
    static final String VERSION = "1.3.12-arm64";

    static final class Mode {
        final int width;
        final int height;
        final int scale;

        Mode(int width, int height, int scale) {
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        /**
         * scale is a percentage, truncated toward zero: a width of 1280 at 75 gives 960.
         */
        int sceneWidth() { return (int) (width * (scale * 0.01f)); }
        int sceneHeight() { return (int) (height * (scale * 0.01f)); }
    }

    static boolean preferSmooth60(String hardware, String model) {
        // null becomes "" and both strings are upper-cased, so the matches below ignore case and
        // surrounding spaces.
        final String m = model == null ? "" : model.trim().toUpperCase(Locale.ROOT);
        final String h = hardware == null ? "" : hardware.trim().toUpperCase(Locale.ROOT);
        // The patterns accept an optional vendor prefix and any trailing text after a space or
        // dash.
        return h.matches("(?:QUALCOMM[ -]+)?SM8550(?:[- ].*)?")
                || h.matches("(?:QUALCOMM[ -]+)?SNAPDRAGON 8 GEN 2(?: .*)?")
                || m.equals("23113RKC6G")
                || m.equals("POCO F6 PRO");
    }

    static String scenePreset(boolean smooth60, String configured) {
        // For example, "720" becomes "540" when smooth60 is set, while "480" is kept.
        return smooth60 && !"480".equals(configured) ? "540" : configured;
    }

    static String[] libraries() {
        return new String[] {
            "SDL2", "dxvk_dxgi", "dxvk_d3d11",
            "hr_runtime_check", "hr_dxvk_check"
        };
    }

    static String[] arguments(String gameDir, File dxvkLogDir, boolean exitAfterEntryProbe) {
        // A null game folder yields no arguments at all.
        if (gameDir == null) return new String[0];
        if (!new File(gameDir).isAbsolute()) {
            throw new IllegalArgumentException("Expected an absolute game path");
        }
        // The second argument names a subdirectory of dxvkLogDir chosen by the probe flag.
        return new String[] {
            gameDir,
            new File(dxvkLogDir, exitAfterEntryProbe ? "entry-probe" : "game-data").getAbsolutePath()
        };
    }

    /**
     * Picks a render target of at least 600 lines whose scaled scene height equals
     * the preset height, preferring the screen's aspect ratio and higher scales.
     */
    static Mode mode(int screenWidth, int screenHeight, String preset) {
        // Width is taken as the long edge exactly as passed. A non-positive dimension falls back
        // to 1280×720.
        final int longEdge = screenWidth > 0 && screenHeight > 0 ? screenWidth : 1280;
        final int shortEdge = screenWidth > 0 && screenHeight > 0 ? screenHeight : 720;
        // "0" means the screen's own short edge; any preset not listed gives 720.
        final int target = switch (preset) {
            case "0" -> shortEdge;
            case "480", "540", "720", "900", "1080" -> Integer.parseInt(preset);
            default -> 720;
        };

        final double aspect = longEdge / (double) shortEdge;
        // Keeps the logical width near 410 or more: at 16:9, 410 / 1.78 rounds up to 231, so the
        // 240 floor applies.
        final int minimumHeight = Math.max(240, (int) Math.ceil(410.0 / aspect));
        final int logicalHeight = Math.max(minimumHeight, target);
        final double idealHeight = logicalHeight;
        final int idealWidth = (int) Math.round(idealHeight * aspect);

        Mode best = null;
        double bestScore = Double.MAX_VALUE;
        // Each scale from 100% down to 40% tries four physical heights from floor(ideal / factor)
        // up. For 2400×1080 at "720", scale 100 gives 1600×720 with a score near 0.
        for (int scale = 100; scale >= 40; scale--) {
            final float factor = scale * 0.01f;
            final int firstPhysical = (int) Math.floor(idealHeight / factor);
            for (int height = firstPhysical; height <= firstPhysical + 3; height++) {
                // A candidate must have at least 600 physical lines and truncate back to exactly
                // the logical height.
                if (height < 600 || (int) (height * factor) != logicalHeight) continue;
                final double exactWidth = height * aspect;
                final int width = (int) Math.round(exactWidth);
                if (width < 1024 || width > 8192 || height > 8192) continue;
                final int logicalWidth = (int) (width * factor);
                // Costs are 3 per pixel of logical-width error, the physical width's rounding
                // error, 0.08 per percent below 100, and 0.25 if either side is odd. The strict <
                // keeps the higher scale on ties.
                final double score =
                        Math.abs(logicalWidth - idealWidth) * 3.0
                        + Math.abs(width - exactWidth)
                        + (100 - scale) * 0.08
                        + ((width | height) & 1) * 0.25;
                if (score < bestScore) {
                    bestScore = score;
                    best = new Mode(width, height, scale);
                }
            }
        }
        if (best != null) return best;
        // With no candidate, fall back to 100% scale, at least 600 lines high and at least 1024
        // wide.
        final int height = Math.max(600, (int) Math.ceil(1024.0 / aspect));
        return new Mode(Math.max(1024, (int) Math.round(height * aspect)), height, 100);
    }

    static Map<String, String> environment(
            File dxvkLogDir,
            String hudPolicy,
            String d3dOverrides,
            String scenePreset) {
        // This overload assumes a 1280×720 screen.
        return environment(dxvkLogDir, hudPolicy, d3dOverrides, scenePreset, 1280, 720);
    }

    static Map<String, String> environment(
            File dxvkLogDir,
            String hudPolicy,
            String d3dOverrides,
            String scenePreset,
            int screenWidth,
            int screenHeight) {
        final Map<String, String> environment = new LinkedHashMap<>();
        environment.put("DXVK_CONFIG_FILE", new File(dxvkLogDir, "dxvk.conf").getAbsolutePath());
        environment.put("DXVK_LOG_PATH", dxvkLogDir.getAbsolutePath());
        environment.put("DXVK_STATE_CACHE_PATH", dxvkLogDir.getAbsolutePath());
        environment.put("DXVK_HUD", hudPolicy);
        final Mode mode = mode(screenWidth, screenHeight, scenePreset);
        environment.put("HR_RENDER_WIDTH", Integer.toString(mode.width));
        environment.put("HR_RENDER_HEIGHT", Integer.toString(mode.height));
        environment.put("HR_SCENE_SCALE", Integer.toString(mode.scale));
        // An empty override string leaves the variable unset; otherwise the overrides follow a
        // fixed, quoted executable path.
        if (!d3dOverrides.isEmpty()) {
            environment.put("VOID_COMMAND_LINE",
                    "\"C:\\Games\\Hard Reset Redux\\hr.Win32.exe\" " + d3dOverrides);
        }
        return environment;
    }
}
