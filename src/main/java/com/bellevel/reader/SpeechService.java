/*
 * Runs read-aloud playback of a stored book as a foreground service, driven by intent actions such
 * as "play", "pause", "resume", "configure" and "stop". A "play" request loads the manifest and
 * chapter segments through BookFiles, moves to the requested position, and speaks one segment at a
 * time with the platform TextToSpeech engine; each completion callback advances to the next
 * segment and then into later chapters until the book ends. Every state change goes through emit,
 * which stores a JSON snapshot, calls the static listener, and refreshes the MediaSession and
 * notification. Restart, pause and stop bump a generation counter and clear utteranceId, so engine
 * callbacks for an earlier utterance are ignored. Engine callbacks are posted to the main looper,
 * where the service lifecycle methods also run.
 */
package com.bellevel.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpeechService extends Service {
    private static final String CHANNEL = "margin-listening";
    private static final int NOTIFICATION = 321;
    /**
     * Receives every event object built by emit, including error and completed events.
     */
    interface Listener { void changed(JSONObject status); }
    /**
     * Points to the live instance between onCreate and onDestroy, and is null otherwise.
     */
    static SpeechService active;
    static Listener listener;
    /**
     * Holds the most recent emitted event; it stays an empty object until the first emit.
     */
    static JSONObject snapshot = new JSONObject();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BookFiles files;
    private TextToSpeech engine;
    private MediaSession session;
    private PowerManager.WakeLock wake;
    private AudioManager audio; private AudioFocusRequest focus;
    /**
     * state is read by notification() to pick its text, icon and action, so it must be set before
     * a notification is built.
     */
    private String bookId = "", title = "", voiceId = "", sessionId = "", utteranceId = "", state = "stopped";
    /**
     * generation grows on each restart, pause, stop and spoken segment, and forms utterance ids,
     * so each id differs within a session.
     */
    private int chapter = 0, segmentIndex = 0, chapterCount = 0, generation = 0;
    /**
     * rate is always clamped to the range 0.5 to 2.0 before it is stored.
     */
    private float rate = 1f; private boolean ready = false, wantsPlay = false, privateBook = false;
    private JSONArray segments = new JSONArray(); private JSONObject segment = new JSONObject();

    /**
     * Pauses when the system reports that audio is about to become noisy, for example when
     * headphones are unplugged.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { pause(); }
    };

    @Override public void onCreate() {
        super.onCreate(); active = this;
        files = new BookFiles(this);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Margin:Listening");
        // Without reference counting, a single release frees the lock however many times it was
        // acquired.
        wake.setReferenceCounted(false);
        // Low importance with no sound keeps the frequent notification updates silent.
        NotificationChannel n = new NotificationChannel(CHANNEL, "留白聽書", NotificationManager.IMPORTANCE_LOW);
        n.setSound(null, null);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(n);
        session = new MediaSession(this, "MarginListening");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { stopPlayback(); stopSelf(); }
        });
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        IntentFilter becoming = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The RECEIVER_NOT_EXPORTED constant exists only from API 33, so older versions use the
        // overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, becoming, RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, becoming);
        // Initialization finishes asynchronously; a play request that arrives first is started
        // here by the final next() call, which checks that play is still wanted.
        engine = new TextToSpeech(this, status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (!ready) { fail("裝置沒有可用的語音引擎。"); return; }
            engine.setAudioAttributes(attributes());
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                // The id check drops callbacks from an utterance that a later restart, pause or
                // stop has replaced.
                @Override public void onStart(String id) { main.post(() -> { if (id.equals(utteranceId) && wantsPlay) emit("playing", null); }); }
                @Override public void onDone(String id) { main.post(() -> { if (id.equals(utteranceId) && wantsPlay) { segmentIndex++; next(); } }); }
                // Unlike onDone, an error ends playback even when play is no longer wanted,
                // provided the id is still current.
                @Override public void onError(String id) { main.post(() -> { if (id.equals(utteranceId)) fail("朗讀失敗，請檢查裝置語音。"); }); }
                @Override public void onRangeStart(String id, int start, int end, int frame) { }
            });
            if (wantsPlay) next();
        });
    }

    private AudioAttributes attributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no request to act on, so the service ends itself.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        if ("stop".equals(action)) { stopPlayback(); stopSelf(); return START_NOT_STICKY; }
        if ("pause".equals(action)) { pause(); return START_NOT_STICKY; }
        try {
            if ("play".equals(action)) {
                // Parse errors and missing required keys fall through to the catch below and end
                // playback with an error.
                JSONObject request = new JSONObject(intent.getStringExtra("json"));
                privateBook = request.optBoolean("privateBook", false);
                bookId = request.getString("bookId"); sessionId = request.getString("session");
                JSONObject manifest = files.manifest(bookId); title = manifest.optString("title");
                chapterCount = manifest.getInt("chapterCount");
                // Clamps the chapter into range; with chapterCount 10, a request for 15 becomes 9
                // and a request for -2 becomes 0.
                chapter = Math.max(0, Math.min(chapterCount - 1, request.optInt("chapter")));
                segmentIndex = 0;
                segments = files.chapter(bookId, chapter).getJSONArray("segments");
                int target = request.optInt("paragraph"), offset = Math.max(0, request.optInt("offset"));
                // Skip ahead to the first segment that ends past the requested paragraph and offset.
                while (segmentIndex < segments.length()) {
                    JSONObject item = segments.getJSONObject(segmentIndex);
                    int position = item.optInt("paragraph");
                    // With target 3 and offset 40, a segment at paragraph 3 ending at 20 is
                    // skipped, while one ending at 55, or any segment in paragraph 4, stops the
                    // scan. If nothing matches, segmentIndex equals the length and next() moves on
                    // to the following chapter.
                    if (position > target || position == target && item.optInt("end") > offset) break;
                    segmentIndex++;
                }
                // A missing rate defaults to 1, and out-of-range values are clamped, so 3.0
                // becomes 2.0.
                voiceId = request.optString("voice"); rate = (float) Math.max(0.5, Math.min(2.0, request.optDouble("rate", 1)));
                restart();
            } else if ("resume".equals(action)) resume();
            else if ("configure".equals(action)) {
                JSONObject request = new JSONObject(intent.getStringExtra("json"));
                String requested = request.optString("voice");
                // An empty voice keeps the previous choice, whereas "play" always overwrites it.
                if (!requested.isEmpty()) voiceId = requested;
                rate = (float) Math.max(0.5, Math.min(2.0, request.optDouble("rate", 1)));
                // Restarting keeps segmentIndex, so the current segment is spoken again from its
                // start with the new voice and rate.
                if (wantsPlay) restart();
            }
        } catch (Exception error) { fail("聽書資料未準備完整，請重新開啟聽書。"); }
        return START_NOT_STICKY;
    }

    private boolean foreground() {
        try { startForeground(NOTIFICATION, notification()); return true; }
        catch (Exception error) { fail("無法開始背景播放，請回到 App 再試。"); return false; }
    }
    private boolean gainFocus() {
        // The request is built once and reused, so abandonAudioFocusRequest releases the same
        // request that was granted.
        if (focus == null) focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes()).setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(change -> { if (change < 0) pause(); }, main).build();
        return audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    private void restart() {
        generation++; utteranceId = ""; if (engine != null) engine.stop();
        // state must be "playing" before foreground() builds the notification, or it would show
        // the paused text.
        wantsPlay = true; state = "playing"; if (!foreground()) return;
        if (!gainFocus()) { pause(); return; }
        // The wake lock times out after two hours, which is 7,200,000 ms, even if it is never
        // released.
        session.setActive(true); if (!wake.isHeld()) wake.acquire(2 * 60 * 60 * 1000L);
        // If the engine is still initializing, its init callback starts speech instead.
        if (ready) next();
    }
    /**
     * Resume needs a book loaded by an earlier "play" request.
     */
    private void resume() { if (!bookId.isEmpty()) restart(); }
    private void next() {
        if (!ready || !wantsPlay) return;
        try {
            // The loop also passes over chapters with no segments; past the last chapter it emits
            // "completed" and stops without also emitting "stopped".
            while (segmentIndex >= segments.length()) {
                chapter++;
                if (chapter >= chapterCount) { emit("completed", null); stopPlayback(false); stopSelf(); return; }
                segments = files.chapter(bookId, chapter).getJSONArray("segments");
                segmentIndex = 0;
            }
            // Only an installed, offline voice with the chosen name is accepted.
            android.speech.tts.Voice found = null;
            // The voice is looked up again for each segment, so one that becomes unavailable
            // mid-book ends playback with an error.
            Set<android.speech.tts.Voice> voices = engine.getVoices();
            if (voices != null) for (android.speech.tts.Voice v : voices) {
                if (v.getName().equals(voiceId) && !v.isNetworkConnectionRequired()) { found = v; break; }
            }
            if (found == null) { fail("選取的離線聲音不可用，請在系統下載後重新選擇。"); return; }
            engine.setVoice(found); engine.setSpeechRate(rate);
            segment = segments.getJSONObject(segmentIndex);
            // With session "s1" and generation 4, the id becomes "s1:5".
            utteranceId = sessionId + ":" + (++generation);
            emit("playing", null);
            // QUEUE_FLUSH drops anything still queued, so only this utterance can produce
            // callbacks.
            if (engine.speak(segment.getString("text"), TextToSpeech.QUEUE_FLUSH, new Bundle(), utteranceId) == TextToSpeech.ERROR)
                fail("裝置無法朗讀，請檢查語音設定。");
        } catch (Exception error) { fail("無法讀取聽書章節。"); }
    }
    /**
     * Stops only when the current play request set privateBook.
     */
    void stopIfPrivate() { if (privateBook) { stopPlayback(); stopSelf(); } }
    private void pause() {
        wantsPlay = false; utteranceId = ""; generation++;
        if (engine != null) engine.stop();
        // Passing false keeps the notification on screen, and emit has just refreshed it with the
        // paused text.
        emit("paused", null); releaseAudio(); stopForeground(false);
    }
    private void stopPlayback() { stopPlayback(true); }
    private void stopPlayback(boolean notify) {
        wantsPlay = false; utteranceId = ""; generation++;
        if (engine != null) engine.stop();
        if (notify) emit("stopped", null);
        releaseAudio(); session.setActive(false); stopForeground(true);
    }
    private void releaseAudio() {
        if (wake.isHeld()) wake.release();
        if (focus != null) audio.abandonAudioFocusRequest(focus);
    }
    /**
     * The error event is the last one sent, because the stop that follows skips its own "stopped"
     * event.
     */
    private void fail(String message) { emit("error", message); stopPlayback(false); stopSelf(); }
    private void emit(String newState, String error) {
        state = newState;
        try {
            JSONObject event = new JSONObject().put("state", newState).put("bookId", bookId)
                .put("session", sessionId).put("chapter", Math.min(chapter, Math.max(0, chapterCount - 1)))
                .put("paragraph", segment.optInt("paragraph", 0)).put("start", segment.optInt("start", 0))
                .put("end", segment.optInt("end", 0)).put("rate", rate);
            if (error != null) event.put("error", error);
            snapshot = event; if (listener != null) listener.changed(event);
            session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "留白聽書").build());
            // Every state other than playing and paused, including error and completed, maps to
            // STOPPED.
            int code = newState.equals("playing") ? PlaybackState.STATE_PLAYING : newState.equals("paused") ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_STOPPED;
            session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(code, PlaybackState.PLAYBACK_POSITION_UNKNOWN, rate).build());
            // Stopped states are not re-posted here, because stopPlayback removes the notification
            // through stopForeground(true).
            if (newState.equals("playing") || newState.equals("paused"))
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification());
        } catch (Exception ignored) {}
    }
    private PendingIntent action(String value, int code) {
        Intent i = new Intent(this, SpeechService.class).setAction(value);
        // Resume goes through startForeground in restart, so it is launched as a foreground
        // service; pause and stop use a plain service start.
        return value.equals("resume") ? PendingIntent.getForegroundService(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
            PendingIntent.getService(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean playing = state.equals("playing");
        Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title.isEmpty() ? "留白聽書" : title).setContentText(playing ? "正在朗讀" : "已暫停")
            .setContentIntent(open).setVisibility(Notification.VISIBILITY_PRIVATE).setOngoing(playing);
        int icon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        builder.addAction(new Notification.Action.Builder(icon, playing ? "暫停" : "繼續", action(playing ? "pause" : "resume", 1)).build());
        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "停止", action("stop", 2)).build());
        // Indices 0 and 1 show both the play/pause action and the stop action in the compact view.
        builder.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1));
        return builder.build();
    }
    /**
     * Removing the app's task ends playback and the service.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { stopPlayback(); stopSelf(); super.onTaskRemoved(rootIntent); }
    @Override public void onDestroy() {
        active = null; if (engine != null) { engine.stop(); engine.shutdown(); }
        releaseAudio(); session.release();
        // Unregistering is wrapped so that a failure here cannot prevent super.onDestroy from
        // running.
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        super.onDestroy();
    }
    /**
     * Binding is not supported, so clients interact only through start intents and the static
     * fields.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
