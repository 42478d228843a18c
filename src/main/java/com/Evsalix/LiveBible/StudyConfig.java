/*
 * Holds a study plan's version, title and entries as Gson-exposed fields. fromCursor builds one
 * Entry from a database row whose column order matches the COLUMN_ indices.
 */
package com.Evsalix.LiveBible;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.List;

public class StudyConfig {
    /**
     * Columns for study notes
     */
    static final int COLUMN_ID   = 0;
    /**
     * Indices into the query's columns; fromCursor reads from COLUMN_TIME onward and never reads
     * COLUMN_ID.
     */
    static final int COLUMN_TIME = 1;
    static final int COLUMN_COMPLETE = 2;
    static final int COLUMN_TITLE    = 3;
    static final int COLUMN_REFERENCE = 4;
    static final int COLUMN_LINK      = 5;
    static final int COLUMN_SUMMARY   = 6;
    static final int COLUMN_NOTES     = 7;

    /**
     * time and complete are copied as longs from the row; the text fields stay null unless the row
     * supplies them.
     */
    public static class Entry {
        @Expose
        public long time;
        @Expose
        public long complete;
        @Expose
        public String title;
        @Expose
        public String reference;
        @Expose
        public String link;
        @Expose
        public String summary;
        @Expose
        public String notes;

        public Entry() {
            time = 0;
            complete = 0;
            title = null;
            reference = null;
            link = null;
            summary = null;
            notes = null;
        }
    }

    @Expose
    public String version;
    @Expose
    public String title;
    @Expose
    public List<Entry> entries;

    public StudyConfig() {
        version = null;
        title = null;
        entries = null;
    }

    /**
     * Reads the cursor's current row, moving to the first row only if it has not been positioned
     * yet. A null cursor returns null, and with close set the cursor is closed in finally even
     * when a read throws.
     */
    public static Entry fromCursor(Gson gson, Cursor cursor, boolean close) {
        Entry result = null;
        try {
            if (cursor != null) {
                if (cursor.isBeforeFirst() && !cursor.moveToFirst())
                    return null;
                result = new Entry();
                result.time = cursor.getLong(COLUMN_TIME);
                result.complete = cursor.getLong(COLUMN_COMPLETE);
                result.title = cursor.getString(COLUMN_TITLE);
                result.reference = cursor.getString(COLUMN_REFERENCE);
                result.link = cursor.getString(COLUMN_LINK);
                result.summary = cursor.getString(COLUMN_SUMMARY);
                result.notes   = cursor.getString(COLUMN_NOTES);
            }
        } finally {
            if (close && cursor != null) cursor.close();
        }
        return result;
    }
}
