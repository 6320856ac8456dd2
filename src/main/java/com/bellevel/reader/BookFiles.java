/*
 * Keeps a reader app's copied book originals, backup archives and per-book speech chapter data in
 * private folders, and serves string-named storage actions that take and return JSON. Originals
 * and backups are uploaded through a token protocol: begin creates an empty .part file named by a
 * random UUID, append adds a Base64 chunk only at the file's exact current length, and finish
 * syncs the part and renames it to its final name. Speech chapters are written one file per index
 * into a folder named by the SHA-256 of the book ID. A manifest is written only once every chapter
 * file exists. Calls to request are synchronized, so actions run one at a time on an instance.
 */
package com.bellevel.reader;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns three subfolders of library-v1: originals holds token-named .part, .book and .json files,
 * speech holds one folder per book, and backup-temp holds token-named .part and .zip files.
 */
final class BookFiles {
    private final File root;
    private final File originals;
    private final File speech;
    private final File backups;

    /**
     * Creates all three folders on every construction and ignores the results of mkdirs.
     */
    BookFiles(Context context) {
        root = new File(context.getFilesDir(), "library-v1");
        originals = new File(root, "originals");
        speech = new File(root, "speech");
        backups = new File(root, "backup-temp");
        originals.mkdirs();
        speech.mkdirs();
        backups.mkdirs();
    }

