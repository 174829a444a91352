/*
 * Parses a game log line by line into frame-rate totals and formats them as one Russian summary
 * paragraph. read feeds every line to accept on a fresh instance, then calls summary once, so all
 * state lives in instance fields and depends on the order of the log. Stream lines add up the data
 * inflated in the first frames after entering a level. Frame-window lines add frame counts,
 * elapsed time and slow-frame counts, and track runs of consecutive windows below a floor. summary
 * derives average FPS, the slow-frame share and the longest run, then picks one hint from CPU
 * versus native time in slow windows.
 */
package com.cyretia.hrrecomp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Player-facing frame-rate summary.
 *
 * <p>Reads the game log's frame and stream lines and turns them into
 * one plain-Russian paragraph: the average, how often a frame took
 * longer than 20 ms, and the longest <i>sustained</i> slow span. A
 * span only counts once it covers at least two consecutive slow
 * windows, so a single long frame does not show up in this figure.
 */
final class FrameReport {

    private static final Locale RU = new Locale("ru");

    /**
     * The bounded digit counts keep every group within int or long range for parsing, and the
     * trailing space-or-end group makes over20 match only as a whole field.
     */
    private static final Pattern WINDOW = Pattern.compile(
            "\\[frames\\] n=(\\d{1,5}) target=(\\d{1,3}) elapsed_us=(\\d{1,12}) .*?\\bover20=(\\d{1,5})(?: |$)");

    private static final Pattern TIMES = Pattern.compile(
            "\\bcpu_us=(\\d{1,9}) native_us=(\\d{1,9})(?: |$)");

    private static final Pattern STREAM = Pattern.compile(
            "\\[stream\\] frame (\\d{1,9}) reads \\d+ inflate (\\d{1,6}(?:[.,]\\d{1,3})?) MiB");

    private static final int SMOOTH_MIN_FPS = 50;

    private long frames;
    private long elapsed;
    private long slow;
    private int limit;
    /**
     * run holds the summed microseconds of consecutive slow windows and runWindows counts them;
     * both are cleared by a fast window, a change of target or a stream frame 1.
     */
    private long run;
    private int runWindows;
    private long longest;
    private int threshold;
    private long cpu;
    private long present;

    /**
     * entryMiB sums MiB from stream frames up to 120 since the last accepted window; slowEntryMiB
     * keeps the largest such sum that came right before a slow window.
     */
    private double entryMiB;
    private double slowEntryMiB;

    /** Build the summary text from a game log. */
    static String read(File frameLog) {
        if (frameLog == null) {
            return "Журнал игры пока недоступен.";
        }
        FrameReport report = new FrameReport();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(frameLog), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                report.accept(line);
            }
        } catch (IOException | SecurityException e) {
            return "Журнал игры пока недоступен. Запусти игру и войди на уровень.";
        }
        return report.summary();
    }

    private void resetRun() {
        run = 0L;
        runWindows = 0;
    }

    private void accept(String line) {
        if (line.contains("[stream]")) {
            Matcher s = STREAM.matcher(line);
            if (s.find()) {
                int frame = Integer.parseInt(s.group(1));
                if (frame == 1) {
                    resetRun();
                    entryMiB = 0.0;
                }
                if (frame <= 120) {
                    entryMiB += Double.parseDouble(s.group(2).replace(',', '.'));
                }
            }
            return;
        }
        if (!line.contains("[frames]")) {
            return;
        }
        Matcher m = WINDOW.matcher(line);
        if (!m.find()) {
            return;
        }
        int n = Integer.parseInt(m.group(1));
        int target = Integer.parseInt(m.group(2));
        long elapsedUs = Long.parseLong(m.group(3));
        int over20 = Integer.parseInt(m.group(4));
        // Skips empty or self-contradicting windows, such as more slow frames than frames or under
        // 20 ms per slow frame; this also keeps elapsed above zero for the division in summary.
        if (n == 0 || elapsedUs == 0 || over20 > n || elapsedUs < 20000L * over20) {
            return;
        }
        frames += n;
        elapsed += elapsedUs;
        slow += over20;
        // A new limit changes the floor, so a run measured against the old floor ends here.
        if (target != limit) {
            resetRun();
        }
        limit = target;
        // A window is slow when it runs below 80% of the target (60 FPS without a limit).
        int shown = target > 0 ? target : 60;
        int floor = shown * 4 / 5;
        // Integer form of n / seconds < floor. Example: target 60 gives floor 48; 40 frames in
        // 1,000,000 us gives 40,000,000 < 48,000,000, so the window is slow.
        if (1_000_000L * n < floor * elapsedUs) {
            run += elapsedUs;
            runWindows++;
            // The first slow window only starts a run, but its time is already in run when the
            // second window records it.
            if (runWindows >= 2 && run > longest) {
                longest = run;
                threshold = floor;
            }
            slowEntryMiB = Math.max(slowEntryMiB, entryMiB);
            Matcher t = TIMES.matcher(line);
            if (t.find()) {
                // Per-window times are weighted by frame count, and only slow windows add to them.
                cpu += Long.parseLong(t.group(1)) * n;
                present += Long.parseLong(t.group(2)) * n;
            }
        } else {
            resetRun();
        }
        // Clearing here limits the entry sum to stream lines logged since the previous accepted
        // window.
        entryMiB = 0.0;
    }

    private String summary() {
        if (frames == 0) {
            return "Пока нет замеров. Поиграй на уровне хотя бы 120 кадров и вернись в лаунчер.";
        }
        double fps = 1e6 * frames / elapsed;
        double longPct = 100.0 * slow / frames;
        String modeText = limit > 0
                ? "Лимит " + limit + " FPS."
                : "Без лимита.";
        StringBuilder out = new StringBuilder();
        out.append(String.format(RU,
                "За %.1f с игры в среднем %.1f FPS. %s\nДольше 20 мс — %.1f %% из %d кадров.",
                elapsed / 1e6, fps, modeText, longPct, frames));
        // Limits under SMOOTH_MIN_FPS get a note that many long frames are expected.
        if (limit > 0 && limit < SMOOTH_MIN_FPS) {
            out.append(" При таком лимите это ожидаемо.");
        }
        if (longest > 0) {
            out.append(String.format(RU,
                    "\nСамая долгая серия замеров ниже %d FPS длилась %.1f с.",
                    threshold, longest / 1e6));
        }
        if (slowEntryMiB >= 8.0) {
            out.append(String.format(RU,
                    "\nВо время просадки при входе на уровень распаковано %.0f МиБ данных.",
                    slowEntryMiB));
        }
        // One side must exceed the other by more than 1.5 times; with cpu 10 and present 16 the
        // output hint wins, otherwise the entry-data hint may apply.
        if (longest > 0 && present > 1.5 * cpu) {
            out.append("\nВ медленных кадрах больше времени занимал вывод изображения. Попробуй снизить разрешение.");
        } else if (longest > 0 && cpu > 1.5 * present) {
            out.append("\nБольше времени уходило на подготовку кадров. Попробуй профиль «Скорость» и меньший лимит FPS.");
        } else if (slowEntryMiB >= 8.0) {
            out.append("\nСравни с повторным запуском того же уровня.");
        }
        return out.toString();
    }
}
