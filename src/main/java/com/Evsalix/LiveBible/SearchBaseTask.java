package com.Evsalix.LiveBible;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.Evsalix.LiveBible.nativesearch.SearchString;
import com.Evsalix.LiveBible.util.AsyncTask;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.StringAccentRemover;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background search that walks a chapter range one chapter at a time, matches mRegExpr against the
 * accent-stripped text and stores each hit under the "SearchPrefs" keys data<n>, title<n> and
 * desc<n>. searchText and setHandler must be called before execution, or doInBackground fails.
 */
public class SearchBaseTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Log tag for this class.
	 */
	private static final String LOG_TAG = "SearchTask";

	/** Update event. */
	public final static int EVENT_UPDATE = 1;
	/** Result event. */
	public final static int EVENT_RESULT = 2;
	/** Event finish. */
	public final static int EVENT_FINISH = 3;

	/** Default state. */
	public final static int STATE_DONE = 0;
	/** Running state. */
	public final static int STATE_RUNNING = 1;
	/** Stopped state. */
	public final static int STATE_STOPPED = 2;
	/** Cancelled state. */
	public final static int STATE_CANCELLED = 3;

	protected Context mContext = null;
	protected Handler mHandler = null;
	protected int mLanguage = 0;
	protected int mVersion = 0;
	protected BookProperty mBegin = null;
	protected BookProperty mEnd = null;
	protected String mQueryText = null;
	protected String mRegExpr = null;
	protected volatile int mState = 0;

	/**
	 * Constructor.
	 * 
	 * @param c           Application context
	 * @param language    Language index
	 * @param version     Version index
	 * @param begin       Book range start
	 * @param end         Book range end
	 */
	public SearchBaseTask(final Context c, int language, 
	                      int version, BookProperty begin, BookProperty end) {		
		mContext = c;
		mLanguage = language;
		mVersion = version;
		mBegin = begin;
		mEnd = end;
		mState = STATE_DONE;
	}

	@Override
	protected Void doInBackground(Void... parms) {
		int count = 0;
		String temp_data = "";
		SharedPreferences.Editor edit = mContext.getSharedPreferences("SearchPrefs",
			                                        Context.MODE_PRIVATE).edit();
		// Results from an earlier search are wiped, but the wipe only takes effect with the commit
		// in the finally block.
		edit.clear();

		// Book and chapter ids are 1-based here while LookupProperty takes 0-based indexes, so
		// book 1 chapter 1 becomes (0, 0).
		final LookupProperty lp = new LookupProperty(mContext,
			mLanguage,
			mVersion,
			mBegin.getId() - 1,
			mBegin.getStart() - 1,
			0);

		final BibleDbHelper mDbHelper = 
			new BibleDbHelper(lp.getDbFilename(), mContext);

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

			// A null mRegExpr, left when searchText found no words, throws here and the task ends
			// in STATE_STOPPED with zero results.
			Pattern re = Pattern.compile(mRegExpr);
			synchronized (this) {
				if (mState == STATE_DONE) mState = STATE_RUNNING;
			}
			StringBuilder sb = null;
			StringBuilder sb0 = null;
			
			mDbHelper.open();
				
			for (;;) {
				// Loop break 1: cancellation was requested
				if (mState != STATE_RUNNING) break;
					
				String where = "c0bookid = " + 
				lp.getBookId() + " AND c1chapter = " + lp.getChapterId();
				cursor = mDbHelper.queryContent(null, where, "c0bookid");

				// no content for this chapter ends the search
				if (cursor == null) break;

				if (cursor.moveToFirst()) {
					
					int dbColEntryIndex = 
						cursor.getColumnIndexOrThrow("c2entry");
					
					sb = new StringBuilder(
						cursor.getString(dbColEntryIndex));

					// Matching runs on an accent-stripped copy so accented text matches plain
					// input, and offsets are read from the copy too.
					sb0 = new StringBuilder(sb);				
					StringAccentRemover.removeAccents(sb0);				
					Matcher mtcEntry = re.matcher(sb0);

					int start = 0;
					int end = 0;
					int count0 = 0;
					int count1 = 0;
					String br_start = "<sup>";
					String br_end = "</sup>";
					int verse_start = 0;
					int verse_end = 0;
					String tmp_verse = "";
					
					while (mtcEntry.find()) {
						
						// do not exceed the entry length
						// find verse boundaries
						start = Math.max(mtcEntry.start() - 32, 0);
						end = mtcEntry.end();
						// Capping the slice end at length - 1 drops the final character when a
						// match reaches the end of the entry.
						count0 = sb.length() - 1;
						count1 = Math.min(end, count0);
						tmp_verse = sb0.substring(start, count1);
						verse_start = 
							SearchString.searchString(tmp_verse, br_start);
						verse_end = tmp_verse.lastIndexOf(br_end);								

						// The window grows 32 characters at a time toward the chapter start until
						// both markers are present. If <sup> is still absent, the end index is
						// reset so the pair is never taken half found.
						while (start > 0) {
							if (verse_start != -1 && verse_end != -1) break;						
							start = Math.max(start - 32, 0);
							tmp_verse = sb0.substring(start, count1);
							verse_end = tmp_verse.lastIndexOf(br_end);
							verse_start =
								SearchString.searchString(tmp_verse, br_start);
								
							if (verse_start == -1) {
								verse_end = -1;
							}
						}

						// A </sup> at index 0 is treated like no marker at all.
						if (verse_end > 0) {
							
							verse_start = tmp_verse.lastIndexOf(br_start, verse_end);
							
							// The continue statements skip only this match; the outer find() loop
							// goes on.
							if (verse_start < 0) continue;
							if (verse_start >= verse_end) continue;

							verse_start += br_start.length();

							String verse = 
								tmp_verse.substring(verse_start, verse_end).trim();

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
								String title = 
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
				}

				// must release the cursor
				cursor.close();
				cursor = null;

				// stop at the end of the range: the last chapter the version holds of the end book
				if (lp.getBookId() == mEnd.getId() && lp.getChapterId() == lp.getLastChapter()) break;
				
				// Set chapter and book in lp
				if (lp.getChapterId() < lp.getLastChapter()) {
					lp.goNextChapter();
				} 
				else if (lp.goNextBook() == false) break;
			}
		}
		catch(Exception ex) {
			// display the error
			LogUtils.LOGE(LOG_TAG, "Error: " + ex.getMessage());
			// Any failure is logged only; the results found so far are still committed in the
			// finally block.
			mState = STATE_STOPPED;
		}
		finally {
			// Loop break 2: execute the stop request
			if (cursor != null) cursor.close();
			mDbHelper.close();
			// "results" tells the reader how many indexed key triples are valid.
			edit.putInt("results", count);
			edit.commit();
			mHandler.sendEmptyMessage(EVENT_UPDATE);
			// FINISH is delayed 25 ms so the handler processes UPDATE first.
			mHandler.sendEmptyMessageDelayed(EVENT_FINISH, 25);
		}

		return null;
	}

	/**
	 * Current running state.
	 */
	public int getState() { return mState;	}

	/**
	 * The references are dropped after completion, so the task must not be run again.
	 */
	@Override
	protected void onPostExecute(Void param) {
		// clean up
		super.onPostExecute(param);
		mContext = null;
		mHandler = null;
		mBegin = null;
		mEnd = null;
	}

	/**
	 * Find the search matches.
	 *  
	 * @param text         Search term
	 * @param exact_words  Add word boundaries
	 * @param near_words   Consecutive order
	 *
	 */
	public void searchText(String text, boolean exact_words, boolean near_words) {
		// Compile regular expression for words
		Pattern re_word = Pattern.compile("[,; -\\.\\<\\+\\*\\?\\(\\)\\[\\]\\{\\}\\^\\|\\$\\\\]++");
		StringBuilder sb = new StringBuilder();
		StringBuilder sb1 = new StringBuilder();
		String word = "";
		String[] s = re_word.split(text);
		
		// Split returns at least one element, so even empty input builds an expression.
		if (s.length > 0) {
			
			// First character is outside verse spans 
			sb.append("(?i)");			
			sb.append("(");			
			// Both the leading and the trailing context characters are consumed by the match, so a
			// hit at the very start or end of an entry is missed.
			sb.append("(?:[^\\<\\=])");
			sb.append("(?:");

			int idx = 0;
			
			for (String t : s) {
				idx++;

				// In near mode the words form one space-joined phrase in the regex, while the
				// full-text query joins them with NEAR.
				if (near_words == true) {
					sb1.append(t);
					word += t;
				}
				else if (exact_words == true) {
					sb.append(String.format(Locale.ENGLISH, "(\\b%s\\b)", t));
					sb1.append(t);
				}
				else {
					sb.append('(');
					sb.append(t);
					sb.append(')');
					sb1.append(t);
					// A trailing '*' gives the full-text query a prefix match, as the regex
					// alternative is unanchored.
					sb1.append('*');
				}

				if (idx < s.length) {
					if (near_words == true) {
						word += " ";
						sb1.append(" NEAR ");
					}
					else {
						// In the other two modes any one word matches, for example "a|b" in the
						// regex and "a* b*" in the query.
						sb.append('|');
						sb1.append(' ');
					}
				}
			}

			if (near_words == true) {
				// build word based regular expression
				sb.append(String.format(Locale.ENGLISH, "(\\b%s\\b)", word));
			}
			sb.append(")");
			
			// Last character is outside verse spans 
			sb.append("(?:[^>\\=])"); 
			sb.append(")");

			// Set global regular expression
			mRegExpr = sb.toString();
			mQueryText = sb1.toString();
		}
	}	

	/**
	 * Handler is attached by the caller.
	 * 
	 * @param handler message handler
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Set the running state.
	 *
	 * @param state New state
	 */
	public synchronized void setState(int state) {
		mState = state;
	}

}
