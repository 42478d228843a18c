package stream.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class StreamPlayer {

    public static final String TAG = "c.b.a.a";

    /**
     * Lazily created and unsynchronized; concurrent first calls may build two instances.
     */
    private static StreamPlayer instance;

    private boolean playing = false;
    private PlayerListener listener;
    private String streamUrl;
    private Thread thread;
    private String engine = Engine.VLC.toString();

    /**
     * Constructor.
     */
    private StreamPlayer() {

    }

    /**
     * Singleton method.
     * @return StreamPlayer instance.
     */
    public static StreamPlayer getInstance() {

        if (instance == null) {
            instance = new StreamPlayer();
        }

        return instance;
    }

    /**
     * Check playing status.
     * @return playing status.
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Set PlayerListener instance.
     * @param listener PlayerListener instance.
     * @return StreamPlayer instance.
     */
    public StreamPlayer setListener(PlayerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Set stream uri.
     * @param streamUri Stream uri.
     * @return StreamPlayer instance.
     */
    public StreamPlayer setUri(Uri streamUri) {
        // Throws if the Uri is null.
        this.streamUrl = streamUri.toString();
        return this;
    }

    /**
     * Set stream url.
     * @param url Stream url.
     * @return StreamPlayer instance.
     */
    public StreamPlayer setUrl(String url) {
        this.streamUrl = url;
        return this;
    }

    /**
     * Set Engine.
     * @param engine Engine.
     * @return StreamPlayer instance.
     */
    public StreamPlayer setEngine(Engine engine) {
        this.engine = engine.toString();
        return this;
    }

    /**
     * Set engine string.
     * @param engine Engine string.
     * @return StreamPlayer instance.
     */
    public StreamPlayer setEngineName(String engine) {
        this.engine = engine;
        return this;
    }


    /**
     * Start playing.
     */
    public void start2() {

        // Playback needs a non-empty URL, a non-empty engine name and a listener; otherwise only
        // an error is logged.
        if (!TextUtils.isEmpty(streamUrl) && !TextUtils.isEmpty(engine) && listener != null) {

            // Interrupts any running stream first so only one worker thread is marked as playing.
            this.stop();

            // The task receives the current values; later setter calls do not affect a running
            // stream.
            this.thread = new Thread(new StreamTask(streamUrl, listener, engine));
            this.thread.start();

            this.playing = true;

        } else {

            Log.e(TAG, "Error.");

        }
    }

    /**
     * Stop playing.
     */
    public void stop() {

        // Only interrupts; the thread must react to interruption itself, and playing stays true if
        // the thread was already interrupted.
        if (this.playing && this.thread != null && !this.thread.isInterrupted()) {

            this.thread.interrupt();

            this.playing = false;

        }

    }

}
