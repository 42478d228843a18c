/*
 * Gathers static helpers for parsing and formatting feed and app dates, building cache file paths,
 * keeping bookmarks and per-version download counts in SharedPreferences, reading and writing
 * system screen settings, posting a notification, starting and stopping the feed service, and
 * deciding whether a feature is unlocked. Bookmarks live in the "Bookmarks" preferences as
 * numbered data/date pairs plus an entries count, and saveBookmark relies on removeBookmarkAt to
 * keep those slots contiguous. Download stats, the favourite version, the billing flag and the
 * provider choice all share the "LookupPrefs" file. setDownloadStats writes the "count date"
 * string that getDownloadStats parses, and the three date formatters are static objects shared by
 * every caller.
 */
package com.Evsalix.LiveBible;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.Evsalix.LiveBible.iap.SubscribeInfo;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Final and made only of static members, so callers use it without creating instances.
 */
@SuppressWarnings("deprecation")
public final class BibleStatic {
    private static final String LOG_TAG = "BibleStatic";
    /**
     * Pattern for RSS-style dates such as "EEE, dd MMM yyyy HH:mm:ss zzz"; getItemDate rewrites
     * the zone and seconds so input fits it.
     */
    private static final String RFC822_TIME_FMT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    /**
     * Pattern for ISO-style dates; the trailing Z takes a numeric offset, which is why getItemDate
     * turns a literal "Z" into "+0000".
     */
    private static final String RFC8601_TIME_FMT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * App timestamp pattern: month, day and four-digit year, a colon, then hours, minutes and
     * seconds with no separators.
     */
    private static final String APP_TIME_FMT = "MMddyyyy:HHmmss";

    /**
     * The formatters are created once and reused by every parse and format call in this class,
     * always in the US locale so month and day names stay English.
     */
    private static SimpleDateFormat dfRFC822_TIME_FMT = new SimpleDateFormat(RFC822_TIME_FMT, Locale.US);
    private static SimpleDateFormat dfRFC8601_TIME_FMT = new SimpleDateFormat(RFC8601_TIME_FMT, Locale.US);
    private static SimpleDateFormat dfAPP_TIME_FMT = new SimpleDateFormat(APP_TIME_FMT, Locale.US);

    /**
     * Name handed to Context.getDir, so feed files sit in a private app directory rather than on
     * external storage.
     */
    private static final String FEED_DIR = "Feeds";
    /**
     * A feed or URL equal to this name keeps it as the file name instead of being replaced by its
     * MD5 hex.
     */
    public static final String FEED_DATA = "tempdata";

    // System properties
    private static final String SCREEN_OFF_TIMEOUT = "screen_off_timeout";
    /**
     * Keys read and written through Settings.System by the screen rotation and timeout helpers.
     */
    private static final String ACCELEROMETER_ROTATION = "accelerometer_rotation";

    // bookmark preferences
    private static final String PROP_ENTRIES = "entries";

    /**
     * Download stats are stored under "Stats_<name>", where the name is a version name or
     * DOWNLOAD_NAME for the book 0 / version 100 pair.
     */
    private static final String BOOK_STATS = "Stats";
    private static final String DOWNLOAD_NAME = "DWLD";

