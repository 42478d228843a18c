/*
 * Runs a content provider that serves four kinds of rows under one authority. Config rows come
 * from a raw XML resource, study-plan rows are scraped from HTML, station rows come from an RSS
 * feed, and notes live in a database helper. query dispatches on the UriMatcher code, while
 * insert, update and delete act only on notes; a delete on the base URI closes the notes database.
 * Static helpers turn plan cursors into JSON or an HTML report and load JSON back through
 * StudyConfig. The notes helper is created on first use and kept in one shared field until it is
 * closed.
 */
package com.Evsalix.LiveBible;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.Evsalix.LiveBible.nativesearch.SearchString;
import com.Evsalix.LiveBible.provider.model.GsonCreator;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.MutableMatrixCursor;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * onCreate does no work, so nothing is opened until a query or a write first needs the notes
 * database.
 */
public class DataProvider
    extends ContentProvider
{
    public static final String CONTENT_AUTHORITY = "com.evsalix.livebible.dataprovider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String LOG_TAG = "DataProvider";

    private static final String PATH_BASE = "";
    private static final String PATH_CONFIG = "config";
    private static final String PATH_NOTES = "notes";
    private static final String PATH_STUDY = "study";
    private static final String PATH_STATIONS = "stations";

    /**
     * Each MIME type joins the directory type and the path with a dot, so the notes type is the
     * directory type followed by ".notes".
     */
    public static final String AUTHORITY_CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + CONTENT_AUTHORITY;
    public static final String CONFIG_CONTENT_TYPE = AUTHORITY_CONTENT_TYPE + "." + PATH_CONFIG;
    public static final Uri CONFIG_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CONFIG).build();
    public static final String NOTES_CONTENT_TYPE = AUTHORITY_CONTENT_TYPE + "." + PATH_NOTES;
    public static final Uri NOTES_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTES).build();
    public static final String STUDY_CONTENT_TYPE = AUTHORITY_CONTENT_TYPE + "." + PATH_STUDY;
    public static final Uri STUDY_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STUDY).build();
    public static final String STATIONS_CONTENT_TYPE = AUTHORITY_CONTENT_TYPE + "." + PATH_STATIONS;
    public static final Uri STATIONS_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STATIONS).build();

    /**
     * Built once when the class loads and shared by query, openFile, getType, insert, update and
     * delete.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Written as the "version" member of the JSON that saveReadingProgress produces.
     */
    final static String DATA_VERSION = "1.0";

    public static final String KEY_FILE	= "file";
    public static final String KEY_LANG	= "language";

    /**
     * Match codes returned by sUriMatcher. NOTES_ID is any single path segment after "notes", and
     * update and delete use that segment as the docid.
     */
    static final int NOTES = 3;
    static final int NOTES_ID = 4;
    static final int CONFIG = 2;
    static final int BASE = 1;
    static final int STUDY = 5;
    static final int STATIONS = 6;

    /**
     * Indexes into COLUMNS, used when reading plan cursors. The "complete" column is not used the
     * same way everywhere: extractData stores an end time in millis or 0 there,
     * loadReadingProgress stores entry.complete, and buildReportData reads it back as an end time.
     */
    static final int COLUMN_ID = 0;
    static final int COLUMN_TIME = 1;
    static final int COLUMN_COMPLETE = 2;
    static final int COLUMN_TITLE = 3;
    static final int COLUMN_REFERENCE = 4;
    static final int COLUMN_LINK = 5;
    static final int COLUMN_SUMMARY = 6;
    static final int COLUMN_NOTES = 7;

    static final String [] COLUMNS = {
        "_id",
        "time",
        "complete",
        "title",
        "reference",
        "link",
        "summary",
        "notes"
    };

    /**
     * H2_TITLE and P_DESCRIPTION capture the text inside the tags lazily in group 2. P_REFERENCE
     * uses DOTALL, so a segment that runs from one <br> to the next <br> or <p> may span lines.
     */
    static final Pattern H2_TITLE = Pattern.compile("(<h2>)(.*?)(</h2>)", Pattern.CASE_INSENSITIVE);
    static final Pattern P_DESCRIPTION = Pattern.compile("(<p>)(.*?)(</p>)", Pattern.CASE_INSENSITIVE);
    static final Pattern P_REFERENCE = Pattern.compile("(<br>)(.*?)(<br>|<p>){1}+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the text before an anchor within one segment, group 2 is the opening tag and
     * group 3 is the link text. TRIM_HREF removes "<a href=", ">" and quotes, so <a href="u"> is
     * reduced to u.
     */
    static final Pattern A_REFERENCE = Pattern.compile("(.*?)(<a href=[^>]*>)(.*?)(</a>){1}+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern SPAN_TIME = Pattern.compile("(<span>)(.*?)(</span>)", Pattern.CASE_INSENSITIVE);
    static final Pattern TRIM_HREF = Pattern.compile("<a href=|>|\"", Pattern.CASE_INSENSITIVE);

    /**
     * Set by setupDbHelper on first use and cleared by closeDbHelper, so it may be null between
     * those calls.
     */
    private NotesDbHelper mDbHelper;

    /**
     * Scans HTML from the first <h2> on and appends that heading's text to oTitle when oTitle is
     * given. For each <br>-delimited segment, every anchor whose URL passes the SearchString test
     * becomes one row. A row holds a 1-based id, start and end millis, a display title, the link
     * text, the URL and two empty fields. An empty source yields an empty cursor.
     */
    public static Cursor extractData(final Resources res,
        final StringBuilder iSource, final StringBuffer oTitle,
        final boolean iUrlData)
    {
        MutableMatrixCursor matrixCursor = new MutableMatrixCursor(COLUMNS);

        if (!TextUtils.isEmpty(iSource)) {
            final String[] translatedBooks = res.getStringArray(R.array.array_booklist);
            final String[] raw_books = res.getStringArray(R.array.array_booklist_val);
            // The book lists count as translated when their first entries differ; only then is a
            // book-name lookup done.
            final boolean translated = !translatedBooks[0].equals(raw_books[0]);
            final Matcher title = H2_TITLE.matcher(iSource);
            // Scanning starts at the heading, so <br> segments before the first <h2> are ignored.
            // Without a heading it starts at 0.
            int nStart = 0;
            boolean likeUrl = iUrlData;
            if (title.find()) {
                nStart = title.start();
                if (oTitle != null) {
                    oTitle.append(title.group(2));
                }
            }

            final Matcher text = P_REFERENCE.matcher(iSource);
            // Default date for rows without span dates. It is today with hour, minute and second
            // set to zero.
            final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            final ArrayList<String> row = new ArrayList<String>();
            int count = 0;
            // find(nStart) restarts the search at nStart. Because nStart becomes end(2), the
            // closing <br> of one segment is reused as the opening of the next. For example,
            // "<br>A<br>B<br>" gives segments A and B.
            while(text.find(nStart)) {
                final StringBuffer nText = new StringBuffer(text.group(0));
                final String ref = text.group(2);
                if (!TextUtils.isEmpty(ref)) {
                    final Matcher elink = A_REFERENCE.matcher(ref);
                    boolean firstlink = true;
                    while(elink.find()) {
                        final StringBuilder url = new StringBuilder(elink.group(2));
                        IBibleProvider.replaceString(url, TRIM_HREF, "");
                        // Anchors for which searchString returns -1 are skipped, so they neither
                        // add a row nor advance the default date.
                        if (SearchString.searchString(url, "gospelcom") == -1) {
                            continue;
                        }

                        NoteProperty notes = null;

                        // nText now holds only the link text. If its second character is a space,
                        // that space is removed, so "1 John 3" becomes "1John 3".
                        nText.replace(0, nText.length(), elink.group(3));
                        if (nText.charAt(1) == ' ') {
                            nText.deleteCharAt(1);
                        }
                        int found = -1;
                        notes = new NoteProperty(nText.toString(),
                            "", "");
                        // Finds the first raw book name that starts with the parsed book. found
                        // stays -1 when the lists are not translated or when nothing matches.
                        if (translated) {
                            for(found = 0; found < raw_books.length; ++found) {
                                if (raw_books[found].startsWith(notes.getBook()))
                                    break;
                            }
                            if (found >= raw_books.length) {
                                found = -1;
                            }
                        }

                        // count is the _id of the row. It runs across all segments and starts at
                        // 1.
                        ++count;

                        row.add(String.valueOf(count));
                        boolean urlDate = true;
                        // Only for data read from a cached plan file. The first <span> before the
                        // anchor gives the start time and a second span, if present, gives the end
                        // time. An empty first span or a ParseException leaves urlDate true, so
                        // the row falls back to the default date and an end of 0.
                        if (likeUrl) {
                            final Matcher span = SPAN_TIME.matcher(elink.group(1));
                            if (span.find()) {
                                try {
                                    final Calendar calExt = Calendar.getInstance();
                                    if (!TextUtils.isEmpty(span.group(2))) {
                                        calExt.setTime(BibleStatic.getItemDate(span.group(2)));
                                        long lstart = calExt.getTimeInMillis();
                                        long lend = 0;
                                        // The second find continues after the first span. This
                                        // matches the "<span>start</span>|<span>end</span>|"
                                        // layout that buildReportData writes, where an empty end
                                        // span leaves lend at 0.
                                        if (span.find()) {
                                            if (!TextUtils.isEmpty(span.group(2))) {
                                                calExt.setTime(BibleStatic.getItemDate(span.group(2)));
                                                lend = calExt.getTimeInMillis();
                                            }
                                        }
                                        row.add(String.valueOf(lstart));
                                        row.add(String.valueOf(lend));
                                        urlDate = false;
                                    }
                                } catch (ParseException e) {
                                    LogUtils.LOGE(LOG_TAG, "Invalid format:" + e.getMessage());
                                }
                            }
                        }
                        if (urlDate) {
                            row.add(String.valueOf(cal.getTimeInMillis()));
                            row.add(String.valueOf(0));
                        }
                        // Display title. When a translation was found, the first
                        // getBook().length() characters are replaced by the translated name. For
                        // example, with book "Gen" and a translated entry "Génesis", "Gen 1"
                        // becomes "Génesis 1".
                        row.add(found >= 0
                            ? (new StringBuffer(nText.toString()))
                                  .replace(0, notes.getBook().length(), translatedBooks[found])
                                  .toString()
                            : nText.toString());
                        row.add(nText.toString());
                        row.add(url.toString());
                        row.add("");
                        row.add("");
                        matrixCursor.addRow(row.toArray());

                        // The default date moves forward one day per segment, at its first kept
                        // link. The first kept link of the n-th such segment therefore gets today
                        // plus n-1 days.
                        if (firstlink) {
                            firstlink = false;
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        // The list is reused for the next row. toArray has already copied its
                        // values into the cursor row.
                        row.clear();
                    }
                }
                nStart = text.end(2);
            }
        }
        matrixCursor.moveToFirst();

        return matrixCursor;
    }

    /**
     * Turns StudyConfig entries into rows with the same COLUMNS layout, numbering them from 1. A
     * null config or null entries gives an empty cursor. An empty title or reference shows as
     * "???", and other empty text fields become "".
     */
    public static Cursor loadReadingProgress(StudyConfig iConfig)
    {
        MutableMatrixCursor matrixCursor = new MutableMatrixCursor(COLUMNS);
        if (iConfig != null) {
            if (iConfig.entries == null)
                return matrixCursor;
            int count = 0;
            ArrayList<String> row = new ArrayList<String>();
            for(StudyConfig.Entry entry: iConfig.entries) {
                ++count;
                row.add(String.valueOf(count));
                row.add(String.valueOf(entry.time));
                row.add(String.valueOf(entry.complete));
                row.add(getSafeValue(entry.title, "???"));
                row.add(getSafeValue(entry.reference, "???"));
                row.add(getSafeValue(entry.link, ""));
                row.add(getSafeValue(entry.summary, ""));
                row.add(getSafeValue(entry.notes, ""));
                matrixCursor.addRow(row.toArray());
                row.clear();
            }
        }
        return matrixCursor;
    }

    /**
     * Returns iDefValue for both null and empty strings.
     */
    private static String getSafeValue(String iValue, String iDefValue)
    {
        return TextUtils.isEmpty(iValue) ? iDefValue : iValue;
    }

    /**
     * Reads a StudyConfig from a UTF-8 JSON file using the app's Gson setup. Any failure, such as
     * a missing file, bad JSON or a null path, is swallowed and gives null, so callers must check
     * the result.
     */
    public static StudyConfig loadStudyConfig(File iFilepath)
    {
        StudyConfig config	= null;
        JsonReader reader = null;
        try {
            Gson gson = GsonCreator.create();
            FileInputStream inputStream = IOUtilities.openInput(iFilepath.getPath());
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            config = gson.fromJson(reader, StudyConfig.class);
        } catch (Exception e) {
        } finally {
            IOUtilities.closeStream(reader);
        }
        return config;
    }

    /**
     * Writes an object with version, title and entries, where entries is an array of
     * StudyConfig.Entry values built from each row. An empty cursor writes entries as null and
     * returns false; true means at least one row was written. The writer is not closed here.
     */
    public static boolean saveReadingProgress(Cursor iCursor, String iTitle,
        JsonWriter ioWriter)
        throws IOException
    {

        boolean success = false;
        if (iCursor != null && ioWriter != null) {
            // Locking on the cursor keeps other code that locks the same cursor from moving it
            // during the walk.
            synchronized(iCursor) {
                boolean started = false;
                Gson gson = GsonCreator.create();
                int restore = iCursor.getPosition();
                try {
                    ioWriter.setIndent("  ");
                    ioWriter.beginObject();
                    started = true;
                    ioWriter.name("version").value(DATA_VERSION);
                    ioWriter.name("title").value(iTitle);
                    ioWriter.name("entries");
                    if (iCursor.moveToFirst()) {
                        ioWriter.beginArray();
                        do {
                            StudyConfig.Entry entry = StudyConfig.fromCursor(gson, iCursor, false);
                            gson.toJson(entry, StudyConfig.Entry.class, ioWriter);
                        } while(iCursor.moveToNext());
                        ioWriter.endArray();
                        success = true;
                    }
                    else {
                        ioWriter.nullValue();
                    }
                } catch (IOException e) {
                    throw e;
                } finally {
                    // The object is closed whenever beginObject succeeded, including when a write
                    // failed.
                    if (started) {
                        ioWriter.endObject();
                    }
                    // Restores the caller's row. A position of -1 (before first) is not restored,
                    // so the cursor is left after the last row.
                    if (restore == 0) {
                        iCursor.moveToFirst();
                    }
                    else if (restore > 0) {
                        iCursor.moveToPosition(restore);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Writes an HTML page titled iTitle. Each row becomes one line with <br>, a start-date span,
     * an end-date span (empty when the end is 0) and an anchor for the link and reference. The
     * page frame is written even for an empty cursor, but the method returns true only when there
     * were rows. The writer is flushed, not closed.
     */
    public static boolean buildReportData(Cursor iCursor, String iTitle,
        Writer ioWriter)
        throws IOException
    {
        boolean success = false;
        // A fixed US locale keeps day and month names the same whatever the device language is.
        final SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

        if (iCursor != null && ioWriter != null) {
            synchronized(iCursor) {
                int restore = iCursor.getPosition();
                try {
                    ioWriter.write("<html>\n  <head>\n    <title>");
                    ioWriter.write(iTitle);
                    ioWriter.write("</title>\n  </head>\n");
                    ioWriter.write("  <body>\n");
                    ioWriter.write("  <h2>");
                    ioWriter.write(iTitle);
                    ioWriter.write("</h2>\n");
                    ioWriter.write("    <div>\n");
                    if (iCursor.moveToFirst()) {
                        final Calendar calExt = Calendar.getInstance(Locale.ENGLISH);
                        long ltime = 0;
                        do {
                            final long time = iCursor.getLong(COLUMN_TIME);
                            final long end = iCursor.getLong(COLUMN_COMPLETE);
                            final String reference = iCursor.getString(COLUMN_REFERENCE);
                            final String link = iCursor.getString(COLUMN_LINK);
                            calExt.setTimeInMillis(time);
                            // Rows sharing a start time form a group, and an extra <br> line is
                            // written between groups. For times A, A, B the output is two A lines,
                            // a bare <br>, then the B line.
                            if (ltime != time) {
                                if (ltime != 0) {
                                    ioWriter.write("      <br>\n");
                                }
                                ltime = time;
                            }
                            ioWriter.write("      <br>");
                            ioWriter.write("<span>");
                            ioWriter.write(df.format(calExt.getTime()));
                            ioWriter.write("</span>");
                            if (end != 0) {
                                calExt.setTimeInMillis(end);
                                ioWriter.write("|<span>");
                                ioWriter.write(df.format(calExt.getTime()));
                                ioWriter.write("</span>|");
                            }
                            else {
                                ioWriter.write("|<span>");
                                ioWriter.write("</span>|");
                            }
                            ioWriter.write("<a href=\"");
                            ioWriter.write(link);
                            ioWriter.write("\">");
                            ioWriter.write(reference);
                            ioWriter.write("</a>\n");
                        } while(iCursor.moveToNext());
                        success = true;
                    }
                    ioWriter.write("      <br>\n");
                    ioWriter.write("    </div>\n");
                    ioWriter.write("  </body>\n");
                    ioWriter.write("</html>\n");
                    ioWriter.flush();
                } catch (IOException e) {
                    throw e;
                } finally {
                    // Puts the caller's row back, using the same rule as saveReadingProgress.
                    if (restore == 0) {
                        iCursor.moveToFirst();
                    }
                    else if (restore > 0) {
                        iCursor.moveToPosition(restore);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Parses an RSS stream into station rows through StationsHandler. Parse errors are logged and
     * whatever rows were already added are returned. The stream is closed here in every case, and
     * a null stream gives an empty cursor.
     */
    public static Cursor extractStations(final Resources res,
        final InputStream iSource)
    {
        MutableMatrixCursor matrixCursor = new MutableMatrixCursor(RSSDbHelper.ItemsColumns.COLUMNS);

        if (iSource != null) {
            try {
                final RssParser parser = new RssParser();
                StationsHandler handler = new StationsHandler(matrixCursor);
                parser.setMaxItems(1);
                parser.parse(iSource, handler);
            }
            catch(Exception e) {
                LogUtils.LOGE(LOG_TAG, "Invalid data:" + e.getMessage());
            }
            finally {
                IOUtilities.closeStream(iSource);
            }
        }

        return matrixCursor;
    }

    /**
     * These names double as the XML attribute names that ConfigHandler reads from each content
     * element. For example, the "lang" attribute fills LANGUAGE.
     */
    public interface ConfigColumns {
        /** Unique ID number for this row. */
        String KEY_ID = BaseColumns._ID;
        /** Name of product */
        String PRODUCT = "product";
        /** Name of Configuration */
        String NAME = "name";
        /** ISO Language of Content */
        String LANGUAGE = "lang";
        /** Type of content */
        String TYPE = "type";
        /** Copyright for content */
        String COPYRIGHT = "copy";
        /** File for content */
        String FILENAME = "filename";
        /** All the columns as an array of Strings. */
        String[] COLUMNS = new String[] {
            KEY_ID, PRODUCT, NAME, LANGUAGE, TYPE,
            COPYRIGHT, FILENAME
        };
    }

    /**
     * Adds one cursor row per finished RSS item.
     */
    static final class StationsHandler
        implements RssParser.ParserCallback
    {
        final MutableMatrixCursor cursor;
        final ArrayList<String> row;
        int rowCount = 0;

        StationsHandler(final MutableMatrixCursor ioCursor) {
            cursor = ioCursor;
            row = new ArrayList<String>();
            rowCount = 0;
        }

        int getRowCount() {
            return rowCount;
        }

        @Override
        public void startDoc(RssParser.RssFeed iTarget) {
        }

        @Override
        public void endDoc(RssParser.RssFeed iTarget) {
        }

        @Override
        public void startItem(RssParser.RssItem iTarget) {
        }

        /**
         * The values must follow the column order of RSSDbHelper.ItemsColumns.COLUMNS, which the
         * cursor was built with. Ids come from a pre-increment, so they start at 1. A missing
         * enclosure still adds two empty strings to keep later columns aligned.
         */
        @Override
        public void endItem(RssParser.RssItem iTarget) {
            row.clear();
            row.add(String.valueOf(++rowCount));
            row.add(iTarget.title);
            row.add(iTarget.description);
            row.add(iTarget.link);
            row.add(iTarget.pubDate);
            if (iTarget.enclosure != null) {
                row.add(iTarget.enclosure.url);
                row.add(iTarget.enclosure.type);
            }
            else {
                row.add("");
                row.add("");
            }
            row.add(String.valueOf(iTarget.longDate));
            row.add(iTarget.guid);
            cursor.addRow(row.toArray());
        }
    }

    /**
     * SAX handler that collects content elements of a config document into a cursor. It keeps that
     * cursor for its whole life, so a second parse with the same handler appends to it. The
     * filters must be set before parsing.
     */
    static final class ConfigHandler
        extends DefaultHandler
    {
        private static final String TAG = "ConfigHandler";
        static final String ELEMENT_CONFIG	= "config";
        static final String ATTR_VERSION	= "version";
        static final String ELEMENT_CONTENT	= "content";

        static final int STATE_IDLE	= 0;
        static final int STATE_CONFIG	= 1;
        static final int STATE_CONTENT	= 2;
        static final int STATE_TITLE	= 3;
        static final int STATE_SUMMARY	= 4;
        static final int STATE_LINK	= 5;
        static final int STATE_NOTES	= 6;

        String version = "1.0";
        String language = "";
        /**
         * Compared with row[5], the copy attribute, when skipDefaultLanguage is true; matching
         * content elements are dropped.
         */
        final String defaultLanguage;
        final String emptyValue;    

        int rowIndex = 0;
        MutableMatrixCursor cursor;
        boolean skipDefaultLanguage = true;

        public ConfigHandler() {
            defaultLanguage = "2";
            emptyValue = "";
            cursor = new MutableMatrixCursor(ConfigColumns.COLUMNS);
            skipDefaultLanguage = true;
        }

        /**
         * Reads an attribute with no namespace. A missing one throws SAXException, which aborts
         * the parse, and parseStream then returns null.
         */
        String getRequiredAttribute(Attributes attrs, String name)
            throws SAXException
        {
            final String value = attrs.getValue("", name);
            if (value == null) {
                throw new SAXException("Expected attribute " + name);
            }

            return value;
        }

        public String getVersion() { return version; }

        /**
         * Namespace awareness makes the parser fill localName, which startElement compares.
         * External entities are turned off where the parser supports it. The cursor is returned
         * only when the whole document parsed; any exception is logged and gives null.
         */
        public Cursor parseStream(InputStream iStream)
        {
            MutableMatrixCursor ioTarget = null;
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                if (factory != null) {
                    try {
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (Exception e) {
                        // the parser does not support these features
                    }
                    SAXParser sp = factory.newSAXParser();
                    sp.parse(iStream, this);
                    ioTarget = cursor;
                }
            } catch(Exception e) {
                LogUtils.LOGE(TAG, "Failed to parse config:" + e.getMessage());
            }
            return ioTarget;
        }

        /**
         * Parses a config document fetched from a URL and closes the connection stream. Any
         * failure is logged and gives null.
         */
        public Cursor loadFromUrl(String iUrl)
        {
            InputStream input = null;
            Cursor ioTarget = null;

            try {
                URL url = new URL(iUrl);
                URLConnection connection = url.openConnection();

                input = connection.getInputStream();
                ioTarget = parseStream(input);
            } catch(Exception e){
                LogUtils.LOGE(TAG, "Connection Error " + e.getMessage());
            } finally {
                if (input != null) {
                    try { input.close(); } catch (Exception e) { }
                }
            }

            return ioTarget;
        }

        public void setSkipDefaultLanguage(boolean iSkip)
        {
            skipDefaultLanguage = iSkip;
        }

        public void setLanguage(String iLanguage)
        {
            language = iLanguage;
        }

        /**
         * A config element sets the version and resets the row index to 1. Each content element
         * becomes a row unless it is skipped by the copy check or by the language filter. rowIndex
         * only advances for added rows, so ids stay contiguous. With a filter set, a content
         * element without a lang attribute makes row[3] null and aborts the parse.
         */
        @Override
        public void startElement(String uri, String localName, String qName,
            Attributes attributes)
            throws SAXException
        {
            final String [] COLUMNS = ConfigColumns.COLUMNS;
            if (localName.equals(ELEMENT_CONFIG)) {
                version = getRequiredAttribute(attributes, ATTR_VERSION);
                rowIndex = 1;
            } 
            else if (localName.equals(ELEMENT_CONTENT)) {
                String[] row = new String[COLUMNS.length];
                row[0] = String.valueOf(rowIndex);
                row[1] = attributes.getValue("", COLUMNS[1]);
                row[2] = attributes.getValue("", COLUMNS[2]);
                row[3] = attributes.getValue("", COLUMNS[3]);
                row[4] = attributes.getValue("", COLUMNS[4]);
                row[5] = attributes.getValue("", COLUMNS[5]);
                row[6] = attributes.getValue("", COLUMNS[6]);
                if (skipDefaultLanguage && defaultLanguage.equals(row[5])) {
                    return;
                }
                if (TextUtils.isEmpty(language)
                    || (!TextUtils.isEmpty(language)
                        && (row[3].equals(language)))) {
                    cursor.addRow(row);
                    ++rowIndex;
                }
            }
        }
    }

    /**
     * Returns the MIME type for a match code. The base URI, notes/<id> and unmatched URIs give
     * null.
     */
    private static String getType(UriMatcher matcher, Uri uri) {
        final int match = matcher.match(uri);
        String type = null;

        switch(match) {
        case BASE:
        case NOTES_ID:
            break;
        case CONFIG:
            type = CONFIG_CONTENT_TYPE;
            break;
        case NOTES:
            type = NOTES_CONTENT_TYPE;
            break;
        case STUDY:
            type = STUDY_CONTENT_TYPE;
            break;
		case STATIONS:
            type = STATIONS_CONTENT_TYPE;
            break;
        default:
            break;
        }

        return type;
    }

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = CONTENT_AUTHORITY;

        matcher.addURI(authority, PATH_BASE, BASE);
        matcher.addURI(authority, PATH_CONFIG, CONFIG);
        matcher.addURI(authority, PATH_NOTES, NOTES);
        matcher.addURI(authority, PATH_NOTES + "/*", NOTES_ID);
        matcher.addURI(authority, PATH_STUDY, STUDY);
        matcher.addURI(authority, PATH_STATIONS, STATIONS);

        return matcher;
    }

    /**
     * True only when the caller_is_syncadapter query parameter is exactly "true". The value is
     * passed as the third argument of notifyChange.
     */
    private static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
		return TextUtils.equals("true", uri.getQueryParameter(CALLER_IS_SYNCADAPTER));
	}

    /**
     * Creates the helper once, for UserNotes.lbb in app storage, and opens it when bOpen is set
     * and it is not already open. Errors are logged. The result tells only whether the helper
     * object exists, not whether it is open.
     */
    private boolean setupDbHelper(boolean bOpen) {
        try {
            if (mDbHelper == null) {
                final Context context = getContext();
                final String notes_db_name = (new File(BookUtils.getAppStorage(context), 
                        "UserNotes.lbb")).getPath();
                mDbHelper = new NotesDbHelper(notes_db_name, context);
            }

            if (!mDbHelper.isOpen() && bOpen) {
                mDbHelper.open();
            }
        } catch (Exception e) {
            LogUtils.LOGE(LOG_TAG, "DataProvider failed:" + e.getMessage());
        }

        return mDbHelper != null ? true : false;
    }

    /**
     * Closes and drops the helper so the next setupDbHelper builds a new one.
     */
    private void closeDbHelper() {
        try {
            if (mDbHelper != null) {
                if (mDbHelper.isOpen()) {
                    mDbHelper.close();
                }
                mDbHelper = null;
            }    
        } catch (Exception e) {
            LogUtils.LOGE(LOG_TAG, "DataProvider failed:" + e.getMessage());
        }
    }

    private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    public boolean onCreate() {
        return true;
    }

    /**
     * CONFIG and STUDY read their options from query parameters, and STATIONS can also take one
     * selection argument. NOTES passes selection, args and sort order to the helper. The base URI,
     * notes/<id> and unmatched URIs return null.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {

        final int match = sUriMatcher.match(uri);
        Cursor ioTarget = null;
        switch(match) {
        case BASE:
        case NOTES_ID:
            break;
        case CONFIG: {
            final String language = uri.getQueryParameter(KEY_LANG);
                final Context context = getContext();
                final Resources res = context.getResources();
                InputStream rawStream = null;
                // A new handler per query, so rows from earlier config queries are never added to
                // this cursor.
                ConfigHandler photoHandler = new ConfigHandler();
                try {
                    rawStream = res.openRawResource(R.raw.config);
                    if (!TextUtils.isEmpty(language)) {
                        photoHandler.setLanguage(language);
                    }
                    ioTarget = photoHandler.parseStream(rawStream);
                } catch(Exception e) {
                    LogUtils.LOGE(LOG_TAG, "Parsing failed:" + e.getMessage());
                } finally {
                    IOUtilities.closeStream(rawStream);
                }
            }            
            break;
        case NOTES: {
            try {
                if (setupDbHelper(true)) {
                    ioTarget = mDbHelper.searchNotes(selection, selectionArgs, sortOrder);
                }
            }
            catch(Exception e) {
                LogUtils.LOGE(LOG_TAG, "Query failed:" + e.getMessage());
            }
        }
            break;
		case STATIONS: {
            String filePath = uri.getQueryParameter(KEY_FILE);
			final Context context = getContext();
			final Resources res = context.getResources();
			InputStream rawStream = null;
			try {
				// When no file parameter is given, a single selection argument names the cached
				// station file. If no cached file exists, the bundled stationlist.xml asset is
				// used. If that asset cannot be opened either, extractStations gets null and
				// returns an empty cursor. extractStations closes the stream.
				if (TextUtils.isEmpty(filePath) 
					&& (selectionArgs != null && selectionArgs.length == 1)){
					filePath = selectionArgs[0];
				}
				if (!TextUtils.isEmpty(filePath)) {
					final File streamFile = BibleStatic.getFileCachePath(context, "stations_", filePath, ".xml");
					if (streamFile.exists()) {
						rawStream = new BufferedInputStream(new FileInputStream(streamFile));
					}
				}
				if (rawStream == null) {
					try {
						rawStream = res.getAssets().open("stationlist.xml");
					} catch (Exception e) {
						rawStream = null;
					}
				}
                ioTarget = extractStations(res, rawStream);
			} catch(Exception e){
				LogUtils.LOGE(LOG_TAG, "Read error:" + e.getMessage());
			} 
        }
        
        break;
        case STUDY: {
            final String filePath = uri.getQueryParameter(KEY_FILE);

            final Context context = getContext();
                final Resources res = context.getResources();
                InputStream rawStream = null;
                ByteArrayOutputStream outStream = null;
                try {
                    // Only a cached plan file sets likeUrl, so only its span dates are used.
                    // Downloaded or asset content gets dated from today.
                    boolean likeUrl = false;
                    if (!TextUtils.isEmpty(filePath)) {
                        final File streamFile = BibleStatic.getFileCachePath(context, "plan_", filePath, null);
                        if (streamFile.exists()) {
                            try {
                                outStream = IOUtilities.loadFileContent(streamFile.getPath());
                                likeUrl = true;
                            } catch (Exception e) {
                                outStream = null;
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(filePath) && outStream == null) {
                        final String scheme = "http";
						// A case-insensitive prefix test, so "HTTP" and "https" also take the
						// download path. Anything else is treated as an asset path.
						if (filePath.regionMatches(true, 0, scheme, 0, scheme.length())) {
                            try {
						        outStream = new ByteArrayOutputStream();
						        IOUtilities.downloadFile(filePath, 0, 0, outStream, null);
                            } catch (Exception e) {
                                outStream = null;
                            }
                        }
                        else {
                            try {
                                outStream = new ByteArrayOutputStream();
                                rawStream = res.getAssets().open(filePath);
                                IOUtilities.copy(rawStream, outStream);
                            } catch (Exception e) {
                                outStream = null;
                            } finally {
    							if (rawStream != null) {
	    								IOUtilities.closeStream(rawStream);
		    						rawStream = null;
			    				}
                            }
                        }
                    }

                    // Every failed source leaves outStream null, so extractData gets an empty
                    // buffer and returns an empty cursor. The title collected into the buffer is
                    // not used here.
                    StringBuilder sBuffer = new StringBuilder();
                    StringBuffer title = new StringBuffer();
                    if (outStream != null) {
                        sBuffer.append(outStream.toString("UTF-8"));
                        IOUtilities.closeStream(outStream);
                    }

                    ioTarget = extractData(res, sBuffer, title, likeUrl);
                } catch(Exception e){
                    LogUtils.LOGE(LOG_TAG, "Read error:" + e.getMessage());
                } finally {
                    IOUtilities.closeStream(rawStream);
                    IOUtilities.closeStream(outStream);
                }
        }
            break;
        default:
            break;
        }

        return ioTarget;
    }

    /**
     * Only study URIs are served, opened read-only from the file cache. A path containing a ".."
     * segment, or a file that does not exist, throws FileNotFoundException.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {

        final int match = sUriMatcher.match(uri);
        
        if (match == STUDY) {
            final String filePath = uri.getQueryParameter(KEY_FILE);
            if (hasParentSegment(filePath)) {
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
            }
            final File file = BibleStatic.getFileCachePath(getContext(), "", "", filePath);
            if (file.exists()) {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        // Otherwise unsupported
        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
    }

    /**
     * Splits on both slash kinds. "a/../b" is rejected, while "a..b" is allowed because the
     * segment must equal "..". A null path is treated as having no parent segment.
     */
    private static boolean hasParentSegment(String iPath) {
        if (iPath == null) {
            return false;
        }
        for (String segment : iPath.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    public String getType(Uri uri) {
        return getType(sUriMatcher, uri);
    }

    /**
     * Only the notes URI is accepted. It returns notes/<new id> and notifies on the request URI,
     * and any other URI or failure gives null.
     */
    public Uri insert(Uri uri, ContentValues values) {
        Uri ioTarget = null;

        final int match = sUriMatcher.match(uri);
        final boolean isSyncAdapter = hasCallerIsSyncAdapterParameter(uri);

        if (match ==  NOTES) {
            try {
                if (setupDbHelper(true)) {
                    long id = mDbHelper.insertNote(values);
                    getContext().getContentResolver().notifyChange(uri, null, isSyncAdapter);
                    ioTarget = NOTES_CONTENT_URI.buildUpon().appendPath(
                            String.valueOf(id)).build();
                }
            } catch (Exception e) {
                LogUtils.LOGE(LOG_TAG, "Insert failed:" + e.getMessage());
            }
        }

        return ioTarget;
    }

    /**
     * Only notes/<id> is handled. Path segment 1 is the id, and the caller's selection and
     * arguments are replaced by "docid=?".
     */
    public int update(Uri uri, ContentValues iValue, String selection, String[] selectionArgs) {
        int count = 0;
        final int match = sUriMatcher.match(uri);
        final boolean isSyncAdapter = hasCallerIsSyncAdapterParameter(uri);

        if (match ==  NOTES_ID) {
            final List<String> pathSegments = uri.getPathSegments();
            final String docId = pathSegments.get(1);
            final String sel = "docid=?";
            final String[] selArgs = new String[] {docId};
            try {
                if (setupDbHelper(true)) {
                    count = mDbHelper.updateNote(iValue, sel, selArgs);
                    getContext().getContentResolver().notifyChange(uri, null, isSyncAdapter);
                }
            } catch (Exception e) {
                LogUtils.LOGE(LOG_TAG, "Updated failed:" + e.getMessage());
            }
        }

        return count;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        final int match = sUriMatcher.match(uri);

        // A delete on the base URI closes the notes database, returns 0 and sends no notification.
        if (match == BASE || uri.equals(BASE_CONTENT_URI)) {
            closeDbHelper();
            return count;
        }

        final boolean isSyncAdapter = hasCallerIsSyncAdapterParameter(uri);
        switch(match) {
        case NOTES_ID: {
            final List<String> pathSegments = uri.getPathSegments();

            final String docId = pathSegments.get(1);
                final String sel = "docid=?";
                final String[] selArgs = new String[] {docId};
            try {
                if (setupDbHelper(true)) {
                    count = mDbHelper.deleteNotes(sel, selArgs);
                }
            }
            catch(Exception e) {
                LogUtils.LOGE(LOG_TAG, "Query failed:" + e.getMessage());
            }
            getContext().getContentResolver().notifyChange(uri, null, isSyncAdapter);
        }
            break;
        case NOTES: {
            try {
                if (setupDbHelper(true)) {
                    count = mDbHelper.deleteNotes(selection, selectionArgs);
                }
            }
            catch(Exception e) {
                LogUtils.LOGE(LOG_TAG, "Query failed:" + e.getMessage());
            }
        }
            break;
        default:
            break;
        }

        // Runs for every non-base URI whose count is not negative, including URIs that matched no
        // case. A notes/<id> delete therefore sends two notifications.
        if (count >= 0) {
            getContext().getContentResolver().notifyChange(uri, null, isSyncAdapter);
        }

        return count;
    }

}
