/*
 * Lists the downloadable Bible and commentary modules from the app's content provider, filtered by
 * language, and starts, tracks, aborts and deletes their downloads. A CursorLoader, restarted on
 * every resume, feeds DownloadListAdapter, whose rows show whether each module file already exists
 * in app storage. Tapping a row's download icon downloads at once; tapping elsewhere on an
 * eligible row opens an action mode whose tag carries the row's cursor and position for the
 * download or remove command. RSSFeedService reports progress by local broadcast to
 * mDownloadReceiver, and mDownloadUrl marks a tracked transfer: it is set when a download starts
 * or the first broadcast arrives, and cleared whenever the progress commands are hidden.
 */
package com.Evsalix.LiveBible.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.Evsalix.LiveBible.BibleStatic;
import com.Evsalix.LiveBible.BookUtils;
import com.Evsalix.LiveBible.DataProvider;
import com.Evsalix.LiveBible.FrameworkApplication;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.RSSFeedService;
import com.Evsalix.LiveBible.ServiceUtils;
import com.Evsalix.LiveBible.util.AnalyticsUtils;
import com.Evsalix.LiveBible.util.BaseMatrixCursorAdapter;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.UIUtils;
import com.Evsalix.LiveBible.util.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import static com.Evsalix.LiveBible.util.LogUtils.LOGD;
import static com.Evsalix.LiveBible.util.LogUtils.LOGE;
import static com.Evsalix.LiveBible.util.LogUtils.LOGW;
import static com.Evsalix.LiveBible.util.ToastUtils.showDebugToast;

/**
 * Fragment listing the downloadable modules and managing their downloads.
 */
