package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.Evsalix.LiveBible.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Radio, recorder, video and YouTube, each from the screen that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @Test
    public void aStationTappedInTheRadioScreenPlaysItsStream() throws Exception {
        SermonPlayerActivity activity = host.launch(SermonPlayerActivity.class,
                new Intent(host.app(), SermonPlayerActivity.class));
        ListView stations = (ListView) activity.findViewById(android.R.id.list);
        assertNotNull(stations);
        long shown = System.currentTimeMillis() + 10000;
        while (stations.getAdapter() == null || stations.getAdapter().getCount() == 0) {
            assertTrue("the station list shows", System.currentTimeMillis() < shown);
            host.run();
        }
        stations.getOnItemLongClickListener().onItemLongClick(stations, stations.getChildAt(0), 0, 0);
        MusicService service = host.service(MusicService.class);
        long deadline = System.currentTimeMillis() + 10000;
        while (service.mFileToPlay == null) {
            assertTrue("nothing played", System.currentTimeMillis() < deadline);
            host.run();
        }
        assertEquals(StubServer.BASE + "/radio/stream", service.mFileToPlay);
        while (service.getTrackName() == null || !service.getTrackName().startsWith("Reading")) {
            assertTrue("no stream title arrived", System.currentTimeMillis() < deadline);
            host.run();
        }
        assertEquals("the stream titles name the artist", "Live Bible Radio", service.getArtistName());
    }
}
