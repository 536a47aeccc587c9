/*
 * Checks the main screen's three lists, the AllTab screen and AppListLoader against a feed served
 * by the test helper Feed, whose requests counter shows how often it was fetched. Favorites go
 * straight into the PodcastDB singleton, and a download is just an empty .mp3 file in the
 * FileCache folder; both are set up before or after launch to see when the lists pick them up.
 * Screens run under Robolectric, and shownList waits until a tab's list is delivered before its
 * rows are read through the adapter.
 */
package com.elvomex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.elvomex.rssparser.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class EpisodeListsTest extends TestSupport {
    /**
     * Media addresses in the served feed start with this, so a favorite saved as MEDIA plus name
     * plus ".mp3" matches that episode.
     */
    private static final String MEDIA = "http://localhost:8765/media/";
    private Context app;
    private PodcastDB db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = PodcastDB.getInstance(app);
        // Done before any launch, since PodcastPlayer binds PodcastService in onResume.
        bindableService();
    }

    private PodcastPlayer launch() {
        return Robolectric.setupActivity(PodcastPlayer.class);
    }

    /** The shown tab's list, once its load is delivered. */
    private ListAdapter shownList(PodcastPlayer player, String tab) throws Exception {
        ((TabHost) player.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        // A ListFragment keeps its list container hidden behind a progress view until its list is
        // shown, so the container turning visible marks the end of the load, not just the
        // fragment's creation.
        waitFor(() -> {
            ListFragment list = (ListFragment) player.getSupportFragmentManager().findFragmentByTag(tab);
            return list != null && list.getView() != null
                    && ((View) list.getListView().getParent()).getVisibility() == View.VISIBLE;
        });
        return ((ListFragment) player.getSupportFragmentManager().findFragmentByTag(tab)).getListAdapter();
    }

    private static String text(ListAdapter adapter, int row, int id) {
        // A null convertView makes the adapter build a new row view on each call.
        return ((TextView) adapter.getView(row, null, null).findViewById(id)).getText().toString();
    }

    private static int visibility(ListAdapter adapter, int row, int id) {
        return adapter.getView(row, null, null).findViewById(id).getVisibility();
    }

    private void download(String name) throws Exception {
        // Fails the test if the file already exists; an empty file named after the episode is all
        // a download needs here.
        assertTrue(new File(new FileCache(app).getDir(), name + ".mp3").createNewFile());
    }


    @Test
    public void allTabStoresTheFeedOnceAndMarksFavoritesAndDownloads() throws Exception {
        db.saveFavorite(MEDIA + "Old.mp3");
        download("New");
        try (Feed feed = new Feed(feed("New", "Old"))) {
            ListAdapter all = shownList(launch(), "all");
            assertEquals(2, all.getCount());
            // Rows follow the feed's order, so New is row 0 with the download mark and Old is row
            // 1 with the favorite mark.
            assertEquals("New", text(all, 0, R.id.mLine1));
            assertEquals("About New.", text(all, 0, R.id.mLine2).trim());
            assertEquals(View.VISIBLE, visibility(all, 0, R.id.downloaded));
            assertEquals(View.GONE, visibility(all, 0, R.id.favorited));
            assertEquals(View.VISIBLE, visibility(all, 1, R.id.favorited));
            assertEquals(View.GONE, visibility(all, 1, R.id.downloaded));

            // A second launch must show the stored rows without a new fetch, leaving the feed at
            // one request.
            assertEquals(2, shownList(launch(), "all").getCount());
            assertEquals(1, feed.requests.get());
        }
    }

    @Test
    public void offlineWithAnEmptyDatabaseShowsTheToastAndTheEmptyText() throws Exception {
        offline();
        PodcastPlayer player = launch();
        ListAdapter all = shownList(player, "all");
        assertEquals(0, all.getCount());
        assertEquals(app.getString(R.string.message_no_connection), ShadowToast.getTextOfLatestToast());
        TextView empty = (TextView) ((ListFragment) player.getSupportFragmentManager().findFragmentByTag("all"))
                .getListView().getEmptyView();
        assertEquals(app.getString(R.string.text_no_item), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void refreshAddsNewEpisodesAndKeepsStoredOnes() throws Exception {
        try (Feed feed = new Feed(feed("First"))) {
            PodcastPlayer player = launch();
            shownList(player, "all");
            // The new body lists Second before First, so the refresh adds one episode and keeps
            // the stored one.
            feed.body = feed("Second", "First");
            shadowOf(player).clickMenuItem(R.id.menu_refresh);
            ListAdapter all = shownList(player, "all");
            // The last list is shown again at once, then the downloaded one.
            waitFor(() -> all.getCount() == 2);
            assertEquals("Second", text(all, 0, R.id.mLine1));
            assertEquals(2, db.readAllPodCast().size());

            // Offline, the refresh only toasts: the list keeps its two rows and the feed stays at
            // the two requests made by the launch and the first refresh.
            offline();
            shadowOf(player).clickMenuItem(R.id.menu_refresh);
            assertEquals(app.getString(R.string.message_no_connection), ShadowToast.getTextOfLatestToast());
            assertEquals(2, shownList(player, "all").getCount());
            assertEquals(2, feed.requests.get());
        }
    }

    @Test
    public void favoritesAndDownloadsTabsFollowTheirEpisodes() throws Exception {
        try (Feed feed = new Feed(feed("Three", "Two", "One"))) {
            PodcastPlayer player = launch();
            shownList(player, "all");
            // Both changes come after the lists are loaded, so each tab must reload when it is
            // shown to count them.
            db.saveFavorite(MEDIA + "Two.mp3");
            download("One");
            ListAdapter favorites = shownList(player, "favorites");
            assertEquals(1, favorites.getCount());
            assertEquals("Two", text(favorites, 0, R.id.mLine1));
            ListAdapter downloads = shownList(player, "downloads");
            assertEquals(1, downloads.getCount());
            assertEquals("One", text(downloads, 0, R.id.mLine1));

            db.removeFavorite(MEDIA + "Two.mp3");
            assertEquals(0, shownList(player, "favorites").getCount());
        }
    }

    @Test
    public void allTabScreenListsTheEpisodesAndATapOpensTheDetail() throws Exception {
        try (Feed feed = new Feed(feed("Two", "One"))) {
            AllTab screen = Robolectric.setupActivity(AllTab.class);
            ListView list = screen.findViewById(android.R.id.list);
            waitFor(() -> list.getAdapter().getCount() == 2);
            // Position 1 is One, the second item in feed order, so its media address travels as
            // the url extra.
            list.performItemClick(null, 1, 1);
            Intent detail = shadowOf(screen).getNextStartedActivity();
            assertEquals(PodcastDetail.class.getName(), detail.getComponent().getClassName());
            assertEquals(MEDIA + "One.mp3", detail.getStringExtra("url"));
        }
    }

    @Test
    public void allTabScreenTurnedOnAnEmptyDatabaseLoadsAgain() throws Exception {
        offline();
        ActivityController<AllTab> screen = Robolectric.buildActivity(AllTab.class).setup();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // Clearing the toast record means the second wait can only pass on a toast raised by the
        // recreated screen's new load.
        ShadowToast.reset();
        screen.recreate();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.message_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appListLoaderGivesTheSameListsByIndex() throws Exception {
        try (Feed feed = new Feed(feed("Two", "One"))) {
            String link = app.getString(R.string.link);
            // Index 0 gives all episodes, 1 the favorites and 2 the downloads.
            assertEquals(2, new AppListLoader(app, link, 0).loadInBackground().size());
            db.saveFavorite(MEDIA + "One.mp3");
            download("Two");
            List<Message> favorites = new AppListLoader(app, link, 1).loadInBackground();
            assertEquals("One", favorites.get(0).getTitle());
            assertEquals(1, favorites.size());
            List<Message> downloads = new AppListLoader(app, link, 2).loadInBackground();
            assertEquals("Two", downloads.get(0).getTitle());
            assertEquals(1, downloads.size());
            feed.body = feed("Three", "Two", "One");
            // Only a fresh fetch can return Three, and two requests in all means the first three
            // loads shared one fetch while index 10 made another.
            assertEquals("Three", new AppListLoader(app, link, 10).loadInBackground().get(0).getTitle());
            assertEquals(2, feed.requests.get());

            offline();
            assertTrue(new AppListLoader(app, link, 10).loadInBackground().isEmpty());
            // The toast is posted to the main looper, so it only appears after idling it.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.message_no_connection), ShadowToast.getTextOfLatestToast());
        }
    }
}
