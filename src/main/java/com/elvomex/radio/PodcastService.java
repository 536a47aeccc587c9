/*
 * Plays one podcast episode at a time through a single MediaPlayer and reports every state change
 * as a broadcast Intent whose action is one of the MODE_ strings, while also keeping a readable
 * status text. A client binds through PodBinder, sets the URL and episode name, then calls play().
 * The first play() only starts prepare(), which prepares the player asynchronously on a new
 * thread; onPrepared() then calls play() again, and that call starts playback. The methods stop(),
 * onCompletion() and onError() reset the player to idle and clear isPrepared, so the next play()
 * prepares the source from scratch. While playing, an ongoing notification with one fixed id is
 * shown; pausing, stopping, completing or failing cancels it.
 */
package com.elvomex.radio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Timer;

public class PodcastService extends Service implements OnErrorListener,
        OnCompletionListener, OnPreparedListener, OnInfoListener {

    /**
     * Used as broadcast Intent actions, so receivers register for these exact strings.
     */
    public static final String MODE_CREATED = "CREATED";
    public static final String MODE_STARTED = "STARTED";
    public static final String MODE_DESTROYED = "DESTROYED";
    public static final String MODE_PAUSED = "PAUSED";
    public static final String MODE_PLAYING = "PLAYING";
    public static final String MODE_ERROR = "ERROR";
    public static final String MODE_BUFFERING_START = "BUFFERING";
    public static final String MODE_BUFFERING_END = "BUFFERING_END";
    public static final String MODE_METADATA_UPDATED = "METADATA_UPDATED";
    public static final String MODE_STOPPED = "STOPPED";
    public static final String MODE_PREPARED = "PREPARED";
    public static final String MODE_NOCONNECTION = "NO CONNECTION";
    public static final String MODE_COMPLETED = "COMPLETED";
    /**
     * Same action string as MODE_BUFFERING_START, so a receiver gets one identical action from
     * both.
     */
    public static final String MODE_START_PREPARING = "BUFFERING";
    private NotificationCompat.Builder notifyBuilder;
    private MediaPlayer mediaPlayer;
    /**
     * Starts empty; play() treats an empty URL as an unavailable file, shows a toast and
     * broadcasts MODE_STOPPED instead of playing.
     */
    private String station_url = "";
    private String podName;
    /**
     * The STATUS_ fields hold localized texts loaded in onCreate(); these, or "", are what
     * setStatus() stores, separate from the MODE_ broadcast actions.
     */
    private String STATUS_BUFFERING;
    private String STATUS_PLAYING;
    private String STATUS_PAUSED;
    private String STATUS_ERROR;
    private String status;
    private String STATUS_NOCONNECTION;
    /**
     * playingTime is only written from outside through setPlayingTime() and is blanked by stop();
     * maxPlayingTime is formatted in onPrepared().
     */
    private String playingTime;
    private String maxPlayingTime;
    /**
     * Used as the notification title.
     */
    private static String app_name;
    private Timer playtimeTimer;
    private int duration;
    /**
     * True from onPrepared() until stop(), onCompletion() or onError(); play() starts the player
     * directly only while it is true, otherwise it prepares again.
     */
    private boolean isPrepared = false;
    /**
     * Set by the prepare() thread and cleared by onPrepared() and stop(); onStartCommand() reads
     * it to report buffering.
     */
    private boolean isPreparingStarted = false;
    private boolean isPodPlaying = false;
    /**
     * Returned by onBind(), so bound clients call this instance's methods directly.
     */
    private final IBinder binder = new PodBinder();
    private NotificationManager notifyMgr = null;
    /**
     * One fixed id, so each notify() replaces the same notification and cancel() removes it.
     */
    private static final int NOTIFY_ME_ID = 23467;

    @Override
    public void onCreate() {
        app_name = getResources().getString(R.string.app_name);
        STATUS_BUFFERING = getResources().getString(R.string.status_buffering);
        STATUS_PLAYING = getResources().getString(R.string.status_playing);
        STATUS_PAUSED = getResources().getString(R.string.status_paused);
        STATUS_ERROR = getResources().getString(R.string.status_error);
        STATUS_NOCONNECTION = getResources().getString(R.string.status_noconnection);

        // Created once per service; this service is the listener for all four player callbacks.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        sendBroadcast(new Intent(MODE_CREATED));
        // clearServiceData() sets this to null, after which clearNotification() does nothing until
        // showNotification() fetches the manager again.
        notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must run before release(), because stop() calls stop() and reset() on the player, which
        // a released player would reject.
        clearServiceData();
        mediaPlayer.release();
    }

    public void clearServiceData() {
        stop();
        isPrepared = false;
        exitNotification();
    }

    /**
     * Replays the current state to listeners on every start request. Example: prepared but paused
     * gives status "", MODE_STARTED, then MODE_PAUSED; playing gives status STATUS_PLAYING and
     * only MODE_PLAYING. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isPlaying()) {
            setStatus(STATUS_PLAYING);
        } else if (isPreparingStarted()) {
            setStatus(STATUS_BUFFERING);
            sendBroadcast(new Intent(MODE_START_PREPARING));
        } else {
            setStatus("");
            sendBroadcast(new Intent(MODE_STARTED));
        }

        if (mediaPlayer.isPlaying()) {
            sendBroadcast(new Intent(MODE_PLAYING));
        } else if (isPrepared) {
            sendBroadcast(new Intent(MODE_PAUSED));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer arg0) {
        setStatus("");
        sendBroadcast(new Intent(MODE_PREPARED));
        isPrepared = true;
        isPreparingStarted = false;
        // Milliseconds; formatted below as the total length shown to the listener.
        duration = mediaPlayer.getDuration();

        // Example: 3,725,000 ms gives sec 3725 % 60 = 5, min 62 % 60 = 2, hrs 1, so "1:02:05";
        // 185,000 ms gives "03:05". Hours wrap past 24, and an unknown duration of -1 gives
        // "00:00".
        int sec = (duration / 1000) % 60;
        int min = (duration / (60 * 1000)) % 60;
        int hrs = (duration / (60 * 60 * 1000)) % 24;
        if (hrs > 0) {
            maxPlayingTime = String.format("%d:%02d:%02d", hrs, min, sec);
        } else {
            maxPlayingTime = String.format("%02d:%02d", min, sec);
        }
        // isPrepared is now true, so this play() call starts the player instead of preparing
        // again.
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        isPodPlaying = false;
        mp.stop();
        // reset() returns the player to idle, so setDataSource() in a later prepare() is accepted.
        mp.reset();

        isPrepared = false;
        setStatus("");
        sendBroadcast(new Intent(MODE_COMPLETED));
        clearNotification();
    }

    public void prepare() {
        // Runs off the calling thread. setDataSource() requires the player to be idle: either
        // newly created or reset by stop(), onCompletion() or onError().
        Thread playerThread = new Thread(new Runnable() {
            public void run() {
                isPreparingStarted = true;
                try {
                    FileCache fileCache = new FileCache(getApplicationContext());
                    String url = fileCache.getPath(getCurrentStationURL());

                    // Not cached locally: the stream has to buffer first
                    if (getCurrentStationURL().equals(url)) {
                        setStatus(STATUS_BUFFERING);
                        sendBroadcast(new Intent(MODE_BUFFERING_START));
                    }

                    // The cache may return a local file path instead of the remote URL; the player
                    // accepts either.
                    mediaPlayer.setDataSource(url);

                    // Returns at once; onPrepared() or onError() follows on a later callback.
                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        playerThread.start();
    }

    /**
     * Position in milliseconds, passed straight to the player.
     */
    public void seekTo(int time) {
        mediaPlayer.seekTo(time);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isPreparingStarted() {
        return isPreparingStarted;
    }

    /**
     * Has three outcomes: an empty URL reports MODE_STOPPED; a reachable source (a network or a
     * cached file, see hasConnectivity()) shows the notification and either starts or prepares;
     * otherwise it reports MODE_NOCONNECTION. While not prepared it calls prepare(), and
     * onPrepared() calls back in here to start.
     */
    public void play() {

        if (getCurrentStationURL().equals("")) {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(
                            R.string.message_file_unavailable),
                    Toast.LENGTH_SHORT).show();
            sendBroadcast(new Intent(MODE_STOPPED));
        } else if (hasConnectivity()) {

            showNotification();
            // An empty subtitle is not null, so the status branch in updateNotification() is
            // skipped and the text is just the episode name.
            updateNotification("");
            if (isPrepared) {
                isPodPlaying = true;
                mediaPlayer.start();
                setStatus(STATUS_PLAYING);
                sendBroadcast(new Intent(MODE_PLAYING));
            } else {
                prepare();
            }
        } else {
            setStatus(STATUS_NOCONNECTION);
            sendBroadcast(new Intent(MODE_NOCONNECTION));
        }
    }

    /**
     * When the player is not playing, for example while buffering or already paused, this falls
     * back to stop(), which resets the player, so a second pause() on a paused episode discards
     * its position.
     */
    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            isPodPlaying = false;
            setStatus(STATUS_PAUSED);
            sendBroadcast(new Intent(MODE_PAUSED));
            clearNotification();
        } else {
            stop();
        }
    }

    /**
     * Clears both flags before resetting, so the next play() goes through prepare() with the
     * current URL.
     */
    public void stop() {
        isPrepared = false;
        isPreparingStarted = false;
        mediaPlayer.stop();
        mediaPlayer.reset();
        isPodPlaying = false;
        playingTime = "";
        maxPlayingTime = "";

        setStatus("");
        sendBroadcast(new Intent(MODE_STOPPED));
        clearNotification();
    }

    public boolean onInfo(final MediaPlayer mediaPlayer, final int what,
            final int extra) {
        // Buffering events only change status and send a broadcast; the player keeps its own
        // state.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            isPodPlaying = false;
            setStatus(STATUS_BUFFERING);
            sendBroadcast(new Intent(MODE_BUFFERING_START));
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            isPodPlaying = true;
            setStatus(STATUS_PLAYING);
            sendBroadcast(new Intent(MODE_BUFFERING_END));
        }

        // false tells the player that this info event was not consumed.
        return false;
    }

    /**
     * Handled here rather than through onCompletion(), whose empty status would replace the error
     * before the bar reads it: the player is reset, so the next play() prepares the source again.
     */
    public boolean onError(final MediaPlayer mediaPlayer, final int what,
            final int extra) {

        isPodPlaying = false;
        isPrepared = false;
        mediaPlayer.reset();
        clearNotification();
        setStatus(STATUS_ERROR);
        sendBroadcast(new Intent(MODE_ERROR));

        // Only logging depends on the code; every error path above has already reset the player
        // and reported MODE_ERROR.
        switch (what) {
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            Log.v("ERROR", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK "
                    + extra);
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            Log.v("ERROR", "MEDIA ERROR SERVER DIED " + extra);
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            Log.v("ERROR", "MEDIA ERROR UNKNOWN " + extra);
            break;
        }

        return true;

    }

    public String getCurrentStationURL() {
        return station_url;
    }

    public void setCurrentStationURL(String url) {
        station_url = url;
    }

    public String getCurrentPodcastName() {
        return podName;
    }

    public void setCurrentPodcastName(String name) {
        podName = name;
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        // Asks the player directly rather than returning the value cached in onPrepared().
        return mediaPlayer.getDuration();
    }

    public String getPlayingTime() {
        return playingTime;
    }

    public void setPlayingTime(String value) {
        playingTime = value;
    }

    public String getMaxPlayingTime() {
        return maxPlayingTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        status = value;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class PodBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service instance from the
         * binder.
         */
        PodcastService getService() {
            return PodcastService.this;
        }
    }

    /**
     * A new builder is made on each call on channel "notification"; tapping opens PodcastDetail
     * with the current URL in extra "url", behind its parent activities. The notification is
     * posted only on JELLY_BEAN and later, and any exception here is printed and otherwise
     * ignored.
     */
    public void showNotification() {
        try {
            notifyBuilder = new NotificationCompat.Builder(this, "notification")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(app_name).setContentText("");

            Intent resultIntent = new Intent(this, PodcastDetail.class);
            resultIntent.putExtra("url", getCurrentStationURL());

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

                // This ensures that navigating backward from the Activity leads
                // out of
                // your app to the Home screen.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Adds the back stack for the Intent (but not the Intent
                // itself)
                stackBuilder.addParentStack(PodcastDetail.class);

                // Adds the Intent that starts the Activity to the top of the
                // stack
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
                // its extras, so the notification always opens the latest URL.
                PendingIntent resultPendingIntent = stackBuilder
                        .getPendingIntent(0,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                notifyBuilder.setContentIntent(resultPendingIntent);
                // Fetched again because clearServiceData() may have set it to null.
                notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // For Oreo & above
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // On O and later a notification must name an existing channel, so the channel
                    // is registered before notify().
                    createChannel(notifyMgr);
                }

                notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void createChannel(NotificationManager notificationManager) {
        String name = "notification";
        String description = "Notifications for download status";
        // The id "notification" must match the channel id given to the builder in
        // showNotification().
        NotificationChannel mChannel = new NotificationChannel("notification",
                name, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);

        notificationManager.createNotificationChannel(mChannel);
    }

    public void clearNotification() {
        if (null != notifyMgr) {
            notifyMgr.cancel(NOTIFY_ME_ID);
        }
    }

    public void exitNotification() {
        clearNotification();
        notifyBuilder = null;
        notifyMgr = null;
    }

    /**
     * Does nothing until showNotification() has built a builder. A non-empty subtitle wins; a null
     * subtitle falls back to status. Example: name "Ep 5" with subtitle "" gives "Ep 5"; with
     * subtitle null and status "Paused" it gives "Ep 5 - Paused".
     */
    public void updateNotification(String subTitle) {

        if (null != notifyBuilder && null != notifyMgr) {
            String content = podName;
            if (null != subTitle) {
                if (!subTitle.equals(""))
                    content = podName + " - " + subTitle;
            } else if (null != status) {
                if (!status.equals(""))
                    content = podName + " - " + status;
            }

            notifyBuilder.setContentText(content);
            notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
        }

    }

    public boolean hasConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        FileCache fileCache = new FileCache(getApplicationContext());

        // && binds tighter than ||, so a locally cached episode counts as reachable even with no
        // network at all.
        if (netInfo != null && netInfo.isConnectedOrConnecting()
                || fileCache.isLocal(getCurrentStationURL()))
            return true;
        return false;
    }

    public void stopPlayTimer() {
        if (playtimeTimer != null) {
            playtimeTimer.cancel();
        }
    }
}
