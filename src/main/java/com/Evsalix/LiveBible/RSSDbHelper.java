/*
 * Stores RSS feeds and their items in two SQLite tables, Feed and Item, where each Item row points
 * at its owning Feed row through refid. onCreate builds both tables and their lookup indexes, and
 * onUpgrade drops everything and rebuilds it. The public methods each fetch a database handle,
 * return -1 or null if none is available, and otherwise insert, update, delete or query one of the
 * two tables. Feed rows are written from FeedProperty objects and item rows from parsed
 * RssParser.RssItem objects.
 */
package com.Evsalix.LiveBible;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.Evsalix.LiveBible.util.LogUtils;

public class RSSDbHelper extends SQLiteOpenHelperExt {

	@SuppressWarnings("unused")
    private static final String LOG_TAG = RSSDbHelper.class.getSimpleName();

    /**
     * Column names of the Feed table; COLUMNS lists them in the same order as the CREATE TABLE
     * statement and serves as the default projection for Feed queries.
     */
    public interface RSSColumns {
        public static final String RSS_ID = "_id";
        public static final String RSS_TYPE = "type";
        public static final String RSS_REF = "ref";
        public static final String RSS_TITLE = "title";
        public static final String RSS_SYNC = "sync";
        public static final String RSS_CREATED = "created";
        public static final String RSS_UPDATED = "updated";
        public static final String RSS_SUMMARY = "summary";
        public static final String RSS_IMAGE = "image";
        public static final String RSS_DATA = "data";

        public static final String[] COLUMNS = {
            RSS_ID, RSS_TYPE, RSS_REF, RSS_TITLE, RSS_SYNC, RSS_CREATED,
            RSS_UPDATED, RSS_SUMMARY, RSS_IMAGE, RSS_DATA
        };
    }

    /**
     * Column names of the Item table; refid holds the _id of the Feed row the item belongs to.
     */
    public interface ItemsColumns {
        public static final String ITEMS_ID = "_id";
        public static final String ITEMS_TITLE = "title";
        public static final String ITEMS_DESCR = "descr";
        public static final String ITEMS_LINK = "link";
        public static final String ITEMS_PUBDATE = "pubdate";
        public static final String ITEMS_ENCURL = "enc_url";
        public static final String ITEMS_ENCTYPE = "enc_type";
        public static final String ITEMS_IDATE = "idate";
        public static final String ITEMS_REFID = "refid";

        public static final String[] COLUMNS = {
            ITEMS_ID, ITEMS_TITLE, ITEMS_DESCR, ITEMS_LINK, ITEMS_PUBDATE,
            ITEMS_ENCURL, ITEMS_ENCTYPE, ITEMS_IDATE, ITEMS_REFID
        };
    }

    private static final String TABLE_ITEM = "Item";
    private static final String TABLE_FEED = "Feed";
    /**
     * Passed to the superclass as the schema version; raising it makes onUpgrade run, which
     * discards all stored feeds and items.
     */
    private static final int SCHEMA_VERSION = 1;

    private static final String[] ALL_FEED_COLS = RSSColumns.COLUMNS;
    private static final String[] ALL_ITEM_COLS = ItemsColumns.COLUMNS;

    public RSSDbHelper(String dbName, Context context) {
        super(context, dbName, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All four statements share one try, so a failure stops the rest silently; if creating
        // Feed throws, Item and both indexes are never created.
        try {
            // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so the value insertFeed returns is
            // the id that Item.refid must later hold.
            db.execSQL("CREATE TABLE Feed(_id INTEGER PRIMARY KEY, "
                + "type INTEGER, ref TEXT, title TEXT, sync INTEGER, "
                + "created TEXT, updated TEXT, summary TEXT, "
                + "image TEXT, data TEXT);");
            db.execSQL("CREATE TABLE Item(_id INTEGER PRIMARY KEY, "
                + "title TEXT, descr TEXT, link TEXT, pubdate TEXT, "
                + "enc_url TEXT, enc_type TEXT, idate INTEGER, "
                + "refid INTEGER);");
            // Indexes speed up lookups of a feed by its URL (ref) and of all items belonging to
            // one feed (refid).
            db.execSQL("CREATE INDEX Feed_Indexes ON Feed (ref);");
            db.execSQL("CREATE INDEX Item_Indexes ON Item (refid);");
        } catch (SQLException e) {
            // pass
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading database, which will destroy all old data");

        // Old data is not migrated: every table and index is dropped, then onCreate recreates an
        // empty schema.
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM);
            db.execSQL("DROP INDEX IF EXISTS Item_Indexes");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEED);
            db.execSQL("DROP INDEX IF EXISTS Feed_Indexes");
        } catch (SQLException e) {
            // pass
        }

