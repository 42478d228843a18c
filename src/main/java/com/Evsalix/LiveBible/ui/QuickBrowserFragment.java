/*
 * Builds its picker UI in code: a versions spinner, a modes spinner, and a book list beside a
 * four-column chapter grid. All state lives in mSelection, a LookupProperty replaced by a fresh
 * instance on every change; a version change rebuilds the books, a book tap rebuilds the chapters,
 * and a chapter tap sends the result to the listener. A selection given before the view exists is
 * kept and drawn by bindSelection once onCreateView runs.
 */
package com.Evsalix.LiveBible.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.Evsalix.LiveBible.BibleTranslationAdapter;
import com.Evsalix.LiveBible.BookListAdapter;
import com.Evsalix.LiveBible.BookUtils;
import com.Evsalix.LiveBible.LookupProperty;
import com.Evsalix.LiveBible.R;

/**
 * Passage picker: a version spinner, what a pick does, the list of books and the chapters of the
 * chosen book. A chapter tap reports the selection, with that mode, to the listener. Hosted in
 * BrowseActivity, or shown as a dialog (argument "is_dialog") with the start selection in the
 * arguments language, version, book, chapter and mode.
 */
public class QuickBrowserFragment extends DialogFragment {

	public interface OnQuickBrowserSelect {
		void onSelect(LookupProperty prop, int verseId);
	}

	private OnQuickBrowserSelect mListener;
	/**
	 * Current language, version, book, chapter and mode, taken from showSelection, else the
	 * arguments, else a default LookupProperty, in that order of priority.
	 */
	private LookupProperty mSelection;
	private Spinner mVersions;
	private Spinner mModes;
	private ListView mBooks;
	private GridView mChapters;

	public void setOnBrowserSelect(OnQuickBrowserSelect listener) {
		mListener = listener;
	}

	/**
	 * Shows this passage as the current selection; the view may not exist yet, in which case it is
	 * shown once it is created.
	 */
	public void showSelection(LookupProperty prop, boolean scroll) {
		mSelection = prop;
		if (mBooks != null) {
			bindSelection(scroll);
		}
	}

	/**
	 * Draws attention to one of the picker's controls: 0 versions, 1 books, 2 chapters.
	 */
	public void flashUIControl(int control) {
		// Any value other than 0 or 1 flashes the chapters grid; before the view exists all three
		// are null and nothing happens.
		View view = control == 0 ? mVersions : control == 1 ? mBooks : mChapters;
		if (view != null) {
			view.setAlpha(0.3f);
			// Drops to 30% opacity and fades back to full over 400 ms.
			view.animate().alpha(1f).setDuration(400).start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			setShowsDialog(args.getBoolean("is_dialog", false));
			// A theme of 0 leaves the style's default theme.
			setStyle(STYLE_NO_TITLE, args.getInt("_theme", 0));
			// The arguments fill the selection only if showSelection has not already set one.
			if (mSelection == null) {
				mSelection = new LookupProperty(getActivity(), args.getInt("language"), args.getInt("version"),
						args.getInt("book"), args.getInt("chapter"), args.getInt("mode"));
			}
		} else {
			// Without arguments the fragment is embedded, never a dialog.
			setShowsDialog(false);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		if (mSelection == null) {
			mSelection = new LookupProperty(context);
		}
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		mVersions = new Spinner(context);
		mVersions.setAdapter(new BibleTranslationAdapter(context, mSelection.getLanguage()));
		root.addView(mVersions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// What a chapter pick does: read it (mode 0), download its book (1) or the whole Bible (2).
		mModes = new Spinner(context);
		mModes.setAdapter(ArrayAdapter.createFromResource(context, R.array.browse_modes, R.layout.simple_spinner));
		root.addView(mModes, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout lists = new LinearLayout(context);
		lists.setOrientation(LinearLayout.HORIZONTAL);
		mBooks = new ListView(context);
		mBooks.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Books and chapters split the width equally and together fill the height left under the
		// two spinners.
		lists.addView(mBooks, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		mChapters = new GridView(context);
		mChapters.setNumColumns(4);
		lists.addView(mChapters, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		root.addView(lists, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		mVersions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is the version index, so the selection set by
				// bindSelection, which matches the current version, does not rebuild the books
				// again.
				if (position != mSelection.getVersion()) {
					mSelection = new LookupProperty(parent.getContext(), mSelection.getLanguage(), position,
							mSelection.getBook(), mSelection.getChapter(), mSelection.getMode());
					bindBooks();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A new book resets the chapter to 0 and keeps the stored mode; the mode spinner
				// is read only on a chapter tap.
				mSelection = new LookupProperty(parent.getContext(), mSelection.getLanguage(), mSelection.getVersion(),
						position, 0, mSelection.getMode());
				bindChapters();
			}
		});
		mChapters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position becomes the chapter, position 0 being the first chapter shown,
				// and the mode is the spinner's current choice; the listener always gets verse 0.
				LookupProperty prop = new LookupProperty(parent.getContext(), mSelection.getLanguage(),
						mSelection.getVersion(), mSelection.getBook(), position, mModes.getSelectedItemPosition());
				mSelection = prop;
				if (mListener != null) {
					mListener.onSelect(prop, 0);
				}
				if (getShowsDialog()) {
					// Allowing state loss avoids an exception if the host has already saved its
					// state when the pick arrives.
					dismissAllowingStateLoss();
				}
			}
		});
		bindSelection(true);
		return root;
	}

	/** The books of the chosen version: versions without the apocrypha hide them. */
	private void bindBooks() {
		mBooks.setAdapter(new BookListAdapter(mBooks.getContext(), R.layout.simple_list_item_single_choice, 0,
				mBooks.getResources().getStringArray(R.array.array_booklist),
				BookUtils.getVersionType(mSelection.getLanguage(), mSelection.getVersion())));
	}

	/**
	 * Books are rebound before the book is checked, so the check and the scroll apply to the rows
	 * of the current version.
	 */
	private void bindSelection(boolean scroll) {
		mVersions.setSelection(mSelection.getVersion());
		mModes.setSelection(mSelection.getMode());
		bindBooks();
		mBooks.setItemChecked(mSelection.getBook(), true);
		if (scroll) {
			mBooks.setSelection(mSelection.getBook());
		}
		bindChapters();
	}

	private void bindChapters() {
		// For example, first 1 and last 50 give 50 labels, "1" to "50"; a last chapter below the
		// first gives an empty grid rather than a negative array size.
		int count = mSelection.getLastChapter() - mSelection.getFirstChapter() + 1;
		String[] chapters = new String[Math.max(0, count)];
		for (int i = 0; i < chapters.length; i++) {
			chapters[i] = String.valueOf(mSelection.getFirstChapter() + i);
		}
		mChapters.setAdapter(new ArrayAdapter<String>(mChapters.getContext(), R.layout.simple_spinner, chapters));
	}
}
