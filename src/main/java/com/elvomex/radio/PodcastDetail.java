/*
 * Shows one podcast episode, looked up by the "url" intent extra in PodcastDB, with a play bar,
 * favorite and download menu actions, and an optional banner ad. onCreate fills the text fields
 * and builds the PlayBar; onResume then binds to PodcastService, and once connected the service is
 * pointed at this episode and the bar refreshed. Downloads go through the system DownloadManager,
 * and a broadcast receiver registered in onResume reports completion or offers to cancel when a
 * download notification is tapped. onPause undoes the registration and the binding.
 */
package com.elvomex.radio;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elvomex.rssparser.Message;

public class PodcastDetail extends AppCompatActivity {
    /**
     * Created on the UI thread in onOptionsItemSelected so background threads can post toast and
     * menu updates back to it.
     */
    private Handler handler;
    /**
     * Episode fields loaded from PodcastDB in onCreate; they stay null if the lookup throws, and
     * setDisplay then shows empty text.
     */
    private String url, title, description, filesize, filetype, date;
    private DownloadManager dm;
    private BroadcastReceiver receiver;
    /**
     * ID returned by the last DownloadManager.enqueue call; the completion receiver queries only
     * this ID.
     */
    private long enqueue;
    private Intent bindIntent;
    private PodcastDB db;
    private PlayBar playBar;
    /**
     * Static, so the bound service reference is shared by every instance of this activity and
     * cleared only when the service disconnects.
     */
    private static PodcastService podService;
    /**
     * IDs taken from a clicked download notification; confirmCancel removes all of them at once.
     */
    private long[] downloadId;
    /**
     * True only when the is_display_ad resource string equals "true", ignoring case, since
     * Boolean.parseBoolean is used.
     */
    private boolean displayAd;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection podConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The cast holds only for a binder from PodcastService.PodBinder, i.e. a service bound
            // in the same process.
            podService = ((PodcastService.PodBinder) binder).getService();

