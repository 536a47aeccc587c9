/*
 * Checks MyCustomFeedParser's mapping of RSS items onto Message fields and its cuts of date and
 * description, then how PodcastDB handles repeated saves and its query cursors. Feeds are built as
 * strings and served only for the length of one parse.
 */
package com.elvomex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvomex.rssparser.Message;
import com.elvomex.rssparser.MyCustomFeedParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The parser's mapping and cuts, and the database's one row per episode and closed cursors. */
public class FeedRulesTest extends TestSupport {

    private static List<Message> parse(String body) throws Exception {
        try (Feed feed = new Feed(body)) {
            // The parser reads the app's link resource, so the served body is what it gets.
            return new MyCustomFeedParser(RuntimeEnvironment.getApplication().getString(R.string.link)).parse();
        }
    }

    /**
     * Every item carries a media:content element with a fixed size of 2048 and type audio/mpeg, so
     * only title, description and date vary.
     */
    private static String item(String title, String description, String date) {
        return "<item><title>" + title + "</title><link>http://localhost/" + title + "</link><description><![CDATA["
                + description + "]]></description><pubDate>" + date + "</pubDate>"
                + "<media:content url=\"http://localhost/" + title + ".mp3\" fileSize=\"2048\" type=\"audio/mpeg\"/></item>";
    }

    private static String channel(String... items) {
        // Declaring the media namespace lets the parser resolve the media:content elements.
        return "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>" + String.join("", items) + "</channel></rss>";
    }

    @Test
    public void parserMapsEachItemAndCutsTheDescription() throws Exception {
        // Longer than the cut, so the description keeps 188 characters and gains " ...".
        String longParagraph = "x".repeat(300);
        List<Message> messages = parse(channel(
                item("One", "<p>First <b>part</b>.</p><p>Second part.</p>", "Tue, 03 Nov 2026 10:00:00 GMT"),
                item("Two", "Line one\nLine two", "Mon, 02 Nov 2026 10:00:00 GMT"),
                item("Three", "<p>" + longParagraph + "</p>", "Sun, 01 Nov 2026 10:00:00 GMT")));
        assertEquals(3, messages.size());
        Message one = messages.get(0);
        assertEquals("One", one.getTitle());
        assertEquals("http://localhost/One", one.getLink().toString());
        assertEquals("http://localhost/One.mp3", one.getUrl());
        assertEquals("2048", one.getFileSize());
        assertEquals("audio/mpeg", one.getType());
        // The publication date keeps its day and drops the time of day.
        assertEquals("Tue, 03 Nov 2026", one.getDate());
        // Only the first paragraph becomes the description, with its tags stripped, while the
        // whole text stays in about; item Two shows the cut also stops at a line break.
        assertEquals("First part.", one.getDescription().trim());
        assertTrue(one.getAbout().contains("Second part."));
        assertEquals("Line one", messages.get(1).getDescription());
        assertEquals("x".repeat(188) + " ...", messages.get(2).getDescription());
    }

    @Test
    public void anUnreadableDateDropsThatItemAlone() throws Exception {
        // Dates without a time still parse; only the unreadable "yesterday" item is dropped, and
        // the items after it keep their own fields.
        List<Message> messages = parse(channel(
                item("One", "a", "Tue, 03 Nov 2026"), item("Two", "b", "yesterday"), item("Three", "c", "Sun, 01 Nov 2026")));
        assertEquals(2, messages.size());
        assertEquals("One", messages.get(0).getTitle());
        assertEquals("Three", messages.get(1).getTitle());
        assertEquals("http://localhost/Three.mp3", messages.get(1).getUrl());
    }

    @Test
    public void savingTheFeedAgainKeepsOneRowPerEpisode() throws Exception {
        PodcastDB db = PodcastDB.getInstance(RuntimeEnvironment.getApplication());
        List<Message> messages = parse(feed("Two", "One"));
        // Saving the same list twice must not add rows, leaving two in the feed's order with the
        // date unchanged.
        db.savePodCasts(messages);
        db.savePodCasts(messages);
        List<Message> stored = db.readAllPodCast();
        assertEquals(2, stored.size());
        assertEquals("Two", stored.get(0).getTitle());
        assertEquals(messages.get(0).getDate(), stored.get(0).getDate());
    }

    @Test
    public void theDatabaseChecksCloseTheirCursors() {
        Context app = RuntimeEnvironment.getApplication();
        List<Cursor> cursors = new ArrayList<>();
        PodcastDB db = PodcastDB.getInstance(app);
        // The private database field is swapped by reflection for one whose cursor factory records
        // every cursor it makes.
        ReflectionHelpers.setField(db, "sqLiteDatabase", SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("database.db"),
                (database, driver, table, query) -> {
                    Cursor cursor = new SQLiteCursor(driver, table, query);
                    cursors.add(cursor);
                    return cursor;
                }));
        db.savePodCast(new Message("One", "a", "http://localhost/One.mp3", "1", "audio/mpeg", 0, "A"));
        assertFalse(db.isFavorite("http://localhost/One.mp3"));
        // The save and the favorite check open two cursors between them, and both must be closed
        // when the calls return.
        assertEquals(2, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }
}
