/*
 * Runs a feed editor that works either as a create form or as an edit form, filling a title field,
 * a URL field and an auto-sync checkbox from the arguments bundle, or from saved state when it is
 * restored. In create mode, a list of preset entries read from the stored feed config can fill the
 * two text fields when tapped. Save checks the input, writes the feed to the user feed database
 * through FeedStorage and adds or removes the service preference for the URL. Open (edit mode
 * only) returns the feed URL and applies any auto-sync change. Every button path ends in
 * closeDialogResult, which reports to the target fragment or posts to the activity's handler.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.AppStorage;
import com.Evsalix.LiveBible.BibleStatic;
import com.Evsalix.LiveBible.BookUtils;
import com.Evsalix.LiveBible.FeedConfig;
import com.Evsalix.LiveBible.FeedProperty;
import com.Evsalix.LiveBible.FeedStorage;
import com.Evsalix.LiveBible.FrameworkActivity;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.RSSDbHelper;
import com.Evsalix.LiveBible.util.IImageFetcherActivity;
import com.Evsalix.LiveBible.util.ImageFetcher;
import com.Evsalix.LiveBible.util.UIUtils;
import com.Evsalix.LiveBible.util.URLUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The same keys (PROP_MODE, PROP_FEED, PROP_TEXT, PROP_AUTO) are read from the arguments and
 * written to saved state, so a restored dialog keeps what the user typed rather than the original
 * arguments.
 */
public class FeedDialogFragment extends StyleDialogFragment {
	public static final String HTTP_MONIKER = "http://";
	public static final String LINK_MONIKER = "://";

	/**
	 * Mode values read from PROP_MODE. They decide which buttons show, whether the preset list
	 * loads and whether an existing row is reused on save.
	 */
	public static final int FEED_CREATE 	= 0;
	public static final int FEED_EDIT 		= 1;
	public static final String PROP_AUTO	= "auto";
	public static final String PROP_FEED	= "feed";
	public static final String PROP_TEXT	= "text";
	public static final String PROP_MODE	= "mode";
	public static final String DATA_RETURN	= "return";

	/**
	 * The message "what" code posted to the activity handler when the dialog has no target
	 * fragment.
	 */
	private static final int HANDLER_CLOSE	= 1000;

	private FeedListAdapter mAdapter 		= null;
	private ListView mListView 				= null;
	private AppCompatEditText mFeedTitle;
	private AppCompatAutoCompleteTextView mFeedUrl;
	private CheckBox mCmdAuto;
		
	/**
	 * Defaults to 0, which equals FEED_CREATE, when neither the arguments nor saved state give a
	 * mode.
	 */
	int mMode = 0;
	
	/**
	 * Suggestions for the URL auto-complete field only. Choosing one does not change the title.
	 */
	static final String[] MRU_URLS = new String[] {
			"http://www.gnpcb.org/esv/share/rss2.0/",
			"http://www.sermonaudio.com/rss_source.asp",
			"http://www.sermonaudio.com/rss_search.asp?speakeronly=true&keyword=Pastor+John+MacArthur",
			"http://www.moodyradio.org/brd_podcast.aspx?Program=MoodyPresents",
			"http://feeds2.feedburner.com/GTYBlog",
			"http://yp.shoutcast.com/sbin/tunein-station.pls?id=261709",
			"http://yp.shoutcast.com/sbin/tunein-station.pls"
		};

	/**
	 * Cached as the row view's tag so recycled rows skip the findViewById lookups.
	 */
	static class FeedViewHolder {
		public TextView title;
		public TextView summary;
		public ImageView image;
	}

	/**
	 * Lists config.entries. The icons and the image fetcher need a Context, so they are resolved
	 * lazily on the first inflated row instead of in the constructor.
	 */
	static class FeedListAdapter extends BaseAdapter {
		private Drawable defaultFeedIcon, defaultPodcastIcon;
		private ImageFetcher imageFetcher = null;
		private boolean initialized = false;

		private FeedConfig config;

	    FeedListAdapter(FeedConfig config) {
	    	this.config = config;
	    }
	    
	    /**
	     * If the context is not an IImageFetcherActivity but wraps another context, one level of
	     * wrapping is removed. If the fetcher is still not found, imageFetcher stays null and
	     * every row gets a default icon.
	     */
	    private void setup(Context context) {
	    	defaultFeedIcon = context.getResources().getDrawable(R.drawable.default_rssfeed);
	    	defaultPodcastIcon = context.getResources().getDrawable(R.drawable.default_podcast);
	    	if (!(context instanceof IImageFetcherActivity) && context instanceof ContextWrapper)
	    		context = ((ContextWrapper )context).getBaseContext();
			if (context instanceof IImageFetcherActivity)
				imageFetcher = ((IImageFetcherActivity )context).getImageFetcher();
			
	    	initialized = true;
	    }
	    
