/*
 * Finds a folder holding the game's data archives and a matching executable, checks the executable
 * by size and SHA-256, copies it in, and writes or removes a generated autoexec.cfg. scan walks
 * candidate folders in a fixed priority order: the user-selected folder, the shared "game" folder
 * under the external root, the sdcard root, then completed private imports with the newest first.
 * It fills a Selection from those folders. A folder counts as having an archive only when
 * missing() finds a regular, non-symlink file with at least one readable byte. configureDisplay
 * overwrites or deletes autoexec.cfg only when its bytes equal one of the configs displayConfig
 * itself builds.
 */
package com.cyretia.hrrecomp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

final class GameFiles {
    static final String EXE = "hr.Win32.exe";
    static final String SHA256 = "cffb6ec191d1bee8bcc68936f2559c9598b4be50e3eea3dc663a104a8d00250c";
    static final String NEED_EXE = "Нужен hr.Win32.exe из твоей копии Hard Reset Redux для Steam 1.1.3.0. Скопируй его в одну папку с архивами pc_arch_*.bin и выбери эту папку.";
    /**
     * Exact byte size the executable must have; verifyExe checks it before hashing, so a
     * wrong-sized file is rejected without reading it through.
     */
    static final long EXE_SIZE = 8_738_304L;
    /**
     * Size and hash that identify a known incompatible build of the executable, which verifyExe
     * reports with its own message instead of the generic size error.
     */
    static final long GOG_EXE_SIZE = 8_701_952L;
    static final String GOG_SHA256 = "bcbc8f74b78d0b3eca945ba779e3d971b75505fde7cc557e12e5a119bc6cbe8e";

    /**
     * Archives that must all be present for a folder to count as holding the game; scan, find and
     * findGame test only these.
     */
    private static final String[] CORE = {
            "pc_arch_level11.bin", "pc_arch_level2.bin", "pc_arch_low3.bin",
            "pc_arch_low3b.bin", "pc_arch_low4.bin", "pc_arch_mid1.bin",
            "pc_arch_mid3.bin", "pc_arch_scripts.bin"
    };

    /**
     * Add-on archives, checked only by missingArchives and missingDlcArchives, so a folder lacking
     * them can still be selected.
     */
    private static final String[] DLC = {
            "pc_arch_dlc0_hall_surv.bin", "pc_arch_dlc0_pad_surv.bin",
            "pc_arch_dlc1_boss_arena.bin", "pc_arch_dlc1_boss_arena_surv.bin",
            "pc_arch_dlc1_crusher.bin", "pc_arch_dlc1_factory.bin",
            "pc_arch_dlc1_factory_inside.bin", "pc_arch_dlc1_factory_inside_surv.bin",
            "pc_arch_dlc1_junkyard.bin"
    };

    /**
     * CORE followed by DLC, so missingArchives lists missing core names before add-on names.
     */
    private static final String[] REQUIRED = concat(CORE, DLC);
    /**
     * Subfolder names searched under the external root; defaultDirectory uses the first entry.
     */
    private static final String[] COMMON = {"game"};

    /**
     * Builds a new array holding a's elements followed by b's, leaving both inputs untouched.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static List<File> sharedDirectories(File root) {
        List<File> directories = new ArrayList<>();
        for (String name : COMMON) directories.add(new File(root, name));
        return directories;
    }

    /**
     * Accepts only the exact executable name or a whole name of the form pc_arch_<letters, digits,
     * _, ., -> .bin, so "pc_arch_mid1.bin" passes, "pc_arch_.bin" fails because the middle part
     * needs at least one character, and any name with a slash fails.
     */
    static boolean importable(String name) {
        return name != null && (name.equals(EXE)
                || name.matches("pc_arch_[A-Za-z0-9_.-]+[.]bin"));
    }

    /**
     * Works on names alone without touching the filesystem: every CORE name absent from the set is
     * kept, so a set holding only "pc_arch_level2.bin" leaves seven names.
     */
    static List<String> missingCoreNames(Set<String> names) {
        List<String> missing = new ArrayList<>(Arrays.asList(CORE));
        missing.removeAll(names);
        return missing;
    }

