/*
 * Shows the main screen: a tab host with the all, favorites and downloads lists above a play bar
 * that controls PodcastService. onCreate builds the tabs and the bar once. Each onResume starts
 * and binds the service and registers the bar, and each onPause unregisters the bar and unbinds,
 * so the bar has a service only between those two calls.
 */
package com.elvomex.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

/**
 * The launcher: the All, Favorites and Downloads lists as tabs above the play bar.
 */
public class PodcastPlayer extends AppCompatActivity {
    /** The version of PodcastDB's database. */
    public static final int database_version = 1;
    private PlayBar playBar;

    private final ServiceConnection podConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a PodcastService.PodBinder or this cast throws; refreshing right
            // away lets the bar show whatever the service is already playing.
            playBar.setService(((PodcastService.PodBinder) binder).getService());
            playBar.refreshBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_player);

        FragmentTabHost tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // Each tab's tag is also the tag its fragment is found by in the fragment manager.
        tabHost.addTab(tabHost.newTabSpec("all").setIndicator(getString(R.string.tab_all)), AllTab.AppListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("favorites").setIndicator(getString(R.string.tab_favorites)), FavoriteTab.class, null);
        tabHost.addTab(tabHost.newTabSpec("downloads").setIndicator(getString(R.string.tab_downloads)), DownloadTab.class, null);

        playBar = new PlayBar(findViewById(android.R.id.content), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started as well as bound, so playback goes on when the screens unbind.
        Intent intent = new Intent(this, PodcastService.class);
        startService(intent);
        bindService(intent, podConnection, Context.BIND_AUTO_CREATE);
        playBar.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        playBar.unregister();
        unbindService(podConnection);
    }
}
