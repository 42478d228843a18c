/*
 * Holds a reading position as language, version, book, chapter and mode indexes, and derives from
 * it the book's chapter range, display names, storage file paths and a web URL. SetProperties,
 * goNextBook and goPreviousBook all follow the same sequence. First processBookException clamps or
 * skips the book index. Then the BookProperty for that index is loaded from BookUtils. Last,
 * processException may narrow its chapter range for certain language and version pairs. Chapter
 * navigation moves indexChapter within the BookProperty's start and end, while book navigation
 * crosses books and resets the chapter. NewProperty builds a fresh instance from the indexes,
 * which reruns SetProperties against the same context.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public final class LookupProperty {
    /**
     * Source of every resource array, format string and BookUtils lookup, so each derived value
     * depends on it being set.
     */
    private Context context = null;
    /**
     * Set at the end of SetProperties from array_language_val at the already clamped language
     * index.
     */
    private String language = null;
    /**
     * Loaded lazily on the first getFullBookName call and reused after that.
     */
    private String bookList[] = null;
    /**
     * Shared lazy cache of array_booklist_val, filled by whichever of getBookUrl or
     * getFullVerseBookName runs first.
     */
    private String bookListVerse[] = null;

    private BookProperty bookProp = null; // properties of the current book
    private int indexLanguage = 0; // store language
    private int indexVersion = 0;  // store version
    private int indexBook = 0;     // store book
    private int indexChapter = 0;  // chapter index (0-based)
    private int indexMode = 0;     // mode, 0..2

    public LookupProperty(Context context) {
        this.context = context;
        SetProperties(0, 0, 0, 0, 0);
    }

    public LookupProperty(Context context, int indexLanguage, int indexVersion, int indexBook, int indexChapter, int indexMode) {
        this.context = context;
        SetProperties(indexLanguage, indexVersion, indexBook, indexChapter, indexMode);
    }

    /**
     * The copy compares equal to this instance, because equals looks only at the five indexes.
     */
    public LookupProperty NewProperty() {
        return new LookupProperty(context, indexLanguage, indexVersion, indexBook, indexChapter, indexMode);
    }

    /**
     * Keeps this instance's language and replaces the other four indexes.
     */
    public LookupProperty NewProperty(final int indexVersion, final int indexBook, final int indexChapter, final int indexMode) {
        return NewProperty(indexLanguage, indexVersion, indexBook, indexChapter, indexMode);
    }

    public LookupProperty NewProperty(final int indexLanguage, final int indexVersion, final int indexBook, final int indexChapter, final int indexMode) {
        return new LookupProperty(context, indexLanguage, indexVersion, indexBook, indexChapter, indexMode);
    }

    /**
     * Keeps the current language index and delegates to the five-argument form.
     */
    public void SetProperties(final int indexVersion, final int indexBook, final int indexChapter, final int indexMode) {
        SetProperties(indexLanguage, indexVersion, indexBook, indexChapter, indexMode);
    }

    public void SetProperties(final int indexLanguage, final int indexVersion, final int indexBook, final int indexChapter, final int indexMode) {
        // A language index outside 0..17 falls back to 0, so 18 or -1 both become 0. The other
        // indexes are stored without a range check here.
        this.indexLanguage = (indexLanguage < 0 || indexLanguage > 17) ? 0 : indexLanguage;
        this.indexVersion = indexVersion;
        this.indexBook = indexBook;
        this.indexChapter = indexChapter;
        // The mode is stored as passed; only setMode clamps it.
        this.indexMode = indexMode;

        // This must run before the BookProperty is loaded so that the property belongs to the
        // clamped book. Passing true makes any skip go forward.
        processBookException(true);
        this.bookProp = BookUtils.getBookProperty(context, this.indexBook, true);
        // This runs after loading because it may replace bookProp with a narrower range and pull
        // the chapter back into that range.
        processException();

        String[] stringArrayLanguage = context.getResources().getStringArray(R.array.array_language_val);
        this.language = stringArrayLanguage[this.indexLanguage];
    }

    /**
     * Equality ignores the context and all derived state such as bookProp and the cached name
     * arrays.
     */
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof LookupProperty))
            return false;

        final LookupProperty properties = (LookupProperty) obj;
        return properties.indexLanguage == this.indexLanguage &&
                properties.indexVersion == this.indexVersion &&
                properties.indexBook == this.indexBook &&
                properties.indexChapter == this.indexChapter &&
                properties.indexMode == this.indexMode;
    }

    public int getBook() {
        return indexBook;
    }

    public String getBookAbbreviation() {
        return bookProp.getAbbreviation();
    }

    public String getBookFilename() {
        // Fills outfile_format with the app storage path, language name, version name, book name
        // and the 1-based chapter number.
        return String.format(context.getString(R.string.outfile_format), BookUtils.getAppStorage(context), getLanguageName(), getVersionName(), getBookName(), getChapterId());
    }

    public int getBookId() {
        return bookProp.getId();
    }

    public String getBookName() {
        return bookProp.getName();
    }

    public BookProperty getBookProperty() {
        return this.bookProp;
    }

    /**
     * Prefers a pair-specific URL from getInternalBookUrl. If that gives null or empty, it falls
     * back to url_gateway_name with the array_booklist_val name, the chapter id and the version
     * name. A book index past the array's end gives an empty name.
     */
    public String getBookUrl() {
        String bookUrl = getInternalBookUrl();
        if (!TextUtils.isEmpty(bookUrl))
            return bookUrl;
        if (this.bookListVerse == null)
            this.bookListVerse = context.getResources().getStringArray(R.array.array_booklist_val);
        final int indexBook = getBook();
        final String bookName = indexBook < bookListVerse.length ? this.bookListVerse[indexBook] : "";
        return String.format(context.getString(R.string.url_gateway_name), bookName, getChapterId(), getVersionName());
    }

    public int getChapter() {
        return indexChapter;
    }

    /**
     * Converts the 0-based index to a 1-based number, for example indexChapter 0 gives 1. The
     * start and end of bookProp are compared against this value.
     */
    public int getChapterId() {
        return indexChapter + 1;
    }

    public String getDbFilename() {
        // The database path depends only on language and version, not on book or chapter.
        return String.format(context.getString(R.string.dbfile_format), BookUtils.getAppStorage(context), getLanguageName(), getVersionName());
    }

    public int getFirstChapter() {
        return bookProp.getStart();
    }

    public String getFullBookName() {
        if (this.bookList == null)
            this.bookList = context.getResources().getStringArray(R.array.array_booklist);
        final int indexBook = getBook();
        return indexBook < bookList.length ? this.bookList[indexBook] : "";
    }

    public String getFullVerseBookName() {
        if (this.bookListVerse == null)
            this.bookListVerse = context.getResources().getStringArray(R.array.array_booklist_val);
        final int indexBook = getBook();
        return indexBook < bookListVerse.length ? this.bookListVerse[indexBook] : "";
    }

    public int getLanguage() {
        return indexLanguage;
    }

    public String getLanguageName() {
        return language;
    }

    public int getLastChapter() {
        return bookProp.getEnd();
    }

    public int getMode() {
        return this.indexMode;
    }

    public int getVersion() {
        return indexVersion;
    }

    public int getVersionId() {
        return BookUtils.getVersionId(context, indexLanguage, indexVersion);
    }

    public String getVersionName() {
        return BookUtils.getVersionName(context, indexLanguage, indexVersion);
    }

    public boolean goNextBook() {
        // Refuses to move when the next index would reach 73, for example from book 72. It also
        // refuses when the version type is 2, the book is 45 and the chapter is the last one.
        final int versionType = BookUtils.getVersionType(getLanguage(), getVersion());
        if ((versionType == 2 && this.indexBook == 45 && this.indexChapter == getLastChapter() - 1) ||
                (this.indexBook + 1 >= 73)) { // stop at the last chapter of the range
            return false;
        }
        this.indexBook++;
        processBookException(true);
        // The chapter is reset before processException runs, so its clamp sees the first chapter
        // of the new book.
        this.indexChapter = 0;
        this.bookProp = BookUtils.getBookProperty(context, this.indexBook, true);
        processException();
        return true;
    }

    public boolean goNextChapter() {
        // Advances only while the 1-based chapter number is below the end. With end 5 and chapter
        // number 5 it returns false and leaves the index unchanged.
        if (bookProp.getEnd() > getChapterId()) {
            indexChapter++;
            return true;
        }
        return false;
    }

    public boolean goPreviousBook() {
        final int versionType = BookUtils.getVersionType(getLanguage(), getVersion());
        // Refuses at book 0, and for version type 3 it also refuses at book 46 chapter 0.
        if ((versionType == 3 && this.indexBook == 46 && this.indexChapter == 0) ||
                (this.indexBook <= 0)) { // stop at the first chapter of the range
            return false;
        }
        this.indexBook--;
        processBookException(false);
        this.bookProp = BookUtils.getBookProperty(context, this.indexBook, true);
        processException();
        // This is set after processException so that it uses the possibly narrowed end. With an
        // end of 3, indexChapter becomes 2, the last chapter.
        this.indexChapter = bookProp.getEnd() - 1;
        return true;
    }

    public boolean goPreviousChapter() {
        // Moves back only while the 1-based chapter number is above the start.
        if (getChapterId() > bookProp.getStart()) {
            indexChapter--;
            return true;
        }
        return false;
    }
    public void setMode(final int mode) {
        // Clamps into 0..2, so 5 becomes 2 and -1 becomes 0.
        indexMode = Math.max(0, Math.min(2, mode));
    }

    /**
     * Builds a URL from the array_booklist_val name. The name is lowercased with the English
     * locale so the result does not vary with the device locale. Index 22 is replaced by the
     * literal "psalms". A leading digit gets an underscore after it, so "2abc" becomes "2_abc".
     * The result is formatted with the 1-based chapter number.
     */
    private String getBookFormattedString(final int id) {
        String[] stringArray = context.getResources().getStringArray(R.array.array_booklist_val);
        int index = this.getBook();
        String book = index < stringArray.length ? stringArray[index] : "";
        book = book.toLowerCase(Locale.ENGLISH);
        if (index == 22)
            book = "psalms";
        if (Character.isDigit(book.charAt(0)))
            book = book.charAt(0) + "_" + book.substring(1);

        return String.format(context.getString(id), book, this.getChapterId());
    }

    /**
     * Returns a URL only for the language and version pairs listed; every other pair reaches the
     * final null, and getBookUrl then uses its gateway fallback.
     */
    private String getInternalBookUrl() {
        if (this.indexLanguage == 0) {
            if (this.indexVersion == 2)
                return getBookFormattedString(R.string.url_basicenglish);
            else if (this.indexVersion == 7)
                return getBookFormattedString(R.string.url_bible_erev);
            else if (this.indexVersion == 5)
                return getBookFormattedString(R.string.url_bible_drb);
            else if (this.indexVersion == 24)
                return getBookFormattedString(R.string.url_commentary_mhc);
            else if (this.indexVersion == 25)
                return getBookFormattedString(R.string.url_commentary_mhcw);
            else if (this.indexVersion == 26)
                return getBookFormattedString(R.string.url_commentary_wes);
            else if (this.indexVersion == 27)
                return getBookFormattedString(R.string.url_commentary_jfb);
            else if (this.indexVersion == 28)
                return getBookFormattedString(R.string.url_commentary_kjt);
        } else if ((this.indexLanguage == 1) && ((this.indexVersion == 2) || this.indexVersion == 3)) {  // french
            // This branch takes the book name from the French book list unchanged and also passes
            // the version name into the format.
            final String[] stringArray = context.getResources().getStringArray(R.array.array_booklist_val_fr);
            final int index = this.getBook();
            final String book = index < stringArray.length ? stringArray[index] : "";
            return String.format(context.getString(R.string.url_biblenet), book, this.getChapterId(), getVersionName());
        } else if ((this.indexLanguage == 1) && (this.indexVersion == 4)) // french
            return getBookFormattedString(R.string.url_bible_frdarby);
        else if ((this.indexLanguage == 1) && (this.indexVersion == 5)) // french
            return getBookFormattedString(R.string.url_bible_frmartin);
        else if ((this.indexLanguage == 2) && (this.indexVersion == 6)) // spanish
            return getBookFormattedString(R.string.url_bible_sangradas);
        else if ((this.indexLanguage == 4) && (this.indexVersion == 2)) // italian
            return getBookFormattedString(R.string.url_bible_riveduta);
        else if ((this.indexLanguage == 4) && (this.indexVersion == 5)) { // italian
            // This branch uses the Italian book list unchanged, with only the book and chapter
            // number in the format.
            final String[] stringArray = context.getResources().getStringArray(R.array.array_booklist_val_it);
            final int index = this.getBook();
            final String book = index < stringArray.length ? stringArray[index] : "";
            return String.format(context.getString(R.string.url_bibbia_italian), book, this.getChapterId());
        } else if ((this.indexLanguage == 12) && (this.indexVersion == 0)) // angdating
            return getBookFormattedString(R.string.url_bible_angdating);
        else if ((this.indexLanguage == 13) && (this.indexVersion == 0)) // hebrew
            return getBookFormattedString(R.string.url_bible_hebrew);
        else if ((this.indexLanguage == 15) && (this.indexVersion == 0)) // german
            return getBookFormattedString(R.string.url_bible_luther);
        else if ((this.indexLanguage == 16) && (this.indexVersion == 0)) // korean
            return getBookFormattedString(R.string.url_bible_korean);
        else if ((this.indexLanguage == 17) && (this.indexVersion == 0)) // polish
            return getBookFormattedString(R.string.url_bible_polish);

        return null;
    }

    /**
     * For version type 3 the book is clamped into 46..72, and for type 2 into 0..45; in either
     * case a clamp resets the chapter to 0. Afterwards, for types 1 and 2, the loop steps past
     * books that BookUtils.isApocrypha reports, moving in the given direction.
     */
    private void processBookException(final boolean forward) {
        final int versionType = BookUtils.getVersionType(getLanguage(), getVersion());
        if (versionType == 3) {   // keep the book within 46..72
            if (this.indexBook > 72) {
                this.indexBook = 72;
                this.indexChapter = 0;
            }
            else if (this.indexBook < 46) {
                this.indexBook = 46;
                this.indexChapter = 0;
            }
        }
        else if (versionType == 2) { // keep the book within 0..45
            if (this.indexBook > 45) {
                this.indexBook = 45;
                this.indexChapter = 0;
            }
            else if (this.indexBook < 0) {
                this.indexBook = 0;
                this.indexChapter = 0;
            }
        }
        // skip apocryphal books in the travel direction
        while ((versionType == 1 || versionType == 2) && BookUtils.isApocrypha(this.indexBook)) {
            if (forward) {
                this.indexBook++;
                // The walk stops on reaching 72 going forward or 0 going back, even if that book
                // is itself reported by isApocrypha.
                if (this.indexBook == 72)
                    return;
            }
            else {
                this.indexBook--;
                if (this.indexBook == 0)
                    return;
            }
        }
    }

    /***
     * Narrows the chapter range of certain books for some languages and versions,
     * and clamps the current chapter to the new range.
     */
    private void processException() {
        if (this.indexLanguage == 0) {
            if (this.indexVersion == 9 && this.indexBook == 31) {
                // Each rule keeps the name, abbreviation and id but rebuilds the range as 1..N. If
                // the current chapter number exceeds N, the index moves to N-1; with range 1..5
                // and chapter number 7, indexChapter becomes 4.
                this.bookProp = new BookProperty(this.bookProp.getName(), this.bookProp.getAbbreviation(), this.bookProp.getId(), 1, 5);
                if (this.getChapterId() > this.bookProp.getEnd())
                    this.indexChapter = this.bookProp.getEnd() - 1;
            }
        }
        else if (this.indexLanguage == 1) { // french
            if (this.indexBook == 45 && ((this.indexVersion == 0) || (this.indexVersion == 2) || (this.indexVersion == 3))) {
                this.bookProp = new BookProperty(this.bookProp.getName(), this.bookProp.getAbbreviation(), this.bookProp.getId(), 1, 3);
                if (this.getChapterId() > this.bookProp.getEnd())
                    this.indexChapter = this.bookProp.getEnd() - 1;
            }
        } else if (this.indexLanguage == 2) { // spanish
            if (this.indexVersion == 8 || this.indexVersion == 9) {
                if (this.indexBook == 45) {
                    this.bookProp = new BookProperty(this.bookProp.getName(), this.bookProp.getAbbreviation(), this.bookProp.getId(), 1, 3);
                    if (this.getChapterId() > this.bookProp.getEnd())
                        this.indexChapter = this.bookProp.getEnd() - 1;
                }
            }
        }
        else if (this.indexLanguage == 4) { // italian
            if ((this.indexVersion == 0) || (this.indexVersion == 5)) {
                if (this.indexBook == 45) {
                    this.bookProp = new BookProperty(this.bookProp.getName(), this.bookProp.getAbbreviation(), this.bookProp.getId(), 1, 3);
                    if (this.getChapterId() > this.bookProp.getEnd())
                        this.indexChapter = this.bookProp.getEnd() - 1;
                }
                else if (this.indexBook == 35) {
                    this.bookProp = new BookProperty(this.bookProp.getName(), this.bookProp.getAbbreviation(), this.bookProp.getId(), 1, 4);
                    if (this.getChapterId() > this.bookProp.getEnd())
                        this.indexChapter = this.bookProp.getEnd() - 1;
                }
            }
        } else if (this.indexLanguage == 15) {  // german
            if ((this.indexVersion == 2) || (this.indexVersion == 3)) {
                // The two checks are independent: version 3 narrows book 35 to 1..4, and both
                // versions 2 and 3 narrow book 45 to 1..3.
                if (this.indexBook == 35 && this.indexVersion == 3) {
                    this.bookProp = new BookProperty(this.bookProp.getName(), this.bookProp.getAbbreviation(), this.bookProp.getId(), 1, 4);
                    if (this.getChapterId() > this.bookProp.getEnd())
                        this.indexChapter = this.bookProp.getEnd() - 1;
                }
                if (this.indexBook == 45) {
                    this.bookProp = new BookProperty(this.bookProp.getName(), this.bookProp.getAbbreviation(), this.bookProp.getId(), 1, 3);
                    if (this.getChapterId() > this.bookProp.getEnd())
                        this.indexChapter = this.bookProp.getEnd() - 1;
                }
            }
        }
    }
}
