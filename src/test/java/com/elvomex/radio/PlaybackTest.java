/*
 * Drives PodcastService through the PodcastDetail screen and the main screen's play bar, and
 * checks the status text, times, buttons and notification they show. Robolectric's
 * ShadowMediaPlayer supplies each source with a duration and a preparation delay. Time moves only
 * when the main looper is idled, so each step first waits for the player to reach the expected
 * state and then advances the clock past the delay or offset in question. The service itself is
 * read directly for position, playing state and current address.
 */
package com.elvomex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvomex.rssparser.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

public class PlaybackTest extends TestSupport {
    static final String URL = "http://localhost:8765/media/episode.mp3";
    static final String OTHER = "http://localhost:8765/media/other.mp3";
    private Application app;
    private PodcastService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PodcastDB db = PodcastDB.getInstance(app);
        // Both episodes are stored so the detail screen can find each by its url extra.
        db.savePodCast(new Message("Episode", "a", URL, "1536", "audio/mpeg", 1000000000000L, "A"));
        db.savePodCast(new Message("Other", "b", OTHER, "1536", "audio/mpeg", 1000000000000L, "B"));
        service = bindableService();
        // 3725000 ms is 1 h 2 min 5 s, and the 100 ms is the preparation delay, which idleFor(200)
        // later clears.
        media(URL, new ShadowMediaPlayer.MediaInfo(3725000, 100));
    }

    private static void media(String source, ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
    }

    private ActivityController<PodcastDetail> open(String url) {
        return Robolectric.buildActivity(PodcastDetail.class, new Intent(app, PodcastDetail.class).putExtra("url", url)).setup();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void waitForStatus(Activity screen, int status) throws Exception {
        waitFor(() -> text(screen, R.id.status).equals(app.getString(status)));
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }


    /** Waits until the service's player is preparing its source. */
    private void preparing() throws Exception {
        // The service's player is read through its private field to see the shadow's state.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        // Waiting for PREPARING ensures preparation has begun before the clock moves, so the
        // following idle covers the preparation delay.
        waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARING);
    }

    /** Play on the detail screen; playing once the media is prepared. */
    private PodcastDetail play(String url) throws Exception {
        PodcastDetail detail = open(url).get();
        detail.findViewById(R.id.play).performClick();
        preparing();
        idleFor(200);
        waitForStatus(detail, R.string.status_playing);
        return detail;
    }

    @Test
    public void playBuffersTheStreamThenShowsPlayingTimesAndNotification() throws Exception {
        PodcastDetail detail = open(URL).get();
        detail.findViewById(R.id.play).performClick();
        preparing();
        // While preparing, the status reads buffering and pause replaces play.
        waitForStatus(detail, R.string.status_buffering);
        assertTrue(shown(detail, R.id.pause));
        assertFalse(shown(detail, R.id.play));

        idleFor(200);
        waitForStatus(detail, R.string.status_playing);
        assertEquals("Episode", text(detail, R.id.title));
        assertEquals("Episode", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        idleFor(65000);
        // 65000 ms gives 01:05 as minutes and seconds, while the 3725000 ms total needs hours and
        // reads 1:02:05.
        waitFor(() -> text(detail, R.id.startTime).equals("01:05"));
        assertEquals("1:02:05", text(detail, R.id.endTime));
        assertTrue(((SeekBar) detail.findViewById(R.id.seek)).getProgress() >= 65000);
    }

    @Test
    public void pauseResumesFromThePositionAndSeekMovesPlayback() throws Exception {
        PodcastDetail detail = play(URL);
        SeekBar seek = detail.findViewById(R.id.seek);
        seek.setProgress(600000);
        long now = SystemClock.uptimeMillis();
        // The touch on the bar is what hands its 600000 progress to the service as a seek.
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idleFor(10);
        assertTrue(service.getCurrentPosition() >= 600000);

        detail.findViewById(R.id.pause).performClick();
        waitForStatus(detail, R.string.status_paused);
        assertTrue(shown(detail, R.id.play));
        assertNull(notification());
        int position = service.getCurrentPosition();
        idleFor(5000);
        detail.findViewById(R.id.play).performClick();
        waitForStatus(detail, R.string.status_playing);
        // Five seconds of idling while paused must not move the position, so playback resumes
        // within a second of where it stopped.
        assertTrue(Math.abs(service.getCurrentPosition() - position) < 1000);
    }

    @Test
    public void pauseWhileBufferingStops() throws Exception {
        PodcastDetail detail = open(URL).get();
        detail.findViewById(R.id.play).performClick();
        preparing();
        waitForStatus(detail, R.string.status_buffering);
        detail.findViewById(R.id.pause).performClick();
        // Pausing during preparation clears the status and brings back play, and even after the
        // 100 ms delay has passed nothing starts.
        waitFor(() -> text(detail, R.id.status).isEmpty());
        assertTrue(shown(detail, R.id.play));
        idleFor(200);
        assertFalse(service.isPlaying());
    }

    @Test
    public void endErrorAndNoConnectionReachTheBar() throws Exception {
        PodcastDetail detail = play(URL);
        // Idling the whole duration runs the episode to its end, after which the end time is
        // cleared and play shows again.
        idleFor(3725000);
        waitFor(() -> text(detail, R.id.endTime).isEmpty() && shown(detail, R.id.play));
        assertFalse(service.isPlaying());

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 100);
        // The server error fires one second into playback, so the 1500 ms idle after start passes
        // it.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        media(OTHER, failing);
        PodcastDetail other = play(OTHER);
        idleFor(1500);
        waitForStatus(other, R.string.status_error);

        offline();
        // Once offline, pressing play reports no connection instead of buffering and leaves play
        // shown.
        other.findViewById(R.id.play).performClick();
        waitForStatus(other, R.string.status_noconnection);
        assertTrue(shown(other, R.id.play));
    }

    @Test
    public void anotherEpisodeStopsThePlayingOneAndTheSameKeepsIt() throws Exception {
        play(URL);
        // Opening the playing episode again leaves it playing; opening another stops it and makes
        // that one the service's current address.
        open(URL);
        assertTrue(service.isPlaying());
        open(OTHER);
        assertFalse(service.isPlaying());
        assertEquals(OTHER, service.getCurrentStationURL());
    }

    @Test
    public void aDownloadedEpisodePlaysOfflineWithoutBuffering() throws Exception {
        // The local copy is named after the last part of the episode address in the FileCache
        // folder, and its path gets its own media entry so it can play offline.
        File file = new File(new FileCache(app).getDir(), "episode.mp3");
        assertTrue(file.createNewFile());
        media(file.getPath(), new ShadowMediaPlayer.MediaInfo(60000, 100));
        offline();
        play(URL);
        // A local source must never broadcast the buffering start.
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> PodcastService.MODE_BUFFERING_START.equals(intent.getAction())));
    }

    @Test
    public void mainScreenBarShowsAndControlsTheSameService() throws Exception {
        ActivityController<PodcastDetail> detail = open(URL);
        detail.get().findViewById(R.id.play).performClick();
        preparing();
        idleFor(200);
        // Pausing and stopping the detail screen lets it unbind, yet the episode must still be
        // playing when the main screen binds afterwards.
        detail.pause().stop();
        PodcastPlayer player = Robolectric.setupActivity(PodcastPlayer.class);
        // The main screen starts the service, not only binds it.
        assertEquals(PodcastService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitForStatus(player, R.string.status_playing);
        assertEquals("Episode", text(player, R.id.title));
        player.findViewById(R.id.pause).performClick();
        waitForStatus(player, R.string.status_paused);
        assertFalse(service.isPlaying());
    }

    @Test
    public void notificationTapOpensThePlayingEpisode() throws Exception {
        play(URL);
        // The notification's pending intent carries a back stack: the main screen first, and the
        // playing episode's detail with its url last.
        Intent[] stack = shadowOf(notification().contentIntent).getSavedIntents();
        assertEquals(PodcastPlayer.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(PodcastDetail.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertEquals(URL, stack[stack.length - 1].getStringExtra("url"));
    }

    @Test
    public void notificationTextTakesTheSubtitleThenTheStatus() {
        // The notification text joins the episode name and the subtitle with " - "; a null
        // subtitle falls back to the status, and an empty one leaves the name alone.
        service.setCurrentPodcastName("Episode");
        service.showNotification();
        service.updateNotification("Part 2");
        assertEquals("Episode - Part 2", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.setStatus("Paused");
        service.updateNotification(null);
        assertEquals("Episode - Paused", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.updateNotification("");
        assertEquals("Episode", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
