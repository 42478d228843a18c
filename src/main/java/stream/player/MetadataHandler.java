/*
 * Delivers stream metadata to a listener on the thread whose Looper was current when the handler
 * was built. A sender posts MSG_STREAM_TITLE with the title string in obj, or MSG_NEW_HEADERS with
 * a Bundle of string lists keyed by IcyKeys names. handleMessage unpacks either message and calls
 * the matching PlayerListener method, passing the stream name fixed at construction. The listener
 * is held only weakly, so once it has been collected, incoming messages are dropped.
 */
package stream.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Metadata handler
 */
class MetadataHandler extends Handler {
    /**
     * "StreamTitle" message ID
     */
    public static final int MSG_STREAM_TITLE = 0;

    /**
     * Headers messages ID
     */
    public static final int MSG_NEW_HEADERS = 1;

    /**
     * PlayerListener instance
     */
    private WeakReference<PlayerListener> listenerRef;

    /**
     * Stream name
     */
    private String streamName;

    /**
     * Constructor.
     * @param streamName Stream name.
     * @param listener PlayerListener instance.
     */
    public MetadataHandler(String streamName, PlayerListener listener) {
        this.streamName = streamName;
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {

        super.handleMessage(msg);

        PlayerListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        switch (msg.what) {
            case MSG_STREAM_TITLE: {

                // obj must be a String or null; any other type throws ClassCastException here.
                String title = (String) msg.obj;
                listener.onNewStreamTitle(this.streamName, title);

                break;
            }

            case MSG_NEW_HEADERS: {

                Bundle bundle = msg.getData();
                // getStringArrayList returns null for a missing key, so the listener can receive
                // null for any header absent from the bundle.
                ArrayList<String> icy_name = bundle.getStringArrayList(IcyKeys.ICY_NAME);
                ArrayList<String> icy_description = bundle.getStringArrayList(IcyKeys.ICY_DESCRIPTION);;
                ArrayList<String> icy_br = bundle.getStringArrayList(IcyKeys.ICY_BR);
                ArrayList<String> icy_genre = bundle.getStringArrayList(IcyKeys.ICY_GENRE);
                ArrayList<String> icy_audio = bundle.getStringArrayList(IcyKeys.ICY_AUDIO_INFO);
                listener.onNewHeaders(this.streamName, icy_name, icy_description, icy_br, icy_genre, icy_audio);

                break;
            }

            // Any other message ID is ignored.
            default:

                break;

        }

    }

}
