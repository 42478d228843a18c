/*
 * Tests single classes directly, without Host: saving and reading notes, parsing references into
 * handler messages, the four playlist parsers, stream titles reaching MusicService, two web-page
 * text providers and the stations cursor adapter. setUp mounts external storage, starts StubServer
 * and takes the Robolectric application, so any test can write files and fetch pages from
 * StubServer.BASE. Each test calls the class it checks, then asserts on what came back or on what
 * reached a handler, service or view.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Evsalix.LiveBible.mediaservice.AsxParser;
import com.Evsalix.LiveBible.mediaservice.M3uParser;
import com.Evsalix.LiveBible.mediaservice.PlaylistParser;
import com.Evsalix.LiveBible.mediaservice.PlsParser;
import com.Evsalix.LiveBible.mediaservice.SmilParser;
import com.Evsalix.LiveBible.provider.Adapters;
import com.Evsalix.LiveBible.util.IOUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import stream.player.StreamPlayer;
import stubserver.StubServer;

/**
 * The classes the first commit was missing, each family through the first-commit code that uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingClassesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Mounted before any test touches external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void noteSavedThroughNoteStorageComesBackWithTypeAndVerses() throws Exception {
        // The bookmark's verse range is parsed from the reference JOH 3:16-18 and read back below
        // as 16 and 18.
        NoteProperty bookmark = new NoteProperty("JOH 3:16-18", "John 3:16-18", "God so loved");
        bookmark.setType(NoteProperty.TYPE_BOOKMARK);
        assertTrue(NoteStorage.SaveNote(app, bookmark) > 0);
        // A note with a user-style reference is also saved, and the lookup below must leave it
        // out.
        NoteStorage.SaveNote(app, new NoteProperty("user 03052024:101520", "Prayer list", "For the family"));

        // Looking up JOH 3:16 matches only the bookmark covering verses 16 to 18, so exactly one
        // note returns.
        List<NoteProperty> notes = NoteStorage.GetNotes(app, "JOH 3:16", true);
        assertEquals(1, notes.size());
        assertEquals(NoteProperty.TYPE_BOOKMARK, notes.get(0).getType());
        assertEquals(16, notes.get(0).getBegVerse());
        assertEquals(18, notes.get(0).getEndVerse());
        assertEquals("God so loved", notes.get(0).getDescription());
    }

    @Test
    public void referenceInBothFormsReachesTheMessage512Keys() {
        final List<Message> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original
                // after handleMessage returns.
                received.add(Message.obtain(msg));
            }
        };
        // Only the first two calls may deliver messages: the user-note reference is not a passage,
        // and the null-handler call has nowhere to send. That leaves two received.
        NoteProperty.notifyPassageReference(app, 512, handler, "GEN 3:16");
        NoteProperty.notifyPassageReference(app, 512, handler, "1John 2:1-5");
        NoteProperty.notifyPassageReference(app, 512, handler, "user 03052024:101520");
        NoteProperty.notifyPassageReference(app, 512, null, "GEN 3:16");
        // idle runs the queued messages before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, received.size());
        // Chapters are zero-based: 3:16 gives chapter 2 with bverse 16, and 2:1-5 gives chapter 1
        // with everse 5. The -1 defaults make a missing key fail.
        assertEquals(0, received.get(0).getData().getInt("book"));
        assertEquals(2, received.get(0).getData().getInt("chapter"));
        assertEquals(16, received.get(0).getData().getInt("bverse", -1));
        assertEquals(68, received.get(1).getData().getInt("book"));
        assertEquals(1, received.get(1).getData().getInt("chapter"));
        assertEquals(5, received.get(1).getData().getInt("everse", -1));
    }

    @Test
    public void eachPlaylistFormatYieldsItsStreamUrl() throws Exception {
        String stream = StubServer.BASE + "/radio/stream";
        for (String format : new String[] {"m3u", "pls", "asx", "smil"}) {
            // Each format is downloaded to its own cache file and read by the parser for that
            // extension. Every one must yield exactly the single /radio/stream URL.
            File file = new File(app.getCacheDir(), "playlist." + format);
            try (OutputStream out = new FileOutputStream(file)) {
                IOUtilities.downloadFile(StubServer.BASE + "/radio/stream." + format, 0, 0, out, null);
            }
            PlaylistParser parser = format.equals("m3u") ? new M3uParser(file)
                    : format.equals("pls") ? new PlsParser(file)
                    : format.equals("asx") ? new AsxParser(file) : new SmilParser(file);
            assertEquals(format, java.util.Collections.singletonList(stream), parser.getUrls());
        }
    }

    @Test
    public void streamTitlesReachMusicServiceAsArtistAndTrack() throws Exception {
        // setupService runs the service's creation lifecycle. The player from
        // StreamPlayer.getInstance gets the service as its listener and the stream URL before
        // start2.
        MusicService service = Robolectric.setupService(MusicService.class);
        StreamPlayer player = StreamPlayer.getInstance().setListener(service).setUrl(StubServer.BASE + "/radio/stream");
        player.start2();
        long deadline = System.currentTimeMillis() + 10000;
        // Titles reach the service from the stream thread through the main looper. Each pass
        // therefore sleeps 50 ms and then idles the looper, and the loop fails after ten seconds.
        while (service.getTrackName() == null || !service.getTrackName().startsWith("Reading")) {
            assertTrue("no stream title arrived", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        player.stop();
        assertEquals("Live Bible Radio", service.getArtistName());
    }

    @Test
    public void providersCutTheirPageIntoVerses() throws Exception {
        // English version 2 reads from the Biblos pages, Italian version 5 from the Bibbia pages.
        LookupProperty english = new LookupProperty(app, 0, 2, 0, 0, 0);
        // The provider's text must put each verse number in sup tags and end with the html_footer
        // string.
        String text = new BibleBiblosProvider().extractText(app, english).toString();
        assertTrue(text, text.contains("<sup>1</sup> In the beginning"));
        assertTrue(text, text.contains("<sup>5</sup>"));
        assertTrue(text, text.endsWith(app.getString(R.string.html_footer)));

        LookupProperty italian = new LookupProperty(app, 4, 5, 49, 2, 0);
        text = new BibleBibbiaProvider().extractText(app, italian).toString();
        assertTrue(text, text.contains("<sup>16</sup> For God so loved"));
    }

    @Test
    public void stationsAdapterBindsACursorRow() {
        // The cursor carries the _id, title and refid columns that the stations layout binds, with
        // an empty refid.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "refid"});
        cursor.addRow(new Object[] {1, "Scripture Radio", ""});
        BaseAdapter adapter = Adapters.loadCursorAdapter(app, R.xml.stations, cursor);
        assertTrue(adapter instanceof Adapters.ManagedAdapter);
        // A FrameLayout is passed as the parent for inflation. The bound row must show the title
        // and a visible ctlImage.
        View row = adapter.getView(0, null, new FrameLayout(app));
        assertEquals("Scripture Radio", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ctlImage).getVisibility());
    }
}
