/*
 * Keeps the user's notes for verse references in an SQLite database file, UserNotes.lbb, under the
 * app storage, and moves notes from an older binary file, UserNotes.dat, into it. Every public
 * method takes one class-wide lock for its body, so reads, writes and the migration run one at a
 * time across threads. Writes build a selection on docid, or on reference and type, and call a
 * fresh NotesDbHelper that is opened and closed within the call. GetNotesFromFile parses the old
 * format, and UpgradeDbNote feeds its result to NotesDbHelper.insertNote.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The user notes storage engine
 *
 */
public final class NoteStorage {
    private static final String LOG_TAG = "NoteStorage";
	private static final String NOTE_HDR = "Notes 1.0\n";

	/**
	 * Reentrant, so UpgradeDbNote can call GetNotesFromFile and GetNotes while already holding it;
	 * a non-reentrant lock would block there.
	 */
	private static final ReentrantLock rlock = new ReentrantLock();

	public static final String FIELD_ID = "docid";
	public static final String FIELD_REF = "ref";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_TITLE = "title";

	/**
	 * Cursor positions of the columns that NotesDbHelper.searchNotes returns; INDEX_DESCR is 5,
	 * and the extra column at 6 is never read.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_REF = INDEX_ID + 1;
	public static final int INDEX_TYPE = INDEX_ID + 2;
	public static final int INDEX_DATE = INDEX_ID + 3;
	public static final int INDEX_TITLE = INDEX_ID + 4;
	public static final int INDEX_DESCR = INDEX_ID + 5;

	/**
	 * Reads records of three UTF strings (reference, title, description) after the header. A null
	 * init takes every record; an init without a colon is a chapter, so "GEN 1" becomes "GEN 1:"
	 * and matches "GEN 1:5" by prefix but not "GEN 10:1"; an init with a colon must equal the
	 * reference. A null path or a different header gives an empty list.
	 */
	public static ArrayList<NoteProperty> GetNotesFromFile(
		String storagePath, String init, boolean bFullContent) 
	{
		ArrayList<NoteProperty> props = new ArrayList<NoteProperty>();

		rlock.lock();

		long pos = 0;		
		String ref, descr, title;
		if (storagePath != null) 
		{
			RandomAccessFile fs = null;
			try {
				boolean bMulti = false;
				File fileIn = new File(storagePath);
				// The file is opened in "rw" mode, so a missing file is created empty. The header
				// read then throws and null comes back.
				fs = new RandomAccessFile(fileIn, "rw");

				// Check the header
				if (NOTE_HDR.equals(fs.readUTF())) {
					if (init != null) 
					{
						if (!init.contains(":")) {
							init += ":";
							bMulti = true;
						}
					}
					ref = fs.readUTF();
					title = fs.readUTF();
					while (true) 
					{
						descr = fs.readUTF();

						// With init null, bMulti stays false and equals(null) is false, so the
						// init == null test below is what admits every record.
						boolean bLeave = (
							(bMulti && ref.startsWith(init)) ||
							(!bMulti && ref.equals(init)));

						if ((init == null) || bLeave) 
						{
							try {
								// The description was still read so the file pointer moves past
								// it; only the kept value is blanked.
								if (!bFullContent)
									descr = "";
								props.add(new NoteProperty(ref, title, descr));
							} catch (Exception e) {
							}
						}
						
						// The loop stops when the pointer reaches the file length. A truncated
						// record makes readUTF throw, and the read returns null instead of the
						// notes gathered so far.
						pos = fs.getFilePointer();
						// Quit at the end
						if (pos == fileIn.length())
							break;
						ref = fs.readUTF();
						title = fs.readUTF();
					};
				}
			} catch (Exception e) {
				props = null;
			} finally {
				try {
					if (fs != null)
						fs.close();
				} catch (Exception ee) {
				}
			}
		}
		rlock.unlock();
		return props;
	}

