/*
 * Drives both backup paths through the host's bridge and checks the printed log. The archive path
 * works by token: backup.begin opens an archive, and backup.append and backup.copy-source add
 * bytes at offsets that must equal what is already written. backup.finish closes the archive, and
 * backup.export or backup.remove then find it by token. Export opens the create-document picker,
 * whose answer names a file in a temporary folder so the written bytes can be compared. The JSON
 * path hands text and a title to MarginAndroid.saveBackup, which opens the same picker.
 */
package com.bellevel.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 6 and 7: the backup archive's export and the JSON backup. */
public class BackupTest extends HostTest {
    /**
     * Fresh for each test, so each picker answer writes into an empty file that is deleted
     * afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A kept book original of the given size and Base64 bytes; returns its token. */
    private String source(int size, String data) throws Exception {
        // The begin reply carries the token, and one append at offset zero supplies every byte.
        // Callers must therefore pass Base64 data whose decoded length equals size, or finish
        // reports the copy incomplete, as BooksInTest shows.
        String source = field(run(request("{\"id\":\"s\",\"op\":\"source.begin\",\"size\":" + size + "}")), "token");
        run(request("{\"id\":\"s\",\"op\":\"source.append\",\"token\":\"" + source + "\",\"offset\":0,\"data\":\"" + data + "\"}"),
            request("{\"id\":\"s\",\"op\":\"source.finish\",\"token\":\"" + source + "\"}"));
        return source;
    }

    private String archive() throws Exception {
        // A finished five-byte original, copied into the archive after the appended bytes.
        String source = source(5, "aGVsbG8=");
        String token = field(run(request("{\"id\":\"b\",\"op\":\"backup.begin\"}")), "token");
        String with = "\"token\":\"" + token + "\"";
        // Offsets follow the bytes written so far. Four Base64 characters decode to three bytes,
        // so the second append starts at 3. Its one byte brings the copy to 4, and the five copied
        // bytes end the archive at 9.
        assertHas(run(request("{\"id\":\"a1\",\"op\":\"backup.append\"," + with + ",\"offset\":0,\"data\":\"UEsD\"}"),
            request("{\"id\":\"a2\",\"op\":\"backup.append\"," + with + ",\"offset\":3,\"data\":\"BA==\"}"),
            request("{\"id\":\"c\",\"op\":\"backup.copy-source\"," + with + ",\"offset\":4,\"sourceToken\":\"" + source + "\",\"size\":5}"),
            request("{\"id\":\"f\",\"op\":\"backup.finish\"," + with + "}")),
            "{\"id\":\"a2\",\"ok\":true", "{\"id\":\"c\",\"ok\":true,\"value\":{\"size\":5,\"crc\":907060870}}",
            "{\"id\":\"f\",\"ok\":true");
        // The token outlives finish, so export and remove still find the archive by it.
        return token;
    }

