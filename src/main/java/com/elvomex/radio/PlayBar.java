package com.elvomex.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class responsible for handling the play bar and its operations
 *
 */
public class PlayBar implements View.OnClickListener {

    /**
     * Static, so every PlayBar shares one service; setService on any instance replaces it for all
     * of them.
     */
    private static PodcastService podService;
    /**
     * Create radio broadcast receivers to listen for UI updates
     */
    private RadioUpdateReceiver radioUpdateReceiver;
    /**
     * Context to use for calling classes
     */
    private final Context context;
    /**
     * Name of the calling class
     */
    private String className;
    /**
     * Play button in the play bar
     */
    private final Button play;
    /**
     * Pause button in the play bar
     */
    private final Button pause;
    /**
     * Progress bar for playing audio
     */
    private final SeekBar seekBar;
    /**
     * Text view showing the current audio total length currently playing
     */
    private final TextView end;
    /**
     * Text view showing the current time of audio playing
     */
    private final TextView start;
    /**
     * Text view showing the status of the service
     */
    private final TextView status;
    /**
     * Text view showing the name of the current podcast
     */
    private final TextView title;
    /**
     * timer to run in order to update the audio time
     */
    private Timer playtimeTimer;
    /**
     * handler to update the audio time
     */
    private Handler handler;
    /**
     * Boolean to indicate if the stream is buffering
     */
    private boolean isBuffering = false;

    /**
     * Constructor, initialize the play bar widgets based on given views
     *
     * @param context
     * @param play
     * @param pause
     * @param seekBar
     * @param end
     * @param start
     * @param status
     * @param title
     */
    public PlayBar(Context context, Button play, Button pause, SeekBar seekBar, TextView end, TextView start, TextView status, TextView title) {
        this.context = context;
        this.play = play;
        this.pause = pause;
        this.seekBar = seekBar;
        this.play.setOnClickListener(this);
        this.pause.setOnClickListener(this);

        this.end = end;
        this.start = start;
        this.title = title;
        this.status = status;
        // The bar starts empty; progress and times appear only once setService attaches a service.
        clearBar();
    }

    /**
     * Constructor, initialize the play bar widgets based on a given view
     *
     * @param view
     * @param context
     */
    public PlayBar(View view, Context context) {
        this.context = context;
        this.play = view.findViewById(R.id.play);
        this.pause = view.findViewById(R.id.pause);
        this.seekBar = view.findViewById(R.id.seek);

        this.play.setOnClickListener(this);
        this.pause.setOnClickListener(this);

        this.title = view.findViewById(R.id.title);
        this.status = view.findViewById(R.id.status);
        this.end = view.findViewById(R.id.endTime);
        this.start = view.findViewById(R.id.startTime);
        clearBar();
    }