    /**
     * Migrates UserNotes.dat when it exists. The old file is deleted only after every insert
     * returned without throwing; if any step throws, the .lbb file is deleted instead and the .dat
     * file stays for the next call.
     */
    public static void UpgradeDbNote(Context context) 
    {
		rlock.lock();
        String dbPath = BookUtils.getAppStorage(context) + "UserNotes.dat";
    	File fNts = new File(dbPath);
    	if (fNts.exists()) {
            String lbbPath = BookUtils.getAppStorage(context) + "UserNotes.lbb";
    		File fDb = new File(lbbPath);
    		// A legacy file that cannot be read whole is kept, and neither database is touched.
    		ArrayList<NoteProperty> notes = GetNotesFromFile(dbPath, null, true);
    		if (notes != null && IOUtilities.ensurePathExists(lbbPath)) {
        		// Need to upgrade
        		NotesDbHelper db = new NotesDbHelper(lbbPath, context);
        		try {
        			db.open();
        			for (NoteProperty note : notes)
        				db.insertNote(note);
        			fNts.delete();
        		} catch (Exception e) {
        			try {
        				if (fDb.exists())
        					fDb.delete();
        			} catch (Exception ee) {}
                     LogUtils.LOGE(LOG_TAG, "UpgradeDbNote Failed:" + e.getMessage(), e);        			
        		} finally {
        			try { db.close(); } catch (Exception e) {}
        		}
    		} else if (notes != null) {
                 // Make a backup of the current notes database
                 String dbBak = BookUtils.getAppStorage(context) + "UserNotes.lbb";
                 dbBak = dbBak.replaceFirst(".lbb", ".bak");
                 File bakFile = new File(dbBak);
                 // Reached when the old notes were read but the .lbb path could not be ensured; an
                 // existing .bak is never overwritten, so only the first copy is kept.
                 if (!bakFile.exists()) {
	                FileInputStream is = null; FileOutputStream os = null;
	                try {
	            		is = IOUtilities.openInput(lbbPath);
	            		os = IOUtilities.openOutput(dbBak, false);
	            		IOUtilities.copy(is, os);
	            		// Closed before the verifying read so the copy is complete on disk when
	            		// GetNotes opens the database.
	            		IOUtilities.closeStream(is);
	                   	IOUtilities.closeStream(os);
	                   	// Now verify by reading
	                   	NoteStorage.GetNotes(context, "GEN 1:1",  false);
	                } catch (Exception e) {
	                    LogUtils.LOGE(LOG_TAG, "UpgradeDbNote Failed:" + e.getMessage(), e);	                    
	                } finally {
	                	if (is != null)
	                		IOUtilities.closeStream(is);
	                	if (os != null)
	                		IOUtilities.closeStream(os);
	                }
                 }
    		}
    	}
		rlock.unlock();
    }
	
	/**
	 * Returns the new row id; it stays 0 when value is null, the path cannot be ensured or the
	 * insert throws (logged), and is -1 when no database opens or the insert fails.
	 */
	public static long SaveNote(Context context, NoteProperty value) throws IOException {
		long retv = 0L;

		rlock.lock();
        String dbPath = BookUtils.getAppStorage(context) + "UserNotes.lbb";
        if (IOUtilities.ensurePathExists(dbPath)) {
	        NotesDbHelper db = new NotesDbHelper(dbPath, context);
	    	try {
	    		if (value != null) {
	    			db.open();
	    			retv = db.insertNote(value);
	    		}
	    	} catch (Exception e) {
				LogUtils.LOGE(LOG_TAG, "SaveNote failed:" + e.getMessage(), e);
	    	} finally {
	    		try { db.close(); } catch (Exception e) {}
	    	}
        }
		rlock.unlock();
		return retv;
	}

	/**
	 * Rewrites only title and description (bContent is false) and returns the number of rows
	 * changed. A nonzero id selects by docid; otherwise the reference string and type select.
	 */
	public static int ReplaceNote(Context context, NoteProperty value) throws IOException {
		int retv = 0;
		
		rlock.lock();
        String dbPath = BookUtils.getAppStorage(context) + "UserNotes.lbb";
        if (IOUtilities.ensurePathExists(dbPath)) {
	        NotesDbHelper db = new NotesDbHelper(dbPath, context);
	    	try {
	    		if (value != null) {
	    			db.open();
	    			// Quotes are doubled so the reference stays a SQL literal
	    			String item = value.toString().replace("'", "''");
	    			String sel = (value.getID() != 0) 
	    				? new StringBuffer(FIELD_ID)
	    					.append("=").append(value.getID()).toString()
	    				: new StringBuffer(FIELD_REF)
	    					.append(" LIKE '").append(item).append("' AND ")
	    					.append(FIELD_TYPE)
	    					.append(" LIKE '").append(value.getType()).append("'").toString();
	    			retv = db.updateNote(value, sel, false);
	    		}
	    	} catch (Exception e) {
				LogUtils.LOGE(LOG_TAG, "ReplaceNote failed:" + e.getMessage(), e);
	    	} finally {
	    		try { db.close(); } catch (Exception e) {}
	    	}
        }
		rlock.unlock();
		return retv;
	}