        onCreate(db);
    }

    /**
     * Calls close() before getWritableDatabase(); any exception, including SQLException, is
     * swallowed and null is returned instead.
     */
    public SQLiteDatabase open() throws SQLException {
        SQLiteDatabase dbWriteInstance = null;
        try {
            close();
            dbWriteInstance = getWritableDatabase();
        } catch (Exception e) {
            // pass
        }

        return dbWriteInstance;
    }

    /**
     * Deletes rows from the Item table (not Feed) and returns the number removed, or -1 without a
     * database; where and selection follow SQLiteDatabase.delete.
     */
    public int deleteContent(String where, String[] selection) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return -1;
        }

        return db.delete(TABLE_ITEM, where, selection);
    }

    /**
     * Same as deleteContent but on the Feed table; item rows whose refid pointed at a deleted feed
     * are left in place.
     */
    public int deleteEntry(String where, String[] selection) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return -1;
        }

        return db.delete(TABLE_FEED, where, selection);
    }

    /**
     * Returns every Feed row with all columns in COLUMNS order, or null without a database.
     */
    public Cursor getAllEntries() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }

        return db.query(TABLE_FEED, ALL_FEED_COLS, null, null, null, null, null);
    }

    /**
     * Returns the new _id, or -1 both when no database is available and when SQLiteDatabase.insert
     * fails.
     */
    public long insertFeed(FeedProperty feed) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(RSSColumns.RSS_TYPE, feed.getType());
        values.put(RSSColumns.RSS_REF, feed.getUrl());
        values.put(RSSColumns.RSS_TITLE, feed.getTitle());
        values.put(RSSColumns.RSS_SYNC, feed.getSync());
        values.put(RSSColumns.RSS_CREATED, feed.getCreated());
        values.put(RSSColumns.RSS_UPDATED, feed.getUpdated());
        values.put(RSSColumns.RSS_SUMMARY, feed.getSummary());
        values.put(RSSColumns.RSS_IMAGE, feed.getImage());
        values.put(RSSColumns.RSS_DATA, feed.getData());

        return db.insert(TABLE_FEED, null, values);
    }

    /**
     * id is the _id of the owning Feed row and is stored as refid.
     */
    public long insertItem(RssParser.RssItem item, long id) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(ItemsColumns.ITEMS_TITLE, item.title);
        values.put(ItemsColumns.ITEMS_DESCR, item.description);
        values.put(ItemsColumns.ITEMS_LINK, item.link);
        values.put(ItemsColumns.ITEMS_PUBDATE, item.pubDate);
        // Without an enclosure both enc_url and enc_type are stored as empty strings rather than
        // NULL.
        String contentType = "";
        if (item.enclosure != null) {
            values.put(ItemsColumns.ITEMS_ENCURL, item.enclosure.url);
            contentType = item.enclosure.type;
        } else {
            values.put(ItemsColumns.ITEMS_ENCURL, "");
        }
        values.put(ItemsColumns.ITEMS_ENCTYPE, contentType);
        values.put(ItemsColumns.ITEMS_IDATE, item.longDate);
        values.put(ItemsColumns.ITEMS_REFID, id);

        return db.insert(TABLE_ITEM, null, values);
    }

    /**
     * A null projection selects every Item column; the where clause takes no bind arguments, so
     * values must already be written into it.
     */
    public Cursor queryContent(String[] projection, String where, String orderBy) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }

        return db.query(TABLE_ITEM, (projection == null) ? ALL_ITEM_COLS : projection,
                where, null, null, null, orderBy);
    }

    /**
     * Feed-table counterpart of queryContent, with the same null-projection and no-bind-argument
     * behaviour.
     */
    public Cursor queryEntry(String[] projection, String where, String orderBy) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }

        return db.query(TABLE_FEED, (projection == null) ? ALL_FEED_COLS : projection,
                where, null, null, null, orderBy);
    }

    /**
     * Runs arbitrary SQL against the readable database; selectArgs fill the ? placeholders in
     * query.
     */
    public Cursor rawQuery(String query, String[] selectArgs) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }

        return db.rawQuery(query, selectArgs);
    }

    /**
     * Returns -1 for an empty URL or a missing database, -2 for an id of 0, and otherwise the
     * number of rows updated.
     */
    public int updateFeed(FeedProperty feed, String where) {
        // a ref always needs to be set
        String url = feed.getUrl();
        if (TextUtils.isEmpty(url)) {
            return -1;
        }

        // the id needs to be set
        long id = feed.getID();
        // The id is required even when the caller passes its own where clause, which then
        // overrides the id match.
        if (id == 0) {
            return -2;
        }

        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return -1;
        }

        // set the condition for where
        if (TextUtils.isEmpty(where)) {
            // Builds the default condition from the id, e.g. a feed with id 7 gives "_id=7".
            StringBuffer buffWhere = new StringBuffer();
            buffWhere.append(RSSColumns.RSS_ID).append("=").append(feed.getID());
            where = buffWhere.toString();
        }

        // Every column is overwritten, so fields left unset in feed replace what was stored
        // before.
        ContentValues values = new ContentValues();
        values.put(RSSColumns.RSS_TYPE, feed.getType());
        values.put(RSSColumns.RSS_REF, feed.getUrl());
        values.put(RSSColumns.RSS_TITLE, feed.getTitle());
        values.put(RSSColumns.RSS_SYNC, feed.getSync());
        values.put(RSSColumns.RSS_CREATED, feed.getCreated());
        values.put(RSSColumns.RSS_UPDATED, feed.getUpdated());
        values.put(RSSColumns.RSS_SUMMARY, feed.getSummary());
        values.put(RSSColumns.RSS_IMAGE, feed.getImage());
        values.put(RSSColumns.RSS_DATA, feed.getData());

        return db.update(TABLE_FEED, values, where, null);
    }

}
