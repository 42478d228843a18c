/*
 * Hosts one fragment at a time in R.id.content_frame. The fragment is picked by an integer view
 * code taken from the launching intent's "view" extra, and the intent's extras are converted into
 * that fragment's arguments. When the activity is recreated, the existing fragment is found again
 * by its tag, and the code is restored from the saved state. Fragments report back through
 * getHandler(): an error message shows a dialog, and a close message may set the activity result
 * before finishing. The activity also owns a shared ImageFetcher, which is paused and resumed with
 * the activity lifecycle.
 */
package com.Evsalix.LiveBible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

import com.Evsalix.LiveBible.ui.DownloaderFragment;
import com.Evsalix.LiveBible.ui.FeedViewFragment;
import com.Evsalix.LiveBible.ui.HistoryDialogFragment;
import com.Evsalix.LiveBible.ui.IActivityHandler;
import com.Evsalix.LiveBible.ui.ISupportBackPressed;
import com.Evsalix.LiveBible.ui.ManageHistoryFragment;
import com.Evsalix.LiveBible.ui.NoteDialogFragment;
import com.Evsalix.LiveBible.ui.VideoPlayerFragment;
import com.Evsalix.LiveBible.ui.YouTubeViewerFragment;
import com.Evsalix.LiveBible.util.IImageFetcherActivity;
import com.Evsalix.LiveBible.util.ImageFetcher;
import com.Evsalix.LiveBible.util.UIUtils;

