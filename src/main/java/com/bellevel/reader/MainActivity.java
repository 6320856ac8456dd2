package com.bellevel.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String SYNC_HOST = "sync.notes.example";

    private static final String HOST = "appassets.androidplatform.net";
    private static final String START_URL = "https://" + HOST + "/assets/index.html";
    private static final int PICK_FILE = 1001;
    private static final int SAVE_BACKUP = 1002;
    private static final int PICK_FOLDER = 1003;
    private WebView web;
    private ValueCallback<Uri[]> fileCallback;
    private volatile boolean trustedPage = true;
    private boolean pageVisible = false;
    private volatile boolean exportPending = false;
    private File backupFile;
    private String folderRequest;
    private volatile String folderSession;
    private final Map<String, Uri> folderFiles = new HashMap<>();
    private final Map<String, Long> folderSizes = new HashMap<>();
    private final ExecutorService fileWorker = Executors.newSingleThreadExecutor();
    private BookFiles bookFiles;
    private FrameLayout rootView;
    private TextToSpeech voiceProbe;
    private boolean voicesReady = false;
    private final ArrayList<String> voiceRequests = new ArrayList<>();
    private static final int MAX_BACKUP_CHARS = 150 * 1024 * 1024;
    private static final int FOLDER_CHUNK = 256 * 1024;

    private void applyChrome(String color, boolean dark) {
        if (color == null || !color.matches("#[0-9a-fA-F]{6}") || isDestroyed()) return;
        int parsed = Color.parseColor(color);
        getWindow().setStatusBarColor(parsed);
        getWindow().setNavigationBarColor(parsed);
        if (rootView != null) rootView.setBackgroundColor(parsed);
        if (web != null) web.setBackgroundColor(parsed);
        getWindow().getDecorView().setSystemUiVisibility(dark
            ?  0
            :  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
              | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
    private static final int SAVE_EXCERPT = 0x4D415247;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        final int bookCream = Color.rgb(247, 246, 242);
        getWindow().setStatusBarColor(bookCream);
        getWindow().setNavigationBarColor(bookCream);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(bookCream);
        rootView.setFitsSystemWindows(true);
        web = new WebView(this);
        web.setBackgroundColor(bookCream);
        rootView.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            rootView.setFitsSystemWindows(false);
            rootView.setOnApplyWindowInsetsListener((view, raw) -> {
                Insets safe = raw.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = raw.getInsets(WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, Math.max(safe.bottom, keyboard.bottom));
                return WindowInsets.CONSUMED;
            });
            rootView.requestApplyInsets();
        }
        bookFiles = new BookFiles(this);
        configureWebView();
        SpeechService.listener = data -> runOnUiThread(() -> emitNative("margin-speech", data));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        backupFile = new File(getCacheDir(), "margin-library-backup.json");
        if (state != null) backupFile = new File(state.getString("backupFile", backupFile.getPath()));
        if (state != null) exportPending = state.getBoolean("exportPending", false) && backupFile.exists();
        web.loadUrl(START_URL);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setTextZoom(100);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.addJavascriptInterface(new NativeBridge(), "MarginAndroid");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !isEntryPage(request.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !isEntryPage(Uri.parse(url));
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (isSyncRequest(request.getUrl())) return null;
                return serveAsset(request.getUrl());
            }
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                trustedPage = isEntryPage(Uri.parse(url));
                fileWorker.execute(MainActivity.this::clearFolderSession);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                trustedPage = isEntryPage(Uri.parse(url));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.deny();
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                if (!trustedPage) { cb.onReceiveValue(null); return true; }
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                String accepted = TextUtils.join(",", params.getAcceptTypes()).toLowerCase(Locale.ROOT);
                if (accepted.contains("image/")) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"image/jpeg", "image/png", "image/webp"});
                } else {
                    intent.setType("*/*");
                }
                try {
                    startActivityForResult(intent, PICK_FILE);
                } catch (ActivityNotFoundException e) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    message("這台裝置沒有可用的檔案選擇器。");
                }
                return true;
            }
        });
        web.setDownloadListener((url, agent, disposition, type, length) ->
            message("請使用設定內的「匯出備份」，選擇檔案保存位置。"));
    }

    @Override
    public void onActionModeStarted(android.view.ActionMode mode) {
        super.onActionModeStarted(mode);
        if (web == null || !trustedPage || mode.getMenu().findItem(SAVE_EXCERPT) != null) return;
        MenuItem item = mode.getMenu().add(0, SAVE_EXCERPT, 1, "劃線");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(clicked -> {
            if (web == null || !trustedPage || isFinishing() || isDestroyed()) return true;
            web.evaluateJavascript("(function(){try{return typeof window.marginSaveSelection==='function'"
                + " && window.marginSaveSelection()===true;}catch(e){return false;}})()", result -> {
                if (isFinishing() || isDestroyed()) return;
                if ("true".equals(result)) {
                    mode.finish();
                } else {
                    message("請先在書本內文選取想劃線的句子。");
                }
            });
            return true;
        });
    }

    private boolean isEntryPage(Uri uri) {
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
            && "/assets/index.html".equals(uri.getPath());
    }

    static boolean isSyncRequest(Uri uri) {
        String path = uri.getPath();
        return "https".equals(uri.getScheme()) && SYNC_HOST.equals(uri.getHost())
            && uri.getPort() == -1 && path != null && path.startsWith("/api/sync/")
            && !path.contains("..");
    }

    private WebResourceResponse serveAsset(Uri uri) {
        if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) return denied();
        String path = uri.getPath();
        if (path == null || !path.startsWith("/assets/")) return denied();
        String relative = path.substring("/assets/".length());
        if (relative.isEmpty() || relative.contains("..") || relative.contains("\\")
            || relative.indexOf('\u0000') >= 0) return denied();
        try {
            java.io.InputStream stream = getAssets().open("reader/" + relative);
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cross-Origin-Resource-Policy", "same-origin");
            if (relative.endsWith(".html")) {
                headers.put("Content-Security-Policy",
                    "default-src 'none'; script-src 'self' 'wasm-unsafe-eval'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self' blob: https://sync.notes.example; worker-src 'self' blob:; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
            }
            return new WebResourceResponse(mimeType(relative), "UTF-8", 200, "OK", headers, stream);
        } catch (Exception e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                null, new ByteArrayInputStream(new byte[0]));
        }
    }

    private static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
            null, new ByteArrayInputStream(new byte[0]));
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "text/javascript";
        if (lower.endsWith(".wasm")) return "application/wasm";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".json") || lower.endsWith(".webmanifest")) return "application/json";
        if (lower.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    private void pickFolder(String id) {
        if (folderRequest != null || folderSession != null || exportPending || isFinishing() || isDestroyed()) {
            reply(id, null, "請先完成目前的資料夾匯入。");
            return;
        }
        folderRequest = id;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            startActivityForResult(intent, PICK_FOLDER);
        } catch (Exception e) {
            folderRequest = null;
            reply(id, null, "這台裝置沒有可用的資料夾選擇器。");
        }
    }

    private void scanFolder(Uri tree, String parentId, String prefix, int depth,
                            JSONArray files, JSONArray errors, Set<String> visited, int[] seen) throws Exception {
        if (depth > 64) {
            errors.put(new JSONObject().put("path", prefix)
                .put("error", "資料夾巢狀層數過多，請分批匯入。"));
            return;
        }
        if (!visited.add(parentId)) return;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] projection = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        };
        try (Cursor cursor = getContentResolver().query(children, projection, null, null, null)) {
            if (cursor == null) throw new IOException();
            while (cursor.moveToNext()) {
                if (isDestroyed()) throw new IOException();
                if (++seen[0] > 50000 || files.length() >= 10000) {
                    throw new IOException("資料夾內檔案過多，請分批匯入。");
                }
                String documentId = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                if (name == null || name.startsWith(".") || name.equals("__MACOSX")) continue;
                String path = prefix.isEmpty() ? name : prefix + "/" + name;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    scanFolder(tree, documentId, path, depth + 1, files, errors, visited, seen);
                    continue;
                }
                String lower = name.toLowerCase(Locale.ROOT);
                if (!lower.matches(".*\\.(epub|txt|cbz|zip|rar|cbr)$")) continue;
                if (cursor.isNull(3) || cursor.getLong(3) < 0) {
                    errors.put(new JSONObject().put("path", path)
                        .put("error", "無法取得書檔大小，請先將檔案下載到裝置。"));
                    continue;
                }
                long size = cursor.getLong(3);
                String token = UUID.randomUUID().toString();
                folderFiles.put(token, DocumentsContract.buildDocumentUriUsingTree(tree, documentId));
                folderSizes.put(token, size);
                files.put(new JSONObject().put("token", token).put("name", name)
                    .put("path", path).put("size", size));
            }
        } catch (Exception e) {
            // Hitting the overall limits aborts the whole scan; other failures only skip this folder.
            if (seen[0] > 50000 || files.length() >= 10000) throw e;
            errors.put(new JSONObject().put("path", prefix)
                .put("error", "資料夾讀取失敗，請重新選擇。"));
        }
    }

    private void closeFolderInput() {
        if (folderInput != null) {
            try { folderInput.close(); } catch (Exception ignored) {}
        }
        folderInput = null;
        folderInputToken = null;
        folderInputOffset = 0;
    }

    private void clearFolderSession() {
        closeFolderInput();
        folderFiles.clear(); folderSizes.clear(); folderSession = null;
    }

    private void openFolderInput(String token, Uri uri) throws Exception {
        closeFolderInput();
        ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
        if (descriptor == null) throw new IOException();
        folderInput = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        folderInputToken = token; folderInputOffset = 0; folderInputSeekable = true;
    }

    private ParcelFileDescriptor.AutoCloseInputStream folderInput;
    private String folderInputToken;
    private long folderInputOffset;
    private boolean folderInputSeekable;

    private JSONObject readFolderFile(JSONObject work) throws Exception {
        String token = work.getString("token");
        Uri uri = folderFiles.get(token);
        if (folderSession == null || !folderSession.equals(work.optString("session")) || uri == null) {
            throw new IOException("資料夾讀取失敗，請重新選擇。");
        }
        long offset = work.getLong("offset");
        int length = work.getInt("length");
        long size = folderSizes.get(token);
        if (offset < 0 || length < 0 || length > FOLDER_CHUNK
            || offset > size || length > size - offset) {
            throw new IOException("資料夾讀取失敗，請重新選擇。");
        }
        byte[] data = new byte[length];
        try {
            if (!token.equals(folderInputToken) || folderInput == null) openFolderInput(token, uri);
            if (folderInputSeekable) {
                try {
                    folderInput.getChannel().position(offset);
                    folderInputOffset = offset;
                } catch (IOException seekUnavailable) {
                    folderInputSeekable = false;
                }
            }
            if (!folderInputSeekable) {
                if (offset < folderInputOffset) {
                    openFolderInput(token, uri);
                    folderInputSeekable = false;
                }
                byte[] scratch = new byte[65536];
                while (folderInputOffset < offset) {
                    int skipped = folderInput.read(scratch, 0,
                        (int) Math.min(scratch.length, offset - folderInputOffset));
                    if (skipped <= 0) throw new IOException();
                    folderInputOffset += skipped;
                }
            }
            int read = 0;
            while (read < length) {
                int n = folderInput.read(data, read, length - read);
                if (n <= 0) throw new IOException();
                read += n; folderInputOffset += n;
            }
        } catch (Exception e) {
            closeFolderInput();
            throw new IOException("資料夾讀取失敗，請重新選擇。");
        }
        return new JSONObject().put("data",
            android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP));
    }

    private void emitNative(String event, JSONObject detail) {
        if (event.equals("margin-speech") && !pageVisible) return;
        if (web == null || isDestroyed() || !trustedPage) return;
        String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
            + ",{detail:" + detail.toString() + "}));";
        web.evaluateJavascript(script, null);
    }

    private void reply(String id, Object value, String error) {
        try {
            JSONObject data = new JSONObject().put("id", id).put("ok", error == null);
            if (error == null) data.put("value", value == null ? JSONObject.NULL : value);
            else data.put("error", error);
            runOnUiThread(() -> emitNative("margin-native-result", data));
        } catch (Exception ignored) {}
    }

    private void listVoices(String id) {
        voiceRequests.add(id);
        if (voicesReady) { finishVoices(); return; }
        if (voiceProbe != null) return;
        voiceProbe = new TextToSpeech(this, status -> {
            voicesReady = status == TextToSpeech.SUCCESS;
            if (voicesReady) finishVoices();
            else {
                for (String pending : new ArrayList<>(voiceRequests))
                    reply(pending, null, "裝置沒有可用的內建語音，請在系統下載語音資料。");
                voiceRequests.clear(); voiceProbe.shutdown(); voiceProbe = null;
            }
        });
    }

    private void finishVoices() {
        try {
            JSONArray voices = new JSONArray();
            Set<Voice> installed = voiceProbe.getVoices();
            if (installed != null) for (Voice voice : installed) {
                if (voice.isNetworkConnectionRequired()) continue;
                String name = voice.getName();
                String lower = name.toLowerCase(Locale.ROOT);
                String gender = lower.matches(".*\\bfemale\\b.*") ? "female"
                    : lower.matches(".*\\bmale\\b.*") ? "male" : "unknown";
                voices.put(new JSONObject().put("id", name).put("name", name)
                    .put("lang", voice.getLocale().toLanguageTag())
                    .put("gender", gender).put("offline", true));
            }
            for (String id : new ArrayList<>(voiceRequests)) reply(id, voices, null);
            voiceRequests.clear();
        } catch (Exception e) {
            for (String id : new ArrayList<>(voiceRequests)) reply(id, null, "無法讀取裝置語音。");
            voiceRequests.clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FOLDER) {
            String id = folderRequest; folderRequest = null;
            if (id == null) return;
            final Uri tree = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (tree == null) {
                try { reply(id, new JSONObject().put("cancelled", true), null); }
                catch (Exception ignored) {}
                return;
            }
            fileWorker.execute(() -> {
                try {
                    if (!"content".equals(tree.getScheme())) {
                        throw new IOException("資料夾讀取失敗，請重新選擇。");
                    }
                    clearFolderSession();
                    folderSession = UUID.randomUUID().toString();
                    JSONArray files = new JSONArray(), errors = new JSONArray();
                    String root = DocumentsContract.getTreeDocumentId(tree);
                    scanFolder(tree, root, "", 0, files, errors, new HashSet<>(), new int[]{0});
                    reply(id, new JSONObject().put("session", folderSession)
                        .put("files", files).put("errors", errors), null);
                } catch (Exception e) {
                    clearFolderSession();
                    reply(id, null, e.getMessage() != null ? e.getMessage() : "資料夾讀取失敗，請重新選擇。");
                }
            });
            return;
        }
        if (requestCode == PICK_FILE) {
            if (fileCallback == null) return;
            ArrayList<Uri> output = new ArrayList<>();
            if (resultCode == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        if (uri != null && "content".equals(uri.getScheme())) output.add(uri);
                    }
                } else if (data.getData() != null && "content".equals(data.getData().getScheme()))
                    output.add(data.getData());
            }
            fileCallback.onReceiveValue(output.isEmpty() ? null : output.toArray(new Uri[0]));
            fileCallback = null;
            return;
        }
        if (requestCode != SAVE_BACKUP) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            exportPending = false; backupFile.delete();
            exportResult(false, "已取消匯出。");
            return;
        }
        Uri destination = data.getData();
        if (!"content".equals(destination.getScheme())) {
            exportPending = false; backupFile.delete();
            exportResult(false, "無效的檔案儲存位置。");
            return;
        }
        new Thread(() -> {
            boolean ok = false;
            try (java.io.InputStream input = new java.io.FileInputStream(backupFile);
                 java.io.OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("No destination");
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                output.flush(); ok = true;
            } catch (Exception ignored) {}
            backupFile.delete(); exportPending = false;
            final boolean success = ok;
            runOnUiThread(() -> exportResult(success,
                success ? "備份已儲存，可用來還原到另一台裝置。" : "儲存失敗，請確認儲存空間後重試。"));
        }, "MarginSaveBackup").start();
    }

    private void exportResult(boolean success, String message) {
        if (web != null && !isDestroyed()) {
            String event = "window.dispatchEvent(new CustomEvent('margin-native-export-result',"
                + "{detail:{success:" + success + ",message:" + JSONObject.quote(message) + "}}));";
            web.evaluateJavascript(event, null);
        }
        message(message);
    }

    private void lookUpText(String term) {
        if (isFinishing() || isDestroyed()) return;
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, term)
            .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
        if (!getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            try {
                startActivity(Intent.createChooser(intent, "查字典"));
                return;
            } catch (ActivityNotFoundException ignored) {}
        }
        try {
            startActivity(new Intent(Intent.ACTION_WEB_SEARCH)
                .putExtra(SearchManager.QUERY, term + " 意思"));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.moedict.tw/" + Uri.encode(term))));
            } catch (ActivityNotFoundException search) {
                message("找不到可以查字典的 App。");
            }
        }
    }

    private void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    @Override
    public void onBackPressed() { handleBack(); }

    private void handleBack() {
        if (web == null) { finish(); return; }
        web.evaluateJavascript("typeof window.marginHandleBack==='function'?window.marginHandleBack():false",
            result -> {
                if (!"true".equals(result)) {
                    new AlertDialog.Builder(this).setTitle("離開留白？")
                        .setMessage("書本和閱讀進度會保留在這台裝置。")
                        .setNegativeButton("繼續閱讀", null)
                        .setPositiveButton("離開", (dialog, which) -> finish()).show();
                }
            });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("exportPending", exportPending);
        state.putString("backupFile", backupFile.getPath());
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onPause() {
        pageVisible = false;
        if (SpeechService.active != null) SpeechService.active.stopIfPrivate();
        if (web != null) {
            web.evaluateJavascript("window.dispatchEvent(new Event('margin-native-pause'));", null);
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageVisible = true;
        if (web != null) {
            web.onResume();
            web.evaluateJavascript("window.dispatchEvent(new Event('margin-native-resume'));"
                + "window.dispatchEvent(new Event('margin-system-appearance'));", null);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('margin-system-appearance'));", null);
    }

    @Override
    protected void onDestroy() {
        SpeechService.listener = null;
        if (voiceProbe != null) voiceProbe.shutdown();
        fileWorker.execute(MainActivity.this::clearFolderSession); fileWorker.shutdown();
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        if (web != null) {
            web.removeJavascriptInterface("MarginAndroid");
            web.destroy(); web = null;
        }
        super.onDestroy();
    }

    public final class NativeBridge {
        @android.webkit.JavascriptInterface
        public void setBrightness(double value) {
            if (Double.isNaN(value) || Double.isInfinite(value)) return;
            runOnUiThread(() -> {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                // A negative value hands brightness back to the system setting.
                params.screenBrightness = value < 0 ? -1f : (float) Math.max(0.15, Math.min(1, value));
                getWindow().setAttributes(params);
            });
        }
        @android.webkit.JavascriptInterface
        public String version() { return "0.19.0-preview"; }
        @android.webkit.JavascriptInterface
        public int folderImportVersion() { return 1; }
        @android.webkit.JavascriptInterface
        public void keepAwake(boolean enabled) {
            if (!trustedPage) return;
            runOnUiThread(() -> {
                if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        @android.webkit.JavascriptInterface
        public void lookUp(String raw) {
            if (!trustedPage || raw == null) return;
            String term = raw.trim();
            if (term.isEmpty() || term.length() > 40) return;
            runOnUiThread(() -> lookUpText(term));
        }

        @android.webkit.JavascriptInterface
        public void shareText(String body, String title) {
            if (!trustedPage || body == null || body.isEmpty() || body.length() > 2000000) return;
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, body);
                if (title != null && !title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
                try { startActivity(Intent.createChooser(intent, "分享筆記")); }
                catch (ActivityNotFoundException e) { message("找不到可以分享的 App。"); }
            });
        }

        @android.webkit.JavascriptInterface
        public void setChrome(String color, boolean dark) {
            if (!trustedPage) return;
            runOnUiThread(() -> applyChrome(color, dark));
        }

        @android.webkit.JavascriptInterface
        public boolean systemDark() {
            int mode = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        }

        @android.webkit.JavascriptInterface
        public void request(String raw) {
            if (!trustedPage || raw == null || raw.length() > 2 * 1024 * 1024) return;
            fileWorker.execute(() -> {
                String idText = "";
                try {
                    JSONObject work = new JSONObject(raw);
                    String id = idText = work.getString("id");
                    String op = work.getString("op");
                    if (op.equals("folder.pick")) {
                        runOnUiThread(() -> pickFolder(id));
                        return;
                    }
                    if (op.equals("folder.close")) {
                        if (work.optString("session").equals(folderSession)) clearFolderSession();
                        reply(id, new JSONObject(), null);
                        return;
                    }
                    if (op.equals("folder.read")) {
                        reply(id, readFolderFile(work), null);
                        return;
                    }
                    if (op.equals("backup.export")) {
                        File source = bookFiles.backupFile(work.getString("token"), false);
                        if (!source.isFile()) throw new IOException("備份檔案不存在。");
                        String requestedName = work.optString("filename", "Margin-Backup.margin.zip")
                            .replaceAll("[^a-zA-Z0-9._-]", "_");
                        runOnUiThread(() -> {
                            if (exportPending || isFinishing() || isDestroyed()) {
                                reply(id, null, "請先關閉目前的檔案視窗，再匯出備份。");
                                return;
                            }
                            exportPending = true;
                            backupFile = source;
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/zip");
                            intent.putExtra(Intent.EXTRA_TITLE,
                                requestedName.endsWith(".zip") ? requestedName : requestedName + ".zip");
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            try {
                                startActivityForResult(intent, SAVE_BACKUP);
                                reply(id, new JSONObject(), null);
                            } catch (Exception e) {
                                exportPending = false; source.delete();
                                reply(id, null, "找不到可用的檔案儲存程式。");
                            }
                        });
                        return;
                    }
                    if (op.startsWith("backup.") || op.startsWith("source.")
                        || op.equals("speech.chapter") || op.equals("speech.manifest")
                        || op.equals("speech.prepare")) {
                        reply(id, bookFiles.request(op, work), null);
                        return;
                    }
                    runOnUiThread(() -> {
                        try {
                            if (op.equals("speech.voices")) { listVoices(id); return; }
                            if (op.equals("speech.status")) { reply(id, SpeechService.snapshot, null); return; }
                            String action = op.startsWith("speech.") ? op.substring("speech.".length()) : "";
                            if (!java.util.Arrays.asList("play", "pause", "resume",
                                "configure", "stop").contains(action))
                                throw new IOException("Unknown native operation");
                            Intent speech = new Intent(MainActivity.this, SpeechService.class)
                                .setAction(action).putExtra("json", work.toString());
                            if (action.equals("play") || action.equals("resume")) startForegroundService(speech);
                            else if (SpeechService.active != null) SpeechService.active.onStartCommand(speech,0,0);
                            reply(id, JSONObject.NULL, null);
                        } catch (Exception e) {
                            reply(id, null, "無法啟動裝置服務，請回到 App 重試。");
                        }
                    });
                } catch (Exception e) {
                    reply(idText, null, e.getMessage() == null ? "裝置儲存失敗。" : e.getMessage());
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void saveBackup(String raw, String suggestedName) {
            if (!trustedPage || raw == null || raw.length() > MAX_BACKUP_CHARS || exportPending) {
                runOnUiThread(() -> exportResult(false, "備份過大，或已有匯出作業進行中。"));
                return;
            }
            exportPending = true;
            backupFile = new File(getCacheDir(), "margin-library-backup.json");
            final String fileName = (suggestedName == null ? "Margin-backup.json" : suggestedName)
                    .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            new Thread(() -> {
                try (FileOutputStream output = new FileOutputStream(backupFile)) {
                    output.write(raw.getBytes(StandardCharsets.UTF_8));
                    output.flush();
                } catch (Exception e) {
                    exportPending = false;
                    runOnUiThread(() -> exportResult(false, "無法準備備份，請確認剩餘空間。"));
                    return;
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        exportPending = false;
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/json");
                    intent.putExtra(Intent.EXTRA_TITLE,
                            fileName.endsWith(".json") ? fileName : fileName + ".json");
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        startActivityForResult(intent, SAVE_BACKUP);
                    } catch (ActivityNotFoundException e) {
                        exportPending = false; backupFile.delete();
                        exportResult(false, "找不到可用的檔案儲存程式。");
                    }
                });
            }, "MarginPrepareBackup").start();
        }
    }
}
