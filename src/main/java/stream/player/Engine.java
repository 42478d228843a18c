package stream.player;

/**
 * The player a metadata request presents itself as; toString() is its User-Agent.
 */
public enum Engine {
    VLC("VLC/2.2.4 LibVLC/2.2.4"),
    WINDOWS_MEDIA_PLAYER("Windows-Media-Player/12.0.7601.17514");

    private final String userAgent;

    Engine(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        return userAgent;
    }
}
