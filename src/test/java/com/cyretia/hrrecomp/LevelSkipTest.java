/*
 * Checks two level rules: LevelSkip's handling of a continuation request against the states and
 * times it is ticked with, and LevelVideo's lookup of a level clip in a small archive built here
 * byte by byte.
 */
package com.cyretia.hrrecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that level continuation and level movies rest on. */
public class LevelSkipTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void continuationWaitsForReadyLevelRetriesLaterAndDropsOutsideLoading() {
        LevelSkip skip = new LevelSkip();
        assertFalse(LevelSkip.loading(-16));
        // A request made in state 8 is not kept, while one made in state 16 stays pending.
        skip.request(8);
        assertFalse(skip.pending());
        skip.request(16);
        // Ticking in state 16 does not fire, and state 48 fires only when the level is ready. Once
        // fired at time 0, a tick at 500 does not fire again but one at 1000 does.
        assertFalse(skip.tick(16, 0, true));
        assertFalse(skip.tick(48, 0, false));
        assertTrue(skip.tick(48, 0, true));
        assertFalse(skip.tick(48, 500, true));
        assertTrue(skip.tick(48, 1000, true));
        // A tick in state 33 returns false and clears the pending request.
        assertFalse(skip.tick(33, 2000, true));
        assertFalse(skip.pending());
        skip.request(16);
        // Losing focus also drops a pending request, so a later ready tick in state 48 does not
        // fire.
        skip.lostFocus();
        assertFalse(skip.tick(48, 5000, true));
    }

    @Test public void levelClipIsFoundThroughTheArchiveDirectory() throws IOException {
        byte[] clip = "RIFF-movie".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // The archive starts with an entry count of 2, then the directory entries.
        header.write(le(4, 2));
        entry(header, "movies/before_level2.ogg", 3, 0);
        entry(header, "movies/before_level2.avi", clip.length, 3);
        // Four zero bytes end the directory. Data offsets count from the byte after them: "ogg"
        // takes offsets 0 to 2 and the clip starts at 3, as its entry says.
        header.write(new byte[4]);
        header.write("ogg".getBytes(StandardCharsets.US_ASCII));
        header.write(clip);
        File archive = folder.newFile("pc_arch_level2.bin");
        Files.write(archive.toPath(), header.toByteArray());

        // The lookup by level name returns the .avi entry's bytes, not the .ogg entry's.
        assertArrayEquals(clip, LevelVideo.read(archive, "before_level2"));
        assertThrows(IOException.class, () -> LevelVideo.read(archive, "before_level3"));
    }

    /**
     * Writes one directory entry: a little-endian name length, the ASCII name, then a 24-byte
     * block holding the size at byte 4 and the offset at byte 8, with every other byte zero.
     */
    private static void entry(ByteArrayOutputStream out, String name, int size, long offset)
            throws IOException {
        out.write(le(4, name.length()));
        out.write(name.getBytes(StandardCharsets.US_ASCII));
        out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(4, size).putLong(8, offset).array());
    }

    private static byte[] le(int bytes, int value) {
        // putInt writes four bytes, so a bytes value above 4 leaves trailing zeros.
        return ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
