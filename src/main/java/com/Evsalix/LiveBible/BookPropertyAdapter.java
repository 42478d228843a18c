/*
 * Supplies a list widget with book entries that are loaded once, in the constructor, through
 * BookUtils.getBookProperties. Each row is a single TextView. An entry whose position is -1 shows
 * its abbreviation; any other entry shows its full name over a background tinted by the group its
 * position falls in. The seven tinted backgrounds are built once up front, and every row in the
 * same group shares one of them.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BookPropertyAdapter extends BaseAdapter {

	/**
	 * Packed ARGB colour ints passed to setColorFilter as tints.
	 */
	private static final int COLOR_OLD_TESTAMENT = -1118008;
	private static final int COLOR_LAWS = -925274;
	private static final int COLOR_APOCRYPHA = -2039584;
	private static final int COLOR_NEW_TESTAMENT = -1378049;
	private static final int COLOR_GOSPELS = -4467745;
	private static final int COLOR_APOSTLES = -4399748;
	private static final int COLOR_REVELATION = -3940021;

	private ArrayList<BookProperty> mProps;
	private Context mContext;

	/**
	 * Each field is a separately tinted copy of btn_block, shared by every row of its group.
	 */
	LayerDrawable mOldTestament;
	LayerDrawable mLawBooks;
	LayerDrawable mApocrypha;
	LayerDrawable mNewTestament;
	LayerDrawable mGospelBooks;
	LayerDrawable mApostleBooks;
	LayerDrawable mRevelation;

	public BookPropertyAdapter(Context context, int version, int language,
			int position) {
		mContext = context;
		mProps = BookUtils.getBookProperties(context, version, language,
				position, true);

		// mutate() gives each copy its own state, so the colour filter set on one copy does not
		// carry over to the others loaded from the same resource.
		mOldTestament = (LayerDrawable) context.getResources().getDrawable(
				R.drawable.btn_block).mutate();
		mLawBooks = (LayerDrawable) context.getResources().getDrawable(
				R.drawable.btn_block).mutate();
		mApocrypha = (LayerDrawable) context.getResources().getDrawable(
				R.drawable.btn_block).mutate();
		mNewTestament = (LayerDrawable) context.getResources().getDrawable(
				R.drawable.btn_block).mutate();
		mGospelBooks = (LayerDrawable) context.getResources().getDrawable(
				R.drawable.btn_block).mutate();
		mApostleBooks = (LayerDrawable) context.getResources().getDrawable(
				R.drawable.btn_block).mutate();
		mRevelation = (LayerDrawable) context.getResources().getDrawable(
				R.drawable.btn_block).mutate();
		// Only layer 0 is tinted. SRC_ATOP keeps that layer's shape and alpha and replaces its
		// colour.
		mOldTestament.getDrawable(0).setColorFilter(COLOR_OLD_TESTAMENT,
				PorterDuff.Mode.SRC_ATOP);
		mLawBooks.getDrawable(0).setColorFilter(COLOR_LAWS,
				PorterDuff.Mode.SRC_ATOP);
		mApocrypha.getDrawable(0).setColorFilter(COLOR_APOCRYPHA,
				PorterDuff.Mode.SRC_ATOP);
		mNewTestament.getDrawable(0).setColorFilter(COLOR_NEW_TESTAMENT,
				PorterDuff.Mode.SRC_ATOP);
		mGospelBooks.getDrawable(0).setColorFilter(COLOR_GOSPELS,
				PorterDuff.Mode.SRC_ATOP);
		mApostleBooks.getDrawable(0).setColorFilter(COLOR_APOSTLES,
				PorterDuff.Mode.SRC_ATOP);
		mRevelation.getDrawable(0).setColorFilter(COLOR_REVELATION,
				PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * The order of the checks decides overlaps. The apocrypha test comes first, then 0–4 before
	 * 0–45. For example, a non-apocrypha 3 is a law book and 47 is a gospel. Both 50 and 65–71 are
	 * apostles, and 72 is revelation. Anything else, including 51–64 and negative values, gets the
	 * New Testament colour.
	 */
	private void setBackgroundDrawable(int start, TextView tv) {
		if (tv == null) {
			return;
		}

		LayerDrawable draw;

		if (BookUtils.isApocrypha(start)) { // Apocrypha books
			draw = mApocrypha;
		} else if (start >= 0
				&& start <= 4) { // Law books
			draw = mLawBooks;
		} else if (start >= 0
				&& start <= 45) { // Rest of Old Testament
			draw = mOldTestament;
		} else if (start >= 46
				&& start <= 49) {
			draw = mGospelBooks;
		} else
			// New Testament Books
			if (start == 50
					|| (start >= 65 && start <= 71)) {
				draw = mApostleBooks;
			} else {
				if (start == 72) {
					draw = mRevelation;
				} else {
					draw = mNewTestament;
				}
			}

		tv.setBackgroundDrawable(draw);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return mProps.size();
	}

	@Override
	public Object getItem(int position) {
		return mProps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list indices. They stay stable because mProps is assigned only in the
		// constructor.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookProperty category = mProps.get(position);
		TextView tvTitle;
		// A recycled view is cast directly, which assumes it is a TextView that this method
		// inflated earlier.
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			tvTitle = (TextView) inflater.inflate(R.layout.bookprop_title,
					parent, false);
		} else {
			tvTitle = (TextView) convertView;
		}

		if (category.getPosition() == -1) {
			tvTitle.setText(category.getAbbreviation());
		} else {
			// The position picks the background group in setBackgroundDrawable.
			int start = category.getPosition();
			tvTitle.setText(category.getFullName());
			setBackgroundDrawable(start, tvTitle);
		}
		return tvTitle;
	}
}
