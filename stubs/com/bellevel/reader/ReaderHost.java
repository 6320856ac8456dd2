/*
 * Runs MainActivity under Robolectric and plays by hand the parts of a phone it lacks, printing
 * what the app does. start() registers LocalDocuments and handler activities, builds the activity
 * and loads the start page through its client. Each line() dispatches one action, after which
 * settle() idles the main looper, the file worker and threads named Margin. It repeats until
 * report() finds no new intents, services, engine inits, toasts, dialogs or notifications. The two
 * shadows hand evaluated scripts and spoken text back through the static current.
 */
package com.bellevel.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start of 留白 here, standing in for the phone around MainActivity: Robolectric is Android,
 * and this class plays what Robolectric lacks. It boots MainActivity as the launcher does, loads
 * the start URL through the activity's own WebViewClient, then reads one action a line from
 * standard input (the page's bridge calls, navigations, the system's pickers, the TTS engine, the
 * person's taps) and prints what the app does in answer. The line forms are in the README.
 *
 * Run: mvn -q test-compile, then java @target/host.args com.bellevel.reader.ReaderHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderHost.PageScripts.class, ReaderHost.HeldSpeech.class})
public class ReaderHost {
    static ReaderHost current;
    private static final Pattern EVENT =
        Pattern.compile("new (?:Custom)?Event\\(['\"]([\\w-]+)['\"](?:,\\{detail:(.*)\\}\\)\\);)?");
    private static final int[] BUTTONS =
        {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
    private static final Pattern ASKED = Pattern.compile("window\\.(margin\\w+)");

    private final StringBuilder log = new StringBuilder();
    private boolean echo;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;
    private Object bridge;
    private ServiceController<SpeechService> service;
    private int startId;
    private ShadowActivity.IntentForResult picker;
    private ValueCallback<String> waiting;
    private ActionMode mode;
    private final List<HeldSpeech> engines = new ArrayList<>();
    private HeldSpeech speaking;
    private String utterance;
    private int toasts;
    private AlertDialog dialog;
    private String notices = "";
    private boolean finished;
    String lastUtterance;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ReaderHost.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The interactive session: one action a line from standard input. */
    @Test
    public void session() throws Exception {
        echo = true;
        start();
        boolean typed = System.console() != null;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (!typed && !line.isBlank()) print("> " + line.trim());
            try { line(line); }
            catch (Exception e) { print("error: " + e); }
        }
        close();
    }

    /** Boots the activity, as the launcher does, with the system's pickers and chooser present. */
    public void start() throws Exception {
        current = this;
        Robolectric.setupContentProvider(LocalDocuments.class, LocalDocuments.AUTHORITY);
        shadowOf(app).checkActivities(true);
        handle(Intent.ACTION_CHOOSER, null);
        handle(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        handle(Intent.ACTION_OPEN_DOCUMENT_TREE, null);
        handle(Intent.ACTION_CREATE_DOCUMENT, "*/*");
        controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        bind();
        settle();
    }

    /** Runs lines as start() does with standard input, and returns what they printed. */
    public String run(String... lines) throws Exception {
        int mark = log.length();
        for (String line : lines) line(line);
        return log.substring(mark);
    }

    public void close() {
        if (service != null) service.destroy();
        service = null;
        controller.pause().stop().destroy();
        current = null;
    }

    private void print(String text) {
        log.append(text).append('\n');
        if (echo) System.out.println(text);
    }

    void line(String raw) throws Exception {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "open": open(rest); break;
            case "fetch": print(describe(client.shouldInterceptRequest(web, request(rest)))); break;
            case "choose": choose(words[1], words.length > 2 && words[2].equals("multiple")); break;
            case "answer": answer(Arrays.copyOfRange(words, 1, words.length)); break;
            case "js": answerScript(rest); break;
            case "select": select(); break;
            case "tap": tap(rest); break;
            case "app": handle(words[1], words.length > 2 ? words[2] : null); break;
            case "back": activity.onBackPressed(); break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "recreate": controller.recreate(); bind(); break;
            case "dark": case "light":
                RuntimeEnvironment.setQualifiers(words[0].equals("dark") ? "+night" : "+notnight");
                controller.configurationChange();
                break;
            case "dialog": press(rest); break;
            case "voice":
                ShadowTextToSpeech.addVoice(new Voice(words[1], Locale.forLanguageTag(words[2]),
                    Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL,
                    words.length > 3 && words[3].equals("network"), new HashSet<>()));
                break;
            case "spoken": spoken(); break;
            case "notification": notification(rest); break;
            case "window": window(); break;
            default:
                if (words[0].startsWith("MarginAndroid.")) call(line);
                else print("unknown line: " + line);
        }
        settle();
    }

