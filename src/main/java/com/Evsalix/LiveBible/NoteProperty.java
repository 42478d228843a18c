/*
 * Parses a passage reference once, when the object is built, into a book token, a chapter and a
 * verse range. Callers set the title, description, id, type and date afterwards. The static
 * helpers look up the book token in two string-array resources and put 0-based book and chapter
 * numbers into a Bundle, which notifyPassageReference sends to a Handler. A reference the pattern
 * cannot read keeps chapter and verses at 0, and the helpers treat chapter 0 as no passage.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A note, bookmark or history entry, keyed by its passage reference ("GEN 3:16-18", "JOH 3",
 * "user 03052024:101520", or a plan reference such as "Genesis 1-3").
 */
public class NoteProperty {

	public static final int TYPE_VERSE_NOTE = 1;
	public static final int TYPE_USER_NOTE = 2;
	public static final int TYPE_BOOKMARK = 3;

	/** book, chapter, optional begin verse, optional end verse */
	private static final Pattern REFERENCE = Pattern.compile("^\\s*(\\S+)\\s+(\\d+)(?::(\\d+)(?:-(\\d+))?)?");

	private final String mRef;
	private String mTitle;
	private String mDescription;
	private String mBook = "";
	private int mChapter;
	private int mBegVerse;
	private int mEndVerse;
	private int mId;
	private int mType;
	private int mDate;

	public NoteProperty(String ref, String title, String descr) {
		// A null reference becomes empty, so toString never returns null and the parsing below
		// needs no null check.
		mRef = ref == null ? "" : ref;
		mTitle = title;
		mDescription = descr;
		String trimmed = mRef.trim();
		int space = trimmed.indexOf(' ');
		// The book is the first space-separated token, or the whole reference when it has no
		// space; it is set even when the pattern later fails.
		mBook = space > 0 ? trimmed.substring(0, space) : trimmed;
		Matcher m = REFERENCE.matcher(trimmed);
		if (m.find()) {
			try {
				mChapter = Integer.parseInt(m.group(2));
				if (m.group(3) != null) {
					mBegVerse = Integer.parseInt(m.group(3));
					// A single verse gives a one-verse range: "GEN 3:16" yields 16 to 16, and "GEN
					// 3:16-18" yields 16 to 18. Without a colon both stay 0, so "Genesis 1-3"
					// reads as chapter 1 with no verses.
					mEndVerse = m.group(4) != null ? Integer.parseInt(m.group(4)) : mBegVerse;
				}
			} catch (NumberFormatException e) {
				mChapter = 0;
				mBegVerse = 0;
				mEndVerse = 0;
			}
		}
		mType = "user".equals(mBook) ? TYPE_USER_NOTE : TYPE_VERSE_NOTE;
	}

	public String getBook() {
		return mBook;
	}

	public int getChapter() {
		return mChapter;
	}

	public int getBegVerse() {
		return mBegVerse;
	}

	public int getEndVerse() {
		return mEndVerse;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public int getID() {
		return mId;
	}

	public void setID(int id) {
		mId = id;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getDate() {
		return mDate;
	}

	public void setDate(int date) {
		mDate = date;
	}

	@Override
	public String toString() {
		return mRef;
	}

	/**
	 * Finds the book of a reference, by its code (first token of array_bookquery) or by its
	 * English name (array_booklist_val, spaces ignored), and fills book (0-based index),
	 * chapter (0-based), and bverse/everse when the reference names verses.
	 */
	public static boolean extractPassageReference(Context context, String ref, Bundle out) {
		if (ref == null) {
			return false;
		}
		NoteProperty note = new NoteProperty(ref, null, null);
		// Chapter 0 means the pattern failed or a number overflowed, so there is nothing to open.
		if (note.getChapter() <= 0) {
			return false;
		}
		int book = findBook(context, note.getBook());
		if (book < 0) {
			return false;
		}
		out.putInt("book", book);
		// The Bundle chapter is 0-based while the verses stay as written: "JOH 3:16" gives chapter
		// 2, bverse 16 and everse 16, plus the book's array index.
		out.putInt("chapter", note.getChapter() - 1);
		if (note.getBegVerse() > 0) {
			out.putInt("bverse", note.getBegVerse());
			out.putInt("everse", note.getEndVerse());
		}
		return true;
	}

	public static void notifyPassageReference(Context context, int what, Handler handler, String ref) {
		Bundle bundle = new Bundle();
		if (extractPassageReference(context, ref, bundle) && handler != null) {
			Message msg = handler.obtainMessage(what);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	private static int findBook(Context context, String book) {
		String[] queries = context.getResources().getStringArray(R.array.array_bookquery);
		for (int i = 0; i < queries.length; i++) {
			// Only the first whitespace-separated token of each query entry counts as the code,
			// and it is compared without case.
			String code = queries[i].split("\\s+")[0];
			if (code.equalsIgnoreCase(book)) {
				return i;
			}
		}
		// Names are tried only when no code matched. Spaces are removed because the book token
		// ends at the first space, so a multi-word name matches only when written run together.
		String[] names = context.getResources().getStringArray(R.array.array_booklist_val);
		for (int i = 0; i < names.length; i++) {
			if (names[i].replace(" ", "").equalsIgnoreCase(book)) {
				return i;
			}
		}
		return -1;
	}
}
