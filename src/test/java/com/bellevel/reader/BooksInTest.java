/*
 * Checks how the app takes books in from the device. The web file chooser is answered through the
 * document picker. A folder is picked as a tree, scanned for books, then read in Base64 chunks by
 * session and token. Book originals are written chunk by chunk under a token and later reconciled
 * against a list of kept tokens. Listening data is stored per chapter until a book is prepared.
 * Files are made in a temporary folder and reached through LocalDocuments, which maps each
 * absolute path to a document URI.
 */
package com.bellevel.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 3, 4, 5 and 8: the file chooser, folder import, book originals, listening data. */
public class BooksInTest extends HostTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Parents are created so nested paths such as nested/deeper/two.epub can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void fileChooserHandsThePickedBooksToThePage() throws Exception {
        File one = file("one.epub", "1"), two = file("two.txt", "2");
        assertHas(run("choose .epub,.txt multiple"),
            "intent -> activity android.intent.action.OPEN_DOCUMENT type=*/* ALLOW_MULTIPLE=true");
        // Both picked files reach the page as document URIs, in the order they were answered.
        assertHas(run("answer " + one + " " + two), "page <- files [" + LocalDocuments.document(one)
            + ", " + LocalDocuments.document(two) + "]");
        // A MIME filter passes its image types as MIME_TYPES, and without multiple only one file
        // may be picked.
        assertHas(run("choose image/*", "answer " + one), "type=image/* ALLOW_MULTIPLE=false "
            + "MIME_TYPES=[image/jpeg, image/png, image/webp]", "page <- files [" + LocalDocuments.document(one) + "]");
        // A cancelled chooser still answers the page's callback, with null.
        assertHas(run("choose .txt", "answer cancel"), "page <- files null");
    }

    @Test
    public void folderImportScansBooksAndReadsThemInChunks() throws Exception {
        file("one.txt", "hello book");
        file("nested/deeper/two.epub", "second");
        // These files and the link cover what the scan must skip or report: a non-book type, a
        // hidden file, a __MACOSX folder, an executable, and a link with no target, whose size
        // LocalDocuments gives as null.
        file("notes.pdf", "x");
        file(".hidden.txt", "x");
        file("__MACOSX/three.txt", "x");
        file("setup.exe", "x");
        Files.createSymbolicLink(new File(folder.getRoot(), "cloud.epub").toPath(), new File("/nonexistent").toPath());
        assertHas(run(request("{\"id\":\"p\",\"op\":\"folder.pick\"}")), "OPEN_DOCUMENT_TREE");
        // A second pick is refused while the first is still open.
        assertHas(run(request("{\"id\":\"again\",\"op\":\"folder.pick\"}")), "請先完成目前的資料夾匯入。");
        String scan = run("answer " + folder.getRoot());
        // Slashes in the nested path appear escaped in the JSON reply, and the dangling link is
        // listed under errors rather than books.
        assertHas(scan, "\"name\":\"one.txt\",\"path\":\"one.txt\",\"size\":10",
            "\"name\":\"two.epub\",\"path\":\"nested\\/deeper\\/two.epub\",\"size\":6",
            "\"errors\":[{\"path\":\"cloud.epub\",\"error\":\"無法取得書檔大小，請先將檔案下載到裝置。\"}]");
        assertLacks(scan, "notes.pdf", "hidden", "three.txt", "setup.exe");
        String session = field(scan, "session");
        // Each entry's token comes just before its name, so this captures the token of one.txt.
        String token = scan.replaceAll("(?s).*\"token\":\"([^\"]+)\",\"name\":\"one.txt\".*", "$1");
        String read = "{\"id\":\"r\",\"op\":\"folder.read\",\"session\":\"" + session + "\",\"token\":\"" + token + "\",";
        // Reads need not run in order: the last four of the ten bytes come first, then the first
        // five twice.
        assertHas(run(request(read + "\"offset\":6,\"length\":4}")), "\"data\":\"Ym9vaw==\"");
        assertHas(run(request(read + "\"offset\":0,\"length\":5}")), "\"data\":\"aGVsbG8=\"");
        assertHas(run(request(read + "\"offset\":0,\"length\":5}")), "\"data\":\"aGVsbG8=\"");
        // Offset 8 plus length 5 is 13, past the 10-byte file.
        assertHas(run(request(read + "\"offset\":8,\"length\":5}")), "\"ok\":false,\"error\":\"資料夾讀取失敗，請重新選擇。\"");
        // A token is valid only with the session that scanned it.
        assertHas(run(request(read.replace(session, "other") + "\"offset\":0,\"length\":1}")), "\"ok\":false");
        run(request("{\"id\":\"c\",\"op\":\"folder.close\",\"session\":\"" + session + "\"}"));
        // Closing the session ends its tokens.
        assertHas(run(request(read + "\"offset\":0,\"length\":1}")), "\"ok\":false");
        // Cancelling the picker still answers ok, with cancelled set.
        assertHas(run(request("{\"id\":\"p2\",\"op\":\"folder.pick\"}"), "answer cancel"),
            "{\"id\":\"p2\",\"ok\":true,\"value\":{\"cancelled\":true}}");
    }

    @Test
    public void originalsAreKeptChunkByChunkAndReconciled() throws Exception {
        // The name given at begin comes back from source.info.
        String token = field(run(request("{\"id\":\"b\",\"op\":\"source.begin\",\"size\":5,\"name\":\"a.txt\"}")), "token");
        assertNotNull(token);
        String with = "\"token\":\"" + token + "\"";
        assertHas(run(request("{\"id\":\"a\",\"op\":\"source.append\"," + with + ",\"offset\":0,\"data\":\"aGVs\"}")), "\"ok\":true");
        // Only three of the five declared bytes are written, so finish refuses.
        assertHas(run(request("{\"id\":\"f\",\"op\":\"source.finish\"," + with + "}")), "原始書檔副本不完整。");
        // Offset 0 is refused because three bytes are already written; the next append must start
        // at 3.
        assertHas(run(request("{\"id\":\"a\",\"op\":\"source.append\"," + with + ",\"offset\":0,\"data\":\"bG8=\"}")), "書檔寫入位置不一致。");
        // The offset is right, but five more bytes would make eight, over the declared five.
        assertHas(run(request("{\"id\":\"a\",\"op\":\"source.append\"," + with + ",\"offset\":3,\"data\":\"bG8hIQ==\"}")), "書檔寫入位置不一致。");
        run(request("{\"id\":\"a\",\"op\":\"source.append\"," + with + ",\"offset\":3,\"data\":\"bG8=\"}"),
            request("{\"id\":\"f\",\"op\":\"source.finish\"," + with + "}"));
        assertHas(run(request("{\"id\":\"i\",\"op\":\"source.info\"," + with + "}")), "\"value\":{\"size\":5,\"name\":\"a.txt\"}");
        assertHas(run(request("{\"id\":\"r\",\"op\":\"source.read\"," + with + ",\"offset\":1,\"count\":3}")), "\"value\":\"ZWxs\"");
        // Offset 3 with count 3 would end at 6, past the five bytes.
        assertHas(run(request("{\"id\":\"r\",\"op\":\"source.read\"," + with + ",\"offset\":3,\"count\":3}")), "書檔讀取位置無效。");
        // A token that holds path segments is rejected.
        assertHas(run(request("{\"id\":\"x\",\"op\":\"source.info\",\"token\":\"..\\/..\\/x\"}")), "Invalid source token");
        assertHas(run(request("{\"id\":\"x\",\"op\":\"source.begin\",\"size\":0}")), "原始書檔大小不正確。");
        // Without bookIds the reconcile is refused.
        assertHas(run(request("{\"id\":\"x\",\"op\":\"source.reconcile\",\"tokens\":[]}")), "Missing catalogue");
        // Reconcile keeps the listed tokens, so the original stays readable; with an empty list it
        // is deleted.
        run(request("{\"id\":\"k\",\"op\":\"source.reconcile\",\"tokens\":[\"" + token + "\"],\"bookIds\":[]}"));
        assertHas(run(request("{\"id\":\"i\",\"op\":\"source.info\"," + with + "}")), "\"ok\":true");
        run(request("{\"id\":\"k\",\"op\":\"source.reconcile\",\"tokens\":[],\"bookIds\":[]}"));
        assertHas(run(request("{\"id\":\"i\",\"op\":\"source.info\"," + with + "}")), "\"ok\":false");
        // An original that was begun but never finished is removed too. This leaves the originals
        // folder empty, since reconcile already deleted the first.
        String other = field(run(request("{\"id\":\"b\",\"op\":\"source.begin\",\"size\":1}")), "token");
        run(request("{\"id\":\"d\",\"op\":\"source.remove\",\"token\":\"" + other + "\"}"));
        assertEquals(0, new File(host.activity.getFilesDir(), "library-v1/originals").list().length);
    }

    @Test
    public void listeningDataIsPreparedOnlyWhenEveryChapterIsThere() throws Exception {
        String chapter = "{\"id\":\"c\",\"op\":\"speech.chapter\",\"bookId\":\"b1\",\"index\":%d,\"chapter\":{\"segments\":[]}}";
        String prepare = request("{\"id\":\"p\",\"op\":\"speech.prepare\",\"bookId\":\"b1\",\"chapterCount\":2,\"title\":\"書\",\"revision\":\"r1\"}");
        String manifest = request("{\"id\":\"m\",\"op\":\"speech.manifest\",\"bookId\":\"b1\"}");
        // Only chapter 0 of the two is stored, so prepare fails and no manifest exists.
        assertHas(run(request(String.format(chapter, 0)), prepare), "聽書章節未準備完整。");
        assertHas(run(manifest), "{\"id\":\"m\",\"ok\":true,\"value\":null}");
        // With chapter 1 stored, prepare succeeds and the manifest echoes its fields.
        assertHas(run(request(String.format(chapter, 1)), prepare, manifest),
            "{\"id\":\"m\",\"ok\":true,\"value\":{\"bookId\":\"b1\",\"title\":\"書\",\"chapterCount\":2,\"revision\":\"r1\"}}");
        // Rewriting chapter 0 clears the manifest, so prepare must follow the last chapter write.
        assertHas(run(request(String.format(chapter, 0)), manifest), "{\"id\":\"m\",\"ok\":true,\"value\":null}");
        // An index this large is rejected.
        assertHas(run(request(String.format(chapter, 30000))), "Invalid chapter");
    }
}
