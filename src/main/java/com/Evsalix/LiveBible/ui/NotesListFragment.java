/*
 * Shows the user's saved notes or bookmarks in a list that is filled from the notes content
 * provider through a cursor loader, with a full-text filter and a chosen sort order. Every change
 * of view type, sort or search text restarts the same loader, and each loaded cursor is wrapped in
 * a fresh adapter. A tap on a row selects it and opens a contextual action mode that carries that
 * row's note in its tag, so the open, edit, remove and share commands act on it. Editing goes
 * through a note dialog or a title-only dialog, and deleting asks for confirmation; both write to
 * the provider and then reload the list. The view type and sort key are kept in instance state and
 * in the "LookupPrefs" preferences.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.BibleStatic;
import com.Evsalix.LiveBible.BookProperty;
import com.Evsalix.LiveBible.BookUtils;
import com.Evsalix.LiveBible.DataProvider;
import com.Evsalix.LiveBible.NoteProperty;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.SharedPreferencesCompat;
import com.Evsalix.LiveBible.util.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NotesListFragment extends ListFragment implements ISearchFilter, AdapterView.OnItemLongClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Tag under which the note editor dialog is shown, so it can be found again when this fragment
	 * is destroyed.
	 */
	private final static String TAG_NOTE_EDIT = "noteEdit";

	/**
	 * TYPE_NOTES selects rows whose type column is 1 or 2, and TYPE_BOOKMARKS selects rows of type
	 * 3 (see the selection built when the loader is created).
	 */
	public static final int TYPE_NOTES = 0;
	public static final int TYPE_BOOKMARKS = 1;
	public static final int MSG_OPEN = 0x200;
	public static final int IMAGE_NORMAL = 0;
	public static final int IMAGE_SELECTED = 1;
	/**
	 * Caches the three text views of a row so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView refIdView;
		TextView titleView;
		TextView dateView;
	}
	/**
	 * Adapter over the loader's cursor that turns the row at a list position into a NoteProperty
	 * on demand, without copying the cursor into a list.
	 */
	private static class NoteCursorAdapter extends BaseAdapter {
		/**
		 * A note whose book equals this marker is drawn with a bold italic serif title and an
		 * empty reference label.
		 */
		public static final String NEW_NOTE_MARKER = "_@NewNote_";
		ArrayList<BookProperty> bookList;
		private Cursor cursor;
		/**
		 * Row the cursor is believed to be on, used to choose the cheapest move in getNoteAt.
		 */
		private int cursorPosition = 0;
		
		public NoteCursorAdapter(int viewType, Cursor cursor) {
			this.cursor = cursor;
			if (cursor != null) {
				this.cursor.moveToFirst();
			}
		}
		
		/**
		 * Moves the cursor to the requested row and builds a NoteProperty from columns 0 to 5,
		 * read as id, verse, type, date, title and text. From row 4, a request for 5 uses
		 * moveToNext, a request for 3 uses moveToPrevious, and a request for 9 jumps with
		 * moveToPosition. It returns null for a missing cursor, an out-of-range position or a
		 * failed move.
		 */
		NoteProperty getNoteAt(int position) {
			if (cursor == null)
				return null;
			// this call treat cursor as rewind
			if (position == 0) {
				// Position 0 always rewinds and resets the cached row, which brings the cache back
				// in line with the cursor at the start of each pass over the list. On an empty
				// cursor the range check below then returns null.
				cursor.moveToFirst();
				cursorPosition = 0;
			}
			
			if (position < 0 || position >= getCount())
				return null;

			boolean bRet = (cursorPosition == position);
			if (cursorPosition != position) {
				if (cursorPosition + 1 == position)
					bRet = cursor.moveToNext();
				else if (cursorPosition - 1 == position)
					bRet = cursor.moveToPrevious();
				else
					bRet = cursor.moveToPosition(position);
			}
			
			if (!bRet)
				return null;

			NoteProperty noteProperty = null;
			final int id = cursor.getInt(0);
			final String verse = cursor.getString(1);
			final int type = cursor.getInt(2);
			final int noteDate = cursor.getInt(3);
			final String title = cursor.getString(4);
			final String text = cursor.getString(5);
			noteProperty = new NoteProperty(verse, title, text);
			noteProperty.setID(id);
			noteProperty.setType(type);
			noteProperty.setDate(noteDate);
			// The cached row is updated only after a successful read, so a failed move leaves the
			// previous value in place.
			cursorPosition = position;
			return noteProperty;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		/**
		 * Only drops the adapter's reference, after which getCount reports 0; closing the cursor
		 * is left to the loader that owns it.
		 */
		public void clearCursor() {
			if (cursor != null) {
				cursor = null;
			}
		}
		
		@Override
		public int getCount() {	
			return (cursor != null ? cursor.getCount() : 0);
		}

		@Override
		public Object getItem(int position) {
			return getNoteAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows that cannot be read report id 0.
			NoteProperty note = getNoteAt(position); 
			return (note == null) ? 0 : note.getID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = parent.getContext();
	
			final NoteProperty note = getNoteAt(position);

			ViewHolder holder;
			if (convertView == null) {

				// The book table is loaded lazily, the first time a row view has to be inflated,
				// and is then reused for every later row.
				if (bookList == null)
					bookList = BookUtils.getBookProperties(context, 0, 72, 0, true);

				final LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.notelist_layout, parent, false);

				holder = new ViewHolder();
				holder.refIdView = (TextView) convertView.findViewById(R.id.refId);
				holder.titleView = (TextView) convertView.findViewById(R.id.refTitle);
				holder.dateView = (TextView) convertView.findViewById(R.id.refDate);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Notes whose book is "user" (created by addNote) or the new-note marker have no Bible
			// reference, so the reference label is left empty.
			if (note.getBook().equals("user") || note.getBook().equals(NEW_NOTE_MARKER)) {
				holder.refIdView.setText("");
				if (note.getBook().equals(NEW_NOTE_MARKER))
					holder.titleView.setTypeface(Typeface.create("serif", Typeface.BOLD_ITALIC));
				else
					holder.titleView.setTypeface(Typeface.DEFAULT);
			} else {
				// search book entity
				BookProperty book = null;
				String name = note.toString();
				for (BookProperty b : bookList) {
					// Takes the first book whose name starts with the note's book code. If none
					// matches, the label falls back to the note's own string form.
					if (b.getName().startsWith(note.getBook())) {
						book = b;
						break;
					}
				}
				
				if (book != null) {
					StringBuffer buff = null;					
					// A begin verse of 0 means the note covers a whole chapter. For example,
					// chapter 3 with verses 16 to 18 gives "FULLNAME 3:16-18", chapter 3 with
					// begin verse 16 and no larger end gives "FULLNAME 3:16", and begin verse 0
					// gives "FULLNAME 3", each upper-cased.
					if (note.getBegVerse() == 0) {
						buff = new StringBuffer(book.getFullName());
						buff.append(" ").append(note.getChapter());
					} else {
						if (note.getEndVerse() > note.getBegVerse()) {
							buff = new StringBuffer(book.getFullName());
							buff.append(" ").append(note.getChapter());
							buff.append(":");
							buff.append(note.getBegVerse());
							buff.append("-").append(note.getEndVerse());
						} else {
							buff = new StringBuffer(book.getFullName());
							buff.append(" ").append(note.getChapter());
							buff.append(":");
							buff.append(note.getBegVerse());
						}
					}

					name = buff.toString().toUpperCase(Locale.ENGLISH);					
				}

				// Every ":0" in the label is removed, which strips zero verse parts from the
				// fallback form.
				holder.refIdView.setText(name.replace(":0", ""));
				holder.titleView.setTypeface(Typeface.DEFAULT);
			}
			
			// The stored date is in seconds, so it is multiplied by 1000 to get the milliseconds
			// that DateUtils expects.
			holder.dateView.setText(DateUtils.formatDateTime(context, 1000L * (long) note.getDate(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));

			holder.titleView.setText(note.getTitle());
			return convertView;
		}
	}

	/**
	 * Which subset is listed; it decides the type selection used by the loader.
	 */
	int mViewType = TYPE_NOTES;
	/**
	 * Sort column for the loader: "date", "title", "ref", or empty for newest first.
	 */
	String mSelectBy = null;
	/**
	 * Full-text search string, or null when there is no filter.
	 */
	String mTextFilter = null;
	NoteCursorAdapter mAdapter;
	ListView mListView = null;
	ActionMode mActionMode = null;
	/**
	 * Row picked by the last tap. It is handed to the action mode as its tag and cleared when that
	 * mode ends.
	 */
	ListViewDataHolder mListViewData = null;
	FloatingActionButton mfabAdd;
	
	private View.OnClickListener mViewCommand = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			switch (id) {
			case R.id.fab_add:
				addNote();
				break;
			default:
				break;
			}
			
		}
	};
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(
				ActionMode mode, MenuItem item) {
			NotesListFragment.this.runActionCommand(mode, item);
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// startActionMode stores the tapped row in the mode's tag here, before getActionData
			// reads it, because the caller can only tag the mode after startSupportActionMode
			// returns.
			startActionMode(mode);
			
			final FragmentActivity activity = getActivity();
			activity.getMenuInflater().inflate(R.menu.notes_list_menu, menu);
			NoteProperty note = getActionData(mode);
			note.getType();
			// Type 3 rows (bookmarks) cannot be shared, and type 2 rows get no open command.
			if (note.getType() == 3)
				menu.removeItem(R.id.share_cmd);
			if (note.getType() == 2)
				menu.removeItem(R.id.open_cmd);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			destroyActionMode(mode);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	};
	
	/**
	 * The action mode is started through the activity, so the host must be an AppCompatActivity.
	 */
	ActionMode activityLaunchActionMode() {
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		return activity.startSupportActionMode(mActionModeCallback);
	}
	
	/**
	 * Ends any open action mode, since its row belongs to the old list, then reloads and rebuilds
	 * the options menu so onPrepareOptionsMenu hides the item for the current type.
	 */
	public void changeViewType(int viewType) {
		closeActionMode();
		mViewType = viewType;
		
		refreshListAdapter();
		getActivity().supportInvalidateOptionsMenu();		
	}
	
	void closeActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * Clears both the mode's tag and the fragment's references, so a later command cannot act on a
	 * row from a finished mode.
	 */
	void destroyActionMode(ActionMode mode) {
		mode.setTag(null);
		mActionMode = null;
		mListViewData = null;
	}

	NoteProperty getActionData(ActionMode mode) {
		NoteProperty note = null;
		ListViewDataHolder holder = (ListViewDataHolder)mode.getTag();
		if (holder != null)
			note = (NoteProperty)holder.getData();
		return note;
	}

	/**
	 * Returns the list item id of the tagged row, or 0 when the mode carries no row.
	 */
	long getActionItem(ActionMode mode) {
		ListViewDataHolder holder = (ListViewDataHolder)mode.getTag();
		return (holder != null) ? holder.getId() : 0;
	}

	@Override
	public String getFilterText() {
		return mTextFilter;
	}
	
	public String getTextFilter() {
		return mTextFilter;
	}

	public int getViewType() {
		return mViewType;
	}
	
	/**
	 * Pops the back stack before posting MSG_OPEN with the note's reference to the host's handler.
	 * Nothing happens when the host does not implement IActivityHandler.
	 */
	private void gotoNote(NoteProperty note) {
		if (note == null)
			return;
		FragmentActivity activity = getActivity();
		if (activity instanceof IActivityHandler) {
			IActivityHandler ah = (IActivityHandler)activity;
			Handler handler = ah.getHandler();
			activity.getSupportFragmentManager().popBackStack();
			
			NoteProperty.notifyPassageReference(activity, MSG_OPEN, handler, note.toString());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = getListView();
		final Activity activity = getActivity();
		
		setEmptyText(activity.getString(R.string.label_empty_list));
		
		// set before starting loader
		setListShown(false);
		setHasOptionsMenu(true);
		
		String selectBy;
		// Restored state takes priority; otherwise the saved preferences are used, with notes and
		// date order as defaults.
		if (savedInstanceState != null) {
			mViewType = savedInstanceState.getInt("ntype");
			selectBy = savedInstanceState.getString("nfilter");
		} else {
			SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
			mViewType = prefs.getInt("ntype", TYPE_NOTES);
			selectBy = prefs.getString("nfilter", "date");
		}
		mSelectBy = selectBy;

		mListView.setCacheColorHint(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemLongClickListener(this);	
		mfabAdd = (FloatingActionButton)getView().findViewById(R.id.fab_add);
		mfabAdd.setOnClickListener(mViewCommand);
		
		// Loader id 3 must match the id restarted in refreshListAdapter.
		getLoaderManager().initLoader(3, null, this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 258 is the same request code as the 0x102 passed to setTargetFragment for the note
		// dialog.
		if (resultCode == Activity.RESULT_OK && requestCode == 258) {
			// data may carry a note reference to open
			if (data != null && data.hasExtra("return")) {
				String note = data.getStringExtra("return");
				NoteProperty notex = new NoteProperty(note, null, null);
				gotoNote(notex);
				return;
			}
			// no result returned
			refreshListAdapter();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Example: the filter "God's" in the notes view gives the selection (Notes MATCH 'God''s')
		// AND (type LIKE '1' OR type LIKE '2').
		StringBuffer where = new StringBuffer();
		
		if (!TextUtils.isEmpty(mTextFilter)) {
			// quotes are doubled so the filter stays inside the SQL literal
			where.append("(").append("Notes").append(" MATCH '")
				.append(mTextFilter.replace("'", "''")).append("') AND ");
		}
		
		if (mViewType == TYPE_NOTES)
			where.append("(") 
				.append("type")
				.append(" LIKE ").append("'").append("1").append("'")
				.append(" OR ")
				.append("type")
				.append(" LIKE ").append("'").append("2").append("'")
				.append(")");
		else
			where.append("(")
				.append("type")
				.append(" LIKE ")
				.append("'").append("3").append("'")
				.append(")");

		// Builds the ORDER BY clause: "date" stays "date", "title" becomes "title,date", and an
		// empty key becomes "date DESC".
		StringBuffer sort = new StringBuffer(mSelectBy);
		if (TextUtils.isEmpty(mSelectBy)) {
			sort.append("date DESC");
		} else if (!"date".equals(mSelectBy)){
			sort.append(",").append("date");
		}

		return new CursorLoader(getActivity(),
				DataProvider.NOTES_CONTENT_URI,
				null,
				where.toString(),
				null,
				sort.toString());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.notemenu, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The ListFragment's default list view is placed inside the list_wrapper container of this
		// fragment's own layout, which also holds the add button looked up in onActivityCreated.
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.noteslist_fragment, null);
		ViewGroup listContainer = (ViewGroup)root.findViewById(R.id.list_wrapper);
		View view = super.onCreateView(inflater, root, savedInstanceState);		
		listContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		
		return root;
	}
	
	@Override
	public void onDestroy() {
		// Detaches the editor dialog, if one is showing, from this fragment so it no longer
		// reports back here, then drops the adapter and its cursor.
		mfabAdd.setOnClickListener(null);

		suspendNotifyEditor();
		releaseAdapter();

		super.onDestroy();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position,
			long id) {
		// A long press acts at once, with no action mode: type 2 rows open the editor, and every
		// other type navigates to the passage.
		NoteProperty noteProperty = (NoteProperty)getListAdapter().getItem(position);
		if (noteProperty != null) {
			closeActionMode();
			if (noteProperty.getType() == 2) {
				viewNote(noteProperty);
			} else {
				gotoNote(noteProperty);
			}
		}
		return noteProperty != null;
	}
			
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A single tap selects the row and starts the action mode for it. The holder must be set
		// before the mode is launched because the mode's create callback copies it into the tag.
		super.onListItemClick(l, v, position, id);
		NoteProperty noteProperty = (NoteProperty)getListAdapter().getItem(position);
		if (noteProperty != null) {
			closeActionMode();
			if (v instanceof Checkable) {
				((Checkable)v).setChecked(true);
			}
			mListViewData = new ListViewDataHolder(position, id, noteProperty);
			ActionMode mode = activityLaunchActionMode();
			mode.setTag(mListViewData);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// clean up cursor from old loader
		if (mAdapter != null) {
			// The old adapter gives up its cursor before a new adapter is built around the fresh
			// one.
			mAdapter.clearCursor();
		}
		// assign this new loader
		mAdapter = new NoteCursorAdapter(mViewType, cursor);
		setListAdapter(mAdapter);

		// The list fades in only when the fragment is resumed and is shown without animation
		// otherwise.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		releaseAdapter();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case R.id.item_add:
			addNote();
			break;
		case R.id.item_filter_date:
			// Each sort choice falls through to the shared reload and preference save after the
			// switch.
			mSelectBy = "date";
			break;
		case R.id.item_filter_recent:
			mSelectBy = "";
			break;
		case R.id.item_filter_title:
			mSelectBy = "title";
			break;
		case R.id.item_filter_verse:
			mSelectBy = "ref";
			break;
		case R.id.item_filter_notes:
			changeViewType(NotesListFragment.TYPE_NOTES);
			break;
		case R.id.item_filter_bookmarks:
			changeViewType(NotesListFragment.TYPE_BOOKMARKS);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		refreshListAdapter();
		saveFilterConfig();
		return true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only the option that switches to the other type stays in the menu.
		if (mViewType == TYPE_NOTES)
			menu.removeItem(R.id.item_filter_notes);
		if (mViewType == TYPE_BOOKMARKS)
			menu.removeItem(R.id.item_filter_bookmarks);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("ntype", mViewType);
		outState.putString("nfilter", mSelectBy);
	}
	
	@Override
	public boolean onSearchSubmit(String query) {
		// Returns early when the query would leave the filter unchanged: both empty, or equal to
		// the current filter.
		if (TextUtils.isEmpty(query)
			&& TextUtils.isEmpty(mTextFilter))
			return true;
		
		if (!TextUtils.isEmpty(mTextFilter)
			&& mTextFilter.equals(query))
			return true;
		
		mTextFilter = query;
		if (TextUtils.isEmpty(query))
			mTextFilter = null;
	
		// While the fragment is not resumed, the new filter is only stored and is applied by the
		// next loader creation.
		if (isResumed()) {
			setTextFilter(mTextFilter);
		}
		
		return true;
	}

	@Override
	public void onStop() {
		closeActionMode();
		super.onStop();
	}

	private void refreshListAdapter() {
		// Hides the list until onLoadFinished shows it again with the new cursor.
		setListShown(false);
		getLoaderManager().restartLoader(3, null, this);
	}

	private void releaseAdapter() {
		setListAdapter(null);
		if (mAdapter != null) {
			mAdapter.clearCursor();
			mAdapter = null;
		}
	}

	private void removeNote(NoteProperty note) {
		if (note == null) {
			return;
		}
		final Activity activity = getActivity();
		// Deletes only after confirmation, using the note's id appended to the notes URI, then
		// reloads and marks the activity's result as OK.
		UIUtils.showViewDialog(activity,
				0,
				R.string.title_remove_note, null,
				R.string.label_yes_cmd,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						long noteId = note.getID();
						Uri uri = DataProvider.NOTES_CONTENT_URI.buildUpon().appendPath(String.valueOf(noteId)).build();
						activity.getContentResolver().delete(uri, null, null);
						refreshListAdapter();
						Intent returnData = new Intent();
						activity.setResult(Activity.RESULT_OK, returnData);
					}},
					R.string.label_no_cmd, null);
	}

	private void saveFavorite(NoteProperty note) {
		if (note == null) {
			return;
		}		
		Activity activity = getActivity();
		String[] resql = activity.getResources().getStringArray(R.array.array_bookquery);
		String reference = note.toString();
		int i = 0;
		for (i = 0; i < resql.length; i++) {
			if (resql[i].startsWith(note.getBook())) {
				break;
			}
		}
		if (i >= 0 && i < resql.length) {
			String[] book = activity.getResources().getStringArray(R.array.array_booklist_val);
			StringBuffer ref = new StringBuffer(book[i]);
			ref.append(" ");
			if (note.getBegVerse() == 0) {
				ref.append(note.getChapter());
			} else {
				ref.append(note.getChapter());
				ref.append(":");
				ref.append(note.getBegVerse());
			}
			reference = ref.toString();
		}
		BibleStatic.saveUserProvider(activity, reference, note.getDescription());
	}

	private void addNote() {
		FragmentActivity activity = getActivity();

		// configure arguments with current date
		Calendar now = Calendar.getInstance();
		// The new note's verse is "user" followed by date and time digits; the "user" book makes
		// the list show it without a reference label.
		String verse = String.format(Locale.ENGLISH, "%s %02d%02d%04d:%02d%02d%02d",
				"user",
				now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.YEAR),
				now.get(Calendar.HOUR_OF_DAY) + 1,
				now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND));

		Bundle args = new Bundle();
		args.putBoolean("is_dialog", true);
		// Mode 0 opens the dialog for a new, empty note, while viewNote passes mode 1 with the
		// existing values.
		args.putInt("mode", 0);
		args.putString("verse", verse);
		args.putString("title", "");
		args.putString("text", "");

		NoteDialogFragment dlg = new NoteDialogFragment();
		dlg.setArguments(args);
		dlg.setTargetFragment(this, 0x102);
		UIUtils.showDialogFragment(activity, dlg, TAG_NOTE_EDIT);
	}

	private void viewNote(NoteProperty note) {
		if (note == null) {
			return;
		}
		FragmentActivity activity = getActivity();

		// Types 1 and 2 open the full note dialog, type 3 opens a dialog that edits only the
		// title, and any other type does nothing.
		switch (note.getType()) {
		case 1:
		case 2:
			Bundle args = new Bundle();
			args.putBoolean("is_dialog", true);
			args.putInt("mode", 1);
			args.putString("verse", note.toString());
			args.putString("title", note.getTitle());
			args.putString("text", note.getDescription());
			NoteDialogFragment dlg = new NoteDialogFragment();
			dlg.setArguments(args);
			dlg.setTargetFragment(this, 0x102);
			UIUtils.showDialogFragment(activity, dlg, TAG_NOTE_EDIT);
			break;

		case 3:
			// this is bookmark, edit title 
			final LayoutInflater inflater = activity.getLayoutInflater();
			final View view = inflater.inflate(R.layout.simple_editor_layout, null, false);
			final EditText titleEdit = (EditText)view.findViewById(R.id.noteTitle);
			titleEdit.setText(note.getTitle());

			UIUtils.showViewDialog(activity,
					0,
					R.string.title_note_editor,
					view,
					R.string.label_save_cmd, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							note.setTitle(titleEdit.getText().toString());

							ContentValues values = new ContentValues();
							values.put("title", note.getTitle());
							long noteId = note.getID();
							Uri uri = DataProvider.NOTES_CONTENT_URI.buildUpon().appendPath(String.valueOf(noteId)).build();
							// Only the title column is written, addressed by the note's id in the
							// URI.
							activity.getContentResolver().update(uri, values, null, null);
							refreshListAdapter();
						}},
						R.string.label_cancel_cmd, null);
			break;
		}
	}

	void runActionCommand(ActionMode mode, MenuItem item) {
		
		NoteProperty note = getActionData(mode);
		final int id = item.getItemId();
		
		switch (id) {
		case R.id.open_cmd:
			gotoNote(note);
			break;
		case R.id.remove_cmd:
			removeNote(note);
			break;
		case R.id.edit_cmd:
			viewNote(note);
			break;
		case R.id.share_cmd:
			shareNote(note);
			break;
		}
		
		// The action mode is closed after every command, whichever item was chosen.
		closeActionMode();
	}

	private void shareNote(NoteProperty note) {
		if (note == null) {
			return;
		}
		
		Activity activity = getActivity();
		ShareCompat.IntentBuilder builder =
				ShareCompat.IntentBuilder.from(activity)
					.setType("text/plain")
					.setSubject(note.getTitle())
					.setText(note.getDescription())
					.setChooserTitle(R.string.label_share_cmd);

		builder.startChooser();
	}

	private void saveFilterConfig() {
		// A "type" sort key is never persisted; any other key is saved together with the view
		// type.
		if ("type".equals(mSelectBy))
			return;

		// save filter configuration
		final SharedPreferences pref = 
				getActivity().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("ntype", mViewType);
		editor.putString("nfilter", mSelectBy);
		SharedPreferencesCompat.apply(editor);
	}

	public void setTextFilter(String filter) {
		closeActionMode();
		mTextFilter = filter;
		refreshListAdapter();
	}
	
	void startActionMode(ActionMode mode) {
		mActionMode = mode;
		mode.setTag(mListViewData);
	}

	void suspendNotifyEditor() {
		final NoteDialogFragment editor =
				(NoteDialogFragment) getFragmentManager()
					.findFragmentByTag(TAG_NOTE_EDIT);
		if (editor != null) {
			// Clearing the target stops the dialog from delivering its result to this destroyed
			// fragment.
			editor.setTargetFragment(null, 0);
		}
	}	
}