    static File defaultDirectory(File root) {
        return new File(root, COMMON[0]);
    }

    /**
     * Returns the first candidate with every core archive, whether or not it has a valid
     * executable, or null when no candidate qualifies.
     */
    static File find(File selectedTree, File sdcardRoot, File externalRoot) {
        return findDirectory(selectedTree, sdcardRoot, externalRoot,
                candidate -> missingCoreArchives(candidate).isEmpty());
    }

    /**
     * Unlike find, this needs core archives and a verified executable in the same folder, and
     * private imports are skipped because null is passed for them.
     */
    static File findGame(File selectedTree, File sdcardRoot, File externalRoot) {
        return scan(selectedTree, sdcardRoot, externalRoot, null).game;
    }

    /**
     * Collects hr-import-* entries that are real directories, not symlinks, and contain a regular
     * .ready marker; returns an empty list when the root is null or cannot be listed.
     */
    static List<File> completedImports(File privateRoot) {
        List<File> roots = new ArrayList<>();
        if (privateRoot == null) return roots;
        File[] found = privateRoot.listFiles(file ->
                file.getName().startsWith("hr-import-")
                        && Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                        && Files.isRegularFile(file.toPath().resolve(".ready"),
                        LinkOption.NOFOLLOW_LINKS));
        // listFiles gives null when the path is not a readable directory.
        if (found != null) {
            // The arguments are swapped inside the comparator so the newest modification time
            // sorts first.
            Arrays.sort(found, (left, right) -> Long.compare(right.lastModified(),
                    left.lastModified()));
            roots.addAll(Arrays.asList(found));
        }
        return roots;
    }

    static Selection scan(File selected, File sdcard, File external, File privateImport) {
        // The insertion-ordered set keeps the priority order and checks a folder reached by two
        // routes only once.
        Set<File> candidates = new LinkedHashSet<>();
        if (selected != null) candidates.add(selected);
        candidates.addAll(sharedDirectories(external));
        if (sdcard != null) candidates.add(sdcard);
        candidates.addAll(completedImports(privateImport));

        Selection selection = new Selection();
        for (File candidate : candidates) {
            boolean hasCore = missingCoreArchives(candidate).isEmpty();
            // The first folder with core archives is remembered even if its executable later
            // fails, so archives can be reported apart from the executable.
            if (hasCore && selection.archives == null) selection.archives = candidate;

            // Folders with no executable file are skipped before any hashing.
            if (!new File(candidate, EXE).isFile()) continue;
            String problem;
            try {
                problem = verifyExe(candidate);
            } catch (IOException | SecurityException e) {
                // A read failure becomes a message instead of aborting the scan of the remaining
                // folders.
                problem = "Не удалось прочитать hr.Win32.exe. Проверь доступ к папке.";
            }
            if (problem != null) {
                // Only the first problem is kept, and only for a folder that has core archives or
                // that the user picked, so a bad executable in an archive-less import stays
                // silent.
                if (selection.problem == null && (hasCore || candidate.equals(selected))) {
                    selection.problem = problem;
                }
                continue;
            }

            // The earliest verified executable is kept even when its folder lacks archives.
            if (selection.executable == null) selection.executable = candidate;
            if (!hasCore) continue;

            // A folder with both parts overrides earlier partial results, clears any recorded
            // problem and ends the scan.
            selection.executable = candidate;
            selection.archives = candidate;
            selection.game = candidate;
            selection.problem = null;
            break;
        }
        return selection;
    }

