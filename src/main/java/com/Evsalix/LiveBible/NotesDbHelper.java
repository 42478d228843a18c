/*
 * Stores notes in an SQLite FTS3 virtual table, Notes, whose rows SQLite keeps in the shadow table
 * Notes_content under c0ref-style column names. NoteStorage builds each selection, calls open,
 * then one insert, update, delete or search method, then close; each of these fetches the writable
 * database itself and returns -1 or null when it gets none. onCreate builds the table and an index
 * on the shadow table's reference column, and onUpgrade moves rows from an older Note table into
 * it.
 */
package com.Evsalix.LiveBible;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.Evsalix.LiveBible.util.LogUtils;

import java.util.Calendar;

public class NotesDbHelper extends SQLiteOpenHelperExt {
	private static final String LOG_TAG = "NotesDbHelper";
	private static final String DATABASE_TABLE = "Notes";
	private static final String cDATABASE_TABLE = "Notes_content";
	/**
	 * A value above 2 leads to onUpgrade, whose only steps are for versions below 2.
	 */
	private static final int SCHEMA_VERSION = 2;
	
	/**
	 * docid is the FTS3 row id, not a declared column; the COLUMNS order fixes the cursor
	 * positions NoteStorage reads.
	 */
	public interface NotesColumns {
        public static final String NOTES_ID = "docid";
        public static final String NOTES_REF = "ref";
        public static final String NOTES_TYPE = "type";
        public static final String NOTES_DATE = "date";
        public static final String NOTES_TITLE = "title";
        public static final String NOTES_DESCR = "descr";
        public static final String NOTES_EXTRA = "extra";
        
        public static final String[] COLUMNS = {
        	NOTES_ID, NOTES_REF, NOTES_TYPE, 
        	NOTES_DATE, NOTES_TITLE, NOTES_DESCR, NOTES_EXTRA
        };
    }
	
	// Columns of the FTS3 content table
	public interface ContentsColumns {
        public static final String NOTES_ID = "docid";
        /**
         * FTS3 names each shadow column "c", its position and the declared name, so ref becomes
         * c0ref.
         */
        public static final String NOTES_REF = "c0ref";
        public static final String NOTES_TYPE = "c1type";
        public static final String NOTES_DATE = "c2date";
        public static final String NOTES_TITLE = "c3title";
        public static final String NOTES_DESCR = "c4descr";
        public static final String NOTES_EXTRA = "c5extra";
        
        public static final String[] COLUMNS = {
        	NOTES_ID, NOTES_REF, NOTES_TYPE, NOTES_DATE, 
        	NOTES_TITLE, NOTES_DESCR, NOTES_EXTRA
        };
    }

	private static final String[] ALL_COLS = NotesColumns.COLUMNS;
	private static final String[] ALL_CONTENTS = ContentsColumns.COLUMNS;

	public NotesDbHelper(String matchPath, Context context) {
		super(context, matchPath, null, SCHEMA_VERSION);
	}

