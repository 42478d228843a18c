package com.Evsalix.LiveBible.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.AppStorage;
import com.Evsalix.LiveBible.BibleStatic;
import com.Evsalix.LiveBible.BibleStorage;
import com.Evsalix.LiveBible.DataProvider;
import com.Evsalix.LiveBible.NoteProperty;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.ReminderSettingsActivity;
import com.Evsalix.LiveBible.StudyConfig;
import com.Evsalix.LiveBible.nativesearch.SearchString;
import com.Evsalix.LiveBible.util.AsyncTask;
import com.Evsalix.LiveBible.util.BaseMatrixCursorAdapter;
import com.Evsalix.LiveBible.util.HtmlTagHandler;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.MutableMatrixCursor;
import com.Evsalix.LiveBible.util.UIUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment that shows the rows of the current reading plan, lets the user tick days as complete
 * and keeps that progress on disk through a retained CursorBackupFragment. The plan key kept under
 * "studyplan" in the "LookupPrefs" preferences is either an http(s) URL or an asset path.
 */
public class StudyPlanFragment extends ListFragment implements AdapterView.OnItemClickListener {
	static final int				COLUMN_ID			= 0;
	/**
	 * Column order in the plan cursor is id, time, complete, title, reference, link, summary,
	 * notes (0 to 7). COMPLETE is declared before TIME but its index is 2, after TIME at 1.
	 */
	static final int				COLUMN_COMPLETE		= COLUMN_ID + 2;
	static final int				COLUMN_TIME			= COLUMN_ID + 1;
	static final int				COLUMN_TITLE		= COLUMN_ID + 3;
	static final int				COLUMN_REFERENCE	= COLUMN_ID + 4;
	static final int				COLUMN_LINK			= COLUMN_ID + 5;
	static final int				COLUMN_SUMMARY		= COLUMN_ID + 6;
	static final int				COLUMN_NOTES		= COLUMN_ID + 7;
	static final String				LOG_TAG				= "StudyPlanFragment";

	static final String PROP_SELECTED = "selected", PROP_TITLE = "title";
	
	public static final int MSG_OPEN = 512;

    private ActionMode               mActionMode     = null;
	static final String PLAN_PREFIX = "plan_", PLAN_EXTENSION = ".data", PLAN_SHARE = "studyplan";

    private PlanDownloadTask        mDownloader;
    private StudyPlanAdapter		mAdapter;
	private CursorBackupFragment	mBackupFragment;
	
	private int mLastSelect;

	private boolean mModelChanged = false;
	private String mCurrentTitle;