		@Override
		public int getCount() {
			// Returns 0 when either the config or its entry list is null, so the list then draws
			// no rows.
			return config != null && config.entries != null ? config.entries.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return config != null ? config.entries.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        final Context context = parent.getContext();
			
	        FeedConfig.Entry entry = config.entries.get(position);
	        FeedViewHolder holder;
	        
	        if (convertView == null) {
	        	// Runs setup once, on the first row inflated. Recycled rows reuse the drawables
	        	// already loaded.
	        	if (!initialized)
	        		setup(context);
	        	
	            convertView = LayoutInflater.from(context).inflate(R.layout.feedlist_layout, parent, false);
	            
	            holder = new FeedViewHolder();
		        
		        holder.title 	= convertView.findViewById(R.id.feedTitle);
		        holder.summary 	= convertView.findViewById(R.id.feedDesc);
		        holder.image	= convertView.findViewById(R.id.feedImage);
		        
	            convertView.setTag(holder);
	        } else {
	            holder = (FeedViewHolder) convertView.getTag();
	        }
	        
	        TextView txtTitle 	= holder.title;
	        TextView txtSummary = holder.summary;
	        ImageView imgImage	= holder.image;
			
	        txtTitle.setText(entry.title);
	        txtSummary.setText(entry.summary);

			String cover = entry.cover;
			// A row with a cover and an available fetcher loads the cover. Otherwise the icon is
			// the podcast one when URLUtils treats the URL as a playlist, and the RSS one when it
			// does not.
			if (!TextUtils.isEmpty(cover) && imageFetcher != null) {
				imageFetcher.loadImage(cover, imgImage);
			} else {
				imgImage.setImageDrawable(URLUtils.isPlaylist(entry.url) ? defaultPodcastIcon : defaultFeedIcon);
			}
			
	        return convertView;
		}
	}

