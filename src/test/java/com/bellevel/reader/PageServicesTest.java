/*
 * Checks the services the page relies on. These are asset serving and URL refusal in the
 * WebViewClient, and navigation blocking. They include the bridge calls for look-up, sharing, bar
 * colors, brightness, keep-awake, dark mode and versions. They also cover the underline item in
 * the selection menu, back handling, and lifecycle events sent to the page. app lines add handler
 * apps to the device, and js lines answer the script the app is waiting on.
 */
package com.bellevel.reader;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Jobs 2 and 11–17: safe loading, look-up, share, window, versions, underline, back, lifecycle. */
public class PageServicesTest extends HostTest {
    private static final String ASSETS = "https://appassets.androidplatform.net/assets/";

    @Test
    public void servesAssetsWithSafeHeadersAndRefusesEverythingElse() throws Exception {
        // Asset responses carry these headers, and a missing asset gets 404 rather than a refusal.
        assertHas(run("fetch " + ASSETS + "index.html"), "200 text/html", "Cache-Control=no-store",
            "X-Content-Type-Options=nosniff", "Cross-Origin-Resource-Policy=same-origin", "Content-Security-Policy=");
        assertHas(run("fetch " + ASSETS + "missing.js"), "404 text/plain");
        // Each of these is refused with 403: another host, a path outside assets, a traversal, an
        // encoded backslash, and the sync host on another port or path.
        for (String url : new String[] {"https://other.example/assets/index.html",
                "https://appassets.androidplatform.net/index.html", ASSETS + "../secret",
                ASSETS + "a%5Cb.js", "https://sync.notes.example:8443/api/sync/x",
                "https://sync.notes.example/other"}) {
            assertHas(run("fetch " + url), "403 text/plain");
        }
        // The client gives no response for the sync pull URL, so the host prints network and the
        // WebView would fetch it itself.
        assertHas(run("fetch https://sync.notes.example/api/sync/pull"), "network");
    }

    @Test
    public void navigationOffTheEntryPageIsBlockedAndAnUntrustedPageIsIgnored() throws Exception {
        assertHas(run("open https://example.com/"), "blocked https://example.com/");
        // The entry page with a query string still loads.
        assertHas(run("open " + ASSETS + "index.html?book=1"), "200 text/html");
        // Once a page from elsewhere starts, the bridge ignores it. No result event is sent and no
        // intent starts, keep-awake is forced off, and the chooser is answered with null.
        shadowOf(host.web).getWebViewClient().onPageStarted(host.web, "https://example.com/", null);
        String out = run(request("{\"id\":\"1\",\"op\":\"source.begin\",\"size\":5}"),
            "MarginAndroid.keepAwake(true)", "window", "choose .epub");
        assertLacks(out, "margin-native-result", "intent ->");
        assertHas(out, "keep-screen-on false", "page <- files null");
    }

    @Test
    public void lookUpPrefersDictionaryAppsThenWebSearchThenTheDictionarySite() throws Exception {
        assertHas(run("MarginAndroid.lookUp(\" 留白 \")"), "toast: 找不到可以查字典的 App。");
        // Handlers accumulate across lines. With only a link viewer, the word goes to the
        // dictionary site, percent-encoded as UTF-8.
        assertHas(run("app android.intent.action.VIEW", "MarginAndroid.lookUp(\"留白\")"),
            "intent -> activity android.intent.action.VIEW data=https://www.moedict.tw/%E7%95%99%E7%99%BD");
        // A web search handler takes precedence over the site, and the query gains a word after
        // the looked-up text.
        assertHas(run("app android.intent.action.WEB_SEARCH", "MarginAndroid.lookUp(\"留白\")"),
            "intent -> activity android.intent.action.WEB_SEARCH query=留白 意思");
        // A text-processing app wins over both and is offered through a chooser, with read-only
        // text.
        assertHas(run("app android.intent.action.PROCESS_TEXT text/plain", "MarginAndroid.lookUp(\"留白\")"),
            "android.intent.action.CHOOSER INTENT=[android.intent.action.PROCESS_TEXT type=text/plain "
                + "PROCESS_TEXT=留白 PROCESS_TEXT_READONLY=true] TITLE=查字典");
        // Blank text and a 41-character word start nothing.
        assertLacks(run("MarginAndroid.lookUp(\"  \")", "MarginAndroid.lookUp(\"" + "字".repeat(41) + "\")"),
            "intent ->");
    }

