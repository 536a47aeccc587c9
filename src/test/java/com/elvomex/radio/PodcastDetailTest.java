/*
 * Checks the PodcastDetail screen for one stored episode: what it shows, its home arrow, the size
 * formatter, and the favorite and download menu items. Menus are rebuilt with a fresh RoboMenu to
 * read their current state. Broadcasts and dialog clicks are followed by idling the main looper so
 * their handlers run. A shadow of DownloadManager.Request lets the download land in a named public
 * folder.
 */
package com.elvomex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elvomex.rssparser.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class PodcastDetailTest extends TestSupport {
    static final String URL = "http://localhost:8765/media/episode.mp3";
    private Application app;
    private PodcastDetail detail;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A file size of 1536 bytes shows as 1.5 KB, since 1536 / 1024 = 1.5.
        PodcastDB.getInstance(app).savePodCast(new Message("Episode", "Short", URL, "1536", "audio/mpeg",
                1793520000000L, "The whole story."));
        bindableService();
        detail = Robolectric.buildActivity(PodcastDetail.class, new Intent(app, PodcastDetail.class).putExtra("url", URL))
                .setup().get();
    }

    private MenuItem menuItem(int id) {
        RoboMenu menu = new RoboMenu(detail);
        // onCreateOptionsMenu fills a new menu on each call, so titles and icons reflect the state
        // at the time of the call.
        detail.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int icon(MenuItem item) {
        // Identifies the icon by the drawable resource it was created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers the broadcast reached before the caller checks their toasts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void clickYes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheEpisodeAndTheHomeArrowReturnsToTheLists() {
        // The title is the episode's name and the description its full text, not the short one.
        assertEquals("Episode", detail.getSupportActionBar().getTitle().toString());
        assertEquals("The whole story.", text(detail.findViewById(R.id.description)));
        assertEquals("Sun, 01 Nov 2026", text(detail.findViewById(R.id.date)));
        assertEquals("1.5 KB", text(detail.findViewById(R.id.filesize)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.adLayout).getVisibility());

        shadowOf(detail).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(detail).getNextStartedActivity();
        assertEquals(PodcastPlayer.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP returns to the existing main screen instead of stacking a new
        // one over the detail.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void sizesAreShownInReadableUnits() {
        // With false the base is 1024 and the units are KB and MB; with true it is 1000 and the
        // units are kB and MB. So 1023 and 999 stay in bytes, and 5000000 is 4.77 MB in base 1024,
        // shown as 4.8, but exactly 5.0 MB in base 1000.
        assertEquals("1023 B", PodcastDetail.humanReadableByteCount(1023, false));
        assertEquals("999 B", PodcastDetail.humanReadableByteCount(999, true));
        assertEquals("1.5 KB", PodcastDetail.humanReadableByteCount(1536, false));
        assertEquals("1.5 kB", PodcastDetail.humanReadableByteCount(1536, true));
        assertEquals("4.8 MB", PodcastDetail.humanReadableByteCount(5000000, false));
        assertEquals("5.0 MB", PodcastDetail.humanReadableByteCount(5000000, true));
    }

    @Test
    public void favoriteTogglesBothWays() throws Exception {
        MenuItem favorite = menuItem(R.id.favorite);
        assertEquals(R.drawable.rating_not_important, icon(favorite));
        detail.onOptionsItemSelected(favorite);
        // The toggle's result arrives later, so the test waits for the title before reading the
        // icon, the toast and the stored favorite.
        waitFor(() -> favorite.getTitle().equals(app.getString(R.string.menu_remove_favorite)));
        assertEquals(R.drawable.rating_important, icon(favorite));
        assertEquals(app.getString(R.string.message_favorite_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Episode", PodcastDB.getInstance(app).readAllFavorite().get(0).getTitle());
        // A freshly built menu must agree with the toggled item.
        assertEquals(app.getString(R.string.menu_remove_favorite), menuItem(R.id.favorite).getTitle());

        detail.onOptionsItemSelected(favorite);
        waitFor(() -> favorite.getTitle().equals(app.getString(R.string.menu_add_favorite)));
        assertEquals(app.getString(R.string.message_favorite_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(PodcastDB.getInstance(app).isFavorite(URL));
    }

    /**
     * The device's rule for an app that targets SDK 28 (legacy storage): a public folder of any
     * name, made when missing. Robolectric's own request takes only the standard folders.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // Fails the test if the folder is neither present nor creatable.
            assertTrue(dir.isDirectory() || dir.mkdirs());
            setDestinationFromBase(dir, subPath);
            // The real request is returned so builder-style chains keep working.
            return request;
        }
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void downloadAsksForStorageThenQueuesTheFileAndReportsItsEnd() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        MenuItem download = menuItem(R.id.download);
        detail.onOptionsItemSelected(download);
        // The first tap only asks for storage: the toast and the title already change, but nothing
        // is queued until permission is granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(app.getString(R.string.message_download_added), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.menu_remove_download), download.getTitle());
        assertEquals(0, downloads.getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting and delivering the permission result is what queues the request.
        detail.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(URL, request.getUri().toString());
        // The file goes to a public folder named after the app and keeps the last part of the
        // episode address as its name.
        assertTrue(request.getDestination().getPath().endsWith(app.getString(R.string.app_name) + "/episode.mp3"));

        // The completion broadcast's toast follows the status of the request, successful or
        // failed.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
        request.setStatus(DownloadManager.STATUS_FAILED);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());

        // Tapping the download's notification asks for confirmation, and yes removes the queued
        // request.
        broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{0}));
        clickYes();
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void deleteRemovesTheLocalFileOrReportsTheFailure() throws Exception {
        File file = new File(new FileCache(app).getDir(), "episode.mp3");
        assertTrue(file.createNewFile());
        // An existing local file makes the item offer removal from the start.
        MenuItem download = menuItem(R.id.download);
        assertEquals(app.getString(R.string.menu_remove_download), download.getTitle());
        detail.onOptionsItemSelected(download);
        clickYes();
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.message_download_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.av_download, icon(download));

        assertTrue(file.createNewFile());
        detail.onOptionsItemSelected(download);
        // Deleting the file before confirming makes the screen's delete fail, which must report
        // the download error.
        assertTrue(file.delete());
        clickYes();
        assertEquals(app.getString(R.string.message_download_error), ShadowToast.getTextOfLatestToast());
    }
}