	/**
	 * A null value throws inside the try, which is logged, and 0 comes back.
	 */
	public static int DeleteNote(Context context, NoteProperty value) throws IOException {
		int retv = 0;

		rlock.lock();
        String dbPath = BookUtils.getAppStorage(context) + "UserNotes.lbb";
        if (IOUtilities.ensurePathExists(dbPath)) {
	        NotesDbHelper db = new NotesDbHelper(dbPath, context);
	    	try {
				// Quotes are doubled so the reference stays a SQL literal
				String item = value.toString().replace("'", "''");
				String sel = (value.getID() != 0) 
					? new StringBuffer(FIELD_ID).append("=").append(value.getID()).toString()
					: new StringBuffer(FIELD_REF)
						.append(" LIKE '").append(item).append("' AND ")
						.append(FIELD_TYPE)
						.append(" LIKE '").append(value.getType()).append("'").toString();
	    		db.open();
	    		retv = db.deleteNotes(sel, null);
	    	} catch (Exception e) {
				LogUtils.LOGE(LOG_TAG, "DeleteNote failed:" + e.getMessage(), e);
	    	} finally {
	    		try { db.close(); } catch (Exception e) {}
	    	}
        }
		rlock.unlock();
		return retv;
	}

	/**
	 * Returns notes ordered by date, then reference. A missing database file gives an empty list
	 * without creating one, an empty init selects every note, and a failure partway keeps the rows
	 * already collected.
	 */
	public static ArrayList<NoteProperty> GetNotes(
		Context context, String init, boolean bFullContent)
	{
		rlock.lock();
		// Read from device storage
		ArrayList<NoteProperty> props = new ArrayList<NoteProperty>();

		// App-specific storage path of the notes file
        String dbPath = BookUtils.getAppStorage(context) + "UserNotes.lbb";
        if (new File(dbPath).exists())
        {
        	int date, type;
        	String ref, title, descr;
        	Cursor cursor = null;
            NotesDbHelper db = new NotesDbHelper(dbPath, context);
	    	try {
		    	String sel = null;
		    	if (!TextUtils.isEmpty(init)) {
		    		// Quotes are doubled so the reference stays a SQL literal
		    		String arg = init.replace("'", "''");
		    		// "GEN 1:1-3" matches that range exactly; "GEN 1:1" matches the verse or any
		    		// range starting at it, such as "GEN 1:1-4"; "GEN 1" matches every reference
		    		// in the chapter. SQLite LIKE ignores ASCII case, and "%%" acts as one "%".
		    		if (init.contains(":")) {
		    			if (init.contains("-"))
		    				sel = new StringBuffer(FIELD_REF)
		    					.append(" LIKE '").append(arg).append("'").toString();
		    			else
		    				sel = new StringBuffer(FIELD_REF)
		    					.append(" LIKE '").append(arg).append("' OR ")
		    					.append(FIELD_REF)
		    					.append(" LIKE '").append(arg).append("-%%'").toString();
		    		} else {
		    			sel = new StringBuffer(FIELD_REF)
                        .append(" LIKE '").append(arg).append(":%%'").toString();
		    		}
		    	}
		    	
		    	db.open();
		    	String orderBy = new StringBuffer(FIELD_DATE).append(",").append(FIELD_REF).toString();
		    	cursor = db.searchNotes(sel, null, orderBy);
                if (cursor.moveToFirst()) {
                	do {
                        // Columns follow the NotesColumns order
                    	int idx = INDEX_ID;
                    	int id = cursor.getInt(idx++);
                    	ref = cursor.getString(idx++);
                    	type = cursor.getInt(idx++);
                    	date = cursor.getInt(idx++);
                    	title = cursor.getString(idx++);
                    	// Without full content the description column is skipped and stays "".
                    	descr = bFullContent
                    		? cursor.getString(idx++)
                    		: "";
                		NoteProperty prop = new NoteProperty(ref, title, descr);
                    	// The id lets ReplaceNote and DeleteNote later select this row by docid.
                    	prop.setID(id);
                		prop.setType(type);
                		prop.setDate(date);
                    	props.add(prop);
                    }
                    while (cursor.moveToNext());
                }
	    	} catch (Exception e) {
				LogUtils.LOGE(LOG_TAG, "GetNotes from DB failed:" + e.getMessage(), e);
	    	} finally {
	    		if (cursor != null)
	    			try { cursor.close(); } catch (Exception e) {}
	    		try { db.close(); } catch (Exception e) {}
	    	}
        }
        rlock.unlock();
		return props;
	}
}
