/*
 * Shows the user's saved feeds in a list and lets the user add, edit, remove, open or play them.
 * When the activity is created, a background RunnableTask opens the feed database; its completion
 * listener posts back through mHandler to build a FeedsAdapter from the stored feeds. Tapping a
 * row starts a support action mode whose tag holds the tapped item, so the action callbacks can
 * read it back; a long press opens the feed directly. Add and edit use a FeedDialogFragment that
 * targets this fragment with request code 259, and its result either opens a returned feed or
 * reloads the list. mReaderLock and mReaderRunning let onDestroy wait for the open to finish
 * before it closes the database.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.BookUtils;
import com.Evsalix.LiveBible.FeedProperty;
import com.Evsalix.LiveBible.FeedStorage;
import com.Evsalix.LiveBible.FrameworkActivity;
import com.Evsalix.LiveBible.MusicService;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.RSSDbHelper;
import com.Evsalix.LiveBible.RunnableTask;
import com.Evsalix.LiveBible.util.IImageFetcherActivity;
import com.Evsalix.LiveBible.util.ImageFetcher;
import com.Evsalix.LiveBible.util.LogUtils;
import org.apache.commons.lang.StringEscapeUtils;
import com.Evsalix.LiveBible.util.UIUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Long presses come through onItemLongClick, registered in onActivityCreated; plain taps come
 * through ListFragment.onListItemClick.
 */