	/**
	 * The *Content methods select rows by the FTS3 shadow table's c0ref-style column names, and
	 * write through the FTS3 table so that its full-text index changes with them.
	 */
	public int deleteContent(String selection, String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return -1;
		}
		return db.delete(DATABASE_TABLE, contentSelection(selection), args);
	}

	/**
	 * A selection on the shadow table's columns as one on the FTS3 table; null stays null and
	 * takes every row.
	 */
	private static String contentSelection(String selection) {
		// For example "c0ref LIKE 'GEN 1:1'" becomes "docid IN (SELECT docid FROM Notes_content
		// WHERE c0ref LIKE 'GEN 1:1')".
		return (selection == null) ? null
			: ContentsColumns.NOTES_ID + " IN (SELECT " + ContentsColumns.NOTES_ID + " FROM "
				+ cDATABASE_TABLE + " WHERE " + selection + ")";
	}
	
	public int deleteNotes(String selection, String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return -1;
		}
		// A null selection deletes every row; the result is the number deleted.
		return db.delete(DATABASE_TABLE, selection, args);
	}

	public Cursor getAllContents(String selection, String[] args, String orderBy) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return null;
		}
		// Reads the shadow table directly, so columns come back under their c0ref-style names in
		// ContentsColumns order.
		return db.query(cDATABASE_TABLE, ALL_CONTENTS, selection,
				args, null, null, orderBy);
	}

	public long insertNote(ContentValues values) throws SQLException {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return -1l;
		}
		// insertOrThrow raises SQLException on failure instead of returning -1.
		return db.insertOrThrow(DATABASE_TABLE, null, values);
	}

	public long insertNote(NoteProperty property) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return -1l;
		}
		Calendar c = Calendar.getInstance();
		ContentValues values = new ContentValues();
		values.put(NotesColumns.NOTES_REF, property.toString());
		values.put(NotesColumns.NOTES_TYPE, property.getType());
		// A date of 0 or less becomes the current time in whole seconds, so 90,500 ms is stored as
		// 90; a positive date is stored as given.
		long millSeconds = property.getDate() > 0
			? property.getDate()
			: c.getTimeInMillis() / 1000;
		values.put(NotesColumns.NOTES_DATE, millSeconds);
		values.put(NotesColumns.NOTES_TITLE, property.getTitle());
		values.put(NotesColumns.NOTES_DESCR, property.getDescription());
		return db.insert(DATABASE_TABLE, null, values);
	}

	/**
	 * FTS3 does not enforce these column types; values are stored as given and indexed as text.
	 */
	private static final String CREATE_NOTES_TABLE = new StringBuffer("CREATE VIRTUAL TABLE ")
		.append(DATABASE_TABLE)
		.append(" USING fts3(")
		.append(NotesColumns.NOTES_REF).append(" TEXT, ")
		.append(NotesColumns.NOTES_TYPE).append(" INTEGER, ")
		.append(NotesColumns.NOTES_DATE).append(" INTEGER, ")
		.append(NotesColumns.NOTES_TITLE).append(" TEXT, ")
		.append(NotesColumns.NOTES_DESCR).append(" TEXT, ")
		.append(NotesColumns.NOTES_EXTRA).append(" TEXT")
		.append(");").toString();

	private static final String CREATE_NOTES_INDEX = new StringBuffer("CREATE INDEX ")
		.append(DATABASE_TABLE)
		.append("_Indexes ON ")
		.append(cDATABASE_TABLE)
		.append(" (")
		.append(ContentsColumns.NOTES_REF)
		.append(");").toString();
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQL errors are caught and dropped here, so onCreate does not fail on them.
		try {
			db.execSQL(CREATE_NOTES_TABLE);
			db.execSQL(CREATE_NOTES_INDEX);
		} catch (SQLException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		LogUtils.LOGI(LOG_TAG, "Upgrading Note database");

		// All steps commit together; an SQLException rolls them back, is logged and rethrown. For
		// oldVersion 2 or above nothing runs, and the empty transaction ends unmarked.
		db.beginTransaction();
		try {
			if (oldVersion < 2) {
				db.execSQL(CREATE_NOTES_TABLE);
				db.execSQL(CREATE_NOTES_INDEX);
				db.execSQL("INSERT INTO Notes(ref,date,title,descr) SELECT ref,date,title,descr FROM Note;");
				// MATCH 'user*' is a full-text prefix query: notes with a reference token starting
				// with "user" become type 2, and those still null become type 1 on the next line.
				db.execSQL("UPDATE Notes SET type=CAST('2' AS INTEGER) WHERE ref MATCH 'user*';");
				db.execSQL("UPDATE Notes SET type=CAST('1' AS INTEGER) WHERE type IS NULL;");
				db.execSQL("DROP TABLE IF EXISTS Note;");				
				db.execSQL("DROP INDEX IF EXISTS Note_Indexes;");
                db.setTransactionSuccessful();
			}
		} catch (SQLException e) {
			LogUtils.LOGI(LOG_TAG, "Note database upgrade failed: " + e.getMessage());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	public SQLiteDatabase open() throws SQLException {
		SQLiteDatabase db = null;
		try {
			// A previously opened database is closed first; a failure to open returns null rather
			// than throwing.
			close();
			db = getWritableDatabase();
		} catch (Exception ex) {
			db = null;
		}
		return (db);
	}

	public Cursor searchNotes(String selection, String[] args, String orderBy) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return null;
		}
		// Columns come back in NotesColumns.COLUMNS order; the caller closes the cursor.
		return db.query(DATABASE_TABLE, ALL_COLS, selection, args, null, null, orderBy);
	}

	/**
	 * Works as updateNote below, except that definedSel names shadow columns and is wrapped by
	 * contentSelection, so a null selection updates every row.
	 */
	public int updateContent(NoteProperty property, String definedSel, boolean bContent) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return -1;
		}
		ContentValues values = new ContentValues();
		if (bContent) {
			Calendar c = Calendar.getInstance();
			values.put(NotesColumns.NOTES_REF, property.toString());
			values.put(NotesColumns.NOTES_TYPE, property.getType());
			values.put(NotesColumns.NOTES_DATE, c.getTimeInMillis() / 1000);
		}
 		definedSel = (property.getID() != 0)
 			? ContentsColumns.NOTES_ID + "=" + property.getID()
 			: definedSel;
		values.put(NotesColumns.NOTES_TITLE, property.getTitle());
		values.put(NotesColumns.NOTES_DESCR, property.getDescription());
 		return db.update(DATABASE_TABLE, values, contentSelection(definedSel), null);
	}
	
	public int updateNote(ContentValues values, String selection, String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return -1;
		}
		return db.update(DATABASE_TABLE, values, selection, args);
	}

	public int updateNote(NoteProperty property, String definedSel, boolean bContent) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return -1;
		}
		ContentValues values = new ContentValues();
		// bContent also rewrites reference and type and sets the date to the current time in
		// seconds; title and description are always written.
		if (bContent) {
			Calendar c = Calendar.getInstance();
			values.put(NotesColumns.NOTES_REF, property.toString());
			values.put(NotesColumns.NOTES_TYPE, property.getType());
			values.put(NotesColumns.NOTES_DATE, c.getTimeInMillis() / 1000);
		}
 		// A nonzero id overrides definedSel, so the caller's selection applies only to notes
 		// without an id.
 		definedSel = (property.getID() != 0)
 			? NotesColumns.NOTES_ID + "=" + property.getID()
 			: definedSel;
		values.put(NotesColumns.NOTES_TITLE, property.getTitle());
		values.put(NotesColumns.NOTES_DESCR, property.getDescription());
 		return db.update(DATABASE_TABLE, values, definedSel, null);
	}
}
