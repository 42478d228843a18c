/*
 * Shows the stored items of one feed in a list, and an HTML detail page for the item the user
 * picks, with commands to open, share, download or play it. onResume calls resyncView, which when
 * no adapter exists posts a FeedLoaderTask. The task calls reloadFeedView, which refreshes the
 * cached feed file when it is due, parses it through mCallback into the item table and returns a
 * cursor for resetAdapter to wrap in a FeedItemAdapter. A row click builds the page in
 * formatDetailsView and hands it to a FeedHtmlViewer through showPageData, and the ViewSwitcher
 * flips between list and page. The instance is retained, and mDetached tells onActivityCreated
 * whether it is starting fresh or being reattached with its state intact.
 */
package com.Evsalix.LiveBible.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.ShareCompat.IntentBuilder;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.Evsalix.LiveBible.AppStorage;
import com.Evsalix.LiveBible.BibleStatic;
import com.Evsalix.LiveBible.BibleStorage;
import com.Evsalix.LiveBible.BookUtils;
import com.Evsalix.LiveBible.DownloadManagerCompat;
import com.Evsalix.LiveBible.FeedProperty;
import com.Evsalix.LiveBible.FeedStorage;
import com.Evsalix.LiveBible.FrameworkApplication;
import com.Evsalix.LiveBible.MusicService;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.RSSDbHelper;
import com.Evsalix.LiveBible.RssParser;
import com.Evsalix.LiveBible.RssParser.ParserCallback;
import com.Evsalix.LiveBible.RssParser.RssEnclosure;
import com.Evsalix.LiveBible.RssParser.RssFeed;
import com.Evsalix.LiveBible.RssParser.RssItem;
import com.Evsalix.LiveBible.SQLiteOpenHelperExt;
import com.Evsalix.LiveBible.ServiceUtils;
import com.Evsalix.LiveBible.mediaservice.AsxParser;
import com.Evsalix.LiveBible.mediaservice.M3uParser;
import com.Evsalix.LiveBible.mediaservice.PlaylistParser;
import com.Evsalix.LiveBible.mediaservice.PlsParser;
import com.Evsalix.LiveBible.mediaservice.SmilParser;
import com.Evsalix.LiveBible.nativesearch.SearchString;
import com.Evsalix.LiveBible.util.AsyncTask;
import com.Evsalix.LiveBible.util.IImageFetcherActivity;
import com.Evsalix.LiveBible.util.IOUtilities;
import org.apache.commons.lang.StringEscapeUtils;
import com.Evsalix.LiveBible.util.UIUtils;
import com.Evsalix.LiveBible.util.URLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import static com.Evsalix.LiveBible.util.LogUtils.LOGE;
import static com.Evsalix.LiveBible.util.LogUtils.LOGW;

public class FeedViewFragment extends ListFragment implements ISupportBackPressed, OnItemClickListener {
    /**
     * Holds the row's child views in the row's tag so a recycled row skips findViewById.
     */
    static class ItemViewHolder {
        ImageView image;
        TextView summary;
    }

    /**
     * Adapts a cursor over the item table to list rows, reading columns by index and keeping a
     * per-row time label list built once from the whole cursor.
     */
    static class FeedItemAdapter extends BaseAdapter {
        /**
         * Column indexes into the cursor, in the order listed in readItem: id, title, description,
         * link, pubDate, enclosure url, enclosure type, date.
         */
        static final int SLOT_0 = 0;
        static final int SLOT_1 = SLOT_0 + 1;
        static final int SLOT_2 = SLOT_1 + 1;
        static final int SLOT_3 = SLOT_2 + 1;
        static final int SLOT_4 = SLOT_3 + 1;
        static final int SLOT_5 = SLOT_4 + 1;
        static final int SLOT_6 = SLOT_5 + 1;
        static final int SLOT_7 = SLOT_6 + 1;
        static final int SLOT_8 = SLOT_7 + 1;

        Cursor cursor;
        /**
         * Set in getView together with the labels; the shown code does not read it afterwards.
         */
        boolean isPlaylist = false;
        boolean hasLoadedLabels = false;
        /**
         * One label per cursor row, in cursor order, so getView can look a row's label up by its
         * position.
         */
        ArrayList<String> timeLabels;
        FeedProperty feed;
        /**
         * Row the cursor was last moved to by moveCursorTo, used to choose a cheap relative move
         * for the next request.
         */
        int position;

        /**
         * Both patterns are formatted with Locale.ENGLISH, so month and day names and the AM/PM
         * marker stay English whatever the device language.
         */
        private static final String TIME_PATTERN = "h:mm a";
        private static final String DATE_PATTERN = "EEE, MMM d yyyy, h:mm a";

        private static final long SECOND_MILLIS = 1000;
        private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
        private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
        private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

        public FeedItemAdapter(FeedProperty prop, Cursor data) {
            feed = prop;
            cursor = data;
            timeLabels = new ArrayList<String>();
        }

        /**
         * Walks every row once and turns the stored date into a label: for today, under an hour
         * shows minutes and under a day shows hours, otherwise today's clock time or a full date
         * for other days. Example: an item stored 25 minutes ago gives time 25 with minutes_fmt;
         * 90 minutes ago gives 1 with hour_fmt; 30 seconds ago gives 0 with minute_fmt, because
         * only values above 1 take the plural format.
         */
        private void buildTimeLabels(Context context) {

            String descriptionString;

            timeLabels = new ArrayList<String>();
            // The walk moves the cursor, so the tracked position is reset here and again after the
            // walk to keep moveCursorTo in step with the real cursor row.
            position = 0;

            if (cursor == null) return;

            SimpleDateFormat formatTimeStr = new SimpleDateFormat(TIME_PATTERN, Locale.ENGLISH);
            SimpleDateFormat formatDateStr = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);

            Calendar current = Calendar.getInstance();
            // Cloned so both calendars share the zone and locale; only its time is replaced for
            // each row.
            Calendar calendar = (Calendar) current.clone();
            if (cursor.moveToFirst()) {
                do {
                    descriptionString = "";
                    try {
                        long longDate = cursor.getLong(SLOT_7);
                        calendar.setTimeInMillis(longDate);
                        Date parsedate = calendar.getTime();
                        // Same day means equal year, month and day of month; an item from
                        // yesterday 23:59 is therefore shown with the full date even when it is
                        // one minute old.
                        boolean todayDate = (calendar.get(Calendar.YEAR) == current.get(Calendar.YEAR)
                                && calendar.get(Calendar.MONTH) == current.get(Calendar.MONTH)
                                && calendar.get(Calendar.DATE) == current
                                        .get(Calendar.DATE));
                        if (todayDate) {
                            long diff = current.getTimeInMillis()
                                    - calendar.getTimeInMillis();
                            // A negative difference (a date later than now on the same day) falls
                            // through to the plain clock time.
                            if (diff >= 0 && diff < HOUR_MILLIS) {
                                long time = diff / MINUTE_MILLIS;
                                String fmt = context
                                        .getString(time > 1 ? R.string.minutes_fmt
                                                : R.string.minute_fmt);
                                descriptionString = String.format(fmt,
                                        time);
                            } else if (diff >= HOUR_MILLIS
                                    && diff < DAY_MILLIS) {
                                long time = diff / HOUR_MILLIS;
                                String fmt = context
                                        .getString(time > 1 ? R.string.hours_fmt
                                                : R.string.hour_fmt);
                                descriptionString = String.format(fmt,
                                        time);
                            } else
                                descriptionString = formatTimeStr.format(parsedate);
                        } else {
                            descriptionString = formatDateStr.format(parsedate);
                        }
                    } catch (Exception fe) {
                        descriptionString = "";
                        LOGE(LOG_TAG, "Format error: " + fe.getMessage());
                    }
                    timeLabels.add(descriptionString);
                } while (cursor.moveToNext());
                // Leaves the cursor on its first row, matching position SLOT_0 below.
                cursor.moveToFirst();
                position = SLOT_0;
            }
        }

