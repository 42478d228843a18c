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
 * Radio, recorder, video and YouTube, each from the screen that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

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

    @Test
    public void theRecorderSavesAWavFileOfTheRecordedLength() throws Exception {
        AudioRecorderActivity activity = host.launch(AudioRecorderActivity.class,
                new Intent(host.app(), AudioRecorderActivity.class));
        long started = System.currentTimeMillis();
        activity.findViewById(R.id.btn_record).performClick();
        host.run();
        Thread.sleep(500);
        activity.findViewById(R.id.btn_stop).performClick();
        long recorded = System.currentTimeMillis() - started;
        host.run();

        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "media/audio/recordings");
        java.io.File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        assertNotNull("a recording was saved", files);
        assertEquals(1, files.length);
        byte[] wav = java.nio.file.Files.readAllBytes(files[0].toPath());
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("the RIFF size covers the file", wav.length - 8, header.getInt(4));
        assertEquals("the data size covers the samples", wav.length - 44, header.getInt(40));
        assertEquals(44100, header.getInt(24));
        double seconds = (wav.length - 44) / 88200.0;
        assertTrue("about " + recorded + " ms recorded, the file holds " + seconds + " s",
                Math.abs(seconds * 1000 - recorded) < 400);
    }

    static android.view.View findText(android.view.View view, String prefix) {
        if (view instanceof android.widget.TextView && view.isShown()
                && ((android.widget.TextView) view).getText().toString().startsWith(prefix)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findText(group.getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theVideoPreparesAndTheControllerShowsItsDuration() throws Exception {
        android.os.Bundle props = new android.os.Bundle();
        props.putString("_path", StubServer.BASE + "/video/sower.mp4");
        ContainerActivity activity = host.launch(ContainerActivity.class,
                new Intent(host.app(), ContainerActivity.class).putExtra("view", 12).putExtras(props));
        activity.findViewById(R.id.ctlImage).performClick();
        host.run();
        android.view.SurfaceView surface = (android.view.SurfaceView) activity.findViewById(R.id.videoSurface);
        assertEquals(android.view.View.VISIBLE, surface.getVisibility());
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = org.robolectric.Shadows.shadowOf(surface).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        host.run();
        android.view.View root = activity.getWindow().getDecorView();
        java.util.ArrayList<android.view.View> play = new java.util.ArrayList<>();
        root.findViewsWithText(play, "play", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals("the controller offers play once prepared", 1, play.size());
        play.get(0).performClick();
        host.run();
        assertNotNull("the controller shows the duration", findText(root, "00:03"));
    }
}
