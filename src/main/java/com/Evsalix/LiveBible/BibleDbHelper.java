/*
 * Wraps a SQLite file holding verse text in an FTS3 full-text table, opened through the helper
 * base class. Rows are written with insertEntry and read back through either the searchable
 * BookText table or its BookText_content shadow table. The shadow table's column names follow
 * SQLite's c0/c1/c2 naming for FTS3 content. Static helpers check for or remove the database file
 * named by a LookupProperty without opening it. The read and insert methods return null or -1 when
 * getDatabase yields no database, instead of throwing.
 */
package com.Evsalix.LiveBible;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.Evsalix.LiveBible.util.IOUtilities;

import java.io.File;
import java.io.IOException;

public class BibleDbHelper extends SQLiteOpenHelperExt {

    private static final String LOG_TAG = "BibleDbHelper";

    private static final String DATABASE_TABLE = "BookText";

    private static final String BOOKID = "bookid";
    private static final String CHAPTER = "chapter";
    private static final String ENTRY = "entry";
    private static final String[] ALL_COLS = new String[] { BOOKID, CHAPTER, ENTRY };

    private static final int SCHEMA_VERSION = 1;

    /**
     * Shadow table that SQLite creates for the FTS3 table above; it is not created here but exists
     * once onCreate has built BookText.
     */
    private static final String cDATABASE_TABLE = "BookText_content";

    private static final String cDOCID = "docid";
    private static final String cBOOKID = "c0bookid";
    private static final String cCHAPTER = "c1chapter";
    private static final String cENTRY = "c2entry";
    /**
     * docid is the row id shared by the FTS3 table and its content table, so content rows can be
     * matched back to full-text rows.
     */
    private static final String[] ALL_CONTENTS = new String[] { cDOCID, cBOOKID, cCHAPTER, cENTRY };

    public BibleDbHelper(String filename, Context ctx) {
        super(ctx, filename, null, SCHEMA_VERSION);
    }

    public static boolean databaseAvailable(LookupProperty prop) {
        File file = new File(prop.getDbFilename());
        return file.exists();
    }

    public static void deleteDatabase(LookupProperty prop) throws IOException {
        final File dir = Environment.getExternalStorageDirectory();
        // Deletion is skipped, with no error, when external storage is not writable, so the file
        // may still exist after this returns.
        if (dir.canWrite()) {
            String bibleFileName = prop.getDbFilename();
            File file = new File(bibleFileName);
            IOUtilities.safeDeleteFile(file);
        }
    }

    public Cursor getAllContents() {
        final SQLiteDatabase db = getDatabase();
        if (db == null) return null;

        return db.query(cDATABASE_TABLE,
                ALL_CONTENTS,
                null,
                null,
                null,
                null,
                null);
    }

    public Cursor getAllEntries() {
        final SQLiteDatabase db = getDatabase();
        if (db == null) return null;

        return db.query(DATABASE_TABLE,
                ALL_COLS,
                null,
                null,
                null,
                null,
                null);
    }

    public long insertEntry(LookupProperty prop, String verse) {
        final SQLiteDatabase db = getDatabase();
        // -1 matches the value SQLiteDatabase.insert returns on failure, so callers test one
        // sentinel for both cases.
        if (db == null) return -1;

        ContentValues values = new ContentValues();
        values.put(BOOKID, prop.getBookId());
        values.put(CHAPTER, prop.getChapterId());
        values.put(ENTRY, verse);

        return db.insert(DATABASE_TABLE, null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // FTS3 columns are untyped, so the INTEGER and TEXT declarations here do not restrict
            // what is stored.
            db.execSQL("CREATE VIRTUAL TABLE " + DATABASE_TABLE + " USING fts3("
                    + BOOKID + " INTEGER, "
                    + CHAPTER + " INTEGER, "
                    + ENTRY + " TEXT);");
            // The index goes on the content table because FTS3 virtual tables cannot be indexed;
            // it must run after the virtual table is created or BookText_content does not exist
            // yet.
            db.execSQL("CREATE INDEX " + DATABASE_TABLE
                    + "_Indexes ON " + cDATABASE_TABLE + " ("
                    + cBOOKID + ", "
                    + cCHAPTER + ");");
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Only BookText is dropped; dropping an FTS3 table also removes its shadow tables, so
        // onCreate can build them again without name clashes.
        try {
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        } catch (SQLException e) {
            // ignore
        }

        onCreate(db);
    }

    /**
     * Returns null rather than throwing when the database cannot be opened, because every
     * exception from close or getWritableDatabase is swallowed.
     */
    public SQLiteDatabase open() throws SQLException {
        SQLiteDatabase db = null;

        try {
            // Any database already open through this helper is closed before a writable one is
            // requested.
            close();
            db = getWritableDatabase();
        } catch (Exception e) {
            // ignore
        }

        return db;
    }

    public Cursor query(String[] projectionIn, String selection, String sortOrder) {
        final SQLiteDatabase db = getDatabase();
        if (db == null) return null;

        // selection is passed with null arguments, so any values must already be written into the
        // string; a null projection selects bookid, chapter and entry.
        return db.query(DATABASE_TABLE, projectionIn == null ? ALL_COLS : projectionIn, selection, null, null, null, sortOrder);
    }

    public Cursor queryContent(String[] projectionIn, String selection, String sortOrder) {
        final SQLiteDatabase db = getDatabase();
        if (db == null) return null;

        return db.query(cDATABASE_TABLE, projectionIn == null ? ALL_CONTENTS : projectionIn, selection, null, null, null, sortOrder);
    }

    /**
     * Unlike the other readers, this opens the database through getReadableDatabase rather than
     * getDatabase.
     */
    public Cursor rawQuery(String query, String[] selArgs) {
        final SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        return db.rawQuery(query, selArgs);
    }
}
