/*
 * Exercises the media screens. The radio list plays through MusicService, the recorder writes a
 * WAV file and a media-store entry, and a paused recording can be discarded. The YouTube viewer
 * reports its saved position, and the video player prepares, seeks and fails. Waits are loops that
 * pump host.run and assert a deadline on each pass, so a hang fails with a message. findText
 * searches a view tree for shown text, and playVideo brings the video screen to the playing state
 * that the two video tests start from.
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
 * Radio, recorder, video and YouTube, each from the screen that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Each test creates a new Host in setUp and closes it in tearDown. Services are fetched from
     * it after the action that starts them.
     */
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
        // Unlike the polling in LibraryTest's setup, this wait fails the test after ten seconds
        // instead of stopping silently.
        long shown = System.currentTimeMillis() + 10000;
        while (stations.getAdapter() == null || stations.getAdapter().getCount() == 0) {
            assertTrue("the station list shows", System.currentTimeMillis() < shown);
            host.run();
        }
        // The long-click listener is called directly for the first station, with position 0 and id
        // 0.
        stations.getOnItemLongClickListener().onItemLongClick(stations, stations.getChildAt(0), 0, 0);
        MusicService service = host.service(MusicService.class);
        long deadline = System.currentTimeMillis() + 10000;
        // mFileToPlay is set once the service has the station's stream URL. This wait and the
        // title wait share one ten-second deadline.
        while (service.mFileToPlay == null) {
            assertTrue("nothing played", System.currentTimeMillis() < deadline);
            host.run();
        }
        assertEquals(StubServer.BASE + "/radio/stream", service.mFileToPlay);
        // Titles arrive with the stream after playback starts, and the service splits each one
        // into artist and track. This loop waits for a track starting with Reading, and the next
        // line checks the artist from the same title.
        while (service.getTrackName() == null || !service.getTrackName().startsWith("Reading")) {
            assertTrue("no stream title arrived", System.currentTimeMillis() < deadline);
            host.run();
        }
        assertEquals("the stream titles name the artist", "Live Bible Radio", service.getArtistName());

        android.app.NotificationManager notifications = (android.app.NotificationManager)
                host.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification playing = shadowOf(notifications).getAllNotifications().get(0);
        // FLAG_ONGOING_EVENT is one bit in flags, so it is masked rather than compared.
        assertTrue("the playback notification is ongoing", (playing.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MediaPlaybackActivity.class.getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
        // One more run lets the now-playing bar pick up the artist before it is searched.
        host.run();
        android.view.View bar = activity.findViewById(R.id.playing_frame);
        assertNotNull("the bar names the artist", findText(bar, "Live Bible Radio"));
        ((android.view.ViewGroup) bar).getChildAt(0).performClick();
        host.run();
        assertTrue(host.front() instanceof MediaPlaybackActivity);
        assertNotNull("the playback screen shows the track", findText(host.front().getWindow().getDecorView(), "Live Bible Radio"));
        host.front().findViewById(R.id.btn_stop).performClick();
        host.run();
        assertTrue("stop ends playback", !service.isPlaying());
    }

    @Test
    public void theRecorderSavesAWavFileOfTheRecordedLength() throws Exception {
        AudioRecorderActivity activity = host.launch(AudioRecorderActivity.class,
                new Intent(host.app(), AudioRecorderActivity.class));
        // started is taken before the record press, so recorded includes setup time. The 400 ms
        // tolerance below absorbs that.
        long started = System.currentTimeMillis();
        activity.findViewById(R.id.btn_record).performClick();
        host.run();
        // Both clocks are moved on by 1.1 s. Wall-clock time gives the length measured below, and
        // idling the main looper's clock runs the delayed status updates, so the status line
        // leaves 00:00.
        Thread.sleep(1100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        String shown = ((android.widget.TextView) activity.findViewById(R.id.ctlStatus)).getText().toString();
        assertTrue("the status line counts while recording, it shows " + shown, !shown.equals("00:00"));
        activity.findViewById(R.id.btn_stop).performClick();
        long recorded = System.currentTimeMillis() - started;
        host.run();

        // Only names ending in .wav are listed, so other files in the recordings folder do not
        // count.
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "media/audio/recordings");
        java.io.File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        assertNotNull("a recording was saved", files);
        assertEquals(1, files.length);
        byte[] wav = java.nio.file.Files.readAllBytes(files[0].toPath());
        // WAV header fields are little-endian. Offset 4 holds the RIFF size (file length minus 8),
        // offset 24 the sample rate, and offset 40 the size of the data after the 44-byte header.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("the RIFF size covers the file", wav.length - 8, header.getInt(4));
        assertEquals("the data size covers the samples", wav.length - 44, header.getInt(40));
        assertEquals(44100, header.getInt(24));
        // 88200 bytes per second is 44100 samples of two bytes each. For example, 97020 data bytes
        // give 1.1 s, which is then compared with the measured milliseconds within 400.
        double seconds = (wav.length - 44) / 88200.0;
        assertTrue("about " + recorded + " ms recorded, the file holds " + seconds + " s",
                Math.abs(seconds * 1000 - recorded) < 400);

        // The shadow content resolver records every insert. The first must be a media-store audio
        // row whose DATA column is the saved file's path.
        java.util.List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                shadowOf(host.app().getContentResolver()).getInsertStatements();
        assertEquals("the recording goes to the media store", android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                inserts.get(0).getUri());
        assertEquals(files[0].getPath(), inserts.get(0).getContentValues().getAsString(android.provider.MediaStore.MediaColumns.DATA));
    }

    @Test
    public void aPausedRecordingCanBeDiscarded() throws Exception {
        AudioRecorderActivity activity = host.launch(AudioRecorderActivity.class,
                new Intent(host.app(), AudioRecorderActivity.class));
        activity.findViewById(R.id.btn_record).performClick();
        host.run();
        // The service is fetched after recording starts, so isRecording can be compared before and
        // after the discard.
        MusicService service = host.service(MusicService.class);
        assertTrue(service.isRecording());
        activity.findViewById(R.id.btn_pause).performClick();
        host.run();
        activity.findViewById(R.id.btn_discard).performClick();
        host.run();
        assertTrue(!service.isRecording());
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "media/audio/recordings");
        java.io.File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        // The recordings folder may not exist at all after a discard, which is why a null listing
        // also passes.
        assertTrue("nothing is kept", files == null || files.length == 0);
    }

    @Test
    public void theYouTubeViewerLoadsTheVideoAtItsSavedPosition() {
        // The viewer gets a video id and a starting _position. The position is read back through
        // onSaveInstanceState rather than from the player.
        ContainerActivity viewer = host.launch(ContainerActivity.class, new Intent(host.app(), ContainerActivity.class)
                .putExtra("view", 13).putExtra("_path", "dQw4w9WgXcQ").putExtra("_position", 42000));
        assertNotNull(findText(viewer.getWindow().getDecorView(), "YouTube: dQw4w9WgXcQ"));
        android.os.Bundle saved = new android.os.Bundle();
        // Every YouTubeViewerFragment saves into the same bundle, and the saved _position must
        // equal the 42000 passed in.
        for (android.support.v4.app.Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.Evsalix.LiveBible.ui.YouTubeViewerFragment) {
                fragment.onSaveInstanceState(saved);
            }
        }
        assertEquals("the player is at the saved position", 42000, saved.getInt("_position"));
    }

    /**
     * Depth-first search that returns the first TextView whose text starts with prefix, or null
     * when none does. isShown also requires every ancestor to be visible, so text in a hidden
     * branch is skipped.
     */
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

    /** Opens the video screen, taps the preview, lets the surface come up and presses play. */
    private ContainerActivity playVideo() {
        // _path travels in a Bundle merged by putExtras, under the same key the YouTube test
        // passes as a direct extra.
        android.os.Bundle props = new android.os.Bundle();
        props.putString("_path", StubServer.BASE + "/video/sower.mp4");
        ContainerActivity activity = host.launch(ContainerActivity.class,
                new Intent(host.app(), ContainerActivity.class).putExtra("view", 12).putExtras(props));
        // Tapping the preview image must make the video surface visible.
        activity.findViewById(R.id.ctlImage).performClick();
        host.run();
        android.view.SurfaceView surface = (android.view.SurfaceView) activity.findViewById(R.id.videoSurface);
        assertEquals(android.view.View.VISIBLE, surface.getVisibility());
        // Robolectric has no real surface, so surfaceCreated is fired by hand on every callback
        // registered with the fake holder.
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = org.robolectric.Shadows.shadowOf(surface).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Idling the main looper for 200 ms lets delayed work after the surface comes up run, such
        // as preparing the player, before play is looked for.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        host.run();
        android.view.View root = activity.getWindow().getDecorView();
        java.util.ArrayList<android.view.View> play = new java.util.ArrayList<>();
        // The play control is found by its content description, and exactly one must exist.
        root.findViewsWithText(play, "play", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals("the controller offers play once prepared", 1, play.size());
        play.get(0).performClick();
        host.run();
        return activity;
    }

    @Test
    public void theVideoPreparesAndTheControllerShowsItsDuration() throws Exception {
        ContainerActivity activity = playVideo();
        android.view.View root = activity.getWindow().getDecorView();
        assertNotNull("the controller shows the duration", findText(root, "00:03"));

        com.Evsalix.LiveBible.ui.VideoPlayerFragment video = null;
        // The loop keeps the last VideoPlayerFragment found. If none is found, video stays null
        // and the next line fails.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.Evsalix.LiveBible.ui.VideoPlayerFragment) {
                video = (com.Evsalix.LiveBible.ui.VideoPlayerFragment) fragment;
            }
        }
        assertTrue(video.isPlaying());
        // host.settle runs after the seek, and the position must then be within 100 ms of 1500.
        video.seekTo(1500);
        host.settle();
        assertEquals(1500, video.getCurrentPosition(), 100);
        video.pause();
        assertTrue("paused", !video.isPlaying());
    }

    @Test
    public void aFailedVideoShowsTheErrorAndThePreview() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every MediaPlayer created from here on gets a 3000 ms clip with a 50 ms preparation
            // delay and a scheduled MEDIA_ERROR_UNKNOWN.
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo broken = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 50);
            broken.scheduleErrorAtOffset(500, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return broken;
        });
        // half a second into the video, while it plays on, the stream breaks
        ContainerActivity activity = playVideo();
        android.view.View root = activity.getWindow().getDecorView();
        // After the error the screen must show message_media_failed and bring the preview image
        // back.
        assertNotNull("the error shows", findText(root, activity.getString(R.string.message_media_failed)));
        assertEquals("the preview is back", android.view.View.VISIBLE, activity.findViewById(R.id.ctlImage).getVisibility());
    }
}