	static final String				CURSOR_FRAGMENT		= "cursorFragment";

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Force data save (write study progress on disk)
		if (!isVisibleToUser) syncDataState();
	}
	
	/**
	 * Maps a plan key to its progress file in application storage, named "plan_" +
	 * hashKeyForDisk(key) + ".data". If only an older copy exists in the external cache, it is
	 * copied over first and the cache copy is then removed.
	 */
	private static File getAppStudyFile (Context application, String planKey) {
		// Generate a study plan file name from the plan key
		StringBuffer stringBuffer = new StringBuffer(PLAN_PREFIX);
		stringBuffer.append(IOUtilities.hashKeyForDisk(planKey));
		stringBuffer.append(PLAN_EXTENSION);
		File resultFile = new File (AppStorage.getApplicationStorageDirectory (application), stringBuffer.toString());
		
		// Move external cache data (if present) to local storage
		if (!resultFile.exists()) {
			File cacheFile = new File (AppStorage.getExternalCacheDir (application), stringBuffer.toString());
			
			if (cacheFile.exists()) {
				try {
					IOUtilities.copyFile(cacheFile, resultFile);
				} catch (IOException e1) {
					// Keep using the external cache file when it cannot be copied
					return (cacheFile);
				} catch (Throwable e1) {
					// Any other failure drops the cache copy before the error is passed on, so the
					// same failing copy is not tried again next time.
					IOUtilities.safeDeleteFile(cacheFile);
					throw e1;
				}
				
				// Remove the copied data from the external cache
				IOUtilities.safeDeleteFile(cacheFile);
			}
		}
		
		return (resultFile);
	}
	
	void closeActionMode() {
        if (mActionMode != null) mActionMode.finish();
    }
	
	/**
	 * After the user confirms, removes both progress files, the downloaded page cache and the
	 * stored plan key, then empties the list. The file name is built the same way as in
	 * getAppStudyFile, so both places must change together.
	 */
	void onRemovePlan () {
		if (mAdapter != null) {
			final FragmentActivity activity = getActivity();
			
			UIUtils.showViewDialog(activity, R.string.label_remove_cmd, R.string.title_remove_plan, null, R.string.label_yes_cmd, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss ();
					
					// Get the current plan key and create the file name
					String planKey = getCurrentPlan ();
					
			    	StringBuffer stringBuffer = new StringBuffer(PLAN_PREFIX);
			    	stringBuffer.append(IOUtilities.hashKeyForDisk(planKey));
			    	
			    	stringBuffer.append(PLAN_EXTENSION);
			    	
			    	// Delete data caches
			    	IOUtilities.safeDeleteFile(new File(AppStorage.getApplicationStorageDirectory (activity), stringBuffer.toString()));
			    	IOUtilities.safeDeleteFile(new File(AppStorage.getExternalCacheDir (activity), stringBuffer.toString()));
			    	
			    	// Delete the plan cache file
			    	IOUtilities.safeDeleteFile(BibleStatic.getFileCachePath(activity, PLAN_PREFIX, planKey, null));
			    	
			    	// Clear plan information
			    	savePlanUrl("");
			    	resetAdapter(null, false);
				}
			}, R.string.label_cancel_cmd, null);
		}
	}
	
	void onConfigureAlert () {
		Activity activity = getActivity();
		
		Intent intent = new Intent(activity, ReminderSettingsActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Returns null when the host activity does not implement IActivityHandler, and also while the
	 * fragment is detached.
	 */
	final Handler getActivityHandler () {
		Handler result = null;
		FragmentActivity activity = getActivity();
		
		if ((activity != null) && (activity instanceof IActivityHandler)) result = ((IActivityHandler)activity).getHandler();
		
		return (result);
	}
	
	ActionMode activityLaunchActionMode() {
		return (((AppCompatActivity) getActivity ())
            .startSupportActionMode(mActionModeCallback));
    }
	
	void startActionMode (ActionMode actionMode) {
		mActionMode = actionMode;
	}
	
	void destroyActionMode (ActionMode actionMode) {
		actionMode.setTag(null);
        mActionMode = null;
	}
	
	/**
	 * Moves the stored cursor to the row the action mode was opened for. Returns null if the tag
	 * was already cleared by destroyActionMode.
	 */
	Cursor getActionData (ActionMode actionMode) {
		ListViewDataHolder dataHolder = (ListViewDataHolder) actionMode.getTag();
		Cursor result = null;
		
		if (dataHolder != null) {
			result = (Cursor) dataHolder.getData();
			result.moveToPosition(dataHolder.getPosition());
		}
		
		return (result);
	}
	
	long getActionItem (ActionMode actionMode) {
		ListViewDataHolder dataHolder = (ListViewDataHolder) actionMode.getTag();
		long result = 0;
		
		if (dataHolder != null) {
			result = dataHolder.getId();
		}
		
		return (result);
	}
	
	void runActionCommand (ActionMode actionMode, MenuItem item) {
		int menuId = item.getItemId();

		switch (menuId) {
			case R.id.open_cmd:
				gotoReference(mLastSelect);
				break;
		}
		
		// Close the active action mode
		closeActionMode();
	}
	
	/**
	 * Sends the selected row's reference to the activity handler as MSG_OPEN. Pending progress is
	 * saved first, because leaving the list may not pass through setUserVisibleHint.
	 */
	void gotoReference (int position) {
		Context appContext = getActivity ();
		Cursor mCursor = (Cursor) mAdapter.getItem(position);
		
		if (mCursor != null) {
			NoteProperty.notifyPassageReference(appContext, MSG_OPEN, getActivityHandler (), mCursor.getString(COLUMN_REFERENCE));
			syncDataState();
		}
	}

    /**
     * Callback after Activity has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		FragmentActivity activity = getActivity();
        ListView listView = getListView();
		listView.setCacheColorHint(0);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
		
		// Retrieve locally saved study progress
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		mBackupFragment = (CursorBackupFragment) fragmentManager.findFragmentByTag(CURSOR_FRAGMENT);
		
		if (mBackupFragment == null) {
			mBackupFragment = new CursorBackupFragment ();
			
			Bundle newArgs = new Bundle();
			newArgs.putBoolean("wait", true);
			mBackupFragment.setArguments(newArgs);
			
			// commitAllowingStateLoss lets this run even if the state has already been saved. If
			// that happens, the fragment is rebuilt on the next create.
			fragmentManager.beginTransaction().add(mBackupFragment, CURSOR_FRAGMENT).commitAllowingStateLoss();
		}
		
		if (savedInstanceState != null) {
			mLastSelect = savedInstanceState.getInt(PROP_SELECTED);
			mCurrentTitle = savedInstanceState.getString(PROP_TITLE);
		}
		
		setListEmptyText(Html.fromHtml(getString(R.string.message_select_readingplan), null, new HtmlTagHandler (0, 0)), TextView.BufferType.SPANNABLE);
    }
    
    private View.OnClickListener mCommandClicked = new View.OnClickListener () {
		public void onClick (View view) {
			switch (view.getId()) {
				case R.id.cmdStream:
					onImportData ();
					break;
				
				case R.id.cmdView:
					onSelectPlan ();
					break;
					
				case R.id.cmdShare:
					onSharePlan();
					break;
					
				case R.id.cmdRemove:
					onRemovePlan ();
					break;
					
				case R.id.cmdAlert:
					onConfigureAlert ();
					break;
			}
		}
    };

    private ImageView btnStream, btnView, btnShare, btnRemove, btnAlert;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Return the layout view
		View result = inflater.inflate(R.layout.studyplan_layout, container, false);
		
		// Hook commands event
		btnAlert = (ImageView) result.findViewById(R.id.cmdAlert);
		btnAlert.setOnClickListener(mCommandClicked);
		
		btnStream = (ImageView) result.findViewById(R.id.cmdStream);
		btnStream.setOnClickListener(mCommandClicked);
		btnStream.setVisibility(View.GONE);
		
		btnView = (ImageView) result.findViewById(R.id.cmdView);
		btnView.setOnClickListener(mCommandClicked);
		
		btnShare = (ImageView) result.findViewById(R.id.cmdShare);
		btnShare.setOnClickListener(mCommandClicked);
		
		btnRemove = (ImageView) result.findViewById(R.id.cmdRemove);
		btnRemove.setOnClickListener(mCommandClicked);
		
		return result;
	}
	
	@Override
    public void onDestroyView () {
		// Force data save (write study progress on disk)
		syncDataState();
		
		// Detach from the backup fragment
		mBackupFragment = null;
    	
    	// Call super
    	super.onDestroyView();
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		mLastSelect = position;
		if (view instanceof Checkable) ((Checkable) view).setChecked(true);
		
		// Check if the user has selected the completed toggle
		Object trackView = view.getTag(R.id.tagId);
		
		if (trackView instanceof View) {
			View controlButton = (View) trackView;
			
			if (controlButton.getId() == R.id.ctlCheck) onToggleState();
			
			// Remove the submit button tag
			view.setTag(R.id.tagId, null);
		} else {
			Cursor mCursor = (Cursor) mAdapter.getItem(position);
		
			// Request action mode launch
			activityLaunchActionMode().setTag(new ListViewDataHolder (position, rowId, mCursor));
			
			syncCommandState();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Check if we need to create a new adapter from cached data
		if (mAdapter == null) {
			// Check if we need to restore the model title
			if (TextUtils.isEmpty(mCurrentTitle)) mCurrentTitle = mBackupFragment.getTitle();
			
			resetAdapter(mBackupFragment.getCursor(), false);
		}
	}
	
	@Override
	public void onStop() {
		// Destroy the active action mode if any
		closeActionMode();
		
		// Call super
		super.onStop();
	}
    
    /**
     * Installs a cursor, which may be null, and resets the selection. With fromStart set, the list
     * adapter is detached afterwards, so the empty text shows. When a new adapter is built with a
     * null cursor and fromStart is false, the saved plan is downloaded. mModelChanged is cleared
     * because the backup fragment now holds exactly this cursor.
     */
    void resetAdapter (Cursor mCursor, boolean fromStart) {
    	ListView listView;
    	
    	mLastSelect = -1;
    	
    	// Position the cursor to the first position
    	if (mCursor != null) mCursor.moveToFirst();
    	
    	if (mAdapter == null) {
        	if ((mCursor == null) && !fromStart) {
	    		// Get the current plan
	    		String planKey = getCurrentPlan();
	    		
	    		// Check for valid plan reference
	    		if (!TextUtils.isEmpty(planKey)) downloadPlan(planKey);
        	}
    		
    		mAdapter = new StudyPlanAdapter (mCursor);
    		setListAdapter(mAdapter);
    	} else {
    		mAdapter.swapCursor(mCursor);
    		
    		// Invalidate all views
    		listView = getListView();
    		if (listView != null) listView.invalidateViews();
    	}
    	
    	// Check if the cursor is not valid
    	if (fromStart) setListAdapter(null);
    	else syncCommandState();
    	
    	// Reset current title
    	if (mCursor == null) mCurrentTitle = null;
    	
    	// Attach the new cursor to the backup fragment
    	if (mBackupFragment != null) {
    		mModelChanged = false;
    		
			mBackupFragment.putCursor(mCursor);
    	}
    }
    
    /**
     * Display the URL input dialog to download a reading plan
     */
    @SuppressLint("InflateParams") 
    void onImportData () {
    	Activity activity = getActivity();
    	
    	// Get the current plan
    	String planKey = getCurrentPlan();
    	
    	// Create the URL view and show the input view dialog
    	final String[] planProvider = getResources().getStringArray(R.array.default_readingplan_url);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
    	View viewLayout = layoutInflater.inflate(R.layout.enterurl_layout, null, false);
    	
    	final AppCompatAutoCompleteTextView urlView = (AppCompatAutoCompleteTextView) viewLayout.findViewById(R.id.feedUrl);
    	final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.feedurl_item, planProvider);
    	
    	urlView.setHint(planProvider[0]);
    	urlView.setText(planKey);
    	urlView.setAdapter(arrayAdapter);
    	
    	UIUtils.createViewDialog(activity, R.string.label_enter_url, 0, viewLayout, R.string.label_ok_cmd, new DialogInterface.OnClickListener () {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss ();
    			
    			// Get the entered plan URL
    			String planKey = urlView.getText().toString();
    			
    			// Download the specified plan
    			downloadPlan (planKey);
    		}
    	}, R.string.label_cancel_cmd, null).show();
    }

	/**
     * Schedule data share
     */
    void onSharePlan () {
    	// Does nothing until a plan is loaded and the backup fragment is attached. The report is
    	// written and shared from the backup fragment's worker thread.
    	if ((mAdapter != null) && (mBackupFragment != null)) mBackupFragment.scheduleShare(getActivity(), mCurrentTitle);
    }

	/**
     * Display the reading plan selection dialog
     */
    void onSelectPlan () {
    	Activity activity = getActivity();
    	
    	// The display list and the value list are matched by index, so default_readingplan and
    	// default_readingplan_val must keep the same length and order.
    	String[] planList = getResources().getStringArray(R.array.default_readingplan);
    	final String[] itemsList = getResources().getStringArray(R.array.default_readingplan_val);
    	final ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner, planList);
    	
    	new AlertDialog.Builder(activity)
    		.setSingleChoiceItems(itemAdapter, 0, new DialogInterface.OnClickListener () {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss ();
    				
    				// Download the specified plan
    				String planKey = itemsList[which];
    				downloadPlan (planKey);
    			}
    		}).setTitle(R.string.label_view_study).setIcon(0).show();
    }

	/**
     * Class used to download and cache the current plan
     */    
	private class PlanDownloadTask extends AsyncTask<String, Void, Cursor> {
		final String httpPrefix = "http";
		final String htmlEndTag = "</html>";
		String currentUrl;
		String currentTitle;

		@Override
		protected Cursor doInBackground(String... params) {
			Cursor resultCursor = null;
			StringBuilder resultBuilder;
			InputStream resultInput = null;
			
			// Initialize the current URL
			currentUrl = params [0].trim();
			
			// Get the resources for referencing custom plans
			Resources resources = getResources();

			// Get the current application
			Activity activity = getActivity();
			
			// Create the target file
			File procFile = getAppStudyFile(activity, currentUrl);
			
			if (procFile != null) {
				// Get the plan cache file
				File cacheFile = BibleStatic.getFileCachePath(activity, PLAN_PREFIX, currentUrl, null);
				
				try {
					// Reset the model title
					currentTitle = null;
					
					// Load the saved progress and title from the local file
					if (procFile.exists()) {
						StudyConfig studyConfig = DataProvider.loadStudyConfig(procFile);
				        
				        // A config with an empty version is treated as invalid. The plan is then
				        // parsed again, and its saved progress is replaced.
				        if ((studyConfig != null) && !TextUtils.isEmpty(studyConfig.version)) {
				        	resultCursor = DataProvider.loadReadingProgress (studyConfig);
				        	currentTitle = studyConfig.title;
				        }
					}
					
					// Check if the plan still needs to be loaded
					if (TextUtils.isEmpty(currentTitle)) {
						boolean bibleCache = false;
						
						resultBuilder = null;
						
						// Check the current cache file (it must hold a complete page)
						if (cacheFile.exists()) {
							resultBuilder = BibleStorage.loadTextFile (cacheFile.getPath());
							
							// The cached page is used only if it ends with "</html>", which is
							// looked for in its last 32 characters. For a 1000-character page the
							// search starts at offset 968, and a page that was cut short is
							// downloaded again.
							int lastEnd = SearchString.searchString(resultBuilder, htmlEndTag, Math.max(resultBuilder.length() - 32, 0));
							if (lastEnd == -1) resultBuilder = null;
						}
						
						// Test if we have parsed content or not
						if (!TextUtils.isEmpty(resultBuilder)) {
							bibleCache = true;
						} else if (currentUrl.regionMatches(true, 0, httpPrefix, 0, httpPrefix.length())) {
							// Download the plan page into a string builder
							resultBuilder = BibleStorage.downloadHTML(currentUrl, null, false);
							
							// Delete the existing cached stream
							IOUtilities.safeDeleteFile(cacheFile);
						} else {
							ByteArrayOutputStream lastBytes = new ByteArrayOutputStream ();
							
							try {
								// Open the input stream from the local asset
								resultInput = resources.getAssets().open(currentUrl);
								IOUtilities.copy(resultInput, lastBytes);
							} catch (Exception e) {
								// Go on with the bytes read so far
							} finally {
								IOUtilities.closeStream(resultInput);
							}
							
							// Prepare the output
							resultBuilder = new StringBuilder ();
							resultBuilder.append (lastBytes.toString("UTF-8"));
							
							IOUtilities.closeStream(lastBytes);
						}
						
						// Process the current plan
						StringBuffer procArgs = new StringBuffer ();
						// The parser writes the plan title into procArgs. An empty title later
						// means the plan was not accepted, and the key is then not stored.
						resultCursor = DataProvider.extractData(resources, resultBuilder, procArgs, bibleCache);
						
						// Store the title of the selected reading plan
						currentTitle = procArgs.toString();
						
						// Store plan information locally
						JsonWriter jsonWriter = null;
						try {
							jsonWriter = new JsonWriter(new FileWriter(procFile));
							DataProvider.saveReadingProgress(resultCursor, procArgs.toString(), jsonWriter);
							
							// Remove the temporary plan stream
							IOUtilities.safeDeleteFile(cacheFile);
						} finally {
							IOUtilities.closeStream(jsonWriter);
						}
					}
				} catch (Exception e) { 
					// Delete the plan cache
					IOUtilities.safeDeleteFile(cacheFile);
					
					LogUtils.LOGE(LOG_TAG, "Parsing error:" + e.getMessage());
				}
			}
			
			return resultCursor;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute (Cursor result) {
			try {
				mCurrentTitle = currentTitle;
				Activity activity = getActivity();
				
				// Check if the activity has been closed
				if (activity.isFinishing()) return;
				
				// Notify UI activity
				Resources resources = activity.getResources();
				
				// Reset the empty message
				setListEmptyText(Html.fromHtml(resources.getString(R.string.message_select_readingplan)), TextView.BufferType.SPANNABLE);
				
				// Check the title validity
				if (!TextUtils.isEmpty(mCurrentTitle)) savePlanUrl(currentUrl);
				
				// Show/update the plan grid
				resetAdapter(result, false);
			} catch (Exception e) {
				LogUtils.LOGE(LOG_TAG, "Failed to show content:" + e.getMessage());
			} finally {
				// Attach the new cursor to the backup fragment (deferred saving)
				if (mBackupFragment != null) {
					mBackupFragment.putCursor(result);
					mBackupFragment.setTitle(mCurrentTitle);
				}
				
				// Clearing the task here is what lets downloadPlan start a new one.
				mDownloader = null;
			}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			Resources resources = getResources();
			
			// Reset the empty message
			setListEmptyText (Html.fromHtml(resources.getString(R.string.message_loading_wait)), TextView.BufferType.SPANNABLE);
		}
	}

	/**
	 * Store the current plan URL in the preferences.
	 */
	void savePlanUrl(String url) {
		SharedPreferences preferences = getActivity().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
    	
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("studyplan", url);
		editor.commit();
	}

	/**
	 * Get the current plan URL from the preferences.
	 */
	String getCurrentPlan() {
		SharedPreferences preferences = getActivity().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		return (preferences.getString("studyplan", ""));
	}
	
	/**
	 * Start downloading the specified plan unless a download is running.
	 */
	void downloadPlan(String url) {
		// Execute the downloader task if none is active
		if (mDownloader == null) {
			mDownloader = new PlanDownloadTask ();
			
			try {
				mDownloader.execute(url);
			} catch (Exception e) {
				mDownloader = null;
			}
		}
	}   

	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Selection and title are saved only while a plan is loaded, so a restore with no plan
		// keeps mLastSelect and mCurrentTitle at their defaults.
		if (!TextUtils.isEmpty(mCurrentTitle)) {
			outState.putInt(PROP_SELECTED, mLastSelect);
			outState.putString(PROP_TITLE, mCurrentTitle);
		}
	}
	
	/**
	 * The complete column holds a millisecond timestamp as a string, and 0 means not done.
	 * Toggling stores either now or 0. A value that fails to parse counts as done, so it toggles
	 * to 0. For example, "0" becomes the current time, and "1700000000000" becomes "0".
	 */
	void onToggleState() {
		if ((mLastSelect >= 0) && (mAdapter != null)) {
			MutableMatrixCursor mCursor = (MutableMatrixCursor) mAdapter.getItem(mLastSelect);
			
			synchronized ((mBackupFragment != null) ? mBackupFragment.mLock : mCursor) {
				if (mCursor != null) {
			    	ArrayList<Object> fieldValues = mCursor.getRowValues();
			    	
			    	// Parse the date value
			    	long mils = 0;
			    	
			    	try {
			    		mils = Long.valueOf(fieldValues.get(COLUMN_COMPLETE).toString());
			    	} catch (Exception e) { 
			    		mils = System.currentTimeMillis ();
			    	}
			    	
			    	// Toggle the completed state
			    	fieldValues.set(COLUMN_COMPLETE, String.valueOf(mils == 0 ? System.currentTimeMillis () : 0));
			    	mCursor.updateRow(fieldValues);
			    	
			    	ListView listView = getListView ();
			    	listView.invalidateViews();
			    	
			    	// Note the model has been modified
			    	mModelChanged = true;
				}
			}
		}
	}
	
	void setListEmptyText (CharSequence text, TextView.BufferType type) {
		ListView listView = getListView();
		
		if (listView != null) ((TextView) listView.getEmptyView()).setText(text, type);
	}
	
	/**
	 * A save is scheduled only when a row was toggled since the last reset or save, so hiding the
	 * page without changes does no disk work.
	 */
	void syncDataState () {
		if (mModelChanged && (mBackupFragment != null)) {
			mBackupFragment.scheduleSave(getActivity(), mCurrentTitle);
			mModelChanged = false;
		}
	}
	
	void syncCommandState() {
		boolean haveData = ((mAdapter != null) && (mAdapter.getCount() > 0));
		
		if (btnShare != null) btnShare.setEnabled(haveData);
		if (btnRemove != null) btnRemove.setEnabled(haveData);
	}

    private ActionMode.Callback   mActionModeCallback = new ActionMode.Callback() {
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        	runActionCommand (actionMode, item);
            
            return (true);
        }

        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            startActionMode (actionMode);
            getActivity().getMenuInflater().inflate(R.menu.studyplan_menu, menu);
            
            return (true);
        }

        public void onDestroyActionMode(ActionMode actionMode) {
        	destroyActionMode (actionMode);
		}

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false means the menu is never changed after it is created.
            return (false);
        }
    };
    
    private static class ItemViewHolder {
    	TextView dateLabel, refLabel;
    	ImageView checkIcon;
    }
	
	private static final class StudyPlanAdapter extends BaseMatrixCursorAdapter {
		/**
		 * On ACTION_DOWN on the check icon, the row view (the first Checkable parent) is tagged
		 * with the icon before the click is handled. onItemClick reads that tag to toggle instead
		 * of opening the action mode. Returning false lets the list still handle the touch as an
		 * item click.
		 */
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View touchView, MotionEvent motion) {
				if (motion.getAction() == MotionEvent.ACTION_DOWN) {
					touchView.performClick();
					
					tagCheckableParent(touchView);
				}
				
				return (false);
			}
		};
		
		public StudyPlanAdapter(Cursor cursor) {
			super(cursor);
		}

		/**
		 * Tag the first checkable view parent.
		 * 
		 * @param checkView
		 */
		@SuppressLint("ViewTag")
		void tagCheckableParent (View checkView) {
			try {
				// Get the parent view
				ViewParent viewParent = checkView.getParent ();
				
				// Try to tag the checkable parent view
				while ((viewParent != null) && !(viewParent instanceof Checkable)) viewParent = viewParent.getParent();
				
				// Test if we were able to locate the checkable parent
				if ((viewParent != null) && (viewParent instanceof Checkable)) {
					View tagView = (View) viewParent;
				
					// Set a reference to the check view in the first level option view
					tagView.setTag(R.id.tagId, checkView);
				}
			} catch (Exception e) {
				LogUtils.LOGE("viewFragment", "View error:" + e.getMessage());
			}
		}
		
		@Override
		public View getView(int position, View viewArg, ViewGroup parent) {
			View result = viewArg;
			ItemViewHolder itemHolder;
			Context appContext = parent.getContext();
			
			// The list may be shown with no cursor, and then no row view is built.
			if (mCursor == null) return (null);
			
			// Select the specified item
			selectItem (position);
			
			if (result == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(appContext);
				
				// Create a new view
				result = layoutInflater.inflate(R.layout.studyplan_item, parent, false);
				
				// Create and associate the holder to the new view
				itemHolder = new ItemViewHolder ();
				
				itemHolder.dateLabel = (TextView) result.findViewById(R.id.labelDate);
				itemHolder.refLabel = (TextView) result.findViewById(R.id.labelRef);
				itemHolder.checkIcon = (ImageView) result.findViewById(R.id.ctlCheck);
				itemHolder.checkIcon.setOnTouchListener(touchListener);
				
				result.setTag(itemHolder);
			} else {
				itemHolder = (ItemViewHolder) result.getTag();
			}
			
			TextView dateLabel = itemHolder.dateLabel;
			TextView refLabel = itemHolder.refLabel;
			ImageView checkIcon = itemHolder.checkIcon;
			
			// Get the current calendar
			Calendar currCal = Calendar.getInstance(Locale.ENGLISH);
			Calendar mediaCal = (Calendar) currCal.clone ();
			
			// Get the data from the cursor
			long mediaTime = mCursor.getLong(COLUMN_TIME);
	    	long completeTime = mCursor.getLong(COLUMN_COMPLETE);
			
	    	// Set the calendar to the item date
	    	mediaCal.setTimeInMillis(mediaTime);
	    	
	    	// Get the items data
	    	String dataReference = mCursor.getString(COLUMN_TITLE);
	    	
	    	// The year is shown only for dates outside the current year. The HTML tags are turned
	    	// into line breaks and a larger day number by Html.fromHtml.
	    	String dataFormat = (currCal.get(Calendar.YEAR) != mediaCal.get(Calendar.YEAR)) ? "MMM<br><big>dd</big><br>yyyy" : "MMM<br><big>dd</big>";
	    	// A complete value of 0 shows the unchecked icon, and any other value shows the
	    	// checked one.
	    	int iconId = (completeTime == 0) ? R.drawable.ic_checkoff : R.drawable.ic_checkon;
	    	
			dateLabel.setText(Html.fromHtml(DateFormat.format(dataFormat, mediaTime).toString()), TextView.BufferType.SPANNABLE);
			refLabel.setText(dataReference);
			checkIcon.setImageResource(iconId);

			return (result);
		}
	};
	
    /**
     * Retained, thread-backed fragment that owns the plan cursor across activity recreation and
     * writes it from its worker thread. mSharing chooses between saving the progress file and
     * writing the report to share. mLock guards the cursor, title and flag against the worker
     * thread.
     */
    public static class CursorBackupFragment extends PersistentThreadFragment {
    	private static final String		EMPTY		= "";
    	private Object					mLock 		= new Object ();
    	private CharSequence			mTitle		= EMPTY;
    	private Cursor					mCursor		= null;
    	
    	private boolean mSharing = false;
    	private Context mAppContext = null;

		public Cursor getCursor() {
			return (mCursor);
		}

		public String getTitle() {
			return (mTitle.toString());
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Call super
			super.onCreate(savedInstanceState);
			
			// Initialize the retain instance
			setRetainInstance(true);
		}

		@Override
		public void onDestroy() {
			// Destroy the cursor if it exists
			synchronized (mLock) {
				if (mCursor != null) {
					mCursor.close();
					mCursor = null;
				}
			}

			// Call super
			super.onDestroy();
		}
		
		/**
		 * Takes over the cursor without closing the previous one. A null cursor also clears the
		 * title.
		 */
		public void putCursor (Cursor cursor) {
			synchronized (mLock) {
				mCursor = cursor;
				
				// Check the cursor validity
				if (mCursor == null) mTitle = EMPTY;
			}
		}
		
	    /* (non-Javadoc)
		 * @see com.Evsalix.LiveBible.ui.PersistentThreadFragment#runLoop()
		 */
		@Override
		protected void runLoop() {
			synchronized (mLock) {
				// Get the current activity
				Context activity = getActivity();
				// A screen that is leaving saves through the application context
				if (activity == null) activity = mAppContext;
				if (activity == null) return;
				Cursor mCursor = this.mCursor;
				
				// Get the current plan
				SharedPreferences preferences = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		    	String currentPlan = preferences.getString("studyplan", EMPTY);
		    	
		    	// Check if the plan is valid
		    	if (TextUtils.isEmpty(currentPlan)) return;
				
		    	// Save the data to a file if we could arrive so far
				File cacheFile;
				
				if (mSharing) cacheFile = BibleStatic.getFileCachePath(activity, PLAN_SHARE, EMPTY, null);
				else cacheFile = getAppStudyFile(activity, currentPlan);
				
				if (cacheFile != null) {
			        // Save plan information locally
					Closeable closeable = null;
					
					try {
						if (!mSharing) {
							final JsonWriter jsonWriter = new JsonWriter(new FileWriter(cacheFile));
							closeable = jsonWriter;
							
							DataProvider.saveReadingProgress(mCursor, mTitle.toString(), jsonWriter);
						} else {
							final BufferedWriter textWriter = new BufferedWriter(new FileWriter(cacheFile, false));
							closeable = textWriter;
							
							DataProvider.buildReportData(mCursor, mTitle.toString(), textWriter);
						}
					} catch (Exception e) {
						// A failed write removes the output file together with the page cache, so
						// a partly written file is never read back as valid progress.
						IOUtilities.safeDeleteFile(cacheFile);
						IOUtilities.safeDeleteFile(BibleStatic.getFileCachePath(activity, PLAN_PREFIX, currentPlan, null));
					} finally {
						IOUtilities.closeStream(closeable);
						
						// Start the pending share if any
						notifyTaskResults();
					}
				}
			}
		}
		
	    /**
	     * After the thread loop completed, this method schedules the
	     * share request on the fragment bound activity.
	     */
	    private void notifyTaskResults () {
	    	// The share runs only after the report file is written. The flag is cleared even when
	    	// the activity is gone, so the next pass goes back to plain saving.
	    	if (mSharing) {
		    	final FragmentActivity activity = getActivity();
		    	
		    	if ((activity != null) && !activity.isFinishing()) {
		    		// Get the cached file
		    		final File logFile = BibleStatic.getFileCachePath(activity, PLAN_SHARE, EMPTY, null);	    		
		    		// The report is passed as a content URI through DataProvider using the file
		    		// name, not as a file path.
		    		final Uri shareUri = DataProvider.STUDY_CONTENT_URI.buildUpon().appendQueryParameter("file", logFile.getName()).build();
		    		final String shareTitle = mTitle.toString();
		    		
		    		// Request share to run on the UI thread
		    		UINavigationUtils.runInUIThread(activity, new Runnable() {
		    			@Override
		    			public void run () {
							try {
					    		// Share the plan report
								ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
								
								builder.setType("text/html")
									.setSubject(shareTitle)
									.setStream(shareUri)
									.setChooserTitle(R.string.label_share_cmd)
									.startChooser();
							} catch (Exception e) {
								LogUtils.LOGE(LOG_TAG, "Failed to share content:" + e.getMessage());
							}
		    			}
		    		});
		    	}
	    		
	    		mSharing = false;
	    	}
	    }

		/**
		 * Schedule saving the plan progress on the worker thread
		 */
		public void scheduleSave(FragmentActivity activity, CharSequence currentTitle) {
			synchronized (mLock) {
				if (mCursor != null) {
					try {
						// Set the current plan title
						mTitle = currentTitle;
						
						// Note we are saving here
						mSharing = false;
						if (activity != null) mAppContext = activity.getApplicationContext();
						
						// Restart the loop from the worker thread
						restart ();
					} catch (Exception e) {
						LogUtils.LOGE(LOG_TAG, "Failed to save content:" + e.getMessage());
					}
				}
			}
		}

		/**
		 * Share the plan data in a text format
		 */
		public void scheduleShare(FragmentActivity activity, CharSequence currentTitle) {
			synchronized (mLock) {
				if (mCursor != null) {
					try {
						// Set the current plan title
						mTitle = currentTitle;
						
						// Note we are sharing data
						mSharing = true;
						
						// Restart the loop from the worker thread
						restart ();
					} catch (Exception e) {
						LogUtils.LOGE(LOG_TAG, "Failed to share content:" + e.getMessage());
					}
				}
			}
		}
		
		public void setTitle(CharSequence planTitle) {
			// A null or empty title is stored as EMPTY, so getTitle never has to handle null for a
			// title set here.
			mTitle = (TextUtils.isEmpty(planTitle)) ? EMPTY : planTitle;
		}
    }
}