public class ContainerActivity extends BaseActivity 
	implements IActivityHandler, IImageFetcherActivity {
	private static final int HANDLER_ERROR = 100;
	private static final int HANDLER_RELOAD = 1;
	private static final int HANDLER_CLOSE = 1000;
	/**
	 * Passed as both the width and the height to UIUtils.getImageFetcher, so thumbnails are
	 * requested square.
	 */
	private static final int THUMBNAIL_SIZE = 512;
	
	/**
	 * The same tag is used by replace() in activateView and by findFragmentByTag() in onCreate; if
	 * the two differ, a recreated activity loses its fragment reference.
	 */
	private static final String CONTAINER_FRAGMENT = "containerFragment"; 
	private static final String CURRENT_PAGE = "current";
	private static final String VIEW_PARAM = "param";
	
	LinearLayout mLayoutAdView;
	
	/**
	 * 0 means no fragment has been activated; onCreate finishes the activity if it is still 0
	 * after the intent has been resolved.
	 */
	int mActiveView = 0;
	long mViewArg = 0;
	ImageFetcher mImageFetcher = null;
	
	Fragment mActiveFragment = null;
	
	@Override
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Replaces the content only when nothing is shown yet or the code changes. On the first call,
	 * an unmatched code such as -1 leaves mActiveFragment null, so nothing is committed and
	 * mActiveView stays 0.
	 */
	private void activateView(int view, Bundle params) {
		if (mActiveFragment == null || view != mActiveView) {
			FragmentManager manager = getSupportFragmentManager();
			switch (view) {
			case 6:
				mActiveFragment = new FeedViewFragment();
				break;
			case 4:
				mActiveFragment = new NoteDialogFragment();
				break;
			case 10:
				mActiveFragment = new HistoryDialogFragment();
				break;
			case 11:
				mActiveFragment = new ManageHistoryFragment();
				break;
			case 12:
				mActiveFragment = new VideoPlayerFragment();
				break;
			case 13:
				mActiveFragment = new YouTubeViewerFragment();
				break;
			case 9:
				mActiveFragment = new DownloaderFragment();
				break;
			}
			if (mActiveFragment != null) {
				mActiveView = view;
				FragmentTransaction ft = manager.beginTransaction();
				// Arguments have to be attached before the fragment is added by the transaction;
				// the support library refuses setArguments on a fragment that is already active.
				if (params != null)
					mActiveFragment.setArguments(params);
				ft.replace(R.id.content_frame, mActiveFragment, CONTAINER_FRAGMENT);
				ft.commit();
			}
		}
	}

	@Override
	public void onBackPressed() {
	    // currently active Fragment
        Fragment fragment = mActiveFragment;  
		// A fragment that implements ISupportBackPressed and returns true has consumed the press,
		// so the default back handling is skipped.
		boolean doAction = true;
		if (fragment instanceof ISupportBackPressed)  
			doAction = !((ISupportBackPressed) fragment).onBackPressed(); 
		if (doAction)
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.container_activity);
        
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		mImageFetcher = UIUtils.getImageFetcher(this, 
				THUMBNAIL_SIZE, THUMBNAIL_SIZE);
		
		mLayoutAdView = (LinearLayout) findViewById(R.id.content_ads);
		initAdView(this, mHandler, mLayoutAdView);		
		
		FragmentManager manager = getSupportFragmentManager();
		
		// After recreation, the fragment manager has already re-added the old fragment, so it is
		// looked up rather than created again, and activateView is not called.
		if (savedInstanceState != null) {
			mActiveFragment = 
				manager.findFragmentByTag(CONTAINER_FRAGMENT);
			mActiveView = savedInstanceState.getInt(CURRENT_PAGE);
			mViewArg = savedInstanceState.getLong(VIEW_PARAM);
		} else {
			 // Resolve intent if any available
	        Intent intent = getIntent();
	        if (intent != null) {
	            // A missing extra gives -1, which matches no case in activateView.
	            int view = intent.getIntExtra("view", -1);
	            mViewArg = intent.getLongExtra("param", 0);
	            
	            Bundle params = UIUtils.intentToFragmentArguments(intent);
	            
	            ShareCompat.IntentReader reader = 
	            		ShareCompat.IntentReader.from(this);
	            if (reader != null) {
	            	reader.getStreamCount();
	            	reader.isShareIntent();
	        	} 
	        	
	            activateView(view, params);
	        }
			// Posting the message, rather than calling finish() directly, lets onCreate complete
			// first. arg1 is 0 (RESULT_CANCELED), so the handler keeps the canceled result set
			// below.
			if (mActiveView == 0)
				mHandler.sendEmptyMessage(HANDLER_CLOSE);
		}
		
		// Default result: it is replaced only when a HANDLER_CLOSE message arrives whose arg1 is
		// not RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED, new Intent());

		updateAdsConfig();
		setupAdView(canShowAds(), false);
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_ERROR:
				// Show the error message
				UIUtils.showViewDialog(ContainerActivity.this, 
						R.string.view_error, 
						R.string.message_error_failed, 
						null, 0, null, 
						R.string.label_close_cmd, null);
				break;
			case HANDLER_CLOSE:
				// Protocol for senders: arg1 acts as a flag, arg2 carries the result code, and obj
				// may hold the result Intent. Any other type of obj yields null data.
				int resultCode = msg.arg2;
				if (msg.arg1 != Activity.RESULT_CANCELED) {
					Object obj = msg.obj;
					Intent returnIntent = obj instanceof Intent ? (Intent) obj : null;
					setResult(resultCode, returnIntent);
				} 
		    	  
		    	finish();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Remove pending messages
		mHandler.removeCallbacksAndMessages(null);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
		    Intent upIntent = NavUtils.getParentActivityIntent(this);
		    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
		        NavUtils.navigateUpFromSameTask(this);
		    } else {
		        // Navigate up to the logical parent activity.
		        NavUtils.navigateUpTo(this, upIntent);
		    }
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Pause Ad
		pauseAdView();
		
		super.onPause();
		// Fetcher tasks are told to exit early while the activity is paused; onResume switches
		// this off again.
		if (mImageFetcher != null) {
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Resume Ad
		resumeAdView();
		
		if (mImageFetcher != null)
			mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These are read back under the same keys in onCreate when savedInstanceState is non-null.
		outState.putInt(CURRENT_PAGE, mActiveView);
		outState.putLong(VIEW_PARAM, mViewArg);
	}

	@Override
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
}
