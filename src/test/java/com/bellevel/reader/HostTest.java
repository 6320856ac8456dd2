/*
 * Base of every test: it boots a fresh ReaderHost before each test and closes it after. It runs
 * under the same two shadows ReaderHost declares, so the app sees the recording WebView and the
 * held TTS engine. Tests pass lines to run and search the text those lines printed.
 */
package com.bellevel.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Boots the app through the start, as a person's session does, for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderHost.PageScripts.class, ReaderHost.HeldSpeech.class})
public abstract class HostTest {
    ReaderHost host;

    @Before
    public void boot() throws Exception {
        host = new ReaderHost();
        host.start();
    }

    @After
    public void shut() {
        host.close();
    }

    String run(String... lines) throws Exception {
        return host.run(lines);
    }

    static String request(String json) {
        return "MarginAndroid.request(" + json + ")";
    }

    /** The last string value printed for a JSON field. */
    static String field(String out, String name) {
        // Only the last match is kept, so when several tokens are printed the newest wins; with no
        // match the result is null.
        Matcher match = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(out);
        String last = null;
        while (match.find()) last = match.group(1);
        return last;
    }

    static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue("missing " + part + " in:\n" + out, out.contains(part));
    }

    static void assertLacks(String out, String... parts) {
        for (String part : parts) assertFalse("unexpected " + part + " in:\n" + out, out.contains(part));
    }
}
