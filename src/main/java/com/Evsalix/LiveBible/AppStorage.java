/*
 * Resolves app file locations and persists app state as JSON. The external-storage and database
 * path helpers fall back to a hand-built path when the platform call returns null or throws. The
 * read and write methods serialize FeedConfig, StatsTracker and Subscription through UTF-8 JSON
 * streams, using a Gson from GsonCreator. A null File argument selects the default file under the
 * internal files directory. A local file that fails to read or write is deleted, so a later read
 * starts from defaults or from the bundled asset.
 */
package com.Evsalix.LiveBible;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import com.Evsalix.LiveBible.iap.SubscribeInfo;
import com.Evsalix.LiveBible.provider.model.GsonCreator;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.ReflectionUtils;
import com.Evsalix.LiveBible.util.UIUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class AppStorage {

    /**
     * File name that getPackageDBPath appends under the data directory's databases folder.
     */
    private static final String DATABASE_NAME = "appdata.db";

    /**
     * Used both as the local file name under the files directory and as the name of the bundled
     * asset read when no local copy exists.
     */
    public static final String FEED_MANIFEST = "feed_manifest.json";
    /**
     * Default file names that the stats and subscription methods use when given a null File.
     */
    public static final String STATS_TRACKER = "stracker.dat";
    public static final String SUBSCRIBE_MANIFEST = "subscribe.dat";


    private AppStorage() {
        // prevent instantiation.
    }

    /**
     * Resolves path against the internal files directory; the file does not have to exist.
     */
    public static File getApplicationFile(Context context, String path) {
        File dir = context.getFilesDir();
        return new File(dir, path);
    }

    @TargetApi(8)
    public static File getApplicationStorageDirectory(Context context) {

        File extDir = null;
        boolean tryDefaultPath = false;
        if (UIUtils.hasFroyo()) {
            final String extDirObjectMethodName = "getExternalFilesDir";
            final String extDirStrParamMethodName = "";
            // Looked up by reflection on the context, passing the string parameter; a null result
            // sends control to the hand-built path below.
            extDir = (File) ReflectionUtils.tryInvoke(context, extDirObjectMethodName, extDirStrParamMethodName);
            if (extDir == null) {
                tryDefaultPath = true;
            }
        } else {
            tryDefaultPath = true;
        }
        if (tryDefaultPath) {
            // For example, package a.b gives <external root>/Android/data/a.b/files/.
            String filesDir = "/Android/data/" + context.getPackageName() + "/files/";
            return new File(Environment.getExternalStorageDirectory().getPath() + filesDir);
        }

        return extDir;
    }

    public static String getDataDir(Context context) throws Exception {
        // Throws if the package manager cannot find this package; getPackageDBPath catches that.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
    }

    @TargetApi(8)
    public static File getExternalCacheDir(Context context) {
        File dataDir = null;
        boolean tryDefaultPath = false;

        if (UIUtils.hasFroyo()) {
            final String extDirMethodName = "getExternalCacheDir";
            // Same reflective lookup as getApplicationStorageDirectory, with a cache folder in the
            // fallback path.
            dataDir = (File) ReflectionUtils.tryInvoke(context, extDirMethodName);
            if (dataDir == null) {
                tryDefaultPath = true;
            }
        } else {
            tryDefaultPath = true;
        }
        if (tryDefaultPath) {
            String filesDir = "/Android/data/" + context.getPackageName() + "/cache/";
            return new File(Environment.getExternalStorageDirectory().getPath() + filesDir);
        }
        return dataDir;
    }

    @TargetApi(8)
    public static File getExternalStorage(String type) {
        File extStorage = null;
        boolean tryDefaultPath = false;

        if (UIUtils.hasFroyo()) {
            final String extDirMethodName = "getExternalStoragePublicDirectory";
            // Invoked statically on Environment with type as the argument; the fallback puts type
            // directly under the external root, so a type of Music gives <root>/Music.
            extStorage = (File) ReflectionUtils.tryInvokeStatic(Environment.class, extDirMethodName, type);
            if (extStorage == null) {
                tryDefaultPath = true;
            }
        } else {
            tryDefaultPath = true;
        }
        if (tryDefaultPath) {
            return new File(Environment.getExternalStorageDirectory(), type);
        }
        return extStorage;
    }

    @SuppressLint("SdCardPath")
    public static File getPackageDBPath(Context context) {
        StringBuffer buffer = null;
        try {
            buffer = new StringBuffer(getDataDir(context));
            buffer.append("/databases/");
            buffer.append(DATABASE_NAME);
        } catch (Exception ignored) {
            buffer = new StringBuffer("/data/data/");
            buffer.append(context.getPackageName());
            buffer.append("/databases/");
            buffer.append(DATABASE_NAME);
        }
        return new File(buffer.toString());
    }

    public static FeedConfig readFeedConfig(Context context, File file) {
        FeedConfig feed = null;
        if (file == null) {
            file = getApplicationFile(context, FEED_MANIFEST);
        }
        boolean copy = false;
        JsonReader reader = null;
        try {
            Gson gson = GsonCreator.create();

            // without a local copy the bundled asset is read
            InputStream is;
            if (file.exists()) {
                is = IOUtilities.openInput(file.getPath());
            } else {
                // Marks that the asset is being read, so a parse failure does not try to delete a
                // local file that does not exist.
                copy = true;
                is = context.getAssets().open(FEED_MANIFEST);
            }
            reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            feed = gson.fromJson(reader, FeedConfig.class);

        } catch (Exception ignored) {
            // Only a corrupt local copy is deleted, so the next call falls back to the asset; this
            // call returns null.
            if (!copy) {
                IOUtilities.safeDeleteFile(file);
            }
        } finally {
            IOUtilities.closeStream(reader);
        }

        return feed;
    }

    public static StatsTracker readStatsTracker(Context context, File file) {
        StatsTracker tracker = null;
        if (file == null) {
            file = getApplicationFile(context, STATS_TRACKER);
        }

        JsonReader reader = null;
        try {
            Gson gson = GsonCreator.create();

            if (file.exists()) {
                InputStream is = IOUtilities.openInput(file.getPath());

                reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                tracker = gson.fromJson(reader, StatsTracker.class);
            }

        } catch (Exception ignored) {
            // Closes the reader before deleting the file, then clears it so the finally block does
            // not close it a second time.
            IOUtilities.closeStream(reader);
            reader = null;
            IOUtilities.safeDeleteFile(file);
        } finally {
            IOUtilities.closeStream(reader);
            // A missing file, a read failure or a null parse result all yield a fresh
            // StatsTracker, so callers never receive null.
            if (tracker == null) {
                tracker = new StatsTracker();
            }
        }

        return tracker;
    }

    public static Subscription readSubscription(Context context, File file) {
        Subscription subs = null;
        if (file == null) {
            file = getApplicationFile(context, SUBSCRIBE_MANIFEST);
        }

        JsonReader reader = null;
        try {
            // Gson is created only when the file exists; otherwise the defaults are built in the
            // finally block.
            if (file.exists()) {
                Gson gson = GsonCreator.create();
                InputStream is = IOUtilities.openInput(file.getPath());

                reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                subs = gson.fromJson(reader, Subscription.class);
            }
        } catch (Exception ignored) {
            IOUtilities.safeDeleteFile(file);
        } finally {
            IOUtilities.closeStream(reader);

            // Default subscription used when nothing was read, with version 1.0.
            if (subs == null) {
                subs = new Subscription();
                subs.version = "1.0";
                subs.application = "com.example.livebible";
            }

            // Runs even after a successful parse, so a file without a subs entry still yields an
            // empty list.
            if (subs.subs == null) {
                subs.subs = new ArrayList<SubscribeInfo>();
            }
        }

        return subs;
    }

    /**
     * Deletes the local feed copy so the next readFeedConfig reads the bundled asset.
     */
    public static void removeFeedConfig(Context context) {
        File file = AppStorage.getApplicationFile(context, AppStorage.FEED_MANIFEST);
        IOUtilities.safeDeleteFile(file);
    }

    public static boolean writeStatsTracker(Context context, File file, StatsTracker source) {
        boolean result = false;
        if (file == null) {
            file = getApplicationFile(context, STATS_TRACKER);
        }
        JsonWriter writer = null;
        try {
            Gson gson = GsonCreator.create();

            // Opened before any JSON is written; if anything later fails, the partly written file
            // is deleted and false is returned.
            FileOutputStream os = IOUtilities.openOutput(file.getPath(), false);
            writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
            // Two-space indentation keeps the file readable; readStatsTracker parses it either
            // way.
            writer.setIndent("  ");

            gson.toJson(source, StatsTracker.class, writer);
            // Set once serialization returns; the writer is closed afterwards, in the finally
            // block.
            result = true;

        } catch (Exception ignored) {
            IOUtilities.safeDeleteFile(file);
        } finally {
            IOUtilities.closeStream(writer);
        }

        return result;
    }

    /**
     * Mirrors writeStatsTracker for Subscription, defaulting to the subscription file.
     */
    public static boolean writeSubscription(Context context, File file, Subscription source) {
        boolean result = false;
        if (file == null) {
            file = getApplicationFile(context, AppStorage.SUBSCRIBE_MANIFEST);
        }
        JsonWriter writer = null;
        try {
            Gson gson = GsonCreator.create();

            FileOutputStream os = IOUtilities.openOutput(file.getPath(), false);
            writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.setIndent("  ");

            gson.toJson(source, Subscription.class, writer);
            result = true;
        } catch (Exception ignored) {
            IOUtilities.safeDeleteFile(file);
        } finally {
            IOUtilities.closeStream(writer);
        }

        return result;
    }
}