    /**
     * Returns 64 lowercase hex characters. The mask item & 255 turns a signed byte into 0..255, so
     * byte -1 prints as "ff" rather than "ffffffff".
     */
    static String hash(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (byte item : bytes) {
            output.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return output.toString();
    }

    /**
     * A missing bookId makes getString throw, and lengths outside 1..200 are rejected.
     */
    static String id(JSONObject input) throws Exception {
        String value = input.getString("bookId");
        if (value.isEmpty() || value.length() > 200) {
            throw new IOException("Invalid book ID");
        }
        return value;
    }

    /**
     * Only 36-character strings of lowercase hex and hyphens pass, which is the shape of
     * UUID.toString(). The pattern allows no '/' or '.', so the path is always a direct child of
     * originals.
     */
    private File source(String token, String suffix) throws Exception {
        if (!token.matches("[a-f0-9-]{36}")) {
            throw new IOException("Invalid source token");
        }
        return new File(originals, token + suffix);
    }

    /**
     * Uses the same token rule as source; partial selects the in-progress .part name, otherwise
     * the finished .zip name.
     */
    File backupFile(String token, boolean partial) throws Exception {
        if (!token.matches("[a-f0-9-]{36}")) {
            throw new IOException("Invalid backup token");
        }
        return new File(backups, token + (partial ? ".part" : ".zip"));
    }

    // Speech data for a book lives in a folder named by the SHA-256 of its ID.
    private File folder(String value) throws Exception {
        // The 64-character hash gives every book ID, up to 200 characters, a fixed-length folder
        // name with no path separators.
        return new File(speech, hash(value));
    }

    /**
     * Reads the whole file and parses it as a single JSON object. Files.readAllBytes throws if the
     * file is absent.
     */
    static JSONObject json(File file) throws Exception {
        // Capped at 5 MiB before the whole file is read into memory. A chapter that
        // speech.chapter accepts (1.5 million characters) takes at most 4.5 MB in UTF-8.
        if (file.length() > 5 * 1024 * 1024) {
            throw new IOException("Chapter too large");
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Writes and fsyncs a sibling .tmp file, then renames it over the target, so readers see
     * either the old content or the new, never a half-written file. If writing throws, the .tmp
     * file stays behind, which is why source.remove also deletes .json.tmp.
     */
    static void atomic(File output, JSONObject value) throws Exception {
        output.getParentFile().mkdirs();
        File temporary = new File(output.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
            stream.getFD().sync();
        }
        Files.move(
                temporary.toPath(),
                output.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Dispatches on the action name and returns a JSONObject, a Base64 string or JSONObject.NULL.
     * Any other name throws.
     */
    synchronized Object request(String action, JSONObject input) throws Exception {
        if (action.equals("source.info")) {
            String token = input.getString("token");
            JSONObject metadata = json(source(token, ".json"));
            File file = source(token, ".book");
            // The .book file must still have exactly the size recorded in the metadata by
            // source.begin.
            if (!file.isFile() || file.length() != metadata.getLong("size")) {
                throw new IOException("原始書檔副本不完整。");
            }
            return new JSONObject()
                    .put("size", file.length())
                    .put("name", metadata.optString("name"));
        }
        if (action.equals("source.read")) {
            File file = source(input.getString("token"), ".book");
            long offset = input.getLong("offset");
            int length = input.getInt("count");
            // Because offset is a long, length + offset is computed as a long and cannot overflow.
            // For example, offset 1,000,000 with count 262,144 needs a file of at least 1,262,144
            // bytes.
            if (offset < 0 || length <= 0 || length > 256 * 1024
                    || length + offset > file.length()) {
                throw new IOException("書檔讀取位置無效。");
            }
            byte[] data = new byte[length];
            try (RandomAccessFile stream = new RandomAccessFile(file, "r")) {
                stream.seek(offset);
                stream.readFully(data);
            }
            // NO_WRAP keeps the result on one line. A full 256 KiB read encodes to 349,528
            // characters.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
        if (action.equals("backup.begin")) {
            String token = UUID.randomUUID().toString();
            // createNewFile returns false if the name already exists, so an existing file is never
            // reused.
            if (!backupFile(token, true).createNewFile()) {
                throw new IOException("Cannot create backup");
            }
            return new JSONObject().put("token", token);
        }
        if (action.equals("backup.append")) {
            File file = backupFile(input.getString("token"), true);
            String encoded = input.getString("data");
            // Checked before decoding. 360,000 Base64 characters decode to at most 270,000 bytes,
            // which leaves room for a 256 KiB chunk (349,528 characters).
            if (encoded.length() > 360000) {
                throw new IOException("Chunk too large");
            }
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            // The caller's offset must equal the current length, so a repeated or out-of-order
            // chunk is rejected rather than written twice. The total is capped at 32 GiB.
            if (!file.isFile() || file.length() != input.getLong("offset")
                    || file.length() + data.length > 32L * 1024 * 1024 * 1024) {
                throw new IOException("備份寫入位置不一致。");
            }
            try (FileOutputStream stream = new FileOutputStream(file, true)) {
                stream.write(data);
            }
            return JSONObject.NULL;
        }
        // Appends an entire stored original to the backup and returns its byte count and CRC32, so
        // the caller gets both values without reading the bytes back.
        if (action.equals("backup.copy-source")) {
            File backup = backupFile(input.getString("token"), true);
            File source = source(input.getString("sourceToken"), ".book");
            long size = input.getLong("size");
            if (!backup.isFile() || backup.length() != input.getLong("offset")
                    || !source.isFile() || source.length() != size
                    || size <= 0 || size > 500L * 1024 * 1024
                    || backup.length() + size > 32L * 1024 * 1024 * 1024) {
                throw new IOException("原始書檔副本不完整。");
            }
            CRC32 checksum = new CRC32();
            long total = 0;
            try (FileInputStream reader = new FileInputStream(source);
                    FileOutputStream writer = new FileOutputStream(backup, true)) {
                byte[] buffer = new byte[256 * 1024];
                int length;
                while ((length = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, length);
                    checksum.update(buffer, 0, length);
                    total += length;
                }
            }
            // The length was checked before the loop, so the bytes actually copied are counted
            // again. If this throws, the bytes already appended stay in the .part file and its
            // length no longer matches the caller's offset.
            if (total != size) {
                throw new IOException("原始書檔副本不完整。");
            }
            return new JSONObject().put("size", total).put("crc", checksum.getValue());
        }
        if (action.equals("backup.finish")) {
            String token = input.getString("token");
            File part = backupFile(token, true);
            if (!part.isFile() || part.length() == 0) {
                throw new IOException("Empty backup");
            }
            // The file is opened in append mode only to get a descriptor for sync; append mode
            // keeps the content from being truncated.
            try (FileOutputStream stream = new FileOutputStream(part, true)) {
                stream.getFD().sync();
            }
            Files.move(
                    part.toPath(),
                    backupFile(token, false).toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            return JSONObject.NULL;
        }
        if (action.equals("backup.remove")) {
            String token = input.getString("token");
            // Deletes both the partial and the finished name, so removal works at any stage;
            // failed deletes are ignored.
            backupFile(token, true).delete();
            backupFile(token, false).delete();
            return JSONObject.NULL;
        }
        if (action.equals("source.begin")) {
            long size = input.getLong("size");
            // Declared sizes must be between 1 byte and 500 MiB.
            if (size <= 0 || size > 500L * 1024 * 1024) {
                throw new IOException("原始書檔大小不正確。");
            }
            String token = UUID.randomUUID().toString();
            if (!source(token, ".part").createNewFile()) {
                throw new IOException("Cannot create source");
            }
            // The metadata is written after the .part file, so a part whose .json write failed has
            // no metadata, and every later append or finish on that token throws.
            atomic(
                    source(token, ".json"),
                    new JSONObject().put("size", size).put("name", input.optString("name")));
            return new JSONObject().put("token", token);
        }
        if (action.equals("source.append")) {
            String token = input.getString("token");
            File part = source(token, ".part");
            // This read throws if the token never completed source.begin.
            JSONObject metadata = json(source(token, ".json"));
            String encoded = input.getString("data");
            if (encoded.length() > 360000) {
                throw new IOException("Chunk too large");
            }
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            // The offset must match the current length, and the part may never pass the declared
            // size. With 1,000 bytes declared and 900 written, a 150-byte chunk is rejected
            // because 1,050 > 1,000.
            if (!part.exists() || part.length() != input.getLong("offset")
                    || part.length() + data.length > metadata.getLong("size")) {
                throw new IOException("書檔寫入位置不一致。");
            }
            try (FileOutputStream stream = new FileOutputStream(part, true)) {
                stream.write(data);
            }
            return JSONObject.NULL;
        }
        if (action.equals("source.finish")) {
            String token = input.getString("token");
            File part = source(token, ".part");
            JSONObject metadata = json(source(token, ".json"));
            // Only a part that has reached exactly the declared size may become a .book file.
            if (!part.exists() || part.length() != metadata.getLong("size")) {
                throw new IOException("原始書檔副本不完整。");
            }
            try (FileOutputStream stream = new FileOutputStream(part, true)) {
                stream.getFD().sync();
            }
            Files.move(
                    part.toPath(),
                    source(token, ".book").toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            return JSONObject.NULL;
        }
        if (action.equals("source.remove")) {
            String token = input.getString("token");
            // Covers every name the upload steps create, including the temporary file left by a
            // failed atomic write.
            String[] suffixes = {".book", ".json", ".part", ".json.tmp"};
            for (String suffix : suffixes) {
                source(token, suffix).delete();
            }
            return JSONObject.NULL;
        }
        if (action.equals("source.reconcile")) {
            Set<String> tokens = new HashSet<>();
            Set<String> bookFolders = new HashSet<>();
            JSONArray savedTokens = input.optJSONArray("tokens");
            JSONArray savedBooks = input.optJSONArray("bookIds");
            // Both lists are required, but an empty list is accepted, and reconciling with it
            // removes everything of that kind.
            if (savedTokens == null || savedBooks == null) {
                throw new IOException("Missing catalogue");
            }
            for (int index = 0; index < savedTokens.length(); index++) {
                tokens.add(savedTokens.getString(index));
            }
            for (int index = 0; index < savedBooks.length(); index++) {
                bookFolders.add(hash(savedBooks.getString(index)));
            }
            // Drop stored originals and speech folders the catalogue no longer references.
            File[] sources = originals.listFiles();
            if (sources != null) {
                for (File item : sources) {
                    String name = item.getName();
                    // Takes the token as the text before the first dot, so "token.json.tmp" maps
                    // to "token". Names with no dot, or starting with a dot, are kept.
                    int dot = name.indexOf('.');
                    if (dot > 0 && !tokens.contains(name.substring(0, dot))) {
                        item.delete();
                    }
                }
            }
            File[] folders = speech.listFiles();
            if (folders != null) {
                for (File item : folders) {
                    // Any entry whose name is not the hash of a listed book ID is removed, whether
                    // it is a folder or a plain file. The backup-temp folder is not touched.
                    if (!bookFolders.contains(item.getName())) {
                        removeTree(item);
                    }
                }
            }
            return JSONObject.NULL;
        }
        if (action.equals("speech.chapter")) {
            String value = id(input);
            int index = input.getInt("index");
            if (index < 0 || index >= 30000) {
                throw new IOException("Invalid chapter");
            }
            JSONObject chapter = input.getJSONObject("chapter");
            // The size limit applies to the serialized text. getJSONArray throws if "segments" is
            // missing, so every chapter must carry that array.
            if (chapter.toString().length() > 1_500_000
                    || chapter.getJSONArray("segments").length() > 50_000) {
                throw new IOException("Chapter too large");
            }
            File directory = folder(value);
            directory.mkdirs();
            // Writing chapter 0 deletes the manifest, so the book counts as unprepared until
            // speech.prepare succeeds again.
            if (index == 0) {
                new File(directory, "manifest.json").delete();
            }
            atomic(new File(directory, index + ".json"), chapter);
            return JSONObject.NULL;
        }
        if (action.equals("speech.prepare")) {
            String value = id(input);
            int count = input.getInt("chapterCount");
            if (count < 1 || count > 30000) {
                throw new IOException("Invalid chapter count");
            }
            File directory = folder(value);
            // Only indices 0..count-1 must exist. For example, with count 3 the files 0.json,
            // 1.json and 2.json are required, and a leftover 5.json is neither checked nor
            // removed.
            for (int index = 0; index < count; index++) {
                if (!new File(directory, index + ".json").isFile()) {
                    throw new IOException("聽書章節未準備完整。");
                }
            }
            JSONObject manifest = new JSONObject()
                    .put("bookId", value)
                    .put("title", input.optString("title"))
                    .put("chapterCount", count)
                    .put("revision", input.getString("revision"));
            atomic(new File(directory, "manifest.json"), manifest);
            return manifest;
        }
        if (action.equals("speech.manifest")) {
            File file = new File(folder(id(input)), "manifest.json");
            // Returns JSONObject.NULL for a book that is not prepared, whereas manifest below
            // throws in that case.
            return file.isFile() ? json(file) : JSONObject.NULL;
        }
        throw new IOException("Unknown storage operation");
    }

    /**
     * Used outside the request path. It is not synchronized, and it throws if the book has no
     * manifest.
     */
    JSONObject manifest(String bookId) throws Exception {
        return json(new File(folder(bookId), "manifest.json"));
    }

    /**
     * Reads the index.json file written by speech.chapter, within the same 5 MiB cap as json.
     */
    JSONObject chapter(String bookId, int index) throws Exception {
        return json(new File(folder(bookId), index + ".json"));
    }

    /**
     * Removes children depth-first before their parent, because File.delete fails on a directory
     * that is not empty. listFiles returns null for a plain file, so recursion stops there. Delete
     * failures are ignored.
     */
    private void removeTree(File item) {
        File[] children = item.listFiles();
        if (children != null) {
            for (File child : children) {
                removeTree(child);
            }
        }
        item.delete();
    }
}