        /**
         * Copies the row at the given position into a new RssItem; if the cursor is missing or
         * cannot move there, an empty item is returned rather than null. An enclosure is attached
         * only when the enclosure url column is non-empty.
         */
        private RssItem readItem(int position) {
            RssItem item = new RssItem();
            if (moveCursorTo(position)) {
                /*
                 * columns: id, title, description, link, pubDate, enclosure url, enclosure type, date
                 */
                RssEnclosure enclosure = new RssEnclosure();
                item.title = cursor.getString(SLOT_1);
                item.description = cursor.getString(SLOT_2);
                item.link = cursor.getString(SLOT_3);
                item.pubDate = cursor.getString(SLOT_4);
                String s1 = cursor.getString(SLOT_5);
                String s2 = cursor.getString(SLOT_6);
                item.longDate = cursor.getLong(SLOT_7);
                if (!TextUtils.isEmpty(s1)) {
                    enclosure.url = s1;
                    enclosure.type = s2;
                    item.enclosure = enclosure;
                }
            }

            return item;
        }

        /**
         * Moves the cursor to a row using next or previous for neighbours of the last row and an
         * absolute move otherwise. Row 0 always resets to the first row. Asking again for the
         * current row does not move the cursor and reports true. With no cursor it returns false
         * and leaves the tracked position unchanged.
         */
        private boolean moveCursorTo(int position) {
            boolean result = false;
            if (cursor != null) {
                result = true;
                if (position == SLOT_0)
                    result = cursor.moveToFirst();
                else if (position != this.position) {
                    if (this.position + 1 == position)
                        result = cursor.moveToNext();
                    else if (this.position - 1 == position)
                        result = cursor.moveToPrevious();
                    else
                        result = cursor.moveToPosition(position);
                }
                this.position = position;
            }
            return result;
        }

        /**
         * Closes the cursor and clears the labels so a later cursor would rebuild them;
         * invalidating tells the list the data is gone, and getCount now reports 0.
         */
        public void releaseCursor() {

            if (cursor != null) {
                cursor.close();
                cursor = null;
                timeLabels.clear();
                hasLoadedLabels = false;
                this.notifyDataSetInvalidated();
            }
        }

        @Override
        public int getCount() {
            return (cursor != null) ? cursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return readItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns 0 when the row cannot be reached, otherwise the id column of that row.
            return moveCursorTo(position) ? cursor.getLong(SLOT_0) : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = parent.getContext();
            ItemViewHolder rowView = null;

            // Labels are built lazily on the first freshly inflated row, since that is the first
            // moment a Context is at hand; later recycled rows reuse them.
            if (convertView == null) {
                if (!hasLoadedLabels) {
                    isPlaylist = isPlaylist(context, feed.getUrl());
                    buildTimeLabels(context);
                    hasLoadedLabels = true;
                }

                LayoutInflater mInflater = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.feedview_item_layout, parent, false);
                rowView = new ItemViewHolder();
                rowView.image = (ImageView) convertView.findViewById(R.id.itemImage);
                rowView.summary = (TextView) convertView.findViewById(R.id.itemSummary);
                convertView.setTag(rowView);
            } else {
                rowView = (ItemViewHolder) convertView.getTag();
            }

