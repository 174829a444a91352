/*
 * A fixed table of soundtrack entries, each stored at a byte offset inside a single game data
 * file, together with its size, frame count, sample rate and SHA-256 digest. find maps a clip
 * path, including a few aliases, to its entry. read loads exactly that byte range and rejects it
 * unless its digest matches the table.
 */
package com.cyretia.hrrecomp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class ClipBank {
    /**
     * Offsets ascend through the table. Each entry records its byte length, the frame count that
     * ClipSound passes to render, and the sample rate used for its AudioTrack.
     */
    static final ClipBank[] TRACKS = {
        new ClipBank("GambitiousLogoHR", 867165561L, 102720, 352512, 44100, "a395bccd914189c40c260c17ee094162fe63984c32190c75bdfe151fc7a516f7"),
        new ClipBank("before_dlc1_crusher", 867268281L, 1636064, 4928514, 44100, "d1fa53533c4d65d209d6ebc89ff6d944f1c0252676020eb13a5ffde7f0f68ea0"),
        new ClipBank("before_level11", 868904345L, 2423872, 6870268, 44100, "672c08531e9e11c7435aba928a9f945c084ac6d9de8732cdad88cf443896c7c9"),
        new ClipBank("before_level2", 871328217L, 1936960, 5688572, 44100, "c771a3701de5cd0416bfbbc11d620dea9ab30db34485417e14e9591162881d6c"),
        new ClipBank("before_level3", 873265177L, 918432, 2551524, 44100, "53992d294950fd07390f133d18337cf6dea32bb966c4f15299668c303e92c9e7"),
        new ClipBank("before_low3b", 874183609L, 960992, 2895099, 44100, "ecc5a00f065bd3d0844c8f2b3541caf7e12bbc391aa92f7d41296a117c5304c0"),
        new ClipBank("before_low4", 875144601L, 3175008, 9575772, 44100, "bf907976252ef1e1410455e2af238ba1c16508c3a03ee6ec880bd733e0d620d7"),
        new ClipBank("before_mid1", 878319609L, 2452992, 7073019, 44100, "933bcb60137f9030f7b32299eff0256f8e1e8eeea3182736cba1f4ea95ebc936"),
        new ClipBank("before_mid3", 880772601L, 597344, 1717500, 44100, "68cd516023c4bd8eee1841c82edb2a520ea2b1dc65e3a1622b0538d6be157446"),
        new ClipBank("dlc1_outro", 881933497L, 1260992, 3570336, 44100, "0e09e721666b59396ea2e2d5bc0231be34b710b502aefc6e50d698d02bbf87be"),
        new ClipBank("intro_fwh", 883194489L, 290400, 862115, 44100, "49914c1151c941d6e57759e464565bfbb01e65da2dc9062b9f243460b647fca1"),
        new ClipBank("intro_hr", 883484889L, 190496, 433075, 32000, "6fb04d557674399c132fc7fe4cb0dfada6125fd8b38b045a20a3d25b3aeaeb04"),
        new ClipBank("mid3", 885710329L, 1705632, 4940906, 44100, "f963f1664b1ffaf7c9528d5e8694894975f295ad095c682ecce8d6d4ada9aabd"),
        new ClipBank("outro", 887415961L, 1173344, 3560575, 44100, "a8a0d775e948e026b9d5166614a8360976a2f7737bd35ef7dfa0ebe243a513dc")
    };
    final String name, sha256;
    final long offset;
    final int size, frames, rate;

    private ClipBank(String name, long offset, int size, int frames, int rate, String sha256) {
        this.name = name;
        this.offset = offset;
        this.size = size;
        this.frames = frames;
        this.rate = rate;
        this.sha256 = sha256;
    }

    static ClipBank find(String basePath) {
        // Only the last path segment is used: "movies/intro_hr" becomes "intro_hr", and a path
        // with no slash is used whole, because lastIndexOf returns -1.
        String clip = basePath.substring(basePath.lastIndexOf('/') + 1);
        // The numeric clip names and "before_low3" are aliases that reuse the named tracks below.
        switch (clip) {
            case "0": clip = "intro_fwh"; break;
            case "1": clip = "GambitiousLogoHR"; break;
            case "2": clip = "intro_hr"; break;
            case "before_low3": clip = "before_level3"; break;
        }
        // A linear scan over the table; a name with no entry gives null, which ClipSound treats as
        // playing with no sound.
        for (ClipBank bank : TRACKS) if (bank.name.equals(clip)) return bank;
        return null;
    }

    byte[] read(File gameData) throws IOException {
        // The whole entry is read into memory; readFully throws EOFException if the file ends
        // before offset + size.
        byte[] result = new byte[size];
        try (RandomAccessFile data = new RandomAccessFile(gameData, "r")) {
            data.seek(offset);
            data.readFully(result);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(result);
            // new BigInteger(1, hash) treats the digest as positive, and %064x pads it with zeros
            // to 64 lower-case hex digits, so the table strings must be lower case and exactly 64
            // characters.
            if (!sha256.equals(String.format(Locale.ROOT, "%064x", new BigInteger(1, hash)))) {
                throw new IOException("Unknown soundtrack revision");
            }
        } catch (NoSuchAlgorithmException e) {
            // The checked exception for a missing SHA-256 provider is rethrown as IOException, so
            // callers handle a single failure type.
            throw new IOException(e);
        }
        return result;
    }
}
