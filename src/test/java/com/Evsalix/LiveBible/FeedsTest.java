package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.Evsalix.LiveBible.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Reading a subscribed feed from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.installed();
        // A subscribed feed, as the feeds list stores it.
        FeedStorage.SaveFeed(host.app(), null, new FeedProperty(1, StubServer.BASE + "/feeds/podcast.xml", "Sermon Podcast"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aFeedListsItsItemsAndAYouTubeItemOpensTheViewer() throws Exception {
        ContainerActivity feed = host.launch(ContainerActivity.class, new Intent(host.app(), ContainerActivity.class)
                .putExtra("view", 6).putExtra("feed", StubServer.BASE + "/feeds/podcast.xml"));
        ListView items = (ListView) feed.findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 10000;
        while ((items.getAdapter() == null || items.getAdapter().getCount() < 3) && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertEquals("the three items show", 3, items.getAdapter().getCount());

        // Newest first: the YouTube sermon is the oldest item.
        RssParser.RssItem youtube = (RssParser.RssItem) items.getAdapter().getItem(2);
        assertEquals("The prodigal son (YouTube)", youtube.title);
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, items.getItemIdAtPosition(2));
        host.run();
        feed.findViewById(R.id.cmdVideo).performClick();
        host.run();
        assertTrue("the viewer opened", host.front() instanceof ContainerActivity && host.front() != feed);
        assertNotNull("the viewer loads the item's video id",
                MediaTest.findText(host.front().getWindow().getDecorView(), "YouTube: dQw4w9WgXcQ"));
    }

    @Test
    public void aFeedIsAddedWithItsAddressAndRemovedAfterConfirmation() throws Exception {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        home.findViewById(R.id.btn_podcast).performClick();
        host.run();
        int before = FeedStorage.GetFeeds(host.app(), null, null, false, false).size();
        home.findViewById(R.id.fab_add).performClick();
        host.run();
        android.app.Dialog editor = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) editor.findViewById(R.id.feedTitle)).setText("Devotions");
        ((android.widget.EditText) editor.findViewById(R.id.feedUrl)).setText("");
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();
        assertTrue("no address, no feed", editor.isShowing());
        ((android.widget.EditText) editor.findViewById(R.id.feedUrl)).setText(StubServer.BASE + "/feeds/devotion.xml");
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();
        assertEquals(before + 1, FeedStorage.GetFeeds(host.app(), null, null, false, false).size());

        ListView feeds = (ListView) home.findViewById(android.R.id.list);
        assertEquals(before + 1, feeds.getAdapter().getCount());
        feeds.performItemClick(feeds.getAdapter().getView(0, null, feeds), 0, feeds.getItemIdAtPosition(0));
        host.run();
        host.actionItem(R.id.remove_cmd);
        assertEquals("asked first", before + 1, FeedStorage.GetFeeds(host.app(), null, null, false, false).size());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(before, FeedStorage.GetFeeds(host.app(), null, null, false, false).size());
    }

    @Test
    public void theVerseOfTheDayIsStoredOrPickedFromABookmark() throws Exception {
        android.content.SharedPreferences prefs = host.app().getSharedPreferences("LookupPrefs", 0);
        BibleStatic.startFeedService(host.app());
        long deadline = System.currentTimeMillis() + 10000;
        android.content.SharedPreferences history = host.app().getSharedPreferences("Bookmarks", 0);
        while (history.getInt("entries", 0) == 0 && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertEquals("Psalm 23:1", prefs.getString("ref", ""));
        assertTrue(prefs.getString("votd", "").startsWith("Yahweh is my shepherd"));
        assertTrue("dated today", !prefs.getString("date", "").isEmpty());
        assertEquals("a history entry", 1, history.getInt("entries", 0));

        host.installModule(0, 11, "kjv.zip");
        NoteProperty bookmark = new NoteProperty("GEN 1:3", "Light", "");
        bookmark.setType(NoteProperty.TYPE_BOOKMARK);
        NoteStorage.SaveNote(host.app(), bookmark);
        prefs.edit().putString("pvotd", "Favorites").commit();
        BibleStatic.startFeedService(host.app());
        while (prefs.getString("ref", "").startsWith("Psalm") && System.currentTimeMillis() < deadline + 10000) {
            host.run();
        }
        assertTrue(prefs.getString("votd", ""), prefs.getString("votd", "").contains("light"));
    }
}
