/*
 * Binds cursor rows to list item views. Text views show a transformed name with a localized
 * language label and, in the status column, a download-state icon. Image views show artwork looked
 * up by version code, or the same kind of download-state icon. Every column is read at a fixed
 * position, and the language arrays are loaded on first use and cached per binder. The return
 * value is true exactly when the view was made invisible.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Evsalix.LiveBible.provider.Adapters;
import com.Evsalix.LiveBible.util.IOUtilities;

import java.util.HashMap;

public class UrlImageBinder extends Adapters.CursorBinder 
{
	/**
	 * Maps a version code to its artwork drawable, and several codes share one image. Codes not in
	 * the map, or mapped to zero, fall back to bible_default in bind.
	 */
	private static HashMap<String,Integer> sImageMap = new HashMap<String, Integer>();
	/**
	 * Localized language names, loaded on the first text bind and kept for the life of this
	 * binder.
	 */
	private String[] localizedLang = null;
	/**
	 * Language codes that line up index for index with the localized names and form part of the
	 * database file path.
	 */
	private String[] valueLang = null;
	
	static
	{
		sImageMap.put("AMP", R.drawable.bible_amp);
		sImageMap.put("ASV", R.drawable.bible_asv);
		sImageMap.put("DARBY", R.drawable.bible_darby);
		sImageMap.put("DRA", R.drawable.bible_apocrypha);
		sImageMap.put("DRB", R.drawable.bible_drb);
		sImageMap.put("ESV", R.drawable.bible_esv);
		sImageMap.put("ESVUK", R.drawable.bible_esv);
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
	    
	public UrlImageBinder(Context context, Adapters.CursorTransformation transformation) 
	{
		super(context, transformation);
	}
	
	@Override
	public boolean bind(View view, Cursor cursor, int columnIndex) 
	{
		String value;
		int icon = 0, numDigits = 0;
		boolean hide = false;
		String langCode = null;
		Context context = view.getContext();
		
		// Fixed cursor column positions, so the query projection must put its columns in this
		// order.
		final int sermonUrlLoc = 2;
		final int numDigitsLoc = 3;
		final int downloadedLoc = 4;
		final int statusLoc = 5;
				
		// Any nonzero value in column 4 counts as downloaded.
		boolean downloaded = (cursor.getInt(downloadedLoc) != 0) ? true : false;
		
		if (view instanceof TextView)
		{
			value = mTransformation.transform(cursor, sermonUrlLoc);
			// Column 3 holds a 1-based language index, so 1 maps to entry 0, and 0 or negative
			// values are clamped to 0.
			numDigits = Math.max(0, cursor.getInt(numDigitsLoc) - 1);
			if (localizedLang == null)
				localizedLang = context.getResources().getStringArray(R.array.array_language_loc);	
			// An index past the end of the array falls back to the first language instead of
			// throwing.
			if (numDigits >= localizedLang.length) numDigits = 0;
			String langName = localizedLang[numDigits];
			
			// The name column is shown only for downloaded rows, while other columns go on to be
			// bound.
			if (downloaded || columnIndex != sermonUrlLoc)
			{
		        view.setVisibility(View.VISIBLE);
		        if (columnIndex == sermonUrlLoc)
		        	((TextView) view).setText(value + " (" + langName + ")");
		        else if (columnIndex == statusLoc)
		        {
		        	if (downloaded)
		        	{
			        	((TextView) view).setText(value + " (" + langName + ")");
			        	int status = cursor.getInt(statusLoc);
			        	// Default icon before the file check: status 2 gives ic_download_none, any
			        	// other status gives ic_download.
			        	icon = (status != 2) ? R.drawable.ic_download : R.drawable.ic_download_none;
						if (valueLang == null)
							valueLang = context.getResources().getStringArray(R.array.array_language_val);
						if (numDigits >= valueLang.length) numDigits = 0;
						langCode = valueLang[numDigits];
						value = cursor.getString(sermonUrlLoc);
						// If the database file exists at the path built from storage, language
						// code and the raw column value, the icon becomes ok (status not 2) or
						// copy (status 2). Otherwise the default icon stays.
						icon = (IOUtilities.fileExists(String.format(context.getString(R.string.dbfile_format), BookUtils.getAppStorage(context), langCode, value))) ?
				        		((status != 2) ? R.drawable.ic_download_ok : R.drawable.ic_download_copy) 
				        		: icon;
			        	
						((TextView) view).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		        	}
		        	else
		        	{
		        		hide = true;
		        	}
		        }
			}
			else
			{
				hide = true;
			}
			if (hide)
				view.setVisibility(View.INVISIBLE);
			// A text view bound to a column other than 2 or 5 stays visible with no text set, and
			// false is returned.
			return hide;
		}
		
		// Views that are neither text nor image views are left untouched.
		if (!(view instanceof ImageView))
			return false;
		
		if (downloaded)
		{
			int id = -1;
			if (columnIndex == sermonUrlLoc)
			{
				value = mTransformation.transform(cursor, columnIndex);
				Integer resId = sImageMap.get(value);
				// A null or zero lookup result gives the default artwork.
				id = (resId == null || resId == 0) ? R.drawable.bible_default : resId;
			}
			else if(columnIndex == statusLoc)
			{
	        	// Statuses 1 and 3 get ic_download, status 2 gets ic_download_none, and any other
	        	// status gets -1.
	        	int status = cursor.getInt(statusLoc);
	        	// Unknown states get no download icon
	        	if (status == 1 || status == 3)
	        		icon = R.drawable.ic_download;
	        	else
	        		icon = (status == 2) ? R.drawable.ic_download_none : -1;
				
				numDigits = Math.max(0, cursor.getInt(numDigitsLoc) - 1);
				if (valueLang == null)
					valueLang = context.getResources().getStringArray(R.array.array_language_val);
				if (numDigits >= valueLang.length) numDigits = 0;
				langCode = valueLang[numDigits];
				value = cursor.getString(sermonUrlLoc);
				// Same file-existence check as the text path, but here it chooses the image
				// resource instead of a compound drawable.
				id = (IOUtilities.fileExists(String.format(context.getString(R.string.dbfile_format), BookUtils.getAppStorage(context), langCode, value))) ?
		        		((status != 2) ? R.drawable.ic_download_ok : R.drawable.ic_download_copy) 
		        		: icon;
			}
			((ImageView) view).setImageResource(id);
		}
		else
			hide = true;
		// Image views of rows that are not downloaded are hidden but keep their layout space.
		if (hide)
			view.setVisibility(View.INVISIBLE);
		return hide;
	}
}
