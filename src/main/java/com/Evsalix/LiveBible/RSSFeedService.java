/*
 * Runs in the background to refresh a daily verse, sync subscribed RSS feeds, run queued file
 * downloads and schedule reminder and motivation alarms. The daily verse comes either from an
 * online feed or from the user's saved notes. handleCommand turns incoming intents into ITEM_*
 * bits in mTaskFlag and starts a single worker thread. That worker loops over the set bits, does
 * the network and database work, and posts EVENT_TASK_DONE back to the main-thread handler. The
 * handler re-arms its own 15-minute refresh ticks and a shutdown check. Results reach screens
 * through local broadcasts, and the widget gets a package broadcast.
 */
package com.Evsalix.LiveBible;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import org.apache.commons.lang.StringEscapeUtils;
import com.Evsalix.LiveBible.util.StringUtils;
import com.Evsalix.LiveBible.util.ToastUtils;
import com.Evsalix.LiveBible.util.UIUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

public class RSSFeedService extends ServiceBase {
	private static final String LOG_TAG = "RSSFeedService";
	
	/**
	 * Intent actions handled by handleCommand. ACTION_ALARM is also the action of the
	 * PendingIntents built in scheduleAlarm and cancelAlarm, and ACTION_STATUS is also the action
	 * of the status broadcast sent by notifyEvent.
	 */
	public static final String ACTION_VERSE = "com.evsalix.rssfeedservice.action.VERSE";
	public static final String ACTION_FEEDS = "com.evsalix.rssfeedservice.action.FEEDS";
	public static final String ACTION_FAVORITE = "com.evsalix.rssfeedservice.action.FAVORITE";
	public static final String ACTION_DOWNLOAD = "com.evsalix.rssfeedservice.action.DOWNLOAD";
	public static final String ACTION_CANCEL = "com.evsalix.rssfeedservice.action.CANCEL";
	public static final String ACTION_COMMAND = "com.evsalix.rssfeedservice.action.COMMAND";
	public static final String ACTION_ALARM = "com.evsalix.rssfeedservice.action.ALARM";
	public static final String ACTION_STATUS = "com.evsalix.rssfeedservice.action.STATUS";

	/**
	 * Handler message codes and command values. Some pairs share a number: EVENT_UPDATE_VERSE and
	 * EVENT_INITIALIZED are both 1, EVENT_UPDATE_FEEDS and EVENT_STARTED are both 2, and
	 * EVENT_UPDATE_FAVORITE and EVENT_STOPPED are both 3. The handler's switch therefore treats
	 * each pair as one case, so a message posted as EVENT_STOPPED runs the favorite refresh.
	 */
	public static final int EVENT_IDLE = 0;
	public static final int EVENT_INITIALIZED = 1;
	public static final int EVENT_STARTED = 2;
	public static final int EVENT_STOPPED = 3;
	public static final int EVENT_UPDATE_DOWNLOAD = 4;
	public static final int EVENT_TASK_DONE = 5;
	public static final int EVENT_ALARM = 6;
	public static final int EVENT_MOTIVATE = 7;
	public static final int EVENT_ALERT = 8;
	public static final int EVENT_UPDATE_VERSE = 1;
	public static final int EVENT_UPDATE_FEEDS = 2;
	public static final int EVENT_UPDATE_FAVORITE = 3;
	
	/**
	 * The value 128 differs from every other message code above and is handled only by the
	 * shutdown check.
	 */
	public static final int EVENT_SHUTDOWN = 128;

	/**
	 * Extra keys of the EVENT_PROGRESS broadcast that broadcastProgress fills.
	 */
	public static final String STATUS_STATE = "state";
	public static final String STATUS_POSITION = "position";
	public static final String STATUS_LENGTH = "length";
	public static final String EVENT_PROGRESS = "com.evsalix.rssfeedservice.event.PROGRESS";

	/**
	 * Action of verse update broadcasts. They are sent locally with EXTRA_SUBJECT and EXTRA_TEXT,
	 * and also to the app package whenever saveVotd stores a verse.
	 */
	public static final String EVENT_UPDATE = "com.evsalix.rssfeedservice.event.UPDATE";
	public static final String EXTRA_COMMAND = "command";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_DEST = "dest";
	public static final String EXTRA_EXTRACT = "extract";
	
	/**
	 * Alarm event ids also serve as PendingIntent request codes. The reminder (0) and motivation
	 * (10) alarms are therefore separate pending intents, and cancelling one leaves the other in
	 * place.
	 */
	public static final int ALARM_EVENT_REMINDER = 0;
	public static final int ALARM_EVENT_CODE = 0;
	public static final int ALARM_EVENT_MOTIVATION = 10;
	
	/**
	 * Bits of mTaskFlag. The worker loop runs while any of the low four bits (mask 0x0f) is set;
	 * for example, a mask of 5 means verse and favorite work are pending.
	 */
	private static final int ITEM_VERSE = 1;
	private static final int ITEM_FEEDS = 2;
	private static final int ITEM_FAVORITE = 4;
	private static final int ITEM_DOWNLOAD = 8;

	private static final String SEPARATOR = ",";

	/**
	 * Delays in milliseconds: 60 s before a shutdown check after downloads, 2 s between download
	 * polls, and 15 min between refresh ticks. ALERT_TIMEOUT is divided by 1000 to set the
	 * motivation alarm 900 seconds ahead.
	 */
	private static final int TIMER_SHUTDOWN = 60000;
	private static final int TIMER_DOWNLOAD = 2000;
	private static final int TIMER_UPDATE = 900000;
	private static final int ALERT_TIMEOUT = 900000;
	private static final int MOTIVATE_TIMEOUT = 900000;

	/**
	 * Worker thread running mRssRunnable. It is set to null on EVENT_TASK_DONE, when a start fails
	 * and in releaseService, so that startReaderThread can create a new one.
	 */
	private Thread mRssHandler;
	/**
	 * Bitmask of pending work made of ITEM_* values. The main thread sets bits and the worker
	 * clears them, each update being done under mLock.
	 */
	private int mTaskFlag;
	Object mLock = new Object();
	int mState = EVENT_IDLE;
	boolean mPendingAlarm = false;
	/**
	 * Start id of the latest command. It is passed to stopSelf, which ignores the request if a
	 * newer command has arrived since.
	 */
	private int mServiceStartId = -1;
	
	Collection<String> mDayRange = new ArrayList<String>();
	Collection<String> mTimeRange = new ArrayList<String>();
	
	// Defined for key hours time range
	final int[] mHourPeriod = new int[] { -1, 0, 4, 3, 2, 1 };
	/**
	 * Hour windows [start, end) indexed by the values in the reminder_hours list. For example,
	 * index 2 accepts hours 8 and 9, and index 4 accepts hours 12 to 15; inHourRange tests hours
	 * against these windows.
	 */
	final int[][] mHourRange = new int[][] { { 0, 4 }, { 4, 8 }, { 8, 10 }, { 10, 12 }, { 12, 16 }, { 16, 18 }, { 18, 20 }, { 20, 22 }, { 22, 24 } };

	/**
	 * Pending downloads keyed by URL. The map is created in onCreate and nulled in onDestroy, and
	 * the worker locks on it while copying its keys, reading entries or removing them.
	 */
	HashMap<String, DownloadRequest> mDownloads = null;
	
	/**
	 * State of one queued download. active is true while the worker transfers the file and is
	 * reset by cancelRequest; position and length follow the transfer and are sent in progress
	 * broadcasts.
	 */
	class DownloadRequest {
		public String url;
		public String dest;
		public boolean extract;		
		public boolean active;		
		public long length;
		public long position;
		
		DownloadRequest(String url, String dest, boolean extract) {
			this.url = url;
			this.dest = dest;
			this.extract = extract;
			this.active = false;
			this.length = 0;
			this.position = 0;
		}
	}