            // Each row reads title and pubDate from the cursor directly instead of through
            // readItem, so only the two needed columns are fetched.
            moveCursorTo(position);
            String title = cursor.getString(SLOT_1);
            String timeLabel = (timeLabels.size() > position) ? timeLabels.get(position) : "";
            String summary = "";
            // An untitled item shows the feed's title instead.
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(feed.getTitle())) {
                title = feed.getTitle();
            }
            if (TextUtils.isEmpty(timeLabel))
                timeLabel = cursor.getString(SLOT_4);

            // Title in a large font with the time label in bold on the next line, rendered to
            // styled text by Html.fromHtml.
            summary = String.format("<big>%s</big><br /><b>%s</b>", title, timeLabel);
            Spanned feedSummary = Html.fromHtml(summary);
            rowView.summary.setText(feedSummary);

            return convertView;
        }
    }

    /**
     * Page fragment that shows one item's prepared HTML and intercepts its links to play streams,
     * share text or open other apps instead of navigating inside the page.
     */
    public static class FeedHtmlViewer extends WebViewFragment {
        /**
         * Set on detach so a retained instance keeps mData when reattached instead of rereading
         * its arguments.
         */
        boolean mDetached = false;
        public static final String PROP_DATA = "_data";
        FeedProperty mFeed;
        RssParser.RssItem mItem;
        String mData = null;

        public FeedHtmlViewer() {
        }

        /**
         * Stores the HTML and, unless the framework reports the fragment detached, loads it into
         * the web view with the app's default page URL as base so relative links resolve against
         * it. Returns this for chaining with putFeed and putItem.
         */
        public FeedHtmlViewer loadHtml(String data) {

            mData = data;
            if (!isDetached()) {
                String urlPath = getString(R.string.url_page_default);
                mWebView.loadDataWithBaseURL(urlPath, mData, "text/html", "UTF-8", null);
            }
            return this;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Bundle bundle = getArguments();

            // Arguments are read only on a fresh start; saved state, when present, wins over them.
            if (!mDetached) {
                if (bundle != null) {
                    mData = bundle.getString(PROP_DATA);
                }
                if (savedInstanceState != null) {
                    String data = savedInstanceState.getString(PROP_DATA);
                    mData = data;
                }
            }

            mDetached = false;

            loadHtml(mData);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mDetached = true;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(PROP_DATA, mData);
        }

        @Override
        protected boolean overrideUrlLoading(WebView wview, String url) {

            FragmentActivity context = getActivity();
            Intent intent = null;

            if (url.startsWith(SCHEME_HTTP)) {

                if (mItem != null && isKnownServer(context, url)) {
                    String title = mItem.title;
                    if (TextUtils.isEmpty(title))
                        title = mFeed.getTitle();
                    playStream(context, title, url);
                    return true;
                }
                // Kept as a fallback; the stream and share branches below may replace or clear it.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            if (url.startsWith(SCHEME_STREAM) || url.startsWith(SCHEME_RTSP)) {
                boolean processed = false;
                boolean isAudio = false;
                boolean isKnown = false;
                if (url.startsWith(SCHEME_STREAM))
                    url = url.replace(SCHEME_STREAM, "http://");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The media checks run only for an item with an enclosure, so without one these
                // links fall through to the view intent.
                if (mItem != null && mItem.enclosure != null) {
                    isAudio = URLUtils.isAudio(url, "");
                    processed = isPlaylist(context, url);
                    isKnown = isPlaylist(context, url);
                }

                if (processed || isAudio || isKnown) {
                    intent = null;
                    String title = mItem.title;
                    if (TextUtils.isEmpty(title))
                        title = mFeed.getTitle();
                    playStream(context, title, url);
                    return true;
                }
            }

            if (url.startsWith(SCHEME_SHARE)) {
                intent = null;
                url = url.replace(SCHEME_SHARE, "http://");
                IntentBuilder builder = IntentBuilder.from(context);
                builder.setType("text/plain").setText(url).setChooserTitle(R.string.label_share_cmd)
                        .startChooser();
            }

            // Starting the activity is guarded because no app may handle the link; failures are
            // only logged.
            if (intent != null) {
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    LOGE(LOG_TAG, "Failed to start activity:" + e.getMessage());
                }
            }

            return true;
        }

        /**
         * Both setters return this so showPageData can chain them with loadHtml.
         */
        public FeedHtmlViewer putFeed(FeedProperty feed) {

            mFeed = feed;
            return this;
        }

        public FeedHtmlViewer putItem(RssParser.RssItem item) {

            mItem = item;
            return this;
        }
    }

    /**
     * Loads the feed's items into a cursor via reloadFeedView and hands it to resetAdapter; the
     * opening step shows the loading text and spinner.
     */
    private class FeedLoaderTask extends AsyncTask<FeedProperty, Void, Cursor> {
        @Override
        protected Cursor doInBackground(FeedProperty... params) {

            FrameworkApplication context = getApplicationInstance();
            FeedProperty feed = params[0];
            Cursor data = null;

            // The item database lives in the app storage folder and is opened lazily on the first
            // load.
            if (mDbHelper == null) {
                String resPath = BookUtils.getAppStorage(context);
                resPath += "UserFeeds.lbb";
                mDbHelper = new RSSDbHelper(resPath, context);
            }

            try {
                mDbHelper.open();
                data = reloadFeedView(feed);
            } catch (Exception e) {
                try {
                    mDbHelper.close();
                    mDbHelper = null;
                } catch (Exception ce) {
                    LOGE(LOG_TAG, "RssFeed data error:" + ce.getMessage());
                }
            }

            return data;
        }

        @Override
        protected void onPostExecute(Cursor data) {

            FragmentActivity activity = getActivity();
            resetAdapter(activity, data);

            // Clearing the field marks no load as running, so onDestroy has nothing to cancel.
            mFeedReaderTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showListViewEmptyText(getString(R.string.message_loading));
            setProgressBarIndeterminateVisibility(true);
        }
    }

    private static final String LOG_TAG = "FeedViewActivity";

    /**
     * Argument and saved-state keys; PROP_FEED carries the feed URL and PROP_STORYID carries the
     * stream URL passed to the music service.
     */
    public static final String PROP_STORYID = "storyid";
    public static final String PROP_FEED = "feed";
    public static final String PROP_TEXT = "text";
    private static final String PROP_SCROLL = "lscroll";
    private static final String PROP_VIEWER = "_viewer";

    /**
     * Link prefixes recognised by FeedHtmlViewer.overrideUrlLoading; lms and share are rewritten
     * to http before use.
     */
    public static final String SCHEME_STREAM = "lms://";
    public static final String SCHEME_RTSP = "rtsp://";
    public static final String SCHEME_SHARE = "share://";
    public static final String SCHEME_HTTP = "http://";

    /**
     * Tag of the page fragment inside holderLayout, used to find an existing viewer before making
     * a new one.
     */
    private static final String FRAGMENT_NAME = "viewerFragment";

    private static final int HANDLER_RELOAD = 1;

    /**
     * Stream media types returned by getStreamMediaType and requested from
     * getMediaStreamExtendedUrl.
     */
    private static final int LINK = 0;
    private static final int AUDIO = 1;
    private static final int VIDEO = 2;
    /**
     * Message code that refreshes the feed header; handleMessage checks HANDLER_RELOAD first, then
     * this.
     */
    private static final int EVENT_CAPTION = 2;

    /**
     * Cap on items stored per parse: 300 below API level 8 and 700 from API level 8 on.
     */
    private static final int MAX_FEEDS_INVIEW_FROYO = 700;
    private static final int MAX_FEEDS_INVIEW_DONUT = 300;
    private static final int MAX_FEEDS_INVIEW = Build.VERSION.SDK_INT < 8 ? MAX_FEEDS_INVIEW_DONUT
            : MAX_FEEDS_INVIEW_FROYO;

    /**
     * Matches an anchor element and captures its inner text as group 2, so showFeedProperties can
     * replace the link with its text.
     */
    private static Pattern AHREF_LINK = Pattern.compile("(<a[^>]*>)(.*?)(</a>)");

    ViewSwitcher mCtlSwitcher;
    ImageView mFeedImage;
    TextView mFeedTitle;
    TextView mFeedDesc;
    /**
     * Command buttons of the page view; setupFeedCommands decides which are visible for the
     * current item.
     */
    ImageView mBtnOpen, mBtnShare;
    ImageView mBtnDownload, mBtnAudio;
    ImageView mBtnVideo;

    private FeedProperty mFeed;
    private RssFeed mRss;

    /**
     * URL of the feed being shown, taken from arguments or saved state and used to find or create
     * mFeed.
     */
    String mFeedUrl;
    /**
     * Item currently shown on the page; the command buttons and page rebuilds read it.
     */
    private RssItem mItem;

    boolean mDetached = false;
    /**
     * True while the page rather than the list is shown; saved and restored so rotation returns to
     * the same screen.
     */
    boolean mViewerMode = false;

    /**
     * List scroll state restored once into the list when an adapter is attached, then cleared.
     */
    Parcelable mListState = null;

    TextView mEmptyTextView = null;
    ProgressBar mCtlProgress = null;
    ListView mListView = null;
    BaseAdapter mAdapter = null;

    RSSDbHelper mDbHelper = null;

    /**
     * Page fragment found or created under FRAGMENT_NAME.
     */
    Fragment mActiveFragment = null;
    FeedLoaderTask mFeedReaderTask = null;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HANDLER_RELOAD:
                    reloadListView();
                    break;
                case EVENT_CAPTION:
                    showFeedProperties();
                    break;
            }
        }
    };

    /**
     * Fills the item table while RssParser reads a feed: startDoc clears the feed's old rows and
     * resets the counter, endItem inserts each item under the feed's id until MAX_FEEDS_INVIEW
     * rows are stored.
     */
    private ParserCallback mCallback = new ParserCallback() {

        int insertedCount;
        long feedId;
        boolean isSermonAudio;
        // Title prefixes of promotional items; they are skipped only for feeds from the host
        // checked in startDoc.
        Pattern promoPattern = Pattern
                .compile("^(ALBUM:|BLOG:|EVENT:|NEWS:|PDF:|POLL:|SITE:|STORE:).*");

        public void endDoc(RssFeed feed) {
        }

        @Override
        public void endItem(RssItem item) {

            // Without an open database nothing is stored.
            if (mDbHelper != null) {

                if (!isSermonAudio || !promoPattern.matcher(item.title).find()) {

                    if (insertedCount < MAX_FEEDS_INVIEW) {

                        mDbHelper.insertItem(item, feedId);
                        ++insertedCount;
                    }
                }
            }
        }

        @Override
        public void startDoc(RssFeed feed) {

            // Local copy so the delete below uses the same helper that was checked for null.
            RSSDbHelper db = mDbHelper;
            if (db != null) {

                isSermonAudio = TextUtils.indexOf(mFeed.getUrl(),
                        "www.sermonaudio.com") >= 0;

                FrameworkApplication context = getApplicationInstance();
                feedId = mFeed.getID();

                try {
                    // Old rows are removed before new ones arrive so a reparse does not duplicate
                    // items; a failed delete is logged and parsing goes on.
                    FeedStorage.DeleteFeedEntries(context, db, mFeed);
                } catch (Exception fe) {
                    LOGE(LOG_TAG, "Failed to Delete RSS entries:"
                            + fe.getMessage());
                }

            }

            // Reset even without a database, so the cap counts from zero on every parse.
            insertedCount = 0;
        }

        @Override
        public void startItem(RssItem item) {
        }
    };

    /**
     * Runs the page command buttons against mItem. The target is the enclosure URL when there is
     * one, else the item link. Download of an item without enclosure whose title marks it as video
     * swaps in the derived video file URL. Audio plays the target as a stream, video opens the
     * player view, share offers the target as text, and open views the item link in another app.
     */
    View.OnClickListener mCommandClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mItem == null)
                return;

            final FragmentActivity context = getActivity();
            Intent intent = null;
            String data = (mItem.enclosure != null) ? mItem.enclosure.url
                    : mItem.link;

            switch (view.getId()) {
                case R.id.cmdDownload:
                    if (mItem.enclosure == null) {
                        // Only VIDEO is acted on here; getStreamMediaType returns VIDEO or -1.
                        int type = getStreamMediaType(mFeedUrl, mItem);
                        if (type == VIDEO)
                            data = getMediaStreamExtendedUrl(mFeedUrl, mItem,
                                    type);
                    }
                    requestDownload(context, data);
                    break;
                case R.id.cmdAudio:
                    String title = TextUtils.isEmpty(mItem.title) ? mFeed
                            .getTitle() : mItem.title;
                    playStream(context, title, data);
                    break;
                case R.id.cmdVideo:
                    showVideoPage(mItem);
                    break;
                case R.id.cmdShare:
                    IntentBuilder builder = IntentBuilder.from(context);
                    builder.setType("text/plain").setText(data)
                            .setChooserTitle(R.string.label_share_cmd)
                            .startChooser();
                    break;
                case R.id.cmdOpen:
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mItem.link));
                    break;
            }

            if (intent != null) {
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    LOGE(LOG_TAG, "Failed to start activity:" + e.getMessage());
                }
            }
        }
    };

    /**
     * Helper function to convert a decimal color to a six-digit hex value, in a
     * string form. Any alpha channel is dropped.
     * 
     * @param decimalColor
     *            Integer representation of a color.
     * @return Hex string representation of the color.
     */
    private static String HexColor(int decimalColor) {
        // Pads with five zeros and keeps the last six digits, so short values are left-padded and
        // anything above six digits is cut off. Example: 0xFF gives ff, padded to 00000ff, kept as
        // 0000ff; Color.BLUE, 0xFF0000FF, gives ff0000ff and keeps 0000ff, dropping its alpha.
        String result = "00000".concat(Integer.toHexString(decimalColor));
        return result.substring(result.length() - 6);
    }

    /**
     * Builds the item page from the rssfeed.htm asset: the header marker is replaced by the title
     * and, when there is a description or the feed is a playlist, the content marker by the
     * description or, if that is empty, the link. The user's font and colours from LookupPrefs are
     * then added as CSS and the page is sent to showPageData.
     */
    private void formatDetailsView(RssItem item) {

        if (item == null)
            return;

        Activity context = getActivity();
        SharedPreferences pref = context.getSharedPreferences("LookupPrefs",
                Context.MODE_PRIVATE);

        String title;
        String font = pref.getString("fontname", "sans");
        int textColor = pref.getInt("textcolor", Color.BLACK);
        int bkcolor = pref.getInt("backcolor", Color.WHITE);
        int linkcolor = pref.getInt("linkcolor", Color.BLUE);
        boolean playlist = false;

        StringBuilder result = new StringBuilder();
        InputStream is = null;
        try {
            playlist = isPlaylist(context, mFeed.getUrl());
            is = context.getAssets().open("rssfeed.htm");
            result.append(IOUtilities.readStreamContent(is).toString("UTF-8"));
            // 15 is the length of the header marker and 16 below the length of the content marker,
            // so each replace swaps out exactly the marker text.
            int startPos = SearchString.searchString(result, "<!-- header -->");
            // Playlist entries often lack titles, so they fall back to the feed title; other items
            // keep their own title even when empty.
            title = playlist ? (TextUtils.isEmpty(item.title) ? mFeed
                    .getTitle() : item.title) : item.title;
            result.replace(startPos, startPos + 15, title);
            // The content search starts past the header position so it cannot match earlier in the
            // page.
            if (!TextUtils.isEmpty(item.description) || playlist) {
                startPos += 15;
                String data = TextUtils.isEmpty(item.description) ? item.link
                        : item.description;
                startPos = SearchString.searchString(result,
                        "<!-- content -->", startPos);
                result.replace(startPos, startPos + 16, data);
            }
        } catch (IOException ie) {
            CharSequence htmlHeader = getText(R.string.html_header);
            CharSequence htmlFooter = getText(R.string.html_footer);
            result.append(htmlHeader.toString());
            result.append("<b>").append(item.title).append("</b><br/>")
                    .append(item.description);
            result.append(htmlFooter.toString());
        } finally {
            IOUtilities.closeStream(is);
        }

        formatDocument(result, font, textColor, bkcolor, linkcolor);
        showPageData(item, result.toString());
    }

    /**
     * Inserts a style block just before the closing head tag; if the tag is missing or at index 0
     * the page is left unstyled. Text and background colours are masked to RGB before conversion,
     * and HexColor drops the alpha of the link colour itself.
     */
    private static void formatDocument(StringBuilder buffer, String font,
                                       int textColor, int bkcolor, int linkColor) {

        if (buffer == null)
            return;

        String cssStyle = String
                .format("\n<style type=\"text/css\">\n%s body {background-color:#%s; color:#%s;} a {text-decoration:none; color:#%s; } a.note {outline-style:double; font-weight:bold;}  sup {border:1px solid #ccc;padding:1px;margin:1px;}\n</style>\n",
                        String.format("body {font-family:%s; font-size:1em;}", font),
                        HexColor(bkcolor & 0x00FFFFFF),
                        HexColor(textColor & 0x00FFFFFF), HexColor(linkColor));

        final String headerTag = "</head>";

        int menuPos = buffer.indexOf(headerTag);
        if (menuPos > 0) {

            buffer.insert(menuPos, cssStyle);
        }
    }

    /**
     * Derives a direct media URL from the first SID value in the item link's query, but only when
     * the item's detected type equals the requested type; otherwise, without a SID, or on a
     * decoding error it returns null. Example: a VIDEO request for a link with SID=123 yields the
     * video host path ending in /123/123.mp4.
     */
    private static String getMediaStreamExtendedUrl(String feedUrl,
                                                    RssItem item,
                                                    int streamType) {
        String destinationUrl = null;
        int mediaType = getStreamMediaType(feedUrl, item);
        if (mediaType == streamType) {
            Map<String, List<String>> args = null;

            try {
                args = URLUtils.splitQuery(item.link);

                if (args.containsKey("SID")) {
                    List<String> sid = args.get("SID");
                    if (sid.size() > 0) {

                        switch (streamType) {
                            case LINK:
                                destinationUrl = item.link;
                                break;
                            case AUDIO:
                                destinationUrl = new StringBuffer(
                                        "mp3.sa-media.com/filearea/")
                                        .append(sid.get(0)).append('/')
                                        .append(sid.get(0)).append(".mp3")
                                        .toString();
                                break;
                            case VIDEO:
                                destinationUrl = new StringBuffer(
                                        "http://playvideo.sa-media.com/filearea/")
                                        .append(sid.get(0)).append('/')
                                        .append(sid.get(0)).append(".mp4")
                                        .toString();
                                break;
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        return destinationUrl;
    }

    /**
     * Returns VIDEO only for an item without enclosure, in a feed whose URL contains the checked
     * host, whose title contains VIDEO:; every other case gives -1.
     */
    private static int getStreamMediaType(String feedUrl, RssItem item) {
        int streamType = -1;
        if (TextUtils.indexOf(feedUrl, "www.sermonaudio.com") >= 0) {
            if (item != null && item.enclosure == null) {
                if (TextUtils.indexOf(item.title, "VIDEO:") >= 0)
                    streamType = VIDEO;
            }
        }
        return streamType;
    }

    /**
     * Returns the first value of the v query parameter, or null when it is absent or decoding
     * fails.
     */
    private static String getYouTubeVideo(String url) {

        try {
            Map<String, List<String>> args = URLUtils.splitQuery(url);
            if (args != null && args.containsKey("v")) {
                List<String> vid = args.get("v");
                return vid.get(0);
            }
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    /**
     * A URL counts as known when it contains any entry of the default_feed_audio string array as a
     * substring.
     */
    private static boolean isKnownServer(Context context, String url) {
        boolean result = false;
        String[] knownServers = context.getResources().getStringArray(
                R.array.default_feed_audio);
        for (String serverUrl : knownServers) {
            if (url.indexOf(serverUrl) >= 0) {
                result = true;
                break;
            }
        }

        return result;
    }

    private static boolean isPlaylist(Context context, String feedUrl) {

        String urlPath = URLUtils.getFilePart(feedUrl).toLowerCase(
                Locale.ENGLISH);
        boolean result = urlPath.endsWith(".pls")
                || urlPath.endsWith(".m3u") || urlPath.endsWith(".m3u8")
                || urlPath.endsWith(".smil")
                || urlPath.endsWith(".asx");
        if (!result)
            result = isKnownServer(context, feedUrl);
        return result;
    }

    private static boolean isYouTube(String url) {

        return TextUtils.indexOf(url, "youtube.com") >= 0;
    }

    /**
     * Asks MusicService to play the URL, using the downloaded copy instead when a file with the
     * same name exists in the downloads folder. The original URL travels as the story id either
     * way, and an empty URL does nothing.
     */
    private static void playStream(FragmentActivity context, String title,
                                   String url) {

        if (!TextUtils.isEmpty(url)) {
            String localName = URLUtils.getFilePart(url);
            File localFile = new File(AppStorage.getExternalStorage(Environment.DIRECTORY_DOWNLOADS), localName);

            Intent serviceIntent = new Intent(context, MusicService.class);
            serviceIntent.setAction("com.evsalix.musicservice.action.PLAY");
            serviceIntent.putExtra("title", title);
            serviceIntent.setData(localFile.exists() ? Uri.fromFile(localFile)
                    : Uri.parse(url));
            serviceIntent.putExtra(FeedViewFragment.PROP_STORYID, url);

            try {
                context.startService(serviceIntent);
            } catch (Exception e) {
                LOGW(LOG_TAG, "Failed to play stream:" + e.getMessage());
            }
        }
    }

    /**
     * Saves the URL under its file name in the downloads folder: the system download queue is
     * tried first on Gingerbread and later, and the app's own download service is used before
     * Gingerbread or when queueing returns 0.
     */
    private static void requestDownload(FragmentActivity context, String url) {

        if (!TextUtils.isEmpty(url)) {

            String localName = URLUtils.getFilePart(url);
            File localFile = new File(AppStorage.getExternalStorage(Environment.DIRECTORY_DOWNLOADS), localName);

            if (!UIUtils.hasGingerbread()
                    || DownloadManagerCompat.queueDownload(context, url, localFile) == 0) {

                try {
                    ServiceUtils.startServiceDownload(context, url, localFile.getPath(), false);
                } catch (Exception e) {
                    LOGW(LOG_TAG, "Failed to start download:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns true when the feed's next-update time has come. Without a cached file, or if reading
     * the stored date fails, the calendar stays at now and the comparison of equal times also
     * yields true, so a missing cache always forces an update.
     */
    private boolean isUpdateRequired(Context context, FeedProperty prop) {
        Calendar current = Calendar.getInstance();
        Calendar mCalendar = (Calendar) current.clone();
        try {
            File rssData = BibleStatic.getFeedCachePath(context, prop.getUrl());
            // do we have feed data on record
            if (rssData.exists()) {
                mCalendar.setTime(BibleStatic.getAppDate(prop.getUpdated()));
            }
        } catch (Exception e) {
        }

        return (mCalendar.compareTo(current) <= 0);
    }

    /**
     * Parses the cached feed file through mCallback and updates the feed record's dates, image and
     * summary from the result; returns false when the file cannot be read or no feed comes back.
     * Playlist files go through a format parser that supplies their URLs, other files through the
     * XML parser.
     */
    private boolean parseFeedData(boolean full) throws IOException {

        FrameworkApplication context = getApplicationInstance();
        Calendar current = Calendar.getInstance();
        Calendar publishDate;
        Calendar bufferDate;

        boolean result = false;
        File rssData = BibleStatic.getFeedCachePath(context, mFeed.getUrl());
        if (!rssData.canRead())
            return result;

        RssParser xmlParser = new RssParser();
        PlaylistParser listParser = null;
        xmlParser.setMaxItems(1);
        String feedDate;

        // check if a playlist file
        final boolean playlist = isPlaylist(context, mFeed.getUrl());

        if (playlist) {
            listParser = getPlaylistParser(rssData);
            if (listParser != null) {
                xmlParser.addPlaylist(listParser.getUrls(), mCallback);
            }
        } else {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(rssData);
                xmlParser.parse(fis, mCallback);
            } finally {
                IOUtilities.closeStream(fis);
            }
        }

        RssFeed feed = xmlParser.getFeed();

        // bufferDate defaults to the next midnight; example: at 15:20 today it becomes 00:00
        // tomorrow.
        publishDate = (Calendar) current.clone();
        bufferDate = (Calendar) current.clone();
        bufferDate.set(Calendar.HOUR_OF_DAY, 0);
        bufferDate.set(Calendar.MINUTE, 0);
        bufferDate.set(Calendar.SECOND, 0);
        bufferDate.add(Calendar.DATE, 1);

        if (feed != null) {

            mRss = feed;
            boolean save = true;

            try {
                // get the last fetch date and the publish date
                Date fetchDate = BibleStatic.getAppDate(mFeed.getUpdated());
                // publishDate ends up as the later of the feed's publish date and the last fetch
                // date; if either cannot be read, it keeps the value reached so far, which starts
                // at now.
                Date pubDate = BibleStatic.getItemDate(mRss.pubDate);
                publishDate.setTime(pubDate);
                if (pubDate.compareTo(fetchDate) < 0)
                    publishDate.setTime(fetchDate);
            } catch (Exception e) {
            }

            // if fetch date >= publish date
            if (publishDate.compareTo(current) <= 0) {
                // set to publish date
                feedDate = BibleStatic.getAppDateFormat(publishDate.getTime());
                mFeed.setCreated(feedDate);

                // A numeric ttl replaces the midnight default with now plus that many minutes;
                // example: ttl 60 at 15:20 gives 16:20. An unparsable ttl keeps midnight.
                if (!TextUtils.isEmpty(mRss.ttl)) {
                    try {
                        int min = Integer.parseInt(mRss.ttl);
                        bufferDate = (Calendar) current.clone();
                        bufferDate.add(Calendar.MINUTE, min);
                    } catch (Exception e) {
                    }
                }

                // set fetch date = time to live or a day later
                feedDate = BibleStatic.getAppDateFormat(bufferDate.getTime());
                mFeed.setUpdated(feedDate);

                // A changed image URL deletes the old cached image before the trimmed new URL is
                // stored.
                if (!mFeed.getImage().equals(mRss.imageUrl)) {
                    // delete current file
                    FeedStorage.deleteFeedImage(context,
                            mFeed.getImage());
                    mFeed.setImage(BibleStatic.getTrimUrl(mRss.imageUrl));
                }

                // A full parse also stores the feed description and clears the data field; a
                // partial parse leaves the record unsaved although its fields were changed in
                // memory.
                if (full) {
                    mFeed.setSummary(mRss.description);
                    mFeed.setData("");
                } else {
                    save = false;
                }
            } else {

                if (!mFeed.getImage().equals(mRss.imageUrl)) {

                    // delete current file
                    FeedStorage.deleteFeedImage(context,
                            mFeed.getImage());
                    feedDate = BibleStatic.getTrimUrl(mRss.imageUrl);
                    mFeed.setImage(feedDate);
                    mFeed.setData("");
                } else {
                    save = false;
                }
            }

            if (save) {
                try {
                    FeedStorage.SaveFeed(context, null, mFeed);
                } catch (Exception e) {
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Chooses a playlist parser from the feed URL's extension; unknown extensions and construction
     * errors yield null, and parseFeedData then adds no playlist entries.
     */
    private PlaylistParser getPlaylistParser(File rssData) {

        String path;
        PlaylistParser listParser = null;
        try {
            path = (URLUtils.getFilePart(mFeed.getUrl())).toLowerCase(Locale.ENGLISH);
            if (path.endsWith(".m3u") || path.endsWith(".m3u8")) {
                listParser = new M3uParser(rssData);
            } else if (path.endsWith(".pls")) {
                listParser = new PlsParser(rssData);
            } else if (path.endsWith(".asx")) {
                listParser = new AsxParser(rssData);
            } else if (path.endsWith(".smil")) {
                listParser = new SmilParser(rssData);
            }
        } catch (Exception e) {
        }
        return listParser;
    }

    /**
     * From API level 24 the legacy mode flag is passed, matching what the older one-argument call
     * does.
     */
    @NonNull
    Spanned fromHtml(@NonNull String html) {
        Spanned result;
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    FrameworkApplication getApplicationInstance() {
        return FrameworkApplication.getInstance();
    }

    /**
     * Sets up the list and command buttons, then restores state. A fresh start drops the adapter
     * and reads the feed URL from arguments; a reattach after a configuration change keeps both,
     * and saved state overrides the URL and the viewer flag. The feed record is looked up by URL,
     * or a new one is created holding just the URL.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity context = getActivity();
        Bundle bundle = getArguments();

        /* set up the ui */
        int dimenItem = getResources().getDimensionPixelSize(R.dimen.item_divider);
        // A cache hint of 0 disables the solid-colour scroll cache so the list background shows
        // through while scrolling.
        mListView.setCacheColorHint(0);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setDividerHeight(dimenItem);
        mListView.setOnItemClickListener(this);

        mBtnOpen.setOnClickListener(mCommandClicked);
        mBtnShare.setOnClickListener(mCommandClicked);
        mBtnDownload.setOnClickListener(mCommandClicked);
        mBtnAudio.setOnClickListener(mCommandClicked);
        mBtnVideo.setOnClickListener(mCommandClicked);

        mActiveFragment = null;

        if (!mDetached) {
            mAdapter = null;
            if (bundle != null) {

                mFeedUrl = bundle.getString(PROP_FEED);
            }
        }

        if (savedInstanceState != null) {

            mViewerMode = savedInstanceState.getBoolean(PROP_VIEWER, false);
            mFeedUrl = savedInstanceState.getString(PROP_FEED);
        }

        if (mFeed == null) {

            ArrayList<FeedProperty> list = FeedStorage.GetFeeds(context,
                    null, mFeedUrl, false, false);
            if (list != null && list.size() >= 1) {
                mFeed = list.get(0);
            } else {
                mFeed = new FeedProperty();
                mFeed.setUrl(mFeedUrl);
            }
        }

        mDetached = false;

        // A retained instance with an open item rebuilds its page unless another kind of fragment
        // now holds the viewer tag.
        if (mItem != null) {

            FragmentManager fm = this.getFragmentManager();
            mActiveFragment = fm.findFragmentByTag(FRAGMENT_NAME);
            if (mActiveFragment == null
                    || mActiveFragment instanceof FeedHtmlViewer) {

                formatDetailsView(mItem);
            }
        }

        showPageViewer(mViewerMode);

        // The header is shown here only when both title and summary are known; resyncView covers
        // the other cases.
        if (!TextUtils.isEmpty(mFeed.getTitle()) && !TextUtils.isEmpty(mFeed.getSummary())) {

            showFeedProperties();
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the page is shown, back returns to the list and is reported handled; on the list
        // it returns false so the activity handles it.
        boolean result = mViewerMode;

        if (result) {
            showPageViewer(!mViewerMode);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps the database, adapter, feed and item across rotation; the mDetached
        // checks depend on it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.feedview_fragment, container, false);
        // The layout root is the switcher: child 0 holds the list, child 1 the item page.
        mCtlSwitcher = (ViewSwitcher) result;
        mListView = (ListView) result.findViewById(android.R.id.list);
        mEmptyTextView = (TextView) result.findViewById(android.R.id.empty);
        mCtlProgress = (ProgressBar) result
                .findViewById(R.id.ctlProgress);
        mFeedImage = (ImageView) result.findViewById(R.id.feedImage);
        mFeedTitle = (TextView) result.findViewById(R.id.feedTitle);
        mFeedDesc = (TextView) result.findViewById(R.id.feedDesc);

        mBtnOpen = (ImageView) result.findViewById(R.id.cmdOpen);
        mBtnShare = (ImageView) result.findViewById(R.id.cmdShare);
        mBtnDownload = (ImageView) result.findViewById(R.id.cmdDownload);
        mBtnAudio = (ImageView) result.findViewById(R.id.cmdAudio);
        mBtnVideo = (ImageView) result.findViewById(R.id.cmdVideo);
        return result;
    }

    @Override
    public void onDestroy() {

        // Pending reload and caption messages are dropped so none run after destroy.
        mHandler.removeCallbacksAndMessages(null);

        // Full cleanup runs only when not detached: the load is cancelled, the cursor closed and
        // the database closed.
        if (!mDetached) {

            mRss = null;
            mItem = null;

            if (mFeedReaderTask != null) {
                mFeedReaderTask.cancel(true);
                mFeedReaderTask = null;
            }
            releaseAdapter(true);
            releaseDatabase();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDetached = true;
    }

    /**
     * Marks the row checked, reads its item from the adapter, renders its page and switches to the
     * viewer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (mAdapter instanceof FeedItemAdapter) {
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(true);
            }
            mItem = (RssItem) ((FeedItemAdapter) mAdapter).getItem(position);
            formatDetailsView(mItem);
            showPageViewer(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattaches the existing adapter or starts a load; resyncView also refreshes the header.
        resyncView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mCtlSwitcher != null) {
            int screen = mCtlSwitcher.getDisplayedChild();
            // Child 0 is the list, so any other child means the page was showing.
            outState.putBoolean(PROP_VIEWER, screen != 0);
        }

        outState.putString(PROP_FEED, mFeedUrl);

        if (mListView != null)
            outState.putParcelable(PROP_SCROLL,
                    mListView.onSaveInstanceState());
    }

    /**
     * With detach true the cursor is released and the list loses its adapter; with false only the
     * field is cleared and the cursor stays open.
     */
    void releaseAdapter(boolean detach) {

        if (mAdapter != null) {

            if (detach) {
                if (mAdapter instanceof FeedItemAdapter) {

                    ((FeedItemAdapter) mAdapter).releaseCursor();
                } else if (mAdapter instanceof SimpleCursorAdapter) {
                    ((SimpleCursorAdapter) mAdapter).changeCursor(null);
                }
                mListView.setAdapter(null);
            }

            mAdapter = null;
        }
    }

    void releaseDatabase() {
        try {
            if (mDbHelper != null) {
                mDbHelper.close();
                mDbHelper = null;
            }
        } catch (Exception e) {
            LOGE(LOG_TAG, "Db error:" + e.getMessage());
        }
    }

    /**
     * Returns a cursor over the feed's items, newest first, or null on failure. The stored feed
     * record replaces the argument when found, and a caption message refreshes the header. When an
     * update is due and the network is up, the feed is downloaded to a temp cache file that
     * replaces the real one and old rows are deleted. An empty table or a failed count also forces
     * a parse; a failed parse returns null.
     */
    Cursor reloadFeedView(FeedProperty feed) {

        final FrameworkApplication context = getApplicationInstance();
        boolean dataChanged = false;
        Cursor data = null;
        Exception error = null;

        ArrayList<FeedProperty> result = FeedStorage.GetFeeds(context, mDbHelper, feed.getUrl(), false, false);
        if (result.size() != 0) {

            mFeed = feed = result.get(0);
            Message msg = mHandler.obtainMessage(EVENT_CAPTION);
            msg.obj = feed;
            mHandler.sendMessage(msg);
        }

        try {
            if (isUpdateRequired(context, feed)) {
                try {

                    if (IOUtilities.isNetworkConnected(context)) {
                        // Downloading into a separate temp file keeps the old cache when the
                        // download fails or comes back empty.
                        File tempdata = BibleStatic.getFeedCachePath(context, "tempdata");
                        BibleStorage.downloadHTML(feed.getUrl(), tempdata, false).setLength(0);
                        if (tempdata.exists() && tempdata.length() > 0) {
                            File realfile = BibleStatic.getFeedCachePath(context, feed.getUrl());

                            if (realfile.exists())
                                realfile.delete();
                            tempdata.renameTo(realfile);
                            dataChanged = true;

                            FeedStorage.DeleteFeedEntries(context, mDbHelper, feed);
                        }
                    }
                } catch (Exception erd) {
                    LOGE(LOG_TAG, "Read I/O error: " + erd.getMessage());
                }
            }

            if (!dataChanged) {

                StringBuffer query = new StringBuffer("SELECT COUNT(*) FROM Item");
                query.append(" WHERE refid=").append(feed.getID());

                try {
                    data = mDbHelper.rawQuery(query.toString(), null);
                    if (data.moveToFirst()) {
                        int count = data.getInt(0);
                        dataChanged = count == 0;
                    }
                } catch (Exception qe) {
                    // entries could not be counted, parse the cached feed again
                    dataChanged = true;
                } finally {
                    SQLiteOpenHelperExt.safeCloseCursor(data);
                    data = null;
                }
            }

            if (dataChanged) {

                // At this point dataChanged is true, so the parse is always a full one.
                if (!parseFeedData(dataChanged))
                    return data;
            }

            String where = null;
            // A feed with id 0 has no stored record, so no filter is applied.
            if (feed.getID() != 0)
                where = new StringBuffer().append("refid=")
                        .append(feed.getID()).toString();
            data = mDbHelper.queryContent(null, where, "idate DESC");

        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            LOGE(LOG_TAG, "RSS Data error ", error);
            data = null;
        }

        return data;
    }

    /**
     * Posted rather than run directly so the old adapter is released and the new load started on
     * the handler's thread; nothing happens while the fragment is being removed.
     */
    void reloadListView() {

        if (!isRemoving()) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    releaseAdapter(true);
                    mFeedReaderTask = new FeedLoaderTask();
                    mFeedReaderTask.execute(mFeed);
                }
            });
        }
    }

    /**
     * Installs the loaded cursor in a new adapter. When the fragment is paused or detached the
     * cursor is closed and dropped, since no list would own it. A null cursor shows the failure
     * text in the empty view, otherwise the empty-list label, which appears only if there are no
     * rows. The previous adapter's cursor is closed first; in this class mAdapter only ever holds
     * a FeedItemAdapter or null.
     */
    void resetAdapter(FragmentActivity context, Cursor data) {

        boolean isAttached = isResumed() && !mDetached;

        if (!isAttached) {
            SQLiteOpenHelperExt.safeCloseCursor(data);
            return;
        } else {

            int caption = data == null ? R.string.message_error_failed
                    : R.string.label_empty_list;
            showListViewEmptyText(getString(caption));
        }

        if (mAdapter != null) {
            ((FeedItemAdapter) mAdapter).releaseCursor();
        }

        mAdapter = new FeedItemAdapter(mFeed, data);
        mListView.setAdapter(mAdapter);

        if (mListState != null) {

            mListView.onRestoreInstanceState(mListState);
            mListState = null;
        }

        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Starts a load when there is no adapter, otherwise puts the retained adapter back on the new
     * list and restores its scroll state. The header is refreshed except when a load starts and
     * the feed has no image yet; the loader's caption message covers that case.
     */
    void resyncView() {

        boolean reload = false;

        if (mAdapter == null) {

            reloadListView();
            reload = true;
        } else {

            mListView.setAdapter(mAdapter);
            if (mListState != null) {
                mListView.onRestoreInstanceState(mListState);
                mListState = null;
            }
            setProgressBarIndeterminateVisibility(false);
        }

        if (!reload || !TextUtils.isEmpty(mFeed.getImage())) {

            showFeedProperties();
        }
    }

    void setProgressBarIndeterminateVisibility(boolean visible) {

        if (mCtlProgress != null) {
            mCtlProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows open and share for any item; download when the enclosure or derived stream is audio or
     * video; audio also when a non-audio enclosure sits in a playlist feed; video for video. The
     * playlist check runs only for enclosures that are not audio. Nothing happens before the views
     * exist.
     */
    void setupFeedCommands(RssItem item) {

        if (mBtnOpen == null)
            return;

        boolean itemEnabled = item != null;
        boolean downloadEnabled = false;
        boolean audioEnabled = false;
        boolean videoEnabled = false;
        boolean playlist = false;

        if (itemEnabled && item.enclosure != null) {

            final FragmentActivity context = getActivity();
            audioEnabled = URLUtils.isAudio(item.enclosure.url,
                    item.enclosure.type);
            if (!audioEnabled)
                playlist = isPlaylist(context, mFeed.getUrl());

            videoEnabled = URLUtils.isVideo(item.enclosure.url,
                    item.enclosure.type);
        } else if (itemEnabled) {
            int type = getStreamMediaType(mFeedUrl, item);
            audioEnabled = type == AUDIO;
            videoEnabled = type == VIDEO;
        }

        mBtnOpen.setVisibility(itemEnabled ? View.VISIBLE : View.GONE);
        mBtnShare.setVisibility(itemEnabled ? View.VISIBLE : View.GONE);
        // Download visibility is computed before audioEnabled is widened by the playlist flag, so
        // a playlist alone does not offer download.
        downloadEnabled = audioEnabled | videoEnabled;
        mBtnDownload.setVisibility(downloadEnabled ? View.VISIBLE : View.GONE);
        audioEnabled = playlist | audioEnabled;
        mBtnAudio.setVisibility(audioEnabled ? View.VISIBLE : View.GONE);
        mBtnVideo.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the header with the feed title and summary, or the feed URL when there is no summary.
     * The summary is unescaped, its links reduced to their text and then rendered as HTML. The
     * image loads only when the image view is visible and the activity provides an image fetcher.
     */
    void showFeedProperties() {
        if (mFeed == null) return;

        mFeedTitle.setText(mFeed.getTitle());
        if (TextUtils.isEmpty(mFeed.getSummary())) {
            mFeedDesc.setText(mFeed.getUrl());
        } else {
            String summary = StringEscapeUtils.unescapeHtml(mFeed.getSummary());
            // Example: <a href=x>Site</a> becomes Site.
            summary = AHREF_LINK.matcher(summary).replaceAll("$2");
            mFeedDesc.setText(fromHtml(summary));
        }
        if (mFeedImage.getVisibility() == View.VISIBLE) {
            FragmentActivity context = getActivity();
            if (context instanceof IImageFetcherActivity)
                ((IImageFetcherActivity) context).getImageFetcher().loadImage(mFeed.getImage(), mFeedImage, R.drawable.default_rssfeed);
        }
    }

    void showListView(boolean visible) {

        if (mListView != null) {

            mEmptyTextView.setVisibility(visible ? View.GONE : View.VISIBLE);
            mListView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    void showListViewEmptyText(CharSequence text) {

        if (mEmptyTextView != null) {
            mEmptyTextView.setText(text);
        }
    }

    /**
     * Reuses the viewer under FRAGMENT_NAME when there is one, loading the new page into it;
     * otherwise creates a retained viewer carrying the page in its arguments and puts it into
     * holderLayout. The page HTML lives in the viewer, so rotation keeps it.
     */
    void showPageData(RssItem item, String data) {

        FragmentManager fm = this.getFragmentManager();
        mActiveFragment = fm.findFragmentByTag(FRAGMENT_NAME);
        boolean refresh = !(mActiveFragment instanceof FeedHtmlViewer);

        if (refresh) {
            Bundle args = new Bundle();
            args.putBoolean("viewer", false);
            args.putString(FeedHtmlViewer.PROP_DATA, data);

            // keep the viewer across configuration changes
            mActiveFragment = new FeedHtmlViewer().putFeed(mFeed).putItem(item);
            mActiveFragment.setRetainInstance(true);
            mActiveFragment.setArguments(args);
            fm.beginTransaction()
                    .replace(R.id.holderLayout, mActiveFragment, FRAGMENT_NAME)
                    .commit();
        }

        if (!refresh && (mActiveFragment instanceof FeedHtmlViewer)) {

            FeedHtmlViewer tmpl = (FeedHtmlViewer) mActiveFragment;
            tmpl.loadHtml(data).putFeed(mFeed).putItem(item);
        }
    }

    /**
     * Switches between list and page and records the mode. Buttons are set up only when leaving
     * the list, so they match the item being opened.
     */
    void showPageViewer(boolean visible) {
        if (mCtlSwitcher.getDisplayedChild() == 0) {
            if (visible)
                mCtlSwitcher.showNext();
            setupFeedCommands(mItem);
        } else if (!visible) {

            mCtlSwitcher.showPrevious();
        }

        mViewerMode = visible;
    }

    /**
     * Plays the enclosure URL or, without one, the derived video URL, preferring a downloaded copy
     * in the downloads folder. Links containing youtube.com pass only their video id to the view
     * activity, with a different view type; an empty URL does nothing.
     */
    void showVideoPage(RssItem item) {
        String videoUrl = item.enclosure != null ? item.enclosure.url : "";
        if (TextUtils.isEmpty(videoUrl)) {
            videoUrl = getMediaStreamExtendedUrl(mFeedUrl, mItem, VIDEO);
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            String filename = URLUtils.getFilePart(videoUrl);
            File localfile = new File(AppStorage.getExternalStorage(Environment.DIRECTORY_DOWNLOADS),
                    filename);
            if (localfile.exists()) {
                videoUrl = Uri.fromFile(localfile).toString();
            }
        }

        if (!TextUtils.isEmpty(videoUrl)) {
            int type = 0;
            FragmentActivity context = getActivity();
            Bundle props = new Bundle();

            if (isYouTube(videoUrl)) {
                String videoId = getYouTubeVideo(videoUrl);
                props.putString("_path", videoId);
                type = 13;
            } else {
                props.putString("_path", videoUrl);
                type = 12;
            }

            UINavigationUtils.startActivityView(context, type, 0, props);
        }
    }
}