    @Test
    public void archiveIsExportedToThePickedDocument() throws Exception {
        String token = archive();
        // The picker title is the requested name with its space turned into an underscore and .zip
        // added.
        String out = run(request("{\"id\":\"e\",\"op\":\"backup.export\",\"token\":\"" + token + "\",\"filename\":\"My Backup\"}"));
        assertHas(out, "CREATE_DOCUMENT type=application/zip TITLE=My_Backup.zip", "{\"id\":\"e\",\"ok\":true");
        // A second export is refused while the first picker is still waiting for its answer.
        assertHas(run(request("{\"id\":\"e2\",\"op\":\"backup.export\",\"token\":\"" + archive() + "\"}")),
            "請先關閉目前的檔案視窗，再匯出備份。");
        File saved = folder.newFile("backup.zip");
        assertHas(run("answer " + saved), "page <- margin-native-export-result {success:true",
            "toast: 備份已儲存，可用來還原到另一台裝置。");
        // The saved file holds the two appended chunks followed by the copied original, in offset
        // order.
        assertArrayEquals(new byte[] {'P', 'K', 3, 4, 'h', 'e', 'l', 'l', 'o'}, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void cancelledExportRemovesTheArchive() throws Exception {
        String token = archive();
        run(request("{\"id\":\"e\",\"op\":\"backup.export\",\"token\":\"" + token + "\"}"));
        // Cancelling deletes the archive, so the same token no longer finds a file to export.
        assertHas(run("answer cancel"), "{success:false,message:\"已取消匯出。\"}", "toast: 已取消匯出。");
        assertHas(run(request("{\"id\":\"e\",\"op\":\"backup.export\",\"token\":\"" + token + "\"}")), "備份檔案不存在。");
    }

    @Test
    public void archiveChecksOffsetsSizesAndRemovesBothFiles() throws Exception {
        String token = field(run(request("{\"id\":\"b\",\"op\":\"backup.begin\"}")), "token");
        String with = "\"token\":\"" + token + "\"";
        // Nothing is written yet, so only offset 0 is accepted.
        assertHas(run(request("{\"id\":\"a\",\"op\":\"backup.append\"," + with + ",\"offset\":2,\"data\":\"UEsD\"}")), "備份寫入位置不一致。");
        // Finishing before any byte is written fails.
        assertHas(run(request("{\"id\":\"f\",\"op\":\"backup.finish\"," + with + "}")), "Empty backup");
        String source = source(1, "aA==");
        // The copy asks for two bytes of an original that holds one.
        assertHas(run(request("{\"id\":\"c\",\"op\":\"backup.copy-source\"," + with + ",\"offset\":0,\"sourceToken\":\"" + source + "\",\"size\":2}")),
            "原始書檔副本不完整。");
        // The rejected steps leave the archive usable, since a correct append and finish still
        // succeed. field returns the last token printed, so part is the second archive, begun but
        // never finished.
        String part = field(run(request("{\"id\":\"a\",\"op\":\"backup.append\"," + with + ",\"offset\":0,\"data\":\"UEsD\"}"),
            request("{\"id\":\"f\",\"op\":\"backup.finish\"," + with + "}"), request("{\"id\":\"b2\",\"op\":\"backup.begin\"}")), "token");
        File backups = new File(host.activity.getFilesDir(), "library-v1/backup-temp");
        // There is one temporary file per archive, the finished one and the open one, and remove
        // deletes each by its token.
        assertEquals(2, backups.list().length);
        run(request("{\"id\":\"r\",\"op\":\"backup.remove\"," + with + "}"),
            request("{\"id\":\"r\",\"op\":\"backup.remove\",\"token\":\"" + part + "\"}"));
        assertEquals(0, backups.list().length);
    }

    @Test
    public void jsonBackupIsSavedToThePickedDocument() throws Exception {
        // The JSON title keeps its space and gains .json, unlike the archive title.
        assertHas(run("MarginAndroid.saveBackup(\"{\\\"books\\\":[1]}\", \"留白 備份\")"),
            "CREATE_DOCUMENT type=application/json TITLE=留白 備份.json");
        // Only one JSON save may be pending, and this call comes before the first picker is
        // answered.
        assertHas(run("MarginAndroid.saveBackup(\"{}\", \"second\")"), "備份過大，或已有匯出作業進行中。");
        File saved = folder.newFile("backup.json");
        assertHas(run("answer " + saved), "{success:true");
        assertEquals("{\"books\":[1]}", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // A null title falls back to a fixed file name, and cancelling the picker reports the
        // cancellation.
        assertHas(run("MarginAndroid.saveBackup(\"{}\", null)", "answer cancel"), "CREATE_DOCUMENT type=application/json TITLE=Margin-backup.json", "已取消匯出。");
        // After the cancel, no file of this name is left in the cache directory.
        assertFalse(new File(host.activity.getCacheDir(), "margin-library-backup.json").exists());
    }

    @Test
    public void backupsSurviveTheActivityRecreatedBehindThePicker() throws Exception {
        // The picker is answered only after the activity is recreated, so the pending JSON must
        // reach the new activity, which bind() picks up.
        run("MarginAndroid.saveBackup(\"{\\\"books\\\":[2]}\", \"backup\")", "recreate");
        File saved = folder.newFile("backup.json");
        assertHas(run("answer " + saved), "{success:true");
        assertEquals("{\"books\":[2]}", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        run(request("{\"id\":\"e\",\"op\":\"backup.export\",\"token\":\"" + archive() + "\"}"), "recreate");
        File zip = folder.newFile("backup.zip");
        assertHas(run("answer " + zip), "{success:true");
        // Three appended bytes, one more, then the five-byte original: 9 bytes.
        assertEquals(9, zip.length());
    }
}