    @Test
    public void shareTextOpensTheChooserWithTheTitleAsSubject() throws Exception {
        assertHas(run("MarginAndroid.shareText(\"一段筆記\", \"書名\")"), "android.intent.action.CHOOSER "
            + "INTENT=[android.intent.action.SEND type=text/plain SUBJECT=書名 TEXT=一段筆記] TITLE=分享筆記");
        // Empty text shares nothing.
        assertLacks(run("MarginAndroid.shareText(\"\", \"書名\")"), "intent ->");
    }

    @Test
    public void windowFollowsTheChromeBrightnessAndKeepAwakeCalls() throws Exception {
        // Brightness 0.05 is raised to 0.15. Light bars end up false for this dark color even
        // though true was passed.
        assertHas(run("MarginAndroid.setChrome(\"#1a2b3c\", true)", "MarginAndroid.setBrightness(0.05)",
            "MarginAndroid.keepAwake(true)", "window"),
            "window: status #1a2b3c navigation #1a2b3c light-bars false brightness 0.15 keep-screen-on true");
        // The invalid color is ignored, leaving the previous one, and brightness 3 is capped at
        // 1.0.
        assertHas(run("MarginAndroid.setChrome(\"#f0f0f0\", false)", "MarginAndroid.setChrome(\"red\", true)",
            "MarginAndroid.setBrightness(3)", "MarginAndroid.keepAwake(false)", "window"),
            "window: status #f0f0f0 navigation #f0f0f0 light-bars true brightness 1.0 keep-screen-on false");
        // -1 passes through unchanged, which WindowManager treats as following the system
        // brightness.
        assertHas(run("MarginAndroid.setBrightness(-1)", "window"), "brightness -1.0");
        // systemDark reads the current night mode, and switching the mode also notifies the page.
        assertHas(run("MarginAndroid.systemDark()", "dark", "MarginAndroid.systemDark()"),
            "= false", "page <- margin-system-appearance", "= true");
    }

    @Test
    public void versions() throws Exception {
        assertHas(run("MarginAndroid.version()", "MarginAndroid.folderImportVersion()"), "= 0.19.0-preview\n", "= 1\n");
    }

    @Test
    public void underlineAsksThePageToSaveTheSelection() throws Exception {
        assertHas(run("select"), "selection menu [劃線]\n");
        // The page is asked to save the selection, and a false answer brings a toast asking for a
        // sentence to be selected first.
        assertHas(run("tap 劃線", "js false"), "page <- asks marginSaveSelection", "toast: 請先在書本內文選取想劃線的句子。");
        // A true answer closes the selection menu.
        assertHas(run("tap 劃線", "js true"), "selection closed");
    }

    @Test
    public void backAsksThePageThenOffersToLeave() throws Exception {
        // When the page handles back itself (true), no dialog appears.
        assertLacks(run("back", "js true"), "dialog:");
        assertHas(run("back", "js false"), "page <- asks marginHandleBack", "dialog: 離開留白？");
        // Choosing to keep reading leaves the activity open.
        assertLacks(run("dialog 繼續閱讀"), "activity finished");
        assertHas(run("back", "js false", "dialog 離開"), "activity finished");
    }

    @Test
    public void pageHearsOfPauseResumeAndAppearance() throws Exception {
        assertHas(run("pause"), "page <- margin-native-pause");
        // Resume is followed by a fresh appearance event.
        assertHas(run("resume"), "page <- margin-native-resume\npage <- margin-system-appearance");
        assertHas(run("dark", "light"), "page <- margin-system-appearance");
    }
}
