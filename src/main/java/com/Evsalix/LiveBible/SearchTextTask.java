package com.Evsalix.LiveBible;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import com.Evsalix.LiveBible.nativesearch.SearchString;
import com.Evsalix.LiveBible.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-text variant: the database MATCH finds rows and returns byte offsets, so the regex scan is
 * not needed.
 */
public class SearchTextTask extends SearchBaseTask {

	/**
	 * Log tag for this class.
	 */
	private static final String LOG_TAG = "SearchTextTask";

	/**
	 * Constructor.
	 * 
	 * @param c            Application context
	 * @param language     Language index
	 * @param version      Version index
	 * @param begin        Book range start
	 * @param end          Book range end
	 */
	public SearchTextTask(final Context c, int language, 
	                      int version, BookProperty begin, BookProperty end) {
		super(c, language, version, begin, end);
	}

	/**
	 * One match entry of the full text offsets.
	 */
	private class OffsetInfo {
		public int bookId;
		public int chapterId;
		public int byteOffset;
		public int charOffset;
		public int length;
	}

	/**
	 * Build offset info list. Convert offset values to character positions.
	 * 
	 * @param offsets     Offset data received from the database
	 * @param blob        Blob data received from the database
	 * 
	 * @return offset list, or an empty list on error.
	 */
	private List<OffsetInfo> buildOffsetInfo(String offsets, byte[] blob) {
		List<OffsetInfo> arr = new ArrayList<OffsetInfo>();
		// offsets() yields groups of four integers per hit. Only bookId, chapterId, byteOffset and
		// length are read from them; charOffset is computed here.
		String[] offList = offsets.split(" ");
		int[] offset_values = new int[offList.length];
		
		try {
			for (int i = 0; i < offList.length; i++) {
				offset_values[i] = Integer.parseInt(offList[i]);
			}

			int byteoffset = 0; 
			int charoffset = 0;

			// A count that is not a multiple of 4 throws on index access, and the whole list is
			// then cleared.
			for (int i = 0; i < offList.length; i += 4) {
				OffsetInfo info = new OffsetInfo();
				info.bookId = offset_values[i];
				info.chapterId = offset_values[i + 1];
				info.byteOffset = offset_values[i + 2];
				info.length = offset_values[i + 3];
				// Each conversion starts from the previous hit's position, which avoids rescanning
				// from zero but needs the offsets in ascending order.
				charoffset = utf8CharOffset(blob, info.byteOffset, byteoffset, charoffset);
				info.charOffset = charoffset;
				byteoffset = info.byteOffset;
				arr.add(info);
			}
		}
		catch (Exception e) {
			arr.clear();
		}

		return arr;
	}

	/**
	 * Convert byte offset to character offset.
	 * 
	 * @param blob        Blob data received from the database
	 * @param byteoffset  Target byte offset
	 * @param byteoffset0 Byte offset to start from
	 * @param charoffset  Character offset at the start byte offset
	 * 
	 * @return character offset at the target byte offset
	 * 
	 * @exception ArrayIndexOutOfBoundsException an index is out of range
	 */
	private int utf8CharOffset(byte[] blob, int byteoffset, 
	                           int byteoffset0, int charoffset) throws ArrayIndexOutOfBoundsException {

		// A target of exactly blob.length is allowed and means the end of the text.
		if (byteoffset > blob.length || byteoffset0 > blob.length) {			
			throw new ArrayIndexOutOfBoundsException("Invalid index");
		}

		int index = byteoffset0;
		// Each lead byte counts as one character. For example, bytes C3 A9 41 at target 3 give
		// character offset 2.
		while (index < byteoffset) {
			if ((blob[index] & 0xe0) == 0xc0) {
				index += 2;				
			}
			else if ((blob[index] & 0xf0) == 0xe0) {
				index += 3;
			}
			else if ((blob[index] & 0xf8) == 0xf0) {
				index += 4;
			}
			else if ((blob[index] & 0xfc) == 0xf8) {
				index += 5;
			}
			else if ((blob[index] & 0xfc) == 0xfc) {
				index += 6;
			}
			else {
				index++;
			}

			charoffset++;
		}

		return charoffset;
	}

