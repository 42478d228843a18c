/*
 * Runs a Bible text search screen: it collects a query, two match options and a book range, starts
 * a background search task, and lists the results that the task stores in the "SearchPrefs" shared
 * preferences. onCreate wires the controls and fills the range spinner, onStart restores the last
 * query once and builds the result adapter, and searchString turns the spinner position into a
 * begin and end book before starting the task. The task reports back through mHandler on the UI
 * thread, which updates the progress text, rebuilds the adapter from preferences or closes the
 * progress dialog. Clicking a result writes its passage into "LookupPrefs", sets the activity
 * result and finishes.
 */
package com.Evsalix.LiveBible;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Evsalix.LiveBible.ui.ReminderDialogFragment;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.StringAccentRemover;
import com.Evsalix.LiveBible.util.UIUtils;

import java.util.ArrayList;

/**
 * Implements the item click listener itself so the result ListView can call onItemClick on this
 * activity directly.
 */
public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = "SearchActivity";

	// criteria for the search range selection
	private static final int OPT_WHOLE_BIBLE = 0;
	private static final int OPT_OLD_TESTAMENT = 1;
	private static final int OPT_NEW_TESTAMENT = 2;
	/**
	 * Spinner positions: the first three are fixed ranges, and every position from
	 * OPT_BOOK_SELECTION upward is a single book, shifted by three.
	 */
	private static final int OPT_BOOK_SELECTION = 3;

	/**
	 * Keys in "SearchPrefs", except PROP_PROGRESS, which is read from the data bundle of a handler
	 * message.
	 */
	private final String PROP_PROGRESS = "pmsg";    // progress message property
	private final String PROP_TEXT = "text";        // search text
	private final String PROP_EXACT = "exact";      // exact match option
	private final String PROP_ALLWORDS = "words";   // all words option
	private final String PROP_SELECTION = "criteria"; // search criteria

	/**
	 * Extra key in the result intent that holds the raw text of the clicked result.
	 */
	public final static String DATA_RETURN = "return";

	private ImageButton btnSearch;
	private EditText txtSearch;
	private ImageButton btnClear;
	private Spinner ctlSelection;
	private CheckBox btnExact;
	private CheckBox btnAllWords;

	private int curLanguage;    // current language
	private int curVersion;     // current version
	private int curBookType;    // current book type
	private int curSelection;   // selected search range
	private SearchResultAdapter mAdapter;
	private ListView mListView; // list of found verses
	/**
	 * Inclusive book range handed to the search task; for a single book both fields point to the
	 * same object.
	 */
	private BookProperty mBegin;
	private BookProperty mEnd;
	private SearchBaseTask mSearchTask;
	private ProgressDialog mProgressDialog;

	/*
	 * Initialize user interface elements
	 */
	private void InitControls() {

		// Language and version come from the lookup preferences, falling back to BookUtils
		// defaults when nothing is saved.
		SharedPreferences lookupPrefs = getSharedPreferences("LookupPrefs", 0);
		curLanguage = lookupPrefs.getInt("language", BookUtils.getDefaultLanguage());
		curVersion = lookupPrefs.getInt("version", BookUtils.getDefaultVersion(this, curLanguage));
		final String[] bookList = getResources().getStringArray(R.array.array_booklist);
		curBookType = BookUtils.getVersionType(curLanguage, curVersion);

		ArrayList<String> bookSelectionList = new ArrayList<>();
		bookSelectionList.add(getString(R.string.label_whole_bible));
		bookSelectionList.add(getString(R.string.label_old_testament));
		bookSelectionList.add(getString(R.string.label_new_testament));

		// Builds the book entries after the three fixed ones. Type 0 lists every book; any other
		// type skips apocrypha, type 1 keeps the rest, type 2 keeps indices up to 45 and type 3
		// keeps indices from 46. For example, with type 3 the book at index 10 is left out.
		// Spinner positions can then drift from bookList indices, which is why searchString maps
		// them back.
		for (int i = 0; i < bookList.length; i++) {
			String bookname;
			if (curBookType == 0) {
				bookname = bookList[i];
			} else {
				if (BookUtils.isApocrypha(i)) {
					continue;
				}
				if (curBookType == 1 || (curBookType == 3 && i >= 46) || (curBookType == 2 && i <= 45)) {
					bookname = bookList[i];
				} else {
					continue;
				}
			}
			bookSelectionList.add(bookname);
		}

		// bind book selection list from arrays.xml
		ArrayAdapter<String> selectionAdapter = new ArrayAdapter<>(this,
				R.layout.simple_spinner, R.id.spinner_text, bookSelectionList
		);
		// Must run before loadPreferences, which clamps the saved selection against this adapter's
		// count.
		ctlSelection.setAdapter(selectionAdapter);

	}

	/**
	 * Sets the task state before cancelling it. The finally block always clears the task and hides
	 * the dialog, even when cancelling throws.
	 */
	private void abortSearch() {
		try {
			if (mSearchTask != null && !mSearchTask.isCancelled()) {
				mSearchTask.setState(SearchBaseTask.STATE_CANCELLED);
				mSearchTask.cancel(true);
			}
		} catch (Exception e) {
			LogUtils.LOGE(LOG_TAG, "Search Cancelled:" + e.getMessage());
		} finally {
			mSearchTask = null;
			showProgress(false, true, 0);
		}
	}

	/*
	 * Create a new instance of search task
	 */
	private SearchBaseTask createSearchTask() {
		// The listed language codes get a plain SearchBaseTask, and every other language gets a
		// SearchTextTask. Both take the same range and version.
		switch (curLanguage) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 15:
				return new SearchBaseTask(this, curLanguage, curVersion, mBegin, mEnd);
			default:
				return new SearchTextTask(this, curLanguage, curVersion, mBegin, mEnd);
		}
	}

	private void hideKeyboard() {
		// Hide soft keyboard, if visible
		View view = getCurrentFocus();
		if (view != null) {
			UIUtils.hideSoftInput(this, view);
		}
	}
	
	/**
	 * Restores the last query and options. Exact match is disabled while all-words is checked, the
	 * same as the checkbox listener does. A saved selection past the end of the list, for example
	 * 40 when a version lists fewer books, falls back to 0.
	 */
	private void loadPreferences() {
		
		SharedPreferences prefs = getSharedPreferences("SearchPrefs", 0);
		String text = prefs.getString(PROP_TEXT, "");
		boolean exact = prefs.getBoolean(PROP_EXACT, false);
		boolean words = prefs.getBoolean(PROP_ALLWORDS, false);
		int criteria = prefs.getInt(PROP_SELECTION, 0);

		txtSearch.setText(text);
		btnExact.setChecked(exact);
		btnAllWords.setChecked(words);
		btnExact.setEnabled(!words);		
		
		curSelection = criteria;
		Adapter adapter = ctlSelection.getAdapter();
		if (adapter != null) {
			if (curSelection >= adapter.getCount()) {
				curSelection = 0;
			}
			ctlSelection.setSelection(curSelection);
		}
		
		// load result from preference
		loadSearchResults();
		
	}
		
	/*
	 * Load search results from shared preference and show the adapter
	 */
	private void loadSearchResults() {
		// The adapter reads the result count only in its constructor, so a new adapter is needed
		// each time results change.
		mAdapter = new SearchResultAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Called from onPause, so the current query, options and range survive leaving the screen.
	 */
	private void savePreferences() {

		SharedPreferences.Editor editor = getSharedPreferences("SearchPrefs", 0).edit();
		
		editor.putString(PROP_TEXT, txtSearch.getText().toString());
		editor.putBoolean(PROP_EXACT, btnExact.isChecked());
		editor.putBoolean(PROP_ALLWORDS, btnAllWords.isChecked());
		editor.putInt(PROP_SELECTION, curSelection);
		editor.commit();
		
	}

	/**
	 * Acts only when the text parses as a passage reference. Otherwise the result stays
	 * RESULT_CANCELED, as set in onCreate.
	 */
	private void saveResults(String data) {
		Bundle extras = new Bundle();
		if (NoteProperty.extractPassageReference(this, data, extras)) {
			// save selection to shared preferences
			
			SharedPreferences.Editor editor = getSharedPreferences("LookupPrefs", 0).edit();
			
			editor.putInt("book", extras.getInt("book"));
			editor.putInt("chapter", extras.getInt("chapter"));
			
			// A verse value of 0 means none was parsed, and the stored verse keys are then left as
			// they were.
			int bverse = extras.getInt("bverse", 0);
			int everse = extras.getInt("everse", 0);
			if (bverse > 0) {
				editor.putInt("bverse", bverse);
			}
			if (bverse > 0) {
				editor.putInt("everse", everse);
			}
			editor.putInt("mode", 0);
			editor.putBoolean("reader", true);
			
			editor.commit();
			
			// put the data to intent and return back to handler
			Intent intent = new Intent();
			// The returned extras carry the parsed reference fields plus the raw result text.
			extras.putString(DATA_RETURN, data);
			intent.putExtras(extras);
			
			setResult(RESULT_OK, intent);

		}
	}

	/*
	 * Save search results into preferences
	 */
	private void saveSearchResults() {

		SharedPreferences.Editor editor = getSharedPreferences("SearchPrefs", 0).edit();

		editor.putString(PROP_TEXT, txtSearch.getText().toString());
		editor.putBoolean(PROP_EXACT, btnExact.isChecked());
		editor.putBoolean(PROP_ALLWORDS, btnAllWords.isChecked());
		editor.putInt(PROP_SELECTION, curSelection);
		editor.commit();

	}	

	/**
	 * An empty query clears all of "SearchPrefs", including stored results, and then message 1
	 * writes the current fields back and rebuilds an adapter whose count is 0, leaving an empty
	 * list.
	 */
	private void searchString() {

		boolean exactCase = btnExact.isChecked();
		boolean allWords = btnAllWords.isChecked();
		String searchText = txtSearch.getText().toString().trim();
		
		hideKeyboard();
		
		if (TextUtils.isEmpty(searchText)) {
			SharedPreferences.Editor editor = getSharedPreferences("SearchPrefs", 0).edit();
			editor.clear();
			editor.commit();
			mHandler.sendEmptyMessage(1);
		} else {
			showProgress(true, true, 0);
			// Reads the spinner directly rather than trusting curSelection, and stores the value
			// for the next save.
			int selection = ctlSelection.getSelectedItemPosition();
			curSelection = selection;
			if (selection == OPT_WHOLE_BIBLE) {
				mBegin = BookUtils.getBookProperty(this, 0, false);
				mEnd = BookUtils.getBookProperty(this, 72, false);
			} else if (selection == OPT_OLD_TESTAMENT) {
				mBegin = BookUtils.getBookProperty(this, 0, false);
				mEnd = BookUtils.getBookProperty(this, 45, false);
			} else if (selection == OPT_NEW_TESTAMENT) {
				mBegin = BookUtils.getBookProperty(this, 46, false);
				mEnd = BookUtils.getBookProperty(this, 72, false);
			} else {
				// For example, position 5 becomes 2. With type 0 that is bookList index 2
				// directly; other types go through indexFromUI because the spinner list was
				// filtered.
				selection = selection - OPT_BOOK_SELECTION;
				if (curBookType != 0) selection = BookUtils.indexFromUI(curBookType, selection);
				mBegin = BookUtils.getBookProperty(this, selection, false);
				mEnd = mBegin;
			}

			// If creating or starting the task throws, message 3 hides the dialog that was just
			// shown and clears the task.
			try {
				// remove accents from the search text
				String newText = StringAccentRemover.removeAccents(searchText);
				
				// start the search task
				mSearchTask = createSearchTask();
				mSearchTask.setHandler(mHandler);
				// The task gets the accent-stripped text, while the preferences keep what the user
				// typed.
				mSearchTask.searchText(newText, exactCase, allWords);
				mSearchTask.execute();
			} catch (Exception ignored) {
				mHandler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * The dialog is created once and reused until hidden. The indeterminate flag and the stop
	 * button are applied only at creation, before the dialog is first shown. Hiding cancels the
	 * dialog and drops it, so the next show builds a fresh one.
	 */
	private void showProgress(boolean visible, boolean indeterminate, int progress) {
		if (visible) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this, R.style.AppPopupTheme);
				mProgressDialog.setMessage(getString(R.string.message_wait));
				mProgressDialog.setIndeterminate(indeterminate);
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.label_stop_cmd), mCancelSearchListener);
			}
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			if (!indeterminate)
				mProgressDialog.setProgress(progress);
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		}
	}

	/**
	 * Changes only the task's state. Unlike abortSearch, it neither calls cancel on the task nor
	 * clears mSearchTask.
	 */
	private DialogInterface.OnClickListener mCancelSearchListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			try {
				if (mSearchTask != null) {
					mSearchTask.setState(SearchBaseTask.STATE_CANCELLED);
				}
			} catch (Exception e) {
				LogUtils.LOGE(LOG_TAG, "Search Failed:" + e.getMessage());
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
				case 2: // progress message
					Bundle bundle = msg.getData();
					if (bundle != null) {
						String strmsg = bundle.getString(PROP_PROGRESS);
						if (mProgressDialog != null) {
							mProgressDialog.setMessage(strmsg);
						}
					}
					break;
					
				case 1: // results updated
					saveSearchResults();
					loadSearchResults();
					break;
					
				case 3: // search error or end
					showProgress(false, true, 0);
					// Dropping the finished task keeps a later abortSearch from touching it.
					mSearchTask = null;
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// inflate search layout
		setContentView(R.layout.search_layout);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Activity;

		// setup action bar for going back to the parent activity
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// initialize fields
		curLanguage = -1;
		curVersion = -1;
		curBookType = -1;
		curSelection = -1;
		mAdapter = null;
		mBegin = null;
		mEnd = null;
		mSearchTask = null;
		mProgressDialog = null;
		
		btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		ctlSelection = (Spinner) findViewById(R.id.ctlSelection);
		btnExact = (CheckBox) findViewById(R.id.btnExact);
		btnAllWords = (CheckBox) findViewById(R.id.btnAllWords);
		
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		
		// Keeps exact match unavailable while all-words is checked.
		btnAllWords.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnExact.setEnabled(!isChecked);
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchString();
			}
		});
		
		// Hardware Enter or Search keys and the soft keyboard's search action both start a search
		// and consume the event.
		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
					searchString();
					return true;
				}
				return false;
			}
		});
		
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchString();
					return true;
				}
				return false;
			}
		});
		
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtSearch.setText("");
			}
		});

		// Tracks the spinner so that savePreferences in onPause stores the latest range even
		// without a search.
		ctlSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				curSelection = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		InitControls();

		// set the result to CANCELED until a result is selected
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onDestroy() {
		// Stops the task and hides the dialog before clearing pending handler messages, so no late
		// message reaches a destroyed activity.
		abortSearch();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter != null) {
			// Positions come from the list and are below the adapter count, so getItem returns a
			// NoteProperty here rather than null.
			NoteProperty prop = (NoteProperty) mAdapter.getItem(position);
			saveResults(prop.toString());
			// The visited flag is written to preferences before finishing, so the row shows as
			// visited next time.
			mAdapter.markVisited(position);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		// Up either rebuilds the parent task or returns to the existing parent, as NavUtils
		// decides.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			NavUtils.navigateUpFromSameTask(this);
		} else {
			NavUtils.navigateUpTo(this, upIntent);
		}
		return true;
	}

	@Override
	protected void onPause() {
		savePreferences();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The adapter is null only on the first start after onCreate, so preferences are restored
		// once per instance and later starts keep the current screen. A missing database file
		// triggers the reminder only when reminderThis allows the "sremind" key.
		if (mAdapter == null) {
			loadPreferences();
			String dbname = new LookupProperty(this, curLanguage, curVersion, 0, 0, 0).getDbFilename();
			// remind the user that search is limited when the database file is missing
			if (!IOUtilities.fileExists(dbname)) {
				if (ReminderDialogFragment.reminderThis(this, "sremind")) {
					ReminderDialogFragment.showReminder(this, null, getString(R.string.search_islimited), "sremind", null);
				}
			}
		}
	}

	/*
	 * ==============================================================
	 * 								ADAPTER
	 * ==============================================================	
	 */	

	/*
	 * Helper class to display search result list
	 */
	private static class SearchResultAdapter extends BaseAdapter {

		/**
		 * Caches the two row TextViews on a recycled view so getView skips findViewById.
		 */
		static class ResultRowHolder {
			TextView titleView;
			TextView descView;
		}

		/**
		 * Rows are not kept in memory: each position reads its own keys ("data", "title", "desc"
		 * and "visit" followed by the index), and the count is stored under "results".
		 */
		private SharedPreferences prefs;
		private final String resultsKey = "results";
		private int resultCount;
		
		public SearchResultAdapter(Context context) {		
			prefs = context.getSharedPreferences("SearchPrefs", 0);
			resultCount = prefs.getInt(resultsKey, 0);
		}
		
		public void markVisited(int position) {
			// Ignores positions past the stored count.
			if (resultCount > position) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("visit" + position, true);
				editor.commit();
				notifyDataSetChanged();
			}
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return resultCount;
		}

		@Override
		public Object getItem(int position) {
			if (resultCount > position) {
				String fulltext = prefs.getString("data" + position, "");
				String title = prefs.getString("title" + position, "");
				String desc = prefs.getString("desc" + position, "");
				return new NoteProperty(fulltext, title, desc);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResultRowHolder holder;
			Context ctx = parent.getContext();
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				convertView = inflater.inflate(R.layout.resultlist_title, parent, false /* attachToRoot */);
				holder = new ResultRowHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.refId);
				holder.descView = (TextView) convertView.findViewById(R.id.refDesc);
		        convertView.setTag(holder);
			} else {
				holder = (ResultRowHolder) convertView.getTag();
			}
			String title = prefs.getString("title" + position, "");
			String desc = prefs.getString("desc" + position, "");
			boolean visited = prefs.getBoolean("visit" + position, false);
			holder.titleView.setText(title);
			holder.descView.setText(desc);
			if (visited) {
				// Clearing the background matters because a recycled view may still carry the
				// visited drawable from another row.
				convertView.setBackgroundResource(R.drawable.search_visited_background);
			} else {
				convertView.setBackgroundDrawable(null);
			}
			return convertView;
		}	
	}
}