    // ---- the page and the WebView ----

    private void bind() throws Exception {
        activity = controller.get();
        finished = false;
        web = find(activity.getWindow().getDecorView());
        ShadowWebView shadow = shadowOf(web);
        client = shadow.getWebViewClient();
        chrome = shadow.getWebChromeClient();
        bridge = shadow.getJavascriptInterface("MarginAndroid");
        load(shadow.getLastLoadedUrl());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void load(String url) {
        client.onPageStarted(web, url, null);
        print("loaded " + url + ": " + describe(client.shouldInterceptRequest(web, request(url))));
        client.onPageFinished(web, url);
    }

    private void open(String url) {
        if (client.shouldOverrideUrlLoading(web, request(url))) print("blocked " + url);
        else load(url);
    }

    static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        // Every request made here claims the main frame, a user gesture, GET and no headers,
        // whatever the URL; a WebView fills these from the actual load.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static String describe(WebResourceResponse response) {
        if (response == null) return "network";
        try {
            int size = response.getData().readAllBytes().length;
            Map<String, String> headers = response.getResponseHeaders();
            return response.getStatusCode() + " " + response.getMimeType() + " "
                + new TreeMap<>(headers == null ? new HashMap<>() : headers) + " " + size + " bytes";
        } catch (Exception e) {
            return "unreadable: " + e;
        }
    }