	@Override
	protected Void doInBackground(Void... parms) {
		SharedPreferences pref = 
			mContext.getSharedPreferences("SearchPrefs",
				  Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();

		final LookupProperty lp = new LookupProperty(mContext,
			mLanguage,
			mVersion,
			mBegin.getId() - 1,
			mBegin.getStart() - 1,
			0);

		final BibleDbHelper mDbHelper = 
			new BibleDbHelper(lp.getDbFilename(), mContext);
			
		String temp_data = "";
		int count = 0;
		StringBuilder sb = null;
		Cursor cursor = null;
			
		try {
			
			Message msg = mHandler.obtainMessage();
			msg.what = EVENT_RESULT;
				
			Bundle bundle = new Bundle();
			bundle.putString(
				"pmsg",
				mContext.getString(R.string.title_progress_search));

			msg.setData(bundle);
			mHandler.sendMessage(msg);

			synchronized (this) {
				if (mState == STATE_DONE) mState = STATE_RUNNING;
			}
			String[] dbColumnNames = {"bookid", "chapter", "entry", "offsets(BookText)"};
			mDbHelper.open();
			
			cursor = mDbHelper.query(dbColumnNames, 
				String.format(
					Locale.ENGLISH,
					"entry MATCH '%s' AND (bookid >= %d AND bookid <= %d)",
					mQueryText != null ? mQueryText.replace("'", "''") : null, // search term
					mBegin.getId(),  // book id range start
					mEnd.getId()), // book id range end
					"bookid");

			boolean hasRow = cursor.moveToFirst();
			
			for (;;) {

				// Loop break 1: cancellation can be assigned here
				if (mState != STATE_RUNNING) break; 

				if (hasRow) {
					
					// Database columns
					int bookid = cursor.getInt(0);
					int chapter = cursor.getInt(1);

					sb = new StringBuilder(cursor.getString(2));
					List<OffsetInfo> offsetArray = 
						buildOffsetInfo(cursor.getString(3), cursor.getBlob(2));

					// The database ids are 1-based, hence the -1 before they go to LookupProperty.
					lp.SetProperties(lp.getVersion(), bookid - 1, chapter - 1, 0);
					int start = 0;
					int end = 0;
					int count1 = 0;
					String tmp_verse = "";
										
					for (OffsetInfo info : offsetArray) {					

						// do not exceed the entry length
						// find verse boundaries (identify and construct verse link)
						start = Math.max(info.charOffset - 32, 0);
						// The byte length is used as a character count here, so multibyte matches
						// make the window slightly longer.
						end = Math.min(info.charOffset + info.length, sb.length() - 1);
						tmp_verse = sb.substring(start, end);
						String br_end = "</sup>";
						count1 = tmp_verse.lastIndexOf(br_end);
						if (SearchString.searchString(tmp_verse, "<sup>") == -1) {
							count1 = -1;
						}

						while (start > 0 && count1 == -1) {
							
							start -= 32;
							start = Math.max(start, 0);
							tmp_verse = sb.substring(start, end);
							
							count1 = tmp_verse.lastIndexOf(br_end);
							String br_start = "<sup>";												
							
							if (SearchString.searchString(tmp_verse, br_start) == -1) {
								count1 = -1;
							}
						}

						if (count1 > 0) {

							String br_start = "<sup>";
							int count2 = tmp_verse.lastIndexOf(br_start, count1);
							// A <sup> at index 0 is accepted, as in the base task.
							if (count2 < 0) continue;
							if (count2 >= count1) continue;

							String verse = tmp_verse.substring(count2 + br_start.length(), count1).trim();

							// process verse link
							tmp_verse = IBibleProvider.getVerseText(sb, "lbb://" + verse, true);

							// verse link
							String link = String.format(
								Locale.ENGLISH,
								"%s %d:%s",
								lp.getBookName(),
								lp.getChapterId(),
								verse);

							// do not duplicate a verse
							if (link.compareTo(temp_data) != 0) {

								temp_data = link;

								// title										
								final String title = 
									String.format(
										Locale.ENGLISH,
										"%s %d:%s",
										lp.getFullBookName(),
										lp.getChapterId(),
										verse);
										
								// Write data to the 3 keys
								edit.putString(
									String.format(
										Locale.ENGLISH, "data%d", count), link);

								edit.putString(
									String.format(
										Locale.ENGLISH, "title%d", count), title);

								edit.putString(
									String.format(
										Locale.ENGLISH, "desc%d", count), tmp_verse);

								// send new count to activity
								count++;

								// update progress
								msg = mHandler.obtainMessage();
								msg.what = EVENT_RESULT;
								bundle = new Bundle();
					
								bundle.putString(
									"pmsg",
									String.format(Locale.ENGLISH, "%s\n[%d]",
									              mContext.getString(R.string.title_progress_search),
									              count));

								msg.setData(bundle);

								mHandler.sendMessage(msg);
							}
						}							
					}

					hasRow = cursor.moveToNext();
				}

				// Loop break 2: no more data in cursor or result limit reached
				if (!hasRow || count >= 1000) {
					mState = STATE_DONE;
					break;
				}
			}
		}
		catch(Exception ex) {
			// display the error
			LogUtils.LOGE(LOG_TAG, "Error: " + ex.getMessage());
			mState = STATE_STOPPED;
		}
		finally {
			
			// execute the stop request
			if (cursor != null) cursor.close();
			mDbHelper.close();
			edit.putInt("results", count);
			edit.commit();
			mHandler.sendEmptyMessage(EVENT_UPDATE);
			mHandler.sendEmptyMessageDelayed(EVENT_FINISH, 25);
		}

		return null;
	}
	
}