    /**
     * Reads the file in 64 KiB chunks so it is never held whole in memory, then returns 64
     * lowercase hex characters.
     */
    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            // Masking with 255 turns the signed byte into 0 to 255, so a byte of -1 prints as
            // "ff".
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is treated as unreachable.
            throw new IllegalStateException(e);
        }
    }

    static boolean matchesBuild(File folder) throws IOException {
        return verifyExe(folder) == null;
    }

    /**
     * Returns null when the executable matches, otherwise a message for the user, checking from
     * cheapest to costliest: a regular non-symlink file, then the exact size, then the full
     * SHA-256.
     */
    static String verifyExe(File folder) throws IOException {
        File candidate = new File(folder, EXE);
        long size = candidate.length();
        if (!Files.isRegularFile(candidate.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return NEED_EXE;
        }
        if (size != EXE_SIZE) {
            // A file with the incompatible build's size is hashed to tell that build apart from a
            // file that merely has the wrong size.
            if (size == GOG_EXE_SIZE && GOG_SHA256.equals(sha256(candidate))) {
                return "Этот hr.Win32.exe из GOG несовместим с портом. " + NEED_EXE;
            }
            return "Неверный размер hr.Win32.exe (" + size + " байт, ожидается " + EXE_SIZE
                    + "). " + NEED_EXE;
        }

        // The full hash is computed only once the size already matches.
        String actual = sha256(candidate);
        return SHA256.equals(actual) ? null
                : "SHA-256 hr.Win32.exe не совпадает. " + NEED_EXE + "\nSHA-256 файла\n" + actual + "\nОжидается\n" + SHA256;
    }

    /**
     * CREATE_NEW makes the copy fail if an executable is already present, and the finished file is
     * verified before returning. A copy that fails after creating the file removes it again.
     */
    static void copyExecutable(InputStream source, File game) throws IOException {
        if (source == null) throw new IOException(NEED_EXE);
        Path target = game.toPath().resolve(EXE);
        byte[] buffer = new byte[65536];
        long total = 0;
        OutputStream out = Files.newOutputStream(target,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            try (out) {
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // Interruption is checked between chunks, so a cancelled import thread stops
                    // partway through the copy.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Импорт отменён.");
                    }
                    total += read;
                    // The running total is checked before writing, so a chunk that would push the
                    // file past EXE_SIZE is never written.
                    if (total > EXE_SIZE) throw new IOException("Слишком большой " + EXE + ". " + NEED_EXE);
                    out.write(buffer, 0, read);
                }
            }
            // Verification runs after the output stream is closed, so the hash covers all written
            // bytes.
            String problem = verifyExe(game);
            if (problem != null) throw new IOException(problem);
        } catch (IOException | RuntimeException fail) {
            Files.deleteIfExists(target);
            throw fail;
        }
    }

    /**
     * Passes enabled as the offline flag, with stock mode and no flashlight bind.
     */
    static void configureOffline(File game, boolean enabled) throws IOException {
        configureDisplay(game, enabled, "stock");
    }

    /**
     * Builds an ASCII config with CRLF line endings that always starts with "s_use_steam 0".
     * stable adds five settings, fast adds eleven, and smooth60 adds those eleven plus
     * r_texture_quality 1. Any other mode, including stock, adds nothing, and enable appends the
     * flashlight bind.
     */
    private static byte[] displayConfig(String mode, boolean enable) {
        boolean smooth = "smooth60".equals(mode);
        String body = "s_use_steam 0\r\n";
        if (smooth) {
            body += "r_ssao_temporal_enabled 0\r\n" +
                    "pp_film_grain_enable 0\r\n" +
                    "pp_ca_enable 0\r\n" +
                    "pp_color_grading_enable 0\r\n" +
                    "r_animatix_text_partial_clear 0\r\n" +
                    "r_ssao 0\r\n" +
                    "pp_dof_enable 0\r\n" +
                    "pp_sun_shafts_enable 0\r\n" +
                    "r_shadows_point 0\r\n" +
                    "r_shadows_spot 0\r\n" +
                    "pp_radial_blur_enable 0\r\n" +
                    "r_texture_quality 1\r\n";
        } else if ("fast".equals(mode)) {
            body += "r_ssao_temporal_enabled 0\r\n" +
                    "pp_film_grain_enable 0\r\n" +
                    "pp_ca_enable 0\r\n" +
                    "pp_color_grading_enable 0\r\n" +
                    "r_animatix_text_partial_clear 0\r\n" +
                    "r_ssao 0\r\n" +
                    "pp_dof_enable 0\r\n" +
                    "pp_sun_shafts_enable 0\r\n" +
                    "r_shadows_point 0\r\n" +
                    "r_shadows_spot 0\r\n" +
                    "pp_radial_blur_enable 0\r\n";
        } else if ("stable".equals(mode)) {
            body += "r_ssao_temporal_enabled 0\r\n" +
                    "pp_film_grain_enable 0\r\n" +
                    "pp_ca_enable 0\r\n" +
                    "pp_color_grading_enable 0\r\n" +
                    "r_animatix_text_partial_clear 0\r\n";
        }
        if (enable) body += "bind +f \"flashlight_toggle\"\r\n";
        return body.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Treats bytes as generated here only when they equal one of eight configs, four modes each
     * with and without the bind; null never equals a non-null array, so null returns false.
     */
    private static boolean ours(byte[] bytes) {
        for (String mode : new String[]{"stock", "stable", "fast", "smooth60"}) {
            if (Arrays.equals(bytes, displayConfig(mode, false))
                    || Arrays.equals(bytes, displayConfig(mode, true))) return true;
        }
        return false;
    }

    static void configureDisplay(File game, boolean enabled, String mode) throws IOException {
        configureDisplay(game, enabled, mode, false);
    }

    /**
     * An existing file that was not generated here is left alone. Disabling deletes a generated
     * file. Enabling rewrites it only when its content differs.
     */
    static void configureDisplay(
            File game, boolean offline, String mode, boolean flashlight) throws IOException {
        Path overlay = game.toPath().resolve("Overlay");
        Path config = overlay.resolve("autoexec.cfg");
        byte[] replacement = displayConfig(mode, flashlight);
        if (Files.exists(config)) {
            // Symlinks, directories and files over 1024 bytes become null, which ours rejects, so
            // they are neither read whole nor replaced.
            byte[] current = Files.isRegularFile(config, LinkOption.NOFOLLOW_LINKS)
                    && Files.size(config) <= 1024 ? Files.readAllBytes(config) : null;
            if (!ours(current)) {
                // Enabling refuses to replace the user's own file and reports that it was left
                // unchanged.
                if (offline) throw new IOException(
                        "В папке настроек порта уже есть свой autoexec.cfg. Он оставлен без изменений.");
                return;
            }
            if (!offline) {
                Files.delete(config);
                return;
            }
            if (Arrays.equals(current, replacement)) return;
        }
        if (offline) {
            Files.createDirectories(overlay);
            // The content goes to a temporary file in the same folder and is then moved over the
            // config, so the config is never written in place; finally removes the temporary file
            // when the move did not happen.
            Path temporary = Files.createTempFile(overlay, "hr-offline-", ".tmp");
            try {
                Files.write(temporary, replacement);
                Files.move(temporary, config, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Tries the selected tree, the shared folders under the external root, then the sdcard root,
     * skips null entries and returns the first accepted folder or null.
     */
    private static File findDirectory(File selectedTree, File sdcardRoot,
                                      File externalRoot, Predicate<File> accepted) {
        List<File> directories = new ArrayList<>();
        directories.add(selectedTree);
        directories.addAll(sharedDirectories(externalRoot));
        directories.add(sdcardRoot);

        for (File directory : directories) {
            if (directory != null && accepted.test(directory)) return directory;
        }
        return null;
    }

    static List<String> missingArchives(File folder) {
        return missing(folder, REQUIRED);
    }

    static List<String> missingCoreArchives(File folder) {
        return missing(folder, CORE);
    }

    static List<String> missingDlcArchives(File folder) {
        return missing(folder, DLC);
    }

    /**
     * Returns the names, in array order, whose files hold no readable data.
     */
    private static List<String> missing(File folder, String[] names) {
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            if (!hasData(new File(folder, name))) missing.add(name);
        }
        return missing;
    }

    /**
     * Empty files, symlinks and unreadable files count as missing; reading a single byte shows the
     * file is readable without reading the whole archive.
     */
    private static boolean hasData(File file) {
        if (!file.isFile() || Files.isSymbolicLink(file.toPath())) return false;
        try (InputStream in = new FileInputStream(file)) {
            return in.read() != -1;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /**
     * scan's result: executable and archives are the earliest folders with a verified executable
     * and with all core archives; game is set only when one folder has both. problem holds the
     * first relevant verification message and is cleared once game is found. Any field stays null
     * when nothing qualifies.
     */
    static final class Selection {
        File executable;
        File archives;
        File game;
        String problem;
    }
}
