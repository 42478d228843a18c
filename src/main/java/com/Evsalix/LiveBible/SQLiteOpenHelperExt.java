/*
 * Lets a SQLiteOpenHelper keep its database at any file path. The constructor gives the base class
 * a ContextWrapper whose path and open methods all resolve to the given full path, while the base
 * class itself sees only the file name. Whichever of onConfigure or onOpen runs first caches the
 * database and sets its journal mode to DELETE. close clears that cache, so the next open repeats
 * the step.
 */
package com.Evsalix.LiveBible;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.UIUtils;

import java.io.File;

public abstract class SQLiteOpenHelperExt extends SQLiteOpenHelper {

	/**
	 * Ignores the name passed to each method; every lookup goes to mPath.
	 */
	public static class ExternalDBWrapper extends ContextWrapper {
		private String mPath;

		public ExternalDBWrapper(Context arg0, String path) {
			super(arg0);
			this.mPath = path;
			ensurePathCreate();
		}

		@Override
		public boolean deleteDatabase(String name) {

			File f = getDatabasePath(name);
			if (f.exists()) {
				IOUtilities.safeDeleteFile(f);
			}
			// Reports true when the file is gone, including when it never existed.
			return !f.exists();

		}

		protected void ensurePathCreate() {

			File f = new File(mPath).getParentFile();
			if (!f.exists()) {
				f.mkdirs();
			}

		}

		@Override
		public File getDatabasePath(String name) {
			return new File(mPath);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
			// The mode argument is not used.
			return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler handler) {
			ensurePathCreate();
			// On older platforms this falls back to the three-argument overload, which drops the
			// error handler.
			return UIUtils.hasHoneycomb() ? SQLiteDatabase.openOrCreateDatabase(mPath, factory, handler) : this.openOrCreateDatabase(name, mode, factory);

		}
	}

	public static String getNamePart(String name) {

		// For "/sdcard/db/bible.db" the last slash is at 10, giving "bible.db"; "/x.db" has its
		// slash at 0 and is returned unchanged.
		int lDx = name.lastIndexOf('/');

		if (lDx > 0)
			return new StringBuffer(name.substring(++lDx, name.length())).toString();

		return name;
	}

	public static void safeCloseCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// Ignore error
			}
		}
	}

	private final Context mContext;
	private SQLiteDatabase mDatabase;
	private final String mName;

	public SQLiteOpenHelperExt(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// The full path goes to the wrapper and the bare file name to the base class.
		super(new ExternalDBWrapper(context, name), getNamePart(name), factory, version);
		mContext = context;
		mName = name;
	}

	@Override
	public synchronized void close() {
		super.close();
		mDatabase = null;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void commitPendingJournal(SQLiteDatabase db) {

		Cursor cursor = null;
		try {
			db.beginTransaction();
			cursor = db.rawQuery("PRAGMA journal_mode=DELETE", null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			db.setTransactionSuccessful();

		} catch (SQLException e) {
			// A failure is only logged, and opening continues.
			LogUtils.LOGE("DBHelper", "Pending Journal failed", e);
		} finally {
			db.endTransaction();
			safeCloseCursor(cursor);
		}
	}

	protected Context getContext() {
		return mContext;
	}

	protected SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	public String getName() {
		return mName;
	}

	public boolean isOpen() {
		return mDatabase != null && mDatabase.isOpen();
	}

	public boolean isReadOnly() {
		return mDatabase != null && mDatabase.isReadOnly();
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		// The null check limits the journal step to the first callback after each open or close.
		if (mDatabase == null) {
			mDatabase = db;
			commitPendingJournal(db);
		}

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		if (mDatabase == null) {
			mDatabase = db;
			commitPendingJournal(db);
		}
	}
}
