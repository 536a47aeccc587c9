/*
 * Loads podcast messages in the background as a standalone loader, using the same index rules as
 * the loader built inside AllTab: 0 reads stored podcasts and fetches the feed only when the store
 * is empty, 1 reads favorites, 2 reads downloads, and 10 forces a refetch. The index is fixed when
 * the loader is constructed. The last result is cached in this loader's own mMessage, so a restart
 * can show it at once before reloading.
 */
package com.elvomex.radio;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.elvomex.rssparser.Message;
import com.elvomex.rssparser.MyCustomFeedParser;

import java.util.ArrayList;
import java.util.List;

public class AppListLoader extends AsyncTaskLoader<List<Message>> {
    private final Context context;
    private final Handler handler;
    private final String podCastLink;
    private final int index;
    private List<Message> mMessage;

    public AppListLoader(Context context, String podCastLink, int index) {
        super(context);
        this.context = context;
        this.podCastLink = podCastLink;
        this.index = index;
        // Handler() binds to the Looper of the constructing thread, so the no-connection toasts
        // posted from loadInBackground run there; the loader therefore has to be built on the main
        // thread.
        this.handler = new Handler();
    }

    @Override
    public List<Message> loadInBackground() {
        // Returned as is for an unknown index, or for index 10 while offline.
        List<Message> ms = new ArrayList<>();
        PodcastDB db = PodcastDB.getInstance(context);
        switch (index){
            case 0 :
                ms = db.readAllPodCast();

                // The feed is fetched only when the store is null or empty. Afterwards the store
                // is reread, so the result matches what was saved.
                if(ms == null || ms.size() == 0) {
                    if(hasConnectivity()){
                        db.savePodCasts(new MyCustomFeedParser(podCastLink).parse());
                        ms = db.readAllPodCast();
                    } else{
                        // loadInBackground runs on a worker thread, so the toast goes through the
                        // handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, getContext().getResources().getString(R.string.message_no_connection), Toast.LENGTH_SHORT).show();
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

            // Index 10 refetches whenever online, whatever is already stored.
            case 10 :
                if(hasConnectivity()){
                    db.savePodCasts(new MyCustomFeedParser(podCastLink).parse());
                    ms = db.readAllPodCast();
                } else{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, getContext().getResources().getString(R.string.message_no_connection), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                break;

        }
        return ms;
    }

    public boolean hasConnectivity(){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = manager.getActiveNetworkInfo();
        // No active network yields false.
        return net != null && net.isConnectedOrConnecting();
    }

    @Override
    public void deliverResult(List<Message> data) {
        if (isReset()) {
            // release the resources
            onReleaseResources(data);
        }

        mMessage = data;

        if (isStarted())
            super.deliverResult(data); //calls onLoadFinished()
    }

    @Override
    protected void onStartLoading() {
        // Cached data is shown immediately, but forceLoad still runs, so every start rereads the
        // source.
        if (mMessage != null) {
            deliverResult(mMessage);
        }
        forceLoad();
    }
    @Override
    protected void onStopLoading() {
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
}
