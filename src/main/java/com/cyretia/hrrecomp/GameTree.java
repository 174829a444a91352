/*
 * Imports a game folder the user picked through the Storage Access Framework. open lists the
 * folder's direct children and keeps the importable regular files, rejecting repeated names and
 * empty files. It takes hr.Win32.exe aside, sums the known sizes and checks that the campaign
 * archives are present. On the external storage provider it also tries to map the folder to a real
 * directory whose files all match, which sets direct. copy then writes the executable and every
 * listed file into a new temporary directory under the target and marks it with .ready only after
 * every check passes.
 */
package com.cyretia.hrrecomp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class GameTree {
    interface Progress { void report(String path, long bytes); }
    static final class Entry {
        /**
         * size is -1 when the provider gave no size; open rejects zero, so a listed size is never
         * 0.
         */
        final String name; final Uri uri; final long size;
        Entry(String name, Uri uri, long size) { this.name = name; this.uri = uri; this.size = size; }
    }

    private static final String[] COLUMNS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE
    };

    /**
     * files never contains hr.Win32.exe, which is held in executable instead.
     */
    final List<Entry> files = new ArrayList<>();
    /**
     * bytes is the sum of known file sizes plus a fixed EXE_SIZE; unknown means some size was
     * missing, so bytes is then a lower bound. previousExe is read only by copy, as the executable
     * source when the folder had none.
     */
    Entry executable; File previousExe, direct; long bytes; boolean unknown;

    static GameTree open(Context c, Uri tree, File volume) throws IOException {
        GameTree t = new GameTree();
        String id = DocumentsContract.getTreeDocumentId(tree);
        // Only the tree's direct children are listed; subfolders are not walked.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
        Set<String> seen = new HashSet<>();
        try (Cursor rows = c.getContentResolver().query(children, COLUMNS, null, null, null)) {
        if (rows == null) throw new IOException("Не удалось прочитать папку.");
        while (rows.moveToNext()) {
            String name = rows.getString(1);
            if (!GameFiles.importable(name) || DocumentsContract.Document.MIME_TYPE_DIR.equals(rows.getString(3))) continue;
            // seen also records hr.Win32.exe, so a repeated executable fails too, and the same set
            // is later checked for missing archives.
            if (!seen.add(name)) throw new IOException("Повторяется имя файла " + name);
            // A null size column becomes -1, which skips the length checks in readable and copy
            // for that file.
            long size = rows.isNull(2) ? -1 : rows.getLong(2);
            if (size == 0) throw new IOException("Пустой файл " + name);
            Entry e = new Entry(name, DocumentsContract.buildDocumentUriUsingTree(tree, rows.getString(0)), size);
            if (GameFiles.EXE.equals(name)) t.executable = e;
            else {
                if (size < 0) t.unknown = true;
                else t.bytes = Math.addExact(t.bytes, size);
                t.files.add(e);
            }
        }
        // Checked while the cursor is still open: a provider still loading may have returned only
        // part of the folder.
        if (rows.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING))
            throw new IOException("Список файлов ещё загружается. Выбери папку ещё раз.");
        }
        // Runs after the cursor is closed, so an incomplete folder fails before any path mapping
        // or copying.
        List<String> missing = GameFiles.missingCoreNames(seen);
        if (!missing.isEmpty()) throw new IOException("В папке не хватает архивов кампании.\n" + String.join("\n", missing));
        // copy starts its progress count at this same EXE_SIZE, so the reported total and bytes
        // agree.
        t.bytes = Math.addExact(t.bytes, GameFiles.EXE_SIZE);
        // A document id such as "primary:Games/HR" splits at the first colon into the volume
        // "primary" and the relative path "Games/HR".
        if (t.executable != null && "com.android.externalstorage.documents".equals(tree.getAuthority())) {
            int semi = id.indexOf(':');
            if (semi > 0) {
                String vol = id.substring(0, semi);
                // The given root applies only to the primary volume; other volumes are looked up by UUID.
                File root = "primary".equalsIgnoreCase(vol) ? volume : null;
                // StorageVolume.getDirectory needs API 30, so on older releases non-primary
                // volumes stay unresolved and direct is left null.
                if (root == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    for (StorageVolume v : c.getSystemService(StorageManager.class).getStorageVolumes())
                        if (vol.equalsIgnoreCase(v.getUuid())) root = v.getDirectory();
                if (root != null) {
                    File d = new File(root, id.substring(semi + 1)).getCanonicalFile();
                    // The canonical path must lie strictly below the canonical root, so ".."
                    // segments or symlinks leading outside it, or the root itself, are rejected.
                    if (d.getPath().startsWith(root.getCanonicalPath() + File.separator) && t.readable(d)
                            && new File(d, GameFiles.EXE).canRead()) {
                        // The folder is used in place, so the executable is checked now.
                        String error = GameFiles.verifyExe(d);
                        if (error != null) throw new IOException(error);
                        t.direct = d;
                    }
                }
            }
        }
        return t;
    }

    private boolean readable(File d) {
        for (Entry e : files) {
            File f = new File(d, e.name);
            // A symlink, a non-regular file or a length that differs from the listed size makes
            // the whole folder unusable in place.
            if (!f.isFile() || !f.canRead() || Files.isSymbolicLink(f.toPath())
                || e.size > 0 && f.length() != e.size) return false;
        }
        return true;
    }

    File copy(Context c, File target, Progress p) throws IOException {
        // Fails before any directory is created when there is neither an executable in the folder
        // nor a previous one.
        if (executable == null && previousExe == null) throw new IOException(GameFiles.NEED_EXE);
        // Files of unknown size are not counted here, so the space check can pass and the copy
        // still run out of room.
        if (bytes > target.getUsableSpace()) throw new IOException("Недостаточно места для импорта.");
        // The directory is created inside target, so everything copied shares the target's volume.
        File tmp = Files.createTempDirectory(target.toPath(), "hr-import-").toFile();
        try {
            p.report("Проверка SHA-256 hr.Win32.exe", 0);
            try (InputStream in = executable != null ? c.getContentResolver().openInputStream(executable.uri) : new FileInputStream(previousExe)) {
                GameFiles.copyExecutable(in, tmp);
            }
            byte[] buffer = new byte[1 << 20];
            // Progress resumes after the fixed count added to bytes in open.
            long done = GameFiles.EXE_SIZE;
            for (Entry e : files) {
                p.report(e.name, done);
                long copied = 0;
                try (InputStream in = c.getContentResolver().openInputStream(e.uri);
                     OutputStream out = Files.newOutputStream(tmp.toPath().resolve(e.name),
                         StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    // Declared in the try so out is closed too when the provider returns no
                    // stream.
                    if (in == null) throw new IOException("Не удалось открыть " + e.name);
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // An interrupt is checked after each 1 MiB read, and the thrown error goes
                        // through the cleanup below.
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Импорт отменён.");
                        out.write(buffer, 0, n);
                        done += n;
                        copied += n;
                        // Report every 16 MiB, not per buffer.
                        if (done >> 24 != (done - n) >> 24) p.report(e.name, done);
                    }
                }
                // A stream with no data always fails; with a known size the copied count must
                // match exactly.
                if (copied == 0 || e.size >= 0 && copied != e.size)
                    throw new IOException("Неполная копия " + e.name);
            }
            if (Thread.currentThread().isInterrupted()) throw new IOException("Импорт отменён.");
            // Re-checks the archives as actually written to tmp, not the listing.
            if (!GameFiles.missingCoreArchives(tmp).isEmpty()) throw new IOException("Неполный комплект архивов.");
            // .ready is created last, so its presence means every earlier step passed.
            if (!new File(tmp, ".ready").createNewFile()) throw new IOException("Не удалось сохранить импорт.");
            return tmp;
        } catch (Throwable fail) {
            // Remove what was copied before rethrowing.
            for (Entry e : files) new File(tmp, e.name).delete();
            // The directory delete succeeds only if nothing else is left in it; delete failures
            // are ignored and the original error is rethrown.
            new File(tmp, GameFiles.EXE).delete();
            tmp.delete();
            throw fail;
        }
    }
}