    /**
     * Created in a field initializer, so it runs on the thread that built the service. All refresh
     * ticks and shutdown decisions are made there, while the worker only does the blocking work.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	// Service initialized
        	case EVENT_INITIALIZED:
        		// Also serves as the 15-minute verse tick, since refreshDailyVerse re-posts
        		// EVENT_INITIALIZED each time it runs.
        		refreshDailyVerse();
        		break;
        	// Service running
        	case EVENT_STARTED:
        		// When no service feeds are configured, refreshFeeds is skipped, and so is the
        		// re-posting of this 15-minute tick.
        		List<String> feeddb = BibleStatic.getServiceFeeds(getApplicationContext());
        		if (feeddb.size() > 0) 
					refreshFeeds();
        		break;
        	// Messages posted as EVENT_STOPPED land here too, because both codes are 3.
        	case EVENT_UPDATE_FAVORITE:
        		refreshFavorite();
        		break;
        	case EVENT_UPDATE_DOWNLOAD:
        		refreshDownloads();
        		break;        		
        	case EVENT_TASK_DONE:
        		// The worker has already left its loop when it posts this message. Dropping the
        		// reference makes isReaderAlive false, so refreshDownloads can start a new thread
        		// for requests queued meanwhile.
        		mRssHandler = null;
        		// Start downloads
        		refreshDownloads();
        		// Wait for next refresh
        		// Calculate timer to allow for event processing
        		long alertTimeout = TIMER_SHUTDOWN;
        		// The download bit is set here only if refreshDownloads found queued requests and
        		// restarted the worker. In that case the shutdown check waits 60 s; otherwise it
        		// waits 15 s.
        		if ((mTaskFlag & ITEM_DOWNLOAD) == 0) 
					alertTimeout = 15000;
        		// Process alert timer if any
        		long resolution = getPendingAlarmResolution();
				// For the Favorites provider, a refresh interval of 1 to 60 seconds is served by a
				// delayed message instead of a shutdown. For example, prefresh 30 posts code 3
				// after 30 s, which the switch runs as the favorite refresh. Longer values such as
				// 86400, and 0 for other providers, go to the shutdown check.
				if (resolution > 0 && resolution <= 60)  
					mHandler.sendEmptyMessageDelayed(EVENT_STOPPED, resolution * 1000);
				else
					mHandler.sendEmptyMessageDelayed(EVENT_SHUTDOWN, alertTimeout);
        		break;
        	case EVENT_SHUTDOWN:
        		// Only shutdown if all pending requests were processed
    			synchronized (this) {
        			// Here `this` is the Handler, not the service, so this block shares no lock
        			// with mLock. Any set bit, queued download or remaining worker reference keeps
        			// the service running. Before stopping, a one-shot alarm is set to restart the
        			// service for feeds.
        			if (mTaskFlag == 0 && (mDownloads == null || mDownloads.size() == 0) && mRssHandler == null) {
        				setupFeedsUpdateAlarm();
        				stopSelf(mServiceStartId);
        			}
    			}
        		break;
        	}
        }
    };

	/**
	 * Body of the worker thread. It also holds the verse, feed, favorite and download routines, so
	 * all their network and database work runs off the main thread.
	 */
	private Runnable mRssRunnable = new Runnable() {
		@Override
		public void run() {
			// The mask is re-read on every pass, so bits set by the main thread while an item runs
			// are handled without starting a new thread. Each bit is cleared only after its work
			// returns, and `&= ~` leaves the other bits as they are.
			while ((mTaskFlag & 0x0f) != 0) {
				if ((mTaskFlag & ITEM_VERSE) != 0) {
					refreshVotd();
					synchronized (mLock) { mTaskFlag &= ~ITEM_VERSE; }
				}
				if ((mTaskFlag & ITEM_FEEDS) != 0) {
					syncFeeds();
					synchronized (mLock) { mTaskFlag &= ~ITEM_FEEDS; }
				}
				if ((mTaskFlag & ITEM_FAVORITE) != 0) {
					processFavorites();
					synchronized (mLock) { mTaskFlag &= ~ITEM_FAVORITE; }
				}
				if ((mTaskFlag & ITEM_DOWNLOAD) != 0) {
					processDownloads();
					synchronized (mLock) { mTaskFlag &= ~ITEM_DOWNLOAD; }
				}
			}
			// Hands control back to the main thread, which clears mRssHandler and then chooses
			// between more downloads, a short favorite timer or the shutdown check.
			mHandler.sendEmptyMessage(EVENT_TASK_DONE);
		}
		
		// Builds the verse-of-day URL by formatting R.string.url_quote with a version name.
		// Languages 12, 13, 14, 16 and 17 always use the name of language 0, version 13. All other
		// languages first map the chosen version through getVOTDVersionId.
		private String buildVotdUrl(int language, int version) {
    		Context context = getApplicationContext();
    		
        	String baseurl = "";
    		
			// These languages fall back to the default version
			if (language == 12 ||
				language == 13 ||
				language == 14 ||
				language == 16 ||
				language == 17) {
				baseurl = BookUtils.getVersionName(context, 0, 13);
				baseurl = String.format(Locale.ENGLISH, context.getString(R.string.url_quote), baseurl);
			}
			else {
				version = BookUtils.getVOTDVersionId(context, language, version);
				baseurl = BookUtils.getVersionName(context, language, version);
				baseurl = String.format(Locale.ENGLISH, context.getString(R.string.url_quote), baseurl);
			}
			
			return baseurl;
		}

		// Stores the verse text, today's date key and the reference in LookupPrefs, then returns
		// the text as saved. With addheader, the text becomes "text - reference (version)", with
		// the English book prefix swapped for the local name when the default language is not 0.
		// With addnote, the reference is also saved as a bookmark.
		@SuppressWarnings("boxing")
		private String saveVotd(String review, String header, String versionname, boolean addheader, boolean addnote) {
    		Context context = getApplicationContext();
			SharedPreferences preferences = getSharedPreferences("LookupPrefs", MODE_PRIVATE);

			// Build today's date
			Calendar c = Calendar.getInstance();
			// Date key in month-day-year form, zero padded. refreshVotd and processFavorites
			// compare it with the stored "date" value so that fetching happens at most once per
			// day.
			String sdate = String.format(Locale.ENGLISH, "%02d-%02d-%04d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR));

			// Check if header must be add to review
			if (addheader == true) {
				// Get default language configuration
				int language = BookUtils.getDefaultLanguage();
				String reference = header;
				
				// Add votd header information
				if (language != 0) {
					// Build booklist short for translation
					String bookshort[] = getResources().getStringArray(R.array.array_booklist_val);
					// Parse for book in english
					int i = 0;
					// The English and local book arrays are used in parallel by index. The first
					// English name that prefixes the header is replaced; if none matches, the
					// header is kept as is.
					while (i < bookshort.length) {
						if (header.startsWith(bookshort[i])) {
							// Replace english book
							String localshort[] = getResources().getStringArray(R.array.array_booklist);
							reference = header.replaceFirst(bookshort[i], localshort[i]);
							break;
						}
						else i++;
					}
				}
				// Build header and review
				language = preferences.getInt("language", language);
				// The stored language affects only the version lookup from here on; the book-name
				// translation above used the device default language.
				int version = preferences.getInt("version", BookUtils.getDefaultVersion(context, language));
				// A version name is derived only when none is given. Languages 12, 13, 14, 16 and
				// 17 map to language 0, version 13, as in buildVotdUrl, so the label names the
				// same version the URL was built from.
				if (TextUtils.isEmpty(versionname)) {
					if (language == 12 ||
						language == 13 ||
						language == 14 ||
						language == 16 ||
						language == 17) {
						language = 0;
						version = 13;
					}
					version = BookUtils.getVOTDVersionId(context, language, version);
					versionname = BookUtils.getVersionName(context, language, version);
				}
				review = String.format(Locale.ENGLISH, "%s - %s (%s)", review, reference, versionname);
			}
			
			// Save verse of the day information (updated, once per day basis)
			SharedPreferences.Editor prefedit = preferences.edit();
			// "ref" keeps the untranslated reference even when the text got a local header.
			// refreshVotd's re-broadcast and the bookmark both use this form.
			prefedit.putString("votd", review);
			prefedit.putString("date", sdate);
			prefedit.putString("ref", header);
			prefedit.commit();
			// The widget is a manifest receiver: it hears the new verse only from the app's broadcast
			context.sendBroadcast(new Intent(EVENT_UPDATE).setPackage(context.getPackageName()));
			
			// Backup verse to verse of the day bookmarks
			if (addnote == true) {
				// The history size defaults to 500. A non-numeric value makes parseInt throw, and
				// the bookmark is then skipped without a message.
				String svalue = preferences.getString("history", String.valueOf(500));
				try {
					int maxItems = Integer.parseInt(svalue);
					saveVerseBookmark(context, header, maxItems);
				}
				catch(Exception e) {
				}
			}
			
			return review;
		}
		
		// Parses the reference with NoteProperty, finds the book's index by prefix in the English
		// book list, and saves a bookmark under language 0, version 13 with a 0-based chapter. For
		// example, chapter 3, verses 16 to 18 gives chapter index 2 and verses "16-18"; a single
		// verse gives just its number.
		private void saveVerseBookmark(Context context, String header, int maxItems) {
			// Allocate note verse properties
			NoteProperty verse = new NoteProperty(header, "", "");
			// Get translated booklist
			String[] booklist = getResources().getStringArray(R.array.array_booklist_val);
			// Parse direct index
			int i = 0;
			// i ends equal to booklist.length when no entry starts with the parsed book, and the
			// range check below treats that as not found.
			while (i < booklist.length) {
				if (booklist[i].startsWith(verse.getBook()))
					break;
				else i++;
			}
			// Save bookmark if inside defined range
			if (i >= 0 && i < booklist.length) {
				// Chapters in references are 1-based. The clamp keeps a zero or missing chapter at
				// index 0 instead of -1.
				int chapter = Math.max(verse.getChapter() - 1, 0);
				int beg = verse.getBegVerse();
				int end = verse.getEndVerse();
				String verses = String.valueOf(beg);
				if (end > beg) verses += "-" + end;
				LookupProperty favorite = new LookupProperty(context, 0, 13, i, chapter, 0);
				BibleStatic.saveBookmark(context, favorite, verses, maxItems);
			}
		}
		
		// Downloads the feed at baseurl, takes its first item, derives a "Book chapter:verse"
		// header and the unescaped text, saves them through saveVotd according to the provider,
		// and broadcasts them locally. Returns true only when an item was saved; exceptions are
		// logged and give false.
		private boolean fetchVerseOfDay(String baseurl, String provider) {
			RssParser parser;
			RssParser.RssFeed feed;
			RssParser.RssItem item;
			StringBuilder bs;
			String review = "";
			String header = "";
			boolean result = false;

    		Context context = getApplicationContext();

			// pattern1 keeps the last word before the first digit plus the run of digits and
			// separators after it: with "$1 $3", "John 3:16 ESV" becomes "John 3:16". Before that,
			// pattern2 turns '+', "%20" and "%2C" into spaces.
			Pattern pattern1 = Pattern.compile("^[\\s\\S]*?(\\w+)([^0123456789]*)([0123456789,;:-]+)(.*)");
			Pattern pattern2 = Pattern.compile("(\\+|%20|%2C)");
			
			// An empty URL, for example a user-defined provider with no votdurl, reports a stream
			// error to listeners with an empty subject.
			if (TextUtils.isEmpty(baseurl)) {
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
				Intent intent = new Intent(EVENT_UPDATE);
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.msg_provider_stream_error));
				broadcastManager.sendBroadcast(intent);
				return result;
			}

			try {
				// Download feed content
				String data = BibleStorage.downloadHTML(baseurl, null, false).toString();

				// Check if content data must be parsed
				parser = new RssParser();
				// Only the first feed item is parsed; the rest of the feed is not needed for a
				// single daily verse.
				parser.setMaxItems(1);
				ByteArrayInputStream itemsStream = new ByteArrayInputStream(data.getBytes());
				parser.parse(itemsStream, null);
				IOUtilities.closeStream(itemsStream);
				
				feed = parser.getFeed();
				// A feed without a category returns false without broadcasting anything.
				if (feed.category == null)
					return result;
				ArrayList<RssParser.RssItem> items = feed.defaultItems();
				if (items != null && items.size() > 0) {
					item = items.get(0);
					// Build reference header from item title
				    bs = new StringBuilder(item.title);
					UIUtils.replaceString(bs, pattern2, " ");
					UIUtils.replaceString(bs, pattern1, "$1 $3");
					
					// Build review and header
					header = bs.toString();
					// Crossway items are labelled ESV and get both a header and a bookmark.
					// BibleGateway takes its reference from the link's "search=" query when
					// present, so "...search=John+3:16&version=X" yields "John 3:16". Any other
					// provider's text is saved without a header or bookmark.
					review = StringEscapeUtils.unescapeHtml(item.description);

					// Check and translate URL links
					if (provider.equals("Crossway")) {
						// Crossway feed is quoted from the ESV
						String version = "ESV";
						review = saveVotd(review, header, version, true, true);
						}
					else
					if (provider.equals("BibleGateway")) {
						if (!TextUtils.isEmpty(item.link)) {
							int reflen = item.link.indexOf("search=");
							if (reflen != -1) {
								reflen += "search=".length();
								String references = item.link.substring(reflen);
								bs = new StringBuilder(references);
								UIUtils.replaceString(bs, pattern2, " ");
								UIUtils.replaceString(bs, pattern1, "$1 $3");
								header = bs.toString();
							}
						}
						review = saveVotd(review, header, null, true, true);
					}
					else {
						review = saveVotd(review, header, null, false, false);
					}
					
					result = true;
				}
				else {
					// An item-less feed still broadcasts, with the error message as text and an
					// empty header.
					review = context.getString(R.string.msg_provider_stream_error);
				}
				
				// Broadcast update information
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
				Intent intent = new Intent(EVENT_UPDATE);
				intent.putExtra(Intent.EXTRA_SUBJECT, header);
				intent.putExtra(Intent.EXTRA_TEXT, review);
				broadcastManager.sendBroadcast(intent);
			}
			catch(Exception e) {
				LogUtils.LOGW(LOG_TAG, "Feed update:" + e.getMessage());
			}

			return result;
   		}
		
