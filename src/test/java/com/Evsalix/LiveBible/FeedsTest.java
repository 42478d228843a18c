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
}