public class FeedsListFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
	
	private static final String LOG_TAG = "FeedsListFragment";
	FloatingActionButton mfabAdd;
	private static final String TAG_FEED_EDIT = "feedEdit";

	String mTextFilter = null;
	RSSDbHelper mDbHelper;
	/**
	 * Non-null while the database open is pending; initLoader starts a task only when this is
	 * null, and the completion runnable or onDestroy clears it.
	 */
	RunnableTask mDbTask;
	/**
	 * Guards mReaderRunning: it is set true before the task runs, set false with notifyAll in
	 * mTaskReader's finally, and onDestroy waits while it is true.
	 */
	final Object mReaderLock = new Object();
	boolean mReaderRunning = false;
	FeedsAdapter mAdapter;
	ListView mListView = null;
	/**
	 * Set by startActionMode from onCreateActionMode and cleared in destroyActionMode, so
	 * closeActionMode can finish whichever mode is open.
	 */
	ActionMode mActionMode = null;
	/**
	 * Holds the tapped row's position, id and feed; onListItemClick sets it before starting the
	 * mode so onCreateActionMode can tag the new mode with it.
	 */
	ListViewDataHolder mListViewData = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; it carries task completion
	 * onto that thread, and onDestroy clears its queue.
	 */
	android.os.Handler mHandler = new android.os.Handler();
	
	private View.OnClickListener mViewCommand = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fab_add:
				addFeed();
				break;
			}
		}
	};

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode actionmode, MenuItem menuitem) {
			runActionCommand(actionmode, menuitem);
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionmode, Menu menu) {
			// Tagging relies on mListViewData having been set in onListItemClick before the mode
			// started; the caller sets the same tag again once the mode is returned.
			startActionMode(actionmode);
			actionmode.setTag(mListViewData);
			FragmentActivity fragmentactivity = getActivity();
			FeedProperty feedproperty = getActionData(actionmode);
			fragmentactivity.getMenuInflater().inflate(R.menu.feeds_list_menu, menu);
			// The play command stays in the menu only when the feed URL passes isPlaylist.
			if (!isPlaylist(feedproperty.getUrl()))
				menu.removeItem(R.id.play_cmd);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionmode) {
			destroyActionMode(actionmode);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionmode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
	};

	/**
	 * Mode 0 asks the dialog for a new feed; setting this fragment as target with request code 259
	 * routes the dialog's result to onActivityResult.
	 */
	private void addFeed() {
		FragmentActivity context = getActivity();
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_dialog", true);
		bundle.putInt("mode", 0);
		FeedDialogFragment fgmtFeed = new FeedDialogFragment();
		fgmtFeed.setArguments(bundle);
		fgmtFeed.setTargetFragment(this, 259);
		UIUtils.showDialogFragment(context, fgmtFeed, TAG_FEED_EDIT);
	}

	ActionMode activityLaunchActionMode() {
		return ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
	}

	void closeActionMode() {
		ActionMode actionmode = mActionMode;
		if (actionmode != null)
			actionmode.finish();
	}

	/**
	 * Clearing the tag makes getActionData and getActionItem return their empty values for this
	 * mode from now on.
	 */
	void destroyActionMode(ActionMode actionmode) {
		actionmode.setTag(null);
		mActionMode = null;
		mListViewData = null;
	}

	/**
	 * Mode 1 opens the dialog on an existing feed, prefilled with its URL and title; "auto" is
	 * true only when getSync() returns 1.
	 */
	private void editFeed(FeedProperty feedproperty) {
		boolean flag = feedproperty.getSync() == 1;
		FragmentActivity fragmentactivity = getActivity();
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_dialog", true);
		bundle.putInt("mode", 1);
		bundle.putBoolean("auto", flag);
		bundle.putString("feed", feedproperty.getUrl());
		bundle.putString("text", feedproperty.getTitle());
		FeedDialogFragment fgmtFeed = new FeedDialogFragment();
		fgmtFeed.setArguments(bundle);
		fgmtFeed.setTargetFragment(this, 259);
		UIUtils.showDialogFragment(fragmentactivity, fgmtFeed, TAG_FEED_EDIT);
	}

	/**
	 * Returns null when the mode has no holder tag, for example after destroyActionMode cleared
	 * it.
	 */
	FeedProperty getActionData(ActionMode actionmode) {
		FeedProperty result = null;
		ListViewDataHolder holder = (ListViewDataHolder) actionmode.getTag();
		if (holder != null)
			result = (FeedProperty) holder.getData();
		return result;
	}

	/**
	 * Returns 0 when the mode has no holder tag.
	 */
	long getActionItem(ActionMode actionmode) {
		long result = 0L;
		ListViewDataHolder holder = (ListViewDataHolder) actionmode.getTag();
		if (holder != null)
			result = holder.getId();
		return result;
	}

	private void initLoader() {
		try {
			if (mDbTask == null) {

				mDbTask = new RunnableTask(mTaskReader, mTaskReaderListener);
				// The flag is raised before execute, so onDestroy cannot see false while the task
				// is still about to run.
				synchronized (mReaderLock) {
					mReaderRunning = true;
				}
				mDbTask.execute();
			}

		} catch (Exception exception) {
			// Resetting the task and the flag lets a later call retry and keeps onDestroy from
			// waiting for a task that never started.
			LogUtils.LOGE(LOG_TAG, "Failed to start task:" + exception.getMessage());
			mDbTask = null;
			synchronized (mReaderLock) {
				mReaderRunning = false;
			}
		}
	}

	private static boolean isPlaylist(String s) {
		int i = TextUtils.indexOf(s, '?');
		if (i <= 0)
			i = s.length();
		s = s.substring(0, i).toLowerCase(Locale.ENGLISH);
		return s.endsWith(".pls") || s.endsWith(".m3u") || s.endsWith(".m3u8") || s.endsWith(".smil")
				|| s.endsWith(".asx") || s.indexOf("air.radiorecord.ru") > 0;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		mListView = getListView();
		setEmptyText(getActivity().getString(R.string.label_empty_list));
		// The list stays hidden until refreshListAdapter calls setListShown(true).
		setListShown(false);
		setHasOptionsMenu(true);

		mListView.setCacheColorHint(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemLongClickListener(this);

		mfabAdd = (FloatingActionButton) getView().findViewById(R.id.fab_add);
		mfabAdd.setOnClickListener(mViewCommand);

		// The adapter is built only after the background open completes, through
		// mTaskReaderListener.
		initLoader();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than 0 (RESULT_CANCELED) is handled. Extras with a non-empty "return"
		// open that URL, extras without one do nothing, and no extras at all reload the list
		// without offering default feeds.
		if (resultCode != 0) {
			if (requestCode == 259) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String path = bundle.getString("return");
					if (!TextUtils.isEmpty((CharSequence) path)) {
						FeedProperty feedproperty = new FeedProperty();
						feedproperty.setUrl(path);
						viewFeed(feedproperty);
					}
				} else
					refreshListAdapter(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
		super.onCreateOptionsMenu(menu, menuinflater);
	}

	public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
		// Wraps ListFragment's own view inside the list_wrapper group of the custom layout, which
		// also holds the add button; -1 is MATCH_PARENT in both directions.
		ViewGroup viewgroup1 = (ViewGroup) layoutinflater.inflate(R.layout.feedslist_fragment, null);
		ViewGroup viewgroup2 = (ViewGroup) viewgroup1.findViewById(R.id.list_wrapper);
		View view = super.onCreateView(layoutinflater, viewgroup1, bundle);
		viewgroup2.addView(view, new ViewGroup.LayoutParams(-1, -1));
		return viewgroup1;
	}

	@Override
	public void onDestroy() {
		// Detaches the open feed dialog from this fragment first, so its result is not delivered
		// to a destroyed fragment.
		suspendNotifyEditor();
		try {
			// Blocks until mTaskReader has finished, so mDbHelper is not closed while the task is
			// still opening it; an interrupted wait is ignored.
			synchronized (mReaderLock) {
				while (mReaderRunning)
					mReaderLock.wait();
			}
		} catch (Exception exception1) {
		} finally {
			mDbTask = null;
		}

		if (mDbHelper != null) {
			try {
				mDbHelper.close();
				mDbHelper = null;
			} catch (Exception exception) {
			}
		}
		// Drops any pending completion post, so refreshListAdapter does not run after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterview, View view, int i, long l) {
		boolean result;
		FeedProperty feedproperty = (FeedProperty) ((FeedsAdapter) getListAdapter()).getItem(i);
		if (feedproperty != null)
			viewFeed(feedproperty);
		result = feedproperty != null;
		return result;
	}

	@Override
	public void onListItemClick(ListView listview, View view, int i, long l) {
		super.onListItemClick(listview, view, i, l);
		FeedProperty feedproperty = (FeedProperty) ((FeedsAdapter) getListAdapter()).getItem(i);
		if (feedproperty != null) {
			// Any previous mode is finished first, so only one row's commands are shown at a time.
			closeActionMode();
			if (view instanceof Checkable)
				((Checkable) view).setChecked(true);
			mListViewData = new ListViewDataHolder(i, l, feedproperty);
			activityLaunchActionMode().setTag(mListViewData);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean result = true;

		switch (menuitem.getItemId()) {
		case R.id.item_add:
			addFeed();
			break;
		default:
			result = super.onOptionsItemSelected(menuitem);
		}

		return result;
	}

	@Override
	public void onStop() {
		closeActionMode();
		super.onStop();
	}

	/**
	 * Only playlist URLs are sent to MusicService with the play action; the URL goes in as both
	 * "storyid" and the intent data. Other feeds are ignored, and a failed service start is only
	 * logged.
	 */
	private void playStream(FeedProperty mgrBook) {
		if (mgrBook == null)
			return;
		if (isPlaylist(mgrBook.getUrl())) {
			Activity activity = getActivity();
			Intent intent = new Intent(activity, MusicService.class);
			intent.setAction("com.evsalix.musicservice.action.PLAY");
			intent.putExtra("title", mgrBook.getTitle());
			intent.putExtra("storyid", mgrBook.getUrl());
			intent.setData(Uri.parse(mgrBook.getUrl()));
			try {
				activity.startService(intent);
				return;
			} catch (Exception exception) {
				LogUtils.LOGW(LOG_TAG, "Failed to play stream:" + exception.getMessage());
			}
		}
	}

	/**
	 * Does nothing unless the fragment is resumed, so the list then stays hidden. Otherwise it
	 * builds a new adapter that reads all feeds again. When firstTime is false and the list is
	 * empty, it offers to create the default feeds.
	 */
	private void refreshListAdapter(boolean firstTime) {
		if (!isResumed())
			return;
		setListAdapter(mAdapter = new FeedsAdapter(getActivity(), mDbHelper));
		if (!firstTime && mAdapter.getCount() == 0)
			setupFeed();
		setListShown(true);
	}

	/**
	 * Detaches the adapter from the list before releasing it, so the list never shows a released
	 * adapter.
	 */
	void releaseAdapter() {
		setListAdapter(null);
		if (mAdapter != null) {
			mAdapter.release();
			mAdapter = null;
		}
	}

	private void removeFeed(final FeedProperty feed) {
		if (feed == null)
			return;

		final FragmentActivity activity = getActivity();
		// Asks for confirmation; on yes, a failed delete is reported by notification, the list is
		// reloaded either way, and the activity result is set to OK.
		UIUtils.showViewDialog(activity, 0, R.string.title_remove_feed, null, R.string.label_yes_cmd,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
						try {
							FeedStorage.DeleteFeed(activity, mDbHelper, feed);
						} catch (Exception exception) {
							showNotification(R.string.title_progress_write_error);
						}
						refreshListAdapter(false);
						activity.setResult(Activity.RESULT_OK, new Intent());
					}
				}, R.string.label_no_cmd, null);
	}

	void runActionCommand(ActionMode actionmode, MenuItem menuitem) {
		// With no tagged feed the mode is left open; after any dispatched command it is closed.
		FeedProperty feedproperty = getActionData(actionmode);
		if (feedproperty == null)
			return;

		switch (menuitem.getItemId()) {
		case R.id.edit_cmd:
			editFeed(feedproperty);
			break;
		case R.id.remove_cmd:
			removeFeed(feedproperty);
			break;
		case R.id.play_cmd:
			playStream(feedproperty);
			break;
		case R.id.open_cmd:
			viewFeed(feedproperty);
			break;
		}

		closeActionMode();
	}

	private void setupFeed() {
		final FragmentActivity activity = getActivity();

		// Offered when a reload finds no feeds; on yes, FeedStorage.UpgradeDbFeeds runs and the
		// list reloads, which asks again if it is still empty.
		UIUtils.showViewDialog(activity, 0, R.string.title_create_default, null, R.string.label_yes_cmd,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
						try {
							FeedStorage.UpgradeDbFeeds(activity);
						} catch (Exception exception) {
							showNotification(R.string.title_progress_write_error);
						}
						refreshListAdapter(false);
					}
				}, R.string.label_no_cmd, null);
	}

	private void showNotification(int i) {
		Activity activity = getActivity();
		// "notification" is the value of Context.NOTIFICATION_SERVICE; tapping the error
		// notification targets FrameworkActivity.
		UIUtils.showNotification(activity, R.drawable.stat_notify_error, i, 0, (NotificationManager) activity
				.getSystemService("notification"), FrameworkActivity.class);
	}

	void startActionMode(ActionMode actionmode) {
		mActionMode = actionmode;
	}

	void suspendNotifyEditor() {
		// Clears the dialog's target so it stops reporting to this fragment; onDestroy calls this
		// before it tears anything down.
		Fragment feedEdit = getFragmentManager().findFragmentByTag(TAG_FEED_EDIT);
		if (feedEdit != null)
			((FeedDialogFragment) feedEdit).setTargetFragment(null, 0);
	}

	private void viewFeed(FeedProperty feedproperty) {
		if (feedproperty != null)
			try {
				FragmentActivity fragmentactivity = getActivity();
				Bundle bundle = new Bundle();
				bundle.putString("feed", feedproperty.getUrl());
				// Only the feed URL is passed on; an exception while starting the activity is
				// logged and the tap is otherwise ignored.
				UINavigationUtils.startActivityView(fragmentactivity, 6, 0L, bundle);
			} catch (Exception exception) {
				LogUtils.LOGE(LOG_TAG, "Failed to launch activity:" + exception.getMessage());
			}
	}

	/**
	 * Opens the user feed database in the background.
	 */
	Runnable mTaskReader = new Runnable() {

		// Reuses an existing helper and otherwise creates one on the app-storage file
		// "UserFeeds.lbb". If open fails the helper is closed and nulled, so the adapter then
		// shows an empty list. The finally block always clears the running flag and wakes
		// onDestroy.
		public void run() {
			try {
				FragmentActivity context = getActivity();
				if (mDbHelper == null) {
					String path = BookUtils.getAppStorage(context) + "UserFeeds.lbb";
					mDbHelper = new RSSDbHelper(path, context);
				}
				try {
					mDbHelper.open();
				} catch (Exception e) {
					try {
						mDbHelper.close();
						mDbHelper = null;
					} catch (Exception ex) {
					}
				}
			} finally {
				synchronized (mReaderLock) {
					mReaderRunning = false;
					mReaderLock.notifyAll();
				}
			}
		}
	};
	/**
	 * Refreshes the list on the UI thread once the database task has finished.
	 */
	RunnableTask.RunnableCompletionListener mTaskReaderListener = new RunnableTask.RunnableCompletionListener() {
		
		// Posting to mHandler builds the adapter on the handler's thread; mDbTask is cleared only
		// after the reload, so initLoader cannot start a second task before then.
		public void onTaskComplete() {
			
			mHandler.post(new Runnable() {
				public void run() {
					refreshListAdapter(false);

					mDbTask = null;
				}
			});
		}
	};

	/**
	 * Reads the feed list once at construction; refreshListAdapter builds a new adapter instead of
	 * updating this one.
	 */
	private static class FeedsAdapter extends BaseAdapter {

		/**
		 * A row whose URL equals this marker shows only its title and a default icon; its
		 * description is hidden.
		 */
		public static final String NEW_FEED_MARKER = "_@NewFeed_";

		private ArrayList<FeedProperty> feeds;
		private Drawable defaultFeedIcon;
		private Drawable defaultPodcastIcon;
		private static Pattern linkPattern;
		private ImageFetcher imageFetcher = null;

		static {
			// Group 2 captures an anchor's inner text; DOTALL lets that text span lines, and the
			// lazy match stops at the first closing tag. replaceAll("$2") keeps only the link
			// text, e.g. "see <a href='x'>site</a>" becomes "see site".
			linkPattern = Pattern
					.compile("(<a[^>]*>)(.*?)(</a>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		public FeedsAdapter(Context context, RSSDbHelper database) {
			defaultFeedIcon = context.getResources().getDrawable(R.drawable.default_rssfeed);
			defaultPodcastIcon = context.getResources().getDrawable(R.drawable.default_podcast);
			// Without a database the adapter is empty; images are fetched only when the context
			// implements IImageFetcherActivity.
			feeds = database != null ? FeedStorage.GetFeeds(context, database, null, false, true)
					: new ArrayList<FeedProperty>();
			if (context instanceof IImageFetcherActivity) {
				IImageFetcherActivity activity = (IImageFetcherActivity) context;
				imageFetcher = activity.getImageFetcher();
			}
		}

		@SuppressWarnings("deprecation")
		@NonNull
		protected Spanned toSpanned(@NonNull String value) {
			Spanned result;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				result = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY);
			} else {
				result = Html.fromHtml(value);
			}
			return result;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		public void release() {
		}

		public int getCount() {
			return feeds.size();
		}

		public Object getItem(int i) {
			return feeds.get(i);
		}

		public long getItemId(int i) {
			// The position is also the row id, so ids change whenever the list is rebuilt.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			FeedProperty feedproperty = feeds.get(position);
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored as the view tag, which avoids looking up
			// the child views again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.feedlist_layout, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.feedTitle);
				holder.descView = (TextView) convertView.findViewById(R.id.feedDesc);
				holder.imageView = (ImageView) convertView.findViewById(R.id.feedImage);
				convertView.setTag(holder);
			} else 
				holder = (ViewHolder) convertView.getTag();
			
			TextView titleView = holder.titleView;
			TextView descView = holder.descView;
			ImageView imageView = holder.imageView;
			
			int visiblity = View.GONE;
			if (feedproperty.getUrl().equals(NEW_FEED_MARKER)) {
				imageView.setImageResource(isPlaylist(feedproperty.getUrl()) ? R.drawable.default_podcast
						: R.drawable.default_rssfeed);
				descView.setVisibility(View.GONE);
				// INVISIBLE keeps the icon's space in the layout while hiding it, unlike GONE.
				visiblity = View.INVISIBLE;
			} else {
				CharSequence desctext = null;
				// With no summary, the URL is shown as the description.
				if (TextUtils.isEmpty(feedproperty.getSummary()))
					desctext = feedproperty.getUrl();
				else {
					// Entities are unescaped before matching, so escaped anchor tags become real
					// tags and are stripped too.
					String match = StringEscapeUtils.unescapeHtml(feedproperty.getSummary());
					Matcher m = linkPattern.matcher(match);
					match = m.replaceAll("$2");
					desctext = toSpanned(match);
				}
				descView.setText(desctext);
				
				ImageFetcher imagefetcher;
				String imageUrl = feedproperty.getImage();
				// A remote image loads only when the feed has an image URL and a fetcher exists;
				// otherwise a podcast or RSS icon is chosen with isPlaylist.
				if (!TextUtils.isEmpty((CharSequence) imageUrl)
						&& (imagefetcher = imageFetcher) != null) {
					imagefetcher.loadImage(imageUrl, imageView);
				} else {
					imageView.setImageDrawable(isPlaylist(feedproperty.getUrl()) ? defaultPodcastIcon
							: defaultFeedIcon); 
				}
				
				descView.setVisibility(View.VISIBLE);
				visiblity = View.VISIBLE;
			}
			imageView.setVisibility(visiblity);
			titleView.setText(feedproperty.getTitle());
			return convertView;
		}

		static class ViewHolder {
			public TextView titleView;
			public TextView descView;
			public ImageView imageView;
		}
	} 
}
