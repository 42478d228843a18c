/*
 * Shows one Bible chapter at a time in a WebView, with an optional second pane showing another
 * version, and adds verse selection, notes, bookmarks, history, sharing and text-to-speech. A
 * chapter is read from the version's database by PassageDownloadTask; if it is not stored yet, the
 * task fetches it, stores it, and wraps the HTML with styles, scripts and per-verse anchors. The
 * finished HTML goes through the handler as MSG_SUCCESS into mData, which is what the page, the
 * speech text and the copied verse text all come from. The page's script calls back through the
 * ScriptControl methods, which set mContextUrl and mContextNote and then open the contextual
 * action bar or run a pending menu command. A touch listener moves a preview chapter and commits
 * it, and a local broadcast receiver reacts to update and speech-service status events.
 */
package com.Evsalix.LiveBible.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Evsalix.LiveBible.BibleDbHelper;
import com.Evsalix.LiveBible.BibleStatic;
import com.Evsalix.LiveBible.BibleStorage;
import com.Evsalix.LiveBible.BookUtils;
import com.Evsalix.LiveBible.BrowseActivity;
import com.Evsalix.LiveBible.ContainerActivity;
import com.Evsalix.LiveBible.DataProvider;
import com.Evsalix.LiveBible.FrameworkActivity;
import com.Evsalix.LiveBible.FrameworkApplication;
import com.Evsalix.LiveBible.IBibleProvider;
import com.Evsalix.LiveBible.LookupProperty;
import com.Evsalix.LiveBible.NoteProperty;
import com.Evsalix.LiveBible.NoteStorage;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.ScriptControl;
import com.Evsalix.LiveBible.SpeechService;
import com.Evsalix.LiveBible.nativesearch.SearchString;
import com.Evsalix.LiveBible.util.AsyncTask;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import org.apache.commons.lang.StringEscapeUtils;
import com.Evsalix.LiveBible.util.ToastUtils;
import com.Evsalix.LiveBible.util.UIUtils;
import com.Evsalix.LiveBible.widget.SplitRelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the page's script bridge (ScriptControl) and handles back presses, which cancel running
 * loaders. mState, mDbHelper and mProperty are used both by the UI thread and by the loader tasks'
 * background threads.
 */
public class ReaderViewFragment extends WebViewFragment implements ScriptControl, ISupportBackPressed {
	/**
	 * Tag of the split-view version picker dialog, used when it is shown through UIUtils.
	 */
	private static final String BROWSERVIEW_TAG = "browserview_fragment";
	/**
	 * Tag of the split-view WebViewFragment; onCreate finds the retained fragment by this tag
	 * after a rotation.
	 */
	private static final String SPLITVIEW_TAG = "splitview_fragment";

	private static final String LOG_TAG = "ReaderView";

	/**
	 * Bundle key that carries the finished chapter HTML from reloadPage to the MSG_SUCCESS
	 * handler.
	 */
	private static final String DATA_HTML = "html";
	/**
	 * Saved-state key for mSpeakerOn, and also the "speech" preference value that starts reading
	 * automatically after each page load.
	 */
	private static final String SPEECH_READER = "reader";
	private static final String SPLIT_VIEW = "splitview";
	private static final String SPLIT_DATA = "splitdata";

	private static final String HTML_ENCODING = "utf-8";
	private static final String HTML_TEXT = "text/html";
	/**
	 * Base URL for every loaded chapter; getInterceptStream answers requests for it from mData,
	 * and onPageCompleted jumps to anchors on it.
	 */
	private static final String HTML_URL = "file:///android_asset/browse.htm";
	private static final String PAGE_NOT_FOUND = "file:///android_asset/notfound.htm";

	/**
	 * Asks the page to report its current selection; the page answers through saveSelection.
	 */
	private static final String RUNSCRIPT_GET_SELECTION = "javascript:getSelection();";
	private static final String RUNSCRIPT_CLEAR_SELECTION = "javascript:clearSelection();";
	
	/**
	 * Names of functions in the page scripts, called through scriptPostAction with a "#verse..."
	 * selector as the argument.
	 */
	private static final String SCRIPT_CLEAR_BOOKMARK = "clearBookmark";
	private static final String SCRIPT_CLEAR_SELECTION = "clearSelection";
	private static final String SCRIPT_SET_BOOKMARK = "setBookmark";
	private static final String SCRIPT_SET_SELECTION = "setSelection";	

	/**
	 * The chapter-level reference; saveSelection still processes it when the page sends no
	 * description.
	 */
	private static final String URL_CHAPTER = "lbb://0";
	/**
	 * Prefix of every verse link the page produces; the rest of the URL is the verse label, such
	 * as "3" or "3-5".
	 */
	private static final String URL_LIVEBIBLE = "lbb://";
	/**
	 * Removed from built titles so a chapter-level reference like "Gen 1:0" becomes "Gen 1".
	 */
	private static final String NO_CHAPTER = ":0";

	/**
	 * Values of the "textsize" preference; updateWebView maps each to a WebView text size.
	 */
	private static final String FONT_TINY = "Tiny";
	private static final String FONT_SMALL = "Small";
	private static final String FONT_NORMAL = "Normal";
	private static final String FONT_LARGE = "Large";
	private static final String FONT_HUGE = "Huge";
	private static final String FONT_CUSTOM = "Custom";

	private static final String SPEECHDATA_MARKET_URI = "https://play.google.com/store/apps/details?id=com.ivona.tts.voicebeta.eng.usa.kendra";
	
	//---------------------------------------------------------------------------------
	// Messages
	//---------------------------------------------------------------------------------
	private static final int MSG_ERROR = 10;
	/**
	 * Handler message codes processed in handleUserMessage; the loader tasks and JS callbacks post
	 * them so UI work happens on the main thread.
	 */
	private static final int MSG_SUCCESS = 11;
	private static final int MSG_PROGRESS = 12;
	private static final int MSG_ABORT = 13;
	private static final int MSG_LIMIT = 14;
	private static final int MSG_DB_ERROR = 15;
	private static final int MSG_APP_ERROR = 16;
	private static final int MSG_LOOKUP = 17;
	private static final int MSG_SCREEN = 18;
	private static final int MSG_SELECT = 19;
	private static final int MSG_READER = 20;
	private static final int MSG_INSTALL_VOICE = 21;
	
	//---------------------------------------------------------------------------------
	// Status
	//---------------------------------------------------------------------------------
	private static final int STATE_DONE = 0;
	/**
	 * Values of mState, written by the download task and by stopPendingTask and read by
	 * onPostExecute to pick the result message.
	 */
	private static final int STATE_RUNNING = 1;
	private static final int STATE_STOPPED = 2;
	private static final int STATE_CANCELLED = 3;
	private static final int STATE_REACHEDLIMIT = 4;
	private static final int STATE_DATA_ERROR = 5;
	private static final int STATE_FILE_NOTFOUND = 6;
	
	private static final int DEFAULT_BOOK = 0;
	private static final int DEFAULT_CHAPTER = 0;

	//---------------------------------------------------------------------------------
	// Properties
	//---------------------------------------------------------------------------------
	private BibleDbHelper mDbHelper;
	private ImageView mSyncView;
	/**
	 * Label over the split pane showing its book, chapter and version; a tap opens the version
	 * picker.
	 */
	private TextView mVersionView;	// Split view
	/**
	 * Location shown in the main pane; mPreview is a copy moved by the navigation arrows until it
	 * is committed into mProperty.
	 */
	private LookupProperty mProperty;
	private LookupProperty mPreview;
	private IBibleProvider mBibleProvider;

	private SupportMenuItem mBrowseMenu;
	/**
	 * Formatted HTML of the chapter on screen; null while loading or after the database is
	 * released, which callers treat as no page.
	 */
	private String mData;
	/**
	 * Note or bookmark for the verse in mContextUrl; an ID of 0 means it is not stored yet.
	 */
	private NoteProperty mContextNote;
	private ImageView mClear;
	private ImageView mSpeaker;

	private String mFontName;
	private String mFontProp;
	private String mFontSize;
	private String mSpeech;
	private int mForeColor;
	private int mBackColor;
	private int mLinkColor;
	private int mHLightColor;
	private int mRedLetter;
	/**
	 * Reader format: verses are wrapped in selectable paragraphs and the reader script is used
	 * while speech is attached.
	 */
	private boolean mReaderFmt;
	/**
	 * Swipe-to-flip and showing the navigation bar on touch; when false the touch listener ignores
	 * all events.
	 */
	private boolean mTouchFlip;
	/**
	 * When set, releasing an arrow loads the previewed chapter at once instead of waiting for the
	 * reader button.
	 */
	private boolean mArrowFlip;
	private boolean mSplitActive;
	/**
	 * True while the page reports a selection or a jump target; controls whether the
	 * clear-selection button is shown.
	 */
	private boolean mShowCommand;
	private boolean mSpeakerOn;
	/**
	 * True once the split fragment is in the fragment manager, so restoreSplitView does not add it
	 * again.
	 */
	private boolean mSplitviewAttached;
	
	private PassageDownloadTask mDownloaderTask;
	private ParallelLoadTask mParallelLoaderTask;
	private SplitRelativeLayout mSplitLayout;

	/**
	 * Set when a chapter had to be fetched; the next successful page load shows the live-mode
	 * warning once and clears it.
	 */
	private boolean mLiveModeWarning;
	
	/**
	 * Verse range requested by the caller; used to mark jump verses, to scroll once the page loads
	 * and as the history reference, then reset to 0.
	 */
	private int mBegVerse;
	private int mEndVerse;
	private int mHistoryLimit;
	/**
	 * Written from the background thread and from stopPendingTask on the UI thread; the download
	 * loop checks it before every query so a cancel ends the loop.
	 */
	private int mState;	// Database Reading State	
	
	private String mContextUrl;
	/**
	 * Verse label where speech should start; extractFromHtml drops the text before that verse's
	 * paragraph.
	 */
	private String mContextSelect;	// Selected tag value when multi-paragraph scroll selection

	/**
	 * Patterns used by extractFromHtml and selectionChange; group 2 of ALL_HREF is the link text,
	 * so a replacement with "$2" keeps only the text.
	 */
	final Pattern HTML_HEAD = Pattern.compile("(<head>)(.*?[\\r\\n]?)*(</head>)");
	final Pattern ALL_TITLE = Pattern.compile("(<(h[345])[^>]*>)(.*?)(</h[345]>)");
	final Pattern ALL_HREF = Pattern.compile("(<a[^>]*>)(.*?)(</a>)");
	final Pattern COPYRIGHT = Pattern.compile("(<div id=\"copyr\">)(.*?)(</div>)");
	/**
	 * Each superscript verse number in the stored chapter; group 2 is a label like "3" or "3-5".
	 */
	final Pattern SUP_ALL = Pattern.compile("(<sup[^>]*>)(.*?)(</sup>)");

	//---------------------------------------------------------------------------------
	// Fragments
	//---------------------------------------------------------------------------------
	private View mNavigationPopup;
	private PageTouchListener mWebViewTouch;
	
	/**
	 * Version picker dialog for the split pane; kept so openSplitView can dismiss it after a
	 * choice.
	 */
	QuickBrowserFragment mBrowserFragment;
	LookupProperty mBrowserProperty;	// Split view
	WebViewFragment mSplitviewFragment;
	/**
	 * Last split-pane HTML, kept across rotation so the pane can be restored without a reload.
	 */
	CharSequence mSplitviewData;
	
	//---------------------------------------------------------------------------------
	// CAB Manager
	//---------------------------------------------------------------------------------
	ActionMode mActionMode;
	