		// Runs only for the BibleGateway, Crossway and UserDefined providers. If the stored date
		// differs from today, it fetches a new verse; otherwise it re-broadcasts the saved one.
		// After one successful fetch, the 15-minute ticks therefore make no more network requests
		// that day.
		void refreshVotd() {
    		Context context = getApplicationContext();
    		
			try {
				// Without a network connection the exception jumps to the catch below, so nothing
				// is broadcast.
				if (!IOUtilities.isNetworkConnected(context))
					throw new IOException("Network not connected");

				SharedPreferences preferences = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
				// Get content provider
				String provider = preferences.getString("pvotd", "BibleGateway");
				if (provider.equals("BibleGateway") ||
					provider.equals("Crossway") ||
					provider.equals("UserDefined")) {
					// Build today's date
					Calendar c = Calendar.getInstance();
					String sdate = String.format(Locale.ENGLISH, "%02d-%02d-%04d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR));
					// Get verse of the day date
					String svalue = preferences.getString("date", "");
					if (!svalue.equals(sdate)) {
						// Get default favorite version
						int language = preferences.getInt("language", BookUtils.getDefaultLanguage());
						int defaultversion =  BookUtils.getDefaultVersion(context, language);
						int version = preferences.getInt("version", defaultversion);
						// Build votd content provider URL
						String baseurl = provider.equals("BibleGateway") ? buildVotdUrl(language, version) :
							// Get crossway feed URL
							(provider.equals("Crossway") ? context.getString(R.string.url_crossfeed) :
							// Get user defined votd URL
							(preferences.getString("votdurl", "")));
						// BibleGateway builds its URL from language and version, Crossway uses a
						// fixed resource string, and UserDefined reads votdurl, which may be
						// empty.
						fetchVerseOfDay(baseurl, provider);
					}
					else {
						// Get saved verse review and header 
						String review = preferences.getString("votd", "");
						String header = preferences.getString("ref", "");
						if (!TextUtils.isEmpty(header)) {
							// Broadcast update event to registered listeners
							LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
							Intent intent = new Intent(EVENT_UPDATE);
							intent.putExtra(Intent.EXTRA_SUBJECT, header);
							intent.putExtra(Intent.EXTRA_TEXT, review);
							broadcastManager.sendBroadcast(intent);
						}
					}
				}
			}
			catch (Exception e) {
				LogUtils.LOGW(LOG_TAG, "Feed update:" + e.getMessage());
			}
		}

		//=================================
		// Verse feeds
		//=================================
		// Process downloaded entries
		@SuppressWarnings("boxing")
		void syncFeeds() {
    		// Handles each auto-sync feed whose stored next-update time has passed. It downloads
    		// the feed to a temporary cache file and reads the first item's date and the feed's
    		// ttl. It then stores the new dates, image and summary, moves the file to the feed's
    		// own cache path, clears old entries and saves the feed. An IOException on one feed is
    		// logged and the loop goes on.
    		Context context = getApplicationContext();

    		try {
				if (!IOUtilities.isNetworkConnected(context))
					throw new IOException("Network not connected");

				Calendar cdate = Calendar.getInstance();

				// Retrieve stored feeds
				List<FeedProperty> feeddb = FeedStorage.GetFeeds(context, null, null, false, false);
				Iterator<FeedProperty> i = feeddb.iterator();
				while (i.hasNext()) {
					FeedProperty feedprop = i.next();
					// Check if auto synchronization was set
					if (!feedprop.autoSync()) continue;
					// Check the time to update feed data from internet
					if (!isUpdateRequired(feedprop)) 
						continue;
					
					RssParser parser;
					RssParser.RssFeed feed;
					FileInputStream itemsStream = null;

					// Request RSS feed.
					File syncfile = BibleStatic.getFeedCachePath(context, "tempdata");
					try {
						// Clean results before get new items
						StringBuilder sb = BibleStorage.downloadHTML(feedprop.getUrl(), syncfile, true);
						// The returned text is not used; the parser reads the file written to
						// syncfile instead.
						sb.setLength(0);
						
						// Check if content data must be parsed
						if (syncfile.exists() && syncfile.length() > 0) {
							itemsStream = new FileInputStream(syncfile);
							parser = new RssParser();
							parser.setMaxItems(1);
							parser.parse(itemsStream, null);
							IOUtilities.closeStream(itemsStream);
							
							feed = parser.getFeed();
							Calendar currdate = (Calendar)cdate.clone();
							// Build next update date
							Calendar nextdate = (Calendar)cdate.clone();
							// The default next update is the coming midnight; a sync at 14:20, for
							// instance, sets it to 00:00 of the next day.
							nextdate.set(Calendar.HOUR_OF_DAY, 0);
							nextdate.set(Calendar.MINUTE, 0);
							nextdate.set(Calendar.SECOND, 0);
							nextdate.add(Calendar.DAY_OF_MONTH, 1);
							if (feed != null) {
								// Get feed publication date
								try {
									Date updateDate = BibleStatic.getAppDate(feedprop.getUpdated());
									Date itemDate = BibleStatic.getItemDate(feed.pubDate);
									currdate.setTime(itemDate);
									// An item dated before the stored next-update time is ignored,
									// and both dates take that stored time. A date that fails to
									// parse leaves currdate at now, which still passes the check
									// below.
									if (itemDate.compareTo(updateDate) < 0) {
										currdate.setTime(updateDate);
										nextdate.setTime(updateDate);
										feedprop.setCreated(BibleStatic.getAppDateFormat(currdate.getTime()));
									}
								}
								catch(Exception e) {}
								// If publication date is not in the future then process file
								if (currdate.compareTo(cdate) <= 0) {
									// This runs only when the publication date is not after now. A
									// future date skips the save and leaves the feed due, so the
									// next pass retries it.
									feedprop.setCreated(BibleStatic.getAppDateFormat(currdate.getTime()));
									// Get synchronization ttl
									if (!TextUtils.isEmpty(feed.ttl)) {
										try {
											int istll = Integer.parseInt(feed.ttl);
											currdate = (Calendar)cdate.clone();
											currdate.add(Calendar.MINUTE, istll);
											nextdate = currdate;
										}
										catch(Exception e) {}
									}
									feedprop.setUpdated(BibleStatic.getAppDateFormat(nextdate.getTime()));
									
									// Check if feed image must be stored locally
									if (!feedprop.getImage().equals(feed.imageUrl))
										FeedStorage.deleteFeedImage(context, feedprop.getImage());
									if (!TextUtils.isEmpty(feed.imageUrl))
										feedprop.setImage(feed.imageUrl);
									else
										feedprop.setImage("");
									// Check if feed description must be stored locally
									feedprop.setSummary(feed.description);
									feedprop.setData("");
									// Keep downloaded data as the feed cache
									File xmlfile = BibleStatic.getFeedCachePath(context, feedprop.getUrl());
									if (xmlfile.exists())
										xmlfile.delete();
									syncfile.renameTo(xmlfile);
									
									// Delete old entries and save feed
									FeedStorage.DeleteFeedEntries(context, null, feedprop);
									FeedStorage.SaveFeed(context, null, feedprop);
								}
							}
						}
					}
					// Handle adapter communication exceptions
					catch (final IOException e) {
						LogUtils.LOGW(LOG_TAG, "Communication error:" + e.getMessage());
					}
					// Make sure file streams are closed
					finally {
						IOUtilities.closeStream(itemsStream);
					}
				}
    		}
    		catch (Exception e) {
    			LogUtils.LOGW(LOG_TAG, "Read I/O error:" + e.getMessage());
    		}
    		finally {
        		BibleStatic.systemReleaseMemory();
    		}
		}

		//=================================
		// Favorites feeds
		//=================================
		// Parse and refresh the favorite daily verse 
		void processFavorites() {
    		// For the Favorites provider, picks a random verse bookmark (a type 3 note) and loads
    		// its chapter from the current Bible database. It extracts the bookmarked verses, then
    		// saves and broadcasts them as the daily verse. With a daily refresh (86400 seconds)
    		// it does nothing once today's verse is stored; with any other interval it replaces
    		// the verse on every call.
    		Context context = getApplicationContext();
			try {
				SharedPreferences preferences = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
				String provider = preferences.getString("pvotd", "BibleGateway");
				if (provider.equals("Favorites")) {
					// Get new update date if daily refresh was set
					int dailynote = 60;
					String svalue = preferences.getString("prefresh", String.valueOf(60));
					try {
						dailynote = Integer.valueOf(svalue);
					}
					catch(Exception e) {
					}
					// Process daily timer
					if (dailynote == 86400) {
						// Build today's date
						Calendar c = Calendar.getInstance();
						String sdate = String.format(Locale.ENGLISH, "%02d-%02d-%04d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR));
						// Get verse of the day date
						svalue = preferences.getString("date", "");
						// Check if the service must be processed 
						if (svalue.equals(sdate)) return;
					}
					// Access user notes database to search for verse of day bookmark
					Cursor cursor = null;
					// Allocate new favorite list 
					ArrayList<BookProperty> favorites;
					favorites = BookUtils.getBookProperties(context, 0, 72, 0, true);
					String bookshort[] = context.getResources().getStringArray(R.array.array_booklist_val);
					String notesfile = BookUtils.getAppStorage(context) + "UserNotes.lbb";
					NotesDbHelper helper = new NotesDbHelper(notesfile, context);
					try {
						helper.open();
						// Only notes of type 3 are candidates. If there are none, moveToFirst
						// fails and the current verse stays.
						cursor = helper.searchNotes("type LIKE '3'", null, null);
						if (cursor.moveToFirst()) {
							int rows = cursor.getCount();
							// Select a random bookmark from database
						    Random generator = new Random();
						    // nextInt(rows) yields 0 to rows-1, so with 5 bookmarks each of rows 0
						    // to 4 is equally likely.
						    int row = generator.nextInt(rows);
						    if (row < rows) {
						    	// Position cursor on selected row
								cursor.moveToPosition(row);
								// Convert verse of the day to a complete reference query
								String header = cursor.getString(1);
		            			// Column 1 holds the reference and column 4 the note text;
		            			// NoteProperty parses the reference into book, chapter and verse
		            			// numbers.
		            			String review = cursor.getString(4);
		            			NoteProperty verse = new NoteProperty(header, review, "");
					        	// Parse favorite direct book index
		            			BookProperty book = null;
		            			// Books are matched by name prefix and the first match wins. An
		            			// unmatched book skips the update.
		            			for (BookProperty item : favorites) {
	    							if (item.getName().startsWith(verse.getBook())) {
	    								book = item;
	    								break;
	    							}
	    						}
		            			if (book != null) {
		            				// Get default favorite version
		            				int language = preferences.getInt("language", 0);
		            				int defaultversion = 13;
		            				int version = preferences.getInt("version", defaultversion);
		            				// Build book index
		            				int index = book.getPosition();
		            				int chapter = verse.getChapter() - 1;
		            				// Load verse and reference without html formatting
		    						LookupProperty bible = new LookupProperty(context, language, version, index, chapter, 0);
		    	    				// Get reference parts
		    	    				BibleDbHelper helper1 = new BibleDbHelper(bible.getDbFilename(), context);
		    	        			Cursor cursor1 = null;
		    	        			// Selects every row of the book and chapter, but only the
		    	        			// first row's c2entry text is used. An empty result returns
		    	        			// with nothing changed.
		    	        			String selection = String.format(Locale.ENGLISH, "%s = %d AND %s = %d",
		    	        					"c0bookid", bible.getBookId(),
		    	        					"c1chapter", bible.getChapterId());
		    	        			try {
		    	    					helper1.open();
		    	    					cursor1 = helper1.queryContent(null, selection, "c0bookid");
		    	    					if (!cursor1.moveToFirst()) {
		    	    						return;
		    	    					}
		    	    					else {
				    						// Query favorites verses and append them to buffer 
				    	            		int columnIndex = cursor1.getColumnIndexOrThrow("c2entry");
					    					StringBuffer sb = new StringBuffer(cursor1.getString(columnIndex));
		    				        		// Build bookmark verse reference
	    				        			StringBuffer sb1 = new StringBuffer("lbb://");
		    				        		sb1.append(verse.getBegVerse());
		    				        		if (verse.getEndVerse() > verse.getBegVerse()) {
			    				        		sb1.append("-");
			    				        		sb1.append(verse.getEndVerse());
		    				        		}
		    				        		// The reference is spelled two ways. targetref uses
		    				        		// the English short name at the book's index and is
		    				        		// stored as "ref"; currref uses the full book name for
		    				        		// display.
		    				        		String targetref = header.replace(verse.getBook(), bookshort[index]);
		    				        		String currref = header.replace(verse.getBook(), book.getFullName());
		    				        		// Build review quote and caption
		    				        		String targettext = IBibleProvider.getVerseText(sb.toString(), sb1.toString(), true);
		    				        		String currtext = String.format(Locale.ENGLISH, "%s - %s (%s)", targettext, currref, bible.getVersionName());
		    				        		// The text is already formatted, so saveVotd is called
		    				        		// with header and bookmark steps off. It still writes
		    				        		// today's date, which the daily check above compares
		    				        		// against.
		    				        		String targetver = bible.getVersionName();
			    							// Save daily verse to preferences
			    							saveVotd(currtext, targetref, targetver, false, false);
			    							// Broadcast update event to registered listeners
			    							LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			    							Intent intent = new Intent(EVENT_UPDATE);
			    							intent.putExtra(Intent.EXTRA_SUBJECT, currref);
			    							intent.putExtra(Intent.EXTRA_TEXT, currtext);
			    							broadcastManager.sendBroadcast(intent);
		    	    					}
		    						}
		    			        	catch (Exception e) {
		    			        		LogUtils.LOGW(LOG_TAG, "I/O error:" + e.getMessage());
		    			        	}
		    			        	finally {
		    			        		if (cursor1 != null) 
		    			        			cursor1.close();
		    			        		try {
		    			        			helper1.close();
		    			        		}
		    			        		catch (Exception e) {
		    			        		}
		    			        	}
					    		}
		            		}
						}
				    }
	        	catch(Exception e) {
	        		LogUtils.LOGW(LOG_TAG, "Failed to read provider data:" + e.getMessage());
	        	}
				finally {
					// Make sure cursor is closed
					if (cursor != null)
						cursor.close();
					try {
						helper.close();
					}
					catch (Exception e) {
					}
				}
				}
			}
    		catch (Exception e) {
    			LogUtils.LOGW(LOG_TAG, "Read I/O error:" + e.getMessage());
    		}
    	}

		//=================================
		// Procedure download
		//=================================
		// Process downloaded entries
		void processDownloads() {
    		// Works through a snapshot of queued URLs, so requests added during the loop wait for
    		// the next pass of the worker loop. Each request with a destination is downloaded and,
    		// if asked, extracted. Every request, whether finished, failed or cancelled, gets a
    		// closing progress broadcast and is removed from mDownloads.
    		Context context = getApplicationContext();

        	String id;
        	FileOutputStream output = null;
        	String dest = "";
        	
    		try {
				List<String> ids;
				synchronized (mDownloads) {
					// Copying the keys under the map's lock lets the main thread add requests
					// without disturbing this iteration.
					ids = new ArrayList<String>(mDownloads.keySet());
				}
				Iterator<String> i = ids.iterator();
				while (i.hasNext()) {
					id = i.next();
					final DownloadRequest request;
					synchronized (mDownloads) {
						request = mDownloads.get(id);
					}
					try {
						output = null;
						dest = "";
						// A key whose entry is already gone is skipped. A request cancelled before
						// it started has an empty dest (see cancelRequest), so it is also skipped
						// and only removed below.
						if (request != null) {
							// Set as active downloading
							request.active = true;
							// Download file to expansion location
							if (!TextUtils.isEmpty(request.dest)) {
								// Check if network is connected 
								if (!IOUtilities.isNetworkConnected(context))
									throw new IOException("Network not connected");
								// Open for access and make sure storage is available
								if (!request.extract || !request.dest.endsWith(".lbb"))
									output = IOUtilities.openOutput(request.dest, false);
								else {
									// Extract requests for .lbb files are first written to a .zip
									// beside the target; Bible.lbb, for example, downloads to
									// Bible.zip, which is later unpacked into the .lbb path.
									dest = request.dest.replace(".lbb", ".zip");
									output = IOUtilities.openOutput(dest, false);
								}

								// Download file to local location
								IOUtilities.downloadFile(request.url, 0, -1, output, new IOUtilities.OnProgressStatus() {
									long lastUpdate = 0;
									// Process downloading status during transmission
									@Override
									public boolean onUpdate(String url, long position, long length) {
										// Throttle progress broadcasts to one per second
										long cdate = Calendar.getInstance().getTimeInMillis();
										request.position = position;
										request.length = length;
										// The first callback always broadcasts. After that,
										// broadcasts happen at most once per second, and the call
										// where position equals length is skipped because the
										// finally block sends the final state.
										if (lastUpdate == 0 || 
											((cdate - lastUpdate) >= 1000 && position != length)) {
											broadcastProgress(request, false);
											lastUpdate = cdate;
										}
										// Each progress call returns the active flag, so a cancel
										// from cancelRequest shows up in the next call's result.
										return request.active;
									}
								});

								// Close the streams
								IOUtilities.closeStream(output);
								
								// Check if the file must be extracted
								if (request.extract) {
									// Sent with the extract flag while active is still true, so
									// listeners can show the unpacking stage.
									broadcastProgress(request, true);
									// Extract download file into local location
									String kword = context.getString(R.string.kword);
									// Unpacks the zip into the final .lbb path using the kword
									// resource string, then deletes the zip.
									IOUtilities.extractFileAs(dest, request.dest, kword);
									IOUtilities.safeDeleteFile(dest);
								}
								
								request.active = false;
							}
						}
					}
					// Download interrupted or cancelled
					catch (final InterruptedIOException e) {
						// On cancel or I/O failure, the partial target and zip are deleted, so no
						// half-written file stays at dest.
						if (request != null) {
							// Set as consumer has cancelled request
							request.active = false;
							IOUtilities.closeStream(output);
							IOUtilities.safeDeleteFile(request.dest);
							IOUtilities.safeDeleteFile(dest);
						}
					}
					catch (final IOException e) {
						if (request != null) {
							request.active = false;
							IOUtilities.closeStream(output);
							IOUtilities.safeDeleteFile(request.dest);
							IOUtilities.safeDeleteFile(dest);
						}
					}
					finally {
						// Notify complete and remove request from pending list
						if (request != null) 
							broadcastProgress(request, false);
						// Whatever the outcome, the request leaves the queue here, after the
						// closing broadcast above that carries active false.
						synchronized (mDownloads) { mDownloads.remove(id); }
					}
				}
    		}
			catch (Exception e) {
				LogUtils.LOGW(LOG_TAG, "Read I/O error:" + e.getMessage());
			}
    		finally {
        		BibleStatic.systemReleaseMemory();
    		}
		}

		// Sends EVENT_PROGRESS locally with the active state, URL, byte position and length. dest
		// is included only while active, and the extract flag only during unpacking.
		void broadcastProgress(DownloadRequest request, boolean extract) {
    		Context context = getApplicationContext();
			// Fire broadcast to start animation or contents refresh
			Intent intent = new Intent(EVENT_PROGRESS);
			intent.putExtra(STATUS_STATE, request.active);
			intent.putExtra(EXTRA_URL, request.url);
			if (request.active)
				intent.putExtra(EXTRA_DEST, request.dest);
			if (extract)
				intent.putExtra(EXTRA_EXTRACT, true);
			intent.putExtra(STATUS_POSITION, request.position);
			intent.putExtra(STATUS_LENGTH, request.length);
	   		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	};

	// Cancel a scheduled alarm
	void cancelAlarm(int event) {
		// Rebuilds a PendingIntent matching the one scheduleAlarm made for this event (same
		// component, action and request code; extras do not count in the match). It then cancels
		// that intent and removes it from AlarmManager.
		LogUtils.LOGD(LOG_TAG, "Cancel Alarm - Event:" + event);
		
		// Cancel the pending alarm intent
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		if (alarmManager != null) {
			try {
	    		Context context = getApplicationContext();

				Intent alarmIntent = new Intent(context, RSSFeedService.class);
	    		alarmIntent.setAction(ACTION_ALARM);
            	alarmIntent.putExtra(EXTRA_DATA, event);
            	// FLAG_CANCEL_CURRENT returns a fresh PendingIntent even when none was scheduled,
            	// and the cancel calls below then drop it.
            	PendingIntent service = PendingIntent.getService(context, event, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            	service.cancel();
            	alarmManager.cancel(service);
			}
			catch (Exception e) {
				LogUtils.LOGW(LOG_TAG, "Failed to cancel alarm:" + event);
			}
		}
	}

	// Start reader thread 
	void startReaderThread() throws IllegalThreadStateException {
		// Create a new thread if not alive yet
		if (!isReaderAlive()) {
			// Build new thread and start processing
			mRssHandler = new Thread(mRssRunnable, "feedThread");
			// A new thread is created only when the stored one is missing or finished; otherwise
			// the running loop picks up the bits the caller just set.
			mRssHandler.start();
		}
	}

	/**
	 * Queues a download keyed by URL. A URL already queued is ignored, as is any request after
	 * onDestroy has nulled the map. The worker is started or flagged at once.
	 */
	void addRequest(String url, String dest, boolean extract) {
		if (mDownloads != null && !mDownloads.containsKey(url)) {
			DownloadRequest progress = new DownloadRequest(url, dest, extract);
			synchronized (mDownloads) { mDownloads.put(url, progress); }
			refreshDownloads();
		}
	}

	/**
	 * A request that has not started loses its dest, so processDownloads skips it. A running
	 * request only has active reset, which the progress callback then returns.
	 */
	void cancelRequest(String url) {
		if (mDownloads != null) {
			DownloadRequest progress = mDownloads.get(url);
			if (progress != null) {
				if (!progress.active)
					progress.dest = "";
				progress.active = false;
			}
		}
	}

	/**
	 * Sets the download bit and starts the worker, unless one is alive with that bit already set.
	 * It then re-posts EVENT_UPDATE_DOWNLOAD 2 s later, so it keeps polling every 2 seconds while
	 * requests remain. With an empty or null map it returns before posting, which ends the poll.
	 */
	void refreshDownloads() {
		if (mDownloads == null ||
			mDownloads.size() == 0) return; 

		// Check if thread is active and return if it
		if (isReaderAlive() &&
			(mTaskFlag & ITEM_DOWNLOAD) != 0)
			return;
		// Start a new thread to process pending update
		try {
			synchronized (mLock) { mTaskFlag |= ITEM_DOWNLOAD; }
			startReaderThread();
		}
		catch (Exception e) {
			LogUtils.LOGE(LOG_TAG, "Failed to start service:" + e.getMessage());
			mRssHandler = null;
		}
		finally {
			// Allocate an event alarm to process pending downloads
			mHandler.removeMessages(EVENT_UPDATE_DOWNLOAD);
			mHandler.sendEmptyMessageDelayed(EVENT_UPDATE_DOWNLOAD, TIMER_DOWNLOAD);
		}
	}		

	/**
	 * Requests a verse refresh and re-arms EVENT_INITIALIZED 15 minutes later, so verse refreshes
	 * repeat for the life of the service. For the Favorites provider the mask is assigned rather
	 * than OR-ed, which replaces any other pending bits with the verse and favorite bits.
	 */
	void refreshDailyVerse() {
		// Start a new thread to process pending update
		try {
			SharedPreferences preferences = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
			String provider = preferences.getString("pvotd", "BibleGateway");
			synchronized (mLock) { mTaskFlag |= ITEM_VERSE; }
			if (provider.equals("Favorites")) 
				synchronized (mLock) { mTaskFlag = ITEM_VERSE | ITEM_FAVORITE; }
			startReaderThread();
		}
		catch (Exception e) {
			LogUtils.LOGE(LOG_TAG, "Failed to start service: " + e.getMessage());
			mRssHandler = null;
		}
		finally {
			// Allocate an event alarm to process verse refresh
			mHandler.removeMessages(EVENT_INITIALIZED);
			mHandler.sendEmptyMessageDelayed(EVENT_INITIALIZED, TIMER_UPDATE);
		}
	}

	/**
	 * Requests feed and verse work and re-arms EVENT_STARTED 15 minutes later. For the Favorites
	 * provider the assignment replaces the whole mask with the feed and favorite bits, so the
	 * online verse step is left out.
	 */
	void refreshFeeds() {
		// Start a new thread to process pending update
		try {
			SharedPreferences preferences = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
			String provider = preferences.getString("pvotd", "BibleGateway");
			synchronized (mLock) { mTaskFlag |= ITEM_FEEDS | ITEM_VERSE; }
			if (provider.equals("Favorites")) 
				synchronized (mLock) { mTaskFlag = ITEM_FEEDS | ITEM_FAVORITE; }
			startReaderThread();
		}
		catch (Exception e) {
			LogUtils.LOGE(LOG_TAG, "Failed to start service: " + e.getMessage());
			mRssHandler = null;
		}
		finally {
			// Allocate an event alarm to process feeds refresh
			mHandler.removeMessages(EVENT_STARTED);
			mHandler.sendEmptyMessageDelayed(EVENT_STARTED, TIMER_UPDATE);
		}
	}

	/**
	 * Sets the favorite bit without checking the provider; processFavorites itself returns unless
	 * the provider is Favorites. Code 3 is re-posted every 15 minutes.
	 */
	void refreshFavorite() {
		// Start a new thread to process pending update if provider set to favorite
		try {
			synchronized (mLock) { mTaskFlag |= ITEM_FAVORITE; }
			startReaderThread();
		}
		catch (Exception e) {
			LogUtils.LOGE(LOG_TAG, "Failed to start service: " + e.getMessage());
			mRssHandler = null;
		}
		finally {
			// Allocate an event alarm to process favorite refresh
			mHandler.removeMessages(EVENT_UPDATE_FAVORITE);
			mHandler.sendEmptyMessageDelayed(EVENT_UPDATE_FAVORITE, TIMER_UPDATE);
		}
	}
	
	/**
	 * Returns true when the stored next-update time is now or earlier. A stored value that cannot
	 * be parsed leaves cupdate equal to now, so the feed counts as due.
	 */
	boolean isUpdateRequired(FeedProperty feedprop) {
		Calendar cdate = Calendar.getInstance(); 
		Calendar cupdate = (Calendar)cdate.clone();
		
		// Get feed next update date
		try {
			cupdate.setTime(BibleStatic.getAppDate(feedprop.getUpdated()));
		}
		catch(Exception e) {
		}
		return (cupdate.compareTo(cdate) <= 0);
	}

	boolean isReaderAlive() {
		return (mRssHandler != null && mRssHandler.isAlive());
	}

	/**
	 * Gives the worker up to 5 seconds to finish, then interrupts it. The reference is cleared in
	 * every case, and stopSelf() is called without a start id, so the service stops regardless of
	 * newer commands.
	 */
	void releaseService() {
		// Stop content download on current thread and wait to complete
		try {
			if (mRssHandler != null && mRssHandler.isAlive()) {
				mRssHandler.join(5000);
				if (mRssHandler.isAlive())
					mRssHandler.interrupt();
			}
		}
		catch (Exception e) {
			LogUtils.LOGE(LOG_TAG, "Failed to stop RSS reader" + e.getMessage());
		}
		finally {
			// Reset reader to allow for a later service startup
			mRssHandler = null;
		}
		stopSelf();
	}
		
	// Setup an alarm for the next feeds refresh 
	void setupFeedsUpdateAlarm() {
		// Setup an alarm for reading online feeds
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		if (alarmManager != null) {
    		Context context = getApplicationContext();
			
			// One-shot alarm that restarts the service with ACTION_FEEDS 30 minutes from now. It
			// uses RTC, which does not wake a sleeping device, so it is delivered when the device
			// next wakes.
			Intent alarmIntent = new Intent(context, RSSFeedService.class);
			alarmIntent.setAction(ACTION_FEEDS);
        	PendingIntent service = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

        	Calendar cdate = Calendar.getInstance();
			cdate.setTimeInMillis(System.currentTimeMillis());
			cdate.add(Calendar.MINUTE, 30);

			alarmManager.set(AlarmManager.RTC, cdate.getTimeInMillis(), service);
		}
	}

	/**
	 * Posts an event to the handler, after interval ms when positive or at once otherwise. With
	 * clear, queued started, stopped, motivate and alert messages are dropped first. The shown
	 * switch has no case for EVENT_MOTIVATE or EVENT_ALERT, so those messages act only as timers
	 * that hasPendingMessages can see.
	 */
	void signalEvent(int event, int interval, boolean clear) {
		LogUtils.LOGD(LOG_TAG, "Setting Alarm - State:" + mState);

		// Clear pending timers or alerts
		if (clear) {
			mHandler.removeMessages(EVENT_STARTED);
			mHandler.removeMessages(EVENT_STOPPED);
			mHandler.removeMessages(EVENT_MOTIVATE);
			mHandler.removeMessages(EVENT_ALERT);
		}
		
		if (interval > 0) 
			mHandler.sendEmptyMessageDelayed(event, interval);
		else
			mHandler.sendEmptyMessage(event);
	}
	
	/**
	 * Returns the Favorites refresh interval in seconds from prefresh (default 60). Any other
	 * provider, or an unreadable value, gives 0. EVENT_TASK_DONE treats values from 1 to 60 as a
	 * short timer.
	 */
	int getPendingAlarmResolution() {
		int resolution = 0;
		
		// Check if daily verse should be noted from provider
		SharedPreferences preferences = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
		String provider = preferences.getString("pvotd", "BibleGateway");
		// Favorites provider uses its own refresh interval
		if (provider.equals("Favorites")) {
			// Get note refresh option
			String srefresh = preferences.getString("prefresh", String.valueOf(60));
			try {
				resolution = Integer.valueOf(srefresh);
			}
			catch(Exception e) {
			}
		}
		return resolution;
	}

	// Setup an alarm for schedule items available 
	void configureAlarm() {
		// Reset alarm scheduled flag
		mPendingAlarm = false;
		
		// Calculate event occurrence at current date/time
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		// Re-plans the reminder alarm from LookupPrefs using three settings. reminder_days lists
		// weekdays, with 0 as Sunday to match DAY_OF_WEEK - 1. reminder_hours lists indices into
		// mHourRange, and the reminder choice sets a repeat step. mPendingAlarm was reset above
		// and is set again by scheduleAlarm only when an alarm is placed.
		SharedPreferences preferences = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
    	
		// Get selected reminder days
		String configdays = preferences.getString("reminder_days", "0,1,2,3,4,5,6");
		List<Integer> daysList = StringUtils.toInt(StringUtils.split(configdays, SEPARATOR));
		Collections.sort(daysList);

		// Get selected reminder hours
		String confighours = preferences.getString("reminder_hours", "2,3,4,5,6");
		List<Integer> hoursList = StringUtils.toInt(StringUtils.split(confighours, SEPARATOR));
		Collections.sort(hoursList);

		boolean stopService = false;

		// Get selected hour period
		String period = preferences.getString("reminder", String.valueOf(0));
		// Reminder choice "0" turns reminders off and cancels the alarm. Otherwise the choice
		// indexes mHourPeriod for the step in hours: "2" gives 4, "5" gives 1, and "1" gives 0, so
		// only the configured time is tried. An index past the table also gives 0.
		if (!period.equals("0")) {
			Integer hourId = Integer.valueOf(period);
			Integer hours = (hourId < mHourPeriod.length ? Integer.valueOf(Math.max(0, mHourPeriod[hourId])) : Integer.valueOf(0));
			// Without a stored reminder time, nothing is scheduled and no toast is shown.
			long timenmillis = preferences.getLong("reminder_timeset", 0);
			if (timenmillis != 0) {
				calendar.setTimeInMillis(timenmillis);
				calendar.set(Calendar.SECOND, 0);
				// Schedule from the configured reminder time
				scheduleAlarm(calendar.getTimeInMillis(), hours, daysList, hoursList, ALARM_EVENT_REMINDER);
				stopService = true;
			}
		}
		else {
			cancelAlarm(ALARM_EVENT_REMINDER);
		}

		// The toast tells the user that a reminder is configured but no matching time was found in
		// the next eight days.
		if (stopService && !mPendingAlarm)
			ToastUtils.showImageToast(this, R.string.message_schedule_notopen, null, true);
		// The service stops only when idle with no alarm pending, using the latest start id.
		if (mState == EVENT_IDLE && !mPendingAlarm) {
			synchronized(mLock) {
				stopSelf(mServiceStartId);
			}
		}
	}

	// Handle alarm events
	void scheduleAlarm(long timenmillis, int hours, List<Integer> daysList, List<Integer> hoursList, int event) {
		// Finds the first time after now that keeps the time of day of timenmillis, falls on a
		// listed weekday and lies in a listed hour window. It sets a one-shot RTC alarm for that
		// time, with event as both the extra and the request code. The search covers today plus up
		// to seven more days; within a day, a positive hours value also tries later hours in steps
		// of hours, up to 23.
		LogUtils.LOGD(LOG_TAG, "Setup Alarm - Event:" + event);
		
		// Setup an alarm for schedule items
		int findCount = 0;
		int searchCount = 0;
		Calendar eventTime = Calendar.getInstance(Locale.ENGLISH);
		// Calculate event occurrence at current date/time
		Calendar cDate = (Calendar)eventTime.clone();
		cDate.setTimeInMillis(timenmillis);
		cDate.set(Calendar.YEAR, eventTime.get(Calendar.YEAR));
		cDate.set(Calendar.MONTH, eventTime.get(Calendar.MONTH));
		cDate.set(Calendar.DAY_OF_MONTH, eventTime.get(Calendar.DAY_OF_MONTH));

		if (!daysList.isEmpty() && !hoursList.isEmpty()) {
			int hourid = cDate.get(Calendar.HOUR_OF_DAY);
			// Worked case: configured time 07:30, step 4 hours, now 09:00 on a listed day, windows
			// 2 to 6 (8:00 to 20:00). 07:30 has passed, and 11:30 lies in window 3, so it is
			// chosen. If no time matched, the hour would go back to 7 and the next day would be
			// tried, for at most eight days in all.
			while (findCount <= 7 && searchCount == 0) {
				int h = hourid;
				while (h <= 23) {
					if (hours > 0) {
						cDate.set(Calendar.HOUR_OF_DAY, h);
					}
					if (cDate.compareTo(eventTime) > 0) {
						// Check if day and hour was contained into active days list
						int day = cDate.get(Calendar.DAY_OF_WEEK) - 1;
						int resumehour = cDate.get(Calendar.HOUR_OF_DAY);
						if (daysList.contains(day) &&
							inHourRange(resumehour, hoursList)) {
							searchCount++;
							break;
						}
					}
					// Without an hour period only the configured time is checked
					if (hours <= 0)
						break;
					h+=hours;
				}
				if (searchCount != 0) 
					break;
				// Get next day of the week and month
				cDate.set(Calendar.HOUR_OF_DAY, hourid);
				// The start hour was restored just above, so each new day's search begins at the
				// configured time, not at the last hour tried.
				cDate.add(Calendar.DAY_OF_MONTH, 1);
				findCount++;
			}
			String count = DateUtils.formatDateTime(this, cDate.getTimeInMillis(), 
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	
			// Check for schedule item found to update alarm
			if (searchCount != 0) {
				LogUtils.LOGD(LOG_TAG, "Alarm Schedule set: " + count);
	
				// Setup an alarm for schedule items (count)
				AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
				if (alarmManager != null) {
					try {
			    		Context context = getApplicationContext();

			    		Intent alarmIntent = new Intent(context, RSSFeedService.class);
			    		alarmIntent.setAction(RSSFeedService.ACTION_ALARM);
		            	alarmIntent.putExtra(EXTRA_DATA, event);
		            	// FLAG_CANCEL_CURRENT together with AlarmManager.set replaces any earlier
		            	// alarm for the same event, so at most one reminder and one motivation
		            	// alarm are pending at a time.
		            	PendingIntent service = PendingIntent.getService(context, event, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
						alarmManager.set(AlarmManager.RTC, cDate.getTimeInMillis(), service);
						mPendingAlarm = true;
					}
					catch(Exception e) {
						LogUtils.LOGW(LOG_TAG, "Failed to schedule alarm:" + event);
					}
				}
			}
		}
		// Notify if no matching time was found in the range
		if (searchCount == 0) {
			LogUtils.LOGD(LOG_TAG, "Could not set alarm for today:" + DateUtils.formatDateTime(this, cDate.getTimeInMillis(), 
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		}
	}
	
	/**
	 * Schedules the motivation alarm at the time of day of timenmillis with no hour step. Any
	 * weekday is allowed, and windows 0 to 8 together cover all 24 hours, so the alarm lands at
	 * the next occurrence of that time after now.
	 */
	void scheduleMotivationAlarm(long timenmillis) {
		// Set eligible week days and hours range for motivation messaging
		Integer[] daysList = new Integer[] { 0, 1, 2, 3, 4, 5, 6 };
		Integer[] hoursList = new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
		// Setup alarm for motivation from provider
		scheduleAlarm(timenmillis, 0, Arrays.asList(daysList), Arrays.asList(hoursList), ALARM_EVENT_MOTIVATION);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding provided
		return null;
	}

	/**
	 * mDownloads is created here and nulled in onDestroy. addRequest, cancelRequest and
	 * refreshDownloads treat a null map as nothing to do.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Reset pending tasks and downloads
		mTaskFlag = 0;
		mDownloads = new HashMap<String, DownloadRequest>();
	}
	
	@Override
	public void onDestroy() {
		// Queued messages are removed first, so no refresh tick or download poll can start a new
		// worker while the current one is being stopped.
		mHandler.removeCallbacksAndMessages(null);
		// Stop the reader thread
		releaseService();
		mDownloads.clear();
		mDownloads = null;
		super.onDestroy();
	}
    
	@Override
	public void handleCommand(Intent intent, int startId) {
		// Recorded before dispatching, so later stopSelf calls refer to this command.
		mServiceStartId = startId;
		final String action = (intent != null ? intent.getAction() : null);
		if (!TextUtils.isEmpty(action)) {
			if (action.equals(ACTION_VERSE)) {
				refreshDailyVerse();
			}
			else if (action.equals(ACTION_FEEDS)) {
				refreshFeeds();
			}
			else if (action.equals(ACTION_FAVORITE)) {
				refreshFavorite();
			}
			else if (action.equals(ACTION_DOWNLOAD)) {
				// A missing EXTRA_EXTRACT defaults to false, so the file is written directly to
				// dest.
				addRequest(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_DEST), intent.getBooleanExtra(EXTRA_EXTRACT, false));
			}
			else if (action.equals(ACTION_CANCEL)) {
				cancelRequest(intent.getStringExtra(EXTRA_URL));
			}
			else if (action.equals(ACTION_COMMAND)) {
				// EVENT_STARTED arms the motivation alarm and the alert timer unless the state is
				// already started, then refreshes feeds at once. EVENT_STOPPED posts code 3 at
				// once, which the handler runs as the favorite refresh. EVENT_ALARM re-plans the
				// reminder. A missing command reads as 0 and matches no case.
				int state = intent.getIntExtra(EXTRA_COMMAND, 0);
				switch(state) {
				case EVENT_STARTED:
					try {
						if (mState != EVENT_STARTED) {
				    		Calendar cdate = Calendar.getInstance(Locale.ENGLISH);
				    		// ALERT_TIMEOUT is 900000 ms, so the motivation alarm is set 900
				    		// seconds ahead, matching the EVENT_ALERT delay posted next.
				    		cdate.add(Calendar.SECOND, ALERT_TIMEOUT / 1000);
				    		scheduleMotivationAlarm(cdate.getTimeInMillis());
							signalEvent(EVENT_ALERT, ALERT_TIMEOUT, true);
						}
						// Fire fast processing for provider for now
						mHandler.sendEmptyMessage(EVENT_STARTED);
					}
					catch(Exception e) {
						LogUtils.LOGW(LOG_TAG, "Failed to stop AppService" + e.getMessage());
					}
					break;
				case EVENT_STOPPED:
					try {
						signalEvent(EVENT_STOPPED, 0, true);
					}
					catch(Exception e) {
						LogUtils.LOGW(LOG_TAG, "Failed to stop AppService" + e.getMessage());
					}
					break;
				case EVENT_ALARM:
					try {
						configureAlarm();
					}
					catch(Exception e) {
						LogUtils.LOGW(LOG_TAG, "Failed to stop AppService" + e.getMessage());
					}
					break;
				}
			}
			else if (action.equals(ACTION_ALARM)) {
				LogUtils.LOGD(LOG_TAG, "Event Alarm - ACTION_ALARM");
				// Alarm intents carry their event id; a missing extra reads as 0, which is the
				// reminder event.
				int event = intent.getIntExtra(EXTRA_DATA, 0);

				switch(event) {
				case ALARM_EVENT_REMINDER:
					// Notify the reminder if it is still enabled
					SharedPreferences preferences = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
					String period = preferences.getString("reminder", "0");
					// The notification is shown only if reminders are still on, since the setting
					// may have changed after the alarm was set. The next reminder is planned
					// either way.
					if (!period.equals("0")) {
						notifyEventComplete(R.string.message_status_reminder, 3);
					}
					// Reconfigure next reminder alarm
					configureAlarm();
					break;
				case ALARM_EVENT_MOTIVATION:
					// A motivation alarm posts EVENT_ALERT at once and clears any alert timer
					// still pending.
					signalEvent(EVENT_ALERT, 0, true);
					break;
				}
			}
			else if (action.equals(ACTION_STATUS)) {
				// Notify event occurrence synchronously
				if (mState == EVENT_IDLE)
					notifyEvent(EVENT_STOPPED, 0);
				else
					notifyEvent(mState, 0);
			}
		}
	}
	
	/**
	 * Returns true while an EVENT_MOTIVATE or EVENT_ALERT message is queued, that is, while a
	 * timer set through signalEvent is still waiting.
	 */
	boolean hasPendingMessages() {
		boolean hasdelay = mHandler.hasMessages(EVENT_MOTIVATE);
		hasdelay |= (mHandler.hasMessages(EVENT_ALERT));
		return hasdelay;
	}
	
	/**
	 * Returns true if time falls in any window named by hoursList, each window being [start, end);
	 * indices past mHourRange are ignored. For example, with list [2], hour 9 matches the 8 to 10
	 * window and hour 10 does not.
	 */
	boolean inHourRange(int time, List<Integer> hoursList) {
		boolean found = false;
		
		int i = 0;
		while (i < hoursList.size()) {
			int hrange = hoursList.get(i);
			if (hrange < mHourRange.length) {
				if (time >= mHourRange[hrange][0] &&
					time < mHourRange[hrange][1]) {
					found = true;
					break;
				}
			}
			i++;
		}
		
		return found;
	}

	/**
	 * Sends a local broadcast under the ACTION_STATUS action, carrying the status and code as
	 * extras.
	 */
	void notifyEvent(int status, int code) {
		Intent statusIntent = new Intent(ACTION_STATUS);
		statusIntent.putExtra(EXTRA_STATUS, status);
		statusIntent.putExtra(EXTRA_CODE, code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
	}
	
	void notifyEventComplete(int msgid, int event) {
 		int icon = R.drawable.ic_stat_alarm;
 		UIUtils.showNotification(this, icon, msgid, event, mNotificationManager, FrameworkActivity.class);
	}
}