    /**
     * Converts a byte array to a lowercase hex string
     *
     * @param bytes - The bytes to convert
     * @return hex string of the input bytes
     */
    private static String bytesToHexString(byte[] bytes) {
        // Each byte becomes exactly two hex digits, so a 16-byte MD5 digest yields a 32-character
        // string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 gives "ff" rather than "ffffffff".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            // A single digit is padded, so byte 0x0A becomes "0a" and every byte keeps its
            // two-character width.
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Decides whether one subscription item grants the requested features by matching its SKU
     * prefix; a null item never unlocks.
     */
    private static boolean canUnlock(SubscribeInfo info, int featureMask) {
        boolean unlock = false;
        if (info != null) {
            // Bit value 2 in the mask lets a SKU with the starter prefix unlock.
            boolean pturbo = (featureMask & 2) != 0;
            if (pturbo) {
                unlock = info.sku.startsWith("livebible.starter");
            }
            // Any of the low four bits lets a donation SKU unlock. For mask 2 with a donation SKU,
            // the first check fails but 2 & 0xf is nonzero, so it unlocks; mask 0x10 unlocks
            // nothing here.
            if (!unlock && ((featureMask & 0xf) != 0)) {
                unlock = info.sku.startsWith("app.donation.");
            }
        }
        return unlock;
    }

    public static void clearAllBookmarks(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Bookmarks", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        // Removes every bookmark key, the entries count included, and commits synchronously.
        ed.clear();
        ed.commit();
    }

    /**
     * Removes one stats key, or all of them when no single name can be resolved.
     */
    public static void clearDownloadStats(Context context, int book, int version) {
        String vname = null;
        // The pair book 0 / version 100 is the module-download counter rather than a real version.
        if (book == 0 && version == 100) {
            vname = DOWNLOAD_NAME;
        } else if (book <= 17) {
            vname = BookUtils.getVersionName(context, book, version);
        }

        SharedPreferences settings = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(vname)) {
            String skey = new StringBuffer(BOOK_STATS).append("_").append(vname).toString();
            if (settings.contains(skey)) {
                SharedPreferences.Editor ed = settings.edit();
                ed.remove(skey);
                ed.commit();
            }
        } else {
            // Keys are collected from a snapshot and removed through a single editor, so one
            // commit drops every "Stats_" entry at once.
            Map<String, ?> values = settings.getAll();
            SharedPreferences.Editor ed = settings.edit();
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                String key = entry.getKey().toString();
                if (key.startsWith(BOOK_STATS + "_")) {
                    ed.remove(key);
                }
            }
            ed.commit();
        }
    }

    /**
     * Copies an asset of the given name into a private internal file of the same name and returns
     * true only when the whole copy finished.
     */
    public static boolean copyFontFile(Context ctx, String filename) {
        boolean result = false;
        FileOutputStream fout = null;
        InputStream in = null;
        try {
            fout = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            in = ctx.getAssets().open(filename);
            byte[] buffer = new byte[4096];
            int n = 1;
            // n starts at 1 so the loop runs at least once; it ends when read returns 0 or -1 at
            // end of stream.
            while (n > 0) {
                n = in.read(buffer);
                if (n > 0) {
                    fout.write(buffer, 0, n);
                }
            }
            // Streams are closed here on success; the finally block closes them again when an
            // exception skipped this point.
            fout.close();
            in.close();
            result = true;
        } catch (Exception e) {
        } finally {
            IOUtilities.closeStream(fout);
            IOUtilities.closeStream(in);
        }
        return result;
    }

    /**
     * System app date format parsing routine.
     *
     * @param input The app date format string
     * @return The Date object
     * @throws ParseException Any error during date parsing
     */
    public static Date getAppDate(String input) throws ParseException {
        String data = input;
        // Input whose time lacks seconds before " GMT" gets ":00" inserted, so "HH:mm GMT" becomes
        // "HH:mm:00 GMT".
        int pos = data.indexOf(" GMT");
        if (pos > 0) {
            // The time is taken to have seconds only when both the third and the sixth characters
            // before " GMT" are colons, as in "HH:mm:ss GMT".
            if (data.charAt(pos - 3) != ':' || data.charAt(pos - 6) != ':') {
                data = new StringBuilder(data.substring(0, pos)).append(":00").append(" GMT").toString();
            }
        }
        // SimpleDateFormat.parse reads from the start and may stop before the end, so text after
        // the matched pattern is ignored.
        return dfAPP_TIME_FMT.parse(data);
    }

    public static String getAppDateFormat(Date dv) {
        Date dvNow = dv;
        // A null date means now, so getAppDateFormat(null) stamps the current time.
        if (dvNow == null) {
            dvNow = Calendar.getInstance().getTime();
        }
        return dfAPP_TIME_FMT.format(dvNow.getTime());
    }

    public static boolean getBillingSupported(Context context) {
        // check if we have a device-level billing support saved
        SharedPreferences preferences = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
        // Defaults to false until setBillingSupported has stored a value for this device.
        return preferences.getBoolean("billing", false);
    }

    /**
     * Returns the count stored by setDownloadStats for this book and version; with today set, a
     * count saved on an earlier day reads as 0.
     */
    public static int getDownloadStats(Context context, int book, int version, boolean today) {
        String vname;
        if (book == 0 && version == 100) {
            vname = DOWNLOAD_NAME;
        } else {
            vname = BookUtils.getVersionName(context, book, version);
        }

        int downloaded = 0;
        if (!TextUtils.isEmpty(vname)) {
            String skey = new StringBuffer(BOOK_STATS).append("_").append(vname).toString();
            Calendar cv = Calendar.getInstance();
            // Today in MM-dd-yyyy form, built the same way setDownloadStats builds the date it
            // stores.
            String stoday = String.format(Locale.ENGLISH, "%02d-%02d-%04d", cv.get(Calendar.MONTH) + 1, cv.get(Calendar.DAY_OF_MONTH), cv.get(Calendar.YEAR));

            SharedPreferences settings = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
            String value = settings.getString(skey, "");
            try {
                if (today) {
                    // Stored values look like "7 MM-dd-yyyy"; the date follows the count, so a
                    // match at a position above 0 means the count was saved today.
                    int pos = value.indexOf(stoday);
                    if (pos > 0) {
                        // The count is the text before the first space, so "7 <today>" yields 7.
                        downloaded = Integer.parseInt(value.substring(0, value.indexOf(' ')));
                    }
                } else {
                    downloaded = Integer.parseInt(value.substring(0, value.indexOf(' ')));
                }
            } catch (Exception e) {
                LogUtils.LOGD(LOG_TAG, "Invalid number: " + e.getMessage());
            }
        }

        return downloaded;
    }

    /***
     * System feed cache path
     *
     * @param context context of the application
     * @param feed    feed name
     * @return storage path
     */
    public static File getFeedCachePath(Context context, String feed) {
        File f = null;
        try {
            String temp = feed;
            // Feed names other than FEED_DATA are hashed, so any URL maps to a fixed-length file
            // name.
            if (!FEED_DATA.equals(temp)) {
                temp = getMD5String(temp);
            }
            String cachePath = "";
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // found sdcard, use it
                // Layout is <external>/Android/data/<package>/cache/feed_<name>.xml.
                cachePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "cache" + File.separator;
                f = new File(cachePath + "feed_" + temp + ".xml");
                File d = f.getParentFile();
                // The cache directory is created on demand so callers can write the returned file
                // straight away.
                if (!d.exists()) {
                    d.mkdirs();
                }
            }
        } catch (NoSuchAlgorithmException ignore) {
        }
        return f;
    }

    public static File getFeedDir(Context ctx) {
        return ctx.getDir(FEED_DIR, Context.MODE_PRIVATE);
    }

    public static File getFeedFile(Context ctx, String filename) {
        File dir = getFeedDir(ctx);
        return new File(dir, filename);
    }

    /***
     * System external cache file path
     *
     * @param context context of the application
     * @param prefix  file name prefix
     * @param url     input file url
     * @param ext     file extension, ".htm" when empty
     * @return storage path
     */
    public static File getFileCachePath(Context context, String prefix, String url, String ext) {
        File f = null;
        try {
            String temp = url;
            // An empty URL is not hashed and is used as it stands.
            if (!TextUtils.isEmpty(temp) && !FEED_DATA.equals(temp)) {
                temp = getMD5String(temp);
            }
            String fileext = ext;
            // An empty extension falls back to ".htm".
            if (TextUtils.isEmpty(fileext))
                fileext = ".htm";

            String cachePath = "";
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // found sdcard, use it
                cachePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "cache" + File.separator;
                f = new File(cachePath + prefix + temp + fileext);
                File d = f.getParentFile();
                if (!d.exists()) {
                    d.mkdirs();
                }
            }
        } catch (NoSuchAlgorithmException ignore) {
        }
        return f;
    }

    /***
     * System external cache image path
     *
     * @param context context of the application
     * @param url     input image url
     * @return storage path
     */
    public static File getImageCachePath(Context context, String url) {
        File f = null;
        String cachePath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // found sdcard, use it
            cachePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "cache" + File.separator;
            f = new File(cachePath + url);
            File d = f.getParentFile();
            if (!d.exists()) {
                d.mkdirs();
            }
        }
        return f;
    }

    /**
     * RSS/Atom date format parsing routine.
     *
     * @param input The RFC rss/atom date format string
     * @return The Date object
     * @throws ParseException Any error during date parsing
     */
    public static Date getItemDate(String input) throws ParseException {
        StringBuffer tsb = new StringBuffer(input);
        // A trailing zone marker is turned into a numeric offset: from the last "Z" (or "UT" when
        // there is no Z) to the end becomes "+0000".
        int zpos = tsb.lastIndexOf("Z");
        if (zpos == -1) {
            zpos = tsb.lastIndexOf("UT");
        }
        // A marker at position 0 is left alone, since zpos must be above 0 to be replaced.
        if (zpos > 0) {
            tsb.replace(zpos, tsb.length(), "+0000");
        }
        // Character 10 is 'T' in "yyyy-MM-ddTHH:mm:ss...", which picks the ISO pattern; input must
        // therefore have at least 11 characters.
        if (input.charAt(10) == 'T') {
            // English [ISO 8601] based convention for numerals
            return (dfRFC8601_TIME_FMT.parse(tsb.toString()));
        }

        int pos = tsb.indexOf(" GMT");
        if (pos > 0) {
            // A " GMT" time without seconds gets them: "HH:mm GMT" becomes "HH:mm:00 GMT" so it
            // fits the RFC 822 pattern.
            if (tsb.charAt(pos - 3) != ':' || tsb.charAt(pos - 6) != ':') {
                tsb.replace(pos, tsb.length(), ":00 GMT");
            }
        }

        return dfRFC822_TIME_FMT.parse(tsb.toString());
    }

    /**
     * Calculates the MD5 hash value of a string
     *
     * @param filename - The file name to hash
     * @return MD5 hash value of the file name
     * @throws NoSuchAlgorithmException
     */
    public static String getMD5String(String filename) throws NoSuchAlgorithmException {
        String value = filename;
        // A null name is hashed as the empty string instead of failing.
        if (value == null) {
            value = "";
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so names outside ASCII hash by that
        // encoding.
        digest.update(value.getBytes());
        return bytesToHexString(digest.digest());
    }

    /***
     * Get physical screen orientation
     *
     * @param context context of the application
     * @return orientation type
     */
    public static int getScreenOrientation(Context context) {
        int orientation = 0;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            orientation = display.getOrientation();
            // Only rotation 0 falls back to the configuration, which gives portrait or landscape
            // for the device's natural orientation.
            if (orientation == Surface.ROTATION_0) {
                orientation = context.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                    // With an undefined configuration the display size decides: equal sides give
                    // square, a narrower width gives portrait, otherwise landscape.
                    if (display.getWidth() == display.getHeight()) {
                        orientation = Configuration.ORIENTATION_SQUARE;
                    } else {
                        orientation = display.getWidth() < display.getHeight() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.LOGD(LOG_TAG, "Failed to read screen orientation:" + e.getMessage());
        }
        return orientation;
    }

    /***
     * Get accelerometer rotation setting
     *
     * @param context context of the application
     * @return screen rotation capabilities
     */
    @Deprecated
    public static int getScreenRotation(Context context) {
        // -1 tells the caller the setting could not be read.
        int value = -1;
        try {
            value = Settings.System.getInt(context.getContentResolver(), ACCELEROMETER_ROTATION);
        } catch (Exception e) {
            LogUtils.LOGD(LOG_TAG, "Failed to read screen rotation setting:" + e.getMessage());
        }
        return value;
    }

    /***
     * Get timeout value
     *
     * @param context context of the application
     * @return timeout value
     */
    @Deprecated
    public static int getScreenTimeout(Context context) {
        // -1 tells the caller the timeout could not be read.
        int value = -1;
        try {
            value = Settings.System.getInt(context.getContentResolver(), SCREEN_OFF_TIMEOUT);
        } catch (Exception e) {
            LogUtils.LOGD(LOG_TAG, "Failed to read screen timeout setting:" + e.getMessage());
        }
        return value;
    }

    /**
     * Collects the URLs of stored feeds marked for auto-sync; any storage failure yields the list
     * gathered so far, possibly empty.
     */
    public static List<String> getServiceFeeds(Context context) {
        List<String> feeds = new ArrayList<>();
        try {
            ArrayList<FeedProperty> props = FeedStorage.GetFeeds(context, null, null, false, false);
            for (FeedProperty feed : props) {
                if (feed.autoSync()) {
                    feeds.add(feed.getUrl());
                }
            }
        } catch (Exception e) {
            LogUtils.LOGD(LOG_TAG, "Failed to access service configuration: " + e.getMessage());
        }

        return feeds;
    }

    /***
     * @param input - The feed input
     * @return trimmed feed input
     */
    public static String getTrimUrl(String input) {
        String value = input;
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
            // Drops the query string from the last '?', so " a/feed?x=1 " becomes "a/feed"; a '?'
            // at position 0 is kept.
            int pos = value.lastIndexOf('?');
            if (pos > 0) {
                value = value.substring(0, pos);
            }
        }
        return value;
    }

    /**
     * Looks up the version name saved under "uversion<book>" and returns its index in the book's
     * current resource names, or -1 when none is saved or it no longer appears.
     */
    public static int getUserFavoriteVersion(Context context, int book) {
        int version = -1;
        // check if we have a default version.
        SharedPreferences preference = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);

        StringBuffer skey = new StringBuffer("uversion").append(book);
        String vName = preference.getString(skey.toString(), "");
        if (!TextUtils.isEmpty(vName)) {
            int pos = 0;
            String[] vNames = BookUtils.getResourceVersionName(context, book);
            while (pos < vNames.length) {
                // The match ignores case, so a saved name still resolves when only its case
                // differs.
                if (vName.equalsIgnoreCase(vNames[pos])) {
                    return pos;
                }
                pos++;
            }
        }
        return version;
    }

    @Deprecated
    public static boolean isFeedPresent(Context context, String feedPath) {
        boolean feed = false;
        try {
            if (!TextUtils.isEmpty(feedPath)) {
                ArrayList<FeedProperty> props = FeedStorage.GetFeeds(context, null, feedPath, false, false);
                if (props.size() != 0) {
                    feed = props.get(0).getSync() == 1;
                }
            }
        } catch (Exception e) {
            // Nothing we can do here not able determine if feed is subscribed
            // default to false..
        }
        return feed;
    }

    /**
     * Deletes one bookmark by shifting every later slot down one, keeping slots 0..entries-1
     * contiguous; a position at or beyond the count changes nothing.
     */
    public static void removeBookmarkAt(Context context, int inpos) {
        int pos = inpos;
        SharedPreferences settings = context.getSharedPreferences("Bookmarks", Context.MODE_PRIVATE);
        int count = settings.getInt(PROP_ENTRIES, 0);
        if (count > pos) {
            SharedPreferences.Editor ed = settings.edit();
            // Each later pair is copied one slot lower. With 4 entries and inpos 1, slot 2 moves
            // to 1 and slot 3 to 2.
            while (pos < count - 1) {
                String data = settings.getString("data" + (pos + 1), "");
                String date = settings.getString("date" + (pos + 1), "");

                ed.putString("data" + pos, data);
                ed.putString("date" + pos, date);
                pos++;
            }
            // The last slot, now a duplicate, is removed and the count drops by one; in the
            // example slot 3 goes and entries becomes 3.
            pos = Math.max(0, count - 1);
            ed.remove("data" + pos);
            ed.remove("date" + pos);
            ed.putInt(PROP_ENTRIES, pos);
            ed.commit();
        }
    }

    /**
     * Stores "Book chapter:verse" with today's date in the next slot; a maxEntries of 0 or less
     * saves nothing.
     */
    public static void saveBookmark(Context context, LookupProperty prop, String verseid, int maxEntries) {
        SharedPreferences settings = context.getSharedPreferences("Bookmarks", Context.MODE_PRIVATE);
        int count = settings.getInt(PROP_ENTRIES, 0);
        int max = Math.max(0, maxEntries);

        if (max > 0) {
            boolean update = true;
            Calendar cv = Calendar.getInstance();
            String stoday = String.format(Locale.ENGLISH, "%02d-%02d-%04d", cv.get(Calendar.MONTH) + 1, cv.get(Calendar.DAY_OF_MONTH), cv.get(Calendar.YEAR));
            int match = -1;

            Map<String, ?> values = settings.getAll();
            // The saved text looks like "John 3:16", and that text is what duplicates are matched
            // on.
            String vdata = String.format(Locale.ENGLISH, "%s %d:%s", prop.getBookName(), prop.getChapterId(), verseid);
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                Object key = entry.getKey();
                if (key.toString().startsWith("data")) {
                    if (vdata.compareTo(entry.getValue().toString()) == 0) {
                        String id = key.toString().substring("data".length());
                        String date = (String) values.get("date" + id);
                        // The same verse saved on an earlier day is dropped and re-added at the
                        // end with today's date; if it was saved today, update turns false and
                        // nothing is written.
                        if (stoday.compareTo(date) != 0) {
                            match = -1;
                            try {
                                // A slot id that doesn't parse leaves match at -1, so no stored
                                // slot is removed for the duplicate.
                                match = Integer.parseInt(id);
                            } catch (Exception e) {
                            }
                            values.remove("data" + id);
                            values.remove("date" + id);
                            // Lowering the local count here keeps it in step with the stored count
                            // once removeBookmarkAt compacts the slots below.
                            if (count > 0)
                                count--;
                        } else {
                            update = false;
                        }
                        break;
                    }
                }
            }

            // clear key list
            values.clear();

            if (update) {
                if (match >= 0) {
                    removeBookmarkAt(context, match);
                }
                // Trims from the end until fewer than max entries remain. For example, with 5
                // stored and max 3, slots 4, 3 and 2 are removed and count ends at 2. The new entry
                // then goes into slot 2, and entries becomes 3.
                while (count > 0 && count >= max) {
                    count--;
                    removeBookmarkAt(context, count);
                }
                SharedPreferences.Editor ed = settings.edit();
                // The new pair goes into slot count, which after the trimming above is the first
                // free slot.
                ed.putString("data" + count, vdata);
                ed.putString("date" + count, stoday);
                count++;
                // Clamping to max keeps "entries" within the limit.
                ed.putInt(PROP_ENTRIES, Math.min(count, max));
                ed.commit();
            }
        }
    }

    /**
     * Stores the version's name rather than its index, and getUserFavoriteVersion maps that name
     * back to an index; an out-of-range version stores nothing.
     */
    public static void saveUserFavoriteVersion(Context context, int book, int version) {
        SharedPreferences preferences = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
        String[] vNames = BookUtils.getResourceVersionName(context, book);
        if (vNames.length > version) {
            StringBuffer skey = new StringBuffer("uversion").append(book);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString(skey.toString(), vNames[version]);
            SharedPreferencesCompat.apply(ed);
        }
    }

    public static void saveUserProvider(Context ctx, String ref, String action) {
        SharedPreferences settings = ctx.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        // Records a user-chosen provider: "votd" takes the action, "ref" the reference, "pvotd" is
        // set to "UserDefined" and "date" is reset to empty.
        ed.putString("votd", action);
        ed.putString("date", "");
        ed.putString("ref", ref);
        ed.putString("pvotd", "UserDefined");
        ed.commit();
    }

    public static void setBillingSupported(Context context, boolean supported) {
        // Set device-level billing support
        SharedPreferences preferences = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("billing", supported);
        ed.commit();
    }

    /**
     * Writes "<downloaded> <MM-dd-yyyy>" under the stats key, replacing any earlier count, in the
     * form getDownloadStats parses.
     */
    public static void setDownloadStats(Context context, int book, int version, int downloaded) {
        String vname;
        // The pair book 0 / version 100 stores the module-download counter under DOWNLOAD_NAME.
        if (book == 0 && version == 100) {
            vname = DOWNLOAD_NAME;
        } else {
            vname = BookUtils.getVersionName(context, book, version);
        }
        // Nothing is written when the book and version resolve to no name.
        if (!TextUtils.isEmpty(vname)) {
            String skey = new StringBuffer(BOOK_STATS).append("_").append(vname).toString();
            Calendar cv = Calendar.getInstance();
            String stoday = String.format(Locale.ENGLISH, "%02d-%02d-%04d", cv.get(Calendar.MONTH) + 1, cv.get(Calendar.DAY_OF_MONTH), cv.get(Calendar.YEAR));

            SharedPreferences settings = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
            String value = String.format(Locale.ENGLISH, "%d %s", downloaded, stoday);
            SharedPreferences.Editor ed = settings.edit();
            ed.putString(skey, value);
            ed.commit();
        }
    }

    /**
     * Sets or clears the window flag that keeps the screen on while this activity is visible;
     * failures are only logged.
     */
    public static void setKeepScreenFlags(Activity ctx, boolean keepScreenOn) {
        try {
            if (keepScreenOn) {
                ctx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                ctx.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            LogUtils.LOGD(LOG_TAG, "Failed to set screen On flag:" + e.getMessage());
        }
    }

    @Deprecated
    public static void setScreenRotation(Context context, int value) {
        try {
            // Writing a system setting can throw when the app isn't allowed to change it; the
            // error is only logged.
            Settings.System.putInt(context.getContentResolver(), ACCELEROMETER_ROTATION, value);
        } catch (Exception e) {
            LogUtils.LOGD(LOG_TAG, "Failed to save screen rotation setting:" + e.getMessage());
        }
    }

    @Deprecated
    public static void setScreenTimeout(Context context, int timeout) {
        try {
            Settings.System.putInt(context.getContentResolver(), SCREEN_OFF_TIMEOUT, timeout);
        } catch (Exception e) {
            LogUtils.LOGD(LOG_TAG, "Failed to save screen timeout setting:" + e.getMessage());
        }
    }

    /**
     * msgid serves both as the string resource for ticker and body and as the notification id, so
     * posting the same msgid again replaces the earlier notification.
     */
    public static void showNotification(Context context, int icon, int msgid, NotificationManager nm, Class<?> activity) {
        // Set the icon and scrolling text
        CharSequence text = context.getText(msgid);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = null;
        // Set the info for the views that show in the notification panel.
        CharSequence contentText = context.getText(R.string.feeds_notification);
        Intent intent = new Intent(context, activity);
        // Request code 0 with no flags; tapping opens the given activity class and auto-cancel
        // removes the notification.
        contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(icon)
                .setTicker(text)
                .setAutoCancel(true)
                .setContentText(text)
                .setContentTitle(contentText);

        // Send the notification.
        nm.notify(msgid, builder.build());
    }

    /**
     * Returns the started service's component, or null when the start threw or no service matched.
     */
    public static ComponentName startFeedService(Context context) {
        ComponentName cmpName = null;
        try {
            Intent intent = new Intent(context, RSSFeedService.class);
            intent.setAction("com.evsalix.rssfeedservice.action.FEEDS");
            cmpName = context.startService(intent);
        } catch (Exception e) {
            LogUtils.LOGE(LOG_TAG, "Failed to start RSS service");
        }
        return cmpName;
    }

    public static void stopFeedService(Context context) {
        try {
            Intent intent = new Intent(context, RSSFeedService.class);
            context.stopService(intent);
        } catch (Exception e) {
            LogUtils.LOGE(LOG_TAG, "Failed to stop RSS service");
        }
    }

    /**
     * Only asks the runtime to collect garbage and run finalizers; any exception is ignored.
     */
    public static void systemReleaseMemory() {
        try {
            System.gc();
            System.runFinalization();
        } catch (Exception e) {
        }
    }

    /*
     * Releases listeners, drawable callbacks and web views held by the view
     * so that their resources can be freed.
     */
    public static void unbindViewReferences(View view) {
        // Each listener is cleared in its own try so a failure on one doesn't stop the other.
        try {
            view.setOnLongClickListener(null);
        } catch (Throwable e) {
        }
        try {
            view.setOnClickListener(null);
        } catch (Throwable e) {
        }

        Drawable d = view.getBackground();
        if (d != null) {
            // Clearing the drawable callback drops the drawable's reference back to this view.
            d.setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            d = imageView.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }
            // Image and background drawables are detached so the view holds neither bitmap.
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
        }
        if (view instanceof WebView) {
            WebView wv = (WebView) view;
            wv.destroyDrawingCache();
            // The WebView is destroyed, so it can't be used after this call.
            wv.destroy();
        }
    }

    /**
     * The limited edition counts full module downloads (stats pair 0/100) against a cap; a paid
     * licence lifts it.
     */
    public static boolean isLimitedDownload(Context context) {
        // Any nonzero limit for the module-download pair means the edition is limited.
        return BookUtils.getDownloadLimit(context, 0, 100) != 0;
    }

    /**
     * Checks the licence first, then the stored subscriptions; true as soon as either grants any
     * bit of featureMask.
     */
    public static boolean unlockFeature(Context context, int featureMask) {
        boolean unlock = false;
        UserLicenseInfo.LicenseInfo info = UserLicenseInfo.getLicenseInfo(context);
        // A licence counts only when it is valid, unexpired and not free; it then unlocks if it
        // shares at least one bit with the mask.
        if (info != null && info.isValid() && !info.hasExpired() && !info.isFree()) {
            unlock = (info.getFeatureMask() & featureMask) != 0;
        }

        if (!unlock) {
            // Subscriptions are checked only when the licence didn't unlock; the first item that
            // canUnlock accepts ends the loop.
            Subscription subscribe = AppStorage.readSubscription(context, null);
            if (subscribe.subs != null) {
                for (SubscribeInfo item : subscribe.subs) {
                    if (canUnlock(item, featureMask)) {
                        unlock = true;
                        break;
                    }
                }
            }
        }
        return unlock;
    }

    /**
     * Counts auto-sync feeds for the path when update is true, and with stopService restarts the
     * feed service only if that count is above 0; update false always yields 0.
     */
    public static int updateServicePreference(Context ctx, String feedPath, boolean update, boolean stopService) {
        int updates = 0;
        try {
            if (!TextUtils.isEmpty(feedPath)) {
                // The service is stopped before the feeds are read; if no auto-sync feed is found
                // it is not started again.
                if (stopService) {
                    stopFeedService(ctx);
                }
                ArrayList<FeedProperty> props = FeedStorage.GetFeeds(ctx, null, feedPath, false, false);
                for (FeedProperty prop : props) {
                    if (update && prop.autoSync()) {
                        updates++;
                    }
                }
                if (updates > 0 && stopService) {
                    startFeedService(ctx);
                }
            }
        } catch (Exception e) {
            // A storage failure is logged and the count reached so far is returned.
            LogUtils.LOGD(LOG_TAG, "Failed to update service configuration: " + e.getMessage());
        }

        return updates;
    }
}
