/*
 * Adapts a list of SkuDetails for a list view, filling three text views in each row from one item.
 */
package com.Evsalix.LiveBible.iap;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Evsalix.LiveBible.R;

import java.util.List;

/**
 * Lists the store items, one row each with title, price and description.
 */
public class SkuListAdapter extends BaseAdapter {

	private final List<SkuDetails> mItems;
	private final int mLayoutId;

	public SkuListAdapter(List<SkuDetails> items, int layoutResId) {
		// The caller's list is kept as given, so changes to it show only after
		// notifyDataSetChanged.
		mItems = items;
		mLayoutId = layoutResId;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public SkuDetails getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are. The layout must contain TextViews with the ids
		// title, price and description, or the lookups below fail.
		View view = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
		SkuDetails item = getItem(position);
		((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.price)).setText(item.getPrice());
		((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
		return view;
	}
}
