/*
 * Tests playback through SpeechService with the held engine. Each utterance stays current until a
 * spoken line finishes it, so tests step through segment by segment. Before each test, three
 * voices are registered, one of them a network voice, and a three-chapter book b1 is prepared.
 * Chapter 0 has one segment in paragraph 0 and two in paragraph 1, chapter 1 has none, and chapter
 * 2 has one. play adds its fields to a request for session s with the local female voice.
 */
package com.bellevel.reader;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 9 and 10: offline voices and listening. */
public class ListeningTest extends HostTest {
    /**
     * start and end are offsets within the paragraph, and paragraph 1 is split at 20.
     */
    private static final String SEGMENT = "{\"paragraph\":%d,\"start\":%d,\"end\":%d,\"text\":\"%s\"}";
    private static final String CHAPTER = "{\"id\":\"c\",\"op\":\"speech.chapter\",\"bookId\":\"b1\",\"index\":%d,\"chapter\":{\"segments\":[%s]}}";

    @Before
    public void book() throws Exception {
        run("voice zh-tw-x-female-local zh-TW", "voice zh-tw-x-male-network zh-TW network", "voice cmn-x-male-local zh-CN",
            request(String.format(CHAPTER, 0, String.format(SEGMENT, 0, 0, 10, "一。") + ","
                + String.format(SEGMENT, 1, 0, 20, "二前。") + "," + String.format(SEGMENT, 1, 20, 40, "二後。"))),
            request(String.format(CHAPTER, 1, "")),
            request(String.format(CHAPTER, 2, String.format(SEGMENT, 0, 0, 5, "三。"))),
            request("{\"id\":\"p\",\"op\":\"speech.prepare\",\"bookId\":\"b1\",\"chapterCount\":3,\"title\":\"書\",\"revision\":\"r\"}"));
    }

    private String play(String more) throws Exception {
        return run(request("{\"id\":\"play\",\"op\":\"speech.play\",\"bookId\":\"b1\",\"session\":\"s\","
            + "\"voice\":\"zh-tw-x-female-local\"" + more + "}"));
    }

    private static String op(String name) {
        return request("{\"id\":\"" + name + "\",\"op\":\"speech." + name + "\"}");
    }

    @Test
    public void voicesListsOfflineVoicesWithGender() throws Exception {
        String out = run(op("voices"));
        assertHas(out, "{\"id\":\"zh-tw-x-female-local\",\"name\":\"zh-tw-x-female-local\",\"lang\":\"zh-TW\",\"gender\":\"female\",\"offline\":true}",
            "{\"id\":\"cmn-x-male-local\",\"name\":\"cmn-x-male-local\",\"lang\":\"zh-CN\",\"gender\":\"male\",\"offline\":true}");
        assertLacks(out, "network");
    }

    @Test
    public void playReadsFromTheOffsetThroughTheChaptersToCompleted() throws Exception {
        // Offset 25 falls in the 20-to-40 segment, so speech starts there and the earlier segments
        // are skipped.
        String out = play(",\"chapter\":0,\"paragraph\":1,\"offset\":25");
        assertHas(out, "intent -> service play", "speak: 二後。", "notification: 書 / 正在朗讀 [暫停] [停止]",
            "margin-speech {\"state\":\"playing\",\"bookId\":\"b1\",\"session\":\"s\",\"chapter\":0,\"paragraph\":1,\"start\":20,\"end\":40,\"rate\":1}");
        assertLacks(out, "speak: 一。", "speak: 二前。");
        // The empty chapter 1 is passed over and chapter 2 follows.
        assertHas(run("spoken"), "speak: 三。", "\"chapter\":2");
        // Finishing the last segment completes the book and removes the notification.
        assertHas(run("spoken"), "\"state\":\"completed\"", "notification: removed");
        assertHas(run(op("status")), "{\"id\":\"status\",\"ok\":true,\"value\":{\"state\":\"completed\"");
    }

    @Test
    public void chapterOverFourMebibytesInUtf8StillPlays() throws Exception {
        // 1,400,000 characters of three UTF-8 bytes each make 4,200,000 bytes, above 4 MiB
        // (4,194,304).
        String text = "字".repeat(1_400_000);
        run(request(String.format(CHAPTER, 2, String.format(SEGMENT, 0, 0, 5, text))));
        assertHas(play(",\"chapter\":2"), "speak: 字字", "\"state\":\"playing\"");
    }

    @Test
    public void pauseResumeConfigureAndStopFollowThePageAndTheNotification() throws Exception {
        // Chapter 9 lies beyond the three chapters and is played as chapter 2, and rate 0.2 is
        // raised to 0.5.
        play(",\"chapter\":9,\"rate\":0.2");
        assertHas(run(op("status")), "\"chapter\":2,", "\"rate\":0.5");
        assertHas(run("notification 暫停"), "\"state\":\"paused\"", "notification: 書 / 已暫停 [繼續] [停止]");
        String late = host.lastUtterance;
        // A late onDone for the utterance spoken before the pause must neither advance nor
        // complete playback.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onDone(late);
        assertLacks(run("spoken"), "completed", "speak:");
        assertHas(run("notification 繼續"), "intent -> service resume", "speak: 三。");
        // An empty voice keeps the current one, rate 3 is held to 2, and configuring restarts the
        // current segment.
        assertHas(run(request("{\"id\":\"c\",\"op\":\"speech.configure\",\"voice\":\"\",\"rate\":3}")),
            "speak: 三。", "\"rate\":2");
        assertHas(run(op("pause"), op("resume")), "\"state\":\"paused\"", "speak: 三。");
        // A voice change without a rate shows rate 1 in the report.
        assertHas(run(request("{\"id\":\"c\",\"op\":\"speech.configure\",\"voice\":\"cmn-x-male-local\"}")), "speak: 三。", "\"rate\":1");
        assertHas(run("notification 停止"), "\"state\":\"stopped\"", "notification: removed");
    }

    @Test
    public void missingVoicesAndUnpreparedBooksEndInError() throws Exception {
        String voice = "選取的離線聲音不可用，請在系統下載後重新選擇。";
        assertHas(play(",\"voice\":\"none\""), "\"state\":\"error\"", voice);
        // A voice that exists but needs the network is refused like an unknown one.
        assertHas(play(",\"voice\":\"zh-tw-x-male-network\""), "\"state\":\"error\"", voice);
        // Book b2 was never prepared.
        assertHas(run(request("{\"id\":\"play\",\"op\":\"speech.play\",\"bookId\":\"b2\",\"session\":\"s\",\"voice\":\"cmn-x-male-local\"}")),
            "\"state\":\"error\"", "聽書資料未準備完整，請重新開啟聽書。");
    }

    @Test
    public void privateBookStopsWhenTheAppPauses() throws Exception {
        // A private book stops, and its notification goes, when the activity pauses; an ordinary
        // book keeps playing.
        play(",\"chapter\":2,\"privateBook\":true");
        assertHas(run("pause"), "notification: removed");
        assertHas(run(op("status")), "\"state\":\"stopped\"");
        play(",\"chapter\":2");
        assertLacks(run("pause"), "notification: removed");
    }
}
