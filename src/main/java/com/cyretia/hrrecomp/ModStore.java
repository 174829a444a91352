package com.cyretia.hrrecomp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ModStore {
    private static final String MARK = ".oneshot-owner";
    private static final LinkOption NO_LINK = LinkOption.NOFOLLOW_LINKS;
    private static final int MAX_ENTRIES = 2048;
    private static final long MIB = 1024L * 1024L;

    final Path mods;
    final Path overlay;

    ModStore(File root) {
        mods = root.toPath().resolve("mods");
        overlay = root.toPath().resolve("game-data/Overlay");
    }

    private static void check(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }

    private static boolean validId(String id) {
        return id.matches("[a-z0-9_-]{1,32}");
    }

    private static String label(Path ini, String fallback) throws IOException {
        check(Files.isRegularFile(ini, NO_LINK) && Files.size(ini) <= 32768, "Некорректный mod.ini");
        String ru = "", en = "";
        try (BufferedReader r = Files.newBufferedReader(ini, StandardCharsets.UTF_8)) {
            for (String line; (line = r.readLine()) != null; ) {
                check(line.indexOf('\u0000') < 0, "Двоичный mod.ini");
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (value.isEmpty() || value.getBytes(StandardCharsets.UTF_8).length > 64 || value.matches(".*[\\p{Cc}\\p{Cf}].*")) continue;
                if ("name_ru".equals(key)) ru = value;
                if ("name_en".equals(key)) en = value;
            }
        }
        return !ru.isEmpty() ? ru : (!en.isEmpty() ? en : fallback);
    }

    SortedMap<String, String> installed() throws IOException {
        SortedMap<String, String> result = new TreeMap<>();
        if (!Files.exists(mods, NO_LINK)) return result;
        check(Files.isDirectory(mods, NO_LINK), "Папка mods недоступна");
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(mods)) {
            for (Path entry : entries) {
                String id = entry.getFileName().toString();
                if (!validId(id) || !Files.isDirectory(entry, NO_LINK)) continue;
                Path ini = entry.resolve("mod.ini"), mark = entry.resolve(MARK);
                if (!Files.isRegularFile(ini, NO_LINK) || Files.size(ini) > 32768 || !Files.isRegularFile(mark, NO_LINK)) continue;
                try {
                    result.put(id, label(ini, id));
                } catch (IOException ignored) {
                    result.put(id, id);
                }
            }
        }
        return result;
    }

    // The owner mark has the form "<id>:<uuid>".
    private static String marker(Path root) throws IOException {
        Path mark = root.resolve(MARK);
        check(Files.isDirectory(root, NO_LINK) && Files.isRegularFile(mark, NO_LINK) && Files.size(mark) <= 80, "Неизвестный владелец папки data. Изменения отменены.");
        String value = new String(Files.readAllBytes(mark), StandardCharsets.US_ASCII);
        check(value.matches("[a-z0-9_-]{1,32}:[a-f0-9-]{36}"), "Повреждена метка владельца data");
        return value;
    }

    private void verifyPaths() throws IOException {
        for (Path path : new Path[]{mods, overlay.getParent(), overlay})
            check(!Files.exists(path, NO_LINK) || Files.isDirectory(path, NO_LINK), "Подмена каталога");
    }

    String active() throws IOException {
        verifyPaths();
        Path target = overlay.resolve("data");
        if (!Files.exists(target, NO_LINK)) return "";
        String owner = marker(target), id = owner.substring(0, owner.indexOf(':'));
        Path modData = mods.resolve(id).resolve("data");
        check(owner.equals(marker(mods.resolve(id))) && !Files.exists(modData, NO_LINK), "Не подтверждён владелец data. Папка сохранена без изменений.");
        return id;
    }

    synchronized void select(String id) throws IOException {
        String old = active();
        if (old.equals(id)) return;
        if (!id.isEmpty()) {
            check(validId(id), "Недопустимый ID");
            String owner = marker(mods.resolve(id));
            check(owner.startsWith(id + ":") && owner.equals(marker(mods.resolve(id).resolve("data"))), "Не удалось подтвердить владельца выбранного мода");
        }
        Files.createDirectories(overlay);
        Path target = overlay.resolve("data"), saved = old.isEmpty() ? null : mods.resolve(old).resolve("data");
        if (saved != null) Files.move(target, saved);
        try {
            if (!id.isEmpty()) Files.move(mods.resolve(id).resolve("data"), target);
        } catch (IOException e) {
            if (saved != null && !Files.exists(target, NO_LINK)) Files.move(saved, target);
            throw e;
        }
    }

    // Locates the end-of-central-directory record and returns its entry count.
    private static int checkDirectory(Path path) throws IOException {
        try (RandomAccessFile raw = new RandomAccessFile(path.toFile(), "r")) {
            long size = raw.length();
            check(size >= 22 && size <= 128 * MIB, "Нужен ZIP объёмом до 128 МиБ");
            int tail = (int) Math.min(65557, size);
            byte[] data = new byte[tail];
            long start = size - tail;
            raw.seek(start);
            raw.readFully(data);
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            for (int pos = tail - 22; pos >= 0; pos--) {
                if (bb.getInt(pos) != 0x06054b50 || pos + 22 + (bb.getShort(pos + 20) & 0xffff) != tail) continue;
                int entries = bb.getShort(pos + 10) & 0xffff;
                long central = bb.getInt(pos + 12) & 0xffffffffL, offset = bb.getInt(pos + 16) & 0xffffffffL;
                check(bb.getInt(pos + 4) == 0 && entries == (bb.getShort(pos + 8) & 0xffff) && entries > 0 && entries <= MAX_ENTRIES && central <= 4 * MIB && offset + central == start + pos,
                        "Слишком сложный или повреждённый ZIP");
                return entries;
            }
        }
        throw new IOException("Повреждён заголовок ZIP");
    }

    private static String safePath(ZipEntry entry) throws IOException {
        String name = entry.getName();
        if (entry.isDirectory()) name = name.substring(0, name.length() - 1);
        String[] parts = name.split("/", -1);
        check(parts.length <= 23 && name.getBytes(StandardCharsets.UTF_8).length <= 512, "Слишком длинный путь в ZIP");
        for (String part : parts)
            check(!part.isEmpty() && !part.startsWith(".") && !part.endsWith(".") && part.equals(part.trim()) && !part.matches(".*[\\\\:\\p{Cc}\\p{Cf}*?<>\"|].*") && part.getBytes(StandardCharsets.UTF_8).length <= 180,
                    "Недопустимый путь в ZIP");
        return name;
    }

    private static long limit(String path) throws IOException {
        if (path.equals("mod.ini")) return 32 * 1024L;
        if (path.endsWith(".hvm") || path.endsWith(".hva"))
            throw new IOException("Мод HVM/HVA предназначен для нативной версии. В этом лаунчере выбери ZIP из Mods/Original со скриптами или текстурами.");
        if (path.startsWith("data/")) {
            if (path.endsWith(".dds")) return 64 * MIB;
            if (path.endsWith(".nut") || path.endsWith(".inc")) return 4 * MIB;
        }
        throw new IOException("Тип файла не поддерживается — " + path);
    }

    static long copy(InputStream in, Path part, long maxBytes, CRC32 crc) throws IOException {
        long total = 0;
        try (OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Импорт прерван");
                total += read;
                check(total <= maxBytes, "Превышен допустимый размер файла");
                if (crc != null) crc.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
        }
        return total;
    }

    private static void verify(Path path, String name) throws IOException {
        if (name.equals("mod.ini")) {
            label(path, "");
            return;
        }
        if (name.endsWith(".nut") || name.endsWith(".inc")) {
            byte[] value = Files.readAllBytes(path);
            // 0xFA 0xFA marks compiled Squirrel bytecode
            check(value.length != 0 && (value.length < 2 || value[0] != (byte) 0xfa || value[1] != (byte) 0xfa), "Ожидается исходный текст — " + name);
            for (byte b : value) check(b != 0, "Двоичный файл вместо текста");
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(value));
            return;
        }
        byte[] head = new byte[12];
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
            in.readFully(head);
        }
        check(new String(head, StandardCharsets.US_ASCII).startsWith("DDS ") && Files.size(path) >= 128, "Неверный формат — " + name);
    }

    static void clean(Path root) throws IOException {
        if (Files.isDirectory(root, NO_LINK)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(root)) {
                for (Path child : children) clean(child);
            }
        }
        Files.deleteIfExists(root);
    }

    String install(InputStream input, String fileName, File cache) throws IOException {
        Path tmp = Files.createTempDirectory(cache.toPath(), ".mod-");
        try {
            Path zipFile = tmp.resolve("import.zip");
            copy(input, zipFile, 128 * MIB, null);
            int expectedEntries = checkDirectory(zipFile);
            try (ZipFile zip = new ZipFile(zipFile.toFile())) {
                check(zip.size() == expectedEntries, "Некорректное число файлов");
                Map<String, ZipEntry> files = new LinkedHashMap<>();
                Set<String> seen = new HashSet<>();
                String iniPrefix = null;
                for (Enumeration<? extends ZipEntry> all = zip.entries(); all.hasMoreElements(); ) {
                    ZipEntry entry = all.nextElement();
                    String path = safePath(entry);
                    check(seen.add(path.toLowerCase(Locale.ROOT)), "Повторяющийся путь в ZIP");
                    if (path.endsWith(".hvm") || path.endsWith(".hva")) limit(path);
                    if (entry.isDirectory()) {
                        check(entry.getSize() == 0, "Некорректная папка");
                        continue;
                    }
                    if (path.equals("mod.ini") || path.endsWith("/mod.ini")) {
                        check(iniPrefix == null, "Один ZIP должен содержать один мод");
                        iniPrefix = path.substring(0, path.length() - 7);
                    }
                    files.put(path, entry);
                }
                check(iniPrefix != null, "В архиве отсутствует mod.ini");
                String id = iniPrefix.isEmpty() ? fileName.replaceFirst("(?i)\\.zip$", "").toLowerCase(Locale.ROOT) : iniPrefix.substring(0, iniPrefix.length() - 1);
                check(validId(id), "Для имени мода нужны 1–32 символа a–z, 0–9, _ или -");
                check(files.size() > 1, "Моды только с настройками mod.ini предназначены для нативной версии. Выбери ZIP из Mods/Original с файлами в data/.");
                verifyPaths();
                Files.createDirectories(mods);
                check(Files.isDirectory(mods, NO_LINK), "Папка mods недоступна");
                Path finalDir = mods.resolve(id);
                check(!Files.exists(finalDir, NO_LINK), "Мод «" + id + "» уже установлен. Файлы сохранены без изменений.");
                Path part = Files.createTempDirectory(mods, ".install-");
                try {
                    long total = 0;
                    for (Map.Entry<String, ZipEntry> item : files.entrySet()) {
                        check(item.getKey().startsWith(iniPrefix), "Файл вне папки мода");
                        String rel = item.getKey().substring(iniPrefix.length());
                        Path out = part.resolve(rel).normalize();
                        check(out.startsWith(part), "Файл вне папки импорта");
                        ZipEntry entry = item.getValue();
                        long max = Math.min(limit(rel), 256 * MIB - total);
                        check(entry.getSize() >= 0 && entry.getSize() <= max, "Превышен лимит распаковки");
                        Files.createDirectories(out.getParent());
                        CRC32 crc = new CRC32();
                        long copied;
                        try (InputStream in = zip.getInputStream(entry)) {
                            copied = copy(in, out, max, crc);
                            check(entry.getSize() == copied && entry.getCrc() == crc.getValue(), "Повреждён файл — " + rel);
                        }
                        total += copied;
                        verify(out, rel);
                    }
                    byte[] owner = (id + ":" + UUID.randomUUID()).getBytes(StandardCharsets.US_ASCII);
                    Files.write(part.resolve(MARK), owner, StandardOpenOption.CREATE_NEW);
                    Files.write(part.resolve("data").resolve(MARK), owner, StandardOpenOption.CREATE_NEW);
                    Files.move(part, finalDir);
                    return id;
                } finally {
                    clean(part);
                }
            }
        } finally {
            clean(tmp);
        }
    }
}
