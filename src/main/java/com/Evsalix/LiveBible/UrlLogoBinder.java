/*
 * Binds a logo URL column to an image view. It loads the URL through the hosting activity's
 * ImageFetcher when one exists, and shows a placeholder drawable otherwise. Non-image views are
 * set to GONE, and bind always returns true.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.Evsalix.LiveBible.provider.Adapters;
import com.Evsalix.LiveBible.util.ImageFetcher;

public class UrlLogoBinder extends Adapters.CursorBinder 
{
	private Drawable mTemplate;
	private ImageFetcher mImageFetcher = null;
	    
	public UrlLogoBinder(Context context, Adapters.CursorTransformation transformation) 
	{
		super(context, transformation);
		mTemplate = context.getResources().getDrawable(R.drawable.empty_station);
		// A fetcher is only taken from a SermonPlayerActivity, so in any other context every logo
		// shows the placeholder.
		if (context instanceof SermonPlayerActivity)
		{
			SermonPlayerActivity pSpeaker = (SermonPlayerActivity)context;
			mImageFetcher = pSpeaker.getImageFetcher();
		}
	}
	
	@Override
	public boolean bind(View view, Cursor cursor, int columnIndex) 
	{
		int visibility = View.VISIBLE;
		String value = cursor.getString(columnIndex);
		if (view instanceof ImageView)
		{
			ImageView logo = (ImageView) view;
			if (!TextUtils.isEmpty(value) && mImageFetcher != null)
				mImageFetcher.loadImage(value, logo);
			else
				logo.setImageDrawable(mTemplate);
			// An already visible image view returns early, and any other image view is set visible
			// below.
			if (view.getVisibility() == View.VISIBLE)
				return true;
		}
		else
			visibility = View.GONE;
	
		view.setVisibility(visibility);
		return true;
	}
}
