/*
 * Checks that PodcastPlayer, started against a served two-item feed, fetches it once, lists it
 * newest first, and switches tabs to the matching fragments.
 */
package com.elvomex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PodcastPlayerTest extends TestSupport {

    @Test
    public void startsOnTheTabsAndListsTheFeed() throws Exception {
        bindableService();
        try (Feed feed = new Feed(feed("Second", "First"))) {
            PodcastPlayer player = Robolectric.setupActivity(PodcastPlayer.class);
            assertNotNull(player.findViewById(R.id.play));
            ListView list = player.findViewById(android.R.id.list);
            // Polled while waitFor pumps the main looper, so a load delivered later still counts.
            waitFor(() -> list.getAdapter().getCount() == 2);
            assertEquals(1, feed.requests.get());
            // "Second" is the first and newest item feed() builds, so it is row 0.
            assertEquals("Second", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mLine1)).getText().toString());

            TabHost tabs = player.findViewById(android.R.id.tabhost);
            tabs.setCurrentTabByTag("favorites");
            // Each tab switch is followed by a poll until the fragment manager holds the expected
            // class under that tag.
            waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("favorites") instanceof FavoriteTab);
            tabs.setCurrentTabByTag("downloads");
            waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("downloads") instanceof DownloadTab);
        }
    }
}