public class DownloaderFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
	// ------------------------------------------------
	// Internal constants
	//
	private static final String LOG_TAG = "DownloaderFragment";
	
	private static final int COPY_FREE = 1;
	private static final int COPY_LOCKED = 2;
	private static final int COPY_DOWNLOAD = 3;
	
	private static final int TYPE_COMMENT = 5;

	/**
	 * Bundle keys for the language filter, the tracked download URL and the saved list scroll
	 * state.
	 */
	private static final String PROP_FILTER = "_filter";
	private static final String PROP_DOWNLOAD = "_download";
	private static final String PROP_SCROLL = "_lscroll";

	private static final String SELECT_DIALOG = "select_dialog";

	// ------------------------------------------------
	// Static variables
	//
	static final int KEYID = 0;
	/**
	 * These indices, with KEYID at 0, read the config cursor's columns by position, because the
	 * loader passes a null projection and relies on the provider's column order.
	 */
	static final int PRODUCT = 1;
	static final int NAME = 2;
	static final int LANGUAGE = 3;
	static final int TYPE = 4;
	static final int COPYRIGHT = 5;
	static final int FILENAME = 6;
	
	// ------------------------------------------------
	// Controls
	//
	ViewSwitcher mCtlSwitcher;
	/**
	 * Progress bar inside mLayoutCommands, showing the percent of the tracked download.
	 */
	ProgressBar mProgressBar;
	/**
	 * Holds the abort button and progress bar; it is visible while mDownloadUrl is set and hidden
	 * by hideProgress.
	 */
	View mLayoutCommands;
	
	// ------------------------------------------------
	// Member variables
	//
	String mDownloadUrl;

	ListView mListView;
	BaseAdapter mAdapter;
	/**
	 * Scroll state waiting to be applied; resetAdapter applies it once to the next adapter and
	 * then clears it.
	 */
	Parcelable mListState;

	/**
	 * Current action mode, set in onCreateActionMode and cleared in destroyActionMode, so
	 * closeActionMode does nothing when no mode is open.
	 */
	ActionMode mActionMode;
	
	/**
	 * Zero-based index into the language arrays, or -1 for no filter. It is one less than the
	 * cursor's LANGUAGE value, so filter 2 matches rows whose LANGUAGE is 3.
	 */
	int mLanguageFilter = -1;

	/**
	 * Cached child views of one list row, stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	static class ItemViewHolder {
		ImageView imageView;
		TextView productView;
		TextView nameView;
		ImageView downloadView;
	}

	/**
	 * Maps a module name to its cover drawable; getView falls back to bible_default for names that
	 * are missing or mapped to 0.
	 */
	private static HashMap<String, Integer> sImageMap = new HashMap<String, Integer>();

	/**
	 * Covenient adapter for listview loader.
	 */
	static class DownloadListAdapter extends BaseMatrixCursorAdapter {
		/**
		 * Localized names and matching language codes, loaded on the first inflation and indexed
		 * by LANGUAGE minus one.
		 */
		private String[] languageNames;
		private String[] languageValues;
		final int columnIndex;

		public DownloadListAdapter(Cursor cursor) {
			super(cursor);
			languageNames = null;
			languageValues = null;
			columnIndex = 0;
		}

		// ==============================================
		// Event Assignments: View.OnTouchListener
		//
		
		/**
		 * Simulates location based button click between the parent layout
		 * and the child download button.
		 */
		View.OnTouchListener touchListener = new View.OnTouchListener () {

			// On ACTION_DOWN on the download icon, clicks it and tags the row. It returns false so
			// the touch keeps going to the list, which then calls onItemClick for the same row,
			// and that call reads the tag.
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.performClick();
					tagCheckableParent(view);
				}
				return false;
			}
		};

		/**
		 * Walks up from the icon to the nearest Checkable ancestor and stores the icon under
		 * R.id.tagId, so onItemClick can tell an icon tap from a tap elsewhere on the row. If no
		 * ancestor is Checkable, nothing is tagged and the click is handled as a plain row click.
		 */
		@SuppressLint("ViewTag")
		void tagCheckableParent (View view) {
			try {
				ViewParent parent;
				
				for (parent = view.getParent(); parent != null; parent = parent.getParent()) {
					if (parent instanceof Checkable)
						break;
				}

				if (parent != null && parent instanceof Checkable) {
					View parentView;
				
					parentView = (View) parent;
					parentView.setTag(R.id.tagId, view);
				}
			}
			catch (Exception ex) {
				LOGE("viewFragment", "View error:" + ex.getMessage());
			}
		}
		
		/**
		 * Binds one module row, using the ViewHolder pattern for recycled rows. Bible rows (TYPE
		 * 0) show only the upper-cased product name; other rows show product, name with language,
		 * cover image and a status icon taken from local storage.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View listItem;
			ItemViewHolder listItemHolder;
			Context context;

			context = viewGroup.getContext();
			if (convertView == null) {
				// The language arrays are loaded once, on the first inflation, because every later
				// call reuses them.
				if (languageNames == null) {
					languageNames = context.getResources().getStringArray(R.array.array_language_loc);
					languageValues = context.getResources().getStringArray(R.array.array_language_val);
				}
				
				final LayoutInflater inflater = LayoutInflater.from(context);
				listItem = inflater.inflate(R.layout.shelve_list_item, viewGroup, false);
				listItemHolder = new ItemViewHolder();
				listItemHolder.imageView = (ImageView) listItem.findViewById(R.id.item_image);
				listItemHolder.productView = (TextView) listItem.findViewById(R.id.item_product);
				listItemHolder.nameView = (TextView) listItem.findViewById(R.id.item_name);
				listItemHolder.downloadView = (ImageView) listItem.findViewById(R.id.item_download);
				// Only the icon gets the touch listener, so only touches on it tag the row.
				listItemHolder.downloadView.setOnTouchListener(touchListener);
				listItem.setTag(listItemHolder);
			}
			else {
				listItem = convertView;
				listItemHolder = (ItemViewHolder) listItem.getTag();
			}
			
			int statusId;
			Cursor cur = (Cursor)getItem(position);

			String product = cur.getString(PRODUCT);
			String moduleName = cur.getString(NAME);
			// LANGUAGE is one-based; 3 reads index 2, and 0 or negative values clamp to index 0
			// rather than going out of range.
			int langId = Math.max(0, cur.getInt(LANGUAGE) - 1);
			int typeId = cur.getInt(TYPE);
			boolean isBible = typeId == 0;
			int copyrightId = cur.getInt(COPYRIGHT);
			String languageName = languageNames[langId];
			String languageId = languageValues[langId];

			// Status icon reflects whether the module file is already in local storage.
			statusId = R.drawable.ic_download;
			// The path is built the same way as in startDownloader and removeBibleFile. An
			// existing file gives ic_download_copy for locked rows and ic_download_ok for others;
			// a missing file keeps ic_download.
			if (!isBible) {
				String path = String.format(context.getString(R.string.dbfile_format),
						BookUtils.getAppStorage(context), languageId, moduleName);
				boolean fileExists = IOUtilities.fileExists(path);
				
				if (fileExists)
					statusId = copyrightId == COPY_LOCKED ?
							R.drawable.ic_download_copy : R.drawable.ic_download_ok;
			}
			
			Integer imageObj = sImageMap.get(moduleName);
			int imageId = (imageObj != null && imageObj != 0) ?
					imageObj : R.drawable.bible_default;

			// INVISIBLE rather than GONE keeps the icon's space in Bible rows, so the row layout
			// doesn't shift.
			listItemHolder.downloadView.setVisibility(isBible ? View.INVISIBLE : View.VISIBLE);
			if (isBible) {
				listItemHolder.productView.setText(product.toUpperCase(Locale.ENGLISH));
			}
			else {
				StringBuffer buffer = new StringBuffer(moduleName);
				buffer.append(" (").append(languageName).append(")");
				listItemHolder.productView.setText(product);
				listItemHolder.nameView.setText(buffer);
				listItemHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(statusId, 0, 0, 0);
				listItemHolder.imageView.setImageResource(imageId);
			}
			
			listItemHolder.imageView.setVisibility(isBible ? View.GONE : View.VISIBLE);
			listItemHolder.nameView.setVisibility(isBible ? View.GONE : View.VISIBLE);
			
			return listItem;
		}
	}
	
	// ------------------------------------------------
	// Event Assignments: OnClickListener
	//
	private View.OnClickListener mViewCommand = new View.OnClickListener() {
		
		// Routes the abort button to abortTransfer.
		@Override
		public void onClick(View v) {
			int id;
			
			id = v.getId();
			if (id == R.id.btn_abort) {
				abortTransfer();
			}
		}
	};
	
	// ------------------------------------------------
	// Event Assignments: ActionMode.Callback
	//
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			runActionCommand (mode, item);
			return true;
		}

		// Stores the new mode in mActionMode before inflating shelve_menu, so closeActionMode can
		// finish it later.
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			startActionMode (mode);
			getActivity().getMenuInflater().inflate(R.menu.shelve_menu, menu);
			return true;
		}

		// Clears the tag and mActionMode, releasing the row data held for the commands.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			destroyActionMode (mode);
		}

		// Returning false leaves the inflated menu as it is.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	};

	// ------------------------------------------------
	// Broadcast Receiver
	//
	BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

		// Handles progress broadcasts from RSSFeedService: "state" is true while transferring,
		// "extract" while unpacking, and "position" and "length" are byte counts, both 0 when
		// absent.
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean downloading;
			boolean unpacking;
			String url;
			long position;
			long length;

			downloading = intent.getBooleanExtra("state", false);
			unpacking = intent.getBooleanExtra("extract", false);
			url = intent.getStringExtra("url");
			position = intent.getLongExtra("position", 0L);
			length = intent.getLongExtra("length", 0L);
			
			// Adopts the broadcast's URL when none is tracked, such as a transfer still running
			// after this fragment was recreated, and resets the bar.
			if (TextUtils.isEmpty(mDownloadUrl)) {
				mDownloadUrl = url;
				showProgress(true);
				
			}

			// Adding 1 to both sides avoids dividing by zero: position 499 of 999 gives
			// 500*100/1000 = 50, and 0 of 0 gives 100.
			int percent = (int) ((position + 1) * 100 / (length + 1));
			// Complete only on the final broadcast with a nonzero position equal to the length;
			// 500 of 500 counts, 0 of 0 does not.
			boolean completed = (!downloading && (position > 0) && (position == length) ? true : false);
			// Only the broadcast with state false ends a transfer, whether it ended or was
			// cancelled, so an extracted download is counted once.
			boolean downloadFinished = !downloading;
			
			if (downloadFinished) { 
				boolean featureUnlocked = BibleStatic.unlockFeature(context, 2);
				boolean limitedEdition = BibleStatic.isLimitedDownload(context);
			
				int count = 0;
				// In the limited edition, each finished broadcast with position equal to length
				// adds one to the stored download count that startDownloader compares with 5.
				if (limitedEdition && position == length) {
					// Count transfers that reached their full length
					count = BibleStatic.getDownloadStats(context, 0, 100, false) + 1;
					BibleStatic.setDownloadStats(context, 0, 100, count);
				}
				// Sets application flag 16 after such a transfer; while it is set, startDownloader
				// treats the feature as locked in the limited edition.
				if (featureUnlocked && position == length && limitedEdition) {
					FrameworkApplication application = FrameworkApplication.getInstance();
					application.setApplicationFlags(16);
				}
				
				// Reads the file part of mDownloadUrl before hideProgress below clears it.
				String downloadFile = URLUtils.getFilePart (mDownloadUrl);
				AnalyticsUtils analytics = AnalyticsUtils.getInstance(FrameworkApplication.getInstance());
				analytics.trackEvent("Download", "Started", downloadFile, count);
				showDebugToast (getActivity(),
						completed ? "Download succeeded" : "Download cancelled", true);
			}
			// While transferring the bar is updated; otherwise the commands are hidden and
			// mDownloadUrl is cleared, ending the tracking.
			if (downloading)
				updateProgress(percent, unpacking);
			else
				hideProgress();
			LOGD(LOG_TAG, String.format(Locale.ENGLISH,
					"Downloading %d of %d (%d %%)(Dwnld:%s, Unzip:%s)...",
					position, length, percent, downloading, unpacking));
		}
	};

	// ------------------------------------------------
	// Overridden methods
	//

	/**
	 * Initialize the fragment.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// mLayoutCommands is already set because onCreateView runs before this method.
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();

		setHasOptionsMenu(true);

		// On recreation the filter, tracked URL and scroll state come from the bundle; on a first
		// start the filter comes from the "lib_filter" preference, defaulting to
		// BookUtils.getDefaultLanguage().
		if (savedInstanceState != null) {
			// We were created before: restore instance state upon rotation, 
			// strange invocation, restoring...
			mDownloadUrl = savedInstanceState.getString(PROP_DOWNLOAD);
			mLanguageFilter = savedInstanceState.getInt(PROP_FILTER);
			mListState = savedInstanceState.getParcelable(PROP_SCROLL);

		}
		else {
			SharedPreferences settings = activity.getSharedPreferences(
					"LookupPrefs", Activity.MODE_PRIVATE);
			mLanguageFilter = settings.getInt("lib_filter",
					BookUtils.getDefaultLanguage());
		}

		// Show commands if download in progress...
		boolean isDownloading = !TextUtils.isEmpty(mDownloadUrl);
		
		// Shows the abort and progress controls only when a restored download URL is present.
		mLayoutCommands.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
		
		// Register receiver for broadcast after initialization
		LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(activity);
        // Registered here and unregistered in onDestroyView, so broadcasts reach the fragment only
        // while its views exist.
        localManager.registerReceiver(mDownloadReceiver, new IntentFilter("com.evsalix.rssfeedservice.event.PROGRESS"));
	}

	/**
	 * Query the config table, filtered by the selected language.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Switches to the loading view until onLoadFinished switches back. An empty "language"
		// parameter asks for all languages; filter 2 sends "3", matching the one-based LANGUAGE
		// column.
		Activity activity = getActivity();

		showLoadingProgress(true);

		String query = mLanguageFilter == -1 ? "" : String.valueOf(mLanguageFilter + 1);
		Uri uriData = DataProvider.CONFIG_CONTENT_URI.buildUpon()
				.appendQueryParameter("language", query).build();
		
		return new CursorLoader(activity, uriData, null, null,
				null, null);
	}

	/**
	 * Inflate the menu; this adds items to the action bar if it is present.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.downloader_menu, menu);
	}

	/**
	 * Inflates the layout and caches the controls that later methods use without null checks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.downloader_fragment, container,
				false);

		mCtlSwitcher = (ViewSwitcher) view.findViewById(R.id.ctlSwitcher);
		mListView = (ListView) view.findViewById(android.R.id.list);
		
		mLayoutCommands = view.findViewById(R.id.layout_commands);
		mProgressBar = (ProgressBar) view.findViewById(R.id.ctl_progress);
		
		View viewButton = view.findViewById(R.id.btn_abort);
		viewButton.setOnClickListener(mViewCommand);
		
		mListView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(getActivity());
        localManager.unregisterReceiver(mDownloadReceiver);
		super.onDestroyView();
	}

	/**
	 * Just put some activity action on top...
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tag on the row means the touch listener saw a tap on the download icon. That tap
		// downloads only when internet permission is held; otherwise the request dialog is shown
		// and this tap does nothing.
		Object objTag = view.getTag(R.id.tagId);
		if (objTag instanceof View) {
			// Download only if internet networking is fully authorized
			View downloadView = (View)objTag;
			if (downloadView.getId() == R.id.item_download &&
					ensureInternetAccess()) {
				Cursor cur = (Cursor)parent.getItemAtPosition(position);
				startDownloader (id, cur);
			}
			// The tag is cleared so the next tap elsewhere on the row isn't taken for an icon tap.
			view.setTag(R.id.tagId, null);
			
			if (view instanceof Checkable) {
				Checkable checkableView = (Checkable) view;
				checkableView.setChecked(true);	
			}
		}
		else {
			// A plain row tap opens the action mode only for non-Bible rows marked COPY_FREE or
			// COPY_DOWNLOAD; any other row closes an open mode.
			Cursor cur = (Cursor)parent.getItemAtPosition(position);
			if (cur != null) {
				int typeId = cur.getInt(TYPE);
				long copyId = cur.getLong(COPYRIGHT);
				if (typeId != 0 && (copyId == COPY_FREE || copyId == COPY_DOWNLOAD)) {
					if (view instanceof Checkable) {
						Checkable checkableView = (Checkable) view;
						checkableView.setChecked(true);	
					}
					ActionMode actionMode = activityLaunchActionMode();
					// Stores position, id and cursor on the mode, where runActionCommand reads
					// them back.
					actionMode.setTag(new ListViewDataHolder(position, id, cur));
				}
				else
					closeActionMode ();				
			}
		}
	}

	/**
	 * Called when a previously created loader has finished its load.  Note
	 * that normally an application is <em>not</em> allowed to commit fragment
	 * transactions while in this call, since it can happen after an
	 * activity's state is saved.  See {@link FragmentManager#beginTransaction()
	 * FragmentManager.openTransaction()} for further discussion on this.
	 * <p>
	 * <p>This function is guaranteed to be called prior to the release of
	 * the last data that was supplied for this Loader.  At this point
	 * you should evaluate and remove your use of the previous content.
	 * At some later point you will be called here with the loader's new data.
	 * <p>Note that it is <em>not</em> the responsibility of the Loader to
	 * take care of releasing its old data when appropriate.  You should
	 * do so here explicitly yourself.
	 *
	 * @param loader The Loader that has finished.
	 * @param data The data generated by the Loader.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Data arriving while the fragment is not resumed is not shown; the next onResume restarts
		// the loader anyway.
		if (isResumed()) {
			showLoadingProgress (false);

			FragmentActivity activity = getActivity(); 
			resetAdapter(activity, data);
		}
	}
	
	/**
	 * Called when a previously created loader is being reset, and thus
	 * making its data unavailable.  The application should at this point
	 * remove any references it has to the Loader's data.
	 *
	 * @param loader The Loader that is being reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only drops the adapter reference, without touching the list or its cursor.
		releaseAdapter (false);
	}

	/**
	 * Toggles the language-filter.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.language_cmd) {
			showSelectionDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so the status icons re-check local storage.
		reloadListView();
	}

	/**
	 * Check-out and save cursor state.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The scroll state is saved only when the list exists, and the URL only while a download
		// is tracked.
		outState.putInt(PROP_FILTER, mLanguageFilter);
		ListView listView = mListView;
		if (listView != null) {
			Parcelable parcelable = mListView.onSaveInstanceState();
			outState.putParcelable(PROP_SCROLL, parcelable);
		}
		if (!TextUtils.isEmpty(mDownloadUrl))
			outState.putString(PROP_DOWNLOAD, mDownloadUrl);
	}

	// ------------------------------------------------
	// Protected methods
	//

	/**
	 * Starts the support action mode on the hosting activity.
	 */
	ActionMode activityLaunchActionMode () {
		// Requires the host to be an AppCompatActivity; the returned mode is the one passed to
		// mActionModeCallback.
		return ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
	}

	/**
	 * Finishing the mode triggers onDestroyActionMode, which clears the stored row data.
	 */
	void closeActionMode () {
		if (mActionMode != null)
			mActionMode.finish();
	}

	/**
	 * Clears the action mode data and the stored instance.
	 */
	void destroyActionMode (ActionMode actionMode) {
		actionMode.setTag(null);
		mActionMode = null;
	}

	/**
	 * Returns the cursor of the row that opened the mode, moved back to that row's position,
	 * because the list's cursor may have moved since the click. Returns null when no data is held.
	 */
	Cursor getActionData(ActionMode actionMode) {
		ListViewDataHolder holder;
		Cursor cur;
			
		holder = (ListViewDataHolder) actionMode.getTag();
		if (holder != null) {
			cur = (Cursor)holder.getData();
			cur.moveToPosition(holder.getPosition());
		}
		else
			cur = null;
		
		return cur;
	}

	/**
	 * Returns 0 when the mode holds no row data.
	 */
	long getActionItem(ActionMode actionMode) {
		ListViewDataHolder holder;
		long id;
			
		holder = (ListViewDataHolder) actionMode.getTag();
		id =  holder != null ? holder.getId() : 0;
		
		return id;
	}

	/**
	 * A full release also detaches the data: a SimpleCursorAdapter gets a null cursor, and any
	 * other adapter is removed from the list. Without it, only the reference is dropped.
	 */
	void releaseAdapter (boolean fullRelease) {
		if (mAdapter != null) {
			if (fullRelease) {
				if (mAdapter instanceof SimpleCursorAdapter)
					((SimpleCursorAdapter)mAdapter).changeCursor(null);
				else
					mListView.setAdapter(null);
			}
			mAdapter = null;
		}
	}

	/**
	 * Derived classes will invoke this method to invalidate their list
	 */
	void reloadListView() {
		// Does nothing while the fragment is being removed, or when the activity is not an
		// IActivityHandler. The reload is posted to the activity's handler, so it runs after the
		// current callback returns.
		if (isRemoving())
			return;

		FragmentActivity activity = getActivity();
		if (activity instanceof IActivityHandler) {
			((IActivityHandler) activity).getHandler().post(
					new Runnable() {

						@Override
						public void run() {
							// Releases the old adapter before restarting loader 9, so the list
							// doesn't show the old cursor while the new query runs.
							releaseAdapter (true);
							getLoaderManager().restartLoader(
									9, null,
									DownloaderFragment.this);
						}
					});
		}
	}

	/**
	 * Resets the adapter with the specified cursor set.
	 * 
	 * @param activity
	 * @param cursor
	 */
	void resetAdapter (FragmentActivity activity, Cursor cursor) {
		// Builds a new adapter for each load, and applies a pending scroll state only once so
		// later reloads don't jump back.
		mAdapter = new DownloadListAdapter(cursor);
		mListView.setAdapter(mAdapter);
		if (mListState != null) {
			mListView.onRestoreInstanceState(mListState);
			mListState = null;
		}
	}

	/**
	 * Executes the selected action-mode command on the selected item.
	 */
	void runActionCommand (ActionMode actionMode, MenuItem item) {
		long id;
		int itemId;
			
		// Reads the held row before the mode closes, because closing clears the tag.
		id = getActionItem(actionMode);
		itemId = item.getItemId();
		if (itemId == R.id.download_cmd) {
			startDownloader(id, getActionData(actionMode));
		}
		else if (itemId == R.id.remove_cmd) {
			removeBibleFile(id, getActionData(actionMode));
		}
		// Closes the mode after any command, including unknown items.
		closeActionMode();
	}

	/**
	 * Shows the selection dialog for language-filter. 
	 */
	void showSelectionDialog () {
		try {
			final Activity activity = getActivity();
			List<String> entries = new ArrayList<String>();
			
			entries.addAll(Arrays.asList(getResources().getStringArray(R.array.array_language_loc)));
			// The "no filter" entry is added at index 0, which moves every language one place
			// down; the checked item is mLanguageFilter + 1, so -1 checks "no filter".
			entries.add(0, getString(R.string.label_nofilter_cmd));

			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.simple_list_item_single_choice, entries);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			int filter = mLanguageFilter + 1;
			
			builder.setIcon(0);
			builder.setTitle(R.string.label_language);
			builder.setNegativeButton(R.string.label_cancel_cmd,  null);
			builder.setSingleChoiceItems(arrayAdapter, filter, 
					new DialogInterface.OnClickListener() {
								
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// Moves the choice back by one: choosing "no filter" (0) gives -1, and
							// the first language (1) gives 0.
							mLanguageFilter = which - 1;

							SharedPreferences settings = activity.getSharedPreferences("LookupPrefs", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
	
							editor.putInt("lib_filter", mLanguageFilter);
							// The filter is saved before the reload so the next fresh start
							// restores it.
							editor.commit();
							reloadListView();
						}
			});
  
			builder.show();
		}
		catch (Exception ex) {
			LOGE("DownloaderFragment", "Failed to setup dialog:" + ex.getMessage());
		}
	}

	/**
	 * Stores the action mode instance for re-use. 
	 */
	void startActionMode (ActionMode actionMode) {
		mActionMode = actionMode;
	}
	

	// ------------------------------------------------
	// Private methods
	//

	/**
	 * Prompt internet access.
	 */
	@AfterPermissionGranted(1000)
	private boolean ensureInternetAccess () {
		// Returns whether the INTERNET permission is already held. When it isn't, it shows the
		// request with code 1000 and returns false, so the caller skips the download on this tap.
		String[] perms = { Manifest.permission.INTERNET };
		boolean hasPermissions = EasyPermissions.hasPermissions(getActivity(), perms);
		if (!hasPermissions)
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_internet_access),
					1000, perms);
		return hasPermissions;
	}

	/**
	 * Aborts the current download.
	 */
	private void abortTransfer () {
		try {
			Activity activity = getActivity();
			// Asks RSSFeedService to cancel the transfer of mDownloadUrl. The finally block hides
			// the commands and clears mDownloadUrl even when the service could not be started.
			Intent intent = new Intent(activity, RSSFeedService.class);
			intent.setAction("com.evsalix.rssfeedservice.action.CANCEL");
			intent.putExtra("url", mDownloadUrl);
			activity.startService(intent);
		}
		catch (Exception ex) {
			LOGW("DownloaderFragment", "Failed to stop download " + ex.getMessage());
		}
		finally {
			hideProgress();
		}
	}

	/**
	 * Closes the main activity.
	 */
	private void closeContainerActivity() {
		// Sends message 1000 to the activity's handler; does nothing when the activity is not an
		// IActivityHandler.
		FragmentActivity activity = getActivity();
		if (activity instanceof IActivityHandler) {
			IActivityHandler handler = (IActivityHandler) activity;
			handler.getHandler().sendEmptyMessage(1000);
		}
	}

	/**
	 * Hides the progress bar and status label for a fresh page start.
	 */
	private void hideProgress() {
		// Hides the commands, refreshes the rows and, through notifyListChanged, clears
		// mDownloadUrl.
		mLayoutCommands.setVisibility(View.GONE);
		notifyListChanged();
	}

	/**
	 * Notifies the underlying list to update its data.
	 */
	private void notifyListChanged () {
		BaseAdapter adapter;
		
		// Rebinding the rows re-checks each module file, so status icons follow downloads and
		// deletions.
		adapter = (BaseAdapter) mListView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			mListView.postInvalidate();
		}
		// Clears the tracked URL on every call, even when the list has no adapter.
		mDownloadUrl = null;
	}

	private void removeBibleFile(long id, final Cursor cur) {
		final FragmentActivity activity = getActivity();

		// Asks for confirmation first. On yes it builds the module path the same way getView does
		// and deletes that file, logs any failure, and always refreshes the list, which also
		// clears mDownloadUrl.
		UIUtils.showViewDialog(activity, R.string.label_remove_cmd,
				R.string.title_remove_data, null, R.string.label_yes_cmd,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						try {
							String moduleName = cur.getString(DownloaderFragment.NAME);
							int langId = Math.max(0, cur.getInt(DownloaderFragment.LANGUAGE) - 1);
							String languageId = getResources().getStringArray(R.array.array_language_val)[langId];
							String path = String.format(Locale.ENGLISH, getString(R.string.dbfile_format),
									BookUtils.getAppStorage(activity), languageId, moduleName);
							IOUtilities.safeDeleteFile(path);
						}
						catch (Exception ex) {
							LOGE(LOG_TAG, "RemoveBible failed:" + ex.getMessage());
						}
						finally {
							notifyListChanged();
						}
					}

				}, R.string.label_no_cmd, null);
	}

	/**
	 * Shows or hides the loading layout shown while list is being read.
	 */
	private void showLoadingProgress(boolean visible) {
		ViewSwitcher switcher;

		switcher = mCtlSwitcher;
		
		// Switches the view only when the shown child differs from the wanted state: child 0 while
		// not loading, the next child while loading. Repeated calls therefore leave the view
		// unchanged.
		int displayId = switcher.getDisplayedChild();
		if (displayId == 0) {
			if (visible) 
				mCtlSwitcher.showNext();
		}
		else {
			if (!visible)
				mCtlSwitcher.showPrevious();
		}
	}

	/**
	 * Shows the progress bar and status label for a fresh page start.
	 */
	private void showProgress (boolean clearPosition) {
		// The bar is reset to determinate 0 only for a fresh start; the commands layout is shown
		// either way.
		if (clearPosition) {
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(0);
		}
		mLayoutCommands.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts up the Android downloader service.
	 * 
	 * @param id
	 *            Row ID clicked
	 * @param cur
	 *            Shelve list cursor
	 */
	private void startDownloader(final long id, Cursor cur) {
		final FragmentActivity activity = getActivity();

		// featureUnlocked starts from BibleStatic.unlockFeature with 2. In the limited edition it
		// is forced false once application flag 16 is set, which mDownloadReceiver does after a
		// full-length transfer.
		boolean featureUnlocked = BibleStatic.unlockFeature(activity, 2);
		boolean limitedEdition = BibleStatic.isLimitedDownload(activity);
		FrameworkApplication application = FrameworkApplication.getInstance();
		if (limitedEdition && application.getApplicationFlags(16))
			featureUnlocked = false;
		
		long typeId = cur.getLong(TYPE);
		long copyId = cur.getLong(COPYRIGHT);
		
		// In the limited edition, once 5 full downloads are counted, every row is treated as
		// COPY_DOWNLOAD, so it needs the unlocked feature.
		if (limitedEdition) {
			// Limit over-all downloads
			long downloadCount = BibleStatic.getDownloadStats(activity, 0, 100, false);
			if (downloadCount >= 5)
				copyId = COPY_DOWNLOAD;
		}
		
		if (copyId == COPY_LOCKED || (copyId == COPY_DOWNLOAD && !featureUnlocked)) {
			int messageId = copyId != COPY_DOWNLOAD && typeId != TYPE_COMMENT ? R.string.message_download_copyright :
				R.string.message_feature_supporteronly;
			UIUtils.showViewDialog(activity, 0, messageId,
					null, R.string.label_view_upgrade,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// The upgrade button closes the container activity, then switches to
							// view 101.
							closeContainerActivity();

							Bundle args = null;
							UINavigationUtils.switchToView(activity, 101, 0L, args);
						}

					}, R.string.label_close_cmd, null);			
		}
		else {
			String moduleName = cur.getString(NAME);
			int langId = Math.max(0, cur.getInt(LANGUAGE) - 1);
			String fileName = cur.getString(FILENAME);
			String languageId = getResources().getStringArray(R.array.array_language_val)[langId];
			
			// The download URL is the url_evsalix_download string followed by the row's FILENAME
			// value; the target path uses the same format as getView, so the status icon finds the
			// file afterwards.
			StringBuffer sbUrl = new StringBuffer(getString(R.string.url_evsalix_download));
			sbUrl.append(fileName);
			
			// Destination variables
			String targetFile;
			targetFile = String.format(Locale.ENGLISH, getString(R.string.dbfile_format),
					BookUtils.getAppStorage(activity), languageId, moduleName);
			
			// Set before starting the service, so abortTransfer can cancel by this URL and the
			// receiver doesn't replace it.
			mDownloadUrl = sbUrl.toString();

			showProgress(true);

			try {
				ServiceUtils.startServiceDownload(activity, sbUrl.toString(), targetFile, true);
			}
			catch (Exception ex) {
				LOGE(LOG_TAG, "Failed to start service:" + ex.getMessage());

				// When the service cannot be started, the controls are hidden and mDownloadUrl is
				// cleared again.
				hideProgress();
			}
		}
	}

	private void updateProgress(int percent, boolean unpacking) {
		// While unpacking the bar turns indeterminate and ignores the percent; only
		// showProgress(true) makes it determinate again.
		if (unpacking)
			mProgressBar.setIndeterminate(true);
		else
			mProgressBar.setProgress(percent);
	}

	// ------------------------------------------------
	// Static methods
	//
	static {
		// Fills sImageMap once when the class loads; getView looks up each row's cover image here.
		sImageMap.put("AMP", R.drawable.bible_amp);
		sImageMap.put("ASV", R.drawable.bible_asv);
		sImageMap.put("DARBY", R.drawable.bible_darby);
		sImageMap.put("DRA", R.drawable.bible_apocrypha);
		sImageMap.put("DRB", R.drawable.bible_drb);
		sImageMap.put("ESV", R.drawable.bible_esv);
		sImageMap.put("KJV", R.drawable.bible_kjv);
		sImageMap.put("ISV", R.drawable.bible_isv);
		sImageMap.put("LSG", R.drawable.bible_lsg);
		sImageMap.put("MSG", R.drawable.bible_msg);
		sImageMap.put("NASB", R.drawable.bible_nasb);
		sImageMap.put("NET", R.drawable.bible_net);
		sImageMap.put("NIV", R.drawable.bible_niv);
		sImageMap.put("NIV1984", R.drawable.bible_niv1984);
		sImageMap.put("NKJV", R.drawable.bible_nkjv);
		sImageMap.put("NLT", R.drawable.bible_nlt);
		sImageMap.put("YLT", R.drawable.bible_ylt);
		sImageMap.put("GNT", R.drawable.bible_gnt);
		sImageMap.put("OJB", R.drawable.bible_ojb);

		sImageMap.put("MHC", R.drawable.comment_mhc);
		sImageMap.put("WES", R.drawable.comment_wesley);
		
		sImageMap.put("LSG", R.drawable.bible_lsg);
		sImageMap.put("NBS", R.drawable.bible_nbs);

		sImageMap.put("DHH", R.drawable.bible_apocrypha);
		sImageMap.put("LBLA", R.drawable.bible_lbla);
		sImageMap.put("NVI", R.drawable.bible_nvi);
		sImageMap.put("RVR1960", R.drawable.bible_rvr1995);
		sImageMap.put("RVR1995", R.drawable.bible_rvr1995);
	
		sImageMap.put("HCV", R.drawable.bible_hcv);
		sImageMap.put("WLCV", R.drawable.bible_heb);
		
		sImageMap.put("RUSV", R.drawable.bible_rusv);
	}
}