    /** A bridge call, made from another thread as the WebView's JavaBridge makes it. */
    private void call(String line) throws Exception {
        int open = line.indexOf('(');
        String name = line.substring("MarginAndroid.".length(), open);
        JSONArray args = new JSONArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)
                || method.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                Object arg = args.get(i);
                values[i] = arg == JSONObject.NULL ? null
                    : type == String.class ? arg.toString()
                    : type == boolean.class ? (Object) args.getBoolean(i)
                    : type == int.class ? (Object) args.getInt(i)
                    : (Object) args.getDouble(i);
            }
            Object[] result = new Object[1];
            Thread thread = new Thread(() -> {
                try { result[0] = method.invoke(bridge, values); }
                catch (Exception e) { result[0] = e.getCause(); }
            }, "JavaBridge");
            thread.start();
            thread.join();
            if (method.getReturnType() != void.class) print("= " + result[0]);
            return;
        }
        print("no bridge method " + name + " with " + args.length() + " arguments");
    }

    // Scripts are never run: only the names and details of new Event or CustomEvent calls are
    // printed, and a callback waits for a js line, whose text becomes the result. A WebView would
    // run the script and return its JSON-encoded value itself.
    void script(String script, ValueCallback<String> callback) {
        Matcher events = EVENT.matcher(script);
        while (events.find()) {
            print("page <- " + events.group(1) + (events.group(2) == null ? "" : " " + events.group(2)));
        }
        if (callback != null) {
            Matcher asked = ASKED.matcher(script);
            print("page <- asks " + (asked.find() ? asked.group(1) : script));
            waiting = callback;
        }
    }

    private void answerScript(String value) {
        ValueCallback<String> callback = waiting;
        waiting = null;
        if (callback == null) print("no script is waiting");
        else callback.onReceiveValue(value);
    }

    // ---- the system's pickers and apps ----

    private void choose(String types, boolean multiple) {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types.split(","); }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        chrome.onShowFileChooser(web, uris ->
            print("page <- files " + (uris == null ? "null" : Arrays.toString(uris))), params);
    }

    private void answer(String[] paths) {
        ShadowActivity.IntentForResult open = picker;
        picker = null;
        if (open == null) { print("no picker is open"); return; }
        if (paths.length == 0 || paths[0].equals("cancel")) {
            shadowOf(activity).callOnActivityResult(open.requestCode, MainActivity.RESULT_CANCELED, null);
            return;
        }
        Intent data = new Intent();
        String action = open.intent.getAction();
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) {
            data.setData(LocalDocuments.tree(new File(paths[0])));
        } else if (open.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            ClipData clip = ClipData.newRawUri(null, LocalDocuments.document(new File(paths[0])));
            for (int i = 1; i < paths.length; i++) {
                clip.addItem(new ClipData.Item(LocalDocuments.document(new File(paths[i]))));
            }
            data.setClipData(clip);
        } else {
            data.setData(LocalDocuments.document(new File(paths[0])));
        }
        data.addFlags(open.intent.getFlags());
        shadowOf(activity).callOnActivityResult(open.requestCode, MainActivity.RESULT_OK, data);
    }

    /** An app that handles ACTION (of MIME type TYPE, or for web links when none is given). */
    void handle(String action, String type) throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName("device.apps", action + "/" + type);
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        if (type != null) filter.addDataType(type);
        packages.addIntentFilterForActivity(component, filter);
        if (type == null) {
            IntentFilter links = new IntentFilter(filter);
            links.addDataScheme("https");
            packages.addIntentFilterForActivity(component, links);
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        if (intent.getData() != null) text.append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                text.append(' ').append(key.replace("android.intent.extra.", "")).append('=')
                    .append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        if (intent.getFlags() != 0) text.append(" flags=0x").append(Integer.toHexString(intent.getFlags()));
        return text.toString();
    }

    // ---- the person ----

    private void select() {
        mode = web.startActionMode(new ActionMode.Callback2() {
            @Override public boolean onCreateActionMode(ActionMode started, Menu menu) { return true; }
            @Override public boolean onPrepareActionMode(ActionMode started, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode started, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode ended) {
                if (ended == mode) { mode = null; print("selection closed"); }
            }
        }, ActionMode.TYPE_FLOATING);
        if (mode == null) { print("no selection menu"); return; }
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < mode.getMenu().size(); i++) titles.add(mode.getMenu().getItem(i).getTitle());
        print("selection menu " + titles);
    }

    private void tap(String title) {
        Menu menu = mode == null ? null : mode.getMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        print("no menu item " + title);
    }

    private void press(String text) {
        for (int button : BUTTONS) {
            Button view = dialog == null || !dialog.isShowing() ? null : dialog.getButton(button);
            if (view != null && text.contentEquals(view.getText())) { view.performClick(); return; }
        }
        print("no dialog button " + text);
    }

    private void window() {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int flags = window.getDecorView().getSystemUiVisibility();
        print(String.format(Locale.ROOT,
            "window: status #%06x navigation #%06x light-bars %s brightness %s keep-screen-on %s",
            window.getStatusBarColor() & 0xffffff, window.getNavigationBarColor() & 0xffffff,
            (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0 && (flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0,
            params.screenBrightness, (params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
    }

    // ---- listening: the TTS engine and the notification ----

    void speak(HeldSpeech engine, String text, String id) {
        print("speak: " + text);
        speaking = engine;
        utterance = lastUtterance = id;
        if (id != null && engine.getUtteranceProgressListener() != null) {
            engine.getUtteranceProgressListener().onStart(id);
        }
    }

    private void spoken() {
        String id = utterance;
        utterance = null;
        if (id == null) print("nothing is being spoken");
        else speaking.getUtteranceProgressListener().onDone(id);
    }

    private void notification(String title) throws Exception {
        for (Notification shown : shadowOf(notifications()).getAllNotifications()) {
            for (Notification.Action action : shown.actions) {
                if (title.contentEquals(action.title)) { action.actionIntent.send(); return; }
            }
        }
        print("no notification action " + title);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void deliver(Intent intent) {
        if (service == null) service = Robolectric.buildService(SpeechService.class, intent).create();
        service.get().onStartCommand(intent, 0, ++startId);
    }

    // ---- letting the app settle and reporting what it did ----

    /** Lets the file worker, the app's threads and the main looper run until all is quiet. */
    private void settle() throws Exception {
        Field field = MainActivity.class.getDeclaredField("fileWorker");
        field.setAccessible(true);
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            ExecutorService worker = (ExecutorService) field.get(activity);
            if (!worker.isShutdown()) worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
            else worker.awaitTermination(10, TimeUnit.SECONDS);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Margin")) thread.join(10000);
            }
            if (!report() && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    private boolean report() {
        boolean changed = false;
        ShadowApplication shadow = shadowOf(app);
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            print("intent -> activity " + describe(started.intent));
            if (started.requestCode >= 0) picker = started;
            changed = true;
        }
        shadow.clearNextStartedActivities();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            changed = true;
        }
        for (Intent started; (started = shadow.getNextStartedService()) != null; ) {
            print("intent -> service " + describe(started));
            deliver(started);
            changed = true;
        }
        for (HeldSpeech engine : new ArrayList<>(engines)) {
            engines.remove(engine);
            engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            changed = true;
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null && shown != dialog && shown.isShowing()) {
            dialog = shown;
            StringBuilder buttons = new StringBuilder();
            for (int button : BUTTONS) {
                Button view = shown.getButton(button);
                if (view != null && view.getText().length() > 0) buttons.append(" [").append(view.getText()).append(']');
            }
            ShadowAlertDialog details = Shadow.extract(shown);
            print("dialog: " + details.getTitle() + " " + details.getMessage() + buttons);
        }
        if (activity.isFinishing() && !finished) {
            finished = true;
            print("activity finished");
        }
        StringBuilder now = new StringBuilder();
        for (Notification posted : shadowOf(notifications()).getAllNotifications()) {
            now.append(posted.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                .append(posted.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (posted.actions != null) for (Notification.Action action : posted.actions) now.append(" [").append(action.title).append(']');
        }
        if (!now.toString().equals(notices)) {
            notices = now.toString();
            print("notification: " + (notices.isEmpty() ? "removed" : notices));
        }
        return changed;
    }

    /** The WebView, keeping every script the app evaluates rather than only the last. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (current != null) current.script(script, callback);
        }
    }

    /** Robolectric's TTS engine, holding each utterance until a `spoken` line ends it. */
    @Implements(TextToSpeech.class)
    public static class HeldSpeech extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener,
                                       String engine, String packageName, boolean fallback) {
            super.__constructor__(context, listener, engine, packageName, fallback);
            // onInit is not called here. report() later calls it with SUCCESS for each new engine,
            // so engine setup never fails, unlike a device, where an engine can report ERROR.
            if (current != null) current.engines.add(this);
        }

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // Nothing is played, and queueMode and params are ignored, so only the latest
            // utterance is held. onStart fires at once, and onDone only when a spoken line
            // arrives, where an engine calls both itself as it speaks.
            if (current != null) current.speak(this, text.toString(), utteranceId);
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        @Override
        protected int stop() {
            // Dropping the held utterance means a later spoken line finishes nothing, so no onDone
            // follows a stop.
            if (current != null && current.speaking == this) current.utterance = null;
            return super.stop();
        }
    }
}
