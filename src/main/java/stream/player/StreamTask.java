/*
 * Connects to a stream over HTTP asking for ICY metadata and posts its ICY headers once, as a
 * Bundle in a MSG_NEW_HEADERS message. When the server sends a metadata interval, it then loops:
 * skip that many audio bytes, read one length byte, read the metadata block that follows. Each
 * block's StreamTitle, joined with its StreamUrl by a semicolon, is posted as MSG_STREAM_TITLE
 * only when it differs from the last value posted. The connection is closed on every exit.
 */
package stream.player;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's ICY headers and in-band metadata, and hands them to the listener through a
 * MetadataHandler created on the caller's thread. Runs until its thread is interrupted or the
 * stream ends.
 */
class StreamTask implements Runnable {

    /**
     * Non-greedy, so the title ends at the first "';". A title that itself contains that sequence
     * is cut short there.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private static final Pattern STREAM_URL = Pattern.compile("StreamUrl='(.*?)';");

    private final String url;
    private final String userAgent;
    private final MetadataHandler handler;

    StreamTask(String url, PlayerListener listener, String userAgent) {
        this.url = url;
        this.userAgent = userAgent;
        this.handler = new MetadataHandler(url, listener);
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Asks the server to interleave metadata blocks with the audio. Without this request
            // no icy-metaint header comes back, and the read loop never runs.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setRequestProperty("User-Agent", userAgent);
            // Each limit is 15 seconds. A stalled stream therefore ends with a timeout
            // IOException, which is caught below, instead of blocking for good.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();

            Bundle bundle = new Bundle();
            // Each header is stored as a list of zero or one value, so a missing header gives the
            // listener an empty list rather than null.
            bundle.putStringArrayList(IcyKeys.ICY_NAME, header(connection, "icy-name"));
            bundle.putStringArrayList(IcyKeys.ICY_DESCRIPTION, header(connection, "icy-description"));
            bundle.putStringArrayList(IcyKeys.ICY_BR, header(connection, "icy-br"));
            bundle.putStringArrayList(IcyKeys.ICY_GENRE, header(connection, "icy-genre"));
            bundle.putStringArrayList(IcyKeys.ICY_AUDIO_INFO, header(connection, "ice-audio-info"));
            Message headers = handler.obtainMessage(MetadataHandler.MSG_NEW_HEADERS);
            headers.setData(bundle);
            handler.sendMessage(headers);

            // Without an interval there is no in-band metadata to read, so the task ends once the
            // headers are sent.
            String metaint = connection.getHeaderField("icy-metaint");
            if (metaint == null) {
                return;
            }
            // A non-numeric value throws NumberFormatException, which the catch below treats the
            // same as a lost stream.
            int interval = Integer.parseInt(metaint.trim());
            InputStream in = connection.getInputStream();
            String lastTitle = null;
            // The interrupt flag is checked only between metadata blocks, so a read already
            // blocked finishes or times out before the loop stops.
            while (!Thread.currentThread().isInterrupted()) {
                if (!skipFully(in, interval)) {
                    break;
                }
                // The length byte counts 16-byte units: 3 means a 48-byte block, and 0 means no
                // block follows before the next interval.
                int length = in.read();
                if (length < 0) {
                    break;
                }
                if (length == 0) {
                    continue;
                }
                byte[] block = new byte[length * 16];
                if (!readFully(in, block)) {
                    break;
                }
                // trim removes every char at or below a space, so NUL padding at the end of the
                // block is stripped along with spaces.
                String metadata = new String(block, Charset.forName("UTF-8")).trim();
                Matcher title = STREAM_TITLE.matcher(metadata);
                if (title.find()) {
                    Matcher link = STREAM_URL.matcher(metadata);
                    // For example, "StreamTitle='A - B';StreamUrl='';" gives "A - B;", and a block
                    // with no StreamUrl gives the same value.
                    String value = title.group(1) + ";" + (link.find() ? link.group(1) : "");
                    if (!value.equals(lastTitle)) {
                        lastTitle = value;
                        handler.sendMessage(handler.obtainMessage(MetadataHandler.MSG_STREAM_TITLE, value));
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            // The stream is gone: no more metadata.
        } finally {
            // Runs on every exit, including a normal return, the end of the stream, an interrupt
            // and a caught exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static ArrayList<String> header(HttpURLConnection connection, String name) {
        ArrayList<String> values = new ArrayList<>();
        String value = connection.getHeaderField(name);
        if (value != null) {
            values.add(value);
        }
        return values;
    }

    /**
     * skip may return 0 even when the stream has not ended. In that case a single byte is read so
     * that a true end (-1) can be told apart from a slow stream, and false is returned only at the
     * end.
     */
    private static boolean skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return false;
                }
                skipped = 1;
            }
            count -= skipped;
        }
        return true;
    }

    /**
     * read can fill only part of the buffer, so it is called again from the new offset until the
     * block is full. It returns false if the stream ends partway through a block.
     */
    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int n = in.read(buffer, offset, buffer.length - offset);
            if (n < 0) {
                return false;
            }
            offset += n;
        }
        return true;
    }
}
