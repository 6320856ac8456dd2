/*
 * Checks what MainActivity has set up by the time start() returns: the loaded start URL, the
 * MarginAndroid bridge, the WebView settings, the bar colors, and the page served through its own
 * WebViewClient.
 */
package com.bellevel.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: open the reader. */
public class LaunchTest extends HostTest {
    @Test
    public void launchServesTheReaderPageToALockedDownWebViewWithTheBridge() throws Exception {
        String url = "https://appassets.androidplatform.net/assets/index.html";
        ShadowWebView web = shadowOf(host.web);
        assertEquals(url, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("MarginAndroid") instanceof MainActivity.NativeBridge);
        assertTrue(host.web.getSettings().getJavaScriptEnabled());
        assertFalse(host.web.getSettings().getAllowFileAccess());
        assertEquals(Color.rgb(247, 246, 242), host.activity.getWindow().getStatusBarColor());
        assertEquals(Color.rgb(247, 246, 242), host.activity.getWindow().getNavigationBarColor());

        // The request goes straight through the activity's client, and the body served for
        // assets/index.html must match the packaged asset reader/index.html byte for byte.
        WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(host.web, ReaderHost.request(url));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none';"));
        assertArrayEquals(host.activity.getAssets().open("reader/index.html").readAllBytes(),
            page.getData().readAllBytes());
    }
}
