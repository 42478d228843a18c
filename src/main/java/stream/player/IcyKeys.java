/*
 * Holds string keys for stream tags; MetadataHandler uses its ICY_ entries as the Bundle keys for
 * header lists.
 */
package stream.player;

/**
 * Icy tag names
 */
class IcyKeys {
    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String ICY_BR = "icy-br";
    public static final String ICY_NAME = "icy-name";
    public static final String ICY_GENRE = "icy-genre";
    public static final String ICY_AUDIO_INFO = "icy-audio-info";
    public static final String ICY_DESCRIPTION = "icy-description";
}