    /**
     * Set the service, start the play timer and let the seek bar seek within the podcast
     *
     * @param service
     */
    public void setService(PodcastService service) {
        PlayBar.podService = service;
        startPlayTimer();
        // Seeking is applied only while playing, so touching the bar while paused or buffering
        // moves the thumb without moving playback.
        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (podService.isPlaying()) {
                    SeekBar sb = (SeekBar) v;
                    // Runs on every touch event (down, move, up), so playback follows the thumb as
                    // it is dragged.
                    podService.seekTo(sb.getProgress());
                }

                // Returning false lets the SeekBar still handle the touch and move its own thumb.
                return false;
            }
        });
    }

    /**
     * Pause a currently playing podcast. Changes the play bar layout to show the play button instead of the pause
     * button. Calls the pause method form the service
     */
    public void pause() {
        try {
            // Cleared before the service call so later broadcasts show the play button instead of
            // keeping pause visible for buffering.
            isBuffering = false;
            pause.setVisibility(View.INVISIBLE);
            play.setVisibility(View.VISIBLE);
            podService.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play a podcast. Changes the play bar layout to show the pause button instead of the play button. Calls the play
     * method form the service
     */
    public void play() {
        try {
            podService.play();
            pause.setVisibility(View.VISIBLE);
            play.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the service reports playback, which also ends any buffering state.
     */
    public void playingStatus() {
        isBuffering = false;
        pause.setVisibility(View.VISIBLE);
        play.setVisibility(View.INVISIBLE);
    }

    /**
     * While buffering, the pause button stays visible so the user can cancel the pending stream.
     */
    public void stopingStatus() {
        if (isBuffering) {
            pause.setVisibility(View.VISIBLE);
            play.setVisibility(View.INVISIBLE);
        } else {
            pause.setVisibility(View.INVISIBLE);
            play.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stop a podcast. Changes the play bar layout to show the play button instead of the pause button. Calls the stop
     * method form the service
     */
    public void stop() {
        try {
            isBuffering = false;
            // The seek bar is reset here, before the service call, so it is already at zero if
            // that call throws.
            seekBar.setProgress(0);
            pause.setVisibility(View.INVISIBLE);
            play.setVisibility(View.VISIBLE);
            podService.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overridden onClick method. Checks the ID of the button pressed, play, pause or stop and calls the respective
     * method.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play) {
            play();
        } else if (view.getId() == R.id.pause) {
            try {
                // The pause button doubles as stop when nothing is playing, e.g. during buffering,
                // so it cancels the stream rather than pausing it.
                if (podService.isPlaying()) {
                    pause();
                } else {
                    stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            stop();
        }
    }

    /**
     * Register the PodService receivers in order to listen for UI updates
     */
    public void register() {

        // One receiver instance is kept for all filters, so a single unregisterReceiver call in
        // unregister removes every action at once.
        if (radioUpdateReceiver == null) {
            radioUpdateReceiver = new RadioUpdateReceiver();
        }
        // Each action string must match exactly what the service broadcasts; an unmatched action
        // is never delivered here.
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_CREATED));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_DESTROYED));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_STARTED));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_START_PREPARING));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_PREPARED));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_PLAYING));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_PAUSED));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_STOPPED));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_COMPLETED));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_ERROR));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_BUFFERING_START));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_BUFFERING_END));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_METADATA_UPDATED));
        context.registerReceiver(radioUpdateReceiver, new IntentFilter(
                PodcastService.MODE_NOCONNECTION));

    }

    /**
     * Unregister PodService Receivers
     */
    public void unregister() {
        try {
            if (radioUpdateReceiver != null) {
                context.unregisterReceiver(radioUpdateReceiver);
            }
            // A cancelled Timer cannot be rescheduled, so setService must run again to restart the
            // once-per-second updates.
            playtimeTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method responsible for updating the seekbar to reflect the progress of the podcast
     */
    private void startPlayTimer() {
        // Handler() binds to the calling thread's Looper, so setService must be called on the UI
        // thread for the posted updates to reach the widgets.
        handler = new Handler();
        playtimeTimer = new Timer();
        // The TimerTask runs on the Timer's own thread; the text and progress updates are posted
        // to handler so they run on the thread that created it.
        TimerTask updateSeekBar = new TimerTask() {
            @Override
            public void run() {

                updatePlayTimer();
                // Set the progress once per second.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (podService.isPlaying()) {
                            seekBar.setProgress(podService.getCurrentPosition());
                            start.setText(podService.getPlayingTime());
                            end.setText(podService.getMaxPlayingTime());
                        }
                    }
                });
            }
        };
        // Called once up front so the playing-time string is set before the first tick; the task
        // then fires immediately and every 1000 ms.
        updatePlayTimer();
        playtimeTimer.schedule(updateSeekBar, 0, 1000);
    }

    /**
     * Sets the max position of the seek bar and updates the time
     */
    private void updatePlayTimer() {
        if (podService.isPlaying()) {
            int position = podService.getCurrentPosition();

            // Position is in milliseconds. Example: 3,725,000 ms gives 1 h, 2 min, 5 s, shown as
            // "1:02:05"; 125,000 ms shows "02:05". Hours wrap at 24.
            int seconds = (position / 1000) % 60;
            int minutes = (position / (60 * 1000)) % 60;
            int hours = (position / (60 * 60 * 1000)) % 24;

            if (hours > 0) {
                podService.setPlayingTime(String.format("%d:%02d:%02d", hours, minutes, seconds));
            } else {
                podService.setPlayingTime(String.format("%02d:%02d", minutes, seconds));
            }

            // Max is the duration in the same milliseconds as getCurrentPosition, so progress and
            // seekTo share that unit.
            seekBar.setMax(podService.getDuration());
        }
    }

    /**
     * Method responsible for updating the UI. Called through broadcast receivers
     */
    public void refreshBar() {
        try {
            // Before setService, refreshBar does nothing.
            if (podService != null) {
                status.setText(podService.getStatus());
                // When the service reports no name, the previous title stays on screen.
                if (podService.getCurrentPodcastName() != null) {
                    title.setText(podService.getCurrentPodcastName());
                }

                if (podService.isPlaying()) {
                    playingStatus();
                    updatePlayTimer();
                    start.setText(podService.getPlayingTime());
                    end.setText(podService.getMaxPlayingTime());
                    seekBar.setProgress(podService.getCurrentPosition());
                } else {
                    stopingStatus();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to clear seek bar, start time and end time
     */
    public void clearBar() {
        // Only progress and times are cleared; title, status and button visibility are left as
        // they are.
        seekBar.setProgress(0);
        start.setText("");
        end.setText("");
    }

    /**
     * Class is responsible for handling PodService callbacks
     *
     */
    private class RadioUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(PodcastService.MODE_CREATED)) {
                clearBar();
            } else if (intent.getAction().equals(PodcastService.MODE_DESTROYED)) {
                clearBar();
            } else if (intent.getAction().equals(PodcastService.MODE_STARTED)) {
                // Refresh first to pick up status and title, then clear so a newly started stream
                // shows no stale times.
                refreshBar();
                clearBar();
            } else if (intent.getAction().equals(PodcastService.MODE_START_PREPARING)) {
                // The flag is set before refreshBar so stopingStatus keeps the pause button
                // visible during buffering.
                isBuffering = true;
                refreshBar();
            } else if (intent.getAction().equals(PodcastService.MODE_PREPARED)) {
                isBuffering = false;
                refreshBar();
            } else if (intent.getAction().equals(PodcastService.MODE_BUFFERING_START)) {
                isBuffering = true;
                refreshBar();
            } else if (intent.getAction().equals(PodcastService.MODE_BUFFERING_END)) {
                isBuffering = false;
                refreshBar();
            } else if (intent.getAction().equals(PodcastService.MODE_PLAYING)) {
                playingStatus();
                refreshBar();
            } else if (intent.getAction().equals(PodcastService.MODE_PAUSED)) {
                stopingStatus();
                refreshBar();
            } else if (intent.getAction().equals(PodcastService.MODE_STOPPED)) {
                // Clearing after refreshBar leaves the updated status text but blanks the progress
                // and times.
                stopingStatus();
                refreshBar();
                clearBar();
            } else if (intent.getAction().equals(PodcastService.MODE_COMPLETED)) {
                stopingStatus();
                refreshBar();
                clearBar();
            } else if (intent.getAction().equals(PodcastService.MODE_ERROR)) {

                refreshBar();
            } else if (intent.getAction().equals(PodcastService.MODE_METADATA_UPDATED)) {
            } else if (intent.getAction().equals(PodcastService.MODE_NOCONNECTION)) {
                stopingStatus();
                refreshBar();
            }
        }
    }

}
