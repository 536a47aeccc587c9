/*
 * Shows the podcast feed as a list: the activity hosts one list fragment, which loads podcast
 * messages through a loader and passes them to a feed adapter. The loader ID picks the source: 0
 * reads stored podcasts and fetches the RSS feed only when the store is empty, 1 reads favorites,
 * 2 reads downloads, and 10 refetches the feed for a manual refresh. Loading runs off the main
 * thread and returns to it through a Handler for toasts. It ends in onLoadFinished, which swaps
 * the adapter data and reveals the list, and tapping a row opens a detail screen for that
 * message's URL.
 */
package com.elvomex.radio;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.elvomex.rssparser.FeedListAdapter;
import com.elvomex.rssparser.Message;
import com.elvomex.rssparser.MyCustomFeedParser;

import java.util.ArrayList;
import java.util.List;

public class AllTab extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_item_podcast);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment into
        // android.R.id.content, so a new one is added only on first creation; otherwise two lists
        // would be stacked there.
        if (fm.findFragmentById(android.R.id.content) == null) {
            AppListFragment list = new AppListFragment();
            fm.beginTransaction().add(android.R.id.content, list).commit();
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
    /**
     * Subclasses reuse this fragment and override load() to pick a loader ID. Loader creation,
     * result display and the refresh menu stay shared.
     */
    public static class AppListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Message>> {
        /**
         * Last delivered result. The anonymous loaders below read and write this fragment field
         * rather than one of their own, so every loader made by one fragment shares this cached
         * list.
         */
        List<Message> mMessage;
        private String podCastRssLink;
        private Context appContext;
        private Handler handler;
        private FeedListAdapter adapter;
        /**
         * Backing list handed to the adapter. It starts empty, and onLoadFinished replaces its
         * contents through setData.
         */
        private List<Message> messages;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            setEmptyText(getResources().getString(R.string.text_no_item));
            setHasOptionsMenu(true);
            podCastRssLink = getResources().getString(R.string.link);
            // A loader kept across a configuration change still calls hasConnectivity on this
            // fragment after it is detached, so the check uses the application context.
            appContext = getActivity().getApplicationContext();
            messages = new ArrayList<Message>();
            adapter = new FeedListAdapter(getActivity(), messages);

            setListAdapter(adapter);
            // Shows the progress indicator instead of the list until onLoadFinished reveals it
            // again.
            setListShown(false);

            // Runs last, so the adapter, feed link and context are set before any loader callback
            // uses them.
            load();
        }

        public void load() {
            setHasOptionsMenu(true);
            // initLoader reuses a surviving loader with ID 0 if there is one. forceLoad then
            // starts a fresh background read either way.
            LoaderManager.getInstance(this).initLoader(0, null, this).forceLoad(); //0 is ID
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Row positions map directly to adapter items, so the tapped index picks the message
            // whose URL goes to the detail screen under the "url" key.
            Message message = (Message) adapter.getItem(position);
            Intent intent = new Intent(getActivity().getApplicationContext(), PodcastDetail.class);
            intent.putExtra("url", message.getUrl());
            startActivity(intent);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.podcast_list, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.menu_refresh) {
                if(hasConnectivity()) {
                    try {
                        setListShown(false);
                        // restartLoader drops any loader with ID 10 and builds a new one, so each
                        // tap refetches the feed. The list is hidden first so that progress shows
                        // until onLoadFinished.
                        LoaderManager.getInstance(this).restartLoader(10, null, this);
                    } catch (Exception e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.message_refresh_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.message_no_connection), Toast.LENGTH_SHORT).show();
                }
            }
            // Returns true for every item, not only refresh, so no selection is passed on to other
            // handlers.
            return true;
        }

        public boolean hasConnectivity(){
            ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = manager.getActiveNetworkInfo();
            // True only when an active network exists and is connected or connecting. No active
            // network gives false.
            return net != null && net.isConnectedOrConnecting();
        }

        @Override
        public Loader<List<Message>> onCreateLoader(int i, Bundle bundle) {
            // Created here, on the main thread where LoaderManager calls onCreateLoader, so
            // runnables posted from loadInBackground run on the main thread, where toasts are
            // shown.
            handler = new Handler();
            // Below KITKAT (API 19) no loader is returned.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return new AsyncTaskLoader<List<Message>>(getContext()) {
                    @Override
                    public List<Message> loadInBackground() {
                        // Default result: an unknown ID, or ID 10 while offline, returns this
                        // empty list.
                        List<Message> ms = new ArrayList<>();
                        PodcastDB db = PodcastDB.getInstance(AppListFragment.this.getContext());
                        switch (i){
                            case 0 :
                                ms = db.readAllPodCast();

                                // ID 0 reads the local store first. The feed is parsed and saved
                                // only when the store gives null or nothing, then reread, so the
                                // result always comes from the database. Offline, ms keeps the
                                // store's null or empty result.
                                if(ms == null || ms.size() == 0) {
                                    if(hasConnectivity()){
                                        db.savePodCasts(new MyCustomFeedParser(podCastRssLink).parse());
                                        ms = db.readAllPodCast();
                                    } else{
                                        // loadInBackground runs on a worker thread, so the toast
                                        // is posted to the main-thread handler.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.message_no_connection), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }

                                break;

                            case 1 :
                                ms = db.readAllFavorite();
                                break;

                            case 2 :
                                ms = db.readAllDownload();
                                break;

                            // ID 10 skips the store check and refetches whenever online, as the
                            // refresh menu needs.
                            case 10 :
                                if(hasConnectivity()){
                                    db.savePodCasts(new MyCustomFeedParser(podCastRssLink).parse());
                                    ms = db.readAllPodCast();
                                } else{
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.message_no_connection), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                break;

                        }
                        return ms;
                    }

                    @Override
                    public void deliverResult(List<Message> data) {
                        if (isReset()) {
                            // release the resources
                            onReleaseResources(data);
                        }

                        // The result is cached even after a reset, so a later start can deliver it
                        // at once.
                        mMessage = data;

                        // Only a started loader passes data on. A stopped one just keeps it in
                        // mMessage for the next start.
                        if (isStarted())
                            super.deliverResult(data); //calls onLoadFinished()
                    }

                    @Override
                    protected void onStartLoading() {
                        // Shows the cached list at once. forceLoad still runs afterwards, so every
                        // start rereads the source even when a result exists.
                        if (mMessage != null) {
                            deliverResult(mMessage);
                        }

                        forceLoad();
                    }
                    @Override
                    protected void onStopLoading() {
                        // Stopping cancels any load in progress, so no result is delivered while
                        // the fragment is stopped.
                        cancelLoad();
                    }
                    @Override
                    public void onCanceled(List<Message> storedResults) {
                        super.onCanceled(storedResults);
                        onReleaseResources(storedResults);
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                        onStopLoading();// Ensure the loader is stopped
                        onReleaseResources(mMessage);// At this point we can release the ressources
                    }

                    protected void onReleaseResources(List<Message> data) {
                    }
                };
            } else {
                return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<List<Message>> loader, List<Message> serverData) {

            adapter.setData(serverData);
            adapter.notifyDataSetChanged();

            // While resumed, the list fades in. Before that, for example on a restored fragment,
            // it appears without animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Message>> loader) {
            // The loader's data is gone, so the adapter gets an empty list rather than keeping the
            // old one.
            adapter.setData(new ArrayList<Message>());
            adapter.notifyDataSetChanged();
        }
    }
}
