/*
 * Home-screen widget that shows a verse text stored under "votd" in the "LookupPrefs" preferences,
 * falling back to a string resource, and opens FrameworkActivity when tapped. Widget ids are
 * collected in a static list: onUpdate fills it and deletions prune it. A custom update broadcast
 * re-renders every id in that list. The list is static because each broadcast may be handled by a
 * new provider instance; it lasts only as long as the process and is refilled by the next
 * onUpdate.
 */
package com.Evsalix.LiveBible;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.Evsalix.LiveBible.util.LogUtils;

import java.util.ArrayList;

public class DailyVerseWidgetProvider extends AppWidgetProvider {
	final private static String LOG_TAG = "DailyVerseProvider";
	
	public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";

	private static DailyVerseWidgetProvider sInstance;
	/**
	 * Lazily created, shared instance; synchronized so concurrent callers get the same object.
	 */
	static synchronized DailyVerseWidgetProvider getInstance() {
		if (sInstance == null) {
			sInstance = new DailyVerseWidgetProvider();
		}
		return sInstance;
	}

	private static ArrayList<Integer> mAppWidgetIds = new ArrayList<Integer>();
	
	private void pushUpdate(Context context, int[] appWidgetIds,
			RemoteViews views) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// With null ids, every widget of this provider is updated through its ComponentName.
		if (appWidgetIds != null) {
			appWidgetManager.updateAppWidget(appWidgetIds, views);
			return;
		}
		ComponentName thisAppWidget = new ComponentName(context,
				DailyVerseWidgetProvider.class);
		appWidgetManager.updateAppWidget(thisAppWidget, views);
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
				if (mAppWidgetIds != null)
					mAppWidgetIds.remove(Integer.valueOf(appWidgetId));
			}
		} else if (action.equals("com.evsalix.rssfeedservice.event.UPDATE")) {
			// Update widgets
			int len = mAppWidgetIds.size();
			if (len > 0) {
				// Copies the boxed ids into the int[] that showDailyVerse and AppWidgetManager
				// expect.
				int[] appWidgetIds = new int[len];
				for (int i = 0; i < len; i ++) {
					appWidgetIds[i] = mAppWidgetIds.get(i);
				}
				showDailyVerse(context, appWidgetIds);
			}
		}
		// Always passed on, so the base class still dispatches the standard widget actions to
		// onUpdate and the other callbacks.
		super.onReceive(context, intent);
	}
	
    /**
     * Update given widgets to display the currently active daily verse quote.
     */
    public void showDailyVerse(Context context, int[] appWidgetIds) {
    	try {
	    	// Build the widget views
	    	RemoteViews views = new RemoteViews(context.getPackageName(),
	    			R.layout.appwidget_dailyverse_layout);
	    	SharedPreferences prefs = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
	    	views.setTextViewText(R.id.ctlQuote, prefs.getString("votd", 
	    			context.getString(R.string.label_bible_quote)));
	    	Intent appIntent = new Intent(context, FrameworkActivity.class);
    		PendingIntent pendingIntent = PendingIntent
    				.getActivity(context, 0, appIntent, 0);
	    	views.setOnClickPendingIntent(R.id.ctlQuote, pendingIntent);
	    	pushUpdate(context, appWidgetIds, views);
    	} catch (Exception e) {
    		LogUtils.LOGW(LOG_TAG, "Failed to update Widget: " + e.getMessage());
    	}
    }
    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Scan for currently added widgets
		if (mAppWidgetIds != null) {
			int count = appWidgetIds.length;
			// contains() autoboxes the int and compares by value, so an id that is already tracked
			// is not added twice.
			for (int i = 0; i < count; i ++)
				if (!mAppWidgetIds.contains(appWidgetIds[i]))
					mAppWidgetIds.add(appWidgetIds[i]);
		}
		
		// Only the ids in this broadcast are redrawn, not the whole tracked list.
		showDailyVerse(context, appWidgetIds);
		 
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
