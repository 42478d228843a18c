/*
 * Drives the feeds screens through Host. Each test starts from an installed app with one saved
 * feed pointing at the server's podcast.xml. The helpers open the feeds list, open one item of
 * that feed, or open the first feed's editor. After each click the test calls host.run before
 * asserting. Where results arrive asynchronously, it loops on host.run until a condition holds or
 * a ten-second deadline passes, then asserts that condition, so a timeout shows up as a failed
 * assert.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /**
     * A new Host is made for each test and closed after it.
     */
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
        // Position 2 is the third item, which the asserts below expect to be the oldest.
        ContainerActivity feed = openItem(2);
        ListView items = (ListView) feed.findViewById(android.R.id.list);
        assertEquals("the three items show", 3, items.getAdapter().getCount());
        // Newest first: the YouTube sermon is the oldest item.
        assertEquals("The prodigal son (YouTube)", ((RssParser.RssItem) items.getAdapter().getItem(2)).title);
        feed.findViewById(R.id.cmdVideo).performClick();
        host.run();
        // The viewer must be a second ContainerActivity in front, not the feed screen itself.
        assertTrue("the viewer opened", host.front() instanceof ContainerActivity && host.front() != feed);
        assertNotNull("the viewer loads the item's video id",
                MediaTest.findText(host.front().getWindow().getDecorView(), "YouTube: dQw4w9WgXcQ"));
    }

    @Test
    public void aFeedIsAddedWithItsAddressAndRemovedAfterConfirmation() throws Exception {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        home.findViewById(R.id.btn_podcast).performClick();
        host.run();
        // The count is taken first so the later asserts hold however many feeds setUp and the app
        // already stored.
        int before = FeedStorage.GetFeeds(host.app(), null, null, false, false).size();
        home.findViewById(R.id.fab_add).performClick();
        host.run();
        android.app.Dialog editor = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) editor.findViewById(R.id.feedTitle)).setText("Devotions");
        ((android.widget.EditText) editor.findViewById(R.id.feedUrl)).setText("");
        // Saving with an empty address must leave the editor open, which is taken as nothing
        // having been saved.
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();
        assertTrue("no address, no feed", editor.isShowing());
        ((android.widget.EditText) editor.findViewById(R.id.feedUrl)).setText(StubServer.BASE + "/feeds/devotion.xml");
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();
        // The second save, now with an address, must add exactly one feed to storage.
        assertEquals(before + 1, FeedStorage.GetFeeds(host.app(), null, null, false, false).size());

        ListView feeds = (ListView) home.findViewById(android.R.id.list);
        assertEquals(before + 1, feeds.getAdapter().getCount());
        // Selecting row 0 and then its remove action only asks for confirmation; the count must
        // stay the same until the positive button is pressed.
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
        // LookupPrefs holds the ref, votd and date values, and the Bookmarks prefs hold the
        // history entry count that the wait loop polls.
        android.content.SharedPreferences prefs = host.app().getSharedPreferences("LookupPrefs", 0);
        BibleStatic.startFeedService(host.app());
        // The second wait allows ten seconds more than this deadline, so the whole test has about
        // twenty seconds.
        long deadline = System.currentTimeMillis() + 10000;
        android.content.SharedPreferences history = host.app().getSharedPreferences("Bookmarks", 0);
        while (history.getInt("entries", 0) == 0 && System.currentTimeMillis() < deadline) {
            host.run();
        }
        // the server's verse of the day, its text followed by its reference
        String ref = prefs.getString("ref", "");
        // The reference must end in chapter:verse, for example "John 3:16", and votd must contain
        // " - " followed by that reference.
        assertTrue(ref, ref.matches(".+ \\d+:\\d+"));
        assertTrue(prefs.getString("votd", ""), prefs.getString("votd", "").contains(" - " + ref));
        assertTrue("dated today", !prefs.getString("date", "").isEmpty());
        assertEquals("a history entry", 1, history.getInt("entries", 0));

        // A module is installed and a GEN 1:3 bookmark saved, and pvotd is set to Favorites. The
        // second service run is then expected to produce a verse containing "light".
        host.installModule(0, 11, "kjv.zip");
        NoteProperty bookmark = new NoteProperty("GEN 1:3", "Light", "");
        bookmark.setType(NoteProperty.TYPE_BOOKMARK);
        NoteStorage.SaveNote(host.app(), bookmark);
        prefs.edit().putString("pvotd", "Favorites").commit();
        BibleStatic.startFeedService(host.app());
        while (!prefs.getString("votd", "").contains("light") && System.currentTimeMillis() < deadline + 10000) {
            host.run();
        }
        assertTrue(prefs.getString("votd", ""), prefs.getString("votd", "").contains("light"));
    }

    /**
     * Opens the feeds list from the home screen's podcast button.
     */
    private ListView feedsList(FrameworkActivity home) {
        home.findViewById(R.id.btn_podcast).performClick();
        host.run();
        return (ListView) home.findViewById(android.R.id.list);
    }

    /** Starts the app, opens the feeds and the editor of the first feed, as its Edit action does. */
    private android.app.Dialog editFirstFeed() throws ReflectiveOperationException {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        ListView feeds = feedsList(home);
        feeds.performItemClick(feeds.getAdapter().getView(0, null, feeds), 0, feeds.getItemIdAtPosition(0));
        host.run();
        // Row 0 has to be selected before the edit action is run. The editor is then the most
        // recently created dialog.
        host.actionItem(R.id.edit_cmd);
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the feed screen with view 6 and the podcast address. It waits until at least three
     * items are listed or ten seconds pass, then clicks the item at position. If the items never
     * load, the click itself fails the test.
     */
    private ContainerActivity openItem(int position) {
        ContainerActivity feed = host.launch(ContainerActivity.class, new Intent(host.app(), ContainerActivity.class)
                .putExtra("view", 6).putExtra("feed", StubServer.BASE + "/feeds/podcast.xml"));
        ListView items = (ListView) feed.findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 10000;
        while ((items.getAdapter() == null || items.getAdapter().getCount() < 3) && System.currentTimeMillis() < deadline) {
            host.run();
        }
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getItemIdAtPosition(position));
        host.run();
        return feed;
    }

    @Test
    public void anEmptyListOffersTheDefaultFeeds() throws Exception {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        // Every stored feed is deleted so that the list opens empty.
        for (FeedProperty feed : FeedStorage.GetFeeds(host.app(), null, null, false, false)) {
            FeedStorage.DeleteFeed(host.app(), null, feed);
        }
        ListView feeds = feedsList(home);
        android.app.AlertDialog offer = null;
        // Looks through all dialogs shown so far for a showing AlertDialog whose message is
        // title_create_default; the last match wins.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog && home.getString(R.string.title_create_default)
                    .equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()))) {
                offer = (android.app.AlertDialog) dialog;
            }
        }
        assertNotNull("the default feeds are offered", offer);
        offer.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        // After accepting, the list must have one row for each entry in default_feed_list.
        assertEquals(home.getResources().getStringArray(R.array.default_feed_list).length, feeds.getAdapter().getCount());
    }

    @Test
    public void anEditedFeedKeepsItsTitleAndAutoSyncAndTheServiceRefreshesIt() throws Exception {
        String url = StubServer.BASE + "/feeds/podcast.xml";
        android.app.Dialog editor = editFirstFeed();
        ((android.widget.EditText) editor.findViewById(R.id.feedTitle)).setText("Sunday sermons");
        ((android.widget.CheckBox) editor.findViewById(R.id.cmdAuto)).setChecked(true);
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();
        // Filtering by the address returns the edited feed first.
        FeedProperty saved = FeedStorage.GetFeeds(host.app(), null, url, false, false).get(0);
        assertEquals("Sunday sermons", saved.getTitle());
        assertTrue("auto-sync is stored", saved.autoSync());
        // Turning auto-sync on must hand the feed's address to the feed service.
        assertTrue(BibleStatic.getServiceFeeds(host.app()).contains(url));

        // the service, driven with its feeds intent, syncs the feed whose time has come and arms its next check
        BibleStatic.startFeedService(host.app());
        long deadline = System.currentTimeMillis() + 10000;
        // The deadline plus ten seconds gives the sync up to twenty seconds to fill in the
        // summary.
        while (FeedStorage.GetFeeds(host.app(), null, url, false, false).get(0).getSummary().isEmpty()
                && System.currentTimeMillis() < deadline + 10000) {
            host.run();
        }
        assertEquals("Weekly sermons", FeedStorage.GetFeeds(host.app(), null, url, false, false).get(0).getSummary());
        assertTrue(BibleStatic.getFeedCachePath(host.app(), url).exists());
        // a minute later the idle service shuts down and arms the next sync in 30 minutes
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        // The next alarm's PendingIntent must carry ACTION_FEEDS.
        android.app.AlarmManager alarms = (android.app.AlarmManager) host.app().getSystemService(android.content.Context.ALARM_SERVICE);
        assertEquals(RSSFeedService.ACTION_FEEDS, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void openInTheEditorStoresAChangedAutoSyncBox() throws Exception {
        String url = StubServer.BASE + "/feeds/podcast.xml";
        // The check runs with true and then false, reopening the editor each time, so each value
        // must be stored when it differs from the previous one.
        for (boolean auto : new boolean[] {true, false}) {
            android.app.Dialog editor = editFirstFeed();
            ((android.widget.CheckBox) editor.findViewById(R.id.cmdAuto)).setChecked(auto);
            // The Open button rather than Save must also store the box's state.
            editor.findViewById(R.id.cmdOpen).performClick();
            host.run();
            assertEquals("the stored sync flag", auto, FeedStorage.GetFeeds(host.app(), null, url, false, false).get(0).autoSync());
            assertEquals("the service is given the feed", auto, BibleStatic.getServiceFeeds(host.app()).contains(url));
        }
    }

    @Test
    public void anItemsButtonsOpenShareDownloadAndPlayIt() {
        // Position 0 is the newest item.
        ContainerActivity feed = openItem(0);
        String audio = StubServer.BASE + "/radio/sermon.mp3";
        feed.findViewById(R.id.cmdOpen).performClick();
        // getNextStartedActivity removes the intent it returns, so each button is checked against
        // the intent it started itself.
        Intent open = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(StubServer.BASE + "/feeds/podcast/grace.htm", open.getDataString());

        feed.findViewById(R.id.cmdShare).performClick();
        Intent share = shadowOf(host.app()).getNextStartedActivity();
        // The started intent wraps the real share intent in EXTRA_INTENT, and that intent's text
        // must be the item's audio address.
        assertEquals(audio, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        feed.findViewById(R.id.cmdDownload).performClick();
        android.app.DownloadManager downloads = (android.app.DownloadManager) host.app().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Exactly one request must have gone to DownloadManager.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        feed.findViewById(R.id.cmdAudio).performClick();
        host.run();
        assertEquals(audio, host.service(MusicService.class).mFileToPlay);
    }

    @Test
    public void aVideoItemOpensThePlayer() {
        ContainerActivity feed = openItem(1);
        feed.findViewById(R.id.cmdVideo).performClick();
        host.run();
        assertTrue(host.front() instanceof ContainerActivity && host.front() != feed);
        // The player is a new ContainerActivity opened with view 12.
        assertEquals(12, host.front().getIntent().getIntExtra("view", 0));
    }

    @Test
    public void aPlaylistFeedPlaysFromTheList() throws Exception {
        String playlist = StubServer.BASE + "/radio/stream.m3u";
        // Replaces the feed saved in setUp with an .m3u playlist, so row 0 of the list is that
        // playlist.
        FeedStorage.DeleteFeed(host.app(), null, FeedStorage.GetFeeds(host.app(), null, null, false, false).get(0));
        FeedStorage.SaveFeed(host.app(), null, new FeedProperty(1, playlist, "Radio"));
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        ListView feeds = feedsList(home);
        feeds.performItemClick(feeds.getAdapter().getView(0, null, feeds), 0, feeds.getItemIdAtPosition(0));
        host.run();
        host.actionItem(R.id.play_cmd);
        MusicService service = host.service(MusicService.class);
        long deadline = System.currentTimeMillis() + 10000;
        // Waits until the music service is set to the stream address taken from the playlist.
        while (!(StubServer.BASE + "/radio/stream").equals(service.mFileToPlay) && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertEquals("the playlist's stream plays", StubServer.BASE + "/radio/stream", service.mFileToPlay);
    }
}
