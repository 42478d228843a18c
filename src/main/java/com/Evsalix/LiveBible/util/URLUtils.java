/*
 * Classifies a URL as audio, image, playlist, video or web page, mostly from the lowercased file
 * name that getFilePart cuts out of its path, and splits a URL's query string into decoded values
 * per key. The audio and video checks let a content type containing "audio/" or "video/" decide
 * before the extension lists are tried.
 */
package com.Evsalix.LiveBible.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class URLUtils {

    private URLUtils() {
    }

    public static String getFilePart(String url) {
        String result = null;
        int index1 = TextUtils.indexOf(url, '?');
        // A '?' at index 0 is treated as absent, so the slash search then covers the whole string.
        int index2 = index1 > 0 ? url.lastIndexOf('/', index1) : url.lastIndexOf('/');
        if (index2 > 0) {
            index2++;
            int index = index1 > 0 ? index1 : url.length();
            result = new StringBuffer(url.substring(index2, index)).toString();
        } else {
            result = url;
        }
        return result;
    }

    public static boolean isAudio(String url, String contentType) {
        String fileName = getFilePart(url).toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(contentType) && contentType.contains("audio/")) {
            return true;
        } else if (fileName.endsWith(".mp3") || fileName.endsWith(".ogg") || fileName.endsWith(".wav") || fileName.endsWith(".mp4a") || fileName.endsWith(".wma")) {
            return true;
        }
        return false;
    }

    public static boolean isImage(String url) {
        String fileName = getFilePart(url);
        if (!TextUtils.isEmpty(fileName)) {
            fileName = fileName.toLowerCase(Locale.ENGLISH);
            if (fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".gif") || fileName.endsWith(".0")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPlaylist(String url) {
        String fileName = getFilePart(url);
        if (!TextUtils.isEmpty(fileName)) {
            fileName = fileName.toLowerCase(Locale.ENGLISH);
            if (fileName.endsWith(".pls") || fileName.endsWith(".m3u") || fileName.endsWith(".m3u8") || fileName.endsWith(".smil") || fileName.endsWith(".asx")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideo(String url, String contentType) {
        String fileName = getFilePart(url);
        if (!TextUtils.isEmpty(fileName)) {
            fileName = fileName.toLowerCase(Locale.ENGLISH);
            if (!TextUtils.isEmpty(contentType) && contentType.contains("video/")) {
                return true;
            } else if (fileName.endsWith(".mp4") || fileName.endsWith(".mpeg") || fileName.endsWith(".mpg") || fileName.endsWith(".mpv") || fileName.endsWith(".mp4v") || fileName.endsWith(".m4v") || url.toLowerCase(Locale.ENGLISH).contains("youtube.com")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWebPage(String url) {
        if (!TextUtils.isEmpty(url)) {
            url = url.toLowerCase(Locale.ENGLISH);
            // Tests the whole lowercased URL, so an extension followed by a query string does not
            // match.
            if ((url.startsWith("http:") || url.startsWith("https:")) && (url.endsWith(".htm") || url.endsWith(".html") || url.endsWith(".aspx") || url.endsWith(".php"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each key, in first-seen order, to all its values in order; "p?a=1&a=2&b" gives {a=[1,
     * 2], b=[null]}. Without a '?' past index 0 the map is empty.
     */
    public static Map<String, List<String>> splitQuery(String url) throws UnsupportedEncodingException {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        int index = TextUtils.indexOf(url, '?');
        if (index > 0) {
            String query = url.substring(++index);
            final String[] pairs = query.split("&");
            for (String pair : pairs) {
                index = pair.indexOf("=");
                // Only a name before '=' is decoded; a pair like "b" or "=x" becomes the key
                // verbatim.
                final String key = index > 0 ? URLDecoder.decode(pair.substring(0, index), "UTF-8") : pair;
                if (!query_pairs.containsKey(key)) {
                    query_pairs.put(key, new LinkedList<String>());
                }
                // The pre-increment steps past '='; with no '=' or nothing after it, as in "a=",
                // null is added.
                final String value = index > 0 && pair.length() > ++index ? URLDecoder.decode(pair.substring(index), "UTF-8") : null;
                query_pairs.get(key).add(value);
            }
        }
        return query_pairs;
    }
}