	//---------------------------------------------------------------------------------
	// View Events
	//---------------------------------------------------------------------------------
	View.OnClickListener mButtonCommand = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// One listener serves the split-pane label, the sync button and the popup's speaker
			// and clear buttons.
			switch (v.getId()) {
			case R.id.version_cmd:	// Split View
				selectSplitVersion();
				break;
			case R.id.syncview_cmd:	// SplitView
				syncSplitVersion();
				break;
			case R.id.cmdSpeaker:
				// Speech is toggled through the handler so the reminder and service start run in
				// handleUserMessage.
				mHandler.sendEmptyMessage(MSG_READER);
				closeActionMode();
				break;
			case R.id.cmdClear:
				runScriptSafe(RUNSCRIPT_CLEAR_SELECTION);
				break;
			default:
				break;
			}
		}					
	};

	/**
	 * Formats the low 24 bits as six hex digits: prefixing zeros and keeping the last six chars
	 * works for short and negative values alike. For 0 this gives "000000"; for 0xFF0000FF the hex
	 * "ff0000ff" becomes "00000ff0000ff" and the last six are "0000ff".
	 */
	private String HexColor(int value)
	{
		String buffer = "00000" + Integer.toHexString(value);
		int len = buffer.length();
		return buffer.substring(len - 6);

	}

	/**
	 * Builds the provider that fetches and formats chapters for the current language and version;
	 * it must be recreated whenever mProperty changes.
	 */
	private void createBibleProvider()
	{
		mBibleProvider = BookUtils.createBibleProvider(mProperty.getLanguage(), mProperty.getVersion());
	}

	/**
	 * Only bookmarks (type 3) get this small title editor; other notes open the full note screen.
	 * Save writes just the new title to the note's row in the notes content provider, addressed by
	 * its ID.
	 */
	private void editBookmarkTitle(final NoteProperty bookmark)
	{
		if (bookmark == null || bookmark.getType() != 3)	// Bookmarks only
			return;

		final FragmentActivity activity = getActivity();

		LayoutInflater inflater = activity.getLayoutInflater();
		View contentView = inflater.inflate(R.layout.simple_editor_layout, null, false);
		final EditText editView = (EditText) contentView.findViewById(R.id.noteTitle);
		editView.setText(bookmark.getTitle());

		UIUtils.showViewDialog(activity,
				0,
				R.string.title_note_editor, contentView,
				R.string.label_save_cmd, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						bookmark.setTitle(editView.getText().toString());

						ContentValues cv = new ContentValues();
						cv.put("title", bookmark.getTitle());
						long id = bookmark.getID();
						ContentResolver cr = activity.getContentResolver();
						Uri uri = DataProvider.NOTES_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
						cr.update(uri, cv, null, null);
					}
				}, 
				R.string.label_cancel_cmd, null);
	}

	/**
	 * Returns true when both network permissions are already held; otherwise it asks for them and
	 * returns false, and the annotation runs the method again once request 1000 is granted.
	 */
	@AfterPermissionGranted(1000)
	private boolean ensureInternetAccess()
	{
		boolean hasAccess;

		// Check internet permission
		String[] perms = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE };
		if (!EasyPermissions.hasPermissions(getActivity(), perms))
		{
			hasAccess = false;
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_internet_access), 1000, perms);
		}
		else
			hasAccess = true;

		return hasAccess;
	}

	/**
	 * Ensure installed storage-dir has correct permissions
	 */
	private void ensurePermissionsGranted()
	{
		Activity activity = getActivity();
		SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		String storageDir = prefs.getString("storage_dir", "");		
		if ("sdRoot".equalsIgnoreCase(storageDir))
		{
			ensureSDCardAccess();
		}
	}

	@AfterPermissionGranted(1002)
	private boolean ensureSDCardAccess()
	{
		boolean hasAccess;

		// Check write access to sdcard
		String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (!EasyPermissions.hasPermissions(getActivity(), perms))
		{
			hasAccess = false;
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_sdcard_access), 1002, perms);
		}
		else
			hasAccess = true;

		return hasAccess;
	}

	/**
	 * Strips the page down to the text passed to the speech service
	 * @param source
	 * @return
	 */
	private String extractFromHtml(String source)
	{
		StringBuilder text = new StringBuilder(source);

		// Remove header
		IBibleProvider.replaceString(text, HTML_HEAD, "");
		IBibleProvider.replaceString(text, ALL_TITLE, " ");

		// Remove href link markers
		IBibleProvider.replaceString(text, ALL_HREF, "$2");
		IBibleProvider.replaceString(text, COPYRIGHT, "");

		// In case of multi-paragraph scroll selection
		if (!TextUtils.isEmpty(mContextSelect))
		{
			String label = "<div id=\"wrapper\"";
			int div0 = SearchString.searchString(text, label);

			// Exclude the text before the selected verse
			if (div0 > 0)
			{
				div0 += label.length();	// Skip the wrapper label
				int div1 = text.indexOf(">", div0) + 1;	// Start after the '>' mark of wrapper
				// Matches the paragraph start formatTextForReading builds for each verse, e.g.
				// "<div><sup>5</sup>" when mContextSelect is "5".
				StringBuffer anchor = new StringBuffer("<div><sup>").append(mContextSelect).append("</sup>");	// Start at div|sup
				int div2 = SearchString.searchString(text, anchor, div1);

				// If the verse is not found nothing is removed and the whole chapter is read.
				if (div2 >= 0)
					text.delete(div1, div2);
			}
		}

		return text.toString();
	}

	private void formatDocument(StringBuilder html, String fontProp, String fontName, String fontSize,
								int foreColor, int backColor, int linkColor, int highlightColor, int speakColor, boolean speechAttached,
								String copyright)
	{
		int begTag;
		int syncId;
		int bodyTag;

		if (html == null)
			return;

		// Append JavaScript, css style support
		final String FOREGROUND_COLOR = "#%s";
		// Written as "100%%" because the CSS strings go through String.format, which turns it back
		// into "100%".
		final String CSS_HEIGHT = "100%%";	// used as %% for formatter
		final String CSS_PAGE = "body {font-family:%s; font-size:%s; background-color:"+FOREGROUND_COLOR+"; color:"+FOREGROUND_COLOR+";padding:2px;}";
		// Sticky-footer layout: the wrapper is at least full height with a negative bottom margin
		// equal to the push and footer height, so the footer stays at the bottom of short
		// chapters.
		final String CSS_SYNC = "#wrapper {min-height:"+CSS_HEIGHT+"; height:auto !important; height:"+CSS_HEIGHT+"; margin:0 auto %s;} #copyr, #push {min-height:%s;} #copyr {font-size:.75em;border:1px solid #ccc;padding:3px;}";
		// Five placeholders, in order: the body rule, the sync rule, the link color, the ulight
		// highlight background and the woj font color.
		final String CSS_STYLE =
				"\n<style type=\"text/css\">\n"
				+" * {margin:0;padding:0}"	// Clear margin & padding
				+" html,body {height: "+CSS_HEIGHT+";}"	// *match height
				+" %s %s a {text-decoration:none; color:"+FOREGROUND_COLOR+"; margin:1px; }"
				+" h1,h2 {font-size: 1.25em; margin: .5em 0}"
				+" h3,h4,h5 {font-size: 1em; margin: .25em 0}"
				+" a.normal {}"
				+" a.note {font-weight:bold;} a.note:after {content:url('file:///android_asset/notespin.png');}"
				+" a.jump {font-weight:bold;} a.jump:after { content:url('file:///android_asset/jumppin.png');}"
				+" a.bmark{ } a.bmark:after { content:url('file:///android_asset/starspin.png');}"
				+" div.ulight {font-style:italic; background-color:"+FOREGROUND_COLOR+";} font.woj {color:"+FOREGROUND_COLOR+";}"
				+" font.cverse { color:#3366b8;font-style:italic; }"	// class: chapter selection
				+" div {margin:0px 2px; padding:3px 0px;}"	// class: align <p> paragraph
				+" sup {border:1px solid #ccc;padding:2px;font-weight:bold;}"	// class: align for selection anchor
				+" div.hlight {background-color:#80ccff;}\n"
				+"</style>\n";

		final String JS_TAG = "script";
		final String JS_SCRIPT = "\n<" + JS_TAG + " type=\"text/javascript\" src=\"%s\"/></" + JS_TAG + ">\n";	// Use src tag
		final String JS_META = "\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n";
		final String JS_ASSET = "file:///android_asset/";

		// Alpha is dropped so HexColor gives plain RRGGBB values for CSS.
		int foreRGB = foreColor & 0x00FFFFFF;
		int backRGB = backColor & 0x00FFFFFF;
		String buffer;
		// Only the Custom option uses the stored point size; the other options keep 1em and let
		// updateWebView scale text through the WebView text size.
		if (FONT_CUSTOM.equals(fontProp) == false)
			fontSize = "1em";

		if (TextUtils.isEmpty(copyright))
			buffer = String.format(CSS_SYNC, "-.25em", ".25em");	// One line up, fine tune
		else
			buffer = String.format(CSS_SYNC, "-3em", "3em");	// Dual line sync

		String css = String.format(CSS_STYLE,
				String.format(CSS_PAGE, fontName, fontSize, HexColor(backRGB), HexColor(foreRGB)),
				buffer,
				HexColor(linkColor),
				HexColor(highlightColor),
				HexColor(speakColor));

		syncId = SearchString.searchString(html, "</head>");	// End tag
		if (syncId > 0)
		{
			String js;
			// The reader script is used only for pages that can be spoken and were formatted for
			// reading; the split pane passes speechAttached false and always gets the standard
			// script.
			if (speechAttached && mReaderFmt)
				js = JS_ASSET + "scriptreader.js";
			else
				js = JS_ASSET + "scriptstd.js";

			CharSequence script = String.format(JS_SCRIPT, JS_ASSET+"jlim.min.js") + String.format(JS_SCRIPT, js);
			// Each insert moves syncId past the inserted text, so the meta, scripts and CSS end up
			// in that order before </head>.
			html.insert(syncId, JS_META);
			syncId += JS_META.length();
			html.insert(syncId, script);
			syncId += script.length();
			html.insert(syncId, css);
		}

		// Tag the first paragraph as the page wrapper
		String headTag = "<div>";
		begTag = SearchString.searchString(html, headTag, 0);
		// The first <div> becomes "<div id=\"wrapper\">" by inserting the id before its closing
		// '>'; extractFromHtml and the CSS both rely on this id.
		if (begTag > 0)
		{
			html.insert(begTag + headTag.length() - 1, " id=\"wrapper\"");	// Before closing ">"
			// Language id 13 gets right-to-left direction; the style is inserted right after the
			// 17 chars of "<div id=\"wrapper\"".
			if (mProperty.getLanguage() == 13)	// Position text to the right hand side
			{
				begTag += 17;	// 17 = length of <div id="wrapper"
				html.insert(begTag, " style=\"direction:rtl;\"");	// With leading space
			}
		}

		// The search starts 30 chars from the end so only the closing body tag is found; the
		// </div> search starts 8 chars before it to hit the final "</div></body>".
		bodyTag = SearchString.searchString(html, "</body>", html.length() - 30);
		if (bodyTag > 0)
		{
			syncId = SearchString.searchString(html, "</div>", bodyTag - 8);	// last </div></body>
			if (syncId > 0)
			{
				buffer = "<p id=\"push\"></p>";
				html.insert(syncId, buffer);		// Insert before </div>
				// The push paragraph is 17 chars long, so </body> moved forward by exactly that
				// much.
				bodyTag += 17;						// </body> moved by the inserted paragraph

				if (!TextUtils.isEmpty(copyright))
				{
					buffer = String.format("<div id=\"copyr\">%s</div>", copyright);
					html.insert(bodyTag, buffer);
				}
				else
					html.insert(bodyTag, "<p style=\"height:50px;\"></p>");	// Indent small footer
			}
		}
	}

	/**
	 * Wraps each verse in its own paragraph with an anchor label
	 * @param html
	 * @param darkMode
	 * @param property the chapter in html: its notes mark the verses, the requested range is
	 *                 marked only in the main pane's chapter, and only the main pane sets
	 *                 mContextSelect
	 */
	private void formatTextForReading(StringBuilder html, boolean darkMode, LookupProperty property)
	{
		final String SUPER_ANCHOR = "<a id=\"verse%s\" %s href=\"lbb://%s\">%s</a>";	// %s == id, class attrib, ref, content
		final String DIV_SUPER = "<div><sup>";	// %s == ref anchor tag

		if (html == null)
			return;

		// Cleared on every main pane call, so a jump target only exists while the requested range
		// is in this chapter.
		boolean mainPane = (property == mProperty);
		boolean mainChapter = (property.getBook() == mProperty.getBook() && property.getChapter() == mProperty.getChapter());
		if (mainPane)
			mContextSelect = null;
		if (darkMode)	// Reset superscript styles
		{
			// Actions:
			// 1. Add a <div> paragraph for each chapter verse
			// 2. Replace each superscript with an anchor label for the verse
			// 3. Mark notes, bookmarks and the jump target with a class

			String bookTitle = new StringBuffer(property.getBookName()).append(" ").append(property.getChapterId()).toString();
			ArrayList<NoteProperty> notes = NoteStorage.GetNotes(getActivity(), bookTitle, false);
			Matcher isMatch = SUP_ALL.matcher(html.toString());
			StringBuffer temp = new StringBuffer("");
			StringBuilder output = new StringBuilder();
			String ref;
			String [] verses;
			int i = 0;
			int end;
			int beg;
			int lastIndex = 0;
			boolean closeSup = false;

			while (isMatch.find())
			{
				beg = 0;
				end = 0;
				ref = isMatch.group(2);	// Verse reference content
				// temp collects the class names for one verse and must be emptied for each match.
				temp.setLength(0);		// Reset styles for each search (note & bookmark)

				try	// Decode the content tag
				{
					// A range label "3-5" gives beg 3 and end 5; a single label "7" gives 7 for
					// both. Labels that are not numbers skip classes and keep the zero values.
					verses = ref.split("-");
					if (verses.length == 1)	// single verse
					{
						beg = Integer.parseInt(verses[0]);
						end = beg;
					}
					else	// multi-verse
					{
						beg = Integer.parseInt(verses[0]);
						end = Integer.parseInt(verses[verses.length - 1]);	// Last one
					}

					if (notes.isEmpty() == false)
					{
						NoteProperty prop;
						for (i = 0; i < notes.size(); i++)
						{
							prop = notes.get(i);
							if (prop.getType() == 1 || prop.getType() == 3)	// Note or bookmark
							{
								// A note or bookmark covering the first verse marks it; otherwise
								// a verse inside the requested range gets "jump", and
								// mContextSelect becomes the range start.
								if (beg >= prop.getBegVerse() && beg <= prop.getEndVerse())
								{
									temp.append(prop.getType() == 3 ? " bmark" : " note");
								}
								else if (mainChapter && beg >= mBegVerse && end <= mEndVerse)
								{
									temp.append(" jump");	// Enable HTML callback to getSelection
									if (mainPane)
										mContextSelect = String.valueOf(mBegVerse);
								}
							}
						}
					}
					else
					{
						if (mainChapter && beg >= mBegVerse && end <= mEndVerse)
						{
							temp.append(" jump");	// Enable HTML callback to getSelection
							if (mainPane)
								mContextSelect = String.valueOf(mBegVerse);
						}
					}
				}
				catch (NumberFormatException e)
				{
				}

				// Copies the source text between the previous superscript and this one unchanged.
				output.append(html.substring(lastIndex, isMatch.start()));

				// 18 is the length of "<font class=\"woj\">" and 4 more chars are allowed, so only
				// a woj tag opened just before this verse is found. The closing </div> goes before
				// that tag so the colored span stays inside the new verse paragraph.
				if (closeSup)
				{
					// Close the previous verse paragraph before any open WOJ font
					end = SearchString.searchString(output, "<font class=\"woj\">", output.length() - 18 - 4);
					if (end == -1)
						output.append("</div>");
					else
						output.insert(end, "</div>");
				}

				// Turns " note jump" into "class=\"note jump\""; the leading space is dropped
				// first.
				if (temp.length() != 0)
				{
					temp.deleteCharAt(0);	// Remove any leading space
					temp.insert(0, "class=\"");
					temp.append("\"");
				}

				// <a> replaces previous <sup>
				ref = String.format(SUPER_ANCHOR, 
						ref.replaceAll("-", "_"), 
						temp.toString(), 
						ref,
						ref);

				// Same woj check as above: the new paragraph start goes before a woj tag that was
				// just opened, and the three inserts keep moving end forward.
				end = SearchString.searchString(output, "<font class=\"woj\">", output.length() - 18 - 4);	// Append before closing WOJ font (18)
				if (end == -1)
				{
					output.append(DIV_SUPER);
					output.append(ref);
					output.append("</sup>");
				}
				else
				{
					output.insert(end, DIV_SUPER);
					end += DIV_SUPER.length();
					output.insert(end, ref);
					end += ref.length();
					output.insert(end, "</sup>");
				}				

				lastIndex = isMatch.end();
				closeSup = true;
			}

			// Closes the last verse paragraph before </body>; if there is no </body> after the
			// last match the tail is not copied.
			end = html.indexOf("</body>", lastIndex);
			if (end > 0)
			{
				output.append(html.substring(lastIndex, end));
				output.append("</div>");
				output.append(html.substring(end));
			}
			// Copy back the manipulated text
			html.replace(0, html.length(), output.toString());
		}
	}

	/**
	 * Application context, used for services, clipboard and storage so calls work after the
	 * fragment detaches.
	 */
	private Context getApplication()
	{
		return FrameworkApplication.getInstance();
	}

	/**
	 * 
	 * @return
	 */
	private boolean isNavigationVisible()
	{
		return (mNavigationPopup != null && mNavigationPopup.getVisibility() == View.VISIBLE);
	}

	/**
	 * Reads the saved location, display settings and speech mode from "LookupPrefs", then builds
	 * mProperty, its preview copy and the matching provider. The database is released first if the
	 * saved language or version differs from the one in use.
	 */
	private void loadPreferences()
	{
		final int DEFAULT_BACK = Color.WHITE;
		final int DEFAULT_FORE = Color.BLACK;
		final int DEFAULT_LINK = Color.BLUE;
		// Default highlight and woj color values stored as packed ARGB ints.
		final int DEFAULT_HIGH = -1586;
		final int DEFAULT_RED = -1032128;
		final int DEFAULT_HISTORY = 500;
		final String BIBLE_SANSERIF = "sans";
		final String DEFAULT_READ = "Normal";
		final String DEFAULT_SIZE = "12pt";
		final String DEFAULT_HISTORY_STRING = String.valueOf(DEFAULT_HISTORY);

		Activity activity = getActivity();
		SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);

		int defaultLanguage = BookUtils.getDefaultLanguage();
		int defaultVersion = BookUtils.getDefaultVersion(activity, defaultLanguage);

		int language = prefs.getInt("language", defaultLanguage);
		int version = prefs.getInt("version", defaultVersion);
		int book = prefs.getInt("book", DEFAULT_BOOK);
		
		int chapter = prefs.getInt("chapter", DEFAULT_CHAPTER);
		int defaultMode = prefs.getInt("mode", 0);

		mFontName = prefs.getString("fontname", BIBLE_SANSERIF);
		mFontSize = prefs.getString("fontsize", DEFAULT_SIZE);
		mFontProp = prefs.getString("textsize", DEFAULT_READ);
		mForeColor = prefs.getInt("textcolor", DEFAULT_FORE);
		mBackColor = prefs.getInt("backcolor", DEFAULT_BACK);	// White
		mLinkColor = prefs.getInt("linkcolor", DEFAULT_LINK);
		mHLightColor = prefs.getInt("hlcolor", DEFAULT_HIGH);
		mRedLetter = prefs.getInt("wojcolor", DEFAULT_RED);

		String settings;

		settings = prefs.getString("history", DEFAULT_HISTORY_STRING);
		// A value that is not a number leaves mHistoryLimit unchanged (-1 after onCreate).
		try
		{
			mHistoryLimit = Integer.parseInt(settings);
		}
		catch (Exception e)
		{
		}

		mReaderFmt = prefs.getBoolean("reader", true);
		mTouchFlip = prefs.getBoolean("tflip", true);
		mArrowFlip = prefs.getBoolean("taction", false);

		// Text-to-speech setting
		mSpeech = prefs.getString("speech", "enable");

		// Release database when version is switched
		if (mProperty != null && (mProperty.getLanguage() != language || mProperty.getVersion() != version))
			releaseDatabase();

		// Create book/chapter provider		
		mProperty = new LookupProperty(activity, language, version, book, chapter, defaultMode);
		mPreview = mProperty.NewProperty();
		createBibleProvider();
	}

	/**
	 * 
	 * @param properties
	 */
	private void loadProperty(Intent properties)
	{
		int defaultLanguage;
		int defaultVersion;

		Activity activity = getActivity();

		if (mProperty != null)
			defaultLanguage = mProperty.getLanguage();
		else
			defaultLanguage = BookUtils.getDefaultLanguage();

		if (mProperty != null)
			defaultVersion = mProperty.getVersion();
		else
			defaultVersion = BookUtils.getDefaultVersion(activity, defaultLanguage);

		int language = properties.getIntExtra("language", defaultLanguage);

		if (mProperty != null)
			defaultVersion = mProperty.getVersion();	// cache

		int version = properties.getIntExtra("version", defaultVersion);
		int book = properties.getIntExtra("book", DEFAULT_BOOK);
		int chapter = properties.getIntExtra("chapter", DEFAULT_CHAPTER);
		int mode = properties.getIntExtra("mode", 0);
		mBegVerse = properties.getIntExtra("bverse", 0);
		mEndVerse = properties.getIntExtra("everse", 0);
		mEndVerse = Math.max(mBegVerse, mEndVerse);

		// Release database when version is switched
		if (mProperty != null && (mProperty.getLanguage() != language || mProperty.getVersion() != version))
			releaseDatabase();

		// Create book/chapter provider
		mProperty = new LookupProperty(activity, language, version, book, chapter, mode);
		createBibleProvider();
	}

	/**
	 * The split pane location is restored only once it has been saved, detected by the
	 * "language_s" key.
	 */
	private void loadSplitviewPreference()
	{
		Activity activity = getActivity();
		SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);

		if (prefs.contains("language_s"))
		{
			int language;
			int version;
			int book;
			int chapter;

			int defaultLanguage = BookUtils.getDefaultLanguage();
			int defaultVersion = BookUtils.getDefaultVersion(activity, defaultLanguage);

			language = prefs.getInt("language_s", defaultLanguage);
			version = prefs.getInt("version_s", defaultVersion);
			book = prefs.getInt("book_s", DEFAULT_BOOK);
			chapter = prefs.getInt("chapter_s", DEFAULT_CHAPTER);

			mBrowserProperty = new LookupProperty(activity, language, version, book, chapter, 0);
		}
	}

	/**
	 * Stores the new split location and dismisses the picker at once; the label update and load
	 * are posted so they run after the current event. A new load only starts when attachFragment
	 * is set and no split load is running; the location is saved to preferences at that moment.
	 */
	private void openSplitView(final LookupProperty property, final boolean attachFragment)
	{
		// Close selection box
		if (mBrowserFragment != null)
		{
			mBrowserFragment.dismiss();
			mBrowserFragment = null;
		}

		// Set for preferences
		mBrowserProperty = property;

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Update version references
				updateSplitviewReference();

				if (attachFragment)
					if (mParallelLoaderTask == null)
					{
						mParallelLoaderTask = new ParallelLoadTask();
						mParallelLoaderTask.execute(mBrowserProperty);
						saveSplitviewPreference();
					}
			}
		});
	}

	/**
	 * The helper is closed even if the close throws, and mData is always cleared so no page from
	 * the old version is reused.
	 */
	private void releaseDatabase()
	{
		try
		{
			if (mDbHelper != null)
			{
				mDbHelper.close();
				mDbHelper = null;
			}
		}
		catch (Exception e)
		{
			LogUtils.LOGE(LOG_TAG, "Database access error:" + e.getMessage());
		}
		finally
		{
			mData = null;
		}
	}

	/**
	 * Clears the target link first so the split fragment stops calling back here. With
	 * closeFragment false the fragment stays in the manager and onCreate can find it again by tag.
	 */
	private void releaseSplitView(boolean closeFragment)
	{
		if (mSplitviewFragment == null)
			return;

		mSplitviewFragment.setTargetFragment(null, 0);	// Call to unseat listener

		if (closeFragment)
		{
			FragmentManager fm = getFragmentManager();
			if (fm != null)
			{
				fm.beginTransaction().remove(mSplitviewFragment).commit();
			}
		}

		mSplitviewFragment = null;
	}

	/**
	 * 
	 * @param properties
	 */
	private void reload(Intent properties)
	{
		// Load database properties
		if (properties != null)
		{
			loadProperty(properties);
		}
		else	// First time update 
		{
			loadPreferences();
			updateWebView("", true, true);

			if (mBrowserProperty != null)
				openSplitView(mBrowserProperty, true);
		}

		showEntry(false);
	}

	/**
	 * Passes the HTML through a Bundle string inside a handler message, so the load runs on the
	 * main thread even when called from a task; empty data is ignored.
	 */
	private void reloadPage(CharSequence data)
	{
		if (TextUtils.isEmpty(data) == false)
		{
			Message message = mHandler.obtainMessage();
			message.what = MSG_SUCCESS;

			Bundle extra = new Bundle();
			extra.putString(DATA_HTML, data.toString());	// Handle large string buffers from async task
			message.setData(extra);

			mHandler.sendMessage(message);
		}
	}

	/**
	 * Shows the split chapter in a WebViewFragment placed in the split_second container, creating
	 * and adding it only the first time. The page is loaded in a posted runnable so the fragment's
	 * WebView exists by then. A null or empty data loads the not-found page.
	 */
	private void restoreSplitView(final String referenceURL, final CharSequence data)
	{
		FragmentManager fm;

		if (mSplitviewFragment == null)
		{
			mSplitviewFragment = new WebViewFragment();	// Create split view viewer

			Bundle arguments = new Bundle();
			arguments.putBoolean("viewer", false);
			mSplitviewFragment.setArguments(arguments);
			mSplitviewAttached = false;	// Disable further update actions
		}

		if (mSplitviewAttached == false)
		{
			fm = getFragmentManager();
			// Request code 262 links the child fragment back to this one; releaseSplitView clears
			// it.
			mSplitviewFragment.setTargetFragment(this, 262);  // Register for call back result
			fm.beginTransaction()
				.replace(R.id.split_second, mSplitviewFragment, SPLITVIEW_TAG)
				.commit();
		}

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				WebView webView;
				boolean attachFragment;

				attachFragment = (mSplitviewAttached == false);
				mSplitviewAttached = true;	// Enable future references

				mSplitviewData = data;
				updateSplitviewReference();	// Update for rotation

				if (TextUtils.isEmpty(data))
					mSplitviewFragment.loadRawResource(referenceURL, R.raw.notfound);
				else
				{
					webView = mSplitviewFragment.getWebView();
					if (webView != null)
					{
						if (attachFragment)
						{
							// The split page runs the same scripts, so it gets a script bridge
							// that does nothing; verse taps there do not change this fragment's
							// context.
							webView.addJavascriptInterface(new NoOpScriptControl(), "ScriptControl");	// Safe JS
							updateWebView("", false, true);	// Update style
						}
						webView.loadDataWithBaseURL(HTML_URL, data.toString(), HTML_TEXT, HTML_ENCODING, null);
					}
				}
			}
		});
	}

	/**
	 * 
	 * @param item
	 * @return
	 */
	private boolean runMenuCommand(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_reference:
			startBrowserActivity();
			return true;
		case R.id.item_copy_text:
			// Without a loaded chapter there is no verse text to copy, so the item is reported as
			// not handled.
			if (TextUtils.isEmpty(mData))
				return false;

			if (TextUtils.isEmpty(mContextUrl) == false)
			{
				String pasteText;

				// A stored note's own description is copied when it has one; otherwise the verse
				// text is taken from the page HTML.
				if (mContextNote != null && TextUtils.isEmpty(mContextNote.getDescription()) == false)
					pasteText = mContextNote.getDescription();
				else
					pasteText = IBibleProvider.getVerseText(mData, mContextUrl, true);

				try
				{
					ClipboardManager cm = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(pasteText);
				}
				catch (Exception e)
				{
					LogUtils.LOGE(LOG_TAG, "Clipboard error:" + e.getMessage(), e);
				}
			}
			return true;
		// Create note
		case R.id.item_create_note:
			startNoteActivity(mContextUrl, mContextNote, true);
			return true;
		case R.id.item_edit_note:
			if (mContextNote != null && mContextNote.getType() == 3)	// Bookmark
				editBookmarkTitle(mContextNote);
			else
				startNoteActivity(mContextUrl, mContextNote, false);
			return true;
		case R.id.item_history:
		{
			Activity activity = getActivity();
			Intent browserIntent = new Intent(activity, ContainerActivity.class);
			browserIntent.putExtra("view", 10);
			// History screen; request 258 makes onActivityResult load the passage picked there.
			this.startActivityForResult(browserIntent, 258);
			return true;
		}
		// History & Bookmark
		case R.id.item_send_history:
			if (TextUtils.isEmpty(mContextUrl) == false)
			{
				String ref = mContextUrl.substring(URL_LIVEBIBLE.length()).replaceAll("[^0-9\\-]", "");

				try
				{
					BibleStatic.saveBookmark(getApplication(), mProperty, ref, mHistoryLimit);
				}
				catch (Exception e)
				{
					LogUtils.LOGE(LOG_TAG, "I/O error:" + e.getMessage());
				}
			}
			return true;
		// Sharing
		case R.id.item_share:
			if (TextUtils.isEmpty(mData))
				return false;

			if (TextUtils.isEmpty(mContextUrl) == false)
			{
				try 
				{					
					Activity activity = getActivity();
					// Returns a new unsaved bookmark when none is stored, so sharing works for any
					// verse.
					NoteProperty bookmark = getCurrentNoteFromUrl(mContextUrl, 3);
					
					if (bookmark != null)
					{
						String verseRef = mContextUrl.substring(URL_LIVEBIBLE.length()).replaceAll("[^0-9\\-]", "");
						String bookVerse = String.format(Locale.ENGLISH, "%s %d:%s", 
								mProperty.getFullBookName(), mProperty.getChapterId(), verseRef);
						
						// Builds the share text when the bookmark is new or empty, e.g. "verse
						// text - John 3:16 (version name)".
						if (bookmark.getID() == 0 || (TextUtils.isEmpty(bookmark.getDescription())))
						{
							StringBuffer lookupText = new StringBuffer(IBibleProvider.getVerseText(mData, mContextUrl, true));
							lookupText.append(" - ").append(bookVerse);
							lookupText.append(" (").append(mProperty.getVersionName()).append(")");
							bookmark.setDescription(lookupText.toString());
						}
						
	                	StringBuffer shareBody = new StringBuffer(bookmark.getDescription());
	                	shareBody.append("\n");
	                	shareBody.append(activity.getString(R.string.label_sharing_from));
					
						ShareCompat.IntentBuilder.from(activity)
							.setType("text/plain")
							.setSubject(bookmark.getTitle())
							.setText(shareBody)
							.setChooserTitle(R.string.label_share_cmd)
							.startChooser();
					}
				} 
				catch (Exception e) 
				{
					LogUtils.LOGE(LOG_TAG, "Failed sharing message:"+e.getMessage(), e);
				}
			}
			return true;
		// Toggle view mode
		case R.id.item_splitview:
			mSplitActive = !mSplitActive;
			showSplitView(mSplitActive);
			return true;
		case R.id.item_toggle_hlight:
			if (TextUtils.isEmpty(mContextUrl) == false)
			{
				// Toggles a bookmark: an existing type 3 note for "BookName chapter:verse" is
				// deleted, otherwise one is saved, and the page script then adds or removes the
				// star on the verse.
				String verseRef = mContextUrl.substring(URL_LIVEBIBLE.length());
				String bookNote = String.format(Locale.ENGLISH, 
						"%s %d:%s", 
						mProperty.getBookName(), mProperty.getChapterId(),
						verseRef);

				// Translate reference to search for bookmarks
				verseRef = verseRef.replaceAll("[^0-9\\-]", "");

				try
				{
					ArrayList<NoteProperty> notes = NoteStorage.GetNotes(getApplication(), bookNote, true);
					NoteProperty bookmark = null;

					for (NoteProperty note : notes)
						if (note.getType() == 3)	// Bookmark
						{
							bookmark = note;
							break;
						}

					String command;
					// The selector must use underscores to match the anchor ids
					// formatTextForReading builds, e.g. "3-5" gives "#verse3_5".
					StringBuilder verses = new StringBuilder(verseRef.replaceAll("-", "_"));	// DIV_id tags with "-" causes issues
					verses.insert(0, "#verse");

					// Keep bookmark
					if (bookmark != null)
					{
						NoteStorage.DeleteNote(getApplication(), bookmark);
						command = SCRIPT_CLEAR_BOOKMARK;
					}
					else
					{
						bookmark = new NoteProperty(bookNote,
								String.format(Locale.ENGLISH, 
										"%s %d:%s", 
										mProperty.getFullBookName(), mProperty.getChapterId(),
										verseRef).replace(NO_CHAPTER, ""),	// Remove chapter marker
								"");
						bookmark.setType(3);
						NoteStorage.SaveNote(getApplication(), bookmark);
						command = SCRIPT_SET_BOOKMARK;
					}

					scriptPostAction(command, verses);
				}
				catch (Exception e)
				{
					LogUtils.LOGE(LOG_TAG, "Error accessing notes:" + e.getMessage(), e);
				}
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * loadUrl is handed to the UI thread because this is also reached from script callbacks, which
	 * the WebView runs on its own thread.
	 */
	private void runScriptSafe(final String script)
	{
		UINavigationUtils.runInUIThread(getActivity(), new Runnable()
		{
			@Override
			public void run()
			{
				mWebView.loadUrl(script);
			}
		});
	}

	/**
	 * Stores the location and touch options so the next loadPreferences resumes here; display
	 * settings are only read, not written.
	 */
	private void savePreferences()
	{
		Activity activity = getActivity();
		SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("language", mProperty.getLanguage());
		editor.putInt("version", mProperty.getVersion());
		editor.putInt("book", mProperty.getBook());
		editor.putInt("chapter", mProperty.getChapter());
		editor.putInt("mode", mProperty.getMode());
		editor.putBoolean("reader", mReaderFmt);
		editor.putBoolean("tflip", mTouchFlip);
		editor.putBoolean("taction", mArrowFlip);

		editor.commit();
	}

	/**
	 * Save split view preference
	 */
	private void saveSplitviewPreference()
	{
		if (mBrowserProperty != null)
		{
			Activity activity = getActivity();
			SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putInt("language_s", mBrowserProperty.getLanguage());
			editor.putInt("version_s", mBrowserProperty.getVersion());
			editor.putInt("book_s", mBrowserProperty.getBook());
			editor.putInt("chapter_s", mBrowserProperty.getChapter());

			editor.commit();
		}
	}

	/**
	 * Runs a page script function with an optional argument
	 */
	private void scriptPostAction(final CharSequence jsToken, final CharSequence jsInfo)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				StringBuffer buffer = null;

				try
				{
					if (TextUtils.isEmpty(jsInfo) == false)
					{
						buffer = new StringBuffer("javascript:");
						buffer.append(jsToken);
						buffer.append("('");
						buffer.append(jsInfo);
						buffer.append("');");
					}
					else
						buffer = new StringBuffer(jsToken);

					if (mWebView != null)
						mWebView.loadUrl(buffer.toString());
				}
				catch (Exception e)
				{
					LogUtils.LOGE(LOG_TAG, "PostAction failed:" + e.getMessage());
				}

				// Reload the page once the speaker is off
				if (mSpeakerOn == false && buffer != null && TextUtils.indexOf(buffer, '_') > 0)
					showPage(true, false);
			}
		});
	}

	/**
	 * Get long pressed click event to anchor label (div sup a)
	 */
	private void scriptPostEvent()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mWebView.performLongClick();
			}
		});
	}

	/**
	 * 
	 */
	private void selectSplitVersion()
	{
		FragmentActivity activity = getActivity();
		if (mBrowserProperty == null)
			mBrowserProperty = mProperty.NewProperty();	// Default to master

		mBrowserFragment = new QuickBrowserFragment();			// Create picker & history data provider

		Bundle arguments = new Bundle();
		arguments.putBoolean("is_dialog", true);
		arguments.putInt("_features", 3);
		arguments.putInt("_theme", R.style.AppThemeNoTitle);

		arguments.putInt("language", mBrowserProperty.getLanguage());
		arguments.putInt("version", mBrowserProperty.getVersion());
		arguments.putInt("book", mBrowserProperty.getBook());
		arguments.putInt("chapter", mBrowserProperty.getChapter());
		arguments.putInt("mode", 0);

		mBrowserFragment.setArguments(arguments);
		mBrowserFragment.setOnBrowserSelect(mQuickBrowserSelect);

		UIUtils.showDialogFragment(activity, mBrowserFragment, BROWSERVIEW_TAG);
	}

	/**
	 * Dropping the saved version makes the next loadPreferences use the language's default
	 * version; this runs after a failed load.
	 */
	private void setVersionUnknown()
	{
		getActivity().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).edit()
			.remove("version").commit();
	}

	/**
	 * 
	 */
	private void showActionMenu()
	{
		if (TextUtils.isEmpty(mContextUrl) == false)
		{
			mContextNote = getCurrentNoteFromUrl(mContextUrl, 1, 3);

			if (mContextNote == null)
			{
				closeActionMode();
				return;
			}

			if (mContextNote.getID() == 0)
			{
				StringBuffer lookupText = new StringBuffer(IBibleProvider.getVerseText(mData, mContextUrl, true));
				lookupText.append(" - ").append(mContextNote.getTitle());
				lookupText.append(" (").append(mProperty.getVersionName()).append(")");
				mContextNote.setDescription(lookupText.toString());
			}

			// Start CAB
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					closeActionMode();
					activityLaunchActionMode();
				}
			});
		}
	}

	/**
	 * 
	 */
	private void showAlertNotLive()
	{
		// Create dialog view
		UIUtils.showViewDialog(getActivity(),
				R.string.app_name,
				R.string.message_feature_notinlive,
				null,
				0, null,
				R.string.label_close_cmd, null);
	}

	/**
	 * 
	 * @param visible
	 */
	private void showCommandBar(boolean visible, boolean enableSpeaker)
	{
		if (visible)
		{
			mClear.setVisibility(mShowCommand ? View.VISIBLE : View.GONE);
			mSpeaker.setVisibility(enableSpeaker ? View.VISIBLE : View.GONE);
		}

		mNavigationPopup.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the cached page or loads the current chapter in the background
	 */
	private void showEntry(boolean useCache)
	{
		updateNavigation(true);

		if (useCache && TextUtils.isEmpty(mData) == false)
			reloadPage(mData);	// WebView needs URL
		else if (mDownloaderTask == null)	// Retrieve entry async
		{
			try
			{
				showLoadingProgress(true);

				mDownloaderTask = new PassageDownloadTask();
				mDownloaderTask.execute();
			}
			catch (Exception e)
			{
				mDownloaderTask = null;
				showLoadingProgress(false);
			}
		}
	}

	/**
	 * 
	 * @param visible
	 */
	private void showNavigationBar(boolean visible)
	{
		mNavigationPopup.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 
	 */
	private boolean showNext(boolean refresh)
	{
		boolean done = refresh;

		if (refresh == false)
		{
			if (mProperty.getChapterId() == mProperty.getLastChapter())
				done = mProperty.goNextBook();
			else
				done = mProperty.goNextChapter();
		}

		// Navigated next chapter or page reload
		if (done)
		{
			speakPassage(false);
			showEntry(false);
		}

		// Re-load this condition
		if (refresh)
			updateWebView("", true, true);

		return done;
	}


	/**
	 * Posts a system notification with the error icon and the given text; touching it opens
	 * FrameworkActivity.
	 */
	private void showNotification(int messageId)
	{
		Context appContext = getApplication();

		UIUtils.showNotification(appContext, 
				R.drawable.stat_notify_error, 
				messageId, 
				0, 
				(NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE),
				FrameworkActivity.class);
	}

	/**
	 * 
	 */
	private void showPage(boolean fromCache, boolean deactivateSpeaker)
	{
		// Cached data after remove view
		if (mWebView == null)
			return;

		mContextUrl = null; 	// Clear contextual references
		mContextNote = null;

		// Deactivate
		if (deactivateSpeaker && mSpeakerOn)
			speakPassage(false);

		updateWebView("", true, true);
		showEntry(!fromCache);

		if (fromCache)
			mWebView.scrollTo(0, 0);
	}

	/**
	 * 
	 */
	private boolean showPrevious(boolean refresh)
	{
		boolean done = (refresh == false);	// exclude refresh

		if (done)
		{
			if (mProperty.getChapterId() == mProperty.getFirstChapter())
				done = mProperty.goPreviousBook();
			else
				done = mProperty.goPreviousChapter();
		}

		if (done)
		{
			speakPassage(false);
			showEntry(false);
		}

		// Re-load this condition
		if (refresh)
			updateWebView("", true, true);

		return done;
	}

	/**
	 * 
	 * @param visible
	 */
	private void showSplitView(boolean visible)
	{
		if (mSplitLayout == null)
			return;

		mSplitLayout.setDividerVisible(visible);

		// Reload side panel if needed
		updateSplitviewReference();
		if (visible)
			if (TextUtils.isEmpty(mSplitviewData) == false)
				restoreSplitView(PAGE_NOT_FOUND, mSplitviewData);
			else
				openSplitView(mBrowserProperty, true);
	}

	/**
	 * Start/stop service
	 * @return On or off
	 */
	private boolean speakPassage(boolean speakerOn)
	{
		boolean speaking = false;

		try
		{
			Context appContext = getApplication();
			Intent serviceIntent = new Intent(appContext, SpeechService.class);

			if (speakerOn)
			{
				String code = BookUtils.getLanguageCode(appContext, mProperty.getLanguage());

				serviceIntent.setAction("com.evsalix.speechservice.action.SPEAK");
				serviceIntent.putExtra("text", extractFromHtml(mData));
				serviceIntent.putExtra("language", code);
			}
			else
				serviceIntent.setAction("com.evsalix.speechservice.action.STOP");

			appContext.startService(serviceIntent);	// Use application reference
			speaking = speakerOn;
		}
		catch (Exception e)
		{
			LogUtils.LOGE(LOG_TAG, "Failed to start service:" + e.getMessage());
		}

		return speaking;
	}

	/**
	 * 
	 */
	private void startBrowserActivity()
	{
		Activity activity = getActivity();
		Intent browserIntent = new Intent(activity, BrowseActivity.class);
		activity.startActivityForResult(browserIntent, 257);
	}

	/**
	 * 
	 */
	private void startNoteActivity(String contextUrl, NoteProperty properties, boolean rawEdit)
	{
		if (TextUtils.isEmpty(contextUrl) == false)
		{
			int mode;
			String viewCaption;

			Activity activity = getActivity();
			String verseRef = contextUrl.substring(URL_LIVEBIBLE.length());
			String bookNote = String.format(Locale.ENGLISH, 
					"%s %d:%s", 
					mProperty.getBookName(), mProperty.getChapterId(),
					verseRef);

			mode = (properties != null && !rawEdit) ? 1 : 0;	// 1 = editing, 0 = creating
			viewCaption = (mode == 1) ? properties.toString() : bookNote;

			// Edit note
			Intent noteIntent = new Intent(activity, ContainerActivity.class);
			noteIntent.putExtra("view", 4);
			noteIntent.putExtra("mode", mode);
			noteIntent.putExtra("verse", viewCaption);
			noteIntent.putExtra("version", mProperty.getVersionName());

			if (mode == 0)
			{
				String noteName = "";
				String noteText = "";

				if (properties != null)
				{
					noteName = properties.getTitle();
					noteText = properties.getDescription();
				}

				// New note - Supply formatted text with verse data
				if (properties == null || properties.getID() == 0)
				{
					if (TextUtils.isEmpty(noteName) == true)
					{
						noteName = String.format(Locale.ENGLISH, 
								"%s %d:%s", 
								mProperty.getFullBookName(), mProperty.getChapterId(),
								verseRef);
					}

					if (TextUtils.isEmpty(noteText))
					{
						StringBuffer lookupText = new StringBuffer(IBibleProvider.getVerseText(mData, contextUrl, true));
						lookupText.append(" - ").append(noteName);
						lookupText.append(" (").append(mProperty.getVersionName()).append(")");
						noteText = lookupText.toString();
					}
				}
				noteIntent.putExtra("title", noteName);
				noteIntent.putExtra("text", noteText);
			}
			else
			{
				noteIntent.putExtra("title", properties.getTitle());
				noteIntent.putExtra("text", properties.getDescription());
			}

			startActivityForResult(noteIntent, 258);
		}
	}

	/**
	 * Share version from preferences with left hand side
	 */
	private void syncSplitVersion()
	{
		if (mBrowserProperty == null)	// Reset preferences
			mBrowserProperty = mProperty.NewProperty();

		if (mProperty.getBook() != mBrowserProperty.getBook() ||
			mProperty.getChapter() != mBrowserProperty.getChapter())
		{
			// Copy chapter properties and load data
			mBrowserProperty.SetProperties(mBrowserProperty.getVersion(), mProperty.getBook(), mProperty.getChapter(), 0);	// No paging code on the right view

			openSplitView(mBrowserProperty, true);
		}
	}

	/**
	 * Update to next/previous chapter, book or version - Preview
	 * @param best
	 */
	private void updateNavigation(boolean best)
	{
		if (mBrowseMenu == null)
			return;

		String caption;
		if (best)	// Selected version
			caption = String.format(Locale.ENGLISH, "%s %d - %s", mProperty.getBookAbbreviation(), mProperty.getChapterId(), mProperty.getVersionName());
		else	// Preview
			caption = String.format(Locale.ENGLISH, "%s %d - %s", mPreview.getBookAbbreviation(), mPreview.getChapterId(), mPreview.getVersionName());

		mBrowseMenu.setTitle(caption);
	}

	/**
	 * Keeps the screen on while reading, with an optional timeout
	 * @param lock
	 */
	private void updateReaderScreen(boolean lock, boolean hold)
	{
		Activity activity = getActivity();
		if (activity == null)
			return;

		BibleStatic.setKeepScreenFlags(activity, lock);

		// Reset updates
		mHandler.removeMessages(MSG_SCREEN);		
		if (lock && hold == false)
		{	
			SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
			int delay = prefs.getInt("screen_timeout", 60000);
			if (delay > 0)
				mHandler.sendEmptyMessageDelayed(MSG_SCREEN, delay);
		}
	}

	/**
	 * State the playing speaker status
	 * @param force
	 */
	private void updateSpeakerStatus(boolean force)
	{
		if (force)
			try
			{
				Context appContext = getApplication();
				Intent serviceIntent = new Intent(appContext, SpeechService.class);
				serviceIntent.setAction("com.evsalix.speechservice.action.UPDATE");
				appContext.startService(serviceIntent);
			}
			catch (Exception e)
			{
				LogUtils.LOGE(LOG_TAG, "Failed to start service:" + e.getMessage());
			}

		mSpeaker.setImageResource(mSpeakerOn ? R.drawable.ic_speakeron : R.drawable.ic_speaker);
	}

	/**
	 * Update versions swapped from browser
	 */
	private void updateSplitviewReference()
	{
		StringBuffer annotation;

		annotation = new StringBuffer(getString(R.string.label_version));
		annotation.append("...");

		if (mBrowserProperty != null)
		{
			annotation = new StringBuffer(mBrowserProperty.getBookAbbreviation());
			annotation.append(' ');
			annotation.append(mBrowserProperty.getChapterId());
			annotation.append(" (");
			annotation.append(mBrowserProperty.getVersionName());
			annotation.append(")");
		}

		mVersionView.setText(annotation);
	}

	/**
	 * 
	 * @param fontOption
	 */
	private void updateWebView(String fontOption, boolean main, boolean split)
	{		
		WebView webView;
		WebSettings.TextSize defaultSize;	// SMALLEST, SMALLER, NORMAL, LARGER, LARGEST

		if (mWebView == null)
			return;

		defaultSize = WebSettings.TextSize.NORMAL;
		if (TextUtils.isEmpty(fontOption))
		{
			Activity activity = getActivity();
			SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
			fontOption = prefs.getString("textsize", FONT_NORMAL);
		}

		if (fontOption.equals(FONT_TINY))
			defaultSize = WebSettings.TextSize.SMALLEST;
		else if (fontOption.equals(FONT_SMALL))
			defaultSize = WebSettings.TextSize.SMALLER;
		else if (fontOption.equals(FONT_LARGE))
			defaultSize = WebSettings.TextSize.LARGER;
		else if (fontOption.equals(FONT_HUGE))
			defaultSize = WebSettings.TextSize.LARGEST;
		else if (fontOption.equals(FONT_CUSTOM))
			defaultSize = WebSettings.TextSize.NORMAL;

		if (main)
			mWebView.getSettings().setTextSize(defaultSize);

		if (split)
			if (mSplitviewFragment != null)
			{
				webView = mSplitviewFragment.getWebView();
				if (webView != null)
					webView.getSettings().setTextSize(defaultSize);
			}
	}

	//---------------------------------------------------------------------------------
	// Implemented interfaces
	//---------------------------------------------------------------------------------
	/*
	 * Session listener for local selection box (Browser)
	 */
	QuickBrowserFragment.OnQuickBrowserSelect mQuickBrowserSelect =
			new QuickBrowserFragment.OnQuickBrowserSelect() 
	{
		// Versions whose database file is not on the device cannot be shown in the split pane, so
		// the user gets a notice instead.
		@Override
		public void onSelect(LookupProperty properties, int mode)
		{		
			if (IOUtilities.fileExists(properties.getDbFilename()) == false)
				showAlertNotLive();
			else
				openSplitView(properties, true);
		}
	};

	/*
	 * Contextual action menu for the selected verse
	 */
	ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			// The clicked item is not run here: it is parked in the action mode tag, and
			// saveSelection runs it once the page reports the selection.
			runActionCommand(mode, item);
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// startActionMode finds the context note and stores it in the tag; without one no menu
			// is made and false cancels the action mode.
			startActionMode(mode);	// Load the data based on selected text

			// Hide the edit or create item depending on whether the note exists
			NoteProperty prop = getActionData(mode);
			if (prop != null)
			{
				MenuInflater inflater = getActivity().getMenuInflater();
				inflater.inflate(R.menu.reader_webview_menu, menu);
				// An unsaved note (ID 0) has no edit item; a stored one has no create item.
				menu.removeItem(prop.getID() == 0 ? R.id.item_edit_note : R.id.item_create_note);
			}

			return (prop != null);	// Selection criteria
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			destroyActionMode(mode);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}
	};	

	/*
	 * Broadcasts at reader level
	 */
	BroadcastReceiver mCommandReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the update service's reload requests and the speech service's status
			// reports.
			String action = intent.getAction();
			if (TextUtils.isEmpty(action))
				return;

			// Update preferences from the update service
			if (action.equals("com.evsalix.livebible.update"))
			{
				final String exitReason = "reason";
				// Running loaders are cancelled first, for every reason value, before any reload.
				stopPendingTask();

				int reason = intent.getIntExtra(exitReason, 0);
				// Reason 2 reloads everything from preferences; reason 3 reloads from the location
				// in this intent; other values do nothing more.
				switch (reason)
				{
				case 2:
					reload(null);
					break;
				case 3:
					reload(intent);	// Supply file properties
					break;
				default:
					return;
				}
			}
			// Keep states for UI transitions
			else if (action.equals("com.evsalix.speechservice.action.STATUS"))
			{
				Context application = getApplication();
				int status = intent.getIntExtra("status", 0);
				int error = intent.getIntExtra("code", 0);

				// Status 1 and 2 mean speaking, 3 and 32 mean stopped, 127 is an error, and 4
				// reports verse progress.
				switch (status)
				{
				case 1:
				case 2:
					mSpeakerOn = true;
					break;
				case 3:
				case 32:
					mSpeakerOn = false;
					break;
				case 127:
					// A missing or unsupported voice shows a toast and opens the voice store page.
					if (error == TextToSpeech.LANG_MISSING_DATA || error == TextToSpeech.LANG_NOT_SUPPORTED)
					{
						String resource = application.getString(R.string.message_language_voicedata);
						Toast.makeText(application, resource, Toast.LENGTH_LONG).show();
						mHandler.sendEmptyMessage(MSG_INSTALL_VOICE);
					}	
					mSpeakerOn = false;	
					break;
				case 4:
					// Highlight the spoken and queued verses
					String param;
					param = intent.getStringExtra("spoken");
					if (TextUtils.isEmpty(param) == false)
					{
						StringBuilder textId = new StringBuilder(param.replaceAll("-", "_"));
						textId.insert(0, "#verse");
						scriptPostAction(SCRIPT_CLEAR_SELECTION, textId);
					}
					param = intent.getStringExtra("inqueue");
					if (TextUtils.isEmpty(param) == false)
					{
						StringBuilder textId = new StringBuilder(param.replaceAll("-", "_"));
						textId.insert(0, "#verse");
						scriptPostAction(SCRIPT_SET_SELECTION, textId);
					}				
					return;
				default:
					return;
				}

				updateSpeakerStatus(false);
			}			
		}
	};
	
	//---------------------------------------------------------------------------------
	// ISupportBackPressed
	//---------------------------------------------------------------------------------
	@Override
	public boolean onBackPressed()
	{
		// Returns true only when a loader was running and has been cancelled, so the first back
		// press stops loading and a later one leaves the view.
		boolean active = (mDownloaderTask != null || mParallelLoaderTask != null);
		if (active)
			stopPendingTask();
		return active; // Process back function OR close view (return false)
	}

	//---------------------------------------------------------------------------------
	// Fragment override
	//---------------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Registers the receiver for update and speech status broadcasts, then loads either the
		// passage in the fragment arguments or the saved one. Arguments are used only on a fresh
		// start, not after state restore.
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
		Intent readerIntent = null;

		// Cleanup descriptors & WebView
		releaseDatabase();

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evsalix.livebible.update");
		filter.addAction("com.evsalix.speechservice.action.STATUS");	// SpeechService
		manager.registerReceiver(mCommandReceiver, filter);

		//---------------------------------------------------------------------------------
		// Run navigation from bundle launch
		//---------------------------------------------------------------------------------
		if (savedInstanceState == null)
		{
			Bundle extras = getArguments();
			if (extras != null && extras.containsKey("book"))
			{
				readerIntent = new Intent();
				readerIntent.putExtras(extras);
				readerIntent.putExtra("mode", 0);
			}
		}

		// Preferences are read first so mProperty and the display settings exist before
		// loadProperty replaces the location from the arguments.
		if (readerIntent != null)
			loadPreferences();

		reload(readerIntent);
		// When the speaker is believed off, the service is asked for its status so the icon
		// matches a reading still in progress.
		updateSpeakerStatus(!mSpeakerOn);	// Restore icon status
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only OK results are handled; request 258 (notes or history) is the only one that
		// supplies a new location.
		if (resultCode == Activity.RESULT_OK)
		{
			FragmentActivity activity = getActivity();
			ToastUtils.showDebugToast(activity, new StringBuffer("ResultCode Received:").append(requestCode).toString(), false);
			switch (requestCode)
			{
			case 257:	// Browser
				break;
			case 258:	// Selection
				// The "return" reference is parsed into location extras; an empty or unparsable
				// one sets data to null, which reloads from preferences.
				String reference = data.getStringExtra("return");
				boolean okay = !TextUtils.isEmpty(reference);
				if (okay)
				{							
					Bundle extras = new Bundle();
					okay = NoteProperty.extractPassageReference(activity, reference, extras);
					if (okay)
						data.putExtras(extras);	// Process reference
				}		
				if (okay == false)	// Cancel action or create a note without a page reference
					data = null;

				break;
			default:
				return;
			}

			reload(data);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return runMenuCommand(item)? true: super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Inflate menu to action bar
		setHasOptionsMenu(true);

		// Init properties
		mBegVerse = 0;
		mEndVerse = 0;
		// -1 marks the history limit as unset until loadPreferences reads it.
		mHistoryLimit = -1;
		mShowCommand = false;
		mSpeakerOn = false;
		mSplitActive = false;

		mLiveModeWarning = false;
		mSplitviewAttached = false;

		// Reset contextual references
		mPreview = null;
		mContextSelect = null;
		mContextUrl = null;

		mBibleProvider = null;
		mDbHelper = null;
		mDownloaderTask = null;
		mParallelLoaderTask = null;
		mSplitviewData = null;
		mSplitviewFragment = null;

		// Attach split view fragment from previous state 
		if (savedInstanceState != null)
		{
			// Restores speech and split state; the split fragment kept by the manager is found by
			// tag and counted as attached.
			mSpeakerOn = savedInstanceState.getBoolean(SPEECH_READER, false);			
			mSplitActive = savedInstanceState.getBoolean(SPLIT_VIEW, false);

			mSplitviewData = savedInstanceState.getCharSequence(SPLIT_DATA);

			FragmentManager fm = getFragmentManager();
			mSplitviewFragment = (WebViewFragment) fm.findFragmentByTag(SPLITVIEW_TAG);
			mSplitviewAttached = (mSplitviewFragment != null);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu is built only for a verse stored by clickJSEvent or a link tap.
		if (TextUtils.isEmpty(mContextUrl))
			return;

		Activity activity = getActivity();
		NoteProperty prop = getCurrentNoteFromUrl(mContextUrl, 1, 3);			
		if (prop != null)
		{
			// Type -1 matches no note, so the header is always the built reference title.
			menu.setHeaderTitle(getCurrentNoteFromUrl(mContextUrl, -1).getTitle());
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.reader_webview_menu, menu);
			// Hide the edit or create item depending on whether the note exists
			menu.removeItem(prop.getID() == 0 ? R.id.item_edit_note : R.id.item_create_note);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.reader_fragment_menu, menu);
		mBrowseMenu = (SupportMenuItem) menu.findItem(R.id.action_reference);
		if (mProperty != null)
			updateNavigation(true);	// Caption change
	}
	
	@Override
	public void onDestroyView()
	{
		// The split fragment is released but not removed, so it survives a rotation; the receiver
		// and pending touch messages are cleared with this view.
		releaseSplitView(false);
		releaseDatabase();

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
		manager.unregisterReceiver(mCommandReceiver);

		// Delete touch messages
		mWebViewTouch.cancelPending();

		super.onDestroyView();
	}
	
	@Override
	public void onDetach()
	{
		mSplitviewAttached = false;
		super.onDetach();
	}
	
	@Override
	protected View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.readerview_fragment, container, false);

		mSplitLayout = (SplitRelativeLayout) contentView;
		mVersionView = (TextView) contentView.findViewById(R.id.version_cmd);
		mVersionView.setOnClickListener(mButtonCommand);
		mSyncView = (ImageView) contentView.findViewById(R.id.syncview_cmd);
		mSyncView.setOnClickListener(mButtonCommand);

		return contentView;
	}

	@Override
	protected void onMenuClicked()
	{
		startBrowserActivity();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return runMenuCommand(item)? true: super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPageCompleted(String url)
	{
		// Jump to the requested verse once
		if (url.contains("#") == false && mBegVerse > 0)
		{
			String jumpUrl = String.format(Locale.ENGLISH, "javascript:(function(){location.href='%s#verse%d';})();", HTML_URL, mBegVerse);
			runScriptSafe(jumpUrl);

			mEndVerse = 0;
			mBegVerse = 0;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// The split HTML is saved as well, so a rotation can restore the pane without a reload.
		super.onSaveInstanceState(state);

		state.putBoolean(SPEECH_READER, mSpeakerOn);
		state.putBoolean(SPLIT_VIEW, mSplitActive);
		state.putCharSequence(SPLIT_DATA, mSplitviewData);
	}

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onSetupWebView()
	{
		// Inflate navigation layout
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The navigation bar sits at the bottom of the content frame over the WebView and starts
		// hidden.
		mNavigationPopup = inflater.inflate(R.layout.navigation_layout, mContentView, false);
		mClear = (ImageView) mNavigationPopup.findViewById(R.id.cmdClear);
		mClear.setOnClickListener(mButtonCommand);
		mSpeaker = (ImageView) mNavigationPopup.findViewById(R.id.cmdSpeaker);
		mSpeaker.setOnClickListener(mButtonCommand);	// Trigger Reader UI

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
				android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM);
		mContentView.addView(mNavigationPopup, params);
		mNavigationPopup.setVisibility(View.GONE);

		// Attach touch listener to webview
		mWebViewTouch = new PageTouchListener();

		// Exposes this fragment's JavascriptInterface methods to the page as "ScriptControl".
		mWebView.addJavascriptInterface(this, "ScriptControl");	// Reverse call
		registerForContextMenu(mWebView);
		mWebView.setLongClickable(true);
		mWebView.setOnTouchListener(mWebViewTouch);

		// Update split view with prefs
		loadSplitviewPreference();

		// Remove invalid preferences (outside live mode)
		if (mBrowserProperty == null || IOUtilities.fileExists(mBrowserProperty.getDbFilename()) == false)
			mSplitActive = false;
		showSplitView(mSplitActive);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// A batch download mode is never saved; the location is stored so the next launch resumes
		// here.
		mProperty.setMode(0);
		stopPendingTask();
		savePreferences();	// Fall-back strategy
	}
	
	//---------------------------------------------------------------------------------
	// ContainerFragment
	//---------------------------------------------------------------------------------
	@Override
	protected boolean overrideUrlLoading(WebView view, String url)
	{
		// Verse links open the action bar for that verse instead of loading; other URLs go to the
		// base class.
		if (TextUtils.isEmpty(url) == false && url.startsWith(URL_LIVEBIBLE))
		{
			mContextUrl = url;

			// Initiate CAB
			showActionMenu();
			return true;
		}
		return super.overrideUrlLoading(view, url);
	}

	@Override
	protected InputStream getInterceptStream(WebView view, String url)
	{
		// Requests for the base URL are served from mData, the chapter HTML built by the loader.
		// With no page the result is null.
		if (TextUtils.isEmpty(url) || !url.contains(HTML_URL))
			return super.getInterceptStream(view, url);
		
		if (!TextUtils.isEmpty(mData))
			return new ByteArrayInputStream(mData.getBytes());
		
		return null;
	}

	@Override
	protected void handleUserMessage(Message msg)
	{
		Bundle extra;
		String html;

		switch (msg.what)
		{
		// A failed load shows the not-found page, drops the saved version and checks storage
		// permission, since a missing permission on the SD card can cause the failure.
		case MSG_ERROR:	// Same action for all error types
		case MSG_DB_ERROR:
			// Display content not found page
			loadRawResource(PAGE_NOT_FOUND, R.raw.notfound);
			setVersionUnknown();
			ensurePermissionsGranted();
			break;
		case MSG_SUCCESS:
			try
			{
				extra = msg.getData();
				// Stores the page as mData before loading it, because the page request itself is
				// answered from mData.
				html = (String) extra.get(DATA_HTML);
				mData = html;	// Preserve verse
				if (mWebView != null && !TextUtils.isEmpty(html))
				{
					mWebView.loadDataWithBaseURL(HTML_URL, mData, HTML_TEXT, HTML_ENCODING, null);	// Load the page (with zoom)

					StringBuffer ref = new StringBuffer("");
					// History entry is the requested range, e.g. "3" or "3-5", or "0" for a whole
					// chapter.
					ref.append(mBegVerse);	// Include paragraph referenced in conditional jump

					if (mEndVerse > mBegVerse)
						ref.append("-").append(mEndVerse);

					BibleStatic.saveBookmark(getApplication(), mProperty, ref.toString(), mHistoryLimit);	// Save to history

					mShowCommand = (mBegVerse > 0);
					updateNavigation(true);
					savePreferences();

					// With the "reader" speech setting, reading starts one second after each page
					// load.
					if (SPEECH_READER.equalsIgnoreCase(mSpeech))
						mHandler.sendEmptyMessageDelayed(MSG_READER, 1000);

					// Show text warnings during load sequence
					if (mLiveModeWarning)
					{
						mLiveModeWarning = false;
						showLiveModeWarning();
					}
				}
			}
			catch (Exception e)
			{
				LogUtils.LOGE(LOG_TAG, "Loading failed:" + e.getMessage());
			}
			break;
		case MSG_PROGRESS:
			setStatusText((CharSequence) msg.obj);
			break;
		case MSG_LIMIT:
			showNotification(R.string.download_copyright);
			break;
		case MSG_APP_ERROR:
			showNotification(R.string.message_application_error);
			break;
		case MSG_SCREEN:
			updateReaderScreen(false, true);
			break;
		case MSG_SELECT:
			// Shows the command bar while navigating, speaking, or in reader speech mode; the
			// speaker button is hidden when speech is disabled.
			showCommandBar(isNavigationVisible() || mSpeakerOn || SPEECH_READER.equalsIgnoreCase(mSpeech), 
					!"disable".equalsIgnoreCase(mSpeech));
			break;
		case MSG_READER:
			// Helps to push a warning once if voice libraries are not registered
			FragmentActivity activity = getActivity();

			// Only starting speech on versions before KitKat can show the voice reminder; stopping
			// always goes straight to the service.
			boolean warning = (!mSpeakerOn && !UIUtils.hasKitkat());	// When stopping, no message is required
			if (warning && !ReminderDialogFragment.reminderThis(activity, 
					"speechremind"))
			{
				ReminderDialogFragment.showReminder(activity, 
						null,
						getString(R.string.message_bestspeech_available),
						"vremind",
						mVoiceInstallListener);				
			}
			else
			{
				mSpeakerOn = speakPassage(!mSpeakerOn);
				updateSpeakerStatus(false);
			}
			break;
		case MSG_INSTALL_VOICE:
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(SPEECHDATA_MARKET_URI));
				startActivity(intent);
			}
			catch (Exception e)
			{
				LogUtils.LOGE(LOG_TAG, "Voice not found:"+e.getMessage());
			}
			break;
		}
	}
	
	void activityLaunchActionMode()
	{
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// The action bar is only started while the activity exists and this fragment is attached.
		if (activity != null && !isDetached())
			activity.startSupportActionMode(mActionModeCallback);
	}

	@Override
	@JavascriptInterface
	public void clickJSEvent(String url)
	{
		mContextUrl = null;
		mContextNote = null;

		if (TextUtils.isEmpty(url) == false && url.startsWith(URL_LIVEBIBLE))
		{
			mContextUrl = url.trim();
			scriptPostEvent();
		}
	}
	
	/*
	 * Close pending contextual menu
	 */
	void closeActionMode()
	{
		// finish runs on the handler; the callback's destroy clears mActionMode, and the context
		// note is dropped here.
		if (mActionMode != null)
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mActionMode != null)
						mActionMode.finish();
					mContextNote = null;
				}
			});
	}

	/*
	 * Return to the parent view
	 */
	void closeFragmentViewer()
	{
		FragmentActivity appActivity = getActivity();
		if (appActivity != null)
			appActivity.getSupportFragmentManager().popBackStack();	// Return to parent
	}
	
	void destroyActionMode(ActionMode mode)
	{
		mode.setTag(null);
		mActionMode = null;	// Remove
	}
	
	NoteProperty getActionData(ActionMode mode)
	{
		return (NoteProperty) mode.getTag();
	}
	
	/*
	 * Will convert reference in Bible Provider format to Live Bible format
	 * If typeFilter is supplied, will return the last matching entry
	 */
	NoteProperty getCurrentNoteFromUrl(String refUrl, Object... typeFilter)
	{
		NoteProperty prop = null;

		try
		{
			if (TextUtils.isEmpty(refUrl) || !refUrl.startsWith(URL_LIVEBIBLE))
				return prop;

			Context appContext = getApplication();
			String verse = refUrl.substring(URL_LIVEBIBLE.length()).replaceAll("[^0-9\\-]", "");
			String title = String.format(Locale.ENGLISH, 
					"%s %d:%s", 
					mProperty.getBookName(), mProperty.getChapterId(),
					verse).replace(NO_CHAPTER, "");

			String fullTitle = String.format(Locale.ENGLISH, 
					"%s %d:%s", 
					mProperty.getFullBookName(), mProperty.getChapterId(),
					verse).replace(NO_CHAPTER, "");

			String noteDescription = "";
			prop = new NoteProperty(title, fullTitle, noteDescription);	// data check for new reference

			// Find current note
			if (typeFilter.length > 0)
			{
				ArrayList<NoteProperty> notes = NoteStorage.GetNotes(appContext, title, true);
				for (NoteProperty note : notes)
					for (int i = 0; i < typeFilter.length; i++)
						if (note.getType() == ((Integer) typeFilter[i]).intValue() && note.toString().startsWith(title))
						{
							prop = note;
							break;
						}
			}
		}
		catch (Exception e)
		{
			mHandler.sendEmptyMessage(MSG_APP_ERROR);
		}

		return prop;
	}
	
	/*
	 * Contextual menu
	 */
	void runActionCommand(ActionMode mode, MenuItem item)
	{
		// The tag holds the MenuItem until the page answers getSelection through saveSelection,
		// which then runs the command.
		mode.setTag(item);	// Keep selection
		runScriptSafe(RUNSCRIPT_GET_SELECTION);
	}

	private void processSelection()
	{
		if (mContextNote != null)
		{
			// Process context
			Object tag = null;
			if (mActionMode != null)
				tag = mActionMode.getTag();	// See: runActionCommand()

			if (tag instanceof MenuItem)	// Auto-run selection from menu
			{
				MenuItem menuItem = (MenuItem) tag;
				mActionMode.setTag(mContextNote);
				runMenuCommand(menuItem);
				closeActionMode();
			}
			else
				activityLaunchActionMode();	// Start CAB
		}
		else
		{
			closeActionMode();
		}
	}

	@Override
	@JavascriptInterface
	public void saveSelection(String url, String description)
	{
		try
		{
			if (TextUtils.isEmpty(url) == false && url.startsWith(URL_LIVEBIBLE))
			{
				boolean processAction = true;
				url = url.trim();

				if (TextUtils.isEmpty(description))
					processAction = url.equals(URL_CHAPTER);	// Without text, only the chapter reference is processed

				if (processAction)
				{
					// Save context data
					if (TextUtils.isEmpty(description) == false)
					{
						mContextUrl = url;
						mContextNote = getCurrentNoteFromUrl(url, 1, 3);
					}

					if (mContextNote != null)
					{
						// An unsaved note takes the text reported by the page in place of the
						// built description.
						if (mContextNote.getID() == 0 && TextUtils.isEmpty(description) == false)
							mContextNote .setDescription(description);
					}
					// The page calls from the WebView's thread: the menu and action bar work runs
					// on the main thread.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							processSelection();
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			LogUtils.LOGE(LOG_TAG, "Failed to save selection:" + e.getMessage());
		}
		finally
		{
			// The URL is logged on every call, including failures.
			LogUtils.LOGI(LOG_TAG, new StringBuffer("URL:").append(url).toString());
		}
	}

	@Override
	@JavascriptInterface
	public void selectionChange(String selectedears, String lastTag)
	{
		boolean showEars = false;
		mContextSelect = null;

		try
		{

			// Test for drag/selection menu
			if (Integer.parseInt(selectedears) > 0)
			{
				showEars = true;

				StringBuilder tag = new StringBuilder(lastTag);
				IBibleProvider.replaceString(tag, ALL_HREF, "$2");
				mContextSelect = tag.toString();

				if (TextUtils.isEmpty(mContextSelect) == false)
				{
					// Revert to the beginning of chapter selection
					if ("undefined".equals(mContextSelect))
						mContextSelect = "0";

					mContextUrl = (new StringBuffer("lbb://")).append(mContextSelect).toString();
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mContextNote = null;
							activityLaunchActionMode();	// Start CAB
						}
					});
				}
			}

			mShowCommand = showEars;
			mHandler.sendEmptyMessageDelayed(MSG_SELECT, 500);	// Update the command bar after the selection settles
		}
		catch (Exception e)
		{
			LogUtils.LOGE(LOG_TAG, "SelectionChange failed:"+e.getMessage());
		}
		finally
		{
			if (showEars == false)
				closeActionMode();
		}
	}

	/*
	 * Display warning before proceeding to download
	 */
	void showLiveModeWarning()
	{
		final FragmentActivity activity = getActivity();
		View contentView = LayoutInflater.from(activity).inflate(R.layout.message_layout, null, false);
		TextView textView = (TextView) contentView.findViewById(R.id.ctl_message);
		String warning = getString(R.string.message_livemode_warning);
		textView.setText(Html.fromHtml(warning));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.view_warning);
		builder.setView(contentView);

		builder.setPositiveButton(R.string.label_download_cmd, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
				closeFragmentViewer();
				UINavigationUtils.startActivityView(activity, 9, 0L, null);
			}
		});
		builder.setNegativeButton(R.string.label_close_cmd, null);
		builder.show();
	}
	
	/*
	 * Called from onCreateActionMode
	 */
	void startActionMode(ActionMode mode)
	{
		mActionMode = mode;	// required for selection listeners from contextual menu

		if (mContextNote == null)
		{
			if (TextUtils.isEmpty(mData))
			{
				closeActionMode();
				return;
			}

			mContextNote = getCurrentNoteFromUrl(mContextUrl, 1, 3);
			if (mContextNote == null)
			{
				closeActionMode();
				return;
			}

			// Store verse text
			if (mContextNote.getID() == 0)
			{
				StringBuffer lookupText = new StringBuffer(IBibleProvider.getVerseText(mData, mContextUrl, true));
				lookupText.append(" - ").append(mContextNote.getTitle());
				lookupText.append(" (").append(mProperty.getVersionName()).append(")");				
				mContextNote.setDescription(lookupText.toString());
			}
		}

		mActionMode.setTag(mContextNote);
	}
	
	/*
	 * Cancel the running background loaders
	 */
	void stopPendingTask()
	{
		try
		{
			mState = STATE_CANCELLED;
			if (mDownloaderTask != null && mDownloaderTask.getStatus() != AsyncTask.Status.FINISHED)
				mDownloaderTask.cancel(true);
			if (mParallelLoaderTask != null && mParallelLoaderTask.getStatus() != AsyncTask.Status.FINISHED)
				mParallelLoaderTask.cancel(true);
		}
		catch (Exception e)
		{
			LogUtils.LOGE(LOG_TAG, "Error: " + e.getMessage());
		}
		finally
		{
			mDownloaderTask = null;
			mParallelLoaderTask = null;
		}
	}

	/*
	 * Reminder buttons for installing the voice data
	 */
	ReminderDialogFragment.IReminderButtonListener mVoiceInstallListener = new ReminderDialogFragment.IReminderButtonListener()
	{
		@Override
		public void onButton(int which, boolean remind)
		{
			// Checking remind stores the key that stops the reminder from being shown again.
			if (remind)
				ReminderDialogFragment.saveReminder(getActivity(), "speechremind", true);

			// The positive button opens the voice store page; any other button starts or stops
			// speech as asked.
			if (DialogInterface.BUTTON_POSITIVE == which)
			{
				mHandler.sendEmptyMessage(MSG_INSTALL_VOICE);
			}
			else	// Start voice service
			{
				mSpeakerOn = speakPassage(!mSpeakerOn);
				updateSpeakerStatus(false);
			}
		}
	};

	/*
	 * Touch handler for page flipping and the navigation pop-up
	 */
	@SuppressLint("ClickableViewAccessibility")
	private class PageTouchListener implements View.OnTouchListener
	{
		private final int MSG_NAV_UPDATE = 0;
		private final int MSG_HIDE_NAV = 1;
		private final int MSG_OPEN_LOOKUP = 2;
		private final int MSG_REPEAT_NEXT = 3;
		private final int MSG_REPEAT_PREV = 4;

		private final long HIDE_DELAY_MS = 3000;
		private final long REPEAT_DELAY_MS = 500;

		private ImageButton prevButton;
		private ImageButton nextButton;
		private ImageView readerButton;
		private float downX;
		private float downY;
		private long downTime;
		private boolean touchDown;

		private final Handler handler;
		/**
		 * The popup buttons are bound on the first press, since the popup does not exist when this
		 * listener is made.
		 */
		private boolean navigationBound = false;	// Just one attach per instance
		private final float pagingSlop;
		private final int minFlingVelocity;
		private final float pagingThreshold;

		@SuppressLint("HandlerLeak")
		private PageTouchListener()
		{
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					try
					{
						switch (msg.what)
						{
						case MSG_NAV_UPDATE:
							updateNavigation(false);
							break;
						case MSG_OPEN_LOOKUP:
							mHandler.sendEmptyMessage(MSG_LOOKUP);
							break;
						case MSG_HIDE_NAV:
							// A hide that arrives while a finger is down is dropped; the next
							// release schedules another.
							if (touchDown)
								return;

							touchDown = false;
							if (isNavigationVisible())
								showNavigationBar(false);							
							// A preview left uncommitted puts the menu title back on the loaded
							// chapter.
							if (mPreview != null && !mPreview.equals(mProperty))
								updateNavigation(true);

							boolean best = (mShowCommand || mSpeakerOn || SPEECH_READER.equalsIgnoreCase(mSpeech));							
							showCommandBar(best, "disable".equalsIgnoreCase(mSpeech) == false);
							break;
						case MSG_REPEAT_PREV:
							flipPage(false);
							// flipPage removes pending repeats, so the next one is sent after the
							// flip to keep repeating while held.
							handler.sendEmptyMessageDelayed(MSG_REPEAT_PREV, REPEAT_DELAY_MS);
							break;
						case MSG_REPEAT_NEXT:
							flipPage(true);
							handler.sendEmptyMessageDelayed(MSG_REPEAT_NEXT, REPEAT_DELAY_MS);
							break;
						}
					}
					catch (Exception e)
					{}
				}
			};

			ViewConfiguration configuration = ViewConfiguration.get(getActivity());
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Swipes must pass this distance, and a move over twice this distance counts as
			// vertical.
			pagingSlop = configuration.getScaledPagingTouchSlop() * dm.density;
			minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
			pagingThreshold = pagingSlop * 2;
		}

		private void cancelPending()
		{
			handler.removeCallbacksAndMessages(null);
		}

		/**
		 * Moves the preview to the next or previous chapter
		 * @param next
		 */
		private void flipPage(boolean next)
		{
			if (mPreview == null)
				return;

			if (next)
				if (mPreview.getChapterId() == mPreview.getLastChapter())
					mPreview.goNextBook();
				else
					mPreview.goNextChapter();
			else if (mPreview.getChapterId() == mPreview.getFirstChapter())
				mPreview.goPreviousBook();
			else
				mPreview.goPreviousChapter();

			updateNavigation(false);

			handler.removeMessages(MSG_REPEAT_NEXT);
			handler.removeMessages(MSG_REPEAT_PREV);
			handler.removeMessages(MSG_HIDE_NAV);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean handled = false;

			// With touch flipping off, every event goes to the WebView as usual.
			if (mTouchFlip == false)
				return handled;

			final int action = event.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				touchDown = false;
				handler.removeMessages(MSG_REPEAT_NEXT);
				handler.removeMessages(MSG_REPEAT_PREV);
				handler.removeMessages(MSG_HIDE_NAV);
				handler.sendEmptyMessageDelayed(MSG_HIDE_NAV, HIDE_DELAY_MS);

				long dt = System.currentTimeMillis();
				float upX = event.getX();
				float upY = event.getY();
				float dx = downX - upX;
				float adx = Math.abs(dx);
				float ady = Math.abs(downY - upY);
				long dTime = dt - downTime;

				// Vertical moves are plain clicks, fast horizontal swipes flip the page
				if (ady > pagingThreshold)
					return v.performClick();

				// A flip needs more than the slop and more distance than the minimum fling speed
				// covers in the press time. For example, at 50 px/s over 200 ms the bound is 10
				// px, so a move must also exceed the slop.
				if (adx > pagingSlop && adx > (dTime * minFlingVelocity) / 1000)
				{
					// A finger moving right (down X below up X) goes back a chapter; moving left
					// goes forward.
					if (dx < 0)
					{
						showPrevious(false);
						handled = true;
					}
					else if (dx > 0)
					{
						showNext(false);
						handled = true;
					}
				}

				break;
			case MotionEvent.ACTION_DOWN:
				touchDown = true;
				handler.removeMessages(MSG_HIDE_NAV);
				downTime = System.currentTimeMillis();
				downX = event.getX();
				downY = event.getY();

				if (mNavigationPopup != null && !navigationBound)
				{
					prevButton = (ImageButton) mNavigationPopup.findViewById(R.id.cmdPrevious);
					nextButton = (ImageButton) mNavigationPopup.findViewById(R.id.cmdNext);
					readerButton = (ImageView) mNavigationPopup.findViewById(R.id.cmdReader);
					prevButton.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View view, MotionEvent event)
						{							
							int action = event.getAction();
							switch (action)
							{								
							case MotionEvent.ACTION_DOWN:
								// A zero delay starts the first flip at once; the handler then
								// repeats it.
								handler.sendEmptyMessageDelayed(MSG_REPEAT_PREV, 0);
								break;
							case MotionEvent.ACTION_CANCEL:	// when user starts scrolling
							case MotionEvent.ACTION_UP:
								handler.removeMessages(MSG_REPEAT_PREV);
								handler.sendEmptyMessageDelayed(MSG_HIDE_NAV, HIDE_DELAY_MS);

								// When the preview is committed directly, lifting the arrow clicks
								// the reader button to load it.
								if (mArrowFlip)	// Load the previewed chapter directly
									readerButton.performClick();
								break;
							}
							// Returning false lets the button keep its normal press handling.
							return false;
						}			
					});
					nextButton.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View view, MotionEvent event)
						{
							int action = event.getAction();
							switch (action)
							{								
							case MotionEvent.ACTION_DOWN:
								handler.sendEmptyMessageDelayed(MSG_REPEAT_NEXT, 0);
								break;
							case MotionEvent.ACTION_CANCEL:	// when user starts scrolling
							case MotionEvent.ACTION_UP:
								handler.removeMessages(MSG_REPEAT_NEXT);
								handler.sendEmptyMessageDelayed(MSG_HIDE_NAV, HIDE_DELAY_MS);
								if (mArrowFlip)	// Load the previewed chapter directly
									readerButton.performClick();
								break;
							}	
							return false;
						}			
					});
					readerButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Commits the preview as the new location and loads it, stopping
							// speech.
							if (mPreview != null && !mPreview.equals(mProperty))
							{
								mProperty = mPreview.NewProperty();
								showPage(true, true);
								handler.sendEmptyMessageDelayed(MSG_HIDE_NAV, HIDE_DELAY_MS);
							}
						}
					});
					navigationBound = true;
				}

				if (mNavigationPopup != null)
				{
					// Each press starts the preview from the loaded chapter, so arrows always move
					// from the current page.
					mPreview = mProperty.NewProperty();
					if (!isNavigationVisible())
					{
						// The reader button is hidden when arrows load chapters directly.
						readerButton.setVisibility(mArrowFlip ? View.GONE : View.VISIBLE);
						showNavigationBar(true);
						showCommandBar(true, "disable".equalsIgnoreCase(mSpeech) == false);
					}
				}

				break;
			}

			return handled;
		}
	}
	
	/*
	 * Retrieve passage in the background
	 */
	private class PassageDownloadTask extends AsyncTask<Void, CharSequence, StringBuilder>
	{
		@Override
		protected void onPreExecute()
		{
			updateReaderScreen(true, true);
			showLoadingProgress(true);
		}

		@Override
		protected StringBuilder doInBackground(Void... params)
		{
			Context appContext;
			Cursor data = null;
			StringBuilder text = null;

			mState = STATE_RUNNING;
			appContext = getApplication();

			String progressFormat = appContext.getString(R.string.title_progress_format);
			String copyrights = BookUtils.getCopyrights(appContext, mProperty.getLanguage(), mProperty.getVersion());
			boolean showCopyright = !TextUtils.isEmpty(copyrights);

			// Download limits of the translation
			int downloadStats = 0;
			int downloadLimit = BookUtils.getDownloadLimit(appContext, mProperty.getLanguage(), mProperty.getVersion());

			if (downloadLimit > 0)
				downloadStats = BibleStatic.getDownloadStats(appContext, mProperty.getLanguage(), mProperty.getVersion(), true);

			if (mDbHelper == null)
				mDbHelper = new BibleDbHelper(mProperty.getDbFilename(), appContext);

			try
			{
				// Batch modes start at the first chapter of the book
				LookupProperty property = mProperty.NewProperty();
				if (mProperty.getMode() == 1)
					property = mProperty.NewProperty(mProperty.getVersion(), mProperty.getBook(), 0, mProperty.getMode());
				else if (mProperty.getMode() == 2)
					property = mProperty.NewProperty(mProperty.getVersion(), mProperty.getBook(), 0, mProperty.getMode());

				mDbHelper.open();
				boolean wrapped = false;

				while (true)
				{
					// A query only runs while RUNNING; after DONE or a cancel data stays null and
					// the branch below decides.
					if (mState == STATE_RUNNING)
					{
						String selection = String.format(Locale.ENGLISH, 
								"%s = %d AND %s = %d", 
								"c0bookid", property.getBookId(), 
								"c1chapter", property.getChapterId());

						data = mDbHelper.queryContent(null, selection, "c0bookid");
					}

					if (data == null)
					{
						// Leaves when cancelled, when a query returned no cursor, or once mode 0
						// has text. After a batch ends (DONE, no text), the chapter to display is
						// read from the database and formatted.
						if (mState != STATE_DONE || text != null)
							break;

						// Read the chapter to display
						String selection = String.format(Locale.ENGLISH, 
								"%s = %d AND %s = %d", 
								"c0bookid", mProperty.getBookId(), 
								"c1chapter", mProperty.getChapterId());
						data = mDbHelper.queryContent(null, selection, "c0bookid");

						if (data == null || !data.moveToFirst())
							throw new SQLException("DB read error");

						int columnIndex = data.getColumnIndexOrThrow("c2entry");
						text = new StringBuilder(data.getString(columnIndex));

						if (mReaderFmt)	// Format for selection
							formatTextForReading(text, true, mProperty);
						formatDocument(text, mFontProp, mFontName, mFontSize, mForeColor, mBackColor, mLinkColor, mHLightColor, mRedLetter, true, copyrights);
						break;
					}

					// Parse cursor data
					if (data.moveToFirst())
					{
						int columnIndex = data.getColumnIndexOrThrow("c2entry");
						text = new StringBuilder(data.getString(columnIndex));
					}
					else
					{
						// Chapter not stored yet - download it
						mLiveModeWarning = true;
						publishProgress(String.format(progressFormat, property.getFullBookName(), property.getChapterId()));

						for (int retry = 0; retry < 3; retry++)
						{
							try
							{
								// In batch modes the limit check throws AndroidRuntimeException,
								// which ends the task as STATE_REACHEDLIMIT.
								if (showCopyright)
								{
									if (mProperty.getMode() != 0 && downloadLimit > 0 && downloadStats >= downloadLimit)
										throw new AndroidRuntimeException("Download limit");
									downloadStats++;
								}

								// The first try uses the local book store when it has the book;
								// retries fetch through the provider.
								if (retry == 0 && BibleStorage.BookAvailable(property))
								{
									text = BibleStorage.LoadBibleText(property);
									mBibleProvider.formatContent(appContext, property, text);
								}
								else
									text = mBibleProvider.extractText(appContext, property);
							}
							catch (FileNotFoundException e)
							{
								// A missing file is not retried and ends with STATE_FILE_NOTFOUND.
								throw e;	// Not retried
							}
							catch (IOException e)
							{
								// I/O errors are retried up to three times in all; the third
								// failure ends the task as STOPPED.
								if (retry == 2)
									throw e;
							}

							if (text != null)
								break;
						}

						// Store the downloaded chapter
						if (text != null)
						{
							try
							{
								// Only text over 50 chars is stored, unescaped, so an empty reply
								// is not saved as the chapter.
								if (text.length() > 50)
								{
									String entry = StringEscapeUtils.unescapeHtml(text.toString());
									if (mDbHelper.insertEntry(property, entry) == -1L)
										throw new SQLException("DB insert error");
								}
							}
							catch (SQLException e)
							{
								throw e;
							}
							catch (Exception e)
							{
								// Storage failures other than SQL errors are ignored in mode 0 but
								// abort a batch.
								if (mProperty.getMode() != 0)
									throw new IOException("Abort Error");
							}
						}
					}

					// Mode 0 formats the text for display and ends the loop on the next check.
					int mode = mProperty.getMode();
					if (mode == 0)
					{
						if (text != null)
						{
							if (mReaderFmt)	// Format for selection
								formatTextForReading(text, true, mProperty);
							formatDocument(text, mFontProp, mFontName, mFontSize, mForeColor, mBackColor, mLinkColor, mHLightColor, mRedLetter, true, copyrights);
						}
						mState = STATE_DONE;
					}
					else if (mode == 1 || mode == 2)
					{
						// Batch download: advance to the next chapter (mode 1) or through all books (mode 2)
						if (property.getChapterId() < property.getLastChapter())
							property.goNextChapter();
						else if (mProperty.getMode() == 2)
						{
							int versionType = BookUtils.getVersionType(mProperty.getLanguage(), mProperty.getVersion());
							if (!property.goNextBook())
							{
								if (!wrapped)
								{
									property = versionType == 3
											? mProperty.NewProperty(mProperty.getVersion(), 46, 0, mProperty.getMode())
											: mProperty.NewProperty(mProperty.getVersion(), 0, 0, mProperty.getMode());
									wrapped = true;
								}
								else
									mState = STATE_DONE;
							}

							if (wrapped && property.getBook() == mProperty.getBook() && property.getChapter() == 0)
								mState = STATE_DONE;
						}
						else
							mState = STATE_DONE;

						// Batch text is dropped after each chapter so the display branch reads the
						// chapter to show.
						text = null;
					}

					data.close();
					data = null;
				}
			}
			catch (AndroidRuntimeException e)
			{
				mState = STATE_REACHEDLIMIT;
			}
			catch (RuntimeException e)
			{
				mState = STATE_DATA_ERROR;
				releaseDatabase();
				LogUtils.LOGE(LOG_TAG, "Database access error:" + e.getMessage());
			}
			catch (FileNotFoundException e)
			{
				mState = STATE_FILE_NOTFOUND;
				LogUtils.LOGE(LOG_TAG, "Connection or I/O Error:" + e.getMessage());
			}
			catch (Exception e)
			{
				mState = STATE_STOPPED;
				LogUtils.LOGE(LOG_TAG, "Connection or I/O Error (stopped):" + e.getMessage());
			}
			finally
			{
				if (data != null)
					data.close();
			}

			// Keep the download count of a completed load
			if (mState == STATE_DONE && downloadLimit > 0)
				BibleStatic.setDownloadStats(appContext, mProperty.getLanguage(), mProperty.getVersion(), downloadStats);

			// The batch mode is always cleared, so the next load reads one chapter.
			mProperty.setMode(0);

			return text;
		}

		@Override
		protected void onProgressUpdate(CharSequence... values)
		{
			// Progress text is passed to the handler only while attached.
			if (!isDetached() && values != null)
			{
				Message message = mHandler.obtainMessage(MSG_PROGRESS);
				message.obj = values[0];
				mHandler.sendMessage(message);
			}
		}

		@Override
		protected void onPostExecute(StringBuilder content)
		{
			// The old page is dropped; a new one arrives in MSG_SUCCESS and failures set an error
			// message instead.
			mData = null;	// Release memory

			// DONE with text shows it; DONE with no text is an error. Other states map to abort,
			// limit, database error or a general error.
			if (mState == STATE_DONE)
			{
				if (content == null || content.length() == 0)
					mHandler.sendEmptyMessage(MSG_ERROR);
				else
					reloadPage(content.toString());
			}
			else
			{
				if (mState == STATE_CANCELLED)
					mHandler.sendEmptyMessage(MSG_ABORT);
				else if (mState == STATE_REACHEDLIMIT)
					mHandler.sendEmptyMessage(MSG_LIMIT);
				else if (mState == STATE_DATA_ERROR)
					mHandler.sendEmptyMessage(MSG_DB_ERROR);
				else
					mHandler.sendEmptyMessage(MSG_ERROR);
			}

			mDownloaderTask = null;
			updateNavigation(true);

			// Screen stays on with the timeout now that loading is over.
			updateReaderScreen(true, false);
			showLoadingProgress(false);
		}

		@Override
		protected void onCancelled()
		{
			// Clears the task and batch mode even after detaching; the UI is only touched while
			// attached.
			mDownloaderTask = null;
			mProperty.setMode(0);

			if (isDetached())
				return;

			updateReaderScreen(true, false);
			updateNavigation(true);
			showLoadingProgress(false);
		}
	}
	
	/*
	 * Load the split view chapter in the background
	 */
	private class ParallelLoadTask extends AsyncTask<LookupProperty, CharSequence, StringBuilder>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected StringBuilder doInBackground(LookupProperty... params)
		{
			Context appContext;			
			BibleDbHelper dbHelper = null;
			Cursor data = null;
			StringBuilder text = null;
			boolean internalConnection = false;

			appContext = getApplication();

			try
			{
				LookupProperty property = params[0];

				// Share the main connection for the same version
				if (property == null)
					return text;
				else if (property.getLanguage() == mProperty.getLanguage() && 
						property.getVersion() == mProperty.getVersion())
					dbHelper = mDbHelper;

				if (dbHelper == null)
				{
					BibleDbHelper newHelper = new BibleDbHelper(property.getDbFilename(), appContext);
					newHelper.open();
					dbHelper = newHelper;
					internalConnection = true;
				}

				// Display entries
				String selection = String.format(Locale.ENGLISH, 
						"%s = %d AND %s = %d", 
						"c0bookid", property.getBookId(), 
						"c1chapter", property.getChapterId());

				data = dbHelper.queryContent(null, selection, "c0bookid");
				if (data != null && data.moveToFirst())
				{
					// Parse cursor data
					int columnIndex = data.getColumnIndexOrThrow("c2entry");
					String chapterText = data.getString(columnIndex);	// entry
					text = new StringBuilder(chapterText);

					if (mReaderFmt)	// Format for selection
						formatTextForReading(text, true, property);
					formatDocument(text, mFontProp, mFontName, mFontSize, mForeColor, mBackColor, mLinkColor, mHLightColor, mRedLetter, false, "");	// No speech attributes
				}
			}
			catch (Exception e)
			{
				LogUtils.LOGE(LOG_TAG, "Connection or I/O Error (stopped):" + e.getMessage(), e);
			}
			finally
			{
				if (data != null)
					data.close();
				// Only a connection opened by this task is closed; the shared main one stays open.
				if (internalConnection)
					dbHelper.close();
			}

			return text;
		}

		@Override
		protected void onPostExecute(StringBuilder content)
		{
			// The page is shown only while attached; the task reference is cleared either way so
			// another load can start.
			if (!isDetached())
			{
				restoreSplitView(PAGE_NOT_FOUND, content);
			}

			// Disconnect
			mParallelLoaderTask = null;
		}

		@Override
		protected void onCancelled()
		{
			mParallelLoaderTask = null;
		}
	}
	
	/**
	 * Script bridge for the split pane: its pages call the same functions, but taps and selections
	 * there are ignored.
	 */
	static class NoOpScriptControl implements ScriptControl
	{
		@Override
		@JavascriptInterface public void clickJSEvent(String url)
		{}
		
		@Override
		@JavascriptInterface public void saveSelection(String url, String description)
		{}
		
		@Override
		@JavascriptInterface public void selectionChange(String selectedears, String lastTag)
		{}
	}
}
