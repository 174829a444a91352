/*
 * Builds a patched copy of the pc_arch_scripts.bin archive inside an Overlay directory under the
 * data directory. prepare checks the existing overlay and the source archive by size and digest,
 * then returns a status string after reusing, deleting or rebuilding the overlay. build streams
 * the input to a temporary file while rewriting the in-memory header directory, and prepare moves
 * that file into place only after its digest matches. prepare is synchronized, so two callers
 * cannot build at once.
 */
package com.cyretia.hrrecomp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Base64;

final class MenuGlass {
    /**
     * Expected digest of the unmodified source archive, compared with the result of
     * GameFiles.sha256.
     */
    static final String STOCK =
            "1af1f512249fed8e81d343f7fb4cc5746885f6e7825727e9bf9b5d546f3b1299";
    /**
     * Expected digest of the patched archive; a cached overlay and a freshly built one must both
     * match it.
     */
    static final String FIXED =
            "66fe4ee1a17cd901f13c26ec3f333ac5c50e8cdb3c351d1232a990e27c152753";
    private static final String NAME = "pc_arch_scripts.bin";
    private static final long STOCK_SIZE = 29696382L;
    private static final long FIXED_SIZE = 29696201L;
    /**
     * Byte length of the header directory at the start of the archive; each entry's data offset is
     * counted from the end of this header.
     */
    private static final int HEADER = 2108998;

    static synchronized String prepare(File archive, File data, boolean valid)
            throws IOException {
        Path directory = data.toPath().resolve("Overlay");
        Path file = directory.resolve(NAME);
        File candidate = new File(archive, NAME);
        // A symlinked Overlay directory is left alone and never written into.
        if (Files.isSymbolicLink(directory))
            return "external-overlay";
        boolean present = Files.exists(file, LinkOption.NOFOLLOW_LINKS);
        // An existing overlay that is not a plain file, or whose size or digest differs from the
        // patched archive, is treated as user content and kept.
        if (present && (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) != FIXED_SIZE
                || !FIXED.equals(GameFiles.sha256(file.toFile()))))
            return "custom-scripts";
        // The size is checked before the digest, so the digest is only computed for a file of the
        // stock length.
        boolean eligible = valid && candidate.length() == STOCK_SIZE
                && STOCK.equals(GameFiles.sha256(candidate));
        if (!eligible) {
            // The overlay matches the patched archive, but its source no longer qualifies, so it
            // is removed.
            if (present)
                Files.delete(file);
            return valid ? "different-archive" : "disabled";
        }
        if (present)
            return "cached";
        Files.createDirectories(directory);
        // Building into a temp file in the same directory keeps a half-written archive from
        // appearing under the final name.
        Path temp = Files.createTempFile(directory, "menu-", ".tmp");
        try {
            build(candidate, temp);
            if (!FIXED.equals(GameFiles.sha256(temp.toFile())))
                throw new IOException("Menu script archive checksum mismatch");
            // With no replace option the move fails if the target already exists; the finally
            // block then removes the temp file.
            Files.move(temp, file);
        } finally {
            // After a successful move the temp path is gone, so this only cleans up after a
            // failure.
            Files.deleteIfExists(temp);
        }
        return "ready";
    }

    // Copies the archive, shifting data offsets in the header directory and
    // swapping the selected script entries for their replacement chunks.
    private static void build(File input, Path output) throws IOException {
        // The whole header is patched in memory while out starts at HEADER, so the data region is
        // streamed first and the header is written over it at the end.
        byte[] buffer = new byte[HEADER];
        byte[] scratch = new byte[65536];
        ByteBuffer entries = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        int replaced = 0;
        try (RandomAccessFile in = new RandomAccessFile(input, "r");
             RandomAccessFile out = new RandomAccessFile(output.toFile(), "rw")) {
            in.readFully(buffer);
            out.seek(HEADER);
            // Layout: a 4-byte entry count, then per entry a 4-byte name length, the name, and a
            // 24-byte record whose int at +4 is the data size and long at +8 the data offset.
            int count = entries.getInt(0);
            int record = 4;
            long delta = 0;
            for (int index = 0; index < count; index++) {
                int length = entries.getInt(record);
                if (length < 1 || length > 4096
                        || record + length + 28 > buffer.length)
                    throw new IOException("Menu directory");
                record += 4 + length;
                int field = record + 8;
                long offset = entries.getLong(field);
                // Each offset is shifted by the growth of all earlier replacements; for example,
                // if one earlier chunk is 100 bytes longer than the data it replaced, later
                // offsets move by +100.
                entries.putLong(field, offset + delta);
                // RECORDS must be in ascending order, because only the next pending position is
                // compared.
                if (replaced < MenuDelta.RECORDS.length
                        && record == MenuDelta.RECORDS[replaced]) {
                    long source = HEADER + offset;
                    byte[] updated = Base64.getDecoder().decode(
                            MenuDelta.CHUNKS[replaced < 6 ? replaced : replaced - 3]);
                    int size = entries.getInt(record + 4);
                    // The input is read strictly forward, so the source cannot lie before data
                    // already copied, and it must fit inside the file.
                    if (size <= 0
                            || source < in.getFilePointer()
                            || source > in.length() - size)
                        throw new IOException("Menu script offset");
                    // Copies untouched data up to the entry, skips its old bytes and writes the
                    // new chunk in their place.
                    copy(in, out, scratch, source);
                    in.seek(source + size);
                    out.write(updated);
                    entries.putInt(record + 4, updated.length);
                    delta += updated.length - size;
                    replaced++;
                }
                record += 24;
            }
            // Exactly nine replacements must occur and the directory must end 4 bytes before
            // HEADER; anything else means an unexpected layout.
            if (replaced != 9 || record + 4 != HEADER)
                throw new IOException("Menu archive layout");
            copy(in, out, scratch, in.length());
            // The header goes last because its offsets and sizes are only final after the loop.
            out.seek(0);
            out.write(buffer);
            // Forces the bytes to storage before prepare reads the file back for its digest.
            out.getFD().sync();
        }
    }

    private static void copy(RandomAccessFile in, RandomAccessFile out,
                             byte[] buffer, long end) throws IOException {
        // Copies from the current input position up to end in chunks of at most the buffer size,
        // advancing both files together.
        while (in.getFilePointer() < end) {
            int count = (int) Math.min(buffer.length, end - in.getFilePointer());
            in.readFully(buffer, 0, count);
            out.write(buffer, 0, count);
        }
    }
}
