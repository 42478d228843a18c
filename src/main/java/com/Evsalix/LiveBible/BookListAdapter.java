/*
 * Array adapter for book names that, when its type is 1, hides the rows BookUtils reports as
 * apocrypha in both the closed view and the drop-down. Hidden rows stay in the data, so positions
 * still match the full book list.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class BookListAdapter extends ArrayAdapter<String> {
	private int mType;
	
	public BookListAdapter(Context context, int resource,
			int textViewResourceId, List<String> objects, int type) {
		super(context, resource, textViewResourceId, objects);
		
		this.mType = type;
	}

	public BookListAdapter(Context context, int resource,
			int textViewResourceId, String[] objects, int type) {
		super(context, resource, textViewResourceId, objects);
		
		this.mType = type;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = super.getDropDownView(position, convertView, parent);
		// hide apocrypha (apocryphe) books if needed
		v.setVisibility(mType == 1 && BookUtils.isApocrypha(position) ? View.GONE : View.VISIBLE);
		return v;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// hide apocrypha (apocryphe) books if needed
		v.setVisibility(mType == 1 && BookUtils.isApocrypha(position) ? View.GONE : View.VISIBLE);
		return v;
	}
}