	View.OnClickListener mViewCommand = new View.OnClickListener() {
    	// Routes the four buttons by view id. Cancel closes with RESULT_CANCELED and an empty
    	// Intent.
    	public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cmdCancel:
				closeDialogResult(Activity.RESULT_CANCELED, new Intent());
				break;
				
			case R.id.cmdClear:
				clearEdit();
				break;

			case R.id.cmdSave:
				saveFeed();
				break;

			case R.id.cmdOpen:
				openFeed();
				break;
			}
    	}
	};

	/**
	 * User clicked a feed entry
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	// Fills the edit fields only. Nothing is saved until the user presses Save.
	    	FeedConfig.Entry entry = (FeedConfig.Entry) parent.getItemAtPosition(position);
	    	selectConfig(entry);
	    }
	};

	/**
	 * With a target fragment, its onActivityResult is called directly and the dialog dismisses
	 * itself. Otherwise HANDLER_CLOSE is posted with the result code in arg2 and the Intent in
	 * obj, and dismissal is left to the activity's handler. If the activity does not implement
	 * IActivityHandler, this method neither reports nor dismisses.
	 */
	private void closeDialogResult(int resultCode, Intent intent) {
		Fragment target = getTargetFragment();
		if (target != null) {
			target.onActivityResult(getTargetRequestCode(), resultCode, intent);
			dismiss();
		} else {
			FragmentActivity activity = getActivity();
	    	if (activity instanceof IActivityHandler) {
				Handler handler = ((IActivityHandler )activity).getHandler();
				Message msg = handler.obtainMessage(HANDLER_CLOSE);
				msg.arg1 = 259;
				msg.arg2 = resultCode;
				msg.obj = intent;
				handler.sendMessage(msg);
			}
		}
	}
	
	private void clearEdit() {
    	mFeedTitle.setText("");
		mFeedUrl.setText("");
	}
	
	/**
	 * User clicked the save button,  so save the new item
	 */

	private void saveFeed() {
		String title = mFeedTitle.getText().toString();
		String url	 = mFeedUrl.getText().toString();
		
		if (TextUtils.isEmpty(title)) {
			mFeedTitle.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(url) || url.equals(HTTP_MONIKER) ||
			url.contains(LINK_MONIKER) == false) {
			mFeedUrl.requestFocus();
			return;
		}

		// Closes with RESULT_OK even when saveFeedData returned early or hit a write error. Such
		// errors are shown only as a notification.
		saveFeedData();
    	closeDialogResult(Activity.RESULT_OK, new Intent());
	}

	/**
	 * Returns the selected feed,  so refresh the caller with that feed
	 */

	private void openFeed() {
		Intent intent = new Intent();
		// The returned URL comes from the arguments, not from the URL field, so an edited URL is
		// not returned by Open.
		Bundle bundle = getArguments();
		if (bundle != null) {
			String url = bundle.getString(PROP_FEED);
			intent.putExtra(DATA_RETURN, url);
			boolean bChecked = bundle.containsKey(PROP_AUTO) ? bundle.getBoolean(PROP_AUTO) : false;
			// Opening a feed also applies any change to the auto-sync box: the feed's sync flag is
			// stored, then the service preference for that URL is added or removed.
			if (bChecked != mCmdAuto.isChecked()) {
				ArrayList<FeedProperty> feeds = FeedStorage.GetFeeds(getActivity(), null, url, true, false);
				try {
					if (feeds.size() != 0) {
						feeds.get(0).setSync(mCmdAuto.isChecked() ? 1 : 0);
						FeedStorage.SaveFeed(getActivity(), null, feeds.get(0));
					}
					// Inside this branch bChecked differs from the checkbox, so !bChecked equals
					// the new checkbox state. For example, a box that went from off to on adds the
					// preference.
					updateFeedLocation(url, !bChecked, true);
				} catch (Exception ex) {
					showNotification(R.string.title_progress_write_error);
				}
			}
		}
    	closeDialogResult(Activity.RESULT_OK, intent);
	}
	
	private void selectConfig(FeedConfig.Entry entry) {
		// Titles are parsed as HTML, so entities or markup in config titles display as text.
		mFeedTitle.setText(Html.fromHtml(entry.title));
		mFeedUrl.setText(entry.url);
	}
	
	/**
	 * Save the feed if it changed and update the service preference if auto sync changed
	 */

	private void saveFeedData() {
	    String 	prevUrl, prevTitle;
		boolean bChecked, bPrevAuto = false;
		Bundle bundle = getArguments();
		// With no arguments bundle, nothing is written at all.
		if (bundle != null) {
			prevUrl 	= bundle.getString(PROP_FEED);
			prevTitle	= bundle.getString(PROP_TEXT);
			bPrevAuto 	= bundle.containsKey(PROP_AUTO) ? bundle.getBoolean(PROP_AUTO) : false;
		} else {
			return;
		}
		
		String groupUrl	 = mFeedUrl.getText().toString();
		String groupTitle = mFeedTitle.getText().toString();
		
		bChecked = mCmdAuto.isChecked();
		// Writes only when the URL, title or auto flag differs from the arguments. In create mode
		// with no PROP_FEED, prevUrl is null, the equals check fails, and so the write happens.
		if (groupUrl.equals(prevUrl) == false || 
			groupTitle.equals(prevTitle) == false ||
			bPrevAuto != bChecked) {	
			FeedProperty group = null;
			
			FragmentActivity activity = getActivity();

			Calendar calendar = Calendar.getInstance();
			
	        // The database file lives in the app storage folder. It is opened here and closed in
	        // the finally block on every path.
	        String storage = BookUtils.getAppStorage(activity)+"UserFeeds.lbb";  
			RSSDbHelper dbHelper = new RSSDbHelper(storage, activity);
			try {
				dbHelper.open(); 
				if (mMode == FEED_EDIT) {
					// When an edit changes the URL, the old URL's service preference is removed
					// and its row deleted before the new URL is looked up. A read failure here
					// only notifies, and saving continues.
					if (groupUrl.equals(prevUrl) == false) {
						try {
							ArrayList<FeedProperty> feeds = FeedStorage.GetFeeds(activity, dbHelper, prevUrl, false, false);
							if (feeds.size() != 0) {
								FeedProperty prevGroup = feeds.get(0);
								updateFeedLocation(prevUrl, false, false);
								FeedStorage.DeleteFeed(activity, dbHelper, prevGroup);	// delete prior group from database
							}
						} catch (Exception ex) {
							showNotification(R.string.title_progress_read_error);
						}
					}
					
					// Reusing an existing row for the new URL keeps its created date. Create mode
					// always builds a new FeedProperty.
					ArrayList<FeedProperty> feeds = FeedStorage.GetFeeds(activity, dbHelper, groupUrl, true, false);
					if (feeds.size() != 0)
						group = feeds.get(0);
				}
				
				if (group == null)
					group = new FeedProperty();
				
				String strDate = BibleStatic.getAppDateFormat(calendar.getTime());
				group.setUrl(groupUrl);
				group.setTitle(groupTitle);
				group.setSync(mCmdAuto.isChecked() ? 1 : 0);
				// The created date is set only when the row has none, so edits keep the first
				// value.
				if (TextUtils.isEmpty(group.getCreated()))
					group.setCreated(strDate);
				
				// Updated is set to the start of the current day, with the hour, minutes, seconds
				// and milliseconds cleared.
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				strDate = BibleStatic.getAppDateFormat(calendar.getTime());
				group.setUpdated(strDate);
				
				FeedStorage.SaveFeed(activity, dbHelper, group);
				// The service preference is touched only when the auto-sync box changed, or when
				// the URL changed with auto-sync on. It is added when auto-sync is on and removed
				// when it is off.
				if (bPrevAuto != bChecked || (bChecked && groupUrl.equals(prevUrl) == false))	// don't change prior selection unless changed
					updateFeedLocation(groupUrl, bChecked, true);
			} catch (Exception ex) {
				showNotification(R.string.title_progress_write_error);
			} finally {
				// Errors from close are ignored so they cannot replace the outcome of the write
				// above.
				try { dbHelper.close(); } catch (Exception ex) {}
			}
		}
	}
	
	private void showNotification(int id) {
		Activity activity = getActivity();
		// Reports errors as a system notification whose target is FrameworkActivity. This needs
		// the fragment to still be attached so that getActivity is not null.
		NotificationManager notify = (NotificationManager )activity.getSystemService(Context.NOTIFICATION_SERVICE);
		UIUtils.showNotification(activity, R.drawable.stat_notify_error, id, 0, notify, FrameworkActivity.class);
	}
	
	private void updateFeedLocation(String url, boolean bAdd, boolean bChange) {
    	// Passes bAdd and bChange through to BibleStatic unchanged.
    	BibleStatic.updateServicePreference(getActivity(), url, bAdd, bChange);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentActivity	activity  = getActivity();
		
		String feed = HTTP_MONIKER, title = null;
		boolean checked = false;
		Bundle bundle = getArguments();
		if (bundle != null) {
			feed = bundle.getString(PROP_FEED);
			title = bundle.getString(PROP_TEXT);
			checked = bundle.getBoolean(PROP_AUTO);
			if (TextUtils.isEmpty(feed))
				feed = HTTP_MONIKER;
		}
		
		if (savedInstanceState != null) {
			feed = savedInstanceState.getString(PROP_FEED);
			title = savedInstanceState.getString(PROP_TEXT);
			checked = savedInstanceState.getBoolean(PROP_AUTO);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.feedurl_item, MRU_URLS);
		mFeedUrl.setAdapter(adapter);

		mFeedTitle.setText(title);
		mFeedUrl.setText(feed);
		mCmdAuto.setChecked(checked);
		
		// A cache colour hint of 0 makes the list draw row backgrounds without a solid cached
		// colour.
		mListView.setCacheColorHint(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(mItemClickListener);
		
		// The preset list exists only in create mode, and the adapter field survives view
		// recreation, so the config is read once. A missing config, or edit mode, leaves mAdapter
		// null and hides the list.
		if (mMode == FEED_CREATE) {
			if (mAdapter == null) {
				FeedConfig config = AppStorage.readFeedConfig(activity, null);
				if (config != null && config.entries != null)
					mAdapter = new FeedListAdapter(config);
			}
	        mListView.setAdapter(mAdapter);
		}
		mListView.setVisibility(mAdapter == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// The mode is read here, before onCreateView, because the view code uses it to choose
			// which buttons are visible.
			mMode = bundle.getInt(PROP_MODE);
		}

		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt(PROP_MODE);
		}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // mIsDialog and mNoTitle are inherited flags. The title is set only when the fragment is
        // shown as a dialog that has a title.
        if (mIsDialog && !mNoTitle) {
        	dialog.setTitle(R.string.title_feeds_editor);
        }
        return dialog;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// View tree for feed editor layout
		View view = inflater.inflate(R.layout.editfeed_layout, container, false);

		mFeedTitle = view.findViewById(R.id.feedTitle);
		mFeedUrl = view.findViewById(R.id.feedUrl);
		mCmdAuto = view.findViewById(R.id.cmdAuto);
		
		mListView		= view.findViewById(android.R.id.list);

        Button btn = view.findViewById(R.id.cmdCancel);
        btn.setOnClickListener(mViewCommand);

        btn = view.findViewById(R.id.cmdClear);
        btn.setOnClickListener(mViewCommand);
        // Clear appears only in create mode and Open only in edit mode, while Save and Cancel show
        // in both.
        btn.setVisibility(mMode == FEED_CREATE ? View.VISIBLE : View.GONE);

        btn = view.findViewById(R.id.cmdOpen);
        btn.setVisibility(mMode == FEED_EDIT ? View.VISIBLE : View.GONE);
        btn.setOnClickListener(mViewCommand);
        
        btn = view.findViewById(R.id.cmdSave);
        btn.setOnClickListener(mViewCommand);

		return view;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

		// The views are null-checked because state can be saved before onCreateView has assigned
		// them.
		outState.putInt(PROP_MODE, mMode);
		if (mFeedTitle != null)
			outState.putString(PROP_TEXT, mFeedTitle.getText().toString());
		if (mFeedUrl != null)
			outState.putString(PROP_FEED, mFeedUrl.getText().toString());
		if (mCmdAuto != null)
			outState.putBoolean(PROP_AUTO, mCmdAuto.isChecked());
    }
}