            // playBar must already exist here; it is built in onCreate, which always runs before
            // onResume starts the binding.
            playBar.setService(podService);
            initializePlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            podService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_detail);
        AdView adView = findViewById(R.id.admobBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                Log.i("log-", "BANNER is loaded!");
            }

            public void onAdClosed() {
                Log.i("log-", "BANNER is closed!");
            }

            public void onAdFailedToLoad(int reason) {
                Log.i("log-", "BANNER failed to load! error code: " + reason);
            }

            public void onAdLeftApplication() {
                Log.i("log-", "BANNER left application!");
            }

            public void onAdOpened() {
                Log.i("log-", "BANNER is opened!");
            }
        });


        //get the action bar
        ActionBar actionBar = getSupportActionBar();

        //enabling action bar app icon and behaving it as toggle button
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The episode key: used for the PodcastDB lookup, for favorites, for the local file check
        // and as the download source.
        url = getIntent().getStringExtra("url");

        try {
            db = PodcastDB.getInstance(this);
            Message msg = db.readMessage(url);
            title = msg.getTitle();
            description = msg.getAbout();
            filesize = msg.getFileSize();
            filetype = msg.getType();
            date = msg.getDate();
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Runs after the database read so the views get the loaded values, and before
        // setUpPlayBar, which the service callback needs.
        setDisplay();
        setUpPlayBar();
        // Lets the hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        displayAd = Boolean.parseBoolean(getResources().getString(R.string.is_display_ad));
        displayAd();
    }


    public void displayAd() {
        // check if ad should be displayed
        if (!displayAd) {
            // Sets the layout size to 0 by 0 as well as hiding it, because INVISIBLE alone still
            // keeps the ad's space in the layout.
            LinearLayout adlayout = findViewById(R.id.adLayout);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            adlayout.setLayoutParams(params);
            adlayout.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * When no episode was loaded, fills every field, url included, from the episode the bound
     * service is currently set to; needs podService to be connected, and any failure is only
     * logged.
     */
    private void cheeckIFNotEmpty() {
        if (title == null) {
            try {
                db = PodcastDB.getInstance(this);
                Message msg = db.readMessage(podService.getCurrentStationURL());
                title = msg.getTitle();
                description = msg.getAbout();
                url = msg.getUrl();
                filesize = msg.getFileSize();
                filetype = msg.getType();
                date = msg.getDate();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    public void setUpPlayBar() {
        Button play = findViewById(R.id.play);
        Button pause = findViewById(R.id.pause);
        SeekBar seek = findViewById(R.id.seek);
        TextView endTime = findViewById(R.id.endTime);
        TextView startTime = findViewById(R.id.startTime);
        TextView header = findViewById(R.id.title);
        TextView status = findViewById(R.id.status);
        // PlayBar receives all the player widgets; the service is given to it later, in
        // onServiceConnected.
        playBar = new PlayBar(this, play, pause, seek, endTime, startTime, status, header);
    }

    /**
     * Called from onServiceConnected, so podService is set here and the play bar already exists.
     */
    public void initializePlayer() {
        // init player once the pod is selected
        try {
            // Stops playback only when the service holds a different, non-empty episode; if it
            // already holds this url, playback goes on untouched.
            if (!podService.getCurrentStationURL().equals("") && !podService.getCurrentStationURL().equals(url)) {
                podService.stop();
            }
            // Hands the episode to the service after any stop, so the play bar refresh reflects
            // this url and title.
            podService.setCurrentStationURL(url);
            podService.setCurrentPodcastName(title);
            playBar.refreshBar();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDisplay() {

        try {
            setTitle(title);
            TextView descriptionVw = findViewById(R.id.description);
            TextView dateVw = findViewById(R.id.date);
            TextView filesizeVw = findViewById(R.id.filesize);
            descriptionVw.setText(description);
            dateVw.setText(date);
            // filesize is a byte count stored as text; a null or non-numeric value throws here and
            // only the size view stays empty.
            filesizeVw.setText(humanReadableByteCount(Long.parseLong(filesize), false));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Formats a byte count with one decimal. With si false, 1536 gives exp = floor(log 1536 / log
     * 1024) = 1, prefix 'K', and 1536 / 1024 = 1.5, so "1.5 KB". With si true, 1500000 gives exp
     * 2, prefix 'M', "1.5 MB". Values below the unit, negatives included, return as plain bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {

        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp is at least 1 here because bytes >= unit, so charAt(exp - 1) starts at the first
        // prefix; a long reaches at most exp 6, the last letter.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        db = PodcastDB.getInstance(this);
        // The handler binds to the thread calling this method, the UI thread, so the posted
        // runnables below may touch the menu item and show toasts.
        handler = new Handler();
        switch (item.getItemId()) {

            case R.id.favorite:

                // The database toggle runs off the UI thread; only the result is posted back.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Captured before toggling, so true means the favorite was just
                            // removed and the menu switches to the "add" state.
                            final boolean isFavorite = db.isFavorite(url);
                            if (isFavorite) {

                                db.removeFavorite(url);//favorite exists, remove it
                            } else {
                                db.saveFavorite(url);//new favorite, add it
                            }


                            handler.post(new Runnable() {
                                public void run() {
                                    if (isFavorite) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_favorite_removed), Toast.LENGTH_SHORT).show();
                                        item.setIcon(R.drawable.rating_not_important);
                                        item.setTitle(getResources().getString(R.string.menu_add_favorite));
                                    } else {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_favorite_added), Toast.LENGTH_SHORT).show();
                                        item.setIcon(R.drawable.rating_important);
                                        item.setTitle(getResources().getString(R.string.menu_remove_favorite));
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Any database failure shows a single error toast, and the menu item
                            // stays as it was.
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_favorite_error), Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                    }
                }).start();
                break;

            case R.id.download:
                FileCache fileClient = new FileCache(this);
                // An existing local copy makes this button a delete action with confirmation;
                // otherwise it starts a download.
                if (fileClient.isLocal(url)) {// local file exists
                    alertYes(item);

                } else {// download file

                    boolean exists = downloadFile();// download file
                    // The menu switches to the "remove download" state when downloadFile returns
                    // true.
                    if (exists) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_download_added), Toast.LENGTH_SHORT).show();
                        item.setIcon(R.drawable.content_discard);
                        item.setTitle(getResources().getString(R.string.menu_remove_download));
                    }

                }


                break;


            case android.R.id.home:// back arrow
                // Re-opens PodcastPlayer instead of only finishing this activity.
                finishActivity();// handle back button pressed
                break;

        }
        // The superclass call runs for every item, handled here or not.
        return super.onOptionsItemSelected(item);
    }

    private void alertYes(final MenuItem item) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("እርግጠኛ ይሰረዝ? Confirm Delete...");
        // Setting Dialog Message
        alertDialog.setMessage("ይሰረዝ? Are you sure you want delete this?");

        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.content_discard);


        // on pressing Yes button
        alertDialog.setPositiveButton("አዎ YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                FileCache fileClient = new FileCache(PodcastDetail.this);
                // The menu is reset to the download state only when FileCache reports the file
                // deleted; otherwise an error toast is shown and the menu stays.
                boolean deleted = fileClient.delete(url);

                if (deleted) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_download_removed), Toast.LENGTH_SHORT).show();
                    item.setIcon(R.drawable.av_download);
                    item.setTitle(getResources().getString(R.string.menu_add_download));
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_download_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("አይሆንም NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();

    }


    /**
     * Queues the episode url with DownloadManager into a public external folder named after the
     * app, using the file name FileCache derives from the url. When permission is missing, nothing
     * is queued; the request result later calls this method again. Returns false only when
     * building or queuing the request throws.
     */
    public boolean downloadFile() {
        FileCache fileClient = new FileCache(this);
        dm = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
        if (isWriteStoragePermissionGranted()) {
            try {


                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Allows Wi-Fi and mobile data but no roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setTitle(fileClient.getAppName());
                request.setDescription(title);
                request.setDestinationInExternalPublicDir(fileClient.getAppName(), fileClient.getFileName(url));

                // Kept in a field so the completion receiver can look up this download's status.
                enqueue = dm.enqueue(request);

            } catch (Exception e) {

                System.out.println("exception***" + e.getMessage());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_file_unavailable), Toast.LENGTH_SHORT).show();
                return false;
            }

        }
        return true;
    }

    public boolean isWriteStoragePermissionGranted() {
        // Runtime permissions exist from API 23 (M); older versions grant them at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted2");
                return true;
            } else {

                Log.v("", "Permission is revoked2");
                // Request code 2; the result arrives in onRequestPermissionsResult, which retries
                // the download.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("", "Permission is granted2");
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pod_detail, menu);
        // Menu icons and titles follow stored state: favorite status from PodcastDB and download
        // status from whether FileCache finds a local file.
        db = PodcastDB.getInstance(this);
        MenuItem item = menu.findItem(R.id.favorite);
        if (db.isFavorite(url)) {// favorite item
            item.setIcon(R.drawable.rating_important);
            item.setTitle(getResources().getString(R.string.menu_remove_favorite));
        } else {
            item.setIcon(R.drawable.rating_not_important);
            item.setTitle(getResources().getString(R.string.menu_add_favorite));
        }

        MenuItem item2 = menu.findItem(R.id.download);
        FileCache fileClient = new FileCache(this);
        if (fileClient.isLocal(url)) {// file is available locally
            item2.setIcon(R.drawable.content_discard);
            item2.setTitle(getResources().getString(R.string.menu_remove_download));
        } else {
            item2.setIcon(R.drawable.av_download);
            item2.setTitle(getResources().getString(R.string.menu_add_download));
        }


        return true;
    }

    @Override
    protected void onPause() {
        // Everything set up in onResume is undone here inside one try, so the first step that
        // throws skips the ones after it.
        super.onPause();
        // Unbind from the service
        try {
            playBar.unregister();
            unregisterReceiver(receiver);
            unbindService(podConnection);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("", "External storage2");
        // Only the first grant result is checked, whatever the request code; a grant restarts
        // downloadFile.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //resume tasks needing this permission
            Log.v("", "Permission: " + permissions[0] + "was " + grantResults[0]);
            downloadFile();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        try {
            // BIND_AUTO_CREATE starts the service if needed; initializePlayer runs only after the
            // asynchronous onServiceConnected callback.
            bindIntent = new Intent(this, PodcastService.class);
            bindService(bindIntent, podConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {

            e.printStackTrace();
        }
        try {
            // A new receiver is created and registered on each resume, matching the unregister in
            // onPause.
            playBar.register();
            registerDownloadingPod();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerDownloadingPod() {

        // One receiver handles both download events: completion is checked against enqueue, and a
        // notification click offers cancellation.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                try {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                        DownloadManager.Query query = new DownloadManager.Query();
                        // Filters on the stored ID, so completion events for other downloads still
                        // query this one.
                        query.setFilterById(enqueue);
                        Cursor c = dm.query(query);
                        // An empty cursor means the download is gone, for example removed, and no
                        // toast is shown.
                        if (c.moveToFirst()) {
                            c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // Only the success and failure states show a toast; other statuses are
                            // ignored.
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                                Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_SHORT).show();
                            } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                                Toast.makeText(getApplicationContext(), "Download Failed", Toast.LENGTH_SHORT).show();

                            }
                        }
                        // Closes the cursor whether or not a row was found.
                        c.close();
                    } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                        downloadId = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                        if (downloadId != null) {
                            // dm is set only by downloadFile, so it is fetched here when no
                            // download was started in this instance.
                            if (dm == null) {
                                dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            }
                            confirmCancel();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


            private void confirmCancel() {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PodcastDetail.this);

                // Setting Dialog Title
                alertDialog.setTitle("ማውረድ በእርግጥ ይግር? Confirm Cancel...");
                // Setting Dialog Message
                alertDialog.setMessage("ይቅር ማውረዱ? Are you sure you want to cancel download?");

                // Setting Icon to Dialog
                alertDialog.setIcon(R.drawable.content_remove);


                // on pressing Yes button
                alertDialog.setPositiveButton("አዎ YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Cancels and deletes all downloads in the clicked notification.
                        dm.remove(downloadId);

                    }
                });
                // Setting Negative "NO" Button
                alertDialog.setNegativeButton("ይቅር NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // Showing Alert Message
                alertDialog.show();
            }
        };
        // Both actions go to the same receiver, which tells them apart by the intent action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(receiver, filter);

    }

    private void finishActivity() {
        // CLEAR_TOP brings an existing PodcastPlayer forward and removes the activities above it
        // in its task, this one included.
        Intent intent = new Intent(this, PodcastPlayer.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Replaces the default transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
