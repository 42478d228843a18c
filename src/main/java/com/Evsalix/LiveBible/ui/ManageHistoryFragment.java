/*
 * Lists the app's stored data files so the user can remove them, and does the deleting on a
 * background task. refreshListAdapter scans the app storage folder and builds one flat list of
 * strings. Rows starting with LANG_MARKER are section headers, and every other row belongs to the
 * nearest header above it. Clicking an entry starts an action mode that carries the row position,
 * and the chosen command copies that position into mLastSelected, or sets it to -1 for erase-all.
 * After a confirm dialog, DeleteHistoryTask reads mArrayList and mLastSelected, deletes on disk
 * and rebuilds the list when it ends or is cancelled.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.BibleStatic;
import com.Evsalix.LiveBible.BibleStorage;
import com.Evsalix.LiveBible.BookUtils;
import com.Evsalix.LiveBible.DataProvider;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.util.AsyncTask;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ManageHistoryFragment extends ListFragment
{
	/**
	 * Steps of DeleteHistoryTask kept in mState; only STATE_CANCELLED is ever tested, by the
	 * delete loops between steps, and that is how the progress dialog's button stops them.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_STOPPED = 2;
	private static final int STATE_CANCELLED = 3;
	/**
	 * Prefix that marks a list string as a section header rather than a deletable entry; it is
	 * stripped before display and before the rest is used as a folder name.
	 */
	private static final String LANG_MARKER = "--";

	private static final String LOG_TAG = "ManageHistoryFragment";

	HistoryAdapter mAdapter;
	/**
	 * Same list object the adapter shows; DeleteHistoryTask indexes it with mLastSelected, so both
	 * must describe the same list.
	 */
	ArrayList<String> mArrayList;

	ActionMode mActionMode = null;
	DeleteHistoryTask mDeleteHistoryTask = null;
	/**
	 * Row chosen for deletion; -1 selects the erase-all branch of DeleteHistoryTask.
	 */
	int mLastSelected = -1;
	/**
	 * Written by setState on the task's worker thread and by the progress dialog's button on the
	 * UI thread.
	 */
	private int mState;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mState = STATE_DONE;
		setEmptyText(getActivity().getString(R.string.label_empty_list));
		// Hidden until refreshListAdapter runs; that scan runs synchronously below, so the list is
		// shown again before this method returns.
		setListShown(false);

		ListView ListView = getListView();
		ListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		refreshListAdapter();
	}

	@Override
	public void onDestroy() {
		// Cancels a running delete before the adapter is released; onCancelled checks isAdded
		// before it refreshes.
		stopPendingTask();
		releaseAdapter();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Any earlier mode is finished first; its destroy callback clears mActionMode, so only one
		// mode and one selected row exist at a time.
		closeActionMode();
		if (v instanceof Checkable) {
			((Checkable)v).setChecked(true);
		}
		mLastSelected = position;
		ActionMode Mode = activityLaunchActionMode();
		// The tag carries the row position to runActionCommand; destroyActionMode clears it when
		// the mode ends.
		Mode.setTag(new ListViewDataHolder(position, id, null));
	}

	ActionMode activityLaunchActionMode() {
		return ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
	}

	void closeActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	void destroyActionMode(ActionMode mode) {
		mode.setTag(null);
		mActionMode = null;
	}

	void doAskForDelete(boolean eraseall) {
		final boolean everything = eraseall;
		UIUtils.showViewDialog(getActivity(),
				eraseall ? R.string.label_removeall_cmd : R.string.label_remove_cmd,
				eraseall ? R.string.title_removeall_data : R.string.title_remove_data,
				null, R.string.label_yes_cmd, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							// Setting -1 before the task starts is what sends doInBackground down
							// the branch that deletes every header's folder instead of one row.
							if (everything) {
								mLastSelected = -1;
							}
							mDeleteHistoryTask = new DeleteHistoryTask();
							mDeleteHistoryTask.execute();
						} catch (Exception e) {
							LogUtils.LOGE(LOG_TAG, "Error: " + e.getMessage());
						}
					}
				}, R.string.label_no_cmd, null);
	}

	Object getActionData(ActionMode mode) {
		Object result = null;
		// Yields null when the mode has no tag, as after destroyActionMode has cleared it.
		ListViewDataHolder h = (ListViewDataHolder)mode.getTag();
		if (h != null) {
			result = h.getData();
		}
		return result;
	}

	long getActionItem(ActionMode mode) {
		long _ID = 0;
		// Yields 0 when the mode has no tag.
		ListViewDataHolder h = (ListViewDataHolder)mode.getTag();
		if (h != null) {
			_ID = h.getId();
		}
		return _ID;
	}

	/**
	 * The entry of folder that the list shows, in whatever case the list shows it.
	 */
	static File findEntry(File folder, String shown) {
		// If nothing matches ignoring case, or the folder cannot be listed, the fallback File is
		// built from the shown text and may not exist; e.g. a folder holding "kjv.db" and shown
		// "KJV.DB" resolves to that folder's kjv.db.
		String[] names = folder.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equalsIgnoreCase(shown)) return new File(folder, names[i]);
		}
		return new File(folder, shown);
	}

	void refreshListAdapter() {
		String pathname = BookUtils.getAppStorage(getActivity());
		ArrayList<String> rbooks =  new ArrayList<>();
		try {
			File base = new File(pathname);
			String items[] = base.list();
			String lang = getString(R.string.label_app_data);

			// Note: aggiunge gli items speciali in testa
			rbooks.add((new StringBuffer(LANG_MARKER).append(lang)).toString());
			// With the header added above, the three fixed files sit at rows 1 to 3 under the
			// app-data header at row 0; doInBackground recognises this section by a header ending
			// with the same label.
			rbooks.add("UserNotes.dat");
			rbooks.add("UserFeeds.dat");
			rbooks.add("History.dat");

			// If the storage folder cannot be listed, items is null and the loop throws; the empty
			// catch keeps the four fixed rows, so the list still shows them.
			for (String item : items) {
				File dir = new File(base, item);
				if (dir.isDirectory()) {
					lang = item.toLowerCase(Locale.ENGLISH);
					// Header text is the folder name lower-cased with its first letter
					// upper-cased, e.g. folder "KJV" shows as "Kjv"; findEntry matches it back
					// ignoring case.
					lang = Character.toUpperCase(lang.charAt(0)) + lang.substring(1);

					String[] files = dir.list();
					// Empty folders are deleted during the scan and get no header.
					if (files.length == 0) {
						dir.delete();
						continue;
					}

					rbooks.add((new StringBuffer(LANG_MARKER).append(lang)).toString());
					for (String xfile : files) {
						// File names are shown upper-cased, so deletion has to look them up
						// ignoring case.
						String ui = xfile.toUpperCase(Locale.ENGLISH);
						rbooks.add(ui);
					}
				}
			}
		} catch (Exception ignored) {

		}
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		mArrayList = rbooks;
		mAdapter = new HistoryAdapter(rbooks);
		setListAdapter(mAdapter);
	}

	void releaseAdapter() {
		// The list is detached before the adapter is released, so the ListView stops using it
		// first.
		setListAdapter(null);
		if (mAdapter != null) {
			mAdapter.release();
			mAdapter = null;
		}
	}

	void runActionCommand(ActionMode mode, MenuItem item) {
		ListViewDataHolder h = (ListViewDataHolder)mode.getTag();
		// The position is read before closeActionMode below, because finishing the mode runs
		// destroyActionMode, which clears the tag.
		mLastSelected = h.getPosition();
		switch (item.getItemId()) {
			case R.id.remove_cmd:
				doAskForDelete(false);
				break;

			case R.id.removeall_cmd:
				doAskForDelete(true);
				break;
		}
		closeActionMode();
	}

	void startActionMode(ActionMode mode) {
		mActionMode = mode;
	}

	private void setState(int state) {
		mState = state;
	}

	void stopPendingTask() {
		try {
			if (mDeleteHistoryTask != null) {
				// A finished task is not cancelled again; the finally clears the reference in
				// every case.
				if (mDeleteHistoryTask.getStatus() != AsyncTask.Status.FINISHED) {
					mDeleteHistoryTask.cancel(true);
				}
			}
		} catch (Exception e) {
			LogUtils.LOGE(LOG_TAG, "Error: " + e.getMessage());
		} finally {
			mDeleteHistoryTask = null;
		}
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			runActionCommand(mode, item);
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			startActionMode(mode);
			getActivity().getMenuInflater().inflate(R.menu.historyview_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			destroyActionMode(mode);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
	};

	private static class HistoryAdapter extends BaseAdapter {
		ArrayList<String> items;
		int paddingNormal = 0;
		/**
		 * Left-edge padding of entry rows: element_2x_padding plus content_padding_normal, loaded
		 * once on the first inflation, with paddingNormal 0 meaning not yet loaded.
		 */
		int paddingIndented = 0;
		int paddingInside = 0;

		public HistoryAdapter(ArrayList<String> items) {
			this.items = items;
		}

		public void release() {

		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled for each row, which is how header
			// rows become unclickable.
			return false;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is the position itself; row text comes from items.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView slot;
			Context context = parent.getContext();

			if (convertView != null) {
				slot = (TextView)convertView;
			} else {
				LayoutInflater inflater = LayoutInflater.from(context);
				slot = (TextView)inflater.inflate(R.layout.history_title, parent, false);
				if (paddingNormal == 0) {
					paddingNormal = context.getResources().getDimensionPixelSize(R.dimen.content_padding_normal);
					paddingIndented = context.getResources().getDimensionPixelSize(R.dimen.element_2x_padding);
					paddingIndented += paddingNormal;
					paddingInside = context.getResources().getDimensionPixelSize(R.dimen.inside_padding);
				}
			}
			String it = items.get(position);
			// Both branches set text appearance and padding, so a recycled view that last showed
			// the other kind of row is fully restyled.
			if (it.startsWith(LANG_MARKER)) {
				int pad = paddingNormal;
				slot.setTextAppearance(context, android.R.style.TextAppearance_Large);
				slot.setPadding(pad, paddingInside, pad, paddingInside);
				it = it.substring(LANG_MARKER.length());
			} else {
				int pad = paddingIndented;
				slot.setTextAppearance(context, android.R.style.TextAppearance_Small);
				slot.setPadding(pad, paddingInside, paddingInside, paddingInside);
			}
			slot.setText(it);
			return slot;
		}

		@Override
		public boolean isEnabled(int position) {
			String it = items.get(position);
			return !it.startsWith(LANG_MARKER);
		}
	}

	private class DeleteHistoryTask extends AsyncTask<Void, String, Void> {

		private ProgressDialog progressDialog;

		@Override
		protected void onProgressUpdate(String... values) {
			// Shows the label built for the item being deleted.
			if (values != null) {
				progressDialog.setMessage(values[0]);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Activity activity = getActivity();
			String basedir = BookUtils.getAppStorage(activity);
			String appdata = activity.getString(R.string.label_app_data);
			String title = activity.getString(R.string.title_progress_wait);

			try {
				setState(STATE_RUNNING);

				// Erase-all: each header row is resolved to a folder under basedir and deleted,
				// and cancel is checked before each row.
				if (mLastSelected < 0) {
					for (String item : mArrayList) {
						if (mState == STATE_CANCELLED) {
							return null;
						} else if (item.startsWith(LANG_MARKER)) {
							// The path is basedir, the header name and "/"; File.getName takes the
							// name back out, so findEntry receives e.g. "Kjv" and matches the
							// folder whatever its case.
							item = String.format(Locale.ENGLISH, "%s%s/", basedir,
									item.substring(LANG_MARKER.length()));
							File dir = findEntry(new File(basedir), new File(item).getName());
							BibleStorage.DeleteDir(dir);
						}
					}
					setState(STATE_DONE);
					return null;
				}

				// Row text of the chosen entry; its section is the nearest header above it.
				String file = mArrayList.get(mLastSelected);
				// The walk starts at the selected row itself, so a name that is repeated in another
				// folder resolves to the header above the row that was chosen.
				int pos = mLastSelected;

				// --pos runs before the read, so with mLastSelected 5 the first row examined is
				// index 4; the walk goes upward to the first header, and with mLastSelected 0 it
				// does not run at all.
				while (pos > 0  &&  mState != STATE_CANCELLED) {
					String dirname = mArrayList.get(--pos);
					if (dirname.startsWith(LANG_MARKER)) {
						if (dirname.endsWith(appdata)) {
							// History.dat is not a file deletion; it clears all bookmarks through
							// BibleStatic.
							if (file.compareTo("History.dat") == 0) {
								BibleStatic.clearAllBookmarks(activity);
							} else {
								// The target path is basedir followed directly by the row text,
								// with no separator added here.
								String target = new StringBuffer(basedir).append(file).toString();
								publishProgress(String.format(Locale.ENGLISH, "%s\n[%s]", title, file));
								(new File(target)).delete();

								// Removing notes also deletes every row at the provider's base URI
								// and the UserNotes.lbb file.
								if (file.compareTo("UserNotes.dat") == 0) {
									activity.getContentResolver().delete(DataProvider.BASE_CONTENT_URI, null, null);

									target = new StringBuffer(basedir).append("UserNotes.lbb").toString();
									(new File(target)).delete();
								}
								if (file.compareTo("UserFeeds.dat") == 0) {
									target = new StringBuffer(basedir).append("UserFeeds.lbb").toString();
									(new File(target)).delete();
								}
							}
						} else {
							// The header and row texts name the folder and file as shown; the
							// entries on disk are found whatever their case.
							file = String.format(Locale.ENGLISH, "%s%s/%s", basedir,
									dirname.substring(LANG_MARKER.length()),
									file);
							// The File built from the formatted path is used only for getName,
							// which yields the row text again for the lookup inside the resolved
							// folder.
							File item = findEntry(findEntry(new File(basedir), dirname.substring(LANG_MARKER.length())),
									new File(file).getName());
							publishProgress(String.format(Locale.ENGLISH, "%s\n[%s]", title, file));
							if (item.isFile()) {
								item.delete();
							} else {
								BibleStorage.DeleteDir(item);
							}
							// Tenta di rimuovere la directory se resta vuota
							dirname = String.format(Locale.ENGLISH, "%s%s/", basedir,
									dirname.substring(LANG_MARKER.length()));
							// The parent is the resolved language folder; it is deleted when it is
							// empty or cannot be listed.
							item = item.getParentFile();
							String[] items = item.list();
							if (items == null || items.length == 0) {
								BibleStorage.DeleteDir(item);
							}
						}
						// Returns at the first header found, so each run deletes at most one
						// entry.
						setState(STATE_DONE);
						return null;
					}
				}
			} catch (Exception e) {
				// Any exception ends the run as STATE_STOPPED; the method still returns normally.
				setState(STATE_STOPPED);
			}
			return null;
		}

		@Override
		protected void onCancelled()
		{
			// Also sets the flag the loops poll, then dismisses the dialog.
			setState(STATE_CANCELLED);
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			// Refreshing after a cancel shows whatever was deleted before the stop; a fragment
			// that is already gone has no list left to refresh.
			if (isAdded())
				refreshListAdapter();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			// Rebuilds the list from disk, so deleted entries and emptied folders disappear.
			refreshListAdapter();
		}

		@Override
		protected void onPreExecute()
		{
			Activity activity = getActivity();
			progressDialog = new ProgressDialog(activity, R.style.AppPopupTheme);
			progressDialog.setIndeterminate(true);
			// Back and outside touches cannot close the dialog; its button only sets
			// STATE_CANCELLED, and the loops act on that between steps.
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					activity.getString(R.string.label_cancel_cmd),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setState(STATE_CANCELLED);
						}
					});
			progressDialog.setMessage(activity.getString(R.string.title_progress_wait));
			progressDialog.show();
		}
	}
}
