/*
 * Holds one book entry: its name, abbreviation, id, first and last chapter, an optional list
 * position and an optional full name. The first constructor leaves position at -1 and the first
 * two leave fullName empty. Equality and hashing use only the name, id and chapter range, so two
 * entries with different full names or positions still match.
 */
package com.Evsalix.LiveBible;

public class BookProperty {

	/**
	 * Starts empty so entries built without a full name return "" rather than null from
	 * getFullName.
	 */
	private String fullName = "";
	private String bookName;
	private String bookAbbr;
	private int bookId;
	private int chapStart;
	private int chapEnd;
	private int position;

	public BookProperty(String name, String abbr, int id, int chapStart,
			int chapEnd) {
		bookName = name;
		bookAbbr = abbr;
		bookId = id;
		this.chapStart = chapStart;
		this.chapEnd = chapEnd;
		// A position of -1 marks an entry with no position; BookPropertyAdapter then shows the
		// abbreviation and sets no coloured background.
		position = -1;
	}

	public BookProperty(String name, String abbr, int id, int chapStart,
			int chapEnd, int position) {
		bookName = name;
		bookAbbr = abbr;
		bookId = id;
		this.chapStart = chapStart;
		this.chapEnd = chapEnd;
		this.position = position;
	}

	public BookProperty(String fullName, String name, String abbr, int id,
			int chapStart, int chapEnd, int position) {
		this.fullName = fullName;
		bookName = name;
		bookAbbr = abbr;
		bookId = id;
		this.chapStart = chapStart;
		this.chapEnd = chapEnd;
		this.position = position;
	}

	public String getName() {
		return bookName;
	}

	public String getAbbreviation() {
		return bookAbbr;
	}

	public int getStart() {
		return chapStart;
	}

	public int getEnd() {
		return chapEnd;
	}

	public int getId() {
		return bookId;
	}

	public int getPosition() {
		return position;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof BookProperty))
			return false;
		BookProperty compareProp = (BookProperty) o;
		// bookName is compared by content. fullName, bookAbbr and position are ignored.
		// hashCode uses the same fields, so hash-based collections follow this equality.
		if ((bookName == null ? compareProp.bookName == null : bookName.equals(compareProp.bookName))
				&& (compareProp.bookId == bookId)
				&& (compareProp.chapStart == chapStart)
				&& (compareProp.chapEnd == chapEnd)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Standard 31-multiplier combination. For example, with a null name, id 2 and chapters 1
		// to 5, the result is 31*(31*(31*0+2)+1)+5 = 1958.
		int result = bookName == null ? 0 : bookName.hashCode();
		result = 31 * result + bookId;
		result = 31 * result + chapStart;
		result = 31 * result + chapEnd;
		return result;
	}
}
